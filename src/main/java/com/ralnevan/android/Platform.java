/*
 * Holds process-wide SDK state in one lazily created singleton. initialize reads the device id,
 * carrier, app version and market code from the Activity, then picks a Regional implementation for
 * JP, CN or TW. Lifecycle calls (pause, resume, stop, restart) and listener registration go to
 * JNIProxy.callNative as JSON strings whose "method" field is the ordinal of a
 * JNIProxy.NativeFunctions constant. Listener events fan out to every listener held in mListeners.
 * An optional 33 ms timer drives Ralnevan.tick on the thread that created its Handler while the
 * app is not paused. initialize must run before the listener, event or regional calls, because it
 * creates mListeners and mRegional.
 */
package com.ralnevan.android;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.Xml;
import android.view.KeyEvent;

import com.sydelix.androidpn.client.NotifacationQueue;
import com.ralnevan.android.cn.CNPlatform;
import com.ralnevan.android.jp.JPPlatform;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.notification.AnnouncementQueue;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.utils.CallbackRegistry;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.PreferencesUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Platform {
	private static final String TAG = "Platform";
	
	/**
	 * The single shared instance, created on the first getInstance call and reused after that.
	 */
	private static Platform sInstance = null;
	private Activity mActivity;
	/**
	 * This default holds only until initialize calls calcMarketCode, which replaces it.
	 */
	private Ralnevan.MarketCode mMarketCode = Ralnevan.MarketCode.RALNEVAN;
	private String mAppId;
	private String mDeviceId;
	private String mCarrier;
	private String mSdkVersion;
	private int mAppVersion;
	private String mUserId;
	/**
	 * Every initialize call resets this to false; only setReady can make it true.
	 */
	private boolean mIsReady;
	private int mSplashLayoutId;
	private int mCloseButtonId;
	private int mCoinBlueId;
	private int mCoinWhiteId;
	private int mMarketId;
	
	/**
	 * Region-specific behaviour. initialize sets it only for JP, CN and TW, and otherwise leaves
	 * mRegional null.
	 */
	public interface Regional {
		void launchPortalApp(Service.OnDialogComplete callback) throws SDKException;
		void stop();
		void restart();
		/**
		 * Purchase a specified item.
		 */
		void purchaseItem(Ralnevan.MarketCode marketCode, String orderId, String productId, String type, String unitPrice, 
				Service.OnDialogComplete callback);
		void openUserProfile(String userId, Service.OnDialogComplete callback) throws SDKException;
		void onBillingSupported(boolean supported);
	}
	
	private Regional mRegional;
	
	/**
	 * Stores the resource ids the caller passes in. The getters below just return them, and each
	 * is 0 until this runs.
	 */
	void registerResources(int splashLayoutId, 
							int closeButtonId,
							int coinBlueId,
							int coinWhiteId,
							int marketId
						) 
	{
		mSplashLayoutId = splashLayoutId;
		mCloseButtonId = closeButtonId;
		mCoinBlueId = coinBlueId;
		mCoinWhiteId = coinWhiteId;
		mMarketId = marketId;
	}
	
	public int getSplashLayoutId() {
		return mSplashLayoutId;
	}
	
	public int getCloseButtonId() {
		return mCloseButtonId;
	}
	
	public int getCoinBlueId() {
		return mCoinBlueId;
	}
	
	public int getCoinWhiteId() {
		return mCoinWhiteId;
	}
	
	/**
	 * Stays false until the first resume, so that first resume skips the native ON_RESUME request
	 * and any tick restart.
	 */
	private boolean mHasCalledOnResume = false;
	/**
	 * pause sets this and resume clears it. The tick runnable reads it on the handler thread to
	 * decide whether to cancel its timer.
	 */
	boolean mOnPause = false;
	
	public static Platform getInstance() {
		if (sInstance == null) {
			sInstance = new Platform();
		}

		return sInstance;
	}
	
	/**
	 * Maps each added listener to the id string that callNative returned for it; removal sends
	 * that id back as "pointer". The map is null until initialize runs.
	 */
	HashMap<Ralnevan.PlatformListener, String> mListeners;
	
	public void initialize(Activity activity, String appId, Ralnevan.Region region) throws PackageManager.NameNotFoundException, ClassNotFoundException, XmlPullParserException, IOException {
		mActivity = activity;
		mAppId = appId;
		// Only CN and TW store the app id in shared preferences, under the key XMPP_APPID.
		if (region == Ralnevan.Region.CN || region == Ralnevan.Region.TW) {
			// store appId to SharedPreferences
			PreferencesUtils preferencesUtils = new PreferencesUtils(activity.getApplicationContext());
			preferencesUtils.setCommonString("XMPP_APPID", appId);
		}
		// These fill the device fields before the regional object is built. calcMarketCode ignores
		// the activity and always picks GOOGLE_ANDROID_MARKET.
		calcDeviceId(activity);
		calcCarrier(activity);
		calcAppVersion(activity);
		calcMarketCode(activity);

		// A new map is built on each initialize call, so listeners added before a second
		// initialize are no longer tracked here.
		mListeners = new HashMap<Ralnevan.PlatformListener, String>();
		switch (region) {
		case JP:
			mRegional = new JPPlatform(activity);
			break;
		case CN:
			mRegional = new CNPlatform(activity);
			break;
		case TW:
			mRegional = new CNPlatform(activity);
			break;
		// US and any other region leave mRegional unchanged, which is null on a first initialize.
		case US:
		default:
			break;
		}


		mIsReady = false;
	}

	public void setReady(boolean ready) {
		mIsReady = ready;
	}
	
	public boolean isReady() {
		return mIsReady;
	}
	
	public String getAppId() {
		return mAppId;
	}

	/**
	 * @return package name of the current activity
	 */
	public String getCanonicalizedBundleIdentifier()
	{
		// Uses the activity that ActivityStorage reports as current, not the one passed to
		// initialize.
		return ActivityStorage.getInstance().getCurrent().getComponentName().getPackageName();
	}

	public String getDeviceId() {
		return mDeviceId;
	}

	/**
	 * Tries TelephonyManager.getDeviceId first, then the Wi-Fi MAC address. When both are null it
	 * logs an error and stores a fixed string, so every branch leaves mDeviceId non-null.
	 */
	public void calcDeviceId(Activity activity) {
		TelephonyManager tMgr =(TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
		String telephonyId = tMgr.getDeviceId();
		if(telephonyId != null)
		{
			mDeviceId = telephonyId;
		}
		else
		{
			WifiManager wMgr = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
			String wifiId = wMgr.getConnectionInfo().getMacAddress(); 
			if(wifiId != null)
			{
					mDeviceId = wifiId;			
			}
			else
			{
				MLog.e(TAG, "device has no Telephony or Wifi id");
				mDeviceId = "DEAD-BEEF";
			}
		}
	}

	public String getCarrier() {
		return mCarrier;
	}

	public void calcCarrier(Activity activity) {
		TelephonyManager tMgr = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
		String carrier = tMgr.getNetworkOperatorName();

		// A null or zero-length operator name is stored as "unknown", so getCarrier never returns
		// an empty value after this runs.
		if (carrier==null || carrier.length()<=0) {
			carrier = "unknown";
		}

		mCarrier = carrier;
	}
	
	public String getSdkVersion() {
		// use cache
		if (mSdkVersion == null) {
			try {
				JSONObject request = new JSONObject();			
				// The constant's ordinal is the method number sent, so reordering NativeFunctions
				// changes what every request asks for.
				request.put("method", JNIProxy.NativeFunctions.GET_SDK_VERSION.ordinal());
				mSdkVersion = JNIProxy.callNative(request.toString());				
			} catch (Exception e) {
				MLog.e(TAG, "json serialize error:", e);
			}
		}
		return mSdkVersion;
	}

	public int getAppVersion() {
		return mAppVersion;
	}

	public void calcAppVersion(Activity activity) {
		String PackageName = activity.getPackageName();
		MLog.d(TAG, "calcAppVersion:Application's package name=" + PackageName);
		try {
			PackageInfo pi = activity.getPackageManager().getPackageInfo(PackageName,PackageManager.GET_META_DATA);
			// On NameNotFoundException mAppVersion keeps its earlier value, which is 0 on a fresh
			// instance.
			mAppVersion = pi.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			MLog.e(TAG, "AppVersion error:" + PackageName, e);
		}
		MLog.d(TAG, "calcAppVersion:Application version=" + mAppVersion);
	}
	
	public void addPlatformListener(Ralnevan.PlatformListener listener) {
		if (listener == null) {
			throw new IllegalArgumentException("listener is null.");
		}

		// The registry index is sent as request_id, which ties this native request to the listener
		// stored in CallbackRegistry.
		int index = CallbackRegistry.getInstance().push(listener);
		MLog.d(TAG, "listener index:" + index);
		try {
			JSONObject request = new JSONObject();
			request.put("request_id", Integer.toString(index));
			request.put("method", JNIProxy.NativeFunctions.ADD_PLATFORM_LISTENER.ordinal());

			MLog.v(TAG, "calling native function:" + request.toString());
			String id = JNIProxy.callNative(request.toString());
			// The returned id is kept for removal. Adding the same listener twice keeps only the
			// latest id.
			mListeners.put(listener, id);
		} catch (Exception e) {
			MLog.e(TAG, "json serialize error:" + e.getMessage());
		}
	}
	
	public void removePlatformListener(Ralnevan.PlatformListener listener) {
		// Pushes null only to get a fresh request_id. The native REMOVE request is sent only when
		// the listener was in mListeners, with its stored id as "pointer".
		int index = CallbackRegistry.getInstance().push(null);
		MLog.d(TAG, "listener index:" + index);
		try {
			String id = mListeners.remove(listener);
			if (null != id) {
				JSONObject request = new JSONObject();
				request.put("request_id", Integer.toString(index));
				request.put("method", JNIProxy.NativeFunctions.REMOVE_PLATFORM_LISTENER.ordinal());
				request.put("pointer", id);
				MLog.v(TAG, "calling native function:" + request.toString());
				JNIProxy.callNative(request.toString());
			}			
		} catch (Exception e) {
			MLog.e(TAG, "json serialize error:" + e.getMessage());
		}
	}	

	public void onSplashComplete() {
		// Iterates the HashMap's keys, so listeners are called in no defined order. Listeners must
		// not be added or removed from inside these callbacks while the key set is being iterated.
		for (Ralnevan.PlatformListener platformListener : mListeners.keySet()) {
			platformListener.onSplashComplete();
		}
	}
	
	public void onSwitchAccount() {
		for (Ralnevan.PlatformListener platformListener : mListeners.keySet()) {
			platformListener.onSwitchAccount();
		}
	}
	
	public void onDashboardClose() {
		for (Ralnevan.PlatformListener platformListener : mListeners.keySet()) {
			platformListener.onDashboardClose();
		}
	}

	public void onUserFreeze() {
		for (Ralnevan.PlatformListener platformListener : mListeners.keySet()) {
			platformListener.onUserFreeze();
		}
	}

	public boolean isJP() {
		boolean isJP = false;
		try {
			// Returns false, after printing the stack trace, when ServerConfig has not been set
			// yet.
			isJP = ServerConfig.getInstance().getRegion() == Ralnevan.Region.JP;
		} catch (SDKException e) {
			e.printStackTrace();
		}
		return isJP;
	}

	public boolean isUS() {
		boolean isUS = false;
		try {
			isUS = ServerConfig.getInstance().getRegion() == Ralnevan.Region.US;
		} catch (SDKException e) {
			e.printStackTrace();
		}
		return isUS;
	}

	public void setUserId(String userId) {
		mUserId = userId;
	}

	public String getUserId() {
		return mUserId;
	}

	public void startGame() {
		MLog.d(TAG, "startGame() start");
		// Only validates and logs. A null or empty user id ends the method early with an error
		// log.
		if (getUserId() == null || getUserId().length()==0) {
			MLog.e(TAG, "startGame() invalid user_id");
			return;
		}
		MLog.d(TAG, "startGame() done");
	}

	public void launchPortalApp(Service.OnDialogComplete callback) throws SDKException {
		// mRegional is not null-checked here, so this and the other delegating calls need
		// initialize to have run with JP, CN or TW.
		mRegional.launchPortalApp(callback);
	}
	
	public void openUserProfile(String userId, Service.OnDialogComplete callback) throws SDKException {
		mRegional.openUserProfile(userId, callback);
	}
	
	public Ralnevan.MarketCode getMarketCode() {
		return mMarketCode;
	}
	
	public void calcMarketCode(Activity activity) {		
		mMarketCode = Ralnevan.MarketCode.GOOGLE_ANDROID_MARKET;
	
	}

	public void purchaseItem(String orderId, String productId, String type, String unitPrice, Service.OnDialogComplete callback) {
		// Adds the market code chosen during initialize, so callers supply only the order details.
		mRegional.purchaseItem(this.getMarketCode(), orderId, productId, type, unitPrice, callback);
	}

	public void pause() {
		try {
			// Set before the native request, so the tick stops at its next run even if the request
			// throws.
			mOnPause = true;
			JSONObject request = new JSONObject();			
			request.put("method", JNIProxy.NativeFunctions.ON_PAUSE.ordinal());
			JNIProxy.callNative(request.toString());
		} catch (Exception e) {
			MLog.e(TAG, "json serialize error:", e);
		}
	}

	public void resume() {
		try {
			mOnPause = false;
			// The first resume after construction only sets the flag. Later resumes send ON_RESUME
			// and, if registerTick was requested, start a new timer, because the old one cancels
			// itself once it sees mOnPause.
			if (mHasCalledOnResume) {
				JSONObject request = new JSONObject();			
				request.put("method", JNIProxy.NativeFunctions.ON_RESUME.ordinal());
				JNIProxy.callNative(request.toString());
				if (mRequestedRegisterTick) {
					kickBuiltInTick();
				}
			}
			mHasCalledOnResume = true;
			// Every resume, including the first, asks the notification queue to schedule its view.
			NotifacationQueue queue = NotifacationQueue.getInstance();
			queue.scheduleView();

		} catch (Exception e) {
			MLog.e(TAG, "json serialize error:", e);
		}
	}

	public void stop() {
		try {
			JSONObject request = new JSONObject();			
			request.put("method", JNIProxy.NativeFunctions.ON_STOP.ordinal());
			JNIProxy.callNative(request.toString());
			
			// clear queue announcement
			AnnouncementQueue.clear();
			
		} catch (Exception e) {
			MLog.e(TAG, "json serialize error:", e);
		}
		// Runs even when the native request failed. mRegional is null for US.
		if (mRegional != null) {
			mRegional.stop();
		}
	}
	
	public void restart() {
		try {
			JSONObject request = new JSONObject();			
			request.put("method", JNIProxy.NativeFunctions.ON_RESTART.ordinal());
			JNIProxy.callNative(request.toString());
		} catch (Exception e) {
			MLog.e(TAG, "json serialize error:", e);
		}
		if (mRegional != null) {
			mRegional.restart();
		}
	}

	boolean mRequestedRegisterTick = false;

	/**
	 * Records the request so that resume can restart the tick after a pause.
	 */
	public void registerTick() {
		mRequestedRegisterTick = true;
		kickBuiltInTick();
	}

	Handler mTickHandler;
	private void kickBuiltInTick() {
		MLog.d(TAG, "kicking buit-in tick.");
		// Handler() binds to the calling thread's Looper, so registerTick and resume must run on a
		// thread that has one, such as the main thread. Ralnevan.tick then runs on that thread.
		mTickHandler = new Handler();
		final Timer timer = new Timer(false);
		// Starts after 1 ms and repeats every 33 ms, about 30 ticks per second (1000 / 33 ≈ 30.3).
		// Each run only posts to the handler, so the pause check and tick run on the handler
		// thread, not the timer thread.
		timer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				mTickHandler.post(new Runnable() {
					
					@Override
					public void run() {
						// Cancelling from the posted runnable means a pause stops the timer at its
						// next period. resume creates a fresh timer.
						if (mOnPause) {
							MLog.d(TAG, "cancel tick because onPause is true");
							timer.cancel();
							timer.purge();
						} else {
							Ralnevan.tick();
						}
					}
				});
			}
		}, 1, 33);
	}

	public void onBillingSupported(boolean supported) {
		if (mRegional != null) {
			mRegional.onBillingSupported(supported);
		}
	}
	
	//use for device depend patch
	//returns true when the event should be suppressed
	public static boolean dispatchKeyEventDeviceDependPatch(KeyEvent event) {
		// Build.MODEL must equal "SC-03D" exactly; every other model returns false.
		String model = Build.MODEL;
		
		if (model.equals("SC-03D")) {
			// suppress long press of the MENU key on SC-03D
			if (event.getKeyCode() == KeyEvent.KEYCODE_MENU
					&& (event.getFlags() & KeyEvent.FLAG_LONG_PRESS) != 0) {
						MLog.d(TAG, model
								+ ":Suppressing LONG PRESS MENU key event.");
						return true;
			}
		}

		return false;
	}

	//Load localized key-values from xml file
	public static Map<String, String> loadKeyValueXml(Context context, String fileName) {
		// Reads an asset XML file of <string name="...">text</string> entries into a map from name
		// to text. It returns null when the context, resources or assets are missing, when the
		// file can't be opened, when setInput fails, or on any parse error.
		Map<String, String> keyValues = null;

		XmlPullParser parser = Xml.newPullParser();

		  if (context == null || context.getResources() == null
  				|| context.getResources().getAssets() == null) {
			  MLog.v(TAG, "Application assets is null");
	        	return null;
	      }

	      AssetManager mgr = context.getResources().getAssets();
	      InputStream inputStream;
	      try {
			inputStream = mgr.open(fileName);
		} catch (IOException e) {//Catch Exception:File not found
			MLog.v(TAG, "File not found:" + fileName, e);
			return null;
		}

		InputStreamReader reader = new InputStreamReader(inputStream);
		try {
			parser.setInput(reader);
		} catch (XmlPullParserException e) {
			MLog.v(TAG, "File parse error:" + fileName, e);
			return null;
		}

		// newID starts empty and stringPart starts at 0, so text seen before any named string tag
		// is dropped by the blank-key check below.
		String newID = "";
		int stringPart = 0;
		keyValues = new HashMap<String, String>();
		try {
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT){
				switch (event) {
				case XmlPullParser.START_TAG:
					String tagName = parser.getName();
					if (tagName.equals("string")) {
						newID = parser.getAttributeValue(null, "name");
						if (newID != null) {
							// A TEXT event reports the depth of its enclosing element, so only
							// text directly inside this tag matches. Example: in
							// <resources><string name="ok">OK</string></resources> the string tag
							// is at depth 2, so "OK" is stored under "ok". Whitespace between tags
							// is at depth 1 and is skipped.
							stringPart = parser.getDepth();
						}
					}
					break;
				case XmlPullParser.TEXT:
					if (parser.getDepth() == stringPart) {
						String newText = parser.getText();
						if (newID != null && newID.trim().length() != 0) {
							MLog.v(TAG, "new key-value:" + newID + ":" + newText);
							// A repeated name overwrites the earlier text, so the last entry in
							// the file wins.
							keyValues.put(newID, newText);
						}
					}
					break;
				default:
					break;
				}
				event = parser.next();//Get next event
			}
		} catch (Exception e) {//Catch Exception:File parse error
			MLog.e(TAG, "File parse error:" + fileName, e);
			// Any failure discards the entries read so far, so no partial map is returned.
			keyValues = null;
		}

		return keyValues;
	}
}

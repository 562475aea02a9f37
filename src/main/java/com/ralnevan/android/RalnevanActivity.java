package com.ralnevan.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.ralnevan.android.cn.CNCommunityWebViewClient;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.cn.LaunchDashBoardItem;
import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.cn.datauploader.DataUploadHelper;
import com.ralnevan.android.cn.datauploader.ImageCropHelper;
import com.ralnevan.android.cn.downloadmanager.DmActivity;
import com.ralnevan.android.cn.dynamicmenubar.DynamicMenuBarController;
import com.ralnevan.android.iab.v3.IABV3Helper;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.PreferencesUtils;

import org.json.JSONObject;

/**
 * The SDK's portal screen: a WebView on the page that LaunchDashBoardItem asks for (extra
 * RALNEVAN_API_CALL), or on the portal top when the home-screen shortcut starts it. The page's
 * ngcore: commands go to CNCommunityWebViewClient. It also holds the progress dialog and the
 * dialog builder that the pay code uses while any screen is current.
 */
public class RalnevanActivity extends Activity {

	private static final String TAG = "RalnevanActivity";

	public static final String ACTION_DOWNLOAD_SIGN = "com.ralnevan.android.RalnevanActivity_download_sign";
	public static final String EXTRA_SHORTCUT = "ShortCut";
	// ImageCropHelper's message for a picked and cropped picture
	private static final int MSG_IMAGE_READY = 191;

	/**
	 * This is static so one dialog is shared by all screens. showProgressDialog replaces it and
	 * hideProgressDialog clears it.
	 */
	private static ProgressDialog sProgressDialog;

	private WebView mWebView;
	private CNCommunityWebViewClient mWebViewClient;
	private ImageButton mDownloadButton;
	private ImageCropHelper mImageCropHelper;
	// parameters of the page's data_uploader command, sent along with the picture
	private Bundle mUploadParams;

	/**
	 * Starting a download switches the button to its dotted icon, and clicking the button restores
	 * the plain one.
	 */
	private BroadcastReceiver mDownloadSignReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			MLog.d(TAG, "download started: " + intent.getStringExtra("url"));
			mDownloadButton.setImageResource(RalnevanResource.getInstance().getDrawableForId("ralnevan_download_dot"));
		}
	};

	/**
	 * The handler is created with the activity on the main thread, so uploads report there, where
	 * the WebView and dialogs may be touched.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_IMAGE_READY:
				Uri imageUri = msg.getData().getParcelable("imageUri");
				if (imageUri == null) {
					// Even with no picture the page gets an answer: upload_error receives an empty
					// string.
					callPage("upload_error", JSONObject.quote(""));
				} else {
					uploadPic(imageUri);
				}
				break;
			case DataUploadHelper.UPLOAD_START:
				showProgressDialog(RalnevanResource.getInstance().getString("mbga_RalnevanActivity_uploading"));
				break;
			case DataUploadHelper.UPLOAD_SUCCESS:
				hideProgressDialog();
				// The number goes into the call unquoted, as a script number.
				callPage("upload_complete", Integer.toString(msg.getData().getInt("msg")));
				break;
			case DataUploadHelper.UPLOAD_ERROR:
				hideProgressDialog();
				// quote escapes the message into a script string literal: He said "no" becomes "He
				// said \"no\"".
				callPage("upload_error", JSONObject.quote(msg.getData().getString("msg")));
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// This only ever sets the flag, so an intent without the extra leaves an earlier true in
		// place.
		if (intent.getBooleanExtra(EXTRA_SHORTCUT, false)) {
			GlobalVAR.isShortCut = true;
		}
		// A shortcut start in a fresh process finds the SDK not set up. Without stored settings
		// the screen closes before any view is built.
		if (!Ralnevan.isInitialized() && !initializeFromPreferences()) {
			finish();
			return;
		}
		// The screen is pushed only when it is not already the current one, so it is never pushed
		// twice.
		if (Ralnevan.getCurrentActivity() != this) {
			Ralnevan.pushActivity(this);
		}

		RalnevanResource r = RalnevanResource.getInstance();
		setContentView(r.getLayoutForId("ralnevan"));
		mWebView = (WebView) findViewById(r.getId("web_view"));
		// callPage runs script through javascript: URLs, which needs JavaScript on.
		mWebView.getSettings().setJavaScriptEnabled(true);
		mDownloadButton = (ImageButton) findViewById(r.getId("download_button"));
		mDownloadButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mDownloadButton.setImageResource(RalnevanResource.getInstance().getDrawableForId("ralnevan_download"));
				startActivity(new Intent(RalnevanActivity.this, DmActivity.class));
			}
		});
		// If this throws, the screen closes before the receiver and billing are bound, which is
		// why onDestroy checks mWebViewClient.
		try {
			mWebViewClient = new CNCommunityWebViewClient(mWebView, this);
		} catch (SDKException e) {
			MLog.e(TAG, "the SDK is not initialized", e);
			finish();
			return;
		}
		mWebView.setWebViewClient(mWebViewClient);
		registerReceiver(mDownloadSignReceiver, new IntentFilter(ACTION_DOWNLOAD_SIGN));
		// the page's purchases go through billing v3 (CNCommunityWebViewClient) from this screen
		IABV3Helper.getInstance().bindBillingService(this);

		// A start without the bundle, such as one from the shortcut, opens the portal top.
		String url = getPortalUrl(intent.getBundleExtra(LaunchDashBoardItem.EXTRA_KEY));
		MLog.d(TAG, "portal url=" + url);
		mWebViewClient.loadUrl(url);
	}

	/**
	 * Started from the shortcut while the game has not set up the SDK in this process: sets it up
	 * again with what the game's last Ralnevan.initialize stored, then runs the login check. False
	 * when the game never stored them or the set-up failed.
	 */
	private boolean initializeFromPreferences() {
		PreferencesUtils pUtils = new PreferencesUtils(this);
		String appId = pUtils.getCommonString("mbga_appid");
		String consumerKey = pUtils.getCommonString("mbga_consumerKey");
		String consumerSecret = pUtils.getCommonString("mbga_consumerSecret");
		Ralnevan.Region region = pUtils.getRegion(this);
		if (appId == null || region == null) {
			MLog.w(TAG, "the game has never initialized the SDK");
			return false;
		}
		try {
			// With no stored XMP_ENV the mode is SANDBOX. An unknown name makes valueOf throw, and
			// the set-up is reported as failed.
			Ralnevan.ServerMode mode = Ralnevan.ServerMode.valueOf(pUtils.getCommonString("XMP_ENV", "SANDBOX"));
			Ralnevan.registerRalnevanResource(this, null);
			Ralnevan.initialize(region, mode, consumerKey, consumerSecret, appId, this);
			// The login check needs initialize to have run first.
			Ralnevan.checkLoginStatus();
		} catch (Exception e) {
			MLog.e(TAG, "initialize error", e);
			return false;
		}
		return true;
	}

	private String getPortalUrl(Bundle bundle) {
		if (bundle == null) {
			return GlobalVAR.API_SERVER_PATH;
		}
		// the player and the game, as the menu bar's buttons hand them to their pages
		String userId = Platform.getInstance().getUserId();
		// For user 42 in game g1 this gives u=42&gid=g1&user_id=42.
		String player = "u=" + userId + "&gid=" + Platform.getInstance().getAppId() + "&user_id=" + userId;
		switch (bundle.getInt(LaunchDashBoardItem.OPEN_URL)) {
		case LaunchDashBoardItem.SHOW_LAUNCH_URL:
			return bundle.getString(LaunchDashBoardItem.LAUNCH_URL);
		case LaunchDashBoardItem.SHOW_USER_PAGE:
			return GlobalVAR.API_SERVER + "/_u?u=" + bundle.getString(LaunchDashBoardItem.USER_ID);
		case LaunchDashBoardItem.SHOW_HOME_PAGE:
			return GlobalVAR.API_SERVER + "/_u?u=" + userId;
		case LaunchDashBoardItem.SHOW_GAME_TOP_PAGE:
		case LaunchDashBoardItem.SHOW_GAME_TOP_PAGE_TOOLBAR:
			return GlobalVAR.API_SERVER + DynamicMenuBarController.DEFAULT_MORE_GAME_URL + player;
		case LaunchDashBoardItem.SHOW_GAME_RANKING_PAGE:
		case LaunchDashBoardItem.SHOW_GAME_RANKING_PAGE_TOOLBAR:
			// Uri.encode escapes the id, so an & or = in it cannot split the query.
			return GlobalVAR.API_SERVER + "/_ranking?ranking_id=" + Uri.encode(bundle.getString(LaunchDashBoardItem.RANKING_ID)) + "&" + player;
		case LaunchDashBoardItem.SHOW_MSG_PAGE:
		case LaunchDashBoardItem.SHOW_MSG_PAGE_TOOLBAR:
			return GlobalVAR.API_SERVER + DynamicMenuBarController.DEFAULT_MESSAGE_URL + player;
		case LaunchDashBoardItem.SHOW_SAVE_FINISH_DATA_PAGE:
			return GlobalVAR.API_SERVER + "/_finish_data?score=" + Uri.encode(bundle.getString(LaunchDashBoardItem.SCORE))
					+ "&score_str=" + Uri.encode(bundle.getString(LaunchDashBoardItem.SCORE_STR)) + "&" + player;
		case LaunchDashBoardItem.SHOW_DASHBOARD:
			return GlobalVAR.API_SERVER + "/_dashboard?" + player;
		case LaunchDashBoardItem.SHOW_GROUP:
			return GlobalVAR.API_SERVER + "/_group?group_id=" + Uri.encode(bundle.getString(LaunchDashBoardItem.GROUNP_ID)) + "&" + player;
		// An unknown OPEN_URL value falls back to the portal top.
		default:
			return GlobalVAR.API_SERVER_PATH;
		}
	}

	/**
	 * Answer of the page's data_uploader command (type "1"): asks for a picture from the camera or
	 * the gallery, then uploads it with the command's parameters ("upload_url" is the target).
	 */
	public void selectPic(Bundle bundle) {
		mUploadParams = bundle;
		// Each request gets a new helper, and onActivityResult forwards results to the latest one.
		mImageCropHelper = new ImageCropHelper(this, mHandler);
		mImageCropHelper.getImage();
	}

	private void uploadPic(Uri imageUri) {
		DataUploadHelper uploader = new DataUploadHelper(mHandler);
		Bundle data = uploader.getDataBundle();
		// The page's parameters go in first, so image_file overrides any image_file the page sent.
		data.putAll(mUploadParams);
		data.putString("image_file", mImageCropHelper.getFilePath(imageUri));
		uploader.doDataUpload();
	}

	// Calls the page's script function with the given argument text.
	private void callPage(String function, String argument) {
		if (mWebViewClient != null) {
			// argument is pasted in as script text, so callers must quote strings themselves, as
			// with JSONObject.quote above.
			mWebViewClient.loadUrl("javascript:" + function + "(" + argument + ");");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == IABV3Helper.REQUEST_CODE) {
			IABV3Helper.getInstance().handleActivityResult(requestCode, resultCode, data);
		}
		// Once a picture has been asked for, every result, billing's included, also reaches the
		// crop helper.
		if (mImageCropHelper != null) {
			mImageCropHelper.doActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back walks the page history first and closes the screen only when there is no history.
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebViewClient != null && mWebViewClient.canGoBack()) {
			mWebViewClient.onClickBackButton();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mWebViewClient != null) {
			mWebViewClient.onPause();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// This pop runs even when onCreate finished early.
		Ralnevan.popActivity(this);
		// the receiver and the page exist only once the SDK was set up
		if (mWebViewClient != null) {
			unregisterReceiver(mDownloadSignReceiver);
			IABV3Helper.getInstance().unbindBillingService(this);
			mWebViewClient.onDestroy();
			// Only a real finish counts as closing the dashboard, not a recreation such as a
			// rotation.
			if (isFinishing()) {
				Platform.getInstance().onDashboardClose();
			}
		}
	}

	/**
	 * A builder on the current screen, for the pay code's dialogs.
	 */
	public static AlertDialog.Builder getDialogBuilder() {
		// The builder belongs to whatever screen ActivityStorage holds, which is not necessarily
		// this one.
		return new AlertDialog.Builder(ActivityStorage.getInstance().getCurrent());
	}

	/**
	 * Shows one progress dialog on the current screen; a dialog already showing is replaced.
	 */
	public static void showProgressDialog(String message) {
		// The old dialog is dismissed first, so at most one is showing at a time.
		hideProgressDialog();
		Activity activity = ActivityStorage.getInstance().getCurrent();
		// With no current screen nothing is shown, and the old dialog is still gone.
		if (activity == null) {
			MLog.w(TAG, "showProgressDialog: no current activity");
			return;
		}
		sProgressDialog = new ProgressDialog(activity);
		sProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		sProgressDialog.setMessage(message);
		// Back cannot close it; only hideProgressDialog does.
		sProgressDialog.setCancelable(false);
		sProgressDialog.show();
	}

	public static void hideProgressDialog() {
		if (sProgressDialog != null) {
			sProgressDialog.dismiss();
			sProgressDialog = null;
		}
	}
}

/*
 * Routes link clicks and command URLs from a portal WebView to Android intents, native callbacks,
 * the download service, billing flows and the notification queue. shouldOverrideUrlLoading opens
 * file: links itself and hands every other URL to the base client. handleNgcoreCommand overrides a
 * base hook: it picks a branch by URL prefix, parses the query or fragment into a Bundle, and then
 * starts an activity, answers the page through javascript:can_launch, or sends JSON to
 * JNIProxy.callNative. The Activity given to the constructor starts intents, is finished by
 * several branches, and is cleared in onDestroy. Every loadUrl through this client sets the SDK
 * cookies first.
 */
package com.ralnevan.android.cn;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.sydelix.account.model.Sso;
import com.sydelix.account.utils.Utility;
import com.sydelix.alliance.RalnevanAlliance;
import com.sydelix.androidpn.client.NotifacationQueue;
import com.ralnevan.android.JNIProxy;
import com.ralnevan.android.LoginController;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.RalnevanActivity;
import com.ralnevan.android.Platform;
import com.ralnevan.android.cn.downloadmanager.AppManager;
import com.ralnevan.android.cn.downloadmanager.DmDataOperator;
import com.ralnevan.android.cn.downloadmanager.DmService;
import com.ralnevan.android.cn.downloadmanager.DownloadInfo;
import com.ralnevan.android.cn.widget.CNWebViewClient;
import com.ralnevan.android.cn.widget.SharedUtil;
import com.ralnevan.android.iab.Billing;
import com.ralnevan.android.iab.v3.IABV3Helper;
import com.ralnevan.android.iab.v3.IabException;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.social.cn.LBS;
import com.ralnevan.android.social.common.RemoteNotificationPayload;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.utils.MLog;
import com.ralnevan.android.utils.UrlUtils;
import com.ralnevan.android.utils.Utils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Portal WebView client that adds handling for file: links and for command URLs on top of
 * CNWebViewClient.
 */
public class CNCommunityWebViewClient extends CNWebViewClient {
	
	private static final String TAG = "CNPortalWebViewClient";
	
	/**
	 * Used to start intents, build dialogs and be finished by commands; set to null by onDestroy.
	 */
	private Activity mActivity;

	/**
	 * The base constructor can throw SDKException, so building this client can fail before the
	 * activity is stored.
	 */
	public CNCommunityWebViewClient(WebView webView, Activity activity) throws SDKException {
		super(webView);
		this.mActivity = activity;
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean ret = false;
		// Only URLs that begin with "file:" take this path; "file:" appearing later in the URL
		// falls through to the base client.
		if(url.contains("file:") && url.indexOf("file:") == 0) {
			Intent intent = new Intent();
			intent.setAction(android.content.Intent.ACTION_VIEW);
			int offset = url.indexOf("file://") + "file://".length();
			String url_download = url.substring(offset);
			MLog.d(TAG, "Download URL ==> " + url);
			// The parsed path has no scheme, and it is handed to ACTION_VIEW so another app can
			// open the file.
			Uri content_uri_browsers = Uri.parse(url_download);
			intent.setData(content_uri_browsers);
			try {
				mActivity.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				MLog.w(TAG, "No activity found for " + url_download);
			}
			// Returns true even when no activity was found, so the WebView never tries to load the
			// file: URL itself.
			ret = true;
		} else {
			ret = super.shouldOverrideUrlLoading(view, url);
		}
		return ret;

	}
	
	/**
	 * Finishes the portal activity and, if a user is logged in, starts the game activity from
	 * GlobalVAR.
	 */
	public void startGameInPortal() {
		MLog.d(TAG, "startGame() start");
		// Finish is called first, so the portal closes even when the user id check below fails and
		// nothing is started.
		mActivity.finish();
		
    	String user_id = Platform.getInstance().getUserId();
		if (user_id == null || user_id.length()==0) {
			MLog.w(TAG, "startGame() invalid user_id");
		} else {
			// Launched from the game activity rather than mActivity, which has just been asked to
			// finish.
			Intent start_game = new Intent(GlobalVAR.gameActivity, GlobalVAR.gameActivityClass);
			GlobalVAR.gameActivity.startActivity(start_game);

			MLog.d(TAG, "startGame() done");
		}
	}
	
	/**
	 * True only for a non-null value that is neither empty nor the literal text "null", which
	 * query parsing can produce for absent values.
	 */
	public static boolean checkStr(String key) {
		boolean flag = false;
		flag = key != null && !key.equals("") && !key.equals("null");
		return flag;
	}
	
	/**
	 * Dispatches on the URL prefix, and only the first matching branch runs. Unknown prefixes are
	 * ignored.
	 */
	@Override
	protected void handleNgcoreCommand(String url, Bundle intentBundle) throws SDKException {
		//--begin DEBUG
		MLog.d(TAG, "url="+url);
		//--end DEBUG
    	if( url.startsWith( NgCommands.NGCOMMAND_OUT_BROWSER ) ) {
    		Bundle urlBundle = UrlUtils.parseUrl( url );
    		//--begin DEBUG
    		MLog.d(TAG, "urlBundle="+urlBundle);
    		//--end DEBUG
    		if (urlBundle.containsKey("url")) {
				String urlValue = urlBundle.getString("url");
				if (urlValue != null && !urlValue.equals("")) {
					// The url parameter arrives percent-encoded and is decoded before it is opened
					// in an external viewer.
					Uri uri = Uri.parse(URLDecoder.decode(urlValue));
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					mActivity.startActivity(intent);
				}
			}
    	}	    	
    	else if( url.startsWith( NgCommands.NGCOMMAND_OUT ) ) {
    		Bundle urlBundle = UrlUtils.parseUrl( url );
    		//--begin DEBUG
    		MLog.d(TAG, "urlBundle="+urlBundle);
    		//--end DEBUG
    		if (urlBundle.containsKey("url")) {
				String urlValue = urlBundle.getString("url");
				if (urlValue != null && !urlValue.equals("")) {
					urlValue = URLDecoder.decode(urlValue);

					// Values that contain "#Intent" skip intent matching and go to
					// RalnevanAlliance.execute instead.
					if (!urlValue.contains("#Intent")) {
						Uri uri = Uri.parse(urlValue);					
						//--begin DEBUG
						MLog.d(TAG, "uri="+uri);
						//--end DEBUG
						Intent intent = new Intent(
								android.content.Intent.ACTION_VIEW, uri);
						
						// The scheme naming this game, "ralnevan-<region>-<gameId>", returns to
						// the game instead of leaving the app.
						if(GlobalVAR.REGION == Ralnevan.Region.CN) {
							if(intent.getScheme().equals("ralnevan-cn-" + GlobalVAR.gameId)) {
								startGameInPortal();
								return;
							} else if(intent.getScheme().equals("ralnevan-cn")) {
								// For the shared regional scheme, the caller's package name is
								// appended as an extra query parameter so the target app can tell
								// which game sent it.
								String newUrlValue = urlValue + "&packageName=" + GlobalVAR.gameActivity.getComponentName().getPackageName();
								uri = Uri.parse(newUrlValue);
								intent = new Intent(android.content.Intent.ACTION_VIEW,
										uri);
							}
						} else {
							if(intent.getScheme().equals("ralnevan-tw-" + GlobalVAR.gameId)) {
								startGameInPortal();
								return;
							} else if(intent.getScheme().equals("ralnevan-tw")) {
								String newUrlValue = urlValue + "&packageName=" + GlobalVAR.gameActivity.getComponentName().getPackageName();
								uri = Uri.parse(newUrlValue);
								intent = new Intent(android.content.Intent.ACTION_VIEW,
										uri);
							}
						}
						
						MLog.d(TAG, "handleNgcoreCommand out uri=" + uri);
						MLog.d(TAG, "handleNgcoreCommand out intent=" + intent);
						
						// Lists the installed activities that can handle the intent. Their package
						// names are matched against the optional "packages" parameter below.
						List<ResolveInfo> installAppList = GlobalVAR.gameActivity.getPackageManager()
								.queryIntentActivities(intent, 0);

						MLog.d(TAG, "installAppList" + installAppList);
						
						List<String> packageNameList = new ArrayList<String>();
						for (ResolveInfo tmpInfo : installAppList) {
							packageNameList.add(tmpInfo.activityInfo.packageName);
							MLog.d(TAG, " packageNameList.add("+tmpInfo.activityInfo.packageName);
						}

						// "packages" is a colon-separated priority list. For example, "a:b:c"
						// becomes ["a","b","c"].
						String[] packages = null;
						if (urlBundle.containsKey("packages")) {
							String pakagesString = urlBundle.getString("packages");
							if (pakagesString != null
									&& pakagesString.length() > 0)
								packages = pakagesString.split(":");
						}
						// Without a priority list, the intent starts only if at least one
						// installed activity can handle it, so nothing is launched when none can.
						if (packages == null) {
							if (packageNameList.size() > 0){
								mActivity.startActivity(intent);
							}
						} else {
							// The first listed package that is installed wins. setPackage pins the
							// intent to it, so no chooser appears.
							for (int i = 0; i < packages.length; i++) {
								MLog.d(TAG, "startActivity packageName=" + packages[i]);
								if (packageNameList.contains(packages[i])) {
									MLog.d(TAG, "startActivity packageName found");
									intent.setPackage(packages[i]);
									GlobalVAR.gameActivity.startActivity(intent);
									break;
								}
							}
						}
					}else {
							// Hands the decoded value, user agent and cookie domain to the
							// alliance handler.
							RalnevanAlliance.getInstance().execute(mActivity,
									urlValue,
									GlobalVAR.userAgent,
									GlobalVAR.COOKIE_DOMAIN);
						}
				}
			}

		}
		else if(url.startsWith( NgCommands.NGCOMMAND_CAN_LAUNCH ) ) {
			// Reports launchability back to the page through javascript:can_launch(n) and never
			// starts anything.
			Bundle urlBundle = UrlUtils.parseUrl( url );
			//--begin DEBUG
			MLog.d(TAG, "urlBundle="+urlBundle);
			//--end DEBUG
			if (urlBundle.containsKey("url")) {
				// This branch parses the url parameter without decoding it, unlike the two
				// branches above.
				Uri tmpUri = Uri.parse(urlBundle.getString("url"));
				Intent intent = new Intent(
						android.content.Intent.ACTION_VIEW, tmpUri);
				List<ResolveInfo> installAppList = GlobalVAR.gameActivity.getPackageManager()
						.queryIntentActivities(intent, 0);

				MLog.d(TAG, "installAppList" + installAppList);
				
				List<String> packageNameList = new ArrayList<String>();
				for (ResolveInfo tmpInfo : installAppList) {
					packageNameList.add(tmpInfo.activityInfo.packageName);
				}

				String[] packages = null;
				if (urlBundle.containsKey("packages")) {
					String pakagesString = urlBundle.getString("packages");
					if (pakagesString != null && pakagesString.length() > 0)
						packages = pakagesString.split(":");
				}

				// 0 when nothing can handle it, otherwise the 1-based index of the first installed package
				int canlaunch = 0;
				// Example: with packages "x:y" and only y installed, the loop stops at i=1 and
				// reports 2. With no list, 1 means any handler exists.
				if (packages != null) {
					for (int i = 0; i < packages.length; i++) {
						MLog.d(TAG, "packageName=" + packages[i]);
						if (packageNameList.contains(packages[i])) {
							canlaunch = i + 1;
							break;
						}
					}
				} else {
					if (packageNameList.size() > 0)
						canlaunch = 1;
				}
				// Returns right after the JavaScript callback, so the action branch is not checked
				// when a url parameter is present.
				super.loadUrl("javascript:can_launch(" + canlaunch + ");");
				return;
			}
			else if (urlBundle.containsKey("action")) {
				// Checks only whether some activity resolves the action in the default category.
				// The answer is 0 or 1.
				String action = urlBundle.getString("action");
				Intent intent = new Intent(action);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
	
				// resolveActivity returns null when nothing matches, which leaves canlaunch at 0.
				ResolveInfo resolveInfo = GlobalVAR.gameActivity.getPackageManager().resolveActivity(intent, 0);
								
				int canlaunch = 0;
				if (resolveInfo != null) {
					canlaunch = 1;
				}
				
				super.loadUrl("javascript:can_launch(" + canlaunch + ");");
				return;
			}
			
		}
    	else if(url.startsWith(NgCommands.NGCOMMAND_GAME_LAUNCH)) {
  			Bundle urlBundle = UrlUtils.parseUrl( url );
			if (urlBundle.containsKey("action")) {
				String action = urlBundle.getString("action");
				Intent intent = new Intent(action);
				// NEW_TASK makes the launched app run in its own task instead of on top of the
				// game's stack.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					GlobalVAR.gameActivity.startActivity(intent);
				} catch (ActivityNotFoundException e) {

				}
			}
		
    	} else if (url.startsWith(NgCommands.NGCOMMAND_USERS_PICKED)) {
    		// The path names the command and the fragment carries its parameters.
    		Uri uri = Uri.parse(url);
    		String urlPath = uri.getPath();
    		String cmd = "";
			// A leading slash is removed, so the path "/foo" gives the command "foo".
			if (urlPath.indexOf("/") == 0) {
				cmd = urlPath.substring(1, urlPath.length());
			} else {
				cmd = urlPath;
			}
			HashMap<String, String> paramsMap = parseFragment(uri.getEncodedFragment());
			// The command and its parameters go to native code first. The activity is then
			// finished by handleUsersPickedResponse.
			handleOnNgCommand(cmd, paramsMap);
			handleUsersPickedResponse(url);
    		
		} else if (url.startsWith(NgCommands.NGCOMMAND_OPEN_WITH_NEW_VIEW)) {
			Uri uri = Uri.parse(url);
			// Only the url fragment parameter is used. It is loaded in this same WebView, so
			// cookies are set again.
			HashMap<String, String> hashmap = parseFragment(uri.getEncodedFragment());
			String urlParam = hashmap.get("url");
			if (urlParam != null)
				loadUrl(urlParam);
		} else if (url.startsWith(NgCommands.NGCOMMAND_SWITCHACCOUT)) {
			// Nothing happens until the page sends switch_complete.
			Bundle bundle = UrlUtils.parseUrl(url);
			if (bundle.containsKey("switch_complete")) {
				String user_id = bundle.getString("user_id");
				String token = bundle.getString("token");
				String nickname = bundle.getString("nickname");
				// A new token is stored only if checkStr accepts it. The user id and nickname go
				// in unchecked.
				if (checkStr(token)) {
					Sso sso = new Sso(token, user_id, nickname);
					Utility.writeToken(sso);
				}
				// The SDK cookie is erased before the dialog, so it is gone even if the user never
				// confirms.
				CNLoginController.eraseSdkCookie();
				// The dialog is built on the current activity, not mActivity. It cannot be
				// cancelled, so the only exit is the positive button.
				new AlertDialog.Builder(Ralnevan.getCurrentActivity())
						.setTitle(
								RalnevanResource
										.getInstance()
										.getString(
												"mbga_CNPortalWebViewClient_switchAccount_Dialogtitle"))
						.setMessage(
								RalnevanResource.getInstance().getString(
										"mbga_CNPortalWebViewClient_switchAccount"))
						.setPositiveButton(
								RalnevanResource
										.getInstance()
										.getString(
												"mbga_CNPortalWebViewClient_switchAccount_OK"),
								new DialogInterface.OnClickListener() {
									// Closes the portal and then tells Platform about the switch,
									// in that order.
									public void onClick(DialogInterface dialoginterface, int j) {
										mActivity.finish();
										Platform.getInstance().onSwitchAccount();
									}
								}).show().setCancelable(false);
			}
		} else if (url.startsWith(NgCommands.NGCOMMAND_PLACES_SETTINGS_CALLBACK)) {
			MLog.d(TAG, "Recall Update LBS");
			// LBS data is refreshed before the portal activity is finished by
			// handleLBSPageConfirmedResponse.
			LBS.recallUpdateLBS();
			handleLBSPageConfirmedResponse(url);
		} else if (url.startsWith(NgCommands.NGCOMMAND_LAUNCH_ALIYUNPAY)) {
			Bundle urlBundle = UrlUtils.parseUrl(url);
			if (urlBundle.containsKey("action")) {
				String action =  urlBundle
						.getString("action");
				MLog.i("Tag", "@!action:com.aliyun.intent.CLOUDAPP_LAUNCH");
				MLog.i("Tag", "@!action:" + action);
				// The action comes from the page, and the optional url is passed as an intent
				// extra named "url".
				Intent intent = new Intent(action);
				String yunUrl = urlBundle.getString("url");
				if(yunUrl != null && !yunUrl.equals("")) {
					MLog.i("Tag", "@!url:10.249.195.165/queqiao/manifest/id/60558");
					MLog.i("Tag", "@!url:" + yunUrl);
					intent.putExtra("url", yunUrl);
				}
				try {
					mActivity.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					
					e.printStackTrace();
				}
				
			}
		} else if (url.startsWith(NgCommands.NGCOMMAND_IAB_PURCHASE)) {
			handleInAppBillingResponse(url);

		} else if (url.startsWith(NgCommands.NGCOMMAND_DATA_UPLOADER)) {
			// Only type "1" is handled, and only when the host is a RalnevanActivity. The whole
			// bundle is passed on for picture selection.
			Bundle bundle = UrlUtils.parseUrl(url);
			if (bundle.containsKey("type")) {
				String type = bundle.getString("type");
				if ("1".equals(type) && mActivity instanceof RalnevanActivity ) {
					((RalnevanActivity) mActivity).selectPic(bundle);
				}
			}
		} else if (url.startsWith(NgCommands.NGCOMMAND_DOWNLOAD_MANAGER)) {
			Bundle bundle = UrlUtils.parseUrl(url);
			MLog.i(TAG,"Download Manager  bundle: "+bundle);			
			if (bundle.containsKey("url")) {
				// appId is parsed with Integer.parseInt, so this command must carry a decimal
				// appId together with the url.
				int appId = Integer.parseInt(bundle.getString("appId"));
				String appName = bundle.getString("appName");
				String iconUrl = bundle.getString("iconUrl");
				String downloadUrl = bundle.getString("url");
				
				// Reuses any stored record for the same download URL. A new record starts with
				// status 0.
				DownloadInfo di = DmDataOperator.getInstance(mActivity).getDownloadInfo(downloadUrl);
				if(null == di){
					di = new DownloadInfo(appId, appName,iconUrl, downloadUrl,0);
				}else if(8 == di.getStatus()
						&& AppManager.getInstance(mActivity).isAppInstalled(di.getPackageName(), di.getVersionCode())){
					di.setStatus(11);
				}
				
				// On a mobile connection confirmDownload may ask the user first. On other
				// connections the service starts at once with status 0.
				if(DmService.isMobileConnected(mActivity)){
					confirmDownload(di);
				}else{
					webStartDmService(di,0);
				}
			}	
		} else if (url.startsWith(NgCommands.NGCOMMAND_PUSH_TOAST)) {
			Bundle bundle = UrlUtils.parseUrl(url);
			// The text becomes the notification message, and _mUrl is kept as an extra. Both are
			// optional.
			RemoteNotificationPayload payload = new RemoteNotificationPayload();
			if (bundle.containsKey("text")) {
				String message = bundle.getString("text");
				payload.setMessage(message);
			}
			if (bundle.containsKey("_mUrl")) {
				Map<String, String> extras = new HashMap<String, String>();
				extras.put("_mUrl", bundle.getString("_mUrl"));
				payload.setExtras(extras);
			}
			// The payload is queued, and then the queue is asked to schedule its view.
			NotifacationQueue.getInstance().offer(payload);
			NotifacationQueue.getInstance().scheduleView();
		}	else if (url.startsWith(NgCommands.NGCOMMAND_INVITE_CHANNEL)) {
			// Builds a share-tracking URL from the device id, app id, affiliate code and user id,
			// in that order.
			String analyseUrl = GlobalVAR.API_SERVER + SharedUtil.SHARE_ANALYSE_URL
					+ "device_id=" + Platform.getInstance().getDeviceId()
					+ "&game_id=" + Platform.getInstance().getAppId()
					+ "&aff_code=" + GlobalVAR.affcode
					+ "&user_id="+ Platform.getInstance().getUserId();

			SharedUtil.getInstance().share(SharedUtil.ShareJSONStr, analyseUrl);
		}	
	}
	
	/**
	 * Only status 0, which is what a newly built DownloadInfo gets, asks the user. Stored records
	 * resume without a prompt.
	 */
	private void confirmDownload(DownloadInfo di) {
		if(di.getStatus() == 0){// new download on a mobile network: ask first
			confirmMobileDownloadDialog(di);
		}else{
			webStartDmService(di,0);
		}	
	}
	
	/**
	 * Yes starts the service with status 1, and Cancel with -1. Dismissing the dialog in any other
	 * way starts nothing.
	 */
	private void confirmMobileDownloadDialog(final DownloadInfo di) {
		AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
		dialog.setMessage(RalnevanResource.getInstance().getString("mbga_DmService_network_mobile_download"));
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, RalnevanResource.getInstance().getString("mbga_CNPlatform_Dialog_yes"), 
				new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				webStartDmService(di,1);
			}
		});
		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, RalnevanResource.getInstance().getString("mbga_CNPlatform_Dialog_cancel"),
				new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				webStartDmService(di,-1);
			}
		});
		dialog.show();
	}
	
	/**
	 * web开始DmService
	 */
	private void webStartDmService(DownloadInfo di,int status) {
		// The service is started with a context from DmService, and then a broadcast carrying the
		// download URL is sent.
		Context context = DmService.getServiceContext(mActivity);
		DmService.startDmService(context, di,status);		
		checkRalnevanDownloadSign(mActivity,di.getUrl());
	}
	
	private void checkRalnevanDownloadSign(Context context,String url) {
		// Any receiver registered for this action gets the download URL in the extra "url".
		Intent intent = new Intent("com.ralnevan.android.RalnevanActivity_download_sign");
		intent.putExtra("url", url);
		context.sendBroadcast(intent);
	}	
	
	/**
	 * Wraps a command and its string parameters as JSON {method, command, params} for the native
	 * side. Serialization errors are only logged.
	 */
	void handleOnNgCommand(String command, HashMap<String, String> params) {
		try {
			JSONObject json = new JSONObject();
			// The native side tells methods apart by the enum's ordinal, so reordering
			// NativeFunctions changes which method is called.
			json.put("method", JNIProxy.NativeFunctions.CN_PORTAL_ON_NG_COMMAND.ordinal());
			JSONObject paramMap = new JSONObject();
			Iterator<Map.Entry<String, String>> ite = params.entrySet().iterator();
			while(ite.hasNext()) {
				Map.Entry<String, String> entry = ite.next();
				paramMap.put(entry.getKey(), entry.getValue());
			}
			json.put("command", command);
			json.put("params", paramMap);
			JNIProxy.callNative(json.toString());
		} catch (Exception e) {
			MLog.e(TAG, "json serialize error:", e);
		}
	}
	
	/**
	 * WebView load errors become SDK Error objects and are forwarded to native code through
	 * onError.
	 */
	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		com.ralnevan.android.Error error = new com.ralnevan.android.Error();
		error.setCode(errorCode);
		error.setDescription(description);
		onError(error);
	}
	
	/**
	 * Sends {method, error} to native code. Any exception here is swallowed, so failures are not
	 * reported.
	 */
	public void onError(com.ralnevan.android.Error error) {
		try {
			JSONObject json = new JSONObject();
			json.put("method", JNIProxy.NativeFunctions.WEBVIEW_DIALOG_ON_ERROR.ordinal());
			json.put("error", error.toJson());
			JNIProxy.callNative(json.toString());
		} catch (Exception e) {}
	}
		
	/**
	 * Sets the SDK cookies before every load. A cookie failure only prints a trace, and the URL
	 * still loads.
	 */
	@Override
	public void loadUrl(String url) {
		try {
			LoginController.getInstance().setSDKCookies();
		} catch (SDKException e) {e.printStackTrace();}
		super.loadUrl(url);
	}
	
	@Override
	protected void handleSessionResponse(String url) throws SDKException {
		
	}
	
	@Override
	protected void handleTokenUpdateResponse(String url) throws SDKException {

	}
	
    /**
     * handle ssologin response
     * @param url
     * @throws SDKException
     */
    protected void handleSsoLoginResponse(String url) throws SDKException {
    	
    }
    /**
     * handle login cancel response
     * @param url
     * @throws SDKException
     */
    protected void handleLoginCancelResponse(String url) throws SDKException {
    	
    }

    //handle outgoing response
    protected void handleOutgoingResponse(String url) throws SDKException {
    	
    }

    protected void handleLaunchingResponse(String url) throws SDKException {
    	
    }
    
    @Override
	protected void handleInAppBillingResponse(String url) throws SDKException {
    	
    	MLog.d(TAG, "CNPortalWebViewClient::handleInAppBillingResponse");
    	
    	// Billing reads its parameters from the URL fragment, unlike most commands, which use
    	// parseUrl.
    	Bundle urlBundle = UrlUtils.parseFragment(url);
		//--begin DEBUG
		MLog.d(TAG, "urlBundle="+urlBundle);
		//--end DEBUG
		String orderId = urlBundle.getString("order_id");

        String productId = urlBundle.getString("product_id");
        String type = urlBundle.getString("type");
        String unitPrice = urlBundle.getString("unit_price");
        
        // A missing product id or unit price ends the purchase without any feedback.
        if(TextUtils.isEmpty(productId) || TextUtils.isEmpty(unitPrice)){
			return;
		}
        
        boolean canPurchase = false;
        
		// Queries the handlers of a market search intent, and only the package named
		// com.android.vending is inspected.
		Intent intent = new Intent();
		intent.setAction( Intent.ACTION_VIEW );
		intent.setData(Uri.parse("market://search?q=foo"));
		final int flags = 0 ;
		List<ResolveInfo> list = mActivity.getPackageManager().queryIntentActivities(intent, flags);
		
		for(ResolveInfo info:list){

            if( ! info.activityInfo.packageName.equals("com.android.vending") )
            {
                continue ;
            }
            
            try {
            	
            	PackageInfo pinfo =mActivity.getPackageManager().getPackageInfo(info.activityInfo.packageName, 0);
            	
            	String currentVersion = pinfo.versionName;
            	
            	String key = "3.9.16";

            	// When Utils.compareKey returns 0 or -1 for the installed version name against the
            	// fixed key, the V3 purchase path is allowed.
            	int ret = Utils.compareKey(currentVersion, key);

            	if(ret == 0 || ret == -1){
            		canPurchase = true;
            	}
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		// The V3 helper needs an order id that is non-empty and not "1". Otherwise the older
		// Billing flow takes over.
		if(canPurchase && !TextUtils.isEmpty(orderId) && !orderId.equals("1")){
			try {
				// "4" is passed as a fixed argument. On success the regional success page is
				// loaded. Error, cancel and already-processed results are only logged.
				IABV3Helper.getInstance().purchaseItem(orderId, productId, "4", unitPrice, new IABV3Helper.OnPurchaseComplete() {
					
					@Override
					public void onSuccess(int statusCode, String message) {
						
						if(GlobalVAR.REGION == Ralnevan.Region.CN){
							loadUrl("http://pay.ralnevan.cn:9005/pay/successMsg.do");
						}else if(GlobalVAR.REGION == Ralnevan.Region.TW){
							loadUrl("http://pay.ralnevan.tw:9005/pay/successMsg.do");
						}
					}
					
					@Override
					public void onAlreadyProcessed(int statusCode, String message) {
						
						MLog.e(TAG, "already processed");
					}
					
					@Override
					public void onError(int errorCode, String message) {
						
						MLog.e(TAG, "on error");
					}
					
					@Override
					public void onCancel(int statusCode, String message) {
						
						MLog.e(TAG, "on cancel");
					}
					
					@Override
					public void onRedirect(int statusCode, String url) {
						
						MLog.w(TAG, "on redirect");
						// Appends the status code with "?" or "&" as needed. For example, "h/p"
						// becomes "h/p?statusCode=3" and "h/p?a=1" becomes "h/p?a=1&statusCode=3".
						loadUrl(url + (url.contains("?") ? "&" : "?") + "statusCode="+statusCode);
					}
				});
			} catch (IabException e) {

				e.printStackTrace();
			}
		}else{
			
	   	 // Fallback purchase. Success is read from Billing's isPruchaseSuccess flag when the
	   	 // dialog closes.
	   	 Billing.getInstance().purchaseItem(
				urlBundle.getString("product_id"), 
				"4",
				urlBundle.getString("unit_price"), new Service.OnDialogComplete() {
					
					@Override
					public void onDismiss() {
						
						if(Billing.getInstance().isPruchaseSuccess){
							
							if(GlobalVAR.REGION == Ralnevan.Region.CN){
								loadUrl("http://pay.ralnevan.cn:9005/pay/successMsg.do");
							}else if(GlobalVAR.REGION == Ralnevan.Region.TW){
								loadUrl("http://pay.ralnevan.tw:9005/pay/successMsg.do");
							}
						}
					}
				});
		}
		
		
   																
	}
   
	@Override
	protected void handleUsersPickedResponse(String url) throws SDKException {

		MLog.d(TAG, "CNPortalWebViewClient::handleUsersPickedResponse");
		// The bundle is only logged. Handling the command always ends by finishing the portal
		// activity.
		Bundle urlBundle = UrlUtils.parseUrl(url);
		//--begin DEBUG
		MLog.v(TAG, "urlBundle="+urlBundle);
		//--end DEBUG
		if (this.mActivity != null) this.mActivity.finish();
	}
	
	/**
	 * Runs after LBS.recallUpdateLBS and closes the portal activity. The parsed bundle is only
	 * logged.
	 */
	protected void handleLBSPageConfirmedResponse(String url) throws SDKException{

		MLog.d(TAG, "CNPortalWebViewClient::handlePageComfirmedResponse");
		Bundle urlBundle = UrlUtils.parseUrl(url);
		//--begin DEBUG
		MLog.v(TAG, "urlBundle="+urlBundle);
		//--end DEBUG
		if (this.mActivity != null) this.mActivity.finish();	
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clears the activity reference after the base teardown, so later handlers that check it
		// for null skip finishing.
		this.mActivity = null;
	}
	
}

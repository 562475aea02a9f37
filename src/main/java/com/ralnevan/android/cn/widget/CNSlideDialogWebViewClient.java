/*
 * Routes URLs clicked inside a slide dialog's WebView: ngcore command URLs go to
 * handleNgcoreCommand(url) only when isOwnPage confirms the view shows this client's page, and any
 * other URL is loaded in the same WebView. After the parent handles a command, the override here
 * dispatches by prefix to open the dashboard, load a cross-promotion download, open the system
 * browser, or share an invite link. Outgoing responses start an APK download whose messages show
 * as toasts, and several inherited response hooks return at once. Each command handler takes its
 * target from the "url" entry that parseFragment reads from the link's encoded fragment.
 */
package com.ralnevan.android.cn.widget;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;
import android.widget.Toast;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.Platform;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.cn.LaunchDashBoardItem;
import com.ralnevan.android.cn.NgCommands;
import com.ralnevan.android.cn.crosspromotion.APKDownloadTask;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.MLog;

import java.util.HashMap;

/**
 * WebViewClient serve for CNSlideDialog. The main difference between this
 * class and CNWebViewClient is it handles all the command for ngCoreResponse.
 * 
 */
public class CNSlideDialogWebViewClient extends CNWebViewClient {

	private static final String TAG = "CNSlideDialogWebViewClient";
	/**
	 * Kept so handleCrossPromoResponse can load the download URL into the dialog's view; it is the
	 * same view given to the superclass constructor.
	 */
	private WebView mWebView;

	public CNSlideDialogWebViewClient(WebView view) throws SDKException {
		super(view);
		this.mWebView = view;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		MLog.d(TAG, "########url: " + url + "###########");
		// Command URLs from other pages are dropped without notice, and an SDKException is only
		// printed; returning true in every case means the WebView never navigates on its own.
		if (url != null && url.startsWith(NgCommands.NGCOMMAND_PREFIX)) {

			try {
				if (isOwnPage(view)) {
					handleNgcoreCommand(url);
				}
			} catch (SDKException e) {
				e.printStackTrace();
			}
		} else {
			// load any other url in this WebView
			this.loadUrl(url);
		}
		return true;
	}

	@Override
	protected void handleNgcoreCommand(String commands, Bundle intentBundle)
			throws SDKException {
		// The parent handles the command first, so a command matching one of the prefixes below is
		// processed by both the parent and this override.
		super.handleNgcoreCommand(commands, intentBundle);
		if (commands.startsWith(NgCommands.NGCOMMAND_BIND)) {
			handleDashboardResponse(commands);
		} else if (commands.startsWith(NgCommands.NGCOMMAND_CROSS_PROMO)) {
			handleCrossPromoResponse(commands);
		} else if (commands.startsWith(NgCommands.NGCOMMAND_OUT_BROWSER)) {
			handleOutBrowserResponse(commands);
		} else if (commands.startsWith(NgCommands.NGCOMMAND_INVITE_CHANNEL)) {
			// The share link is the fixed server and path followed by device, game, affiliate and
			// user ids as query parameters, joined without URL encoding.
			String share_url = GlobalVAR.API_SERVER
					+ SharedUtil.SHARE_ANALYSE_URL + "device_id="
					+ Platform.getInstance().getDeviceId() + "&" + "game_id="
					+ Platform.getInstance().getAppId() + "&" + "aff_code="
					+ GlobalVAR.affcode + "&" + "user_id="
					+ Platform.getInstance().getUserId();
			SharedUtil.getInstance().share(SharedUtil.ShareJSONStr, share_url);
		}
	}

	protected void handleDashboardResponse(String returnLink) {
		Uri uri = Uri.parse(returnLink);
		HashMap<String, String> o = this.parseFragment(uri.getEncodedFragment());

		String dashboardUrl = o.get("url");
		// The dashboard opens the fragment's "url" value, with false as the second argument.
		LaunchDashBoardItem.launchDashboardURL(dashboardUrl, false);
		MLog.d(TAG, "launch dashboard with url: " + dashboardUrl);
	}

	protected void handleCrossPromoResponse(String returnLink) {
		String downloadUrl = null;
		// A null or empty link is ignored, so the view keeps its current page.
		if (returnLink != null && !returnLink.equals("")) {
			Uri uri = Uri.parse(returnLink);
			HashMap<String, String> o = this.parseFragment(uri
					.getEncodedFragment());
			downloadUrl = o.get("url");
			mWebView.loadUrl(downloadUrl);
			MLog.d(TAG, "download apk with url: " + downloadUrl);
		}
	}

	protected void handleOutBrowserResponse(String returnLink) {
		String rUrl = null;
		if (returnLink != null && !returnLink.equals("")) {
			Uri uri = Uri.parse(returnLink);
			HashMap<String, String> o = this.parseFragment(uri
					.getEncodedFragment());
			// Only when parseFragment returns a map is an ACTION_VIEW intent started from the
			// activity ActivityStorage reports as current, so the page opens outside the dialog.
			if (o != null) {
				rUrl = o.get("url");
				Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri
						.parse(rUrl));
				ActivityStorage.getInstance().getCurrent()
						.startActivity(appIntent);
				MLog.d(TAG, "jump to browser, open page with url: " + rUrl);
			}
		}
	}

	@Override
	protected void handleOutgoingResponse(String returnLink) {
		Uri uri = Uri.parse(returnLink);
		MLog.d(TAG, "apk download url: " + uri.getFragment());
		MLog.d(TAG, "apk download encoded url: " + uri.getEncodedFragment());
		// Both forms of the fragment are logged above, but only the encoded form is parsed.
		HashMap<String, String> o = this.parseFragment(uri.getEncodedFragment());
		String apkUrl = o.get("url");

		APKDownloadTask task = new APKDownloadTask(
				ActivityStorage.getInstance().getCurrent(), apkUrl);
		// Each message the download task sends shows its obj as a short toast on the current
		// activity; "" + msg.obj turns a null obj into the text "null".
		Handler downloaderHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Toast.makeText(ActivityStorage.getInstance().getCurrent(),
						"" + msg.obj, Toast.LENGTH_SHORT).show();

			}
		};
		task.execute(downloaderHandler);

	}

	@Override
	protected void handleSessionResponse(String url) {
		// This client ignores session, token, SSO login, login cancel, launching, billing and
		// users-picked responses by returning at once.
		return;
	}

	@Override
	protected void handleTokenUpdateResponse(String url) {
		return;
	}

	@Override
	protected void handleSsoLoginResponse(String url) {
		return;
	}

	@Override
	protected void handleLoginCancelResponse(String url) {
		return;
	}

	@Override
	protected void handleLaunchingResponse(String url) {
		return;
	}

	@Override
	protected void handleInAppBillingResponse(String commands) {
		return;

	}

	@Override
	protected void handleUsersPickedResponse(String commands) {
		return;
	}


}

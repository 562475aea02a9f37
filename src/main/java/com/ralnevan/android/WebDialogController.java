/*
 * Abstract controller for a web dialog that is shown, loads URLs, handles outgoing, launching and
 * in-app billing responses, and is dismissed, all through one static instance. setInstance must
 * supply a concrete subclass before getInstance, which otherwise throws SDKException.
 * WebDialogListener receives onNgCommand, onError and onDismiss calls.
 */
package com.ralnevan.android;

import com.ralnevan.android.lang.SDKException;

public abstract class WebDialogController {
	/**
	 * Listener for dialog events
	 */
	public interface WebDialogListener {
		public void onNgCommand(String command);
		public void onError(Error e);
		public void onDismiss();
	}

	private static WebDialogController sInstance = null;

	public abstract void show() throws SDKException;
	public abstract void registerResources(int closeButtonId);
	public abstract void loadUrl(String url, LoadUrlOption option) throws SDKException;
	public abstract void handleOutgoingResponse(String parameters);
	public abstract void handleLaunchingResponse(String parameters);
	public abstract void handleInAppBillingResponse(String parameters);
	public abstract void dismiss();
	public abstract void onPause();
	
	public static WebDialogController getInstance() throws SDKException {
		if (sInstance == null) {
			throw new SDKException("WebDialogController is not initialized yet.");
		}
		return sInstance;
	}
	
	public static void setInstance(WebDialogController instance) {
		sInstance = instance;
	}
}

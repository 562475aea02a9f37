package com.ralnevan.android;

/**
 * How a web dialog loads a URL: whether the web view and a progress indicator show, whether the
 * load times out, and whether the page is expected to answer with an ngcore command.
 */
public class LoadUrlOption {
	/**
	 * These are public fields, and a new instance carries the defaults below.
	 */
	public boolean showWebView = false;
	public boolean showProgress = true;
	public boolean checkTimeout = true;
	public boolean waitingForNgCommand = false;
}

/*
 * Holds the forced-upgrade status and its message as static state shared with the dialog, along
 * with a positive-button callback on each instance. setStatus picks the message for each status,
 * so getMessage stays null until the first call.
 */
package com.ralnevan.android.cn.autoupdate;

import com.ralnevan.android.cn.RalnevanResource;

public class ForceUpgradeModel {

	private static String message = null;
	private static String textNotStarted = "";
	/**
	 * These strings are loaded when the class is first used, so RalnevanResource must be ready by
	 * then.
	 */
	private static final String textInstall = RalnevanResource.getInstance().getString("mbga_SDKHelper_ForceDone");
	private static final String textDownload = RalnevanResource.getInstance().getString("mbga_SDKHelper_ForceDownloading");
	private static final String textError = RalnevanResource.getInstance().getString("mbga_SDKHelper_ForceError");
	public static boolean isForced = false;
	public static boolean isRedirectGooglePlay = false;
	public static String getMessage() {
		return ForceUpgradeModel.message;
	}

	private static DownloadStatus status = DownloadStatus.NOT_STARTED;

	/**
	 * ERROR maps to the error text, and COMPLETED falls through to the install text.
	 */
	public static void setStatus(DownloadStatus mStatus) {
		ForceUpgradeModel.status = mStatus;
		if (ForceUpgradeModel.status == DownloadStatus.NOT_STARTED) {
			ForceUpgradeModel.message = textNotStarted;
		} else if (ForceUpgradeModel.status == DownloadStatus.DOWNLOADING) {
			ForceUpgradeModel.message = textDownload;
		}else if (ForceUpgradeModel.status == DownloadStatus.ERROR) {
			ForceUpgradeModel.message = textError;
		}else {
			ForceUpgradeModel.message = textInstall;
		}

	}

	public static DownloadStatus getStatus() {
		return ForceUpgradeModel.status;
	}

	private OnClickListener positiveListener;

	public interface OnClickListener {
		void onClick();
	}

	public OnClickListener getPositiveListener() {
		return this.positiveListener;
	}

	public void setPositiveListener(OnClickListener listener) {
		positiveListener = listener;
	}

	public enum DownloadStatus {
		NOT_STARTED, DOWNLOADING, COMPLETED, ERROR;
	}

}

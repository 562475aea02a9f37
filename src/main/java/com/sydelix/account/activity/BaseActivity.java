/*
 * Reads one flag from the launching intent and builds indeterminate progress dialogs for four
 * dialog ids through the activity's managed-dialog callbacks. When the flag is set, the back key
 * opens a confirm dialog instead of the usual back handling. Confirming finishes this activity and
 * the activity stored in GlobalVAR, then ends the process.
 */
package com.sydelix.account.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;

import com.ralnevan.android.cn.GlobalVAR;

public class BaseActivity extends Activity {
	/**
	 * Holds the progress dialog most recently built by initDialog, so dissDialog can dismiss
	 * whatever onCreateDialog last returned.
	 */
	protected ProgressDialog dialog;
	protected boolean mIsShowPrompt = false;
	protected static final int PROGRESS_DIALOG_LOGIN = 1;
	protected static final int PROGRESS_DIALOG_REGISTER = 2;
	protected static final int PROGRESS_DIALOG_MODIFY = 3;
	protected static final int PROGRESS_DIALOG_SEND = 4;

	public static final String IS_SHOW_PROMPT = "isShowPrompt";
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initParams();
	}

	@SuppressLint("NewApi")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		super.onPrepareDialog(id, dialog, args);
		// Dropping the activity's record of the dialog makes each later showDialog call with the
		// same id go through onCreateDialog again and build a new ProgressDialog.
		removeDialog(id);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case PROGRESS_DIALOG_LOGIN:
			initDialog("登录中...");
			return dialog;
		case PROGRESS_DIALOG_REGISTER:
			initDialog("加入中...");
			return dialog;
		case PROGRESS_DIALOG_MODIFY:
			initDialog("修改中...");
			return dialog;
		case PROGRESS_DIALOG_SEND:
			initDialog("发送中...");
			return dialog;

		default:
			break;
		}
		// Unknown ids get no dialog and leave the dialog field unchanged.
		return null;
	}

	protected void dissDialog() {
		// The null check and the reset let this be called repeatedly, or before any dialog exists,
		// with no effect.
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
	}

	private void initDialog(String tip) {
		dialog = new ProgressDialog(this);
		dialog.setIndeterminate(true);
		dialog.setMessage(tip);
		// Being cancelable, the progress dialog can be dismissed with the back key.
		dialog.setCancelable(true);
	}

	public void initParams() {
		boolean isShow = false;
		Bundle bundle = this.getIntent().getExtras();
		// With no extras or no such key the flag stays false, and it is only ever set to true
		// here, never cleared.
		if (bundle != null) {
			isShow = bundle.getBoolean(IS_SHOW_PROMPT);
		}
		if (isShow) {
			mIsShowPrompt = true;
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Any other key, or the back key with the flag off, goes to the superclass, whose result
		// is returned.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mIsShowPrompt) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("关闭梦宝谷游戏中心？");
			builder.setPositiveButton("确定",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
							// check game activity
							if (GlobalVAR.gameActivity != null) {
								GlobalVAR.gameActivity.finish();
							}
							// Runs after both finish calls, ending the whole process rather than
							// just the activities.
							System.exit(0);
						}
					});
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.show();
		} else {
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}
}

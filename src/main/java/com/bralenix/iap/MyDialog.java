package com.bralenix.iap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 支付界面的提示框与等待框，创建即显示
 * 提示框：标题图片、提示信息和按钮，按钮把消息发给支付界面的handler：
 *   style 0-确定（仅关闭）  1-确定（6：返回应用）
 *   style 2-重新获取（7：重新获取验证码）/取消（11）  3-重试（12：重新检查计费点）/取消（11）
 * 双信息提示框：标题图片、两行信息和确定按钮（仅关闭）
 * 等待框：进度圈与等待信息，可更换信息
 */
public class MyDialog {
	/**
	 * The handler is null for the wait dialog. Styles 1–3 send their button messages through it.
	 */
	private Handler mHandler = null;
	private Dialog mDialog = null;

	//提示框
	public MyDialog(Activity activity, Handler handler, String msg, int drawableId, int style) {
		mHandler = handler;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(contentView(activity, drawableId, msg, null));
		// The dialog is not cancelable, so the back key does not close it; only its buttons do.
		builder.setCancelable(false);
		if (2 == style) {
			builder.setPositiveButton("重新获取", sendOnClick(7));
			builder.setNegativeButton("取消", sendOnClick(11));
		} else if (3 == style) {
			builder.setPositiveButton("重试", sendOnClick(12));
			builder.setNegativeButton("取消", sendOnClick(11));
		} else if (1 == style) {
			builder.setPositiveButton("确定", sendOnClick(6));
		} else {
			// A button with a null listener only closes the dialog.
			builder.setPositiveButton("确定", null);
		}
		mDialog = builder.create();
		mDialog.show();
	}

	//双信息提示框
	public MyDialog(Activity activity, Handler handler, String msg1, String msg2, int drawableId) {
		mHandler = handler;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setView(contentView(activity, drawableId, msg1, msg2));
		builder.setCancelable(false);
		builder.setPositiveButton("确定", null);
		mDialog = builder.create();
		mDialog.show();
	}

	//等待框
	public MyDialog(Activity activity, String msg) {
		ProgressDialog progress = new ProgressDialog(activity);
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.setMessage(msg);
		progress.setCancelable(false);
		mDialog = progress;
		mDialog.show();
	}

	/**
	 * Only the wait dialog's message can be changed; on other dialogs this does nothing.
	 */
	public void setProgressText(String msg) {
		if (mDialog instanceof ProgressDialog) {
			((ProgressDialog) mDialog).setMessage(msg);
		}
	}

	public void stopShowDialog() {
		dismiss();
	}

	public void stopMyDialog() {
		dismiss();
	}

	private void dismiss() {
		// Dismissing only a showing dialog makes repeated calls harmless.
		if (null != mDialog && mDialog.isShowing()) {
			mDialog.dismiss();
		}
	}

	private DialogInterface.OnClickListener sendOnClick(final int what) {
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// A new Message is built on each click, carrying the style's code (6, 7, 11 or
				// 12).
				Message msg = new Message();
				msg.what = what;
				mHandler.sendMessage(msg);
			}
		};
	}

	private static LinearLayout contentView(Activity activity, int drawableId, String msg1, String msg2) {
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		// The padding is in pixels, not dp.
		layout.setPadding(20, 20, 20, 20);
		// A drawableId of 0 means no title image.
		if (0 != drawableId) {
			ImageView title = new ImageView(activity);
			title.setImageResource(drawableId);
			layout.addView(title);
		}
		TextView text1 = new TextView(activity);
		text1.setText(msg1);
		layout.addView(text1);
		if (null != msg2) {
			TextView text2 = new TextView(activity);
			text2.setText(msg2);
			layout.addView(text2);
		}
		return layout;
	}
}

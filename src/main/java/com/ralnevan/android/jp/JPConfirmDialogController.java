/*
 * Shows confirmation dialogs on the activity held by ActivityStorage. A one-button request becomes
 * an OK dialog and a two-button request a yes/no dialog, with the choice reported to a
 * ConfirmDialogListener as a boolean. In the yes/no dialog, the negative button, a cancel and
 * release of the search key all report false. Both dialogs use RalnevanAlertDialog, which passes
 * each key event to Platform.dispatchKeyEventDeviceDependPatch first.
 */
package com.ralnevan.android.jp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.ConfirmDialogController;
import com.ralnevan.android.Platform;
import com.ralnevan.android.utils.MLog;

public class JPConfirmDialogController extends ConfirmDialogController {

	@Override
	public void showConfirmDialog(String title, String message,
			String[] buttons, final ConfirmDialogListener l) {
		// Any other button count, including zero or more than two, shows nothing and never calls
		// l. A null array throws NullPointerException.
		if (buttons.length == 1) {
			showConfirmOkDialog(title, message, buttons[0], new ConfirmOnClickListener() {
				
				@Override
				public void onClick() {
					l.onConfirm(true);
				}
			});
		} else if (buttons.length == 2) {
			showConfirmYesNoDialog(title, message, buttons[0], buttons[1], new YesNoOnClickListener() {
				
				@Override
				public void onClickYes() {
					l.onConfirm(true);
				}
				
				@Override
				public void onClickNo() {
					l.onConfirm(false);
				}
			});
		}
	}

	@Override
	public void showConfirmOkDialog(String title, String message,
			String okButtonMessage, final ConfirmOnClickListener l) {
		AlertDialog alertDialog = new RalnevanAlertDialog(ActivityStorage.getInstance().getCurrent());
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		// Touching outside does not dismiss the dialog. This dialog sets no cancel listener, so
		// only the button reports to l.
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, okButtonMessage, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				l.onClick();
			}
		});
		alertDialog.show();
	}

	@Override
	public void showConfirmYesNoDialog(String title, String message,
			String okButtonMessage, String cancelButtonMessage, final YesNoOnClickListener l) {

		// buttons[0] becomes the positive button and buttons[1] the negative one, matching true
		// and false in showConfirmDialog.
		AlertDialog alertDialog = new RalnevanAlertDialog(ActivityStorage.getInstance().getCurrent());
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, okButtonMessage, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				MLog.i("OnClickListener", "positive");
				l.onClickYes();
			}
		});

		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, cancelButtonMessage, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				MLog.i("OnClickListener", "negative");
				l.onClickNo();
			}
		});

		// A back-key cancel is reported as No, so the listener still gets an answer when no button
		// is pressed.
		alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				MLog.i("OnCancelListener", "onCancel");
				l.onClickNo();
			}
		});
		
		alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// The search key counts as No only on key release, so one press reports once.
				// dismiss() does not fire the cancel listener, so onClickNo is not called twice,
				// and returning true consumes the event.
				if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getAction() == KeyEvent.ACTION_UP) {
					l.onClickNo();
					dialog.dismiss();
					return true;
				}
				return false;
			}
		});

		alertDialog.show();
	}
	
	/**
	 * Inner, non-static class, so each instance holds a reference to its controller.
	 */
	public class RalnevanAlertDialog extends AlertDialog {

		public RalnevanAlertDialog(Context context) {
			super(context);
		}

		public RalnevanAlertDialog(Context context, int theme) {
			super(context, theme);
		}

		public RalnevanAlertDialog(Context context, boolean cancelable,
				OnCancelListener cancelListener) {
			super(context, cancelable, cancelListener);
		}
		
		@Override
		public boolean dispatchKeyEvent(KeyEvent event) {
			// When the platform patch returns true, the event counts as consumed and the default
			// dialog key handling, back included, is skipped.
			if (!Platform.dispatchKeyEventDeviceDependPatch(event)) {
				return super.dispatchKeyEvent(event);
			}
			return true;
		}

	}
}

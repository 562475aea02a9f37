package com.ralnevan.android.cn;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.ConfirmDialogController;
import com.ralnevan.android.Platform;
import com.ralnevan.android.utils.MLog;

/**
 * CNConfirmDialogController shows confirm dialogs using RalnevanAlertDialog.
 *
 */
public class CNConfirmDialogController extends ConfirmDialogController {

	/**
	 * Show a confirm dialog with one or two buttons
	 * 
	 * @param title
	 *            Title of the dialog
	 * @param message
	 *            Message need to display in the dialog
	 * @param choices
	 *            button texts. choices[0] for positive button, choices[1] for
	 *            negative button. choices size should be 1 or 2. 1 means ok
	 *            dialog and 2 means yes/no dialog.
	 * @param listener
	 *            Call back of the button click
	 */
	@Override
	public void showConfirmDialog(String title, String message, String[] choices, ConfirmDialogListener listener) {
	    final ConfirmDialogListener l = listener;
		// Any other number of choices shows no dialog and never calls the listener.
		if (choices.length == 1) {
			ConfirmOnClickListener onClick = new ConfirmOnClickListener() {			
				@Override
				public void onClick() {
					// A single-button dialog can only report a confirmation.
					l.onConfirm(true);
				}
			};
			showConfirmOkDialog(title,message,choices[0],onClick);
		} else if (choices.length == 2) {
			YesNoOnClickListener onClick = new YesNoOnClickListener() {			
				@Override
				public void onClickYes() {
					l.onConfirm(true);
				}
				
				@Override
				public void onClickNo() {
					l.onConfirm(false);
				}
			};
			showConfirmYesNoDialog(title,message,choices[0],choices[1],onClick);
		}
	}

	/**
	 * Show a confirm dialog
	 * 
	 * @param title
	 *            Title of the dialog
	 * @param message
	 *            Message need to display in the dialog
	 * @param buttonText
	 *            button text. .
	 * @param onClick
	 *            Call back of the button click
	 */
	@Override
	public void showConfirmOkDialog(String title, String message, String buttonText, final ConfirmOnClickListener onClick) {
		// The dialog is attached to the activity ActivityStorage reports as current, so it needs
		// one in place.
		final AlertDialog dialog = new RalnevanAlertDialog(ActivityStorage.getInstance().getCurrent());
		dialog.setTitle(title);
		dialog.setMessage(message);
        // Only touches outside the dialog are ignored; the back key can still cancel it.
        dialog.setCanceledOnTouchOutside(false); 
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, buttonText, new DialogInterface.OnClickListener() {
		
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				onClick.onClick();
			}
		});		
		dialog.show();
	}
	

	/**
	 * Show a confirm dialog with yes button and no button to current user
	 * 
	 * @param title
	 *            Title of the dialog
	 * @param message
	 *            Message need to display in the dialog
	 * @param confirmText
	 *            text for "confirm" button. This is a short word for the
	 *            positive action.
	 * @param defineText
	 *            text for "cancel" button. This is a short word for the
	 *            negative action.
	 * @param onClick
	 *            Call back of the button click
	 */
	@Override
	public void showConfirmYesNoDialog(String title, String message,
			String confirmText, String defineText,
			final YesNoOnClickListener onClick) {

		final AlertDialog dialog = new RalnevanAlertDialog(ActivityStorage.getInstance().getCurrent());
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, confirmText,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						MLog.i("OnClickListener", "positive");
						onClick.onClickYes();
					}
				});
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, defineText,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						MLog.i("OnClickListener", "negative");
						onClick.onClickNo();
					}
				});
		// Cancelling, for example with the back key, is reported as "no" so the listener always
		// gets an answer.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				MLog.i("OnCancelListener", "onCancel");
				onClick.onClickNo();				
			}
		});
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {	
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// The search key is treated as "no" on key release only; the key-down event is
				// passed on, so the choice is reported once.
				if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getAction() == KeyEvent.ACTION_UP) {
					onClick.onClickNo();				
					// The dialog is dismissed by hand because the search key does not close it.
					dialog.dismiss();
					return true;
				}			
				return false;
			}
		});
		dialog.show();
	}

	/**
	 * AlertDialog that gives Platform first chance at every key event.
	 */
	public class RalnevanAlertDialog extends AlertDialog{
		/**
		 * constructor.
		 * @param context Context
		 */
	    public RalnevanAlertDialog(final Context context) {
            super(context);
        }

        /**
         * constructor.
         * @param context Context
         * @param theme dialog theme
         */
        public RalnevanAlertDialog(final Context context, final int theme) {
            super(context, theme);
        }

        /**
         * constructor.
         * @param context Context
         * @param cancelable dialog can be cancel
         * @param cancelListener cancel listener
         */
        public RalnevanAlertDialog(final Context context, final boolean cancelable,
            final OnCancelListener cancelListener) {
            super(context, cancelable, cancelListener);
        }


        @Override
        public boolean dispatchKeyEvent(final KeyEvent event) {
            // The dialog handles the key only when the platform patch does not consume it.
            boolean retVal = Platform.dispatchKeyEventDeviceDependPatch(event);

            if (!retVal) {
                retVal = super.dispatchKeyEvent(event);
            }
            return retVal;

        }
	}
}

/*
 * Shows a single-instance AlertDialog for the forced upgrade, reading its status and text from
 * ForceUpgradeModel's static state. The constructor builds the view with a hidden progress bar and
 * adds placeholder buttons. onCreate hides cancel when the upgrade is forced and then installs the
 * real confirm handler. That handler calls the model's positive listener and then shows or hides
 * the buttons to match the download status. The back key is swallowed, and OnCompleteDownloading
 * switches the dialog to the finished state.
 */
package com.ralnevan.android.cn.autoupdate;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.cn.RalnevanResource;

public class ForceUpgradeDialog extends AlertDialog {

	/**
	 * Records the activity the current instance was built for, so getInstance can detect an
	 * activity change.
	 */
	private static Context mActivity = null;
	private static ForceUpgradeDialog updateDialog = null;
	private static ForceUpgradeModel model = null;
	ProgressBar pb ;


	TextView tv;

	

	/**
	 * The dialog is rebuilt whenever the current activity differs from the one it was built on. A
	 * new model is created with it, so callers must set the positive listener again through
	 * getModel after each rebuild.
	 */
	public static ForceUpgradeDialog getInstance() {
		if (ForceUpgradeDialog.updateDialog == null
				|| ForceUpgradeDialog.mActivity != ActivityStorage.getInstance()
						.getCurrent()) {
			ForceUpgradeDialog.model = new ForceUpgradeModel();
			ForceUpgradeDialog.updateDialog = new ForceUpgradeDialog();
		}
		return ForceUpgradeDialog.updateDialog;
	}

	private ForceUpgradeDialog() {
		super(ActivityStorage.getInstance().getCurrent());
		RalnevanResource R = RalnevanResource.getInstance();
		
		ForceUpgradeDialog.mActivity = ActivityStorage.getInstance().getCurrent();

		this.setCanceledOnTouchOutside(false);
		this.setTitle(R.getString("mbga_SDKHelper_title"));

		View dialogView = R.getLayoutForView("ralnevan_forced_update_dialog");

		this.setView(dialogView);

		pb = (ProgressBar) dialogView.findViewById(R
				.getId("fu_dialog_pb"));
		pb.setVisibility(View.GONE);

		// The empty listeners make AlertDialog create the buttons. setClickListener later replaces
		// the button's own click handler, which also skips AlertDialog's automatic dismiss after a
		// click.
		this.setButton(RalnevanResource.getInstance().getString("mbga_CNPlatform_Dialog_yes"),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});

		this.setButton2(
				RalnevanResource.getInstance().getString("mbga_CNPlatform_Dialog_cancel"),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog,
							int which) {

					}
				});

	}


		/** Called when the dialog is first created. */
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// isForced is read only when the dialog is first created, so later changes do not
			// affect an instance already created.
			if (ForceUpgradeModel.isForced) {
				this.setTitle(RalnevanResource.getInstance().getString("mbga_SDKHelper_title"));
				// Hide cancel button for force upgrade
				if (this.getButton(AlertDialog.BUTTON2) != null) {
					this.getButton(AlertDialog.BUTTON2).setVisibility(View.GONE);
				}
			}
			
			// AlertDialog creates its buttons in super.onCreate, so getButton returns null before
			// this point.
			setClickListener();
		}

		

	public void setClickListener() {

		this.getButton(AlertDialog.BUTTON1).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Throws if no positive listener was set. The listener runs first so that
						// the status it changes is the one shown below.
						model.getPositiveListener().onClick();

						// When redirecting to Google Play, the buttons and message are left as
						// they are.
						if (!ForceUpgradeModel.isRedirectGooglePlay) {
							// COMPLETED shows only confirm, DOWNLOADING hides both buttons, and
							// NOT_STARTED shows both; ERROR leaves them unchanged.
							if (ForceUpgradeModel.getStatus() == ForceUpgradeModel.DownloadStatus.COMPLETED) {

								if (ForceUpgradeDialog.this.getButton(AlertDialog.BUTTON2) != null) {
									ForceUpgradeDialog.this
											.getButton(AlertDialog.BUTTON2)
											.setVisibility(View.GONE);
								}

								if(ForceUpgradeDialog.this.getButton(AlertDialog.BUTTON1) != null)
								{
									ForceUpgradeDialog.this.getButton(AlertDialog.BUTTON1).setVisibility(View.VISIBLE);
								}
									

							} else if (ForceUpgradeModel.getStatus() == ForceUpgradeModel.DownloadStatus.DOWNLOADING) {
								if (ForceUpgradeDialog.this.getButton(AlertDialog.BUTTON2) != null) {
									ForceUpgradeDialog.this
											.getButton(AlertDialog.BUTTON2)
											.setVisibility(View.GONE);
								}
								
								if(ForceUpgradeDialog.this.getButton(AlertDialog.BUTTON1) != null)
								{
									ForceUpgradeDialog.this.getButton(AlertDialog.BUTTON1).setVisibility(View.GONE);
								}

							} else if (ForceUpgradeModel.getStatus() == ForceUpgradeModel.DownloadStatus.NOT_STARTED) {
								if (ForceUpgradeDialog.this.getButton(AlertDialog.BUTTON2) != null) {
									ForceUpgradeDialog.this
											.getButton(AlertDialog.BUTTON2)
											.setVisibility(View.VISIBLE);
								}
								
								if(ForceUpgradeDialog.this.getButton(AlertDialog.BUTTON1) != null)
								{
									ForceUpgradeDialog.this.getButton(AlertDialog.BUTTON1).setVisibility(View.VISIBLE);
								}
							}

							ForceUpgradeDialog.this
									.setMessage(ForceUpgradeModel.getMessage());

						}

					}
				});

	}

	public ForceUpgradeModel getModel() {
		return model;
	}

	/**
	 * Touches views, so it must run on the UI thread. Setting COMPLETED switches the model's
	 * message to the install text.
	 */
	public void OnCompleteDownloading() {
		ForceUpgradeModel.setStatus(ForceUpgradeModel.DownloadStatus.COMPLETED);
		
		this.getButton(AlertDialog.BUTTON1).setVisibility(View.VISIBLE);


		pb.setVisibility(View.GONE);
		this.setMessage(ForceUpgradeModel.getMessage());
	}
	/**
	 * Handle key down by myself (let back key do nothing when the force upgrade
	 * dialog is showing)
	 * 
	 * */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the back key's ACTION_DOWN is consumed; its up event and all other keys take the
		// normal path.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			int keyCode = event.getKeyCode();
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				return true;
			}
		}
		return super.dispatchKeyEvent(event);
	}
}

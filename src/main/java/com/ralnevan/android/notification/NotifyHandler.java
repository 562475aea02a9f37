package com.ralnevan.android.notification;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.WindowManager;

import com.ralnevan.android.ActivityStorage;
import com.ralnevan.android.Platform;
import com.ralnevan.android.cn.GlobalVAR;
import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.cn.dynamicmenubar.DynamicMenuBarController;
import com.ralnevan.android.cn.shortcut.ShortCutUtils;
import com.ralnevan.android.cn.widget.CNSharePopUpDialog;
import com.ralnevan.android.cn.widget.SharedUtil;
import com.ralnevan.android.utils.MLog;

/**
 * Singleton handler bound to its own background HandlerThread. The public methods only enqueue
 * message codes, and the work runs in handleMessage on that thread, except for the share popup and
 * the shortcut dialog, which run on the main thread.
 */
public class NotifyHandler extends Handler{
	
	private static final String TAG = "NotifyHandler";
	/**
	 * start to get message
	 */
	public static final int startGetMessage = 1;
	/**
	 * stop to get message
	 */
	public static final int stopGetMessage = 2;
	/**
	 * loop to get message
	 */
	public static final int loopGetMessage = 3;
	
	public static final int getDynamicMenu = 4;
	
	public static final int sharePopUp = 5;
	/**
	 * This is for short cut logic
	 */
	public static final int shortCutComfirm = 6;
	
	private final static int DELAY_TIME = 5*60*1000;//5 minutes
	private static NotifyHandler sInstance;
	
	/**
	 * The HandlerThread is started before getLooper() is called because its looper exists only
	 * once the thread runs. This class never quits the thread.
	 */
	public static NotifyHandler getInstance(){
		NotifyHandler handler;
		if(sInstance==null){
			HandlerThread handlerThread = new HandlerThread("handlerthread");
			handlerThread.start();
			handler = sInstance = new NotifyHandler(handlerThread.getLooper());
		}else{
			handler = sInstance;
		}
		return handler;
	}
	
	private NotifyHandler(Looper Looper){
		super(Looper);
	}
	
	/** Hands the dialog messages to handleMessage on the main thread. */
	private final Handler mUiHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			NotifyHandler.this.handleMessage(msg);
		}
	};
	
	/**
	 * One shared task instance, so removeCallbacks can cancel any pending post of it.
	 */
	Runnable getMessageTask = new GetMessageTask();
	
	public void startGetMessage() {
		sendEmptyMessage(startGetMessage);
	}
	
	public void stopGetMessage(){
		sendEmptyMessage(stopGetMessage);
	}
	
	public void loopGetMessage(){
		sendEmptyMessage(loopGetMessage);
	}
	
	public void getDynamicMenu(){
		sendEmptyMessage(getDynamicMenu);
	}
	
	public void popUpShareDialog() {
		mUiHandler.sendEmptyMessage(sharePopUp);
	}
	
	/**
	 * The text and flag travel in a Bundle to the handler thread. A null or empty text is replaced
	 * there by the mbga_ShortCutConfirmText resource string.
	 */
	public void popShortCutConfirm(String confirmText,boolean needRecord) {
		Message msg = new Message();
		msg.what = shortCutComfirm;
		Bundle data = new Bundle();
		data.putString("comfirmText", confirmText);
		data.putBoolean("needRecord", needRecord);
		msg.setData(data);
		mUiHandler.sendMessage(msg);
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case startGetMessage:
			// Removing first means a repeated start leaves a single pending run of the task rather
			// than stacking copies.
			removeCallbacks(getMessageTask);
			this.post(getMessageTask);
			break;
		case stopGetMessage:
			removeCallbacks(getMessageTask);
			break;
		case loopGetMessage:
			// Schedules the task 300000 ms (5 minutes) ahead. Nothing is removed first, so every
			// loop message adds its own delayed run.
			postDelayed(getMessageTask, DELAY_TIME);
			break;
		
		case getDynamicMenu:
			DynamicMenuBarController.getDynamicList(Platform.getInstance().getUserId(),Platform.getInstance().getAppId(), "16", "0", GlobalVAR.affcode);
			break;
		case sharePopUp:
			// The dialog is shown only when a share URL has been set and is non-empty.
			if(SharedUtil.SharePopUpURL != null && !"".equals(SharedUtil.SharePopUpURL)) {
				CNSharePopUpDialog dlg = new CNSharePopUpDialog(GlobalVAR.gameActivity);
				dlg.loadUrl(SharedUtil.SharePopUpURL);
				dlg.showDialog();
			}
			
			break;
		case shortCutComfirm:
			String confirmText = msg.getData().getString("comfirmText");
			// Final so the positive-button listener can still read it after handleMessage has
			// returned.
			final boolean needRecord = msg.getData().getBoolean("needRecord");
			if(confirmText == null || "".equals(confirmText)) {
				confirmText = RalnevanResource.getInstance().getString("mbga_ShortCutConfirmText");
			}
			// The dialog is built on whichever Activity is current when the message is handled,
			// not when it was posted.
			AlertDialog alertdialog = new AlertDialog.Builder(ActivityStorage.getInstance().getCurrent()).setTitle(RalnevanResource.getInstance().getString("mbga_notification_dialog_tittle"))
			.setPositiveButton(RalnevanResource.getInstance().getString("mbga_CNPlatform_Dialog_yes"), new DialogInterface.OnClickListener() {      
			    public void onClick(DialogInterface dialog, int whichButton) {
			    	ShortCutUtils sUtils = new ShortCutUtils(ActivityStorage.getInstance().getCurrent());
			    	sUtils.addShortCut(0,needRecord);		    	
			    	MLog.d(TAG, "short cut flag needs recording to file stored in sdcard");
			    }   
			}).setNegativeButton(RalnevanResource.getInstance().getString("mbga_CNPlatform_Dialog_cancel"), new DialogInterface.OnClickListener() {      
			    public void onClick(DialogInterface dialog, int whichButton) {   
			    	
			    }   
			}).setMessage(confirmText).create();
			
			// alertdialog might not show correctly if the Activity 
			// that we use to build the Dialog is no longer active
			// IllegalStateException : the Activity is unregistered
			// IllegalArgumentException : the Activity is unavailable
			// WindowManager.BadTokenException : WindowManager failed to find the related Activity
			try {
				alertdialog.show();
			} catch (IllegalArgumentException e) {
				
			} catch (WindowManager.BadTokenException e) {
				
			} catch (IllegalStateException e) {
				
			}
			
			break;
		default:
			break;
		}
		// The base Handler adds nothing for these codes. Any code not listed above is ignored.
		super.handleMessage(msg);
	}
	
	
	
	
}

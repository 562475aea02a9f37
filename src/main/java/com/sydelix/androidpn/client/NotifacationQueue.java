/*
 * Shows queued push-notification payloads one at a time as a popup at the top of the current
 * activity. offer() adds payloads under the queue's lock. scheduleView() starts a timer task that,
 * on each run, records the current activity and sends NOTIFACATION to the handler if payloads are
 * waiting and the root activity is not paused, and NO_NOTIFACATION otherwise. The handler first
 * dismisses any shown popup, then either shows the next payload or stops the timer until
 * scheduleView() is called again. Showing and clicking a popup are reported in a background thread
 * when the region is CN.
 */
package com.sydelix.androidpn.client;

import com.ralnevan.android.utils.MLog;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.cn.LaunchDashBoardItem;
import com.ralnevan.android.cn.RalnevanResource;
import com.ralnevan.android.social.common.RemoteNotificationPayload;
import com.ralnevan.android.utils.PreferencesUtils;

import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

public class NotifacationQueue {
	
	private PopupWindow mPopupWindow;
	private Activity activity;
	private static NotifacationQueue queue = null;
	private static final int NOTIFACATION = 1;
	private static final int NO_NOTIFACATION = 0;
	private static final String TAG = "NotifacationQueue";
	private static final int PERIOD = 3000;
	/**
	 * The payload being shown; the click listener reads this field when the button is pressed.
	 */
	RemoteNotificationPayload payload = null;
	
	/**
	 * The no-argument Handler binds to the looper of the thread that first calls getInstance(), so
	 * popups are shown and dismissed on that thread.
	 */
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(final Message msg) {
			if(mPopupWindow != null){
				try{
					mPopupWindow.dismiss();
				}catch(IllegalArgumentException e){

				}catch(WindowManager.BadTokenException e){

				}
			}
			switch(msg.what){
				case NO_NOTIFACATION:
					// A cancelled Timer cannot be reused, so a new one is created for the next
					// scheduleView() call.
					timer.cancel();
				    timer = new Timer();	
					break;
				case NOTIFACATION:
					displayView();
					break;
			}
			
		}
	};

	private Queue<RemoteNotificationPayload> notifacationStr = new LinkedList<RemoteNotificationPayload>();

	private NotifacationQueue(){

	}

	/**
	 * The activity field is written on this timer's thread and then read by the handler in
	 * displayView.
	 */
	private Timer timer = new Timer();
	public synchronized static NotifacationQueue getInstance(){
		if(queue == null){
			queue = new NotifacationQueue();
		}
		return queue;
	}
	
	/**
	 * Adds to the queue under the same lock the timer thread uses to read the queue.
	 */
	public void offer(final RemoteNotificationPayload payload){
		synchronized(notifacationStr){
			notifacationStr.offer(payload);
		}
	}
	
	public synchronized void scheduleView(){
		// The task runs right away and then on a fixed delay of PERIOD. Because each run first
		// sleeps PERIOD, the first message arrives about 3 seconds after this call, and later
		// messages come roughly every 3 seconds.
		timer.schedule(new initPopupWindow(), 0, PERIOD);
	}
	
	public void clear(){
		// This stops the cycle, dismisses any visible popup and drops the reference; a later
		// scheduleView() restarts the cycle.
		timer.cancel();
		timer = new Timer();
		if(mPopupWindow!=null &&mPopupWindow.isShowing()){
			try{
				mPopupWindow.dismiss();
			}catch(IllegalArgumentException e){
				
			}catch (WindowManager.BadTokenException e) {

			}catch(IllegalStateException e){

			}
		}
		mPopupWindow = null;
	}
	
	private void displayView() {


		// activity Paused

		if(!Ralnevan.isRootActivityPaused()){
			WindowManager manage = activity.getWindowManager();
		
			RalnevanResource R = RalnevanResource.getInstance();
			Display display = manage.getDefaultDisplay(); // 为获取屏幕宽、高 
			int width = display.getWidth();
		
			// payload queue pop
			synchronized(notifacationStr){
				// poll returns null for an empty queue, and in that case nothing is shown.
				payload = notifacationStr.poll();
			}
			
			if(payload != null){
				View popupwindow = R.getLayoutForView("ralnevan_notification_popup");
				Button button = (Button) popupwindow.findViewById(R.getId("message"));
				if(payload != null){
					button.setText(payload.getMessage());
				}else{
					MLog.e(TAG, "payload is null ");
				}
				// The button gets two thirds of the screen width, for example 720 pixels on a
				// 1080-pixel display.
				button.setWidth(width*2/3);
				mPopupWindow = new PopupWindow(popupwindow, ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
				mPopupWindow.setAnimationStyle(R.getStyle("mbga_notification_popup_anim"));
				/*
				 * LayoutGravity.TOP 	Constant Value: 48 (0x00000030)
				 * LayoutGravity.CLIP_VERTICAL 	Constant Value: 128 (0x00000080)
				 * LayoutGravity.CENTER_VERTICAL 	Constant Value: 16 (0x00000010)
				 * LayoutGravity.BOTTOM 	Constant Value: 80 (0x00000050)
				 * LayoutGravity.START 	Constant Value: 8388611 (0x00800003)
				 * LayoutGravity.LEFT 	Constant Value: 3 (0x00000003)
				 * LayoutGravity.CLIP_HORIZONTAL 	Constant Value: 8 (0x00000008)
				 * LayoutGravity.CENTER_HORIZONTAL 	Constant Value: 1 (0x00000001)
				 * LayoutGravity.CENTER 	Constant Value: 17 (0x00000011)
				 * LayoutGravity.END 	Constant Value: 8388613 (0x00800005)
				 * LayoutGravity.RIGHT 	Constant Value: 5 (0x00000005)
				 */
				Rect frame = new Rect();
				// SubWindow add
				// show View 	
				activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
				// The top of the visible frame is the status bar height, so the popup sits just
				// below the status bar.
				int statusBarHeight = frame.top;
				// 此处开启 线程记录通知展示情况
				try{
					try{
						// A BadTokenException here only means the popup is not shown. The
						// shown-report below still runs.
						mPopupWindow.showAtLocation(activity.getWindow().getDecorView(), Gravity.TOP|Gravity.RIGHT, 0, statusBarHeight);			
					}catch(WindowManager.BadTokenException e){
						e.printStackTrace();
					}

					final String id = payload.getId();
					PreferencesUtils pUtils = new PreferencesUtils(activity);
					Ralnevan.Region region = Ralnevan.Region.fromString(pUtils.getCommonString("XMPP_REGION"));			
					if (region == Ralnevan.Region.CN){				
					new Thread() {
							@Override
							public void run() {
								// Only a non-empty, all-digit id is reported.
								if (id != null && !TextUtils.isEmpty(id) && TextUtils.isDigitsOnly(id))
									NotificationCountRecord.requestNotificationBarShowed(id);					                    
							}
						}.start();
					}
				}catch(IllegalArgumentException e){e.printStackTrace();}

				button.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						// activity loaded
						if (Ralnevan.getCurrentActivity()!=null){
							if(mPopupWindow.isShowing()){											
							mPopupWindow.dismiss();							
							}						
						}
						// An optional URL in the payload extras is opened after the popup is
						// dismissed.
						String targetUrl = (String) payload.getExtras().get("_mUrl");
						if (targetUrl != null) {
							LaunchDashBoardItem.launchDashboardURL(targetUrl,false);
						}
						final String id = payload.getId();
						//start 上报用户点击事件 thread
						new Thread() {
							@Override
							public void run() {
								if (id != null && !TextUtils.isEmpty(id) && TextUtils.isDigitsOnly(id))
									NotificationCountRecord.requestNotificationBarClicked(id);					                    
							}
						}.start();
					}
				});					
			}
		}
	}

	
	
	/* timer do something,display dialog */
	private class initPopupWindow extends TimerTask{

		public void run() {			
			try {
				// The sleep happens before the check, so each message reflects the state about
				// PERIOD after the run started.
				Thread.sleep(PERIOD);
			} catch (InterruptedException e) {
				
				e.printStackTrace();
			}
			Message message = new Message();			
			activity = Ralnevan.getCurrentActivity();
			synchronized(notifacationStr){
				// The check and the send both happen under the queue lock, so an offer() cannot
				// interleave with them.
				if(notifacationStr.size()>0&&!Ralnevan.isRootActivityPaused()){
					message.what = NOTIFACATION;
				}else{
					message.what = NO_NOTIFACATION;
				}
				mHandler.sendMessage(message);
			}
		}
		
	}
}

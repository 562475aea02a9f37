package com.ralnevan.android.cn.widget;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import com.ralnevan.android.utils.MLog;

public class LoadingView extends View {

	private static final String TAG = "LoadingView";
	
	/** the handler object */
	private Handler mHandler = new Handler();

	private Drawable mSpinner;
	
	/**
	 * constructor
	 * @param activity the activity
	 */
	public LoadingView(Activity activity, View targetView) {
		super(activity);
		setVisibility(View.INVISIBLE);
		// The view covers the whole activity content but starts invisible, so it only draws after
		// show.
		activity.addContentView(this, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		MLog.e(TAG,"addContentView()");
		
		mSpinner = this.getContext().getResources().getDrawable(android.R.drawable.ic_popup_sync);
	}
	 
	/**
	 * draws a translucent rounded box with the rotating spinner
	 * @param canvas the canvas
	 */
	@Override
	protected void onDraw(Canvas canvas) {		
		// Sizes scale with view width: at 800 px wide wu is 10, giving a 100 px box and a 60 px
		// spinner centred on the view.
		int width = getWidth();
		int wu = width / 80;
		
		int height = getHeight();
		
		Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		bgPaint.setColor(Color.argb(128, 0, 0, 0));
		RectF rect = new RectF(width/2-wu*5, height/2-wu*5, width/2+wu*5, height/2+wu*5);
		canvas.drawRoundRect(rect, (float)wu, wu, bgPaint);
		
		// one of 12 spinner positions, advancing every 250 ms
		int frame = (int) (System.currentTimeMillis() / 250) % 12;
		// Frames step 30 degrees each, so 12 frames make one full turn every 3 seconds.
		canvas.rotate(frame * 30, width / 2, height / 2);
		mSpinner.setBounds(width/2-wu*3, height/2-wu*3, width/2+wu*3, height/2+wu*3);
		mSpinner.draw(canvas);
		
		MLog.e(TAG,"onDraw");
		// the next frame; an invisible view is not drawn, which ends the turning
		postInvalidateDelayed(250);
	}
	
	/**
	 * display the loading icon
	 */	
	public void show() {
		
		// Visibility changes are posted through the Handler made at construction, so show and
		// dismiss can be called from another thread.
		mHandler.post(new Runnable() {
			public void run() {
				LoadingView.this.setVisibility(View.VISIBLE);
				MLog.e(TAG,"set to visible");
			}
		});
		
	}
	
	/**
	 * hide the loading icon
	 */
	public void dismiss() {
		mHandler.post(new Runnable() {
			public void run() {
				LoadingView.this.setVisibility( View.INVISIBLE );
				MLog.e(TAG,"set to invisible");
			}
		});
	}
}

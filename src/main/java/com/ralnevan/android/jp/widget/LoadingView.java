/*
 * Draws a translucent rounded box with a turning sync icon over the whole activity content as a
 * loading indicator. The constructor adds the view invisibly, show and dismiss post visibility
 * changes through a Handler, and onDraw schedules the next frame 250 ms later.
 */
package com.ralnevan.android.jp.widget;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import com.ralnevan.android.utils.MLog;

public class LoadingView extends View {
  
  private final static String TAG = "LoadingView"; 

  private Drawable mSpinner;

  /**
   * Bound to the thread that builds the view; show and dismiss post their visibility changes to
   * it.
   */
  private Handler mHandler = new Handler();

  public LoadingView(Activity context, View parentView) {
    super(context);
    setVisibility(View.INVISIBLE);
    // add this view on top of the activity content
    context.addContentView(this, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
        LinearLayout.LayoutParams.FILL_PARENT));
    MLog.e(TAG, "addContentView()");
    mSpinner =  getContext().getResources().getDrawable(android.R.drawable.ic_popup_sync);
  }

  protected void onDraw(Canvas canvas) {
    
    int screen_width = getWidth();
    // Sizes follow the width: a 720 px wide view gives unit 9, so a 90 px box and a 54 px icon,
    // both centred.
    int unit = screen_width / 80;
    int screen_height = getHeight();
    Paint paint = new Paint( Paint.ANTI_ALIAS_FLAG);
    paint.setColor(0x80000000);
    RectF rectf = 
        new RectF(screen_width / 2 - unit * 5, screen_height / 2
            - unit * 5, screen_width / 2 + unit * 5,
            screen_height / 2 + unit * 5);
    canvas.drawRoundRect(rectf, unit, unit, paint);
    
    // Steps through 12 positions 30 degrees apart, one every 250 ms, so a full turn takes 3
    // seconds; the box is drawn before the rotation, so only the icon turns.
    int orien = (int) (System.currentTimeMillis() / 250) % 12;
    canvas.rotate(orien * 30, screen_width / 2, screen_height / 2);
    mSpinner.setBounds(screen_width / 2 - unit * 3,
        screen_height / 2 - unit * 3, screen_width / 2
            + unit * 3, screen_height / 2 + unit * 3);
    mSpinner.draw(canvas);
    MLog.e(TAG, "onDraw");
    // the next frame; an invisible view is not drawn, which ends the turning
    postInvalidateDelayed(250);
    
   
  }
  public void show() {
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        setVisibility(View.VISIBLE);
        MLog.e(TAG, "set to visible");
      }});
  }
  
  public void dismiss() {
    mHandler.post(new Runnable() {
      @Override
      public void run() {
        setVisibility(View.INVISIBLE);
        MLog.e(TAG, "set to invisible");
      }});
  }

}

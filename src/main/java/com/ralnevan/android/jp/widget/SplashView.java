/*
 * Fills itself with a layout inflated from the given resource id, stretched to its full size, and
 * keeps a progress total that addProgress adds to.
 */
package com.ralnevan.android.jp.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

public class SplashView extends FrameLayout {
  
  private int mProgressCount;
  
  public void addProgress (int progress) {
    mProgressCount += progress;
  }
  
  public SplashView(Context context, int layoutResId) {
    super(context);
    LayoutInflater inflater = LayoutInflater.from(context);
    View view = inflater.inflate(layoutResId, null);
    this.addView(view, new LayoutParams(
        FrameLayout.LayoutParams.FILL_PARENT,
        FrameLayout.LayoutParams.FILL_PARENT));
  }

}

/*
 * Frame layout that fills itself with a view inflated from the given layout resource and keeps a
 * progress count that addProgress adds to.
 */
package com.ralnevan.android.cn.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

public class SplashView extends FrameLayout {

	private int mProgressCount;
	
	
	public void addProgress(int val) {
		mProgressCount += val;
	}

	
	public SplashView(Context context, int resourceId) {
		super(context);
		
		// Inflated with no parent, so only the fill-parent params given to addView size it.
		View view = LayoutInflater.from(context).inflate(resourceId, null);
		this.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

}

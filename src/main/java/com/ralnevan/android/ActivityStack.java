/*
 * Keeps a single shared stack of activities, created on the first getInstance call. peek and
 * getRoot return null on an empty stack instead of throwing, and popIfMe removes an activity only
 * when it is on top.
 */
package com.ralnevan.android;

import android.app.Activity;

import java.util.Stack;

public class ActivityStack extends Stack<Activity> {

	private static final long serialVersionUID = 2612941112363283507L;

	private static ActivityStack sInstance;

	private ActivityStack() {
	}

	public static ActivityStack getInstance() {
		if (sInstance == null) {
			sInstance = new ActivityStack();
		}
		return sInstance;
	}

	/**
	 * Pops the given activity if it is on the top of the stack.
	 */
	public void popIfMe(Activity activity) {
		if (size() > 0) {
			if (peek().equals(activity)) {
				pop();
			} 
		}
	}
	
	public Activity peek() {
		return isEmpty() ? null : super.peek();
	}

	public Activity getRoot() {
		return empty() ? null : get(0);
	}
}

package com.ralnevan.android.Sina;

/**
 * Stand-in for the Weibo SDK's error of its authorization dialog, which WeiboAuthListener hands
 * to the game.
 */
public class WeiboDialogError extends Throwable {
	private static final long serialVersionUID = 1L;

	public WeiboDialogError(String message) {
		super(message);
	}
}

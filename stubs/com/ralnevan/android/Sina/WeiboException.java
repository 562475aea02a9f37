package com.ralnevan.android.Sina;

/**
 * Stand-in for the Weibo SDK's exception of a failed request, which the listener interfaces of
 * this package hand to the game.
 */
public class WeiboException extends Exception {
	private static final long serialVersionUID = 1L;

	public WeiboException(String message) {
		super(message);
	}
}

package com.ralnevan.android.lang;

/**
 * Checked exception of the SDK: thrown when a controller is used before initialization, or when
 * a request cannot be built.
 */
public class SDKException extends Exception {
	private static final long serialVersionUID = 1L;

	public SDKException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying failure as the cause, so both show in the stack trace.
	 */
	public SDKException(String message, Throwable cause) {
		super(message, cause);
	}
}

package com.ralnevan.android.iab.v3;

/**
 * A failed billing v3 call: the response code (the store's, or IABV3Helper's own negative codes)
 * and its message.
 */
public class IabException extends Exception {
	private static final long serialVersionUID = 1L;

	public int response;
	public String message;

	public IabException(int response, String message) {
		super(message);
		// response keeps the numeric code for callers. message is the same text as getMessage().
		this.response = response;
		this.message = message;
	}
}

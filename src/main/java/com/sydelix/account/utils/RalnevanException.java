package com.sydelix.account.utils;

/**
 * An account API call that the server refused or answered with something unreadable.
 */
public class RalnevanException extends Exception {

	/**
	 * A fixed serial version. Change it only when older serialized forms should stop reading.
	 */
	private static final long serialVersionUID = 1L;

	public RalnevanException(String message) {
		super(message);
	}
}

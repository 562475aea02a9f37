package com.sydelix.account.utils;

import java.util.regex.Pattern;

/**
 * Format checks of the account names a user types in.
 */
public class RegExpValidator {

	private static final Pattern NUMBER = Pattern.compile("[0-9]+");

	/**
	 * "a.b+c@x-y.co.uk" matches. "a@localhost" does not, because at least one dot is needed after
	 * the '@'.
	 */
	private static final Pattern EMAIL = Pattern.compile("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");

	public static boolean IsNumber(String str) {
		// matches() requires the whole string to be digits, so null and "" both give false.
		return str != null && NUMBER.matcher(str).matches();
	}

	public static boolean isEmail(String str) {
		return str != null && EMAIL.matcher(str).matches();
	}
}

/*
 * Null-safe emptiness and blankness checks, plus a Unicode-aware digit check.
 */
package com.torbeto.ezuc.client.util;

import org.apache.commons.lang3.StringUtils;

/**
 * Null-safe string checks (the desktop counterpart of Android's TextUtils, with the blank checks of
 * commons-lang).
 */
public class TextUtils {

	private TextUtils() {
	}

	public static boolean isEmpty(CharSequence cs) {
		return StringUtils.isEmpty(cs);
	}

	public static boolean isNotEmpty(CharSequence cs) {
		return !isEmpty(cs);
	}

	/** True for null, "" and text made only of whitespace. */
	public static boolean isBlank(CharSequence cs) {
		return StringUtils.isBlank(cs);
	}

	public static boolean isNotBlank(CharSequence cs) {
		return !isBlank(cs);
	}

	/** As Android: true when every character is a digit (so also for ""). */
	public static boolean isDigitsOnly(CharSequence str) {
		// str must not be null; unlike the checks above, null throws NullPointerException here.
		final int len = str.length();
		// Steps by code point, so a surrogate pair counts as one character. Character.isDigit
		// accepts any Unicode decimal digit, not only 0-9.
		for (int cp, i = 0; i < len; i += Character.charCount(cp)) {
			cp = Character.codePointAt(str, i);
			if (!Character.isDigit(cp)) {
				return false;
			}
		}
		return true;
	}
}

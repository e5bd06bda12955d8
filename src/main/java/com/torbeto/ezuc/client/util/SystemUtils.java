/*
 * Answers which operating system the program runs on, using the os.name property read once when
 * the class loads.
 */
package com.torbeto.ezuc.client.util;

import java.util.Locale;

/**
 * Operating system checks from the "os.name" system property.
 */
public class SystemUtils {

	/**
	 * Lower-cased with Locale.ROOT so the result does not depend on the default locale. A missing
	 * property makes both checks false.
	 */
	private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

	private SystemUtils() {
	}

	public static boolean isWindows() {
		return OS_NAME.startsWith("windows");
	}

	public static boolean isMac() {
		return OS_NAME.startsWith("mac");
	}
}

/*
 * Masks a number string by keeping a few leading and trailing characters and replacing the
 * characters between them with asterisks.
 */
package com.torbeto.mobile.ezuc.util;

public class FuzzyNumberUtil {

	/**
	 * 模糊處理號碼
	 */
	public static String convert(String number) {

		StringBuffer result = new StringBuffer();
		// For up to three characters, all but the last are masked, so "123" becomes "**3". An
		// empty string makes substring throw.
		if (number.length() <= 3) {
			for (int i = 0; i < number.length() - 1; i++) {
				result.append("*");
			}
			result.append(number.substring(number.length() - 1, number.length()));

		} else if (number.length() <= 4) {
			result.append(number.substring(0, 1));
			for (int i = 1; i < number.length() - 1; i++) {
				result.append("*");
			}
			result.append(number.substring(number.length() - 1, number.length()));

		} else if (number.length() <= 5) {
			result.append(number.substring(0, 2));
			for (int i = 2; i < number.length() - 1; i++) {
				result.append("*");
			}
			result.append(number.substring(number.length() - 1, number.length()));

		} else if (number.length() <= 6) {
			result.append(number.substring(0, 2));
			for (int i = 2; i < number.length() - 2; i++) {
				result.append("*");
			}
			result.append(number.substring(number.length() - 2, number.length()));

		} else {
			result.append(number.substring(0, 2));
			for (int i = 2; i < number.length() - 2; i++) {
				result.append("*");
			}
			result.append(number.substring(number.length() - 2, number.length()));
		}

		return result.toString();
	}

	public static void main(String[] args) {
		System.out.println(convert("00912345678"));
	}
}

/*
 * Normalises and displays phone numbers. It strips disallowed characters, keeps only the trailing
 * digits of a number for comparison, and puts a site name in front of a number whose site differs
 * from the PBX site chosen in preferences.
 */
package com.torbeto.mobile.ezuc.util;

import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.Utils;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.manager.SiteManager;

public class PhoneNoUtil {

	/**
	 * The first form is '+', a digit, then 1 to 28 digits or commas. The second is a digit
	 * followed by 2 to 29 digits or commas. Both forms therefore allow 3 to 30 characters in
	 * total.
	 */
	public static final String PHONE_PATTERN = "^[+][0-9][0-9,]{1,28}$|^[0-9][0-9,]{2,29}$";
	
	// Digits, '+', '#', '*' and ',' are allowed
	private static final String NO_ALLOWED_PATTERN = "[^0-9+#*,]";
	public static final int DIGIT_TO_COMPARE = 8;
	/**
	 * Returns the last digit characters when the number is longer than that. For example,
	 * ("0900123456", 7) gives "0123456". Shorter numbers, numbers of exactly that length and null
	 * are returned unchanged.
	 */
	public static String getLastDigit(String phoneNumber, int digit) {
		if (phoneNumber != null
				&& phoneNumber.length() > digit) {
			return phoneNumber.substring(phoneNumber.length() - digit);
		}
		return phoneNumber;
	}

	/**
	 * Null and blank input come back unchanged. "+1 (02) 3-4" becomes "+10234".
	 */
	public static String cleanPhoneNo(String phoneNum) {
		if (TextUtils.isNotBlank(phoneNum)) { 
			return phoneNum.replaceAll(NO_ALLOWED_PATTERN, "");
		}
		return phoneNum;
	}

	public static void main(String[] args) throws Exception {
		System.out.println(getLastDigit("0900123456", 7));
	}
	
	/**
	 * Prefixes the site name when the number belongs to another site than the selected PBX site
	 * @param context
	 * @param siteId
	 * @param phoneNum
	 * @return
	 */
	public static String getPhoneNumDisp(Context context, String siteId, String phoneNum) {
		// A siteId that cannot be parsed leaves -1, which turns off the site prefix below.
		long siteNo = -1;
		try {
			siteNo = Long.parseLong(siteId);
		} catch (NumberFormatException e) {
			Log.e(Utils.class.getSimpleName(), "getPhoneNumDisp siteId:" + siteId);
		}
		
		long selectedSiteId = PreferencesUtil.getSipUsePbxSite(context);
		String titleDisp = phoneNum;
		// The prefix is added only when both site ids are known and differ. For example, selected
		// site 1 and number site 2 give "<name of site 2> 0912".
		if (selectedSiteId != -1
				&& siteNo != -1L
				&& selectedSiteId != siteNo) {
			titleDisp = SiteManager.getSiteNameById(context, siteNo) + " " + titleDisp;
		}
		return titleDisp;
	}
}

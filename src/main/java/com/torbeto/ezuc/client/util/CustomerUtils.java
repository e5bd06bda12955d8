/*
 * Formats a millisecond countdown into localized remaining-time text, either as days plus
 * zero-padded hours:minutes or as unpadded hours and minutes; seconds are dropped.
 */
package com.torbeto.ezuc.client.util;

import com.torbeto.ezuc.client.resource.I18NUtil;

public class CustomerUtils {

	public static String getExpireTime(long countdown) {
		if (countdown <= 0) {
			return String.format(I18NUtil.getString("wechat_remain"), "00:00");
		}

		// Example: 90,061,000 ms gives 25 hours and 1 minute, hence 1 day and the suffix '01:01'
		// with the single-day template.
		long hour = countdown / 1000 / 60 / 60;
		long minius = countdown / 1000 / 60 % 60;

		long days = hour / 24;
		long hourRest = hour % 24;

		String suffix = twoDigit(hourRest) + ":" + twoDigit(minius);
		if (days > 1) {
			return String.format(I18NUtil.getString("wechat_remain_more_days"), String.valueOf(days), suffix);
		} else if (days > 0) {
			return String.format(I18NUtil.getString("wechat_remain_more_day"), String.valueOf(days), suffix);
		} else {
			return String.format(I18NUtil.getString("wechat_remain"), suffix);
		}
	}

	private static String twoDigit(long d) {
		if (d < 10) {
			return "0" + d;
		} else {
			return String.valueOf(d);
		}
	}

	public static String getExpireTimeRemaining(long countdown) {
		// Hours are not split into days here, and anything under one minute counts as closed.
		long hour = (countdown <= 0) ? 0 : countdown / 1000 / 60 / 60;
		long minius = (countdown <= 0) ? 0 : countdown / 1000 / 60 % 60;

		if (hour == 0 && minius == 0) {
			return I18NUtil.getString("wechat_service_is_closed");
		}
		return String.format(I18NUtil.getString("wechat_countdown_remaining"), "" + hour, "" + minius);
	}

}

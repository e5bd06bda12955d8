/*
 * Turns raw call-record message text into display text for chat. Structured content is split on
 * "_@@_" into a tag, a site id, a phone number and, in some forms, a further part. When the site
 * id is all digits, it goes to PhoneNoUtil.getPhoneNumDisp together with the number; otherwise the
 * number is shown as it is. The pieces are joined with the given delimiter, which is a newline in
 * the short overloads. Content without the separator is returned unchanged, except for the bare
 * cancel markers, which get a status line.
 */
package com.torbeto.ezuc.client.chat.roomimpl;

import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.mobile.ezuc.util.FuzzyNumberUtil;
import com.torbeto.mobile.ezuc.util.PhoneNoUtil;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class MsgPhoneFormatter {

	public static String convertInboundMissCallContent(Context ctx, String content) {
		return convertInboundMissCallContent(ctx, content, "\n");
	}

	public static String convertInboundMissCallContent(Context ctx, String content, String delimiter) {
		ArrayList<String> contentList = new ArrayList<String>();
		if ("[PHONE_CANCEL_IN]".equals(content)) {
			contentList.add("[PHONE_CANCEL]");
			contentList.add(I18NUtil.getString("call_status_miss"));
		} else if (content.startsWith("[PHONE_CANCEL_IN2]")) {
			contentList.add("[PHONE_CANCEL]");
			// String.split drops trailing empty strings, so content that ends in the separator
			// with an empty number yields fewer parts.
			String[] comps = content.split("_@@_");
			if (comps.length >= 3) {
				String siteId = comps[1];
				if (TextUtils.isNotBlank(siteId) && TextUtils.isDigitsOnly(siteId)) {
					contentList.add(PhoneNoUtil.getPhoneNumDisp(ctx, siteId, comps[2]));
				} else {
					contentList.add(comps[2]);
				}
			}

			contentList.add(I18NUtil.getString("call_status_miss"));
		} else {
			contentList.add(content);
		}

		return String.join(delimiter, contentList);
	}

	public static String convertInboundTalkingContent(Context ctx, String content) {
		return convertInboundTalkingContent(ctx, content, null, "\n");
	}

	/**
	 * Needs at least four parts: the tag, the site id, the number, and a fourth part shown last.
	 * Content that has the separator but fewer parts yields an empty string, because nothing is
	 * added to the list.
	 */
	public static String convertInboundTalkingContent(Context ctx, String content, String prefix, String delimiter) {
		ArrayList<String> contentList = new ArrayList<String>();
		if (TextUtils.isBlank(content) || content.indexOf("_@@_") == -1) {
			contentList.add(content);

		} else {

			String[] comps = content.split("_@@_");
			if (comps.length >= 4) {
				String siteId = comps[1];
				contentList.add("[PHONE_TALKING]");
				// The short overload passes null here, which means no prefix line is added.
				if (StringUtils.isNotBlank(prefix)) {
					contentList.add(prefix);
				}

				if (TextUtils.isNotBlank(siteId) && TextUtils.isDigitsOnly(siteId)) {
					contentList.add(PhoneNoUtil.getPhoneNumDisp(ctx, siteId, comps[2]));
				} else {
					contentList.add(comps[2]);
				}

				contentList.add(comps[3]);
			}
		}

		return String.join(delimiter, contentList);
	}

	public static String convertOutboundMissCallContent(Context ctx, String content) {
		return convertOutboundMissCallContent(ctx, content, "\n", false);
	}

	/**
	 * When encrypted is true, the number goes through FuzzyNumberUtil.convert before formatting.
	 * The last line is the cancel status if the tag is "[PHONE_CANCEL_OUT]", otherwise the fourth
	 * part if there is one. With fewer than three parts the result is an empty string.
	 */
	public static String convertOutboundMissCallContent(Context ctx, String content, String delimiter, boolean encrypted) {
		ArrayList<String> contentList = new ArrayList<String>();
		if (!TextUtils.isBlank(content) && content.indexOf("_@@_") != -1) {
			String[] comps = content.split("_@@_");
			if (comps.length >= 3) {
				String siteId = comps[1];
				contentList.add("[PHONE_CANCEL]");

				String phoneNum = encrypted ? FuzzyNumberUtil.convert(comps[2]) : comps[2];
				if (TextUtils.isNotBlank(siteId) && TextUtils.isDigitsOnly(siteId)) {
					contentList.add(PhoneNoUtil.getPhoneNumDisp(ctx, siteId, phoneNum));
				} else {
					contentList.add(phoneNum);
				}

				if ("[PHONE_CANCEL_OUT]".equals(comps[0])) {
					contentList.add(I18NUtil.getString("call_status_cancel"));
				} else if (comps.length >= 4) {
					contentList.add(comps[3]);
				}
			}
		} else if ("[PHONE_CANCEL_OUT]".equals(content)) {
			// A bare cancel marker with no separator still gets the unified marker and the cancel
			// status.
			contentList.add("[PHONE_CANCEL]");
			contentList.add(I18NUtil.getString("call_status_cancel"));
		} else {
			contentList.add(content);
		}

		return String.join(delimiter, contentList);
	}

	public static String convertOutboundTalkingContent(Context ctx, String content) {
		return convertOutboundTalkingContent(ctx, content, null, "\n", false);
	}

	/**
	 * Follows the inbound talking format, with the number optionally passed through
	 * FuzzyNumberUtil.convert before the site-based display formatting.
	 */
	public static String convertOutboundTalkingContent(Context ctx, String content, String prefix, String delimiter, boolean encrypted) {
		ArrayList<String> contentList = new ArrayList<String>();
		if (TextUtils.isBlank(content) || content.indexOf("_@@_") == -1) {
			contentList.add(content);
		} else {
			String[] comps = content.split("_@@_");
			if (comps.length >= 4) {
				String siteId = comps[1];
				contentList.add("[PHONE_TALKING]");
				if (StringUtils.isNotBlank(prefix)) {
					contentList.add(prefix);
				}

				String phoneNum = encrypted ? FuzzyNumberUtil.convert(comps[2]) : comps[2];
				if (TextUtils.isNotBlank(siteId) && TextUtils.isDigitsOnly(siteId)) {
					contentList.add(PhoneNoUtil.getPhoneNumDisp(ctx, siteId, phoneNum));
				} else {
					contentList.add(phoneNum);
				}

				contentList.add(comps[3]);
			}
		} 

		return String.join(delimiter, contentList);
	}

}

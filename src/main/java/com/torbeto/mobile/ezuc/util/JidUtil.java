/*
 * Classifies jid strings by exact value, suffix, prefix or separator pattern into ring groups, API
 * users, customers, chat and conference rooms, locations, contacts, phone-number forms and two
 * placeholder jids. It also pulls numeric ids and phone numbers out of jids, and moves API-user
 * and customer jids from the base domain to their own domains. All methods are static and keep no
 * state, and every predicate returns false for null. isEmployeeJid is defined negatively: a jid
 * counts as an employee unless one of the other predicates matches. A new jid category therefore
 * also needs a check there.
 */
package com.torbeto.mobile.ezuc.util;

import com.torbeto.ezuc.client.util.TextUtils;

public class JidUtil {
	
	/**
	 * Both placeholder jids are matched by exact string equality, never by suffix.
	 */
	public static final String EXTERNAL_CALL_FAKE_JID = "__EXTERNAL_TRUNK_CALL_GROUP__";
	public static final String FAX_DOC_FAKE_JID = "__FAX_DOC_GROUP__";
	public static final String BLISS_BASE_JID_SUFFIX = "@torbeto.com";
	public static final String SOCIAL_JID_SUFFIX = "@social.torbeto.com";
	public static final String API_USER_JID_SUFFIX = "@apiuser.torbeto.com";
	public static final String RINGGROUP_JID_SUFFIX = "@ringgroup.torbeto.com";
	
	public static boolean isFakeExternalCallJid(String jid) {
		if (jid == null) {
			return false;
		}
		if (EXTERNAL_CALL_FAKE_JID.equals(jid)) {
			return true;
		}
		return false;
	}
	
	public static boolean isFakeFaxDocJid(String jid) {
		if (jid == null) {
			return false;
		}
		if (FAX_DOC_FAKE_JID.equals(jid)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Because each predicate returns false for null, a null jid falls through and counts as an
	 * employee. Any string without '@', such as "1234", is excluded through isNotEmpPattern.
	 */
	public static boolean isEmployeeJid(String jid) {
		if (isFakeExternalCallJid(jid) || isFakeFaxDocJid(jid)
				|| isRingGroupJid(jid)
				|| isNotEmpPattern(jid)
				|| isChatConfJid(jid)
				|| isLocationJid(jid)
				|| isMobileContactJid(jid)
				|| isMyContactJid(jid)
				|| isCustomerJid(jid)
				|| isBcAnnouncerJid(jid)
				|| isAPIUserJid(jid)
				|| isPhoneNumberJid(jid)
				|| isPhoneNumberJid2(jid)
				|| isPhoneNumberOld(jid)) {
			return false;
		}
		return true;
	}
	
	public static boolean isRingGroupJid(String jid) {
		if (jid == null) {
			return false;
		}
		if (jid.endsWith(RINGGROUP_JID_SUFFIX)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Only the presence of '@' is checked, so "1234" gives true and "a@b" gives false.
	 */
	public static boolean isNotEmpPattern(String jid) {
		if (jid == null) {
			return false;
		}
		if (jid.indexOf('@') >= 0) {
			return false;
		}
		return true;
	}

	public static boolean isPhoneNumberOld(String jid) {
		if (jid == null) {
			return false;
		}
		// For example, "__NUMBER__@@0912" splits into ["__NUMBER__", "0912"] and passes.
		// String.split drops trailing empty parts, so "__NUMBER__@@" yields one part and fails.
		String[] keys = jid.split("@@");
		if (keys.length != 2) {
			return false;
		}
		if (keys[0] == null) {
			return false;
		}
		if (!keys[0].equals("__NUMBER__")) {
			return false;
		}
		return true;
	}
	
	public static boolean isPhoneNumberJid(String jid) {
		if (jid == null) {
			return false;
		}
		return jid.endsWith("@phonenumber");
	}
	
	public static boolean isPhoneNumberJid2(String jid) {
		if (jid == null) {
			return false;
		}
		// Exactly two parts are required, so "2_@@_0912" passes and "1_@@_2_@@_3", which splits
		// into three parts, fails.
		if (jid.contains("_@@_")) {
			String[] keys = jid.split("_@@_");
			if (keys == null
					|| keys.length != 2) {
				return false;
			}
		} else {
			return false;
		}
		return true;
	}
	
	public static boolean isBcAnnouncerJid(String jid) {
		if (jid == null) {
			return false;
		}
		// The match ignores case but must cover the whole string, so the same name on another
		// domain does not match.
		return "bc_announcer_torbeto@torbeto.com".equalsIgnoreCase(jid);
	}
	
	public static boolean isAPI000001UserJid(String jid) {
		if (jid == null) {
			return false;
		}
		return "__api_user__000001@torbeto.com".equalsIgnoreCase(jid) 
				|| "__api_user__000001@apiuser.torbeto.com".equalsIgnoreCase(jid);
	}
	
	/**
	 * The prefix test matches "__api_user__..." even on the base domain, and jidTranslate relies
	 * on this to move such jids.
	 */
	public static boolean isAPIUserJid(String jid) {
		if (jid == null) {
			return false;
		}
		if (jid.endsWith(API_USER_JID_SUFFIX)) {
			return true;
		}
		if (jid.startsWith("__api_user__")) {
			return true;
		}
		return false;
	}
	
	public static boolean isMyContactJid(String jid) {
		if (jid == null) {
			return false;
		}
		return jid.endsWith("@externalcontact");
	}
	
	public static boolean isMobileContactJid(String jid) {
		if (jid == null) {
			return false;
		}
		return jid.endsWith("@mobilecontact");
	}
	
	public static boolean isChatConfJid(String jid) {
		return isChatJid(jid) || isConfJid(jid);
	}
	
	public static boolean isChatJid(String jid) {
		if (jid == null) {
			return false;
		}
		return jid.startsWith("chatroom_");
	}
	
	public static boolean isConfJid(String jid) {
		if (jid == null) {
			return false;
		}
		return jid.startsWith("conferenceroom_");
	}
	
	public static boolean isLocationJid(String jid) {
		if (jid == null) {
			return false;
		}
		// The marker may appear anywhere in the jid, not only at its end.
		if (jid.indexOf("@location.") != -1) {
			return true;
		}
		return false;
	}
	
	/**
	 * A jid counts as a customer if it has the social suffix or starts with "wechat_" or
	 * "__customer__", whatever its domain.
	 */
	public static boolean isCustomerJid(String jid) {
		if (jid == null) {
			return false;
		}
		if (jid.endsWith(SOCIAL_JID_SUFFIX)) {
			return true;
		}
		if (jid.startsWith("wechat_")
				|| jid.startsWith("__customer__")
				) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns -1 for null, for a missing marker, or for a non-digit local part; for example,
	 * "42@externalcontact" gives 42. A digit string too long for a long makes Long.parseLong throw
	 * NumberFormatException, which is not caught here.
	 */
	public static long trimExternalContactId(String jid) {
		long id = -1;
		if (jid == null) {
			return id;
		}
		if (jid.indexOf("@externalcontact") > -1) {
			String tmp = jid.substring(0, jid.indexOf("@externalcontact"));
			if (TextUtils.isDigitsOnly(tmp)) {
				id = Long.parseLong(tmp);
			}
		}
		return id;
	}
	
	public static long trimMobileContactId(String jid) {
		long id = -1;
		if (jid == null) {
			return id;
		}
		if (jid.indexOf("@mobilecontact") > -1) {
			String tmp = jid.substring(0, jid.indexOf("@mobilecontact"));
			if (TextUtils.isDigitsOnly(tmp)) {
				id = Long.parseLong(tmp);
			}
		}
		return id;
	}

	/**
	 * Follows the same checks as isPhoneNumberOld but returns the text after "@@", or the sentinel
	 * "NA" instead of null when the checks fail.
	 */
	public static String trimPhoneNumberOld(String fromJid) {
		String num = "NA";
		if (fromJid == null) {
			return num;
		}
		
		String[] keys = fromJid.split("@@");
		if (keys.length != 2) {
			return num;
		}
		if (keys[0] == null) {
			return num;
		}
		if (!keys[0].equals("__NUMBER__")) {
			return num;
		}
		return keys[1];
	}
	
	public static String trimPhoneNumber(String jid) {
		String num = "NA";
		if (jid == null) {
			return num;
		}
		if (jid.indexOf("@phonenumber") > -1) {
			return jid.substring(0, jid.indexOf("@phonenumber"));
		}
		return num;
	}
	
	/**
	 * Keeps the local part before '@' and then cuts it at the first '_'; for example,
	 * "john_x@host" gives "john". The second substring uses the index found in prefix on the whole
	 * jid, which is the same because both strings start at the same place.
	 */
	public static String getJidName(String jid) {
		if (jid == null) {
			return "";
		}
		int index = jid.indexOf("@");
		if (index == -1) {
			return jid;
		}
		
		String prefix = jid.substring(0, index);
		index = prefix.indexOf("_");
		if (index == -1) {
			return prefix;
		}
		return jid.substring(0, index);
	}
	
	/**
	 * Returns the text before the first '@', so "a@b@c" gives "a". Null and strings without '@'
	 * are returned unchanged.
	 */
	public static String convertKey(String key) {
		if (key == null) {
			return key;
		}
		if (!key.contains("@")) {
			return key;
		}
		String[] sp = key.split("@");
		return sp[0];
	}
	
	// Moves API user and customer jids with the base domain to their own domains
	public static String jidTranslate(String fromJID) {
		if (isAPIUserJid(fromJID)) {
			if (fromJID.endsWith(BLISS_BASE_JID_SUFFIX)) {
				return JidUtil.convertKey(fromJID) + JidUtil.API_USER_JID_SUFFIX;
			}
		} else if (isCustomerJid(fromJID)) {
			if (fromJID.endsWith(BLISS_BASE_JID_SUFFIX)) {
				return JidUtil.convertKey(fromJID) + JidUtil.SOCIAL_JID_SUFFIX;
			}
		}
		return fromJID;
	}
}

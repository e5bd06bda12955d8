/*
 * Holds the data for one phone call line: who the other party is (type code, jid, site, number,
 * two names), when the call started, its dial type, trunk rule text and three state flags. The
 * display methods combine the type code, the incoming flag, the app locale and the names to build
 * either one label (getMainDispName) or a three-slot array (getDispName). Both take the number
 * from getFinalDispNumber, which may mask it for outbound trunk calls. convertToJson and
 * convertToPhoneLineInfo round-trip the fields through a JSONObject but leave out the three flags,
 * which reading resets to false.
 */
package com.torbeto.mobile.ezuc.bean;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.FuzzyNumberUtil;
import com.torbeto.mobile.ezuc.util.PhoneNoUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.io.Serializable;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class PhoneLineInfo implements Serializable {

	/**
	 * Int codes stored in type; the trunk checks compare against TRUNK and isMeetme against
	 * CHATROOM or CONFERENCE.
	 */
	public static class LineInfoType {
		public static final int NONE = 0;
		public static final int EMPLOYEE = 1;
		public static final int LOCATION = 2;
		public static final int CHATROOM = 4;
		public static final int CONFERENCE = 5;
		public static final int MY_CONTACT = 6;
		public static final int MOBILE_CONTACT = 7;
		public static final int TRUNK = 8;
		public static final int UNKNOWN = 10;
	}

	/**
	 * Java serialization compares this id when reading a stored instance, so changing it makes
	 * earlier serialized lines unreadable.
	 */
	private static final long serialVersionUID = 949935897934552520L;

	/**
	 * Starts at NONE, so the trunk checks and isMeetme return false until a type is set.
	 */
	private int type = LineInfoType.NONE;
	private String jid;
	private Long siteId;
	private String number;
	private String name1;
	private String name2;

	/**
	 * Epoch milliseconds at call start; 0 means not started, and getCallDuration then counts zero
	 * elapsed time.
	 */
	private long callerStartTime = 0;
	private String token;
	/**
	 * Written to JSON as getId() and read back through DialType.getValue.
	 */
	private DialType dailType = DialType.NORMAL;
	private String linkId;
	/**
	 * The rule fields are used only for inbound trunk calls with both set non-blank; rulePattern
	 * is a format string given number first and ruleInfo second.
	 */
	private String ruleInfo;
	private String rulePattern;

	/**
	 * These three flags are not written by convertToJson and are reset to false by
	 * convertToPhoneLineInfo.
	 */
	private boolean isConfirmed = false;
	private boolean isIncomingCall = false;
	private boolean autoAnswered;

	/**
	 * A null id means absent, and convertToJson then omits the key.
	 */
	private Long empId;
	private Long contactId;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getJid() {
		return jid;
	}

	public void setJid(String jid) {
		this.jid = jid;
	}

	public Long getSiteId() {
		return siteId;
	}

	public void setSiteId(Long siteId) {
		this.siteId = siteId;
	}

	public String getNumber() {
		return number;
	}

	/**
	 * Stores the number exactly as given, with none of the cleanup or prefixing done by the
	 * setters below.
	 */
	public void getNumberx(String number) {
		this.number = number;
	}

	/**
	 * Keeps the cleaned number unless cleaning turns a non-empty input into an empty one; then the
	 * raw input is stored so the number is not lost.
	 */
	public void setNumberWithClean(String number) {
		String tmpNumber = PhoneNoUtil.cleanPhoneNo(number);
		if (TextUtils.isNotEmpty(number) && TextUtils.isEmpty(tmpNumber)) {
			this.number = number;
		} else {
			this.number = tmpNumber;
		}
	}

	/**
	 * Reformats through PhoneNoUtil only when siteid is non-blank and all digits; e.g. "12" is
	 * reformatted, while "HQ" or null stores number unchanged.
	 */
	public void setNumberBySite(String siteid, String number) {
		if (TextUtils.isNotBlank(siteid) && TextUtils.isDigitsOnly(siteid)) {
			this.number = PhoneNoUtil.getPhoneNumDisp(UCChatClient.context, siteid, number);
		} else {
			this.number = number;
		}
	}

	/**
	 * Prefixes a trimmed site name: sitename " HQ " with number "100" gives "HQ 100"; a blank or
	 * null sitename stores number alone.
	 */
	public void setNumber(String sitename, String number) {
		if (TextUtils.isBlank(sitename)) {
			this.number = number;
		} else {
			this.number = sitename.trim() + " " + number;
		}
	}

	public String getName1() {
		return name1;
	}

	public void setName1(String name1) {
		this.name1 = name1;
	}

	public String getName2() {
		return name2;
	}

	public void setName2(String name2) {
		this.name2 = name2;
	}

	public long getCallerStartTime() {
		return callerStartTime;
	}

	public void setCallerStartTime(long callerStartTime) {
		this.callerStartTime = callerStartTime;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public DialType getDailType() {
		return dailType;
	}

	public void setDailType(DialType dailType) {
		this.dailType = dailType;
	}

	public String getLinkId() {
		return linkId;
	}

	public void setLinkId(String linkId) {
		this.linkId = linkId;
	}

	public String getRuleInfo() {
		return ruleInfo;
	}

	public String getRulePattern() {
		return rulePattern;
	}

	public void setRuleInfo(String ruleInfo) {
		this.ruleInfo = ruleInfo;
	}

	public void setRulePattern(String rulePattern) {
		this.rulePattern = rulePattern;
	}

	/**
	 * Trunk lines split into inbound and outbound by isIncomingCall; any other type gives false
	 * for both.
	 */
	public boolean isTrunkInbound() {
		return (type == LineInfoType.TRUNK) && isIncomingCall;
	}

	public boolean isTrunkOutbound() {
		return (type == LineInfoType.TRUNK) && !isIncomingCall;
	}

	/**
	 * Hours are taken modulo 24, so a 25-hour call shows as 1 hour, and the hour field appears
	 * only when above zero. E.g. 3,725,000 ms elapsed gives hour 1, minutes 2, seconds 5, joined
	 * as three colon-separated fields; under an hour only minutes and seconds are shown.
	 */
	public String getCallDuration() {
		long spentTime = (callerStartTime == 0) ? 0 : (System.currentTimeMillis() - callerStartTime);

		long hour = (spentTime / 1000 / 60 / 60) % 24;
		long minius = (spentTime / 1000 / 60) % 60;
		long seconds = (spentTime / 1000) % 60;

		StringBuilder dislTime = new StringBuilder();
		if (hour > 0) {
			dislTime.append(CommonUtil.getTimeFormat(hour));
			dislTime.append(":");
		}

		dislTime.append(CommonUtil.getTimeFormat(minius));
		dislTime.append(":");
		dislTime.append(CommonUtil.getTimeFormat(seconds));

		return dislTime.toString();
	}

	public boolean isMeetme() {
		return (getType() == LineInfoType.CHATROOM) || (getType() == LineInfoType.CONFERENCE);
	}

	/**
	 * Inbound trunk calls with both rule strings set return the formatted rulePattern using the
	 * raw number, never the masked one. Otherwise Chinese locales (zh_TW, zh_CN, bare zh) prefer
	 * name1 and all others prefer name2, falling back to whichever name is present. E.g. name1
	 * "A", name2 "B", number "100": Chinese gives "A 100", others "B 100".
	 */
	public String getMainDispName() {
		if (isTrunkInbound() && StringUtils.isNotBlank(rulePattern) && StringUtils.isNotBlank(ruleInfo)) {
			return String.format(rulePattern, number, ruleInfo);
		} else {
			Locale locale = I18NUtil.getAppLocale();
			String targetNum = getFinalDispNumber();

			// The space is added before the number here, so with no names the result is " 100", or
			// "" when there is no number.
			targetNum = (!TextUtils.isEmpty(targetNum)) ? (" " + targetNum) : "";

			if (locale.equals(Locale.TAIWAN) || locale.equals(Locale.CHINA) || locale.equals(Locale.CHINESE)) {
				// TW: (name1)+[space]+(Phone)
				if (!TextUtils.isEmpty(name1) && !TextUtils.isEmpty(name2)) {
					return name1 + targetNum;
				}
				if (!TextUtils.isEmpty(name1) && TextUtils.isEmpty(name2)) {
					return name1 + targetNum;
				}
				if (TextUtils.isEmpty(name1) && !TextUtils.isEmpty(name2)) {
					return name2 + targetNum;
				}
				return targetNum;
			} else {
				// US: (name2)+[space]+(Phone)
				if (!TextUtils.isEmpty(name1) && !TextUtils.isEmpty(name2)) {
					return name2 + targetNum;
				}
				if (!TextUtils.isEmpty(name1) && TextUtils.isEmpty(name2)) {
					return name1 + targetNum;
				}
				if (TextUtils.isEmpty(name1) && !TextUtils.isEmpty(name2)) {
					return name2 + targetNum;
				}
				return targetNum;
			}
		}
	}

	/**
	 * Masks via FuzzyNumberUtil only for outbound trunk calls with the preference on; the
	 * preference is read on each call.
	 */
	public String getFinalDispNumber() {
		if (isTrunkOutbound() && PreferencesUtil.isFuzzyOutboundNumber(UCChatClient.context)) {
			return FuzzyNumberUtil.convert(number);
		}
		return number;
	}

	/**
	 * Always returns three slots. In the inbound trunk rule case only slot 0 is set and slots 1
	 * and 2 stay null. Otherwise Chinese locales order name1, name2 and others name2, name1; slots
	 * with nothing to show get "", and with no names the number moves into slot 0.
	 */
	public String[] getDispName() {
		if (isTrunkInbound() && StringUtils.isNotBlank(rulePattern) && StringUtils.isNotBlank(ruleInfo)) {
			String dispName[] = new String[3];
			dispName[0] = String.format(rulePattern, number, ruleInfo);
			return dispName;

		} else {
			Locale locale = I18NUtil.getAppLocale();
			String dispName[] = new String[3];
			String targetNum = getFinalDispNumber();

			if (locale.equals(Locale.TAIWAN) || locale.equals(Locale.CHINA) || locale.equals(Locale.CHINESE)) {
				// TW
				// (name1)+[space]+(name2)+[space]+(Phone)
				if (!TextUtils.isEmpty(name1) && !TextUtils.isEmpty(name2)) {
					dispName[0] = name1;
					dispName[1] = name2;
					dispName[2] = targetNum;

				} else if (!TextUtils.isEmpty(name1) && TextUtils.isEmpty(name2)) {
					dispName[0] = name1;
					dispName[1] = "";
					dispName[2] = targetNum;

				} else if (TextUtils.isEmpty(name1) && !TextUtils.isEmpty(name2)) {
					dispName[0] = name2;
					dispName[1] = "";
					dispName[2] = targetNum;

				} else {
					dispName[0] = targetNum;
					dispName[1] = "";
					dispName[2] = "";
				}

			} else {
				// US
				// (name2)+[space]+(name1)+[space]+(Phone)
				if (!TextUtils.isEmpty(name1) && !TextUtils.isEmpty(name2)) {
					dispName[0] = name2;
					dispName[1] = name1;
					dispName[2] = targetNum;

				} else if (!TextUtils.isEmpty(name1) && TextUtils.isEmpty(name2)) {
					dispName[0] = name1;
					dispName[1] = "";
					dispName[2] = targetNum;

				} else if (TextUtils.isEmpty(name1) && !TextUtils.isEmpty(name2)) {
					dispName[0] = name2;
					dispName[1] = "";
					dispName[2] = targetNum;
				} else {
					dispName[0] = targetNum;
					dispName[1] = "";
					dispName[2] = "";
				}
			}

			return dispName;
		}
	}

	public boolean isConfirmed() {
		return isConfirmed;
	}

	public void setConfirmed(boolean isConfirmed) {
		this.isConfirmed = isConfirmed;
	}

	public boolean isIncomingCall() {
		return isIncomingCall;
	}

	public void setIncomingCall(boolean isIncomingCall) {
		this.isIncomingCall = isIncomingCall;
	}

	public boolean isAutoAnswered() {
		return autoAnswered;
	}

	public void setAutoAnswered(boolean autoAnswered) {
		this.autoAnswered = autoAnswered;
	}

	/**
	 * type, callerStartTime and dailType are always written, so dailType must not be null; strings
	 * are written only when not blank, so whitespace-only values are dropped.
	 */
	public JSONObject convertToJson() throws JSONException {

		JSONObject obj = new JSONObject();
		obj.put("type", type);
		if (StringUtils.isNotBlank(jid)) {
			obj.put("jid", jid);
		}
		if (siteId != null) {
			obj.put("siteId", siteId);
		}
		if (StringUtils.isNotBlank(number)) {
			obj.put("number", number);
		}
		if (StringUtils.isNotBlank(name1)) {
			obj.put("name1", name1);
		}
		if (StringUtils.isNotBlank(name2)) {
			obj.put("name2", name2);
		}
		obj.put("callerStartTime", callerStartTime);
		if (StringUtils.isNotBlank(token)) {
			obj.put("token", token);
		}
		obj.put("dailType", dailType.getId());
		if (StringUtils.isNotBlank(linkId)) {
			obj.put("linkId", linkId);
		}
		if (StringUtils.isNotBlank(ruleInfo)) {
			obj.put("ruleInfo", ruleInfo);
		}
		if (StringUtils.isNotBlank(rulePattern)) {
			obj.put("rulePattern", rulePattern);
		}
		if (empId != null) {
			obj.put("empId", empId);
		}
		if (contactId != null) {
			obj.put("contactId", contactId);
		}

		return obj;

	}

	/**
	 * "type" is required, because getInt throws JSONException when it is absent. Any other missing
	 * key leaves its field unchanged, so reusing an instance keeps earlier values for those
	 * fields.
	 */
	public void convertToPhoneLineInfo(JSONObject obj) throws JSONException {

		type = obj.getInt("type");
		if (obj.has("jid")) {
			jid = obj.getString("jid");
		}
		if (obj.has("siteId")) {
			siteId = obj.getLong("siteId");
		}
		if (obj.has("number")) {
			number = obj.getString("number");
		}
		if (obj.has("name1")) {
			name1 = obj.getString("name1");
		}
		if (obj.has("name2")) {
			name2 = obj.getString("name2");
		}
		if (obj.has("callerStartTime")) {
			callerStartTime = obj.getLong("callerStartTime");
		}
		if (obj.has("token")) {
			token = obj.getString("token");
		}
		if (obj.has("dailType")) {
			dailType = DialType.getValue(obj.getInt("dailType"));
		}
		if (obj.has("linkId")) {
			linkId = obj.getString("linkId");
		}
		if (obj.has("ruleInfo")) {
			ruleInfo = obj.getString("ruleInfo");
		}
		if (obj.has("rulePattern")) {
			rulePattern = obj.getString("rulePattern");
		}
		if (obj.has("empId")) {
			empId = obj.getLong("empId");
		}
		if (obj.has("contactId")) {
			contactId = obj.getLong("contactId");
		}

		// default value
		this.isIncomingCall = false;
		// The flags are not in the JSON, so they are reset here rather than kept from the
		// instance's earlier state.
		this.isConfirmed = false;
		this.autoAnswered = false;
	}

	public Long getEmpId() {
		return empId;
	}

	public void setEmpId(Long empId) {
		this.empId = empId;
	}

	public Long getContactId() {
		return contactId;
	}

	public void setContactId(Long contactId) {
		this.contactId = contactId;
	}

	/**
	 * Lists every field, including the three flags that the JSON form leaves out.
	 */
	@Override
	public String toString() {
		return "PhoneLineInfo [type=" + type + ", jid=" + jid + ", siteId=" + siteId + ", number=" + number + ", name1=" + name1
				+ ", name2=" + name2 + ", callerStartTime=" + callerStartTime + ", token=" + token + ", dailType=" + dailType
				+ ", linkId=" + linkId + ", ruleInfo=" + ruleInfo + ", rulePattern=" + rulePattern + ", isConfirmed=" + isConfirmed
				+ ", isIncomingCall=" + isIncomingCall + ", autoAnswered=" + autoAnswered + ", empId=" + empId + ", contactId="
				+ contactId + "]";
	}
}

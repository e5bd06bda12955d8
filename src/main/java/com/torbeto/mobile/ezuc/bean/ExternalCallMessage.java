/*
 * Wraps a call-related chat message and derives its display data lazily. The first getter that
 * calls checkInit parses the JSON props for start, end and answer times and a record id. It then
 * branches on the message type to choose an icon, a localized suffix, a display number, a number
 * to dial and a formatted duration. The results are cached in fields behind the init flag, so the
 * parse runs once per object unless it throws. Setters write the cached fields directly, and
 * values set before the first getter call can be overwritten when the parse runs.
 */
package com.torbeto.mobile.ezuc.bean;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.DateTimeUtil;
import com.torbeto.ezuc.client.util.GraphicUtil;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.FuzzyNumberUtil;
import com.torbeto.mobile.ezuc.util.PhoneNoUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import javax.swing.ImageIcon;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ExternalCallMessage extends Message {

	/**
	 * Icons are scaled to this value for both width and height.
	 */
	private static int ICON_SIZE = 20;
	/**
	 * Backs the overridden file-size accessors, which read and write this field without calling
	 * the parent's versions.
	 */
	private long fileSize;
	private String encodedRecordKey;
	private long recordSiteId;

	public ExternalCallMessage() {
		super();
	}

	@Override
	public long getFileSize() {
		return fileSize;
	}

	@Override
	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}

	public String getEncodedRecordKey() {
		return encodedRecordKey;
	}

	public long getRecordSiteId() {
		return recordSiteId;
	}

	public void setEncodedRecordKey(String encodedRecordKey) {
		this.encodedRecordKey = encodedRecordKey;
	}

	public void setRecordSiteId(long recordSiteId) {
		this.recordSiteId = recordSiteId;
	}
	
	/**
	 * The display number may be site-formatted or fuzzed, but each branch keeps the dial number
	 * unfuzzed and free of site formatting.
	 */
	private String targetPhoneNumber, targetNumberToDial, targetSuffix, targetDuration;
	private String sysRecordingDispName;

	private ImageIcon targetImageIcon;
	/**
	 * init guards the one-time parse. targetPlayed ends up true for every type except 1005, 12,
	 * 1006 and 13, which copy isPlayed.
	 */
	private boolean init = false, targetPlayed;
	private Long targetCallBackupId;

	private Long targetStartTime;
	private Long targetAnswerTime;
	private Long targetEndTime;

	/**
	 * Falls back to the server time when props held no start time, so this getter never returns
	 * null, unlike the end and answer getters.
	 */
	public long getTargetStartTime() {
		checkInit();
		if(this.targetStartTime==null){
    		return this.getServerTime();
    	}
		return this.targetStartTime;
	}

	public Long getTargetEndTime() {
		checkInit();
		return targetEndTime;
	}

	public Long getTargetAnswerTime() {
		checkInit();
		return targetAnswerTime;
	}

	public String getTargetPhoneNumber() {
		checkInit();
		return targetPhoneNumber;
	}

	public String getTargetNumberToDial() {
		checkInit();
		return targetNumberToDial;
	}

	public String getTargetDuration() {
		checkInit();
		return targetDuration;
	}

	public String getTargetSuffix() {
		checkInit();
		return targetSuffix;
	}

	public ImageIcon getTargetImageIcon() {
		checkInit();
		return targetImageIcon;
	}

	public boolean getTargetPlayed() {
		checkInit();
		return targetPlayed;
	}

	public Long getTargetCallBackupId() {
		checkInit();
		return targetCallBackupId;
	}

	/**
	 * Parses only while init is false. init is set at the very end of calculatePhoneNum, so an
	 * exception thrown before then leaves it false and the next getter retries the parse.
	 */
	public void checkInit() {
		if (!init) {
			calculatePhoneNum();
		}
	}

	/**
	 * Types 221 and 222 count as outbound. Type 223 is not outbound, although isSummaryEditable
	 * also accepts it.
	 */
	public boolean isOutbound() {
		int msgType = this.getMsgType();
		if (msgType == 221 || msgType == 222) {
			return true;
		}
		return false;
	}

	public boolean isSummaryEditable() {
		int msgType = this.getMsgType();
		if (msgType == 221 || msgType == 222
				|| msgType == 223) {
			return true;
		}
		return false;
	}

	/**
	 * The start time comes from the first source present: a top-level start, else
	 * record.startTime, else vm.startTime. For example, props {"record":{"startTime":1000}} give
	 * 1000. End, answer and contactRecordId are read independently of each other. A JSONException
	 * is printed and swallowed, keeping whatever was read before it, and the type branches below
	 * still run.
	 */
	private void calculatePhoneNum() {
		int msgType = this.getMsgType();

		String propStr = this.getProps();
		if (StringUtils.isNotBlank(propStr)) {
			try {
				JSONObject props = new JSONObject(propStr);
				if (props.has("start")) {
					this.targetStartTime = props.getLong("start");
				}else if(props.has("record")){
					JSONObject recordObj =  props.getJSONObject("record");
					if(recordObj.has("startTime")){
						this.targetStartTime = recordObj.getLong("startTime");
					}
				}else if(props.has("vm")){
					JSONObject recordObj =  props.getJSONObject("vm");
					if(recordObj.has("startTime")){
						this.targetStartTime = recordObj.getLong("startTime");
					}
				}
				if (props.has("end")) {
					this.targetEndTime = props.getLong("end");
				}
				if (props.has("answer")) {
					this.targetAnswerTime = props.getLong("answer");
				}
				if (props.has("contactRecordId")) {
					this.targetCallBackupId = props.getLong("contactRecordId");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Stays true unless a voicemail-type or recording-type branch replaces it with isPlayed.
		boolean isPlayed = true;
		if (msgType == 225) { // missing
			String phoneIconPath = ChatRoomManager.getPhoneIconPath("[PHONE_CANCEL]");
			targetImageIcon = GraphicUtil.getScaledIcon(phoneIconPath, ICON_SIZE, ICON_SIZE);
			targetSuffix = I18NUtil.getString("call_status_miss");
			targetPhoneNumber = this.getPhoneNumber() == null ? "" : this.getPhoneNumber();
			targetNumberToDial = targetPhoneNumber;

			// Only content starting with [PHONE_CANCEL_IN2] is split; any other content keeps the
			// number from getPhoneNumber. For example, "[PHONE_CANCEL_IN2]_@@_5_@@_12345" splits
			// into three parts. Site 5 is all digits, so the display number comes from
			// PhoneNoUtil, and the dial number is 12345.
			if (!"[PHONE_CANCEL_IN]".equals(this.getContent()) && this.getContent().startsWith("[PHONE_CANCEL_IN2]")) {
				String[] comps = this.getContent().split("_@@_");
				if (comps.length >= 3) {
					String siteId = comps[1];
					// A blank or non-numeric site part skips site formatting, so the raw number is
					// shown.
					if (TextUtils.isNotBlank(siteId) && TextUtils.isDigitsOnly(siteId)) {
						targetPhoneNumber = PhoneNoUtil.getPhoneNumDisp(UCChatClient.context, siteId, comps[2]);
						targetNumberToDial = comps[2];
					} else {
						targetPhoneNumber = comps[2];
						targetNumberToDial = comps[2];
					}
				}
			}

			// This type always shows an empty duration, whatever getDuration holds.
			targetDuration = "";

		} else if (msgType == 223) {// dialin
			String phoneIconPath = ChatRoomManager.getPhoneIconPath("[PHONE_TALKING]");
			targetImageIcon = GraphicUtil.getScaledIcon(phoneIconPath, ICON_SIZE, ICON_SIZE);
			targetSuffix = I18NUtil.getString("call_status_dialin");
			targetPhoneNumber = this.getPhoneNumber() == null ? "" : this.getPhoneNumber();
			// A zero duration shows as empty text instead of a formatted value.
			targetDuration = this.getDuration() == 0 ? "" : CommonUtil.getDurationSeconds(this.getDuration());
			targetNumberToDial = targetPhoneNumber;

			// At least four parts are needed to replace the number here, although part 3 is never
			// read in this branch.
			if (!TextUtils.isBlank(this.getContent()) && this.getContent().indexOf("_@@_") != -1) {
				String[] comps = this.getContent().split("_@@_");
				if (comps.length >= 4) {
					String siteId = comps[1];
					if (TextUtils.isNotBlank(siteId) && TextUtils.isDigitsOnly(siteId)) {
						targetPhoneNumber = PhoneNoUtil.getPhoneNumDisp(UCChatClient.context, siteId, comps[2]);
						targetNumberToDial = comps[2];
					} else {
						targetPhoneNumber = comps[2];
						targetNumberToDial = comps[2];
					}
				}
			}
		} else if (msgType == 221) { // dialout
			String phoneIconPath = ChatRoomManager.getPhoneIconPath("[PHONE_TALKING]");
			targetImageIcon = GraphicUtil.getScaledIcon(phoneIconPath, ICON_SIZE, ICON_SIZE);
			targetSuffix = I18NUtil.getString("call_status_dialout");
			targetPhoneNumber = this.getPhoneNumber() == null ? "" : this.getPhoneNumber();
			targetDuration = this.getDuration() == 0 ? "" : CommonUtil.getDurationSeconds(this.getDuration());
			targetNumberToDial = targetPhoneNumber;

			if (!TextUtils.isBlank(this.getContent()) && this.getContent().indexOf("_@@_") != -1) {
				String[] comps = this.getContent().split("_@@_");
				if (comps.length >= 4) {
					String siteId = comps[1];
					final String originalNum = comps[2];
					String fuzzyNum = originalNum;
					// Fuzzing changes only the shown number. targetNumberToDial keeps the
					// original, so dialing back uses the real number.
					if (PreferencesUtil.isFuzzyOutboundNumber(UCChatClient.context)) {
						fuzzyNum = FuzzyNumberUtil.convert(originalNum);
					}
					if (TextUtils.isNotBlank(siteId) && TextUtils.isDigitsOnly(siteId)) {
						targetPhoneNumber = PhoneNoUtil.getPhoneNumDisp(UCChatClient.context, siteId, fuzzyNum);
						targetNumberToDial = originalNum;
					} else {
						targetPhoneNumber = fuzzyNum;
						targetNumberToDial = originalNum;
					}
				}
			}

		} else if (msgType == 222) {// cancelout
			String phoneIconPath = ChatRoomManager.getPhoneIconPath("[PHONE_CANCEL]");
			targetImageIcon = GraphicUtil.getScaledIcon(phoneIconPath, ICON_SIZE, ICON_SIZE);

			targetSuffix = I18NUtil.getString("call_status_cancel");

			targetPhoneNumber = this.getPhoneNumber() == null ? "" : this.getPhoneNumber();
			targetNumberToDial = targetPhoneNumber;

			if (!TextUtils.isBlank(this.getContent()) && this.getContent().indexOf("_@@_") != -1) {
				String[] comps = this.getContent().split("_@@_");
				// Part 0 picks the suffix: the cancel text for [PHONE_CANCEL_OUT], or part 3 for
				// any other tag when part 3 is present.
				if ("[PHONE_CANCEL_OUT]".equals(comps[0])) {
					targetSuffix = I18NUtil.getString("call_status_cancel");
				} else if (comps.length >= 4) {
					targetSuffix = comps[3];
				}
				// Three parts are enough here, unlike the dial-out branch, because part 3 is only
				// needed to pick the suffix.
				if (comps.length >= 3) {
					String siteId = comps[1];
					final String originalNum = comps[2];
					String fuzzyNum = originalNum;
					if (PreferencesUtil.isFuzzyOutboundNumber(UCChatClient.context)) {
						fuzzyNum = FuzzyNumberUtil.convert(originalNum);
					}
					if (TextUtils.isNotBlank(siteId) && TextUtils.isDigitsOnly(siteId)) {
						targetPhoneNumber = PhoneNoUtil.getPhoneNumDisp(UCChatClient.context, siteId, fuzzyNum);
						targetNumberToDial = originalNum;
					} else {
						targetPhoneNumber = fuzzyNum;
						targetNumberToDial = comps[2];
					}
				}
			}

			// Appended after whichever suffix was chosen above, including one taken from content
			// part 3.
			targetSuffix += this.getDialResult();

			// This type always shows an empty duration, even when getDuration is nonzero.
			targetDuration = "";
		} else if (msgType == 1005 || msgType == 12) {
			String phoneIconPath = ChatRoomManager.getPhoneIconPath("[PHONE_VOICEMAIL]");
			targetImageIcon = GraphicUtil.getScaledIcon(phoneIconPath, ICON_SIZE, ICON_SIZE);

			targetSuffix = I18NUtil.getString("chat_msg_type_voicemail");

			targetPhoneNumber = this.getPhoneNumber() == null ? "" : this.getPhoneNumber();
			// Voicemail and recording durations use the millisecond formatter, while call types
			// use the seconds formatter.
			targetDuration = this.getDuration() == 0 ? "" : CommonUtil.getDurationMilliSeconds(this.getDuration());
			targetNumberToDial = targetPhoneNumber;

			isPlayed = this.isPlayed();
		} else if (msgType == 1006 || msgType == 13) {
			String phoneIconPath = ChatRoomManager.getPhoneIconPath("[PHONE_RECORDING]");
			targetImageIcon = GraphicUtil.getScaledIcon(phoneIconPath, ICON_SIZE, ICON_SIZE);
			
			targetSuffix = I18NUtil.getString("chat_msg_type_recording");

			targetPhoneNumber = this.getPhoneNumber() == null ? "" : this.getPhoneNumber();
			targetDuration = this.getDuration() == 0 ? "" : CommonUtil.getDurationMilliSeconds(this.getDuration());
			targetNumberToDial = targetPhoneNumber;

			// Only the display number is fuzzed for outbound recordings. The dial number was
			// copied before this step and stays unfuzzed.
			boolean isOutbound = this.isOutboundRecording(UCChatClient.context);
			if(isOutbound){
				if (PreferencesUtil.isFuzzyOutboundNumber(UCChatClient.context)) {
					targetPhoneNumber = FuzzyNumberUtil.convert(targetPhoneNumber);
				}
			}


			isPlayed = this.isPlayed();
		}

		// A type matched by no branch leaves the icon, suffix, numbers and duration as they were:
		// null unless a setter filled them.
		this.targetPlayed = isPlayed;
		// Builds the file name from the display number, so a fuzzed or site-formatted number
		// appears in it. For example, number 12345 with no start time gives 12345.wav.
		if(targetStartTime!=null){
			sysRecordingDispName = targetPhoneNumber +"-"+DateTimeUtil.getDateTimeStr(targetStartTime)+".wav";
		}else{
			sysRecordingDispName = targetPhoneNumber +".wav";
		}
		
		
		init = true;
	}

	/**
	 * These setters write the cached fields directly. If one is called before the first getter,
	 * the lazy parse may overwrite the value.
	 */
	public void setTargetPhoneNumber(String targetPhoneNumber) {
		this.targetPhoneNumber = targetPhoneNumber;
	}

	public void setTargetNumberToDial(String targetNumberToDial) {
		this.targetNumberToDial = targetNumberToDial;
	}

	public void setTargetSuffix(String targetSuffix) {
		this.targetSuffix = targetSuffix;
	}

	public void setTargetDuration(String targetDuration) {
		this.targetDuration = targetDuration;
	}

	public void setTargetImageIcon(ImageIcon targetImageIcon) {
		this.targetImageIcon = targetImageIcon;
	}

	public void setTargetPlayed(boolean targetPlayed) {
		this.targetPlayed = targetPlayed;
	}

	public void setTargetStartTime(Long targetStartTime) {
		this.targetStartTime = targetStartTime;
	}

	public void setTargetAnswerTime(Long targetAnswerTime) {
		this.targetAnswerTime = targetAnswerTime;
	}

	public void setTargetEndTime(Long targetEndTime) {
		this.targetEndTime = targetEndTime;
	}

	public void setTargetCallBackupId(Long targetCallBackupId) {
		this.targetCallBackupId = targetCallBackupId;
	}

	/**
	 * Set only by calculatePhoneNum and not guarded by checkInit, so this returns null until one
	 * of the other getters has run the parse.
	 */
	public String getSysRecordingDispName() {
		return sysRecordingDispName;
	}

}

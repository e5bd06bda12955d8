/*
 * Mutable record of one phone line, with getters and setters for its id, call state, line info,
 * SIP call id, and flags for mute, recording, first entry into a call and bridging. Its only logic
 * maps the current state to a text label.
 */
package com.torbeto.mobile.ezuc.agent;

import com.torbeto.mobile.ezuc.bean.PhoneLineInfo;
import com.torbeto.mobile.ezuc.phone.CallState;

public class CallLine {
	
	private int lineId;
	/**
	 * New lines start IDLE, so getStateDesc returns "IDLE" until setState is called.
	 */
	private CallState state = CallState.IDLE;
	private PhoneLineInfo lineInfo;
	private boolean isMute = false; //whether call is mute
	private boolean isRecordingFlag = false;
	private boolean firstTimeInCall = false;
	private String sipCallId;
	private boolean isBridged = false;
	
	public CallLine(int lineId) {
		this.lineId = lineId;
	}

	public int getLineId() {
		return lineId;
	}

	public void setLineId(int lineId) {
		this.lineId = lineId;
	}

	public CallState getState() {
		return state;
	}

	public void setState(CallState state) {
		this.state = state;
	}

	public PhoneLineInfo getLineInfo() {
		return lineInfo;
	}

	public void setLineInfo(PhoneLineInfo lineInfo) {
		this.lineInfo = lineInfo;
	}
	
	public String getStateDesc() {
		switch(state) {
		case IDLE:
			return "IDLE";
		case INCOMING_CALL:
			return "INCOMING_CALL";
		case OUTGOING_CALL:
			return "OUTGOING_CALL";
		case INCALL:
			return "INCALL";
		case HOLD:
			return "HOLD";
		// Any CallState constant not listed above maps to "NA"; a null state throws in the switch
		// instead of reaching this branch.
		default:
			return "NA";
		}
	}

	public boolean isRecordingFlag() {
		return isRecordingFlag;
	}

	public void setRecordingFlag(boolean isRecordingFlag) {
		this.isRecordingFlag = isRecordingFlag;
	}

	public boolean isMute() {
		return isMute;
	}
	
	public boolean isFirstTimeInCall() {
		return firstTimeInCall;
	}

	public void setMute(boolean isMute) {
		this.isMute = isMute;
	}
	
	public void setFirstTimeInCall(boolean firstTimeInCall) {
		this.firstTimeInCall = firstTimeInCall;
	}

	public String getSipCallId() {
		return sipCallId;
	}

	public void setSipCallId(String sipCallId) {
		this.sipCallId = sipCallId;
	}

	public boolean isBridged() {
		return isBridged;
	}

	public void setBridged(boolean isBridged) {
		this.isBridged = isBridged;
	}
}

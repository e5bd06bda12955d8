/*
 * Holds one skill queue's figures: skill id and name, request count, request time and a time
 * shift, each with a plain getter and setter. The class checks and derives nothing, so these
 * values mean only what its callers give them.
 */
package com.torbeto.mobile.ezuc.bean;

public class QueueStatus {

	private long skillId;
	private String skillName;
	private int requestSize;
	private long requestTime;
	private long timeShift;

	public long getSkillId() {
		return skillId;
	}

	public String getSkillName() {
		return skillName;
	}

	public int getRequestSize() {
		return requestSize;
	}

	public long getRequestTime() {
		return requestTime;
	}

	public void setSkillId(long skillId) {
		this.skillId = skillId;
	}

	public void setSkillName(String skillName) {
		this.skillName = skillName;
	}

	public void setRequestSize(int requestSize) {
		this.requestSize = requestSize;
	}

	public void setRequestTime(long requestTime) {
		this.requestTime = requestTime;
	}

	public long getTimeShift() {
		return timeShift;
	}

	public void setTimeShift(long timeShift) {
		this.timeShift = timeShift;
	}

}

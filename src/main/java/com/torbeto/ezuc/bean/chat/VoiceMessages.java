/*
 * Receives voice message data as a count plus four parallel comma-separated strings.
 * populateVoiceMessages turns them into VoiceMessage objects, where entry i of each string belongs
 * to message i.
 */
package com.torbeto.ezuc.bean.chat;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

public class VoiceMessages {
	int count;
	String ids;
	String callerIds;
	String originateTimes;
	String durations;

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String getIds() {
		return ids;
	}

	public void setIds(String ids) {
		this.ids = ids;
	}

	public String getCallerIds() {
		return callerIds;
	}

	public void setCallerIds(String callerIds) {
		this.callerIds = callerIds;
	}

	public String getOriginateTimes() {
		return originateTimes;
	}

	public void setOriginateTimes(String originateTimes) {
		this.originateTimes = originateTimes;
	}

	public String getDurations() {
		return durations;
	}

	public void setDurations(String durations) {
		this.durations = durations;
	}

	/**
	 * With count zero or below, no string is read and an empty list is returned. Otherwise each
	 * string must hold at least count entries, and times and durations must be decimal longs. For
	 * example, count 2, ids "a,b" and times "1000,2000" give two messages with Date(1000) and
	 * Date(2000). Entries beyond count are ignored.
	 */
	public List<VoiceMessage> populateVoiceMessages() {
		List<VoiceMessage> ret = new ArrayList<VoiceMessage>();
		if (count > 0) {
			String[] idArray = split(ids, ",");
			String[] callerIdArray = split(callerIds, ",");
			String[] timeArray = split(originateTimes, ",");
			String[] durationArray = split(durations, ",");
			for (int i = 0; i < count; i++) {
				String id = idArray[i];
				String callerId = callerIdArray[i];
				Date time = new Date(Long.parseLong(timeArray[i]));
				long duration = Long.parseLong(durationArray[i]);
				VoiceMessage vm = new VoiceMessage(id, callerId, time, duration);
				ret.add(vm);
			}
		}
		return ret;
	}

	/**
	 * StringTokenizer drops empty tokens, so "a,,b" yields two entries, which shifts later
	 * positions against the other lists. str must be non-null.
	 */
	private String[] split(String str, String splitter) {
		StringTokenizer st = new StringTokenizer(str, splitter);
		String[] ret = new String[st.countTokens()];
		int index = 0;
		while (st.hasMoreTokens()) {
			ret[index++] = st.nextToken();
		}
		return ret;
	}
}

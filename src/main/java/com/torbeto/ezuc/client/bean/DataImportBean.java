/*
 * Immutable pair of a chosen day count and the history's age in days, set only by the constructor;
 * the negative day values are flags rather than counts, so any arithmetic on days must test for
 * them first.
 */
package com.torbeto.ezuc.client.bean;

/**
 * One choice of how many days of chat history to import. days -1 means no import, -2 means the
 * user enters the number of days; totalDays is the age in days of the oldest history.
 */
public class DataImportBean {

	private long days;
	private long totalDays;

	public DataImportBean(long days, long totalDays) {
		this.days = days;
		this.totalDays = totalDays;
	}

	public long getDays() {
		return days;
	}

	public long getTotalDays() {
		return totalDays;
	}
}

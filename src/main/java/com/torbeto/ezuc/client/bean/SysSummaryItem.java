/*
 * Mutable summary record with an id, unique id, category, outcome, note and last-update time. Each
 * value is set on its own through a setter after no-argument construction.
 */
package com.torbeto.ezuc.client.bean;

public class SysSummaryItem {

	/**
	 * The numeric fields are boxed Longs, so each stays null until set instead of defaulting to
	 * zero. Callers that unbox them must check for null first.
	 */
	private Long id;
	private String uniqueId;
	private Long summaryCategory;
	private Long summaryOutcome;
	private String summaryNote;
	private Long summaryLastUpdateTime;

	public Long getId() {
		return id;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public Long getSummaryCategory() {
		return summaryCategory;
	}

	public Long getSummaryOutcome() {
		return summaryOutcome;
	}

	public String getSummaryNote() {
		return summaryNote;
	}

	public Long getSummaryLastUpdateTime() {
		return summaryLastUpdateTime;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	public void setSummaryCategory(Long summaryCategory) {
		this.summaryCategory = summaryCategory;
	}

	public void setSummaryOutcome(Long summaryOutcome) {
		this.summaryOutcome = summaryOutcome;
	}

	public void setSummaryNote(String summaryNote) {
		this.summaryNote = summaryNote;
	}

	public void setSummaryLastUpdateTime(Long summaryLastUpdateTime) {
		this.summaryLastUpdateTime = summaryLastUpdateTime;
	}

}

/*
 * Holds one row of the bulletin list, with getters and setters only and a toString that prints
 * every field.
 */
package com.torbeto.ezuc.bean.web;

/**
 * One bulletin in the list. Filled by Gson from bulletin.getPublishBulletinList, so the field names
 * are the JSON keys; start is the publish time in epoch milliseconds.
 */
public class LiteBulletinHeader {

	/**
	 * Boxed, so null when the JSON has no id, unlike start, read and mark, which fall back to 0
	 * and false.
	 */
	private Long id;
	private String typeName;
	private String subject;
	private String summary;
	/**
	 * Epoch milliseconds, so it can go straight into new Date(start); 0 means the key was missing.
	 */
	private long start;
	/**
	 * The setters let code flip read and mark locally; nothing in this class sends the change
	 * anywhere.
	 */
	private boolean read;
	private boolean mark;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public long getStart() {
		return start;
	}

	public void setStart(long start) {
		this.start = start;
	}

	public boolean isRead() {
		return read;
	}

	public void setRead(boolean read) {
		this.read = read;
	}

	public boolean isMark() {
		return mark;
	}

	public void setMark(boolean mark) {
		this.mark = mark;
	}

	@Override
	public String toString() {
		return "LiteBulletinHeader [id=" + id + ", typeName=" + typeName + ", subject=" + subject
				+ ", summary=" + summary + ", start=" + start + ", read=" + read + ", mark=" + mark + "]";
	}
}

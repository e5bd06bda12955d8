/*
 * Holds one bulletin's id, text content, a count, a subject photo string and its list of
 * attachments, all filled through setters and printed field by field by toString.
 */
package com.torbeto.ezuc.bean.web;

import java.util.ArrayList;

public class LiteBulletinDetail {
	private Long id;
	private String content;
	private int count;
	private String subjectPhoto;
	/**
	 * Stays null until setFiles is called, and the caller's list is stored as given, so later
	 * changes to that list show here too.
	 */
	private ArrayList<LiteBulletinAttachment> files;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public ArrayList<LiteBulletinAttachment> getFiles() {
		return files;
	}

	public void setFiles(ArrayList<LiteBulletinAttachment> files) {
		this.files = files;
	}

	public Long getId() {
		return id;
	}

	public int getCount() {
		return count;
	}

	public String getSubjectPhoto() {
		return subjectPhoto;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setSubjectPhoto(String subjectPhoto) {
		this.subjectPhoto = subjectPhoto;
	}

	@Override
	public String toString() {
		return "LiteBulletinDetail [id=" + id + ", content=" + content + ", count=" + count + ", subjectPhoto="
				+ subjectPhoto + ", files=" + files + "]";
	}
	
	
}

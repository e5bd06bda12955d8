/*
 * Holds one attachment's position, file name, URL and size with getters and setters. id has a
 * setter but no getter, so it is written here and never read back through this class.
 */
package com.torbeto.ezuc.bean.web;

/**
 * One attachment of a bulletin (LiteBulletinDetail.files). id is the bulletin id; the server JSON
 * has no id, so it is set only when read from the database.
 */
public class LiteBulletinAttachment {

	/**
	 * Primitive, so an attachment read from JSON, which carries no id, keeps 0 here.
	 */
	private long id;
	private int index;
	private String fileName;
	private String url;
	private long size;

	public void setId(long id) {
		this.id = id;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}
}

/*
 * Holds a site's id and name; both can be set here, but this class has no getter for either.
 */
package com.torbeto.mobile.ezuc.bean;

/**
 * A site (id and name) read from a JSON array by CommonUtil.
 */
public class SiteInfo {

	private long id;
	private String name;

	public void setId(long id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}
}

/*
 * An immutable pair of a display name and an extension, set once in the constructor and read by
 * TransferItemRenderer.
 */
package com.torbeto.ezuc.client.main;

/**
 * A transfer target offered in a list: a display name and the extension to transfer to.
 */
public class TransferItemBean {

	private String name;
	private String ext;

	public TransferItemBean(String name, String ext) {
		this.name = name;
		this.ext = ext;
	}

	public String getName() {
		return name;
	}

	public String getExt() {
		return ext;
	}
}

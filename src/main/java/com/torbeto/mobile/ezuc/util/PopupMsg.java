/*
 * Immutable pair of a popup's title and body text, both set once by the constructor and only read
 * afterwards.
 */
package com.torbeto.mobile.ezuc.util;

/**
 * Title and text of a chat popup notice.
 */
public class PopupMsg {

	private final String title;
	private final String content;

	public PopupMsg(String title, String content) {
		this.title = title;
		this.content = content;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}
}

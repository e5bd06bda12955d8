/*
 * Holds an encoding's value and its display label, both set once in the constructor; neither is
 * checked, so either may be null.
 */
package com.torbeto.ezuc.client.chat.roomimpl;

/**
 * A text encoding for faxing a text file: value is what the server is sent, label is shown.
 */
public class EncodingType {

	private String value;
	private String label;

	public EncodingType(String value, String label) {
		this.value = value;
		this.label = label;
	}

	public String getValue() {
		return value;
	}

	public String getLabel() {
		return label;
	}
}

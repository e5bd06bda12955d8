/*
 * Enum of the media an agent can log in with, each holding its server code. getValue turns server
 * text back into a constant.
 */
package com.torbeto.mobile.ezuc.bean;

/**
 * Media an agent logs in with. The code is the server's text, and equals the constant name, which
 * is also what toString gives when a set of them is joined for the server.
 */
public enum MediaType {
	PHONE("PHONE"), CHAT("CHAT");

	private String code;

	private MediaType(String code) {
		this.code = code;
	}

	/**
	 * Exact, case-sensitive match on the code; a null or unknown code yields null, not an
	 * exception.
	 */
	public static MediaType getValue(String code) {
		for (MediaType mediaType : MediaType.values()) {
			// equals is called on the constant's code and never on the argument, which lets a null
			// argument fall through to the null result.
			if (mediaType.code.equals(code)) {
				return mediaType;
			}
		}
		return null;
	}
}

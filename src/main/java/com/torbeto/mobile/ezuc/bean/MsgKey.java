/*
 * Pairs a media type number with a message id; the constructor sets both and nothing changes them
 * afterwards.
 */
package com.torbeto.mobile.ezuc.bean;

/**
 * A message of one media type, by its id.
 */
public class MsgKey {

	private int type;
	private long id;

	public MsgKey(int type, long id) {
		this.type = type;
		this.id = id;
	}
}

/*
 * Holds a chat event id and its play status as boxed values. Both are null until set, so code that
 * unboxes them must check for null first.
 */
package com.torbeto.mobile.ezuc.bean;

/**
 * Local read state of a chat event: id is the chat event id, playStatus 1 means read.
 */
public class MsgState {

	private Long id;
	private Integer playStatus;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Integer getPlayStatus() {
		return playStatus;
	}

	public void setPlayStatus(Integer playStatus) {
		this.playStatus = playStatus;
	}
}

/*
 * Carries the list of LiteContact participants. The list is stored by reference and stays null
 * until it is set.
 */
package com.torbeto.ezuc.client.bean;

import com.torbeto.ezuc.bean.LiteContact;

import java.util.List;

public class SelectContactResult {

	public List<LiteContact> getParticipants() {
		return participants;
	}

	public void setParticipants(List<LiteContact> participants) {
		this.participants = participants;
	}

	private List<LiteContact> participants;

}

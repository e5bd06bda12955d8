/*
 * Enumerates voice chat states, from NONE through dialing and TALKING to CLOSED.
 */
package com.torbeto.ezuc.client.addressbook;

public enum VoiceChatMode {
	NONE, IDLE, INCOMING_CALL, OUTGOING_CALL, DIALING, TALKING, CLOSING, CLOSED
}

/*
 * Adds one method, updateRoom, to the IChatroom contract.
 */
package com.torbeto.ezuc.client.chat;

public interface IMultiUserChatroom extends IChatroom {

	void updateRoom();

}

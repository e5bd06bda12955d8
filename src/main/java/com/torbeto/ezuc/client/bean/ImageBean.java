/*
 * Pairs an AWT Image with a ChatRoomMember and stores both exactly as given, with no null checks.
 * Either field can be replaced independently through its own setter after construction.
 */
package com.torbeto.ezuc.client.bean;

import com.torbeto.ezuc.client.chat.ChatRoomMember;

import java.awt.Image;

public class ImageBean {

	private Image image;
	private ChatRoomMember chatRoomMember;

	public ImageBean(Image image, ChatRoomMember chatRoomMember) {
		super();
		this.image = image;
		this.chatRoomMember = chatRoomMember;
	}

	public Image getImage() {
		return image;
	}

	public ChatRoomMember getChatRoomMember() {
		return chatRoomMember;
	}

	public void setImage(Image image) {
		this.image = image;
	}

	public void setChatRoomMember(ChatRoomMember chatRoomMember) {
		this.chatRoomMember = chatRoomMember;
	}

}

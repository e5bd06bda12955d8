/*
 * Contract for a chat room view, built on IView's lifecycle. Implementations expose the room's id
 * and type and take pushed updates carried in Intents: message status, content and upload
 * progress. They also react to per-message commands addressed by message id. The interface holds
 * shared layout sizes, borders, colors, the markers that begin sticker and emoticon tokens in
 * message text, and conference icons. These are implicitly public static final and are created
 * once when the interface is initialized.
 */
package com.torbeto.ezuc.client.chat;

import com.torbeto.ezuc.client.util.simulate.Intent;

import java.awt.Color;
import java.awt.Dimension;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.border.Border;

public interface IChatroom extends IView {

	int PARTICIPANT_ITEM_WIDTH = 48;
	int PARTICIPANT_ITEM_HEIGHT = 70;

	int GAP_STICKER_PANEL = 5;
	int GAP_EMOTICON_PANEL = 5;
	int GAP_SYMBOL_PANEL = 5;
	
	int SIZE_STICKER_BUTTON = 60;
	int SIZE_EMOTICON_BUTTON = 40;
	
	int WIDTH_SYMBOL_BUTTON = 80;
	int HEIGHT_SYMBOL_BUTTON = 25;
	
	int HEIGHT_IDIOM_BUTTON = 25;

	int SERVER_RESPONSE_TIME = 10000;

	Border BORDER_SYMBOL_BUTTON = BorderFactory.createEmptyBorder(2, 2, 2, 2);
	Border BORDER_IDIOM_PANEL = BorderFactory.createEmptyBorder(5, 5, 5, 5);
	Border BORDER_INCOMING_CALL = BorderFactory.createEmptyBorder(10, 10, 10, 10);
	Border BORDER_BTN_MESSAGE = BorderFactory.createEmptyBorder(4, 12, 4, 12);
	Border BORDER_TXT_MESSAGE = BorderFactory.createEmptyBorder(4, 8, 4, 8);
	Border BORDER_PANEL_CALL = BorderFactory.createEmptyBorder(35, 15, 35, 15);

	Dimension SIZE_SEPARATOR = new Dimension(2, 25);

	Color FOREGROUND_SEPARATOR = new Color(0x303030);
	Color BACKGROUND_SEPARATOR = new Color(0x202020);

	String STICKERPREFIX = "sticker";

	/**
	 * These literals open bracketed tokens inside message text; for example, a sticker token
	 * starts with "[sticker:".
	 */
	String STICKER_PREFIX_FULL = "[sticker:";
	String EMOTICON_PREFIX_FULL = "[emoticon_";
	String EMOTICON_PREFIX_V2_FULL = "[emo";
	/**
	 * The character class excludes '(', '[', '|', ']' and ')', so group 1 is the text between one
	 * pair of brackets that contains none of them. For example, "[emo12]" yields "emo12", while
	 * "[a(b]" does not match.
	 */
	Pattern PATTERN_EMOTICON = Pattern.compile("\\[([^(\\[|\\])]*)\\]");

	/**
	 * Each icon is loaded by the class loader from a path relative to the classpath root.
	 */
	ImageIcon ICON_LAYOUT_NOMEMBER = new ImageIcon(IChatroom.class.getClassLoader().getResource("images/layout/memberoff.png"));
	ImageIcon ICON_LAYOUT_MEMBER = new ImageIcon(IChatroom.class.getClassLoader().getResource("images/layout/memberon.png"));
	ImageIcon ICON_ADD_MEMBER = new ImageIcon(IChatroom.class.getClassLoader().getResource("images/conference/addMember.png"));
	ImageIcon ICON_REMOVE_MEMBER = new ImageIcon(IChatroom.class.getClassLoader().getResource("images/conference/removeMember.png"));
	ImageIcon ICON_MUTE = new ImageIcon(IChatroom.class.getClassLoader().getResource("images/conference/mute.png"));
	ImageIcon ICON_MUTE_ALL = new ImageIcon(IChatroom.class.getClassLoader().getResource("images/conference/muteAll.png"));
	ImageIcon ICON_UNMUTE_ALL = new ImageIcon(IChatroom.class.getClassLoader().getResource("images/conference/muteAll_on.png"));
	ImageIcon ICON_LOCK = new ImageIcon(IChatroom.class.getClassLoader().getResource("images/conference/lock.png"));
	ImageIcon ICON_UNLOCK = new ImageIcon(IChatroom.class.getClassLoader().getResource("images/conference/lock_on.png"));
	ImageIcon ICON_END = new ImageIcon(IChatroom.class.getClassLoader().getResource("images/conference/end.png"));
	ImageIcon ICON_EXIT = new ImageIcon(IChatroom.class.getClassLoader().getResource("images/conference/exit.png"));
	ImageIcon ICON_VOICE_ON = new ImageIcon(IChatroom.class.getClassLoader().getResource("images/conference/voice_on.png"));
	ImageIcon ICON_VOICE_OFF = new ImageIcon(IChatroom.class.getClassLoader().getResource("images/conference/voice_off.png"));

	String getChatroomID();

	ChatroomType getChatroomType();

	void onPhoneStatusChanged();

	/**
	 * Intent is the carrier for incoming updates here, as in the next two methods.
	 */
	void updateMessageStatus(Intent intent);

	void updateMessageContent(Intent intent);

	void updateFileUploadProgress(Intent intent);

	void updateFavoriteAction(boolean favorite);

	void updateNotificationAction(boolean notification);

	void updateMyChatRoomAction(boolean myChatRoom);

	void loadNewMessage(boolean create);

	void execute(String command);

	void setTimestamp(long timestamp);

	long getTimestamp();

	void playMessage(String id);

	void recallMessage(String id);

	void deleteMessage(String id);
	
	void readedByMessage(String id);
	
	void updateActionMap();

	/* all data check */

	void checkAllDate();

	void checkAllPhoneData();
}

/*
 * Renders one row of a Swing list for several kinds of value: chat room records, contacts,
 * external contacts, conference rooms and group names given as plain strings. Each call starts
 * from the default label rendering, so selection colours and font come from
 * DefaultListCellRenderer. It then replaces the text and icon with a name and picture looked up
 * through the contact, channel, meetme and chat room helpers, using the shared client context. A
 * failure during lookup is logged and the partly updated label is still returned, so one bad row
 * does not stop the list from painting.
 */
package com.torbeto.ezuc.client.main;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.LiteMyContact;
import com.torbeto.ezuc.bean.web.LiteConferenceRoom;
import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.ChatRoomUtil;
import com.torbeto.ezuc.client.util.GraphicUtil;
import com.torbeto.ezuc.client.util.Utils;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.bean.ChatRoomInfo;
import com.torbeto.mobile.ezuc.bean.MessageChannel;
import com.torbeto.mobile.ezuc.db.UCDBChatRoom;
import com.torbeto.mobile.ezuc.db.UCDBGroup;
import com.torbeto.mobile.ezuc.db.UCDBMessageChannel;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.manager.MeetmeManager;
import com.torbeto.mobile.ezuc.manager.MessageChannelManager;
import com.torbeto.mobile.ezuc.manager.OutboundPrefixManager;

import java.awt.Component;
import java.awt.Image;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JList;

class ChatroomCellRenderer extends DefaultListCellRenderer {
	/**
	 * Edge length in pixels passed to the per-contact image lookups; the constructor overwrites
	 * the 48 default. Group rows still build their combined picture at a fixed 48 by 48.
	 */
	int photoSize = 48;
	public ChatroomCellRenderer(int photoSize) {
	    this.photoSize = photoSize;
	}

	public Component getListCellRendererComponent(
			JList list,
			Object value,
			int index,
			boolean isSelected,
			boolean cellHasFocus)
	{
		//----- Default rendering.
		super.getListCellRendererComponent(list, value, index, isSelected,
				cellHasFocus);

		// Everything after the default rendering sits in one try, so a lookup error leaves the
		// text set by the superclass in place instead of escaping from painting.
		try {
			Context ctx = UCChatClient.context;
			if(value instanceof ChatRoomInfo) {
				// The numeric type selects how the id is resolved: 0 as a contact, 7 as a message
				// channel, 2 as a static meetme room and 1 as a chat room with participants; any
				// other type keeps the default rendering.
				int chatType = ((ChatRoomInfo)value).getType();
				String chatId = ((ChatRoomInfo)value).getChatRoomId();
				if(chatType == 0) {
					LiteContact contact = ContactManager.getContact(ctx, chatId);
					Image contactImage = ContactManager.getContactImage(contact, photoSize, false, true);
					String contactName = ContactManager.getContactFullName(ctx, contact, chatId);
					setText(contactName);
					setIcon(new ImageIcon(contactImage));
				} else if (chatType == 7) {
                    MessageChannel channel = UCDBMessageChannel.getMessageChannelByJid(ctx, chatId);
                    Image contactImage = MessageChannelManager.getMessageChannelImage(channel, photoSize, false, true);
                    String contactName = MessageChannelManager.getFullName(ctx, channel, chatId);
                    setText(contactName);
                    setIcon(new ImageIcon(contactImage));
                } else if(chatType == 2) {
					LiteConferenceRoom confRoom = MeetmeManager.getStaticMeetme(ctx, chatId);
					String confRoomTitle = ChatRoomUtil.getConfRoomTitle(ctx, (ChatRoomInfo)value, confRoom, false, true);
					String roomNo = "";
					if (confRoom != null) {
						// Appends the outbound meetme prefix and room number, e.g. prefix 8 and
						// room 300 turn the title Sales into Sales (8300); with no room found only
						// the title shows.
						roomNo = " (" + OutboundPrefixManager.getMeetmePrefix(ctx) + confRoom.getRoomNo() + ")";
					}
					setText(confRoomTitle + roomNo);

					List<String> participants = UCDBChatRoom.findChatRoomParticipants(ctx, chatId);
					// The in-use icon needs a non-empty participant list, a resolved room and a
					// nonzero conference count for that room and chat; if any one is missing the
					// idle icon is shown.
					if (participants != null && participants.size() != 0 && confRoom != null && Utils.getConferenceRoomCount(ctx, confRoom.getRoomId(), chatId) != 0) {
						setIcon(UIConstants.ICON_CONFERENCEROOM_USING_48);
					} else {
						setIcon(UIConstants.ICON_CONFERENCEROOM_IDLE_48);
					}
				} else if(chatType == 1) {
					List<String> participants = UCDBChatRoom.findChatRoomParticipants(ctx, chatId);
					LiteConferenceRoom confRoom = MeetmeManager.getMeetme(ctx, chatId);
					String chatRoomTitle = ChatRoomUtil.getChatRoomTitleForList(ctx, (ChatRoomInfo)value, participants, new HashMap<>());
					String roomNo = "";
					if (confRoom != null) {
						roomNo = " (" + OutboundPrefixManager.getMeetmePrefix(ctx) + confRoom.getRoomNo() + ")";
					}
					setText(chatRoomTitle + roomNo);

					// A composite picture is built only when participants exist; a null or empty
					// list falls back to the idle conference icon.
					if(participants != null && participants.size() > 0) {
						setIcon(new ImageIcon(GraphicUtil.getChatRoomImage48(ctx, participants, null, true)));
					} else {
    					setIcon(UIConstants.ICON_CONFERENCEROOM_IDLE_48);
	    			}
		    	}
			} else if(value instanceof LiteContact) {
				LiteContact contact = (LiteContact)value;
				Image contactImage = ContactManager.getContactImage(contact, photoSize, false, true);
				setText(ContactManager.getContactFullName(contact));
				setIcon(new ImageIcon(contactImage));
			} else if(value instanceof LiteMyContact) {
				LiteMyContact ec = (LiteMyContact)value;
				// Used as the label only when the contact has no name, e.g. id 42 shows as
				// 42@externalcontact.
				String contactJID = ec.getId() + "@externalcontact";
				String contactName = ec.getName();
				Image contactImage = ContactManager.getExternalContactImage(ec, photoSize, false, true);
				setIcon(new ImageIcon(contactImage));
				setText(contactName == null ? contactJID : contactName);
			} else if(value instanceof LiteConferenceRoom) {
                LiteConferenceRoom confRoom = (LiteConferenceRoom)value;
		        setIcon(UIConstants.ICON_CONFERENCEROOM_USING_48);
                setText(ChatRoomUtil.getConfRoomTitle(ctx, null, confRoom, true, true));
		    } else if (value instanceof String) {
		    	String groupName = (String)value;
				// A plain string is taken as a group name, and its members are resolved one by one
				// to contacts and photos.
				List<String> participants = UCDBGroup.findGroupParticipants(UCChatClient.context, groupName);
				List<Image> participantImages = new ArrayList<>();
				int participantCount = participants.size();
				for(int i = 0; i < participantCount; i ++) {
					LiteContact participantContact = ContactManager.getContact(UCChatClient.context, participants.get(i));
					Image participantImage = ContactManager.getContactImage(participantContact, photoSize, true, false);
					// Members without a photo get the generic person image appended at the end,
					// while real photos are inserted at the front, so photos come first: members A
					// (photo), B (none), C (photo) yield C, A, placeholder.
					if(participantImage == null) {
						participantImages.add(UIConstants.ICON_PERSON48.getImage());
					} else {
						participantImages.add(0, participantImage);
					}
				}

				Image compoundedImage = GraphicUtil.getCompoundRoundedCornerImage(participantImages, 48, 48, true, true);
				// One image is added per member, so this equals the member count shown in the
				// localized label.
				int count = participantImages == null ? 0 : participantImages.size();
				setIcon(new ImageIcon(compoundedImage));
				setText(groupName + " (" + String.format(I18NUtil.getString("conference_member_count"), count) + ")");
			} else {
				// Unrecognised value types are shown with a leading !! so they stand out in the
				// list.
				setText("!!" + value.toString());
			}
			// The padding is applied only when nothing above threw.
			setBorder(BorderFactory.createEmptyBorder(3,5,3,5));
		} catch (Throwable t) {
		    // Throwable is caught so that errors from the database and image helpers, runtime ones
		    // included, are logged rather than thrown out of the list's paint path.
		    Log.e(SelectChatroomDialog.class.getSimpleName(), t.getLocalizedMessage(), t);
		}
		return this;
	}
}

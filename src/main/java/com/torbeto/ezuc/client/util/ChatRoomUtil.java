/*
 * Builds the display titles of chat rooms for each kind of peer: mobile contact, personal contact,
 * message channel, employee, location phone, conference room and group chat. Each method returns
 * the live entity's name when one is given. When it is null, it falls back to a deleted-contact
 * record, the room subject or the JID name, suffixed with the localized not-exist or room-deleted
 * text. Conference titles can add the dialing prefix with the room number and a lock mark, and
 * unnamed group chats are titled by their sorted participant names.
 */
package com.torbeto.ezuc.client.util;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.LiteMyContact;
import com.torbeto.ezuc.bean.web.LiteConferenceRoom;
import com.torbeto.ezuc.client.annotation.MigratedFromMobileApp;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.sorter.NameListGenericSorter;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.mobile.ezuc.bean.ChatRoomInfo;
import com.torbeto.mobile.ezuc.bean.DeletedContact;
import com.torbeto.mobile.ezuc.bean.MessageChannel;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.manager.DeletedContactManager;
import com.torbeto.mobile.ezuc.manager.OutboundPrefixManager;
import com.torbeto.mobile.ezuc.util.JidUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

@MigratedFromMobileApp
public class ChatRoomUtil {

	public static String getMobileContactRoomTitle(Context ctx, ChatRoomInfo chatRoom, String name) {
		// A non-null name wins and is trimmed; otherwise a non-blank room subject is trimmed and
		// tagged, e.g. subject ' Team ' gives 'Team (' + not-exist text + ')'.
		if (name == null) {
			if (chatRoom != null && !TextUtils.isBlank(chatRoom.getSubject())) {
				return chatRoom.getSubject().trim() + " (" + I18NUtil.getString("common_msg_not_exist") + ")";
			} else {
				return "(" + I18NUtil.getString("common_msg_not_exist") + ")";
			}
		} else {
			return name.trim();
		}
	}

	public static String getMyContactRoomTitle(Context ctx, ChatRoomInfo chatRoom, LiteMyContact contact) {
		if (contact == null) {
			if (chatRoom != null && !TextUtils.isBlank(chatRoom.getSubject())) {
				return chatRoom.getSubject().trim() + " (" + I18NUtil.getString("common_msg_not_exist") + ")";
			} else {
				return "(" + I18NUtil.getString("common_msg_not_exist") + ")";
			}
		} else {
			// Unlike the mobile variant, the contact name is returned untrimmed.
			return contact.getName();
		}
	}

	public static String getMessageChannelRoomTitle(Context ctx, ChatRoomInfo chatRoom, MessageChannel channel, String jid) {
		if (channel == null) {
			// A missing channel is first looked up among deleted contacts by JID, so a deleted
			// peer's short name outranks the room subject; a null short name leaves only the tag.
			DeletedContact delContact = DeletedContactManager.getDeletedContact(ctx, jid);
			if (delContact != null) {
				String contactName = DeletedContactManager.getContactShortName(ctx, delContact);
				return (contactName != null ? contactName : "") + " (" + I18NUtil.getString("common_msg_not_exist") + ")";
			} else {
				if (chatRoom != null && !TextUtils.isBlank(chatRoom.getSubject())) {
					return chatRoom.getSubject().trim() + " (" + I18NUtil.getString("common_msg_not_exist") + ")";
				} else {
					// As a last resort the name is derived from the JID through JidUtil.
					return JidUtil.getJidName(jid) + " (" + I18NUtil.getString("common_msg_not_exist") + ")";
				}
			}
		} else {
			return channel.getName();
		}
	}

	public static String getEmpRoomTitle(Context ctx, ChatRoomInfo chatRoom, LiteContact contact, String jid) {
		if (contact == null) {
			DeletedContact delContact = DeletedContactManager.getDeletedContact(ctx, jid);
			if (delContact != null) {
				// Employees use the deleted record's full name rather than the short name used for
				// channels.
				String contactName = DeletedContactManager.getContactFullName(delContact);
				return (contactName != null ? contactName : "") + " (" + I18NUtil.getString("common_msg_not_exist") + ")";
			} else {
				if (chatRoom != null && !TextUtils.isBlank(chatRoom.getSubject())) {
					return chatRoom.getSubject().trim() + " (" + I18NUtil.getString("common_msg_not_exist") + ")";
				} else {
					return JidUtil.getJidName(jid) + " (" + I18NUtil.getString("common_msg_not_exist") + ")";
				}
			}
		} else {
			return ContactManager.getContactFullName(contact);
		}
	}

	public static String getLocationRoomTitle(Context ctx, ChatRoomInfo chatRoom, LiteContact contact, String jid) {
		if (contact == null) {
			DeletedContact delContact = DeletedContactManager.getDeletedContact(ctx, jid);
			if (delContact != null) {
				String contactName = delContact.getOtherName();
				// A deleted location without a usable other-name falls back to the generic
				// public-phone label.
				if (StringUtils.isBlank(contactName)) {
					contactName = I18NUtil.getString("abook_label_public_phone");
				}
				return contactName + " (" + I18NUtil.getString("common_msg_not_exist") + ")";
			} else {
				if (chatRoom != null && !TextUtils.isEmpty(chatRoom.getSubject())) {
					return chatRoom.getSubject().trim() + " (" + I18NUtil.getString("common_msg_not_exist") + ")";
				} else {
					String contactName = I18NUtil.getString("abook_label_public_phone");
					return contactName + " (" + I18NUtil.getString("common_msg_not_exist") + ")";
				}
			}
		} else {
			return contact.getDispName();
		}
	}

	private static String genConfRoomTitle(Context context, LiteConferenceRoom room, boolean hasRoomNo, boolean hasLock) {
		// A null, blank or placeholder-key name yields the generic conference label, and the
		// room-number and lock flags are then ignored.
		if (room == null || room.getName() == null || "".equals(room.getName().trim())
				|| "i18n.multi.conference".equals(room.getName().trim())) {
			return I18NUtil.getString("conference_label");
		} else {
			String v = room.getName();
			if (hasRoomNo) {
				// Example: name 'Sales', prefix '8', room number 100, locked, with both flags true
				// gives 'Sales (8100) (' + locked text + ')'; the name itself is not trimmed.
				String roomNo = OutboundPrefixManager.getMeetmePrefix(context) + room.getRoomNo();
				v = v + " (" + roomNo + ")";
			}
			if (hasLock && room.isLocked()) {
				v = v + " (" + I18NUtil.getString("conference_locked_s") + ")";
			}
			return v;
		}
	}

	public static String genConfRoomTitleSimple(Context context, LiteConferenceRoom room) {
		if (room == null || room.getName() == null || "".equals(room.getName().trim())
				|| "i18n.multi.conference".equals(room.getName().trim())) {
			return I18NUtil.getString("conference_label");
		} else {
			return room.getName();
		}
	}

	public static String getConfRoomTitle(Context ctx, ChatRoomInfo chatRoom, LiteConferenceRoom room) {
		// The default title shows both the room number and the lock state.
		return getConfRoomTitle(ctx, chatRoom, room, true, true);
	}

	public static String getConfRoomTitle(Context ctx, ChatRoomInfo chatRoom, LiteConferenceRoom room, boolean hasRoomNo, boolean hasLock) {
		if (room != null) {
			return genConfRoomTitle(ctx, room, hasRoomNo, hasLock);
		} else {
			// With no room object the room is treated as deleted; the chat subject is kept only if
			// ChatRoomManager.nameExist accepts it.
			if (chatRoom != null && ChatRoomManager.nameExist(chatRoom)) {
				return chatRoom.getSubject() + " (" + I18NUtil.getString("conference_notice_room_deleted") + ")";
			} else {
				return I18NUtil.getString("conference_label") + " (" + I18NUtil.getString("conference_notice_room_deleted") + ")";
			}
		}
	}

	public static String getChatRoomTitle(Context ctx, ChatRoomInfo chatRoom) {
		if (chatRoom == null) {
			return I18NUtil.getString("chatroom_label") + " (" + I18NUtil.getString("conference_notice_room_deleted") + ")";
		}
		// An exact match on this subject key marks a three-way call room and maps to its localized
		// label instead of the raw key.
		if ("i18n.three.way.calling".equals(chatRoom.getSubject())) {
			return I18NUtil.getString("call_type_three_way_calling");
		}

		if (ChatRoomManager.nameExist(chatRoom)) {
			return chatRoom.getSubject();
		} else {
			return I18NUtil.getString("chatroom_label");
		}
	}

	public static String getChatRoomTitleForList(Context ctx, ChatRoomInfo chatRoom, List<String> participants,
			Map<String, LiteContact> contactsMap) {
		if (chatRoom == null) {
			return I18NUtil.getString("chatroom_label") + " (" + I18NUtil.getString("conference_notice_room_deleted") + ")";
		}
		if ("i18n.three.way.calling".equals(chatRoom.getSubject())) {
			return I18NUtil.getString("call_type_three_way_calling");
		}

		if (ChatRoomManager.nameExist(chatRoom)) {
			return chatRoom.getSubject();
		}

		List<String> nameList = new ArrayList<String>();
		// A null participant list skips the loop, and JIDs that don't resolve to a contact are
		// dropped, so an unnamed room with no resolvable members gets an empty title.
		for (int k = 0; participants != null && k < participants.size(); k++) {
			String jid = participants.get(k);
			final LiteContact xcontact = ContactManager.getContact(ctx, contactsMap, jid);
			if (xcontact != null) {
				nameList.add(ContactManager.getContactShortName(ctx, xcontact));
			}
		}
		// Names are sorted before joining so the title doesn't depend on participant order.
		Collections.sort(nameList, new NameListGenericSorter());

		final String comma = I18NUtil.getString("comma");
		final StringBuffer titleStr = new StringBuffer();
		for (int jj = 0; jj < nameList.size(); jj++) {
			final String name = nameList.get(jj);
			// The localized comma goes only between names, e.g. two names give first + comma +
			// second with no trailing separator.
			if (jj != 0) {
				titleStr.append(comma);
			}
			titleStr.append(name);
		}
		return titleStr.toString();
	}
}

/*
 * Renders chat-room participants in a JList as an icon plus the member's title. The member's JID
 * picks one of four image sources: an employee contact photo, a fixed public-phone icon, an
 * external contact photo looked up by id, or a generic person icon. Every source then goes through
 * mix, which composes a 48 by 48 presence photo and highlights admins. The renderer reuses itself
 * as the cell component for every row.
 */
package com.torbeto.ezuc.client.component;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.LiteMyContact;
import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.chat.ChatRoomItem;
import com.torbeto.ezuc.client.chat.ChatRoomMember;
import com.torbeto.ezuc.client.util.GraphicUtil;
import com.torbeto.mobile.ezuc.db.UCDBExternalContact;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.util.JidUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Image;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.ImageIcon;
import javax.swing.JList;

public class MeetmeItemCellRenderer extends DefaultListCellRenderer {
	/**
	 * Requested size for employee contact photos, taken from the constructor.
	 */
	int photoSize = 48;

	public MeetmeItemCellRenderer(int size) {
		this.photoSize = size;
	}

	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
			boolean cellHasFocus) {
		// The superclass call applies the list's selection and focus colours before the icon and
		// text are replaced below.
		super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

		if (value != null) {
			ChatRoomItem m = (ChatRoomItem) value;
			// Any non-null value must be a ChatRoomMember, or the cast throws ClassCastException.
			ChatRoomMember crm = (ChatRoomMember) m;

			String contactName = crm.getTitle();

			Image image = null;
			// The JID checks run in order: employee, then location, then external contact; a JID
			// that matches none gets the generic person image.
			if (JidUtil.isEmployeeJid(crm.getJid())) {
				image = getEmpParticipantImage(crm);

			} else if (JidUtil.isLocationJid(crm.getJid())) {
				image = getLocationParticipantImage(crm);
			} else if (JidUtil.isMyContactJid(crm.getJid())) {
				image = getMyContactParticipantImage(crm);
			} else {
				image = getNomanParticipantImage(crm);
			}

			// A null composed image falls back to the 32-pixel person icon, so no row is left
			// without an icon.
			setIcon((image == null) ? UIConstants.ICON_PERSON32 : new ImageIcon(image));
			setText(contactName);

		}
		// The padding is set even for null values, so empty rows keep the same spacing.
		setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 5));
		return this;
	}

	private Image getEmpParticipantImage(ChatRoomMember crm) {
		LiteContact contact = ContactManager.getContact(UCChatClient.context, crm.getJid());
		Image participantImage = ContactManager.getContactImage(contact, photoSize, false, true);

		return mix(crm, participantImage);
	}

	private Image getLocationParticipantImage(ChatRoomMember crm) {
		Image participantImage = UIConstants.ICON_PHONE_PUBLIC_PHONE32.getImage();

		return mix(crm, participantImage);
	}

	private Image getMyContactParticipantImage(ChatRoomMember crm) {
		// The external contact's numeric id is pulled from the JID and used to fetch the contact
		// record from the local database.
		long myContactId = JidUtil.trimExternalContactId(crm.getJid());
		LiteMyContact myContact = UCDBExternalContact.getExternalContactById(UCChatClient.context, myContactId);
		Image participantImage = ContactManager.getExternalContactImage(myContact, 48, false, true);

		return mix(crm, participantImage);
	}

	private Image getNomanParticipantImage(ChatRoomMember crm) {
		Image participantImage = UIConstants.ICON_PERSON48.getImage();
		return mix(crm, participantImage);

	}

	/**
	 * Admins get a yellow and orange presence decoration and other members get none; both branches
	 * produce a 48 by 48 image.
	 */
	private Image mix(ChatRoomMember crm, Image participantImage) {
		Image muteImage = null;
		if (crm.isAdmin())
			return GraphicUtil.getPresencedPersonalPhoto(48, 48, participantImage, null, true, Color.YELLOW,
					Color.ORANGE, muteImage);
		else
			return GraphicUtil.getPresencedPersonalPhoto(48, 48, participantImage, null, true, null, null, muteImage);

	}

}

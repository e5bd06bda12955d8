/*
 * Builds a popup title and content for a stored message that is found by its packet id. The title
 * comes from the category of the target jid, tested through the JidUtil predicates in a fixed
 * order and filled from the matching manager or database lookup. The content is the short display
 * text from MsgUtil; in chat and conference rooms the sender's name is put in front. Null is
 * returned when the message, or a needed contact, customer or external contact record, is missing.
 */
package com.torbeto.mobile.ezuc.util;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.LiteCustomer;
import com.torbeto.ezuc.bean.LiteMyContact;
import com.torbeto.ezuc.bean.web.LiteConferenceRoom;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.ChatRoomUtil;
import com.torbeto.ezuc.client.util.LastMsg;
import com.torbeto.ezuc.client.util.MsgUtil;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.bean.ChatRoomInfo;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.bean.MessageChannel;
import com.torbeto.mobile.ezuc.db.UCDBChatRoom;
import com.torbeto.mobile.ezuc.db.UCDBExternalContact;
import com.torbeto.mobile.ezuc.db.UCDBMessage;
import com.torbeto.mobile.ezuc.db.UCDBMessageChannel;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.manager.CustomerManager;
import com.torbeto.mobile.ezuc.manager.MeetmeManager;
import com.torbeto.mobile.ezuc.manager.MessageChannelManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * utility to out put popup message obj
 */
public class PopupMsgUtil {
	/**
	 * convert data to PopupMsg
	 * @param ctx
	 * @param targetJid
	 * @param packetId
	 * @return
	 */
	public static PopupMsg convertPopupMsg(Context ctx, String targetJid, String packetId) {
		Message msg = UCDBMessage.findMsgByPacketId(ctx, packetId);
		if (msg == null) {
			Log.w(PopupMsgUtil.class.getSimpleName(), "msg is null targetJid: " + targetJid + ", packetId:" + packetId);
			return null;
		}
		
		// Fuzzy display applies only to the placeholder external-call jid, and only when the
		// preference is on. The flag is passed to MsgUtil.
		boolean isFuzzy = JidUtil.isFakeExternalCallJid(targetJid) 
				&& PreferencesUtil.isFuzzyOutboundNumber(ctx);
		
		boolean isConfRoom = false;
		boolean isChatRoom = false;

		String title = "";
		// isEmployeeJid is true for anything the other predicates reject, so testing it first
		// leaves the later branches only the jids it excludes. Location jids are excluded from it
		// and are therefore added here explicitly.
		if (JidUtil.isEmployeeJid(targetJid)
				|| JidUtil.isLocationJid(targetJid)) {
			LiteContact contact = ContactManager.getContact(ctx, targetJid);
			if (contact == null) {
				return null;
			}
			title = ContactManager.getContactFullName(contact);
		} else if (JidUtil.isCustomerJid(targetJid)) {
			// The customer is looked up by the part of the jid before '@'.
			LiteCustomer customer = CustomerManager.getCustomerInfo(ctx, JidUtil.convertKey(targetJid));
			if (customer == null) {
				return null;
			}
			title = customer.getNickname();
		} else if (JidUtil.isMyContactJid(targetJid)) {
			// A local part that is not numeric gives -1, which is passed to the lookup as is.
			long myContactId = JidUtil.trimExternalContactId(targetJid);
			LiteMyContact myContact = UCDBExternalContact.getExternalContactById(ctx, myContactId);
			if (myContact == null) {
				return null;
			}
			title = myContact.getName();
			
		} else if (JidUtil.isAPIUserJid(targetJid)) {
			MessageChannel msgChannel = UCDBMessageChannel.getMessageChannelByJid(ctx, targetJid);
			title = MessageChannelManager.getFullName(ctx, msgChannel, targetJid);
		} else if (JidUtil.isChatJid(targetJid)) {
			isChatRoom = true;
			
			ChatRoomInfo chatRoomInfo = ChatRoomManager.getChatRoom(ctx, targetJid);
			// The participant list is passed to the title builder for the chat room.
			List<String> participants = UCDBChatRoom.findChatRoomParticipants(ctx, chatRoomInfo.getChatRoomId());
			title = ChatRoomUtil.getChatRoomTitleForList(ctx, chatRoomInfo, participants, null);
		} else if (JidUtil.isConfJid(targetJid)) {
			isConfRoom = true;

			ChatRoomInfo chatRoomInfo = ChatRoomManager.getChatRoom(ctx, targetJid);
			LiteConferenceRoom r = MeetmeManager.getStaticMeetme(ctx, chatRoomInfo.getChatRoomId());
			title = ChatRoomUtil.getConfRoomTitle(ctx, chatRoomInfo, r);
		} else if (JidUtil.isBcAnnouncerJid(targetJid)) {
			title = I18NUtil.getAppName();
		} else if (JidUtil.isPhoneNumberJid(targetJid)) {
			title = JidUtil.trimPhoneNumber(targetJid);
		} else if (JidUtil.isPhoneNumberJid2(targetJid)) {
			// The raw jid stays the title unless it splits into a site id and a number. For
			// example, "2_@@_0912" becomes getPhoneNumDisp(ctx, "2", "0912").
			title = targetJid;
			String[] keys = targetJid.split("_@@_");
			if (keys.length == 2) {
				String siteId = keys[0];
				String phoneNum = keys[1];
				title = PhoneNoUtil.getPhoneNumDisp(ctx, siteId, phoneNum);
			}
		} else if (JidUtil.isFakeExternalCallJid(targetJid)) {
			title = I18NUtil.getString("phone_history_label_external");
		} else if (JidUtil.isFakeFaxDocJid(targetJid)) {
			title = I18NUtil.getString("fax_doc_label_external");
		} else {
			// Reached by jids that isEmployeeJid excludes but no branch above handles, such as
			// strings without '@', ring-group jids and "__NUMBER__@@..." jids. For these the raw
			// jid becomes the title.
			title = targetJid;
			if (targetJid.contains("_@@_")) {
				String[] titles = targetJid.split("_@@_");
				title = PhoneNoUtil.getPhoneNumDisp(ctx, titles[0], titles[1]);
			}
		}
		
		// The same map is passed to MsgUtil and to getContactShortName.
		Map<String, LiteContact> userCacheMap = new HashMap<>();

		LastMsg lastMsgObj = MsgUtil.getLastMsgUtil(ctx, msg, userCacheMap, isConfRoom, isFuzzy);

		String content = lastMsgObj.getDispContentShort();

		// Prefix the sender name in chat and conference rooms
		if (lastMsgObj.isShowMsgSenderName()
				&& (isChatRoom || isConfRoom)) {
			String ownerName = ContactManager.getContactShortName(ctx, userCacheMap, msg.getFromJid());
			if (StringUtils.isNotBlank(ownerName)) {
				content = ownerName + ": " + content;
			}
		}
		
		return new PopupMsg(title, content);
	}
}

package com.torbeto.ezuc.client.util;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.LiteCustomer;
import com.torbeto.ezuc.bean.LiteMyContact;
import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.chat.roomimpl.MsgPhoneFormatter;
import com.torbeto.ezuc.client.component.UCUploadFileChooser;
import com.torbeto.ezuc.client.emoticons.EmoticonUtils;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.mobile.ezuc.bean.ChatRoomInfo;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.bean.MessageChannel;
import com.torbeto.mobile.ezuc.db.UCDBExternalContact;
import com.torbeto.mobile.ezuc.db.UCDBMessageChannel;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.manager.CustomerManager;
import com.torbeto.mobile.ezuc.manager.MessageChannelManager;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.FileUtil;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.PhoneNoUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MsgUtil {
	/**
	 * Returns 0 for a null message. When the content parses as JSON, its "duration" value times
	 * 1000 replaces the stored duration, so {"duration":12} gives 12000, and a JSON object without
	 * that key gives 0. Content that is not valid JSON keeps getDuration().
	 */
	public static long getMsgDuration(Message message){
		if(message == null) {
			return 0;
		}
		// msg info
		long msgDuration = message.getDuration();
		// content json
		if (message.getContent() != null) {
			JSONObject voiceMailJSON = null;
			try {
				voiceMailJSON = new JSONObject(message.getContent());
				msgDuration = voiceMailJSON.optLong("duration", 0) * 1000;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return msgDuration;
	}
	
	/**
	 * Counts the ids in the comma-separated reader list that differ from the logged-in user's id.
	 * Blank and non-numeric entries are skipped, and a repeated id counts each time: for "5,,7,5"
	 * with user 5, only "7" counts, giving 1. The message must not be null, because its reader
	 * list is read without a check.
	 */
	public static int getReadCount(Message message){
		int readCount = 0;
		Long userEmpId = PreferencesUtil.getUserId(UCChatClient.context);
		if (message.getReaderList() != null) {
			String[] readerIdStrList = message.getReaderList().split(",");
			for (int i = 0; readerIdStrList!=null && i < readerIdStrList.length; i++) {
				if (TextUtils.isBlank(readerIdStrList[i])){
					continue;
				}
				try {
					long readerEmpId = Long.parseLong(readerIdStrList[i]);
					if (readerEmpId != userEmpId) {
						readCount++;
					}
				} catch (Throwable t) {
				}
			}
		}
		return readCount;
	}
	
	/**
	 * Returns true for the fixed set of codes that getLastMsgUtil renders through
	 * MessageContentUtil.convertMessage. That test runs before the call-record branches (221, 222,
	 * 223, 225), so adding one of those codes here would change how they display.
	 */
	public static boolean isSystemMsg(int msgType){
		// special message type (room name changed etc)
		if(msgType==201 || msgType==311 || msgType==312 || msgType==313|| msgType==314 
				|| msgType==315|| msgType==316|| msgType==317|| msgType==318
				|| msgType==213|| msgType==210|| msgType==211|| msgType==212 || msgType==214 || msgType==215 || msgType==216
				|| msgType==231 || msgType==232 || msgType==233 || msgType==234
				|| msgType==200
				|| msgType==251 || msgType==252 || msgType==253 || msgType==254 || msgType==255
				|| msgType==256 || msgType==257 || msgType==258 || msgType==259
				|| msgType==261 || msgType==262 || msgType==263
				|| msgType==264 || msgType==265 || msgType==266
				|| msgType == 267 || msgType == 268 || msgType == 269){
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns null for a null message, otherwise the time, owner name, summary text and extra info
	 * of a quoted message. Type 20 gets the literal time "NA". The summary starts from
	 * getLastMsgUtil, called with a fresh cache, no conference room and no encryption.
	 */
	public static QuoteItem getQuoteItem(Context ctx, Message quoteMsg){
		if(quoteMsg==null) return null;
		
		String timeStr="NA";
		if(quoteMsg.getMsgType() != 20){
			timeStr = DateTimeUtil.getTimeStr(quoteMsg.getServerTime(), false);
		}
		
		Map<String, LiteContact> contactsMap = new HashMap<String, LiteContact>(); 	
		// The same map goes to the owner-name lookup below, so both lookups share one cache for
		// this call.
		LastMsg msgInfo = getLastMsgUtil(ctx, quoteMsg, contactsMap, false, false);
		String ownerName = "";
		// An API user jid is named by its message channel's room title, and any other jid by the
		// contact's full name.
		if(JidUtil.isAPIUserJid(quoteMsg.getFromJid())) {
			MessageChannel channel = UCDBMessageChannel.getMessageChannelByJid(ctx, quoteMsg.getFromJid());
			ChatRoomInfo roomInfo = ChatRoomManager.getChatRoom(ctx, quoteMsg.getFromJid());
			ownerName = ChatRoomUtil.getMessageChannelRoomTitle(ctx, roomInfo, channel, quoteMsg.getFromJid());
		} else {
			ownerName = ContactManager.getContactFullName(ctx, contactsMap, quoteMsg.getFromJid());
		}
		
		QuoteItem item = new QuoteItem();
		item.setTime(timeStr);
		item.setOwnerName(ownerName);
		
		StringBuilder builder = new StringBuilder();
		int msgType = quoteMsg.getMsgType();
		if(msgType==1 || msgType==6) {
			builder.append(msgInfo.getDispContent());
			builder.append(" ");
			builder.append(CommonUtil.getDurationMilliSeconds(quoteMsg.getDuration()));
		} else if(msgType==8) {
			builder.append("["+I18NUtil.getString("chat_msg_type_location")+"] ");
			String title = quoteMsg.getTitle();
			if(StringUtils.isNotBlank(title)){
				builder.append(title);
				builder.append(" ");
			}
			builder.append(quoteMsg.getContent());
		} else if(msgType == 5) {
			builder.append(msgInfo.getDispContent());
		} else if(msgType == 4) {
			builder.append(msgInfo.getDispContent());
			long videoDuration = quoteMsg.getDuration();
			builder.append(" ");
			builder.append(CommonUtil.getDurationMilliSeconds(videoDuration));
		} else if(msgType == 11) {
			builder.append(msgInfo.getDispContent());
			long fileSize = quoteMsg.getFileSizeToCal();
			builder.append(" ");
			builder.append(FileUtil.getFileSizeText(fileSize));
		} else if(msgType == 2) {
			String fileExt = quoteMsg.getFileExtension();
			if(UCUploadFileChooser.IMAGE_TYPES.contains(fileExt)) {
				builder.append(msgInfo.getDispContent());
			} else if(UCUploadFileChooser.VIDEO_TYPES.contains(fileExt)) {
				builder.append(msgInfo.getDispContent());
				long videoDuration = quoteMsg.getDuration();
				builder.append(" ");
				builder.append(CommonUtil.getDurationMilliSeconds(videoDuration));
			} else if(UCUploadFileChooser.DOCUMENT_TYPES.contains(fileExt) || UCUploadFileChooser.AUDIO_TYPES.contains(fileExt)) {
				builder.append(msgInfo.getDispContent());
				long fileSize = quoteMsg.getFileSizeToCal();
				builder.append(" ");
				builder.append(FileUtil.getFileSizeText(fileSize));
			}
		} else {
			builder.append(msgInfo.getDispContent());
		}
		
		item.setMsgContent(builder.toString());
		item.setExtraInfo(quoteMsg.getExtraMsgInfo());
		
		return item;
	}
	
	/**
	 * Returns a LastMsg holding the summary text and whether the sender name should be shown, or
	 * null for a null message. Specific type codes are tested first, then the system set, then the
	 * call-record codes, and only then the content type. A message matched by its code therefore
	 * never reaches the file or text branches, which are the only ones that set showMsgSenderName
	 * to true.
	 */
	public static LastMsg getLastMsgUtil(Context ctx, Message msg,
			Map<String, LiteContact> contactCache, boolean isConfRoom, boolean encrypted) {
		if(msg == null) return null;
		
		int msgType = msg.getMsgType();
		Message.ContentType contentType = msg.getContentType();
		String content = "";
		boolean showMsgSenderName = false;
		
		if (msgType == 20) {
			content = "["+I18NUtil.getString("chat_msg_type_fax_none")+"] ";
			
		} else if (msgType == 21) {
			content = "["+I18NUtil.getString("chat_msg_type_fax_in")+"] " + msg.getContent();

		} else if (msgType == 22) {
			// The status field must hold an integer, because a non-numeric value throws
			// NumberFormatException out of this method.
			String status = FaxUtil.getFaxOutMsg(Integer.parseInt(msg.getStatus()));
			content = "["+I18NUtil.getString("chat_msg_type_fax_out")+"] "+msg.getContent()+" "+status;
			
		} else if(msgType == 13 || msgType == 1006){
			// The JSON "duration" is used as it is, without getMsgDuration's factor of 1000. If
			// the content is not JSON or lacks the key, the message's own duration stays.
			long duration = msg.getDuration();
			try{
				JSONObject obj = new JSONObject(msg.getContent());
				duration = obj.getLong("duration");
			}catch(Exception e){
			}
			content = "["+I18NUtil.getString("chat_msg_type_recording")+"] "+CommonUtil.getDurationMilliSeconds(duration);
			
		} else if(msgType == 12 || msgType == 1005){
			content = "["+I18NUtil.getString("chat_msg_type_voicemail")+"]";
			
		} else if(isSystemMsg(msgType)){
			content = MessageContentUtil.convertMessage(ctx, msg, contactCache, isConfRoom);
			
		} else if(msgType == 221){
			content = MsgPhoneFormatter.convertOutboundTalkingContent(ctx, msg.getContent(), I18NUtil.getString("call_status_dialout"), " ", encrypted);
			
		} else if(msgType == 223){
			content = MsgPhoneFormatter.convertInboundTalkingContent(ctx, msg.getContent(), I18NUtil.getString("call_status_dialin"), " ");
			
		} else if(msgType == 225){
			content = MsgPhoneFormatter.convertInboundMissCallContent(ctx, msg.getContent(), " ");
			
		} else if(msgType == 222){
			content = MsgPhoneFormatter.convertOutboundMissCallContent(ctx, msg.getContent(), " ", encrypted);
		
		} else if(contentType == Message.ContentType.FILE){
			showMsgSenderName = true;
			// Types 4 and 5 are labelled directly. Other files are classified by MIME type, and
			// when none is stored the type is guessed from the display file name.
			if (msg.getMsgType() == 4) {
				content = "["+I18NUtil.getString("chat_msg_type_video")+"]";
				
			} else if (msg.getMsgType() == 5) {
				content = "["+I18NUtil.getString("chat_msg_type_image")+"]";
				
			} else {
				String mimeType = msg.getMimeType();
				if (mimeType == null) {
					mimeType = FileUtil.getFileMimeType(msg.getFileNameForDisp());
				}
				// image/tiff is tested before the general image/ prefix because it also starts
				// with image/. Swapping the order would give TIFF files the image label instead of
				// the fax label.
				if (mimeType != null && mimeType.startsWith("image/tiff")) {
					content = "["+I18NUtil.getString("chat_msg_type_fax")+"]";
					
				} else if (mimeType != null && mimeType.startsWith("image/")) {
					content = "["+I18NUtil.getString("chat_msg_type_image")+"]";
					
				} else if (mimeType != null && mimeType.startsWith("video/")) {
					content = "["+I18NUtil.getString("chat_msg_type_video")+"]";
					
				} else {
					content = "["+ I18NUtil.getString("chat_msg_type_file") +"] " + msg.getFileNameForDisp();
				}
			}
			
			if (StringUtils.isNotBlank(msg.getExtraMsgInfo())) {
				content = content + " " + msg.getExtraMsgInfo();
			}
		} else {
			showMsgSenderName = true;
			if(msgType==1 || msgType==6) {
				content = "["+ I18NUtil.getString("chat_msg_type_audio") +"]";
			} else if(msgType==8) {
				content = "["+I18NUtil.getString("chat_msg_type_location")+"] ";
				
				if(TextUtils.isNotBlank(msg.getTitle())) {
					content = content + msg.getTitle();
				} else {
					content = content + msg.getContent();
				}
			} else if(msgType==9) {
				content = "["+I18NUtil.getString("chat_msg_type_punchcard")+"] ";
				if(!TextUtils.isEmpty(msg.getContent())) content = content + msg.getContent();
			} else {
				// Any other type shows its raw content, unless that content is a sticker code,
				// which becomes the sticker label.
				content = msg.getContent();
				
				if(EmoticonUtils.isStickerContent(content)) {
				    content = "["+ I18NUtil.getString("chat_msg_type_sticker") +"]";
				}
			}
		}
		
		LastMsg result = new LastMsg();
		result.setContent(content);
		result.setShowMsgSenderName(showMsgSenderName);
		
		return result;
	}
	
	/**
	 * Returns null for a null jid, for an unmatched format, or when a lookup finds nothing. The
	 * first format test that matches decides the result, and both phone-number forms get a
	 * trailing space.
	 */
	public static String getFromName(Context ctx, String fromJid, Map<String, LiteContact> contactCache) {
		String dispName = null;
		if(fromJid==null) return dispName;
		
		if (JidUtil.isPhoneNumberOld(fromJid)) {
			// old-format phone number jid
			dispName = JidUtil.trimPhoneNumberOld(fromJid) + " ";

		} else if (JidUtil.isPhoneNumberJid(fromJid)) {
			dispName = JidUtil.trimPhoneNumber(fromJid) + " ";

		} else if (JidUtil.isPhoneNumberJid2(fromJid)) {
			dispName = fromJid;
			// This form is "siteId_@@_number". If the split does not give exactly two parts, the
			// raw jid is returned.
			String[] keys  = fromJid.split("_@@_");
			if(keys!=null && keys.length==2) {
				String siteId = keys[0];
				String phoneNum = keys[1];
				dispName = PhoneNoUtil.getPhoneNumDisp(ctx, siteId, phoneNum);
			}
		} else if (JidUtil.isCustomerJid(fromJid)) {
			LiteCustomer customer = CustomerManager.getCustomerInfo(ctx, JidUtil.convertKey(fromJid));
			if (customer != null) {
				dispName = customer.getNickname();
			}
		} else if (JidUtil.isMyContactJid(fromJid)) {
			long myContactId = JidUtil.trimExternalContactId(fromJid);
			LiteMyContact myContact = UCDBExternalContact.getExternalContactById(ctx, myContactId);
			if (myContact != null) {
				dispName = myContact.getName();
			}
		} else if (JidUtil.isAPIUserJid(fromJid)) {
			MessageChannel channel = UCDBMessageChannel.getMessageChannelByJid(ctx, fromJid);
			dispName = MessageChannelManager.getFullName(ctx, channel, fromJid);
		} else if(JidUtil.isEmployeeJid(fromJid)) {
			dispName = ContactManager.getContactShortName(ctx, contactCache, fromJid);
		} else if(JidUtil.isLocationJid(fromJid)) {
			LiteContact contact = ContactManager.getContact(ctx, contactCache, fromJid);
			dispName = ContactManager.getContactFullName(ctx, contact, fromJid);
		}
		return dispName;
	}
}

/*
 * Fills the chat page's template elements for a voice recording received from another person, and
 * only runs on the JavaFX application thread. It first lets the shared base set the message's ids,
 * time, photo and sender name. It then gives the info, icon and duration elements ids suffixed
 * with the message's packet id. The icon becomes a click target with the command
 * downloadPersonalRecord and carries the ids of the other two elements. The duration element gets
 * a localized label followed by the formatted duration.
 */
package com.torbeto.ezuc.client.chat.dom;

import com.torbeto.ezuc.client.chat.DomService;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.MsgUtil;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.util.CommonUtil;

import javafx.application.Platform;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class OtherPersonalRecordRenderer extends OtherRendererBase
{
	public static void render(DomService domService, Node textNode, Message msg, String otherJid, String otherName) throws UCThreadException
	{
		// Every DOM change here must run on the JavaFX application thread; any other caller gets
		// UCThreadException before anything is touched.
		if (! Platform.isFxApplicationThread())
			throw new UCThreadException();
		
		String packetId = msg.getPacketId();
        
        Element textElement = (Element)textNode;
		fillOtherCommonData(domService, textElement, otherJid, otherName, msg);
        
        // info element
        String personalRecordInfoStorageId = "otherMessageInfo_" + packetId;
        // The element is found by its plain template id and then renamed with the packet id as a
        // suffix, so each message's element has its own id; for example, packet p1 gives
        // otherMessageInfo_p1.
        Element elem_personalRecordInfo = domService.getElementById("otherMessageInfo");
        elem_personalRecordInfo.setAttribute("id", personalRecordInfoStorageId);
        elem_personalRecordInfo.setAttribute("packetId", packetId);
        elem_personalRecordInfo.setAttribute("messageId", String.valueOf(msg.getId()));
        
        // icon element
        String audioInfoIconId = "otherMessageIcon_" + packetId;
        String audioInfoDurationId = "otherPersonalRecordDuration_" + packetId;
        Element elem_personalRecordIcon = domService.getElementById("otherMessageIcon");
        elem_personalRecordIcon.setAttribute("id", audioInfoIconId);
        elem_personalRecordIcon.setAttribute("packetId", packetId);
        // The icon stores the new ids of the info element and, below, of itself and the duration
        // element as attributes, which links the icon to its sibling elements.
        elem_personalRecordIcon.setAttribute("fileInfoStorageId", personalRecordInfoStorageId);
        
        elem_personalRecordIcon.setAttribute("audioInfoIconId", audioInfoIconId);
        elem_personalRecordIcon.setAttribute("audioInfoDurationId", audioInfoDurationId);
        elem_personalRecordIcon.setAttribute("isFromMe", "false");
        
        elem_personalRecordIcon.setAttribute("command", "downloadPersonalRecord");
        domService.addEventListener(elem_personalRecordIcon, "click");
        
        Element elem_personalRecordDuration = domService.getElementById("otherPersonalRecordDuration");
        elem_personalRecordDuration.setAttribute("id", audioInfoDurationId);
        // The text is the localized recording label, one space, and the message duration as
        // formatted by CommonUtil.getDurationMilliSeconds.
        elem_personalRecordDuration.appendChild(domService.createTextNode(I18NUtil.getString("chat_msg_type_recording") + " " + CommonUtil.getDurationMilliSeconds(MsgUtil.getMsgDuration(msg))));
	}
}

/*
 * Renders a phone call that another person took part in, and only runs on the JavaFX application
 * thread. The message content is split into lines. The second line is the phone number, written
 * through ChatTextWriter with the search key and target packet id. The last line is shown
 * unchanged as the duration. After the shared base fills the sender data, the entry is tagged with
 * phoneRelated set to "ot". Its info, icon, text and duration elements get ids suffixed with the
 * packet id, and the icon is a click target with the command redialOthers.
 */
package com.torbeto.ezuc.client.chat.dom;

import com.torbeto.ezuc.client.chat.DomService;
import com.torbeto.ezuc.client.text.ChatTextWriter;
import com.torbeto.mobile.ezuc.bean.Message;

import javafx.application.Platform;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class OtherPhoneTalkingRenderer extends OtherRendererBase
{
	public static void render(DomService domService, Node textNode, Message msg, String otherJid, String otherName, String searchKey, String targetPacketId) throws UCThreadException
	{
	
		if (! Platform.isFxApplicationThread())
			throw new UCThreadException();
		
		String packetId = msg.getPacketId();
		
		String text = msg.getContent();
		// Content must be non-null and have at least two lines, or terms[1] throws. For example,
		// "k\n555\nX" gives the number 555 and the duration X. With only two lines, the duration
		// is the number itself. String.split drops trailing empty lines.
		String[] terms = text.split("\\n");
		String phoneKey = terms[0];
		String phoneNum = terms[1];
		String duration = terms[terms.length - 1];
        
        Element textElement = (Element)textNode;
		fillOtherCommonData(domService, textElement, otherJid, otherName, msg);
		
		textElement.setAttribute("phoneRelated", "ot");
		
		String phoneTalkingInfoStorageId = "otherMessageInfo_" + packetId;
        Element elem_audioInfo = domService.getElementById("otherMessageInfo");
        elem_audioInfo.setAttribute("id", phoneTalkingInfoStorageId);
        elem_audioInfo.setAttribute("packetId", packetId);
        elem_audioInfo.setAttribute("messageId", String.valueOf(msg.getId()));
		
		String phoneTalkingIconStorageId = "otherMessageIcon_" + packetId;
        Element elem_audioIcon = domService.getElementById("otherMessageIcon");
        elem_audioIcon.setAttribute("id", phoneTalkingIconStorageId);
        elem_audioIcon.setAttribute("packetId", packetId);
        // The icon keeps the info element's new id, linking the two elements of this message.
        elem_audioIcon.setAttribute("fileInfoStorageId", phoneTalkingInfoStorageId);
        elem_audioIcon.setAttribute("command", "redialOthers");
        domService.addEventListener(elem_audioIcon, "click");
		
		Element elem_otherPhoneTalkingText = domService.getElementById("otherPhoneTalkingText");
        elem_otherPhoneTalkingText.setAttribute("id", "otherPhoneTalkingText_" + packetId);
		ChatTextWriter.writeTextMatchSearchKey(domService, elem_otherPhoneTalkingText, phoneNum, searchKey, packetId, targetPacketId);
		
		Element elem_otherPhoneTalkingDuration = domService.getElementById("otherPhoneTalkingDuration");
        elem_otherPhoneTalkingDuration.setAttribute("id", "otherPhoneTalkingDuration_" + packetId);
        // The duration line is appended exactly as sent, with no parsing or formatting.
        elem_otherPhoneTalkingDuration.appendChild(domService.createTextNode(duration));
	}
}

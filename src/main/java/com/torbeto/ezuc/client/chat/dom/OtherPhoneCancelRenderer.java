/*
 * Renders a cancelled phone call entry from another person, and only runs on the JavaFX
 * application thread. The message content is split into lines. The second line is the phone
 * number, which is written through ChatTextWriter with the search key and target packet id. The
 * last line is the cancel reason, shown as a plain text node. After the shared base fills the
 * sender data, the entry is tagged with phoneRelated set to "oc". Its info, icon, text and reason
 * elements get ids suffixed with the packet id, and the icon is a click target with the command
 * redialOthers.
 */
package com.torbeto.ezuc.client.chat.dom;

import com.torbeto.ezuc.client.chat.DomService;
import com.torbeto.ezuc.client.text.ChatTextWriter;
import com.torbeto.mobile.ezuc.bean.Message;

import javafx.application.Platform;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class OtherPhoneCancelRenderer extends OtherRendererBase
{
	public static void render(DomService domService, Node textNode, Message msg, String otherJid, String otherName, String searchKey, String targetPacketId) throws UCThreadException
	{
	
		if (! Platform.isFxApplicationThread())
			throw new UCThreadException();
		
		String packetId = msg.getPacketId();
		
		String text = msg.getContent();
		// Content must be non-null and have at least two lines, or terms[1] throws. For example,
		// "k\n555\nbusy" gives the number 555 and the reason busy. With exactly two lines, the
		// last line is the number, so the reason repeats it. String.split drops trailing empty
		// lines.
		String[] terms = text.split("\\n");
		String phoneKey = terms[0];
		String phoneNum = terms[1];
		String reason = terms[terms.length - 1];
        
        Element textElement = (Element)textNode;
		fillOtherCommonData(domService, textElement, otherJid, otherName, msg);
		
		textElement.setAttribute("phoneRelated", "oc");
		
		String phoneCancelInfoStorageId = "otherMessageInfo_" + packetId;
        Element elem_audioInfo = domService.getElementById("otherMessageInfo");
        elem_audioInfo.setAttribute("id", phoneCancelInfoStorageId);
        elem_audioInfo.setAttribute("packetId", packetId);
        elem_audioInfo.setAttribute("messageId", String.valueOf(msg.getId()));
		
		String phoneCancelIconStorageId = "otherMessageIcon_" + packetId;
        Element elem_audioIcon = domService.getElementById("otherMessageIcon");
        elem_audioIcon.setAttribute("id", phoneCancelIconStorageId);
        elem_audioIcon.setAttribute("packetId", packetId);
        // The icon keeps the info element's new id, linking the two elements of this message.
        elem_audioIcon.setAttribute("fileInfoStorageId", phoneCancelInfoStorageId);
        elem_audioIcon.setAttribute("command", "redialOthers");
        domService.addEventListener(elem_audioIcon, "click");
		
		Element elem_otherPhoneCancelText = domService.getElementById("otherPhoneCancelText");
        elem_otherPhoneCancelText.setAttribute("id", "otherPhoneCancelText_" + packetId);
		// The number is written through ChatTextWriter instead of a plain text node so that the
		// search key and target packet id take part in how it is written.
		ChatTextWriter.writeTextMatchSearchKey(domService, elem_otherPhoneCancelText, phoneNum, searchKey, packetId, targetPacketId);
		
		Element elem_myPhoneCancelReason = domService.getElementById("otherPhoneCancelReason");
        elem_myPhoneCancelReason.setAttribute("id", "otherPhoneCancelReason_" + packetId);
        elem_myPhoneCancelReason.appendChild(domService.createTextNode(reason));
	}
}

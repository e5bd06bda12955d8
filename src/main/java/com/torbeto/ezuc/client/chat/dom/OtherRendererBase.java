/*
 * Holds the setup shared by the renderers of other people's messages: ids on the message element,
 * the sender photo, an optional time, and the sender name. Each renderer calls fillOtherCommonData
 * before filling its own type-specific elements. The method picks a photo URI by testing what kind
 * of JID the sender has, and falls back to the no-name photo. Each template element it touches is
 * renamed with the packet id as a suffix.
 */
package com.torbeto.ezuc.client.chat.dom;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.chat.DomService;
import com.torbeto.ezuc.client.chat.MessageResource;
import com.torbeto.ezuc.client.util.DateTimeUtil;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.bean.MessageChannel;
import com.torbeto.mobile.ezuc.db.UCDBMessageChannel;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.manager.CustomerManager;
import com.torbeto.mobile.ezuc.manager.MessageChannelManager;
import com.torbeto.mobile.ezuc.util.JidUtil;

import javafx.application.Platform;

import org.w3c.dom.Element;

public class OtherRendererBase
{
	public static void fillOtherCommonData(DomService domService, Element messageElement, String otherJid, String otherName, Message msg) throws UCThreadException
	{
		if (! Platform.isFxApplicationThread())
			throw new UCThreadException();
		
        String packetId = msg.getPacketId();
        
        messageElement.setAttribute("id", "msg_" + packetId);
        messageElement.setAttribute("packetId", packetId);
        messageElement.setAttribute("messageId", String.valueOf(msg.getId()));
		// The mineFlag attribute is always set to "0" by this method.
		messageElement.setAttribute("mineFlag", String.valueOf(0));

        String otherPhotoURI = null;
		boolean isFixed = false;

        // The JID kind is tested in this order and the first match wins. An API user JID with no
        // stored channel leaves the URI null, so it falls through to the fallback below.
        if (JidUtil.isAPIUserJid(otherJid))
        {
            MessageChannel channel = UCDBMessageChannel.getMessageChannelByJid(UCChatClient.context, otherJid);
            if (channel != null)
            {
                otherPhotoURI = MessageChannelManager.getChannelPhotoURI(channel.getId());
            }
        }
        else if (JidUtil.isMyContactJid(otherJid))
        {
            // For external contacts, the numeric contact id is extracted from the JID, and that id
            // is used for the lookup instead of the JID.
            long contactId = JidUtil.trimExternalContactId(otherJid);
            otherPhotoURI = ContactManager.getExternalContactPhotoURI(contactId);
        }
        else if (JidUtil.isEmployeeJid(otherJid))
        {
            otherPhotoURI = ContactManager.getContactPhotoURI(otherJid);
        }
        else if (JidUtil.isCustomerJid(otherJid))
        {
            otherPhotoURI = CustomerManager.getContactPhotoURI(otherJid);
        }
        else if (JidUtil.isLocationJid(otherJid))
        {
            otherPhotoURI = MessageResource.publicPhonePhotoURI;
            isFixed = true;
        }

        // A JID of no listed kind, or a lookup that returned null, gets the no-name photo, which
        // is a fixed resource like the location photo.
        if (otherPhotoURI == null)
        {
            otherPhotoURI = MessageResource.noNamePhotoURI;
            isFixed = true;
        }

		// Photos that were looked up get the current time as a query string; for example, x.png
		// becomes x.png?123. This makes each render's URL distinct, so a changed photo is not
		// served from cache. Fixed resources keep their plain URI.
		if (! isFixed)
		{
			otherPhotoURI = otherPhotoURI + "?" + System.currentTimeMillis();
		}

        Element elem_otherMessageTime = domService.getElementById("otherMessageTime");
        // The time element is optional and is skipped if absent, while the photo and name elements
        // below are used without a null check and must exist.
        if (elem_otherMessageTime != null)
	    {
		    elem_otherMessageTime.setAttribute("id", "elem_otherMessageTime_" + packetId);
		    String serverTime = DateTimeUtil.getTimeStr(msg.getServerTime(), 2);
		    elem_otherMessageTime.appendChild(domService.createTextNode(serverTime));
	    }
	    
        Element elem_otherPhoto = domService.getElementById("otherPhoto");
        elem_otherPhoto.setAttribute("id", "otherPhoto_" + packetId);
        elem_otherPhoto.setAttribute("packetId", packetId);
        elem_otherPhoto.setAttribute("src", otherPhotoURI);
        // The photo element's new id is registered against otherJid in the DomService.
        domService.registerPhotoKey("otherPhoto_" + packetId, otherJid);
        elem_otherPhoto.setAttribute("command", "attachName");
        elem_otherPhoto.setAttribute("style", "cursor:pointer;");
        domService.addEventListener(elem_otherPhoto, "click");
	
        Element elem_otherName = domService.getElementById("otherName");
        elem_otherName.setAttribute("id", "otherName_" + packetId);
       
        String otherMessage = otherName;
		// The name is added as a text node, so it appears as literal text rather than being parsed
		// as markup.
		elem_otherName.appendChild(domService.createTextNode(otherMessage));
	}
}

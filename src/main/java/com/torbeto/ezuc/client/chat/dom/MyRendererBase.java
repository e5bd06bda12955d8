/*
 * Holds the DOM filling shared by the renderers for messages sent by the local user.
 * fillMyCommonData tags the message element and fills the template's photo, send time, read status
 * and send status, giving each a packet-specific id. Renderers call it before filling their
 * type-specific parts. appendFileUploadProgressBar builds, or shows again, one upload progress box
 * per packet under a given parent. It reuses the "myMessageInfo_" id scheme, so the cancel button
 * can reach the message's info element.
 */
package com.torbeto.ezuc.client.chat.dom;

import com.torbeto.ezuc.client.chat.DomService;
import com.torbeto.ezuc.client.chat.MessageResource;
import com.torbeto.ezuc.client.chat.MessageStatus;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.DateTimeUtil;
import com.torbeto.ezuc.client.util.MsgUtil;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.manager.ContactManager;

import org.w3c.dom.Element;

public class MyRendererBase {
    /**
     * The photo element must exist in the template and is not null-checked; the time, read-status
     * and send-status elements are optional and skipped when absent.
     */
    public static void fillMyCommonData(final DomService domService, final Element messageElement, final String myJID, final String myName, final Message msg, final MessageStatus msgStatus, final boolean isMultiRoom) throws UCThreadException {
        final String packetId = msg.getPacketId();
        messageElement.setAttribute("id", "msg_" + packetId);
        messageElement.setAttribute("packetId", packetId);
        messageElement.setAttribute("messageId", String.valueOf(msg.getId()));
        // A mineFlag of 1 marks the element as the user's own message.
        messageElement.setAttribute("mineFlag", String.valueOf(1));

        // fill my photo
        String myPhotoURI = ContactManager.getContactPhotoURI(myJID);
        if (myPhotoURI == null) {
            // No my photo cache.
            myPhotoURI = MessageResource.noNamePhotoURI;
        } else {
            // A query string with the current time makes the URI differ on every render, which
            // keeps a web view from reusing an older cached copy of the photo.
            myPhotoURI += "?" + System.currentTimeMillis();
        }
        final Element elem_myPhoto = domService.getElementById("myPhoto");
        elem_myPhoto.setAttribute("id", "myPhoto_" + packetId);
        elem_myPhoto.setAttribute("packetId", packetId);
        elem_myPhoto.setAttribute("src", myPhotoURI);
        // Registers the new photo id with the user's JID, tying this photo element to that
        // contact.
        domService.registerPhotoKey("myPhoto_" + packetId, myJID);

        // fill my send time
        final Element elem_myMessageTime = domService.getElementById("myMessageTime");
        if (elem_myMessageTime != null) {
            elem_myMessageTime.setAttribute("id", "elem_myMessageTime_" + packetId);
            String serverTime = DateTimeUtil.getTimeStr(msg.getServerTime(), 2);
            elem_myMessageTime.appendChild(domService.createTextNode(serverTime));
        }

        // fill my read status
        final Element elem_myMessageReadStatus = domService.getElementById("myMessageReadStatus");
        if (elem_myMessageReadStatus != null) {
            elem_myMessageReadStatus.setAttribute("id", "myMessageReadStatus_" + packetId);
            // A count of zero leaves the read-status area empty and not clickable; any other count
            // makes it a button that opens the read/unread list.
            int readCount = MsgUtil.getReadCount(msg);
            // If readCount == 0, show nothing in read status area.
            if (readCount == 0) {
                // nothing to do
            } else {
                // The two branches differ only in the text: group rooms format the count into the
                // localized string, for example 3 gives that string with 3 in place, while
                // one-to-one rooms show plain "read" text.
                if (isMultiRoom) {
                    // Multiple chat room: read text with count
                    elem_myMessageReadStatus.appendChild(domService.createTextNode(String.format(I18NUtil.getString("chat_title_msg_read_with_count"), readCount)));
                    elem_myMessageReadStatus.setAttribute("packetId", packetId);
                    elem_myMessageReadStatus.setAttribute("command", "showReadUnreadList");
                    elem_myMessageReadStatus.setAttribute("class", "functionButton");
                    domService.addEventListener(elem_myMessageReadStatus, "click");
                } else {
                    // 1-to-1 chat room: read text without count
                    elem_myMessageReadStatus.appendChild(domService.createTextNode(I18NUtil.getString("chat_title_msg_read")));
                    elem_myMessageReadStatus.setAttribute("packetId", packetId);
                    elem_myMessageReadStatus.setAttribute("command", "showReadUnreadList");
                    elem_myMessageReadStatus.setAttribute("class", "functionButton");
                    domService.addEventListener(elem_myMessageReadStatus, "click");
                }
            }
        }

        // fill my message send status
        final Element elem_myMessageStatus = domService.getElementById("myMessageStatus");
        if (elem_myMessageStatus != null) {
            elem_myMessageStatus.setAttribute("id", "myMessageStatus_" + packetId);
            elem_myMessageStatus.setAttribute("packetId", packetId);
            elem_myMessageStatus.setAttribute("messageId", String.valueOf(msg.getId())); // messageId for the query of message, for the error message to resend
            elem_myMessageStatus.setAttribute("src", DomUtil.getMessageStatusIcon(msgStatus));
            // Only a message in the NOT_PROCESSED status gets a pointer cursor and an error click
            // listener; the messageId set above lets that handler look up the message to resend
            // it.
            if (msgStatus == MessageStatus.NOT_PROCESSED) {
                elem_myMessageStatus.setAttribute("style", "cursor:pointer;");
                domService.addErrorEventListener(elem_myMessageStatus, "click");
            }
        }
    }

    /**
     * Calling this again for the same packet does not build a second box, because an existing box
     * is only made visible again. The parent element must already exist, since its lookup result
     * is not null-checked.
     */
    public static void appendFileUploadProgressBar(final DomService domService, final String packetId, final String progressBarParentId) throws UCThreadException {
        Element elem_progressBox = domService.getElementById("uploadProgressBox_" + packetId);
        if (elem_progressBox != null) {
            // If upload progress bar is already created,
            // just make it visible.
            elem_progressBox.setAttribute("style", "display:;");
            return;
        }

        // Create upload progress bar.
        elem_progressBox = domService.createElement("div");
        elem_progressBox.setAttribute("id", "uploadProgressBox_" + packetId);
        elem_progressBox.setAttribute("align", "left");
        // Progress bar outline
        Element elem_progressBar = domService.createElement("div");
        elem_progressBar.setAttribute("id", "uploadProgressBar_" + packetId);
        elem_progressBar.setAttribute("class", "uploadProgressBar");
        // Progress bar inner filling
        Element elem_progressPercentBar = domService.createElement("div");
        elem_progressPercentBar.setAttribute("id", "uploadProgressPercentBar_" + packetId);
        elem_progressPercentBar.setAttribute("class", "uploadProgressPercentBar");
        // The inner bar starts at zero width and the label at "0%", matching an upload that has
        // not started.
        elem_progressPercentBar.setAttribute("style", "width:0px;");
        // Progress text
        Element elem_progressPercentText = domService.createElement("label");
        elem_progressPercentText.setAttribute("id", "uploadProgressPercentText_" + packetId);
        elem_progressPercentText.setAttribute("class", "uploadProgressPercentText");
        elem_progressPercentText.appendChild(domService.createTextNode("0%"));
        // Cancel upload button
        Element elem_cancelUpload =  domService.createElement("img");
        elem_cancelUpload.setAttribute("id", "cancelUpload_" + packetId);
        elem_cancelUpload.setAttribute("packetId", packetId);
        elem_cancelUpload.setAttribute("class", "cancelUpload");
        elem_cancelUpload.setAttribute("src", MessageResource.cancelUploadIconURI);
        // Uses the same "myMessageInfo_" + packetId id that renderers give their info element, so
        // the cancel handler can find that message's file info.
        elem_cancelUpload.setAttribute("fileInfoStorageId", "myMessageInfo_" + packetId);
        elem_cancelUpload.setAttribute("command", "cancelUpload");
        domService.addEventListener(elem_cancelUpload, "click");

        // The box holds the cancel icon, then the outline with its inner filling, then the percent
        // label, in that order.
        elem_progressBox.appendChild(elem_cancelUpload);
        elem_progressBar.appendChild(elem_progressPercentBar);
        elem_progressBox.appendChild(elem_progressBar);
        elem_progressBox.appendChild(elem_progressPercentText);

        Element elem_progressBarParent = domService.getElementById(progressBarParentId);
        elem_progressBarParent.appendChild(elem_progressBox);
    }
}

/*
 * Fills the audio template for a message from the other party and must run on the JavaFX
 * application thread. After fillOtherCommonData sets the shared parts, it renames the info, icon
 * and duration template elements with packet-id suffixes. It then wires a "downloadAudio" click on
 * the icon and writes the formatted duration. When the message has not been played, it also
 * appends an unplayed marker.
 */
package com.torbeto.ezuc.client.chat.dom;

import com.torbeto.ezuc.client.chat.DomService;
import com.torbeto.ezuc.client.chat.MessageResource;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.util.CommonUtil;

import javafx.application.Platform;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class OtherAudioRenderer extends OtherRendererBase {
    public static void render(
        DomService domService,
        Node textNode,
        Message msg,
        String otherJid,
        String otherName)
        throws UCThreadException
    {
        // The thread is checked before any DOM access, and any thread other than the FX
        // application thread gets UCThreadException.
        if (!Platform.isFxApplicationThread()) {
            throw new UCThreadException();
        }
        String packetId = msg.getPacketId();
        long audioDuration = msg.getDuration();

        Element textElement = (Element)textNode;

        fillOtherCommonData(domService, textElement, otherJid, otherName, msg);

        // For packetId "p42" the info element becomes "otherMessageInfo_p42", the icon
        // "otherMessageIcon_p42" and the duration "otherAudioDuration_p42".
        String audioInfoStorageId = "otherMessageInfo_" + packetId;

        Element elem_audioInfo = domService.getElementById("otherMessageInfo");
        elem_audioInfo.setAttribute("id", audioInfoStorageId);
        elem_audioInfo.setAttribute("packetId", packetId);
        elem_audioInfo.setAttribute("messageId", String.valueOf(msg.getId()));

        String audioInfoIconId = "otherMessageIcon_" + packetId;
        String audioInfoDurationId = "otherAudioDuration_" + packetId;

        Element elem_audioIcon = domService.getElementById("otherMessageIcon");
        elem_audioIcon.setAttribute("id", audioInfoIconId);
        elem_audioIcon.setAttribute("packetId", packetId);
        elem_audioIcon.setAttribute("fileInfoStorageId", audioInfoStorageId);
        // The icon stores the ids of itself, the info element and the duration element, so the
        // click handler can reach all three by id.
        elem_audioIcon.setAttribute("audioInfoIconId", audioInfoIconId);
        elem_audioIcon.setAttribute("audioInfoDurationId", audioInfoDurationId);
        elem_audioIcon.setAttribute("command", "downloadAudio");
        domService.addEventListener(elem_audioIcon, "click");

        Element elem_audioDuration = domService.getElementById("otherAudioDuration");
        elem_audioDuration.setAttribute("id", audioInfoDurationId);
        // msg.getDuration() is formatted by CommonUtil.getDurationMilliSeconds before display.
        elem_audioDuration.appendChild(domService.createTextNode(CommonUtil.getDurationMilliSeconds(audioDuration)));

        // The marker goes inside the info element and has its own id
        // "otherAudioUnplayIcon_<packetId>", so it can be found again by id.
        if (!msg.isPlayed()) {
            Element otherAudioUnplayIcon = domService.createElement("img");
            otherAudioUnplayIcon.setAttribute("id", "otherAudioUnplayIcon_" + packetId);
            otherAudioUnplayIcon.setAttribute("src", MessageResource.audioUnplayIconURI);
            otherAudioUnplayIcon.setAttribute("style", "width:12px; height:12px;");

            elem_audioInfo.appendChild(otherAudioUnplayIcon);
        }
    }
}

/*
 * Saves the file behind the chat item under the mouse in a MessageArea's web view. It asks the
 * page's JavaScript for the packet id and item type. It then picks the icon element by the sender
 * prefix, and a save command by item type and the download flag. Finally it hands the element's
 * converted attributes to handleActionLocal on the Swing event thread.
 */
package com.torbeto.ezuc.client.chat;

import javafx.scene.web.WebView;

import javax.swing.SwingUtilities;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SaveHandler {
    public static void handle(final MessageArea area, boolean download) {
        WebView webView = area.getWebView();
        Document document = area.getDocument();

        // Both values come from page scripts; if the item type is null or unrecognised, the else
        // branch is taken.
        String packetId = (String) webView.getEngine().executeScript("getMousePacketId()");
        String itemtype = (String) webView.getEngine().executeScript("getItemType()");

        Element element = null;
        final String targetCommand;

        // Example: OTHER_DOC with download set to true looks up otherMessageIcon_<packetId> and
        // uses saveFileToDownload.
        if ("MY_IMG".equals(itemtype) || "MY_VIDEO".equals(itemtype) || "MY_DOC".equals(itemtype)) {
            element = document.getElementById("myMessageIcon_" + packetId);
            targetCommand = download ? "saveFileToDownload" : "saveFile";
        } else if ("MY_PERSONAL_RECORD".equals(itemtype)) {
            element = document.getElementById("myMessageIcon_" + packetId);
            targetCommand = download ? "saveVoiceRecordFileToDownload" : "saveVoiceRecordFile";
        } else if ("OTHER_IMG".equals(itemtype) || "OTHER_VIDEO".equals(itemtype) || "OTHER_DOC".equals(itemtype)) {
            element = document.getElementById("otherMessageIcon_" + packetId);
            targetCommand = download ? "saveFileToDownload" : "saveFile";
        } else if ("OTHER_PERSONAL_RECORD".equals(itemtype) || "OTHER_VOICEMAIL".equals(itemtype)) {
            element = document.getElementById("otherMessageIcon_" + packetId);
            targetCommand = download ? "saveVoiceRecordFileToDownload" : "saveVoiceRecordFile";
        } else {
            targetCommand = null;
        }

        // Nothing happens for unrecognised types or when no element has the computed id.
        if (element != null && targetCommand != null) {
            final ElementAttrMap targetMap = area.convertTargetElem(element);

            // invokeLater runs the action on the Swing event thread after this method has
            // returned.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    area.handleActionLocal(targetCommand, targetMap);
                };
            });
        }
    }
}

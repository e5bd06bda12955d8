/*
 * Forwards an existing chat message to chatrooms the user picks in a dialog. handle looks up the
 * message by the clicked element's packetId and builds one ChatReceiver per selected JID. It then
 * chooses a send path by the message's numeric type: plain text, a file task built by
 * forwardFileLocal, a text task carrying a duration, or a location rebuilt from the message's JSON
 * props. After each send, the chat with the last selected receiver is opened. Types outside the
 * listed cases send nothing and open no chat.
 */
package com.torbeto.ezuc.client.chat.action;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.chat.ActionService;
import com.torbeto.ezuc.client.chat.ElementAttrMap;
import com.torbeto.ezuc.client.main.SelectChatroomDialog;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.agent.ChatActionUtil;
import com.torbeto.mobile.ezuc.agent.ChatReceiver;
import com.torbeto.mobile.ezuc.agent.ChatSendFileTask;
import com.torbeto.mobile.ezuc.agent.ChatSendMsgTask;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.util.AppUtils;
import com.torbeto.mobile.ezuc.util.FileUtil;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ForwardMsg {

    /**
     * targetMap must carry a packetId that ActionService can map back to a Message.
     */
    public static void handle(ActionService actionService, ElementAttrMap targetMap) {
        String packetId = targetMap.get("packetId");

        Message forwardedMessage = actionService.getMessageByPacketId(packetId);
        SelectChatroomDialog scd = new SelectChatroomDialog(UCChatClient.getInstance());
        scd.setLocationRelativeTo(UCChatClient.getInstance().getMainPanel());
        SelectChatroomDialog.SelectChatroomResult result = scd.showDialog();
        // A null result means the picker was dismissed, so nothing is sent and no chat opens.
        if (result == null) {
            return;
        }

        List<String> selectedJids = result.getChatroomJids();
        List<ChatReceiver> chatReceiverList = new ArrayList<>();
        // Receivers keep the order of the selected JIDs, which matters because each branch opens
        // the last one's chat; with [a, b, c] the chat with c opens.
        for (String receiverJid : selectedJids) {
            chatReceiverList.add(new ChatReceiver(receiverJid));
        }

         int type = forwardedMessage.getMsgType();
        switch (type) {
        case 0:
            // Text with null content is dropped: nothing is sent and no chat is opened.
            if (forwardedMessage.getContent() == null) {
                return;
            }
            ChatActionUtil.sendMessage(null, chatReceiverList, forwardedMessage.getContent());

            // Guards get(size - 1) below; an empty selection would otherwise index -1.
            if (chatReceiverList.size() > 0) {
                ChatReceiver lastReceiver = chatReceiverList.get(chatReceiverList.size() - 1);
                AppUtils.startChat(UCChatClient.context, lastReceiver.getReceiverJid());
            }
            break;
        case 2:
        case 4:
        case 5:
        case 11:
             // A false return only means building or queuing the task threw; the user then gets an
             // error dialog, but the chat is still opened.
             boolean resultValue = forwardFileLocal(chatReceiverList, forwardedMessage);
            if (!resultValue) {
                JOptionPane.showMessageDialog(actionService.getParentPanel(), I18NUtil.getString("media_upload_failed_general"), I18NUtil.getString("common_title_error"), JOptionPane.ERROR_MESSAGE);
            }

            if (chatReceiverList.size() > 0) {
                ChatReceiver lastReceiver = chatReceiverList.get(chatReceiverList.size() - 1);
                AppUtils.startChat(UCChatClient.context, lastReceiver.getReceiverJid());
            }
            break;
       case 1:
       case 6:
            // The content is passed as both text arguments, and the original duration is copied
            // onto the task.
            ChatSendMsgTask info = new ChatSendMsgTask(null, chatReceiverList, forwardedMessage.getContent(), forwardedMessage.getContent(), type);
            info.setDuration(forwardedMessage.getDuration());
            WebAgent.getInstance().sendChatText(info);

            if (chatReceiverList.size() > 0) {
                ChatReceiver lastReceiver = chatReceiverList.get(chatReceiverList.size() - 1);
                AppUtils.startChat(UCChatClient.context, lastReceiver.getReceiverJid());
            }
            break;
        case 8:
            // Used when props are missing or incomplete: a null title and 0.0 for each coordinate.
            String title = null;
            double latitude = 0, longitude = 0;
            if (forwardedMessage.getProps() != null) {
                try {
                    JSONObject obj = new JSONObject(forwardedMessage.getProps());
                    if (obj.has("title")) {
                        title = obj.getString("title");
                    }

                    if (obj.has("latitude")) {
                        String latitudeStr = obj.getString("latitude");
                        try {
                            // An unparsable coordinate keeps its 0.0 default, e.g. latitude "abc"
                            // is sent as 0.0 while a valid longitude is still used.
                            latitude = Double.parseDouble(latitudeStr);
                        } catch (Throwable e) {
                        }
                    }

                    if (obj.has("longitude")) {
                        String longitudeStr = obj.getString("longitude");
                        try {
                            longitude = Double.parseDouble(longitudeStr);
                        } catch (Throwable e) {
                        }
                    }

                } catch (JSONException e) {
                    // Malformed props are only logged; the location is still sent with whatever
                    // was read before the failure.
                    Log.e(ForwardMsg.class.getSimpleName(), "ERROR:" + e.getMessage(), e);
                }
            }

            String address = forwardedMessage.getContent();
            ChatActionUtil.sendLocation(null, chatReceiverList, title, address, latitude, longitude);

            if (chatReceiverList.size() > 0) {
                ChatReceiver lastReceiver = chatReceiverList.get(chatReceiverList.size() - 1);
                AppUtils.startChat(UCChatClient.context, lastReceiver.getReceiverJid());
            }
            break;
        }
    }

    /**
     * Returns true once sendChatFile returns without throwing and false if any Exception is raised
     * while building or queuing the task.
     */
    public static boolean forwardFileLocal(List<ChatReceiver> chatReceiverList, Message msg) {
        try {
            String fileName = msg.getFileNameForDisp();
            String fileContent = msg.getContent();
            String fileDownloadURL = msg.getFileDownloadURL();
            long fileSize = msg.getFileSizeToCal();
            String fileMimeType = msg.getMimeType();
            String fileExtraInfo = msg.getExtraMsgInfo();

            ChatSendFileTask task = new ChatSendFileTask(null, chatReceiverList, fileName, fileSize, fileContent, msg.getMsgType());
            // Only a non-blank MIME type is copied; null or whitespace leaves the task's setting
            // untouched.
            if (StringUtils.isNotBlank(fileMimeType)) {
                task.setMimeType(fileMimeType);
            }
            task.setFileExtraInfo(fileExtraInfo);
            task.setFileDownloadUrl(fileDownloadURL);
            task.setDuration(msg.getDuration());
            WebAgent.getInstance().sendChatFile(task);
            return true;
        } catch (Exception e) {
            Log.e(FileUtil.class.getSimpleName(), e.getLocalizedMessage(), e);
        }

        return false;
    }
}

/*
 * Forwards a voice recording attached to a chat message to chatrooms chosen in a dialog. handle
 * resolves the message's VoiceItem and uploads the local recording when VoicemailManager returns
 * one, otherwise the cached copy. When that cache file is missing, it starts a download into the
 * cache path and hands the selected JIDs to the download callback. The running-download check and
 * the later registration both happen inside one block synchronized on ActionService.
 */
package com.torbeto.ezuc.client.chat.action;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.chat.ActionService;
import com.torbeto.ezuc.client.chat.DownloadFileTask;
import com.torbeto.ezuc.client.chat.ElementAttrMap;
import com.torbeto.ezuc.client.chat.MessageArea;
import com.torbeto.ezuc.client.chat.dom.FileProgressBarRenderer;
import com.torbeto.ezuc.client.chat.dom.UCThreadException;
import com.torbeto.ezuc.client.main.SelectChatroomDialog;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.ToastUtil;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.agent.ChatActionUtil;
import com.torbeto.mobile.ezuc.agent.ChatReceiver;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.bean.VoiceItem;
import com.torbeto.mobile.ezuc.manager.VoicemailManager;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

public class ForwardVoicePersonalFile extends ActionBase {
    public static void handle(ActionService actionService, ElementAttrMap targetMap) {
        // Holding the lock for the whole action keeps the hasDownloadTask check and the
        // registration in downloadAndForwardVoiceRecording atomic, so two clicks cannot start two
        // downloads for one packet.
        synchronized (actionService) {
            String packetId = targetMap.get("packetId");
            // A registered download for this packet means one is in progress, so the click is
            // ignored.
            if (actionService.hasDownloadTask(packetId)) {
                return;
            }
            String fileInfoStorageId = targetMap.get("fileInfoStorageId");

            Message forwardedMessage = actionService.getMessageByPacketId(packetId);
            SelectChatroomDialog scd = new SelectChatroomDialog(UCChatClient.getInstance());
            scd.setLocationRelativeTo(UCChatClient.getInstance().getMainPanel());
            SelectChatroomDialog.SelectChatroomResult result = scd.showDialog();
            if (result == null) {
                return;
            }

            List<String> selectedJids = result.getChatroomJids();

            // An empty selection ends here, before any lookup or upload.
            if (selectedJids == null || selectedJids.size() == 0) {
                return;
            }

            // forward personal file
            VoiceItem item = VoicemailManager.getVoiceItemByMessage(UCChatClient.context, forwardedMessage);
            // Without a VoiceItem there is nothing to upload or download, so the user sees the
            // download-failed toast.
            if (item == null) {
                Log.i(MessageArea.class.getSimpleName(), "VoiceItem null:" + forwardedMessage.getContent());
                ToastUtil.showErrorLong(I18NUtil.getString("media_download_failed"));
                return;
            }

            List<ChatReceiver> receiverList = new ArrayList<>();
            for (String receiverJid : selectedJids) {
                receiverList.add(new ChatReceiver(receiverJid));
            }

            File localRecFile = VoicemailManager.getLocalVoiceItemFile(item);
            // A non-null local file that is absent on disk ends the action with no upload and no
            // fallback to the cache.
            if (localRecFile != null) {
                if (localRecFile.exists()) {
                    ChatActionUtil.uploadFile(receiverList, localRecFile, false, null, actionService.getParentPanel());
                }
            } else {
                // search if local cache exists
                File cacheFile = VoicemailManager.getVoiceItemCacheFile(item);
                // No cache path means nowhere to download to, so the action stops.
                if (cacheFile == null) {
                    return;
                }
                if (cacheFile.exists()) {
                    ChatActionUtil.uploadFile(receiverList, cacheFile, false, null, actionService.getParentPanel());
                } else {
                    // Only this branch downloads; the selected JIDs go to the download callback
                    // rather than the built receiver list.
                    downloadAndForwardVoiceRecording(actionService, packetId, fileInfoStorageId, cacheFile, item, isLeft(targetMap), selectedJids);
                }
            }

        }
    }

    private static void downloadAndForwardVoiceRecording(ActionService actionService, final String packetId, final String fileInfoStorageId, File cacheFile, VoiceItem item, boolean isLeft, List<String> selectedJids) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                try {
                    // Queued on the JavaFX application thread, so it runs after this method
                    // continues; a UCThreadException there is only logged.
                    FileProgressBarRenderer.render(actionService, packetId, fileInfoStorageId, isLeft);
                } catch (UCThreadException e) {
                    Log.e(MessageArea.class.getSimpleName(), e.getLocalizedMessage(), e);
                }
            }});

        String fileDownloadURL = item.getUrl();
        // Checks the original item URL, the same value registerDownloadUrlMap stores below, not
        // the rewritten one.
        if (actionService.hasDownloadUrl(item.getUrl())) {
            return;
        }

        String newURL = "https://" + CommonUtil.getHttpsIpPort(UCChatClient.context) + fileDownloadURL.substring(fileDownloadURL.indexOf("/ucrm"));
        if (PreferencesUtil.isInOffice(UCChatClient.context)) {
            newURL += "&inOffice=true";
        } else {
            newURL += "&inOffice=false";
        }

        DownloadFileTask task = new DownloadFileTask(UCChatClient.context, newURL, cacheFile, item.getFileSize(),
                new MyVoicemailDownloadForwardTaskCallBack(actionService, packetId, cacheFile, item, selectedJids));
        // These registrations mark the packet and URL as busy; hasDownloadTask and hasDownloadUrl
        // read them.
        actionService.registerDownloadMap(packetId, task);
        actionService.registerDownloadUrlMap(packetId, fileDownloadURL);
        task.start();
    }
}

/*
 * Callbacks a chat view provides to message actions: its window and parent panel, message lookup
 * by packet id, audio playback control, opening files, per-packet download bookkeeping and
 * progress reports. It extends DomService, so implementers also expose DOM element creation and
 * lookup.
 */
package com.torbeto.ezuc.client.chat;

import com.torbeto.ezuc.client.chat.dom.UCThreadException;
import com.torbeto.mobile.ezuc.bean.Message;

import java.awt.Component;
import java.io.File;

import javafx.stage.Window;

public interface ActionService extends DomService {
    public Window getWindow();
    public Component getParentPanel();
    public Message getMessageByPacketId(String packetId);
    public boolean isMsgPlayCurrent(String packetId);
    public void playAudioFile(ElementAttrMap targetMap, Message message, File audioFile, int audioPlayType);
    public void stopAudioFile() throws UCThreadException;

    public void cleanMsgUI(String packetId);
    public void openFile(File file);

    /**
     * Download tasks and download URLs are registered and unregistered by packet id;
     * hasDownloadUrl checks by URL instead.
     */
    public boolean hasDownloadTask(String packetId);
    public void registerDownloadMap(String packetId, DownloadFileTask task);
    public void unregisterDownloadMap(String packetId);
    public boolean hasDownloadUrl(String downloadUrl);
    public void registerDownloadUrlMap(String packetId, String downloadUrl);
    public void unregisterDownloadUrlMap(String packetId);

    public void updateFileDownloadProgress(String packetId, int percent);
    public void updateFileDownloadCompleted(String packetId);
    public void updateFileDownloadCancelled(String packetId);
    public void updateFileDownloadFailed(String packetId);

}

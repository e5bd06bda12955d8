/*
 * Turns the outcome of a chat file upload into updates for each receiver. Each ChatReceiver on the
 * task has its own packet id and receiver JID, so every callback loops over the receiver list. For
 * each receiver it updates the stored message status, sends a broadcast event, or both. On
 * success, receivers cancelled during the upload are marked failed, and the file is passed to
 * WebAgent only if at least one receiver is left. The context given at construction is used by
 * every database and broadcast call.
 */
package com.torbeto.mobile.ezuc.callback;

import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.agent.ChatReceiver;
import com.torbeto.mobile.ezuc.agent.ChatUploadSendFileTask;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.db.UCDBMessage;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.util.BroadcastUtil;

import java.io.File;

public class FileConnectionListener implements FileTransferCallBack {
    private Context context = null;

    public FileConnectionListener(Context _context) {
        context = _context;
    }

    @Override
    public void notifyUploadFileSucceed(ChatUploadSendFileTask task) {
        // receivers cancelled during the upload are marked as failed
        boolean send = false;
        // Example: with receivers A (cancelled) and B, A gets an UPLOAD_FAILED status event. B's
        // row is set to UPLOAD_SUCCEED with the download URL and a success event goes out, so send
        // ends true.
        for (ChatReceiver receiver : task.getChatReceiverList()) {
            if (receiver.isCancel()) {
                ChatRoomManager.updateMessageStatusWithEvent(context, receiver.getReceiverJid(),
                        receiver.getPacketId(), "Connection error", "UPLOAD_FAILED", false);
            } else {
                send = true;// send at least one
                UCDBMessage.updateChatMsgStatus(context, receiver.getPacketId(), "UPLOAD_SUCCEED", task
                        .getFileDownloadUrl());
                BroadcastUtil.sendMsgOKStatusEvent(context, receiver.getReceiverJid(), receiver.getPacketId(),
                        task.getFileName(), task.getThumbnail(), task.getFileDownloadUrl());
            }
        }

        // Skipped when every receiver was cancelled or the list is empty, so the file is not sent
        // when no receiver remains.
        if (send) {
            saveCache(task);
            WebAgent.getInstance().sendChatFileAfterUpload(task);
        }
    }

    private void saveCache(ChatUploadSendFileTask task) {
        try {
            File file = task.getFile();

            String tmpdir = System.getProperty("java.io.tmpdir");
            String parentPath = file.getParent();
            if (parentPath != null && tmpdir.startsWith(parentPath)) {
                // if the sent file in cache, no need to save again
            }
        } catch (Exception e) {
            Log.e(FileConnectionListener.class.getSimpleName(), "ERROR:" + e.getMessage(), e);
        }
    }

    @Override
    public void notifyUploadFileFailed(ChatUploadSendFileTask task, String msg) {
        // Every receiver is failed with the same message; cancellation flags are not checked on
        // this path.
        for (ChatReceiver receiver : task.getChatReceiverList()) {
            String packetId = receiver.getPacketId();
            String receiverJID = receiver.getReceiverJid();
            Log.e(FileConnectionListener.class.getSimpleName(), "notifyUploadFileFailed [" + task.getFileName()
                    + "] msg:" + msg + " packetId:" + packetId);
            UCDBMessage.updateChatMsgStatus(context, packetId, "UPLOAD_FAILED");
            BroadcastUtil.sendMsgFailedEvent(context, receiverJID, packetId, task.getFileName(), msg);
        }
    }

    @Override
    public void notifyUploadFileProgress(ChatUploadSendFileTask task, int percent) {
        for (ChatReceiver receiver : task.getChatReceiverList()) {
            String packetId = receiver.getPacketId();
            String receiverJID = receiver.getReceiverJid();
            Log.d(FileConnectionListener.class.getSimpleName(), "notifyUploadFileProgress [" + task.getFileName() + "] "
                    + percent + "%");
            // Progress is only broadcast, never stored, so the database keeps its earlier status
            // until success or failure is reported.
            BroadcastUtil.sendMsgProgressingEvent(context, receiverJID, packetId, task.getFileName(), percent);
        }
    }
}

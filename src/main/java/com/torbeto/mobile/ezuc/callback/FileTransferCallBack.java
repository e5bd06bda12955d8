/*
 * Callbacks that report a chat file upload task's success, its failure with a message, and its
 * percent progress.
 */
package com.torbeto.mobile.ezuc.callback;

import com.torbeto.mobile.ezuc.agent.ChatUploadSendFileTask;

public interface FileTransferCallBack {
    void notifyUploadFileSucceed(ChatUploadSendFileTask task);

    void notifyUploadFileFailed(ChatUploadSendFileTask task, String msg);

    void notifyUploadFileProgress(ChatUploadSendFileTask task, int percent);
}

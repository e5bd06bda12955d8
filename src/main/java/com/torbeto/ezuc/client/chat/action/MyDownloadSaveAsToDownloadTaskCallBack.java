/*
 * Download callback that, once the transfer completes, copies the downloaded file to mSaveAsFile,
 * overwriting any existing file. It reports progress and end states to ActionService keyed by
 * packet id. Each terminal event clears the packet's entries in the download and URL maps. Its
 * behavior matches MyDownloadSaveAsTaskCallBack event for event.
 */
package com.torbeto.ezuc.client.chat.action;

import com.torbeto.ezuc.client.chat.ActionService;
import com.torbeto.ezuc.client.chat.DownloadFileTaskCallBack;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

class MyDownloadSaveAsToDownloadTaskCallBack implements DownloadFileTaskCallBack {
    String mPackId;
    File mFile;
    File mSaveAsFile;
    ActionService mActionService;

    public MyDownloadSaveAsToDownloadTaskCallBack(ActionService actionService, String packetId, File toFile, File saveAsFile) {
        mActionService = actionService;
        mPackId = packetId;
        mFile = toFile;
        mSaveAsFile = saveAsFile;
    }

    @Override
    public void onFileLengthGot(int length) {

    }

    @Override
    public void onProgressUpdated(int progress) {
        mActionService.updateFileDownloadProgress(mPackId, progress);
    }

    @Override
    public void onDownloadFileStarted() {

    }

    @Override
    public void onDownloadFileCompleted() {
        mActionService.updateFileDownloadCompleted(mPackId);

        try {
            // The copy replaces an existing target; the success toast follows only a normal return
            // from Files.copy.
            Files.copy(mFile.toPath(), mSaveAsFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            ToastUtil.showShort(I18NUtil.getString("media_save_to_local_success"));
        } catch (IOException e) {
            // A copy failure is printed only; the user gets no toast, and the download stays
            // marked completed.
            e.printStackTrace();
        }

        // Reached after success or failure of the copy, so the packet is always freed here.
        unlock();
    }

    @Override
    public void onDownloadFileCancelled() {
        mActionService.updateFileDownloadCancelled(mPackId);
        unlock();
    }

    @Override
    public void onDownloadFileFailed() {
        mActionService.updateFileDownloadFailed(mPackId);

        unlock();

        ToastUtil.showErrorLong(I18NUtil.getString("media_download_failed"));
    }

    private void unlock() {
        mActionService.unregisterDownloadMap(mPackId);
        mActionService.unregisterDownloadUrlMap(mPackId);
    }

    @Override
    public void onDownloadFileNotFound() {
        // Not-found frees the packet but makes no ActionService status update, unlike the other
        // end states.
        unlock();

        ToastUtil.showErrorLong(I18NUtil.getString("media_file_download_not_found"));
    }
}

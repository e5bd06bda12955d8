/*
 * Download callback that hands a finished download to the fax file selection flow. On completion
 * it marks the download done and rejects files above 20 MB with an error dialog. Otherwise it
 * passes the file as a one-element list to SelectFileHandler together with the stored
 * FaxSelectionCallback. Each terminal event removes the packet's download and URL registrations.
 */
package com.torbeto.ezuc.client.chat.action;

import com.torbeto.ezuc.client.chat.ActionService;
import com.torbeto.ezuc.client.chat.DownloadFileTaskCallBack;
import com.torbeto.ezuc.client.chat.SelectFileHandler;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.ToastUtil;
import com.torbeto.mobile.ezuc.util.FaxSelectionCallback;
import com.torbeto.mobile.ezuc.util.FileUtil;

import java.io.File;
import java.util.ArrayList;

import javax.swing.JOptionPane;

class MyDownloadFaxCallBack implements DownloadFileTaskCallBack {
    String mPackId;
    File mFile;
    ActionService mActionService;

    /**
     * Passed through unchanged to SelectFileHandler; this class never invokes it.
     */
    FaxSelectionCallback faxSelectionCallback;

    public MyDownloadFaxCallBack(ActionService actionService, String packetId, File toFile, FaxSelectionCallback faxSelectionCallback) {
        mActionService = actionService;
        mPackId = packetId;
        mFile = toFile;
        this.faxSelectionCallback = faxSelectionCallback;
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

        // 20971520 is 20 × 1024 × 1024 bytes; a file of exactly 20971520 bytes passes, one byte
        // more is rejected.
        long fileSize = mFile.length();
        // 20 MB limit for fax documents
        if (fileSize > 20971520L) {
            JOptionPane.showMessageDialog(mActionService.getParentPanel(), String.format(I18NUtil.getString("chat_validation_doc_maxsize"), FileUtil.convertFileSizeDisplay(20971520L)), I18NUtil.getString("common_title_error"), JOptionPane.ERROR_MESSAGE);
            // The packet is freed before returning, so the message can be downloaded again after a
            // rejection.
            unlock();
            return;
        }

        ArrayList<File> fileList = new ArrayList<>();
        fileList.add(mFile);

        SelectFileHandler.handleSelectedFileForFax(fileList, null, faxSelectionCallback);

        // Runs only after the fax handler returns, so the packet stays registered while selection
        // is processed.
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
        // Not-found skips the ActionService status update made by the other end states.
        unlock();
        ToastUtil.showErrorLong(I18NUtil.getString("media_file_download_not_found"));
    }

}

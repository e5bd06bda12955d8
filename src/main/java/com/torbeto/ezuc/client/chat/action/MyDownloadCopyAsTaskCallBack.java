/*
 * Download callback that, once a file finishes downloading, reads it as an image and places it on
 * the system clipboard. Progress and end states are reported to ActionService under the packet id.
 * Every terminal event ends by removing the packet's entries from the download and URL maps, so
 * the same message can be downloaded again.
 */
package com.torbeto.ezuc.client.chat.action;

import com.torbeto.ezuc.client.chat.ActionService;
import com.torbeto.ezuc.client.chat.DownloadFileTaskCallBack;
import com.torbeto.ezuc.client.component.CopyImages;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.ToastUtil;
import com.torbeto.mobile.ezuc.util.FileUtil;

import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;

class MyDownloadCopyAsTaskCallBack implements DownloadFileTaskCallBack {
    String mPackId;
    File mFile;
    ActionService mActionService;

    public MyDownloadCopyAsTaskCallBack(ActionService actionService, String packetId, File toFile) {
        mActionService = actionService;
        mPackId = packetId;
        mFile = toFile;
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

        BufferedImage bi = FileUtil.readFileHandleExif(mFile);
        // CopyImages must be a Transferable for setContents; the owner is null, so nothing is
        // notified when the clipboard is later replaced.
        CopyImages im = new CopyImages(bi);

        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(im, null);
        ToastUtil.showShort(I18NUtil.getString("media_save_to_clipboard_success"));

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
        // Unlike the other end states, not-found makes no ActionService status update and only
        // frees the packet.
        unlock();
        ToastUtil.showErrorLong(I18NUtil.getString("media_file_download_not_found"));
    }}

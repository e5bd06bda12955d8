/*
 * Download callback that opens a downloaded file from its cache location once the transfer
 * finishes. On completion it updates ActionService, then calls
 * DownloadDocument.handleFileCacheOpen with the cache file and display name while holding the
 * ActionService monitor. ForwardVoicePersonalFile.handle takes that same lock around its download
 * bookkeeping. Every terminal event frees the packet's download and URL registrations.
 */
package com.torbeto.ezuc.client.chat.action;

import com.torbeto.ezuc.client.chat.ActionService;
import com.torbeto.ezuc.client.chat.DownloadFileTaskCallBack;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.ToastUtil;
import com.torbeto.ezuc.client.util.simulate.Log;

import java.io.File;

class MyDownloadOpenTaskCallBack implements DownloadFileTaskCallBack {
    String mPackId;
    File mCacheFile;
    String mFileName;
    String mDownloadUrl;
    ActionService mActionService;

    public MyDownloadOpenTaskCallBack(ActionService actionService, String packetId, String fileName, File toCacheFile, String downloadUrl) {
        mActionService = actionService;
        mPackId = packetId;
        mCacheFile = toCacheFile;
        mFileName = fileName;
        mDownloadUrl = downloadUrl;
    }

    @Override
    public void onFileLengthGot(int size) {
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
            // Keeps the open from running while a handler on the same service is checking or
            // registering downloads.
            synchronized (mActionService) {

                DownloadDocument.handleFileCacheOpen(mActionService, mCacheFile, mFileName);
            }
        } catch (Throwable t) {
            // Any Throwable is only logged so that unlock below still runs; otherwise a failed
            // open would leave the packet marked as downloading.
            Log.i(DownloadDocument.class.getSimpleName(), "ERROR:" + t.getLocalizedMessage(), t);
        }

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

    @Override
    public void onDownloadFileNotFound() {
        // Not-found frees the packet without an ActionService status update.
        unlock();
        ToastUtil.showErrorLong(I18NUtil.getString("media_file_download_not_found"));
    }

    private void unlock() {
        mActionService.unregisterDownloadMap(mPackId);
        mActionService.unregisterDownloadUrlMap(mPackId);
    }
}

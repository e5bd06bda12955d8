/*
 * Relays the events of one download, identified by a packet id, to the ActionService and opens the
 * downloaded file once it is complete. Each ending event (completed, cancelled, failed, not found)
 * finishes by removing the packet's entries from the service's download task and URL maps. These
 * are the same maps the save handlers register into before they start a task.
 */
package com.torbeto.ezuc.client.chat.action;

import com.torbeto.ezuc.client.chat.ActionService;
import com.torbeto.ezuc.client.chat.DownloadFileTaskCallBack;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.ToastUtil;
import com.torbeto.mobile.ezuc.bean.VoiceItem;

import java.io.File;

class MyRecordingDownloadOpenTaskCallBack implements DownloadFileTaskCallBack {

	String mPackId;
	File mFile;
	VoiceItem mItem;
	ActionService mActionService;

	public MyRecordingDownloadOpenTaskCallBack(ActionService actionService, String packetId, File toFile, VoiceItem item) {
		mActionService = actionService;
		mPackId = packetId;
		mFile = toFile;
		mItem = item;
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
		// The file is opened before the map entries are cleared, so the packet's registrations
		// still exist while openFile runs.
		mActionService.openFile(mFile);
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

	/**
	 * Removes both registrations for mPackId; without this call the packet keeps its entries in
	 * both maps after its download has ended.
	 */
	private void unlock() {
		mActionService.unregisterDownloadMap(mPackId);
		mActionService.unregisterDownloadUrlMap(mPackId);
	}

	/**
	 * Shows a toast and releases the registrations. Progress state is left as it is.
	 */
	@Override
	public void onDownloadFileNotFound() {
		unlock();
		ToastUtil.showErrorLong(I18NUtil.getString("media_file_download_not_found"));
	}
}

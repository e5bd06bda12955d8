/*
 * Relays one download's events to the ActionService and, when the download finishes, duplicates
 * the downloaded file at the save-as path it was built with. Progress, completion, cancel and
 * failure are reported under the packet id. Each of the four ending events releases the packet's
 * task and URL registrations.
 */
package com.torbeto.ezuc.client.chat.action;

import com.torbeto.ezuc.client.chat.ActionService;
import com.torbeto.ezuc.client.chat.DownloadFileTaskCallBack;
import com.torbeto.ezuc.client.chat.MessageArea;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.ToastUtil;
import com.torbeto.ezuc.client.util.simulate.Log;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

class MyVoicemailSaveAsToDownloadTaskCallBack implements DownloadFileTaskCallBack {

	String mPackId;
	File mFile;
	File mSaveAsFile;
	ActionService mActionService;

	public MyVoicemailSaveAsToDownloadTaskCallBack(ActionService actionService, String packetId, File toFile, File saveAsFile) {
		mActionService = actionService;
		mPackId = packetId;
		mFile = toFile;
		mSaveAsFile = saveAsFile;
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
		// The completed state is sent first, regardless of whether the copy below succeeds.
		mActionService.updateFileDownloadCompleted(mPackId);
		try {
			// REPLACE_EXISTING lets the copy overwrite a file already at mSaveAsFile. On failure
			// the error is logged, no success toast appears, and execution still continues to
			// unlock.
			Files.copy(mFile.toPath(), mSaveAsFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
			ToastUtil.showShort(I18NUtil.getString("media_save_to_local_success"));
		} catch (Exception e) {
			Log.e(MessageArea.class.getSimpleName(), e.getLocalizedMessage(), e);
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

	private void unlock() {
		mActionService.unregisterDownloadMap(mPackId);
		mActionService.unregisterDownloadUrlMap(mPackId);
	}

	/**
	 * Not-found shows a toast and unregisters the packet.
	 */
	@Override
	public void onDownloadFileNotFound() {
		unlock();
		ToastUtil.showErrorLong(I18NUtil.getString("media_file_download_not_found"));
	}
}

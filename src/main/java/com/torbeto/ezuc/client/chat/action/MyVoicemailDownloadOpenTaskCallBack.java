/*
 * Relays the events of one voicemail download, keyed by the message's packet id, and plays the
 * downloaded audio once it is complete. Playback is handed to the JavaFX application thread. The
 * packet's download task and URL registrations in the ActionService are cleared on every ending
 * event: right after completion, and on cancel, failure and not-found.
 */
package com.torbeto.ezuc.client.chat.action;

import com.torbeto.ezuc.client.chat.ActionService;
import com.torbeto.ezuc.client.chat.DownloadFileTaskCallBack;
import com.torbeto.ezuc.client.chat.ElementAttrMap;
import com.torbeto.ezuc.client.chat.MessageArea;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.ToastUtil;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.bean.Message;

import java.io.File;

import javafx.application.Platform;

import javax.swing.SwingUtilities;

class MyVoicemailDownloadOpenTaskCallBack implements DownloadFileTaskCallBack {

	private Message mMessage;
	private File mFile;
	private ActionService mActionService;
	private ElementAttrMap mTargetMap;

	public MyVoicemailDownloadOpenTaskCallBack(ActionService actionService, Message message, File toFile, ElementAttrMap targetMap) {
		mActionService = actionService;
		mMessage = message;
		mFile = toFile;
		mTargetMap = targetMap;
	}

	@Override
	public void onFileLengthGot(int size) {
	}

	@Override
	public void onProgressUpdated(int progress) {
		mActionService.updateFileDownloadProgress(mMessage.getPacketId(), progress);
	}

	@Override
	public void onDownloadFileStarted() {
	}

	@Override
	public void onDownloadFileCompleted() {
		mActionService.updateFileDownloadCompleted(mMessage.getPacketId());
		// With no target file the completion is still recorded and the registrations are cleared,
		// but nothing is played.
		if (mFile != null) {
			try {
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						// Errors thrown by playback on the FX thread are logged there and never
						// reach this callback.
						try {
							mActionService.playAudioFile(mTargetMap, mMessage, mFile, 2);
						} catch (Throwable e) {
							Log.e(MessageArea.class.getSimpleName(), e.getLocalizedMessage(), e);
						}
					}
				});
			} catch (Exception e) {
				// Platform.runLater throws IllegalStateException when the JavaFX toolkit is not
				// running; that case is logged and reported with a toast posted to the Swing event
				// thread instead.
				Log.e(MessageArea.class.getSimpleName(), e.getLocalizedMessage(), e);
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						ToastUtil.showErrorLong("cannot open audio:" + e.getLocalizedMessage());
					}
				});
			}
		}
		// Runs as soon as playback is queued, so the registrations may already be gone before the
		// audio starts.
		unlock();
	}

	@Override
	public void onDownloadFileCancelled() {
		mActionService.updateFileDownloadCancelled(mMessage.getPacketId());
		unlock();
	}

	@Override
	public void onDownloadFileFailed() {
		mActionService.updateFileDownloadFailed(mMessage.getPacketId());
		unlock();
		ToastUtil.showErrorLong(I18NUtil.getString("media_download_failed"));
	}

	private void unlock() {
		mActionService.unregisterDownloadMap(mMessage.getPacketId());
		mActionService.unregisterDownloadUrlMap(mMessage.getPacketId());
	}

	@Override
	public void onDownloadFileNotFound() {
		unlock();
		ToastUtil.showErrorLong(I18NUtil.getString("media_file_download_not_found"));
	}
}

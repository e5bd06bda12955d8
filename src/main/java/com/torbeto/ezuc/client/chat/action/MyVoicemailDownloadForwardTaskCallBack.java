/*
 * Relays one download's events to the ActionService and, once the file is complete, forwards it as
 * an upload to each selected contact. The completion path marks the packet done and turns every
 * selected jid into a ChatReceiver. It hands that list, the local file and the service's parent
 * panel to ChatActionUtil.uploadFile, and only then clears the packet's download registrations.
 * Cancel, failure and not-found clear them too, and the last two also show an error toast.
 */
package com.torbeto.ezuc.client.chat.action;

import com.torbeto.ezuc.client.chat.ActionService;
import com.torbeto.ezuc.client.chat.DownloadFileTaskCallBack;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.ToastUtil;
import com.torbeto.mobile.ezuc.agent.ChatActionUtil;
import com.torbeto.mobile.ezuc.agent.ChatReceiver;
import com.torbeto.mobile.ezuc.bean.VoiceItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class MyVoicemailDownloadForwardTaskCallBack implements DownloadFileTaskCallBack {

	String mPackId;
	File mFile;
	/**
	 * Jids that receive the forwarded file; the list is iterated on completion, so it must be
	 * non-null by then.
	 */
	List<String> mSelectedJids;
	ActionService mActionService;
	VoiceItem item;

	public MyVoicemailDownloadForwardTaskCallBack(ActionService actionService, String packetId, File toFile, VoiceItem item, List<String> selectedJids) {
		mActionService = actionService;
		mPackId = packetId;
		mFile = toFile;
		mSelectedJids = selectedJids;
		this.item = item;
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

		List<ChatReceiver> receiverList = new ArrayList<>();
		// An empty selection yields an empty receiver list, which is still passed to uploadFile.
		for (String receiverJid : mSelectedJids) {
			ChatReceiver receiver = new ChatReceiver(receiverJid);
			receiverList.add(receiver);
		}
		ChatActionUtil.uploadFile(receiverList, mFile, false, null, mActionService.getParentPanel());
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
	 * Clears the task and URL entries for this packet. Called on completion, cancel, failure and
	 * not-found.
	 */
	private void unlock() {
		mActionService.unregisterDownloadMap(mPackId);
		mActionService.unregisterDownloadUrlMap(mPackId);
	}

	@Override
	public void onDownloadFileNotFound() {
		unlock();
		ToastUtil.showErrorLong(I18NUtil.getString("media_file_download_not_found"));
	}
}

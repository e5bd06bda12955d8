/*
 * Handles a click on a personal recording message. It marks the message played, looks up its
 * VoiceItem, and opens the recording from a local file, from the cache, or after downloading it
 * into the cache. All decisions happen under the actionService lock; only the progress bar drawing
 * is pushed to the JavaFX thread. The download URL is rewritten to the HTTPS host and port and
 * tagged with the in-office preference. The task is registered by packet and URL before it starts.
 */
package com.torbeto.ezuc.client.chat.action;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.chat.ActionService;
import com.torbeto.ezuc.client.chat.DownloadFileTask;
import com.torbeto.ezuc.client.chat.ElementAttrMap;
import com.torbeto.ezuc.client.chat.MessageArea;
import com.torbeto.ezuc.client.chat.dom.FileProgressBarRenderer;
import com.torbeto.ezuc.client.chat.dom.UCThreadException;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.ToastUtil;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.bean.VoiceItem;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.manager.VoicemailManager;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.io.File;

import javafx.application.Platform;

public class DownloadPersonalRecord extends ActionBase {
	public static void handle(final ActionService actionService, final ElementAttrMap targetMap) {
		synchronized (actionService) {
			final String packetId = targetMap.get("packetId");

			// If the task exists (downloading/waiting/paused), we should skip the following steps to avoid duplicated downloading tasks.
			if (actionService.hasDownloadTask(packetId)) {
				return;
			}

			final String fileInfoStorageId = targetMap.get("fileInfoStorageId");
			Log.i(MessageArea.class.getSimpleName(), "Click Audio icon---------" + packetId);
			final Message message = actionService.getMessageByPacketId(packetId);

			// The message is marked before the VoiceItem lookup, so it counts as played even when
			// the lookup below fails.
			if(!message.isPlayed()) ChatRoomManager.markMsgAsPlayed(UCChatClient.context, message);
			
			VoiceItem item = VoicemailManager.getVoiceItemByMessage(UCChatClient.context, message);
			if (item == null) {
				Log.i(MessageArea.class.getSimpleName(), "VoiceItem null:" + message.getContent());
				ToastUtil.showErrorLong(I18NUtil.getString("media_download_failed"));
				return;
			}

			// The check uses the item's own URL, because that is the URL registered for a running
			// recording download.
			if (actionService.hasDownloadUrl(item.getUrl())) {
				return;
			}
			
			File localRecFile = VoicemailManager.getLocalVoiceItemFile(item);

			// A non-null local file takes precedence over the cache; if it is non-null but
			// missing, nothing is opened and no download starts.
			if (localRecFile != null) {
				if (localRecFile.exists()) {
					actionService.openFile(localRecFile);
				}
			} else {
				// Download and open the file.
				File cacheFile = VoicemailManager.getVoiceItemCacheFile(item);
				// Without a cache location there is nowhere to store the download, so the click is
				// ignored.
				if (cacheFile == null) {
					return;
				}

				if (cacheFile.exists()) {
					actionService.openFile(cacheFile);
				} else {
					downloadAndOpenRecording(actionService, packetId, fileInfoStorageId, cacheFile, item, isLeft(targetMap));
				}
			}
		} // end synchronized
	}
	
	private static void downloadAndOpenRecording(final ActionService actionService, final String packetId, final String fileInfoStorageId, final File cacheFile, VoiceItem item, boolean isLeft) {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				try {
					FileProgressBarRenderer.render(actionService, packetId, fileInfoStorageId, isLeft);
				} catch (UCThreadException e) {
					Log.e(MessageArea.class.getSimpleName(), e.getLocalizedMessage(), e);
				}
			}
		});

		String fileDownloadURL = item.getUrl();
		String newURL = "https://" + CommonUtil.getHttpsIpPort(UCChatClient.context)
		+ fileDownloadURL.substring(fileDownloadURL.indexOf("/ucrm"));
		
		// The inOffice flag is appended with '&', after whatever query the /ucrm part already
		// carries.
		if (PreferencesUtil.isInOffice(UCChatClient.context)) {
			newURL += "&inOffice=true";
		} else {
			newURL += "&inOffice=false";
		}
		
		// Unlike the document download, which passes 0, this task gets the VoiceItem's file size.
		DownloadFileTask task = new DownloadFileTask(UCChatClient.context, newURL, cacheFile, item.getFileSize(),
				new MyRecordingDownloadOpenTaskCallBack(actionService, packetId, cacheFile, item));


		actionService.registerDownloadMap(packetId, task);
		actionService.registerDownloadUrlMap(packetId, fileDownloadURL);
		task.start();
	}
}

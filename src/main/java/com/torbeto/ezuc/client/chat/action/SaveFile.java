/*
 * Saves a chat file attachment to a location the user picks. handle checks, under a lock on the
 * ActionService, that the packet has no download task yet, and then queues doSaveFile on the
 * JavaFX thread. doSaveFile shows the file chooser and copies the local cache file when it already
 * exists. Otherwise it starts a DownloadFileTask into the cache, whose callback receives both the
 * cache file and the chosen target. The task and its original URL are registered under the packet
 * id before the task starts.
 */
package com.torbeto.ezuc.client.chat.action;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.chat.ActionService;
import com.torbeto.ezuc.client.chat.DownloadFileTask;
import com.torbeto.ezuc.client.chat.ElementAttrMap;
import com.torbeto.ezuc.client.chat.MessageArea;
import com.torbeto.ezuc.client.chat.dom.DomUtil;
import com.torbeto.ezuc.client.chat.dom.FileProgressBarRenderer;
import com.torbeto.ezuc.client.chat.dom.UCThreadException;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.ToastUtil;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javafx.application.Platform;

public class SaveFile extends ActionBase {

	public static void handle(final ActionService actionService, final ElementAttrMap targetMap) {
		// The lock covers only this check; the task is registered later, inside the queued
		// doSaveFile.
		synchronized (actionService) {

			String packetId = targetMap.get("packetId");
			if (actionService.hasDownloadTask(packetId)) {
				return;
			}

			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					try {
						doSaveFile(actionService, targetMap);
					} catch (UCThreadException e) {
						Log.e(MessageArea.class.getSimpleName(), e.getLocalizedMessage(), e);
					}
				}
			});
		}
	}

	private static void doSaveFile(ActionService actionService, final ElementAttrMap targetMap) throws UCThreadException {
		String packetId = targetMap.get("packetId");
		String fileInfoStorageId = targetMap.get("fileInfoStorageId");
		Message message = actionService.getMessageByPacketId(packetId);
		String fileName = message.getFileNameForDisp();
		String fileDownloadURL = message.getFileDownloadURL();
		File saveAsFile = DomUtil.selectFileFromChooser(actionService.getWindow(), fileName);
		// A null result from the chooser ends the action with nothing copied or downloaded.
		if (saveAsFile != null) {
			File cacheFile = FileUtil.getDownloadCacheFile(fileDownloadURL);
			if (cacheFile.exists()) {
				try {
					Files.copy(cacheFile.toPath(), saveAsFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
					ToastUtil.showShort(I18NUtil.getString("media_save_to_local_success"));
				} catch (IOException e) {
					Log.e(SaveFile.class.getSimpleName(), e.getLocalizedMessage(), e);
				}
			} else if (!actionService.hasDownloadUrl(fileDownloadURL)) {

				// Reached only when no cache file exists and the original URL is not already
				// registered as downloading; otherwise nothing happens.
				FileProgressBarRenderer.render(actionService, packetId, fileInfoStorageId, isLeft(targetMap));

				// Rebuild the download URL against the configured HTTPS host and port
				String newURL = "https://" + CommonUtil.getHttpsIpPort(UCChatClient.context)
						+ fileDownloadURL.substring(fileDownloadURL.indexOf("/ucrm"));
				DownloadFileTask task = new DownloadFileTask(UCChatClient.context, newURL, cacheFile, 0L, new MyDownloadSaveAsTaskCallBack(actionService, packetId, cacheFile, saveAsFile));
				actionService.registerDownloadMap(packetId, task);
				// The original URL is stored, not the rebuilt one, because hasDownloadUrl above is
				// checked against the original.
				actionService.registerDownloadUrlMap(packetId, fileDownloadURL);
				task.start();
			}
		}
	}
}

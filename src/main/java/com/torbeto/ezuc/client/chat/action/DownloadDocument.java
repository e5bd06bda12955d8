/*
 * Handles a click on a document message. Under the ActionService lock it refuses a second download
 * for the same packet or URL. If a cached copy exists it opens that copy; otherwise it starts a
 * DownloadFileTask that writes into the cache file. Opening copies the cached bytes into the doc
 * root under the display name, after checking that the name stays inside the doc root, and passes
 * the copy to actionService.openFile. The progress bar is drawn on the JavaFX thread, while the
 * task is registered and started on the calling thread.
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
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.ToastUtil;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.FileUtil;
import com.torbeto.mobile.ezuc.util.MediaFileUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javafx.application.Platform;

public class DownloadDocument extends ActionBase {

	/**
	 * Holding the actionService monitor makes the check-then-register steps atomic with respect to
	 * the other handlers here that lock the same object, so two quick clicks cannot both start a
	 * task.
	 */
	public static void handle(final ActionService actionService, final ElementAttrMap targetMap) {
		synchronized (actionService) {
			final String packetId = targetMap.get("packetId");

			// If the task exists (downloading/waiting/paused), we should skip the following steps to avoid duplicated downloading tasks.
			if (actionService.hasDownloadTask(packetId)) {
				return;
			}

			final Message message = actionService.getMessageByPacketId(packetId);
			final String fileDownloadURL = message.getFileDownloadURL();

			// This second guard is keyed by URL, so the same file attached to another packet whose
			// download is already registered is not fetched twice.
			if (actionService.hasDownloadUrl(fileDownloadURL)) {
				Log.i(DownloadDocument.class.getSimpleName(), "Downloading " + fileDownloadURL + ", skip now ...");

				return;
			}

			final String fileName = message.getFileNameForDisp();
			final File cacheFile = FileUtil.getDownloadCacheFile(fileDownloadURL);
			if (cacheFile.exists()) {
				handleFileCacheOpen(actionService, cacheFile, fileName);
			} else {
				if (TextUtils.isBlank(fileDownloadURL)) {
					return;
				}

				// Only URLs that contain /ucrm can be rewritten below; any other URL ends with a
				// corrupted-path toast and no download.
				int index = fileDownloadURL.indexOf("/ucrm");
				if (index == -1) {
					ToastUtil.show(UCChatClient.context, I18NUtil.getString("media_filepath_is_corrupted"), 10);
					return;
				}
				final String fileInfoStorageId = targetMap.get("fileInfoStorageId");

				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						try {
							FileProgressBarRenderer.render(actionService, packetId, fileInfoStorageId, isLeft(targetMap));
						} catch (UCThreadException e) {
							Log.e(MessageArea.class.getSimpleName(), e.getLocalizedMessage(), e);
						}
					}
				});
				String newURL = "https://" + CommonUtil.getHttpsIpPort(UCChatClient.context)
						+ fileDownloadURL.substring(fileDownloadURL.indexOf("/ucrm"));
				DownloadFileTask task = new DownloadFileTask(UCChatClient.context, newURL, cacheFile, 0,
						new MyDownloadOpenTaskCallBack(actionService, packetId, fileName, cacheFile, fileDownloadURL));
				// Both registrations happen before start(), so a click that arrives after this
				// block already sees the task through hasDownloadTask or hasDownloadUrl.
				actionService.registerDownloadMap(packetId, task);
				actionService.registerDownloadUrlMap(packetId, fileDownloadURL);
				task.start();
			}
		} // end synchronized
	}

	public static void handleFileCacheOpen(final ActionService actionService, final File cacheFile, String fileName) {
		try {
			// copy file for docroot
			File fileToDiaplay = new File(MediaFileUtil.getDocRoot(UCChatClient.context), fileName);
			// Canonical forms resolve .. segments and links, so the prefix test compares real
			// locations; a name such as ../x.pdf lands outside the doc root, and a name of "."
			// resolves to the root itself, and both are rejected.
			File docRoot = new File(MediaFileUtil.getDocRoot(UCChatClient.context), ".").getCanonicalFile();
			File targetFile = fileToDiaplay.getCanonicalFile();
			if (!targetFile.toPath().startsWith(docRoot.toPath()) || targetFile.equals(docRoot)) {
				Log.e(MessageArea.class.getSimpleName(), "Invalid file name: " + fileName);
				return;
			}
			// The copy is made only when the display copy is missing or its content differs from
			// the cache; REPLACE_EXISTING lets a stale file with the same name be overwritten.
			if (!fileToDiaplay.exists() || !FileUtil.contentEquals(fileToDiaplay, cacheFile)) {
				Files.copy(cacheFile.toPath(), fileToDiaplay.toPath(), StandardCopyOption.REPLACE_EXISTING);
			}

			actionService.openFile(fileToDiaplay);
		} catch (Exception e) {
			Log.e(MessageArea.class.getSimpleName(), e.getLocalizedMessage(), e);
		}
	}

}

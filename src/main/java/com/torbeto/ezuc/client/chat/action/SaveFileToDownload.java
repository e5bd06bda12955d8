/*
 * Saves a chat file attachment straight into the Downloads folder in the user's home directory,
 * under the attachment's display name and without asking. The flow matches the save-as handler: a
 * locked check for an existing download task, then work queued on the JavaFX thread. That work
 * either copies the existing cache file, or registers and starts a download whose callback gets
 * the cache file and the target. The action silently stops when the Downloads folder does not
 * exist or when the target would fall outside it.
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
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javafx.application.Platform;

public class SaveFileToDownload extends ActionBase {

	public static void handle(final ActionService actionService, final ElementAttrMap targetMap) {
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
		String userHome = System.getProperty("user.home");
		File defaultDownloads = new File(userHome, "Downloads");

		// A missing folder is not created; the save is simply skipped.
		if (!defaultDownloads.exists()) {
			return;
		}

		File saveAsFile = new File(defaultDownloads, fileName);
		// Guards against display names that leave the folder: a name such as ../a.txt normalizes
		// to a.txt in the home directory and is rejected.
		if (!isInsideFolder(defaultDownloads, saveAsFile)) {
			return;
		}
		if (saveAsFile != null) {
			File cacheFile = FileUtil.getDownloadCacheFile(fileDownloadURL);
			if (cacheFile.exists()) {
				try {
					Files.copy(cacheFile.toPath(), saveAsFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
					ToastUtil.showShort(I18NUtil.getString("media_save_to_local_success"));
				} catch (IOException e) {
					// A copy failure only prints a stack trace; no toast is shown.
					e.printStackTrace();
				}
			} else if (!actionService.hasDownloadUrl(fileDownloadURL)) {
				// Runs only when there is no cache file and the original URL is not already
				// registered for download. The URL rewrite below keeps everything from /ucrm
				// onward and throws if that part is missing.
				FileProgressBarRenderer.render(actionService, packetId, fileInfoStorageId, isLeft(targetMap));
				// Rebuild the download URL against the configured HTTPS host and port
				String newURL = "https://" + CommonUtil.getHttpsIpPort(UCChatClient.context)
						+ fileDownloadURL.substring(fileDownloadURL.indexOf("/ucrm"));
				DownloadFileTask task = new DownloadFileTask(UCChatClient.context, newURL, cacheFile, 0L,
						new MyDownloadSaveAsToDownloadTaskCallBack(actionService, packetId, cacheFile, saveAsFile));
				actionService.registerDownloadMap(packetId, task);
				actionService.registerDownloadUrlMap(packetId, fileDownloadURL);
				task.start();
			}
		}
	}

	/**
	 * Path.startsWith compares whole name elements, so a sibling folder named Downloads2 is not
	 * counted as inside Downloads. The equality test excludes the folder itself.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		java.nio.file.Path base = folder.toPath().toAbsolutePath().normalize();
		java.nio.file.Path target = file.toPath().toAbsolutePath().normalize();
		return target.startsWith(base) && !target.equals(base);
	}
}

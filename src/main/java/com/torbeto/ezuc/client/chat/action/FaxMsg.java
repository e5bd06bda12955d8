/*
 * Handles a request to fax the file attached to a message. Under the actionService lock it skips
 * packets that already have a task. If the attachment is cached and no larger than 20 MB, it
 * passes the file to SelectFileHandler.handleSelectedFileForFax with a callback that uploads the
 * fax through FaxActionUtil. Otherwise it downloads the attachment into the cache with
 * MyDownloadFaxCallBack, which receives the same fax callback.
 */
package com.torbeto.ezuc.client.chat.action;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.chat.ActionService;
import com.torbeto.ezuc.client.chat.DownloadFileTask;
import com.torbeto.ezuc.client.chat.ElementAttrMap;
import com.torbeto.ezuc.client.chat.FaxActionUtil;
import com.torbeto.ezuc.client.chat.MessageArea;
import com.torbeto.ezuc.client.chat.SelectFileHandler;
import com.torbeto.ezuc.client.chat.dom.FileProgressBarRenderer;
import com.torbeto.ezuc.client.chat.dom.UCThreadException;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.bean.FaxTransferInfo;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.FaxSelectionCallback;
import com.torbeto.mobile.ezuc.util.FileUtil;

import java.io.File;
import java.util.ArrayList;

import javafx.application.Platform;

import javax.swing.JOptionPane;

public class FaxMsg extends ActionBase {

	public static void handle(final ActionService actionService, final ElementAttrMap targetMap) {
		synchronized (actionService) {
			final String packetId = targetMap.get("packetId");

			// If the task exists (downloading/waiting/paused), we should skip the following steps to avoid duplicated downloading tasks.
			if (actionService.hasDownloadTask(packetId)) {
				return;
			}

			final String fileInfoStorageId = targetMap.get("fileInfoStorageId");
			final Message message = actionService.getMessageByPacketId(packetId);
			final String fileDownloadURL = message.getFileDownloadURL();

			// The callback is built once and shared by both branches, so a fax from the cache and
			// a fax after download go through the same upload path; upload errors are only
			// printed.
			final FaxSelectionCallback faxSelectionCallback = new FaxSelectionCallback() {

				@Override
				public void onSendFile(FaxTransferInfo fileTransferInfo) {
					try {
						FaxActionUtil.uploadFax(fileTransferInfo, actionService.getParentPanel());
					} catch (Exception e) {
						e.printStackTrace();
					}

				}

			};

			final File cacheFile = FileUtil.getDownloadCacheFile(fileDownloadURL);
			if (cacheFile.exists()) {
				
				// 20 MB upper limit for faxed documents
				long fileSize = cacheFile.length();
		    	// 20971520 is 20 × 1024 × 1024 bytes; for example, a 21,000,000-byte file exceeds
		    	// it and gets an error dialog instead of the fax flow.
		    	if (fileSize > 20971520L) {
		    		JOptionPane.showMessageDialog(actionService.getParentPanel(),
							String.format(I18NUtil.getString("chat_validation_doc_maxsize"), FileUtil.convertFileSizeDisplay(20971520L)),
					I18NUtil.getString("common_title_error"), JOptionPane.ERROR_MESSAGE);
		    		return;
		    	}
				
				ArrayList<File> fileList = new ArrayList<File>();
				fileList.add(cacheFile);

				// The cached file goes in as a one-element list, with null as the second argument.
				SelectFileHandler.handleSelectedFileForFax(fileList, null, faxSelectionCallback);
			} else {
				// Here the URL guard applies only when a download would start, so a cached file
				// can be faxed even while the same URL is downloading for another packet.
				if (actionService.hasDownloadUrl(fileDownloadURL)) {
					return;
				}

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
						new MyDownloadFaxCallBack(actionService, packetId, cacheFile, faxSelectionCallback));

				// The task is registered before start(), so a repeated click is rejected by the
				// checks at the top of handle.
				actionService.registerDownloadMap(packetId, task);
				actionService.registerDownloadUrlMap(packetId, fileDownloadURL);
				task.start();
			}
		} // end synchronized

	}

}

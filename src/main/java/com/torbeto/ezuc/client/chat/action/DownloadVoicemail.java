/*
 * Handles a click on a voicemail message as a play/stop toggle. Only the duplicate-task check runs
 * under the actionService lock; the rest is queued to the JavaFX thread. There it stops any
 * current playback, marks the message played and removes its unplayed icon, then plays the cached
 * audio or downloads it first. A download renders a progress bar, builds an HTTPS URL with an
 * inOffice flag, and registers a DownloadFileTask by packet id and item URL before starting it;
 * MyVoicemailDownloadOpenTaskCallBack receives the result.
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

import javax.swing.SwingUtilities;

import org.w3c.dom.Element;

public class DownloadVoicemail extends ActionBase {
	public static void handle(final ActionService actionService, final ElementAttrMap targetMap) {
		synchronized (actionService) {
			final String packetId = targetMap.get("packetId");
			final String fileInfoStorageId = targetMap.get("fileInfoStorageId");
			Log.i(DownloadVoicemail.class.getSimpleName(), "Click Audio icon---------" + packetId);

			// If the task exists (downloading/waiting/paused), we should skip the following steps to avoid duplicated downloading tasks.
			if (actionService.hasDownloadTask(packetId)) {
				return;
			}

			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					try {
						Message message = actionService.getMessageByPacketId(packetId);
						int audioPlayType = 2;
						
						// Clicking the message that is already playing only stops it; clicking
						// another message first stops the current audio and then handles the new
						// one.
						if (actionService.isMsgPlayCurrent(packetId)) {
							actionService.stopAudioFile();
							return;
						} else {
							actionService.stopAudioFile();							
						}						
						
						if (!message.isPlayed()) {
							ChatRoomManager.markMsgAsPlayed(UCChatClient.context, message);
							// The unplayed marker is the DOM element whose id is
							// otherVoicemailUnplayIcon_ plus the packet id; removing it from its
							// parent updates the view at once.
							Element elem_audioUnplay = actionService.getElementById("otherVoicemailUnplayIcon_" + packetId);
							if (elem_audioUnplay != null) {
								elem_audioUnplay.getParentNode().removeChild(elem_audioUnplay);
							}
						} 
						
						VoiceItem item = VoicemailManager.getVoiceItemByMessage(UCChatClient.context, message);
						if (item == null) {
							Log.i(MessageArea.class.getSimpleName(), "VoiceItem null:" + message.getContent());
							ToastUtil.showErrorLong(I18NUtil.getString("media_download_failed"));
							return;
						}
						
						// skip shared file
						if (item.getGroup() != 0) {
							return;
						}
	
						if (actionService.hasDownloadUrl(item.getUrl())) {
							return;
						}
						
						// Download and open the file.
						File cacheFile = VoicemailManager.getVoiceItemCacheFile(item);
						// Without a cache location there is nowhere to store the audio, so nothing
						// is played or downloaded.
						if (cacheFile == null) {
							return;
						}

						// File exists
						if (cacheFile.exists()) {
							try {		
								actionService.playAudioFile(targetMap, message, cacheFile, audioPlayType);
							} catch (Exception e) {
								Log.e(MessageArea.class.getSimpleName(), e.getLocalizedMessage(), e);
								// The error toast is posted to the Swing thread, separate from the
								// JavaFX thread that this code runs on.
								SwingUtilities.invokeLater(new Runnable() {
									@Override
									public void run() {
										ToastUtil.showErrorLong("cannot open audio:" + e.getLocalizedMessage());											
		                            }
	                            });
							}
						} else {
							downloadAndOpenVoiceRecording(actionService, item, message, fileInfoStorageId, cacheFile, targetMap);
						}
					} catch (UCThreadException e) {
						Log.e(MessageArea.class.getSimpleName(), e.getLocalizedMessage(), e);
					}
				}
			});
		}
	}
	
	private static void downloadAndOpenVoiceRecording(final ActionService actionService, VoiceItem item, final Message message, final String fileInfoStorageId, final File cacheFile, final ElementAttrMap targetMap) {
		// This method is called from the JavaFX thread, so the progress bar is drawn in a later
		// pass, after the task below has been registered and started.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				try {
					FileProgressBarRenderer.render(actionService, message.getPacketId(), fileInfoStorageId, isLeft(targetMap));
				} catch (UCThreadException e) {
					Log.e(MessageArea.class.getSimpleName(), e.getLocalizedMessage(), e);
				}
			}
		});

		String fileDownloadURL = item.getUrl();
		String newURL = "https://" + CommonUtil.getHttpsIpPort(UCChatClient.context)
		+ fileDownloadURL.substring(fileDownloadURL.indexOf("/ucrm"));
		
		if(PreferencesUtil.isInOffice(UCChatClient.context)){
			newURL += "&inOffice=true";			
		}else{
			newURL += "&inOffice=false";
		}
		
		DownloadFileTask task = new DownloadFileTask(UCChatClient.context, newURL, cacheFile, item.getFileSize(),
				new MyVoicemailDownloadOpenTaskCallBack(actionService, message, cacheFile, targetMap));


		// The task is registered under the message's packet id, which is the key that the guard in
		// handle checks.
		actionService.registerDownloadMap(message.getPacketId(), task);
		actionService.registerDownloadUrlMap(message.getPacketId(), item.getUrl());
		task.start();
	}
}

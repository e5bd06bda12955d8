/*
 * Saves a voicemail or personal recording attached to a chat message to a file the user picks in a
 * save dialog. handle takes the ActionService lock, skips packets that already have a download
 * task, and posts doSaveFile to the JavaFX thread, where the dialog has to run. doSaveFile filters
 * by message type, resolves the VoiceItem and its display name, and asks for a target. If
 * VoicemailManager returns a local recording file, it is copied when it exists; with no local
 * file, the cache file is copied, or downloaded first when absent. A download is registered in
 * ActionService by packet id, and its callback receives both the cache and target files.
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
import com.torbeto.mobile.ezuc.bean.VoiceItem;
import com.torbeto.mobile.ezuc.manager.VoicemailManager;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javafx.application.Platform;

/*
 * save either directly from the local or cache file, or after downloading it to the cache
 */
public class SaveVoicePersonalFile extends ActionBase {

	public static void handle(final ActionService actionService, ElementAttrMap targetMap) {
		synchronized (actionService) {
			String packetId = targetMap.get("packetId");

			// An existing download task for this packet means a transfer is already running, so
			// the click is ignored instead of starting a second one.
			if (actionService.hasDownloadTask(packetId)) {
				return;
			}
			//~ get the message's vi, then vi's url, then registerDownloadXXMaps
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					// doSaveFile shows a dialog and renders into the DOM, which need the JavaFX
					// application thread; a UCThreadException from it is only logged.
					try {
						doSaveFile(actionService, targetMap);
					} catch (UCThreadException e) {
						Log.e(MessageArea.class.getSimpleName(), e.getLocalizedMessage(), e);
					}
				}
			});
		}
	}

	//this is sitting on the UIThread
	private static void doSaveFile(final ActionService actionService, ElementAttrMap targetMap) throws UCThreadException {
		String packetId = targetMap.get("packetId");
		String fileInfoStorageId = targetMap.get("fileInfoStorageId");

		Message message = actionService.getMessageByPacketId(packetId);
		int msgType = message.getMsgType();
	    // Only message types 12, 1005, 13 and 1006 are handled; any other type returns with no
	    // message to the user.
	    if(msgType != 12 &&
	    		msgType != 1005 &&
	    		msgType != 13 &&
	    		msgType != 1006) {
	    	return;
	    }

	    VoiceItem item = VoicemailManager.getVoiceItemByMessage(UCChatClient.context, message);
	    // With no VoiceItem the user gets the media_download_failed error toast, while a null
	    // display name below only logs and returns.
	    if(item == null) {
	    	Log.i(MessageArea.class.getSimpleName(), "VoiceItem null:" + message.getContent());
	    	ToastUtil.showErrorLong(I18NUtil.getString("media_download_failed"));
	        return;	    	
	    }
	    
	    String fileName = VoicemailManager.getVoiceItemDispName(item);
	    if(fileName == null) {
	    	Log.i(SaveVoicePersonalFile.class.getSimpleName(), "filename is null");
	    	return;
	    }

		// Blocks until the modal dialog closes; null means the user cancelled, and then nothing
		// else happens.
		File saveAsFile = DomUtil.selectFileFromChooser(actionService.getWindow(), fileName);
		
		if (saveAsFile != null) {
			File localRecFile = VoicemailManager.getLocalVoiceItemFile(item);
			if(localRecFile!=null){
				//check for local record file on disk first
				if(localRecFile.exists()){
					try {
						// REPLACE_EXISTING lets saving over an existing file succeed instead of
						// failing with FileAlreadyExistsException; an IOException only prints a
						// stack trace and shows no toast.
						Files.copy(localRecFile.toPath(), saveAsFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
						ToastUtil.showShort(I18NUtil.getString("media_save_to_local_success"));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}else{
				long id = item.getId();
				int type = item.getGroup();
				Log.i(MessageArea.class.getSimpleName(), "doDeleteVoiceMail : id " + id + " Type :" + type);

				//ok, check first if the cache file already exists
				File cacheFile = VoicemailManager.getVoiceItemCacheFile(item);
				
				//if cache file exists, just save to local directly
				if(cacheFile.exists()){
					try {
						Files.copy(cacheFile.toPath(), saveAsFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
						ToastUtil.showShort(I18NUtil.getString("media_save_to_local_success"));
					} catch (IOException e) {
						e.printStackTrace();
					}
				}else{
					//otherwise download it to the cache first, then save it
					FileProgressBarRenderer.render(actionService, packetId, fileInfoStorageId, isLeft(targetMap));
					
					// The progress bar is rendered before the download starts, and
					// MyVoicemailSaveAsTaskCallBack is handed the cache and target files.
					downloadAndSaveAsVoiceRecording(actionService, packetId, fileInfoStorageId, cacheFile, saveAsFile, item);
				}
			}
		}
	}

	private static void downloadAndSaveAsVoiceRecording(final ActionService actionService, final String packetId, final String fileInfoStorageId, final File cacheFile, File saveAsFile, VoiceItem item) {
		String fileDownloadURL = item.getUrl();

		// hasDownloadUrl checks URLs recorded by registerDownloadUrlMap, so the same voice item is
		// not fetched twice at once.
		if (actionService.hasDownloadUrl(fileDownloadURL)) {
			return;
		}

    	String newURL = "https://" + CommonUtil.getHttpsIpPort(UCChatClient.context) + fileDownloadURL.substring(fileDownloadURL.indexOf("/ucrm"));

		if(PreferencesUtil.isInOffice(UCChatClient.context)){
			newURL += "&inOffice=true";
		}else{
			newURL += "&inOffice=false";
		}
		DownloadFileTask task = new DownloadFileTask(UCChatClient.context, newURL, cacheFile, item.getFileSize(), 
				new MyVoicemailSaveAsTaskCallBack(actionService, packetId, cacheFile, saveAsFile));
		// Both maps are filled before start, so the duplicate checks in handle and above see this
		// download from now on; the URL is stored under the packet id.
		actionService.registerDownloadMap(packetId, task);
		actionService.registerDownloadUrlMap(packetId, fileDownloadURL);
		task.start();
	}		
}

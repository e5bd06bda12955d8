/*
 * Saves a voicemail or personal recording from a chat message straight into the Downloads folder
 * under the user's home directory, with no dialog. handle takes the ActionService lock, skips
 * packets with a download task already registered, and posts doSaveFile to the JavaFX thread.
 * doSaveFile filters by message type, resolves the VoiceItem and its display name, reduces that
 * name to its last path segment and targets Downloads. If VoicemailManager returns a local
 * recording file, it is copied when it exists; with no local file, the cache file is copied, or
 * downloaded first when absent. The download is registered in ActionService by packet id, and its
 * callback gets the cache and target files.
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
import com.torbeto.mobile.ezuc.manager.VoicemailManager;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javafx.application.Platform;

/*
 * save to the user's Downloads folder, either directly from the local or cache file,
 * or after downloading it to the cache
 */
public class SaveVoicePersonalFileToDownload extends ActionBase {

	public static void handle(final ActionService actionService, ElementAttrMap targetMap) {
		synchronized (actionService) {
			String packetId = targetMap.get("packetId");

			// A registered download task for this packet means a transfer is already under way, so
			// the request is dropped.
			if (actionService.hasDownloadTask(packetId)) {
				return;
			}
			//~ get the message's vi, then vi's url, then registerDownloadXXMaps
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					// Runs on the JavaFX thread; a UCThreadException from doSaveFile is only
					// logged.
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
	    // Message types outside 12, 1005, 13 and 1006 return without any feedback.
	    if(msgType != 12 &&
	    		msgType != 1005 &&
	    		msgType != 13 &&
	    		msgType != 1006) {
	    	return;
	    }

	    VoiceItem item = VoicemailManager.getVoiceItemByMessage(UCChatClient.context, message);
	    // A missing VoiceItem shows the media_download_failed error toast, while a null display
	    // name below is only logged.
	    if(item == null) {
	    	Log.i(MessageArea.class.getSimpleName(), "VoiceItem null:" + message.getContent());
	    	ToastUtil.showErrorLong(I18NUtil.getString("media_download_failed"));
	        return;	    	
	    }
	    
	    String fileName = VoicemailManager.getVoiceItemDispName(item);
	    if(fileName == null) {
	    	Log.i(SaveVoicePersonalFileToDownload.class.getSimpleName(), "filename is null");
	    	return;
	    }

		String userHome = System.getProperty("user.home");
		File defaultDownloads = new File(userHome, "Downloads");
	    // Without an existing Downloads folder the save is dropped silently; this code never
	    // creates the folder.
	    if(!defaultDownloads.exists()) {
	        return;
	    }
		
		// keep only the last path segment so the file lands directly in Downloads
		String baseName = fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
		// For "a/b\c.wav" the last '/' is at 1 and the last '\' at 3, so the name becomes "c.wav".
		// With no separator both indexes are -1, and the whole name is kept. Empty, "." and ".."
		// are refused because they would resolve to Downloads itself or its parent.
		if (baseName.isEmpty() || baseName.equals(".") || baseName.equals("..")) {
			Log.i(SaveVoicePersonalFileToDownload.class.getSimpleName(), "invalid filename:" + fileName);
			return;
		}

		File saveAsFile = new File(defaultDownloads, baseName);
		
		if (saveAsFile != null) {
			File localRecFile = VoicemailManager.getLocalVoiceItemFile(item);
			if(localRecFile!=null){
				//check for local record file on disk first
				if(localRecFile.exists()){
					try {
						// A file of the same name in Downloads is replaced without asking; an
						// IOException is only printed, with no toast.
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
					
					// The progress bar is shown before the download starts, and
					// MyVoicemailSaveAsToDownloadTaskCallBack gets the cache and target files.
					downloadAndSaveAsVoiceRecording(actionService, packetId, fileInfoStorageId, cacheFile, saveAsFile, item);
				}
			}
		}
	}

	private static void downloadAndSaveAsVoiceRecording(final ActionService actionService, final String packetId, final String fileInfoStorageId, final File cacheFile, File saveAsFile, VoiceItem item) {
		String fileDownloadURL = item.getUrl();

		// An item URL already registered by registerDownloadUrlMap is being fetched, so this
		// returns without a second download.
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
				new MyVoicemailSaveAsToDownloadTaskCallBack(actionService, packetId, cacheFile, saveAsFile));
		// Registering both entries before start makes the early returns in handle and above see
		// this download.
		actionService.registerDownloadMap(packetId, task);
		actionService.registerDownloadUrlMap(packetId, fileDownloadURL);
		task.start();
	}		
}

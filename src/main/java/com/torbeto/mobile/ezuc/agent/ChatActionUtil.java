/*
 * Static entry points for sending chat content. Text and location are Base64-encoded and handed to
 * WebAgent as ChatSendMsgTask objects. Files are checked, images are optionally compressed, and
 * the result is handed over as ChatUploadSendFileTask objects. resendMessage chooses one of these
 * paths again from a stored Message's type and status. Limits come from PreferencesUtil, and
 * problems are reported with toasts or with Swing error dialogs shown over the given parent
 * component.
 */
package com.torbeto.mobile.ezuc.agent;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.component.UCUploadFileChooser;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.GraphicUtil;
import com.torbeto.ezuc.client.util.ToastUtil;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.util.AppUtils;
import com.torbeto.mobile.ezuc.util.FileUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.awt.Component;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.swing.JOptionPane;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class ChatActionUtil {

	/**
	 * 10 * 1024 * 1024 = 10,485,760 bytes; compressed images are scaled down until they are no
	 * larger than this.
	 */
	public static final int UPLOAD_IMAGE_MAX_SIZE = 1024 * 1024 * 10;
	
	public static boolean sendMessage(String refPacketId, List<ChatReceiver> chatReceiverList, String data) {
		int limit = PreferencesUtil.getTextUploadUpperLimit(UCChatClient.context);
		Log.i(ChatActionUtil.class.getSimpleName(), "size check: msg:" + data.length() + " vs limit:" + limit);
		// The limit is compared with the String length in UTF-16 chars, not with the encoded size;
		// e.g. with a limit of 500, a 501-char message is refused with a toast and nothing is
		// sent.
		if (data.length() > limit) {
			ToastUtil.show(UCChatClient.context, String.format(I18NUtil.getString("chat_text_too_long"), limit), 10);
			return false;
		}
		
		// The task carries both the Base64 of the UTF-8 bytes and the raw text, with message type
		// 0.
		String dataPlainText = Base64.encodeBase64String(data.getBytes(StandardCharsets.UTF_8)); //encode all data
		
		ChatSendMsgTask info = new ChatSendMsgTask(refPacketId, chatReceiverList, dataPlainText, data, 0);
		WebAgent.getInstance().sendChatText(info);
		return true;
	}
	
	/**
	 * Unlike sendMessage, this has no length check; the address is encoded the same way and sent
	 * as type 8, with the coordinates and title set on the task.
	 */
	public static void sendLocation(String refPacketId, List<ChatReceiver> chatReceiverList, String title, String address, double latitude, double longitude) {
		String addressPlainText = Base64.encodeBase64String(address.getBytes(StandardCharsets.UTF_8));
		ChatSendMsgTask info = new ChatSendMsgTask(refPacketId, chatReceiverList, addressPlainText, address, 8);
		info.setLatitude(latitude);
		info.setLongitude(longitude);
		info.setTitle(title);
		WebAgent.getInstance().sendChatText(info);
	}
	
	public static boolean resendMessage(List<ChatReceiver> chatReceiverList, Message message, Component parentComp) {
		
		// refPacketId stays null when props are missing, cannot be parsed or lack the key; a parse
		// error is only logged and the resend goes on.
		String refPacketId = null;
		if (message.getProps() != null) {
			try {
				JSONObject propObj = new JSONObject(message.getProps());
				if (propObj.has("refPacketId")) {
					refPacketId = propObj.getString("refPacketId");
				}
			} catch (Exception e) {
				Log.e(ChatActionUtil.class.getSimpleName(), e.getMessage(), e);
			}
		}
		
		// Types 1 and 6 resend the stored content unchanged in both content slots and keep the
		// stored duration.
		if (message.getMsgType() == 1) {
			String msgContent = message.getContent();
			ChatSendMsgTask info = new ChatSendMsgTask(refPacketId, chatReceiverList, msgContent, msgContent, 1);
			info.setDuration(message.getDuration());
			WebAgent.getInstance().sendChatText(info);
			return  true;
		} else if (message.getMsgType() == 6) {
			String msgContent = message.getContent();
			ChatSendMsgTask info = new ChatSendMsgTask(refPacketId, chatReceiverList, msgContent, msgContent, 6);
			info.setDuration(message.getDuration());
			WebAgent.getInstance().sendChatText(info);
			return  true;
		} else if (message.getMsgType() == 0) {
			// Type 0 goes back through sendMessage, so the stored text is encoded again and
			// checked against the current limit.
			return sendMessage(refPacketId, chatReceiverList, message.getContent());
		} else if ("REJECTED".equals(message.getStatus()) || "E".equals(message.getStatus())) {
			ChatSendFileTask task = new ChatSendFileTask(refPacketId, chatReceiverList, message.getFileName(), message.getFileSize(), message.getContent(), message.getMsgType());
			if (StringUtils.isNotBlank(message.getMimeType())) {
				task.setMimeType(message.getMimeType());
			}
			task.setFileExtraInfo(message.getExtraMsgInfo());
			task.setFileDownloadUrl(message.getFileDownloadURL());
			WebAgent.getInstance().sendChatFile(task);
			return true;
		} else if ("UPLOAD_FAILED".equals(message.getStatus())) {
			// UPLOAD_FAILED runs the local file through uploadFile's full checks again with
			// original set to true, so no compression is applied.
			File imageFile = new File(message.getFileLocalPathToFetch());
			return uploadFile(chatReceiverList, imageFile, true, message.getExtraMsgInfo(), parentComp);
		} else {
			return false;
		}
	}
	
	/**
	 * Checks run in order: the file exists, the extension is allowed, the size fits, then the
	 * extra text fits. Each failure shows its own message and returns false before anything is
	 * queued.
	 */
	public static boolean uploadFile(List<ChatReceiver> chatReceiverList, File file, boolean original, String extraInfo, Component parentComp) {
		if (!file.exists()) {
			Log.e(ChatActionUtil.class.getSimpleName(), "file " + file.getAbsolutePath() + " does not exist!");
			JOptionPane.showMessageDialog(parentComp, I18NUtil.getString("media_upload_failed_not_found"),
					I18NUtil.getString("common_title_error"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		String extentsion = FileUtil.getFileExtension(file);
		if (!validFileExt(extentsion)) {
			JOptionPane.showMessageDialog(parentComp, I18NUtil.getString("media_upload_failed_type_unsupported"),
					I18NUtil.getString("common_title_error"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
		//File size check 
		long limit = PreferencesUtil.getFileUploadUpperLimit(UCChatClient.context);
		long actSize = file.length();
		// -1 means no limit; e.g. with a 5 MB limit a 6 MB file is refused, while with -1 any size
		// passes.
		if (limit != -1 && actSize > limit) { //only when user set a limit and file size is larger than the limit
			JOptionPane.showMessageDialog(parentComp, String.format(I18NUtil.getString("chat_validation_doc_maxsize"), FileUtil.convertFileSizeDisplay(limit)),
					I18NUtil.getString("common_title_error"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		
		// extraInfo is measured against the same text limit as chat messages, and a null extraInfo
		// skips the check.
		int textLimit = PreferencesUtil.getTextUploadUpperLimit(UCChatClient.context);

		//Extra text length check 
		if (extraInfo != null) {
			Log.i(ChatActionUtil.class.getSimpleName(), "size check: extra:" + extraInfo.length() + " vs limit:" + textLimit);
			if (extraInfo.length() > textLimit) {
				System.out.println("=." + extraInfo.length() );
				ToastUtil.show(UCChatClient.context, String.format(I18NUtil.getString("chat_text_too_long"), textLimit), 10);
				return false;
			}
		}

		// A false result shows the general error dialog but still falls through to open the chat
		// below.
		boolean result = uploadFileLocal(chatReceiverList, file, original, extraInfo, parentComp);
		if (!result) {
			JOptionPane.showMessageDialog(parentComp, I18NUtil.getString("media_upload_failed_general"),
					I18NUtil.getString("common_title_error"), JOptionPane.ERROR_MESSAGE);
		}
		
		// Opens the chat for the last receiver in the list; an empty list opens none.
		if (chatReceiverList.size() > 0) {
			ChatReceiver chatReceiver = chatReceiverList.get(chatReceiverList.size() - 1);
			AppUtils.startChat(UCChatClient.context, chatReceiver.getReceiverJid());
		}
		return result;
	}
	
	private static boolean validFileExt(String fileExt) {
		if (UCUploadFileChooser.IMAGE_TYPES.contains(fileExt) || UCUploadFileChooser.TIFF_TYPES.contains(fileExt)
				|| UCUploadFileChooser.VIDEO_TYPES.contains(fileExt)
				|| UCUploadFileChooser.DOCUMENT_TYPES.contains(fileExt) || UCUploadFileChooser.AUDIO_TYPES.contains(fileExt)) {
			return true;
		}
		return false;
	}
	
	private static boolean uploadFileLocal(List<ChatReceiver> chatReceiverList, File file, boolean originalFlag, String extraInfo, Component parentComp) {
		String fileExt = FileUtil.getFileExtension(file);
		Log.i(ChatActionUtil.class.getSimpleName(), "try to upload file:" + file.getAbsolutePath() + ", fileExt:" + fileExt + ", originalFlag:" + originalFlag);
		
		try {
			if (UCUploadFileChooser.IMAGE_TYPES.contains(fileExt)) {
				Log.i(ChatActionUtil.class.getSimpleName(), "image type");
				// The thumbnail is made from the original file before compression can replace the
				// file variable.
				String imageBase64Content = AppUtils.genThumbnailPhoto(file);
				// Only images honour originalFlag; tiff, video, document and audio files are
				// always sent as they are.
				if (!originalFlag) {
					file = compressImageToTemp(file);
				}
				// The MIME type comes from the name of the file actually sent; a compressed temp
				// copy keeps the source extension.
				String mimeType = FileUtil.getFileMimeType(file.getName());
				ChatUploadSendFileTask info = new ChatUploadSendFileTask(chatReceiverList, file, imageBase64Content, 5, mimeType);
				info.setFileExtraInfo(extraInfo);
				WebAgent.getInstance().uploadChatFile(info);
				return true;
			} else if (UCUploadFileChooser.TIFF_TYPES.contains(fileExt)) {
				Log.i(ChatActionUtil.class.getSimpleName(), "tiff type");
				String imageBase64Content = AppUtils.genThumbnailPhoto(file);
				String mimeType = FileUtil.getFileMimeType(file.getName());
				ChatUploadSendFileTask info = new ChatUploadSendFileTask(chatReceiverList, file, imageBase64Content, 11, mimeType);
				info.setFileExtraInfo(extraInfo);
				WebAgent.getInstance().uploadChatFile(info);
				return true;
			} else if (UCUploadFileChooser.VIDEO_TYPES.contains(fileExt)) {
				Log.i(ChatActionUtil.class.getSimpleName(), "video type");
				String imageBase64Content = AppUtils.genThumbnailVideo(file);
				String mimeType = FileUtil.getFileMimeType(file.getName());
				ChatUploadSendFileTask info = new ChatUploadSendFileTask(chatReceiverList, file, imageBase64Content, 4, mimeType);
				info.setFileExtraInfo(extraInfo);
				info.setDuration(AppUtils.getVideoDuration(file));
				WebAgent.getInstance().uploadChatFile(info);
				return true;
			} else  if (UCUploadFileChooser.DOCUMENT_TYPES.contains(fileExt) || UCUploadFileChooser.AUDIO_TYPES.contains(fileExt)) {
				Log.i(ChatActionUtil.class.getSimpleName(), "doc or audio type");
				// Documents and audio get no thumbnail and use the constructor without a MIME
				// type.
				ChatUploadSendFileTask info = new ChatUploadSendFileTask(chatReceiverList, file, null, 11);
				info.setFileExtraInfo(extraInfo);
				WebAgent.getInstance().uploadChatFile(info);
				return true;
			} else {
				Log.e(ChatActionUtil.class.getSimpleName(), "other type exten:" + fileExt);
			}
		} catch (Throwable e) {
			Log.e(ChatActionUtil.class.getSimpleName(), "ERROR:" + e.getMessage(), e);
		}
		return false;
	}
	
	/**
	 * Compress to a temp file and return it.
	 */
	protected static File compressImageToTemp(File srcFile) throws Exception {
		String fileExt = FileUtil.getFileExtension(srcFile);
		// The temp name keeps the source extension, e.g. photo.jpg gives ezuc_ plus a random part
		// plus .jpg; a blank extension gives no suffix.
		File tempImageFile = File.createTempFile("ezuc_", StringUtils.isNotBlank(fileExt) ? "." + fileExt : "");
		Log.i(ChatActionUtil.class.getSimpleName(), "create " + tempImageFile);
		// deleteOnExit removes the temp file only when the JVM exits, so each compressed copy
		// stays on disk for the rest of the session.
		tempImageFile.deleteOnExit();
		Log.i(ChatActionUtil.class.getSimpleName(), "deleteOnExit " + tempImageFile);
		compressImage(srcFile, tempImageFile, UPLOAD_IMAGE_MAX_SIZE);
		Log.i(ChatActionUtil.class.getSimpleName(), "compressImage src:" + srcFile + " dst:" + tempImageFile);
		return tempImageFile;
	}
	
	protected static void compressImage(File srcFile, File targetFile, int fileSizeLimit) throws Exception {
		// A missing source returns at once and leaves the target as it was.
		if (!srcFile.exists()) {
			return;
		}
		float ratio = 1.0f; // 100%
		// The first pass writes at full scale, so scaling down only starts if that copy is over
		// the limit.
		GraphicUtil.writeScaledImage(srcFile, targetFile, ratio);
		Log.i(ChatActionUtil.class.getSimpleName(), "1 TARGET FILE SIZE " + targetFile.length() + ", ratio:" + ratio);
		while (targetFile.length() > fileSizeLimit ) {
			// Each pass lowers the scale by 0.10 and rewrites from the source: 1.0, 0.9, 0.8 and
			// so on, until the written file is at or below fileSizeLimit.
			ratio = ratio - 0.10f;
			GraphicUtil.writeScaledImage(srcFile, targetFile, ratio);
			Log.i(ChatActionUtil.class.getSimpleName(), "2 TARGET FILE SIZE " + targetFile.length() + ", ratio:" + ratio);
		} 
	}
}

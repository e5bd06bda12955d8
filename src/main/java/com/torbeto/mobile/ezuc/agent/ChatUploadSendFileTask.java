/*
 * Builds a file-send task from a local File and fills the inherited fields from it. The name and
 * size are read from the file once, at construction. The shorter constructor picks the MIME type
 * from the file name and then delegates to the longer one.
 */
package com.torbeto.mobile.ezuc.agent;

import com.torbeto.mobile.ezuc.util.FileUtil;

import java.io.File;
import java.util.List;

/**
 * A file message whose file still has to be uploaded from this computer. The queue uploads the
 * local file first (FileTransferConnection); the message itself is sent once the upload has given
 * the download URL. Uploads carry no quote.
 */
public class ChatUploadSendFileTask extends ChatSendFileTask {

	private File file;

	public ChatUploadSendFileTask(List<ChatReceiver> chatReceiverList, File file, String thumbnail, int msgType, String mimeType) {
		super();
		this.chatReceiverList = chatReceiverList;
		this.file = file;
		this.fileName = file.getName();
		// File.length() gives 0 for a missing file, and this value is not refreshed if the file
		// changes later.
		this.fileSize = file.length();
		this.thumbnail = thumbnail;
		this.msgType = msgType;
		this.mimeType = mimeType;
	}

	/**
	 * The MIME type is derived from the file name.
	 */
	public ChatUploadSendFileTask(List<ChatReceiver> chatReceiverList, File file, String thumbnail, int msgType) {
		// getFileMimeType gives null for an unknown extension, and that null is stored as the mime
		// type.
		this(chatReceiverList, file, thumbnail, msgType, FileUtil.getFileMimeType(file.getName()));
	}

	public File getFile() {
		return file;
	}

	public String getFileLocalPath() {
		return file.getAbsolutePath();
	}
}

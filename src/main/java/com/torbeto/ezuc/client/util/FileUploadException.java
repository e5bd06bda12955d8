/*
 * Unchecked exception that describes why a file upload failed, carrying one of the TYPE_ codes and
 * the file concerned. The message text is built on demand from the type. The three file-related
 * codes append the file's absolute path, TYPE_FAIL appends the cause's message, and an unknown
 * code gives an empty string.
 */
package com.torbeto.ezuc.client.util;

import java.io.File;

/** 檔案上傳失敗原因
 */
public class FileUploadException extends RuntimeException {

	public static final int TYPE_NOT_FOUND 		 = 0;
	public static final int TYPE_SIZE_EXCEED 	 = 10;
	public static final int TYPE_UNSUPPORTED_TYPE= 20;
	public static final int TYPE_FAIL			 = 30;
	
	int type;
	File file;
	/**
	 * Kept in its own field and returned by the overridden getCause; it is not passed to the
	 * superclass constructor.
	 */
	Exception cause;
	public FileUploadException(int type, File file) {
		this.type=type;
		this.file=file;
	}
	public FileUploadException(int type, File file, Exception cause) {
		this.type=type;
		this.file=file;
		this.cause=cause;
	}
	
	public int getType() {
		return type;
	}
	public File getFile() {
		return file;
	}
	@Override
	public Exception getCause() {
		return cause;
	}
	@Override
	public String getMessage() {
		switch (type) {
		case TYPE_NOT_FOUND:
			return "file is null or not found "+(file!=null?(file.getAbsolutePath()):"");
		case TYPE_SIZE_EXCEED:
			return "file size exceed! "+(file!=null?(file.getAbsolutePath()):"");
		case TYPE_UNSUPPORTED_TYPE:
			return "unsupported file type "+(file!=null?(file.getAbsolutePath()):"");
		case TYPE_FAIL:
			return "upload failed "+(cause!=null?(cause.getMessage()):"");
		default:
			break;
		}
		return "";
	}
}

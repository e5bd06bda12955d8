/*
 * Receives the events of a DownloadFileTask: the length, progress, the start, and one of four
 * outcomes.
 */
package com.torbeto.ezuc.client.chat;

public interface DownloadFileTaskCallBack {
	public void onFileLengthGot(int length);
	public void onProgressUpdated(int progress);
	public void onDownloadFileStarted();
	public void onDownloadFileCompleted();
	public void onDownloadFileFailed();
	public void onDownloadFileCancelled();
	public void onDownloadFileNotFound();
}

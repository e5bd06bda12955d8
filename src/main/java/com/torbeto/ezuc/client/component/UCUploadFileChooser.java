package com.torbeto.ezuc.client.component;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.stage.FileChooser;

import org.apache.commons.lang3.StringUtils;

/**
 * The extension lists are lowercase and dotless, matching what getFileExtension returns. The
 * Arrays.asList lists are fixed-size; FAX_TYPES is one shared empty list.
 */
public class UCUploadFileChooser {
	
	public static final List<String> IMAGE_TYPES = Arrays.asList("gif", "jpg", "jpeg", "png", "bmp");
	public static final List<String> TIFF_TYPES = Arrays.asList("tiff");
	public static final List<String> JPG_TYPES = Arrays.asList("jpg", "jpeg");
	public static final List<String> AUDIO_TYPES = Arrays.asList("wav", "mp3", "m4a", "m4a", "flac", "aiff", "aac");
	public static final List<String> VIDEO_TYPES = Arrays.asList("mpg", "mpeg", "avi", "mp4", "m4v", "mov", "3g2", "wmv", "3gp");
	public static final List<String> DOCUMENT_TYPES = Arrays.asList("txt", "pdf", "rtf", "csv", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "vsd", "log", "rar", "zip", "tiff", "ppsx", "svg");
	
	public static final List<String> FAX_IMAGE_TYPES = Arrays.asList("gif", "jpg", "jpeg", "png");
	public static final List<String> FAX_TYPES = new ArrayList<>();	// not support anything
	public static final List<String> EXE_TYPES = Arrays.asList("exe");
	
	public static void setInitialSaveDir(FileChooser fc) {
		// set the last save/selected directory as the initial directory of the saving 
		// file dialog.
		String lastDirPath = PreferencesUtil.getChatLastSaveDir(UCChatClient.context);
		File lastDir = null;
		// A null or blank stored path falls back to the user home directory.
		if (StringUtils.isNotBlank(lastDirPath))
			lastDir = new File(lastDirPath);
		
		if (lastDir != null && lastDir.exists()) {
			fc.setInitialDirectory(lastDir);
		} else {
			// or set user home directory
			fc.setInitialDirectory(new File(System.getProperty("user.home")));
			// reset to null if not exists
			PreferencesUtil.setChatLastSaveDir(UCChatClient.context, null);
		}
	}
	
	public static void setInitialOpenDir(FileChooser fc) {
		// set the last save/selected directory as the initial directory of the opening 
		// file dialog.
		String lastDirPath = PreferencesUtil.getChatLastOpenDir(UCChatClient.context);
		File lastDir = null;
		if (StringUtils.isNotBlank(lastDirPath))
			lastDir = new File(lastDirPath);
		
		if (lastDir != null && lastDir.exists()) {
			fc.setInitialDirectory(lastDir);
		} else {
			// or set user home directory
			fc.setInitialDirectory(new File(System.getProperty("user.home")));
			// reset to null if not exists
			PreferencesUtil.setChatLastOpenDir(UCChatClient.context, null);
		}
	}
	
	/**
	 * Returns the lowercase text after the last dot, or "" when there is no dot. Examples:
	 * "Photo.JPG" gives "jpg", "a.tar.gz" gives "gz", "name." gives "".
	 */
	public static String getFileExtension(File file) {
		String fileName = file.getName().toLowerCase();
		String fileExt = (fileName.lastIndexOf('.') < 0) ? "" : 
	    fileName.substring(fileName.lastIndexOf('.') + 1);
		return fileExt;
	}
	
	// a convenience method to combine the input extensions to ExtensionFilter
	public static FileChooser.ExtensionFilter getExtensionFilter(String descr, List<String> firstList, List<String> secondList, List<String> thirdList) {
		List<String> extensions = new ArrayList<>();
		if (firstList != null) {
			for (String extension : firstList)
				extensions.add("*." + extension);
		}
		if (secondList != null) {
			for (String extension : secondList)
				extensions.add("*." + extension);
		}
		if (thirdList != null) {
			for (String extension : thirdList)
				extensions.add("*." + extension);
		}
		return new FileChooser.ExtensionFilter(descr, extensions);
	}
}

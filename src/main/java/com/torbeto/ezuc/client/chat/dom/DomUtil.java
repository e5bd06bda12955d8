/*
 * Static helpers for the chat DOM and its actions. selectFileFromChooser must run on the JavaFX
 * thread: it reduces a suggested name to its last path segment, builds an extension filter, shows
 * the save dialog and stores the chosen folder as the last save directory. getDocumentIconURI
 * caches icon URIs per extension, convertMsgStatus maps status code strings to MessageStatus,
 * getMessageStatusIcon maps those to icon URIs, and cleanTextNodes empties an element.
 */
package com.torbeto.ezuc.client.chat.dom;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.chat.MessageResource;
import com.torbeto.ezuc.client.chat.MessageStatus;
import com.torbeto.ezuc.client.component.UCUploadFileChooser;
import com.torbeto.mobile.ezuc.util.FileUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;
import javafx.stage.FileChooser;
import javafx.stage.Window;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DomUtil {
	/**
	 * Extension-to-icon-URI cache, filled only when UIConstants finds a specific icon; it is a
	 * plain static HashMap with no bound or eviction.
	 */
	static Map<String, String> fileIconMap = new HashMap<String, String>();
	
	//~ let the user pick a save target with the javafx FileChooser
	public static File selectFileFromChooser(Window window,
			String fileName) throws UCThreadException {
		// FileChooser dialogs need the JavaFX application thread, so callers on any other thread
		// get a UCThreadException instead of a dialog.
		if (!Platform.isFxApplicationThread()) {
			throw new UCThreadException();
		}
		
	    FileChooser fc = new FileChooser();
	    UCUploadFileChooser.setInitialSaveDir(fc);

		// remove external file path
		int filepathIndex1 = fileName.lastIndexOf("\\");
		if (filepathIndex1 != -1)
			fileName = fileName.substring(filepathIndex1 + 1);

		int filepathIndex2 = fileName.lastIndexOf("/");
		if (filepathIndex2 != -1)
			fileName = fileName.substring(filepathIndex2 + 1);

		// separate file name and extension
		if (fileName.contains(".")) {
			// Splits at the last dot. "rec.2.wav" gives the filter "WAV" / "*.wav"; the suggested
			// name keeps its extension, which the GTK chooser does not add from the filter. A name
			// ending in "." gives an empty extension and the pattern "*.".
			int index = fileName.lastIndexOf(".");

			String ext = fileName.substring(index + 1);

			fc.setInitialFileName(fileName);
			fc.getExtensionFilters().clear();
			fc.getExtensionFilters().addAll(
					new FileChooser.ExtensionFilter(ext.toUpperCase(), "*." + ext.toLowerCase()));
		} else {
			// A name with no dot gets a catch-all "All Files" filter.
			fc.setInitialFileName(fileName);
			fc.getExtensionFilters().clear();
			fc.getExtensionFilters().addAll(
					new FileChooser.ExtensionFilter("All Files", "*.*"));			
		}
		   
	    //~ prompt choose target save to dir file name
	    File saveAsFile = fc.showSaveDialog(window);
	    
	    //~ record once more as last used folder
	    if(saveAsFile != null) {
		    // A cancelled dialog returns null and leaves the stored last save folder unchanged.
		    PreferencesUtil.setChatLastSaveDir(UCChatClient.context, saveAsFile.getParentFile().getAbsolutePath());	    	
	    }
	    
	    return saveAsFile;
	}	
	
	public static String getDocumentIconURI(String fileName) {
		String ext = FileUtil.getFileExtension(fileName);
		 
		// The cache key is whatever FileUtil.getFileExtension returns, so case handling for names
		// like "report.PDF" follows that method.
		if (fileIconMap.containsKey(ext)) {
			return fileIconMap.get(ext);
		}
		
		URL uri = UIConstants.getDocumentIconURI(fileName);
		
		if (uri != null) {
			String uriStr = uri.toString();
			fileIconMap.put(ext, uriStr);
			
			return uriStr;
		}
		
		// The default icon is not cached, so an extension without its own icon queries UIConstants
		// again on every call.
		uri = UIConstants.getDefaultDocURI();
		return uri.toString();
	}

 	/**
 	 * Only SENDING and NOT_PROCESSED get their own icons; NONE, UPLOADING, PROCESSED, DELIVERED
 	 * and DISPLAYED share the none icon, and null or DOWNLOADING give an empty string.
 	 */
 	public static String getMessageStatusIcon(MessageStatus msgStatus) {
 		if(msgStatus == null) 
 			return "";
 		
		switch(msgStatus) {
		case NONE :
			return MessageResource.messageStatusIconURI_none;
		case UPLOADING:
			return MessageResource.messageStatusIconURI_none;
		case SENDING:
			return MessageResource.messageStatusIconURI_sending;
		case PROCESSED:
			return MessageResource.messageStatusIconURI_none;
		case NOT_PROCESSED:
			return MessageResource.messageStatusIconURI_notProcessed;
		case DELIVERED:
			return MessageResource.messageStatusIconURI_none;
		case DISPLAYED:
			return MessageResource.messageStatusIconURI_none;
		case DOWNLOADING:
			return "";
		default:
			return "";
		}
	}

 	/**
 	 * Unknown codes fall through to NONE: "S" gives PROCESSED, "D" DELIVERED, "V" DISPLAYED and
 	 * "E" NOT_PROCESSED, while "X" stays NONE. Comparisons are exact and case-sensitive, and a
 	 * null status throws NullPointerException.
 	 */
 	public static MessageStatus convertMsgStatus(String status) {
		MessageStatus msgStatus = MessageStatus.NONE;

		if (status.equals("UPLOAD_FAILED") || status.equals("REJECTED") || status.equals("E")) {
			msgStatus = MessageStatus.NOT_PROCESSED;
		} else if (status.equals("UPLOADING")) {
			msgStatus = MessageStatus.UPLOADING;
		} else if (status.equals("UPLOAD_SUCCEED") || status.equals("N")) {
			msgStatus = MessageStatus.SENDING;			
		} else if (status.equals("PROCESSED")|| status.equals("S")) {
			msgStatus = MessageStatus.PROCESSED;
		} else if (status.equals("D")) {
			msgStatus = MessageStatus.DELIVERED;
		} else if (status.equals("V")) {
			msgStatus = MessageStatus.DISPLAYED;
		}
		
		return msgStatus;
	}
 	
	/**
	 * Removes every child node of the element, whatever its node type, and requires the JavaFX
	 * thread.
	 */
	public static void cleanTextNodes(Element element) throws UCThreadException {		
		if (!Platform.isFxApplicationThread()) {
			throw new UCThreadException();
		}
		
		NodeList nodeList = element.getChildNodes();

		if (nodeList != null) {
			// Walks from the end because a DOM child NodeList is live: removing the first child
			// shifts the rest down, so a forward loop would skip every second node.
			for (int i = nodeList.getLength() - 1; i >= 0; i--) {
				Node node = nodeList.item(i);
				element.removeChild(node);
			}
		}
	}
}

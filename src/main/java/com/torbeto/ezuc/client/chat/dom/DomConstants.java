/*
 * Shared string and size constants for the chat DOM: attribute keys on message elements, CSS class
 * names for upload and download progress bars, command names for message actions, and DOM event
 * type names. The values are matched as plain strings, so the value of a constant, not its name,
 * is what the DOM and the code reading it must agree on.
 */
package com.torbeto.ezuc.client.chat.dom;

public class DomConstants {
	// biggest size possible for video thumbnail (px)
	public static final int MAX_VIDEO_THUMBNAIL_WIDTH = 300;
	// width of the progress bar
	public static final int WIDTH_PROGRESS_BAR = 135;
	
	//~ attribute
	public static final String KEY_ID = "id"; // dom id
	public static final String KEY_MAIN_TEXT_ID = "mainTextId";
	public static final String KEY_MESSAGE_ID = "messageId";
	public static final String KEY_MINE_FLAG = "mineFlag";
	/**
	 * The save-voice actions read this attribute with the literal "packetId", not through this
	 * constant, so the value must stay in step with them.
	 */
	public static final String KEY_PACKET_ID = "packetId";
	public static final String KEY_REF_PACKET_ID = "refPacketId";
	public static final String KEY_FROM_ME = "isFromMe";
	/**
	 * Read the same way, as the literal "fileInfoStorageId", by the save-voice actions, which pass
	 * it on to FileProgressBarRenderer.render.
	 */
	public static final String KEY_FILE_INFO_STORAGE_ID = "fileInfoStorageId";
	public static final String KEY_AUDIO_INFO_ICON_ID = "audioInfoIconId";
	public static final String KEY_AUDIO_INFO_DURATION_ID = "audioInfoDurationId";
	public static final String KEY_SRC = "src";
	public static final String KEY_WIDTH = "width";
	public static final String KEY_HEIGHT = "height";
	public static final String KEY_STYLE = "style";
	public static final String KEY_CLASS = "class";
	public static final String KEY_COMMAND = "command"; // function command
	public static final String KEY_CHAT_ID = "chatId";
	public static final String KEY_ALIGN = "align";
	public static final String KEY_PHONE_RELATED = "phoneRelated";

	/**
	 * Uploads use a single progress bar class, while downloads below split into left and right
	 * variants; the save actions pass a left or right flag to FileProgressBarRenderer.render.
	 */
	public static final String CLASS_UPLOAD_PROGRESS_BAR = "uploadProgressBar";
	public static final String CLASS_UPLOAD_PROGRESS_PERCENT_BAR = "uploadProgressPercentBar";
	public static final String CLASS_UPLOAD_PROGRESS_PERCENT_TEXT = "uploadProgressPercentText";
	public static final String CLASS_CANCEL_UPLOAD = "cancelUpload";
	
	public static final String CLASS_DOWNLOAD_PROGRESS_BAR_LEFT = "downloadProgressBarLeft";
	public static final String CLASS_DOWNLOAD_PROGRESS_BAR_RIGHT = "downloadProgressBarRight";
	public static final String CLASS_DOWNLOAD_PROGRESS_PERCENT_BAR = "downloadProgressPercentBar";
	public static final String CLASS_DOWNLOAD_PROGRESS_PERCENT_TEXT = "downloadProgressPercentText";
	public static final String CLASS_CANCEL_DOWNLOAD = "cancelDownload";

	public static final String ACTION_SCROLL_TO_MSG = "scrollToMsg";
	public static final String ACTION_SELECT_ALL = "selectAll";
	public static final String ACTION_DISPLAY_LOCATION = "displayLocation";
	
	public static final String ACTION_DOWNLOAD_IMAGE = "downloadImage";
	public static final String ACTION_DOWNLOAD_AUDIO = "downloadAudio";
	public static final String ACTION_DOWNLOAD_VIDEO = "downloadVideo";
	public static final String ACTION_DOWNLOAD_VOICE_MAIL = "downloadVoiceMail";
	public static final String ACTION_DOWNLOAD_PERSONAL_RECORD = "downloadPersonalRecord";

	public static final String ACTION_DOWNLOAD_DOCUMENT = "downloadDocument";
	/**
	 * Holds the same value as CLASS_CANCEL_UPLOAD, and ACTION_CANCEL_DOWNLOAD matches
	 * CLASS_CANCEL_DOWNLOAD, so the value alone cannot tell a class from a command.
	 */
	public static final String ACTION_CANCEL_UPLOAD = "cancelUpload";
	public static final String ACTION_CANCEL_DOWNLOAD = "cancelDownload";
	public static final String ACTION_REDIAL_OTHERS = "redialOthers";
	public static final String ACTION_REDIAL_MINE = "redialMine";
	public static final String ACTION_SHOW_READ_UNREAD_LIST = "showReadUnreadList";
	public static final String ACTION_ATTACH_NAME = "attachName";
	public static final String ACTION_OPEN_URL = "openUrl";
	public static final String ACTION_SAVE_FILE = "saveFile";
	public static final String ACTION_SAVE_FILE_TO_DOWNLOAD = "saveFileToDownload";
	public static final String ACTION_COPY_IMG_TO_CLIPBOARD = "copyImgToClipboard";
	public static final String ACTION_FORWARD_AUDIO = "forwardAudio"; 
	public static final String ACTION_FORWARD_FILE = "forwardFile";
	/**
	 * The value is "forwardPersonalRecord", which does not follow the constant name, so match this
	 * command by its value.
	 */
	public static final String ACTION_FORWARD_VOICE_PERSONAL_FILE = "forwardPersonalRecord";
	public static final String ACTION_DELETE_FILE = "deleteFile";
	public static final String ACTION_SAVE_VOICE_PERSONAL_FILE = "saveVoiceRecordFile";
	public static final String ACTION_SAVE_VOICE_PERSONAL_FILE_TO_DOWNLOAD = "saveVoiceRecordFileToDownload";
	public static final String ACTION_RECALL_MSG = "recallMsg";

	/**
	 * Type strings for DOM events; click, dblclick, mouseover and contextmenu are the standard DOM
	 * event names.
	 */
	public static final String EVENT_TYPE_CLICK = "click";
	public static final String EVENT_TYPE_DOUBLE_CLICK = "dblclick";
	public static final String EVENT_TYPE_MOUSEOVER = "mouseover";
	public static final String EVENT_TYPE_MOUSEOUT = "mouseclick";
	public static final String EVENT_TYPE_CONTEXT_MENU = "contextmenu";
	
}

/*
 * Renders one chat conversation as an HTML document inside an embedded browser view and keeps that
 * document in step with message, upload, download, read, recall and delete events. Startup loads a
 * template page, copies its nodes into MessageTemplate, then loads a body page; the
 * documentInitial counter goes from 0 to 1 to 2, and most public add and update methods block in
 * checkDocumentInitial until it reaches 2. Each add method deep-clones a template node into
 * tableContent on the JavaFX thread and hands it to a renderer, which calls back here to register
 * listeners and element ids in the shared maps. Clicks and context-menu choices copy the target
 * element's attributes into an ElementAttrMap and pass a command string to handleActionLocal,
 * which dispatches to the action classes. Scrolling, recall, delete, reset and close all read or
 * clear those same maps, and messageSet stops a message add method from drawing the same packetId
 * twice.
 */
package com.torbeto.ezuc.client.chat;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.web.LiteConferenceRoom;
import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.chat.action.CancelUpload;
import com.torbeto.ezuc.client.chat.action.CopyFile;
import com.torbeto.ezuc.client.chat.action.DeleteFile;
import com.torbeto.ezuc.client.chat.action.DialOutbound;
import com.torbeto.ezuc.client.chat.action.DisplayLocation;
import com.torbeto.ezuc.client.chat.action.DownloadAudio;
import com.torbeto.ezuc.client.chat.action.DownloadDocument;
import com.torbeto.ezuc.client.chat.action.DownloadImage;
import com.torbeto.ezuc.client.chat.action.DownloadPersonalRecord;
import com.torbeto.ezuc.client.chat.action.DownloadVoicemail;
import com.torbeto.ezuc.client.chat.action.FaxMsg;
import com.torbeto.ezuc.client.chat.action.ForwardMsg;
import com.torbeto.ezuc.client.chat.action.ForwardVoicePersonalFile;
import com.torbeto.ezuc.client.chat.action.OpenUrlHandler;
import com.torbeto.ezuc.client.chat.action.RecallMsg;
import com.torbeto.ezuc.client.chat.action.SaveFile;
import com.torbeto.ezuc.client.chat.action.SaveFileToDownload;
import com.torbeto.ezuc.client.chat.action.SaveVoicePersonalFile;
import com.torbeto.ezuc.client.chat.action.SaveVoicePersonalFileToDownload;
import com.torbeto.ezuc.client.chat.dom.DomUtil;
import com.torbeto.ezuc.client.chat.dom.MyAudioRenderer;
import com.torbeto.ezuc.client.chat.dom.MyDocumentRenderer;
import com.torbeto.ezuc.client.chat.dom.MyImageRenderer;
import com.torbeto.ezuc.client.chat.dom.MyLocationRenderer;
import com.torbeto.ezuc.client.chat.dom.MyPersonalRecordRenderer;
import com.torbeto.ezuc.client.chat.dom.MyPhoneCancelRenderer;
import com.torbeto.ezuc.client.chat.dom.MyPhoneTalkingRenderer;
import com.torbeto.ezuc.client.chat.dom.MyPunchcardRenderer;
import com.torbeto.ezuc.client.chat.dom.MyTextRenderer;
import com.torbeto.ezuc.client.chat.dom.MyVideoRenderer;
import com.torbeto.ezuc.client.chat.dom.NoticeMsgRenderer;
import com.torbeto.ezuc.client.chat.dom.OtherAudioRenderer;
import com.torbeto.ezuc.client.chat.dom.OtherDocumentRenderer;
import com.torbeto.ezuc.client.chat.dom.OtherImageRenderer;
import com.torbeto.ezuc.client.chat.dom.OtherLocationRenderer;
import com.torbeto.ezuc.client.chat.dom.OtherPersonalRecordRenderer;
import com.torbeto.ezuc.client.chat.dom.OtherPhoneCancelRenderer;
import com.torbeto.ezuc.client.chat.dom.OtherPhoneTalkingRenderer;
import com.torbeto.ezuc.client.chat.dom.OtherPunchcardRenderer;
import com.torbeto.ezuc.client.chat.dom.OtherTextRenderer;
import com.torbeto.ezuc.client.chat.dom.OtherVideoRenderer;
import com.torbeto.ezuc.client.chat.dom.OtherVoicemailRenderer;
import com.torbeto.ezuc.client.chat.dom.UCThreadException;
import com.torbeto.ezuc.client.chat.roomimpl.MsgPhoneFormatter;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.DateTimeUtil;
import com.torbeto.ezuc.client.util.GraphicUtil;
import com.torbeto.ezuc.client.util.MessageContentUtil;
import com.torbeto.ezuc.client.util.MsgUtil;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.bean.MessageChannel;
import com.torbeto.mobile.ezuc.bean.VoiceItem;
import com.torbeto.mobile.ezuc.db.UCDBMessageChannel;
import com.torbeto.mobile.ezuc.db.UCDBVoiceMsg;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.manager.CustomerManager;
import com.torbeto.mobile.ezuc.manager.MeetmeManager;
import com.torbeto.mobile.ezuc.manager.MessageChannelManager;
import com.torbeto.mobile.ezuc.manager.VoicemailManager;
import com.torbeto.mobile.ezuc.util.ApiVersion;
import com.torbeto.mobile.ezuc.util.BroadcastUtil;
import com.torbeto.mobile.ezuc.util.FileUtil;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.util.UCTimerTask;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.UUID;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Window;

import javax.swing.SwingUtilities;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

@SuppressWarnings("restriction")
public class MessageArea extends JFXPanel implements DomService, ActionService, DeleteService, RecallService
{	
	private static final long serialVersionUID = -6406433767617975901L;
	/**
	 * 100 ms serves two purposes: it is the sleep step of the polling loop in
	 * checkDocumentInitial, and it is the delay before updateMessageContent swaps in a new image.
	 */
	private static final int RELOAD_DELAY_TIME = 100;
	/**
	 * Passed as the interval argument to the page's scrollToMsg and scrollToBottom script
	 * functions by scrollToPacketId and refreshScrollBar.
	 */
	public static final int DEFAULT_JUMP_INTERVAL = 100;
	public static final int DELAY_JUMP_INTERVAL = 500;
	
	private WebView webView;
	private BorderPane borderPane;
	private WebEngine webEngine;
	/**
	 * DOM of the body page. It stays null until the second load finishes and documentInitial
	 * becomes 2, so code that may run earlier checks it for null.
	 */
	private Document document;
	/**
	 * Built from the first page's DOM. Its nodes are never inserted directly; cloneAndAdd
	 * deep-copies them, so every message starts from an unmodified template.
	 */
	private MessageTemplate template;
	/**
	 * Element with id tableContent in the body page. Every message row and system row is added as
	 * a direct child, and checkAllDate, checkAllPhoneData, addSystemMessage and resetDataForJump
	 * depend on that when they scan only its child nodes.
	 */
	private Element tableContent;
	
	/**
	 * Rebuilt on every right-click with only the items that apply. The MenuItem fields below are
	 * created once and reused, so their action handlers must read the clicked item again from the
	 * page rather than keep state of their own.
	 */
	private ContextMenu menu;
	private MenuItem itemForward;
	private MenuItem itemSave;
	private MenuItem itemSaveDownload;
	private MenuItem itemOpenDownloadFolder;
	private MenuItem itemOpenTempFolder;
	private MenuItem itemDelete;
	private MenuItem itemRecall;
	private MenuItem itemReply;
	private MenuItem itemCopySelection;
	private MenuItem itemCopyText;
	private MenuItem itemCopyMsg;
	private MenuItem itemCopyImg;
	
	private MenuItem itemFax;
		
	/**
	 * The WebView's own vertical scroll bar, found when the WebView adds it as a child. doScroll
	 * calls requestLayout on it, and onClose removes the value listener from it.
	 */
	private ScrollBar targetScroll;
	/**
	 * 0 = template page loading, 1 = body page loading, 2 = document and tableContent ready.
	 * checkDocumentInitial waits for 2.
	 */
	private int documentInitial = 0;
	
	private String chatId;
	/**
	 * When true, right-click opens no context menu at all.
	 */
	private boolean historyMode;
	private MessageAreaCallback callback;
	
	/**
	 * Element to the set of DOM event types registered on it with clickListener.
	 * removeEventListener only works with the same listener instance, so this record is what lets
	 * onClose, resetDataForJump and cleanEventByPacketId detach every listener.
	 */
	private Map<Element, Set<String>> elementEventMap = new HashMap<Element, Set<String>>();
	/**
	 * The same record for errorClickListener, which is attached to failed-status icons so that
	 * clicking one opens the resend panel.
	 */
	private Map<Element, Set<String>> elementErrorEventMap = new HashMap<Element, Set<String>>();
	/**
	 * PacketIds that are currently rendered. showPacketId tests and adds in one step, so a second
	 * add of the same packetId is dropped until hidePacketId or a reset removes it.
	 */
	private HashSet<String> messageSet = new HashSet<String>();
	/**
	 * PacketId to its running download task. The cancelDownload command looks up the task here,
	 * and hasDownloadTask reports whether a download is in progress.
	 */
	private Map<String, DownloadFileTask> downloadFileTaskMap = new HashMap<String, DownloadFileTask>();
	/**
	 * PacketId to download URL. hasDownloadUrl scans the values, so the same URL registered under
	 * two packetIds counts as one that is already downloading.
	 */
	private Map<String, String> downloadUrlMap = new HashMap<String, String>();
	/**
	 * Head-photo element id to the jid whose photo it shows. reloadPage walks this map to refresh
	 * every avatar.
	 */
	private Map<String, String> headPhotoMap = new HashMap<String, String>();
	/**
	 * Element id of a quoted-message thumbnail to the packetId it quotes. updateMessageContent
	 * uses it to refresh thumbnails once the quoted image content arrives.
	 */
	private Map<String, String> refPhotoMap = new HashMap<String, String>();
	/**
	 * Element id of a quote block to the quoted packetId. recallMessage and deleteMessage use it
	 * to turn quotes of a removed message into an unable-to-load placeholder.
	 */
	private Map<String, String> refMap = new HashMap<String, String>();
	/**
	 * PacketId to the id of its system text element. reloadSystemInfo uses it to regenerate that
	 * text.
	 */
	private Map<String, String> systemMsgMap = new HashMap<String, String>();
	
	/**
	 * Starts true so the first messages added scroll into view. doScroll recomputes it after
	 * scrolling, and refreshScrollBar only scrolls when it is true.
	 */
	private boolean scrollBarAtBottom = true;
	private ChangeListener<Worker.State> stateChangeListener = null;
	private ChangeListener<Number> scrollchangeListener = null;
	private Label dateDispLabel = null;
	/**
	 * A single background thread runs all delayed tasks: scroll debouncing, status retries and
	 * image swaps. onClose cancels it.
	 */
	private Timer messageAreaTimer = new Timer("MessageAreaTimer");
	/**
	 * The single pending status retry from updateMyMessageLocal. Scheduling a new retry cancels
	 * the old one, even if it was for another packetId.
	 */
	private UCTimerTask updateMsgTask;
	/**
	 * The debounced follow-up to a scroll event. Each scroll event cancels the previous one, so
	 * only the last event in a burst runs.
	 */
	private UCTimerTask scrollTask1;
	private UCTimerTask scrollTask2;
	/**
	 * At most one audio playback at a time. playAudioFile and stopAudioFile close the old request
	 * before starting or clearing.
	 */
	private AudioPlayerRequest currentPlayerRequest;
	/**
	 * Hides the floating date label 3 seconds after the last scroll. Each scroll replaces it, so
	 * the countdown restarts.
	 */
	private javax.swing.Timer hideDateTimer;
	/**
	 * Kept in fields because detaching needs the exact instance that was attached.
	 * resetDataForJump replaces these only after all old registrations have been removed.
	 */
	private EventListener clickListener = null;
	private EventListener errorClickListener = null;
	/**
	 * Lock that serialises the synchronous part of doScroll with the debounced part that runs
	 * later on the JavaFX thread.
	 */
	private Object scrollObject = new Object();

	/**
	 * Id prefixes of text-message elements. getSelectedMsgList strips them to get the packetId;
	 * for example otherMessageText_p7 yields p7.
	 */
	static String MY_MSG_MAIN_PREFIX	= "myMessageTextMain_";
	static String MY_MSG_PREFIX			= "myMessageText_";
	static String OTHER_MSG_MAIN_PREFIX	= "otherMessageTextMain_";
	static String OTHER_MSG_PREFIX		= "otherMessageText_";
	
	/**
	 * Implemented by the owner of this panel. It supplies Message objects by packetId and receives
	 * scroll, quote, delete, recall, resend and name-attach events.
	 */
	public interface MessageAreaCallback {
		/**
		 * Called from doScroll as soon as the page's scrollTop reads 0.
		 */
		void onScrollTop();
		/**
		 * Called from the debounced part of doScroll when the view is not at the top and has
		 * reached the bottom.
		 */
		void onScrollBottom();
		void onScrollNotBottom();
		/**
		 * Called by scrollToPacketId when the target packetId has not been rendered yet, so the
		 * owner can load the data around it.
		 */
		void dumpToPacketId(String packetId);
		void resendMsg(Message message);
		/**
		 * Receives the sender's display name taken from the otherName_ element by the attachName
		 * command.
		 */
		void attachFromName(String from);
		/**
		 * Almost every lookup here goes through this method, so it must be able to resolve any
		 * packetId that is currently rendered.
		 */
		Message getMessageByPacketId(String packetId);
		// Quote Message.
		void onQuoteSelected(String packetId);
		// Support Quote Message.
		boolean isChatModeEnabled();
		// Delete Message.
		void onDelete(String packetId);
		// Recall Message.
		void onRecall(String packetId);
	}
	
	/**
	 * Normal mode: context menu enabled.
	 */
	public MessageArea(String chatId, MessageAreaCallback callback)
	{
		this(chatId, false, callback);
	}
	
	/**
	 * Only the listener objects are created here. All JavaFX nodes are created later on the JavaFX
	 * thread by initJavaFXComponent, so webView, document and the menu items are null until that
	 * runnable and both page loads have finished.
	 */
	public MessageArea(String chatId, boolean historyMode, MessageAreaCallback callback)
	{
		this.chatId = chatId;
		this.callback = callback;
		this.historyMode = historyMode;
		// Created before any element is rendered because addEventListener and
		// addErrorEventListener attach these exact instances.
		clickListener = new NormalEventListener();
		errorClickListener = new ErrorEventListener();
		Platform.runLater(new Runnable() {
			public void run() {
				initJavaFXComponent();
			}
		});
	}
	
	/**
	 * Runs on the JavaFX thread. It builds the reusable menu items, the WebView with its key and
	 * mouse handlers, the scroll-bar and load-state listeners, and the floating date label, and
	 * then starts the first of the two page loads.
	 */
	protected void initJavaFXComponent()
	{
		// Fax is offered only for image and document items, and only when the fax preference is on
		// (see the right-click handler).
		itemFax = new MenuItem(I18NUtil.getString("common_btn_fax"));
		itemFax.setGraphic(new ImageView(new Image("images/menu/fax.png", 20, 20, true, true)));
		itemFax.setOnAction(new EventHandler<ActionEvent>() {
			@Override public void handle(ActionEvent e) {
				// getMousePacketId and getItemType are functions in the loaded page. They return
				// the packetId and item kind for the element under the pointer, such as MY_IMG or
				// OTHER_DOC.
				String packetId = (String)webView.getEngine().executeScript("getMousePacketId()");
				String itemtype = (String)webView.getEngine().executeScript("getItemType()");
				Element element = null;
				// Own messages and other people's messages use different icon id prefixes. Any
				// other item kind leaves element null and the handler returns.
				if ("MY_IMG".equals(itemtype) || "MY_DOC".equals(itemtype)) {
					element = document.getElementById("myMessageIcon_" + packetId);
				}
				else if ("OTHER_IMG".equals(itemtype) || "OTHER_DOC".equals(itemtype)) {
					element = document.getElementById("otherMessageIcon_" + packetId);
				}
				if (element == null) {
					return;
				}
				// Copy the attributes before leaving the FX thread
                final ElementAttrMap targetMap = convertTargetElem(element);
                // FaxMsg runs on the Swing event thread and gets only the copied attribute map,
                // not the DOM element.
                SwingUtilities.invokeLater(new Runnable() {
                	public void run() {
                		FaxMsg.handle(MessageArea.this, targetMap);
                	}
                });
			}
		});
		
		itemForward = new MenuItem(I18NUtil.getString("common_btn_forward"));
		itemForward.setGraphic(new ImageView(new Image("images/menu/forward.png", 20, 20, true, true)));
		itemForward.setOnAction(new EventHandler<ActionEvent>() {
			@Override public void handle(ActionEvent e) {
				String packetId = (String)webView.getEngine().executeScript("getMousePacketId()");
				String itemtype = (String)webView.getEngine().executeScript("getItemType()");
				String targetCommand = null;
				Element element = null;
				// Files go to forwardFile and recordings to forwardPersonalRecord. Text and
				// location items also use forwardFile, but with their text or address element, so
				// ForwardMsg receives that element's attributes instead.
				if ("MY_IMG".equals(itemtype) || "MY_AUDIO".equals(itemtype) || "MY_VIDEO".equals(itemtype) || "MY_DOC".equals(itemtype)) {
					element = document.getElementById("myMessageIcon_" + packetId);
					targetCommand = "forwardFile";
				}
				else if ("MY_PERSONAL_RECORD".equals(itemtype)) {
					element = document.getElementById("myMessageIcon_" + packetId);
					targetCommand = "forwardPersonalRecord";
				}
				else if ("OTHER_IMG".equals(itemtype) || "OTHER_AUDIO".equals(itemtype) || "OTHER_VIDEO".equals(itemtype) || "OTHER_DOC".equals(itemtype)) {
					element = document.getElementById("otherMessageIcon_" + packetId);
					targetCommand = "forwardFile";
				}
				else if ("OTHER_PERSONAL_RECORD".equals(itemtype) || "OTHER_VOICEMAIL".equals(itemtype)) {
					element = document.getElementById("otherMessageIcon_" + packetId);
					targetCommand = "forwardPersonalRecord";
				}
				else if ("MY_MSG".equals(itemtype)) {
					element = document.getElementById("myMessageText_" + packetId);
					targetCommand = "forwardFile";
				}
				else if ("OTHER_MSG".equals(itemtype)) {
					element = document.getElementById("otherMessageText_" + packetId);
					targetCommand = "forwardFile";
				}
				else if ("MY_LOC".equals(itemtype)) {
					element = document.getElementById("myLocationAddress_" + packetId);
					targetCommand = "forwardFile";
				}
				else if ("OTHER_LOC".equals(itemtype)) {
					element = document.getElementById("otherLocationAddress_" + packetId);
					targetCommand = "forwardFile";
				}
				// Reached when the item kind cannot be forwarded or the element is not in the
				// document; nothing happens.
				if (element == null || targetCommand == null) {
					return;
				}
				// Copy the attributes before leaving the FX thread
                final ElementAttrMap targetMap = convertTargetElem(element);
                final String command = targetCommand;
                SwingUtilities.invokeLater(new Runnable() {
                	public void run() {
                		handleActionLocal(command, targetMap);
                	}
                });
			}
		});
		
		// Opens the application's temp folder in the system file browser. If the folder is missing
		// nothing happens, and an IOException from Desktop.open is dropped.
		itemOpenTempFolder = new MenuItem(I18NUtil.getString("common_btn_open_temp_folder"));
		itemOpenTempFolder.setGraphic(new ImageView(new Image("images/menu/folder.png", 20, 20, true, true)));
		itemOpenTempFolder.setOnAction(new EventHandler<ActionEvent>() {
			@Override public void handle(ActionEvent e) {
                SwingUtilities.invokeLater(new Runnable() {
                	public void run() {
						// Runs on the Swing event thread because it uses java.awt.Desktop.
						final File tempFolder = FileUtil.getTempDir();
						if (tempFolder.exists() && tempFolder.isDirectory()) {
							try {
								Desktop.getDesktop().open(tempFolder);
							} catch (IOException e) {
							}
						}
                	}
                });
			}
		});
		
		itemOpenDownloadFolder = new MenuItem(I18NUtil.getString("common_btn_open_download_folder"));
		itemOpenDownloadFolder.setGraphic(new ImageView(new Image("images/menu/folder.png", 20, 20, true, true)));
		itemOpenDownloadFolder.setOnAction(new EventHandler<ActionEvent>() {
			@Override public void handle(ActionEvent e) {
                SwingUtilities.invokeLater(new Runnable() {
                	public void run() {
						// Same user.home/Downloads path that the right-click handler checks. The
						// item is only added to the menu when that folder existed at menu time,
						// and the check is repeated here because the folder may have been removed
						// in between.
						String userHome = System.getProperty("user.home");
						File defaultDownloads = new File(userHome, "Downloads");
						if (!defaultDownloads.exists()) {
							return;
						}
						if (defaultDownloads.isDirectory()) {
							try {
								Desktop.getDesktop().open(defaultDownloads);
							} catch (IOException e) {
							}
						}
                	}
                });
			}
		});
		
		itemSave = new MenuItem(I18NUtil.getString("common_btn_save_as"));
		itemSave.setGraphic(new ImageView(new Image("images/menu/save.png", 20, 20, true, true)));
		// SaveHandler gets false here and true from itemSaveDownload; that flag is the only
		// difference between the two items.
		itemSave.setOnAction(new EventHandler<ActionEvent>() {
			@Override public void handle(ActionEvent e) {
				SaveHandler.handle(MessageArea.this, false);
			}
		});

		itemSaveDownload = new MenuItem(I18NUtil.getString("common_btn_save_as_to_download"));
		itemSaveDownload.setGraphic(new ImageView(new Image("images/menu/save.png", 20, 20, true, true)));
		itemSaveDownload.setOnAction(new EventHandler<ActionEvent>() {
			@Override public void handle(ActionEvent e) {
				SaveHandler.handle(MessageArea.this, true);
			}
		});
		
		itemCopyImg = new MenuItem(I18NUtil.getString("common_btn_copy"));
		itemCopyImg.setGraphic(new ImageView(new Image("images/menu/copy.png", 20, 20, true, true)));
		// Only image items map to an element here, so the command copyImgToClipboard reaches
		// CopyFile only with an image's attributes.
		itemCopyImg.setOnAction(new EventHandler<ActionEvent>() {
			@Override public void handle(ActionEvent e) {
				String packetId = (String)webView.getEngine().executeScript("getMousePacketId()");
				String itemtype = (String)webView.getEngine().executeScript("getItemType()");
				String targetCommand = null;
				Element element = null;
				if ("MY_IMG".equals(itemtype)) {
					element = document.getElementById("myMessageIcon_" + packetId);
					targetCommand = "copyImgToClipboard";
				}
				else if ("OTHER_IMG".equals(itemtype)) {
					element = document.getElementById("otherMessageIcon_" + packetId);
					targetCommand = "copyImgToClipboard";
				}
				if (element == null || targetCommand == null) {
					return;
				}
				// Copy the attributes before leaving the FX thread
                final ElementAttrMap targetMap = convertTargetElem(element);
                final String command = targetCommand;
                SwingUtilities.invokeLater(new Runnable() {
                	public void run() {
                		handleActionLocal(command, targetMap);
                	}
                });
			}
		});
		
		itemDelete = new MenuItem(I18NUtil.getString("common_btn_delete"));
		itemDelete.setGraphic(new ImageView(new Image("images/menu/delete.png", 20, 20, true, true)));
		// The element chosen must carry a packetId attribute, since the deleteFile branch of
		// handleActionLocal reads only that. Media, call and record items use their icon, notices
		// their thumbnail, text their text element, and locations and punch cards their whole msg_
		// row.
		itemDelete.setOnAction(new EventHandler<ActionEvent>() {
			@Override public void handle(ActionEvent e) {
				String packetId = (String)webView.getEngine().executeScript("getMousePacketId()");
				String itemtype = (String)webView.getEngine().executeScript("getItemType()");
				String targetCommand = null;
				Element element = null;
				if ("MY_IMG".equals(itemtype) || "MY_AUDIO".equals(itemtype) || "MY_VIDEO".equals(itemtype) || "MY_DOC".equals(itemtype)
					|| "MY_PHONE_TALKING".equals(itemtype) || "MY_PHONE_CANCEL".equals(itemtype) || "MY_PERSONAL_RECORD".equals(itemtype)) {
					element = document.getElementById("myMessageIcon_" + packetId);
					targetCommand = "deleteFile";
				}
				else if ("OTHER_IMG".equals(itemtype) || "OTHER_AUDIO".equals(itemtype) || "OTHER_VIDEO".equals(itemtype) || "OTHER_DOC".equals(itemtype)
					|| "OTHER_PHONE_TALKING".equals(itemtype) || "OTHER_PHONE_CANCEL".equals(itemtype) 
					|| "OTHER_PERSONAL_RECORD".equals(itemtype) || "OTHER_VOICEMAIL".equals(itemtype) || "OTHER_VOICEMAIL".equals(itemtype)) {
					element = document.getElementById("otherMessageIcon_" + packetId);
					targetCommand = "deleteFile";
				}
				else if ("NOTICE".equals(itemtype)) {
					element = document.getElementById("noticeMessageThumbnail_" + packetId);
					targetCommand = "deleteFile";
				}
				else if ("MY_MSG".equals(itemtype)) {
					element = document.getElementById("myMessageText_" + packetId);
					targetCommand = "deleteFile";
				}
				else if ("OTHER_MSG".equals(itemtype)) {
					element = document.getElementById("otherMessageText_" + packetId);
					targetCommand = "deleteFile";
				}
				else if ("MY_LOC".equals(itemtype) || "MY_PUNCH".equals(itemtype)) {
					element = document.getElementById("msg_" + packetId);
					targetCommand = "deleteFile";
				}
				else if ("OTHER_LOC".equals(itemtype) || "OTHER_PUNCH".equals(itemtype)) {
					element = document.getElementById("msg_" + packetId);
					targetCommand = "deleteFile";
				}
				if (element == null || targetCommand == null) {
					return;
				}
				// Copy the attributes before leaving the FX thread
                final ElementAttrMap targetMap = convertTargetElem(element);
                final String command = targetCommand;
                SwingUtilities.invokeLater(new Runnable() {
                	public void run() {
                		handleActionLocal(command, targetMap);
                	}
                });
			}
		});
		
		itemReply = new MenuItem(I18NUtil.getString("common_btn_quote"));
		itemReply.setGraphic(new ImageView(new Image("images/menu/reply.png", 20, 20, true, true)));
		// Quoting needs no element lookup; the packetId from the page goes straight to the
		// callback on the Swing event thread.
		itemReply.setOnAction(new EventHandler<ActionEvent>() {
			@Override public void handle(ActionEvent e) {
				String packetId = (String)webView.getEngine().executeScript("getMousePacketId()");
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						callback.onQuoteSelected(packetId);
					}
				});
			}
		});
		
		itemRecall = new MenuItem(I18NUtil.getString("common_btn_recall"));
		itemRecall.setGraphic(new ImageView(new Image("images/menu/recall.png", 20, 20, true, true)));
		// Only own message kinds map to an element here. The whole msg_ row is used because the
		// recallMsg branch needs only its packetId attribute.
		itemRecall.setOnAction(new EventHandler<ActionEvent>() {
			@Override public void handle(ActionEvent e) {
				String packetId = (String)webView.getEngine().executeScript("getMousePacketId()");
				String itemtype = (String)webView.getEngine().executeScript("getItemType()");
				String targetCommand = null;
				Element element = null;
				if ("MY_MSG".equals(itemtype) || "MY_LOC".equals(itemtype) || "MY_PUNCH".equals(itemtype) 
						|| "MY_IMG".equals(itemtype) || "MY_AUDIO".equals(itemtype) || "MY_VIDEO".equals(itemtype) || "MY_DOC".equals(itemtype)) { 
					element = document.getElementById("msg_" + packetId);
					targetCommand = "recallMsg";
				}
				
				if (element == null || targetCommand == null) {
					return;
				}
				// Copy the attributes before leaving the FX thread
                final ElementAttrMap targetMap = convertTargetElem(element);
                final String command = targetCommand;
                SwingUtilities.invokeLater(new Runnable() {
                	public void run() {
                		handleActionLocal(command, targetMap);
                	}
                });
			}
		});
		
		itemCopySelection = new MenuItem(I18NUtil.getString("common_btn_copy_text_selection"));
		itemCopySelection.setGraphic(new ImageView(new Image("images/menu/copy.png", 20, 20, true, true)));
		// The copy items run on the JavaFX thread because they read the page selection and write
		// to the JavaFX system clipboard.
		itemCopySelection.setOnAction(new EventHandler<ActionEvent>() {
			@Override public void handle(ActionEvent e) {
				doCopySelection();
			}
		});
		
		itemCopyText = new MenuItem(I18NUtil.getString("common_btn_copy_text"));
		itemCopyText.setGraphic(new ImageView(new Image("images/menu/copy.png", 20, 20, true, true)));
		itemCopyText.setOnAction(new EventHandler<ActionEvent>() {
			@Override public void handle(ActionEvent e) {
				doCopyText();
			}
		});
		
		itemCopyMsg = new MenuItem(I18NUtil.getString("common_btn_copy_msg"));
		itemCopyMsg.setGraphic(new ImageView(new Image("images/menu/copy.png", 20, 20, true, true)));
		itemCopyMsg.setOnAction(new EventHandler<ActionEvent>() {
			@Override public void handle(ActionEvent e) {
				doCopyMsg();
			}
		});
		
		webView = new WebView();
		// The browser's built-in menu is turned off so that only the ContextMenu built in the
		// click handler can appear.
		webView.setContextMenuEnabled(false);
		// Keyboard copy copies only the selected text, not whole messages with headers as the Copy
		// Message item does.
		webView.setOnKeyPressed(event -> {
			// 检查是否按下了 Control 或 Command 键
			if (event.isControlDown() || event.isMetaDown()) {
				// 检查是否按下了 C 键
				if (event.getCode() == KeyCode.C || "c".equalsIgnoreCase(event.getText())) {
					// Consuming the event stops the WebView from running its own copy as well.
					doCopyShort();
					event.consume();  // 阻止事件继续传递
				}
			}
		});
		
		// A secondary-button click builds and shows a fresh menu; any other click hides the open
		// menu and drops it.
		webView.setOnMouseClicked(new EventHandler<MouseEvent>()
		{
			@Override
			public void handle(final MouseEvent mouse) {
				try {
					if (mouse.getButton() == MouseButton.SECONDARY) {
						if (historyMode) {
							return;
						}
						// Page function that reports whether the pointer is over an item that can
						// have a menu; if not, no menu appears.
						Boolean isMenuOn = (Boolean)webView.getEngine().executeScript("isMenuOn()");
						if (!isMenuOn) {
							return;
						}
						// Gives this JFXPanel keyboard focus within the Swing window before the
						// popup opens.
						requestFocusInWindow();
						menu = new ContextMenu();
						boolean hasChatPermission = PreferencesUtil.hasChatActionPermission(UCChatClient.context);
						String itemtype = (String)webView.getEngine().executeScript("getItemType()");
						String packetId = (String)webView.getEngine().executeScript("getMousePacketId()");
						MessageStatus msgStatus = null;
						long msgTime = -1;
						int menuItemCount = 0;
						// A blank packetId leaves msgStatus null and msgTime at -1. The null
						// status turns off every own-media option that requires a status, and the
						// elapsed time computed from -1 is far larger than any usual recall
						// deadline.
						if (StringUtils.isNotBlank(packetId)) {
							Message msg = callback.getMessageByPacketId(packetId);
							msgStatus = DomUtil.convertMsgStatus(msg.getStatus());
							msgTime = msg.getServerTime();
						}
						
						// chat level1 operation
						if (hasChatPermission && callback.isChatModeEnabled() && ApiVersion.isApi29Later()) {
							// Quote needs the chat permission, chat mode on the callback and API
							// level 29 or later. Own image, video and document items also need a
							// known status other than UPLOADING; other kinds need nothing more.
							if (("MY_IMG".equals(itemtype) && msgStatus != null && msgStatus != MessageStatus.UPLOADING) || "OTHER_IMG".equals(itemtype) 
								|| ("MY_VIDEO".equals(itemtype) && msgStatus != null && msgStatus != MessageStatus.UPLOADING) || "OTHER_VIDEO".equals(itemtype) 
								|| ("MY_DOC".equals(itemtype) && msgStatus != null && msgStatus != MessageStatus.UPLOADING) || "OTHER_DOC".equals(itemtype) 
								|| "MY_AUDIO".equals(itemtype) || "OTHER_AUDIO".equals(itemtype) || "MY_MSG".equals(itemtype) || "OTHER_MSG".equals(itemtype) 
								|| "MY_LOC".equals(itemtype) || "OTHER_LOC".equals(itemtype) || "MY_PUNCH".equals(itemtype) || "OTHER_PUNCH".equals(itemtype)) {
								menu.getItems().add(itemReply);
								menuItemCount++;
							}
						}
						
						// menuItemCount counts items added since the last separator. A separator
						// is inserted only if the group just finished added something, which keeps
						// the menu free of empty sections.
						if (menuItemCount > 0) {
							menu.getItems().add(new SeparatorMenuItem());
							menuItemCount = 0;
						}
						// chat level2 operation
						if (!JidUtil.isCustomerJid(chatId)) {
							// Recall is never offered in a customer chat. The age check uses
							// integer minutes: with a deadline of 2, a message sent 150000 ms ago
							// gives 150000 / 60000 = 2 and qualifies, while one sent 180000 ms ago
							// gives 3 and does not.
							int deadline = PreferencesUtil.getMsgRecallDeadline(UCChatClient.context);
							if(ApiVersion.isApi11Later() && ((System.currentTimeMillis() - msgTime) / 60000 <= deadline) && MessageStatusUtil.isRecallable(itemtype, msgStatus)) {
								menu.getItems().add(itemRecall);
								menuItemCount++;
							}
						}
						if (menuItemCount > 0) {
							menu.getItems().add(new SeparatorMenuItem());
							menuItemCount = 0;
						}
						// file operation
						if (("MY_IMG".equals(itemtype) && msgStatus != null && msgStatus != MessageStatus.UPLOADING) || "OTHER_IMG".equals(itemtype) 
								|| ("MY_VIDEO".equals(itemtype) && msgStatus != null && msgStatus != MessageStatus.UPLOADING) || "OTHER_VIDEO".equals(itemtype) 
								|| ("MY_DOC".equals(itemtype) && msgStatus != null && msgStatus != MessageStatus.UPLOADING) || "OTHER_DOC".equals(itemtype) 
								|| "MY_PERSONAL_RECORD".equals(itemtype) || "OTHER_PERSONAL_RECORD".equals(itemtype) || "OTHER_VOICEMAIL".equals(itemtype)) {
							// File items show, in this order: Forward (with chat permission), Save
							// to Downloads, Save As, Open Downloads Folder and Open Temp Folder.
							// The two Downloads items appear only if that folder exists.
							if (hasChatPermission) {
								menu.getItems().add(itemForward);
								menuItemCount++;
							}
							if (menuItemCount > 0) {
								menu.getItems().add(new SeparatorMenuItem());
								menuItemCount = 0;
							}
							
							String userHome = System.getProperty("user.home");
							File defaultDownloads = new File(userHome, "Downloads");
							if (defaultDownloads.exists()) {
								menu.getItems().add(itemSaveDownload);
								menuItemCount++;
							}
							
							menu.getItems().add(itemSave);
							menuItemCount++;
							
							if (defaultDownloads.exists()) {
								menu.getItems().add(itemOpenDownloadFolder);
								menuItemCount++;
							}
							
							menu.getItems().add(itemOpenTempFolder);
							menuItemCount++;
						}
						// Text operation
						else if (("MY_AUDIO".equals(itemtype) || "OTHER_AUDIO".equals(itemtype) 
								|| "MY_MSG".equals(itemtype) || "OTHER_MSG".equals(itemtype)
								|| "MY_LOC".equals(itemtype) || "OTHER_LOC".equals(itemtype))) {
							// Audio, text and location items get only Forward from this group, and
							// only with chat permission.
							if (hasChatPermission) {
								menu.getItems().add(itemForward);
								menuItemCount++;
							}
						}
						
						if (menuItemCount > 0) {
							menu.getItems().add(new SeparatorMenuItem());
							menuItemCount = 0;
						}
						// fax operation
						boolean faxEnabled = PreferencesUtil.isFaxEnabled(UCChatClient.context);
						// Fax depends on a stored preference alone, with no chat permission check.
						if (faxEnabled && ("MY_IMG".equals(itemtype) || "OTHER_IMG".equals(itemtype) 
								|| "MY_DOC".equals(itemtype) || "OTHER_DOC".equals(itemtype))) {
							menu.getItems().add(itemFax);
							menuItemCount++;
						}
						
						if (menuItemCount > 0) {
							menu.getItems().add(new SeparatorMenuItem());
							menuItemCount = 0;
						}
						// clipboard operation
						if (("MY_IMG".equals(itemtype) && msgStatus != null && msgStatus != MessageStatus.UPLOADING) || "OTHER_IMG".equals(itemtype)) {
							// Copying an own image needs a known status other than UPLOADING.
							menu.getItems().add(itemCopyImg);
							menuItemCount++;
						}
						// Text operation
						if ("MY_MSG".equals(itemtype) || "OTHER_MSG".equals(itemtype)) {
							// Copy Selection replaces Copy Text when the page has a non-blank
							// selection. Copy Message is added in both cases.
							String selection = (String)webView.getEngine().executeScript("window.getSelection().toString();");
							if (StringUtils.isNotBlank(selection)) {
								menu.getItems().add(itemCopySelection);
								menuItemCount++;
							}
							else {
								menu.getItems().add(itemCopyText);
								menuItemCount++;
							}
							menu.getItems().add(itemCopyMsg);
							menuItemCount++;
						}
						if (menuItemCount > 0) {
							menu.getItems().add(new SeparatorMenuItem());
							menuItemCount = 0;
						}
						// primary operation
						if (!"SYS".equals(itemtype)) {
							// Delete is added for every item kind except SYS.
							menu.getItems().add(itemDelete);
							menuItemCount++;
						}
						// The focus request is deferred until after the menu is shown, and the log
						// line records whether the WebView had focus.
						Platform.runLater(new Runnable() {
							public void run() {
								Log.d(MessageArea.class.getSimpleName(), "focus:" + webView.isFocused());
								webView.requestFocus();
							}
						});
						menu.show(webView, mouse.getScreenX(), mouse.getScreenY());
					}
					else {
						if (menu != null) {
							menu.hide();
							menu = null;
						}
					}
				}
				catch (Throwable t) {
					Log.e(MessageArea.class.getSimpleName(), t.getLocalizedMessage(), t);
				}
			}			
		});
		
		// Every change to the scroll bar value, whether from the user or from a script, runs
		// doScroll.
		scrollchangeListener = new ChangeListener<Number>() {
			@Override public void changed(ObservableValue<? extends Number> ov, Number oldValue, Number newValue) {
				doScroll();
			}
		};
		
		// Drives the two-stage load. The first SUCCEEDED reads the template page into
		// MessageTemplate and starts the body page load. The second stores the body DOM and
		// tableContent and sets the counter to 2, which releases every thread waiting in
		// checkDocumentInitial. Later SUCCEEDED events do nothing while the counter stays at 2.
		stateChangeListener = new ChangeListener<Worker.State>() {
			@Override
			public void changed(ObservableValue<? extends Worker.State> ov, Worker.State oldState, Worker.State newState) {
				if (newState == Worker.State.SUCCEEDED) {
					if (documentInitial == 0) {
						Document doc = webEngine.getDocument();
						template = new MessageTemplate(doc);
						documentInitial = 1;
						webEngine.load(FileUtil.getTempPageURL("messageArea_body.html", MessageResource.messageAreaBody));
					}
					else if (documentInitial == 1) {
						document = webEngine.getDocument();
						tableContent = document.getElementById("tableContent");
						documentInitial = 2;
					}
				}
			}
		};
		
		// The WebView adds its scroll bars as children only once they are needed. This listener
		// picks the vertical bar whose parent is the WebView itself, widens it to 18 px and
		// attaches the scroll listener.
		webView.getChildrenUnmodifiable().addListener(new ListChangeListener<Node>() {    
			public void onChanged(ListChangeListener.Change<? extends Node> c) {
				while ( c.next() ) {
					if (c.wasAdded()){
						for ( Node ndTemp : c.getAddedSubList() ) {
							if (ScrollBar.class.isInstance(ndTemp)) {
								ScrollBar scroll = (ScrollBar)ndTemp;
								if (scroll.getParent() == webView && scroll.getOrientation() == Orientation.VERTICAL) {
									targetScroll = scroll;
									targetScroll.setPrefWidth(18.0);
									targetScroll.valueProperty().addListener(scrollchangeListener);
								}
							}
						}
					}
				}
			}
		});
		
		// A StackPane lays the date label box over the web view. Because pickOnBounds is false,
		// clicks on the box's empty area reach the web view below.
		borderPane = new BorderPane();
		borderPane.setCenter(webView);
		
		StackPane s = new StackPane();
		
		HBox box = new HBox();
		box.setPadding(new Insets(10, 10, 10, 10));
		dateDispLabel = new Label();
		dateDispLabel.setPadding(new Insets(0, 0, 0, 0));
		dateDispLabel.setTextFill(Color.WHITE);
		// The Locale comparison is by identity, so only the exact CHINA or SIMPLIFIED_CHINESE
		// constants select the first font.
		Locale locale = I18NUtil.getAppLocale();
		if (locale == Locale.CHINA || locale == Locale.SIMPLIFIED_CHINESE) {
			dateDispLabel.setFont(Font.font("Microsoft YaHei", FontWeight.NORMAL, 12));
		}
		else {
			dateDispLabel.setFont(Font.font("Microsoft JhengHei", FontWeight.NORMAL, 12));
		}
		// The negative insets paint the grey rounded background 3 px beyond the label vertically
		// and 8 px horizontally.
		dateDispLabel.setBackground(new Background(new BackgroundFill(Color.rgb(128, 128, 128, 1.0), new CornerRadii(5.0), new Insets(-3, -8, -3, -8))));
		dateDispLabel.setVisible(false);
		box.getChildren().add(dateDispLabel);
		box.setAlignment(Pos.TOP_CENTER);
		// Without this, the full-width transparent box would block clicks to the page below it.
		box.setPickOnBounds(false);
		
		s.getChildren().addAll(borderPane, box);

		Scene scene = new Scene(s);
        setScene(scene);
        
        webEngine = webView.getEngine();
        // The state listener is attached before the first load, so the first SUCCEEDED transition
        // cannot be missed.
        webEngine.getLoadWorker().stateProperty().addListener(stateChangeListener);
        webEngine.load(FileUtil.getTempPageURL("message_template.html", MessageResource.messageTemplate));
	}
	
	/**
	 * Copies the stored content of the message under the pointer rather than the rendered DOM
	 * text. Nothing is copied if the message is missing or its content is blank.
	 */
	private void doCopyText() {
		String selection = "";
		String packetId = (String)webView.getEngine().executeScript("getMousePacketId()");
		if (StringUtils.isNotBlank(packetId)) {
			Message message = callback.getMessageByPacketId(packetId);
			if (message != null) {
				selection = message.getContent();
			}
		}
		if (StringUtils.isNotBlank(selection)) {
			final Clipboard clipboard = Clipboard.getSystemClipboard();
			final ClipboardContent content = new ClipboardContent();
			content.putString(selection);
			clipboard.setContent(content);
		}
	}
	
	/**
	 * Copies only the current page selection. A blank selection leaves the clipboard as it was.
	 */
	private void doCopySelection() {
		String selection = (String)webView.getEngine().executeScript("window.getSelection().toString();");
		if (StringUtils.isNotBlank(selection)) {
			final Clipboard clipboard = Clipboard.getSystemClipboard();
			final ClipboardContent content = new ClipboardContent();
			content.putString(selection);
			clipboard.setContent(content);
		}
	}

	/**
	 * The Ctrl or Cmd+C shortcut maps to copying the selection.
	 */
	private void doCopyShort() {
		doCopySelection();
	}

	// return the packetId list
	private List<String> getSelectedMsgList() {
		// The page function returns a JSON array of ids of elements that contain the selection.
		// Ids with a known text prefix are reduced to packetIds, duplicates are dropped and order
		// is kept: ["myMessageTextMain_p1","myMessageText_p1","otherMessageText_p2"] gives [p1,
		// p2]. Malformed JSON is printed and yields whatever was collected before the error.
		String selection = (String)webView.getEngine().executeScript("findSelectedTextNodeParentId();");
		ArrayList<String> packetIdList = new ArrayList<String>();
		try {
			JSONArray ary = new JSONArray(selection);
			for(int i = 0; i < ary.length(); i++){
				String id = ary.getString(i);
				if (id.startsWith(MY_MSG_MAIN_PREFIX)) {
					String packetId = id.substring(MY_MSG_MAIN_PREFIX.length());
					if (!packetIdList.contains(packetId)) {
						packetIdList.add(packetId);
					}
				}
				else if (id.startsWith(OTHER_MSG_MAIN_PREFIX)) {
					String packetId = id.substring(OTHER_MSG_MAIN_PREFIX.length());
					if (!packetIdList.contains(packetId)) {
						packetIdList.add(packetId);
					}
				}
				else if (id.startsWith(MY_MSG_PREFIX)) {
					String packetId = id.substring(MY_MSG_PREFIX.length());
					if (!packetIdList.contains(packetId)) {
						packetIdList.add(packetId);
					}
				}
				else if (id.startsWith(OTHER_MSG_PREFIX)) {
					String packetId = id.substring(OTHER_MSG_PREFIX.length());
					if (!packetIdList.contains(packetId)) {
						packetIdList.add(packetId);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return packetIdList;
	}

	private void doCopyMsg() {
		doCopyMsg(getSelectedMsgList());
	}
	
	/**
	 * With nothing selected, the message under the pointer is used. Each message becomes one line
	 * of bulletin time, sender name and content, and lines are joined with newlines. Own messages
	 * use the contact short name and others MsgUtil's sender name. PacketIds that no longer
	 * resolve are skipped, and nothing is copied if no line was built.
	 */
	private void doCopyMsg(List<String> packetIdList) {
		if (packetIdList.size() == 0) {
			String packetId = (String)webView.getEngine().executeScript("getMousePacketId()");
			if (StringUtils.isNotBlank(packetId)) {
				packetIdList.add(packetId);
			}
		}
		StringBuffer selectionBuf = new StringBuffer();
		String myJid = PreferencesUtil.getUserJid(UCChatClient.context);
		for (String packetId:packetIdList) {
			Message msg = callback.getMessageByPacketId(packetId);
			if (msg != null) {
				if (selectionBuf.length() > 0) {
					selectionBuf.append("\n");
				}
				selectionBuf.append(DateTimeUtil.getBulletinTimeStr(msg.getServerTime()));
				String participantJID = msg.getFromJid();
				if (participantJID.equals(myJid)) {
					selectionBuf.append(" ");
					selectionBuf.append(ContactManager.getContactShortName(UCChatClient.context, ContactManager.getContact(UCChatClient.context, myJid)));
				}
				else {
					selectionBuf.append(" ");
					selectionBuf.append(MsgUtil.getFromName(UCChatClient.context, participantJID, null));
				}
				selectionBuf.append(" ");
				selectionBuf.append(msg.getContent());
			}
		}
		if (selectionBuf.length() > 0) {
			final Clipboard clipboard = Clipboard.getSystemClipboard();
			final ClipboardContent content = new ClipboardContent();
			content.putString(selectionBuf.toString());
			clipboard.setContent(content);
		}
	}
	
	/**
	 * Runs on the JavaFX thread for each scroll bar change. A scrollTop of 0 reports onScrollTop
	 * at once. Everything else is debounced: the pending task is cancelled and a new one is
	 * scheduled 300 ms later, so events at 0, 100 and 200 ms lead to a single check at 500 ms.
	 */
	private void doScroll() {
		synchronized (scrollObject)
		{
			final int scrollAtTop = (Integer)webView.getEngine().executeScript("document.documentElement.scrollTop || document.body.scrollTop");
			if (callback != null && scrollAtTop == 0) {
				Log.d(MessageArea.class.getSimpleName(), "scroll to top");
				callback.onScrollTop();
				// Asks the scroll bar to lay out again after the top callback, which may have
				// changed the page content.
				targetScroll.requestLayout();
			}
			if (scrollTask1 != null) {
				scrollTask1.cancel();
			}
			// scrollAtTop is captured when the event happens, so the later check is based on the
			// value at scroll time.
			scrollTask1 = new UCTimerTask() {
				@Override public void doRun() {
					Platform.runLater(new Runnable() {
						public void run() {
							// The timer may fire after onClose has started taking things down, so
							// an engine that is gone ends the task.
							if (webView == null || webView.getEngine() == null) {
								return;
							}
							synchronized (scrollObject) {
								// At the top, scrollBarAtBottom is left as it was. Elsewhere it is
								// reset to false and set to true only if the page reports reaching
								// the end.
								if (scrollAtTop != 0) {
									scrollBarAtBottom = false;
									// The view is at the bottom when the visible height plus the
									// scroll offset reaches the full height; for example 600 +
									// 1400 >= 2000.
									Boolean isBottom = (Boolean)webView.getEngine().executeScript("(document.body.offsetHeight + document.body.scrollTop) >= document.body.scrollHeight");
									Log.d(MessageArea.class.getSimpleName(), "isBottom:" + isBottom);
									if (isBottom != null) {
										if (isBottom == true) {
											scrollBarAtBottom = true;
										}
									}
									if (callback != null) {
										if (scrollBarAtBottom) {
											Log.d(MessageArea.class.getSimpleName(), "scroll to bottom");
											callback.onScrollBottom();
											targetScroll.requestLayout();
										}
										else {
											Log.d(MessageArea.class.getSimpleName(), "scroll to bottom");
											callback.onScrollNotBottom();
										}
									}
								}
								// findTopVisibleEle returns the id of the topmost visible element.
								// If that element carries a packetId, the floating label shows
								// that message's time; otherwise the label is left as it is.
								String eleId = (String)webView.getEngine().executeScript("findTopVisibleEle()");
								Element e = document.getElementById(eleId);
								if (e == null) {
									return;
								}
								if (e.hasAttribute("packetId")) {
									String packetId = e.getAttribute("packetId");
									Message msg = callback.getMessageByPacketId(packetId);
									if (msg != null) {
										long serverTimestamp = msg.getServerTime();
										String newStr = DateTimeUtil.getTimeStr(serverTimestamp);
										dateDispLabel.setText(newStr);
										dateDispLabel.setVisible(true);
										// Stopping the previous timer restarts the 3-second
										// countdown with each scroll.
										if (hideDateTimer != null) {
											hideDateTimer.stop();
											hideDateTimer = null;
										}
										// The Swing timer fires on the Swing event thread, so
										// hiding the label is sent back to the JavaFX thread.
										hideDateTimer = new javax.swing.Timer(3000, new ActionListener() {
											@Override public void actionPerformed(java.awt.event.ActionEvent actionEvent) {
												Platform.runLater(new Runnable() {
													public void run() {
														dateDispLabel.setText("");
														dateDispLabel.setVisible(false);
													}
												});
											}
										});
										hideDateTimer.setRepeats(false);
										hideDateTimer.start();
									}
									else {
										return;
									}
								}
							}
						}
					});
				}
			};
			messageAreaTimer.schedule(scrollTask1, 300L);
		}
	}
	
	/**
	 * Busy-waits in 100 ms steps until both pages have loaded. The SUCCEEDED listener that sets
	 * the counter to 2 runs on the JavaFX thread, so calling this on that thread before loading
	 * finishes would block forever. Interrupts are printed and the wait continues.
	 */
	private void checkDocumentInitial() {
		while (documentInitial != 2) {
			try {
				Thread.sleep(RELOAD_DELAY_TIME);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	public String getChatId() {
		return chatId;
	}

	/**
	 * Test-and-set on messageSet: returns true and records the packetId the first time, and false
	 * afterwards. The message add methods use the false result to skip rendering.
	 */
	public boolean showPacketId(String packetId) {
		if (messageSet.contains(packetId)) {
			return false;
		}
		messageSet.add(packetId);
		return true;
	}

	/**
	 * Allows the packetId to be added again, as deleteMessage does.
	 */
	public void hidePacketId(String packetId) {
		messageSet.remove(packetId);
	}

	/**
	 * Refreshes every registered head photo on the JavaFX thread. The photo source is chosen by
	 * jid kind, in order: own jid, API user channel, external contact, employee, customer. A jid
	 * that matches none gets the no-name photo.
	 */
	public void reloadPage() {
				Platform.runLater(new Runnable() {
					public void run() {
						String myJid = PreferencesUtil.getUserJid(UCChatClient.context);
						
						for (String key:headPhotoMap.keySet()) {
							String jid = headPhotoMap.get(key);
							String photoURI = null;
							// Own jid is tested first so it uses the contact photo even if it
							// would also match a later kind.
							if (myJid.equals(jid)) {
								photoURI = ContactManager.getContactPhotoURI(jid);
							}
							else if (JidUtil.isAPIUserJid(jid)) {
								MessageChannel channel = UCDBMessageChannel.getMessageChannelByJid(UCChatClient.context, jid);
								photoURI = MessageChannelManager.getChannelPhotoURI(channel.getId());
							}
							else if (JidUtil.isMyContactJid(jid)) {
								long contactId = JidUtil.trimExternalContactId(jid);
								photoURI = ContactManager.getExternalContactPhotoURI(contactId);
							}
							else if (JidUtil.isEmployeeJid(jid)) {
								photoURI = ContactManager.getContactPhotoURI(jid);
							}
							else if (JidUtil.isCustomerJid(jid)) {
								photoURI = CustomerManager.getContactPhotoURI(jid);
							}
							if (photoURI == null) {
								photoURI = MessageResource.noNamePhotoURI;
							}
							else {
								// Adding the current millisecond count as a query string makes the
								// browser fetch the image again instead of using its cache.
								photoURI = photoURI + "?" + System.currentTimeMillis();
							}
							Element photoelem = document.getElementById(key);
							if (photoelem != null) {
								// Setting src to empty first makes the change visible even when
								// the new URI equals the old one.
								photoelem.setAttribute("src", "");
								photoelem.setAttribute("src", photoURI);
							}
						}
					}
				});
	}
	
	/**
	 * Regenerates the text of every system message recorded in systemMsgMap from current contact
	 * data. contactCache is shared across the loop so each contact is converted once. Messages
	 * that no longer resolve, or are not system types, are left alone.
	 */
	public void reloadSystemInfo() {
		Platform.runLater(new Runnable() {
			public void run() {
				try {
					HashMap<String, LiteContact> contactCache = new HashMap<String, LiteContact>();
					for (String packetId:systemMsgMap.keySet()) {
						String key = systemMsgMap.get(packetId);
						Message msg = callback.getMessageByPacketId(packetId);
						if (msg == null) {
							continue;
						}
						int msgType = msg.getMsgType();
						String content = msg.getContent();
						if (MsgUtil.isSystemMsg(msgType)) {
							// The converter is told whether this chat has a conference room.
							LiteConferenceRoom meetingRoom = MeetmeManager.getMeetme(UCChatClient.context, chatId);
							content = MessageContentUtil.convertMessage(UCChatClient.context, msg, contactCache, meetingRoom != null);
							// Two spaces of padding on each side of the system text.
							content = "  " + content + "  ";
							Element elem_systemMessageText = document.getElementById(key);
							DomUtil.cleanTextNodes(elem_systemMessageText);
							elem_systemMessageText.appendChild(document.createTextNode(content));
						}
					}
				} catch (UCThreadException e) {
					Log.e(MessageArea.class.getSimpleName(), e.getLocalizedMessage(), e);
				}
			}
		});
	}
	
	/**
	 * Copies every attribute of the element into a plain map, for example packetId=p1 and
	 * command=downloadImage. The map can then be used on the Swing event thread without reading
	 * the DOM, which must be read on the JavaFX thread.
	 */
	public ElementAttrMap convertTargetElem(final Element targetElem) {
		ElementAttrMap attributeMap = new ElementAttrMap();
        NamedNodeMap map = targetElem.getAttributes();
        for (int i=0; i<map.getLength(); i++)
        {
            org.w3c.dom.Node node = map.item(i);
            attributeMap.put(node.getNodeName(), node.getNodeValue());
        }
		return attributeMap;
	}
	
	/**
	 * Called by errorClickListener on a failed-status icon. packetId and messageId are read on the
	 * JavaFX thread; messageId must be a decimal number or parseLong throws. The resend panel is
	 * then shown on the Swing event thread.
	 */
	public void handleErrorAction(org.w3c.dom.events.Event ev) {
		Element targetElem = (Element)ev.getTarget();
		final String packetId = targetElem.getAttribute("packetId");
		long msgId = Long.parseLong(targetElem.getAttribute("messageId").toString());
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				ResendMessagePanel resendMsgPanel = new ResendMessagePanel(MessageArea.this, packetId, msgId);
				UCChatClient.getInstance().showGlassPanel(resendMsgPanel, true);
			}
		});
	}
	
	/**
	 * The clicked element's command attribute selects the action. The attribute map is copied on
	 * the JavaFX thread and dispatched on the Swing event thread.
	 */
	public void handleAction(org.w3c.dom.events.Event ev) {
		final ElementAttrMap targetMap = convertTargetElem((Element)ev.getTarget());
		final String targetCommand = targetMap.get("command");
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				handleActionLocal(targetCommand, targetMap);
			}
		});
	}
	
	public boolean isMsgLoaded(String packetId) {
		return messageSet.contains(packetId);
	}
	
	public int getMessageSize() {
		return messageSet.size();
	}
	
	/**
	 * Blocks until the document is ready. If the packetId is not rendered, the owner is asked to
	 * load data around it; otherwise the page scrolls to its msg_ row.
	 */
	public void scrollToPacketId(final String packetId) {
		checkDocumentInitial();
		// 如果是未加载过的packetId，那么直接dump数据。
		if (!messageSet.contains(packetId)) {
			callback.dumpToPacketId(packetId);
		}
		else {
			doScrollToPacketId(packetId, DEFAULT_JUMP_INTERVAL);
		}
	}
	
	public void doScrollToPacketId(final String packetId, final int interval) {
		checkDocumentInitial();
		Platform.runLater(new Runnable() {
			public void run() {
				// The packetId is escaped for a JavaScript string literal, so quotes or
				// backslashes in it cannot break the script; the row id is msg_ followed by the
				// packetId.
				webView.getEngine().executeScript("scrollToMsg(\"msg_" + StringEscapeUtils.escapeEcmaScript(packetId) + "\", " + interval + ");");
			}
		});
	}
	
	public void doScrollToPacketIdWithShift(final String packetId, final int shift, final int interval) {
		checkDocumentInitial();
		Platform.runLater(new Runnable() {
			public void run() {
				// Like doScrollToPacketId, with the shift value passed to the page function as an
				// extra number.
				webView.getEngine().executeScript("scrollToMsgWithShift(\"msg_" + StringEscapeUtils.escapeEcmaScript(packetId) + "\", " + shift + ", " + interval + ");");
			}
		});
	}
	
	/**
	 * Command dispatcher, reached on the Swing event thread from click handlers and menu items.
	 * Branches that touch the DOM go back to the JavaFX thread. Unknown commands do nothing.
	 * downloadVideo and downloadDocument share DownloadDocument, and forwardAudio and forwardFile
	 * share ForwardMsg.
	 */
	public void handleActionLocal(final String targetCommand, final ElementAttrMap targetMap) {
		if ("scrollToMsg".equals(targetCommand)) {
			// refPacketId names the quoted message. scrollToPacketId waits for the document, which
			// is already loaded by the time a click can happen.
			scrollToPacketId(targetMap.get("refPacketId"));
		}
		else if ("selectAll".equals(targetCommand)) {
			Platform.runLater(new Runnable() {
				public void run() {
					// mainTextId names the element whose text the page's selectText function
					// selects.
					String keyId = targetMap.get("mainTextId");
					webView.getEngine().executeScript("selectText(\"" + StringEscapeUtils.escapeEcmaScript(keyId) + "\");");
				}
			});
		}
		else if ("displayLocation".equals(targetCommand)) {
			DisplayLocation.handle(this, targetMap);
		}
		else if ("redialMine".equals(targetCommand)) {
			DialOutbound.handleRedialMine(this, targetMap);
		}
		else if ("redialOthers".equals(targetCommand)) {
			DialOutbound.handleRedialOthers(this, targetMap);
		}
		else if ("downloadImage".equals(targetCommand)) {
			DownloadImage.handle(this, targetMap);
		}
		else if ("downloadAudio".equals(targetCommand)) {
			DownloadAudio.handle(this, targetMap);
		}
		else if ("downloadPersonalRecord".equals(targetCommand)) {
			DownloadPersonalRecord.handle(this, targetMap);
		}
		else if ("downloadVoiceMail".equals(targetCommand)) {
			DownloadVoicemail.handle(this, targetMap);
		}
		else if ("downloadVideo".equals(targetCommand)) {
			DownloadDocument.handle(this, targetMap);
		}
		else if ("downloadDocument".equals(targetCommand)) {
			DownloadDocument.handle(this, targetMap);
		}
		else if ("cancelUpload".equals(targetCommand)) {
			Log.i(MessageArea.class.getSimpleName(), "Cancel upload---------");
			CancelUpload.handle(this, targetMap);
		}
		else if ("cancelDownload".equals(targetCommand)) {
			Log.i(MessageArea.class.getSimpleName(), "Cancel download---------");
			String packetId = targetMap.get("packetId");
			// The task was stored under this packetId by registerDownloadMap when the download
			// began.
			DownloadFileTask task = downloadFileTaskMap.get(packetId);
			task.cancel();
		}
		else if ("saveFile".equals(targetCommand)) {
			SaveFile.handle(this, targetMap);
		}
		else if ("saveFileToDownload".equals(targetCommand)) {
			SaveFileToDownload.handle(this, targetMap);
		}
		else if ("copyImgToClipboard".equals(targetCommand)) {
			CopyFile.handle(this, targetMap);
		}
		else if ("forwardAudio".equals(targetCommand)) {
			ForwardMsg.handle(this, targetMap);
		}
		else if ("forwardFile".equals(targetCommand)) {
			ForwardMsg.handle(this, targetMap);
		}
		else if ("showReadUnreadList".equals(targetCommand)) {
			String packetId = targetMap.get("packetId");
			// The dialog is centred on the main panel and lists who has and has not read the
			// message.
			ShowMsgReadUnreadStatusDialog scd = new ShowMsgReadUnreadStatusDialog(UCChatClient.getInstance(), chatId, packetId);
			scd.setLocationRelativeTo(UCChatClient.getInstance().getMainPanel());
			scd.showDialog();
		}
		else if ("forwardPersonalRecord".equals(targetCommand)) {
			ForwardVoicePersonalFile.handle(this, targetMap);
		}
		else if ("saveVoiceRecordFile".equals(targetCommand)) {
			SaveVoicePersonalFile.handle(this, targetMap);
		}
		else if ("saveVoiceRecordFileToDownload".equals(targetCommand)) {
			SaveVoicePersonalFileToDownload.handle(this, targetMap);
		}
		else if ("deleteFile".equals(targetCommand)) {
			String packetId = targetMap.get("packetId");
			DeleteFile.handle(this, packetId);
		}
		else if ("recallMsg".equals(targetCommand)) {
			String packetId = targetMap.get("packetId");
			RecallMsg.handle(this, packetId);
		}
		else if ("openUrl".equals(targetCommand)) {
			// Only the URL string is passed to the handler, not the rest of the attribute map.
			String urlToOpen = targetMap.get("urlToOpen");
			OpenUrlHandler.handle(urlToOpen);
		}
		else if ("attachName".equals(targetCommand)) {
			// The name is read from the otherName_ element on the JavaFX thread, and a blank name
			// is not passed to the callback.
			Platform.runLater(new Runnable() {
				public void run() {
					String packetId = targetMap.get("packetId");
					Element elem_other_name_selected = document.getElementById("otherName_" + packetId);
					String name = elem_other_name_selected.getTextContent();
					if (TextUtils.isNotBlank(name)) {
						callback.attachFromName(name);
					}
				}
			});
		}
	}
			
	/**
	 * stopAudioFile refuses calls from other threads, so the stop is queued on the JavaFX thread.
	 */
	public void onHide() {
		Platform.runLater(new Runnable() {
			public void run() {
				try {
					stopAudioFile();
				} catch (UCThreadException e) {
					Log.e(MessageArea.class.getSimpleName(), e.getLocalizedMessage(), e);
				}
			}
		});
	}
	
	/**
	 * The queued JavaFX part stops audio, detaches every DOM listener using the recorded sets,
	 * clears all maps, removes handlers and listeners, unloads the page and drops the menu items.
	 * The rest runs at once on the caller's thread: it stops the timers and the player, resets the
	 * load counter and removes the panel from its Swing parent. The JavaFX part may run after the
	 * caller-thread part finishes.
	 */
	public void onClose() {
		try
		{
			Platform.runLater(new Runnable() {
				public void run() {
					try {
						stopAudioFile();
					} catch (UCThreadException e) {
						Log.e(MessageArea.class.getSimpleName(), e.getMessage(), e);
					}
					if (elementEventMap != null) {
						// Iterates over a copy of the key set so the map can be changed safely
						// while the loop runs.
						Set<Element> elementSet = new HashSet<Element>(elementEventMap.keySet());
						for (Element element:elementSet) {
							Set<String> eventSet = elementEventMap.get(element);
							if (eventSet == null) {
								continue;
							}
							for (String event:eventSet) {
								((EventTarget)element).removeEventListener(event, clickListener, false);
							}
						}
					}
					if (elementErrorEventMap != null) {
						Set<Element> errorElementSet = new HashSet<Element>(elementErrorEventMap.keySet());
						for (Element element:errorElementSet) {
							Set<String> eventSet = elementErrorEventMap.get(element);
							if (eventSet == null) {
								continue;
							}
							for (String event:eventSet) {
								((EventTarget)element).removeEventListener(event, errorClickListener, false);
							}
						}
					}
					elementEventMap.clear();
					elementErrorEventMap.clear();
					messageSet.clear();
					downloadFileTaskMap.clear();
					downloadUrlMap.clear();
					headPhotoMap.clear();
					refPhotoMap.clear();
					refMap.clear();
					systemMsgMap.clear();
					if (webView != null) {
						webView.setOnMouseClicked(null);
					}
					if (targetScroll != null) {
						targetScroll.valueProperty().removeListener(scrollchangeListener);
					}
					if (webEngine != null) {
						webEngine.getLoadWorker().stateProperty().removeListener(stateChangeListener);
						stateChangeListener = null;
						// Loading null unloads the page.
						webEngine.load(null);
					}
					if (itemCopySelection != null) {
						itemCopySelection.setOnAction(null);
						itemCopySelection = null;
					}
					if (itemCopyText != null) {
						itemCopyText.setOnAction(null);
						itemCopyText = null;
					}
					if (itemCopyMsg != null) {
						itemCopyMsg.setOnAction(null);
						itemCopyMsg = null;
					}
					if (itemForward != null) {
						itemForward.setOnAction(null);
						itemForward = null;
					}
					if (itemSave != null) {
						itemSave.setOnAction(null);
						itemSave = null;
					}
					if (itemSaveDownload != null) {
						itemSaveDownload.setOnAction(null);
						itemSaveDownload = null;
					}
					if (itemOpenTempFolder != null) {
						itemOpenTempFolder.setOnAction(null);
						itemOpenTempFolder = null;
					}
					if (itemOpenDownloadFolder != null) {
						itemOpenDownloadFolder.setOnAction(null);
						itemOpenDownloadFolder = null;
					}
					if (itemDelete != null) {
						itemDelete.setOnAction(null);
						itemDelete = null;
					}
					if (itemRecall != null) {
						itemRecall.setOnAction(null);
						itemRecall = null;
					}
				}
			});
			if (hideDateTimer != null) {
				hideDateTimer.stop();
			}
			if (currentPlayerRequest != null) {
				currentPlayerRequest.cleanup();
			}
			if (updateMsgTask != null) {
				updateMsgTask.cancel();
			}
			if (scrollTask1 != null) {
				scrollTask1.cancel();
			}
			if (scrollTask2 != null) {
				scrollTask2.cancel();
			}
			if (messageAreaTimer != null) {
				messageAreaTimer.cancel();
			}
			// Back to the state before any page was loaded.
			documentInitial = 0;
			if (this.getParent() != null) {
				this.getParent().remove(this);
			}
		}
		catch (Throwable t) {
			// Any failure during close is logged, so the caller does not see an exception.
			Log.i(MessageArea.class.getSimpleName(), t.getMessage(), t);
		}
	}
	
	/**
	 * Clears the conversation before a jump. It waits for the document, then on the JavaFX thread
	 * detaches all DOM listeners, replaces both listener instances, removes every row and clears
	 * all bookkeeping maps, since their element ids no longer exist.
	 */
	public void resetDataForJump()
	{
		checkDocumentInitial();
		Platform.runLater(new Runnable() {
			public void run() {
				if (elementEventMap != null) {
					Set<Element> elementSet = new HashSet<Element>(elementEventMap.keySet());
					for (Element element:elementSet) {
						Set<String> eventSet = elementEventMap.get(element);
						if (eventSet == null) {
							continue;
						}
						for (String event:eventSet) {
							((EventTarget)element).removeEventListener(event, clickListener, false);
						}
					}
				}
				if (elementErrorEventMap != null) {
					Set<Element> errorElementSet = new HashSet<Element>(elementErrorEventMap.keySet());
					for (Element element:errorElementSet) {
						Set<String> eventSet = elementErrorEventMap.get(element);
						if (eventSet == null) {
							continue;
						}
						for (String event:eventSet) {
							((EventTarget)element).removeEventListener(event, errorClickListener, false);
						}
					}
				}
				elementEventMap.clear();
				elementErrorEventMap.clear();
				clickListener = new NormalEventListener();
				errorClickListener = new ErrorEventListener();
				// Children are first copied to a list because the NodeList is live; removing while
				// indexing it would skip every other node.
				ArrayList<org.w3c.dom.Node> toRemoveNotList = new ArrayList<org.w3c.dom.Node>();
				NodeList list = tableContent.getChildNodes();
				for (int i=0; i<list.getLength(); i++)
				{
					org.w3c.dom.Node node = list.item(i);
					toRemoveNotList.add(node);
				}
				for (org.w3c.dom.Node node:toRemoveNotList) {
					tableContent.removeChild(node);
				}
				messageSet.clear();
				downloadFileTaskMap.clear();
				downloadUrlMap.clear();
				headPhotoMap.clear();
				refPhotoMap.clear();
				refMap.clear();
				systemMsgMap.clear();
			}
		});
	}
	
	/**
	 * Scrolls only if the user was at the bottom, so a new message does not pull the view away
	 * from older history being read.
	 */
	public void refreshScrollBar() {
		if (scrollBarAtBottom) {
			scrollToBottom(DEFAULT_JUMP_INTERVAL);
		}
	}
	
	public void scrollToPosition(final int position) {
		Platform.runLater(new Runnable() {
			public void run() {
				webView.getEngine().executeScript("scrollToPosition(" + position + ");");
			}
		});
	}
	
	public void scrollToBottom() {
		Platform.runLater(new Runnable() {
			public void run() {
				webView.getEngine().executeScript("scrollToBottom();");
			}
		});
	}
	
	/**
	 * Errors from the script are dropped, so a call made while the page is not ready does nothing.
	 */
	public void scrollToBottom(final int interval) {
		Platform.runLater(new Runnable() {
			public void run() {
				try {
					webView.getEngine().executeScript("scrollToBottom(" + interval + ");");
				} catch (Throwable e) {
				}
			}
		});
	}
	
	/**
	 * The template is deep-cloned so it stays unchanged. The copy is appended when appendToBottom
	 * is true and otherwise inserted before the first row, as with older history. On an empty
	 * table getFirstNode is null, and insertBefore with a null reference appends.
	 */
	private org.w3c.dom.Node cloneAndAdd(org.w3c.dom.Node template, boolean appendToBottom) {
		org.w3c.dom.Node clonedNode = template.cloneNode(true);
		if (appendToBottom) {
			tableContent.appendChild(clonedNode);
		}
		else {
			tableContent.insertBefore(clonedNode, getFirstNode());
		}
		return clonedNode;
	}
	
	private org.w3c.dom.Node getFirstNode() {
		org.w3c.dom.Node firstNode = null;
		NodeList nodeList = tableContent.getChildNodes();
		if (nodeList.getLength() > 0) {
			firstNode = nodeList.item(0);
		}
		return firstNode;
	}
	
	/**
	 * Pattern shared by the message add methods: wait for the document, then on the JavaFX thread
	 * record the packetId (duplicates stop here), clone the right template, let a renderer fill
	 * it, and scroll if the row was appended at the bottom, scrolling was requested and the view
	 * was at the bottom. Here the content prefix chooses the template: [PHONE_TALKING] and
	 * [PHONE_CANCEL] get call templates and anything else is text.
	 */
	public void addMyMessage(final String myJid, final String myName, final Message msg, final boolean appendToBottom, final boolean scrollToBottom, final String searchKey, final String targetPacketId)
	{
		checkDocumentInitial();
		Platform.runLater(new Runnable() {
			public void run() {
				if (!showPacketId(msg.getPacketId())) {
					return;
				}
				try {
					String text = msg.getContent();
					if (text.startsWith("[PHONE_TALKING]")) {
						org.w3c.dom.Node myMessageNode = cloneAndAdd(template.myPhoneTalkingTemplate, appendToBottom);
						MyPhoneTalkingRenderer.render(MessageArea.this, myMessageNode, msg, myJid, myName, JidUtil.isChatConfJid(chatId), searchKey, targetPacketId);
					}
					else if (text.startsWith("[PHONE_CANCEL]")) {
						org.w3c.dom.Node myMessageNode = cloneAndAdd(template.myPhoneCancelTemplate, appendToBottom);		
						MyPhoneCancelRenderer.render(MessageArea.this, myMessageNode, msg, myJid, myName, JidUtil.isChatConfJid(chatId), searchKey, targetPacketId);
					}
					else {
						org.w3c.dom.Node myMessageNode = cloneAndAdd(template.myMessageTemplate, appendToBottom);
						MyTextRenderer.render(MessageArea.this, myMessageNode, msg, myJid, myName, JidUtil.isChatConfJid(chatId), searchKey, targetPacketId);
					}
					if (appendToBottom && scrollToBottom) {
						refreshScrollBar();
					}
				} catch (UCThreadException e) {
					Log.e(MessageArea.class.getSimpleName(), e.getLocalizedMessage(), e);
				}
			}
		});
	}
	
	/**
	 * Same steps as addMyMessage, using the location template and renderer.
	 */
	public void addMyLocation(final String myJid, final String myName, final Message msg, final boolean appendToBottom, final boolean scrollToBottom, final String searchKey, final String targetPacketId)
	{
		checkDocumentInitial();
		Platform.runLater(new Runnable() {
			public void run() {
				if (!showPacketId(msg.getPacketId())) {
					return;
				}
				try {
					org.w3c.dom.Node myMessageNode = cloneAndAdd(template.myLocationTemplate, appendToBottom);
					MyLocationRenderer.render(MessageArea.this, myMessageNode, msg, myJid, myName, JidUtil.isChatConfJid(chatId), searchKey, targetPacketId);
					if (appendToBottom && scrollToBottom) {
						refreshScrollBar();
					}
				} catch (UCThreadException e) {
					Log.e(MessageArea.class.getSimpleName(), e.getLocalizedMessage(), e);
				}
			}
		});
	}
	
	/**
	 * Same steps as addMyMessage, using the punch-card template and renderer.
	 */
	public void addMyPunchCard(final String myJid, final String myName, final Message msg, final boolean appendToBottom, final boolean scrollToBottom, final String searchKey, final String targetPacketId)
	{
		checkDocumentInitial();
		Platform.runLater(new Runnable() {
			public void run() {
				if (!showPacketId(msg.getPacketId())) {
					return;
				}
				try {
					org.w3c.dom.Node myMessageNode = cloneAndAdd(template.myPunchCardTemplate, appendToBottom);
					MyPunchcardRenderer.render(MessageArea.this, myMessageNode, msg, myJid, myName, JidUtil.isChatConfJid(chatId), searchKey, targetPacketId);
					if (appendToBottom && scrollToBottom) {
						refreshScrollBar();
					}
				} catch (UCThreadException e) {
					Log.e(MessageArea.class.getSimpleName(), e.getLocalizedMessage(), e);
				}
			}
		});
	}
	
	/**
	 * Non-blank extra message info selects the image template that also has a caption area. The
	 * renderer receives the clone as an Element.
	 */
	public void addMyImage(final String myJid, final String myName, final Message msg, final boolean appendToBottom, final boolean scrollToBottom, final String searchKey, final String targetPacketId)
	{
		checkDocumentInitial();
		Platform.runLater(new Runnable() {
			public void run() {
				if (!showPacketId(msg.getPacketId())) {
					return;
				}
				try {
					String extraInfo = msg.getExtraMsgInfo();
					org.w3c.dom.Node myMessageNode = null;
					if (StringUtils.isNotBlank(extraInfo)) {
						myMessageNode = cloneAndAdd(template.myImageWithMsgTemplate, appendToBottom);
					}
					else {
						myMessageNode = cloneAndAdd(template.myImageTemplate, appendToBottom);
					}
					MyImageRenderer.render(MessageArea.this, (Element)myMessageNode, msg, myJid, myName, JidUtil.isChatConfJid(chatId), searchKey, targetPacketId);
					if (appendToBottom && scrollToBottom) {
						refreshScrollBar();
					}
				} catch (UCThreadException e) {
					Log.e(MessageArea.class.getSimpleName(), e.getLocalizedMessage(), e);
				}
			}
		});
	}
	
	/**
	 * Audio rendering takes no search key or target packetId, so audio rows get no search
	 * highlighting from this call.
	 */
	public void addMyAudio(final String myJid, final String myName, final Message msg, final boolean appendToBottom, final boolean scrollToBottom)
	{
		checkDocumentInitial();
		Platform.runLater(new Runnable() {
			public void run() {
				if (!showPacketId(msg.getPacketId())) {
					return;
				}
				try {
					org.w3c.dom.Node myMessageNode = cloneAndAdd(template.myAudioTemplate, appendToBottom);
					MyAudioRenderer.render(MessageArea.this, (Element)myMessageNode, msg, myJid, myName, JidUtil.isChatConfJid(chatId));
					if (appendToBottom && scrollToBottom) {
						refreshScrollBar();
					}
				} catch (UCThreadException e) {
					Log.e(MessageArea.class.getSimpleName(), e.getLocalizedMessage(), e);
				}
			}
		});
	}
	
	/**
	 * Like addMyImage: non-blank extra info selects the video template with a caption.
	 */
	public void addMyVideo(final String myJid, final String myName, final Message msg, final boolean appendToBottom, final boolean scrollToBottom, final String searchKey, final String targetPacketId)
	{
		checkDocumentInitial();
		Platform.runLater(new Runnable() {
			public void run() {
				if (!showPacketId(msg.getPacketId())) {
					return;
				}
				try {
					String extraInfo = msg.getExtraMsgInfo();
					org.w3c.dom.Node myMessageNode = null;
					if (StringUtils.isNotBlank(extraInfo)) {
						myMessageNode = cloneAndAdd(template.myVideoWithMsgTemplate, appendToBottom);
					}
					else {
						myMessageNode = cloneAndAdd(template.myVideoTemplate, appendToBottom);
					}
					MyVideoRenderer.render(MessageArea.this, (Element)myMessageNode, msg, myJid, myName, JidUtil.isChatConfJid(chatId), searchKey, targetPacketId);
					if (appendToBottom && scrollToBottom) {
						refreshScrollBar();
					}
				} catch (UCThreadException e) {
					Log.e(MessageArea.class.getSimpleName(), e.getLocalizedMessage(), e);
				}
			}
		});
	}
	
	/**
	 * Like addMyImage: non-blank extra info selects the document template with a caption.
	 */
	public void addMyDocument(final String myJid, final String myName, final Message msg, final boolean appendToBottom, final boolean scrollToBottom, final String searchKey, final String targetPacketId)
	{
		checkDocumentInitial();
		Platform.runLater(new Runnable() {
			public void run() {
				if (!showPacketId(msg.getPacketId())) {
					return;
				}
				try {
					String extraInfo = msg.getExtraMsgInfo();
					org.w3c.dom.Node myMessageNode = null;
					if (StringUtils.isNotBlank(extraInfo)) {
						myMessageNode = cloneAndAdd(template.myDocumentWithMsgTemplate, appendToBottom);
					}
					else {
						myMessageNode = cloneAndAdd(template.myDocumentTemplate, appendToBottom);
					}
					MyDocumentRenderer.render(MessageArea.this, myMessageNode, msg, myJid, myName, JidUtil.isChatConfJid(chatId), searchKey, targetPacketId);
					if (appendToBottom && scrollToBottom) {
						refreshScrollBar();
					}
				} catch (UCThreadException e) {
					Log.e(MessageArea.class.getSimpleName(), e.getLocalizedMessage(), e);
				}
			}
		});
	}
	
	/**
	 * Like addMyAudio, without search key or target packetId.
	 */
	public void addMyPersonalRecord(final String myJid, final String myName, final Message msg, final boolean appendToBottom, final boolean scrollToBottom)
	{
		checkDocumentInitial();
		Platform.runLater(new Runnable() {
			public void run() {
				if (!showPacketId(msg.getPacketId())) {
					return;
				}
				try {
					org.w3c.dom.Node myMessageNode = cloneAndAdd(template.myPersonalRecordTemplate, appendToBottom);
					MyPersonalRecordRenderer.render(MessageArea.this, myMessageNode, msg, myJid, myName, JidUtil.isChatConfJid(chatId));
					if (appendToBottom && scrollToBottom) {
						refreshScrollBar();
					}
				} catch (UCThreadException e) {
					Log.e(MessageArea.class.getSimpleName(), e.getLocalizedMessage(), e);
				}
			}
		});
	}

	/**
	 * Shows the Forward and Save buttons by clearing their display style and hides the upload
	 * progress box. Any element that is not in the document is skipped.
	 */
	public void updateFileUploadSucceed(final String packetId)
	{
		checkDocumentInitial();
		Platform.runLater(new Runnable() {
			public void run() {
				Element elem_btnForward = document.getElementById("btnForward_" + packetId);
				if (elem_btnForward != null) {
					elem_btnForward.setAttribute("style", "display:;");
				}
				Element elem_btnSave = document.getElementById("btnSave_" + packetId);
				if (elem_btnSave != null) {
					elem_btnSave.setAttribute("style", "display:;");
				}
				Element elem_uploadProgressBox = document.getElementById("uploadProgressBox_" + packetId);
				if (elem_uploadProgressBox != null) {
					elem_uploadProgressBox.setAttribute("style", "display:none;");
				}
			}
		});
	}
	
	/**
	 * Switches the status icon to the NOT_PROCESSED icon, gives it a pointer cursor and attaches
	 * the error listener, so clicking it opens the resend panel. The progress box is hidden.
	 */
	public void updateFileUploadFailed(final String packetId, final String fileName)
	{
		checkDocumentInitial();
		Platform.runLater(new Runnable() {
			public void run() {
				Element elem_myMessageStatus = document.getElementById("myMessageStatus_" + packetId);
				if (elem_myMessageStatus != null) {
					elem_myMessageStatus.setAttribute("src", DomUtil.getMessageStatusIcon(MessageStatus.NOT_PROCESSED));
					elem_myMessageStatus.setAttribute("style", "cursor:pointer;");
					addErrorEventListener(elem_myMessageStatus, "click");
				}
				Element elem_uploadProgressBox = document.getElementById("uploadProgressBox_" + packetId);
				if (elem_uploadProgressBox != null) {
					elem_uploadProgressBox.setAttribute("style", "display:none;");
				}
			}
		});
	}
	
	public void updateFileUploadProgress(final String packetId, final int percent)
	{
		checkDocumentInitial();
		Platform.runLater(new Runnable() {
			public void run() {
				Element elem_progressPercentBar = document.getElementById("uploadProgressPercentBar_" + packetId);
				if (elem_progressPercentBar != null) {
					// The full bar is 135 px. Multiplying before dividing keeps small values: 40%
					// gives 135*40/100 = 54 px, and 1% gives 1 px.
					int percentWidth = 135 * percent / 100; 
					elem_progressPercentBar.setAttribute("style", "width:" + percentWidth + "px;");
					webView.getEngine().executeScript("document.getElementById('uploadProgressPercentText_" + StringEscapeUtils.escapeEcmaScript(packetId) + "').innerHTML=\"" + percent + "%\"");
				}
			}
		});
	}
	
	/**
	 * Runs its lookup and image decoding on the caller's thread, then schedules the DOM changes on
	 * the timer with a 100 ms delay and applies them on the JavaFX thread. The msgType chooses the
	 * branch: 5 or 11 treats content as a base64 image, 4 makes a video thumbnail, and 99 uses the
	 * notice thumbnail. Blank content or an image that fails to decode changes nothing.
	 */
	public void updateMessageContent(final String packetId) {
		checkDocumentInitial();
		Message msg = callback.getMessageByPacketId(packetId);
		if (msg == null) {
			return;
		}
		// Used only in the msgType 99 branch: notice thumbnails are scaled to 35 px high with
		// their aspect ratio kept.
		final int fixHeight = 35;
		int msgType = msg.getMsgType();
		if (msgType == 5 || msgType == 11) {
			String imageBase64Content = msg.getContent();
			BufferedImage bi = null;
			if (TextUtils.isNotBlank(imageBase64Content)) {
				bi = GraphicUtil.convertBase64StringToImage(imageBase64Content);
				if (bi == null) {
					return;
				}
				int imageWidth = bi.getWidth();
				int imageHeight = bi.getHeight();
				// The icon is looked for first under the other-side id and then under the own-side
				// id. src is cleared before being set so the new data URI is always applied.
				messageAreaTimer.schedule(new UCTimerTask() {
					@Override public void doRun() {
						Platform.runLater(new Runnable() {
							public void run() {
								Element elem_imageIcon = document.getElementById("otherMessageIcon_" + packetId);
								if (elem_imageIcon == null) {
									elem_imageIcon = document.getElementById("myMessageIcon_" + packetId);
								}
								if (elem_imageIcon != null) {
									elem_imageIcon.setAttribute("width", String.valueOf(imageWidth));
									elem_imageIcon.setAttribute("height", String.valueOf(imageHeight));
									elem_imageIcon.setAttribute("src", "");
									elem_imageIcon.setAttribute("src", "data:image/png;base64," + imageBase64Content);
								}
							}
						});
					}
				}, RELOAD_DELAY_TIME);
				// Collects quote thumbnails that point at this packet. They receive a square crop
				// scaled with convertThumbnailImage to 35, sized from the result's width.
				HashSet<String> keyRelated = new HashSet<String>();
				for (String key:refPhotoMap.keySet()) {
					String refPacketId = refPhotoMap.get(key);
					if (!msg.getPacketId().equals(refPacketId)) {
						continue;
					}
					keyRelated.add(key);
				}
				if (keyRelated.size() > 0) {
					BufferedImage biSquare = GraphicUtil.crop(bi);
					biSquare = GraphicUtil.convertThumbnailImage(biSquare, 35);
					int squareWidth = biSquare.getWidth();
					final String imageBase64ContentSquare = GraphicUtil.convertImageToBase64String(biSquare);
					for (final String key:keyRelated) {
						messageAreaTimer.schedule(new UCTimerTask() {
							@Override public void doRun() {
								Platform.runLater(new Runnable() {
									public void run() {
										Element photoElem = document.getElementById(key);
										if (photoElem != null) {
											photoElem.setAttribute("width", String.valueOf(squareWidth));
											photoElem.setAttribute("height", String.valueOf(squareWidth));
											photoElem.setAttribute("src", "");
											photoElem.setAttribute("src", "data:image/png;base64," + imageBase64ContentSquare);
										}
									}
								});
							}
						}, RELOAD_DELAY_TIME);
					}
				}
			}
		}
		else if (msgType == 4) {
			String imageBase64Content = msg.getContent();
			BufferedImage bi = null;
			if (TextUtils.isNotBlank(imageBase64Content)) {
				bi = GraphicUtil.convertBase64StringToImage(imageBase64Content);
				if (bi == null) {
					return;
				}
				// The video thumbnail is made with convertVideoThumbnailImage(bi, 300, 50), and
				// its own size sets the icon's width and height.
				BufferedImage bi2 = GraphicUtil.convertVideoThumbnailImage(bi, 300, 50);
				if (bi2 == null) {
					return;
				}
				final int imageWidth = bi2.getWidth();
				final int imageHeight = bi2.getHeight();
				messageAreaTimer.schedule(new UCTimerTask() {
					@Override public void doRun() {
						Platform.runLater(new Runnable() {
							public void run() {
								Element elem_imageIcon = document.getElementById("otherMessageIcon_" + packetId);
								if (elem_imageIcon == null) {
									elem_imageIcon = document.getElementById("myMessageIcon_" + packetId);
								}
								if (elem_imageIcon != null) {
									elem_imageIcon.setAttribute("width", String.valueOf(imageWidth));
									elem_imageIcon.setAttribute("height", String.valueOf(imageHeight));
									elem_imageIcon.setAttribute("src", "");
									elem_imageIcon.setAttribute("src", "data:image/png;base64," + GraphicUtil.convertImageToBase64String(bi2));
								}
							}
						});
					}
				}, RELOAD_DELAY_TIME);
				HashSet<String> keyRelated = new HashSet<String>();
				for (String key:refPhotoMap.keySet()) {
					String refPacketId = refPhotoMap.get(key);
					if (!msg.getPacketId().equals(refPacketId)) {
						continue;
					}
					keyRelated.add(key);
				}
				if (keyRelated.size() > 0) {
					BufferedImage biSquare = GraphicUtil.crop(bi);
					// Quote thumbnails for video use a square crop passed through
					// convertVideoThumbnailImage with 35 and 17, and are sized from the result's
					// width.
					biSquare = GraphicUtil.convertVideoThumbnailImage(biSquare, 35, 17);
					int squareWidth = biSquare.getWidth();
					final String imageBase64ContentSquare = GraphicUtil.convertImageToBase64String(biSquare);
					for (final String key:keyRelated) {
						messageAreaTimer.schedule(new UCTimerTask() {
							@Override public void doRun() {
								Platform.runLater(new Runnable() {
									public void run() {
										Element photoElem = document.getElementById(key);
										if (photoElem != null) {
											photoElem.setAttribute("width", String.valueOf(squareWidth));
											photoElem.setAttribute("height", String.valueOf(squareWidth));
											photoElem.setAttribute("src", "");
											photoElem.setAttribute("src", "data:image/png;base64," + imageBase64ContentSquare);
										}
									}
								});
							}
						}, RELOAD_DELAY_TIME);
					}
				}
			}
		}
		else if (msgType == 99) {
			final String noticeThumbnail = msg.getNoticeThumbnail();
			if (TextUtils.isNotBlank(noticeThumbnail)) {
				BufferedImage bi = GraphicUtil.convertBase64StringToImage(noticeThumbnail);
				if (bi == null) {
					return;
				}
				final int imageWidth = bi.getWidth();
				final int imageHeight = bi.getHeight();
				messageAreaTimer.schedule(new UCTimerTask() {
					@Override public void doRun() {
						Platform.runLater(new Runnable() {
							public void run() {
								Element elem_noticeThumbnail = document.getElementById("noticeMessageThumbnail_" + packetId);
								if (elem_noticeThumbnail != null) {
									// Width is scaled to the fixed height: a 200x100 thumbnail
									// becomes 200*35/100 = 70 px wide and 35 px high.
									elem_noticeThumbnail.setAttribute("width", String.valueOf(imageWidth * fixHeight / imageHeight));
									elem_noticeThumbnail.setAttribute("height", String.valueOf(fixHeight));
									elem_noticeThumbnail.setAttribute("src", "data:image/png;base64," + noticeThumbnail);
								}
							}
						});
					}
				}, RELOAD_DELAY_TIME);
			}
		}
	}
	
	/**
	 * Refreshes the status icon of an own message once the document is ready, retrying if the row
	 * is not rendered yet.
	 */
	public void updateMyMessage(final String packetId) {
		checkDocumentInitial();
		updateMyMessageLocal(packetId, 0);
	}
	
	/**
	 * The first attempt is try 0; a missing status element reschedules after 500 ms. After try 5
	 * it stops, so there are at most six attempts over about 2.5 seconds. Only one retry is
	 * pending at any time across all packetIds.
	 */
	private void updateMyMessageLocal(final String packetId, final int tryCount) {
		if (tryCount > 5) {
			return;
		}
		if (tryCount > 0) {
			Log.i(MessageArea.class.getSimpleName(), "updateMyMessage pacektId:" + packetId + " tryCount:" + tryCount);
		}
		Platform.runLater(new Runnable() {
			public void run() {
				// Null until the body page has loaded.
				if (document == null) {
					return;
				}
				Element elem_myMessageStatus = document.getElementById("myMessageStatus_" + packetId);
				if (elem_myMessageStatus != null) {
					Message msg = callback.getMessageByPacketId(packetId);
					MessageStatus msgStatus = DomUtil.convertMsgStatus(msg.getStatus());
					elem_myMessageStatus.setAttribute("src", DomUtil.getMessageStatusIcon(msgStatus));
					// A NOT_PROCESSED status makes the icon clickable for resend, as in
					// updateFileUploadFailed.
					if (msgStatus == MessageStatus.NOT_PROCESSED) {
						elem_myMessageStatus.setAttribute("style", "cursor:pointer;");
						addErrorEventListener(elem_myMessageStatus, "click");
					}
				}
				else {
					if (updateMsgTask != null) {
						updateMsgTask.cancel();
					}
					updateMsgTask = new UCTimerTask() {
						@Override
						public void doRun() {
							updateMyMessageLocal(packetId, tryCount + 1);
						}
					};
					messageAreaTimer.schedule(updateMsgTask, 500L);				
				}
			}
		});
	}
	
	/**
	 * Same steps as addMyMessage, using the other-side call and text templates and renderers. A
	 * null template ends the call after the packetId has been recorded.
	 */
	public void addOtherMessage(final String otherJid, final String otherName, final Message msg, final boolean appendToBottom, final boolean scrollToBottom, final String searchKey, final String targetPacketId)
	{
		checkDocumentInitial();
		Platform.runLater(new Runnable() {
			public void run() {
				if (!showPacketId(msg.getPacketId())) {
					return;
				}
				try {
					if (template == null) {
						return;
					}
					String text = msg.getContent();
					if (text.startsWith("[PHONE_TALKING]")) {
						org.w3c.dom.Node otherMessageNode = cloneAndAdd(template.otherPhoneTalkingTemplate, appendToBottom);
						OtherPhoneTalkingRenderer.render(MessageArea.this, otherMessageNode, msg, otherJid, otherName, searchKey, targetPacketId);
					}
					else if (text.startsWith("[PHONE_CANCEL]")) {
						org.w3c.dom.Node otherMessageNode = cloneAndAdd(template.otherPhoneCancelTemplate, appendToBottom);
						OtherPhoneCancelRenderer.render(MessageArea.this, otherMessageNode, msg, otherJid, otherName, searchKey, targetPacketId);
					}
					else {
						org.w3c.dom.Node otherMessageNode = cloneAndAdd(template.otherMessageTemplate, appendToBottom);
						OtherTextRenderer.render(MessageArea.this, otherMessageNode, msg, otherJid, otherName, searchKey, targetPacketId);
					}
					if (appendToBottom && scrollToBottom) {
						refreshScrollBar();
					}
				} catch (UCThreadException e) {
					Log.e(MessageArea.class.getSimpleName(), e.getLocalizedMessage(), e);
				}
			}
		});
	}
	
	/**
	 * Same steps as addMyLocation, for messages from others.
	 */
	public void addOtherLocation(final String otherJid, final String otherName, final Message msg, final boolean appendToBottom, final boolean scrollToBottom, final String searchKey, final String targetPacketId)
	{
		checkDocumentInitial();
		Platform.runLater(new Runnable() {
			public void run() {
				if (!showPacketId(msg.getPacketId())) {
					return;
				}
				try {
					org.w3c.dom.Node otherMessageNode = cloneAndAdd(template.otherLocationTemplate, appendToBottom);
					OtherLocationRenderer.render(MessageArea.this, otherMessageNode, msg, otherJid, otherName, searchKey, targetPacketId);
					if (appendToBottom && scrollToBottom) {
						refreshScrollBar();
					}
				} catch (UCThreadException e) {
					Log.e(MessageArea.class.getSimpleName(), e.getLocalizedMessage(), e);
				}
			}
		});
	}
	
	/**
	 * Same steps as addMyPunchCard, for messages from others.
	 */
	public void addOtherPunchCard(final String otherJid, final String otherName, final Message msg, final boolean appendToBottom, final boolean scrollToBottom, final String searchKey, final String targetPacketId)
	{
		checkDocumentInitial();
		Platform.runLater(new Runnable() {
			public void run() {
				if (!showPacketId(msg.getPacketId())) {
					return;
				}
				try {
					org.w3c.dom.Node otherMessageNode = cloneAndAdd(template.otherPunchCardTemplate, appendToBottom);
					OtherPunchcardRenderer.render(MessageArea.this, otherMessageNode, msg, otherJid, otherName, searchKey, targetPacketId);
					if (appendToBottom && scrollToBottom) {
						refreshScrollBar();
					}
				} catch (UCThreadException e) {
					Log.e(MessageArea.class.getSimpleName(), e.getLocalizedMessage(), e);
				}
			}
		});
	}
	
	/**
	 * Like addMyImage: non-blank extra info selects the template with a caption.
	 */
	public void addOtherImage(final String otherJid, final String otherName, final Message msg, final boolean appendToBottom, final boolean scrollToBottom, final String searchKey, final String targetPacketId)
	{
		checkDocumentInitial();
		Platform.runLater(new Runnable() {
			public void run() {
				if (!showPacketId(msg.getPacketId())) {
					return;
				}
				try {
					String extraInfo = msg.getExtraMsgInfo();
					org.w3c.dom.Node otherMessageNode = null;
					if (StringUtils.isNotBlank(extraInfo)) {
						otherMessageNode = cloneAndAdd(template.otherImageWithMsgTemplate, appendToBottom);
					}
					else {
						otherMessageNode = cloneAndAdd(template.otherImageTemplate, appendToBottom);
					}
					OtherImageRenderer.render(MessageArea.this, otherMessageNode, msg, otherJid, otherName, searchKey, targetPacketId);
					if (appendToBottom && scrollToBottom) {
						refreshScrollBar();
					}
				} catch (UCThreadException e) {
					Log.e(MessageArea.class.getSimpleName(), e.getLocalizedMessage(), e);
				}
			}
		});
	}
	
	/**
	 * Like addMyAudio, for messages from others.
	 */
	public void addOtherAudio(final String otherJid, final String otherName, final Message msg, final boolean appendToBottom, final boolean scrollToBottom)
	{
		checkDocumentInitial();
		Platform.runLater(new Runnable() {
			public void run() {
				if (!showPacketId(msg.getPacketId())) {
					return;
				}
				try {
					org.w3c.dom.Node otherMessageNode = cloneAndAdd(template.otherAudioTemplate, appendToBottom);
					OtherAudioRenderer.render(MessageArea.this, otherMessageNode, msg, otherJid, otherName);
					if (appendToBottom && scrollToBottom) {
						refreshScrollBar();
					}
				} catch (UCThreadException e) {
					Log.e(MessageArea.class.getSimpleName(), e.getLocalizedMessage(), e);
				}
			}
		});
	}
	
	/**
	 * Voicemail exists only on the other-side, and its renderer takes no search key.
	 */
	public void addOtherVoiceMail(final String otherJid, final String otherName, final Message msg, final boolean appendToBottom, final boolean scrollToBottom)
	{
		checkDocumentInitial();
		Platform.runLater(new Runnable() {
			public void run() {
				if (!showPacketId(msg.getPacketId())) {
					return;
				}
				try {
					org.w3c.dom.Node otherMessageNode = cloneAndAdd(template.otherVoiceMailTemplate, appendToBottom);
					OtherVoicemailRenderer.render(MessageArea.this, otherMessageNode, msg, otherJid, otherName);
					if (appendToBottom && scrollToBottom) {
						refreshScrollBar();
					}
				} catch (UCThreadException e) {
					Log.e(MessageArea.class.getSimpleName(), e.getLocalizedMessage(), e);
				}
			}
		});
	}
	
	/**
	 * Like addMyPersonalRecord, for recordings from others.
	 */
	public void addOtherPersonalRecord(final String otherJid, final String otherName, final Message msg, final boolean appendToBottom, final boolean scrollToBottom)
	{
		checkDocumentInitial();
		Platform.runLater(new Runnable() {
			public void run() {
				if (!showPacketId(msg.getPacketId())) {
					return;
				}
				try {
					org.w3c.dom.Node otherMessageNode = cloneAndAdd(template.otherPersonalRecordTemplate, appendToBottom);
					OtherPersonalRecordRenderer.render(MessageArea.this, otherMessageNode, msg, otherJid, otherName);
					if (appendToBottom && scrollToBottom) {
						refreshScrollBar();
					}
				} catch (UCThreadException e) {
					Log.e(MessageArea.class.getSimpleName(), e.getLocalizedMessage(), e);
				}
			}
		});
	}
	
	/**
	 * Like addMyVideo: non-blank extra info selects the template with a caption.
	 */
	public void addOtherVideo(final String otherJid, final String otherName, final Message msg, final boolean appendToBottom, final boolean scrollToBottom, final String searchKey, final String targetPacketId)
	{
		checkDocumentInitial();
		Platform.runLater(new Runnable() {
			public void run() {
				if (!showPacketId(msg.getPacketId())) {
					return;
				}
				try {
					String extraInfo = msg.getExtraMsgInfo();
					org.w3c.dom.Node otherMessageNode = null;
					if (StringUtils.isNotBlank(extraInfo)) {
						otherMessageNode = cloneAndAdd(template.otherVideoWithMsgTemplate, appendToBottom);
					}
					else {
						otherMessageNode = cloneAndAdd(template.otherVideoTemplate, appendToBottom);
					}
					OtherVideoRenderer.render(MessageArea.this, otherMessageNode, msg, otherJid, otherName, searchKey, targetPacketId);
					if (appendToBottom && scrollToBottom) {
						refreshScrollBar();
					}
				} catch (UCThreadException e) {
					Log.e(MessageArea.class.getSimpleName(), e.getLocalizedMessage(), e);
				}
			}
		});
	}
	
	/**
	 * Like addMyDocument: non-blank extra info selects the template with a caption.
	 */
	public void addOtherDocument(final String otherJid, final String otherName, final Message msg, final boolean appendToBottom, final boolean scrollToBottom, final String searchKey, final String targetPacketId)
	{
		checkDocumentInitial();
		Platform.runLater(new Runnable() {
			public void run() {
				if (!showPacketId(msg.getPacketId())) {
					return;
				}
				try {
					String extraInfo = msg.getExtraMsgInfo();
					org.w3c.dom.Node otherMessageNode = null;
					if (StringUtils.isNotBlank(extraInfo)) {
						otherMessageNode = cloneAndAdd(template.otherDocumentWithMsgTemplate, appendToBottom);
					}
					else {
						otherMessageNode = cloneAndAdd(template.otherDocumentTemplate, appendToBottom);
					}
					OtherDocumentRenderer.render(MessageArea.this, otherMessageNode, msg, otherJid, otherName, searchKey, targetPacketId);
					if (appendToBottom && scrollToBottom) {
						refreshScrollBar();
					}
				} catch (UCThreadException e) {
					Log.e(MessageArea.class.getSimpleName(), e.getLocalizedMessage(), e);
				}
			}
		});
	}
	
	// Re-render every date separator from its timeKey attribute.
	public void checkAllDate() {
		// Only direct children of tableContent that have a timeKey attribute are handled. Their
		// text element id comes from the row id by replacing the prefix, as given by
		// addSystemMessage: systemMessage_u1 becomes systemMessageText_u1. A row that fails is
		// printed and the loop goes on.
		Platform.runLater(new Runnable() {
			public void run() {
				SimpleDateFormat formater = new SimpleDateFormat("yyyyMMdd", Locale.US);
				NodeList list = tableContent.getChildNodes();
				for (int i=0; i<list.getLength(); i++)
				{
					org.w3c.dom.Node node = list.item(i);
					if (node instanceof Element) {
						Element e = (Element)node;
						if (e.hasAttribute("timeKey")) {
							try {
								String timeStr = e.getAttribute("timeKey"); // yyyyMMdd
								String id = e.getAttribute("id");
								id = id.replace("systemMessage_", "systemMessageText_");
								Element elem_systemMessageText = document.getElementById(id);
								DomUtil.cleanTextNodes(elem_systemMessageText);
								Date date = formater.parse(timeStr);
								String newStr = DateTimeUtil.getTimeStr(date.getTime());
								elem_systemMessageText.appendChild(document.createTextNode(newStr));
							}
							catch (Throwable t) {
								t.printStackTrace();
							}
						}
					}
				}
			}
		});
	}
	
	/**
	 * Redraws call rows, meaning direct children with a phoneRelated attribute. Each message is
	 * loaded again by its numeric messageId, and the key chooses the formatter and element: ot and
	 * oc for incoming talking and missed calls, mt and mc for outgoing ones. A row that fails is
	 * printed and skipped.
	 */
	public void checkAllPhoneData() {
		Platform.runLater(new Runnable() {
			public void run() {
				NodeList list = tableContent.getChildNodes();
				for (int i=0; i<list.getLength(); i++)
				{
					org.w3c.dom.Node node = list.item(i);
					if (node instanceof Element) {
						Element e = (Element)node;
						if (e.hasAttribute("phoneRelated")) {
							try {
								String msgId = e.getAttribute("messageId");
								String packetId = e.getAttribute("packetId");
								Message msg = ChatRoomManager.getMsg(UCChatClient.context, Long.parseLong(msgId));
								String phoneRelatedKey = e.getAttribute("phoneRelated");
								if ("ot".equals(phoneRelatedKey)) {
									String phoneNum = MsgPhoneFormatter.convertInboundTalkingContent(UCChatClient.context, msg.getContent());
									Element elem = document.getElementById("otherPhoneTalkingText_" + packetId);
									// Only the second line of the formatted text is shown; "A\nB"
									// shows B.
									String[] terms = phoneNum.split("\\n");
									DomUtil.cleanTextNodes(elem);
									elem.appendChild(document.createTextNode(terms[1]));
								}
								else if ("oc".equals(phoneRelatedKey)) {
									String phoneNum = MsgPhoneFormatter.convertInboundMissCallContent(UCChatClient.context, msg.getContent());
									String[] terms = phoneNum.split("\\n");
									Element elem = document.getElementById("otherPhoneCancelText_" + packetId);
									DomUtil.cleanTextNodes(elem);
									elem.appendChild(document.createTextNode(terms[1]));
								}
								else if ("mt".equals(phoneRelatedKey)) {
									String phoneNum = MsgPhoneFormatter.convertOutboundTalkingContent(UCChatClient.context, msg.getContent());
									String[] terms = phoneNum.split("\\n");
									Element elem = document.getElementById("myPhoneTalkingText_" + packetId);
									DomUtil.cleanTextNodes(elem);
									elem.appendChild(document.createTextNode(terms[1]));
								}
								else if ("mc".equals(phoneRelatedKey)) {
									String phoneNum = MsgPhoneFormatter.convertOutboundMissCallContent(UCChatClient.context, msg.getContent());
									String[] terms = phoneNum.split("\\n");
									Element elem = document.getElementById("myPhoneCancelText_" + packetId);
									DomUtil.cleanTextNodes(elem);
									elem.appendChild(document.createTextNode(terms[1]));
								}
							}
							catch (Throwable t) {
								t.printStackTrace();
							}
						}
					}
				}
			}
		});
	}
	
	/**
	 * Tells the callback first, on the caller's thread. Then on the JavaFX thread it turns quotes
	 * of this packet into unable-to-load placeholders, detaches the message's listeners and
	 * replaces its msg_ row with a new system row holding the recall notice.
	 */
	public void recallMessage(final String packetId) {
		callback.onRecall(packetId);
		Platform.runLater(new Runnable() {
			public void run() {
				for (String key:refMap.keySet()) {
					String refPacketId = refMap.get(key);
					if (!packetId.equals(refPacketId)) {
						continue;
					}
					Element elem_ref_div = document.getElementById(key);
					if (elem_ref_div != null) {
						try {
							DomUtil.cleanTextNodes(elem_ref_div);
							if (key.startsWith("myMessageTextRef_")) {
								MyTextRenderer.applyUnableToLoadReply(MessageArea.this, elem_ref_div);
							}
							else if (key.startsWith("otherMessageTextRef_")) {
								OtherTextRenderer.applyUnableToLoadReply(MessageArea.this, elem_ref_div);
							}
						} catch (UCThreadException e) {
							e.printStackTrace();
						}
					}
				}
				cleanEventByPacketId(packetId);
				Element elem_target = null;
				boolean myMsg = false;
				Element elem_myMessage = document.getElementById("msg_" + packetId);
				if (elem_myMessage != null) {
					elem_target = elem_myMessage;
					String mineFlag = elem_myMessage.getAttribute("mineFlag");
					// mineFlag 1 marks an own message, which gets the self notice. Others get a
					// notice formatted with the sender's name, and keep the self notice if the
					// message cannot be found.
					myMsg = "1".equals(mineFlag);
				}
				if (elem_target != null) {
					String uid = UUID.randomUUID().toString();
					org.w3c.dom.Node systemMessageNode = template.systemMessageTemplate.cloneNode(true);
					if (systemMessageNode instanceof Element) {
						Element sysElement = ((Element)systemMessageNode);
						String systemNodeId = "systemMessage_" + uid;
						sysElement.setAttribute("id", systemNodeId);
					}
					String systemKeyId = "systemMessageText_" + uid;
					// Registering the new text id lets reloadSystemInfo find the row later.
					if (packetId != null && TextUtils.isNotBlank(packetId)) {
						systemMsgMap.put(packetId, systemKeyId);
					}
					// The clone's inner element still has the plain id systemMessageText, and it
					// is renamed straight after insertion. Earlier rows were renamed the same way,
					// so getElementById finds only this new one.
					tableContent.replaceChild(systemMessageNode, elem_target);
					Element elem_systemMessageText = document.getElementById("systemMessageText");
					elem_systemMessageText.setAttribute("id", systemKeyId);
					String notice = I18NUtil.getString("recall_msg_self");
					if (!myMsg) {
						Message message = callback.getMessageByPacketId(packetId);
						if (message != null) {
							String fromName = MsgUtil.getFromName(UCChatClient.context, message.getFromJid(), null);
							notice = String.format(I18NUtil.getString("recall_msg_other"), fromName);
						}
					}
					elem_systemMessageText.appendChild(document.createTextNode(notice));
				}
			}
		});
	}

	/**
	 * Tells the callback, un-marks the packetId so it can be shown again, replaces quotes of it
	 * with placeholders, removes its row and detaches its listeners.
	 */
	public void deleteMessage(final String packetId) {
		callback.onDelete(packetId);
		hidePacketId(packetId);
		Platform.runLater(new Runnable() {
			public void run() {
				for (String key:refMap.keySet()) {
					String refPacketId = refMap.get(key);
					if (!packetId.equals(refPacketId)) {
						continue;
					}
					Element elem_ref_div = document.getElementById(key);
					if (elem_ref_div != null) {
						try {
							DomUtil.cleanTextNodes(elem_ref_div);
							if (key.startsWith("myMessageTextRef_")) {
								MyTextRenderer.applyUnableToLoadReply(MessageArea.this, elem_ref_div);
							}
							else if (key.startsWith("otherMessageTextRef_")) {
								OtherTextRenderer.applyUnableToLoadReply(MessageArea.this, elem_ref_div);
							}
						} catch (UCThreadException e) {
							e.printStackTrace();
						}
					}
				}
				Element elem_message = document.getElementById("msg_" + packetId);
				if (elem_message != null) {
					tableContent.removeChild(elem_message);
				}
				cleanEventByPacketId(packetId);
			}
		});
	}
	
	/**
	 * Finds recorded elements by their packetId attribute and detaches every event type recorded
	 * for them. An element without the attribute does not match, since getAttribute returns an
	 * empty string then. Keys are copied first because entries are removed during the loop.
	 */
	private void cleanEventByPacketId(String packetId) {
		if (elementEventMap != null) {
			Set<Element> elementSet = new HashSet<Element>(elementEventMap.keySet());
			for (Element element:elementSet) {
				String xpacketId = element.getAttribute("packetId");
				if (xpacketId == null) {
					continue;
				}
				if (packetId.equals(xpacketId)) {
					Set<String> eventSet = elementEventMap.remove(element);
					if (eventSet == null) {
						continue;
					}
					for (String event:eventSet) {
						((EventTarget)element).removeEventListener(event, clickListener, false);
					}
				}
			}
		}
		if (elementErrorEventMap != null) {
			Set<Element> elementSet = new HashSet<Element>(elementErrorEventMap.keySet());
			for (Element element:elementSet) {
				String xpacketId = element.getAttribute("packetId");
				if (xpacketId == null) {
					continue;
				}
				if (packetId.equals(xpacketId)) {
					Set<String> eventSet = elementErrorEventMap.remove(element);
					if (eventSet == null) {
						continue;
					}
					for (String event:eventSet) {
						((EventTarget)element).removeEventListener(event, errorClickListener, false);
					}
				}
			}
		}
	}

	/**
	 * Updates the read label of an own message. A read count of 0 leaves it as it is. Group chats
	 * show the count and other chats a plain read label, and both become a clickable
	 * showReadUnreadList button. Registering click again is harmless: the set keeps one entry, and
	 * the DOM ignores a listener that is already attached.
	 */
	public void readedByMessage(final String packetId)
	{
		Platform.runLater(new Runnable() {
			public void run() {
				Element elem_myMessageReadStatus = document.getElementById("myMessageReadStatus_" + packetId);
				if (elem_myMessageReadStatus != null) {
					Message msg = callback.getMessageByPacketId(packetId);
					int readCount = MsgUtil.getReadCount(msg);
					if (readCount == 0) {
						return;
					}
					NodeList list = elem_myMessageReadStatus.getChildNodes();
					// Removes children from last to first because the NodeList is live.
					for (int i=list.getLength()-1; i>=0; i--) {
						elem_myMessageReadStatus.removeChild(list.item(i));
					}
					if (JidUtil.isChatConfJid(chatId)) {
						elem_myMessageReadStatus.appendChild(document.createTextNode(String.format(I18NUtil.getString("chat_title_msg_read_with_count"), readCount)));
						elem_myMessageReadStatus.setAttribute("packetId", packetId);
						elem_myMessageReadStatus.setAttribute("command", "showReadUnreadList");
						elem_myMessageReadStatus.setAttribute("class", "functionButton");
						addEventListener(elem_myMessageReadStatus, "click");
					}
					else {
						elem_myMessageReadStatus.appendChild(document.createTextNode(I18NUtil.getString("chat_title_msg_read")));
						elem_myMessageReadStatus.setAttribute("packetId", packetId);
						elem_myMessageReadStatus.setAttribute("command", "showReadUnreadList");
						elem_myMessageReadStatus.setAttribute("class", "functionButton");
						addEventListener(elem_myMessageReadStatus, "click");
					}
				}
			}
		});
	}
	
	/**
	 * After the message is marked played, removes the unplayed dot from audio or voicemail rows;
	 * whichever element is missing is skipped.
	 */
	public void playMessage(final String packetId)
	{
		Platform.runLater(new Runnable() {
			public void run() {
				Message message = callback.getMessageByPacketId(packetId);
				if (message.isPlayed()) {
					Element elem_audioUnplay = document.getElementById("otherAudioUnplayIcon_" + packetId);
					if (elem_audioUnplay != null) {
						elem_audioUnplay.getParentNode().removeChild(elem_audioUnplay);
					}
					Element elem_voicemailUnplay = document.getElementById("otherVoicemailUnplayIcon_" + packetId);
					if (elem_voicemailUnplay != null) {
						elem_voicemailUnplay.getParentNode().removeChild(elem_voicemailUnplay);
					}
				}
			}
		});
	}
	
	public void resendMsg(Message message) {
		callback.resendMsg(message);
	}
	
	/**
	 * Each row gets a fresh UUID id. The inner text element is found by the template's plain id
	 * right after insertion and then renamed. packetId is optional; without it the row is not
	 * registered for reloadSystemInfo.
	 */
	public void addSystemMessage(final String packetId, final String text, final boolean appendToBottom, final boolean scrollToBottom)
	{
		checkDocumentInitial();
		Platform.runLater(new Runnable() {
			public void run() {
				String uid = UUID.randomUUID().toString();
				org.w3c.dom.Node systemMessageNode = cloneAndAdd(template.systemMessageTemplate, appendToBottom);
				if (systemMessageNode instanceof Element) {
					Element sysElement = ((Element)systemMessageNode);
					String systemNodeId = "systemMessage_" + uid;
					sysElement.setAttribute("id", systemNodeId);
				}
				String systemKeyId = "systemMessageText_" + uid;
				if (packetId != null && TextUtils.isNotBlank(packetId)) {
					systemMsgMap.put(packetId, systemKeyId);
				}
				Element elem_systemMessageText = document.getElementById("systemMessageText");
				elem_systemMessageText.setAttribute("id", systemKeyId);
				elem_systemMessageText.appendChild(document.createTextNode(text));
				if (appendToBottom && scrollToBottom) {
					refreshScrollBar();
				}
			}
		});
	}
	
	/**
	 * msgValue must hold a Message under txtContent and its date key under timeKey. For msgType
	 * 200, rows with the same timeKey are removed first, so adding one again replaces the old row
	 * rather than duplicating it. The new row's timeKey attribute is what checkAllDate uses later.
	 */
	public void addSystemMessage(final HashMap<String, Object> msgValue, final boolean appendToBottom, final boolean scrollToBottom)
	{
		checkDocumentInitial();
		Platform.runLater(new Runnable() {
			public void run() {
				Message msg = (Message)msgValue.get("txtContent");
				int msgType = msg.getMsgType();
				String packetId = msg.getPacketId();
				String timeKey = (String)msgValue.get("timeKey");
				if (msgType == 200) {
					ArrayList<org.w3c.dom.Node> toRemoveNotList = new ArrayList<org.w3c.dom.Node>();
					NodeList list = tableContent.getChildNodes();
					for (int i=0; i<list.getLength(); i++)
					{
						org.w3c.dom.Node node = list.item(i);
						if (node instanceof Element) {
							Element e = (Element)node;
							if (e.hasAttribute("timeKey")) {
								if (e.getAttribute("timeKey").equals(timeKey)) {
									toRemoveNotList.add(node);
								}
							}
						}
					}
					for (org.w3c.dom.Node node:toRemoveNotList) {
						tableContent.removeChild(node);
					}
				}
				String uid = UUID.randomUUID().toString();
				org.w3c.dom.Node systemMessageNode = cloneAndAdd(template.systemMessageTemplate, appendToBottom);
				if (systemMessageNode instanceof Element) {
					Element sysElement = ((Element)systemMessageNode);
					String systemNodeId = "systemMessage_" + uid;
					sysElement.setAttribute("id", systemNodeId);
					sysElement.setAttribute("timeKey", timeKey);
				}
				String systemKeyId = "systemMessageText_" + uid;
				if (packetId != null && TextUtils.isNotBlank(packetId)) {
					systemMsgMap.put(packetId, systemKeyId);
				}
				Element elem_systemMessageText = document.getElementById("systemMessageText");
				elem_systemMessageText.setAttribute("id", systemKeyId);
				elem_systemMessageText.appendChild(document.createTextNode(msg.getContent()));
				if (appendToBottom && scrollToBottom) {
					refreshScrollBar();
				}
			}
		});
	}
	
	/**
	 * Same steps as the message add methods, using the notice template and renderer.
	 */
	public void addNoticeMessage(final Message msg, final boolean appendToBottom, final boolean scrollToBottom, final String searchKey, final String targetPacketId)
	{
		checkDocumentInitial();
		Platform.runLater(new Runnable() {
			public void run() {
				if (!showPacketId(msg.getPacketId())) {
					return;
				}
				try {
					org.w3c.dom.Node noticeNode = cloneAndAdd(template.noticeMessageTemplate, appendToBottom);
					NoticeMsgRenderer.render(MessageArea.this, noticeNode, msg, searchKey, targetPacketId);			
					if (appendToBottom && scrollToBottom) {
						refreshScrollBar();
					}
				} catch (UCThreadException e) {
					Log.e(MessageArea.class.getSimpleName(), e.getLocalizedMessage(), e);
				}
			}
		});
	}
	
	@Override public Window getWindow() {
		// The window that holds the WebView's scene, for use as the owner of JavaFX dialogs.
		return webView.getScene().getWindow();
	}
	
	@Override public Component getParentPanel() {
		return this;
	}
	
	@Override public boolean isMsgPlayCurrent(String packetId) {
		return currentPlayerRequest != null && currentPlayerRequest.isCurrentPlaying(packetId);
	}
	
	/**
	 * Synchronised so two plays cannot overlap; the previous request is closed first. For play
	 * type 2 an unplayed voicemail is marked played in the database, a change event is broadcast
	 * and the related chat message is marked played. Then playback starts and the player's timer
	 * task runs every 300 ms, starting at once. Any failure is rethrown as a RuntimeException.
	 */
	@Override public synchronized void playAudioFile(final ElementAttrMap targetMap, final Message message, final File audioFile, final int audioPlayType) {
		try {
			if (targetMap == null || message == null || audioFile == null) {
				Log.e(MessageArea.class.getSimpleName(), "parameter error, targetMap:" + targetMap + ", message:" + message + ", audioFile:" + audioFile);
				return;
			}
			if (currentPlayerRequest != null) {
				currentPlayerRequest.close();
				currentPlayerRequest = null;
			}		
			AudioPlayerRequest r = new AudioPlayerRequest(audioPlayType, message, audioFile, targetMap, document);
			// play type 2 is a voicemail
			if (audioPlayType == 2) {
				VoiceItem item = VoicemailManager.getVoiceItemByMessage(UCChatClient.context, r.getMessage());
				if (item != null && !item.isPlayed()) {
					UCDBVoiceMsg.updateVoiceMsgPlayedStatus(UCChatClient.context, item.getId(), item.getPacketId());
					BroadcastUtil.sendVoiceRecordChangedEvent(UCChatClient.context);
					if (TextUtils.isNotBlank(item.getPacketId())) {
						Message relatedMsg = callback.getMessageByPacketId(item.getPacketId());
						if (relatedMsg != null) {
							ChatRoomManager.markMsgAsPlayed(UCChatClient.context, relatedMsg);
						}
					}
				}
			}
			currentPlayerRequest = r;
			currentPlayerRequest.play();
			messageAreaTimer.schedule(r.getPlayTimerTask(), 0L, 300L);
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Must run on the JavaFX thread, as onHide and onClose arrange. Clears the player so
	 * isMsgPlayCurrent returns false.
	 */
	@Override public synchronized void stopAudioFile() throws UCThreadException {
		if (!Platform.isFxApplicationThread()) {
			throw new UCThreadException();
		}
		if (currentPlayerRequest != null) {
			currentPlayerRequest.close();
			currentPlayerRequest = null;
		}
	}

	/**
	 * RecallService entry point, logs the chat and then runs recallMessage.
	 */
	@Override public void recallMsgUI(String packetId) {
		Log.i(MessageArea.class.getSimpleName(), "recallMsg " + chatId);
		recallMessage(packetId);
	}
	
	/**
	 * DeleteService entry point, runs deleteMessage.
	 */
	@Override public void cleanMsgUI(String packetId) {
		Log.i(MessageArea.class.getSimpleName(), "cleanMsgUI " + chatId);
		deleteMessage(packetId);
	}
	
	/**
	 * Opens the file with the desktop's default application; an IOException is only printed.
	 */
	@Override public void openFile(File file) {
		try {
			Desktop.getDesktop().open(file);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
	
	/**
	 * Registry of running downloads, keyed by packetId. The action classes register and unregister
	 * tasks, and cancelDownload looks them up.
	 */
	@Override public boolean hasDownloadTask(String packetId) {
		return downloadFileTaskMap.containsKey(packetId);
	}
	
	@Override public void registerDownloadMap(String packetId, DownloadFileTask task) {
		downloadFileTaskMap.put(packetId, task);
	}
	
	@Override public void unregisterDownloadMap(String packetId) {
		downloadFileTaskMap.remove(packetId);
	}

	/**
	 * Linear scan of registered URLs, for telling whether a URL is already being fetched under any
	 * packetId.
	 */
	@Override public boolean hasDownloadUrl(String downloadUrl) {
		for (String url:downloadUrlMap.values()) {
			if (url.equals(downloadUrl)){
				return true;
			}
		}
		return false;
	}
	
	@Override public void registerDownloadUrlMap(String packetId, String downloadUrl) {
		downloadUrlMap.put(packetId, downloadUrl);
	}
	
	@Override public void unregisterDownloadUrlMap(String packetId) {
		downloadUrlMap.remove(packetId);
	}
	
	/**
	 * Same 135 px scale as the upload bar, using the download element ids. The bar element must
	 * exist in the document.
	 */
	@Override public void updateFileDownloadProgress(final String packetId, final int percent)
	{
		checkDocumentInitial();
		Platform.runLater(new Runnable() {
			public void run() {
				Element elem_progressPercentBar = document.getElementById("downloadProgressPercentBar_" + packetId);
				int percentWidth = 135 * percent / 100; 
				elem_progressPercentBar.setAttribute("style", "width:" + percentWidth + "px;");
				webView.getEngine().executeScript("document.getElementById('downloadProgressPercentText_" + StringEscapeUtils.escapeEcmaScript(packetId) + "').innerHTML=\"" + percent + "%\"");
			}
		});
	}
	
	/**
	 * Hides the download progress box; updateFileDownloadCancelled and updateFileDownloadFailed do
	 * the same.
	 */
	@Override public void updateFileDownloadCompleted(final String packetId)
	{
		checkDocumentInitial();
		Platform.runLater(new Runnable() {
			public void run() {
				Element elem_downloadProgressBox = document.getElementById("downloadProgressBox_" + packetId);
				elem_downloadProgressBox.setAttribute("style", "display:none;");
			}
		});
	}
	
	@Override public void updateFileDownloadCancelled(final String packetId) {
		checkDocumentInitial();
		Platform.runLater(new Runnable() {
			public void run() {
				Element elem_downloadProgressBox = document.getElementById("downloadProgressBox_" + packetId);
				elem_downloadProgressBox.setAttribute("style", "display:none;");
			}
		});
	}
	
	@Override public void updateFileDownloadFailed(final String packetId)
	{
		checkDocumentInitial();
		Platform.runLater(new Runnable() {
			public void run() {
				Element elem_downloadProgressBox = document.getElementById("downloadProgressBox_" + packetId);
				elem_downloadProgressBox.setAttribute("style", "display:none;");
			}
		});
	}
	
	/**
	 * The three DOM accessors throw UCThreadException off the JavaFX thread. Renderers call them
	 * from inside the add methods' runLater blocks.
	 */
	@Override public Element createElement(String tag) throws UCThreadException {
		if (!Platform.isFxApplicationThread()) {
			throw new UCThreadException();
		}
		return document.createElement(tag);
	}
	
	@Override public Element getElementById(String key) throws UCThreadException {
		if (!Platform.isFxApplicationThread()) {
			throw new UCThreadException();
		}
		return document.getElementById(key);
	}
	
	@Override public Text createTextNode(String content) throws UCThreadException {
		if (!Platform.isFxApplicationThread()) {
			throw new UCThreadException();
		}
		return document.createTextNode(content);
	}

	/**
	 * Records an avatar element for reloadPage.
	 */
	@Override public void registerPhotoKey(String key, String jid) {
		headPhotoMap.put(key, jid);
	}

	/**
	 * Records a quote thumbnail for updateMessageContent.
	 */
	@Override public void registerRefPhotoKey(String elementKey, String refPacketId) {
		refPhotoMap.put(elementKey, refPacketId);
	}
	
	/**
	 * Records a quote block for recallMessage and deleteMessage.
	 */
	@Override public void registerRefKey(String elementKey, String refPacketId) {
		refMap.put(elementKey, refPacketId);
	}
	
	/**
	 * Records the event type so it can be detached later with the same clickListener. It also
	 * stamps the chat id on the element, which then travels in the copied attribute map.
	 */
	@Override public void addEventListener(Element element, String event) {
		if (!elementEventMap.containsKey(element)) {
			elementEventMap.put(element, new HashSet<String>());
		}
		Set<String> eventSet = elementEventMap.get(element);
		eventSet.add(event);
		element.setAttribute("chatId", chatId);
		((EventTarget)element).addEventListener(event, clickListener, false);
	}
	
	/**
	 * Like addEventListener, but with errorClickListener, so a click opens the resend panel.
	 */
	@Override public void addErrorEventListener(Element element, String event) {
		if (!elementErrorEventMap.containsKey(element)) {
			elementErrorEventMap.put(element, new HashSet<String>());
		}
		Set<String> eventSet = elementErrorEventMap.get(element);
		eventSet.add(event);
		element.setAttribute("chatId", chatId);
		((EventTarget)element).addEventListener(event, errorClickListener, false);
	}
	
	@Override public Message getMessageByPacketId(String packetId) {
		return callback.getMessageByPacketId(packetId);
	}
	
	public boolean isScrollBarAtBottom() {
		return scrollBarAtBottom;
	}

	/**
	 * Lets the owner override the bottom tracking that doScroll keeps.
	 */
	public void setScrollBarAtBottom(boolean scrollBarAtBottom) {
		this.scrollBarAtBottom = scrollBarAtBottom;
	}
	
	/**
	 * Forwards DOM click events to handleAction.
	 */
	class NormalEventListener implements EventListener {
		@Override public void handleEvent(org.w3c.dom.events.Event evt) {
			handleAction(evt);
		}
	}
	
	/**
	 * Forwards clicks on failed-status icons to handleErrorAction.
	 */
	class ErrorEventListener implements EventListener {
		@Override public void handleEvent(org.w3c.dom.events.Event evt) {
			handleErrorAction(evt);
		}
	}

	public WebView getWebView() {
		return webView;
	}

	/**
	 * Null until the body page has loaded.
	 */
	public Document getDocument() {
		return document;
	}
}

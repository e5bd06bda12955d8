/*
 * Builds the Swing panel for a chat with one external customer: a header with the customer's
 * photo, name, service, level, countdown and action buttons, and a vertical split pane with the
 * message area on top and the input area below. The constructor builds the GUI, fills the config
 * popup and registers a broadcast receiver, then loads the customer record; updateCustomer and
 * updateExpireTime then decide, through setChatMode, whether the input side is shown and enabled.
 * The receiver reacts to customer, group, personal-info and history-log events. A history-log
 * reply is turned into Message objects and replayed into a separate read-only MessageArea, which
 * takes the split pane's top slot until switchChatHistory swaps the live area back. The quoted
 * message id, the pending draft and the history state live in fields shared by these methods, and
 * onClose releases the receiver and listeners.
 */
package com.torbeto.ezuc.client.chat.roomimpl;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.LiteCustomer;
import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.chat.ChatroomType;
import com.torbeto.ezuc.client.chat.IChatroom;
import com.torbeto.ezuc.client.chat.MessageArea;
import com.torbeto.ezuc.client.chat.MessageDropperField;
import com.torbeto.ezuc.client.chat.MessageInput;
import com.torbeto.ezuc.client.chat.dom.UCThreadException;
import com.torbeto.ezuc.client.chat.popup.EmoticonPopupMenu;
import com.torbeto.ezuc.client.chat.popup.MediaContentInputListener;
import com.torbeto.ezuc.client.chat.popup.StickerPopupMenu;
import com.torbeto.ezuc.client.component.GradientPanel;
import com.torbeto.ezuc.client.component.ImageLabel;
import com.torbeto.ezuc.client.component.PersonalPhoto;
import com.torbeto.ezuc.client.component.UCScrollPane;
import com.torbeto.ezuc.client.component.UCUploadFileChooser;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.CustomerUtils;
import com.torbeto.ezuc.client.util.GraphicUtil;
import com.torbeto.ezuc.client.util.MsgUtil;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.ToastUtil;
import com.torbeto.ezuc.client.util.Utils;
import com.torbeto.ezuc.client.util.simulate.BroadcastReceiver;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Intent;
import com.torbeto.ezuc.client.util.simulate.IntentFilter;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.ezuc.client.wechat.WechatCloseDialog;
import com.torbeto.ezuc.client.wechat.WechatLevelPopup;
import com.torbeto.ezuc.client.wechat.WechatLevelPopupCallback;
import com.torbeto.ezuc.client.wechat.WechatTransferDialog;
import com.torbeto.mobile.ezuc.agent.ChatActionUtil;
import com.torbeto.mobile.ezuc.agent.ChatReceiver;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.ChatRoomInfo;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.bean.Message.ContentType;
import com.torbeto.mobile.ezuc.db.UCDBMessage;
import com.torbeto.mobile.ezuc.db.UserDatabase;
import com.torbeto.mobile.ezuc.manager.ChatEventManager;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.manager.CustomerManager;
import com.torbeto.mobile.ezuc.screen.CaptureUtil;
import com.torbeto.mobile.ezuc.util.BroadcastUtil;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.FileUtil;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Levels picked in the level popup come back through wechatLevelSelected; quote previews above the
 * input are driven by onReferenceSelected and onReferenceRemoved.
 */
public class WechatChatroom extends BaseChatroom implements IChatroom, WechatLevelPopupCallback, MessageDropperField {

	private static final long serialVersionUID = 3219452717812736249L;

	/**
	 * DISABLED hides and disables the toolbar, input and send panel; ONLY_CHAT shows and enables
	 * them. No other modes exist.
	 */
	public enum ChatMode {
		DISABLED, ONLY_CHAT
	}

	// current chat state
	private ChatMode chatMode = null;

	/**
	 * Visible only in DISABLED mode with a non-empty reason, which it shows wrapped in square
	 * brackets.
	 */
	private JLabel disableReasonLabel;
	private JPanel panelHeader;
	private PersonalPhoto lblPhoto;
	private ImageLabel btnConfig;
	/**
	 * Non-null only while the history view is built: created in updateCustomerHistory, then closed
	 * and set to null by switchChatHistory.
	 */
	private MessageArea tpHistoryArea;
	private JScrollPane spMessage;
	private JPanel jToolBar1;
	/**
	 * jPanel100 is the bottom half of the split pane, holding the toolbar at the north and
	 * spMessageOut in the center; setChatMode uses its visibility to tell whether the input side
	 * is already showing.
	 */
	private JPanel jPanel100, spMessageOut;
	/**
	 * At most one quote preview exists at a time, always paired with mQuotePackageId.
	 */
	private ReferenceOut referenceMsgOut;
	private JLabel lblPadding;
	private JSeparator jSeparator1;
	private JSeparator jSeparator2;
	private ImageLabel btnSendFile;
	private ImageLabel btnScreenCapture;
	private ImageLabel btnSendEmoticon;
	private JLabel lblDisplayName;
	private JPanel panelInfo;

	private JPanel panelLevel;
	private JLabel lblServname;

	private JLabel jLabel1;
	private JLabel lblLevel;
	private JLabel lblCountdown;
	private ImageLabel btnHistory;

	private ImageLabel btnClose;
	private ImageLabel btnTransfer;
	private JSplitPane jSplitPane1 = null;
	private JPopupMenu popupMenuConfig;

	private WechatLevelPopup wechatLevelPopup;
	/**
	 * Both dialogs are created on first use and then reused for the life of the panel.
	 */
	private WechatTransferDialog wad;
	private WechatCloseDialog wcd;

	private LiteCustomer liteCustomer;

	/**
	 * Registered with the shared context in initReceiver and unregistered in onClose.
	 */
	private BroadcastReceiver receiver = null;
	private IntentFilter filter = null;
	private JPanel sendBtnPanel = null;
	/**
	 * True while the history area has replaced the live one; updateExpireTime then forces DISABLED
	 * mode instead of checking permissions.
	 */
	private boolean wechatViewHistoryShow = false;
	/**
	 * Set only for a valid, transferred customer; used both to request the history log and to
	 * accept only replies carrying the same session id.
	 */
	private String wechatSessionId = null;
	/**
	 * Created on the first history reply and cleared on each later one; MessageHistoryCallback
	 * looks messages up in it by packet id.
	 */
	private ArrayList<Message> customerHistoryList;
	private JButton sendButton = null;
	/**
	 * Packet id of the quoted message sent along with the next outgoing message; cleared when the
	 * quote preview is removed.
	 */
	private String mQuotePackageId;

	/**
	 * Steps run in a fixed order: the message area is assigned before initGUI so the resize
	 * listener built there can read it, and updateCustomer runs only after initGUI because it
	 * writes into the header labels.
	 */
	public WechatChatroom(String roomJid, JPanel parent) {
		super(roomJid, parent);
		mMessageArea = new MessageArea(roomJid, false, this);
		initGUI();
		initConfigPopup();
		initReceiver();

		Log.i(WechatChatroom.class.getSimpleName(), "建立Wechat聊天室畫面 " + mRoomJid);
		// Creates the room record if needed so the lookup just below can find it; if it still
		// returns null the constructor throws and no panel is returned.
		ChatRoomManager.checkAndGenerateChatRoomData(UCChatClient.context, mRoomJid, null, false, false);
		ChatRoomInfo info = ChatRoomManager.getChatRoom(UCChatClient.context, mRoomJid);
		if (info == null) {
			throw new IllegalArgumentException("invalid chatroom jid " + mRoomJid);
		}

		// Besides filling the header, this sets the initial chat mode and the countdown text.
		updateCustomer(); // this will execute updateExpireTime()
		updateFavoriteAction(ChatRoomManager.isInMyFavorite(mRoomJid));

		// setup notification action
		UserDatabase database = UserDatabase.getDB(UCChatClient.context);
		// The database stores a disable flag, so the action is enabled when that flag is not set.
		boolean isEnabled = !database.isDisableNotification(mRoomJid);
		updateNotificationAction(isEnabled);
	}

	public ChatroomType getChatroomType() {
		return ChatroomType.WECHAT;
	}

	public void execute(String command) {
		// do nothing
	}

	/**
	 * Lets the base class load the new messages first, then queues a customer refresh on the Swing
	 * event thread so the header, history button and chat mode follow whatever the new messages
	 * changed.
	 */
	public void loadNewMessage(final boolean selfSendOut) {
		Log.i(WechatChatroom.class.getSimpleName(), "loadNewMessage...selfSendOut:" + selfSendOut);
		super.loadNewMessage(selfSendOut);
		// after read new messages, update customer info according to the JID
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				updateCustomer(); // this will execute updateExpireTime()
			}
		});
	}

	public ChatMode getChatMode() {
		return chatMode;
	}

	@Override
	public boolean isChatModeEnabled() {
		// Always false for this room type.
		return false;
	}

	/**
	 * Stores the mode and then applies it to the widgets; both branches leave btnConfig hidden,
	 * and DISABLED also drops any quote preview.
	 */
	public void setChatMode(ChatMode mode, String disabledText) {
		chatMode = mode;

		switch (mode) {

		case ONLY_CHAT:
			disableReasonLabel.setVisible(false);
			disableReasonLabel.setText("");

			btnClose.setEnabled(true);
			btnTransfer.setEnabled(true);
			btnSendFile.setEnabled(true);
			btnScreenCapture.setEnabled(true);
			btnSendEmoticon.setEnabled(true);
			// The text is cleared only when input was disabled, so text typed during an earlier
			// ONLY_CHAT call survives repeated calls.
			if (!txtMessage.isEnabled()) {
				txtMessage.setText("");
			}
			txtMessage.setEnabled(true);

			//
			// in chat mode, make the input field visible and reset the divider
			//

			if (!(jPanel100.isVisible())) {

				// Runs only when the input side was hidden, so the divider is reset once per
				// transition from DISABLED and not on every call.
				btnConfig.setVisible(false);
				btnClose.setVisible(true);
				btnTransfer.setVisible(true);
				jToolBar1.setVisible(true);
				spMessage.setVisible(true);
				jPanel100.setVisible(true);
				sendBtnPanel.setVisible(true);

				// Divider example: parent height 800, header 100 and a stored input height of 250
				// give loc 450; both 450 and 250 exceed 200, so the divider goes to 450. A stored
				// height of 150 fails the check and the pane is split at 70 percent instead.
				if (this.panelHeader.getHeight() >= 0) {
					int panelHeight = PreferencesUtil.getChatInputAreaHeight(UCChatClient.context);
					int loc = this.mPanrent.getHeight() - this.panelHeader.getHeight() - panelHeight;
					if (loc > 200 && panelHeight > 200) {
						this.jSplitPane1.setDividerLocation(loc);
					} else {
						this.jSplitPane1.setDividerLocation(0.7);
					}
				}
			}

			break;

		case DISABLED:

			// A blank or null reason hides the label, so callers pass "" for a silent disable.
			if (StringUtils.isNotEmpty(disabledText)) {
				disableReasonLabel.setVisible(true);
				disableReasonLabel.setText("[" + disabledText + "]");
			} else {
				disableReasonLabel.setVisible(false);
				disableReasonLabel.setText("");
			}

			btnClose.setEnabled(false);
			btnTransfer.setEnabled(false);
			btnSendFile.setEnabled(false);
			btnScreenCapture.setEnabled(false);
			btnSendEmoticon.setEnabled(false);
			txtMessage.setEnabled(false);
			txtMessage.setText("");

			btnConfig.setVisible(false);
			btnClose.setVisible(false);
			btnTransfer.setVisible(false);
			jToolBar1.setVisible(false);
			spMessage.setVisible(false);
			jPanel100.setVisible(false);
			sendBtnPanel.setVisible(false);

			// Passing null skips the id match, so any shown quote preview is removed.
			onReferenceRemoved(null);

			break;
		}

	}

	/**
	 * Fetches the customer by the converted room key and shows its 64-pixel contact image.
	 */
	public void updateParticipantPhoto() {

		Log.i(WechatChatroom.class.getSimpleName(), "updateParticipantPhoto:" + mRoomJid);

		LiteCustomer customer = CustomerManager.getCustomerInfo(UCChatClient.context,
				Utils.convertKey(this.mRoomJid));
		Image image = CustomerManager.getContactImage(customer, 64, false);
		lblPhoto.setImage(image);
	}

	/**
	 * Turns a history-log broadcast into Message objects and shows them in a fresh read-only
	 * MessageArea. Replies are ignored unless both this room's session id and the reply's
	 * SESSION_ID are set and equal.
	 */
	private void updateCustomerHistory(Intent intent) {
		String sessionId = intent.getStringExtra("SESSION_ID");
		if (wechatSessionId == null || sessionId == null || !wechatSessionId.equals(sessionId)) {
			return;
		}
		// Hides the downloading toast that switchChatHistory showed when it sent the request.
		ToastUtil.hide();
		if (customerHistoryList == null) {
			customerHistoryList = new ArrayList<Message>();
		}

		// When DATA is missing the list is not cleared, so the previous contents are replayed
		// again.
		JSONArray historyLogTempData = intent.getJSONArrayExtra("DATA");
		if (historyLogTempData != null) {
			// A JSONException stops parsing at the failing item; items already added are kept and
			// the view still switches to history below.
			try {
				customerHistoryList.clear();
				for (int i = 0; i < historyLogTempData.length(); i++) {
					JSONObject item = historyLogTempData.getJSONObject(i);
					// type, content, id and time are required and throw when absent; the other
					// fields fall back to "", null or -1.
					int type = item.getInt("type");
					// Items of type 4 are skipped entirely and never reach the list.
					if (type == 4) {
						continue;
					}
					String sender = item.optString("sender", "");
					String msgContent = item.getString("content");
					String fileName = item.optString("fileName", null);
					long fileSize = item.optLong("fileSize", -1);
					String downloadURL = item.optString("downloadURL", null);
					long id = item.getLong("id");
					long duration = item.optLong("duration", -1);
					String mimeType = item.optString("mimeType", null);
					// Only type 0 content goes through trimQuote; other types keep their raw
					// content.
					if (type == 0) {
						msgContent = ChatEventManager.trimQuote(msgContent);
					}
					long msgTime = item.getLong("time");
					Message msg = new Message();
					msg.setId(id);
					msg.setServerTime(msgTime);
					msg.setMainType(1);
					msg.setStatus("S");
					msg.setContent(msgContent);
					msg.setRead(true);
					msg.setPlayed(true);
					// The domain suffix depends on isCustomerJid, and the replay below uses the
					// same check to choose which side a message appears on.
					if (JidUtil.isCustomerJid(sender)) {
						msg.setFromJid(sender + "@social.chatserver.example");
					} else {
						msg.setFromJid(sender + "@chatserver.example");
					}
					msg.setDuration(duration);
					// History items get a synthetic packet id, "SOCIALHISTORY-" plus 15 random
					// characters, which getMessageByPacketId later matches.
					msg.setPacketId("SOCIALHISTORY-" + CommonUtil.randomString(15));
					// Maps the reply type to content and message type: 0 to TEXT/0, 1 to FILE/5
					// with an "image/" name prefix, 2 to TEXT/6, 3 to FILE/4 with a "video/"
					// prefix, 5 to TEXT/8 with coordinates, 6 and 99 to FILE/11 with size and MIME
					// type, 12 to TEXT/1, 30 to TEXT/99. Any other type is still added with
					// whatever a new Message holds for these fields.
					switch (type) {
					case 0:
						msg.setContentType(ContentType.TEXT);
						msg.setMsgType(0);
						break;
					case 1:
						msg.setContentType(ContentType.FILE);
						msg.setMsgType(5);
						msg.setFileName("image/" + fileName);
						msg.setFileDownloadURL(downloadURL);
						break;
					case 2:
						msg.setContentType(ContentType.TEXT);
						msg.setMsgType(6);
						break;
					case 3:
						msg.setContentType(ContentType.FILE);
						msg.setMsgType(4);
						msg.setFileName("video/" + fileName);
						msg.setFileDownloadURL(downloadURL);
						break;
					case 5: {
						// Coordinates default to 0, and a missing or unparsable string leaves 0,
						// so "25.5" gives 25.5 while "abc" gives 0.
						double latitude = 0;
						double longitude = 0;
						if (item.has("latitude")) {
							String latitudeStr = item.getString("latitude");
							try {
								latitude = Double.parseDouble(latitudeStr);
							} catch (Throwable e) {
							}
						}
						if (item.has("longitude")) {
							String longitudeStr = item.getString("longitude");
							try {
								longitude = Double.parseDouble(longitudeStr);
							} catch (Throwable e) {
							}
						}
						msg.setContentType(ContentType.TEXT);
						msg.setMsgType(8);
						// The props JSON holds both latitude and longitude keys, even when either
						// is 0.
						JSONObject obj = new JSONObject();
						obj.put("latitude", latitude);
						obj.put("longitude", longitude);
						msg.setProps(obj.toString());
						break;
					}
					case 6:
					case 99:
						msg.setContentType(ContentType.FILE);
						msg.setMsgType(11);
						msg.setFileName(fileName);
						msg.setFileDownloadURL(downloadURL);
						msg.setFileSize(fileSize);
						msg.setMimeType(mimeType);
						break;
					case 12:
						msg.setContentType(ContentType.TEXT);
						msg.setMsgType(1);
						break;
					case 30:
						msg.setContentType(ContentType.TEXT);
						msg.setMsgType(99);
						break;
					}
					customerHistoryList.add(msg);
				}
			} catch (JSONException e) {
				Log.e(WechatChatroom.class.getSimpleName(), e.getLocalizedMessage());
			}
		}
		// Input is disabled with no reason label before the history area takes over the top slot.
		setChatMode(ChatMode.DISABLED, "");
		wechatViewHistoryShow = true;
		btnHistory.setText(I18NUtil.getString("wechat_present_chats"));
		// Any earlier history area is closed before a new one is created, so only one exists at a
		// time.
		if (tpHistoryArea != null) {
			tpHistoryArea.onClose();
		}
		// The callback reads customerHistoryList, so the list must stay in step with what this
		// area shows.
		tpHistoryArea = new MessageArea(mRoomJid, new MessageHistoryCallback());
		// replay received message
		synchronized (msgLock) {
			for (Message msg : customerHistoryList) {
				String senderJID = msg.getFromJid();
				int msgType = msg.getMsgType();
				ContentType contentType = msg.getContentType();
				boolean appendToBottom = true;
				boolean scrollBottom = true;
				// System messages are checked first, then msgType 99 becomes a notice, and only
				// the rest are split by sender.
				if (MsgUtil.isSystemMsg(msgType)) {
					tpHistoryArea.addSystemMessage(msg.getPacketId(), msg.getContent(), appendToBottom, scrollBottom);
				} else if (msgType == 99) {
					tpHistoryArea.addNoticeMessage(msg, appendToBottom, scrollBottom, null, null);
				} else {
					// Non-customer senders appear on the own side under myDisplayName but keep
					// their own sender jid; customer messages appear on the other side under the
					// room jid and mRoomDisplayName.
					if (!JidUtil.isCustomerJid(senderJID)) {
						switch (contentType) {
						case TEXT:
							// TEXT messages of msgType 1 or 6 are shown as audio entries; a
							// msgType with no branch here is not shown.
							if (msgType == 1 || msgType == 6) {
								tpHistoryArea.addMyAudio(senderJID, myDisplayName, msg, appendToBottom, scrollBottom);
							} else if (msgType == 0 || msgType == 221 || msgType == 222) {
								tpHistoryArea.addMyMessage(senderJID, myDisplayName, msg, appendToBottom, scrollBottom,
										null, null);
							} else if (msgType == 8) {
								tpHistoryArea.addMyLocation(senderJID, myDisplayName, msg, appendToBottom, scrollBottom,
										null, null);
							} else if (msgType == 9) {
								tpHistoryArea.addMyPunchCard(senderJID, myDisplayName, msg, appendToBottom,
										scrollBottom, null, null);
							}
							break;
						case FILE:
							if (msgType == 5) {
								tpHistoryArea.addMyImage(senderJID, myDisplayName, msg, appendToBottom, scrollBottom,
										null, null);
							} else if (msgType == 4) {
								tpHistoryArea.addMyVideo(senderJID, myDisplayName, msg, appendToBottom, scrollBottom,
										null, null);
							} else if (msgType == 11) {
								tpHistoryArea.addMyDocument(senderJID, myDisplayName, msg, appendToBottom,
										scrollBottom, null, null);
							} else if (msgType == 2) {
								// For msgType 2 the kind is chosen by file extension: image,
								// video, or document and audio lists; an extension in none of them
								// is not shown.
								String fileExt = FileUtil.getFileExtension(msg.getFileNameForDisp());
								if (UCUploadFileChooser.IMAGE_TYPES.contains(fileExt)) {
									tpHistoryArea.addMyImage(senderJID, myDisplayName, msg, appendToBottom,
											scrollBottom, null, null);
								} else if (UCUploadFileChooser.VIDEO_TYPES.contains(fileExt)) {
									tpHistoryArea.addMyVideo(senderJID, myDisplayName, msg, appendToBottom,
											scrollBottom, null, null);
								} else if (UCUploadFileChooser.DOCUMENT_TYPES.contains(fileExt)
										|| UCUploadFileChooser.AUDIO_TYPES.contains(fileExt)) {
									tpHistoryArea.addMyDocument(senderJID, myDisplayName, msg, appendToBottom,
											scrollBottom, null, null);
								}
							}
							break;
						}
					} else {
						switch (contentType) {
						case TEXT:
							if (msgType == 1 || msgType == 6) {
								tpHistoryArea.addOtherAudio(mRoomJid, mRoomDisplayName, msg, appendToBottom,
										scrollBottom);
							} else if (msgType == 0 || msgType == 223 || msgType == 225) {
								tpHistoryArea.addOtherMessage(mRoomJid, mRoomDisplayName, msg, appendToBottom,
										scrollBottom, null, null);
							} else if (msgType == 8) {
								tpHistoryArea.addOtherLocation(mRoomJid, mRoomDisplayName, msg, appendToBottom,
										scrollBottom, null, null);
							} else if (msgType == 9) {
								tpHistoryArea.addOtherPunchCard(mRoomJid, mRoomDisplayName, msg, appendToBottom,
										scrollBottom, null, null);
							}
							break;
						case FILE:
							if (msgType == 5) {
								tpHistoryArea.addOtherImage(mRoomJid, mRoomDisplayName, msg, appendToBottom,
										scrollBottom, null, null);
							} else if (msgType == 4) {
								tpHistoryArea.addOtherVideo(mRoomJid, mRoomDisplayName, msg, appendToBottom,
										scrollBottom, null, null);
							} else if (msgType == 11) {
								tpHistoryArea.addOtherDocument(mRoomJid, mRoomDisplayName, msg, appendToBottom,
										scrollBottom, null, null);
							} else if (msgType == 2) {
								// The other side takes the extension from getFileExtension instead
								// of the display name used on the own side.
								String fileExt = msg.getFileExtension();
								if (UCUploadFileChooser.IMAGE_TYPES.contains(fileExt)) {
									tpHistoryArea.addOtherImage(mRoomJid, mRoomDisplayName, msg, appendToBottom,
											scrollBottom, null, null);
								} else if (UCUploadFileChooser.VIDEO_TYPES.contains(fileExt)) {
									tpHistoryArea.addOtherVideo(mRoomJid, mRoomDisplayName, msg, appendToBottom,
											scrollBottom, null, null);
								} else if (UCUploadFileChooser.DOCUMENT_TYPES.contains(fileExt)
										|| UCUploadFileChooser.AUDIO_TYPES.contains(fileExt)) {
									tpHistoryArea.addOtherDocument(mRoomJid, mRoomDisplayName, msg, appendToBottom,
											scrollBottom, null, null);
								}
							}
							break;
						}
					}
				}
			}
		}
		// Adding to the TOP slot makes JSplitPane replace whatever component was there, here the
		// live message area.
		jSplitPane1.add(tpHistoryArea, JSplitPane.TOP);
	}

	/**
	 * Refreshes the header from the stored customer record, then refreshes the countdown and chat
	 * mode, and finally the history button and session id.
	 */
	private void updateCustomer() {
		Context ctx = UCChatClient.context;
		liteCustomer = CustomerManager.getCustomerInfo(ctx, Utils.convertKey(this.mRoomJid));
		// With no customer record the header falls back to a default photo and empty labels, and
		// the display name ends up null.
		if (liteCustomer == null) {
			lblPhoto.setImage(UIConstants.ICON_PERSON64.getImage());
			this.mRoomDisplayName = "";
			lblDisplayName.setText(mRoomDisplayName);
			lblServname.setText("");
			lblLevel.setText("");
			mRoomDisplayName = null;
		} else {
			// Picks the service icon for customer types 0, 1 and 2; any other type keeps the icon
			// already on the label.
			if (liteCustomer.getType() == 0) {
				lblServname.setIcon(UIConstants.ICON_WECHAT_GREEN);
			} else if (liteCustomer.getType() == 1) {
				lblServname.setIcon(UIConstants.ICON_LINE_GREEN);
			} else if (liteCustomer.getType() == 2) {
				lblServname.setIcon(UIConstants.ICON_WEBCHAT_BLUE);
			}

			Image image = CustomerManager.getContactImage(liteCustomer, 64, false);
			lblPhoto.setImage(image);
			// The header shows "nickname@servName", for example "nick@serv", while
			// mRoomDisplayName is then reset to the nickname alone for use by the message areas.
			this.mRoomDisplayName = liteCustomer.getNickname() + "@" + liteCustomer.getServName();
			lblDisplayName.setText(mRoomDisplayName);
			lblServname.setText(liteCustomer.getServName());
			lblLevel.setText(I18NUtil.getString("wechat_level") + liteCustomer.getLevel());
			mRoomDisplayName = liteCustomer.getNickname();
		}

		// Runs before the button logic so the chat mode reflects the record just loaded.
		updateExpireTime();

		// The history button appears only for a valid, transferred customer; a valid customer that
		// is not transferred leaves the button and session id as they were.
		if (liteCustomer != null && CustomerManager.isValid(UCChatClient.context, liteCustomer)) {
			if (liteCustomer.isTransferred()) {
				btnHistory.setVisible(true);
				if (wechatViewHistoryShow) {

					btnHistory.setText(I18NUtil.getString("wechat_present_chats"));
				} else {
					btnHistory.setText(I18NUtil.getString("wechat_history_log"));
				}
				wechatSessionId = liteCustomer.getSessionId();
			}
		} else {
			btnHistory.setVisible(false);
			btnHistory.setText(I18NUtil.getString("wechat_history_log"));
		}
	}

	/**
	 * Sets the chat mode and countdown text, checking in this order: history view shown, no
	 * customer, customer no longer valid, then the chat permission. Only the last case can enable
	 * input.
	 */
	public void updateExpireTime() {
		if (wechatViewHistoryShow) {
			setChatMode(ChatMode.DISABLED, "");
			if (liteCustomer == null) {
				lblCountdown.setText("");
			} else {
				if (!CustomerManager.isValid(UCChatClient.context, liteCustomer)) {
					lblCountdown.setText("");
				} else {
					// The remaining time is expire time minus now in milliseconds, e.g. 1,000,000
					// minus 400,000 gives 600,000; it turns negative once the expiry has passed.
					// The label changes only when this method runs.
					long t = this.liteCustomer.getExpireTime() - System.currentTimeMillis();
					lblCountdown.setText(CustomerUtils.getExpireTime(t));
				}
			}

			return;
		}

		if (this.liteCustomer == null) {
			setChatMode(ChatMode.DISABLED, "");
			lblCountdown.setText("");
			return;
		}

		if (!CustomerManager.isValid(UCChatClient.context, liteCustomer)) {
			// A customer that is no longer valid disables input with the service-closed reason
			// shown in the header.
			setChatMode(ChatMode.DISABLED, I18NUtil.getString("wechat_service_is_closed"));
			lblCountdown.setText("");
			return;
		}

		boolean hasChatPermission = PreferencesUtil.hasChatActionPermission(UCChatClient.context);
		if (hasChatPermission) {
			setChatMode(ChatMode.ONLY_CHAT, "");
		} else {
			setChatMode(ChatMode.DISABLED, "");
		}

		// calculate time difference
		long t = this.liteCustomer.getExpireTime() - System.currentTimeMillis();
		lblCountdown.setText(CustomerUtils.getExpireTime(t));
	}

	// For Wechat, do nothing here
	public void updateMyChatRoomAction(boolean isMyChatRoom) {

	}

	/**
	 * Builds the whole layout inside one try block; an exception is printed and the constructor
	 * carries on with whatever was built.
	 */
	private void initGUI() {
		try {
			GridBagLayout thisLayout = new GridBagLayout();
			setLayout(thisLayout);

			this.setPreferredSize(new Dimension(640, 480));
			this.setMinimumSize(new Dimension(520, 300));

			panelHeader = new GradientPanel(1, UIConstants.COLOR_HEADER_BACKGROUND_FROM,
					UIConstants.COLOR_HEADER_BACKGROUND_TO);

			{
				// The header sits in row 0 and takes no extra height; the split pane in row 2
				// takes all the remaining space.
				this.add(panelHeader, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
						GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			}

			GridBagLayout jPanel1Layout = new GridBagLayout();

			panelHeader.setLayout(jPanel1Layout);
			panelHeader.setBorder(UIConstants.BORDER_HEADER);

			{
				lblPhoto = new PersonalPhoto();
				// The photo spans the first three header rows and is fixed at 64 by 64 pixels.
				panelHeader.add(lblPhoto, new GridBagConstraints(0, 0, 1, 3, 0.0, 0.0, GridBagConstraints.WEST,
						GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				lblPhoto.setPreferredSize(new Dimension(64, 64));
				lblPhoto.setMinimumSize(new Dimension(64, 64));
				lblPhoto.setMaximumSize(new Dimension(64, 64));
			}
			{
				lblDisplayName = new JLabel();
				panelHeader.add(lblDisplayName, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
						GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(4, 12, 0, 0), 0, 0));
				// Placeholder text that updateCustomer replaces during construction.
				mRoomDisplayName = "<Display Name>";
				lblDisplayName.setText(mRoomDisplayName);
				lblDisplayName.setFont(UIConstants.FONT_14_BOLD);
			}
			{
				// Info row, left to right: service label, level panel, countdown, a blank spacer
				// label, and the history button.
				panelInfo = new JPanel();
				panelHeader.add(panelInfo, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
						GridBagConstraints.HORIZONTAL, new Insets(4, 12, 0, 0), 0, 0));

				FlowLayout panelInfoLayout = new FlowLayout();
				panelInfoLayout.setHgap(0);
				panelInfoLayout.setVgap(0);
				panelInfoLayout.setAlignment(FlowLayout.LEFT);
				panelInfo.setLayout(panelInfoLayout);
				panelInfo.setOpaque(false);

				lblServname = new JLabel();
				panelInfo.add(lblServname);

				panelLevel = new JPanel();
				panelInfo.add(panelLevel);
				FlowLayout panelLevelLayout = new FlowLayout();
				panelLevelLayout.setVgap(0);
				panelLevelLayout.setAlignment(FlowLayout.LEFT);
				panelLevel.setLayout(panelLevelLayout);
				panelLevel.setOpaque(false);
				panelLevel.setCursor(UIConstants.CURSOR_HAND);
				panelLevel.setBorder(BorderFactory.createEmptyBorder(0, 30, 0, 0));
				panelLevel.addMouseListener(new MouseAdapter() {
					@Override
					public void mousePressed(MouseEvent evt) {
					}

					@Override
					public void mouseReleased(MouseEvent evt) {
						// The level popup opens only on release of the left button.
						if (evt.getButton() == MouseEvent.BUTTON1) {
							showWechatLevelPopup(evt);
						}
					}

					@Override
					public void mouseEntered(MouseEvent evt) {
					}

					@Override
					public void mouseExited(MouseEvent evt) {
					}
				});

				jLabel1 = new JLabel();
				panelLevel.add(jLabel1);
				jLabel1.setIcon(UIConstants.ICON_WECHAT_LEVEL);

				lblLevel = new JLabel();
				panelLevel.add(lblLevel);
				lblLevel.setText(I18NUtil.getString("wechat_level"));
				lblLevel.setForeground(Color.GRAY);
				lblLevel.setIcon(UIConstants.ICON_ARROW_DOWN);
				lblLevel.setHorizontalTextPosition(SwingConstants.LEADING);

				lblCountdown = new JLabel();
				panelInfo.add(lblCountdown);
				lblCountdown.setText("");
				lblCountdown.setBorder(BorderFactory.createEmptyBorder(0, 30, 0, 0));
				// Blank label kept only for its 30-pixel left spacing.
				JLabel lblCountdown2 = new JLabel();
				panelInfo.add(lblCountdown2);
				lblCountdown2.setText("");
				lblCountdown2.setBorder(BorderFactory.createEmptyBorder(0, 30, 0, 0));

				btnHistory = new ImageLabel(null, I18NUtil.getString("wechat_history_log"));
				// Hidden until updateCustomer finds a valid, transferred customer.
				btnHistory.setVisible(false);
				panelInfo.add(btnHistory);
				btnHistory.setHorizontalAlignment(SwingConstants.CENTER);
				btnHistory.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
				btnHistory.setCursor(UIConstants.CURSOR_HAND);
				btnHistory.setArc(12);
				btnHistory.addMouseListener(new MouseAdapter() {
					@Override
					public void mousePressed(MouseEvent evt) {
						// The click handlers check isEnabled themselves so a disabled label takes
						// no action.
						if (btnHistory.isEnabled()) {
							switchChatHistory();
						}
					}
				});
			}
			{
				btnClose = new ImageLabel(UIConstants.ICON_WECHAT_CLOSE, I18NUtil.getString("wechat_close"));
				// Close sits in column 2 and transfer in column 3 of the second header row; the
				// config button takes column 3 of the first row.
				panelHeader.add(btnClose, new GridBagConstraints(2, 1, 1, 1, 0.0, 0.0, GridBagConstraints.SOUTHEAST,
						GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
				btnClose.setPreferredSize(new java.awt.Dimension(75, 30));
				btnClose.setMinimumSize(new java.awt.Dimension(75, 30));
				btnClose.setMaximumSize(new java.awt.Dimension(75, 30));
				btnClose.setHorizontalAlignment(SwingConstants.CENTER);
				btnClose.setBorder(UIConstants.BORDER_CONFIG_BUTTON);
				btnClose.setCursor(UIConstants.CURSOR_HAND);
				btnClose.setArc(12);
				btnClose.addMouseListener(new MouseAdapter() {
					@Override
					public void mousePressed(MouseEvent evt) {
						if (btnClose.isEnabled()) {
							closeWechat();
						}
					}
				});
			}
			{
				btnTransfer = new ImageLabel(UIConstants.ICON_WECHAT_TRANSFER, I18NUtil.getString("wechat_reassign"));
				panelHeader.add(btnTransfer, new GridBagConstraints(3, 1, 1, 1, 0.0, 0.0, GridBagConstraints.SOUTHEAST,
						GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
				btnTransfer.setPreferredSize(new java.awt.Dimension(75, 30));
				btnTransfer.setMinimumSize(new java.awt.Dimension(75, 30));
				btnTransfer.setMaximumSize(new java.awt.Dimension(75, 30));
				btnTransfer.setHorizontalAlignment(SwingConstants.CENTER);
				btnTransfer.setBorder(UIConstants.BORDER_CONFIG_BUTTON);
				btnTransfer.setCursor(UIConstants.CURSOR_HAND);
				btnTransfer.setArc(12);
				btnTransfer.addMouseListener(new MouseAdapter() {
					@Override
					public void mousePressed(MouseEvent evt) {
						if (btnTransfer.isEnabled()) {
							reassignWechat();
						}
					}
				});
			}
			{
				btnConfig = new ImageLabel(UIConstants.ICON_MENU);
				panelHeader.add(btnConfig, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST,
						GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
				btnConfig.setToolTipText(I18NUtil.getString("common_btn_config"));
				btnConfig.setPreferredSize(new java.awt.Dimension(32, 32));
				btnConfig.setMinimumSize(new java.awt.Dimension(32, 32));
				btnConfig.setMaximumSize(new java.awt.Dimension(32, 32));
				btnConfig.setHorizontalAlignment(SwingConstants.CENTER);
				btnConfig.setBorder(UIConstants.BORDER_CONFIG_BUTTON);
				btnConfig.setCursor(UIConstants.CURSOR_HAND);
				btnConfig.setArc(12);
			}
			{
				// The config popup opens below btnConfig on mouse press; the button starts hidden
				// and setChatMode keeps it hidden in both modes.
				popupMenuConfig = new javax.swing.JPopupMenu();
				setComponentPopupMenu(btnConfig, popupMenuConfig);
				btnConfig.setVisible(false);
			}

			{
				disableReasonLabel = new JLabel();
				disableReasonLabel.setFont(UIConstants.FONT_16_PLAIN);
				disableReasonLabel.setText("");
				disableReasonLabel.setVisible(false);

				// The disable reason spans three columns in row 3, with the search controls in row
				// 4 below it.
				panelHeader.add(disableReasonLabel, new GridBagConstraints(0, 3, 3, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

			}

			panelHeader.add(getSearchControlPanel(), new GridBagConstraints(0, 4, 3, 1, 0.0, 0.0,
					GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

			{
				// Vertical split: message layer panel on top, input side (jPanel100) at the
				// bottom.
				jSplitPane1 = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
				add(jSplitPane1, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
						GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

				jSplitPane1.setBorder(BorderFactory.createEmptyBorder());

				jSplitPane1.add(getMessageLayerPanel(), JSplitPane.TOP);

				{
					jPanel100 = new javax.swing.JPanel();
					BorderLayout jPanel100Layout = new BorderLayout();
					jPanel100.setLayout(jPanel100Layout);
					jSplitPane1.add(jPanel100, JSplitPane.BOTTOM);
				}
				{
					spMessageOut = new javax.swing.JPanel();
					spMessageOut.setLayout(new BorderLayout());
					jPanel100.add(spMessageOut, BorderLayout.CENTER);
				}
				{
					jToolBar1 = new javax.swing.JPanel();
					jPanel100.add(jToolBar1, BorderLayout.NORTH);
					GridBagLayout jToolBar1Layout = new GridBagLayout();
					jToolBar1.setLayout(jToolBar1Layout);
					jToolBar1.setBorder(UIConstants.BORDER_MESSAGE_TOOLBAR);
					{
						// x is incremented per component so the toolbar columns stay in order:
						// file 0, separator 1, capture 2, separator 3, emoticon 4, and the padding
						// label in column 5 takes the remaining width.
						int x = 0;

						boolean hasFilePermission = PreferencesUtil.hasChatFileActionPermission(UCChatClient.context);
						boolean hasPhotoPermission = PreferencesUtil.hasChatPhotoActionPermission(UCChatClient.context);

						btnSendFile = new ImageLabel(UIConstants.ICON_FILE,
								I18NUtil.getString("chat_btn_send_file"));
						jToolBar1.add(btnSendFile,
								new GridBagConstraints(x++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
										GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
						btnSendFile.setFont(UIConstants.FONT_14_PLAIN);
						btnSendFile.setBorder(Chatroom.BORDER_BTN_MESSAGE);
						btnSendFile.setNormalBorderColor(null);
						btnSendFile.setCursor(UIConstants.CURSOR_HAND);
						btnSendFile.addMouseListener(new MouseAdapter() {
							@Override
							public void mousePressed(MouseEvent evt) {
								if (btnSendFile.isEnabled()) {
									WechatChatroom.this.btnSendFileMouseClicked(evt);
								}
							}
						});
						// The file button and its separator show only with the file permission,
						// the capture button and its separator only with the photo permission; the
						// receiver reapplies both on PERSONAL_INFO_CHANGED, and the emoticon
						// button always shows.
						btnSendFile.setVisible(hasFilePermission);

						jSeparator1 = new JSeparator();
						jToolBar1.add(jSeparator1, new GridBagConstraints(x++, 0, 1, 1, 0.0, 0.0,
								GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
						jSeparator1.setPreferredSize(new java.awt.Dimension(2, 20));
						jSeparator1.setOrientation(SwingConstants.VERTICAL);
						jSeparator1.setVisible(hasFilePermission);

						btnScreenCapture = new ImageLabel(UIConstants.ICON_SCREEN_CAPTURE,
								I18NUtil.getString("chat_btn_screen_capture"));
						jToolBar1.add(btnScreenCapture,
								new GridBagConstraints(x++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
										GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
						btnScreenCapture.setFont(UIConstants.FONT_14_PLAIN);
						btnScreenCapture.setBorder(Chatroom.BORDER_BTN_MESSAGE);
						btnScreenCapture.setNormalBorderColor(null);
						btnScreenCapture.setCursor(UIConstants.CURSOR_HAND);
						btnScreenCapture.addMouseListener(new MouseAdapter() {
							@Override
							public void mousePressed(MouseEvent evt) {
								if (btnScreenCapture.isEnabled()) {
									WechatChatroom.this.btnScreenCaptureMouseClicked(evt);
								}
							}
						});
						btnScreenCapture.setVisible(hasPhotoPermission);

						jSeparator2 = new JSeparator();
						jToolBar1.add(jSeparator2, new GridBagConstraints(x++, 0, 1, 1, 0.0, 0.0,
								GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
						jSeparator2.setPreferredSize(new java.awt.Dimension(2, 20));
						jSeparator2.setOrientation(SwingConstants.VERTICAL);
						jSeparator2.setVisible(hasPhotoPermission);

						btnSendEmoticon = new ImageLabel(UIConstants.ICON_EMOTICON,
								I18NUtil.getString("chat_msg_type_emoticon"));
						jToolBar1.add(btnSendEmoticon,
								new GridBagConstraints(x++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
										GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
						btnSendEmoticon.setFont(UIConstants.FONT_14_PLAIN);
						btnSendEmoticon.setBorder(Chatroom.BORDER_BTN_MESSAGE);
						btnSendEmoticon.setNormalBorderColor(null);
						btnSendEmoticon.setCursor(UIConstants.CURSOR_HAND);
						btnSendEmoticon.addMouseListener(new MouseAdapter() {
							@Override
							public void mousePressed(MouseEvent evt) {
								if (btnSendEmoticon.isEnabled()) {
									WechatChatroom.this.btnSendEmoticonMouseClicked(evt);
								}
							}
						});

						lblPadding = new JLabel();
						jToolBar1.add(lblPadding, new GridBagConstraints(x++, 0, 1, 1, 1.0, 1.0,
								GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

					}
				}

				{
					spMessage = new UCScrollPane();
					spMessageOut.add(spMessage, BorderLayout.CENTER);
					spMessage.setPreferredSize(new java.awt.Dimension(300, 130));
					// Blank text is ignored; otherwise the text goes to a single receiver, this
					// room, with the current quote id. Only on success are the input, quote and
					// stored draft cleared; focus returns to the input either way.
					txtMessage = new MessageInput(new MessageInput.MessageInputCallback() {
						@Override
						public void onSendMessage(String text) {
							if (TextUtils.isNotBlank(text)) {
								List<ChatReceiver> chatReceiverList = new ArrayList<ChatReceiver>();
								chatReceiverList.add(new ChatReceiver(mRoomJid));
								if (ChatActionUtil.sendMessage(mQuotePackageId, chatReceiverList, text)) {
									txtMessage.setText("");
									onReferenceRemoved(mQuotePackageId);
									UserDatabase database = UserDatabase.getDB(UCChatClient.context);
									database.deletePendingMessage(mRoomJid);
								}
								txtMessage.requestFocus();
							}
						}

						@Override
						public List<LiteContact> pickContact() {
							return null;
						}

						@Override
						public void focusLost() {
							// Losing focus stores the current text as the room's draft.
							saveDraft();
						}
					}, fileSelectionCallback, this);

					// Restores the room's saved draft into the new input field.
					UserDatabase database = UserDatabase.getDB(UCChatClient.context);
					String pendingMsg = database.getPendingMessage(getChatroomID());
					txtMessage.setPendingText(pendingMsg);
					spMessage.setViewportView(txtMessage);

					sendBtnPanel = new JPanel();
					sendBtnPanel.setBorder(BorderFactory.createEmptyBorder(15, 10, 15, 15));
					sendBtnPanel.setLayout(new BorderLayout());
					sendBtnPanel.setBackground(Color.WHITE);
					spMessageOut.add(sendBtnPanel, BorderLayout.EAST);

					sendButton = new JButton();
					sendBtnPanel.add(sendButton, BorderLayout.SOUTH);
					sendButton.setText(I18NUtil.getString("chat_btn_send") + " (S)");
					sendButton.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent evt) {
							// Same send steps as the input callback, using the text with icon keys
							// taken from the input field.
							String docText = txtMessage.getMessageTextWithIconKey();
							if (TextUtils.isNotBlank(docText)) {
								List<ChatReceiver> chatReceiverList = new ArrayList<ChatReceiver>();
								chatReceiverList.add(new ChatReceiver(mRoomJid));
								if (ChatActionUtil.sendMessage(mQuotePackageId, chatReceiverList, docText)) {
									txtMessage.setText("");
									onReferenceRemoved(mQuotePackageId);
									UserDatabase database = UserDatabase.getDB(UCChatClient.context);
									database.deletePendingMessage(mRoomJid);
								}

								txtMessage.requestFocus();
							}
						}
					});

				}

			}

			// On header resize the divider is recomputed with the same formula and thresholds as
			// setChatMode.
			panelHeader.addComponentListener(new ComponentAdapter() {

				@Override
				public void componentResized(ComponentEvent e) {

					if (WechatChatroom.this.panelHeader.getHeight() >= 0) {

						int panelHeight = PreferencesUtil.getChatInputAreaHeight(UCChatClient.context);
						int loc = WechatChatroom.this.mPanrent.getHeight()
								- WechatChatroom.this.panelHeader.getHeight() - panelHeight;
						if (loc > 200 && panelHeight > 200) {
							WechatChatroom.this.jSplitPane1.setDividerLocation(loc);
						} else {
							WechatChatroom.this.jSplitPane1.setDividerLocation(0.7);
						}
					}
				}

			});

			// On input-area resize its height is stored as a preference, which the header resize
			// and setChatMode read back for the divider position; the live message area also
			// refreshes its scroll bar.
			jPanel100.addComponentListener(new ComponentAdapter() {

				@Override
				public void componentResized(ComponentEvent e) {
					Dimension d = jPanel100.getSize();

					if (d.getHeight() >= 0) {
						PreferencesUtil.setChatInputAreaHeight(UCChatClient.context, (int) d.getHeight());
					}

					if (WechatChatroom.this.mMessageArea != null) {
						WechatChatroom.this.mMessageArea.refreshScrollBar();
					}
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Blank ids are ignored; any existing preview is removed first so only one quote is pending.
	 * Clicking the preview scrolls the live area to the quoted message, and its close callback
	 * removes it.
	 */
	@Override
	public void onReferenceSelected(String packetId) {
		if (StringUtils.isBlank(packetId)) {
			return;
		}
		onReferenceRemoved(null);
		this.mQuotePackageId = packetId;
		referenceMsgOut = new ReferenceOut(new ReferenceOut.ReferenceClose() {
			@Override
			public void onReferenceCancel() {
				onReferenceRemoved(null);
			}

			@Override
			public void onMouseClicked() {
				mMessageArea.scrollToPacketId(mQuotePackageId);
			}
		});
		referenceMsgOut.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent evt) {
				mMessageArea.scrollToPacketId(mQuotePackageId);
			}
		});
		referenceMsgOut.setCursor(new Cursor(Cursor.HAND_CURSOR));
		// reference data
		Message quoteMsg = UCDBMessage.findMsgByPacketId(UCChatClient.context, mQuotePackageId);
		referenceMsgOut.setMsg(quoteMsg, false);
		spMessageOut.add(referenceMsgOut, BorderLayout.NORTH);
		// Revalidates so the new north component is laid out right away.
		jPanel100.validate();
	}

	/**
	 * A null or blank id removes any preview; a non-blank id removes it only when it matches the
	 * current quote, ignoring case. With quote "ABC", "abc" removes it and "xyz" returns at once.
	 */
	@Override
	public void onReferenceRemoved(String packetId) {
		if (StringUtils.isNotBlank(packetId) && (StringUtils.isBlank(mQuotePackageId) || !mQuotePackageId.equalsIgnoreCase(packetId))) {
			return;
		}
		// The quote id is cleared only when a preview exists, and validate lays out the input side
		// again.
		if (referenceMsgOut != null) {
			spMessageOut.remove(referenceMsgOut);
			referenceMsgOut = null;
			this.mQuotePackageId = null;
			jPanel100.validate();
		}
	}

	/**
	 * Fills the config popup with the inherited favorite and notification actions;
	 * cleanConfigPopup removes them and their property listeners.
	 */
	private void initConfigPopup() {
		popupMenuConfig.add(favoriteAction);
		popupMenuConfig.add(notificationAction);
	}

	private void cleanConfigPopup() {
		popupMenuConfig.removeAll();

		ListenerCleaner.cleanPropertyChangeListener(notificationAction);
		ListenerCleaner.cleanPropertyChangeListener(favoriteAction);
	}

	private void initReceiver() {
		// Dispatches by action name; any Throwable from a handler is logged here and does not
		// reach the caller that delivered the broadcast.
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					String action = intent.getAction();
					if (action.equals("ezuc.intent.action.event.GROUP_LIST_CHANGED")) {
						group_listChanged();
					} else if (action.equals("ezuc.intent.action.event.EXE_CUSTOMER_LEVEL_UPDATE_FAILED")) {
						exe_customerLevelUpdateFailed(intent);
					} else if (action.equals("ezuc.intent.action.event.CUSTOMER_STATUS_CHANGED")) {
						updateCustomer();
					} else if (action.equals("ezuc.intent.action.event.FETCH_CUSTOMER_HISTORY_LOG")) {
						updateCustomerHistory(intent);
					} else if ("ezuc.intent.action.event.PERSONAL_INFO_CHANGED".equals(action)) {

						// Besides refreshing the customer, reapplies the file and photo
						// permissions to the toolbar buttons and their separators.
						updateCustomer();

						boolean hasFilePermission = PreferencesUtil.hasChatFileActionPermission(UCChatClient.context);
						boolean hasPhotoPermission = PreferencesUtil
								.hasChatPhotoActionPermission(UCChatClient.context);

						btnSendFile.setVisible(hasFilePermission);
						jSeparator1.setVisible(hasFilePermission);
						btnScreenCapture.setVisible(hasPhotoPermission);
						jSeparator2.setVisible(hasPhotoPermission);
					}
				} catch (Throwable t) {
					Log.e(WechatChatroom.class.getSimpleName(), "ERROR:" + t.getMessage(), t);
				}
			}
		};

		// Lists the same five actions the receiver dispatches on; other broadcasts never reach it.
		filter = new IntentFilter();
		filter.addAction("ezuc.intent.action.event.GROUP_LIST_CHANGED");
		filter.addAction("ezuc.intent.action.event.EXE_CUSTOMER_LEVEL_UPDATE_FAILED");
		filter.addAction("ezuc.intent.action.event.CUSTOMER_STATUS_CHANGED");
		filter.addAction("ezuc.intent.action.event.FETCH_CUSTOMER_HISTORY_LOG");
		filter.addAction("ezuc.intent.action.event.PERSONAL_INFO_CHANGED");
		UCChatClient.context.registerReceiver(receiver, filter);
	}

	/**
	 * Toggles between live and history views. Entering history only sends the request; the view
	 * switches later, when updateCustomerHistory receives a reply with the matching session id.
	 * Leaving history swaps the live area back at once.
	 */
	private void switchChatHistory() {
		if (!wechatViewHistoryShow) {
			Platform.runLater(new Runnable() {

				@Override
				public void run() {
					try {
						// Audio is stopped through Platform.runLater, so the stop runs on the
						// JavaFX application thread.
						mMessageArea.stopAudioFile();
					} catch (UCThreadException e) {
						Log.e(MessageArea.class.getSimpleName(), e.getLocalizedMessage(), e);
					}
				}
			});
			// Without a session id no request is sent and the view stays live.
			if (wechatSessionId != null) {
				WebAgent.getInstance().getCustomerHistoryLog(JidUtil.convertKey(mRoomJid), wechatSessionId);
				ToastUtil.show(UCChatClient.context, I18NUtil.getString("common_notice_downloading"), 10);
			}
		} else {
			// Captured in a final local so the queued audio stop still reaches the history area
			// after the field is set to null below.
			final MessageArea historyArea = tpHistoryArea;
			Platform.runLater(new Runnable() {

				@Override
				public void run() {
					try {
						if (historyArea != null) {
							historyArea.stopAudioFile();
						}
					} catch (UCThreadException e) {
						Log.e(MessageArea.class.getSimpleName(), e.getLocalizedMessage(), e);
					}
				}
			});
			wechatViewHistoryShow = false;
			btnHistory.setText(I18NUtil.getString("wechat_history_log"));
			// Re-adding the live area to the TOP slot replaces the history area in the split pane.
			jSplitPane1.add(mMessageArea, JSplitPane.TOP);

			// The mode here depends only on the chat permission; customer validity is not
			// rechecked on this path.
			boolean hasChatPermission = PreferencesUtil.hasChatActionPermission(UCChatClient.context);
			if (hasChatPermission) {
				setChatMode(ChatMode.ONLY_CHAT, "");
			} else {
				setChatMode(ChatMode.DISABLED, "");
			}
			if (historyArea != null) {
				historyArea.onClose();
			}
			tpHistoryArea = null;
		}
	}

	/**
	 * Creates the popup once, shows the current level and places it 3 pixels below the clicked
	 * component; it reads liteCustomer, so a customer must be loaded.
	 */
	private void showWechatLevelPopup(MouseEvent e) {
		if (wechatLevelPopup == null) {
			wechatLevelPopup = new WechatLevelPopup(UCChatClient.getInstance(), this);
		}
		Component comp = e.getComponent();
		wechatLevelPopup.setLevel(liteCustomer.getLevel());
		wechatLevelPopup.show(comp, 0, 3 + comp.getHeight());
	}

	/**
	 * Shows the new level first, then sends it to the server; a failure only raises the
	 * EXE_CUSTOMER_LEVEL_UPDATE_FAILED toast, and the label is not reverted.
	 */
	public void changeLevel(int level) {
		Log.i(WechatChatroom.class.getSimpleName(), "change level to " + level);
		lblLevel.setText(I18NUtil.getString("wechat_level") + level);
		// Set level to server
		WebAgent.getInstance().updateCustomerLevel(liteCustomer.getAccount(), level);
	}

	/**
	 * File sending and screen capture both hand the chosen file to the shared
	 * fileSelectionCallback.
	 */
	private void btnSendFileMouseClicked(MouseEvent evt) {
		FileUtil.sendFile(fileSelectionCallback);
	}

	private void btnScreenCaptureMouseClicked(MouseEvent evt) {
		CaptureUtil.captureImage(this, fileSelectionCallback);
	}

	/**
	 * The emoticon menu is shared, so its listener is replaced on every open to point at this
	 * room's input.
	 */
	private void btnSendEmoticonMouseClicked(MouseEvent evt) {
		final EmoticonPopupMenu menu = EmoticonPopupMenu.getInstance();

		menu.setMediaContentInputListener(new MediaContentInputListener() {

			@Override
			public void onStickerClick(String stickerKey) {
			}

			@Override
			public void onEmoticonClick(String emoticonKey, String iconPath) {
				// Emoticons are inserted as 16 by 16 icons whose description carries the emoticon
				// key.
				ImageIcon eIcon = GraphicUtil.getScaledIcon(iconPath, 16, 16);
				eIcon.setDescription(emoticonKey);
				txtMessage.insertIcon(eIcon);
				menu.setVisible(false);
				txtMessage.requestFocus();
			}

			@Override
			public void onIdiomClick(String text) {
				try {
					// Idiom and symbol text replaces any selection and is inserted at the caret.
					txtMessage.replaceSelection("");
					txtMessage.getDocument().insertString(txtMessage.getCaretPosition(), text, null);
				} catch (BadLocationException e1) {
					e1.printStackTrace();
				}
				menu.setVisible(false);
				txtMessage.requestFocus();
			}

			@Override
			public void onSymbolClick(String text) {
				try {
					txtMessage.replaceSelection("");
					txtMessage.getDocument().insertString(txtMessage.getCaretPosition(), text, null);
				} catch (BadLocationException e1) {
					e1.printStackTrace();
				}
				menu.setVisible(false);
				txtMessage.requestFocus();
			}

		});

		// A negative y equal to the menu height opens the menu above the button.
		menu.show(btnSendEmoticon, 0, -menu.getPreferredSize().height);

	}

	/**
	 * Opens the menu just below the parent on mouse press, but only while the parent is enabled.
	 */
	private void setComponentPopupMenu(final Component parent, final JPopupMenu menu) {
		parent.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if (parent.isEnabled()) {
					menu.show(parent, 0, parent.getHeight());
				}
			}
		});
	}

	/**
	 * Tear-down order matters: the draft is saved while the input still exists, both message areas
	 * are closed, the receiver is unregistered, listeners and popup actions are stripped, the
	 * input is closed, and only then is the split pane emptied.
	 */
	public void onClose() {

		saveDraft();

		if (mMessageArea != null) {
			mMessageArea.onClose();
		}

		if (tpHistoryArea != null) {
			tpHistoryArea.onClose();
		}

		if (receiver != null) {
			UCChatClient.context.unregisterReceiver(receiver);
		}

		ListenerCleaner.cleanMouseListner(lblPhoto);
		ListenerCleaner.cleanMouseListner(btnSendFile);
		ListenerCleaner.cleanMouseListner(btnScreenCapture);
		ListenerCleaner.cleanMouseListner(btnSendEmoticon);
		ListenerCleaner.cleanMouseListner(btnConfig);

		ListenerCleaner.cleanMouseListner(panelLevel);

		ListenerCleaner.cleanMouseListner(btnHistory);
		ListenerCleaner.cleanMouseListner(btnClose);
		ListenerCleaner.cleanMouseListner(btnTransfer);

		ListenerCleaner.cleanActionListner(sendButton);

		ListenerCleaner.cleanComponentListner(panelHeader);
		ListenerCleaner.cleanComponentListner(jPanel100);

		cleanConfigPopup();

		// close txt message
		txtMessage.onClose();

		jSplitPane1.removeAll();

		mMessageArea = null;

		// Clears the shared sticker menu's listener.
		StickerPopupMenu menu = StickerPopupMenu.getInstance();
		menu.setMediaContentInputListener(null);
	}

	/**
	 * Does nothing unless the input exists and is enabled. Non-blank text is saved as the draft
	 * and a history-changed event is sent; blank text deletes a stored draft and sends the event
	 * only when a draft existed.
	 */
	private void saveDraft() {
		if (txtMessage == null) {
			return;
		}

		if (txtMessage.isEnabled()) {
			UserDatabase database = UserDatabase.getDB(UCChatClient.context);
			String roomJid = getChatroomID();
			String existedDraftMsg = database.getPendingMessage(roomJid);
			String docText = txtMessage.getMessageTextWithIconKey();

			if (!TextUtils.isBlank(docText)) {
				database.savePendingMessage(roomJid, docText);
				BroadcastUtil.sendContactHistoryChangedEvent(UCChatClient.context);
			} else {
				if (TextUtils.isNotBlank(existedDraftMsg)) {
					database.deletePendingMessage(roomJid);
					BroadcastUtil.sendContactHistoryChangedEvent(UCChatClient.context);
				}
			}
		}
	}

	public void onPhoneStatusChanged() {

	}

	/**
	 * Favorite state is refreshed on the Swing event thread after a group list change.
	 */
	private void group_listChanged() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				updateFavoriteAction(ChatRoomManager.isInMyFavorite(mRoomJid));
			}
		});
	}

	private void exe_customerLevelUpdateFailed(Intent intent) {
		ToastUtil.showErrorShort(I18NUtil.getString("common_notice_update_failed"));
	}

	/**
	 * The close dialog is created once per room and reopened centered on this panel.
	 */
	private void closeWechat() {
		if (wcd == null) {
			wcd = new WechatCloseDialog(UCChatClient.getInstance(), mRoomJid);
		}
		wcd.setLocationRelativeTo(this);
		wcd.setVisible(true);
	}

	private void reassignWechat() {
		if (wad == null) {
			wad = new WechatTransferDialog(UCChatClient.getInstance(), mRoomJid);
		}
		wad.setLocationRelativeTo(this);
		wad.setVisible(true);
	}

	/**
	 * Same effect as changeLevel, minus the log line.
	 */
	@Override
	public void wechatLevelSelected(int level) {
		lblLevel.setText(I18NUtil.getString("wechat_level") + level);

		// Set level to server
		WebAgent.getInstance().updateCustomerLevel(liteCustomer.getAccount(), level);
	}

	/**
	 * Callback for the read-only history area: every action is a no-op, quoting is off, and only
	 * packet-id lookup works.
	 */
	class MessageHistoryCallback implements MessageArea.MessageAreaCallback {

		@Override
		public void onScrollTop() {

		}

		@Override
		public void onScrollBottom() {

		}

		@Override
		public void onScrollNotBottom() {

		}

		@Override
		public void dumpToPacketId(String packetId) {
			// do nothing
		}

		@Override
		public void resendMsg(Message message) {
			// do nothing here
		}

		@Override
		public void attachFromName(String name) {
			// do nothing
		}

		@Override
		public Message getMessageByPacketId(String packetId) {
			// Linear scan of the replayed list; the synthetic SOCIALHISTORY packet ids set during
			// parsing are what match here.
			for (Message msg : customerHistoryList) {
				if (packetId.equals(msg.getPacketId())) {
					return msg;
				}
			}
			return null;
		}

		@Override
		public void onQuoteSelected(String packageId) {
		}

		@Override
		public boolean isChatModeEnabled() {
			return false;
		}

		@Override
		public void onDelete(String packageId) {
		}

		@Override
		public void onRecall(String packageId) {
			
		}

	}

}

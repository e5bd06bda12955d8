/*
 * Builds and runs the Swing panel for a one-to-one chat room, keyed by a room JID. The header
 * holds a photo, a name, an email and the call and menu controls; below it a vertical split puts
 * the message history on top and a toolbar, input and send button underneath. The room's stored
 * type, the contact record and the user's permissions pick a ChatMode, and setChatMode shows or
 * hides the input and call controls to match. onPhoneStatusChanged then chooses call, hang-up and
 * mute buttons from PhoneAgent's state, and a BroadcastReceiver refreshes mode, title, photos and
 * mute state as app events arrive. onClose must be called to save the draft, unregister the
 * receiver and detach listeners.
 */
package com.torbeto.ezuc.client.chat.roomimpl;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.LiteMyContact;
import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.addressbook.AddressBookGroup;
import com.torbeto.ezuc.client.bean.SelectContactResult;
import com.torbeto.ezuc.client.chat.ChatroomType;
import com.torbeto.ezuc.client.chat.IChatroom;
import com.torbeto.ezuc.client.chat.MessageArea;
import com.torbeto.ezuc.client.chat.MessageInput;
import com.torbeto.ezuc.client.chat.popup.EmoticonPopupMenu;
import com.torbeto.ezuc.client.chat.popup.MediaContentInputListener;
import com.torbeto.ezuc.client.chat.popup.StickerPopupMenu;
import com.torbeto.ezuc.client.component.EmailLabel;
import com.torbeto.ezuc.client.component.GradientPanel;
import com.torbeto.ezuc.client.component.ImageLabel;
import com.torbeto.ezuc.client.component.PersonalPhoto;
import com.torbeto.ezuc.client.component.UCScrollPane;
import com.torbeto.ezuc.client.main.MainPanel;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.ChatRoomUtil;
import com.torbeto.ezuc.client.util.GraphicUtil;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.ToastUtil;
import com.torbeto.ezuc.client.util.simulate.BroadcastReceiver;
import com.torbeto.ezuc.client.util.simulate.Bundle;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Intent;
import com.torbeto.ezuc.client.util.simulate.IntentFilter;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.agent.CallLine;
import com.torbeto.mobile.ezuc.agent.ChatActionUtil;
import com.torbeto.mobile.ezuc.agent.ChatReceiver;
import com.torbeto.mobile.ezuc.agent.PhoneAgent;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.ChatRoomInfo;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.bean.MessageChannel;
import com.torbeto.mobile.ezuc.db.UCDBContact;
import com.torbeto.mobile.ezuc.db.UCDBMessage;
import com.torbeto.mobile.ezuc.db.UCDBMessageChannel;
import com.torbeto.mobile.ezuc.db.UserDatabase;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.manager.MessageChannelManager;
import com.torbeto.mobile.ezuc.screen.CaptureUtil;
import com.torbeto.mobile.ezuc.util.BroadcastUtil;
import com.torbeto.mobile.ezuc.util.FileUtil;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.PhoneNoUtil;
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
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

/**
 * Fields used here but not declared here, such as mMessageArea, txtMessage, mRoomJid,
 * mRoomDisplayName, mPanrent and fileSelectionCallback, are inherited from BaseChatroom; the
 * constructor assigns mMessageArea and initGUI assigns txtMessage.
 */
public class Chatroom extends BaseChatroom implements IChatroom {

	private static final long serialVersionUID = 3897320021725946031L;

	/**
	 * NORMAL allows text, files and the toolbar call controls. ONLY_PHONE hides the input area but
	 * keeps the menu and the header call buttons. DISABLED and DELETED hide every input and call
	 * control; updateChatMode picks DELETED only when an employee room's contact record can no
	 * longer be found.
	 */
	public enum ChatMode {
		NORMAL,
		DISABLED,
		ONLY_PHONE,
		DELETED,
	}

	/**
	 * Starts as null, so the first setChatMode call never matches the current mode and always runs
	 * its switch, which sets every control's state.
	 */
	private ChatMode chatMode = null;
	private JPanel panelHeader;
	private PersonalPhoto lblPhoto;
	private ImageLabel btnConfig;
	private JScrollPane spMessage;
	private JPanel jToolBar1;
	private JPanel jPanel100;
	private JPanel spMessageOut;
	/**
	 * The preview of the quoted message shown above the input; it is null whenever no quote is
	 * active.
	 */
	private ReferenceOut referenceMsgOut;
	private JLabel lblPadding;
	private JSeparator jSeparator0;
	private JSeparator jSeparator1;
	private JSeparator jSeparator2;
	private JSeparator jSeparator3;
	private JSeparator jSeparator4;
	private ImageLabel btnSendFile;
	private ImageLabel btnScreenCapture;
	private ImageLabel btnSendSticker;
	private ImageLabel btnSendEmoticon;
	private ImageLabel btnCall;
	private ImageLabel btnHangup;
	private ImageLabel btnMuteSelf;
	private ImageLabel btnShowCallPage;
	/**
	 * Toolbar group holding hang-up, mute and show-call-page; NORMAL mode shows it in place of
	 * btnCall while this room has an active call line.
	 */
	private JPanel jPanelCall1;
	private JPanel mMenuPanel;
	/**
	 * Header-sized call, hang-up and mute buttons, used only in ONLY_PHONE mode, where the toolbar
	 * holding btnCall and jPanelCall1 is hidden.
	 */
	private ImageLabel btnCall2;
	private ImageLabel btnHangup2;
	private ImageLabel btnMuteSelf2;
	private EmailLabel lblEmail;
	private JLabel lblDisplayName;
	private JPopupMenu popupMenuConfig;
	private JSplitPane jSplitPane1 = null;

	private InviteMemberAction inviteMemberAction = new InviteMemberAction(true);

	/**
	 * Room type read from ChatRoomInfo in the constructor and not reassigned afterwards;
	 * updateChatMode and updateChatRoomStatus branch on it.
	 */
	private int mChatType; 

	private BroadcastReceiver receiver= null;
	private IntentFilter filter =  null;

	private JPanel sendBtnPanel = null;
	/**
	 * Set when a mute toggle succeeds, so that the PHONE_MUTE_CHANGED event that follows shows a
	 * toast; the event handler clears it.
	 */
	private boolean showMuteMsg = false;
	private JButton sendButton = null;

	/**
	 * Packet id of the message being quoted. Every text or sticker send passes it to
	 * ChatActionUtil, and it is null when no quote is active.
	 */
	private String mQuotePackageId;
	
	/**
	 * The order matters: initGUI creates the widgets and popup menu, and initConfigPopup,
	 * updateChatMode and updateChatRoomStatus all use them, so they must run after it.
	 */
	public Chatroom(String roomJid, JPanel parent) {
		super(roomJid, parent);

		mMessageArea = new MessageArea(roomJid, false,this);
		initGUI();
		initConfigPopup();
		
		initReceiver();

		Log.i(Chatroom.class.getSimpleName(), "create chatroom jid: " + mRoomJid);
		// Makes sure a room record exists before it is read. If the record is still missing,
		// construction fails with IllegalArgumentException.
		ChatRoomManager.checkAndGenerateChatRoomData(UCChatClient.context, mRoomJid, null, false, false);
		ChatRoomInfo info = ChatRoomManager.getChatRoom(UCChatClient.context, mRoomJid);
		if (info == null) {
			throw new IllegalArgumentException("invalid chatroom jid " + mRoomJid); //$NON-NLS-1$
		}
		mChatType = info.getType();

		// The mode is set before the header is filled because setChatMode runs
		// onPhoneStatusChanged, which reads chatMode and mChatType-dependent state, and the header
		// text depends only on the room data.
		updateChatMode();
		updateChatRoomStatus("ONSTART ..."); //$NON-NLS-1$
		updateFavoriteAction(ChatRoomManager.isInMyFavorite(mRoomJid));
		UserDatabase database = UserDatabase.getDB(UCChatClient.context);
		// The database stores whether notifications are disabled, so the flag is inverted to get
		// the state passed to the notification action.
		boolean isEnabled = !database.isDisableNotification(mRoomJid);
		updateNotificationAction(isEnabled);
	}

	@Override
	public ChatroomType getChatroomType() {
		return ChatroomType.SINGLE;
	}

	@Override
	public void execute(String command) {
		//no any command
	}

	public ChatMode getChatMode() {
		return chatMode;
	}

	/**
	 * Returns early when the mode is unchanged, so repeated broadcasts don't clear the input or
	 * reset the divider. Each case sets the enabled and visible state of the whole control set
	 * rather than relying on the previous mode.
	 */
	public void setChatMode(ChatMode mode) {
		if (chatMode==mode) {
			return;
		}
		chatMode = mode;
		switch(chatMode) {
			case NORMAL: {
				btnConfig.setEnabled(true);
				btnSendFile.setEnabled(true);
				btnScreenCapture.setEnabled(true);
				btnSendSticker.setEnabled(true);
				btnSendEmoticon.setEnabled(true);
				// The text is cleared only when the input was disabled, which drops what a
				// disabled mode left behind. On the first switch to NORMAL the input is still
				// enabled, so the draft loaded in initGUI is kept.
				if (!txtMessage.isEnabled()) {
					txtMessage.setText(""); //$NON-NLS-1$
				}
				txtMessage.setEnabled(true);
				btnCall2.setEnabled(false);
				btnCall2.setVisible(false);
				btnHangup2.setEnabled(false);
				btnHangup2.setVisible(false);
				btnMuteSelf2.setEnabled(false);
				btnMuteSelf2.setVisible(false);

				// jPanel100 is hidden only by the other modes, so this block runs only when
				// returning to NORMAL from one of them; it restores the toolbar, input and send
				// panel and repositions the divider.
				if(!jPanel100.isVisible()) {
					btnCall.setEnabled(true);
					btnCall.setVisible(true);
					jPanelCall1.setVisible(true);
					btnConfig.setVisible(true);
					jToolBar1.setVisible(true);
					spMessage.setVisible(true);
					jPanel100.setVisible(true);
					sendBtnPanel.setVisible(true);
					if ( panelHeader.getHeight() >= 0 ) {
						int panelHeight = PreferencesUtil.getChatInputAreaHeight(UCChatClient.context);
						// Places the divider so the input area keeps its stored height. Example:
						// parent 800, header 100, stored height 250 gives 450; both 450 and 250
						// exceed 200, so the divider goes to pixel 450. A stored height of 150
						// fails the check and falls back to 70% of the split.
						int loc = mPanrent.getHeight()-panelHeader.getHeight()-panelHeight;
						if (loc > 200 && panelHeight > 200) {
							jSplitPane1.setDividerLocation(loc);
						}
						else {
							jSplitPane1.setDividerLocation(0.7);
						}
					}
				}
				
				// Call buttons also depend on phone registration and line state, so they are
				// recomputed after the mode has set its defaults.
				onPhoneStatusChanged();

				break;
			}
			// Hides everything, including the configuration menu button.
			case DELETED: {
				btnConfig.setEnabled(false);
				btnSendFile.setEnabled(false);
				btnScreenCapture.setEnabled(false);
				btnSendSticker.setEnabled(false);
				btnSendEmoticon.setEnabled(false);
				txtMessage.setEnabled(false);
				txtMessage.setText(""); //$NON-NLS-1$
				btnCall2.setEnabled(false);
				btnCall2.setVisible(false);
				btnHangup2.setEnabled(false);
				btnHangup2.setVisible(false);
				btnMuteSelf2.setEnabled(false);
				btnMuteSelf2.setVisible(false);
				btnCall.setEnabled(false);
				btnCall.setVisible(false);
				jPanelCall1.setVisible(false);
				btnConfig.setVisible(false);
				jToolBar1.setVisible(false);
				spMessage.setVisible(false);
				jPanel100.setVisible(false);
				sendBtnPanel.setVisible(false);
				
				// A null id removes any quote without comparing ids, so no quote preview is left
				// hanging over a hidden input.
				onReferenceRemoved(null);
				break;
			}
			// Only the header call button and the menu stay usable here. onPhoneStatusChanged may
			// still hide btnCall2 or swap it for hang-up and mute, depending on the phone state.
			case ONLY_PHONE: {
				btnConfig.setEnabled(true);
				btnSendFile.setEnabled(false);
				btnScreenCapture.setEnabled(false);
				btnSendSticker.setEnabled(false);
				btnSendEmoticon.setEnabled(false);
				txtMessage.setEnabled(false);
				txtMessage.setText(""); //$NON-NLS-1$
				btnCall2.setEnabled(true);
				btnCall2.setVisible(true);
				btnHangup2.setEnabled(false);
				btnHangup2.setVisible(false);
				btnMuteSelf2.setEnabled(false);
				btnMuteSelf2.setVisible(false);
				btnCall.setEnabled(false);
				btnCall.setVisible(false);
				jPanelCall1.setVisible(false);
				btnConfig.setVisible(true);
				jToolBar1.setVisible(false);
				spMessage.setVisible(false);
				jPanel100.setVisible(false);
				sendBtnPanel.setVisible(false);
				
				onReferenceRemoved(null);
				
				onPhoneStatusChanged();
				
				break;
			}
			// Same control state as DELETED.
			case DISABLED: {
				btnConfig.setEnabled(false);
				btnSendFile.setEnabled(false);
				btnScreenCapture.setEnabled(false);
				btnSendSticker.setEnabled(false);
				btnSendEmoticon.setEnabled(false);
				txtMessage.setEnabled(false);
				txtMessage.setText(""); //$NON-NLS-1$
				btnCall2.setEnabled(false);
				btnCall2.setVisible(false);
				btnHangup2.setEnabled(false);
				btnHangup2.setVisible(false);
				btnMuteSelf2.setEnabled(false);
				btnMuteSelf2.setVisible(false);
				btnCall.setEnabled(false);
				btnCall.setVisible(false);
				jPanelCall1.setVisible(false);
				btnConfig.setVisible(false);
				jToolBar1.setVisible(false);
				spMessage.setVisible(false);
				jPanel100.setVisible(false);
				sendBtnPanel.setVisible(false);

				onReferenceRemoved(null);
				break;
			}
		}
	}

	/**
	 * Types 3, 4 and 5 allow only calls, type 7 and any type not listed are DISABLED, and type 0
	 * is decided by the kind of JID. A type-0 JID that passes none of the three checks leaves
	 * chatMode unchanged, which on the first call means it stays null.
	 */
	private void updateChatMode() {
		if (mChatType==3) { //-- It is a phone call.
			setChatMode(ChatMode.ONLY_PHONE);
		} else if (mChatType==4) {
			setChatMode(ChatMode.ONLY_PHONE);
		} else if (mChatType==5) {
			setChatMode(ChatMode.ONLY_PHONE);
		} else if (mChatType==7) {
			setChatMode(ChatMode.DISABLED);
		} else if (mChatType==0) { //-- Contact chatroom
			if (JidUtil.isBcAnnouncerJid(mRoomJid)) {
				setChatMode(ChatMode.DISABLED);
			} else if (JidUtil.isAPIUserJid(mRoomJid)) {
				setChatMode(ChatMode.DISABLED);
			} else if (JidUtil.isEmployeeJid(mRoomJid)) {
				// A missing contact record means DELETED. Otherwise the chat-action permission
				// chooses between full chat and calls only.
				LiteContact contact = ContactManager.getContact(UCChatClient.context, mRoomJid);
				if (contact==null) { //-- Contact has been deleted.
					setChatMode(ChatMode.DELETED);
				} else {
					boolean hasChatPermission = PreferencesUtil.hasChatActionPermission(UCChatClient.context);
					if (hasChatPermission) {
						setChatMode(ChatMode.NORMAL);
					} else {
						setChatMode(ChatMode.ONLY_PHONE);
					}
				}
			}
		} else {
			setChatMode(ChatMode.DISABLED);
		}
	}

	/**
	 * Fills the header photo, title and email according to mChatType and caches the title in
	 * mRoomDisplayName. Types 1, 2 and any other unlisted type leave the header as initGUI set it.
	 */
	private void updateChatRoomStatus(String location) {
		Context ctx = UCChatClient.context;

		if (mChatType==3) { //-- It is a phone call.
			lblPhoto.setImage(UIConstants.ICON_PERSON64.getImage());
			lblDisplayName.setText(StringUtils.EMPTY);
			lblEmail.setVisible(false);
			if (mRoomJid!=null) {
				// A room JID containing "_@@_" is split around the separator, and both parts go to
				// the phone-number formatter; for example "x_@@_y" gives "x" and "y". A JID
				// without the separator is shown as is.
				if (mRoomJid.indexOf("_@@_")!=-1) {
					String[] titles=mRoomJid.split("_@@_");
					mRoomDisplayName = PhoneNoUtil.getPhoneNumDisp(ctx, titles[0], titles[1]);
				}
				else {
					mRoomDisplayName = mRoomJid;
				}
			}
			lblDisplayName.setText(mRoomDisplayName);
		} else if (mChatType==4) {
			// Location JIDs get the public-phone icon; other type-4 rooms get the generic person
			// icon.
			if (JidUtil.isLocationJid(mRoomJid)) {
				lblPhoto.setImage(UIConstants.ICON_PHONE_PUBLIC_PHONE64.getImage());
			} else {
				lblPhoto.setImage(UIConstants.ICON_PERSON64.getImage());
			}
			lblDisplayName.setText(StringUtils.EMPTY);
			lblEmail.setVisible(false);

			LiteContact contact = ContactManager.getContact(ctx, mRoomJid);
			ChatRoomInfo roomInfo = ChatRoomManager.getChatRoom(ctx, mRoomJid);
			mRoomDisplayName = ChatRoomUtil.getLocationRoomTitle(ctx, roomInfo, contact, mRoomJid);
			lblDisplayName.setText(mRoomDisplayName);
		} else if (mChatType==7) {
			lblDisplayName.setText(StringUtils.EMPTY);
			lblEmail.setVisible(false);

			// The channel image and title are looked up from the channel record that matches this
			// room's JID.
			MessageChannel channel = UCDBMessageChannel.getMessageChannelByJid(ctx, mRoomJid);
			Image image = MessageChannelManager.getMessageChannelImage(channel, 64, false, true);
			lblPhoto.setImage(image);

			ChatRoomInfo roomInfo = ChatRoomManager.getChatRoom(ctx, mRoomJid);
			mRoomDisplayName = ChatRoomUtil.getMessageChannelRoomTitle(ctx, roomInfo, channel, mRoomJid);
			lblDisplayName.setText(mRoomDisplayName);
		} else if (mChatType==5) {
			lblDisplayName.setText(StringUtils.EMPTY);
			lblEmail.setVisible(false);

			LiteMyContact contact = ContactManager.getExternalContact(ctx, mRoomJid);
			Image image = ContactManager.getExternalContactImage(contact, 64, false, true);
			lblPhoto.setImage(image);

			ChatRoomInfo roomInfo = ChatRoomManager.getChatRoom(ctx, mRoomJid);
			mRoomDisplayName = ChatRoomUtil.getMyContactRoomTitle(ctx, roomInfo, contact);
			lblDisplayName.setText(mRoomDisplayName);
		} else if (mChatType==0) { //-- Contact chatroom
			// The announcer room has no contact record, so it shows the application name and logo
			// and no email.
			if (JidUtil.isBcAnnouncerJid(mRoomJid)) {
				//-- Special case
				mRoomDisplayName =  I18NUtil.getAppName();
				lblPhoto.setImage(UIConstants.ICON_LOGO64.getImage());
				lblDisplayName.setText(mRoomDisplayName);
				lblEmail.setEmail(null);
				lblEmail.setVisible(false);
			} else {
				// Regenerates the room record before reading it, as the constructor does, so the
				// title is built from current data.
				ChatRoomManager.checkAndGenerateChatRoomData(ctx, mRoomJid, null, false, false);
				ChatRoomInfo roomInfo = ChatRoomManager.getChatRoom(ctx, mRoomJid);
				LiteContact contact = ContactManager.getContact(ctx, mRoomJid);
				mRoomDisplayName = ChatRoomUtil.getEmpRoomTitle(ctx, roomInfo, contact, mRoomJid);
				Image image = ContactManager.getContactImage(contact, 64, false, true);
				lblPhoto.setImage(image);
				lblDisplayName.setText(mRoomDisplayName);
				lblEmail.setEmail(contact==null ? null : contact.getEmail());
				// The email line is shown only when a contact exists and its email is not blank.
				lblEmail.setVisible(contact==null ? false : TextUtils.isNotBlank(contact.getEmail()));
			}
		} else if (mChatType==1) {
			
		} else if (mChatType==2){

		}
	}

	@Override
	public void updateMyChatRoomAction(boolean isMyChatRoom) {
	}

	/**
	 * Header in GridBag row 0 with weighty 0 and the split pane in row 2 with weighty 1, so all
	 * extra height goes to the split pane. Exceptions are printed rather than thrown.
	 */
	private void initGUI() {
		try {
			GridBagLayout thisLayout = new GridBagLayout();
			this.setLayout(thisLayout);

			this.setPreferredSize(new Dimension(640, 480));
			this.setMinimumSize(new Dimension(520, 300));

			{//Main Panel

				panelHeader = new GradientPanel(SwingConstants.VERTICAL,UIConstants.COLOR_HEADER_BACKGROUND_FROM,UIConstants.COLOR_HEADER_BACKGROUND_TO);
				add(panelHeader, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				GridBagLayout jPanel1Layout = new GridBagLayout();
				panelHeader.setLayout(jPanel1Layout);
				panelHeader.setBorder(UIConstants.BORDER_HEADER);

				lblPhoto = new PersonalPhoto();
				// Photo spans three rows in column 0; the name sits in row 0 and the email in row
				// 2 of column 1; the menu panel spans column 2; the search panel spans all three
				// columns in row 3.
				panelHeader.add(lblPhoto, new GridBagConstraints(0, 0, 1, 3, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				lblPhoto.setPreferredSize(new java.awt.Dimension(64, 64));
				lblPhoto.setMinimumSize(new java.awt.Dimension(64, 64));
				lblPhoto.setMaximumSize(new java.awt.Dimension(64, 64));

				lblDisplayName = new JLabel();
				panelHeader.add(lblDisplayName, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(4, 12, 0, 0), 0, 0));
				lblDisplayName.setText("<Display Name>"); 
				lblDisplayName.setFont(UIConstants.FONT_14_BOLD);

				lblEmail = new EmailLabel();
				panelHeader.add(lblEmail, new GridBagConstraints(1, 2, 1, 1, 1, 0, GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));
				lblEmail.setFont(UIConstants.FONT_14_PLAIN);
				lblEmail.setEmail("jane.doe@mail.example"); //$NON-NLS-1$ 
				lblEmail.setIcon(UIConstants.ICON_MAIL32);

				{
					mMenuPanel = new JPanel();
					mMenuPanel.setOpaque(false);
					FlowLayout panelEndcallLayout = new FlowLayout();
					panelEndcallLayout.setAlignment(FlowLayout.LEFT);
					panelEndcallLayout.setVgap(0);
					panelEndcallLayout.setHgap(5);
					mMenuPanel.setLayout(panelEndcallLayout);
					panelHeader.add(mMenuPanel, new GridBagConstraints(2, 0, 1, 3, 0, 0, GridBagConstraints.NORTHEAST, GridBagConstraints.VERTICAL, new Insets(5, 5, 0, 0), 0, 0));

					{
						btnCall2 = new ImageLabel(UIConstants.ICON_VOICE_CALL_SMALL, I18NUtil.getString("abook_popup_btn_talk")); //$NON-NLS-1$
						mMenuPanel.add(btnCall2);
						// Width comes from calculatePreferWidth so the label text fits; code that
						// changes this button's text recomputes the width afterwards.
						btnCall2.setPreferredSize(new Dimension(btnCall2.calculatePreferWidth(), 32));
						btnCall2.setHorizontalAlignment(SwingConstants.CENTER);
						btnCall2.setBorder(UIConstants.BORDER_CONFIG_BUTTON);
						btnCall2.setCursor(UIConstants.CURSOR_HAND);
						btnCall2.setArc(12);
						
						btnCall2.setVisible(false);
						btnCall2.setEnabled(false);
						btnCall2.addMouseListener(new MouseAdapter() {
							public void mousePressed(MouseEvent evt) {
								// The isEnabled check keeps a press from dialing while the button
								// is disabled, even though the listener stays attached.
								if (btnCall2.isEnabled()) {
									Log.i(Chatroom.class.getSimpleName(), "room start dial:" + mRoomJid);
									ChatRoomManager.startDialOut(btnCall2, mRoomJid);
								}
							}
						});
					}
					
					{
						btnHangup2 = new ImageLabel(UIConstants.ICON_VOICE_END_SMALL, I18NUtil.getString("call_btn_hangup")); //$NON-NLS-1$
						mMenuPanel.add(btnHangup2);
						btnHangup2.setPreferredSize(new Dimension(btnHangup2.calculatePreferWidth(), 32));
						btnHangup2.setHorizontalAlignment(SwingConstants.CENTER);
						btnHangup2.setBorder(UIConstants.BORDER_CONFIG_BUTTON);
						btnHangup2.setCursor(UIConstants.CURSOR_HAND);
						btnHangup2.setArc(12);
						
						btnHangup2.setVisible(false);
						btnHangup2.setEnabled(false);
						btnHangup2.addMouseListener(new MouseAdapter() {
							public void mousePressed(MouseEvent evt) {
								if (btnHangup2.isEnabled()) {
									PhoneAgent.getInstance().hangupMeetme(mRoomJid);
								}
							}
						});
					}
					
					{
						btnMuteSelf2 = new ImageLabel(UIConstants.ICON_CHAT_MIC_SMALL, I18NUtil.getString("call_btn_click_mute")); //$NON-NLS-1$
						mMenuPanel.add(btnMuteSelf2);
						btnMuteSelf2.setPreferredSize(new Dimension(btnMuteSelf2.calculatePreferWidth(), 32));
						btnMuteSelf2.setHorizontalAlignment(SwingConstants.CENTER);
						btnMuteSelf2.setBorder(UIConstants.BORDER_CONFIG_BUTTON);
						btnMuteSelf2.setCursor(UIConstants.CURSOR_HAND);
						btnMuteSelf2.setArc(12);
						
						btnMuteSelf2.setVisible(false);
						btnMuteSelf2.setEnabled(false);
						btnMuteSelf2.addMouseListener(new MouseAdapter() {
							public void mousePressed(MouseEvent evt) {
								// No enabled check here; onClickMuteButton acts only when this
								// room has an active call line.
								onClickMuteButton();
							}
						});
					}
					
					btnConfig = new ImageLabel(UIConstants.ICON_MENU);
					mMenuPanel.add(btnConfig);
					btnConfig.setToolTipText(I18NUtil.getString("common_btn_config")); //$NON-NLS-1$
					btnConfig.setPreferredSize(new java.awt.Dimension(32, 32));
					btnConfig.setMinimumSize(new java.awt.Dimension(32, 32));
					btnConfig.setMaximumSize(new java.awt.Dimension(32, 32));
					btnConfig.setHorizontalAlignment(SwingConstants.CENTER);
					btnConfig.setBorder(UIConstants.BORDER_CONFIG_BUTTON);
					btnConfig.setCursor(UIConstants.CURSOR_HAND);
					btnConfig.setArc(12);

					popupMenuConfig = new JPopupMenu();
					// The config popup opens on mouse press, just below the button, and only while
					// the button is enabled.
					setComponentPopupMenu(btnConfig, popupMenuConfig);
				}

				panelHeader.add(super.getSearchControlPanel(), new GridBagConstraints(0, 3, 3, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

				{//Center Panel		
					{
						// Vertical split: the base class's message layer on top, and jPanel100
						// with the toolbar, input and send button at the bottom.
						jSplitPane1 = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
						add(jSplitPane1, new GridBagConstraints(0, 2, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
						
						jSplitPane1.setBorder(BorderFactory.createEmptyBorder());
						
						{
							jSplitPane1.add(super.getMessageLayerPanel(), JSplitPane.TOP);
						}

						{
							//----Message In/Out
							jPanel100 = new JPanel();
							BorderLayout jPanel100Layout = new BorderLayout();							
							jPanel100.setLayout(jPanel100Layout);
							jSplitPane1.add(jPanel100, JSplitPane.BOTTOM);

							{
								spMessageOut = new JPanel();
								spMessageOut.setLayout(new BorderLayout());
								jPanel100.add(spMessageOut, BorderLayout.CENTER);

								{
									jToolBar1 = new JPanel();
									jPanel100.add(jToolBar1, BorderLayout.NORTH);
									GridBagLayout jToolBar1Layout = new GridBagLayout();
									jToolBar1.setLayout(jToolBar1Layout);
									jToolBar1.setBorder(UIConstants.BORDER_MESSAGE_TOOLBAR);

									// x is advanced after each added component, so toolbar columns
									// follow the order of addition. Hidden components keep their
									// columns.
									int x=0;
									// Permissions are read once here and read again on
									// PERSONAL_INFO_CHANGED, which updates the same buttons and
									// separators.
									boolean hasFilePermission = PreferencesUtil.hasChatFileActionPermission(UCChatClient.context);
									boolean hasPhotoPermission = PreferencesUtil.hasChatPhotoActionPermission(UCChatClient.context);
									{//send file
										btnSendFile = new ImageLabel(UIConstants.ICON_FILE, I18NUtil.getString("chat_btn_send_file")); //$NON-NLS-1$
										jToolBar1.add(btnSendFile, new GridBagConstraints(x++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
										btnSendFile.setFont(UIConstants.FONT_14_PLAIN);
										btnSendFile.setBorder(BORDER_BTN_MESSAGE);
										btnSendFile.setNormalBorderColor(null);
										btnSendFile.setCursor(UIConstants.CURSOR_HAND);
										btnSendFile.addMouseListener(new MouseAdapter() {
											public void mousePressed(MouseEvent evt) {
												if (btnSendFile.isEnabled()) {
													btnSendFileMouseClicked(evt);
												}
											}
										});
										// The file button and its separator are shown or hidden
										// together, so no separator is left standing without its
										// button.
										btnSendFile.setVisible(hasFilePermission);

										jSeparator0 = new JSeparator();
										jToolBar1.add(jSeparator0, new GridBagConstraints(x++, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
										jSeparator0.setPreferredSize(new Dimension(2, 20));
										jSeparator0.setOrientation(SwingConstants.VERTICAL);
										jSeparator0.setVisible(hasFilePermission);
									}
									

									{//screen capture
										btnScreenCapture = new ImageLabel(UIConstants.ICON_SCREEN_CAPTURE, I18NUtil.getString("chat_btn_screen_capture")); //$NON-NLS-1$
										jToolBar1.add(btnScreenCapture, new GridBagConstraints(x++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
										btnScreenCapture.setFont(UIConstants.FONT_14_PLAIN);
										btnScreenCapture.setBorder(BORDER_BTN_MESSAGE);
										btnScreenCapture.setNormalBorderColor(null);
										btnScreenCapture.setCursor(UIConstants.CURSOR_HAND);
										btnScreenCapture.addMouseListener(new MouseAdapter() {
											public void mousePressed(MouseEvent evt) {
												if (btnScreenCapture.isEnabled()) {
													btnScreenCaptureMouseClicked(evt);
												}
											}
										});		
										btnScreenCapture.setVisible(hasPhotoPermission);

										jSeparator1 = new JSeparator();
										jToolBar1.add(jSeparator1, new GridBagConstraints(x++, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
										jSeparator1.setPreferredSize(new Dimension(2, 20));
										jSeparator1.setOrientation(SwingConstants.VERTICAL);
										jSeparator1.setVisible(hasPhotoPermission);
									}


									{//send sticker
										btnSendSticker = new ImageLabel(UIConstants.ICON_STICKER, I18NUtil.getString("chat_msg_type_sticker")); //$NON-NLS-1$
										jToolBar1.add(btnSendSticker, new GridBagConstraints(x++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
										btnSendSticker.setFont(UIConstants.FONT_14_PLAIN);
										btnSendSticker.setBorder(BORDER_BTN_MESSAGE);
										btnSendSticker.setNormalBorderColor(null);
										btnSendSticker.setCursor(UIConstants.CURSOR_HAND);
										btnSendSticker.addMouseListener(new MouseAdapter() {
											public void mousePressed(MouseEvent evt) {
												if (btnSendSticker.isEnabled()) {
													btnSendStickerMouseClicked(evt);
												}
											}
										});
									}

									{
										jSeparator2 = new JSeparator();
										jToolBar1.add(jSeparator2, new GridBagConstraints(x++, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
										jSeparator2.setPreferredSize(new Dimension(2, 20));
										jSeparator2.setOrientation(SwingConstants.VERTICAL);
									}

									{//send emoticon
										btnSendEmoticon = new ImageLabel(UIConstants.ICON_EMOTICON, I18NUtil.getString("chat_msg_type_emoticon")); //$NON-NLS-1$
										jToolBar1.add(btnSendEmoticon, new GridBagConstraints(x++, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
										btnSendEmoticon.setFont(UIConstants.FONT_14_PLAIN);
										btnSendEmoticon.setBorder(BORDER_BTN_MESSAGE);
										btnSendEmoticon.setNormalBorderColor(null);
										btnSendEmoticon.setCursor(UIConstants.CURSOR_HAND);
										btnSendEmoticon.addMouseListener(new MouseAdapter() {
											public void mousePressed(MouseEvent evt) {
												if (btnSendEmoticon.isEnabled()) {
													btnSendEmoticonMouseClicked(evt);
												}
											}
										});
									}

									{//padding
										lblPadding = new JLabel();
										// The padding label alone has weightx 1, so it takes all
										// spare width and pushes the call controls to the right
										// edge.
										jToolBar1.add(lblPadding, new GridBagConstraints(x++, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
									}

									{//talk
										btnCall = new ImageLabel(UIConstants.ICON_VOICE_CHAT, I18NUtil.getString("abook_popup_btn_talk")); //$NON-NLS-1$
										jToolBar1.add(btnCall, new GridBagConstraints(x++, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
										btnCall.setFont(UIConstants.FONT_14_PLAIN);
										btnCall.setBorder(BORDER_BTN_MESSAGE);
										btnCall.setNormalBorderColor(null);
										btnCall.setCursor(UIConstants.CURSOR_HAND);
										btnCall.addMouseListener(new MouseAdapter() {
											public void mousePressed(MouseEvent evt) {
												if (btnCall.isEnabled()) {
													Log.i(Chatroom.class.getSimpleName(), "room start dial:" + mRoomJid);
													ChatRoomManager.startDialOut(btnCall, mRoomJid);
												}
											}
										});
									}

									{//Single Call: End, Mute, Show call page
										jPanelCall1 = new JPanel();
										FlowLayout panelEndcallLayout = new FlowLayout();
										panelEndcallLayout.setAlignment(FlowLayout.LEFT);
										panelEndcallLayout.setVgap(0);
										jPanelCall1.setLayout(panelEndcallLayout);
										jToolBar1.add(jPanelCall1, new GridBagConstraints(x++, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

										{
											btnHangup = new ImageLabel(UIConstants.ICON_VOICE_END);
											jPanelCall1.add(btnHangup);
											btnHangup.setToolTipText(I18NUtil.getString("call_btn_hangup")); //$NON-NLS-1$
											btnHangup.setFont(UIConstants.FONT_14_PLAIN);
											btnHangup.setBorder(BORDER_BTN_MESSAGE);
											btnHangup.setNormalBorderColor(null);
											btnHangup.setCursor(UIConstants.CURSOR_HAND);
											btnHangup.addMouseListener(new MouseAdapter() {
												public void mousePressed(MouseEvent evt) {
													if (btnHangup.isEnabled()) {
														PhoneAgent.getInstance().hangupMeetme(mRoomJid);
													}
												}
											});
										}


										{
											jSeparator3 = new JSeparator();
											jPanelCall1.add(jSeparator3);
											jSeparator3.setPreferredSize(new Dimension(2, 20));
											jSeparator3.setOrientation(SwingConstants.VERTICAL);
										}


										{
											btnMuteSelf = new ImageLabel(UIConstants.ICON_CHAT_MIC);
											jPanelCall1.add(btnMuteSelf);
											btnMuteSelf.setToolTipText(I18NUtil.getString("call_btn_click_mute")); //$NON-NLS-1$
											btnMuteSelf.setFont(UIConstants.FONT_14_PLAIN);
											btnMuteSelf.setBorder(BORDER_BTN_MESSAGE);
											btnMuteSelf.setNormalBorderColor(null);
											btnMuteSelf.setCursor(UIConstants.CURSOR_HAND);
											btnMuteSelf.addMouseListener(new MouseAdapter() {
												public void mousePressed(MouseEvent evt) {
													onClickMuteButton();
												}
											});
										}


										{
											jSeparator4 = new JSeparator();
											jPanelCall1.add(jSeparator4);
											jSeparator4.setPreferredSize(new Dimension(2, 20));
											jSeparator4.setOrientation(SwingConstants.VERTICAL);
										}


										{
											btnShowCallPage = new ImageLabel(UIConstants.ICON_SHOW_CALL_PAGE);
											jPanelCall1.add(btnShowCallPage);
											btnShowCallPage.setToolTipText(I18NUtil.getString("chatroom_btn_switch_to_call_view")); //$NON-NLS-1$
											btnShowCallPage.setFont(UIConstants.FONT_14_PLAIN);
											btnShowCallPage.setBorder(BORDER_BTN_MESSAGE);
											btnShowCallPage.setNormalBorderColor(null);
											btnShowCallPage.setCursor(UIConstants.CURSOR_HAND);
											btnShowCallPage.addMouseListener(new MouseAdapter() {
												public void mousePressed(MouseEvent evt) {
													if (btnShowCallPage.isEnabled()) {
														// Switches the main view container to the phone
														// panel for this room.
														UCChatClient.getInstance().getMainPanel().getViewContainer().showPhonePanel(mRoomJid);
													}
												}
											});
										}
									}
								}

					
								{
									spMessage = new UCScrollPane();
									spMessageOut.add(spMessage, BorderLayout.CENTER);
									spMessage.setPreferredSize(new Dimension(300, 130));
									// The callback path sends the text it receives. Blank text is
									// ignored. A successful send clears the input, drops the quote
									// that was sent and deletes the stored draft, and a failed
									// send keeps all three; focus returns to the input either way.
									txtMessage = new MessageInput(new MessageInput.MessageInputCallback() {
										
										public void onSendMessage(String text) {
											if (TextUtils.isNotBlank(text)) {
												List<ChatReceiver> chatReceiverList = new ArrayList<ChatReceiver>();
												chatReceiverList.add(new ChatReceiver(mRoomJid));
												if (ChatActionUtil.sendMessage(mQuotePackageId, chatReceiverList, text)) {
													txtMessage.setText(StringUtils.EMPTY);
													onReferenceRemoved(mQuotePackageId);
													UserDatabase database = UserDatabase.getDB(UCChatClient.context);
													database.deletePendingMessage(mRoomJid);
												}
												txtMessage.requestFocus();
											}
										}
										
										@Override
										public List<LiteContact> pickContact() {
											// No contact picker is offered for a single-contact
											// room.
											return null;
										}

										public void focusLost() {
											// Losing focus stores the draft, so leaving the room
											// keeps the unsent text.
											saveDraft();
										}
									}, fileSelectionCallback, this);
								
									UserDatabase database = UserDatabase.getDB(UCChatClient.context);
									// The room's saved draft is put back into the input when the
									// panel is built.
									String pendingMsg = database.getPendingMessage(getChatroomID());
									
									txtMessage.setPendingText(pendingMsg);
									spMessage.setViewportView(txtMessage);
								}
							}

							sendBtnPanel = new JPanel();
							sendBtnPanel.setBorder(BorderFactory.createEmptyBorder(15, 10, 15, 15));
							sendBtnPanel.setLayout(new BorderLayout());
							sendBtnPanel.setBackground(Color.WHITE);
							spMessageOut.add(sendBtnPanel, BorderLayout.EAST);
							{
								//----Send Button
								sendButton = new JButton();
								sendBtnPanel.add(sendButton, BorderLayout.SOUTH);
								sendButton.setText(I18NUtil.getString("chat_btn_send") + " (S)"); 
								sendButton.addActionListener(new ActionListener(){
									public void actionPerformed(ActionEvent evt) {
										
										// The button path reads the text from the input with
										// emoticon keys included, then follows the same send,
										// clear and draft steps as onSendMessage; a change to one
										// path should be matched in the other.
										String docText = txtMessage.getMessageTextWithIconKey();

										if (TextUtils.isNotBlank(docText)) {

											List<ChatReceiver> chatReceiverList = new ArrayList<ChatReceiver>();
											chatReceiverList.add(new ChatReceiver(mRoomJid));
											if (ChatActionUtil.sendMessage(mQuotePackageId, chatReceiverList, docText)) {
												txtMessage.setText(StringUtils.EMPTY);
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

					}
				}
			}


			// Header resizes recompute the divider with the same formula setChatMode uses, so the
			// input area keeps its stored height when the window changes size.
			panelHeader.addComponentListener(new ComponentAdapter() {
				@Override
				public void componentResized(ComponentEvent e) {

					if ( panelHeader.getHeight() >= 0 ) {
						int panelHeight = PreferencesUtil.getChatInputAreaHeight(UCChatClient.context);
						int loc = mPanrent.getHeight()-panelHeader.getHeight()-panelHeight;
						if (loc > 200 && panelHeight > 200) {
							jSplitPane1.setDividerLocation(loc);
						}
						else {
							jSplitPane1.setDividerLocation(0.7);
						}
					}
				}
			});
			
			// Each input-area resize stores its height as the preference used by the divider
			// formula, so a dragged divider survives later resizes. The null check is needed
			// because onClose sets mMessageArea to null.
			jPanel100.addComponentListener(new ComponentAdapter() {
				@Override
				public void componentResized(ComponentEvent e) {
					Dimension d = jPanel100.getSize();
					if ( d.getHeight() >= 0 ) {
						PreferencesUtil.setChatInputAreaHeight(UCChatClient.context, (int)d.getHeight());
					}
					
					if (mMessageArea!=null) {
						mMessageArea.refreshScrollBar();
					}
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * isInCall gives the line index of this room's call, or -1 if there is none. When toggleMute
	 * returns true, the icon update is left to the PHONE_MUTE_CHANGED event, with showMuteMsg set
	 * so a toast appears. When it returns false, the current mute state is read and the toolbar
	 * button and toast are updated here. Any Throwable is logged.
	 */
	public void onClickMuteButton() {
		try {
			Log.i(Chatroom.class.getSimpleName(), "PhoneActivity onClickMuteButton"); //$NON-NLS-1$
			int lineIndex = PhoneAgent.getInstance().isInCall(mRoomJid);
			if (lineIndex!=-1) {
				boolean ret = PhoneAgent.getInstance().toggleMute(lineIndex);
				if (ret) {
					showMuteMsg = true;
				}
				else {
					CallLine callLine = PhoneAgent.getInstance().getCallLine(lineIndex);
					boolean isMuted = callLine.isMute();
					if (isMuted) {
						ToastUtil.show(UCChatClient.context, I18NUtil.getString("call_notice_call_muted"), 10); //$NON-NLS-1$
						btnMuteSelf.setIcon(UIConstants.ICON_CHAT_MUTE);
						btnMuteSelf.setToolTipText(I18NUtil.getString("call_btn_click_unmute")); //$NON-NLS-1$
					} else {
						ToastUtil.show(UCChatClient.context, I18NUtil.getString("call_notice_call_unmuted"), 10); //$NON-NLS-1$
						btnMuteSelf.setIcon(UIConstants.ICON_CHAT_MIC);
						btnMuteSelf.setToolTipText(I18NUtil.getString("call_btn_click_mute")); //$NON-NLS-1$
					}
				}
			}
		} catch (Throwable t) {
			Log.e(Chatroom.class.getSimpleName(), "ERROR:" + t.getLocalizedMessage(), t);
		}
	}
	
	/**
	 * Blank ids are ignored. Any existing quote is removed first, so at most one preview is shown.
	 * Clicking either the preview or its close callback's click path scrolls the history to the
	 * quoted packet.
	 */
	@Override
	public void onReferenceSelected(String packetId) {
		if (StringUtils.isBlank(packetId)) {
			return;
		}
		
		onReferenceRemoved(null);
		
		this.mQuotePackageId = packetId;
		
		referenceMsgOut = new ReferenceOut(new ReferenceOut.ReferenceClose(){

			public void onReferenceCancel() {
				onReferenceRemoved(null);
			}

			public void onMouseClicked() {
				mMessageArea.scrollToPacketId(mQuotePackageId);
			}
		});
		
		referenceMsgOut.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent evt) {
				mMessageArea.scrollToPacketId(mQuotePackageId);
			}
		});
		referenceMsgOut.setCursor(new Cursor(Cursor.HAND_CURSOR));
		// The quoted message is looked up by packet id from the message database and passed to the
		// preview.
		Message quoteMsg = UCDBMessage.findMsgByPacketId(UCChatClient.context, this.mQuotePackageId);

		referenceMsgOut.setMsg(quoteMsg, false);
		
		spMessageOut.add(referenceMsgOut, BorderLayout.NORTH);
		
		// validate lays out jPanel100 again so the new NORTH component appears right away.
		jPanel100.validate();
	}
	
	/**
	 * A blank id removes any quote. A non-blank id removes only the matching quote, compared
	 * without regard to case. Example: with "p1" quoted, a call with "p2" returns unchanged, while
	 * "P1" removes the preview and clears mQuotePackageId.
	 */
	@Override
	public void onReferenceRemoved(String packetId) {
		if (StringUtils.isNotBlank(packetId)) {
			if (StringUtils.isBlank(this.mQuotePackageId) ||
				!this.mQuotePackageId.equalsIgnoreCase(packetId)) {
				return;
			}
		}
		
		if (this.referenceMsgOut != null) {
			spMessageOut.remove(referenceMsgOut);
			referenceMsgOut = null;
			this.mQuotePackageId = null;
			jPanel100.validate();
		}	
	}

	/**
	 * Menu order is invite, separator, favorite, notification. The favorite and notification
	 * actions belong to the base class and are refreshed through updateFavoriteAction and
	 * updateNotificationAction.
	 */
	private void initConfigPopup() {
		popupMenuConfig.add(inviteMemberAction);
		popupMenuConfig.addSeparator();
		popupMenuConfig.add(favoriteAction);
		popupMenuConfig.add(notificationAction);
	}

	/**
	 * Menu items built from an Action register a property-change listener on it, so the listeners
	 * are cleared as well to keep the actions from holding the removed items.
	 */
	private void cleanConfigPopup() {
		popupMenuConfig.removeAll();
		ListenerCleaner.cleanPropertyChangeListener(inviteMemberAction);
		ListenerCleaner.cleanPropertyChangeListener(favoriteAction);	
		ListenerCleaner.cleanPropertyChangeListener(notificationAction);	
	}

	/**
	 * Mode, title and favorite updates are posted to the event thread with invokeLater. The mute,
	 * phone-status and permission branches update widgets directly on whatever thread delivers the
	 * broadcast. Any Throwable inside onReceive is logged and swallowed.
	 */
	private void initReceiver(){
		receiver = new BroadcastReceiver(){
			
			@Override
			public void onReceive(Context context ,  Intent intent) {
				try {
					String action = intent.getAction();
					if ("ezuc.intent.action.event.GROUP_LIST_CHANGED".equals(action)) {
						group_listChanged();
					} else if ("ezuc.intent.action.event.CONTACT_PHOTO_CHANGED".equals(action)) {
						String jid = intent.getStringExtra("jid"); //$NON-NLS-1$
						String myJid = PreferencesUtil.getUserJid(context);
						// Refreshes when the changed photo belongs to either the room contact or
						// the signed-in user.
						if (jid.equals(mRoomJid) || jid.equals(myJid)) {
							web_participantPhotoChanged();
						}
					} else if ("ezuc.intent.action.event.EXTERNAL_PHOTO_CHANGED".equals(action)) {
						long contactId = intent.getLongExtra("id", -1); //$NON-NLS-1$
						// External-contact rooms have a JID of the id followed by
						// "@externalcontact", so id 42 matches "42@externalcontact". A missing id
						// defaults to -1.
						if ((contactId+"@externalcontact").equals(mRoomJid)) {
							web_externalPhotoChanged();
						}
					} else if ("ezuc.intent.action.event.MESSAGE_CHANNEL_PHOTO_CHANGED".equals(action)) {
						long channelId = intent.getLongExtra("id", -1); //$NON-NLS-1$
						// The event carries a channel id, so the channel is loaded and its JID
						// compared with this room.
						MessageChannel channel = UCDBMessageChannel.getMessageChannelById(UCChatClient.context, channelId);
						if (channel!=null && channel.getJid().equals(mRoomJid)) {
							web_channelPhotoChanged();
						}
					} else if ("ezuc.intent.action.event.CONTACT_LIST_CHANGED".equals(action)) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								updateChatMode();
								updateChatRoomStatus("CONTACT_LIST_CHANGED ..."); //$NON-NLS-1$
							}
						});
					} else if ("ezuc.intent.action.event.MESSAGE_CHANNEL_LIST_CHANGED".equals(action)) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								updateChatMode();
								updateChatRoomStatus("MESSAGE_CHANNEL_LIST_CHANGED ..."); //$NON-NLS-1$
							}
						});
					} else if ("ezuc.intent.action.event.PHONE_MUTE_CHANGED".equals(action)) {
						// Events with no extras are ignored. Only an event for this room's active
						// line updates the buttons; an event for another line returns before
						// showMuteMsg is cleared. With no active call nothing is updated, and the
						// flag is still cleared.
						Bundle bundle = intent.getExtras();
						if (bundle==null) {
							return;
						}
						int line = bundle.getInt("line"); //$NON-NLS-1$
						int lineIndex = PhoneAgent.getInstance().isInCall(mRoomJid);
						if (lineIndex!=-1) {
							if (lineIndex!=line) {
								return;
							}
							CallLine callLine = PhoneAgent.getInstance().getCallLine(lineIndex);
							boolean isMuted = callLine.isMute();
							if (isMuted) {
								if (showMuteMsg) {
									ToastUtil.show(UCChatClient.context, I18NUtil.getString("call_notice_call_muted"), 10); //$NON-NLS-1$
								}
								btnMuteSelf.setIcon(UIConstants.ICON_CHAT_MUTE);
								btnMuteSelf.setToolTipText(I18NUtil.getString("call_btn_click_unmute")); //$NON-NLS-1$
								// The header mute button shows text, so its width is recomputed
								// after each text change.
								btnMuteSelf2.setIcon(UIConstants.ICON_CHAT_MUTE_SMALL);
								btnMuteSelf2.setText(I18NUtil.getString("call_btn_click_unmute")); //$NON-NLS-1$
								btnMuteSelf2.setPreferredSize(new Dimension(btnMuteSelf2.calculatePreferWidth(), 32));
							} else {
								if (showMuteMsg) {
									ToastUtil.show(UCChatClient.context, I18NUtil.getString("call_notice_call_unmuted"), 10); //$NON-NLS-1$
								}
								btnMuteSelf.setIcon(UIConstants.ICON_CHAT_MIC);
								btnMuteSelf.setToolTipText(I18NUtil.getString("call_btn_click_mute")); //$NON-NLS-1$
								btnMuteSelf2.setIcon(UIConstants.ICON_CHAT_MIC_SMALL);
								btnMuteSelf2.setText(I18NUtil.getString("call_btn_click_mute")); //$NON-NLS-1$
								btnMuteSelf2.setPreferredSize(new Dimension(btnMuteSelf2.calculatePreferWidth(), 32));
							}
						}
						showMuteMsg = false;
					} else if ("ezuc.intent.action.event.PHONE_TWO_STEP_TRANSFER".equals(action)) {
						onPhoneStatusChanged();
					} else if ("ezuc.intent.action.event.PHONE_CALL_BRIDGED".equals(action)) {
						onPhoneStatusChanged();
					} else if ("ezuc.intent.action.event.PERSONAL_INFO_CHANGED".equals(action)) {
						// Permission changes can change the mode and the file and screen-capture
						// buttons, so both are refreshed.
						updateChatMode();
						boolean hasFilePermission = PreferencesUtil.hasChatFileActionPermission(UCChatClient.context);
						boolean hasPhotoPermission = PreferencesUtil.hasChatPhotoActionPermission(UCChatClient.context);
						btnSendFile.setVisible(hasFilePermission);
						jSeparator0.setVisible(hasFilePermission);
						btnScreenCapture.setVisible(hasPhotoPermission);
						jSeparator1.setVisible(hasPhotoPermission);
					}
				} catch  (Throwable t) {
					Log.e(Chatroom.class.getSimpleName(), "ERROR:" + t.getMessage(), t);
				}
			}
		};
		
		filter = new IntentFilter();        
		filter.addAction("ezuc.intent.action.event.GROUP_LIST_CHANGED");        
		filter.addAction("ezuc.intent.action.event.CONTACT_PHOTO_CHANGED");
		filter.addAction("ezuc.intent.action.event.EXTERNAL_PHOTO_CHANGED");        
		filter.addAction("ezuc.intent.action.event.MESSAGE_CHANNEL_PHOTO_CHANGED");        
		filter.addAction("ezuc.intent.action.event.CONTACT_LIST_CHANGED");
		filter.addAction("ezuc.intent.action.event.MESSAGE_CHANNEL_LIST_CHANGED");
		filter.addAction("ezuc.intent.action.event.PHONE_MUTE_CHANGED");
		filter.addAction("ezuc.intent.action.event.PHONE_CALL_BRIDGED");
		filter.addAction("ezuc.intent.action.event.PHONE_TWO_STEP_TRANSFER");
		filter.addAction("ezuc.intent.action.event.PERSONAL_INFO_CHANGED");
		
		// Registered on the shared client context; onClose unregisters it.
		UCChatClient.context.registerReceiver(receiver, filter);
	}

	/**
	 * showText chooses between a visible menu label and a tooltip only. actionPerformed collects
	 * every employee contact except the user and the room contact, asks the user to pick
	 * participants, and creates a new group room that puts the room contact first.
	 */
	class InviteMemberAction extends AbstractAction {

		public InviteMemberAction(boolean showText) {
			if (showText) {
				putValue(Action.NAME, I18NUtil.getString("chatroom_label_invite_participants")); //$NON-NLS-1$
			} else {
				putValue(Action.SHORT_DESCRIPTION, I18NUtil.getString("chatroom_label_invite_participants")); //$NON-NLS-1$
			}
		}

		public void actionPerformed(ActionEvent e) {
			Set<String> exculsiveJIDs = new HashSet<String>();
			exculsiveJIDs.add(PreferencesUtil.getUserJid(UCChatClient.context));
			exculsiveJIDs.add(mRoomJid);
			List<AddressBookGroup<LiteContact>> itemList = UCDBContact.getContactsOrderByName(UCChatClient.context, null, 0, exculsiveJIDs);
			List<LiteContact> candidateContacts = new ArrayList<LiteContact>();
			for (AddressBookGroup<LiteContact> groupResult : itemList) {
				for (LiteContact c : groupResult.getDataList()) {
					if (JidUtil.isEmployeeJid(c.getJid())) {
						candidateContacts.add(c);
					}
				}
			}
			MainPanel mainPanel = UCChatClient.getInstance().getMainPanel();
			SelectContactResult result = mainPanel.showSelectContactDialog(I18NUtil.getString("chatroom_select_members_to_invite"), candidateContacts); //$NON-NLS-1$
			// A null result means the dialog was dismissed, and nothing is created.
			if (result!=null) {
				List<LiteContact> participants = result.getParticipants();
				List<String> participantJIDs = new ArrayList<String>();
				// The room contact goes first in the list, followed by each selected participant
				// in the dialog's order.
				participantJIDs.add(0, mRoomJid);
				for (LiteContact participant : participants) {
					participantJIDs.add(participant.getJid());
				}
				WebAgent.getInstance().createChatRoom("-subject-", participantJIDs); //$NON-NLS-1$
			}
		}
	};

	private void btnSendFileMouseClicked(MouseEvent evt) {
		// Files and screen captures are both delivered through the base class's
		// fileSelectionCallback.
		FileUtil.sendFile(fileSelectionCallback);
	}
	
	private void btnScreenCaptureMouseClicked(MouseEvent evt) {
		CaptureUtil.captureImage(this, fileSelectionCallback);
	}

	/**
	 * The sticker popup is a shared instance, so its listener is replaced each time it opens to
	 * send to this room. The sticker key is sent as the message text with the current quote, and
	 * the quote is removed whatever the send returns.
	 */
	private void btnSendStickerMouseClicked(MouseEvent evt) {
		final StickerPopupMenu menu = StickerPopupMenu.getInstance();
		MediaContentInputListener listener = new MediaContentInputListener() {

			@Override
			public void onStickerClick(String stickerKey) {
				List<ChatReceiver> chatReceiverList = new ArrayList<ChatReceiver>();
				chatReceiverList.add(new ChatReceiver(mRoomJid));
				ChatActionUtil.sendMessage(mQuotePackageId, chatReceiverList, stickerKey);
				onReferenceRemoved(mQuotePackageId);
				menu.setVisible(false);
				txtMessage.requestFocus();
			}

			@Override
			public void onEmoticonClick(String emoticonKey, String iconPath) {
			}

			@Override
			public void onIdiomClick(String text) {
			}

			@Override
			public void onSymbolClick(String text) {
			}
			
		};
		
		menu.setMediaContentInputListener(listener);
		// A negative y places the popup above the button; for example, a preferred height of 300
		// puts its top 300 pixels above the button's top.
		menu.show(btnSendSticker, 0, -menu.getPreferredSize().height);
	}
	
	private void btnSendEmoticonMouseClicked(MouseEvent evt) {
		final EmoticonPopupMenu menu = EmoticonPopupMenu.getInstance();
		MediaContentInputListener listener = new MediaContentInputListener() {

			@Override
			public void onStickerClick(String stickerKey) {
			}

			@Override
			public void onEmoticonClick(String emoticonKey, String iconPath) {
				// The emoticon is inserted as a 16x16 icon whose description holds the emoticon
				// key, and the key is what getMessageTextWithIconKey reads back.
				ImageIcon eIcon = GraphicUtil.getScaledIcon(iconPath, 16, 16);
				eIcon.setDescription(emoticonKey);
				txtMessage.insertIcon(eIcon);
				menu.setVisible(false);
				txtMessage.requestFocus();
			}

			@Override
			public void onIdiomClick(String idiom) {
				try {
					// Idioms replace any selection and go in as plain text at the caret; a
					// BadLocationException is printed and the popup still closes.
					txtMessage.replaceSelection("");
					txtMessage.getDocument().insertString(txtMessage.getCaretPosition(), idiom, null);
				} catch (BadLocationException e) {
					e.printStackTrace();
				}
				menu.setVisible(false);
				txtMessage.requestFocus();
			}

			@Override
			public void onSymbolClick(String symbol) {
				try {
					// Symbols follow the same replace-and-insert steps as idioms.
					txtMessage.replaceSelection("");
					txtMessage.getDocument().insertString(txtMessage.getCaretPosition(), symbol, null);
				} catch (BadLocationException e) {
					e.printStackTrace();
				}
				menu.setVisible(false);
				txtMessage.requestFocus();
			}
			
		};
		
		menu.setMediaContentInputListener(listener);
		menu.show(btnSendEmoticon, 0, -menu.getPreferredSize().height);
	}

	/**
	 * A shared helper that opens a popup menu beneath a component on mouse press, and only while
	 * the component is enabled.
	 */
	private void setComponentPopupMenu(final Component parent, final JPopupMenu menu) {
		parent.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if (parent.isEnabled()) menu.show(parent, 0, parent.getHeight());
			}
		});
	}

	/**
	 * The draft is saved first, while the input still holds its text. The receiver is unregistered
	 * so no later event reaches the closed panel. mMessageArea is nulled, which the resize and
	 * photo handlers check for, and the shared sticker popup drops its listener so it no longer
	 * points at this room.
	 */
	@Override
	public void onClose() {
		saveDraft();
		if (mMessageArea!=null) {
			mMessageArea.onClose();
		}
		
		if (receiver != null) {
			UCChatClient.context.unregisterReceiver(receiver);
		}

		ListenerCleaner.cleanMouseListner(btnSendFile);
		ListenerCleaner.cleanMouseListner(btnScreenCapture);
		ListenerCleaner.cleanMouseListner(btnSendSticker);
		ListenerCleaner.cleanMouseListner(btnSendEmoticon);
		ListenerCleaner.cleanMouseListner(btnCall);
		ListenerCleaner.cleanMouseListner(btnHangup);
		ListenerCleaner.cleanMouseListner(btnMuteSelf);
		ListenerCleaner.cleanMouseListner(btnShowCallPage);

		ListenerCleaner.cleanMouseListner(btnCall2);
		ListenerCleaner.cleanMouseListner(btnHangup2);
		ListenerCleaner.cleanMouseListner(btnMuteSelf2);
		ListenerCleaner.cleanMouseListner(btnConfig);
		ListenerCleaner.cleanActionListner(sendButton);

		ListenerCleaner.cleanComponentListner(panelHeader);
		ListenerCleaner.cleanComponentListner(jPanel100);
		
		cleanConfigPopup();
		txtMessage.onClose();

		jSplitPane1.removeAll();

		mMessageArea = null;
		StickerPopupMenu menu = StickerPopupMenu.getInstance();
		menu.setMediaContentInputListener(null);
	}
	
	/**
	 * Nothing is saved while the input is disabled, so a mode without input never overwrites a
	 * stored draft. Non-blank text is stored. Blank text deletes a draft only when one exists, and
	 * each change sends a contact-history event.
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

	/**
	 * When the phone is not registered, every call control is hidden, with a not-connected
	 * tooltip, whatever the mode. Otherwise NORMAL uses the toolbar controls and ONLY_PHONE the
	 * header ones; any other mode, including null, hides both sets.
	 */
	@Override
	public void onPhoneStatusChanged() {
		if (PhoneAgent.isRegistered != PhoneAgent.STAT_REGISTERED) {
			btnCall.setEnabled(false);
			btnCall.setVisible(false);
			btnCall.setToolTipText(I18NUtil.getString("phone_notice_not_connected")); //$NON-NLS-1$
			
			jPanelCall1.setVisible(false);
			btnCall2.setEnabled(false);
			btnCall2.setVisible(false);
			btnCall2.setToolTipText(I18NUtil.getString("phone_notice_not_connected")); //$NON-NLS-1$
			btnHangup2.setEnabled(false);
			btnHangup2.setVisible(false);
			btnMuteSelf2.setEnabled(false);
			btnMuteSelf2.setVisible(false);
			return;
		}
		
		btnCall.setToolTipText(null);
		btnCall2.setToolTipText(null);

		if (chatMode == ChatMode.NORMAL) {
			btnCall2.setEnabled(false);
			btnCall2.setVisible(false);
			btnHangup2.setEnabled(false);
			btnHangup2.setVisible(false);
			btnMuteSelf2.setEnabled(false);
			btnMuteSelf2.setVisible(false);
			handleNormalPhone();
		} else if (chatMode == ChatMode.ONLY_PHONE) {
			btnCall.setEnabled(false);
			btnCall.setVisible(false);
			jPanelCall1.setVisible(false);
			handleOnlyPhone();
		} else {
			btnCall2.setEnabled(false);
			btnCall2.setVisible(false);
			btnHangup2.setEnabled(false);
			btnHangup2.setVisible(false);
			btnMuteSelf2.setEnabled(false);
			btnMuteSelf2.setVisible(false);
			btnCall.setEnabled(false);
			btnCall.setVisible(false);
			jPanelCall1.setVisible(false);
		}
	}

	private void handleNormalPhone() {
		// During an active call the mute icon follows the line's state and the hang-up group
		// replaces btnCall. Without a call, the button is driven by line availability, and the
		// panel is revalidated so it reflows after visibility changes.
		int lineIndex = PhoneAgent.getInstance().isInCall(mRoomJid);
		if (lineIndex!=-1) {
			CallLine callLine = PhoneAgent.getInstance().getCallLine(lineIndex);
			boolean isMuted = callLine.isMute();
			if (isMuted) {
				btnMuteSelf.setIcon(UIConstants.ICON_CHAT_MUTE);
				btnMuteSelf.setToolTipText(I18NUtil.getString("call_btn_click_unmute")); //$NON-NLS-1$
			} else {
				btnMuteSelf.setIcon(UIConstants.ICON_CHAT_MIC);
				btnMuteSelf.setToolTipText(I18NUtil.getString("call_btn_click_mute")); //$NON-NLS-1$
			}

			btnCall.setEnabled(false);
			btnCall.setVisible(false);
			jPanelCall1.setVisible(true);
		}
		else {
			PhoneAgent.LineAvailableType isAvailableToCall = PhoneAgent.getInstance().isAvailableToCall();
			handleCallBtnText((isAvailableToCall != PhoneAgent.LineAvailableType.NONE), isAvailableToCall);
			revalidate();
			repaint();
		}
	}
	
	/**
	 * NONE hides btnCall and sets the default label. LINE_ONE and LINE_TWO get line-specific
	 * labels, and any other available type keeps the default label. jPanelCall1 is hidden in both
	 * branches, since this is used only when there is no call.
	 */
	private void handleCallBtnText(boolean btnEnable, PhoneAgent.LineAvailableType ableToCall) {
		if (btnEnable)	{
			btnCall.setEnabled(true);
			btnCall.setVisible(true);
			jPanelCall1.setVisible(false);
		} else {
			btnCall.setEnabled(false);
			btnCall.setVisible(false);
			jPanelCall1.setVisible(false);
		}

		if (!btnEnable) {
			btnCall.setText(I18NUtil.getString("abook_popup_btn_talk")); //$NON-NLS-1$
		} else if (ableToCall==PhoneAgent.LineAvailableType.LINE_ONE) {
			btnCall.setText(I18NUtil.getString("call_btn_callout_line1_full")); //$NON-NLS-1$
		} else if (ableToCall==PhoneAgent.LineAvailableType.LINE_TWO) {
			btnCall.setText(I18NUtil.getString("call_btn_callout_line2_full")); //$NON-NLS-1$
		} else {
			btnCall.setText(I18NUtil.getString("abook_popup_btn_talk")); //$NON-NLS-1$
		}
	}
	
	private void handleOnlyPhone() {
		// During an active call, the header's hang-up and mute buttons replace btnCall2, and the
		// mute button's text and width follow the line's mute state. Without a call, the buttons
		// follow line availability.
		int lineIndex = PhoneAgent.getInstance().isInCall(mRoomJid);
		if (lineIndex!=-1) {
			CallLine callLine = PhoneAgent.getInstance().getCallLine(lineIndex);
			boolean isMuted = callLine.isMute();
			if (isMuted) {
				btnMuteSelf2.setIcon(UIConstants.ICON_CHAT_MUTE_SMALL);
				btnMuteSelf2.setText(I18NUtil.getString("call_btn_click_unmute")); //$NON-NLS-1$
			} else {
				btnMuteSelf2.setIcon(UIConstants.ICON_CHAT_MIC_SMALL);
				btnMuteSelf2.setText(I18NUtil.getString("call_btn_click_mute")); //$NON-NLS-1$
			}
			btnMuteSelf2.setPreferredSize(new Dimension(btnMuteSelf2.calculatePreferWidth(), 32));
			
			btnCall2.setVisible(false);
			btnHangup2.setEnabled(true);
			btnHangup2.setVisible(true);
			btnMuteSelf2.setEnabled(true);
			btnMuteSelf2.setVisible(true);
		} else {
			PhoneAgent.LineAvailableType isAvailableToCall = PhoneAgent.getInstance().isAvailableToCall();
			handleCallBtn2Text((isAvailableToCall != PhoneAgent.LineAvailableType.NONE), isAvailableToCall);
			revalidate();
			repaint();
		}
	}
	
	/**
	 * Mirrors handleCallBtnText for the header buttons, and also recomputes btnCall2's width
	 * because its visible label changes with the chosen text.
	 */
	private void handleCallBtn2Text(boolean btnEnable, PhoneAgent.LineAvailableType ableToCall) {
		if (btnEnable)	{
			btnCall2.setEnabled(true);
			btnCall2.setVisible(true);
			btnHangup2.setEnabled(false);
			btnHangup2.setVisible(false);
			btnMuteSelf2.setEnabled(false);
			btnMuteSelf2.setVisible(false);
		} else {
			btnCall2.setEnabled(false);
			btnCall2.setVisible(false);
			btnHangup2.setEnabled(false);
			btnHangup2.setVisible(false);
			btnMuteSelf2.setEnabled(false);
			btnMuteSelf2.setVisible(false);
		}

		if (!btnEnable) {
			btnCall2.setText(I18NUtil.getString("abook_popup_btn_talk")); //$NON-NLS-1$
		} else if (ableToCall==PhoneAgent.LineAvailableType.LINE_ONE) {
			btnCall2.setText(I18NUtil.getString("call_btn_callout_line1_full")); //$NON-NLS-1$
		} else if (ableToCall==PhoneAgent.LineAvailableType.LINE_TWO) {
			btnCall2.setText(I18NUtil.getString("call_btn_callout_line2_full")); //$NON-NLS-1$
		} else {
			btnCall2.setText(I18NUtil.getString("abook_popup_btn_talk")); //$NON-NLS-1$
		}
		btnCall2.setPreferredSize(new Dimension(btnCall2.calculatePreferWidth(), 32));
	}
	
	/**
	 * Group list changes can change whether this room is a favorite, so the favorite action is
	 * refreshed on the event thread.
	 */
	private void group_listChanged() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				updateFavoriteAction(ChatRoomManager.isInMyFavorite(mRoomJid));
			}
		});
	}

	/**
	 * The image is loaded on the calling thread and applied on the event thread. A null image
	 * falls back to the generic person icon, and the message area is reloaded so its photos change
	 * as well.
	 */
	private void web_participantPhotoChanged() {
		LiteContact contact = ContactManager.getContact(UCChatClient.context, mRoomJid);
		Image image = ContactManager.getContactImage(contact, 64, false, true);
		final Image participantPhotoImage = image;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (participantPhotoImage==null) {
					lblPhoto.setImage(UIConstants.ICON_PERSON64.getImage());
				} else {
					lblPhoto.setImage(participantPhotoImage);
				}
			}
		});
		if (mMessageArea!=null) {
			mMessageArea.reloadPage();
		}
	}

	/**
	 * Same steps as web_participantPhotoChanged, but loading the image from the external contact
	 * record.
	 */
	private void web_externalPhotoChanged() {
		LiteMyContact contact = ContactManager.getExternalContact(UCChatClient.context, mRoomJid);
		Image image = ContactManager.getExternalContactImage(contact, 64, false, true);
		final Image participantPhotoImage = image;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (participantPhotoImage==null) {
					lblPhoto.setImage(UIConstants.ICON_PERSON64.getImage());
				} else {
					lblPhoto.setImage(participantPhotoImage);
				}
			}
		});
		if (mMessageArea!=null) {
			mMessageArea.reloadPage();
		}
	}
	
	/**
	 * Same steps, but taking the image from the message channel that matches this room's JID.
	 */
	private void web_channelPhotoChanged() {
		MessageChannel channel = UCDBMessageChannel.getMessageChannelByJid(UCChatClient.context, mRoomJid);
		Image image = MessageChannelManager.getMessageChannelImage(channel, 64, false, true);
		final Image participantPhotoImage = image;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				if (participantPhotoImage==null) {
					lblPhoto.setImage(UIConstants.ICON_PERSON64.getImage());
				} else {
					lblPhoto.setImage(participantPhotoImage);
				}
			}
		});
		if (mMessageArea!=null) {
			mMessageArea.reloadPage();
		}
	}

}

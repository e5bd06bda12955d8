/*
 * Builds the Swing view for one conference chat room and keeps it in step with the room's meeting
 * record, its participants and the local phone line. The constructor lays out two CardLayout
 * cards, a join page and a chat page, and registers a broadcast receiver. It then loads the
 * meeting record from MeetmeManager and derives the header, chat mode, config menu and participant
 * list from it. Broadcasts re-read that record and call updateRoom, refreshParticipants or
 * onPhoneStatusChanged. Admin actions send requests through WebAgent and PhoneAgent without
 * redrawing, and the view changes when the matching broadcast arrives. onClose must run when the
 * view is dropped, to save the draft, unregister the receiver and strip the listeners.
 */
package com.torbeto.ezuc.client.chat.roomimpl;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.LiteMyContact;
import com.torbeto.ezuc.bean.web.LiteConferenceRoom;
import com.torbeto.ezuc.bean.web.LiteConferenceRoomAuthType;
import com.torbeto.ezuc.bean.web.LiteConferenceRoomType;
import com.torbeto.ezuc.bean.web.LiteConferenceUserStatus;
import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.addressbook.AddressBookGroup;
import com.torbeto.ezuc.client.bean.SelectContactResult;
import com.torbeto.ezuc.client.chat.ChatRoomItem;
import com.torbeto.ezuc.client.chat.ChatRoomMember;
import com.torbeto.ezuc.client.chat.ChatroomType;
import com.torbeto.ezuc.client.chat.IChatroom;
import com.torbeto.ezuc.client.chat.IMultiUserChatroom;
import com.torbeto.ezuc.client.chat.MessageArea;
import com.torbeto.ezuc.client.chat.MessageDropperField;
import com.torbeto.ezuc.client.chat.MessageInput;
import com.torbeto.ezuc.client.chat.popup.EmoticonPopupMenu;
import com.torbeto.ezuc.client.chat.popup.MediaContentInputListener;
import com.torbeto.ezuc.client.chat.popup.StickerPopupMenu;
import com.torbeto.ezuc.client.component.GradientPanel;
import com.torbeto.ezuc.client.component.ImageLabel;
import com.torbeto.ezuc.client.component.RoundedCornerLabel;
import com.torbeto.ezuc.client.component.UCScrollPane;
import com.torbeto.ezuc.client.main.MainPanel;
import com.torbeto.ezuc.client.main.SelectMeetmeItemResult;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.sorter.ChatRoomMemberListSorter;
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
import com.torbeto.mobile.ezuc.db.UCDBChatRoom;
import com.torbeto.mobile.ezuc.db.UCDBContact;
import com.torbeto.mobile.ezuc.db.UCDBExternalContact;
import com.torbeto.mobile.ezuc.db.UCDBMessage;
import com.torbeto.mobile.ezuc.db.UserDatabase;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.manager.ConferenceHelper;
import com.torbeto.mobile.ezuc.manager.ConferenceUtil;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.manager.MeetmeManager;
import com.torbeto.mobile.ezuc.manager.PhoneMatcher;
import com.torbeto.mobile.ezuc.manager.PhoneMatcherResult;
import com.torbeto.mobile.ezuc.screen.CaptureUtil;
import com.torbeto.mobile.ezuc.util.BroadcastUtil;
import com.torbeto.mobile.ezuc.util.FileUtil;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.awt.BorderLayout;
import java.awt.CardLayout;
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
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * One instance serves one room JID for its whole life. Fields used here but not declared here,
 * such as mRoomJid, mPanrent, mMessageArea, txtMessage, myJid and the favorite and notification
 * actions, are inherited. Implementing ConferenceHelper.VerifyResult lets the join check started
 * by the join button report back through verifyOK and verifyFailed.
 */
public class ConferenceChatroom extends BaseChatroom implements IMultiUserChatroom, ConferenceHelper.VerifyResult,
		MessageDropperField {
	private static final long serialVersionUID = -7897443211895936381L;

	/**
	 * Values held by mCurrentAction. Each admin action method stores its own value before doing
	 * anything else, and refreshParticipants looks for ACTION_MINUS and ACTION_MUTE to decide
	 * whether to set per-member kick and mute flags.
	 */
	public static final String ACTION_NONE = "[none]";
	public static final String ACTION_PLUS = "[plus]";
	public static final String ACTION_LOCK = "[lock]";
	public static final String ACTION_ALLMUTE = "[allmute]";
	public static final String ACTION_MUTE = "[mute]";
	public static final String ACTION_MINUS = "[minus]";

	/**
	 * Extra key read by onShow; its value must be an UnjoinedDisplayMode, because onShow casts it
	 * without checking.
	 */
	public static final String UNJOINED_DISPLAY_MODE = "unjoined_display_mode";
	/**
	 * Commands understood by execute; execute ignores any other string.
	 */
	public static final String COMMAND_SHOW_MEMBER = "showMember";
	public static final String COMMAND_EXIT_MEETME = "exitMeetme";

	/**
	 * Selection toggles flipped by _mute and _removeMember. Each of those methods clears the other
	 * toggle, so after either call at most one of the two is true. They flip only while meetmeRoom
	 * is non-null.
	 */
	private boolean mMuteSelection = false;
	private boolean mMinusSelection = false;
	private String mCurrentAction = ACTION_NONE;

	/**
	 * The constant names double as CardLayout keys: initGUI adds the cards under JOIN.name() and
	 * CHAT.name(), and setDisplayPage shows them by the same names, so renaming a constant renames
	 * the card.
	 */
	public enum DisplayPage {
		JOIN, CHAT
	}

	/**
	 * Each mode carries the icon and tooltip that updateConfRoomLayoutModeUI puts on btnLayout
	 * while that mode is active. The tooltip strings are looked up through I18NUtil once, when the
	 * enum is initialised, so a later locale change does not reach them.
	 */
	public enum ConfRoomLayoutMode {
		NO_MEMBER(IChatroom.ICON_LAYOUT_MEMBER, I18NUtil.getString("chatroom_btn_show_participant_list")),
		MEMBER(IChatroom.ICON_LAYOUT_NOMEMBER, I18NUtil.getString("chatroom_btn_hide_participant_list"));

		Icon icon;
		String toolTip;

		private ConfRoomLayoutMode(Icon icon, String toolTip) {
			this.icon = icon;
			this.toolTip = toolTip;
		}

		public Icon getIcon() {
			return icon;
		}

		public String getToolTip() {
			return toolTip;
		}
	}

	/**
	 * Starts as MEMBER. switchLayout cycles it by ordinal; setLayoutMode replaces it unless the
	 * user has switched manually.
	 */
	private ConfRoomLayoutMode layoutMode = ConfRoomLayoutMode.MEMBER;

	public enum UnjoinedDisplayMode {
		CHAT_HISTORY, JOIN
	}

	/**
	 * Decides which card a not-yet-joined user sees; onShow may replace it from the intent extras.
	 */
	private UnjoinedDisplayMode unjoinedDisplayMode = UnjoinedDisplayMode.CHAT_HISTORY;

	/**
	 * NORMAL enables text input and the toolbar call controls. ONLY_PHONE hides the input area and
	 * uses the header call buttons instead. DISABLED shows a reason label and hides the input
	 * area. DELETE hides the same parts without a reason, for a room whose meeting record is gone.
	 */
	public enum ChatMode {
		NORMAL, DISABLED, ONLY_PHONE, DELETE
	}

	/**
	 * Null until the first setChatMode call, so that first call can never take the early return
	 * and every widget gets a defined state.
	 */
	private ChatMode chatMode = null;

	/**
	 * Shown only in DISABLED mode, under the header rows, with a bracketed explanatory text.
	 */
	private JLabel disableReasonLabel;

	/**
	 * Top-level layout of this panel, switching between the join card and the chat card.
	 */
	private CardLayout thisLayout = new CardLayout();
	private JPanel panelJoin;
	/**
	 * Fields ending in an underscore belong to the join card; those with the same name without the
	 * underscore live in the chat card's header.
	 */
	private JLabel lblPhoto_;
	private JLabel lblSubject_;
	private JLabel lblProcessing_;
	private JPanel joinPanel;
	private RoundedCornerLabel btnJoin_;
	private JPanel panelChat;
	private JPanel panelHeader;
	private JLabel lblPhoto;
	private JPanel panelTitle;
	private JLabel lblSubject;
	private JLabel headerChairman;
	private JLabel nbChairman;
	private JLabel headerMember;
	private JLabel lblMemberCount;
	private ImageLabel btnLayout;
	private ImageLabel btnConfig;
	private JPopupMenu popupMenuConfig;
	private JPanel jPanel5;
	/**
	 * Row of admin buttons above the participant list; refreshParticipants decides which of its
	 * buttons are visible.
	 */
	private WidgetPanel panelControl;
	private ImageLabel btnAddMember;
	private ImageLabel btnRemoveMember;
	private ImageLabel btnLock;
	private ImageLabel btnMute;
	private ImageLabel btnMuteAll;
	private JScrollPane spParticipant;
	private WidgetPanel panelParticipant;
	private JScrollPane spMessage;
	private JPanel jToolBar1;
	private JPanel jPanel100;
	private JPanel spMessageOut;

	/**
	 * Quote preview shown above the message input while a reply is being written. It is non-null
	 * exactly while onReferenceSelected has installed it, and onReferenceRemoved clears it
	 * together with mQuotePackageId.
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
	private JPanel jPanelCall1;
	private JPanel mMenuPanel;

	/**
	 * Header copies of the call, hang-up and mute controls. They are visible only in ONLY_PHONE
	 * mode, when the toolbar holding btnCall and jPanelCall1 is hidden.
	 */
	private ImageLabel btnCall2;
	private ImageLabel btnHangup2;
	private ImageLabel btnMuteSelf2;
	/**
	 * jSplitPane1 splits the message history (top) from the input area (bottom); jSplitPane2
	 * splits that pair (left) from the participant panel (right).
	 */
	private JSplitPane jSplitPane1 = null;
	private JSplitPane jSplitPane2 = null;
	private JPanel sendBtnPanel = null;

	/**
	 * Config menu actions built with showText true, so they carry a menu label rather than a
	 * tooltip and icon.
	 */
	private ShowMeetmeMsgAction showMeetmeAction = new ShowMeetmeMsgAction(true);
	private ChangeConferenceroomNameAction changeConfNameAction = new ChangeConferenceroomNameAction(true);
	private ExitMeetmeAction exitMeetmeAction = new ExitMeetmeAction(true);
	private EndMeetmeAction endMeetmeAction = new EndMeetmeAction(true);

	/**
	 * Built with showText false, so the update methods write their tooltip and small icon instead
	 * of a label.
	 */
	private MuteAllAction muteAllAction = new MuteAllAction(false);
	private LockAction lockAction = new LockAction(false);

	/**
	 * Copied from the meeting record only in the constructor; btnJoin_MouseClicked passes it to
	 * ConferenceHelper.
	 */
	private long roomId;
	/**
	 * Current meeting record, or null when MeetmeManager has none for this room JID. The receiver
	 * and updateRoom replace it at any time, so every reader checks it for null first.
	 */
	private LiteConferenceRoom meetmeRoom;
	/**
	 * JIDs of the room's manager, its chairmen and, when the login user's role is admin, the login
	 * user; isRoomAdmin looks up JIDs of chat-only participants and of the login user in this set.
	 */
	private HashSet<String> meetmeRoomManagerJidSet = new HashSet<String>();

	/**
	 * Local mirrors of the meeting's all-mute and lock states. They are set from the record,
	 * recomputed in refreshParticipants and forced by the lock and mute broadcasts, and they
	 * choose the icons and texts in updateMuteAllAction and updateLockAction.
	 */
	private boolean mAllmute = false;
	private boolean mLock = false;

	/**
	 * Sorted participant list shared between refreshParticipants, which replaces its contents, and
	 * the event-thread code that draws the list and builds the selection dialogs.
	 */
	private List<ChatRoomItem> mParticipantsDataList = Collections
			.synchronizedList(new ArrayList<ChatRoomItem>());

	/**
	 * Recomputed by every refreshParticipants call and read afterwards inside its deferred
	 * event-thread block to show or hide the admin buttons.
	 */
	boolean loginUserIsadminFlag = false;

	/**
	 *
	 * 建構式
	 *
	 * @param roomJid
	 * @param parent
	 */
	public ConferenceChatroom(String roomJid, JPanel parent) {
		super(roomJid, parent);

		// Created before initGUI; the input-area resize listener added there calls
		// mMessageArea.refreshScrollBar.
		mMessageArea = new MessageArea(roomJid, false, this);

		// Geometry
		initGUI();

		// The receiver is registered before meetmeRoom is loaded; its meeting branches test
		// meetmeRoom for null, so an early broadcast only reaches the contact and phone branches.
		initReceiver();

		meetmeRoom = MeetmeManager.getMeetme(UCChatClient.context, mRoomJid);

		// No meeting record: updateRoom below switches to DELETE mode. initConfigPopup is not
		// called on this path, so the config menu stays empty, and the mute-all, lock and remove
		// icons keep their defaults.
		if (meetmeRoom == null) {
			Log.e(ConferenceChatroom.class.getSimpleName(), "找不到會議室! " + mRoomJid);

			updateRoom();
			refreshParticipants("Constructor", true);

			// 檢查是否為我的最愛
			updateFavoriteAction(ChatRoomManager.isInMyFavorite(mRoomJid));

			UserDatabase database = UserDatabase.getDB(UCChatClient.context);
			// Notifications count as enabled unless the database marks this room as disabled.
			boolean isEnabled = !database.isDisableNotification(mRoomJid);
			updateNotificationAction(isEnabled);

			updateMeetmeShowAction(PreferencesUtil.isMeetmeShowEnabled(UCChatClient.context, mRoomJid));

		} else {
			Log.i(ConferenceChatroom.class.getSimpleName(), "建立會議室畫面 "
					+ meetmeRoom.getName() + "(" + mRoomJid + ")");
			// State copied from the record before the first refresh, so the lock flag is right
			// when refreshParticipants decides whether a non-admin may see the invite button.
			roomId = meetmeRoom.getRoomId();
			mLock = meetmeRoom.isLocked();
			mAllmute = meetmeRoom.isAllMute();

			// Requests the room's user list; the refresh below uses whatever list MeetmeManager
			// already holds, and the receiver refreshes again on MEETME_USER_LIST_CHANGED.
			WebAgent.getInstance()
					.queryMeetMeListUser(meetmeRoom.getRoomId());

			// Must run before initConfigPopup, which asks isRoomAdmin about the login user, and
			// before refreshParticipants, which asks it about each chat-only participant.
			initMeetmeRoomManagerJidData();
			initConfigPopup();
			updateRoom();
			refreshParticipants("Constructor", true);

			// 檢查是否為我的最愛
			updateFavoriteAction(ChatRoomManager.isInMyFavorite(mRoomJid));

			UserDatabase database = UserDatabase.getDB(UCChatClient.context);
			boolean isEnabled = !database.isDisableNotification(mRoomJid);
			updateNotificationAction(isEnabled);

			updateMeetmeShowAction(PreferencesUtil.isMeetmeShowEnabled(UCChatClient.context, mRoomJid));
			// refreshParticipants has already recomputed mAllmute on this thread before deferring
			// its UI work, so the icon set here matches the new value.
			updateMuteAllAction();
			updateLockAction();
			updateRemoveMemberAction();
		}

		this.invalidate();
		this.repaint();
	}

	@Override
	public ChatroomType getChatroomType() {
		return ChatroomType.CONFERENCE;
	}

	@Override
	public void updateRoom() {
		meetmeRoom = MeetmeManager.getMeetme(UCChatClient.context, mRoomJid);

		if (meetmeRoom == null) { // 找不到對應會議室表示可能已被刪除
			setLayoutMode(ConfRoomLayoutMode.NO_MEMBER);
			setChatMode(ChatMode.DELETE);

			lblPhoto.setCursor(UIConstants.CURSOR_DEFAULT);
			lblPhoto.setIcon(GraphicUtil.scale(
					UIConstants.ICON_CONFERENCEROOM_IDLE_64, 64, 64));
			btnLayout.setEnabled(false);
			ChatRoomInfo roomInfo = ChatRoomManager.getChatRoom(
					UCChatClient.context, mRoomJid);
			// The null meeting argument makes getConfRoomTitle build the title from the chat room
			// info alone.
			mRoomDisplayName = ChatRoomUtil.getConfRoomTitle(
					UCChatClient.context, roomInfo, null, true, true);
			lblSubject.setText(mRoomDisplayName);
			lblSubject_.setText(mRoomDisplayName);
		} else {
			// 是否已加入會議室
			boolean roomJoined = UCDBChatRoom.hasParticipants(
					UCChatClient.context, mRoomJid);

			// "Joined" means the local database lists participants for this room. A joined user
			// always sees the chat card; otherwise unjoinedDisplayMode picks the card and
			// ConferenceUtil decides whether the join row is offered.
			if (roomJoined) {
				setDisplayPage(DisplayPage.CHAT);
			} else {
				setDisplayPage(unjoinedDisplayMode == UnjoinedDisplayMode.JOIN ? DisplayPage.JOIN
						: DisplayPage.CHAT);
				joinPanel.setVisible(ConferenceUtil.isShowJoinBtn(meetmeRoom));
			}
			if (meetmeRoom.getType() == LiteConferenceRoomType.STATIC) {
				ChatRoomInfo roomInfo = ChatRoomManager.getChatRoom(
						UCChatClient.context, mRoomJid);
				mRoomDisplayName = ChatRoomUtil.getConfRoomTitle(
						UCChatClient.context, roomInfo, meetmeRoom, true, true);
				lblSubject.setText(mRoomDisplayName);
				lblSubject_.setText(mRoomDisplayName);

				// Resets the join card to its idle state, undoing the spinner that
				// btnJoin_MouseClicked shows.
				btnJoin_.setVisible(true);
				lblProcessing_.setVisible(false);

				if (roomJoined) {
					setLayoutMode(ConfRoomLayoutMode.MEMBER);
					// Joined users without chat permission get ONLY_PHONE: no text input, but a
					// call button in the header.
					boolean hasChatPermission = PreferencesUtil
							.hasChatActionPermission(UCChatClient.context);
					if (hasChatPermission) {
						setChatMode(ChatMode.NORMAL);
					} else {
						setChatMode(ChatMode.ONLY_PHONE);
					}
					lblPhoto.setCursor(UIConstants.CURSOR_HAND);
					lblPhoto.setIcon(GraphicUtil.scale(
							UIConstants.ICON_CONFERENCEROOM_USING_64, 64, 64));
					btnLayout.setEnabled(true);
				} else {
					setLayoutMode(ConfRoomLayoutMode.NO_MEMBER);
					setChatMode(ChatMode.DISABLED);
					lblPhoto.setCursor(UIConstants.CURSOR_DEFAULT);
					lblPhoto.setIcon(GraphicUtil.scale(
							UIConstants.ICON_CONFERENCEROOM_IDLE_64, 64, 64));
					btnLayout.setEnabled(false);
				}
			} else {
				// For non-STATIC rooms only the chat card's subject is set; lblSubject_ and the
				// layout mode are left as they were.
				ChatRoomInfo roomInfo = ChatRoomManager.getChatRoom(
						UCChatClient.context, mRoomJid);
				mRoomDisplayName = ChatRoomUtil.getChatRoomTitle(
						UCChatClient.context, roomInfo);
				lblSubject.setText(mRoomDisplayName);
				lblPhoto.setIcon(GraphicUtil.scale(
						UIConstants.ICON_CHATROOM_64, 64, 64));

				btnJoin_.setVisible(true);
				lblProcessing_.setVisible(false);
				if (roomJoined) {
					boolean hasChatPermission = PreferencesUtil
							.hasChatActionPermission(UCChatClient.context);
					if (hasChatPermission) {
						setChatMode(ChatMode.NORMAL);
					} else {
						setChatMode(ChatMode.ONLY_PHONE);
					}
				} else {
					setChatMode(ChatMode.DISABLED);
				}
			}
		}
	}

	public String getRoomJID() {
		return mRoomJid;
	}

	public ChatMode getChatMode() {
		return chatMode;
	}

	/**
	 * Shows the card by enum name, then revalidates so the newly visible card is laid out.
	 */
	private void setDisplayPage(DisplayPage page) {
		thisLayout.show(this, page.name());
		revalidate();
		repaint();
	}

	/**
	 * Applies one of four widget states. Repeating the current mode returns at once, so the
	 * expensive visibility and divider changes run only on real transitions. NORMAL and ONLY_PHONE
	 * end by calling onPhoneStatusChanged, which settles the call buttons for the current line
	 * state; DISABLED and DELETE hide them directly.
	 */
	public void setChatMode(ChatMode mode) {
		if (chatMode == mode) {
			return;
		}
		chatMode = mode;

		switch (chatMode) {
		case NORMAL:
			disableReasonLabel.setVisible(false);
			disableReasonLabel.setText("");
			btnConfig.setEnabled(true);
			btnSendFile.setEnabled(true);
			btnScreenCapture.setEnabled(true);
			btnSendSticker.setEnabled(true);
			btnSendEmoticon.setEnabled(true);
			// Text is cleared only when the input is coming back from a disabled state, where any
			// text was left over from that state.
			if (!txtMessage.isEnabled()) {
				txtMessage.setText("");
			}
			txtMessage.setEnabled(true);

			btnCall2.setEnabled(false);
			btnCall2.setVisible(false);
			btnHangup2.setEnabled(false);
			btnHangup2.setVisible(false);
			btnMuteSelf2.setEnabled(false);
			btnMuteSelf2.setVisible(false);

			// jPanel100 is hidden only by the other three modes, so this block runs only when
			// returning to NORMAL from one of them, and restores the input area and its divider.
			if (!jPanel100.isVisible()) {

				btnCall.setEnabled(true);
				btnCall.setVisible(true);
				jPanelCall1.setVisible(true);
				btnLayout.setVisible(true);
				btnConfig.setVisible(true);
				jToolBar1.setVisible(true);
				spMessage.setVisible(true);
				jPanel100.setVisible(true);
				sendBtnPanel.setVisible(true);

				// Worked case: parent height 800, header 100 and a stored input height of 250 give
				// 800 - 100 - 250 = 450; both 450 and 250 exceed 200, so the divider goes to 450.
				// A stored height of 150 fails the test and the divider goes to 70 percent of the
				// split instead.
				if (panelHeader.getHeight() >= 0) {
					int panelHeight = PreferencesUtil
							.getChatInputAreaHeight(UCChatClient.context);
					int loc = mPanrent.getHeight() - panelHeader.getHeight()
							- panelHeight;
					if (loc > 200 && panelHeight > 200) {
						jSplitPane1.setDividerLocation(loc);
					} else {
						jSplitPane1.setDividerLocation(0.7);
					}
				}

			}

			onPhoneStatusChanged();
			break;
		// Text input is off, but btnConfig stays enabled and btnLayout visible, so the menu and
		// the participant toggle still work.
		case ONLY_PHONE:
			disableReasonLabel.setVisible(false);
			disableReasonLabel.setText("");
			btnConfig.setEnabled(true);
			btnSendFile.setEnabled(false);
			btnScreenCapture.setEnabled(false);
			btnSendSticker.setEnabled(false);
			btnSendEmoticon.setEnabled(false);
			txtMessage.setEnabled(false);
			txtMessage.setText("");

			btnCall2.setEnabled(true);
			btnCall2.setVisible(true);
			btnHangup2.setEnabled(false);
			btnHangup2.setVisible(false);
			btnMuteSelf2.setEnabled(false);
			btnMuteSelf2.setVisible(false);

			btnCall.setEnabled(false);
			btnCall.setVisible(false);
			jPanelCall1.setVisible(false);
			btnLayout.setVisible(true);
			btnConfig.setVisible(true);
			jToolBar1.setVisible(false);
			spMessage.setVisible(false);
			jPanel100.setVisible(false);
			sendBtnPanel.setVisible(false);
			// Passing null removes any active quote regardless of its packet id.
			onReferenceRemoved(null);
			onPhoneStatusChanged();
			break;
		// Unlike NORMAL and ONLY_PHONE, this branch hides every call control itself rather than
		// asking onPhoneStatusChanged.
		case DISABLED:
			disableReasonLabel.setVisible(true);
			disableReasonLabel.setText("["
					+ I18NUtil.getString("chat_leave_conf_room_you_self") + "]");
			btnConfig.setEnabled(false);
			btnSendFile.setEnabled(false);
			btnScreenCapture.setEnabled(false);
			btnSendSticker.setEnabled(false);
			btnSendEmoticon.setEnabled(false);
			txtMessage.setEnabled(false);
			txtMessage.setText("");

			btnCall2.setEnabled(false);
			btnCall2.setVisible(false);
			btnHangup2.setEnabled(false);
			btnHangup2.setVisible(false);
			btnMuteSelf2.setEnabled(false);
			btnMuteSelf2.setVisible(false);

			btnCall.setEnabled(false);
			btnCall.setVisible(false);
			jPanelCall1.setVisible(false);
			btnLayout.setVisible(false);
			btnConfig.setVisible(false);
			jToolBar1.setVisible(false);
			spMessage.setVisible(false);
			jPanel100.setVisible(false);
			sendBtnPanel.setVisible(false);
			onReferenceRemoved(null);
			break;
		// Same widget state as DISABLED except that no reason text is shown.
		case DELETE:
			disableReasonLabel.setVisible(false);
			disableReasonLabel.setText("");
			btnConfig.setEnabled(false);
			btnSendFile.setEnabled(false);
			btnScreenCapture.setEnabled(false);
			btnSendSticker.setEnabled(false);
			btnSendEmoticon.setEnabled(false);
			txtMessage.setEnabled(false);
			txtMessage.setText("");

			btnCall2.setEnabled(false);
			btnCall2.setVisible(false);
			btnHangup2.setEnabled(false);
			btnHangup2.setVisible(false);
			btnMuteSelf2.setEnabled(false);
			btnMuteSelf2.setVisible(false);

			btnCall.setEnabled(false);
			btnCall.setVisible(false);
			jPanelCall1.setVisible(false);
			btnLayout.setVisible(false);
			btnConfig.setVisible(false);
			jToolBar1.setVisible(false);
			spMessage.setVisible(false);
			jPanel100.setVisible(false);
			sendBtnPanel.setVisible(false);
			onReferenceRemoved(null);
			break;
		}
	}

	/**
	 * Rewrites the chairman header line; from is used only for logging.
	 */
	private void refreshManagers(String from) {
		Log.i(ConferenceChatroom.class.getSimpleName(),
				"refreshManagers ..........................action: " + from);

		headerChairman.setText(I18NUtil.getString("conference_label_chairman"));

		nbChairman.setText(getMeetmeMemberName());
	}

	/**
	 * Builds a comma-joined list of short names: the chairmen when the record lists any, otherwise
	 * the single manager. For chairman ids 7 and 9 whose contacts are named A and B the result is
	 * "A", comma, "B". Ids with no local contact add no name. The method reads meetmeRoom without
	 * a null check, and its only caller runs after meetmeRoom has been checked.
	 */
	private String getMeetmeMemberName() {
		StringBuffer summary2Buffer = null;

		String comma = I18NUtil.getString("comma");

		summary2Buffer = new StringBuffer();
		if (meetmeRoom.getChairmanIds() != null
				&& meetmeRoom.getChairmanIds().size() > 0) {
			for (int k = 0; k < meetmeRoom.getChairmanIds().size(); k++) {

				if (k != 0) {
					summary2Buffer.append(comma);
				}
				Long chairmanId = meetmeRoom.getChairmanIds().get(k);
				LiteContact managerContact = UCDBContact
						.getContactByEmpId(UCChatClient.context, chairmanId);
				if (managerContact != null) {
					summary2Buffer.append(ContactManager.getContactShortName(
							UCChatClient.context, managerContact));
				}
			}
		} else {
			if (meetmeRoom.getManagerId() != null) {
				LiteContact managerContact = UCDBContact
						.getContactByEmpId(UCChatClient.context,
								meetmeRoom.getManagerId());
				if (managerContact != null) {
					summary2Buffer.append(ContactManager.getContactShortName(
							UCChatClient.context, managerContact));
				}
			}
		}

		return summary2Buffer.toString();
	}

	/**
	 * Rebuilds the participant list from two sources: the meeting's phone users first, then
	 * chat-room participants not already matched. The data work runs on the calling thread under
	 * this object's lock; the widget work is deferred to the event thread. syncData true forces a
	 * member metadata request even if the last one is recent.
	 */
	private synchronized void refreshParticipants(final String action,
			boolean syncData) {
		Log.i(ConferenceChatroom.class.getSimpleName(),
				"refreshParticipants ..........................action: " + action);

		// 會議人員列表
		Context ctx = UCChatClient.context;
		// Set to true as soon as any non-admin entry is found; they decide whether admins see the
		// remove and mute buttons.
		boolean showRemoveButton = false;
		boolean showMuteButton = false;
		loginUserIsadminFlag = false;
		ArrayList<ChatRoomMember> itemList = new ArrayList<ChatRoomMember>();

		// 聊天室參與者
		List<String> chatParticipants = UCDBChatRoom.findChatRoomParticipants(
				ctx, mRoomJid);

		// 收集聊天室中員工ID, 用以檢查元數據
		HashSet<Long> idSet = new HashSet<Long>();

		// Employees outside the address-book scope are collected in idSet so their contact data
		// can be requested below; with whole-company scope nothing is collected.
		boolean isWholeCompany = PreferencesUtil
				.isAddressBookScopeWholeCompany(UCChatClient.context);
		Set<Long> scopeEmpSet = PreferencesUtil
				.getAddressBookScopeEmpList(UCChatClient.context);
		Set<Long> extraEmpSet = PreferencesUtil
				.getAddressBookExtraEmpList(UCChatClient.context);

		// Meeting users are processed only when a record exists; without one the list holds chat
		// participants only.
		if (meetmeRoom != null) {
			mLock = meetmeRoom.isLocked();

			// 檢查登入者是否為 admin
			String role = ConferenceUtil.getRole(meetmeRoom, ctx,
					PreferencesUtil.getUserId(ctx));

			// The role lookup covers an admin who is not in the call; the per-user checks below
			// can also set the flag.
			if ("admin".equals(role)) {
				loginUserIsadminFlag = true;
			}

			List<LiteConferenceUserStatus> meetmeUsers = MeetmeManager
					.getMeetmeUserList(ctx, meetmeRoom.getRoomId());

			// Starts true and drops to false as soon as one non-admin user is unmuted; admins do
			// not count.
			boolean allmuteTemp = true;
			if (meetmeUsers != null) {
				for (LiteConferenceUserStatus meetmeUser : meetmeUsers) {
					ChatRoomMember m = new ChatRoomMember();

					m.setMeetmeOn(true);
					m.setMeetmeUserNo(meetmeUser.getUserNo());
					m.setMeetmeIsMute(meetmeUser.isMuted());
					m.setAdmin(isRoomAdmin(meetmeRoom, meetmeUser));

					String callerType = meetmeUser.getCallerType();

					// An employee caller with a blank database id is skipped entirely and never
					// shown. A non-blank id that is not a number makes Long.parseLong throw, which
					// leaves the method.
					if ("EMPLOYEE".equals(callerType)) {
						String callerDBId = (meetmeUser.getCallerDbId() == null) ? null
								: meetmeUser.getCallerDbId().trim();
						if (TextUtils.isBlank(callerDBId)) {
							continue; // skip
						}

						Long empId = Long.parseLong(callerDBId);

						if (!isWholeCompany && !scopeEmpSet.contains(empId)
								&& !extraEmpSet.contains(empId)) {
							idSet.add(empId);
						}

						LiteContact contact = ContactManager.getContact(ctx,
								empId);
						if (contact != null) {
							m.setTitle(ContactManager.getContactShortName(ctx,
									contact));
							m.setJid(contact.getJid());
							m.setContact(contact);

							// 檢查登入者是否為 admin
							boolean isLoginUser = (PreferencesUtil
									.getUserId(ctx) != null && PreferencesUtil
									.getUserId(ctx).longValue() == empId.longValue());
							// The chat participant with the same JID is dropped from the second
							// pass, so a person who is both in the call and in the chat appears
							// once, as a call entry.
							chatParticipants.remove(contact.getJid());
							if (isLoginUser && m.isAdmin()) {
								loginUserIsadminFlag = true;
							}
						} else {
							// No local contact: the caller number becomes both title and a
							// pseudo-JID, so caller 2001 gets the JID "2001@phonenumber".
							m.setTitle(meetmeUser.getCallerIdNumber());
							m.setJid(meetmeUser.getCallerIdNumber()
									+ "@phonenumber");
						}
					} else if ("LOCATION".equals(callerType)) {
						// Location callers are looked up by site and number; an unknown location
						// falls back to the same number-based pseudo-JID.
						String locationJid = ContactManager.getJidByLocId(ctx,
								meetmeUser.getCallerIdNumberSite(),
								meetmeUser.getCallerIdNumber());

						LiteContact locContact = null;
						if (locationJid != null) {
							locContact = ContactManager.getContact(ctx,
									locationJid);
						}
						if (locContact != null) {
							m.setTitle(ContactManager.getContactFullName(ctx,
									locContact, locationJid));
							m.setJid(locContact.getJid());
							m.setContact(locContact);
						} else {
							m.setTitle(meetmeUser.getCallerIdNumber());
							m.setJid(meetmeUser.getCallerIdNumber()
									+ "@phonenumber");
						}
					} else {
						// External type
						PhoneMatcherResult result = PhoneMatcher.match(ctx,
								meetmeUser.getCallerIdNumber(), true);
						// Match types 0 and 4 are treated like an employee match, including the
						// login-admin check and removal from the chat pass; type 1 uses the
						// contact's full name and is not removed from that pass; type 5 uses the
						// matcher's own name and JID. Any other type, or no match, falls back to
						// the number.
						if (result != null) {
							if (result.getMatchType() == 0
									|| result.getMatchType() == 4) {
								LiteContact contact = result.getContact();
								m.setTitle(ContactManager.getContactShortName(
										ctx, contact));
								m.setJid(contact.getJid());
								m.setContact(contact);

								// 檢查登入者是否為 admin
								boolean isLoginUser = (PreferencesUtil
										.getUserJid(ctx) != null && PreferencesUtil
										.getUserJid(ctx).equals(
												result.getTargetJid()));
								if (isLoginUser && m.isAdmin()) {
									loginUserIsadminFlag = true;
								}
								chatParticipants.remove(result.getTargetJid());
							} else if (result.getMatchType() == 1) {
								LiteContact contact = result.getContact();
								m.setTitle(ContactManager
										.getContactFullName(contact));
								m.setJid(contact.getJid());
								m.setContact(contact);
							} else if (result.getMatchType() == 5) {
								m.setTitle(result.getTargetName());
								m.setJid(result.getTargetJid());
							} else {
								m.setTitle(meetmeUser.getCallerIdNumber());
								m.setJid(meetmeUser.getCallerIdNumber()
										+ "@phonenumber");
							}
						} else {
							m.setTitle(meetmeUser.getCallerIdNumber());
							m.setJid(meetmeUser.getCallerIdNumber()
									+ "@phonenumber");
						}
					}

					itemList.add(m);

					// Admin entries never make the remove or mute buttons appear and never count
					// against all-mute.
					if (!m.isAdmin()) { // 管理者
										// 不提供踢除/禁麥/解麥功能
						if (!meetmeUser.isMuted()) {
							allmuteTemp = false;
						}
						showMuteButton = true;
						showRemoveButton = true;
					}
				}
			}

			// No users gives false. Users with every non-admin muted, or with only admins, leave
			// allmuteTemp true. One unmuted non-admin makes it false.
			mAllmute = (meetmeUsers == null || meetmeUsers.size() == 0) ? false
					: allmuteTemp;
		}

		// || 處理系統聊天室參與列表
		if (chatParticipants != null) {
			// Remaining chat-only participants; a JID with no local contact is skipped. These
			// entries have meetmeOn false, so they take part in kick selection but never in mute
			// selection.
			for (String jid : chatParticipants) {
				LiteContact contact = ContactManager.getContact(ctx, jid);
				if (contact == null) {
					continue;
				}

				ChatRoomMember m = new ChatRoomMember();
				if (JidUtil.isEmployeeJid(contact.getJid())) {
					long empId = contact.getId();

					if (!isWholeCompany && !scopeEmpSet.contains(empId)
							&& !extraEmpSet.contains(empId)) {
						idSet.add(empId);
					}

					m.setTitle(ContactManager.getContactShortName(ctx, contact));
					m.setJid(contact.getJid());
					m.setContact(contact);
					m.setMeetmeOn(false);
					m.setAdmin(isRoomAdmin(jid, meetmeRoomManagerJidSet));
				} else {
					m.setTitle(ContactManager.getContactFullName(contact));
					m.setJid(contact.getJid());
					m.setContact(contact);
					m.setMeetmeOn(false);
					m.setAdmin(isRoomAdmin(jid, meetmeRoomManagerJidSet));
				}

				itemList.add(m);

				// 檢查登入者是否為 admin
				boolean isLoginUser = (PreferencesUtil.getUserJid(ctx) != null && PreferencesUtil
						.getUserJid(ctx).equals(jid));
				if (isLoginUser && m.isAdmin()) {
					loginUserIsadminFlag = true;
				}

				if (!m.isAdmin()) { // 管理者
									// 不提供踢除/禁麥/解麥功能
					showRemoveButton = true;
				}
			}
		}

		// While kick selection is active, every non-admin gets the kick flag and action id 100.
		// While mute selection is active, each non-admin in the call gets id 200 with the mute
		// flag when muted, or id 300 without it otherwise.
		for (ChatRoomMember m : itemList) {
			if (mCurrentAction.equals(ACTION_MINUS) && mMinusSelection) {
				if (m.isAdmin()) {
					m.setKickFlag(false);
				} else {
					m.setKickFlag(true);
					m.setActionResId(100);
				}

			}
			if (mCurrentAction.equals(ACTION_MUTE) && mMuteSelection) {
				if (m.isAdmin()) {
					m.setMuteFlag(false);
				} else if (m.isMeetmeOn()) {
					if (m.isMeetmeIsMute()) {
						m.setActionResId(200);
						m.setMuteFlag(true);
					} else {
						m.setActionResId(300);
						m.setMuteFlag(false);
					}
				}
			}

		}

		// Admin controls exist only for STATIC rooms; this overrides every earlier check that set
		// the flag.
		if (meetmeRoom != null
				&& meetmeRoom.getType() != LiteConferenceRoomType.STATIC) {
			loginUserIsadminFlag = false;
		}

		// 檢查元數據
		if (idSet.size() > 0) {
			// A metadata request is sent when forced, or when the stored member timestamp is more
			// than 10 * 60 * 1000 = 600000 ms, ten minutes, old.
			long timestamp = UCDBChatRoom.getMemberTimestamp(ctx, mRoomJid);

			if (syncData || System.currentTimeMillis() - timestamp > 10 * 60 * 1000) {
				WebAgent.getInstance().refreshChatRoomMemberListByIds(mRoomJid, timestamp, idSet);
			}
		}

		// Sorted before publishing, so the list built below follows the sorter's order.
		Collections.sort(itemList, new ChatRoomMemberListSorter());

		// Contents are replaced in place rather than swapping the list object, because other code
		// holds and iterates this same instance.
		mParticipantsDataList.clear();
		mParticipantsDataList.addAll(itemList);

		// Final copies so the deferred block sees this call's results.
		final boolean _showRemoveButton = showRemoveButton;
		final boolean _showMuteButton = showMuteButton;

		// update on awt thread
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {

				// Admins see invite and lock always, remove and mute only when a non-admin is
				// present. Non-admins see only invite, and only while the room is unlocked; the
				// whole panel hides when it is locked.
				if (loginUserIsadminFlag) {
					btnAddMember.setVisible(true);
					btnRemoveMember.setVisible(_showRemoveButton);
					btnMute.setVisible(_showMuteButton);
					btnMuteAll.setVisible(_showMuteButton);
					btnLock.setVisible(true);
					panelControl.setVisible(true);
				} else {
					btnAddMember.setVisible(!mLock); // 尚未加入時, 仍要能被邀請
					btnRemoveMember.setVisible(false);
					btnMute.setVisible(false);
					btnMuteAll.setVisible(false);
					btnLock.setVisible(false);
					panelControl.setVisible(!mLock);
				}
				panelControl.revalidate();
				panelControl.repaint();

				// Existing labels lose their listeners and are removed before the list is rebuilt,
				// so repeated refreshes do not pile up labels.
				cleanPanelParticipant();
				// 更新踢人/禁麥列表
				refreshSelectionList();
				for (ChatRoomItem item : mParticipantsDataList) {
					if (item instanceof ChatRoomMember) {
						addParticipantItem((ChatRoomMember) item);
					}
				}

				updateRemoveMemberAction();

				lblMemberCount.setText(String.format(I18NUtil.getString("chat_label_participant_count"),
						mParticipantsDataList.size()));

				// 檢查登入者是否在會議室中
				boolean inChatroom = isInRoom(mParticipantsDataList, myJid);
				// Brings the chat mode in line with membership: a DISABLED user who now appears in
				// the list is promoted to NORMAL or ONLY_PHONE by chat permission, and a NORMAL or
				// ONLY_PHONE user who no longer appears is dropped to DISABLED. DELETE is never
				// changed here.
				if (chatMode == ChatMode.DISABLED && inChatroom) {
					boolean hasChatPermission = PreferencesUtil
							.hasChatActionPermission(UCChatClient.context);
					if (hasChatPermission) {
						setChatMode(ChatMode.NORMAL);
					} else {
						setChatMode(ChatMode.ONLY_PHONE);
					}
				} else if (chatMode == ChatMode.NORMAL && !inChatroom) {
					setChatMode(ChatMode.DISABLED);
				} else if (chatMode == ChatMode.ONLY_PHONE && !inChatroom) {
					setChatMode(ChatMode.DISABLED);
				}
			}
		});
	}

	/**
	 * JIDs are compared without regard to case; non-member items are ignored.
	 */
	private boolean isInRoom(List<ChatRoomItem> itemList, String myJid) {
		for (ChatRoomItem item : itemList) {
			if (item instanceof ChatRoomMember) {
				ChatRoomMember member = (ChatRoomMember) item;
				if (myJid.equalsIgnoreCase(member.getJid())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Enabled when any participant is listed, even if all of them are admins.
	 */
	private void updateRemoveMemberAction() {
		boolean hasParticipant = mParticipantsDataList.size() > 0;

		btnRemoveMember.setEnabled(hasParticipant);
	}

	/**
	 * Intentionally empty: the conference view has no "my chat room" menu item.
	 */
	@Override
	public void updateMyChatRoomAction(final boolean isMyChatRoom) {
		// This chatroom has nothing to do with my chatroom section
	}

	/**
	 * The item offers the opposite action. While conference call messages are shown it reads "hide".
	 */
	public void updateMeetmeShowAction(final boolean meetmeShow) {
		// Returns early if the action field is not yet assigned. Otherwise the text goes to the
		// menu label or to the tooltip, depending on how the action was built.
		if (showMeetmeAction == null) {
			return;
		}

		if (meetmeShow) {
			if (showMeetmeAction.showText) {
				showMeetmeAction.putValue(AbstractAction.NAME,
						I18NUtil.getString("conference_btn_hide_voice_action"));
			} else {
				showMeetmeAction
						.putValue(AbstractAction.SHORT_DESCRIPTION, I18NUtil
								.getString("conference_btn_hide_voice_action"));
			}
		} else {
			if (showMeetmeAction.showText) {
				showMeetmeAction
						.putValue(AbstractAction.NAME,
								I18NUtil.getString("conference_btn_display_voice_action"));
			} else {
				showMeetmeAction.putValue(AbstractAction.SHORT_DESCRIPTION,
						I18NUtil.getString("conference_btn_display_voice_action"));
			}
		}
	}

	/** * Update mute all action ,button text** */
	private void updateMuteAllAction() {
		// The icon and text offer the opposite of the current state: all muted shows the
		// unmute-all icon and label.
		if (mAllmute) {

			btnMuteAll.setIcon(ICON_UNMUTE_ALL);
			btnMuteAll
					.setToolTipText(I18NUtil.getString("conference_action_label_allunmute"));

			if (muteAllAction.showText) {
				muteAllAction.putValue(AbstractAction.NAME,
						I18NUtil.getString("conference_action_label_allunmute"));
			} else {
				muteAllAction
						.putValue(AbstractAction.SHORT_DESCRIPTION,
								I18NUtil.getString("conference_action_label_allunmute"));
				muteAllAction.putValue(AbstractAction.SMALL_ICON,
						ICON_UNMUTE_ALL);
			}
		} else {

			btnMuteAll.setIcon(ICON_MUTE_ALL);
			btnMuteAll.setToolTipText(I18NUtil.getString("conference_action_label_allmute"));

			if (muteAllAction.showText) {
				muteAllAction.putValue(AbstractAction.NAME,
						I18NUtil.getString("conference_action_label_allmute"));
			} else {
				muteAllAction.putValue(AbstractAction.SHORT_DESCRIPTION,
						I18NUtil.getString("conference_action_label_allmute"));
				muteAllAction.putValue(AbstractAction.SMALL_ICON,
						ICON_MUTE_ALL);
			}
		}
	}

	/** * Update lock action ,button text** */
	private void updateLockAction() {
		// Same pattern as updateMuteAllAction: a locked room shows the unlock icon and the
		// cancel-lock text.
		if (mLock) {

			btnLock.setIcon(ICON_UNLOCK);
			btnLock.setToolTipText(I18NUtil
					.getString("conference_action_label_cancellock"));

			if (lockAction.showText) {
				lockAction.putValue(
						AbstractAction.NAME,
						I18NUtil.getString("conference_action_label_cancellock"));
			} else {
				lockAction.putValue(
						AbstractAction.SHORT_DESCRIPTION,
						I18NUtil.getString("conference_action_label_cancellock"));
				lockAction.putValue(AbstractAction.SMALL_ICON, ICON_UNLOCK);
			}
		} else {

			btnLock.setIcon(ICON_LOCK);
			btnLock.setToolTipText(I18NUtil.getString("conference_action_label_lock"));

			if (lockAction.showText) {
				lockAction.putValue(AbstractAction.NAME, I18NUtil.getString("conference_action_label_lock"));
			} else {
				lockAction.putValue(AbstractAction.SHORT_DESCRIPTION,
						I18NUtil.getString("conference_action_label_lock"));
				lockAction.putValue(AbstractAction.SMALL_ICON, ICON_LOCK);
			}
		}
	}

	/**
	 * Builds both cards and wires their listeners; button states are left for updateRoom and
	 * setChatMode. Any exception is printed and construction carries on with whatever had been
	 * built.
	 */
	private void initGUI() {
		try {
			this.setLayout(thisLayout);
			this.setPreferredSize(new java.awt.Dimension(640, 480));
			this.setMinimumSize(new java.awt.Dimension(520, 300));
			// Join Page
			{
				panelJoin = new JPanel();
				// Added first, so CardLayout shows the join card until setDisplayPage picks one.
				this.add(panelJoin, DisplayPage.JOIN.name());
				GridBagLayout panelJoinLayout = new GridBagLayout();
				panelJoin.setLayout(panelJoinLayout);
				panelJoin.setBackground(UIConstants.COLOR_DIALOG_BACKGROUND);
				{
					lblPhoto_ = new JLabel();
					panelJoin.add(lblPhoto_, new GridBagConstraints(0, 1, 1, 2,
							0.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
							0, 0));
					lblPhoto_.setIcon(UIConstants.ICON_CONFERENCEROOM_IDLE_64);
					lblPhoto_.setPreferredSize(new java.awt.Dimension(64, 64));
					lblPhoto_.setMinimumSize(new java.awt.Dimension(64, 64));
					lblPhoto_.setMaximumSize(new java.awt.Dimension(64, 64));
				}
				{
					lblSubject_ = new JLabel();
					panelJoin.add(lblSubject_, new GridBagConstraints(1, 1, 1,
							1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
							GridBagConstraints.NONE, new Insets(8, 15, 0, 0),
							0, 0));
					lblSubject_.setFont(UIConstants.FONT_14_PLAIN);
					lblSubject_.setText("Room Subject");
				}
				{
					joinPanel = new JPanel();
					BoxLayout jPanel4Layout = new BoxLayout(joinPanel,
							BoxLayout.X_AXIS);
					joinPanel.setLayout(jPanel4Layout);
					panelJoin.add(joinPanel, new GridBagConstraints(0, 4, 2, 1,
							0.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.NONE, new Insets(0, 0, 0, 0),
							0, 0));
					joinPanel.setOpaque(false);
					joinPanel.setBorder(BorderFactory.createEmptyBorder(60, 0,
							0, 0));

					// The join button is a rounded label, not a JButton; clicks reach
					// btnJoin_MouseClicked through a mouse listener.
					btnJoin_ = new RoundedCornerLabel(I18NUtil.getString("conference_btn_join"),
							null, UIConstants.BACKGROUND_UNJOINED_NORMAL,
							UIConstants.BACKGROUND_UNJOINED_OVER,
							UIConstants.BACKGROUND_UNJOINED_PRESSED);
					joinPanel.add(btnJoin_);
					btnJoin_.setArc(36);
					btnJoin_.setForeground(Color.WHITE);
					btnJoin_.setFont(UIConstants.FONT_14_BOLD);
					btnJoin_.setCursor(UIConstants.CURSOR_HAND);
					btnJoin_.setBorder(BorderFactory.createEmptyBorder(8, 20,
							10, 20));
					btnJoin_.setAlignmentY(1.0f);
					btnJoin_.addMouseListener(new MouseAdapter() {
						public void mouseClicked(MouseEvent evt) {
							btnJoin_MouseClicked(evt);
						}
					});

					// Spinner that replaces the join button while verification runs; hidden again
					// by updateRoom or verifyFailed.
					lblProcessing_ = new JLabel();
					joinPanel.add(lblProcessing_);
					lblProcessing_
							.setForeground(UIConstants.BACKGROUND_UNJOINED_NORMAL);
					lblProcessing_
							.setText(I18NUtil
									.getString("conference_notice_join_processing"));
					lblProcessing_.setIcon(UIConstants.ICON_LOADING24);
					lblProcessing_.setFont(UIConstants.FONT_14_BOLD);
					lblProcessing_.setAlignmentY(1.0f);
					lblProcessing_.setIconTextGap(20);
					lblProcessing_
							.setHorizontalTextPosition(SwingConstants.CENTER);
					lblProcessing_
							.setVerticalTextPosition(SwingConstants.BOTTOM);
					lblProcessing_.setBorder(BorderFactory.createEmptyBorder(0,
							0, 5, 0));
					lblProcessing_.setVisible(false);
				}
			}
			// Chat Page
			{
				panelChat = new JPanel();
				this.add(panelChat, DisplayPage.CHAT.name());
				GridBagLayout panelChatLayout = new GridBagLayout();
				panelChat.setLayout(panelChatLayout);

				{
					// Header grid: photo in column 0 across three rows, title in row 0, chairman
					// in row 1, member count in row 2, the button menu in column 3, then the
					// disable reason in row 3 and the search bar in row 4 across all columns.
					panelHeader = new GradientPanel(SwingConstants.NORTH,
							UIConstants.COLOR_HEADER_BACKGROUND_FROM,
							UIConstants.COLOR_HEADER_BACKGROUND_TO);
					panelChat.add(panelHeader, new GridBagConstraints(0, 0, 2,
							1, 1.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
							0));
					GridBagLayout jPanel1Layout = new GridBagLayout();
					panelHeader.setLayout(jPanel1Layout);
					panelHeader.setBorder(UIConstants.BORDER_HEADER);
					{
						lblPhoto = new JLabel();
						panelHeader.add(lblPhoto, new GridBagConstraints(0, 0,
								1, 3, 0.0, 0.0, GridBagConstraints.WEST,
								GridBagConstraints.NONE,
								new Insets(0, 0, 0, 0), 0, 0));
						lblPhoto.setIcon(GraphicUtil.scale(
								UIConstants.ICON_CONFERENCEROOM_IDLE_64, 64, 64));
						lblPhoto.setPreferredSize(new java.awt.Dimension(64, 64));
						lblPhoto.setMinimumSize(new java.awt.Dimension(64, 64));
						lblPhoto.setMaximumSize(new java.awt.Dimension(64, 64));
						lblPhoto.addMouseListener(new MouseAdapter() {
							public void mousePressed(MouseEvent evt) {
								lblPhotoMousePressed(evt);
							}
						});
					}
					{
						panelTitle = new JPanel();
						panelHeader.add(panelTitle, new GridBagConstraints(1,
								0, 2, 1, 1.0, 0.0,
								GridBagConstraints.WEST,
								GridBagConstraints.HORIZONTAL, new Insets(4, 12,
										0, 0), 0, 0));
						BoxLayout panelTitleLayout = new BoxLayout(panelTitle,
								BoxLayout.X_AXIS);
						panelTitle.setLayout(panelTitleLayout);
						panelTitle.setOpaque(false);
						{
							lblSubject = new JLabel();
							panelTitle.add(lblSubject);
							lblSubject.setFont(UIConstants.FONT_14_BOLD);
							mRoomDisplayName = " ";
							lblSubject.setText(mRoomDisplayName);
						}
						panelTitle.add(Box.createHorizontalStrut(5));
					}
					{
						headerChairman = new JLabel();
						panelHeader.add(headerChairman,
								new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
										GridBagConstraints.WEST,
										GridBagConstraints.NONE, new Insets(4,
												12, 0, 0), 0, 0));
						headerChairman
								.setText(I18NUtil.getString("conference_label_chairman"));
						headerChairman.setForeground(UIConstants.COLOR_LIGHT_GRAY);
					}
					{
						nbChairman = new JLabel();
						panelHeader.add(nbChairman, new GridBagConstraints(2,
								1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
								GridBagConstraints.BOTH, new Insets(4, 8,
										0, 0), 0, 0));
					}
					{
						headerMember = new JLabel();
						panelHeader.add(headerMember, new GridBagConstraints(1,
								2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
								GridBagConstraints.NONE, new Insets(4, 12, 0, 0),
								0, 0));
						headerMember
								.setText(I18NUtil.getString("chatroom_label_participants") + " : ");
						headerMember.setForeground(UIConstants.COLOR_LIGHT_GRAY);
					}
					{
						lblMemberCount = new JLabel();
						panelHeader.add(lblMemberCount,
								new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0,
										GridBagConstraints.WEST,
										GridBagConstraints.NONE, new Insets(4, 8,
												0, 0), 0, 0));
						// Shows a count of zero until the first refresh fills in the real number.
						lblMemberCount.setText(String.format(I18NUtil.getString("chat_label_participant_count"), 0));
					}
					{
						// Holds the header call controls, the layout toggle and the config menu
						// button, in that order.
						mMenuPanel = new JPanel();
						mMenuPanel.setOpaque(false);
						FlowLayout panelEndcallLayout = new FlowLayout();
						panelEndcallLayout.setAlignment(FlowLayout.LEFT);
						panelEndcallLayout.setVgap(0);
						panelEndcallLayout.setHgap(5);
						mMenuPanel.setLayout(panelEndcallLayout);
						panelHeader.add(mMenuPanel, new GridBagConstraints(3,
								0, 1, 3, 0.0, 0.0, GridBagConstraints.NORTHEAST,
								GridBagConstraints.NONE, new Insets(5, 5, 0, 0),
								0, 0));
						// btnCall
						{
							btnCall2 = new ImageLabel(UIConstants.ICON_VOICE_CALL_SMALL,
									I18NUtil.getString("abook_popup_btn_talk"));
							mMenuPanel.add(btnCall2);
							btnCall2.setPreferredSize(new java.awt.Dimension(
									btnCall2.calculatePreferWidth(), 32));
							btnCall2.setHorizontalAlignment(SwingConstants.CENTER);
							btnCall2.setBorder(UIConstants.BORDER_CONFIG_BUTTON);
							btnCall2.setCursor(UIConstants.CURSOR_HAND);
							btnCall2.setArc(12);
							btnCall2.setVisible(false);
							btnCall2.setEnabled(false);
							btnCall2.addMouseListener(new MouseAdapter() {
								@Override
								public void mousePressed(MouseEvent evt) {
									// Each click handler checks isEnabled so that a disabled label
									// does nothing.
									if (btnCall2.isEnabled())
									{
										Log.i(Chatroom.class.getSimpleName(), "room start dial:" + mRoomJid);
										ChatRoomManager.startDialOut(btnCall2, mRoomJid);
									}
								}
							});
						}
						// btnHangup
						{
							btnHangup2 = new ImageLabel(UIConstants.ICON_VOICE_END_SMALL, I18NUtil.getString("call_btn_hangup"));
							mMenuPanel.add(btnHangup2);
							btnHangup2.setPreferredSize(new java.awt.Dimension(
									btnHangup2.calculatePreferWidth(), 32));
							btnHangup2.setHorizontalAlignment(SwingConstants.CENTER);
							btnHangup2.setBorder(UIConstants.BORDER_CONFIG_BUTTON);
							btnHangup2.setCursor(UIConstants.CURSOR_HAND);
							btnHangup2.setArc(12);
							btnHangup2.setVisible(false);
							btnHangup2.setEnabled(false);
							btnHangup2.addMouseListener(new MouseAdapter() {
								@Override
								public void mousePressed(MouseEvent evt) {
									if (btnHangup2.isEnabled()) {
										PhoneAgent.getInstance().hangupMeetme(
												mRoomJid);
									}
								}
							});
						}
						// btnMuteSelf
						{
							btnMuteSelf2 = new ImageLabel(UIConstants.ICON_CHAT_MIC_SMALL,
									I18NUtil.getString("call_btn_click_mute"));
							mMenuPanel.add(btnMuteSelf2);
							btnMuteSelf2.setPreferredSize(new java.awt.Dimension(
									btnMuteSelf2.calculatePreferWidth(), 32));
							btnMuteSelf2.setHorizontalAlignment(SwingConstants.CENTER);
							btnMuteSelf2.setBorder(UIConstants.BORDER_CONFIG_BUTTON);
							btnMuteSelf2.setCursor(UIConstants.CURSOR_HAND);
							btnMuteSelf2.setArc(12);
							btnMuteSelf2.setVisible(false);
							btnMuteSelf2.setEnabled(false);
							btnMuteSelf2.addMouseListener(new MouseAdapter() {
								public void mousePressed(MouseEvent evt) {
									onClickMuteButton();
								}
							});
						}
						{
							// updateConfRoomLayoutModeUI replaces this icon and tooltip on the
							// first layout change.
							btnLayout = new ImageLabel(
									ConfRoomLayoutMode.NO_MEMBER.getIcon());
							mMenuPanel.add(btnLayout);
							btnLayout.setToolTipText(ConfRoomLayoutMode.MEMBER
									.getToolTip());
							btnLayout.setPreferredSize(new java.awt.Dimension(40,
									32));
							btnLayout.setMinimumSize(new java.awt.Dimension(40,
									32));
							btnLayout.setMaximumSize(new java.awt.Dimension(40,
									32));
							btnLayout.setHorizontalAlignment(SwingConstants.CENTER);
							btnLayout
									.setBorder(UIConstants.BORDER_CONFIG_BUTTON);
							btnLayout.setCursor(UIConstants.CURSOR_HAND);
							btnLayout.setArc(12);
							btnLayout.addMouseListener(new MouseAdapter() {
								@Override
								public void mousePressed(MouseEvent e) {
									if (btnLayout.isEnabled()) {
										switchLayout();
									}
								}
							});
						}
						{
							btnConfig = new ImageLabel(UIConstants.ICON_MENU);
							mMenuPanel.add(btnConfig);
							btnConfig.setToolTipText(I18NUtil.getString("common_btn_config"));
							btnConfig.setPreferredSize(new java.awt.Dimension(32,
									32));
							btnConfig.setMinimumSize(new java.awt.Dimension(32,
									32));
							btnConfig.setMaximumSize(new java.awt.Dimension(32,
									32));
							btnConfig.setHorizontalAlignment(SwingConstants.CENTER);
							btnConfig.setBorder(UIConstants.BORDER_CONFIG_BUTTON);
							btnConfig.setCursor(UIConstants.CURSOR_HAND);
							btnConfig.setArc(12);

							// Left empty here; initConfigPopup fills it once the admin set is
							// known.
							popupMenuConfig = new JPopupMenu();
							setComponentPopupMenu(btnConfig, popupMenuConfig);
						}
					}
					{
						// DISABLED Reason
						disableReasonLabel = new JLabel();
						disableReasonLabel.setFont(UIConstants.FONT_16_PLAIN);
						disableReasonLabel.setText("");
						disableReasonLabel.setVisible(false);
						panelHeader.add(disableReasonLabel,
								new GridBagConstraints(0, 3, 4, 1, 0.0, 0.0,
										GridBagConstraints.CENTER,
										GridBagConstraints.NONE, new Insets(0, 0,
												0, 0), 0, 0));
					}
					// 搜尋
					panelHeader.add(getSearchControlPanel(),
							new GridBagConstraints(0, 4, 4, 1, 0.0, 0.0,
									GridBagConstraints.CENTER,
									GridBagConstraints.NONE, new Insets(0, 0, 0,
											0), 0, 0));
				}
				{
					// A resize weight of 1 gives all extra width to the chat side, so the
					// participant panel keeps its width when the window grows.
					jSplitPane2 = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
					jSplitPane2.setResizeWeight(1);
					jSplitPane2.setBorder(BorderFactory.createEmptyBorder());
					panelChat.add(jSplitPane2, new GridBagConstraints(0, 2, 1,
							1, 1.0, 1.0, GridBagConstraints.CENTER,
							GridBagConstraints.BOTH, new Insets(0, 0, 0, 0),
							0, 0));

					{
						// Likewise extra height goes to the message history, not to the input
						// area.
						jSplitPane1 = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
						jSplitPane1.setResizeWeight(1);
						jSplitPane1.setBorder(BorderFactory.createEmptyBorder());
						jSplitPane2.add(jSplitPane1, JSplitPane.LEFT);
						{
							jSplitPane1.add(getMessageLayerPanel(), JSplitPane.TOP);
						}
						{
							jPanel100 = new JPanel();
							BorderLayout jPanel100Layout = new BorderLayout();
							jPanel100.setLayout(jPanel100Layout);
							jSplitPane1.add(jPanel100, JSplitPane.BOTTOM);
						}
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
								{
									// Running grid column; each toolbar item takes the next column
									// in the order it is added.
									int x = 0;
									{
										// Read once here; the PERSONAL_INFO_CHANGED handler
										// re-reads both permissions and reapplies them.
										boolean hasFilePermission = PreferencesUtil
												.hasChatFileActionPermission(UCChatClient.context);
										boolean hasPhotoPermission = PreferencesUtil
												.hasChatPhotoActionPermission(UCChatClient.context);
										{
											btnSendFile = new ImageLabel(UIConstants.ICON_FILE,
													I18NUtil.getString("chat_btn_send_file"));
											jToolBar1.add(btnSendFile,
													new GridBagConstraints(x++, 0, 1,
															1, 0.0, 0.0,
															GridBagConstraints.WEST,
															GridBagConstraints.NONE,
															new Insets(0, 5, 0, 0), 0,
															0));
											btnSendFile.setFont(UIConstants.FONT_14_PLAIN);
											btnSendFile.setBorder(Chatroom.BORDER_BTN_MESSAGE);
											btnSendFile.setNormalBorderColor(null);
											btnSendFile.setCursor(UIConstants.CURSOR_HAND);
											btnSendFile.addMouseListener(new MouseAdapter() {
												@Override
												public void mousePressed(MouseEvent evt) {
													if (btnSendFile.isEnabled()) {
														btnSendFileMouseClicked(evt);
													}
												}
											});
											btnSendFile.setVisible(hasFilePermission);
										}
										{
											jSeparator0 = new JSeparator();
											jToolBar1.add(jSeparator0,
													new GridBagConstraints(x++, 0, 1,
															1, 0.0, 0.0,
															GridBagConstraints.CENTER,
															GridBagConstraints.NONE,
															new Insets(0, 5, 0, 5), 0,
															0));
											jSeparator0.setPreferredSize(new Dimension(2, 20));
											jSeparator0.setOrientation(SwingConstants.VERTICAL);
											jSeparator0.setVisible(hasFilePermission);
										}
										{
											btnScreenCapture = new ImageLabel(
													UIConstants.ICON_SCREEN_CAPTURE,
													I18NUtil.getString("chat_btn_screen_capture"));
											jToolBar1.add(btnScreenCapture,
													new GridBagConstraints(x++, 0, 1,
															1, 0.0, 0.0,
															GridBagConstraints.WEST,
															GridBagConstraints.NONE,
															new Insets(0, 5, 0, 0), 0,
															0));
											btnScreenCapture.setFont(UIConstants.FONT_14_PLAIN);
											btnScreenCapture.setBorder(Chatroom.BORDER_BTN_MESSAGE);
											btnScreenCapture.setNormalBorderColor(null);
											btnScreenCapture
													.setCursor(UIConstants.CURSOR_HAND);
											btnScreenCapture
													.addMouseListener(new MouseAdapter() {
														@Override
														public void mousePressed(
																MouseEvent evt) {
															if (btnScreenCapture
																	.isEnabled()) {
																btnScreenCaptureMouseClicked(evt);
															}
														}
													});
											btnScreenCapture.setVisible(hasPhotoPermission);
										}
										{
											jSeparator1 = new JSeparator();
											jToolBar1.add(jSeparator1,
													new GridBagConstraints(x++, 0, 1,
															1, 0.0, 0.0,
															GridBagConstraints.CENTER,
															GridBagConstraints.NONE,
															new Insets(0, 5, 0, 5), 0,
															0));
											jSeparator1.setPreferredSize(new Dimension(2, 20));
											jSeparator1.setOrientation(SwingConstants.VERTICAL);
											jSeparator1.setVisible(hasPhotoPermission);
										}
										{
											btnSendSticker = new ImageLabel(
													UIConstants.ICON_STICKER,
													I18NUtil.getString("chat_msg_type_sticker"));
											jToolBar1.add(btnSendSticker,
													new GridBagConstraints(x++, 0, 1,
															1, 0.0, 0.0,
															GridBagConstraints.WEST,
															GridBagConstraints.NONE,
															new Insets(0, 0, 0, 0), 0,
															0));
											btnSendSticker.setFont(UIConstants.FONT_14_PLAIN);
											btnSendSticker.setBorder(Chatroom.BORDER_BTN_MESSAGE);
											btnSendSticker.setNormalBorderColor(null);
											btnSendSticker
													.setCursor(UIConstants.CURSOR_HAND);
											btnSendSticker
													.addMouseListener(new MouseAdapter() {
														@Override
														public void mousePressed(
																MouseEvent evt) {
															if (btnSendSticker
																	.isEnabled()) {
																btnSendStickerMouseClicked(evt);
															}
														}
													});
										}
										{
											jSeparator2 = new JSeparator();
											jToolBar1.add(jSeparator2,
													new GridBagConstraints(x++, 0, 1,
															1, 0.0, 0.0,
															GridBagConstraints.CENTER,
															GridBagConstraints.NONE,
															new Insets(0, 5, 0, 5), 0,
															0));
											jSeparator2.setPreferredSize(new Dimension(2, 20));
											jSeparator2.setOrientation(SwingConstants.VERTICAL);
										}
										{
											btnSendEmoticon = new ImageLabel(
													UIConstants.ICON_EMOTICON,
													I18NUtil.getString("chat_msg_type_emoticon"));
											jToolBar1.add(btnSendEmoticon,
													new GridBagConstraints(x++, 0, 1,
															1, 0.0, 0.0,
															GridBagConstraints.WEST,
															GridBagConstraints.NONE,
															new Insets(0, 0, 0, 0), 0,
															0));
											btnSendEmoticon.setFont(UIConstants.FONT_14_PLAIN);
											btnSendEmoticon.setBorder(Chatroom.BORDER_BTN_MESSAGE);
											btnSendEmoticon.setNormalBorderColor(null);
											btnSendEmoticon
													.setCursor(UIConstants.CURSOR_HAND);
											btnSendEmoticon
													.addMouseListener(new MouseAdapter() {
														@Override
														public void mousePressed(
																MouseEvent evt) {
															if (btnSendEmoticon
																	.isEnabled()) {
																btnSendEmoticonMouseClicked(evt);
															}
														}
													});
										}
										{
											// The only item with weight, it absorbs spare width
											// and pushes the call controls to the right edge.
											lblPadding = new JLabel();
											jToolBar1.add(lblPadding,
													new GridBagConstraints(x++, 0, 1,
															1, 1.0, 1.0,
															GridBagConstraints.CENTER,
															GridBagConstraints.BOTH,
															new Insets(0, 0, 0, 0), 0,
															0));
										}
										{
											btnCall = new ImageLabel(
													UIConstants.ICON_VOICE_CHAT,
													I18NUtil.getString("abook_popup_btn_talk"));
											jToolBar1.add(btnCall,
													new GridBagConstraints(x++, 0, 1,
															1, 0.0, 0.0,
															GridBagConstraints.EAST,
															GridBagConstraints.NONE,
															new Insets(0, 0, 0, 0), 0,
															0));
											btnCall.setFont(UIConstants.FONT_14_PLAIN);
											btnCall.setBorder(Chatroom.BORDER_BTN_MESSAGE);
											btnCall.setNormalBorderColor(null);
											btnCall.setCursor(UIConstants.CURSOR_HAND);
											btnCall.addMouseListener(new MouseAdapter() {
												@Override
												public void mousePressed(
														MouseEvent evt) {
													if (btnCall.isEnabled()) {
														Log.i(ConferenceChatroom.class.getSimpleName(), "conf start dial:" + mRoomJid);
														ChatRoomManager.startDialOut(btnCall, mRoomJid);
													}
												}
											});
										}
										{
											// btnHangup
											jPanelCall1 = new JPanel();
											// Holds hang-up, mute and switch-to-call-view; shown
											// while this room has an active call line and NORMAL
											// mode is on.
											FlowLayout panelEndcallLayout = new FlowLayout();
											panelEndcallLayout.setAlignment(FlowLayout.LEFT);
											panelEndcallLayout.setVgap(0);
											jPanelCall1.setLayout(panelEndcallLayout);

											jToolBar1.add(jPanelCall1,
													new GridBagConstraints(x++, 0, 1,
															1, 0.0, 0.0,
															GridBagConstraints.EAST,
															GridBagConstraints.NONE,
															new Insets(0, 0, 0, 0), 0,
															0));
											{
												btnHangup = new ImageLabel(
														UIConstants.ICON_VOICE_END);
												jPanelCall1.add(btnHangup);
												btnHangup.setToolTipText(I18NUtil.getString("call_btn_hangup"));
												btnHangup.setFont(UIConstants.FONT_14_PLAIN);
												btnHangup.setBorder(Chatroom.BORDER_BTN_MESSAGE);
												btnHangup.setNormalBorderColor(null);
												btnHangup.setCursor(UIConstants.CURSOR_HAND);
												btnHangup.addMouseListener(new MouseAdapter() {
													@Override
													public void mousePressed(
															MouseEvent evt) {
														if (btnHangup.isEnabled()) {
															// Hanging up needs an OK in the warning dialog;
															// Cancel or closing the dialog does nothing.
															int result = JOptionPane
																	.showConfirmDialog(
																			ConferenceChatroom.this,
																			I18NUtil.getString("call_title_meetme_hangup_confirm"),
																			I18NUtil.getString("common_title_warning"),
																			JOptionPane.OK_CANCEL_OPTION,
																			JOptionPane.WARNING_MESSAGE);
															if (result == JOptionPane.OK_OPTION) {
																PhoneAgent
																		.getInstance()
																		.hangupMeetme(
																				mRoomJid);
															}
														}
													}
												});
											}
											{
												jSeparator3 = new JSeparator();
												jPanelCall1.add(jSeparator3);
												jSeparator3
														.setPreferredSize(new Dimension(
																2, 20));
												jSeparator3
														.setOrientation(SwingConstants.VERTICAL);
											}
											{
												btnMuteSelf = new ImageLabel(
														UIConstants.ICON_CHAT_MIC);
												jPanelCall1.add(btnMuteSelf);
												btnMuteSelf
														.setToolTipText(I18NUtil
																.getString("call_btn_click_mute"));
												btnMuteSelf
														.setFont(UIConstants.FONT_14_PLAIN);
												btnMuteSelf.setBorder(Chatroom.BORDER_BTN_MESSAGE);
												btnMuteSelf.setNormalBorderColor(null);
												btnMuteSelf
														.setCursor(UIConstants.CURSOR_HAND);
												btnMuteSelf
														.addMouseListener(new MouseAdapter() {
															public void mousePressed(
																	MouseEvent evt) {
																onClickMuteButton();
															}
														});
											}
											{
												jSeparator4 = new JSeparator();
												jPanelCall1.add(jSeparator4);
												jSeparator4
														.setPreferredSize(new Dimension(
																2, 20));
												jSeparator4
														.setOrientation(SwingConstants.VERTICAL);
											}
											{
												// 切換到通話畫面
												btnShowCallPage = new ImageLabel(
														UIConstants.ICON_SHOW_CALL_PAGE);
												jPanelCall1.add(btnShowCallPage);
												btnShowCallPage
														.setToolTipText(I18NUtil
																.getString("chatroom_btn_switch_to_call_view"));
												btnShowCallPage
														.setFont(UIConstants.FONT_14_PLAIN);
												btnShowCallPage.setBorder(Chatroom.BORDER_BTN_MESSAGE);
												btnShowCallPage
														.setNormalBorderColor(null);
												btnShowCallPage
														.setCursor(UIConstants.CURSOR_HAND);
												btnShowCallPage
														.addMouseListener(new MouseAdapter() {
															@Override
															public void mousePressed(
																	MouseEvent evt) {
																if (btnShowCallPage
																		.isEnabled()) {
																	UCChatClient.getInstance()
																			.getMainPanel()
																			.getViewContainer()
																			.showPhonePanel(mRoomJid);
																}
															}
														});
											}
										}
									}
								}
							}
						}
						{
							// spMessage
							spMessage = new UCScrollPane();
							spMessageOut.add(spMessage, BorderLayout.CENTER);
							spMessage.setPreferredSize(new java.awt.Dimension(300, 130));

							// Enter-to-send path: blank text is ignored. A successful send clears
							// the input, the quote and the saved draft; a failed send keeps the
							// text. Focus returns to the input in both cases.
							txtMessage = new MessageInput(
									new MessageInput.MessageInputCallback() {
										@Override
										public void onSendMessage(String text) {
											if (TextUtils.isNotBlank(text)) {
												List<ChatReceiver> chatReceiverList = new ArrayList<ChatReceiver>();
												chatReceiverList.add(new ChatReceiver(mRoomJid));
												if (ChatActionUtil.sendMessage(mQuotePackageId, chatReceiverList,
														text)) {
													txtMessage.setText("");
													onReferenceRemoved(mQuotePackageId);
													UserDatabase database = UserDatabase
															.getDB(UCChatClient.context);
													database.deletePendingMessage(mRoomJid);
												}
												
												txtMessage.requestFocus();
											}
										}

										@Override
										public List<LiteContact> pickContact() {
											// Lets the input ask for reply targets; returns null
											// when the dialog is cancelled.
											return _pickContacts();
										}

										@Override
										public void focusLost() {
											// Saving on focus loss means a draft survives
											// switching rooms.
											saveDraft();
										}
									}, fileSelectionCallback, this);
							
							UserDatabase database = UserDatabase
									.getDB(UCChatClient.context);
							// Restores the draft saved for this room by saveDraft.
							String pendingMsg=database.getPendingMessage(getChatroomID());
							
							txtMessage.setPendingText(pendingMsg);

							spMessage.setViewportView(txtMessage);
						}
						
						{
							sendBtnPanel=new JPanel();
							sendBtnPanel.setBorder(BorderFactory.createEmptyBorder(15, 10, 15, 15));
							sendBtnPanel.setLayout(new BorderLayout());
							sendBtnPanel.setBackground(Color.WHITE);
							spMessageOut.add(sendBtnPanel,BorderLayout.EAST);
							
							// The button sends getMessageTextWithIconKey, so inserted emoticon
							// icons go out as their keys, then clears state exactly like the Enter
							// path.
							sendButton=new JButton();
							sendBtnPanel.add(sendButton,BorderLayout.SOUTH);
							sendButton.setText(I18NUtil.getString("chat_btn_send")+" (S)");
							
							sendButton.addActionListener(new ActionListener() {
								
								@Override
								public void actionPerformed(ActionEvent evt) {
									String docText = txtMessage.getMessageTextWithIconKey();

									if (TextUtils.isNotBlank(docText)) {
										List<ChatReceiver> chatReceiverList = new ArrayList<ChatReceiver>();
										chatReceiverList.add(new ChatReceiver(mRoomJid));
										
										if (ChatActionUtil.sendMessage(mQuotePackageId, chatReceiverList,docText)) {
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
					{
						jPanel5 = new JPanel();
						jSplitPane2.add(jPanel5, JSplitPane.RIGHT);
						BorderLayout jPanel4Layout = new BorderLayout();
						jPanel5.setLayout(jPanel4Layout);
						{
							// Buttons are created lazily by their getters and added in the order
							// invite, remove, mute, mute-all, lock.
							panelControl = new WidgetPanel(new Color(247, 247, 247));
							jPanel5.add(panelControl, BorderLayout.NORTH);
							panelControl.add(getBtnAddMember());
							panelControl.add(getBtnRemoveMember());
							panelControl.add(getBtnMute());
							panelControl.add(getBtnMuteAll());
							panelControl.add(getBtnLock());
						}
						{
							// spParticipant
							spParticipant = new UCScrollPane(82);
							spParticipant
									.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
							jPanel5.add(spParticipant, BorderLayout.CENTER);
							{
								panelParticipant = new WidgetPanel();
								panelParticipant.setBorder(BorderFactory
										.createEmptyBorder(2, 2, 2, 2));
								spParticipant.setViewportView(panelParticipant);
							}
						}
					}
					// --- setAction & Listener
					panelHeader.addComponentListener(new ComponentAdapter() {

						@Override
						public void componentResized(ComponentEvent e) {
							// Same divider rule as in setChatMode, reapplied whenever the header
							// changes size.
							if (panelHeader.getHeight() >= 0) {
								int panelHeight = PreferencesUtil
										.getChatInputAreaHeight(UCChatClient.context);
								int loc = mPanrent.getHeight()
										- panelHeader.getHeight() - panelHeight;
								if (loc > 200 && panelHeight > 200) {
									jSplitPane1.setDividerLocation(loc);
								} else {
									jSplitPane1.setDividerLocation(0.7);
								}
							}

						}

					});
					jPanel100.addComponentListener(new ComponentAdapter() {
						@Override
						public void componentResized(ComponentEvent e) {
							// Stores the current input height on every resize; the divider rule
							// reads it back, so a height set by dragging is kept across rooms and
							// sessions.
							Dimension d = jPanel100.getSize();
							if (d.getHeight() >= 0) {
								PreferencesUtil.setChatInputAreaHeight(
										UCChatClient.context, (int) d.getHeight());
							}
							if (mMessageArea != null) {
								mMessageArea.refreshScrollBar();
							}

						}
					});
					// Worked case with a parent width of 1000: a stored width of 180 puts the
					// divider at 820. With no usable stored width, it goes to 1000 - 155 = 845
					// when the list shows a vertical scrollbar, or 1000 - 135 = 865 when not.
					int panelWidth = PreferencesUtil
							.getMangPanelWidth(UCChatClient.context);
					if (panelWidth > 100) {
						jSplitPane2.setDividerLocation(mPanrent.getWidth()
								- panelWidth);
					} else {
						if (spParticipant.getVerticalScrollBar().isVisible()) {
							jSplitPane2.setDividerLocation(mPanrent.getWidth()
									- (120 + 35));
						} else {
							jSplitPane2.setDividerLocation(mPanrent.getWidth()
									- (120 + 15));
						}
					}

					// Stores the participant panel width for the next build of this view.
					jPanel5.addComponentListener(new ComponentAdapter() {

						@Override
						public void componentResized(ComponentEvent e) {
							Dimension d = jPanel5.getSize();
							if (d.getWidth() >= 0) {
								PreferencesUtil.setMangPanelWidth(
										UCChatClient.context, (int) d.getWidth());
							}
						}
					});

				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Acts only when this room has a call line. If toggleMute returns true, only showMuteMsg is
	 * set, and the PHONE_MUTE_CHANGED handler, when it runs, shows the toast and updates the
	 * icons. Otherwise this method reads the line's current mute state and updates btnMuteSelf
	 * itself. Any throwable is logged and swallowed.
	 */
	public void onClickMuteButton() {
		try {

			Log.i(ConferenceChatroom.class.getSimpleName(),
					"PhoneActivity onClickMuteButton");
			int lineIndex = PhoneAgent.getInstance().isInCall(mRoomJid);
			if (lineIndex != -1) {

				if (PhoneAgent.getInstance().toggleMute(lineIndex)) {
					showMuteMsg = true;
				} else {
					CallLine callLine = PhoneAgent.getInstance().getCallLine(lineIndex);
					if (callLine.isMute()) {
						ToastUtil.show(UCChatClient.context,
								I18NUtil.getString("call_notice_call_muted"), 10);
						btnMuteSelf.setIcon(UIConstants.ICON_CHAT_MUTE);
						btnMuteSelf.setToolTipText(I18NUtil
								.getString("call_btn_click_unmute"));
					} else {
						ToastUtil.show(UCChatClient.context,
								I18NUtil.getString("call_notice_call_unmuted"), 10);
						btnMuteSelf.setIcon(UIConstants.ICON_CHAT_MIC);
						btnMuteSelf.setToolTipText(I18NUtil.getString("call_btn_click_mute"));
					}
				}
			}
		} catch (Throwable t) {
			Log.e(ConferenceChatroom.class.getSimpleName(),
					(new StringBuilder()).append("ERROR:")
							.append(t.getLocalizedMessage()).toString(), t);
		}
	}

	/**
	 * A blank id is ignored. Any old quote is removed first, so at most one preview is ever shown.
	 */
	@Override
	public void onReferenceSelected(String packetId) {
		if (StringUtils.isBlank(packetId)) {
			return;
		}

		onReferenceRemoved(null);

		mQuotePackageId = packetId;

		referenceMsgOut = new ReferenceOut(new ReferenceOut.ReferenceClose() {

			@Override
			public void onReferenceCancel() {
				onReferenceRemoved(null);
			}

			@Override
			public void onMouseClicked() {
				// Clicking the preview or its body scrolls the history to the quoted message.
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

		// The quoted message is loaded from the local database by packet id.
		Message quoteMsg = UCDBMessage.findMsgByPacketId(UCChatClient.context,
				mQuotePackageId);
		referenceMsgOut.setMsg(quoteMsg, false);

		spMessageOut.add(referenceMsgOut, BorderLayout.NORTH);
		jPanel100.validate();
	}

	/**
	 * A blank id removes whatever quote is active. A non-blank id removes it only if it equals the
	 * current id ignoring case: with "P1" active, removing "p1" clears it and removing "P2"
	 * returns without change.
	 */
	@Override
	public void onReferenceRemoved(String packetId) {
		if (StringUtils.isNotBlank(packetId)
				&& (StringUtils.isBlank(mQuotePackageId) || !mQuotePackageId
						.equalsIgnoreCase(packetId))) {
			return;
		}

		if (referenceMsgOut != null) {
			spMessageOut.remove(referenceMsgOut);
			referenceMsgOut = null;
			mQuotePackageId = null;

			jPanel100.validate();
		}
	}

	/**
	 * 主要會議室設定功能
	 *
	 */
	private void initConfigPopup() {
		// The admin check uses the manager JID set, so initMeetmeRoomManagerJidData must run
		// first. Renaming and ending the meeting are added only for admins.
		boolean isAdmin = isRoomAdmin(PreferencesUtil.getUserJid(UCChatClient.context));

		popupMenuConfig.add(favoriteAction); // 加入我的最愛
		if (isAdmin) {
			popupMenuConfig.add(changeConfNameAction); // 修改會議室名稱
		}
		popupMenuConfig.add(notificationAction); // 不接收通知
		popupMenuConfig.add(showMeetmeAction); // 顯示通話通知
		popupMenuConfig.addSeparator();

		popupMenuConfig.add(exitMeetmeAction); // 離開會議室
		if (isAdmin) {
			popupMenuConfig.add(endMeetmeAction); // 結束會議
		}
	}

	/**
	 * Empties the menu and detaches the property listeners that adding actions to it registered;
	 * it runs before every rebuild, so the menu does not accumulate duplicate items.
	 */
	private void cleanConfigPopup() {
		popupMenuConfig.removeAll();
		ListenerCleaner.cleanPropertyChangeListener(notificationAction);
		ListenerCleaner.cleanPropertyChangeListener(favoriteAction);
		ListenerCleaner.cleanPropertyChangeListener(changeConfNameAction);
		ListenerCleaner.cleanPropertyChangeListener(showMeetmeAction);
		ListenerCleaner.cleanPropertyChangeListener(exitMeetmeAction);
		ListenerCleaner.cleanPropertyChangeListener(endMeetmeAction);

	}

	/**
	 * Toggles whether call events for this room are shown in the history, then reloads the history
	 * so the change takes effect at once.
	 */
	class ShowMeetmeMsgAction extends AbstractAction {

		boolean showText;

		public ShowMeetmeMsgAction(boolean showText) {
			this.showText = showText;
			if (showText) {
				this.putValue(AbstractAction.NAME, I18NUtil.getString("conference_btn_display_voice_action"));
			} else {
				this.putValue(AbstractAction.SHORT_DESCRIPTION, I18NUtil.getString("conference_btn_display_voice_action"));
			}
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			boolean isShow = PreferencesUtil.isMeetmeShowEnabled(
					UCChatClient.context, mRoomJid);
			if (isShow) {
				PreferencesUtil.removeFromMeetmeShowList(UCChatClient.context, mRoomJid);
				updateMeetmeShowAction(false);
			} else {
				PreferencesUtil.addToMeetmeShowList(UCChatClient.context, mRoomJid);
				updateMeetmeShowAction(true);
			}
			ToastUtil.show(UCChatClient.context, I18NUtil.getString("common_notice_update_success"), 10);
			// Other views are told about the change through a message-changed broadcast for this
			// room.
			BroadcastUtil.sendMsgChangedEvent(UCChatClient.context, mRoomJid);
			loadLast();
		}
	}

	/**
	 * 修改會議室名稱
	 *
	 */
	class ChangeConferenceroomNameAction extends AbstractAction {

		boolean showText;

		public ChangeConferenceroomNameAction(boolean showText) {
			this.showText = showText;
			if (showText) {
				this.putValue(AbstractAction.NAME, I18NUtil.getString("conference_fun_update_name"));
			} else {
				this.putValue(AbstractAction.SHORT_DESCRIPTION, I18NUtil.getString("conference_fun_update_name"));
			}
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			// The rename panel is built on the event thread with the current title, and its text
			// field takes focus.
			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					ChatRoomInfo roomInfo = ChatRoomManager.getChatRoom(
							UCChatClient.context, mRoomJid);
					String roomTitle = ChatRoomUtil.getConfRoomTitle(
							UCChatClient.context, roomInfo, meetmeRoom, false,
							false);
					ChangeConferenceroomNamePanel ccnp = new ChangeConferenceroomNamePanel(
							mRoomJid, roomTitle);
					UCChatClient.getInstance().showGlassPanel(ccnp, true);
					ccnp.focusTextField();
				}
			});
		}
	}

	class ExitMeetmeAction extends AbstractAction {

		public ExitMeetmeAction(boolean showText) {
			if (showText) {
				this.putValue(AbstractAction.NAME, I18NUtil.getString("conference_btn_exit"));
			} else {
				this.putValue(AbstractAction.SHORT_DESCRIPTION, I18NUtil.getString("conference_btn_exit"));
			}
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			ConferenceChatroom.doExitMeetmeAction(mRoomJid);
		}

	}

	/**
	 * Static so it can run without an open view. It leaves the chat room, hangs up any call to it,
	 * and, when a meeting record exists, deletes the locally stored role data and leaves the
	 * meeting.
	 */
	public static void doExitMeetmeAction(String roomJid) {
		// 1. 離開聊天室
		WebAgent.getInstance().exitRoom(roomJid);
		// 2. 掛斷會議通話
		PhoneAgent.getInstance().hangupMeetme(roomJid);
		LiteConferenceRoom liteRoom = MeetmeManager.getMeetme(
				UCChatClient.context, roomJid);
		if (liteRoom != null) {
			UserDatabase database = UserDatabase
					.getDB(UCChatClient.context);
			database.deleteConferenceRoleInfo(liteRoom.getRoomId());
			WebAgent.getInstance().leaveConference(liteRoom.getRoomId());
		}
	}

	/*
	 * 會議管理功能
	 */

	/**
	 * 結束會議
	 */
	class EndMeetmeAction extends AbstractAction {
		/**
		 * Built with text, as used in the config menu; the icon is set only for the tooltip form.
		 */
		public EndMeetmeAction(boolean showText) {
			if (showText) {
				this.putValue(AbstractAction.NAME, I18NUtil.getString("conference_title_end"));
			} else {
				this.putValue(AbstractAction.SHORT_DESCRIPTION, I18NUtil.getString("conference_title_end"));
				this.putValue(AbstractAction.SMALL_ICON,
						IChatroom.ICON_END);
			}
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			doEndMeetme();
		}
	}

	/**
	 * 加入會議成員
	 */
	private synchronized void _addMember() {
		// Offers every employee not already in the list; current employee and location JIDs are
		// excluded in the query. Confirmed picks get an invite toast and an invite request.
		mCurrentAction = ACTION_PLUS;

		Set<String> exculsiveJIDs = new HashSet<String>();
		for (ChatRoomItem item : mParticipantsDataList) {
			if (item instanceof ChatRoomMember) {
				ChatRoomMember m = (ChatRoomMember) item;
				if (JidUtil.isEmployeeJid(m.getJid())) {
					exculsiveJIDs.add(m.getJid());
				} else if (JidUtil.isLocationJid(m.getJid())) {
					exculsiveJIDs.add(m.getJid());
				}
			}
		}

		List<AddressBookGroup<LiteContact>> itemList = UCDBContact
				.getContactsOrderByName(UCChatClient.context, null, 0, exculsiveJIDs);

		List<LiteContact> candidateContacts = new ArrayList<LiteContact>();
		for (AddressBookGroup<LiteContact> contactGroup : itemList) {
			for (LiteContact c : contactGroup.getDataList()) {
				if (JidUtil.isEmployeeJid(c.getJid())) {
					candidateContacts.add(c);
				}
			}
		}

		MainPanel mainPanel = UCChatClient.getInstance().getMainPanel();
		String caption = I18NUtil.getString("conference_select_members_to_invite");

		SelectContactResult result = mainPanel.showSelectContactDialog(
				caption, candidateContacts);

		if (result != null) {
			List<LiteContact> participants = result.getParticipants();
			List<String> participantJIDs = new ArrayList<String>();
			for (LiteContact participant : participants) {
				participantJIDs.add(participant.getJid());
			}
			// invite
			ToastUtil.showShort(String.format(I18NUtil.getString("chatroom_notice_invite_processing"),
					getContactDispTitle(participants)));
			WebAgent.getInstance().inviteRoomParticipants(mRoomJid, participantJIDs);
		}
	}

	/**
	 * Pushes the current kick and mute candidates to the selection dialogs in MainPanel so an open
	 * dialog stays current. Kick candidates are the non-admins; mute candidates are non-admins
	 * other than the login user who are in the call.
	 */
	private void refreshSelectionList() {
		List<ChatRoomItem> kickCandidateContacts = new ArrayList<ChatRoomItem>();
		for (ChatRoomItem item : mParticipantsDataList) {
			if (item instanceof ChatRoomMember) {
				ChatRoomMember m = (ChatRoomMember) item;
				if (!m.isAdmin()) { // never kick admin
					kickCandidateContacts.add(m);
				}
			}
		}
		MainPanel mainPanel = UCChatClient.getInstance().getMainPanel();
		mainPanel.updateKickSelectMeetmeItemDialog(kickCandidateContacts);

		List<ChatRoomItem> muteCandidateContacts = new ArrayList<ChatRoomItem>();
		String selfJid = PreferencesUtil
				.getUserJid(UCChatClient.context);
		for (ChatRoomItem item : mParticipantsDataList) {
			if (item instanceof ChatRoomMember) {
				ChatRoomMember m = (ChatRoomMember) item;
				if (selfJid.equals(m.getJid()) || m.isAdmin()) { // skip self and
														// admin
					continue;
				}

				boolean meetmeOn = m.isMeetmeOn();
				if (meetmeOn) {
					muteCandidateContacts.add(m);
				}
			}
		}
		mainPanel.updateMuteSelectMeetmeItemDialog(muteCandidateContacts);
	}

	/**
	 * 移除會議成員
	 */
	private void _removeMember() {
		// Each call toggles kick selection and turns mute selection off before opening the kick
		// dialog.
		mCurrentAction = ACTION_MINUS;

		if (meetmeRoom != null) {
			if (mMinusSelection) {
				mMinusSelection = false;
			} else {
				mMinusSelection = true;
			}
		}

		mMuteSelection = false;
		List<ChatRoomItem> candidateContacts = new ArrayList<ChatRoomItem>();
		for (ChatRoomItem item : mParticipantsDataList) {
			if (item instanceof ChatRoomMember) {
				ChatRoomMember m = (ChatRoomMember) item;
				if (!m.isAdmin()) { // never kick admin
					candidateContacts.add(m);
					continue;
				}
			}
		}

		MainPanel mainPanel = UCChatClient.getInstance().getMainPanel();
		String caption = I18NUtil.getString("conference_select_members_to_kick");
		SelectMeetmeItemResult result = mainPanel.showKickSelectMeetmeItemDialog(
				caption, candidateContacts);

		if (result != null) {
			List<ChatRoomItem> participants = result.getParticipants();
			ToastUtil.showShort(String.format(I18NUtil.getString("chatroom_notice_kick_processing"),
					getDispTitle(participants)));

			List<ChatRoomMember> toRemoveList = new ArrayList<ChatRoomMember>();
			List<String> removeMemberJidList = new ArrayList<String>();
			for (ChatRoomItem m : participants) {
				if (m instanceof ChatRoomMember) {
					toRemoveList.add((ChatRoomMember) m);
				}
			}

			// Employees are kicked from the call with their employee id and also removed from the
			// chat room; other entries are only kicked from the call by user number.
			// removeRoomMembers runs even when no employee was picked.
			for (ChatRoomMember crm : toRemoveList) {
				LiteContact empContact = null;
				if (JidUtil.isEmployeeJid(crm.getJid())) {
					empContact = ContactManager.getContact(UCChatClient.context,
							crm.getJid());
					removeMemberJidList.add(crm.getJid());
				}

				// kick
				if (meetmeRoom != null && meetmeRoom.getRoomId() != null) {

					if (empContact != null) {
						WebAgent.getInstance().kickUser(
								meetmeRoom.getRoomId(), crm.getMeetmeUserNo(),
								empContact.getId());
					} else {
						WebAgent.getInstance().kickUser(
								meetmeRoom.getRoomId(), crm.getMeetmeUserNo());
					}
				}
			}
			WebAgent.getInstance().removeRoomMembers(mRoomJid, removeMemberJidList);
		}
	}

	class MuteAction extends AbstractAction {

		public MuteAction(boolean showText) {
			if (showText) {
				this.putValue(AbstractAction.NAME,
						I18NUtil.getString("conference_action_label_mute"));
			} else {
				this.putValue(AbstractAction.SHORT_DESCRIPTION,
						I18NUtil.getString("conference_action_label_mute"));
				this.putValue(AbstractAction.SMALL_ICON,
						IChatroom.ICON_MUTE);
			}
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			_mute();
		}
	}

	/**
	 * 禁麥/解麥功能
	 *
	 */
	private synchronized void _mute() {

		// Each call toggles mute selection, turns kick selection off and opens a dialog
		// pre-checked with the muted users.
		mCurrentAction = ACTION_MUTE;

		if (meetmeRoom != null) {
			if (mMuteSelection) {
				mMuteSelection = false;
			} else {
				mMuteSelection = true;
			}
		}
		mMinusSelection = false;

		List<ChatRoomItem> candidateContacts = new ArrayList<ChatRoomItem>();
		List<ChatRoomItem> mutedContacts = new ArrayList<ChatRoomItem>();

		String selfJid = PreferencesUtil
				.getUserJid(UCChatClient.context);
		for (ChatRoomItem item : mParticipantsDataList) {
			if (item instanceof ChatRoomMember) {
				ChatRoomMember m = (ChatRoomMember) item;
				if (selfJid.equals(m.getJid()) || m.isAdmin()) { // skip self and
														// admin
					continue;
				}

				boolean meetmeOn = m.isMeetmeOn();
				if (meetmeOn) {
					candidateContacts.add(m);

					boolean isMuted = m.isMeetmeIsMute();
					if (isMuted) {
						mutedContacts.add(m);
					}
				}
			}
		}

		MainPanel mainPanel = UCChatClient.getInstance().getMainPanel();
		String caption = I18NUtil.getString("conference_select_members_to_mute");
		SelectMeetmeItemResult result = mainPanel.showMuteSelectMeetmeItemDialog(
				caption, candidateContacts, mutedContacts, true);

		// Turns the dialog result into two change sets. Worked case: muted before {A, B}, checked
		// now {B, C}. retainAll leaves the unchanged {B}; removing that from the checked list
		// gives {C} to mute; removing it from the old muted list gives {A} to unmute.
		if (result != null) {
			List<ChatRoomItem> originalMutedContacts = new ArrayList<ChatRoomItem>(
					mutedContacts);

			List<ChatRoomItem> newMutedParticipants = result.getParticipants();

			originalMutedContacts.retainAll(newMutedParticipants);
			newMutedParticipants.removeAll(originalMutedContacts);
			mutedContacts.removeAll(originalMutedContacts);

			if (newMutedParticipants.size() != 0
					&& mutedContacts.size() != 0) {
				ToastUtil.showLong(String.format(I18NUtil.getString("conference_mute_process"),
						getDispTitle(newMutedParticipants),
						getDispTitle(mutedContacts)));
			} else if (newMutedParticipants.size() != 0) {
				ToastUtil.showLong(String.format(I18NUtil.getString("conference_mute_process_muteonly"),
						getDispTitle(newMutedParticipants)));
			} else if (mutedContacts.size() != 0) {
				ToastUtil.showLong(String.format(I18NUtil.getString("conference_mute_process_unmuteonly"),
						getDispTitle(mutedContacts)));
			}

			// 更新解麥/禁麥旗標
			for (ChatRoomItem m : newMutedParticipants) {
				if (m instanceof ChatRoomMember) {
					ChatRoomMember crm = (ChatRoomMember) m;
					String userNo = crm.getMeetmeUserNo();
					WebAgent.getInstance().muteUser(meetmeRoom.getRoomId(),userNo);
				}
			}
			for (ChatRoomItem m : mutedContacts) {
				if (m instanceof ChatRoomMember) {
					ChatRoomMember crm = (ChatRoomMember) m;
					String userNo = crm.getMeetmeUserNo();
					WebAgent.getInstance().unMuteUser(meetmeRoom.getRoomId(),userNo);
				}
			}
		}
	}

	class MuteAllAction extends AbstractAction {

		boolean showText;

		public MuteAllAction(boolean showText) {
			this.showText = showText;
			if (showText) {
				this.putValue(AbstractAction.NAME, I18NUtil.getString("conference_action_label_allmute"));
			} else {
				this.putValue(AbstractAction.SHORT_DESCRIPTION, I18NUtil.getString("conference_action_label_allmute"));
				this.putValue(AbstractAction.SMALL_ICON, IChatroom.ICON_MUTE_ALL);
			}
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			_muteAll();
		}
	}

	/**
	 * 全體禁麥/取消禁麥功能
	 *
	 */
	private void _muteAll() {
		// mCurrentAction is set even when no meeting exists. mAllmute picks the direction, so a
		// stale mirror sends the opposite request.
		mCurrentAction = ACTION_ALLMUTE;
		if (meetmeRoom == null) {
			return;
		}
		if (mAllmute) {
			ToastUtil.showShort(I18NUtil.getString("conference_allunmute_processing"));
			WebAgent.getInstance().unMuteAll(meetmeRoom.getRoomId());
		} else {
			ToastUtil.showShort(I18NUtil.getString("conference_allmute_processing"));
			WebAgent.getInstance().muteAll(meetmeRoom.getRoomId());
		}
	}

	class LockAction extends AbstractAction {

		boolean showText;

		public LockAction(boolean showText) {
			this.showText = showText;
			if (showText) {
				this.putValue(AbstractAction.NAME, I18NUtil.getString("conference_action_label_lock"));
			} else {
				this.putValue(AbstractAction.SHORT_DESCRIPTION, I18NUtil.getString("conference_action_label_lock"));
				this.putValue(AbstractAction.SMALL_ICON, IChatroom.ICON_LOCK);
			}
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			_lock();
		}
	}

	/**
	 * 鎖定/解鎖功能
	 *
	 */
	private void _lock() {
		// As in _muteAll, mLock picks lock or unlock; mLock itself changes only when the lock
		// broadcast arrives.
		mCurrentAction = ACTION_LOCK;

		if (meetmeRoom == null) {
			return;
		}

		if (mLock) {
			ToastUtil.showShort(I18NUtil.getString("conference_unlock_processing"));
			WebAgent.getInstance().unLock(meetmeRoom.getRoomId());
		} else {
			ToastUtil.showShort(I18NUtil.getString("conference_lock_process"));
			WebAgent.getInstance().lock(meetmeRoom.getRoomId());
		}

	}

	/**
	 * 結束會議功能
	 *
	 */
	private void doEndMeetme() {

		// 確認提醒
		int result = JOptionPane.showConfirmDialog(this,
				I18NUtil.getString("conference_title_end_confirm"),
				I18NUtil.getString("common_title_warning"), JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.WARNING_MESSAGE);
		// After confirmation: all call users are kicked, every chat member except the login user
		// is removed, then the login user is removed, and the view is closed.
		if (result == JOptionPane.OK_OPTION) {

			// End the conference.
			if (meetmeRoom != null) {
				WebAgent.getInstance().kickAll(meetmeRoom.getRoomId());
			}

			if (mRoomJid != null) {
				String selfJid = PreferencesUtil
						.getUserJid(UCChatClient.context);
				List<String> participants = UCDBChatRoom
						.findChatRoomParticipants(UCChatClient.context,
								mRoomJid);
				if (participants != null) {
					participants.remove(selfJid);

					if (!participants.isEmpty()) {

						WebAgent.getInstance().removeRoomMembers(
								mRoomJid, participants);
					}
				}

				List<String> selfJids = new ArrayList<String>(1);
				selfJids.add(selfJid);
				WebAgent.getInstance().removeRoomMembers(mRoomJid, selfJids);
				UCChatClient.getInstance().getMainPanel().closeChatroom(mRoomJid);
			}
		}
	}

	/**
	 * Created on the first call, which is the initGUI call, so the listener is attached once.
	 */
	private ImageLabel getBtnAddMember() {
		if (btnAddMember == null) {
			btnAddMember = new ImageLabel(ICON_ADD_MEMBER);
			btnAddMember.setFlatMode(true);
			btnAddMember.setNormalBorderColor(null);
			btnAddMember.setCursor(UIConstants.CURSOR_HAND);
			btnAddMember.setToolTipText(I18NUtil.getString("conference_label_invite_participants"));
			btnAddMember.setPreferredSize(new java.awt.Dimension(48, 48));
			btnAddMember.setMaximumSize(new java.awt.Dimension(48, 48));
			btnAddMember.setMinimumSize(new java.awt.Dimension(48, 48));
			btnAddMember.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent evt) {
					_addMember();
				}
			});
		}
		return btnAddMember;
	}

	private ImageLabel getBtnRemoveMember() {
		if (btnRemoveMember == null) {
			btnRemoveMember = new ImageLabel(ICON_REMOVE_MEMBER);
			btnRemoveMember.setFlatMode(true);
			btnRemoveMember.setCursor(UIConstants.CURSOR_HAND);
			btnRemoveMember.setNormalBorderColor(null);
			btnRemoveMember.setToolTipText(I18NUtil.getString("conference_btn_kick"));
			btnRemoveMember.setPreferredSize(new java.awt.Dimension(48, 48));
			btnRemoveMember.setMaximumSize(new java.awt.Dimension(48, 48));
			btnRemoveMember.setMinimumSize(new java.awt.Dimension(48, 48));
			btnRemoveMember.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent evt) {
					_removeMember();
				}
			});
		}
		return btnRemoveMember;
	}

	private ImageLabel getBtnMute() {
		if (btnMute == null) {
			btnMute = new ImageLabel(ICON_MUTE);
			btnMute.setFlatMode(true);
			btnMute.setNormalBorderColor(null);
			btnMute.setCursor(UIConstants.CURSOR_HAND);
			btnMute.setToolTipText(I18NUtil.getString("conference_action_label_mute"));
			btnMute.setPreferredSize(new java.awt.Dimension(48, 48));
			btnMute.setMaximumSize(new java.awt.Dimension(48, 48));
			btnMute.setMinimumSize(new java.awt.Dimension(48, 48));
			btnMute.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent evt) {
					_mute();
				}
			});
		}
		return btnMute;
	}

	private ImageLabel getBtnMuteAll() {
		if (btnMuteAll == null) {
			btnMuteAll = new ImageLabel(ICON_MUTE_ALL);
			btnMuteAll.setFlatMode(true);
			btnMuteAll.setNormalBorderColor(null);
			btnMuteAll.setCursor(UIConstants.CURSOR_HAND);
			btnMuteAll.setToolTipText(I18NUtil.getString("conference_action_label_allmute"));
			btnMuteAll.setPreferredSize(new java.awt.Dimension(48, 48));
			btnMuteAll.setMaximumSize(new java.awt.Dimension(48, 48));
			btnMuteAll.setMinimumSize(new java.awt.Dimension(48, 48));
			btnMuteAll.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent evt) {
					_muteAll();
				}
			});
		}
		return btnMuteAll;
	}

	private ImageLabel getBtnLock() {
		if (btnLock == null) {
			btnLock = new ImageLabel(ICON_LOCK);
			btnLock.setFlatMode(true);
			btnLock.setNormalBorderColor(null);
			btnLock.setCursor(UIConstants.CURSOR_HAND);
			btnLock.setToolTipText(I18NUtil.getString("conference_action_label_lock"));
			btnLock.setPreferredSize(new java.awt.Dimension(48, 48));
			btnLock.setMaximumSize(new java.awt.Dimension(48, 48));
			btnLock.setMinimumSize(new java.awt.Dimension(48, 48));
			btnLock.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent evt) {
					_lock();
				}
			});
		}
		return btnLock;
	}

	/**
	 * Listeners are stripped from each label before removal so closures holding members are
	 * released.
	 */
	private void cleanPanelParticipant() {
		if (panelParticipant != null) {
			Component[] components = panelParticipant.getComponents();
			for (Component comp : components) {
				ListenerCleaner.cleanMouseListner(comp);
			}
		}
		panelParticipant.removeAll();
	}

	/**
	 * The avatar depends on the JID kind: employee photo, location phone icon, external contact
	 * photo, or a generic person icon. A null image falls back to the generic icon. Every label
	 * except the login user's own opens a chat with that member when clicked.
	 */
	private void addParticipantItem(final ChatRoomMember m) {
		JLabel lblParticipant = new JLabel();
		lblParticipant.setText(m.getTitle());
		lblParticipant.setToolTipText(m.getTitle());

		Image image = null;
		if (JidUtil.isEmployeeJid(m.getJid())) { // 公司員工
			image = getEmpParticipantImage(m);
		} else if (JidUtil.isLocationJid(m.getJid())) {//　聯絡據點
			image = getLocationParticipantImage(m);
		} else if (JidUtil.isMyContactJid(m.getJid())) { // 外部聯絡人 
			image = getMyContactParticipantImage(m);
		} else { // 自訂外部號碼
			image = getNomanParticipantImage(m);
		}

		lblParticipant.setIcon((image == null) ? UIConstants.ICON_PERSON48 : new ImageIcon(
				image));

		lblParticipant.setIconTextGap(4);
		lblParticipant.setHorizontalTextPosition(SwingConstants.CENTER);
		lblParticipant.setVerticalTextPosition(SwingConstants.BOTTOM);
		lblParticipant.setForeground(new Color(224, 224, 224));
		lblParticipant.setPreferredSize(new Dimension(48, 70));
		lblParticipant.setMaximumSize(new Dimension(48, 70));
		lblParticipant.setMinimumSize(new Dimension(48, 70));

		String myJid = PreferencesUtil.getUserJid(UCChatClient.context);
		if (!m.getJid().equals(myJid)) { // 只有排除自己時才有 開啟聯絡人動作
			lblParticipant.setCursor(new Cursor(Cursor.HAND_CURSOR));
			lblParticipant.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(java.awt.event.MouseEvent evt) {
					UCChatClient.getInstance().getMainPanel().showChatroom(m.getJid());
				}
			});
		}

		panelParticipant.add(lblParticipant);
		panelParticipant.revalidate();
		panelParticipant.repaint();

	}

	private Image getEmpParticipantImage(ChatRoomMember crm) {
		LiteContact contact = ContactManager.getContact(UCChatClient.context, crm.getJid());
		Image image = ContactManager.getContactImage(contact, 48, false, true);

		return mix(crm, image);
	}

	private Image getLocationParticipantImage(ChatRoomMember crm) {
		Image participantImage = UIConstants.ICON_PHONE_PUBLIC_PHONE48.getImage();

		participantImage = mix(crm, participantImage);

		return participantImage;
	}
	
	/**
	 * External contact JIDs carry a numeric id that JidUtil extracts for the database lookup.
	 */
	private Image getMyContactParticipantImage(ChatRoomMember crm) {
		long myContactId = JidUtil.trimExternalContactId(crm.getJid());
		LiteMyContact myContact = UCDBExternalContact.getExternalContactById(UCChatClient.context, myContactId);
		Image participantImage = ContactManager.getExternalContactImage(myContact, 48, false, true);
		
		participantImage = mix(crm, participantImage);
		
		return participantImage;
	}

	private Image getNomanParticipantImage(ChatRoomMember crm) {
		Image participantImage = UIConstants.ICON_PERSON48.getImage();

		participantImage = mix(crm, participantImage);

		return participantImage;
	}

	/**
	 * Adds a voice on or off badge for members in the call, and yellow and orange presence colors
	 * for admins.
	 */
	private Image mix(ChatRoomMember crm, Image participantImage) {
		Image muteImage = null;
		if (crm.isMeetmeOn()) {
			boolean muted = crm.isMeetmeIsMute();
			if (muted) {
				muteImage = ICON_VOICE_OFF.getImage();
			} else {
				muteImage = ICON_VOICE_ON.getImage();
			}
		}
		if (crm.isAdmin()) {
			participantImage = GraphicUtil.getPresencedPersonalPhoto(48, 48,
					participantImage, null, true, Color.YELLOW, Color.ORANGE, muteImage);
		} else {
			participantImage = GraphicUtil.getPresencedPersonalPhoto(48, 48,
					participantImage, null, true, null, null, muteImage);
		}
		return participantImage;
	}

	/**
	 * Set only by onClickMuteButton, consumed and reset by the PHONE_MUTE_CHANGED handler, so
	 * toasts appear only for mutes started from this view.
	 */
	private boolean showMuteMsg = false;

	@Override
	public void onPhoneStatusChanged() {
		// When the phone is not registered, every call control is hidden with a "not connected"
		// tooltip, whatever the chat mode. Otherwise NORMAL delegates to the toolbar logic,
		// ONLY_PHONE to the header logic, and other modes hide both.
		if (PhoneAgent.isRegistered != PhoneAgent.STAT_REGISTERED) { // 未註冊時不允許撥打電話
			btnCall.setEnabled(false);
			btnCall.setVisible(false);
			btnCall.setToolTipText(I18NUtil.getString("phone_notice_not_connected"));
			jPanelCall1.setVisible(false);

			btnCall2.setEnabled(false);
			btnCall2.setVisible(false);
			btnCall2.setToolTipText(I18NUtil.getString("phone_notice_not_connected"));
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

	/**
	 * In a call: show the hang-up group with the right mute icon and hide the call button. Not in
	 * a call: show or hide the call button depending on whether a line is free.
	 */
	private void handleNormalPhone() {
		int lineIndex = PhoneAgent.getInstance().isInCall(mRoomJid);
		if (lineIndex != -1) {
			CallLine callLine = PhoneAgent.getInstance()
					.getCallLine(lineIndex);
			if (callLine.isMute()) {
				btnMuteSelf.setIcon(UIConstants.ICON_CHAT_MUTE);
				btnMuteSelf.setToolTipText(I18NUtil.getString("call_btn_click_unmute"));
			} else {
				btnMuteSelf.setIcon(UIConstants.ICON_CHAT_MIC);
				btnMuteSelf.setToolTipText(I18NUtil.getString("call_btn_click_mute"));
			}
			btnCall.setEnabled(false);
			btnCall.setVisible(false);
			jPanelCall1.setVisible(true);
		} else {
			PhoneAgent.LineAvailableType isAvailableToCall = PhoneAgent.getInstance()
					.isAvailableToCall();
			handleCallBtnText(isAvailableToCall != PhoneAgent.LineAvailableType.NONE,
					isAvailableToCall);
			revalidate();
			repaint();
		}
	}

	/**
	 * Worked case: LINE_ONE shows the line-one call text, LINE_TWO the line-two text, any other
	 * free line the plain talk text, and NONE hides the button.
	 */
	private void handleCallBtnText(boolean btnEnable,
			PhoneAgent.LineAvailableType ableToCall) {
		if (btnEnable) {
			btnCall.setEnabled(true);
			btnCall.setVisible(true);
			jPanelCall1.setVisible(false);
		} else {
			btnCall.setEnabled(false);
			btnCall.setVisible(false);
			jPanelCall1.setVisible(false);
		}

		if (!btnEnable) {
			btnCall.setText(I18NUtil.getString("abook_popup_btn_talk"));
		} else if (ableToCall == PhoneAgent.LineAvailableType.LINE_ONE) {
			btnCall.setText(I18NUtil.getString("call_btn_callout_line1_full"));
		} else if (ableToCall == PhoneAgent.LineAvailableType.LINE_TWO) {
			btnCall.setText(I18NUtil.getString("call_btn_callout_line2_full"));
		} else {
			btnCall.setText(I18NUtil.getString("abook_popup_btn_talk"));
		}
	}

	/**
	 * Header version of handleNormalPhone. The buttons carry text here, so each text change
	 * recomputes the preferred width.
	 */
	private void handleOnlyPhone() {
		int lineIndex = PhoneAgent.getInstance().isInCall(mRoomJid);
		if (lineIndex != -1) {
			CallLine callLine = PhoneAgent.getInstance()
					.getCallLine(lineIndex);
			boolean isMuted = callLine.isMute();
			if (isMuted) {
				btnMuteSelf2.setIcon(UIConstants.ICON_CHAT_MUTE_SMALL);
				btnMuteSelf2.setText(I18NUtil.getString("call_btn_click_unmute"));
			} else {
				btnMuteSelf2.setIcon(UIConstants.ICON_CHAT_MIC_SMALL);
				btnMuteSelf2.setText(I18NUtil.getString("call_btn_click_mute"));
			}
			btnMuteSelf2.setPreferredSize(new java.awt.Dimension(
					btnMuteSelf2.calculatePreferWidth(), 32));
			btnCall2.setVisible(false);
			btnHangup2.setEnabled(true);
			btnHangup2.setVisible(true);
			btnMuteSelf2.setEnabled(true);
			btnMuteSelf2.setVisible(true);
		} else {
			PhoneAgent.LineAvailableType isAvailableToCall = PhoneAgent.getInstance()
					.isAvailableToCall();
			handleCallBtn2Text(isAvailableToCall != PhoneAgent.LineAvailableType.NONE,
					isAvailableToCall);
			revalidate();
			repaint();
		}
	}

	/**
	 * Same choice as handleCallBtnText for the header button; its width is recomputed to fit the
	 * new text.
	 */
	private void handleCallBtn2Text(boolean btnEnable,
			PhoneAgent.LineAvailableType ableToCall) {
		if (btnEnable) {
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
			btnCall2.setText(I18NUtil.getString("abook_popup_btn_talk"));
		} else if (ableToCall == PhoneAgent.LineAvailableType.LINE_ONE) {
			btnCall2.setText(I18NUtil.getString("call_btn_callout_line1_full"));
		} else if (ableToCall == PhoneAgent.LineAvailableType.LINE_TWO) {
			btnCall2.setText(I18NUtil.getString("call_btn_callout_line2_full"));
		} else {
			btnCall2.setText(I18NUtil.getString("abook_popup_btn_talk"));
		}
		btnCall2.setPreferredSize(new java.awt.Dimension(
				btnCall2.calculatePreferWidth(), 32));
	}

	/**
	 * Kept so onClose can unregister the exact receiver that was registered.
	 */
	private BroadcastReceiver receiver = null;
	private IntentFilter filter = null;

	private void group_listChanged() {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				updateFavoriteAction(ChatRoomManager.isInMyFavorite(mRoomJid));
			}
		});
	}

	/**
	 * Refreshes only when the intent's chatId equals this room's JID; other rooms' changes are
	 * ignored.
	 */
	private void chat_participantChanged(final Intent intent) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				boolean update = false;

				String chatIdTemp = intent.getStringExtra("chatId");

				if (chatIdTemp != null) {
					if (chatIdTemp != null && mRoomJid != null
							&& chatIdTemp.equals(mRoomJid)) {
						update = true;
					}
				}

				if (update) {
					refreshParticipants("CHAT_PARTICIPANT_CHANGED_ACTION",
							false);
				}
			}
		});
	}

	/**
	 * Registers one receiver for contact, meeting, phone and personal-info events. The meeting
	 * branches act only when the intent's roomId matches this meeting and defer UI work with
	 * invokeLater; the mute, contact, prefix and personal-info branches run on whatever thread
	 * delivers the intent. Any throwable is logged.
	 */
	private void initReceiver() {
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					String action = intent.getAction();
					// A missing roomId reads as -1, which matches no meeting.
					Long roomId = intent.getLongExtra("roomId", -1L);
					// 通話狀態變動
					if ("ezuc.intent.action.event.PHONE_MUTE_CHANGED"
							.equals(action)) {

						Bundle bundle = intent.getExtras();
						if (bundle == null) {
							return;
						}

						/**
						 * 切換麥克風有兩個入口 1. 點擊通話中的麥克風 2. 點擊歷史訊息中的麥克風 ，
						 * 這時接收追要判斷是否在通話中，若通話中則要判斷是否是同一線路
						 */

						int line = bundle.getInt("line");
						// A mute change on another line leaves this view alone; with no call to
						// this room, only showMuteMsg is reset.
						int lineIndex = PhoneAgent.getInstance()
								.isInCall(mRoomJid);

						if (lineIndex != -1) {
							// 不同的線路，就不用動作
							if (lineIndex != line) {
								return;
							}

							CallLine callLine = PhoneAgent
									.getInstance().getCallLine(lineIndex);
							if (callLine.isMute()) {
								if (showMuteMsg) {
									ToastUtil.show(UCChatClient.context,
											I18NUtil.getString("call_notice_call_muted"), 10);
								}

								btnMuteSelf.setIcon(UIConstants.ICON_CHAT_MUTE);
								btnMuteSelf.setToolTipText(I18NUtil
										.getString("call_btn_click_unmute"));

								btnMuteSelf2.setIcon(UIConstants.ICON_CHAT_MUTE_SMALL);
								btnMuteSelf2.setText(I18NUtil
										.getString("call_btn_click_unmute"));
								btnMuteSelf2.setPreferredSize(new java.awt.Dimension(
										btnMuteSelf2.calculatePreferWidth(), 32));
							} else {
								if (showMuteMsg) {
									ToastUtil.show(UCChatClient.context,
											I18NUtil.getString("call_notice_call_unmuted"), 10);
								}
								btnMuteSelf.setIcon(UIConstants.ICON_CHAT_MIC);
								btnMuteSelf.setToolTipText(I18NUtil
										.getString("call_btn_click_mute"));

								btnMuteSelf2.setIcon(UIConstants.ICON_CHAT_MIC_SMALL);
								btnMuteSelf2.setText(I18NUtil
										.getString("call_btn_click_mute"));
								btnMuteSelf2
										.setPreferredSize(new java.awt.Dimension(
												btnMuteSelf2
														.calculatePreferWidth(),
												32));
							}
						}

						showMuteMsg = false;
					}

					// 會議室變動
					if (meetmeRoom != null && roomId != null
							&& meetmeRoom.getRoomId().longValue() == roomId.longValue()) {
						// MEETME_CHANGED reloads the record by roomId. A vanished record refreshes
						// into DELETE mode; a STATIC one also rebuilds the admin set and the
						// config menu before refreshing.
						if (action
								.equals("ezuc.intent.action.event.MEETME_CHANGED")) {
							meetmeRoom = MeetmeManager.getMeetme(
									UCChatClient.context,
									roomId);

							if (meetmeRoom == null) {
								Log.w(ConferenceChatroom.class.getSimpleName(),
										"meetMe has removed!");

								SwingUtilities.invokeLater(new Runnable() {
									@Override
									public void run() {
										refreshParticipants(action, false);
										updateRoom();
									}
								});
							} else {
								Log.i(ConferenceChatroom.class.getSimpleName(),
										"MEETME_CHANGED_ACTION==> "
												+ roomId
												+ " vs "
												+ meetmeRoom.getRoomId().longValue());

								if (meetmeRoom.getType() == LiteConferenceRoomType.STATIC) {
									initMeetmeRoomManagerJidData();
									cleanConfigPopup();
									initConfigPopup();
								}

								SwingUtilities.invokeLater(new Runnable() {
									@Override
									public void run() {
										refreshParticipants(action, false);
										updateRoom();
									}
								});
							}
						} else if ("ezuc.intent.action.event.MEETME_USER_LIST_CHANGED"
								.equals(action)) {
							Log.d(ConferenceChatroom.class.getSimpleName(),
									meetmeRoom.getName() +"("+ roomId
									+ ") 會議人員列表變動");

							SwingUtilities.invokeLater(new Runnable() {
								@Override
								public void run() {
									refreshParticipants(action, false);
								}
							});
						} else if (action.equals("ezuc.intent.action.event.MEET_ME_LOCK")) {
							meetmeRoom = MeetmeManager.getMeetme(
									UCChatClient.context, mRoomJid);
							// The lock and mute events set the mirror flags directly instead of
							// reading them from the reloaded record.
							mLock = true;
							SwingUtilities.invokeLater(new Runnable() {
								@Override
								public void run() {
									updateRoom();
									updateLockAction();
								}
							});
						} else if (action
								.equals("ezuc.intent.action.event.MEET_ME_UNLOCK")) {
							meetmeRoom = MeetmeManager.getMeetme(
									UCChatClient.context, mRoomJid);
							mLock = false;
							SwingUtilities.invokeLater(new Runnable() {
								@Override
								public void run() {
									updateRoom();
									updateLockAction();
								}
							});
						} else if (action
								.equals("ezuc.intent.action.event.MEET_ME_MUTE")) {
							meetmeRoom = MeetmeManager.getMeetme(
									UCChatClient.context, mRoomJid);
							mAllmute = true;
							SwingUtilities.invokeLater(new Runnable() {
								@Override
								public void run() {
									updateRoom();
									updateMuteAllAction();
									refreshParticipants(
											"WEB_MEET_ME_MUTE_EVENT", false);
								}
							});

						} else if (action
								.equals("ezuc.intent.action.event.MEET_ME_UNMUTE ")) {
							// This compares against the unmute action string exactly as registered
							// in the filter, including its trailing whitespace; both must change
							// together.
							meetmeRoom = MeetmeManager.getMeetme(
									UCChatClient.context, mRoomJid);
							mAllmute = false;
							SwingUtilities.invokeLater(new Runnable() {
								@Override
								public void run() {
									updateRoom();
									updateMuteAllAction();
									refreshParticipants(
											"WEB_MEET_ME_UNMUTE_EVENT", false);
								}
							});

						}
					}

					// 大頭照或聯絡人變更
					if ("ezuc.intent.action.event.CONTACT_PHOTO_CHANGED"
							.equals(action)
							|| "ezuc.intent.action.event.CONTACT_LIST_CHANGED"
									.equals(action)) {
						// 更新對話
						if (mMessageArea != null) {
							// Names and photos shown in the history and participant list are
							// re-read.
							mMessageArea.reloadPage();
							mMessageArea.reloadSystemInfo();
						}

						// Called directly; refreshParticipants defers its own widget work to the
						// event thread.
						refreshParticipants(action, false);
					} else if ("ezuc.intent.action.event.CHAT_PARTICIPANT_CHANGED"
							.equals(action)) { // 處理系統會議室動態
						chat_participantChanged(intent);
					} else if ("ezuc.intent.action.event.GROUP_LIST_CHANGED"
							.equals(action)) {
						group_listChanged();
					} else if ("ezuc.intent.action.event.MEETME_PHONE_PREFIX_CHANGED"
							.equals(action)) {
						updateRoom();
					} else if ("ezuc.intent.action.event.PHONE_TWO_STEP_TRANSFER"
							.equals(action)) {
						onPhoneStatusChanged();
					} else if ("ezuc.intent.action.event.PHONE_CALL_BRIDGED"
							.equals(action)) {
						onPhoneStatusChanged();
					} else if ("ezuc.intent.action.event.PERSONAL_INFO_CHANGED"
							.equals(action)) {
						updateRoom();

						// Permissions may have changed, so the file and capture buttons and their
						// separators are shown or hidden again.
						boolean hasFilePermission = PreferencesUtil
								.hasChatFileActionPermission(UCChatClient.context);
						boolean hasPhotoPermission = PreferencesUtil
								.hasChatPhotoActionPermission(UCChatClient.context);

						btnSendFile.setVisible(hasFilePermission);
						jSeparator0.setVisible(hasFilePermission);

						btnScreenCapture.setVisible(hasPhotoPermission);
						jSeparator1.setVisible(hasPhotoPermission);
					}
				} catch (Throwable t) {
					Log.e(ConferenceChatroom.class.getSimpleName(),
							"ERROR:" + t.getMessage(), t);
				}
			}
		};

		// Register for Intents
		filter = new IntentFilter();
		// Each action string here must equal the one compared in onReceive, character for
		// character.
		filter.addAction("ezuc.intent.action.event.CONTACT_PHOTO_CHANGED");
		filter.addAction("ezuc.intent.action.event.CONTACT_LIST_CHANGED");
		filter.addAction("ezuc.intent.action.event.MEETME_CHANGED");
		filter.addAction("ezuc.intent.action.event.MEETME_USER_LIST_CHANGED");
		filter.addAction("ezuc.intent.action.event.MEET_ME_LOCK");
		filter.addAction("ezuc.intent.action.event.MEET_ME_UNLOCK");
		filter.addAction("ezuc.intent.action.event.MEET_ME_MUTE");
		filter.addAction("ezuc.intent.action.event.MEET_ME_UNMUTE ");
		filter.addAction("ezuc.intent.action.event.MEETME_PHONE_PREFIX_CHANGED");
		filter.addAction("ezuc.intent.action.event.CHAT_PARTICIPANT_CHANGED");
		filter.addAction("ezuc.intent.action.event.GROUP_LIST_CHANGED");
		filter.addAction("ezuc.intent.action.event.PHONE_MUTE_CHANGED");
		filter.addAction("ezuc.intent.action.event.PHONE_CALL_BRIDGED");
		filter.addAction("ezuc.intent.action.event.PHONE_TWO_STEP_TRANSFER");
		filter.addAction("ezuc.intent.action.event.PERSONAL_INFO_CHANGED");
		UCChatClient.context.registerReceiver(receiver, filter);
	}

	/**
	 * Rebuilds the admin set, then the chairman line; it needs a non-null meetmeRoom.
	 */
	private void initMeetmeRoomManagerJidData() {
		meetmeRoomManagerJidSet = getMeetmeRoomManagerJidSet(meetmeRoom);
		refreshManagers("initMeetmeRoomManagerJidData");
	}

	/**
	 * Collects the manager id, each chairman id and, for an admin role, the login user's id, then
	 * maps those ids to contact JIDs. Ids with no contact in the map add no JID. A null room gives
	 * an empty set.
	 */
	private HashSet<String> getMeetmeRoomManagerJidSet(
			LiteConferenceRoom meetmeRoom) {
		HashSet<String> meetmeRoomManagerJidSet = new HashSet<String>();

		if (meetmeRoom != null) {

			HashSet<Long> empSet = new HashSet<Long>();
			if (meetmeRoom.getManagerId() != null) {
				empSet.add(meetmeRoom.getManagerId());
			}
			if (meetmeRoom.getChairmanIds() != null) {
				for (int i = 0; i < meetmeRoom.getChairmanIds().size(); i++) {
					empSet.add(meetmeRoom.getChairmanIds().get(i));
				}
			}

			long myUserId = PreferencesUtil
					.getUserId(UCChatClient.context);
			String role = ConferenceUtil.getRole(meetmeRoom, UCChatClient.context,myUserId);

			if ("admin".equals(role)) {
				empSet.add(PreferencesUtil.getUserId(UCChatClient.context));
			}

			Map<Long, LiteContact> map = UCDBContact
					.findAllContactsByEmpIdsWithoutNumber(UCChatClient.context,
							empSet);

			for (LiteContact contact : map.values()) {
				meetmeRoomManagerJidSet.add(contact.getJid());
			}
		}

		return meetmeRoomManagerJidSet;
	}

	/**
	 * COMMAND_SHOW_MEMBER goes through setLayoutMode, so it still yields to a manual layout
	 * choice.
	 */
	@Override
	public void execute(String command) {
		if (command.equals(COMMAND_SHOW_MEMBER)) {
			setLayoutMode(ConfRoomLayoutMode.MEMBER);
		} else if (command.equals(COMMAND_EXIT_MEETME)) {
			doExitMeetmeAction(mRoomJid);
		}
	}

	/**
	 * The JID is trimmed before lookup; null input or a null set answers false.
	 */
	private boolean isRoomAdmin(String jid) {
		if (jid == null || meetmeRoomManagerJidSet == null) {
			return false;
		}

		return meetmeRoomManagerJidSet.contains(jid.trim());
	}

	private boolean isRoomAdmin(String jid,
			HashSet<String> meetmeRoomManagerJidSet) {
		if (jid == null || meetmeRoomManagerJidSet == null) {
			return false;
		}

		return meetmeRoomManagerJidSet.contains(jid.trim());
	}

	/**
	 * Checks in order: non-STATIC room gives false, the user's own admin flag gives true, a
	 * non-employee or non-numeric caller id gives false, then the id is compared with the manager
	 * and each chairman. Worked case: STATIC room, manager 42, caller type EMPLOYEE with id " 42 "
	 * trims to 42 and returns true.
	 */
	private boolean isRoomAdmin(LiteConferenceRoom meetmeRoom, LiteConferenceUserStatus meetmeUser) {
		if (meetmeRoom != null && meetmeRoom.getType() != LiteConferenceRoomType.STATIC) {
			return false;
		}

		if (meetmeUser != null) {
			if (meetmeUser.isAdmin()) {
				return true;
			}
		}

		String callerDbId = meetmeUser == null ? null : StringUtils.trim(meetmeUser.getCallerDbId());
		if (meetmeUser == null || !"EMPLOYEE".equals(meetmeUser.getCallerType())
				|| !NumberUtils.isDigits(callerDbId)) {
			return false;
		}

		if (meetmeRoom != null && meetmeRoom.getManagerId() != null
				&& meetmeUser != null) {
			if (meetmeRoom.getManagerId() == Long.parseLong(callerDbId)) { // 檢查管理者
				return true;
			}
		}

		if (meetmeRoom != null && meetmeRoom.getChairmanIds() != null) {
			for (int i = 0; i < meetmeRoom.getChairmanIds().size(); i++) {
				Long chairdbid = meetmeRoom.getChairmanIds().get(i);
				if (chairdbid == Long.parseLong(callerDbId)) { // 檢查主席
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The list starts with the contact held in allContact, which has only its id set to -10000,
	 * followed by each employee member other than the login user. Returns the picked contacts, or
	 * null on cancel.
	 */
	private synchronized List<LiteContact> _pickContacts() {
		List<LiteContact> candidateContacts = new ArrayList<LiteContact>();

		LiteContact allContact = new LiteContact();
		allContact.setId(-10000L);
		candidateContacts.add(allContact);

		for (ChatRoomItem item : mParticipantsDataList) {
			if (item instanceof ChatRoomMember) {
				ChatRoomMember m = (ChatRoomMember) item;
				if (JidUtil.isEmployeeJid(m.getJid()) && !myJid.equals(m.getJid())) {
					candidateContacts.add(m.getContact());
				}
			}
		}

		MainPanel mainPanel = UCChatClient.getInstance().getMainPanel();
		String caption = I18NUtil.getString("abook_title_select_participant_to_reply"); // 請選擇要回覆訊息的對象

		SelectContactResult selectContactResult = mainPanel.showSelectContactDialog(
				caption, candidateContacts, true);
		if (selectContactResult != null) {
			return selectContactResult.getParticipants();
		}

		return null;
	}

	/**
	 * Files chosen here are handed to fileSelectionCallback, the same path the input uses for
	 * dropped files.
	 */
	private void btnSendFileMouseClicked(MouseEvent evt) {
		FileUtil.sendFile(fileSelectionCallback);
	}

	private void btnScreenCaptureMouseClicked(MouseEvent evt) {
		CaptureUtil.captureImage(this, fileSelectionCallback);
	}

	/**
	 * Stickers are sent as soon as one is picked, with the current quote, and the quote is
	 * cleared. The popup is shown above the button by offsetting its own height.
	 */
	private void btnSendStickerMouseClicked(MouseEvent evt) {
		final StickerPopupMenu menu = StickerPopupMenu.getInstance();

		menu.setMediaContentInputListener(new MediaContentInputListener() {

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
				// nothing
			}

			@Override
			public void onIdiomClick(String text) {
				// nothing
			}

			@Override
			public void onSymbolClick(String text) {
				// nothing
			}
		});

		menu.show(btnSendSticker, 0, -menu.getPreferredSize().height);
	}

	/**
	 * Emoticons are inserted as 16x16 icons whose description holds the key;
	 * getMessageTextWithIconKey turns them back into keys when sending. Idioms and symbols replace
	 * the selection and are inserted at the caret.
	 */
	private void btnSendEmoticonMouseClicked(MouseEvent evt) {
		final EmoticonPopupMenu menu = EmoticonPopupMenu.getInstance();

		menu.setMediaContentInputListener(new MediaContentInputListener() {

			@Override
			public void onStickerClick(String stickerKey) {
				// nothing
			}

			@Override
			public void onEmoticonClick(String emoticonKey, String iconPath) {
				ImageIcon eIcon = GraphicUtil.getScaledIcon(iconPath, 16, 16);
				eIcon.setDescription(emoticonKey);
				txtMessage.insertIcon(eIcon);

				menu.setVisible(false);
				txtMessage.requestFocus();
			}

			@Override
			public void onIdiomClick(String text) {
				try {
					txtMessage.replaceSelection("");
					txtMessage.getDocument().insertString(
							txtMessage.getCaretPosition(), text, null);
				} catch (BadLocationException e) {
					e.printStackTrace();
				}

				menu.setVisible(false);
				txtMessage.requestFocus();
			}

			@Override
			public void onSymbolClick(String text) {
				try {
					txtMessage.replaceSelection("");
					txtMessage.getDocument().insertString(
							txtMessage.getCaretPosition(), text, null);
				} catch (BadLocationException e) {
					e.printStackTrace();
				}

				menu.setVisible(false);
				txtMessage.requestFocus();
			}
		});

		menu.show(btnSendEmoticon, 0, -menu.getPreferredSize().height);
	}

	/**
	 * Opens the menu below the component on any mouse press while it is enabled.
	 */
	private void setComponentPopupMenu(final Component parent,
			final JPopupMenu menu) {
		parent.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				if (parent.isEnabled()) {
					menu.show(parent, 0, parent.getHeight());
				}
			}
		});
	}

	/**
	 * Clicking the header photo toggles the layout only for joined users.
	 */
	private void lblPhotoMousePressed(MouseEvent evt) {
		boolean roomJoined = UCDBChatRoom.hasParticipants(UCChatClient.context,mRoomJid);
		if (roomJoined) {
			switchLayout();
		}
	}

	/**
	 * Becomes true the first time the user toggles the layout and is never reset.
	 */
	private boolean manualSelectedLayout = false;

	/**
	 * Before any manual toggle every requested mode is applied. After one, only a switch from
	 * MEMBER to NO_MEMBER is honored, so the list still hides when the room stops allowing it.
	 */
	public void setLayoutMode(ConfRoomLayoutMode mode) {
		if (!manualSelectedLayout) {
			layoutMode = mode;
			updateConfRoomLayoutModeUI();
		} else {
			if (layoutMode == ConfRoomLayoutMode.MEMBER
					&& mode == ConfRoomLayoutMode.NO_MEMBER) {
				layoutMode = ConfRoomLayoutMode.NO_MEMBER;
				updateConfRoomLayoutModeUI();
			}
		}
	}

	/**
	 * Worked case: from MEMBER, ordinal 1, (1 + 1) % 2 = 0 gives NO_MEMBER. The manual flag is set
	 * after the change.
	 */
	private void switchLayout() {
		int newIndex = (layoutMode.ordinal() + 1)
				% ConfRoomLayoutMode.values().length;
		layoutMode = ConfRoomLayoutMode.values()[newIndex];
		updateConfRoomLayoutModeUI();
		manualSelectedLayout = true;
	}

	/**
	 * Before hiding the list its width is saved, and showing it again restores the divider from
	 * that width with the same fallback as initGUI.
	 */
	private void updateConfRoomLayoutModeUI() {
		btnLayout.setIcon(layoutMode.getIcon());
		btnLayout.setToolTipText(layoutMode.getToolTip());

		switch (layoutMode) {
		case NO_MEMBER:
			// 隱藏前先記下與會名單寬度
			PreferencesUtil.setMangPrevPanelWidth(UCChatClient.context,
					(int) jPanel5.getSize().getWidth());
			jPanel5.setVisible(false);
			panelChat.revalidate();
			panelChat.repaint();
			break;
		case MEMBER:
			jPanel5.setVisible(true);

			int panelWidth = PreferencesUtil
					.getMangPrevPanelWidth(UCChatClient.context);
			if (panelWidth > 100) {
				jSplitPane2.setDividerLocation(mPanrent.getWidth() - panelWidth);
			} else {
				if (spParticipant.getVerticalScrollBar().isVisible()) {
					jSplitPane2.setDividerLocation(mPanrent.getWidth()
							- (120 + 35));
				} else {
					jSplitPane2.setDividerLocation(mPanrent.getWidth()
							- (120 + 15));
				}
			}
			panelChat.revalidate();
			panelChat.repaint();
			break;
		default:
			break;
		}
	}

	/**
	 * Extras may change unjoinedDisplayMode. The card choice repeats updateRoom's rule: joined
	 * users see the chat card.
	 */
	@Override
	public void onShow(Intent intent) {
		Log.i(ConferenceChatroom.class.getSimpleName(), "chatroom onShow: "
				+ mRoomJid);

		super.onShow(intent);

		// Assumes any non-null intent carries an extras bundle.
		if (intent != null
				&& intent.getExtras().containsKey(UNJOINED_DISPLAY_MODE)) {
			unjoinedDisplayMode = (UnjoinedDisplayMode) intent.getExtras().get(
					UNJOINED_DISPLAY_MODE);
		}

		// 是否已加入會議室
		boolean roomJoined = UCDBChatRoom.hasParticipants(
				UCChatClient.context, mRoomJid);

		if (roomJoined) {
			setDisplayPage(DisplayPage.CHAT);
		} else {
			setDisplayPage(unjoinedDisplayMode == UnjoinedDisplayMode.JOIN ? DisplayPage.JOIN
					: DisplayPage.CHAT);
		}
	}

	/**
	 * Saves the draft first, while the input still exists, then unregisters the receiver, strips
	 * listeners, empties the menu and participant panel, and drops the message area. The shared
	 * sticker menu loses its listener so it no longer refers to this view.
	 */
	@Override
	public void onClose() {
		saveDraft();
		
		if (mMessageArea != null) {
			mMessageArea.onClose();
		}

		if (receiver != null) {
			UCChatClient.context.unregisterReceiver(receiver);
		}

		ListenerCleaner.cleanMouseListner(btnJoin_);
		ListenerCleaner.cleanMouseListner(lblPhoto);
		ListenerCleaner.cleanMouseListner(btnLayout);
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

		ListenerCleaner.cleanMouseListner(btnAddMember);
		ListenerCleaner.cleanMouseListner(btnRemoveMember);
		ListenerCleaner.cleanMouseListner(btnMute);
		ListenerCleaner.cleanMouseListner(btnMuteAll);
		ListenerCleaner.cleanMouseListner(btnLock);
		ListenerCleaner.cleanActionListner(sendButton);

		ListenerCleaner.cleanComponentListner(panelHeader);
		ListenerCleaner.cleanComponentListner(jPanel100);
		ListenerCleaner.cleanComponentListner(jPanel5);

		cleanPanelParticipant();
		cleanConfigPopup();

		txtMessage.onClose();

		jSplitPane1.removeAll();

		mMessageArea = null;

		StickerPopupMenu menu = StickerPopupMenu.getInstance();
		menu.setMediaContentInputListener(null);
	}
	
	/**
	 * Only an enabled input is saved. Non-blank text is stored as this room's draft; blank text
	 * deletes an existing draft. Either change sends a contact-history event so lists can show the
	 * draft state.
	 */
	private void saveDraft() {
		if(txtMessage==null){
			return;
		}
		if(txtMessage.isEnabled()){
			UserDatabase database = UserDatabase.getDB(UCChatClient.context);
			String roomJid=getChatroomID();
			String existedDraftMsg=database.getPendingMessage(roomJid);
			 
			String docText = txtMessage.getMessageTextWithIconKey();
			if (!TextUtils.isBlank(docText)) {
				database.savePendingMessage(roomJid, docText);
				BroadcastUtil.sendContactHistoryChangedEvent(UCChatClient.context);
			}else if(TextUtils.isNotBlank(existedDraftMsg)){
				database.deletePendingMessage(roomJid);
				BroadcastUtil.sendContactHistoryChangedEvent(UCChatClient.context);
			}
		}
	}

	private JButton sendButton=null;
	private String mQuotePackageId;

	/**
	 * Acts on a left click of an enabled button when the user has not joined. For PIN_CODE rooms
	 * the button stays visible and no spinner is shown. Any earlier helper is released before a
	 * new verification starts.
	 */
	private void btnJoin_MouseClicked(MouseEvent evt) {
		if (btnJoin_.isEnabled() && evt.getButton() == 1) {
			// 是否已加入會議室
			boolean roomJoined = UCDBChatRoom.hasParticipants(
					UCChatClient.context, mRoomJid);
			if (!roomJoined) {

				LiteConferenceRoomAuthType type = meetmeRoom.getAuthType();

				if (!type.equals(LiteConferenceRoomAuthType.PIN_CODE)) {
					btnJoin_.setVisible(false);
					lblProcessing_.setVisible(true);
				}

				if (mConferenceHelper != null) {
					mConferenceHelper.release();
				}
				mConferenceHelper = new ConferenceHelper(UCChatClient.context, roomId, this);
				mConferenceHelper.doVerify();

			}
		}
	}

	private ConferenceHelper mConferenceHelper = null;

	/**
	 * The helper is released before the event-thread work, which reopens this room through
	 * MainPanel.
	 */
	@Override
	public void verifyOK() {
		if (mConferenceHelper != null) {
			mConferenceHelper.release();
			mConferenceHelper = null;
		}
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				UCChatClient.getInstance().getMainPanel().showChatroom(mRoomJid);
			}
		});
	}

	/**
	 * Restores the join button and hides the spinner so the user can try again; the return code
	 * and message are not shown.
	 */
	@Override
	public void verifyFailed(int returnCode, String msg) {
		if (mConferenceHelper != null) {
			mConferenceHelper.release();
			mConferenceHelper = null;
		}
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				btnJoin_.setVisible(true);
				lblProcessing_.setVisible(false);
			}
		});
	}
}

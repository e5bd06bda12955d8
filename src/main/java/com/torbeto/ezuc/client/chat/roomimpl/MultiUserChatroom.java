/*
 * Shows one multi-user chat room as a Swing panel. It has a header with photo, title and menu, a
 * message list above an input area, a participant column, and controls for the room's linked voice
 * conference. The constructor builds the components, registers a broadcast receiver, then runs
 * updateRoom and refreshParticipants to pick a layout mode and a ChatMode. refreshParticipants
 * merges conference callers and stored chat participants into mParticipantsDataList, which feeds
 * the participant labels, header photo, pickers and kick dialog. setChatMode and
 * onPhoneStatusChanged choose between the toolbar call buttons (NORMAL) and the header ones
 * (ONLY_PHONE). onShow rebuilds the settings popup; onClose saves the draft and unregisters the
 * receiver.
 */
package com.torbeto.ezuc.client.chat.roomimpl;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.LiteMyContact;
import com.torbeto.ezuc.bean.web.LiteConferenceRoom;
import com.torbeto.ezuc.bean.web.LiteConferenceUserStatus;
import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.addressbook.AddressBookGroup;
import com.torbeto.ezuc.client.bean.ImageBean;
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
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.manager.MeetmeManager;
import com.torbeto.mobile.ezuc.manager.OutboundPrefixManager;
import com.torbeto.mobile.ezuc.manager.PhoneMatcher;
import com.torbeto.mobile.ezuc.manager.PhoneMatcherResult;
import com.torbeto.mobile.ezuc.screen.CaptureUtil;
import com.torbeto.mobile.ezuc.util.BroadcastUtil;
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
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;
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

/**
 * A room panel that is also the target of message drag-and-drop and of quoting. Most of its state
 * sits in Swing components created by initGUI, so nearly every other method assumes initGUI has
 * already run.
 */
public class MultiUserChatroom extends BaseChatroom implements IMultiUserChatroom, MessageDropperField {

  private static final long serialVersionUID = 7052338796160515597L;

  public static final String ACTION_NONE = "[none]";
  public static final String ACTION_PLUS = "[plus]";
  public static final String ACTION_ENDMEET = "[endmeet]";
  public static final String ACTION_LOCK = "[lock]";
  public static final String ACTION_ALLMUTE = "[allmute]";
  public static final String ACTION_MUTE = "[mute]";
  public static final String ACTION_MINUS = "[minus]";
  private boolean mMinusSelection = false;

  /**
   * Each constant carries the icon and tooltip of the button that switches away from it: NO_MEMBER
   * holds the "show participant list" tooltip, MEMBER the "hide" one. switchLayout cycles by
   * ordinal, so the declaration order NO_MEMBER (0), MEMBER (1) is part of the behaviour. The
   * tooltips are looked up once, when the enum is first initialised.
   */
  public static enum MucRoomLayoutMode {
    NO_MEMBER(IChatroom.ICON_LAYOUT_MEMBER, I18NUtil.getString("chatroom_btn_show_participant_list")),

    MEMBER(IChatroom.ICON_LAYOUT_NOMEMBER, I18NUtil.getString("chatroom_btn_hide_participant_list"));

    Icon icon;
    String toolTip;

    private MucRoomLayoutMode(Icon icon, String toolTip) {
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
   * Starts as MEMBER, but the constructor's updateRoom call replaces it straight away through
   * setLayoutMode, based on whether the room has stored participants.
   */
  private MucRoomLayoutMode layoutMode = MucRoomLayoutMode.MEMBER;

  /**
   * Drives which widgets setChatMode shows. NORMAL allows both chat and calls, ONLY_PHONE hides
   * the message area and keeps the header call buttons, and DISABLED hides both.
   */
  public static enum ChatMode {
    NORMAL,

    /**
     * Can Phone but not able to Chat.
     */
    ONLY_PHONE,

    /**
     * Not able to Chat and Phone.
     */
    DISABLED,
  }

  /**
   * Left null so that the first setChatMode call never matches the early-return equality check and
   * always runs its switch, whichever mode it asks for.
   */
  private ChatMode chatMode = null;

  private JLabel disableReasonLabel;
  private JPanel panelHeader;
  private JLabel lblPhoto;
  private JPanel panelTitle;
  private JLabel lblSubject;
  private JLabel lblNo;
  private JLabel headerMember;
  private JLabel lblMemberCount;
  private ImageLabel btnLayout;
  private ImageLabel btnConfig;
  private JPopupMenu popupMenuConfig;
  private JSplitPane jSplitPane1 = null;
  private JSplitPane jSplitPane2 = null;
  private JPanel jPanel5;
  /**
   * panelControl holds the add and remove member buttons above the scrollable panelParticipant
   * grid in the right-hand column.
   */
  private WidgetPanel panelControl;
  private ImageLabel btnAddMember;
  private ImageLabel btnRemoveMember;
  private JScrollPane spParticipant;
  private WidgetPanel panelParticipant;
  private JScrollPane spMessage;
  private JPanel jToolBar1;
  private JPanel jPanel100;
  private JPanel spMessageOut;
  /**
   * The quoted-message strip placed above the input. Only one exists at a time;
   * onReferenceSelected replaces it and onReferenceRemoved drops it and nulls this field.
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
  private ImageLabel btnCall2;
  private ImageLabel btnHangup2;
  private ImageLabel btnMuteSelf2;
  /**
   * All six actions are built with showText true, so their labels go into Action.NAME (menu text)
   * rather than SHORT_DESCRIPTION. The update methods below follow the same flag.
   */
  private ShowMeetmeMsgAction showMeetmeAction = new ShowMeetmeMsgAction(true);
  private ChangeChatroomNameAction changeChatroomNameAction = new ChangeChatroomNameAction(true);
  private MyChatRoomAction myChatRoomAction = new MyChatRoomAction(true);
  private RemoveMemberAction removeMemberAction = new RemoveMemberAction(true);
  private AddMemberAction addMemberAction = new AddMemberAction(true);
  private ExitRoomAction exitRoomAction = new ExitRoomAction(true);
  /**
   * Conference linked to this chat room, or null when there is none. updateRoom,
   * refreshParticipants and the MEETME_CHANGED receiver branch re-read it, and _removeMember uses
   * it to decide whether to kick conference callers.
   */
  private LiteConferenceRoom meetmeRoom;

  /**
   * Rebuilt as a whole by refreshParticipants (clear, then addAll). It is the single source for
   * the participant labels, the member count, the remove action's enabled state, the reply picker,
   * the invite exclusions and the kick dialog.
   */
  private List<ChatRoomItem> mParticipantsDataList = Collections.synchronizedList(new ArrayList<>());
  private BroadcastReceiver receiver = null;
  private IntentFilter filter = null;
  private JPanel sendBtnPanel = null;
  /**
   * Set only when the user's own mute click is accepted by PhoneAgent. The PHONE_MUTE_CHANGED
   * receiver branch shows a toast only while it is set and then clears it, so mute changes that
   * start elsewhere update the icons without a toast.
   */
  private boolean showMuteMsg = false;
  private JButton sendButton = null;
  /**
   * Packet id of the message currently quoted, or null. It is passed to every send call so the
   * outgoing message refers to it, and it is cleared together with referenceMsgOut.
   */
  private String mQuotePackageId;

  /**
   * Order matters here. initGUI must run before updateRoom, setChatMode and refreshParticipants,
   * because they write to labels and buttons created there. The receiver is registered before the
   * first refresh, and the action labels are synced last from stored favourite, notification,
   * my-chat-room and conference-display flags.
   */
  public MultiUserChatroom(String roomJid, JPanel parent) {
    super(roomJid, parent);

    mMessageArea = new MessageArea(roomJid, false, this);

    initGUI();

    initReceiver();

    // When a conference is linked, the server is asked for its user list; the call's result is not
    // used here. Participant rows are redrawn when the receiver later gets a
    // MEETME_USER_LIST_CHANGED broadcast.
    meetmeRoom = MeetmeManager.getMeetme(UCChatClient.context, mRoomJid);
    if (meetmeRoom != null) {
      WebAgent.getInstance().queryMeetMeListUser(meetmeRoom.getRoomId());
    }

    // init layout
    updateRoom();

    // syncData true makes refreshParticipants request out-of-scope employees from the server even
    // if the stored member timestamp is younger than ten minutes.
    refreshParticipants("Constructor", true);

    boolean isInx = ChatRoomManager.isInMyFavorite(mRoomJid);
    updateFavoriteAction(isInx);

    UserDatabase database = UserDatabase.getDB(UCChatClient.context);
    boolean isEnabled = !database.isDisableNotification(mRoomJid);
    updateNotificationAction(isEnabled);

    boolean isInO = ChatRoomManager.isInMyChatRoom(mRoomJid);
    updateMyChatRoomAction(isInO);

    updateMeetmeShowAction(PreferencesUtil.isMeetmeShowEnabled(UCChatClient.context, mRoomJid));

    // Enables "remove member" only if the participant list just built is non-empty.
    updateRemoveMemberAction();
  }

  @Override
  public ChatroomType getChatroomType() {
    return ChatroomType.MULTI;
  }

  @Override
  public void updateRoom() {
    // Recomputes the title and then the layout and chat mode. It is called from the constructor
    // and from the MEETME_CHANGED, MEETME_PHONE_PREFIX_CHANGED and PERSONAL_INFO_CHANGED
    // broadcasts, so it must work when repeated.
    meetmeRoom = MeetmeManager.getMeetme(UCChatClient.context, mRoomJid);

    // get chat room
    ChatRoomInfo roomInfo = ChatRoomManager.getChatRoom(UCChatClient.context, mRoomJid);

    // set up title
    String chatRoomTitle = ChatRoomUtil.getChatRoomTitle(UCChatClient.context, roomInfo);
    String roomNo = "";
    // The conference number is appended with the outbound prefix. For example, title "Sales",
    // prefix "9" and room number "501" give "Sales (9501)". With no conference, the title stays
    // bare.
    if (meetmeRoom != null) {
      roomNo = " (" + OutboundPrefixManager.getMeetmePrefix(UCChatClient.context) + meetmeRoom.getRoomNo() + ")";
    }
    mRoomDisplayName = chatRoomTitle + roomNo;
    lblSubject.setText(mRoomDisplayName);

    // update gui
    boolean roomJoined = UCDBChatRoom.hasParticipants(UCChatClient.context, mRoomJid);
    Log.i(MultiUserChatroom.class.getSimpleName(), mRoomJid + " hasParticipants:" + roomJoined);

    if (roomJoined) {
      setLayoutMode(MucRoomLayoutMode.MEMBER);

      boolean hasChatPermission = PreferencesUtil.hasChatActionPermission(UCChatClient.context);
      if (hasChatPermission) {
        setChatMode(ChatMode.NORMAL);
      } else {
        setChatMode(ChatMode.ONLY_PHONE);
      }
    } else {
      setLayoutMode(MucRoomLayoutMode.NO_MEMBER);
      setChatMode(ChatMode.DISABLED);
    }
  }

  public ChatMode getChatMode() {
    return chatMode;
  }

  /**
   * Returns at once when the mode is unchanged, so repeated updateRoom calls don't re-run the
   * divider positioning below. Every branch sets each toolbar button, the input field and both
   * call-button sets, so the result doesn't depend on the mode it came from.
   */
  public void setChatMode(ChatMode mode) {
    if (chatMode == mode)
      return;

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
      // Clears the input only when it was disabled, that is when coming from ONLY_PHONE or
      // DISABLED. Text typed while already enabled is kept.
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
      // jPanel100 is hidden only by the other two modes, so this block runs just when the chat
      // widgets must come back. It then restores the divider between messages and input.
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

        // Divider example: parent height 700, header 100 and a stored input height of 250 give loc
        // 350, which is used because both values exceed 200. A stored height of 150 fails the
        // check, and the divider is set to 70% of the split height instead.
        if (panelHeader.getHeight() >= 0) {
          int panelHeight = PreferencesUtil.getChatInputAreaHeight(UCChatClient.context);
          int loc = mPanrent.getHeight() - panelHeader.getHeight() - panelHeight;
          if (loc > 200 && panelHeight > 200) {
            jSplitPane1.setDividerLocation(loc);
          } else {
            jSplitPane1.setDividerLocation(0.7);
          }
        }
      }

      // Runs after the mode is stored, because onPhoneStatusChanged branches on chatMode to decide
      // which call-button set to show.
      onPhoneStatusChanged();
      break;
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
      // Hiding the input also drops any pending quote, so a quote can't survive into a later send.
      onReferenceRemoved(null);

      onPhoneStatusChanged();
      break;
    // DISABLED does not call onPhoneStatusChanged. It hides every call control itself, and the
    // settings button is disabled and hidden too.
    case DISABLED:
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
    default:
      break;
    }
  }

  /**
   * Synchronized on this room, like _pickContacts, so the two don't interleave. Conference callers
   * are added first, each resolved to a contact by caller type. Stored chat participants follow,
   * minus those already matched. Then the list is sorted, stored, drawn, the ChatMode is
   * re-checked against our own membership, and the header photo is rebuilt.
   */
  private synchronized void refreshParticipants(String from, boolean syncData) {
    Log.i(MultiUserChatroom.class.getSimpleName(), "refreshParticipants ..........................action: " + from);
    Context ctx = UCChatClient.context;
    ArrayList<ChatRoomMember> itemList = new ArrayList<>();
    // Stored chat participant jids. Conference callers matched to a contact are removed from this
    // list, so the person appears once, as a conference row carrying the mute state.
    List<String> chatParticipants = UCDBChatRoom.findChatRoomParticipants(ctx, mRoomJid);

    meetmeRoom = MeetmeManager.getMeetme(UCChatClient.context, mRoomJid);

    // Collects employee ids outside the visible address-book scope, meaning the scope is not the
    // whole company and the id is in neither the scope set nor the extra set. Only these ids are
    // sent to the server for details.
    HashSet<Long> idSet = new HashSet<>();
    boolean isWholeCompany = PreferencesUtil.isAddressBookScopeWholeCompany(UCChatClient.context);
    Set<Long> scopeEmpSet = PreferencesUtil.getAddressBookScopeEmpList(UCChatClient.context);
    Set<Long> extraEmpSet = PreferencesUtil.getAddressBookExtraEmpList(UCChatClient.context);
    // check meetme
    if (meetmeRoom != null) {
      List<LiteConferenceUserStatus> meetmeUsers = MeetmeManager.getMeetmeUserList(ctx, meetmeRoom.getRoomId());
      if (meetmeUsers != null) {
        // add the meetme users
        for (LiteConferenceUserStatus meetmeUser : meetmeUsers) {
          ChatRoomMember m = new ChatRoomMember();
          m.setMeetmeOn(true);
          m.setMeetmeUserNo(meetmeUser.getUserNo());
          m.setMeetmeIsMute(meetmeUser.isMuted());
          m.setAdmin(false);
          // to check the participant is an employee or a contact
          String callerType = meetmeUser.getCallerType();
          if ("EMPLOYEE".equals(callerType)) {
            // An employee caller with a blank database id is skipped, and no row is added. A
            // non-numeric id makes Long.parseLong throw, which leaves this method before the list
            // is rebuilt.
            String callerDBId = meetmeUser.getCallerDbId() == null ? null : meetmeUser.getCallerDbId().trim();
            if (TextUtils.isBlank(callerDBId)) {
              continue;
            }

            Long empId = Long.parseLong(callerDBId);

            // collect a set of employee id to be checked.
            if (!isWholeCompany && !scopeEmpSet.contains(empId) && !extraEmpSet.contains(empId)) {
              idSet.add(empId);
            }

            LiteContact contact = ContactManager.getContact(ctx, empId);
            if (contact != null) {
              m.setTitle(ContactManager.getContactShortName(ctx, contact));
              m.setJid(contact.getJid());
              // set the contact for image refreshing
              m.setContact(contact);

              // remove from participants
              chatParticipants.remove(contact.getJid());
            } else {
              // Fallback for an employee id with no local contact: the raw caller number is the
              // title, and a synthetic jid is built from it. For example, "1234" becomes
              // "1234@phonenumber".
              m.setTitle(meetmeUser.getCallerIdNumber());
              m.setJid(meetmeUser.getCallerIdNumber() + "@phonenumber");
            }
          } else if ("LOCATION".equals(callerType)) {
            String locationJid = ContactManager.getJidByLocId(ctx, meetmeUser.getCallerIdNumberSite(), meetmeUser.getCallerIdNumber());
            LiteContact locContact = null;
            if (locationJid != null) {
              locContact = ContactManager.getContact(ctx, locationJid);
            }

            if (locContact != null) {
              m.setTitle(ContactManager.getContactFullName(locContact));
              m.setJid(locContact.getJid());
              // set the contact for image refreshing
              m.setContact(locContact);
            } else {
              m.setTitle(meetmeUser.getCallerIdNumber());
              m.setJid(meetmeUser.getCallerIdNumber() + "@phonenumber");
            }
          } else {
            // Other callers are matched by phone number, and the outcome depends on the match
            // type. Types 0 and 4 give the short name and the contact, and remove the target jid
            // from the chat list. Type 5 gives only a name and jid, with no contact. Type 1 gives
            // the full name and the contact without removal. Anything else, or no match, falls
            // back to the raw number.
            PhoneMatcherResult result = PhoneMatcher.match(ctx, meetmeUser.getCallerIdNumber(), true);
            if (result != null) {
              if (result.getMatchType() == 0 || result.getMatchType() == 4) {
                LiteContact contact = result.getContact();
                m.setTitle(ContactManager.getContactShortName(ctx, contact));
                m.setJid(contact.getJid());
                // set the contact for image refreshing
                m.setContact(contact);

                // remove from participants
                chatParticipants.remove(result.getTargetJid());
              } else if (result.getMatchType() == 5) {
                m.setTitle(result.getTargetName());
                m.setJid(result.getTargetJid());
              } else if (result.getMatchType() == 1) {
                LiteContact contact = result.getContact();
                m.setTitle(ContactManager.getContactFullName(contact));
                m.setJid(contact.getJid());
                // set the contact for image refreshing
                m.setContact(contact);

              } else {
                m.setTitle(meetmeUser.getCallerIdNumber());
                m.setJid(meetmeUser.getCallerIdNumber() + "@phonenumber");
              }
            } else {
              m.setTitle(meetmeUser.getCallerIdNumber());
              m.setJid(meetmeUser.getCallerIdNumber() + "@phonenumber");
            }
          }
          itemList.add(m);
        }
      }
    }

    // add the participants
    if (chatParticipants != null) {
      for (String jid : chatParticipants) {
        LiteContact contact = ContactManager.getContact(ctx, jid);
        if (contact == null) {
          continue;
        }
        ChatRoomMember m = new ChatRoomMember();
        if (JidUtil.isEmployeeJid(contact.getJid())) {
          // collect a set of employee id to be checked.
          long empId = contact.getId();
          if (!isWholeCompany && !scopeEmpSet.contains(empId) && !extraEmpSet.contains(empId)) {
            idSet.add(empId);
          }
          m.setTitle(ContactManager.getContactShortName(ctx, contact));
          m.setJid(contact.getJid());
          // set the contact for image refreshing
          m.setContact(contact);
          m.setMeetmeOn(false);
          m.setAdmin(false);
        } else {
          m.setTitle(ContactManager.getContactFullName(contact));
          m.setJid(contact.getJid());
          // set the contact for image refreshing
          m.setContact(contact);
          m.setMeetmeOn(false);
          m.setAdmin(false);
        }
        itemList.add(m);
      }
    }

    // The server is asked only for out-of-scope ids, and only on a forced sync or when the stored
    // timestamp is over 600000 ms (ten minutes) old. For example, timestamp 1,000,000 and now
    // 1,700,000 differ by 700,000, which triggers a request.
    if (idSet.size() > 0) {
      long timestamp = UCDBChatRoom.getMemberTimestamp(ctx, mRoomJid);
      if (syncData || System.currentTimeMillis() - timestamp > 600000) {
        // get incomplete contacts from server
        WebAgent.getInstance().refreshChatRoomMemberListByIds(mRoomJid, timestamp, idSet);
      }
    }

    // sort the list
    Collections.sort(itemList, new ChatRoomMemberListSorter());

    // update the list
    mParticipantsDataList.clear();
    mParticipantsDataList.addAll(itemList);
    cleanPanelParticipant();
    refreshSelectionList();

    // update the gui
    List<ImageBean> participantImageBeans = new ArrayList<>();
    List<ImageBean> defaultImageBeans = new ArrayList<>();

    for (ChatRoomItem item : mParticipantsDataList) {
      if (item instanceof ChatRoomMember) {
        ChatRoomMember m = (ChatRoomMember) item;

        addParticipantItem(m, participantImageBeans, defaultImageBeans);

        Log.i(MultiUserChatroom.class.getSimpleName(), mRoomJid + " current member:" + m.getJid());
      }
    }

    // Re-checks the mode against our own membership, so joining or being removed while the room is
    // open enables or disables chatting without a call to updateRoom.
    boolean inChatroom = isInRoom(mParticipantsDataList, myJid);
    Log.i(MultiUserChatroom.class.getSimpleName(), mRoomJid + " inChatroom:" + inChatroom);
    if (chatMode == ChatMode.DISABLED && inChatroom) {

      boolean hasChatPermission = PreferencesUtil.hasChatActionPermission(UCChatClient.context);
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

    participantImageBeans.addAll(defaultImageBeans);

    // A size of 1 means exactly one participant. That member's image is fetched again with
    // noDefault false and roundImage true, so the header shows a single round photo instead of a
    // one-tile compound.
    if (participantImageBeans != null && participantImageBeans.size() == 1) {
      ImageBean imageBean = participantImageBeans.get(0);
      ChatRoomMember chatRoomMember = imageBean.getChatRoomMember();
      List<ImageBean> participantImageBeanRound2 = new ArrayList<>();
      List<ImageBean> defaultImageBeanRound2 = new ArrayList<>();

      if (JidUtil.isEmployeeJid(chatRoomMember.getJid())) {
        getEmpParticipantImage(chatRoomMember, participantImageBeanRound2, defaultImageBeanRound2, false, true);
      } else if (JidUtil.isLocationJid(chatRoomMember.getJid())) {
        getLocationParticipantImage(chatRoomMember, participantImageBeanRound2, defaultImageBeanRound2, false, true);
      } else if (JidUtil.isMyContactJid(chatRoomMember.getJid())) {
        getMyContactParticipantImage(chatRoomMember, participantImageBeanRound2, defaultImageBeanRound2, false, true);
      } else {
        getNomanParticipantImage(chatRoomMember, participantImageBeanRound2, defaultImageBeanRound2, false, true);
      }
      participantImageBeanRound2.addAll(defaultImageBeanRound2);
      if (participantImageBeanRound2.size() != 0) {
        ImageBean imageBeanRound2 = participantImageBeanRound2.get(0);
        lblPhoto.setIcon(new ImageIcon(imageBeanRound2.getImage()));
      }

    } else {
      List<Image> participantImages = new ArrayList<>();
      for (ImageBean imageBean : participantImageBeans) {
        if (imageBean != null) {
          participantImages.add(imageBean.getImage());
        }
      }

      Image compoundedImage = GraphicUtil.getCompoundRoundedCornerImage(participantImages, 64, 64, true, true);
      lblPhoto.setIcon(new ImageIcon(compoundedImage));
    }
  }

  /**
   * Compares jids ignoring case, so "Me@x" and "me@x" count as the same member. Only
   * ChatRoomMember entries are checked.
   */
  private boolean isInRoom(List<ChatRoomItem> itemList, String myJid) {
    for (ChatRoomItem x : itemList) {
      if (x instanceof ChatRoomMember) {
        ChatRoomMember m = (ChatRoomMember) x;
        if (myJid.equalsIgnoreCase(m.getJid()))
          return true;
      }
    }
    return false;
  }

  private void updateRemoveMemberAction() {
    if (removeMemberAction == null)
      return;

    removeMemberAction.setEnabled(mParticipantsDataList.size() > 0);
  }

  @Override
  public void updateMyChatRoomAction(boolean isMyChatRoom) {
    if (myChatRoomAction == null)
      return;

    if (isMyChatRoom) {
      if (myChatRoomAction.showText) {
        myChatRoomAction.putValue(Action.NAME, I18NUtil.getString("abook_fun_remove_from_my_chatrooms"));
      } else {
        myChatRoomAction.putValue(Action.SHORT_DESCRIPTION, I18NUtil.getString("abook_fun_remove_from_my_chatrooms"));
      }
    } else {
      if (myChatRoomAction.showText) {
        myChatRoomAction.putValue(Action.NAME, I18NUtil.getString("abook_fun_add_to_my_chatrooms"));
      } else {
        myChatRoomAction.putValue(Action.SHORT_DESCRIPTION, I18NUtil.getString("abook_fun_add_to_my_chatrooms"));
      }
    }
  }

  /**
   * true means conference messages are currently shown, so the action offers to hide them; false
   * offers to display them.
   */
  public void updateMeetmeShowAction(boolean meetmeShow) {
    if (showMeetmeAction == null)
      return;

    if (meetmeShow) {
      if (showMeetmeAction.showText) {
        showMeetmeAction.putValue(Action.NAME, I18NUtil.getString("conference_btn_hide_voice_action"));
      } else {
        showMeetmeAction.putValue(Action.SHORT_DESCRIPTION, I18NUtil.getString("conference_btn_hide_voice_action"));
      }
    } else {
      if (showMeetmeAction.showText) {
        showMeetmeAction.putValue(Action.NAME, I18NUtil.getString("conference_btn_display_voice_action"));
      } else {
        showMeetmeAction.putValue(Action.SHORT_DESCRIPTION, I18NUtil.getString("conference_btn_display_voice_action"));
      }
    }
  }

  /**
   * An exception anywhere here is printed and swallowed, so the constructor carries on with
   * whatever components were created by then.
   */
  private void initGUI() {
    try {
      {
        GridBagLayout thisLayout = new GridBagLayout();
        this.setLayout(thisLayout);
        this.setPreferredSize(new java.awt.Dimension(640, 480));
        this.setMinimumSize(new java.awt.Dimension(520, 300));

        {
          // Header grid: the photo is in column 0 across three rows, the title in columns 1 and 2
          // of row 0, and the participant label and count in row 2. Column 3 holds the button
          // panel across rows 0 to 2. Rows 3 and 4 span all four columns for the disable reason
          // and the search controls.
          panelHeader = new GradientPanel(SwingConstants.VERTICAL, UIConstants.COLOR_HEADER_BACKGROUND_FROM, UIConstants.COLOR_HEADER_BACKGROUND_TO);
          this.add(panelHeader, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
          GridBagLayout jPanel1Layout = new GridBagLayout();

          panelHeader.setLayout(jPanel1Layout);
          panelHeader.setBorder(UIConstants.BORDER_HEADER);
          {
            lblPhoto = new JLabel();
            panelHeader.add(lblPhoto, new GridBagConstraints(0, 0, 1, 3, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            lblPhoto.setIcon(GraphicUtil.scale(UIConstants.ICON_CHATROOM_64, 64, 64));

            lblPhoto.setPreferredSize(new java.awt.Dimension(64, 64));
            lblPhoto.setMinimumSize(new java.awt.Dimension(64, 64));
            lblPhoto.setMaximumSize(new java.awt.Dimension(64, 64));
          }
          {
            panelTitle = new JPanel();
            panelHeader.add(panelTitle, new GridBagConstraints(1, 0, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, 
                GridBagConstraints.HORIZONTAL, new Insets(4, 12, 0, 0), 0, 0));
            BoxLayout panelTitleLayout = new BoxLayout(panelTitle, BoxLayout.X_AXIS);
            panelTitle.setLayout(panelTitleLayout);
            panelTitle.setOpaque(false);

            // label subject
            lblSubject = new JLabel();
            panelTitle.add(lblSubject);
            lblSubject.setFont(UIConstants.FONT_14_BOLD);
            // set the label to be the default String
            mRoomDisplayName = " ";
            lblSubject.setText(mRoomDisplayName);

            panelTitle.add(Box.createHorizontalStrut(5));

            lblNo = new JLabel();
            panelTitle.add(lblNo);
            lblNo.setFont(UIConstants.FONT_14_BOLD);
            lblNo.setForeground(UIConstants.COLOR_LIGHT_GRAY);
          }
          {
            // label Participants:
            headerMember = new JLabel();
            panelHeader.add(headerMember, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 12, 0, 0), 0, 0));
            headerMember.setText(I18NUtil.getString("chatroom_label_participants") + " : ");
            headerMember.setForeground(UIConstants.COLOR_LIGHT_GRAY);
          }
          {
            // label participant count
            lblMemberCount = new JLabel();
            panelHeader.add(lblMemberCount, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 8, 0, 0), 0, 0));
            // Shows a count of 0 until the first refreshParticipants call sets the real count.
            lblMemberCount.setText(String.format(I18NUtil.getString("chat_label_participant_count"), 0));
          }
          {
            // Holds the header call, hang-up and mute buttons, which are shown only in ONLY_PHONE,
            // followed by the layout and settings buttons.
            mMenuPanel = new JPanel();
            mMenuPanel.setOpaque(false);
            FlowLayout panelEndcallLayout = new FlowLayout();
            panelEndcallLayout.setAlignment(FlowLayout.LEFT);
            panelEndcallLayout.setVgap(0);
            panelEndcallLayout.setHgap(5);
            mMenuPanel.setLayout(panelEndcallLayout);

            panelHeader.add(mMenuPanel, new GridBagConstraints(3, 0, 1, 3, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.VERTICAL, new Insets(5, 5, 0, 0), 0, 0));

            // Starts hidden and disabled; handleOnlyPhone and handleCallBtn2Text show it. The
            // isEnabled check in the listener keeps a press from dialing while the mode has the
            // button disabled.
            btnCall2 = new ImageLabel(UIConstants.ICON_VOICE_CALL_SMALL, I18NUtil.getString("abook_popup_btn_talk"));
            mMenuPanel.add(btnCall2);
            btnCall2.setPreferredSize(new Dimension(btnCall2.calculatePreferWidth(), 32));
            btnCall2.setHorizontalAlignment(SwingConstants.CENTER);
            btnCall2.setBorder(UIConstants.BORDER_CONFIG_BUTTON);
            btnCall2.setCursor(UIConstants.CURSOR_HAND);
            btnCall2.setArc(12);
            btnCall2.setVisible(false);
            btnCall2.setEnabled(false);
            btnCall2.addMouseListener(new MouseAdapter() {
              public void mousePressed(MouseEvent evt) {
                if (btnCall2.isEnabled()) {
                  Log.i(Chatroom.class.getSimpleName(), "room start dial:" + mRoomJid);
                  ChatRoomManager.startDialOut(btnCall2, mRoomJid);
                }
              }
            });

            btnHangup2 = new ImageLabel(UIConstants.ICON_VOICE_END_SMALL, I18NUtil.getString("call_btn_hangup"));
            mMenuPanel.add(btnHangup2);
            btnHangup2.setPreferredSize(new Dimension(btnHangup2.calculatePreferWidth(), 32));
            btnHangup2.setHorizontalAlignment(SwingConstants.CENTER);
            btnHangup2.setBorder(UIConstants.BORDER_CONFIG_BUTTON);
            btnHangup2.setCursor(UIConstants.CURSOR_HAND);
            btnHangup2.setArc(12);
            btnHangup2.setVisible(false);
            btnHangup2.setEnabled(false);
            // Header hang-up; unlike the toolbar hang-up, it asks for no confirmation.
            btnHangup2.addMouseListener(new MouseAdapter() {
              public void mousePressed(MouseEvent evt) {
                if (btnHangup2.isEnabled()) {
                  PhoneAgent.getInstance().hangupMeetme(mRoomJid);
                }
              }
            });

            btnMuteSelf2 = new ImageLabel(UIConstants.ICON_CHAT_MIC_SMALL, I18NUtil.getString("call_btn_click_mute"));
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
                onClickMuteButton();
              }
            });
          }
          {
            // A press cycles the layout through switchLayout, which also marks the layout as
            // chosen by the user.
            btnLayout = new ImageLabel(MucRoomLayoutMode.NO_MEMBER.getIcon());
            mMenuPanel.add(btnLayout);
            btnLayout.setToolTipText(MucRoomLayoutMode.MEMBER.getToolTip());
            btnLayout.setPreferredSize(new Dimension(40, 32));
            btnLayout.setMinimumSize(new Dimension(40, 32));
            btnLayout.setMaximumSize(new Dimension(40, 32));
            btnLayout.setHorizontalAlignment(SwingConstants.CENTER);
            btnLayout.setBorder(UIConstants.BORDER_CONFIG_BUTTON);
            btnLayout.setCursor(UIConstants.CURSOR_HAND);
            btnLayout.setArc(12);
            btnLayout.addMouseListener(new MouseAdapter() {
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
            btnConfig.setPreferredSize(new Dimension(32, 32));
            btnConfig.setMinimumSize(new Dimension(32, 32));
            btnConfig.setMaximumSize(new Dimension(32, 32));
            btnConfig.setHorizontalAlignment(SwingConstants.CENTER);
            btnConfig.setBorder(UIConstants.BORDER_CONFIG_BUTTON);
            btnConfig.setCursor(UIConstants.CURSOR_HAND);
            btnConfig.setArc(12);

            // The popup stays empty until onShow fills it through initConfigPopup.
            // setComponentPopupMenu opens it below the button on a press while the button is
            // enabled.
            popupMenuConfig = new JPopupMenu();
            setComponentPopupMenu(btnConfig, popupMenuConfig);
          }

          {
            disableReasonLabel = new JLabel();
            disableReasonLabel.setFont(UIConstants.FONT_16_PLAIN);
            disableReasonLabel.setText("");
            disableReasonLabel.setVisible(false);
            panelHeader.add(disableReasonLabel, new GridBagConstraints(0, 3, 4, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
          }

          {
            panelHeader.add(getSearchControlPanel(), new GridBagConstraints(0, 4, 4, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
          }
        }

        {
          // resizeWeight 1.0 gives all extra width to the left side, so the participant column
          // keeps its pixel width when the window grows. The same weight on jSplitPane1 gives
          // extra height to the message list, not the input.
          jSplitPane2 = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
          jSplitPane2.setResizeWeight(1.0D);
          jSplitPane2.setBorder(BorderFactory.createEmptyBorder());
          this.add(jSplitPane2, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

          {
            jSplitPane1 = new JSplitPane(JSplitPane.VERTICAL_SPLIT);

            jSplitPane1.setResizeWeight(1.0D);
            jSplitPane1.setBorder(BorderFactory.createEmptyBorder());
            // Add components
            jSplitPane2.add(jSplitPane1, "left");
            jSplitPane1.add(getMessageLayerPanel(), "top");
            {
              jPanel100 = new JPanel();
              java.awt.BorderLayout jPanel100Layout = new java.awt.BorderLayout();
              jPanel100.setLayout(jPanel100Layout);
              jSplitPane1.add(jPanel100, "bottom");
              {

                // BorderLayout slots: the input scroll pane goes in Center, the send-button panel
                // in East, and, while quoting, the ReferenceOut strip in North.
                spMessageOut = new JPanel();
                spMessageOut.setLayout(new BorderLayout());
                jPanel100.add(spMessageOut, "Center");

                {
                  jToolBar1 = new JPanel();
                  jPanel100.add(jToolBar1, "North");

                  GridBagLayout jToolBar1Layout = new GridBagLayout();
                  jToolBar1.setLayout(jToolBar1Layout);
                  jToolBar1.setBorder(UIConstants.BORDER_MESSAGE_TOOLBAR);
                  {

                    // Each toolbar item takes the next grid column. GridBagLayout skips invisible
                    // components, so a button hidden for lack of permission leaves no gap.
                    int x = 0;

                    boolean hasFilePermission = PreferencesUtil.hasChatFileActionPermission(UCChatClient.context);
                    boolean hasPhotoPermission = PreferencesUtil.hasChatPhotoActionPermission(UCChatClient.context);

                    btnSendFile = new ImageLabel(UIConstants.ICON_FILE, I18NUtil.getString("chat_btn_send_file"));
                    jToolBar1.add(btnSendFile, new GridBagConstraints(x++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
                    btnSendFile.setFont(UIConstants.FONT_14_PLAIN);
                    btnSendFile.setBorder(Chatroom.BORDER_BTN_MESSAGE);
                    btnSendFile.setNormalBorderColor(null);
                    btnSendFile.setCursor(UIConstants.CURSOR_HAND);
                    btnSendFile.addMouseListener(new MouseAdapter() {
                      public void mousePressed(MouseEvent evt) {
                        if (btnSendFile.isEnabled()) {
                          btnSendFileMouseClicked(evt);
                        }
                      }
                    });
                    // File and screen-capture buttons, with their separators, follow permissions
                    // read here and again on PERSONAL_INFO_CHANGED. Sticker and emoticon buttons
                    // have no permission check.
                    btnSendFile.setVisible(hasFilePermission);

                    jSeparator0 = new JSeparator();
                    jToolBar1.add(jSeparator0, new GridBagConstraints(x++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
                    jSeparator0.setPreferredSize(new java.awt.Dimension(2, 20));
                    jSeparator0.setOrientation(SwingConstants.VERTICAL);
                    jSeparator0.setVisible(hasFilePermission);

                    btnScreenCapture = new ImageLabel(UIConstants.ICON_SCREEN_CAPTURE, I18NUtil.getString("chat_btn_screen_capture"));
                    jToolBar1.add(btnScreenCapture, new GridBagConstraints(x++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
                    btnScreenCapture.setFont(UIConstants.FONT_14_PLAIN);
                    btnScreenCapture.setBorder(Chatroom.BORDER_BTN_MESSAGE);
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
                    jToolBar1.add(jSeparator1, new GridBagConstraints(x++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
                    jSeparator1.setPreferredSize(new java.awt.Dimension(2, 20));
                    jSeparator1.setOrientation(SwingConstants.VERTICAL);
                    jSeparator1.setVisible(hasPhotoPermission);

                    btnSendSticker = new ImageLabel(UIConstants.ICON_STICKER, I18NUtil.getString("chat_msg_type_sticker"));
                    jToolBar1.add(btnSendSticker, new GridBagConstraints(x++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                    btnSendSticker.setFont(UIConstants.FONT_14_PLAIN);
                    btnSendSticker.setBorder(Chatroom.BORDER_BTN_MESSAGE);
                    btnSendSticker.setNormalBorderColor(null);
                    btnSendSticker.setCursor(UIConstants.CURSOR_HAND);
                    btnSendSticker.addMouseListener(new MouseAdapter() {
                      public void mousePressed(MouseEvent evt) {
                        if (btnSendSticker.isEnabled()) {
                          btnSendStickerMouseClicked(evt);
                        }
                      }
                    });

                    jSeparator2 = new JSeparator();
                    jToolBar1.add(jSeparator2, new GridBagConstraints(x++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
                    jSeparator2.setPreferredSize(new java.awt.Dimension(2, 20));
                    jSeparator2.setOrientation(SwingConstants.VERTICAL);

                    btnSendEmoticon = new ImageLabel(UIConstants.ICON_EMOTICON, I18NUtil.getString("chat_msg_type_emoticon"));
                    jToolBar1.add(btnSendEmoticon, new GridBagConstraints(x++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                    btnSendEmoticon.setFont(UIConstants.FONT_14_PLAIN);
                    btnSendEmoticon.setBorder(Chatroom.BORDER_BTN_MESSAGE);
                    btnSendEmoticon.setNormalBorderColor(null);
                    btnSendEmoticon.setCursor(UIConstants.CURSOR_HAND);
                    btnSendEmoticon.addMouseListener(new MouseAdapter() {
                      public void mousePressed(MouseEvent evt) {
                        if (btnSendEmoticon.isEnabled()) {
                          btnSendEmoticonMouseClicked(evt);
                        }
                      }
                    });

                    lblPadding = new JLabel();
                    // Weight 1.0 lets this empty label take the spare width, pushing the call
                    // controls to the right edge.
                    jToolBar1.add(lblPadding, new GridBagConstraints(x++, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

                    // Toolbar call button used in NORMAL mode. handleCallBtnText changes its label
                    // to show which line is free.
                    btnCall = new ImageLabel(UIConstants.ICON_VOICE_CHAT, I18NUtil.getString("abook_popup_btn_talk"));
                    jToolBar1.add(btnCall, new GridBagConstraints(x++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                    btnCall.setFont(UIConstants.FONT_14_PLAIN);
                    btnCall.setBorder(Chatroom.BORDER_BTN_MESSAGE);
                    btnCall.setNormalBorderColor(null);
                    btnCall.setCursor(UIConstants.CURSOR_HAND);
                    btnCall.addMouseListener(new MouseAdapter() {
                      public void mousePressed(MouseEvent evt) {
                        if (btnCall.isEnabled()) {
                          Log.i(MultiUserChatroom.class.getSimpleName(), "multiuser start dial:" + mRoomJid);
                          ChatRoomManager.startDialOut(btnCall, mRoomJid);
                        }
                      }
                    });

                    // In-call group for NORMAL mode: hang-up, mute and "show call page". It is
                    // visible only while this room has an active call line.
                    jPanelCall1 = new JPanel();
                    FlowLayout panelEndcallLayout1 = new FlowLayout();
                    panelEndcallLayout1.setAlignment(FlowLayout.LEFT);
                    panelEndcallLayout1.setVgap(0);
                    jPanelCall1.setLayout(panelEndcallLayout1);
                    jToolBar1.add(jPanelCall1, new GridBagConstraints(x++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

                    btnHangup = new ImageLabel(UIConstants.ICON_VOICE_END);
                    jPanelCall1.add(btnHangup);
                    btnHangup.setToolTipText(I18NUtil.getString("call_btn_hangup"));
                    btnHangup.setFont(UIConstants.FONT_14_PLAIN);
                    btnHangup.setBorder(Chatroom.BORDER_BTN_MESSAGE);
                    btnHangup.setNormalBorderColor(null);
                    btnHangup.setCursor(UIConstants.CURSOR_HAND);
                    btnHangup.addMouseListener(new MouseAdapter() {
                      public void mousePressed(MouseEvent evt) {
                        if (btnHangup.isEnabled()) {
                          // The toolbar hang-up asks for confirmation; only OK hangs up the room's
                          // conference call.
                          int result = JOptionPane.showConfirmDialog(MultiUserChatroom.this, I18NUtil.getString("call_title_meetme_hangup_confirm"), I18NUtil.getString("common_title_warning"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
                          if (result == JOptionPane.OK_OPTION) {
                            PhoneAgent.getInstance().hangupMeetme(mRoomJid);
                          }
                        }
                      }
                    });

                    jSeparator3 = new JSeparator();
                    jPanelCall1.add(jSeparator3);
                    jSeparator3.setPreferredSize(new java.awt.Dimension(2, 20));
                    jSeparator3.setOrientation(SwingConstants.VERTICAL);

                    btnMuteSelf = new ImageLabel(UIConstants.ICON_CHAT_MIC);
                    jPanelCall1.add(btnMuteSelf);
                    btnMuteSelf.setToolTipText(I18NUtil.getString("call_btn_click_mute"));
                    btnMuteSelf.setFont(UIConstants.FONT_14_PLAIN);
                    btnMuteSelf.setBorder(Chatroom.BORDER_BTN_MESSAGE);
                    btnMuteSelf.setNormalBorderColor(null);
                    btnMuteSelf.setCursor(UIConstants.CURSOR_HAND);
                    btnMuteSelf.addMouseListener(new MouseAdapter() {
                      public void mousePressed(MouseEvent evt) {
                        if (btnMuteSelf.isEnabled()) {
                          onClickMuteButton();
                        }
                      }
                    });

                    jSeparator4 = new JSeparator();
                    jPanelCall1.add(jSeparator4);
                    jSeparator4.setPreferredSize(new java.awt.Dimension(2, 20));
                    jSeparator4.setOrientation(SwingConstants.VERTICAL);

                    btnShowCallPage = new ImageLabel(UIConstants.ICON_SHOW_CALL_PAGE);
                    jPanelCall1.add(btnShowCallPage);
                    btnShowCallPage.setToolTipText(I18NUtil.getString("chatroom_btn_switch_to_call_view"));
                    btnShowCallPage.setFont(UIConstants.FONT_14_PLAIN);
                    btnShowCallPage.setBorder(Chatroom.BORDER_BTN_MESSAGE);
                    btnShowCallPage.setNormalBorderColor(null);
                    btnShowCallPage.setCursor(UIConstants.CURSOR_HAND);
                    btnShowCallPage.addMouseListener(new MouseAdapter() {
                      public void mousePressed(MouseEvent evt) {
                        if (btnShowCallPage.isEnabled()) {
                          UCChatClient.getInstance().getMainPanel().getViewContainer().showPhonePanel(mRoomJid);
                        }
                      }
                    });
                  }
                }

                {
                  spMessage = new UCScrollPane();
                  spMessageOut.add(spMessage, "Center");
                  spMessage.setPreferredSize(new java.awt.Dimension(300, 130));

                  {
                    // Create an edit area for typing messages
                    txtMessage = new MessageInput(new MessageInput.MessageInputCallback() {
                      @Override
                      public void onSendMessage(String text) {

                        if (TextUtils.isNotBlank(text)) {
                          List<ChatReceiver> chatReceiverList = new ArrayList<ChatReceiver>();
                          chatReceiverList.add(new ChatReceiver(mRoomJid));
                          if (ChatActionUtil.sendMessage(mQuotePackageId, chatReceiverList, text)) {
                            txtMessage.setText("");
                            onReferenceRemoved(mQuotePackageId);

                            // clear pending message in database
                            UserDatabase database = UserDatabase.getDB(UCChatClient.context);
                            database.deletePendingMessage(mRoomJid);
                          }
                          txtMessage.requestFocus();
                        }
                      }

                      @Override
                      public List<LiteContact> pickContact() {
                        return _pickContacts();
                      }

                      @Override
                      public void focusLost() {
                        saveDraft();
                      }
                    }, fileSelectionCallback, this);

                    // set the pending message into the input box.
                    UserDatabase database = UserDatabase.getDB(UCChatClient.context);
                    // Restores any draft stored for this room when the input is created.
                    String pendingMsg = database.getPendingMessage(getChatroomID());
                    txtMessage.setPendingText(pendingMsg);

                    spMessage.setViewportView(txtMessage);
                  }

                  sendBtnPanel = new JPanel();
                  sendBtnPanel.setBorder(BorderFactory.createEmptyBorder(15, 10, 15, 15));
                  sendBtnPanel.setLayout(new BorderLayout());
                  sendBtnPanel.setBackground(Color.WHITE);
                  spMessageOut.add(sendBtnPanel, "East");

                  {
                    sendButton = new JButton();
                    sendBtnPanel.add(sendButton, "South");
                    sendButton.setText(I18NUtil.getString("chat_btn_send") + " (S)");
                    // Same flow as onSendMessage, but it reads the text with icon keys, so
                    // emoticons inserted as icons are sent in key form. Blank text does nothing.
                    sendButton.addActionListener(new ActionListener() {
                      public void actionPerformed(ActionEvent evt) {

                        String docText = txtMessage.getMessageTextWithIconKey();

                        if (TextUtils.isNotBlank(docText)) {

                          List<ChatReceiver> chatReceiverList = new ArrayList<ChatReceiver>();
                          chatReceiverList.add(new ChatReceiver(mRoomJid));

                          if (ChatActionUtil.sendMessage(mQuotePackageId, chatReceiverList, docText)) {

                            txtMessage.setText("");
                            onReferenceRemoved(mQuotePackageId);

                            // clear pending message in database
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
          {
            // Right-hand column: member buttons in North, and the scrollable grid of participant
            // labels in Center.
            jPanel5 = new JPanel();
            jSplitPane2.add(jPanel5, "right");
            BorderLayout jPanel4Layout = new BorderLayout();
            jPanel5.setLayout(jPanel4Layout);
            {
              panelControl = new WidgetPanel(new Color(247, 247, 247));
              jPanel5.add(panelControl, "North");
              panelControl.add(getBtnAddMember());
              panelControl.add(getBtnRemoveMember());
            }
            {
              spParticipant = new UCScrollPane(82);
              spParticipant.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
              jPanel5.add(spParticipant, "Center");
              panelParticipant = new WidgetPanel();
              panelParticipant.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
              spParticipant.setViewportView(panelParticipant);
            }
          }

          // The divider is re-placed whenever the header changes height, such as when the disable
          // label or search controls appear, using the same formula as setChatMode.
          panelHeader.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
              if (panelHeader.getHeight() >= 0) {
                int panelHeight = PreferencesUtil.getChatInputAreaHeight(UCChatClient.context);
                int loc = mPanrent.getHeight() - panelHeader.getHeight() - panelHeight;
                if (loc > 200 && panelHeight > 200) {
                  jSplitPane1.setDividerLocation(loc);
                } else {
                  jSplitPane1.setDividerLocation(0.7);
                }
              }
            }
          });

          // Stores the input area's height on every resize; the divider formulas read it back, so
          // a user's drag is remembered. The null check matters because onClose sets mMessageArea
          // to null.
          jPanel100.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
              java.awt.Dimension d = jPanel100.getSize();
              if (d.getHeight() >= 0) {
                PreferencesUtil.setChatInputAreaHeight(UCChatClient.context, (int) d.getHeight());
              }

              if (mMessageArea != null) {
                // recalculate item sizes
                mMessageArea.refreshScrollBar();
              }
            }
          });

          // Initial participant-column width: the stored width is used if over 100 px. For
          // example, parent 1000 and stored 180 put the divider at 820. Otherwise the column gets
          // 155 px when the vertical scroll bar is visible and 135 px when it is not.
          int panelWidth = PreferencesUtil.getMangPanelWidth(UCChatClient.context);
          if (panelWidth > 100) {
            jSplitPane2.setDividerLocation(mPanrent.getWidth() - panelWidth);
          } else {
            if (spParticipant.getVerticalScrollBar().isVisible()) {
              jSplitPane2.setDividerLocation(mPanrent.getWidth() - 155);
            } else {
              jSplitPane2.setDividerLocation(mPanrent.getWidth() - 135);
            }
          }

          // Stores the column's width on each resize so the next room opens with the same width.
          jPanel5.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
              java.awt.Dimension d = jPanel5.getSize();
              if (d.getWidth() >= 0) {
                PreferencesUtil.setMangPanelWidth(UCChatClient.context, (int) d.getWidth());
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
   * isInCall returns this room's line index or -1, and with no call nothing happens. When
   * toggleMute returns true, only showMuteMsg is set, and the icon update comes from the
   * PHONE_MUTE_CHANGED broadcast. Otherwise the toast and the toolbar icon follow the line's
   * current mute state right away.
   */
  public void onClickMuteButton() {
    try {
      Log.i(MultiUserChatroom.class.getSimpleName(), "PhoneActivity onClickMuteButton");
      int lineIndex = PhoneAgent.getInstance().isInCall(mRoomJid);
      if (lineIndex != -1) {
        if (PhoneAgent.getInstance().toggleMute(lineIndex)) {
          showMuteMsg = true;
        } else {
          CallLine callLine = PhoneAgent.getInstance().getCallLine(lineIndex);
          if (callLine.isMute()) {
            ToastUtil.show(UCChatClient.context, I18NUtil.getString("call_notice_call_muted"), 10);
            btnMuteSelf.setIcon(UIConstants.ICON_CHAT_MUTE);
            btnMuteSelf.setToolTipText(I18NUtil.getString("call_btn_click_unmute"));
          } else {
            ToastUtil.show(UCChatClient.context, I18NUtil.getString("call_notice_call_unmuted"), 10);
            btnMuteSelf.setIcon(UIConstants.ICON_CHAT_MIC);
            btnMuteSelf.setToolTipText(I18NUtil.getString("call_btn_click_mute"));
          }
        }
      }
    } catch (Throwable t) {
      Log.e(MultiUserChatroom.class.getSimpleName(), "ERROR:" + t.getLocalizedMessage(), t);
    }
  }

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
        mMessageArea.scrollToPacketId(mQuotePackageId);
      }
    });
    referenceMsgOut.addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent evt) {
        mMessageArea.scrollToPacketId(mQuotePackageId);
      }
    });
    referenceMsgOut.setCursor(new Cursor(Cursor.HAND_CURSOR));

    Message quoteMsg = UCDBMessage.findMsgByPacketId(UCChatClient.context, mQuotePackageId);
    referenceMsgOut.setMsg(quoteMsg, false);

    spMessageOut.add(referenceMsgOut, "North");
    jPanel100.validate();
  }

  @Override
  public void onReferenceRemoved(String packetId) {

    if (StringUtils.isNotBlank(packetId)) {
      if (StringUtils.isBlank(mQuotePackageId) || !mQuotePackageId.equalsIgnoreCase(packetId)) {
        return;
      }
    }

    if (referenceMsgOut != null) {
      spMessageOut.remove(referenceMsgOut);
      referenceMsgOut = null;
      mQuotePackageId = null;
      jPanel100.validate();
    }
  }

  /**
   * The menu order is add, remove, separator, favourite, optional "my chat rooms", rename,
   * notifications, conference display, separator, exit. The "my chat rooms" item appears only when
   * a contact group with that name exists (id not -1). Labels are refreshed just before the items
   * are added.
   */
  private void initConfigPopup() {
    popupMenuConfig.add(addMemberAction);
    popupMenuConfig.add(removeMemberAction);
    popupMenuConfig.addSeparator();

    boolean isInx = ChatRoomManager.isInMyFavorite(mRoomJid);
    updateFavoriteAction(isInx);
    popupMenuConfig.add(favoriteAction);

    long groupId = ContactManager.getGroupIdByName(UCChatClient.context, "My chat rooms");
    if (groupId != -1) {
      boolean isInO = ChatRoomManager.isInMyChatRoom(mRoomJid);
      updateMyChatRoomAction(isInO);
      popupMenuConfig.add(myChatRoomAction);
    }

    popupMenuConfig.add(changeChatroomNameAction);
    popupMenuConfig.add(notificationAction);
    popupMenuConfig.add(showMeetmeAction);
    popupMenuConfig.addSeparator();
    popupMenuConfig.add(exitRoomAction);
  }

  /**
   * Menu items made from Actions register property-change listeners on them in Swing. The actions
   * outlive each rebuild, so after removeAll they are each passed to ListenerCleaner.
   */
  private void cleanConfigPopup() {
    popupMenuConfig.removeAll();

    ListenerCleaner.cleanPropertyChangeListener(notificationAction);
    ListenerCleaner.cleanPropertyChangeListener(showMeetmeAction);
    ListenerCleaner.cleanPropertyChangeListener(favoriteAction);
    ListenerCleaner.cleanPropertyChangeListener(changeChatroomNameAction);
    ListenerCleaner.cleanPropertyChangeListener(myChatRoomAction);
    ListenerCleaner.cleanPropertyChangeListener(removeMemberAction);
    ListenerCleaner.cleanPropertyChangeListener(addMemberAction);
    ListenerCleaner.cleanPropertyChangeListener(exitRoomAction);
  }

  /**
   * Branches that use invokeLater queue their GUI work on the Swing event thread; the others act
   * on the thread that delivered the broadcast. Any Throwable is logged, so one bad event doesn't
   * stop later ones.
   */
  private void initReceiver() {
    // init broadcast receiver
    receiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        try {
          String action = intent.getAction();
          // roomId defaults to -1 when absent; only the MEETME_CHANGED branch reads it.
          Long roomId = intent.getLongExtra("roomId", -1L);

          if ("ezuc.intent.action.event.PHONE_MUTE_CHANGED".equals(action)) {
            Bundle bundle = intent.getExtras();
            if (bundle == null) {
              return;
            }

            // Events for another line return before showMuteMsg is cleared, so the flag waits for
            // this room's own line. If this room has no call, the icons are left alone but the
            // flag is still cleared.
            int line = bundle.getInt("line");
            int lineIndex = PhoneAgent.getInstance().isInCall(mRoomJid);
            if (lineIndex != -1) {
              if (lineIndex != line)
                return;

              CallLine callLine = PhoneAgent.getInstance().getCallLine(lineIndex);
              if (callLine.isMute()) {
                if (showMuteMsg) {
                  ToastUtil.show(UCChatClient.context, I18NUtil.getString("call_notice_call_muted"), 10);
                }
                btnMuteSelf.setIcon(UIConstants.ICON_CHAT_MUTE);
                btnMuteSelf.setToolTipText(I18NUtil.getString("call_btn_click_unmute"));
                btnMuteSelf2.setIcon(UIConstants.ICON_CHAT_MUTE_SMALL);
                btnMuteSelf2.setText(I18NUtil.getString("call_btn_click_unmute"));
                // The preferred width is recomputed because the header mute button's text changes
                // between mute and unmute.
                btnMuteSelf2.setPreferredSize(new Dimension(btnMuteSelf2.calculatePreferWidth(), 32));
              } else {
                if (showMuteMsg) {
                  ToastUtil.show(UCChatClient.context, I18NUtil.getString("call_notice_call_unmuted"), 10);
                }
                btnMuteSelf.setIcon(UIConstants.ICON_CHAT_MIC);
                btnMuteSelf.setToolTipText(I18NUtil.getString("call_btn_click_mute"));
                btnMuteSelf2.setIcon(UIConstants.ICON_CHAT_MIC_SMALL);
                btnMuteSelf2.setText(I18NUtil.getString("call_btn_click_mute"));
                btnMuteSelf2.setPreferredSize(new Dimension(btnMuteSelf2.calculatePreferWidth(), 32));
              }
            }
            showMuteMsg = false;
          } else if ("ezuc.intent.action.event.CONTACT_PHOTO_CHANGED".equals(action) || "ezuc.intent.action.event.CONTACT_LIST_CHANGED".equals(action)) {
            if (mMessageArea != null) {
              mMessageArea.reloadPage();
              mMessageArea.reloadSystemInfo();
            }
            refreshParticipants(action, false);
          } else if ("ezuc.intent.action.event.MEETME_CHANGED".equals(action)) {
            // A null lookup only logs a warning and leaves the room as it is. Otherwise the title,
            // modes and participants are rebuilt on the event thread.
            meetmeRoom = MeetmeManager.getMeetme(UCChatClient.context, roomId);
            if (meetmeRoom == null) {
              Log.w(MultiUserChatroom.class.getSimpleName(),"meetMe has removed!");
            } else {
              SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                  updateRoom();
                  refreshParticipants(action, false);
                }
              });
            }
          } else if ("ezuc.intent.action.event.MEETME_USER_LIST_CHANGED".equals(action)) {
            SwingUtilities.invokeLater(new Runnable() {

              @Override
              public void run() {
                refreshParticipants(action, false);
              }
            });
          } else if ("ezuc.intent.action.event.CHAT_PARTICIPANT_CHANGED".equals(action)) {
            chat_participantChanged(intent);
          } else if ("ezuc.intent.action.event.GROUP_LIST_CHANGED".equals(action)) {
            group_listChanged();
          } else if ("ezuc.intent.action.event.MEETME_PHONE_PREFIX_CHANGED".equals(action)) {
            updateRoom();
          } else if ("ezuc.intent.action.event.PHONE_TWO_STEP_TRANSFER".equals(action)) {
            onPhoneStatusChanged();
          } else if ("ezuc.intent.action.event.PHONE_CALL_BRIDGED".equals(action)) {
            onPhoneStatusChanged();
          } else if ("ezuc.intent.action.event.PERSONAL_INFO_CHANGED".equals(action)) {
            // Personal info changes can alter both the chat permission, handled by updateRoom, and
            // the file and photo permissions, which are re-applied to the toolbar below.
            updateRoom();

            // update the chat tool button status
            boolean hasFilePermission = PreferencesUtil.hasChatFileActionPermission(UCChatClient.context);
            boolean hasPhotoPermission = PreferencesUtil.hasChatPhotoActionPermission(UCChatClient.context);
            btnSendFile.setVisible(hasFilePermission);
            jSeparator0.setVisible(hasFilePermission);
            btnScreenCapture.setVisible(hasPhotoPermission);
            jSeparator1.setVisible(hasPhotoPermission);
          }
        } catch (Throwable t) {
          Log.e(MultiUserChatroom.class.getSimpleName(), "ERROR:" + t.getMessage(), t);
        }
      }

    };

    // setup filter
    filter = new IntentFilter();
    filter.addAction("ezuc.intent.action.event.CONTACT_PHOTO_CHANGED");
    filter.addAction("ezuc.intent.action.event.CONTACT_LIST_CHANGED");
    filter.addAction("ezuc.intent.action.event.MEETME_CHANGED");
    filter.addAction("ezuc.intent.action.event.MEETME_USER_LIST_CHANGED");
    filter.addAction("ezuc.intent.action.event.MEETME_PHONE_PREFIX_CHANGED");
    filter.addAction("ezuc.intent.action.event.CHAT_PARTICIPANT_CHANGED");
    filter.addAction("ezuc.intent.action.event.GROUP_LIST_CHANGED");
    filter.addAction("ezuc.intent.action.event.PHONE_MUTE_CHANGED");
    filter.addAction("ezuc.intent.action.event.PHONE_CALL_BRIDGED");
    filter.addAction("ezuc.intent.action.event.PHONE_TWO_STEP_TRANSFER");
    filter.addAction("ezuc.intent.action.event.PERSONAL_INFO_CHANGED");

    // register receiver
    UCChatClient.context.registerReceiver(receiver, filter);
  }

  @Override
  public void execute(String command) {

  }

  /**
   * Builds the reply picker list. First comes a contact carrying only id -10000, then every
   * employee member except ourselves. Returns the chosen contacts, or null when the dialog gives
   * no result.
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
    String caption = I18NUtil.getString("abook_title_select_participant_to_reply");
    SelectContactResult result = mainPanel.showSelectContactDialog(caption, candidateContacts, true);
    if (result != null) {
      return result.getParticipants();
    } else {
      return null;
    }
  }

  private void btnSendFileMouseClicked(MouseEvent evt) {
    // Both file and capture hand the chosen file to the shared fileSelectionCallback, which does
    // the actual sending.
    FileUtil.sendFile(fileSelectionCallback);
  }

  private void btnScreenCaptureMouseClicked(MouseEvent evt) {
    CaptureUtil.captureImage(this, fileSelectionCallback);
  }

  /**
   * A sticker is sent at once as a message whose text is the sticker key, using any current quote,
   * which is then dropped. The sendMessage result is not checked. The popup is shown at y = minus
   * its height, so its bottom edge meets the button's top.
   */
  private void btnSendStickerMouseClicked(MouseEvent evt) {
    final StickerPopupMenu menu = StickerPopupMenu.getInstance();
    menu.setMediaContentInputListener(new MediaContentInputListener() {

      @Override
      public void onStickerClick(String stickerKey) {
        // send sticker message
        List<ChatReceiver> chatReceiverList = new ArrayList<ChatReceiver>();
        chatReceiverList.add(new ChatReceiver(mRoomJid));
        ChatActionUtil.sendMessage(mQuotePackageId, chatReceiverList, stickerKey);
        onReferenceRemoved(mQuotePackageId);

        menu.setVisible(false);
        txtMessage.requestFocus();
      }

      @Override
      public void onIdiomClick(String text) {
      }

      @Override
      public void onEmoticonClick(String emoticonKey, String iconPath) {
      }

      @Override
      public void onSymbolClick(String text) {
      }

    });
    menu.show(btnSendSticker, 0, -1 * menu.getPreferredSize().height);
  }

  /**
   * The emoticon is scaled to 16x16 and inserted as an icon whose description is its key. Idioms
   * and symbols replace any selection and insert plain text at the caret. In each case the popup
   * closes and focus returns to the input.
   */
  private void btnSendEmoticonMouseClicked(MouseEvent evt) {
    final EmoticonPopupMenu menu = EmoticonPopupMenu.getInstance();
    menu.setMediaContentInputListener(new MediaContentInputListener() {

      @Override
      public void onStickerClick(String stickerKey) {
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
    menu.show(btnSendEmoticon, 0, -1 * menu.getPreferredSize().height);
  }

  /**
   * Opens the menu at the component's lower-left corner (y = its height), and only while the
   * component is enabled.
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
   * Set on the first manual layout switch. After that, automatic calls can only collapse the
   * participant column, never reopen it.
   */
  private boolean manualSelectedLayout = false;

  /**
   * When not set by hand, any mode is applied. When set by hand, only MEMBER to NO_MEMBER is
   * applied, for example when the room is left; every other request is ignored.
   */
  public void setLayoutMode(MucRoomLayoutMode mode) {
    if (!manualSelectedLayout) {
      layoutMode = mode;
      updateMucRoomLayoutModeUI();
    } else {
      if (layoutMode == MucRoomLayoutMode.MEMBER && mode == MucRoomLayoutMode.NO_MEMBER) {
        layoutMode = MucRoomLayoutMode.NO_MEMBER;
        updateMucRoomLayoutModeUI();
      }
    }
  }

  private void switchLayout() {
    // With two modes, NO_MEMBER (0) becomes (0+1)%2 = 1, MEMBER, and MEMBER (1) becomes (1+1)%2 =
    // 0, NO_MEMBER.
    int newIndex = (layoutMode.ordinal() + 1) % MucRoomLayoutMode.values().length;
    layoutMode = MucRoomLayoutMode.values()[newIndex];
    updateMucRoomLayoutModeUI();

    // only show the user selected layout after he selected
    manualSelectedLayout = true;
  }

  private void updateMucRoomLayoutModeUI() {
    btnLayout.setIcon(layoutMode.getIcon());
    btnLayout.setToolTipText(layoutMode.getToolTip());

    switch (layoutMode) {
    case NO_MEMBER:
      // The column width is saved before hiding so MEMBER can restore it. If the column was never
      // laid out, the saved width is 0, and MEMBER then falls back to 135 or 155 px.
      PreferencesUtil.setMangPrevPanelWidth(UCChatClient.context, (int) jPanel5.getSize().getWidth());
      jPanel5.setVisible(false);
      revalidate();
      repaint();
      break;
    case MEMBER:
      jPanel5.setVisible(true);
      // Restores the saved width if over 100 px. For example, parent 1000 and saved 200 put the
      // divider at 800.
      int panelWidth = PreferencesUtil.getMangPrevPanelWidth(UCChatClient.context);
      if (panelWidth > 100) {
        jSplitPane2.setDividerLocation(mPanrent.getWidth() - panelWidth);
      } else {
        if (spParticipant.getVerticalScrollBar().isVisible()) {
          jSplitPane2.setDividerLocation(mPanrent.getWidth() - 155);
        } else {
          jSplitPane2.setDividerLocation(mPanrent.getWidth() - 135);
        }
      }
      revalidate();
      repaint();
      break;
    default:
      break;
    }
  }

  @Override
  public void onShow(Intent intent) {
    Log.i(MultiUserChatroom.class.getSimpleName(), "chatroom onShow: " + mRoomJid);
    super.onShow(intent);

    // build popup menu
    cleanConfigPopup();
    initConfigPopup();
  }

  @Override
  public void onClose() {

    saveDraft();

    if (mMessageArea != null) {
      mMessageArea.onClose();
    }

    // unregister receivers
    if (receiver != null) {
      UCChatClient.context.unregisterReceiver(receiver);
    }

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

    ListenerCleaner.cleanActionListner(sendButton);

    ListenerCleaner.cleanComponentListner(panelHeader);
    ListenerCleaner.cleanComponentListner(jPanel100);
    ListenerCleaner.cleanComponentListner(jPanel5);

    cleanPanelParticipant();
    cleanConfigPopup();

    txtMessage.onClose();
    jSplitPane1.removeAll();

    // remove listener and clean all pointers
    mMessageArea = null;

    StickerPopupMenu menu = StickerPopupMenu.getInstance();
    menu.setMediaContentInputListener(null);
  }

  /**
   * Runs only while the input is enabled. The disabled modes clear the text, and saving then would
   * delete a stored draft. Non-blank text is saved, and blank text deletes an existing draft, each
   * followed by a history-changed broadcast. Blank text with no draft does nothing.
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
      if (TextUtils.isNotBlank(docText)) {
        database.savePendingMessage(roomJid, docText);
        BroadcastUtil.sendContactHistoryChangedEvent(UCChatClient.context);
      } else if (TextUtils.isNotBlank(existedDraftMsg)) {
        database.deletePendingMessage(roomJid);
        BroadcastUtil.sendContactHistoryChangedEvent(UCChatClient.context);
      }
    }
  }

  /**
   * The image source is chosen by jid kind, with noDefault true and roundImage false, and the
   * image bean lands in the list the caller passes. Our own label isn't clickable; any other label
   * opens that member's own chat room. The count is read from the full list, so every call writes
   * the same final number.
   */
  private void addParticipantItem(final ChatRoomMember m, List<ImageBean> participantImages, List<ImageBean> defaultImages) {
    final JLabel lblParticipant = new JLabel();
    lblParticipant.setText(m.getTitle());
    lblParticipant.setToolTipText(m.getTitle());

    Image image = null;
    if (JidUtil.isEmployeeJid(m.getJid())) {
      image = getEmpParticipantImage(m, participantImages, defaultImages, true, false);
    } else if (JidUtil.isLocationJid(m.getJid())) {
      image = getLocationParticipantImage(m, participantImages, defaultImages, true, false);
    } else if (JidUtil.isMyContactJid(m.getJid())){
      image = getMyContactParticipantImage(m, participantImages, defaultImages, true, false);
    }else {
      image = getNomanParticipantImage(m, participantImages, defaultImages, true, false);
    }

    lblParticipant.setIcon(image == null ? UIConstants.ICON_PERSON48 : new ImageIcon(image));

    lblParticipant.setIconTextGap(4);
    lblParticipant.setHorizontalTextPosition(SwingConstants.CENTER);
    lblParticipant.setVerticalTextPosition(SwingConstants.BOTTOM);
    lblParticipant.setForeground(new Color(224, 224, 224));

    // The fixed 48x70 size fits a 48 px icon with the name centred below it.
    lblParticipant.setPreferredSize(new java.awt.Dimension(48, 70));
    lblParticipant.setMaximumSize(new java.awt.Dimension(48, 70));
    lblParticipant.setMinimumSize(new java.awt.Dimension(48, 70));

    if (!m.getJid().equals(myJid)) {
      lblParticipant.setCursor(new Cursor(Cursor.HAND_CURSOR));
      lblParticipant.addMouseListener(new MouseAdapter() {
        public void mouseClicked(MouseEvent evt) {
          UCChatClient.getInstance().getMainPanel().showChatroom(m.getJid());
        }

      });
    }
    panelParticipant.add(lblParticipant);
    panelParticipant.revalidate();
    panelParticipant.repaint();

    lblMemberCount.setText(String.format(I18NUtil.getString("chat_label_participant_count"), mParticipantsDataList.size()));

    updateRemoveMemberAction();
  }

  /**
   * Listeners are stripped from each old label before removeAll.
   */
  private void cleanPanelParticipant() {
    if (panelParticipant != null) {
      for (Component comp : panelParticipant.getComponents()) {
        ListenerCleaner.cleanMouseListner(comp);
      }
    }
    panelParticipant.removeAll();
  }

  /**
   * With noDefault true, a contact without a photo can yield null. That case falls back to the
   * person icon and is filed under defaults, so it sorts after real photos in the header.
   */
  private Image getEmpParticipantImage(ChatRoomMember crm, List<ImageBean> participantImages, List<ImageBean> defaultImages, boolean noDefault, boolean roundImage) {

    LiteContact contact = ContactManager.getContact(UCChatClient.context, crm.getJid());

    Image image = ContactManager.getContactImage(contact, 48, noDefault, roundImage);
    if (image == null) {
      image = UIConstants.ICON_PERSON48.getImage();
      defaultImages.add(new ImageBean(image, crm));
    } else {
      participantImages.add(new ImageBean(image, crm));
    }

    return mix(crm, image);
  }

  /**
   * Location members always get the public-phone icon and always count as a default image.
   */
  private Image getLocationParticipantImage(ChatRoomMember crm, List<ImageBean> participantImages, List<ImageBean> defaultImages, boolean noDefault, boolean roundImage) {

    Image participantImage = UIConstants.ICON_PHONE_PUBLIC_PHONE48.getImage();
    defaultImages.add(new ImageBean(participantImage, crm));

    return mix(crm, participantImage);
  }

  private Image getMyContactParticipantImage(ChatRoomMember crm, List<ImageBean> participantImages, List<ImageBean> defaultImages, boolean noDefault, boolean roundImage) {

    // The external contact's id is taken from the jid, and the contact is loaded by that id.
    long myContactId = JidUtil.trimExternalContactId(crm.getJid());
    LiteMyContact myContact = UCDBExternalContact.getExternalContactById(UCChatClient.context, myContactId);

    Image participantImage = ContactManager.getExternalContactImage(myContact, 48, noDefault, roundImage);
    if (participantImage == null) {
      participantImage = UIConstants.ICON_PERSON48.getImage();
      defaultImages.add(new ImageBean(participantImage, crm));
    } else {
      participantImages.add(new ImageBean(participantImage, crm));
    }

    return mix(crm, participantImage);
  }

  /**
   * Members with no recognised jid kind, such as phone-number fallbacks, get the person icon.
   */
  private Image getNomanParticipantImage(ChatRoomMember crm, List<ImageBean> participantImages, List<ImageBean> defaultImages, boolean noDefault, boolean roundImage) {

    Image participantImage = UIConstants.ICON_PERSON48.getImage();
    defaultImages.add(new ImageBean(participantImage, crm));

    return mix(crm, participantImage);
  }

  /**
   * Only conference members get a voice overlay: voice-off when muted, voice-on otherwise. For
   * others the overlay is null.
   */
  private Image mix(ChatRoomMember crm, Image participantImage) {
    Image muteImage = null;
    boolean meetme = crm.isMeetmeOn();
    if (meetme) {
      boolean muted = crm.isMeetmeIsMute();
      if (muted) {
        muteImage = ICON_VOICE_OFF.getImage();
      } else {
        muteImage = ICON_VOICE_ON.getImage();
      }
    }

    return GraphicUtil.getPresencedPersonalPhoto(48, 48, participantImage, null, true, null, null, muteImage);
  }

  @Override
  public void onPhoneStatusChanged() {
    if (PhoneAgent.isRegistered != PhoneAgent.STAT_REGISTERED) {

      btnCall.setEnabled(false);
      btnCall.setVisible(false);
      jPanelCall1.setVisible(false);
      btnCall.setToolTipText(I18NUtil.getString("phone_notice_not_connected"));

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
   * During a call for this room, the in-call group shows with the mute icon matching the line, and
   * the call button hides. Otherwise the call button appears only when PhoneAgent reports a free
   * line.
   */
  private void handleNormalPhone() {
    int lineIndex = PhoneAgent.getInstance().isInCall(mRoomJid);
    if (lineIndex != -1) {
      // is in call
      CallLine callLine = PhoneAgent.getInstance().getCallLine(lineIndex);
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

      return;
    }

    PhoneAgent.LineAvailableType isAvailableToCall = PhoneAgent.getInstance().isAvailableToCall();

    this.handleCallBtnText(isAvailableToCall != PhoneAgent.LineAvailableType.NONE, isAvailableToCall);

    revalidate();
    repaint();
  }

  /**
   * Labels follow the free line: LINE_ONE gives the line-1 text, LINE_TWO the line-2 text, and any
   * other non-NONE value the plain "talk" text. With NONE the button is hidden and keeps the plain
   * text.
   */
  private void handleCallBtnText(boolean btnEnable, PhoneAgent.LineAvailableType ableToCall) {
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
    } else {
      if (ableToCall == PhoneAgent.LineAvailableType.LINE_ONE) {
        btnCall.setText(I18NUtil.getString("call_btn_callout_line1_full"));
      } else if (ableToCall == PhoneAgent.LineAvailableType.LINE_TWO) {
        btnCall.setText(I18NUtil.getString("call_btn_callout_line2_full"));
      } else {
        btnCall.setText(I18NUtil.getString("abook_popup_btn_talk"));
      }
    }
  }

  /**
   * Header equivalent of handleNormalPhone: during a call, hang-up and mute show instead of call.
   * The mute text changes, so the width is recomputed.
   */
  private void handleOnlyPhone() {
    int lineIndex = PhoneAgent.getInstance().isInCall(mRoomJid);
    if (lineIndex != -1) {
      // is in call
      CallLine callLine = PhoneAgent.getInstance().getCallLine(lineIndex);

      boolean isMuted = callLine.isMute();
      if (isMuted) {
        btnMuteSelf2.setIcon(UIConstants.ICON_CHAT_MUTE_SMALL);
        btnMuteSelf2.setText(I18NUtil.getString("call_btn_click_unmute"));
      } else {
        btnMuteSelf2.setIcon(UIConstants.ICON_CHAT_MIC_SMALL);
        btnMuteSelf2.setText(I18NUtil.getString("call_btn_click_mute"));
      }
      btnMuteSelf2.setPreferredSize(new Dimension(btnMuteSelf2.calculatePreferWidth(), 32));

      btnCall2.setVisible(false);

      btnHangup2.setEnabled(true);
      btnHangup2.setVisible(true);
      btnMuteSelf2.setEnabled(true);
      btnMuteSelf2.setVisible(true);

      return;
    }

    PhoneAgent.LineAvailableType isAvailableToCall = PhoneAgent.getInstance().isAvailableToCall();

    this.handleCallBtn2Text(isAvailableToCall != PhoneAgent.LineAvailableType.NONE, isAvailableToCall);

    revalidate();
    repaint();
  }

  /**
   * Same label rules as handleCallBtnText. In both branches hang-up and mute are hidden, because
   * this path runs only when no call is active. The width is recomputed last, since the text
   * length varies.
   */
  private void handleCallBtn2Text(boolean btnEnable, PhoneAgent.LineAvailableType ableToCall) {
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
    } else {
      if (ableToCall == PhoneAgent.LineAvailableType.LINE_ONE) {
        btnCall2.setText(I18NUtil.getString("call_btn_callout_line1_full"));
      } else if (ableToCall == PhoneAgent.LineAvailableType.LINE_TWO) {
        btnCall2.setText(I18NUtil.getString("call_btn_callout_line2_full"));
      } else {
        btnCall2.setText(I18NUtil.getString("abook_popup_btn_talk"));
      }
    }

    btnCall2.setPreferredSize(new Dimension(btnCall2.calculatePreferWidth(), 32));
  }

  /**
   * Group membership may have changed, so the favourite and "my chat rooms" labels are refreshed
   * on the event thread.
   */
  private void group_listChanged() {
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        updateFavoriteAction(ChatRoomManager.isInMyFavorite(mRoomJid));
        updateMyChatRoomAction(ChatRoomManager.isInMyChatRoom(mRoomJid));
      }
    });
  }

  private void chat_participantChanged(final Intent intent) {
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        // Refreshes when the broadcast names no chat, which counts as applying to all rooms, or
        // when it names this room.
        boolean update = false;
        String chatIdTemp = intent.getStringExtra("chatId");
        if (chatIdTemp == null) {
          update = true;
        } else if (chatIdTemp != null && mRoomJid != null && chatIdTemp.equals(mRoomJid)) {
          update = true;
        }
        if (update) {
          refreshParticipants("CHAT_PARTICIPANT_CHANGED_ACTION", false);
        }
      }
    });
  }

  /**
   * switchMyChatRoom returns the new membership, which is passed straight to the label update.
   */
  class MyChatRoomAction extends AbstractAction {
    boolean showText;

    public MyChatRoomAction(boolean showText) {
      this.showText = showText;
      if (showText) {
        putValue(Action.NAME, I18NUtil.getString("abook_fun_add_to_my_chatrooms"));
      } else {
        putValue(Action.SHORT_DESCRIPTION, I18NUtil.getString("abook_fun_add_to_my_chatrooms"));
      }
    }

    public void actionPerformed(ActionEvent e) {
      boolean isMyChatRoom = ChatRoomManager.switchMyChatRoom(mRoomJid);
      updateMyChatRoomAction(isMyChatRoom);
    }
  };

  class ShowMeetmeMsgAction extends AbstractAction {
    boolean showText;

    public ShowMeetmeMsgAction(boolean showText) {
      this.showText = showText;
      if (showText) {
        putValue(Action.NAME, I18NUtil.getString("conference_btn_display_voice_action"));
      } else {
        putValue(Action.SHORT_DESCRIPTION, I18NUtil.getString("conference_btn_display_voice_action"));
      }
    }

    /**
     * Flips the per-room conference-display preference and its label, confirms with a toast, then
     * broadcasts a message change for this room and calls loadLast to reload the list.
     */
    public void actionPerformed(ActionEvent e) {
      boolean isShow = PreferencesUtil.isMeetmeShowEnabled(UCChatClient.context, mRoomJid);
      if (isShow) {
        PreferencesUtil.removeFromMeetmeShowList(UCChatClient.context, mRoomJid);
        updateMeetmeShowAction(false);
      } else {
        PreferencesUtil.addToMeetmeShowList(UCChatClient.context, mRoomJid);
        updateMeetmeShowAction(true);
      }

      ToastUtil.show(UCChatClient.context, I18NUtil.getString("common_notice_update_success"), 10);

      // refresh message area
      BroadcastUtil.sendMsgChangedEvent(UCChatClient.context, mRoomJid);
      
      loadLast();
    }
  }

  class ChangeChatroomNameAction extends AbstractAction {
    boolean showText;

    public ChangeChatroomNameAction(boolean showText) {
      this.showText = showText;
      if (showText) {
        putValue(Action.NAME, I18NUtil.getString("chatroom_fun_update_name"));
      } else {
        putValue(Action.SHORT_DESCRIPTION, I18NUtil.getString("chatroom_fun_update_name"));
      }
    }

    /**
     * Queues a glass panel prefilled with the current title, then focuses its text field.
     */
    public void actionPerformed(ActionEvent e) {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          ChatRoomInfo roomInfo = ChatRoomManager.getChatRoom(UCChatClient.context, mRoomJid);
          String roomTitle = ChatRoomUtil.getChatRoomTitle(UCChatClient.context, roomInfo);
          ChangeChatroomNamePanel ccnp = new ChangeChatroomNamePanel(mRoomJid, roomTitle);
          UCChatClient.getInstance().showGlassPanel(ccnp, true);
          ccnp.focusTextField();
        }
      });
    }
  };

  class ExitRoomAction extends AbstractAction {
    public ExitRoomAction(boolean showText) {
      if (showText) {
        putValue(Action.NAME, I18NUtil.getString("chatroom_btn_exit"));
      } else {
        putValue(Action.SHORT_DESCRIPTION, I18NUtil.getString("chatroom_btn_exit"));
      }
    }

    /**
     * Leaves the chat room on the server and hangs up this room's conference call.
     */
    public void actionPerformed(ActionEvent e) {
      WebAgent.getInstance().exitRoom(mRoomJid);
      PhoneAgent.getInstance().hangupMeetme(mRoomJid);
    }
  };

  class AddMemberAction extends AbstractAction {
    public AddMemberAction(boolean showText) {
      if (showText) {
        putValue(Action.NAME, I18NUtil.getString("chatroom_label_invite_participants"));
      } else {
        putValue(Action.SHORT_DESCRIPTION, I18NUtil.getString("chatroom_label_invite_participants"));
        // The icon is set only in the tooltip form. This class builds the action with showText
        // true, so the menu item shows text alone.
        putValue(SMALL_ICON, ICON_ADD_MEMBER);
      }
    }

    public void actionPerformed(ActionEvent e) {
      _addMember();
    }

  };

  /**
   * Employee and location members are excluded from the address-book query, and only employee
   * contacts from its groups are offered. If the dialog returns a result, the chosen jids are
   * invited and a toast names them.
   */
  private void _addMember() {
    Set<String> exculsiveJIDs = new HashSet<String>();
    for (ChatRoomItem item : mParticipantsDataList) {
      if (item instanceof ChatRoomMember) {
        ChatRoomMember m = (ChatRoomMember) item;
          if (JidUtil.isEmployeeJid(m.getJid())) {
            exculsiveJIDs.add(m.getJid());
          }else if (JidUtil.isLocationJid(m.getJid())){
            exculsiveJIDs.add(m.getJid());
          }
      }
    }

    List<AddressBookGroup<LiteContact>> itemList = UCDBContact.getContactsOrderByName(UCChatClient.context, null, 0, exculsiveJIDs);

    List<LiteContact> candidateContacts = new ArrayList<LiteContact>();

    for (AddressBookGroup<LiteContact> contactGroup : itemList) {
      for (LiteContact c : contactGroup.getDataList()) {
        if (JidUtil.isEmployeeJid(c.getJid())) {
          candidateContacts.add(c);
        }
      }
    }

    MainPanel mainPanel = UCChatClient.getInstance().getMainPanel();
    String caption = I18NUtil.getString("chatroom_select_members_to_invite");
    SelectContactResult result = mainPanel.showSelectContactDialog(caption, candidateContacts);
    if (result != null) {
      List<LiteContact> participants = result.getParticipants();
      List<String> participantJIDs = new ArrayList<>();
      for (LiteContact participant : participants) {
        participantJIDs.add(participant.getJid());
      }
      ToastUtil.showShort(String.format(I18NUtil.getString("chatroom_notice_invite_processing"), getContactDispTitle(participants)));
      WebAgent.getInstance().inviteRoomParticipants(mRoomJid, participantJIDs);
    }
  }

  class RemoveMemberAction extends AbstractAction {
    public RemoveMemberAction(boolean showText) {
      if (showText) {
        putValue(Action.NAME, I18NUtil.getString("conference_btn_kick"));
      } else {
        putValue(Action.SHORT_DESCRIPTION, I18NUtil.getString("conference_btn_kick"));
        putValue(SMALL_ICON, ICON_REMOVE_MEMBER);
      }
    }

    public void actionPerformed(ActionEvent e) {
      _removeMember();
    }

  };

  /**
   * Only non-admin members go to the kick dialog. Every member built in refreshParticipants has
   * admin set to false, so all of them pass.
   */
  private void refreshSelectionList() {
    List<ChatRoomItem> candidateContacts = new ArrayList<ChatRoomItem>();
    for (ChatRoomItem item : mParticipantsDataList) {
      if (item instanceof ChatRoomMember) {
        ChatRoomMember m = (ChatRoomMember) item;
        if (!m.isAdmin()) {
          candidateContacts.add(m);
        }
      }
    }
    MainPanel mainPanel = UCChatClient.getInstance().getMainPanel();

    mainPanel.updateKickSelectMeetmeItemDialog(candidateContacts);
    
  }

  /**
   * For each chosen member, employees are removed from the chat room by jid. When a conference
   * with a room id exists, every chosen member is also kicked from it by conference user number,
   * with the employee id added when the contact is found. removeRoomMembers is called even when no
   * employee was chosen.
   */
  private void _removeMember() {
    if (meetmeRoom != null) {
      if (mMinusSelection) {
        mMinusSelection = false;
      } else {
        mMinusSelection = true;
      }
    }
    List<ChatRoomItem> candidateContacts = new ArrayList<ChatRoomItem>();
    for (ChatRoomItem item : mParticipantsDataList) {
      if (item instanceof ChatRoomMember) {
        ChatRoomMember m = (ChatRoomMember) item;
        if (!m.isAdmin()) {
          candidateContacts.add(m);
        }
      }
    }

    MainPanel mainPanel = UCChatClient.getInstance().getMainPanel();

    String caption = I18NUtil.getString("conference_select_members_to_kick");
    SelectMeetmeItemResult result = mainPanel.showKickSelectMeetmeItemDialog(caption, candidateContacts);
    if (result != null) {
      List<ChatRoomItem> participants = result.getParticipants();

      ToastUtil.showShort(String.format(I18NUtil.getString("chatroom_notice_kick_processing"), getDispTitle(participants)));

      List<ChatRoomMember> toRemoveList = new ArrayList<ChatRoomMember>();
      List<String> removeMemberJidList = new ArrayList<String>();
      for (ChatRoomItem m : participants) {
        if (m instanceof ChatRoomMember) {
          ChatRoomMember crm = (ChatRoomMember) m;
          toRemoveList.add(crm);
        }
      }

      for (ChatRoomMember crm : toRemoveList) {
        LiteContact empContact = null;
        if (JidUtil.isEmployeeJid(crm.getJid())) {
          empContact = ContactManager.getContact(UCChatClient.context, crm.getJid());
          removeMemberJidList.add(crm.getJid());
        }

        if (meetmeRoom != null && meetmeRoom.getRoomId() != null) {
          if (empContact != null) {
            WebAgent.getInstance().kickUser(meetmeRoom.getRoomId(), crm.getMeetmeUserNo(), empContact.getId());
          } else {
            WebAgent.getInstance().kickUser(meetmeRoom.getRoomId(), crm.getMeetmeUserNo());
          }
        }
      }

      WebAgent.getInstance().removeRoomMembers(mRoomJid, removeMemberJidList);
    }
  }

  /**
   * Created lazily, on first use from initGUI. It reacts to a full click (press and release),
   * unlike the header buttons, which act on press.
   */
  private ImageLabel getBtnAddMember() {
    if (btnAddMember == null) {
      btnAddMember = new ImageLabel(ICON_ADD_MEMBER);
      btnAddMember.setFlatMode(true);
      btnAddMember.setNormalBorderColor(null);
      btnAddMember.setCursor(UIConstants.CURSOR_HAND);
      btnAddMember.setToolTipText(I18NUtil.getString("chatroom_label_invite_participants"));
      btnAddMember.setPreferredSize(new java.awt.Dimension(48, 48));
      btnAddMember.setMaximumSize(new java.awt.Dimension(48, 48));
      btnAddMember.setMinimumSize(new java.awt.Dimension(48, 48));
      btnAddMember.addMouseListener(new MouseAdapter() {
        public void mouseClicked(MouseEvent evt) {
          _addMember();
        }
      });
    }
    return btnAddMember;
  }

  /**
   * Built the same way as the add button; a click opens the kick dialog through _removeMember.
   */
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
        public void mouseClicked(MouseEvent evt) {
          _removeMember();
        }
      });
    }
    return btnRemoveMember;
  }

}

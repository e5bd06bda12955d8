package com.torbeto.ezuc.client.contacthistory;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.LiteCustomer;
import com.torbeto.ezuc.bean.LiteMyContact;
import com.torbeto.ezuc.bean.web.LiteConferenceRoom;
import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.addressbook.EmployeeInfoPopup;
import com.torbeto.ezuc.client.chat.dom.UCThreadException;
import com.torbeto.ezuc.client.chat.roomimpl.ConferenceChatroom;
import com.torbeto.ezuc.client.component.EntryPanel;
import com.torbeto.ezuc.client.component.PersonalPhoto;
import com.torbeto.ezuc.client.component.RoundedCornerLabel;
import com.torbeto.ezuc.client.component.UnreadMessageLabel;
import com.torbeto.ezuc.client.emoticons.EmoticonUtils;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.text.HistoryTextWriter;
import com.torbeto.ezuc.client.text.MsgTextConverter;
import com.torbeto.ezuc.client.text.MsgTextWriter;
import com.torbeto.ezuc.client.tool.CustomBorder;
import com.torbeto.ezuc.client.util.ChatRoomUtil;
import com.torbeto.ezuc.client.util.CustomerUtils;
import com.torbeto.ezuc.client.util.DateTimeUtil;
import com.torbeto.ezuc.client.util.GraphicUtil;
import com.torbeto.ezuc.client.util.LastMsg;
import com.torbeto.ezuc.client.util.MsgUtil;
import com.torbeto.ezuc.client.util.PhoneStatusUtil;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Intent;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.ezuc.client.wechat.WechatInfoPopup;
import com.torbeto.mobile.ezuc.agent.PhoneAgent;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.ChatRoomInfo;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.bean.MessageChannel;
import com.torbeto.mobile.ezuc.db.UCDBChatRoom;
import com.torbeto.mobile.ezuc.db.UCDBMessageChannel;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.manager.ConferenceHelper;
import com.torbeto.mobile.ezuc.manager.ConferenceUtil;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.manager.CustomerManager;
import com.torbeto.mobile.ezuc.manager.MeetmeManager;
import com.torbeto.mobile.ezuc.manager.MessageChannelManager;
import com.torbeto.mobile.ezuc.manager.OutboundPrefixManager;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.PhoneNoUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultCaret;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * One row of the contact-history list. It shows the avatar, title, last message or search-match
 * count, status and time, plus the join and call buttons. It receives conference join verification
 * results through ConferenceHelper.VerifyResult.
 */
public class ContactHistoryEntryPanel extends JPanel
        implements ConferenceHelper.VerifyResult {

    private static final long serialVersionUID = -291143398863576026L;

    /**
     * The popups are static, so all entries share one instance of each. Each is created on first
     * use and pointed at the clicked entry's jid before it is shown.
     */
    private static EmployeeInfoPopup employeeInfoPopup;
    private static WechatInfoPopup wechatInfoPopup;

    private PersonalPhoto lblHeadIcon;
    private JLabel lblName;
    private JLabel lblStatus;
    private JPanel jPanel1;

    private JTextPane lblLastMsg;
    private JPanel panelJoin;
    private RoundedCornerLabel btnJoin;
    private RoundedCornerLabel btnCall;

    private UnreadMessageLabel lblUnreadMsgCount;

    private boolean forContentSearch;
    private String chatJid;

    private String statusText;
    private Color statusColor;
    private String timeText;

    private int chatType = -1;
    private boolean mConfRoomJoined = false;

    private boolean selected;
    private boolean isOnTop;

    private MouseAdapter wechatMouseAdapter = null;
    private MouseAdapter personMouseAdapter = null;

    private String searchKey;

    public ContactHistoryEntryPanel(String chatId, boolean forContentSearch) {
        super();

        this.chatJid = chatId;
        this.forContentSearch = forContentSearch;

        initGUI();

        // The head-icon adapters are built here but attached only in updateContactHistory, at most
        // one at a time. Each one re-dispatches every mouse event to this panel in panel
        // coordinates, so selection and hover handlers on the panel still fire when the pointer is
        // over the icon.
        wechatMouseAdapter = new MouseAdapter() {
            public void mousePressed(MouseEvent evt) {
                MouseEvent newEvt = SwingUtilities.convertMouseEvent(lblHeadIcon, evt, ContactHistoryEntryPanel.this);
                ContactHistoryEntryPanel.this.dispatchEvent(newEvt);
            }

            public void mouseReleased(MouseEvent evt) {
                if (evt.getButton() == MouseEvent.BUTTON1) {
                    showWechatInfo(evt);
                }
                MouseEvent newEvt = SwingUtilities.convertMouseEvent(lblHeadIcon, evt, ContactHistoryEntryPanel.this);
                ContactHistoryEntryPanel.this.dispatchEvent(newEvt);
            }

            public void mouseExited(MouseEvent evt) {
                MouseEvent newEvt = SwingUtilities.convertMouseEvent(lblHeadIcon, evt, ContactHistoryEntryPanel.this);
                ContactHistoryEntryPanel.this.dispatchEvent(newEvt);
            }

            public void mouseEntered(MouseEvent evt) {
                MouseEvent newEvt = SwingUtilities.convertMouseEvent(lblHeadIcon, evt, ContactHistoryEntryPanel.this);
                ContactHistoryEntryPanel.this.dispatchEvent(newEvt);
            }

            public void mouseClicked(MouseEvent evt) {
                MouseEvent newEvt = SwingUtilities.convertMouseEvent(lblHeadIcon, evt, ContactHistoryEntryPanel.this);
                ContactHistoryEntryPanel.this.dispatchEvent(newEvt);
            }

        };

        personMouseAdapter = new MouseAdapter() {
            public void mousePressed(MouseEvent evt) {
                MouseEvent newEvt = SwingUtilities.convertMouseEvent(lblHeadIcon, evt, ContactHistoryEntryPanel.this);
                ContactHistoryEntryPanel.this.dispatchEvent(newEvt);
            }

            public void mouseReleased(MouseEvent evt) {
                if (evt.getButton() == MouseEvent.BUTTON1) {
                    showPersonalInfo(evt);
                }
                MouseEvent newEvt = SwingUtilities.convertMouseEvent(lblHeadIcon, evt, ContactHistoryEntryPanel.this);
                ContactHistoryEntryPanel.this.dispatchEvent(newEvt);
            }

            public void mouseExited(MouseEvent evt) {
                MouseEvent newEvt = SwingUtilities.convertMouseEvent(lblHeadIcon, evt, ContactHistoryEntryPanel.this);
                ContactHistoryEntryPanel.this.dispatchEvent(newEvt);
            }

            public void mouseEntered(MouseEvent evt) {
                MouseEvent newEvt = SwingUtilities.convertMouseEvent(lblHeadIcon, evt, ContactHistoryEntryPanel.this);
                ContactHistoryEntryPanel.this.dispatchEvent(newEvt);
            }

            public void mouseClicked(MouseEvent evt) {
                MouseEvent newEvt = SwingUtilities.convertMouseEvent(lblHeadIcon, evt, ContactHistoryEntryPanel.this);
                ContactHistoryEntryPanel.this.dispatchEvent(newEvt);
            }
        };
    }

    public void upateUnreadCount(int unreadMsgCount) {
        setUnreadMessageCount(unreadMsgCount);
    }

    public void updateContactHistory(ChatRoomInfo roomInfo,
                                     Map<String, LiteContact> contactsMap,
                                     List<String> participantJidList,
                                     Message lastMsg,
                                     String pendingDraft,
                                     int unreadMsgCount,
                                     int hasMeCount,
                                     Integer matchCount,
                                     String searchKey) {
        Context ctx = UCChatClient.context;

        // This runs before chatType is read from roomInfo further down, so it decides with the
        // chatType left by the previous update. On the first update that value is -1, which
        // matches no branch, so the button stays hidden.
        handleCallBtn();

        boolean isConfRoom = false;
        boolean isChatRoom = false;

        this.searchKey = searchKey;

        isOnTop = false;
        if (roomInfo != null) {
            isOnTop = roomInfo.isOnTop();
        }

        // Both adapters are detached before one may be attached again below. This method runs on
        // every refresh of the same entry, and without the removal a listener would pile up per
        // refresh, so one click would open the popup several times. The cursor is reset for the
        // same reason.
        lblHeadIcon.removeMouseListener(personMouseAdapter);
        lblHeadIcon.removeMouseListener(wechatMouseAdapter);

        lblHeadIcon.setCursor(UIConstants.CURSOR_DEFAULT);

        if (JidUtil.isCustomerJid(chatJid)) {
            setPanelJoinVisible(false);

            LiteCustomer liteCustomer = CustomerManager.getCustomerInfo(ctx, JidUtil.convertKey(chatJid));
            if (liteCustomer != null) {
                lblName.setText(liteCustomer.getNickname());

                // The customer type picks the channel icon next to the name. A type other than 0,
                // 1 or 2 sets no icon here. The icon is placed right of the text by the next line.
                if(liteCustomer.getType() == 0){
                    lblName.setIcon(UIConstants.ICON_WECHAT_GREEN);
                }else if(liteCustomer.getType() == 1){
                    lblName.setIcon(UIConstants.ICON_LINE_GREEN);
                }else if(liteCustomer.getType() == 2){
                    lblName.setIcon(UIConstants.ICON_WEBCHAT_BLUE);
                }

                lblName.setHorizontalTextPosition(SwingConstants.LEFT);


                Image image = CustomerManager.getContactImage(liteCustomer, 48, false);
                lblHeadIcon.setImage(image);

                lblHeadIcon.setCursor(UIConstants.CURSOR_HAND);
                lblHeadIcon.addMouseListener(wechatMouseAdapter);

            } else {
                // When no cached customer exists, the customer info is requested and the raw jid
                // is shown until a later update finds the customer.
                WebAgent.getInstance().getCustomerInfo(JidUtil.convertKey(chatJid));
                lblName.setText(chatJid);
            }

            setCustomerExpireTime(liteCustomer);

        } else if (roomInfo == null) {
            setPanelJoinVisible(false);
        } else {
            chatType = roomInfo.getType();

            if (JidUtil.isFakeExternalCallJid(roomInfo.getChatRoomId())) {
                setPanelJoinVisible(false);

                lblName.setText(I18NUtil.getString("phone_history_label_external"));
                setImage(UIConstants.ICON_EXTERNAL_CALL.getImage());

            } else if (JidUtil.isFakeFaxDocJid(roomInfo.getChatRoomId())) {
                setPanelJoinVisible(false);

                lblName.setText(I18NUtil.getString("fax_doc_label_external"));
                setImage(UIConstants.ICON_FAX_DOC.getImage());

            } else if (chatType == 3) {
                setPanelJoinVisible(false);

                // A jid containing "_@@_" is split in two, and both parts go to PhoneNoUtil. Any
                // other jid is shown as it is.
                if (chatJid.indexOf("_@@_") != -1) {
                    String[] phoneNum = chatJid.split("_@@_");
                    String phoneNumDisp = PhoneNoUtil.getPhoneNumDisp(ctx, phoneNum[0], phoneNum[1]);
                    lblName.setText(phoneNumDisp);
                } else {
                    lblName.setText(chatJid);
                }

                setImage(UIConstants.ICON_PERSON48.getImage());
            } else if (chatType == 0) {
                if (JidUtil.isBcAnnouncerJid(chatJid)) {
                    setPanelJoinVisible(false);

                    lblName.setText(I18NUtil.getAppName());
                    lblHeadIcon.setImage(UIConstants.ICON_LOGO48.getImage());
                    setPhoneStatus(null);
                } else {
                    lblHeadIcon.setCursor(UIConstants.CURSOR_HAND);
                    lblHeadIcon.addMouseListener(personMouseAdapter);

                    setPanelJoinVisible(false);

                    LiteContact liteContact = null;
                    // contactsMap is a cache shared with the caller. A contact that is looked up
                    // is added only when both the map and the contact are non-null, so a failed
                    // lookup is retried on the next update.
                    if (contactsMap != null && contactsMap.containsKey(chatJid)) {
                        liteContact = contactsMap.get(chatJid);
                    } else {
                        liteContact = ContactManager.getContact(ctx, chatJid);
                        if (contactsMap != null && liteContact != null) {
                            contactsMap.put(chatJid, liteContact);
                        }
                    }

                    String contactName = ChatRoomUtil.getEmpRoomTitle(ctx, roomInfo, liteContact, chatJid);
                    lblName.setText(contactName);

                    Image image = ContactManager.getContactImage(liteContact, 48, false, true);
                    lblHeadIcon.setImage(image);

                    if (liteContact != null) {
                        if (JidUtil.isLocationJid(liteContact.getJid())) {
                            setPhoneStatus(ContactManager.getPhoneLocStatus(liteContact.getJid()));
                        } else {
                            // The numeric id is turned into a string key by concatenation with "".
                            setPhoneStatus(ContactManager.getPhoneEmpStatus("" + liteContact.getId()));
                        }
                    } else {
                        setPhoneStatus(null);
                    }
                }
            } else if (chatType == 5) {
                setPanelJoinVisible(false);

                LiteMyContact contact = ContactManager.getExternalContact(ctx, chatJid);
                lblName.setText(ChatRoomUtil.getMyContactRoomTitle(ctx, roomInfo, contact));

                Image image = ContactManager.getExternalContactImage(contact, 48, false, true);
                lblHeadIcon.setImage(image);

                setPhoneStatus(null);
            } else if (chatType == 7) {
                setPanelJoinVisible(false);

                MessageChannel channel = UCDBMessageChannel.getMessageChannelByJid(ctx, chatJid);
                lblName.setText(ChatRoomUtil.getMessageChannelRoomTitle(ctx, roomInfo, channel, chatJid));

                Image image = MessageChannelManager.getMessageChannelImage(channel, 48, false, true);
                lblHeadIcon.setImage(image);

                setPhoneStatus(null);
            } else if (chatType == 4) {
                setPanelJoinVisible(false);

                LiteContact liteContact = ContactManager.getContact(ctx, chatJid);
                lblName.setText(ChatRoomUtil.getLocationRoomTitle(ctx, roomInfo, liteContact, chatJid));

                Image image = ContactManager.getContactImage(liteContact, 48, false, true);
                lblHeadIcon.setImage(image);

                if (liteContact != null) {
                    setPhoneStatus(ContactManager.getPhoneLocStatus(liteContact.getJid()));
                } else {
                    setPhoneStatus(null);
                }
            } else if (chatType == 2) {
                isConfRoom = true;
                LiteConferenceRoom confRoom = MeetmeManager.getMeetme(ctx, chatJid);

                if (confRoom == null) {
                    setPanelJoinVisible(false);
                }

                String confRoomTitle = ChatRoomUtil.getConfRoomTitle(ctx, roomInfo, confRoom, false, true);

                String title = confRoomTitle;
                if (confRoom != null) {
                    // The prefix and room number are joined with no separator. For example, a
                    // title "Sales", a prefix "9" and room number "123" give "Sales (9123)".
                    title = confRoomTitle + " ("
                            + OutboundPrefixManager.getMeetmePrefix(ctx) + confRoom.getRoomNo() + ")";
                }
                lblName.setText(title);

                // For type 2 this call sets the head icon, the join panel and the call button from
                // the current conference state.
                checkConferenceRoomJoined();

                setPhoneStatus(null);
            } else if (chatType == 1) {
                setPanelJoinVisible(false);

                isChatRoom = true;
                LiteConferenceRoom confRoom = MeetmeManager.getMeetme(ctx, chatJid);

                String chatRoomTitle = ChatRoomUtil.getChatRoomTitleForList(
                        ctx, roomInfo, participantJidList, contactsMap);

                String title = chatRoomTitle;
                if (confRoom != null) {
                    title = chatRoomTitle + " ("
                            + OutboundPrefixManager.getMeetmePrefix(ctx) + confRoom.getRoomNo() + ")";
                }
                lblName.setText(title);

                // The group image is built from the participants. An empty or null list falls back
                // to the idle conference icon.
                if (participantJidList != null && participantJidList.size() > 0) {
                    lblHeadIcon.setImage(GraphicUtil.getChatRoomImage(
                            ctx, participantJidList, contactsMap, false, true));
                } else {
                    lblHeadIcon.setImage(UIConstants.ICON_CONFERENCEROOM_IDLE_48.getImage());
                }

                setPhoneStatus(null);
            }
        }

        // In content-search mode the last-message line shows only the match count. The time and
        // the unread count are not touched, and updateStatusText hides the status label.
        if (forContentSearch) {
            lblLastMsg.setText("");
            setMessage(
                    String.format(I18NUtil.getString("contact_history_msg_found"), matchCount));
        } else {
            boolean isDraft = false;
            // A non-blank draft takes precedence over the last message. In that case the time text
            // is not updated. When there is neither a draft nor a last message, the previous text
            // and time stay as they were.
            if (TextUtils.isBlank(pendingDraft)) {
                if (lastMsg != null) {
                    String timeStr = "";
                    // Messages of type 20 get an empty time string, so the status label shows no
                    // time row for them.
                    if (lastMsg.getMsgType() != 20) {
                        timeStr = DateTimeUtil.getTimeStr(lastMsg.getServerTime(), false);
                    }

                    boolean isFuzzy = false;
                    // Fuzzy display applies only to the fake external-call room, and only when the
                    // preference is set.
                    if (roomInfo != null && JidUtil.isFakeExternalCallJid(roomInfo.getChatRoomId())
                            && PreferencesUtil.isFuzzyOutboundNumber(ctx)) {
                        isFuzzy = true;
                    }

                    LastMsg lastMsgResult = MsgUtil.getLastMsgUtil(ctx, lastMsg, contactsMap, isConfRoom, isFuzzy);

                    String content = lastMsgResult.getDispContentShort();
                    String ownerName = null;
                    // The sender name is prefixed only in group rooms (types 1 and 2) and only
                    // when LastMsg asks for it. One-to-one entries show the bare content.
                    if (lastMsgResult.isShowMsgSenderName() && (isChatRoom || isConfRoom)) {
                        ownerName = ContactManager.getContactShortName(ctx, contactsMap, lastMsg.getFromJid());
                    }

                    setLastMessage(ownerName, content, hasMeCount, isDraft);

                    setTime(timeStr);
                }
            } else {
                isDraft = true;
                setLastMessage(null, pendingDraft, hasMeCount, isDraft);
            }

            setUnreadMessageCount(unreadMsgCount);
        }
    }

    /**
     * There are three outcomes. No meetme record gives the idle icon with no buttons. A room with
     * participants gives the busy icon, and the call button is shown only when selected and a line
     * is free. Otherwise the room shows the join panel only if ConferenceUtil allows it. This also
     * refreshes mConfRoomJoined, which handleCallBtn and btnJoinMouseClicked read.
     */
    public void checkConferenceRoomJoined() {
        PhoneAgent.LineAvailableType isAvailableToCall = PhoneAgent.getInstance().isAvailableToCall();
        LiteConferenceRoom confRoom = MeetmeManager.getMeetme(UCChatClient.context, chatJid);
        if (confRoom == null) {
            mConfRoomJoined = false;

            setPanelJoinVisible(false);
            setCallBtnVisible(false);
            lblHeadIcon.setImage(UIConstants.ICON_CONFERENCEROOM_IDLE_48.getImage());
        } else {
            mConfRoomJoined = UCDBChatRoom.hasParticipants(UCChatClient.context, chatJid);
            if (mConfRoomJoined) {
                setPanelJoinVisible(false);
                setCallBtnVisible(selected && isAvailableToCall != PhoneAgent.LineAvailableType.NONE);
                lblHeadIcon.setImage(UIConstants.ICON_CONFERENCEROOM_USING_48.getImage());
            } else {
                if (ConferenceUtil.isShowJoinBtn(confRoom)) {
                    setPanelJoinVisible(true);
                    setCallBtnVisible(false);
                    lblHeadIcon.setImage(UIConstants.ICON_CONFERENCEROOM_IDLE_48.getImage());
                } else {
                    setPanelJoinVisible(false);
                    setCallBtnVisible(false);
                    lblHeadIcon.setImage(UIConstants.ICON_CONFERENCEROOM_IDLE_48.getImage());
                }
            }
        }
    }

    private void initGUI() {
        try {
            GridBagLayout thisLayout = new GridBagLayout();
            setLayout(thisLayout);
            setBorder(new CustomBorder());

            setBackground(EntryPanel.ENTRY_BACKGROUND);
            setPreferredSize(new java.awt.Dimension(305, 60));
            setMinimumSize(new java.awt.Dimension(200, 60));
            setOpaque(false);

            {
                lblUnreadMsgCount = new UnreadMessageLabel();
                // The unread badge shares cell (0,0) with the head icon. It is anchored EAST with
                // a 3 px right inset, so it sits over the icon's right side. The icon spans both
                // rows.
                add(lblUnreadMsgCount, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 3), 0, 0));
                lblUnreadMsgCount.setVisible(false);
            }
            {
                lblHeadIcon = new PersonalPhoto();
                add(lblHeadIcon, new GridBagConstraints(0, 0, 1, 2, 0.0, 1.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
                lblHeadIcon.setPreferredSize(new java.awt.Dimension(48, 48));
                lblHeadIcon.setMinimumSize(new java.awt.Dimension(48, 48));
            }
            {
                lblName = new JLabel();
                add(lblName, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(2, 0, 0, 0), 0, 0));
                lblName.setFont(UIConstants.FONT_14_PLAIN);
            }
            {
                jPanel1 = new JPanel();
                FlowLayout jPanel1Layout = new FlowLayout();
                jPanel1Layout.setHgap(0);
                jPanel1Layout.setVgap(0);
                jPanel1Layout.setAlignment(FlowLayout.LEFT);
                jPanel1.setLayout(jPanel1Layout);
                add(jPanel1, new GridBagConstraints(1, 1, 1, 1, 1, 0, GridBagConstraints.WEST,
                        GridBagConstraints.BOTH, new Insets(0, 0, 2, 0), 0, 0));
                jPanel1.setOpaque(false);

                lblLastMsg = new JTextPane();
                jPanel1.add(lblLastMsg);
                lblLastMsg.setFont(UIConstants.FONT_12_PLAIN);
                lblLastMsg.setForeground(UIConstants.COLOR_LIGHT_GRAY);
                lblLastMsg.setOpaque(false);
                lblLastMsg.setEnabled(true);
                lblLastMsg.setEditable(false);
                lblLastMsg.setCaret(new MyCaret());
                lblLastMsg.addMouseListener(new MouseAdapter() {
                    public void mousePressed(MouseEvent evt) {
                        MouseEvent newEvt = SwingUtilities.convertMouseEvent(lblLastMsg, evt, ContactHistoryEntryPanel.this);
                        ContactHistoryEntryPanel.this.dispatchEvent(newEvt);
                    }

                    public void mouseReleased(MouseEvent evt) {
                        MouseEvent newEvt = SwingUtilities.convertMouseEvent(lblLastMsg, evt, ContactHistoryEntryPanel.this);
                        ContactHistoryEntryPanel.this.dispatchEvent(newEvt);
                    }

                    public void mouseExited(MouseEvent evt) {
                        MouseEvent newEvt = SwingUtilities.convertMouseEvent(lblLastMsg, evt, ContactHistoryEntryPanel.this);
                        ContactHistoryEntryPanel.this.dispatchEvent(newEvt);
                    }

                    public void mouseEntered(MouseEvent evt) {
                        MouseEvent newEvt = SwingUtilities.convertMouseEvent(lblLastMsg, evt, ContactHistoryEntryPanel.this);
                        ContactHistoryEntryPanel.this.dispatchEvent(newEvt);
                    }

                    public void mouseClicked(MouseEvent evt) {
                        MouseEvent newEvt = SwingUtilities.convertMouseEvent(lblLastMsg, evt, ContactHistoryEntryPanel.this);
                        ContactHistoryEntryPanel.this.dispatchEvent(newEvt);
                    }
                });
            }

            {
                panelJoin = new JPanel();
                // panelJoin must be created before this call, because setPanelJoinVisible reads
                // its visibility. A new JPanel is visible, so the panel is hidden at once rather
                // than after a delay.
                setPanelJoinVisible(false);
                add(panelJoin, new GridBagConstraints(2, 0, 1, 2, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                        new Insets(0, 10, 0, 0), 0, 0));
                FlowLayout panelUnjoinedLayout = new FlowLayout();
                panelUnjoinedLayout.setHgap(4);
                panelUnjoinedLayout.setVgap(0);
                panelJoin.setLayout(panelUnjoinedLayout);
                panelJoin.setOpaque(false);
                {
                    btnJoin = new RoundedCornerLabel(I18NUtil.getString("common_btn_join")
                            , null
                            , UIConstants.BACKGROUND_UNJOINED_NORMAL
                            , UIConstants.BACKGROUND_UNJOINED_OVER
                            , UIConstants.BACKGROUND_UNJOINED_PRESSED);
                    panelJoin.add(btnJoin);
                    btnJoin.setForeground(Color.WHITE);
                    btnJoin.setCursor(UIConstants.CURSOR_HAND);
                    btnJoin.addMouseListener(new MouseAdapter() {
                        public void mousePressed(MouseEvent evt) {
                            MouseEvent newEvt = SwingUtilities.convertMouseEvent(btnJoin, evt, ContactHistoryEntryPanel.this);
                            ContactHistoryEntryPanel.this.dispatchEvent(newEvt);
                        }

                        public void mouseReleased(MouseEvent evt) {
                            MouseEvent newEvt = SwingUtilities.convertMouseEvent(btnJoin, evt, ContactHistoryEntryPanel.this);
                            ContactHistoryEntryPanel.this.dispatchEvent(newEvt);
                        }

                        public void mouseExited(MouseEvent evt) {
                            MouseEvent newEvt = SwingUtilities.convertMouseEvent(btnJoin, evt, ContactHistoryEntryPanel.this);
                            ContactHistoryEntryPanel.this.dispatchEvent(newEvt);
                        }

                        public void mouseEntered(MouseEvent evt) {
                            MouseEvent newEvt = SwingUtilities.convertMouseEvent(btnJoin, evt, ContactHistoryEntryPanel.this);
                            ContactHistoryEntryPanel.this.dispatchEvent(newEvt);
                        }

                        // The join action runs before the click is forwarded, so the panel sees
                        // the click after verification has started.
                        public void mouseClicked(MouseEvent evt) {
                            btnJoinMouseClicked(evt);

                            MouseEvent newEvt = SwingUtilities.convertMouseEvent(btnJoin, evt, ContactHistoryEntryPanel.this);
                            ContactHistoryEntryPanel.this.dispatchEvent(newEvt);
                        }
                    });
                }
            }

            {
                JPanel panelCall = new JPanel();
                add(panelCall, new GridBagConstraints(3, 0, 1, 2, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                        new Insets(0, 10, 0, 0), 0, 0));

                FlowLayout panelCallLayout = new FlowLayout();
                panelCallLayout.setHgap(4);
                panelCallLayout.setVgap(0);
                panelCall.setLayout(panelCallLayout);
                panelCall.setOpaque(false);

                {
                    btnCall = new RoundedCornerLabel(I18NUtil.getString("call_btn_callout")
                            , UIConstants.ICON_DIAL
                            , UIConstants.BACKGROUND_CALL_NORMAL
                            , UIConstants.BACKGROUND_CALL_OVER
                            , UIConstants.BACKGROUND_CALL_PRESSED);
                    panelCall.add(btnCall);
                    btnCall.setForeground(Color.WHITE);
                    btnCall.setToolTipText(I18NUtil.getString("abook_popup_btn_talk"));
                    btnCall.setCursor(UIConstants.CURSOR_HAND);
                    setCallBtnVisible(false);
                    // The call button acts on press and does not re-dispatch to the panel, so
                    // pressing it does not reach the panel's own mouse handlers.
                    btnCall.addMouseListener(new MouseAdapter() {
                        public void mousePressed(MouseEvent evt) {
                            if (!btnCall.isEnabled()) {
                                return;
                            }

                            if (evt.getButton() == MouseEvent.BUTTON1) {
                                Log.i(ContactHistoryEntryPanel.class.getSimpleName(), "history start dial:" + chatJid);
                                ChatRoomManager.startDialOut(btnCall, chatJid);
                            }
                        }
                    });
                }
            }

            {
                lblStatus = new JLabel();
                add(lblStatus, new GridBagConstraints(4, 0, 1, 2, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                        new Insets(0, 5, 0, 0), 0, 0));
                lblStatus.setFont(UIConstants.FONT_12_PLAIN);
                lblStatus.setForeground(UIConstants.COLOR_LIGHT_GRAY);
                lblStatus.setVisible(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showPersonalInfo(MouseEvent e) {
        // The contact is looked up again at click time. If the lookup finds nothing, no popup
        // opens.
        LiteContact contact = ContactManager.getContact(UCChatClient.context, chatJid);
        if (contact == null) {
            return;
        }

        // Show popup dialog
        if (employeeInfoPopup == null) {
            employeeInfoPopup = new EmployeeInfoPopup(UCChatClient.getInstance());
        }
        employeeInfoPopup.setContact(contact);
        Component comp = e.getComponent();
        // The popup opens 3 px below the bottom edge of the clicked component.
        employeeInfoPopup.show(comp, 0, 3 + comp.getHeight());
    }

    private void showWechatInfo(MouseEvent e) {
        if (wechatInfoPopup == null) {
            wechatInfoPopup = new WechatInfoPopup(UCChatClient.getInstance());
        }
        Component comp = e.getComponent();
        wechatInfoPopup.setWechatJID(chatJid);
        wechatInfoPopup.show(comp, 0, 3 + comp.getHeight());
    }

    public String getChatId() {
        return chatJid;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * handleCallBtn runs first so the button follows the new selection. The background rules are:
     * selected is opaque with the normal colour, pinned (on top) is opaque with the on-top colour,
     * and any other entry is transparent.
     */
    public void setSelected(boolean b) {
        this.selected = b;

        handleCallBtn();

        if (this.selected) {
            setOpaque(true);
            setBackground(EntryPanel.ENTRY_BACKGROUND);
        } else {
            if (isOnTop) {
                setOpaque(true);
                setBackground(EntryPanel.ON_TOP_BACKGROUND);
            } else {
                setOpaque(false);
                setBackground(EntryPanel.ENTRY_BACKGROUND);
            }
        }

        revalidate();
        repaint();
    }

    /**
     * The call button appears only for the selected entry, never for the user's own jid, the fake
     * external-call jid, the fake fax jid or type 7. For type 0 it appears only for employee jids,
     * and for type 2 only once the room is joined. In every case a free line is required.
     */
    private void handleCallBtn() {
        if (!this.selected) {
            setCallBtnVisible(false);
            return;
        }

        String myJid = PreferencesUtil.getUserJid(UCChatClient.context);
        if (myJid.equalsIgnoreCase(chatJid)) {
            setCallBtnVisible(false);
            return;
        }

        PhoneAgent.LineAvailableType ableToCall = PhoneAgent.getInstance().isAvailableToCall();
        boolean btnVisible = false;
        if (JidUtil.isFakeExternalCallJid(chatJid) || JidUtil.isFakeFaxDocJid(chatJid)) {
            btnVisible = false;
        } else if (chatType == 3) {
            btnVisible = ableToCall != PhoneAgent.LineAvailableType.NONE;
            handleCallBtnText(btnVisible, ableToCall);
        } else if (chatType == 7) {
            btnVisible = false;
        } else if (chatType == 0) {
            if (JidUtil.isEmployeeJid(chatJid)) {
                btnVisible = ableToCall != PhoneAgent.LineAvailableType.NONE;
                handleCallBtnText(btnVisible, ableToCall);
            }
        } else if (chatType == 5) {
            btnVisible = ableToCall != PhoneAgent.LineAvailableType.NONE;
            handleCallBtnText(btnVisible, ableToCall);
        } else if (chatType == 4) {
            btnVisible = ableToCall != PhoneAgent.LineAvailableType.NONE;
            handleCallBtnText(btnVisible, ableToCall);
        } else if (chatType == 1) {
            btnVisible = ableToCall != PhoneAgent.LineAvailableType.NONE;
            handleCallBtnText(btnVisible, ableToCall);
        } else if (chatType == 2) {
            btnVisible = mConfRoomJoined && ableToCall != PhoneAgent.LineAvailableType.NONE;
            handleCallBtnText(btnVisible, ableToCall);
        }
    }

    Timer timer1 = null;

    // Showing is delayed by 500 ms; hiding happens at once.
    private synchronized void setCallBtnVisible(final boolean btnVisible) {
        if (timer1 != null) {
            timer1.stop();
            timer1 = null;
        }

        if (btnVisible) {
            timer1 = new Timer(500, new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    btnCall.setVisible(btnVisible);
                }
            });
            timer1.setRepeats(false);
            timer1.start();
        } else {
            btnCall.setVisible(btnVisible);
        }
    }

    Timer timer2 = null;

    // Showing a hidden panel is delayed by 500 ms; other changes happen at once.
    private synchronized void setPanelJoinVisible(final boolean btnVisible) {
        // The delay applies only when a hidden panel is being shown. Hiding, or showing an already
        // visible panel, takes effect at once and also cancels a pending show.
        if (timer2 != null) {
            timer2.stop();
            timer2 = null;
        }

        if (!panelJoin.isVisible() && btnVisible) {
            timer2 = new Timer(500, new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    panelJoin.setVisible(btnVisible);
                }
            });
            timer2.setRepeats(false);
            timer2.start();
        } else {
            panelJoin.setVisible(btnVisible);
        }
    }

    private void handleCallBtnText(boolean btnVisible, PhoneAgent.LineAvailableType ableToCall) {
        setCallBtnVisible(btnVisible);
        if (!btnVisible) {
            btnCall.setText(I18NUtil.getString("call_btn_callout"));
        } else {
            // The label names the line that a call would use when one specific line is free.
            // Otherwise it shows the generic text.
            if (ableToCall == PhoneAgent.LineAvailableType.LINE_ONE) {
                btnCall.setText(I18NUtil.getString("call_btn_callout_line1"));
            } else if (ableToCall == PhoneAgent.LineAvailableType.LINE_TWO) {
                btnCall.setText(I18NUtil.getString("call_btn_callout_line2"));
            } else {
                btnCall.setText(I18NUtil.getString("call_btn_callout"));
            }
        }
    }

    /**
     * Only an unselected entry changes here, and b alone decides its opacity.
     */
    public void setMenuDisplayed(boolean b) {
        if (!this.selected) {
            setBackground(EntryPanel.ENTRY_MENU_DISPLAYED_BACKGROUND);
            setOpaque(b);
        }

        revalidate();
        repaint();
    }

    public int getUnreadMessageCount() {
        return lblUnreadMsgCount.getUnreadMessageCount();
    }

    public void setUnreadMessageCount(int count) {
        lblUnreadMsgCount.setUnreadMessageCount(count);
    }

    public void setPhoneStatus(String status) {
        // Announcer, API-user and customer jids never show a phone status. Only employee and
        // location jids update the status text. For any other jid the call changes nothing.
        if (JidUtil.isBcAnnouncerJid(chatJid)) {
            return;
        }

        if (JidUtil.isAPIUserJid(chatJid)) {
            return;
        }

        if (JidUtil.isCustomerJid(chatJid)) {
            return;
        }

        if (JidUtil.isEmployeeJid(chatJid)
                || JidUtil.isLocationJid(chatJid)) {
            this.statusText = PhoneStatusUtil.getPhoneStatusText(status);
            this.statusColor = PhoneStatusUtil.getPhoneStatusColor(status);

            updateStatusText();
        }
    }

    public void setCustomerExpireTime(LiteCustomer liteCustomer) {
        // For an unknown customer the text is cleared, and the status row disappears from the
        // label. statusColor keeps its earlier value.
        if (liteCustomer == null) {
            this.statusText = null;
        } else if (!CustomerManager.isValid(UCChatClient.context, liteCustomer)) {
            this.statusText = I18NUtil.getString("wechat_service_is_closed");

            this.statusColor = Color.GRAY;
        } else {
            // The remaining time is measured from the current clock, so the text and colour are
            // right only as of this call. They change only when this method is called again.
            long t = liteCustomer.getExpireTime() - System.currentTimeMillis();
            this.statusText = CustomerUtils.getExpireTime(t);

            statusColor = Color.BLACK;
            // hour is the total number of whole hours left. minius is the minutes within the
            // current hour, and second is the seconds within the current minute. A negative or
            // zero remainder makes all three 0, which gives gray. For example, t = 7,200,000 ms
            // gives hour 2 and the online colour. t = 250,000 ms gives hour 0, minius 4 and second
            // 10, which gives red.
            long hour = (t <= 0 ? 0 : (t / 1000 / 60 / 60));
            long minius = (t <= 0 ? 0 : (t / 1000 / 60 % 60));
            long second = (t <= 0 ? 0 : (t / 1000 % 60));
            if (hour > 0) {
                statusColor = PhoneStatusUtil.COLOR_ONLINE;
            } else if (minius > 5) {
                statusColor = PhoneStatusUtil.COLOR_ONLINE;
            } else if (second > 0) {
                statusColor = Color.RED;
            } else {
                statusColor = Color.GRAY;
            }
        }

        updateStatusText();
    }

    public void setTime(String timeStr) {
        this.timeText = timeStr;

        updateStatusText();
    }

    private void updateStatusText() {
        if (forContentSearch) {
            lblStatus.setText("");
            lblStatus.setVisible(false);
        } else {
            StringBuilder sb = new StringBuilder();

            sb.append("<html><table cellspacing=\"1\" cellpadding=\"1\">");
            // Each row is added only when its text is non-blank. The label is still made visible
            // when both rows are empty.
            if (TextUtils.isNotBlank(statusText)) {
                if (statusColor == null) {
                    statusColor = Color.BLACK;
                }

                // The colour is written as an HTML hex triple. For example, Color(173, 0, 0)
                // becomes "#ad0000".
                String colorHex = String.format("#%02x%02x%02x", statusColor.getRed(), statusColor.getGreen(), statusColor.getBlue());

                sb.append("<rd><td nowrap align=\"right\"><font color=\"")
                        .append(colorHex)
                        .append("\">")
                        .append(statusText)
                        .append("</font></td></tr>");
            }

            if (TextUtils.isNotBlank(timeText)) {
                sb.append("<rd><td nowrap align=\"right\">")
                        .append(timeText)
                        .append("</td></tr>");
            }
            sb.append("</table></html>");

            lblStatus.setText(sb.toString());
            lblStatus.setVisible(true);
        }
    }

    public String getDisplayName() {
        return lblName.getText();
    }

    public void setDisplayName(String displayName) {
        lblName.setText(displayName);
    }

    /**
     * lastMsg must be non-null. The pane is cleared first, so each call replaces the whole line.
     * The draft marker and the "mentioned" marker use the dark red style. The marker is added only
     * when hasMeCount > 0.
     */
    public void setLastMessage(String ownerName,
                               String lastMsg, int hasMeCount, boolean isDraft) {
        try {
            StyledDocument doc = lblLastMsg.getStyledDocument();
            Style style = doc.addStyle("StyleName", null);
            StyleConstants.setForeground(style, new Color(173, 0, 0));

            lblLastMsg.setText("");

            if (isDraft) {
                lblLastMsg.getDocument()
                        .insertString(lblLastMsg.getCaretPosition(), "[" + I18NUtil.getString("chat_msg_type_draft") + "] ", style);
            }

            if (lastMsg.startsWith("[PHONE_TALKING]")
                    || lastMsg.startsWith("[PHONE_CANCEL]")
                    || lastMsg.startsWith("[PHONE_CANCEL_IN]")
                    || lastMsg.startsWith("[PHONE_CANCEL_OUT]")) {
                lblLastMsg.getDocument().insertString(lblLastMsg.getCaretPosition(),
                        hasMeCount > 0 ? "[" + I18NUtil.getString("chat_label_at_by_others") + "] " : "", style);

                // Only the first space-separated token chooses the icon. The rest, including its
                // leading space, follows the icon as plain text. For example, "[PHONE_CANCEL]
                // 00:12" gives the key "[PHONE_CANCEL]" and the text " 00:12". ownerName is not
                // shown in this branch.
                String[] terms = lastMsg.split(" ");
                String phoneKey = terms[0];

                String phoneIconPath = ChatRoomManager.getPhoneIconPath(phoneKey);
                ImageIcon phoneIcon = GraphicUtil.getScaledIcon(phoneIconPath, 16, 16);

                String remainText = lastMsg.substring(phoneKey.length());

                try {
                    lblLastMsg.insertIcon(phoneIcon);
                    lblLastMsg.getDocument().insertString(lblLastMsg.getCaretPosition(), remainText, null);
                } catch (BadLocationException e) {
                    e.printStackTrace();
                }
            } else if (EmoticonUtils.isStickerContent(lastMsg)) {
                lblLastMsg.getDocument().insertString(lblLastMsg.getCaretPosition(),
                        hasMeCount > 0 ? "[" + I18NUtil.getString("chat_label_at_by_others") + "] " : "", style);

                String content = "[" + I18NUtil.getString("chat_msg_type_sticker") + "]";
                if (!TextUtils.isBlank(ownerName)) {
                    content = ownerName + ": " + content;
                }

                lblLastMsg.getDocument().insertString(lblLastMsg.getCaretPosition(), content, null);
            } else {
                lblLastMsg.getDocument().insertString(lblLastMsg.getCaretPosition(),
                        hasMeCount > 0 ? "[" + I18NUtil.getString("chat_label_at_by_others") + "] " : "", style);

                String content = lastMsg;
                if (!TextUtils.isBlank(ownerName)) {
                    content = ownerName + ": " + content;
                }
                setMessage(content);
            }
        } catch (BadLocationException e) {
            e.printStackTrace();
        }
    }

    private void setMessage(String content) {
        // Newlines become spaces, so a multi-line message still renders as a single line in the
        // entry.
        String msgContent = content.replace("\n", " ");

        MsgTextWriter writer = new HistoryTextWriter(lblLastMsg, 12, -1);

        try {
            MsgTextConverter.convertAndAppendText(msgContent, writer);
        } catch (UCThreadException e) {
        }
    }

    public void setImage(Image image) {

        // Image.getWidth/getHeight return -1 while the size is not yet known. Such an image, like
        // a null one, falls back to the generic person icon.
        if (image != null && image.getWidth(this) > 0 && image.getHeight(this) > 0) {
            lblHeadIcon.setImage(image);
        } else {
            lblHeadIcon.setImage(UIConstants.ICON_PERSON48.getImage());
        }
    }

    private ConferenceHelper mConferenceHelper = null;

    private void btnJoinMouseClicked(MouseEvent evt) {
        // Clicks are ignored when the button is disabled, for buttons other than the left one, and
        // once the room is already joined.
        if (!btnJoin.isEnabled() || evt.getButton() != MouseEvent.BUTTON1 || mConfRoomJoined) {
            return;
        }

        LiteConferenceRoom liteConfRoom = MeetmeManager.getMeetme(UCChatClient.context, chatJid);
        Long roomId = liteConfRoom.getRoomId();

        // Any earlier helper is released before a new one is made. An entry therefore holds at
        // most one verification in progress, and a late result from an abandoned helper does not
        // open the room.
        if (mConferenceHelper != null) {
            mConferenceHelper.release();
        }

        mConferenceHelper = new ConferenceHelper(UCChatClient.context, roomId, this);
        mConferenceHelper.doVerify();
    }

    @Override
    public void verifyOK() {
        if (mConferenceHelper != null) {
            mConferenceHelper.release();
            mConferenceHelper = null;
        }

        // invokeLater opens the chatroom on the event dispatch thread, whatever thread delivers
        // the callback.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.putExtra("unjoined_display_mode", ConferenceChatroom.UnjoinedDisplayMode.CHAT_HISTORY);
                UCChatClient.getInstance().getMainPanel().showChatroom(chatJid, intent);
            }
        });
    }

    @Override
    public void verifyFailed(int returnCode, String msg) {
        if (mConferenceHelper != null) {
            mConferenceHelper.release();
            mConferenceHelper = null;
        }
    }

    class MyCaret extends DefaultCaret {
        @Override
        protected void adjustVisibility(Rectangle nloc) {
        }
    }

    public boolean isForContentSearch() {
        return forContentSearch;
    }

    public String getSearchKey() {
        return searchKey;
    }

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }

}

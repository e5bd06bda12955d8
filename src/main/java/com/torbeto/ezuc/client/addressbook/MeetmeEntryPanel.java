/*
 * Shows one conference room as a list entry and keeps it in step with the stored room data. The
 * constructor builds the widgets, then calls updateMeetme, which reloads the room by id and sets
 * the title, number, participant count, chairman line, icon and buttons. updateMeetme runs again
 * on every selection change. A left click on the join button starts a ConferenceHelper
 * verification. Its verifyOK or verifyFailed callback releases the helper, and verifyOK then opens
 * the chat room. Showing the call button goes through a one-shot Swing timer.
 */
package com.torbeto.ezuc.client.addressbook;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.web.LiteConferenceRoom;
import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.chat.roomimpl.ConferenceChatroom;
import com.torbeto.ezuc.client.component.EntryPanel;
import com.torbeto.ezuc.client.component.PersonalPhoto;
import com.torbeto.ezuc.client.component.RoundedCornerLabel;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.tool.CustomBorder;
import com.torbeto.ezuc.client.util.ChatRoomUtil;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.Utils;
import com.torbeto.ezuc.client.util.simulate.Intent;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.agent.PhoneAgent;
import com.torbeto.mobile.ezuc.bean.ChatRoomInfo;
import com.torbeto.mobile.ezuc.db.UCDBChatRoom;
import com.torbeto.mobile.ezuc.db.UCDBContact;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.manager.ConferenceHelper;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.manager.MeetmeManager;
import com.torbeto.mobile.ezuc.manager.OutboundPrefixManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * Implements ConferenceHelper.VerifyResult so that the helper created in meetmeJoinAction can
 * report back through verifyOK and verifyFailed.
 */
public class MeetmeEntryPanel extends EntryPanel implements ConferenceHelper.VerifyResult {

    private PersonalPhoto lblHeadIcon;
    private javax.swing.JPanel rightPanel;
    private javax.swing.JLabel lblSubject;
    private JLabel lblRoomNo;
    private RoundedCornerLabel lblCount;
    private javax.swing.JLabel lblSummary;
    private RoundedCornerLabel btnJoin;
    private RoundedCornerLabel btnLocked;
    private RoundedCornerLabel btnCall;

    /**
     * Replaced by each successful lookup in updateMeetme; before that it holds the room passed to
     * the constructor, which the getters below read.
     */
    LiteConferenceRoom liteConfRoom;
    /**
     * Set once in the constructor and used by updateMeetme and meetmeJoinAction to fetch the room
     * again.
     */
    Long mRoomId;
    /**
     * The room's chat room id; when it is blank, updateMeetme hides the join, call and lock
     * buttons.
     */
    String mRoomJID;
    /**
     * True when the local chat room store reports participants for mRoomJID; it picks between the
     * joined and unjoined display and makes meetmeJoinAction do nothing.
     */
    boolean mRoomJoined = false;
    VoiceChatMode mode;

    /**
     * initGUI must run first because updateMeetme writes into the labels it creates. The given
     * room is kept before the refresh, so the getters still work if the lookup finds nothing.
     */
    public MeetmeEntryPanel(LiteConferenceRoom liteConfRoom) {
        initGUI();

        this.liteConfRoom = liteConfRoom;
        mRoomId = liteConfRoom.getRoomId();

        updateMeetme();
    }

    /**
     * If the lookup returns null, the method only logs and returns, so every label keeps its
     * earlier text, or its placeholder on the first call. Otherwise there are three states. A
     * blank JID gives the idle icon and no buttons. A joined room gives the in-use icon, the count
     * badge, and the call button when selected and a line is free. An unjoined room gives the join
     * button and the idle icon.
     */
    public void updateMeetme() {
        LiteConferenceRoom uLiteConfRoom = MeetmeManager.getMeetme(UCChatClient.context, mRoomId);
        if (uLiteConfRoom == null) {
            Log.e(MeetmeEntryPanel.class.getSimpleName(), "cannot find LiteConferenceRoom for " + mRoomId);
            return;
        }
        this.liteConfRoom = uLiteConfRoom;

        mRoomJID = liteConfRoom.getChatRoomId();
        mRoomJoined = UCDBChatRoom.hasParticipants(UCChatClient.context, mRoomJID);

        // The prefix is shown only here; getPhoneNumber returns the bare room number. For example,
        // prefix "8" and number "123" display as "(8123)".
        String roomNo = OutboundPrefixManager.getMeetmePrefix(UCChatClient.context) + liteConfRoom.getRoomNo();
        lblRoomNo.setText("(" + roomNo +")");

        ChatRoomInfo roomInfo = ChatRoomManager.getChatRoom(UCChatClient.context, mRoomJID);
        if (mRoomJoined) {
            lblSubject.setText(ChatRoomUtil.getConfRoomTitle(UCChatClient.context, roomInfo, liteConfRoom, false, true));

            // The count badge is shown only for a joined room and is hidden otherwise.
            int count = Utils.getConferenceRoomCount(UCChatClient.context, liteConfRoom.getRoomId(), mRoomJID);
            lblCount.setText(String.valueOf(count));
            lblCount.setVisible(true);
        } else {
            lblSubject.setText(ChatRoomUtil.getConfRoomTitle(UCChatClient.context, roomInfo, liteConfRoom, false, false));
            lblCount.setVisible(false);
        }
        // Summary is the localized chairman label followed by the names from getMeetmeMemberName,
        // which may be empty.
        lblSummary.setText(I18NUtil.getString("conference_label_chairman") + getMeetmeMemberName());

        if (TextUtils.isBlank(mRoomJID)) {
            btnJoin.setVisible(false);
            setCallBtnVisible(false);
            lblHeadIcon.setImage(UIConstants.ICON_CONFERENCEROOM_IDLE_48.getImage());
            btnLocked.setVisible(false);
        } else {
            // Lock state is only shown for rooms with a chat room id, and then in both the joined
            // and unjoined cases.
            if (mRoomJoined) {
                PhoneAgent.LineAvailableType ableToCallConf =
                        PhoneAgent.getInstance().isAvailableToCall();
                btnJoin.setVisible(false);
                // selected comes from EntryPanel, and setSelected calls this method again, so the
                // call button follows selection. When shown, it appears after the timer delay.
                setCallBtnVisible(selected && ableToCallConf != PhoneAgent.LineAvailableType.NONE);
                lblHeadIcon.setImage(UIConstants.ICON_CONFERENCEROOM_USING_48.getImage());
            } else {
                btnJoin.setVisible(true);
                setCallBtnVisible(false);
                lblHeadIcon.setImage(UIConstants.ICON_CONFERENCEROOM_IDLE_48.getImage());
            }
            btnLocked.setVisible(liteConfRoom.isLocked());
        }
    }

    /**
     * Sets the subject until the next updateMeetme, which rebuilds it and runs on every
     * setSelected.
     */
    public void updateMeetmeTitile(String title) {
        lblSubject.setText(title);
    }

    /**
     * Builds the names from the chairman id list, separated by the localized comma. It falls back
     * to the single manager id only when that list is null or empty. Ids with no local contact add
     * no name. If neither source is present, the result is an empty string.
     */
    private String getMeetmeMemberName() {
        StringBuffer summary2Buffer = new StringBuffer();
        String comma = I18NUtil.getString("comma");
        if (liteConfRoom.getChairmanIds() != null && liteConfRoom.getChairmanIds().size() > 0) {
            for (int k = 0; k < liteConfRoom.getChairmanIds().size(); k++) {
                // The separator goes before every entry after the first, whether or not that
                // entry's contact is found.
                if (k != 0) {
                    summary2Buffer.append(comma);
                }
                Long chairmanId = liteConfRoom.getChairmanIds().get(k);
                LiteContact managerContact = UCDBContact.getContactByEmpId(UCChatClient.context, chairmanId);
                if (managerContact != null) {
                    summary2Buffer.append(ContactManager.getContactShortName(UCChatClient.context, managerContact));
                }
            }
        } else if (liteConfRoom.getManagerId() != null) {
            LiteContact managerContact = UCDBContact.getContactByEmpId(UCChatClient.context, liteConfRoom.getManagerId());
            if (managerContact != null) {
                summary2Buffer.append(ContactManager.getContactShortName(UCChatClient.context, managerContact));
            }
        }

        return summary2Buffer.toString();
    }

    /**
     * Grid layout: the 48x48 icon sits in column 0 across both rows. Row 0 holds the subject,
     * number and count in column 1, and the button strip in column 2 across both rows. Row 1 holds
     * the summary. Exceptions are printed and not rethrown.
     */
    private void initGUI() {
        try {
            GridBagLayout thisLayout = new GridBagLayout();
            setLayout(thisLayout);
            setPreferredSize(ENTRY_SIZE);
            setBorder(new CustomBorder());
            setBackground(EntryPanel.ENTRY_BACKGROUND);
            setOpaque(false);
            {
                lblHeadIcon = new PersonalPhoto();
                this.add(lblHeadIcon, new GridBagConstraints(0, 0, 1, 2, 0.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                lblHeadIcon.setPreferredSize(new Dimension(48, 48));
                lblHeadIcon.setMinimumSize(new Dimension(48, 48));
            }
            {
                rightPanel = new javax.swing.JPanel();
                java.awt.FlowLayout rightPanelLayout = new java.awt.FlowLayout();
                rightPanelLayout.setHgap(2);
                rightPanelLayout.setVgap(0);
                rightPanelLayout.setAlignment(java.awt.FlowLayout.LEFT);
                rightPanel.setLayout(rightPanelLayout);
                this.add(rightPanel, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 10, 2, 0), 0, 0));
                rightPanel.setOpaque(false);
                {
                    lblSubject = new javax.swing.JLabel();
                    rightPanel.add(lblSubject);
                    lblSubject.setFont(UIConstants.FONT_14_PLAIN);
                    lblSubject.setText("Room Subject");
                }
                {
                    lblRoomNo = new JLabel();
                    rightPanel.add(lblRoomNo);
                    lblRoomNo.setFont(UIConstants.FONT_12_PLAIN);
                    lblRoomNo.setText("");
                }
                {
                    // Starts empty; updateMeetme fills and shows it only for joined rooms.
                    lblCount = new RoundedCornerLabel("0", null, Color.WHITE, 0.5f);
                    rightPanel.add(lblCount);
                    lblCount.setBorderColor(Color.BLACK);
                    lblCount.setForeground(Color.BLACK);
                    lblCount.setArc(10);
                    lblCount.setBorder(BorderFactory.createEmptyBorder(1,4,1,4));
                    lblCount.setFont(UIConstants.FONT_12_PLAIN);
                    lblCount.setText("");
                }
            }
            {
                JPanel panelJoin = new JPanel();
                add(panelJoin,
                        new GridBagConstraints(2, 0, 1, 2, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                                new Insets(0, 10, 0, 0), 0, 0));
                FlowLayout panelUnjoinedLayout = new FlowLayout();
                panelUnjoinedLayout.setHgap(4);
                panelUnjoinedLayout.setVgap(0);
                panelJoin.setLayout(panelUnjoinedLayout);
                panelJoin.setOpaque(false);
                // Lock, join and call share one flow panel, so hidden buttons take no space and
                // the visible ones close up.
                btnLocked = new RoundedCornerLabel(I18NUtil.getString("conference_locked_s"), null, UIConstants.COLOR_LIGHT_GRAY, 0f);
                panelJoin.add(btnLocked);
                btnLocked.setForeground(Color.WHITE);
                btnLocked.setFont(UIConstants.FONT_12_PLAIN);

                btnJoin = new RoundedCornerLabel(I18NUtil.getString("common_btn_join"), null, UIConstants.BACKGROUND_UNJOINED_NORMAL, UIConstants.BACKGROUND_UNJOINED_OVER, UIConstants.BACKGROUND_UNJOINED_PRESSED);
                panelJoin.add(btnJoin);
                btnJoin.setForeground(Color.WHITE);
                btnJoin.setCursor(UIConstants.CURSOR_HAND);
                // Forward mouse events to the entry panel so selection and hover still work over the button
                btnJoin.addMouseListener(new MouseAdapter() {
                    public void mousePressed(MouseEvent evt) {
                        MouseEvent newEvt = SwingUtilities.convertMouseEvent(btnJoin, evt, MeetmeEntryPanel.this);
                        MeetmeEntryPanel.this.dispatchEvent(newEvt);
                    }
                    public void mouseReleased(MouseEvent evt) {
                        MouseEvent newEvt = SwingUtilities.convertMouseEvent(btnJoin, evt, MeetmeEntryPanel.this);
                        MeetmeEntryPanel.this.dispatchEvent(newEvt);
                    }
                    public void mouseExited(MouseEvent evt) {
                        MouseEvent newEvt = SwingUtilities.convertMouseEvent(btnJoin, evt, MeetmeEntryPanel.this);
                        MeetmeEntryPanel.this.dispatchEvent(newEvt);
                    }
                    public void mouseEntered(MouseEvent evt) {
                        MouseEvent newEvt = SwingUtilities.convertMouseEvent(btnJoin, evt, MeetmeEntryPanel.this);
                        MeetmeEntryPanel.this.dispatchEvent(newEvt);
                    }
                    // The join action runs before the click is forwarded to the entry panel.
                    public void mouseClicked(MouseEvent evt) {
                        btnJoinMouseClicked(evt);
                        MouseEvent newEvt = SwingUtilities.convertMouseEvent(btnJoin, evt, MeetmeEntryPanel.this);
                        MeetmeEntryPanel.this.dispatchEvent(newEvt);
                    }
                });

                btnCall = new RoundedCornerLabel(I18NUtil.getString("call_btn_callout"), UIConstants.ICON_DIAL, UIConstants.BACKGROUND_CALL_NORMAL, UIConstants.BACKGROUND_CALL_OVER, UIConstants.BACKGROUND_CALL_PRESSED);
                panelJoin.add(btnCall);
                btnCall.setForeground(Color.WHITE);
                btnCall.setCursor(UIConstants.CURSOR_HAND);
                // Hidden at once; setCallBtnVisible(false) never starts the timer.
                setCallBtnVisible(false);
                // Only a left-button press on an enabled button dials out, and presses here are
                // not forwarded to the entry panel.
                btnCall.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mousePressed(MouseEvent evt) {
                        if (btnCall.isEnabled()) {
                            if (evt.getButton() == MouseEvent.BUTTON1) {
                                startDialOut();
                            }
                        }
                    }
                });

            }
            {
                lblSummary = new javax.swing.JLabel();
                this.add(lblSummary, new GridBagConstraints(1, 1, 3, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(2, 10, 5, 0), 0, 0));
                lblSummary.setFont(UIConstants.FONT_12_PLAIN);
                lblSummary.setForeground(UIConstants.COLOR_LIGHT_GRAY);
                lblSummary.setText("Summary");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Also reachable from outside the button listener, so it checks the enabled state again. It
     * dials using the current room's chat room id.
     */
    public void startDialOut() {
        if (btnCall.isEnabled()) {
            ChatRoomManager.startDialOut(btnCall, liteConfRoom.getChatRoomId());
        }
    }

    @Override
    public Type getType() {
        return Type.CONFERENCE_ROOM;
    }

    @Override
    public String getEntryId() {
        // Combines the type name and room id; room 42 gives "CONFERENCE_ROOM-42".
        return Type.CONFERENCE_ROOM.name() + "-" + liteConfRoom.getRoomId();
    }

    @Override
    public String getValueId() {
        return String.valueOf(liteConfRoom.getRoomId());
    }

    @Override
    public String getChatId() {
        return liteConfRoom.getChatRoomId();
    }

    @Override
    public String getPhoneNumber() {
        return liteConfRoom.getRoomNo();
    }

    /**
     * Reads the label, so it returns whatever updateMeetme or updateMeetmeTitile last set, or the
     * placeholder if no lookup has succeeded yet.
     */
    @Override
    public String getDisplayName() {
        return lblSubject.getText();
    }

    @Override
    public String getSummary() {
        return lblSummary.getText();
    }

    public VoiceChatMode getVoiceChatMode() {
        return mode;
    }

    /**
     * Refreshes after the selection flag changes, so the call button condition in updateMeetme
     * sees the new value.
     */
    @Override
    public void setSelected(boolean b) {
        super.setSelected(b);
        updateMeetme();
    }

    public long getRoomId() {
        return liteConfRoom.getRoomId();
    }

    public String getRoomJID() {
        return liteConfRoom.getChatRoomId();
    }

    /**
     * Only a left click on an enabled join button starts the join.
     */
    private void btnJoinMouseClicked(MouseEvent evt) {
        if (btnJoin.isEnabled()) {
            if (evt.getButton() == MouseEvent.BUTTON1) {
                meetmeJoinAction();
            }
        }
    }

    /**
     * At most one helper is live at a time: a new join releases the previous one, and either
     * callback releases and clears it.
     */
    private ConferenceHelper mConferenceHelper = null;
    /**
     * Does nothing for a room already joined. Otherwise it starts verification, and the result
     * arrives in verifyOK or verifyFailed.
     */
    public void meetmeJoinAction() {
        if (!mRoomJoined) {
            if (mConferenceHelper != null) {
                mConferenceHelper.release();
            }
            mConferenceHelper = new ConferenceHelper(UCChatClient.context, mRoomId, this);
            mConferenceHelper.doVerify();
        }
    }

    @Override
    public void verifyOK() {
        if (mConferenceHelper != null) {
            mConferenceHelper.release();
            mConferenceHelper = null;
        }

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                intent.putExtra("unjoined_display_mode", ConferenceChatroom.UnjoinedDisplayMode.JOIN);
                UCChatClient.getInstance().getMainPanel().showChatroom(getRoomJID(), intent);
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

    /**
     * Holds the pending show timer, if any, so a later call can cancel it.
     */
    Timer timer = null;
    // Showing the call button is delayed by 500 ms; hiding it is immediate
    private synchronized void setCallBtnVisible(final boolean btnVisible) {
        if (timer != null) {
            timer.stop();
            timer = null;
        }

        if (btnVisible) {
            timer = new Timer(500, new ActionListener() {
                public void actionPerformed(ActionEvent event) {
                    btnCall.setVisible(btnVisible);
                }
            });
            timer.setRepeats(false);
            timer.start();
        } else {
            btnCall.setVisible(btnVisible);
        }
    }

}

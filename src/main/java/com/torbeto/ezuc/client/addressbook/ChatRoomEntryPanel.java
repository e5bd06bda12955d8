/*
 * List entry for a chat room or conference room, showing a composite icon, a title, a member
 * count, a hidden summary and a call button. setChatRoomInfo fills the display from a
 * ChatRoomInfo, either passed in or looked up by JID through ChatRoomManager. It validates the
 * type, queries the conference and participant tables, builds the title and icon through
 * ChatRoomUtil and GraphicUtil, and counts participants that resolve to contacts. initGUI must run
 * before setChatRoomInfo because the latter writes into the labels and icon it creates. Selecting
 * the entry shows the call button 500 ms later, but only if PhoneAgent reports a usable line;
 * deselecting hides it at once.
 */
package com.torbeto.ezuc.client.addressbook;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.web.LiteConferenceRoom;
import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.component.EntryPanel;
import com.torbeto.ezuc.client.component.PersonalPhoto;
import com.torbeto.ezuc.client.component.RoundedCornerLabel;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.tool.CustomBorder;
import com.torbeto.ezuc.client.util.ChatRoomUtil;
import com.torbeto.ezuc.client.util.GraphicUtil;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.mobile.ezuc.agent.PhoneAgent;
import com.torbeto.mobile.ezuc.bean.ChatRoomInfo;
import com.torbeto.mobile.ezuc.db.UCDBChatRoom;
import com.torbeto.mobile.ezuc.db.UCDBConf;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.manager.ContactManager;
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
import java.util.HashMap;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Timer;

public class ChatRoomEntryPanel extends EntryPanel {
    
    private PersonalPhoto icon;
    private JLabel title;
    private JLabel lblMemberCount;
    private JLabel lblSummary;
    private RoundedCornerLabel btnCall;
    
    /**
     * Derived from roomInfo in setChatRoomInfo. It serves as the value id, the chat id, the
     * dial-out target and the suffix of the entry id.
     */
    String roomJID;
    ChatRoomInfo roomInfo;
    VoiceChatMode mode;

    public ChatRoomEntryPanel(String roomJID) {
        super();
        initGUI();
        // The lookup can return null, which setChatRoomInfo rejects with a RuntimeException, so
        // this constructor throws for an unknown JID.
        setChatRoomInfo(ChatRoomManager.getChatRoom(UCChatClient.context, roomJID));
    }
    public ChatRoomEntryPanel(ChatRoomInfo roomInfo) {
        super();
        initGUI();
        setChatRoomInfo(roomInfo);
    }

    /**
     * Public and repeatable. Invalid input throws before any field or label changes, so a rejected
     * call leaves the previous room displayed.
     */
    public void setChatRoomInfo(ChatRoomInfo roomInfo) {
        if(roomInfo == null) {
            throw new RuntimeException("roomInfo is null!");
        }
        int type = roomInfo.getType();
        // 2: conf, 1: chatroom
        if(type!=2 && type!=1){
            throw new RuntimeException("roomInfo is not conf or chatroom type!");
        }
        this.roomInfo=roomInfo;
        roomJID = roomInfo.getChatRoomId();
        
        // Resets the icon and labels before recomputing, so nothing from a previously displayed
        // room survives a repeat call; the icon is replaced again once the composite image is
        // built.
        this.icon.setImage(UIConstants.ICON_CHATROOM_48.getImage());
        this.lblSummary.setText("");
        this.lblMemberCount.setText("");
        
        // get chatroom title
        Context ctx = UCChatClient.context;
        LiteConferenceRoom confRoom = UCDBConf.getConfRoomByChatRoomId(ctx, roomJID);
        
        List<String> participantJidList = UCDBChatRoom.findChatRoomParticipants(ctx, roomJID);
        // The same map instance is passed to both the title helper and the image helper.
        HashMap<String, LiteContact> contactsMap = new HashMap<String, LiteContact>();
        String chatRoomTitle = ChatRoomUtil.getChatRoomTitleForList(ctx, roomInfo, participantJidList, contactsMap);
        String titleStr = chatRoomTitle;
        if(confRoom != null){
            // For a conference, the meet-me prefix and room number are joined without a separator;
            // for example, title "Sales", prefix "9" and room 123 give "Sales (9123)".
            titleStr = chatRoomTitle+" ("+OutboundPrefixManager.getMeetmePrefix(ctx)+confRoom.getRoomNo()+")";
        }
        this.title.setText(titleStr);
        
        this.icon.setImage(GraphicUtil.getChatRoomImage(ctx, participantJidList, contactsMap, false, true));
    
        // Counts only participants that ContactManager resolves; for example, five JIDs with one
        // unknown contact give a count of 4. This is one lookup per participant on the calling
        // thread.
        int count = 0;
        for (int i = 0; i < participantJidList.size(); i++) {
            LiteContact contact = ContactManager.getContact(UCChatClient.context, participantJidList.get(i));
            if (contact != null) {
                count++;
            }
        }
        this.lblMemberCount.setText(String.format(I18NUtil.getString("conference_member_count"), count));
    }
    
    /**
     * Grid: icon at column 0 spanning rows 0 and 1, title at (1,0), summary at (1,1), call panel
     * at column 2 spanning two rows, and member count at column 5 spanning three rows. Columns 3
     * and 4 stay empty and take no width. Exceptions are only printed.
     */
    private void initGUI() {
        try {
            GridBagLayout thisLayout = new GridBagLayout();
            this.setLayout(thisLayout);
            this.setPreferredSize(EntryPanel.ENTRY_SIZE);
            this.setBorder(new CustomBorder());
            this.setBackground(EntryPanel.ENTRY_BACKGROUND);
            this.setOpaque(false);
            {
                icon = new PersonalPhoto();
                this.add(icon, new GridBagConstraints(0, 0, 1, 2, 0.0, 1.0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(0,0,0,0), 0, 0));
                icon.setPreferredSize(new Dimension(48, 48));
                icon.setMinimumSize(new Dimension(48, 48));
            }
            {
                title = new JLabel();
                this.add(title, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(2, 10, 0, 0), 0, 0));
                title.setFont(UIConstants.FONT_14_PLAIN);
                title.setText("");
            }
            {
                JPanel panelCall = new JPanel();
                this.add(panelCall, new GridBagConstraints(2, 0, 1, 2, 0.0, 0.0, GridBagConstraints.EAST,
                        GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));
                FlowLayout panelFunctionLayout = new FlowLayout();
                panelFunctionLayout.setHgap(4);
                panelFunctionLayout.setVgap(0);
                panelCall.setLayout(panelFunctionLayout);
                panelCall.setOpaque(false);
                {
                    btnCall = new RoundedCornerLabel(I18NUtil.getString("call_btn_callout"), UIConstants.ICON_DIAL,
                            UIConstants.BACKGROUND_CALL_NORMAL,
                            UIConstants.BACKGROUND_CALL_OVER,
                            UIConstants.BACKGROUND_CALL_PRESSED);
                    panelCall.add(btnCall);
                    btnCall.setForeground(Color.WHITE);
                    btnCall.setCursor(UIConstants.CURSOR_HAND);
                    // Starts hidden; calling the setter rather than the button directly also
                    // clears any pending show timer.
                    setCallBtnVisible(false);
                }
                {
                    btnCall.addMouseListener(new MouseAdapter() {
                        @Override
                        public void mousePressed(MouseEvent evt) {
                            // Reacts only to a left-button press on an enabled button, on press
                            // rather than release.
                            if (btnCall.isEnabled() && evt.getButton() == MouseEvent.BUTTON1) {
                                startDialOut();
                            }
                        }
                    });
                }
            }
            {
                lblMemberCount = new JLabel();
                this.add(lblMemberCount, new GridBagConstraints(5, 0, 1, 3, 0.0, 0.0, GridBagConstraints.EAST,
                        GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
                lblMemberCount.setFont(UIConstants.FONT_12_PLAIN);
                lblMemberCount.setForeground(UIConstants.COLOR_LIGHT_GRAY);
            }
            {
                lblSummary = new JLabel();
                this.add(lblSummary, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.BOTH, new Insets(0, 10, 2, 0), 0, 0));
                lblSummary.setFont(UIConstants.FONT_12_PLAIN);
                lblSummary.setForeground(UIConstants.COLOR_LIGHT_GRAY);
                lblSummary.setText("");
                lblSummary.setVisible(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Public so that callers outside the panel can trigger a call; it applies the same enabled
     * check as a click.
     */
    public void startDialOut() {
        if (btnCall.isEnabled()) {
            ChatRoomManager.startDialOut(btnCall, roomJID);
        }
    }
    
    @Override
    public Type getType() {
        return EntryPanel.Type.CHAT_ROOM;
    }
    
    @Override
    public String getEntryId() {
        // Prefixes the type name, for example "CHAT_ROOM-" followed by the JID, so entries of
        // different types sharing a raw id get distinct entry ids.
        return EntryPanel.Type.CHAT_ROOM.name() + "-" + roomJID;
    }
    
    @Override
    public String getValueId() {
        return roomJID;
    }
    
    @Override
    public String getChatId() {
        return roomJID;
    }
    
    @Override
    public String getPhoneNumber() {
        // Room entries have no phone number; dialing goes through startDialOut with the room JID
        // instead.
        return null;
    }
    
    @Override
    public String getDisplayName() {
        return title.getText();
    }
    
    @Override
    public String getSummary() {
        return lblSummary.getText();
    }
    
    public VoiceChatMode getVoiceChatMode() {
        return mode;
    }
    
    
    @Override
    public void setSelected(boolean b) {
        super.setSelected(b);
        
        // Reads the selected flag after super.setSelected has updated it.
        if (!selected) {
            setCallBtnVisible(false);
        } else {
            PhoneAgent.LineAvailableType ableToCall = PhoneAgent.getInstance().isAvailableToCall();
            // Shows the button for any line availability other than NONE.
            setCallBtnVisible(ableToCall != PhoneAgent.LineAvailableType.NONE);
        }
    }
    
    /**
     * Holds the pending delayed show, if any; at most one is pending at a time.
     */
    Timer timer1 = null;
    // showing the call button is delayed by 500 ms; hiding is immediate
    private synchronized void setCallBtnVisible(final boolean btnVisible) {
        // Shows the button after a 500 ms delay but hides it immediately. Cancelling the pending
        // show first means a quick select then deselect, for example at 0 ms and 200 ms, leaves
        // the button hidden instead of letting it appear at 500 ms.
        if (timer1 != null) {
            timer1.stop();
            timer1 = null;
        }
        if (btnVisible) {
            timer1 = new Timer(500, new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    btnCall.setVisible(btnVisible);
                }
            });
            // One-shot timer; its action runs on the Swing event thread.
            timer1.setRepeats(false);
            timer1.start();
        } else {
            btnCall.setVisible(btnVisible);
        }
    }
    public String getRoomJID() {
        return roomJID;
    }
}

package com.torbeto.ezuc.client.main;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.LiteMyContact;
import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.component.EntryPanel;
import com.torbeto.ezuc.client.component.PersonalPhoto;
import com.torbeto.ezuc.client.component.RoundedCornerLabel;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.GraphicUtil;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.mobile.ezuc.agent.CallLine;
import com.torbeto.mobile.ezuc.agent.PhoneAgent;
import com.torbeto.mobile.ezuc.bean.PhoneLineInfo;
import com.torbeto.mobile.ezuc.db.UCDBChatRoom;
import com.torbeto.mobile.ezuc.db.UCDBExternalContact;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.manager.PhotoType;
import com.torbeto.mobile.ezuc.phone.CallState;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.KeyUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class ActivePhonePanel extends JPanel {

    private PersonalPhoto lblHeadIcon;
    private JLabel callTimer;
    private JLabel lblName;
    private JLabel lblStatus;
    private JPanel panelCall;
    private RoundedCornerLabel btnAnswer;
    private RoundedCornerLabel btnHangup;
    private int mPhoneLineIndex;
    /**
     * When true the row is painted opaque; setMenuDisplayed leaves a selected row's look
     * unchanged.
     */
    private boolean selected;

    public ActivePhonePanel(int phoneLineIndex) {
        super();
        // initGUI must run first because it creates lblName and lblHeadIcon, which are used on the
        // next lines.
        this.initGUI();

        this.mPhoneLineIndex = phoneLineIndex;
        lblName.setText("");
        // A new row starts with the default person image until updateCurrentPhoneInfo finds a
        // call.
        setImageWithPhoneState(UIConstants.ICON_PERSON48.getImage(), CallState.IDLE);
    }

    /**
     * The duration is shown only when the line has info and a start time above zero. With null
     * info or a start time of zero or less, the label is cleared and hidden.
     */
    public void updateTimer() {

        CallLine callLine = PhoneAgent.getInstance().getCallLine(mPhoneLineIndex);

        PhoneLineInfo info = callLine.getLineInfo();
        if (info != null && info.getCallerStartTime() > 0) {
            String dislTime = info.getCallDuration();

            callTimer.setText(dislTime);
            callTimer.setVisible(true);
        } else {
            callTimer.setText("");
            callTimer.setVisible(false);
        }
    }

    /**
     * Hides the timer at once without consulting the call line.
     */
    public void cancelTimer() {
        callTimer.setText("");
        callTimer.setVisible(false);
    }

    /**
     * The line is fetched from PhoneAgent on each call, so it always reflects the agent's current
     * line for this index.
     */
    public CallLine getCallLine() {
        return PhoneAgent.getInstance().getCallLine(mPhoneLineIndex);
    }

    public void updateCurrentPhoneInfo() {

        Context ctx = UCChatClient.context;
        CallLine callLine = getCallLine();
        CallState lineState = callLine.getState();
        PhoneLineInfo lineInfo = callLine.getLineInfo();

        CallState otherState = CallState.IDLE;

        if (mPhoneLineIndex == 0) {
            otherState = PhoneAgent.getInstance().getCallLine(1).getState();
        } else {
            otherState = PhoneAgent.getInstance().getCallLine(0).getState();
        }

        // IDLE hides every button. A ringing call that is not a meetme shows Answer and relabels
        // Hang up as Reject. Every other state, including a ringing meetme, shows only Hang up.
        if (lineState == CallState.IDLE) {
            panelCall.setVisible(false);
            btnAnswer.setVisible(false);
            btnHangup.setVisible(false);
        } else if (lineState == CallState.INCOMING_CALL && !lineInfo.isMeetme()) {
            panelCall.setVisible(true);
            btnAnswer.setVisible(true);
            btnHangup.setVisible(true);
            btnHangup.setText(I18NUtil.getString("call_btn_reject"));

        } else {
            panelCall.setVisible(true);
            btnAnswer.setVisible(false);
            btnHangup.setVisible(true);
            btnHangup.setText(I18NUtil.getString("call_btn_hangup"));
        }

        // Without line info the name is cleared and the default photo shown; the status label
        // keeps its previous text.
        if (lineInfo == null) {
            lblName.setText("");
            setImageWithPhoneState(UIConstants.ICON_PERSON48.getImage(), lineState);
        } else {

            String name = lineInfo.getMainDispName();
            String status = "";
            Icon icon = null;
            if (lineState == CallState.INCOMING_CALL) {
                icon = UIConstants.ICON_LIGHT_RED;

                if (otherState != CallState.IDLE) {
                    if (mPhoneLineIndex == 0) {
                        status = I18NUtil.getString("phone_notification_ringing_line1");
                    } else {
                        status = I18NUtil.getString("phone_notification_ringing_line2");
                    }
                } else {
                    status = I18NUtil.getString("phone_notification_ringing");
                }
            } else if (lineState == CallState.OUTGOING_CALL) {
                icon = UIConstants.ICON_LIGHT_RED;

                if (otherState != CallState.IDLE) {
                    if (mPhoneLineIndex == 0) {
                        status = I18NUtil.getString("phone_notification_dialing_line1");
                    } else {
                        status = I18NUtil.getString("phone_notification_dialing_line2");
                    }
                } else {
                    status = I18NUtil.getString("phone_notification_dialing");
                }
            } else if (lineState == CallState.INCALL) {
                icon = UIConstants.ICON_LIGHT_RED;

                // A muted call appends the muted notice in parentheses, giving the talking text
                // followed by " (" plus that notice plus ")".
                boolean isMuted = callLine.isMute();

                if (otherState != CallState.IDLE) {
                    if (mPhoneLineIndex == 0) {
                        status = I18NUtil.getString("phone_notification_talking_line1") + (isMuted ? " (" + I18NUtil.getString("call_notice_call_muted") + ")" : "");
                    } else {
                        status = I18NUtil.getString("phone_notification_talking_line2") + (isMuted ? " (" + I18NUtil.getString("call_notice_call_muted") + ")" : "");
                    }
                } else {
                    status = I18NUtil.getString("phone_notification_talking") + (isMuted ? " (" + I18NUtil.getString("call_notice_call_muted") + ")" : "");
                }
            } else if (lineState == CallState.HOLD) {
                // Hold is the only state with the yellow light. States not matched above keep a
                // null icon and an empty status, which clears the status label.
                icon = UIConstants.ICON_LIGHT_YELLOW;

                if (otherState != CallState.IDLE) {
                    if (mPhoneLineIndex == 0) {
                        status = I18NUtil.getString("phone_notification_hold_line1");
                    } else {
                        status = I18NUtil.getString("phone_notification_hold_line2");
                    }
                } else {
                    status = I18NUtil.getString("phone_notification_hold");
                }
            }

            lblName.setText(name);

            lblStatus.setIcon(icon);
            lblStatus.setText(status);

            // The photo source depends on the line type. Type 1 looks up a contact by jid, and
            // type 6 looks up an external contact by the id trimmed from the jid. Type 4 builds a
            // chat room image from its participants. Types 2 and 5 use fixed icons, and type 8 and
            // any other type use the default person image.
            if (lineInfo.getType() == 1) {

                LiteContact contact = ContactManager.getContact(ctx, lineInfo.getJid());
                fetchPhoto(contact, lineState);
            } else if (lineInfo.getType() == 2) {
                setImageWithPhoneState(UIConstants.ICON_PHONE_PUBLIC_PHONE48.getImage(), lineState);
            } else if (lineInfo.getType() == 6) {
                LiteMyContact myContact = UCDBExternalContact.getExternalContactById(UCChatClient.context, JidUtil.trimExternalContactId(lineInfo.getJid()));
                fetchPhoto(myContact, lineState);
            } else if (lineInfo.getType() == 8) {
                setImageWithPhoneState(UIConstants.ICON_PERSON48.getImage(), lineState);
            } else if (lineInfo.getType() == 4) {
                List<String> participantJidList = UCDBChatRoom.findChatRoomParticipants(ctx, lineInfo.getJid());
                setImageWithPhoneState(GraphicUtil.getChatRoomImage(ctx, participantJidList, null, false, true), lineState);
            } else if (lineInfo.getType() == 5) {
                setImageWithPhoneState(UIConstants.ICON_PHONE_CONFERENCE.getImage(), lineState);
            } else {
                setImageWithPhoneState(UIConstants.ICON_PERSON48.getImage(), lineState);
            }
        }
    }

    /**
     * Every photo change in this class goes through here; only the image is passed on to the head
     * icon.
     */
    private void setImageWithPhoneState(Image image, CallState phoneState) {
        lblHeadIcon.setImage(image);
    }

    /**
     * A photo is used only for a non-null contact whose photo flag is set. The small photo is
     * fetched by the contact's employee key with refresh requested and redrawn at 32x32. A null
     * result, or no photo flag, falls back to the default person image.
     */
    protected void fetchPhoto(LiteContact contact, CallState lineState) {
        if (contact != null && contact.isPhotoFlag()) {
            Image img = ContactManager.getPhotoWithRefresh(UCChatClient.context, PhotoType.SMALL, KeyUtil.genEmpKey(contact), true);
            if (img != null) {

                img = GraphicUtil.getPresencedPersonalPhoto(32, 32, img, null, true);
                setImageWithPhoneState(img, lineState);
            } else {
                setImageWithPhoneState(UIConstants.ICON_PERSON48.getImage(), lineState);
            }
        } else {
            setImageWithPhoneState(UIConstants.ICON_PERSON48.getImage(), lineState);
        }
    }

    /**
     * Works like the contact version, but fetches the external photo by the external contact's id.
     */
    private void fetchPhoto(LiteMyContact contact, CallState lineState) {
        if (contact != null && contact.isPhotoFlag()) {
            Image img = ContactManager.getExternalPhotoWithRefresh(UCChatClient.context, PhotoType.SMALL, contact.getId(), true);
            if (img != null) {

                img = GraphicUtil.getPresencedPersonalPhoto(32, 32, img, null, true);
                setImageWithPhoneState(img, lineState);
            } else {
                setImageWithPhoneState(UIConstants.ICON_PERSON48.getImage(), lineState);
            }
        } else {
            setImageWithPhoneState(UIConstants.ICON_PERSON48.getImage(), lineState);
        }
    }


    private void initGUI() {
        try {
            GridBagLayout thisLayout = new GridBagLayout();
            this.setLayout(thisLayout);
            this.setBorder(EntryPanel.ENTRY_BORDER);
            this.setBackground(EntryPanel.ENTRY_BACKGROUND);
            this.setPreferredSize(new java.awt.Dimension(305, 60));
            this.setMinimumSize(new java.awt.Dimension(200, 60));
            this.setOpaque(false);

            lblHeadIcon = new PersonalPhoto();
            // The head photo spans both rows at the left edge, with 10 pixels between it and the
            // text.
            this.add(lblHeadIcon, new GridBagConstraints(0, 0, 1, 2, 0.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
            lblHeadIcon.setPreferredSize(new Dimension(48, 48));
            lblHeadIcon.setMinimumSize(new Dimension(48, 48));

            lblStatus = new JLabel();
            this.add(lblStatus, new GridBagConstraints(1, 0, 1, 1, 0.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 0, 0, 0), 0, 0));
            lblStatus.setFont(UIConstants.FONT_14_PLAIN);

            callTimer = new JLabel();
            // Only the timer has horizontal weight in the top row, so it takes the free width next
            // to the status text.
            this.add(callTimer, new GridBagConstraints(2, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 5, 0, 0), 0, 0));
            callTimer.setFont(UIConstants.FONT_12_BOLD);
            callTimer.setText("00:00");
            // Hidden until updateTimer finds a started call.
            callTimer.setVisible(false);

            lblName = new JLabel();
            this.add(lblName, new GridBagConstraints(1, 1, 2, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 0, 0, 0), 0, 0));
            lblName.setFont(UIConstants.FONT_14_PLAIN);

            panelCall = new JPanel();
            panelCall.setVisible(false);
            // The button panel shares column 2 with the timer but spans both rows, anchored to the
            // right edge.
            this.add(panelCall, new GridBagConstraints(2, 0, 1, 2, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));
            FlowLayout panelCallLayout = new FlowLayout();
            panelCallLayout.setHgap(4);
            panelCallLayout.setVgap(0);
            panelCall.setLayout(panelCallLayout);
            panelCall.setOpaque(false);

            // This button starts labeled Reject; updateCurrentPhoneInfo switches its text between
            // Reject and Hang up to match the line state.
            btnHangup = new RoundedCornerLabel(I18NUtil.getString("call_btn_reject"), UIConstants.ICON_HANGUP, UIConstants.BACKGROUND_HANGUP_NORMAL, UIConstants.BACKGROUND_HANGUP_OVER, UIConstants.BACKGROUND_HANGUP_PRESSED);
            panelCall.add(btnHangup);
            btnHangup.setForeground(Color.WHITE);
            btnHangup.setToolTipText(I18NUtil.getString("call_btn_reject"));
            btnHangup.setVisible(false);
            btnHangup.setCursor(UIConstants.CURSOR_HAND);
            btnHangup.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent evt) {
                    // Presses are ignored while the button is disabled or when they use any button
                    // other than the left one.
                    if (!btnHangup.isEnabled() || evt.getButton() != MouseEvent.BUTTON1) {
                        return;
                    }

                    CallLine callLine = PhoneAgent.getInstance().getCallLine(mPhoneLineIndex);
                    PhoneLineInfo lineInfo = callLine.getLineInfo();

                    // Hanging up a meetme conference call needs confirmation
                    if (lineInfo != null && JidUtil.isChatConfJid(lineInfo.getJid())) {
                        int result = JOptionPane.showConfirmDialog(ActivePhonePanel.this, I18NUtil.getString("call_title_meetme_hangup_confirm"), I18NUtil.getString("common_title_warning"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
                        // Only OK hangs up; Cancel or closing the dialog leaves the call
                        // connected.
                        if (result == JOptionPane.OK_OPTION) {

                            PhoneAgent.getInstance().hangupLine(mPhoneLineIndex);
                        }
                    } else {
                        PhoneAgent.getInstance().hangupLine(mPhoneLineIndex);
                    }
                }
            });

            btnAnswer = new RoundedCornerLabel(I18NUtil.getString("call_btn_answer"), UIConstants.ICON_DIAL, UIConstants.BACKGROUND_CALL_NORMAL, UIConstants.BACKGROUND_CALL_OVER, UIConstants.BACKGROUND_CALL_PRESSED);
            panelCall.add(btnAnswer);
            btnAnswer.setForeground(Color.WHITE);
            btnAnswer.setToolTipText(I18NUtil.getString("call_btn_answer"));
            btnAnswer.setVisible(false);
            btnAnswer.setCursor(UIConstants.CURSOR_HAND);
            btnAnswer.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent evt) {
                    if (!btnAnswer.isEnabled() || evt.getButton() != MouseEvent.BUTTON1) {
                        return;
                    }

                    CallLine callLine = PhoneAgent.getInstance().getCallLine(mPhoneLineIndex);
                    // The state is checked again at the time of the press, so a press after the
                    // line stopped ringing does nothing.
                    if (callLine.getState() == CallState.INCOMING_CALL) {
                        PhoneAgent.getInstance().answerLine(mPhoneLineIndex);

                        // After answering, the main view switches to this line's phone panel.
                        UCChatClient.getInstance().getMainPanel().getViewContainer().showPhonePanel(mPhoneLineIndex);
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * The background is reset to the normal entry color; a selected row is painted opaque and an
     * unselected one stays transparent so its parent shows through.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;

        this.setBackground(EntryPanel.ENTRY_BACKGROUND);
        this.setOpaque(this.selected);
        this.revalidate();
        this.repaint();
    }

    /**
     * For an unselected row, shows the menu background while a menu is displayed and turns
     * transparent when it closes; in both cases the row is revalidated and repainted.
     */
    public void setMenuDisplayed(boolean displayed) {
        if (!selected) {
            this.setBackground(EntryPanel.ENTRY_MENU_DISPLAYED_BACKGROUND);
            this.setOpaque(displayed);
        }
        this.revalidate();
        this.repaint();
    }
}

/*
 * Renders one phone line of the PhoneAgent as a compact row: a photo, a status label with a
 * colored light, a call timer, a selectable read-only name field, and a strip of mute, recording,
 * hold, hang-up, transfer and conference controls. The panel keeps no call state of its own beyond
 * a line index; updateCurrentPhoneInfo and updateTimer pull the line's state and info from
 * PhoneAgent and push them into the widgets, so the owner must call them whenever the line
 * changes. Clicks and Alt shortcuts go back through PhoneAgent or WebAgent, and the panel re-syncs
 * a control when a toggle reports false. Transfer and conference either act directly when exactly
 * one candidate line exists or open a centered dialog that dispose() can close.
 */
package com.torbeto.ezuc.client.main;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.LiteMyContact;
import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.component.EntryPanel;
import com.torbeto.ezuc.client.component.HighlightToggleButton;
import com.torbeto.ezuc.client.component.PersonalPhoto;
import com.torbeto.ezuc.client.phone.ConferenceDialog;
import com.torbeto.ezuc.client.phone.TransferDialog;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.GraphicUtil;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.agent.CallLine;
import com.torbeto.mobile.ezuc.agent.PhoneAgent;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.PhoneLineInfo;
import com.torbeto.mobile.ezuc.db.UCDBChatRoom;
import com.torbeto.mobile.ezuc.db.UCDBExternalContact;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.manager.PhotoType;
import com.torbeto.mobile.ezuc.phone.CallState;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.KeyUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.HashSet;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.StringUtils;

	public class ActivePhoneWithControlPanel extends javax.swing.JPanel
	{
	    /**
	     * Fixed serialization id for this Swing panel.
	     */
	    private static final long serialVersionUID = 1174848037430478462L;

	   /**
	    * Holds the call control buttons; hidden until a line leaves IDLE, see
	    * updateCurrentPhoneInfo.
	    */
	   private javax.swing.JPanel panelCall;
	    private PersonalPhoto lblHeadIcon;
	    private JLabel callTimer;
	    /**
	     * A read-only text field rather than a label, so the user can select the caller name and
	     * copy it through the popup menu.
	     */
	    private javax.swing.JTextField lblName;
	    private javax.swing.JLabel lblStatus;

	    private HighlightToggleButton phoneMute;
	    private HighlightToggleButton phoneHold;
	    private HighlightToggleButton phoneRecording;
	    private JLabel phoneTransfer;
	    private JLabel phoneMeeting;
	    private javax.swing.JLabel phoneHangup;
	    
	    /**
	     * Index of the PhoneAgent call line this panel shows; every lookup goes through
	     * PhoneAgent.getInstance().getCallLine with this value.
	     */
	    private int mPhoneLineIndex;
	    /**
	     * Selection flag set by setSelected; it decides whether setMenuDisplayed may change the
	     * background.
	     */
	    private boolean selected;

	    /**
	     * Used to show short messages, such as a missing recording license, next to this panel.
	     */
	    private ToastInterface mToastUtil;
	    
	    private JPopupMenu popupMenu;
	    
	    /**
	     * Dialogs are kept in fields only while being built and shown, so dispose() or a repeated
	     * click can close one still held here.
	     */
	    private TransferDialog transferDialog;
	    private ConferenceDialog conferenceDialog;
	    
	    /**
	     * initGUI must run first because the rest of the constructor writes to lblName and
	     * lblHeadIcon, which it creates; the popup menu listener reads lblName only when the item
	     * is chosen. The panel starts blank with the default person image, as for an IDLE line.
	     */
	    public ActivePhoneWithControlPanel(int phoneLineIndex, ToastInterface toastUtil)
	    {
	        initGUI();
	        initPopupMenu();
	        mPhoneLineIndex = phoneLineIndex;
	        mToastUtil = toastUtil;
	        lblName.setText("");
	        setImageWithPhoneState(UIConstants.ICON_PERSON48.getImage(), CallState.IDLE);
	    }

	    /**
	     * Builds the right-click menu for the name field with a single Copy item that places the
	     * field's current selection on the system clipboard. The menu is shown only by the mouse
	     * listener in initGUI, and only when some non-blank text is selected.
	     */
	    private void initPopupMenu()
	    {
	        JMenuItem miCopy = new JMenuItem();
	        miCopy.setText(I18NUtil.getString("common_btn_copy"));
	        miCopy.addActionListener(new java.awt.event.ActionListener() {
	            public void actionPerformed(java.awt.event.ActionEvent evt)
	            {
	                if (lblName != null) {
	                    String selection = lblName.getSelectedText();
	                    StringSelection stringSelection = new StringSelection(selection);
	                    Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
	                    clipboard.setContents(stringSelection, null);
	                }
	            }
	        });
	        
	        popupMenu = new JPopupMenu();
	        popupMenu.add(miCopy);
	    }
	    
	    /**
	     * Shows the elapsed call time only once the line info reports a start time above zero; a
	     * line with no info or a zero start time hides and empties the timer. Each call reads the
	     * duration string fresh from PhoneLineInfo, so the text advances only as often as the
	     * owner calls this method.
	     */
	    public void updateTimer()
	    {
	        CallLine callLine = PhoneAgent.getInstance().getCallLine(mPhoneLineIndex);
	        PhoneLineInfo info = callLine.getLineInfo();

	        // A start time of zero or less means the call has not yet been answered, so ringing
	        // and dialing lines show no timer.
	        if (info != null && info.getCallerStartTime() > 0)
	        {
	            String dislTime = info.getCallDuration();
	            callTimer.setText(dislTime);
	            callTimer.setVisible(true);
	        }
	        else
	        {
	            callTimer.setText("");
	            callTimer.setVisible(false);
	        }
	    }

	    /**
	     * Hides the timer without consulting the line, for use when the owner stops timing
	     * regardless of line state.
	     */
	    public void cancelTimer()
	    {
	        callTimer.setText("");
	        callTimer.setVisible(false);
	    }
	    
	    public CallLine getCallLine()
	    {
	        return PhoneAgent.getInstance().getCallLine(mPhoneLineIndex);
	    }
	    
	    /**
	     * Refreshes every widget from the current PhoneAgent state of this line. It sets the
	     * enabled and selected state of the three toggles per call state, shows transfer and
	     * conference only when the agent allows them, shows or hides the control strip, and then
	     * fills the name, status text, status light and photo from the line info. For example, a
	     * HOLD line gets hold enabled and selected, recording enabled with the line's recording
	     * flag, and a yellow light with the hold text.
	     */
	    public void updateCurrentPhoneInfo()
	    {
	        Context ctx = UCChatClient.context;
	        CallLine callLine = getCallLine();
	        CallState lineState = callLine.getState();
	        PhoneLineInfo lineInfo = callLine.getLineInfo();

	        CallState otherState = CallState.IDLE;
	        if (mPhoneLineIndex == 0)
	        {
	            otherState = PhoneAgent.getInstance().getCallLine(1).getState();
	        }
	        else
	        {
	            otherState = PhoneAgent.getInstance().getCallLine(0).getState();
	        }
	        
	        // Button table by state: IDLE enables only mute and clears it; ringing and dialing
	        // enable mute with the line's mute flag but disable hold and recording; INCALL and
	        // HOLD enable all three, with hold selected only in HOLD. A state outside these five
	        // leaves the toggles as they were.
	        if(lineState == CallState.IDLE)
	        {
	            setHold(false, false);
	            setRecording(false, false);
	            setMute(true, false);
	        }
	        else if(lineState == CallState.INCOMING_CALL)
	        {
	            setHold(false, false);
	            setRecording(false, false);
	            setMute(true, callLine.isMute());
	        }
	        else if(lineState == CallState.OUTGOING_CALL)
	        {
	            setHold(false, false);
	            setRecording(false, false);
	            setMute(true, callLine.isMute());
	        }
	        else if(lineState == CallState.INCALL)
	        {
	            setHold(true, false);
	            setRecording(true, callLine.isRecordingFlag());
	            setMute(true, callLine.isMute());
	        }
	        else if(lineState == CallState.HOLD)
	        {
	            setHold(true, true);
	            setRecording(true, callLine.isRecordingFlag());
	            setMute(true, callLine.isMute());
	        }
	    
	        // Transfer and conference are both enabled and made visible from the same flag, so an
	        // unavailable action disappears from the strip rather than showing greyed out.
	        boolean transferAvailable = PhoneAgent.getInstance().checkTransferFuncAvailable(mPhoneLineIndex);
	        boolean conferenceAvailable = PhoneAgent.getInstance().checkConferenceferFuncAvailable(mPhoneLineIndex);

	        phoneTransfer.setEnabled(transferAvailable);
	        phoneTransfer.setVisible(transferAvailable);

	        phoneMeeting.setEnabled(conferenceAvailable);
	        phoneMeeting.setVisible(conferenceAvailable);
	        
	        // Only IDLE hides the control strip and the hang-up label; every other state,
	        // including an incoming call that is a meetme, shows them.
	        if(lineState == CallState.IDLE)
	        {
	            panelCall.setVisible(false);
	            phoneHangup.setVisible(false);
	        }
	        else if(lineState == CallState.INCOMING_CALL && lineInfo != null && !lineInfo.isMeetme())
	        {
	            panelCall.setVisible(true);
	            phoneHangup.setVisible(true);
	        }
	        else 
	        {
	            panelCall.setVisible(true);
	            phoneHangup.setVisible(true);
	        }

	        // Without line info there is no name or photo to show, so the name is cleared and the
	        // default person image is used.
	        if (lineInfo == null)
	        {
	            lblName.setText("");
	            setImageWithPhoneState(UIConstants.ICON_PERSON48.getImage(), lineState);
	        }
	        else
	        {
	            String name = lineInfo.getMainDispName();
	            String status = "";
	            Icon icon = null;

	            // Ringing, dialing and talking all use the red light; only HOLD uses yellow. For
	            // any other state the icon stays null and the status stays empty, which clears
	            // both on the label.
	            if(lineState == CallState.INCOMING_CALL)
	            {
	                icon = UIConstants.ICON_LIGHT_RED;
	                // When the other line is busy, the ringing text names this line (line1 text
	                // for index 0, line2 otherwise) so the user can tell which of the two lines is
	                // ringing; with the other line idle the plain ringing text is used.
	                if (otherState != CallState.IDLE)
	                {
	                    if (mPhoneLineIndex == 0)
	                    {
	                        status = I18NUtil.getString("phone_notification_ringing_line1");
	                    }
	                    else
	                    {
	                        status = I18NUtil.getString("phone_notification_ringing_line2");
	                    }
	                }
	                else
	                {
	                    status = I18NUtil.getString("phone_notification_ringing");
	                }
	            }
	            else if(lineState == CallState.OUTGOING_CALL)
	            {
	                icon = UIConstants.ICON_LIGHT_RED;
	                // Same rule as for ringing: a busy other line makes the dialing text name this
	                // line.
	                if (otherState != CallState.IDLE)
	                {
	                    if (mPhoneLineIndex == 0)
	                    {
	                        status = I18NUtil.getString("phone_notification_dialing_line1");
	                    }
	                    else
	                    {
	                        status = I18NUtil.getString("phone_notification_dialing_line2");
	                    }
	                }
	                else
	                {
	                    status = I18NUtil.getString("phone_notification_dialing");
	                }
	            }
	            else if(lineState == CallState.INCALL)
	            {
	                icon = UIConstants.ICON_LIGHT_RED;
	                status = I18NUtil.getString("phone_notification_talking");
	            }
	            else if(lineState == CallState.HOLD)
	            {
	                icon = UIConstants.ICON_LIGHT_YELLOW;
	                status = I18NUtil.getString("phone_notification_hold");
	            }

	            lblName.setText(name);
	            lblStatus.setIcon(icon);
	            lblStatus.setText(status);
	            // The photo source depends on the numeric type of the line info. Type 1 looks up a
	            // contact by jid and type 6 an external contact by the trimmed jid, both through
	            // fetchPhoto; type 4 builds a composite chat room image from the room's
	            // participant jids; types 2 and 5 use fixed phone and conference icons; type 8 and
	            // any other value use the default person image.
	            if (lineInfo.getType() == 1)
	            {
	                LiteContact contact = ContactManager.getContact(ctx, lineInfo.getJid());
	                fetchPhoto(contact, lineState);
	            }
	            else if (lineInfo.getType() == 2)
	            {
	                setImageWithPhoneState(UIConstants.ICON_PHONE_PUBLIC_PHONE48.getImage(), lineState);
	            }
	            else if (lineInfo.getType() == 6)
	            {
	                LiteMyContact myContact = UCDBExternalContact.getExternalContactById(UCChatClient.context, JidUtil.trimExternalContactId(lineInfo.getJid()));
	                fetchPhoto(myContact, lineState);
	            }
	            else if (lineInfo.getType() == 8)
	            {
	                setImageWithPhoneState(UIConstants.ICON_PERSON48.getImage(), lineState);
	            }
	            else if (lineInfo.getType() == 4)
	            {
	                List<String> participantJidList = UCDBChatRoom.findChatRoomParticipants(ctx, lineInfo.getJid());
	                setImageWithPhoneState(GraphicUtil.getChatRoomImage(ctx, participantJidList, null, false, true), lineState);
	            }
	            else if (lineInfo.getType() == 5)
	            {
	                setImageWithPhoneState(UIConstants.ICON_PHONE_CONFERENCE.getImage(), lineState);
	            }
	            else
	            {
	                setImageWithPhoneState(UIConstants.ICON_PERSON48.getImage(), lineState);
	            }
	        }
	    }

	    /**
	     * Sets the photo component's image; the call state argument has no effect on the result.
	     */
	    private void setImageWithPhoneState(Image image, CallState phoneState)
	    {
	        lblHeadIcon.setImage(image);
	    }

	    /**
	     * Uses the contact's small photo, decorated by GraphicUtil at 32 by 32, when the contact
	     * exists and has its photo flag set. A missing contact, a cleared flag or a null image
	     * from ContactManager all fall back to the default person image, so the photo is always
	     * replaced on each refresh.
	     */
	    protected void fetchPhoto(LiteContact contact, CallState lineState)
	    {
	        if (contact == null || !contact.isPhotoFlag())
	        {
	            setImageWithPhoneState(UIConstants.ICON_PERSON48.getImage(), lineState);
	        }
	        else
	        {
	            // The photo is looked up by the employee key KeyUtil builds from the contact, with
	            // the refresh argument set to true.
	            Image img = ContactManager.getPhotoWithRefresh(UCChatClient.context, PhotoType.SMALL, KeyUtil.genEmpKey(contact), true);
	            if (img != null)
	            {
	                img = GraphicUtil.getPresencedPersonalPhoto(32, 32, img, null, true);
	                setImageWithPhoneState(img, lineState);
	            }
	            else
	            {
	                setImageWithPhoneState(UIConstants.ICON_PERSON48.getImage(), lineState);
	            }
	        }
	    }
	    
	    /**
	     * Same fallback rules as the LiteContact overload, but the image comes from the external
	     * contact photo store keyed by the contact's id.
	     */
	    private void fetchPhoto(LiteMyContact contact, CallState lineState)
	    {
	        if (contact == null || !contact.isPhotoFlag())
	        {
	            setImageWithPhoneState(UIConstants.ICON_PERSON48.getImage(), lineState);
	        }
	        else
	        {
	            Image img = ContactManager.getExternalPhotoWithRefresh(UCChatClient.context, PhotoType.SMALL, contact.getId(), true);
	            if (img != null)
	            {
	                img = GraphicUtil.getPresencedPersonalPhoto(32, 32, img, null, true);
	                setImageWithPhoneState(img, lineState);
	            }
	            else
	            {
	                setImageWithPhoneState(UIConstants.ICON_PERSON48.getImage(), lineState);
	            }
	        }
	        
	    }

	    /**
	     * Lays out the row on a GridBagLayout: the photo in column 0 spans both rows, the status
	     * label and timer share row 0, the name field spans columns 1 and 2 of row 1, and the
	     * control strip sits in column 2 across both rows anchored east. Each control gets its
	     * look, a hand cursor and a click handler; any exception during construction is printed
	     * and the remaining widgets are left uncreated.
	     */
	    private void initGUI()
	    {
	        try {
	            GridBagLayout thisLayout = new GridBagLayout();
	            setLayout(thisLayout);
	            setBorder(EntryPanel.ENTRY_BORDER);
	            // Preferred size 305 by 60 with a minimum width of 200 keeps the row at a fixed 60
	            // pixel height while letting it narrow.
	            setPreferredSize(new Dimension(305, 60));
	            setMinimumSize(new Dimension(200, 60));
	            setOpaque(false);

	            lblHeadIcon = new PersonalPhoto();
	            add(lblHeadIcon, new GridBagConstraints(0, 0, 1, 2, 0.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
	            lblHeadIcon.setPreferredSize(new Dimension(48, 48));
	            lblHeadIcon.setMinimumSize(new Dimension(48, 48));

	            lblStatus = new javax.swing.JLabel();
	            add(lblStatus, new GridBagConstraints(1, 0, 1, 1, 0.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 0, 0, 0), 0, 0));
	            lblStatus.setForeground(Color.WHITE);
	            lblStatus.setFont(UIConstants.FONT_14_PLAIN);

	            callTimer = new JLabel();
	            add(callTimer, new GridBagConstraints(2, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 5, 0, 0), 0, 0));
	            callTimer.setFont(UIConstants.FONT_12_BOLD);
	            callTimer.setForeground(Color.WHITE);
	            // The placeholder text is set but the timer starts hidden; updateTimer replaces
	            // and shows it once the call has a start time.
	            callTimer.setText("00:00");
	            callTimer.setVisible(false);

	            lblName = new javax.swing.JTextField();
	            add(lblName, new GridBagConstraints(1, 1, 2, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 0, 0, 0), 0, 0));
	            lblName.setFont(UIConstants.FONT_14_PLAIN);
	            lblName.setForeground(Color.WHITE);
	            lblName.setBorder(null);
	            lblName.setOpaque(false);
	            // Not editable and with no border or background, so the field reads like a label
	            // while still allowing selection.
	            lblName.setEditable(false);
	            lblName.addMouseListener(new java.awt.event.MouseAdapter() {
	                public void mouseClicked(java.awt.event.MouseEvent evt)
	                {
	                    // A right click opens the Copy menu only when the selection is not blank,
	                    // so the menu never offers to copy nothing; a double click selects the
	                    // whole name first.
	                    if(SwingUtilities.isRightMouseButton(evt)) {
	                        String selection = lblName.getSelectedText();
	                        if (StringUtils.isNotBlank(selection)) {
	                            popupMenu.show(lblName, evt.getX(), evt.getY());
	                        }
	                    }
	                    
	                    if(evt.getClickCount() == 2) {
	                        lblName.selectAll();
	                    }
	                }
	            });

	            panelCall = new javax.swing.JPanel();
	            panelCall.setVisible(false);
	            add(panelCall, new GridBagConstraints(2, 0, 1, 2, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));
	            FlowLayout panelCallLayout = new FlowLayout();
	            panelCallLayout.setHgap(1);
	            panelCallLayout.setVgap(0);
	            panelCall.setLayout(panelCallLayout);
	            panelCall.setOpaque(false);

	            // Each toggle uses the same on icon for normal and selected states and an off icon
	            // when disabled, so the enabled flag set by updateCurrentPhoneInfo, not the
	            // selection, decides which icon shows.
	            phoneMute = new HighlightToggleButton(UIConstants.COLOR_ENTERED_ITEM_FROM, UIConstants.COLOR_ENTERED_ITEM_TO,
	                    UIConstants.COLOR_SELECTED_ITEM_FROM, UIConstants.COLOR_SELECTED_ITEM_TO);
	            panelCall.add(phoneMute);
	            phoneMute.setIcon(UIConstants.ICON_MUTE_ON_SMALL);
	            phoneMute.setSelectedIcon(UIConstants.ICON_MUTE_ON_SMALL);
	            phoneMute.setDisabledIcon(UIConstants.ICON_MUTE_OFF_SMALL);
	            phoneMute.setForeground(UIConstants.COLOR_ITEM_FOREGROUND);
	            phoneMute.setHorizontalAlignment(SwingConstants.CENTER);
	            phoneMute.setHorizontalTextPosition(SwingConstants.CENTER);
	            phoneMute.setVerticalTextPosition(SwingConstants.BOTTOM);
	            phoneMute.setPreferredSize(new Dimension(30, 30));
	            phoneMute.setCursor(new Cursor(Cursor.HAND_CURSOR));
	            phoneMute.addActionListener(new java.awt.event.ActionListener() {
	                public void actionPerformed(java.awt.event.ActionEvent evt)
	                {
	                    onClickMuteButton();
	                }
	            });
	            // WHEN_IN_FOCUSED_WINDOW makes Alt+M fire while any component in the window has
	            // focus. The shortcut calls the handler directly without first flipping the
	            // button, so the button changes only if the handler or a later refresh sets it.
	            phoneMute.getInputMap(javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_M, InputEvent.ALT_DOWN_MASK), "Alt+M");
	            phoneMute.getActionMap().put("Alt+M", new AbstractAction() {
	                public void actionPerformed(ActionEvent e)
	                {
	                    onClickMuteButton();
	                }
	            });

	            phoneRecording = new HighlightToggleButton(UIConstants.COLOR_ENTERED_ITEM_FROM, UIConstants.COLOR_ENTERED_ITEM_TO, 
	                    UIConstants.COLOR_SELECTED_ITEM_FROM, UIConstants.COLOR_SELECTED_ITEM_TO);
	            panelCall.add(phoneRecording);
	            phoneRecording.setIcon(UIConstants.ICON_RECORDING_ON_SMALL);
	            phoneRecording.setSelectedIcon(UIConstants.ICON_RECORDING_ON_SMALL);
	            phoneRecording.setDisabledIcon(UIConstants.ICON_RECORDING_OFF_SMALL);
	            phoneRecording.setForeground(UIConstants.COLOR_ITEM_FOREGROUND);
	            phoneRecording.setHorizontalAlignment(SwingConstants.CENTER);
	            phoneRecording.setHorizontalTextPosition(SwingConstants.CENTER);
	            phoneRecording.setVerticalTextPosition(SwingConstants.BOTTOM);
	            phoneRecording.setPreferredSize(new Dimension(30, 30));
	            phoneRecording.setCursor(new Cursor(Cursor.HAND_CURSOR));
	            phoneRecording.addActionListener(new java.awt.event.ActionListener() {
	                public void actionPerformed(java.awt.event.ActionEvent evt)
	                {
	                    onClickRecording();
	                }
	            });
	            // Alt+R reaches the same recording handler as a click, with the license and hold
	            // checks applied.
	            phoneRecording.getInputMap(javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_R, InputEvent.ALT_DOWN_MASK), "Alt+R");
	            phoneRecording.getActionMap().put("Alt+R", new AbstractAction() {
	                public void actionPerformed(ActionEvent e)
	                {
	                    onClickRecording();
	                }
	            });

	            phoneHold = new HighlightToggleButton(UIConstants.COLOR_ENTERED_ITEM_FROM, UIConstants.COLOR_ENTERED_ITEM_TO, 
	                    UIConstants.COLOR_SELECTED_ITEM_FROM, UIConstants.COLOR_SELECTED_ITEM_TO);
	            panelCall.add(phoneHold);
	            phoneHold.setIcon(UIConstants.ICON_HOLD_ON_SMALL);
	            phoneHold.setSelectedIcon(UIConstants.ICON_HOLD_ON_SMALL);
	            phoneHold.setDisabledIcon(UIConstants.ICON_HOLD_OFF_SMALL);
	            phoneHold.setForeground(UIConstants.COLOR_ITEM_FOREGROUND);
	            phoneHold.setHorizontalAlignment(SwingConstants.CENTER);
	            phoneHold.setHorizontalTextPosition(SwingConstants.CENTER);
	            phoneHold.setVerticalTextPosition(SwingConstants.BOTTOM);
	            phoneHold.setPreferredSize(new Dimension(30, 30));
	            phoneHold.setCursor(new Cursor(Cursor.HAND_CURSOR));
	            phoneHold.addActionListener(new java.awt.event.ActionListener() {
	                public void actionPerformed(java.awt.event.ActionEvent evt)
	                {
	                    onClickHoldButton();
	                }
	            });
	            // Alt+H reaches the same hold handler as a click.
	            phoneHold.getInputMap(javax.swing.JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_H, InputEvent.ALT_DOWN_MASK), "Alt+H");
	            phoneHold.getActionMap().put("Alt+H", new AbstractAction() {
	                public void actionPerformed(ActionEvent e)
	                {
	                    onClickHoldButton();
	                }
	            });

	            // Hang-up, transfer and conference are labels driven by mouse listeners rather
	            // than buttons, so their hover and pressed looks come from swapping icons by hand.
	            phoneHangup = new javax.swing.JLabel();
	            panelCall.add(phoneHangup);
	            phoneHangup.setIcon(UIConstants.ICON_ENDCALL_NORMAL_SMALL);
	            phoneHangup.setDisabledIcon(UIConstants.ICON_ENDCALL_NORMAL_SMALL);
	            phoneHangup.setForeground(UIConstants.COLOR_ITEM_FOREGROUND);
	            phoneHangup.setHorizontalAlignment(SwingConstants.CENTER);
	            phoneHangup.setHorizontalTextPosition(SwingConstants.CENTER);
	            phoneHangup.setVerticalTextPosition(SwingConstants.BOTTOM);
	            phoneHangup.setPreferredSize(new Dimension(30, 30));
	            phoneHangup.setCursor(new Cursor(Cursor.HAND_CURSOR));
	            phoneHangup.addMouseListener(new java.awt.event.MouseAdapter() {
	                public void mouseEntered(java.awt.event.MouseEvent evt)
	                {
	                    // Icon swaps happen only while the label is enabled, so a disabled label
	                    // keeps its normal icon on hover.
	                    if (phoneHangup.isEnabled()) {
	                        phoneHangup.setIcon(UIConstants.ICON_ENDCALL_OVER_SMALL);
	                    }
	                }

	                public void mouseExited(java.awt.event.MouseEvent evt)
	                {
	                    if (phoneHangup.isEnabled()) {
	                        phoneHangup.setIcon(UIConstants.ICON_ENDCALL_NORMAL_SMALL);
	                    }
	                }

	                // The action runs on mouse press, not on release or click, and only while the
	                // label is enabled.
	                public void mousePressed(java.awt.event.MouseEvent evt)
	                {
	                    if (phoneHangup.isEnabled()) {
	                        phoneHangup.setIcon(UIConstants.ICON_ENDCALL_CLICK_SMALL);
	                        onClickHangup();
	                    }
	                }
	            });
	            
	            phoneTransfer = new JLabel();
	            panelCall.add(phoneTransfer);
	            phoneTransfer.setIcon(UIConstants.ICON_TRANSFER_NORMAL_SMALL);
	            phoneTransfer.setDisabledIcon(UIConstants.ICON_TRANSFER_NORMAL_SMALL);
	            phoneTransfer.setForeground(UIConstants.COLOR_ITEM_FOREGROUND);
	            phoneTransfer.setHorizontalAlignment(SwingConstants.CENTER);
	            phoneTransfer.setHorizontalTextPosition(SwingConstants.CENTER);
	            phoneTransfer.setVerticalTextPosition(SwingConstants.BOTTOM);
	            phoneTransfer.setPreferredSize(new Dimension(30, 30));
	            phoneTransfer.setCursor(new Cursor(Cursor.HAND_CURSOR));
	            phoneTransfer.addMouseListener(new java.awt.event.MouseAdapter() {
	                public void mouseEntered(java.awt.event.MouseEvent evt)
	                {
	                    // Hover feedback for transfer follows the same enabled rule as hang-up.
	                    if (phoneTransfer.isEnabled()) {   
	                        phoneTransfer.setIcon(UIConstants.ICON_TRANSFER_OVER_SMALL);
	                    }
	                }

	                public void mouseExited(java.awt.event.MouseEvent evt)
	                {
	                    if (phoneTransfer.isEnabled()) {
	                        phoneTransfer.setIcon(UIConstants.ICON_TRANSFER_NORMAL_SMALL);
	                    }
	                }

	                public void mousePressed(java.awt.event.MouseEvent evt)
	                {
	                    // Pressing an enabled transfer label starts the transfer flow at once.
	                    if (phoneTransfer.isEnabled()) {
	                        phoneTransfer.setIcon(UIConstants.ICON_TRANSFER_CLICK_SMALL);
	                        onClickTransfer();
	                    }
	                }
	            });
	            
	            phoneMeeting = new JLabel();
	            panelCall.add(phoneMeeting);
	            phoneMeeting.setIcon(UIConstants.ICON_MEETING_NORMAL_SMALL);
	            phoneMeeting.setDisabledIcon(UIConstants.ICON_MEETING_NORMAL_SMALL);
	            phoneMeeting.setForeground(UIConstants.COLOR_ITEM_FOREGROUND);
	            phoneMeeting.setHorizontalAlignment(SwingConstants.CENTER);
	            phoneMeeting.setHorizontalTextPosition(SwingConstants.CENTER);
	            phoneMeeting.setVerticalTextPosition(SwingConstants.BOTTOM);
	            phoneMeeting.setPreferredSize(new Dimension(30, 30));
	            phoneMeeting.setCursor(new Cursor(Cursor.HAND_CURSOR));
	            phoneMeeting.addMouseListener(new java.awt.event.MouseAdapter() {
	                public void mouseEntered(java.awt.event.MouseEvent evt)
	                {
	                    if (phoneMeeting.isEnabled()) {   
	                        phoneMeeting.setIcon(UIConstants.ICON_MEETING_OVER_SMALL);
	                    }
	                }

	                public void mouseExited(java.awt.event.MouseEvent evt)
	                {
	                    if (phoneMeeting.isEnabled()) {
	                        phoneMeeting.setIcon(UIConstants.ICON_MEETING_NORMAL_SMALL);
	                    }
	                }

	                public void mousePressed(java.awt.event.MouseEvent evt)
	                {
	                    // Pressing an enabled conference label starts the conference flow at once.
	                    if (phoneMeeting.isEnabled()) {
	                        phoneMeeting.setIcon(UIConstants.ICON_MEETING_CLICK_SMALL);
	                        onClickInvite();
	                    }
	                }
	            });
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }

	    /**
	     * Ends this panel's line. When JidUtil reports the line's jid as a chat conference, it
	     * first asks for confirmation and hangs up only on OK; Cancel or closing the dialog leaves
	     * the call up. Any other line hangs up without asking. The line info is read without a
	     * null check.
	     */
	    private void onClickHangup() 
	    {
	        if (phoneHangup.isEnabled())
	        {
	            CallLine callLine = PhoneAgent.getInstance().getCallLine(mPhoneLineIndex);
	            PhoneLineInfo lineInfo = callLine.getLineInfo();
	            if (JidUtil.isChatConfJid(lineInfo.getJid()))
	            {
	                int result = JOptionPane.showConfirmDialog(ActivePhoneWithControlPanel.this,
	                            I18NUtil.getString("call_title_meetme_hangup_confirm"),
	                            I18NUtil.getString("common_title_warning"),
	                            JOptionPane.OK_CANCEL_OPTION,
	                            JOptionPane.WARNING_MESSAGE);
	                if (result == JOptionPane.OK_OPTION)
	                {
	                    PhoneAgent.getInstance().hangupLine(mPhoneLineIndex);
	                }
	            }
	            else
	            {
	                PhoneAgent.getInstance().hangupLine(mPhoneLineIndex);
	            }
	        }
	    }
	    
	    /**
	     * When the no-popup transfer preference is on and the agent reports exactly one other line
	     * that can take the transfer, WebAgent joins this line's SIP call with that line's at once
	     * and no dialog opens. An empty list, a null list or two or more candidates fall through
	     * to the transfer dialog.
	     */
	    private void onClickTransfer()
	    {
	        if(PreferencesUtil.isNoPopupTransferEnabled())
	        {
	            List<CallLine> lineList = PhoneAgent.getInstance().getOtherLineAbleToTransfer(mPhoneLineIndex);
	            if(lineList != null && lineList.size() == 1)
	            {
	                CallLine callLine1 = PhoneAgent.getInstance().getCallLine(mPhoneLineIndex);
	                CallLine callLine2 = lineList.get(0);
	                WebAgent.getInstance().makeTwoStepTransfer(callLine1.getSipCallId(), callLine2.getSipCallId());
	                return;
	            }
	        }
	        
	        // A dialog still held from an earlier click is disposed before a new one is built, so
	        // at most one transfer dialog is referenced at a time.
	        if (transferDialog != null)
	        {
	            transferDialog.dispose();
	            transferDialog = null;
	        }
	        
	        transferDialog = new TransferDialog(UCChatClient.getInstance(), mPhoneLineIndex);
	        Dimension d = transferDialog.getSize();
	        // Centers the dialog on the main window: with the window at x 100 and 800 wide and a
	        // dialog 400 wide, x = 100 + (800 - 400) / 2 = 300; y follows the same rule with
	        // heights.
	        int x = UCChatClient.getInstance().getX() + (UCChatClient.getInstance().getWidth() - (int)d.getWidth()) / 2;
	        int y = UCChatClient.getInstance().getY() + (UCChatClient.getInstance().getHeight() - (int)d.getHeight()) / 2;
	        transferDialog.setLocation(x, y);
	        transferDialog.setVisible(true);
	        // The field is cleared once setVisible returns, so after that neither dispose() nor a
	        // later click reaches this dialog through the field.
	        transferDialog = null;
	    }

	    /**
	     * Works from the agent's current line index rather than this panel's index. With no
	     * existing conference line and exactly one other line fit for a new conference, it starts
	     * a three-way call; with exactly one conference line and no other candidate, it invites
	     * the current call into that conference; any other combination opens the conference
	     * dialog.
	     */
	    public void onClickInvite()
	    {
	        int currentLineIndex = PhoneAgent.getInstance().getCurrentLineIndex();
	        List<CallLine> lineList = PhoneAgent.getInstance().getOtherLineAbleToNewConf(currentLineIndex);
	        List<CallLine> meetmeLineList = PhoneAgent.getInstance().getOtherConferenceLine(currentLineIndex);
	        
	        if(meetmeLineList.size() == 0 && lineList.size() == 1)
	        {
	            // The participant set starts with the user's own jid and adds each line's jid only
	            // when it is not blank; being a set, duplicate jids count once.
	            HashSet<String> participantJidSet = new HashSet<String>();
	            participantJidSet.add(PreferencesUtil.getUserJid(UCChatClient.context));
	            
	            CallLine currentLine = PhoneAgent.getInstance().getCallLine(currentLineIndex);
	            String sipCallId1 = null; 
	            String sipCallId2 = null; 
	            if(currentLineIndex == 0)
	            {
	                sipCallId1 = currentLine.getSipCallId();
	            }
	            else if(currentLineIndex == 1)
	            {
	                sipCallId2 = currentLine.getSipCallId();
	            }

	            PhoneLineInfo lineInfo = currentLine.getLineInfo();
	            if (TextUtils.isNotBlank(lineInfo.getJid()))
	            {
	                participantJidSet.add(lineInfo.getJid());
	            }
	            
	            CallLine otherLine = lineList.get(0);
	            if(otherLine.getLineId() == 0)
	            {
	                sipCallId1 = otherLine.getSipCallId();
	            }
	            else if(otherLine.getLineId() == 1)
	            {
	                sipCallId2 = otherLine.getSipCallId();
	            }

	            PhoneLineInfo otherLineInfo = otherLine.getLineInfo();
	            if (TextUtils.isNotBlank(otherLineInfo.getJid()))
	            {
	                participantJidSet.add(otherLineInfo.getJid());
	            }

	            // An existing three-way chat room for the same participant set is looked up so
	            // WebAgent can reuse it.
	            String roomId = UCDBChatRoom.findThreeWayCallingChatRoom(UCChatClient.context, participantJidSet);
	            WebAgent.getInstance().makeThreeWayCalling(roomId, participantJidSet, sipCallId1, sipCallId2, null);
	            return;
	        }

	        // Only a current call and one existing conference line remain, so the current call's
	        // SIP id is invited into that conference's jid.
	        if(meetmeLineList.size() == 1 && lineList.size() == 0)
	        {
	            CallLine currentLine = PhoneAgent.getInstance().getCallLine(currentLineIndex);
	            CallLine meetmeLine = meetmeLineList.get(0);
	            WebAgent.getInstance().makeInviteConference(meetmeLine.getLineInfo().getJid(), currentLine.getSipCallId());
	            return;
	        }
	        
	        // Same dispose, center and clear steps as the transfer dialog, here for the conference
	        // dialog.
	        if (conferenceDialog != null)
	        {
	            conferenceDialog.dispose();
	            conferenceDialog = null;
	        }

        	conferenceDialog = new ConferenceDialog(UCChatClient.getInstance(), currentLineIndex);
	        Dimension d = conferenceDialog.getSize();
	        int x = UCChatClient.getInstance().getX() + (UCChatClient.getInstance().getWidth() - (int)d.getWidth()) / 2;
	        int y = UCChatClient.getInstance().getY() + (UCChatClient.getInstance().getHeight() - (int)d.getHeight()) / 2;
	        conferenceDialog.setLocation(x, y);
	        conferenceDialog.setVisible(true);
	        conferenceDialog = null;
	    }

	    /**
	     * Asks the agent to toggle mute on this line. When the toggle returns false, the mute
	     * button is set back to the line's actual mute flag so the button does not show a state
	     * the line does not have. Any throwable is logged, not rethrown, so a failure leaves the
	     * button as the click left it.
	     */
	    public void onClickMuteButton()
	    {
	        try
	        {
	            if (! PhoneAgent.getInstance().toggleMute(mPhoneLineIndex))
	            {
	                CallLine callLine = PhoneAgent.getInstance().getCallLine(mPhoneLineIndex);
	                if (callLine.isMute())
	                {
	                    phoneMute.setSelected(true);
	                }
	                else
	                {
	                    phoneMute.setSelected(false);
	                }
	            }
	        }
	        catch (Throwable t)
	        {
	            Log.e(ActivePhoneWithControlPanel.class.getSimpleName(), "ERROR:" + t.getLocalizedMessage(), t);
	        }
	    }
	    
	    /**
	     * Without a recording license the button is forced off and a toast explains why, and
	     * nothing is sent to the agent. A held line that is not already recording may not start
	     * recording, but a held line that is recording may still be stopped, because that case
	     * reaches toggleRecording. When the toggle returns false, the button is reset to the
	     * line's recording flag.
	     */
	    public void onClickRecording() 
	    {
	        if (! PreferencesUtil.hasRecordingLicense(UCChatClient.context)) 
	        {
	            phoneRecording.setSelected(false);
	            // The toast gets a duration argument of 3500, the same value used for the hold
	            // refusal below.
	            mToastUtil.showToastPanel(I18NUtil.getString("permission_no_rec_license"), 3500);
	            return;
	        }
	        
	        try
	        {
	            CallLine callLine = PhoneAgent.getInstance().getCallLine(mPhoneLineIndex);
	            if(callLine.getState() == CallState.HOLD && callLine.isRecordingFlag() == false)
	            {
	                mToastUtil.showToastPanel(I18NUtil.getString("call_record_not_allow_while_hold"), 3500);
	                phoneRecording.setSelected(false);
	                return;
	            }
	            
	            if (! PhoneAgent.getInstance().toggleRecording(mPhoneLineIndex))
	            {
	                if (callLine.isRecordingFlag())
	                {
	                    phoneRecording.setSelected(true);
	                }
	                else
	                {
	                    phoneRecording.setSelected(false);
	                }
	            }
	        }
	        catch (Throwable t)
	        {
	            Log.e(ActivePhoneWithControlPanel.class.getSimpleName(), "ERROR:" + t.getLocalizedMessage(), t);
	        }
	    }

	    /**
	     * Asks the agent to toggle hold on this line; when the toggle returns false, the hold
	     * button is set from whether the line is currently in HOLD. Throwables are logged and
	     * swallowed, as in the mute handler.
	     */
	    public void onClickHoldButton()
	    {
	        try
	        {
	            if (! PhoneAgent.getInstance().toggleHold(mPhoneLineIndex))
	            {
	                CallLine callLine = PhoneAgent.getInstance().getCallLine(mPhoneLineIndex);
	                if (callLine.getState() == CallState.HOLD)
	                {
	                    phoneHold.setSelected(true);
	                }
	                else
	                {
	                    phoneHold.setSelected(false);
	                }
	            }
	        }
	        catch (Throwable t)
	        {
	            Log.e(ActivePhoneWithControlPanel.class.getSimpleName(), "ERROR:" + t.getLocalizedMessage(), t);
	        }
	    }

	    /**
	     * These three setters apply enabled first and then selected, and they are what
	     * updateCurrentPhoneInfo uses to drive each toggle from the call state.
	     */
	    public void setMute(boolean isEnabled, boolean isSelected) 
	    {
	        phoneMute.setEnabled(isEnabled);
	        phoneMute.setSelected(isSelected);
	    }

	    public void setRecording(boolean isEnabled, boolean isSelected) 
	    {
	        phoneRecording.setEnabled(isEnabled);
	        phoneRecording.setSelected(isSelected);
	    }

	    public void setHold(boolean isEnabled, boolean isSelected) 
	    {
	        phoneHold.setEnabled(isEnabled);
	        phoneHold.setSelected(isSelected);
	    }

	    public boolean isSelected()
	    {
	        return selected;
	    }

	    /**
	     * The panel is painted with the entry background only while selected; when not selected it
	     * is transparent and shows its parent's background.
	     */
	    public void setSelected(boolean b)
	    {
	        selected = b;
	        setBackground(EntryPanel.ENTRY_BACKGROUND);
	        setOpaque(selected);
	        revalidate();
	        repaint();
	    }

	    /**
	     * Shows the menu-open background only on a panel that is not selected, so a selected panel
	     * keeps its selection look. revalidate and repaint run in both cases.
	     */
	    public void setMenuDisplayed(boolean b)
	    {
	        if (! selected)
	        {
	            setBackground(EntryPanel.ENTRY_MENU_DISPLAYED_BACKGROUND);
	            setOpaque(b);
	        }
	        revalidate();
	        repaint();
	    }

	    /**
	     * Disposes any transfer or conference dialog still held in its field and clears the
	     * fields, for the owner to call when the panel is discarded.
	     */
	    public void dispose() {
	        if (transferDialog != null)
	        {
	            transferDialog.dispose();
	            transferDialog = null;
	        }
	        if (conferenceDialog != null)
	        {
	            conferenceDialog.dispose();
	            conferenceDialog = null;
	        }
	    }

	}

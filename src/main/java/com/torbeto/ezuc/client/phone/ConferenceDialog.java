/*
 * Lets the user turn the call on line mLine into a conference in one of two ways: start a new
 * multi-party room with other lines, or invite the call into a conference already running on
 * another line. initGUI asks PhoneAgent which other lines can join a new conference and which
 * already hold conferences. It builds one row per choice in a scrolling grid, and every radio
 * button shares one group. The checkbox fields and meetmeLineRadioBtnList are filled once, during
 * construction, and btnConfirmActionPerformed reads them when OK is pressed. Either branch sends
 * its request through WebAgent and then hides the dialog.
 */
package com.torbeto.ezuc.client.phone;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.component.GenericDialog;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.mobile.ezuc.agent.CallLine;
import com.torbeto.mobile.ezuc.agent.PhoneAgent;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.PhoneLineInfo;
import com.torbeto.mobile.ezuc.db.UCDBChatRoom;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;

public class ConferenceDialog extends GenericDialog {
    private static final long serialVersionUID = 2005755156175398787L;
    private JScrollPane jScrollPane;
    private JPanel mainPanel;
    private JButton btnConfirm;
    /**
     * Holds the new-room radio and every existing-conference radio, so selecting one deselects all
     * the others.
     */
    private ButtonGroup conferenceButtonGroup = new ButtonGroup();
    private JRadioButton multiPartyNewRoomRadioBtn;
    /**
     * Checkboxes for the lines with ids 0, 1 and 2. Each stays null when that line was not
     * offered, and the confirm handler treats null as not selected.
     */
    private JCheckBox lineOneCheckBox0;
    private JCheckBox lineOneCheckBox1;
    private JCheckBox lineOneCheckBox2;
    private List<CallLine> meetmeLineList;
    /**
     * Runs parallel to meetmeLineList: the radio at index i belongs to the conference line at the
     * same index, because both lists are filled in one loop in the same order.
     */
    private List<JRadioButton> meetmeLineRadioBtnList = new ArrayList<>();
    /**
     * Index of the line the conference is built around. It serves as a PhoneAgent line index and
     * also picks which of the three SIP call id slots this call fills.
     */
    private int mLine;

    public ConferenceDialog(JFrame frame, int line) {
        super(frame);
        this.mLine = line;
        initGUI();
    }

    private void initGUI() {
        try {
            this.setTitle(I18NUtil.getString("conference_dialog_label"));
            setModal(true);
            setLocationRelativeTo(null);
            BorderLayout thisLayout = new BorderLayout();
            this.setLayout(thisLayout);
            setBackground(UIConstants.COLOR_DIALOG_BACKGROUND);
            {
                {
                    jScrollPane = new JScrollPane();
                    jScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
                    jScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
                    this.add(jScrollPane, BorderLayout.CENTER);
                    jScrollPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
                    // Scrolls 20 pixels per wheel or arrow step.
                    jScrollPane.getVerticalScrollBar().setUnitIncrement(20);
                    {
                        mainPanel = new JPanel();
                        mainPanel.setOpaque(false);
                        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
                        jScrollPane.setViewportView(mainPanel);
                        GridBagLayout mainLayout = new GridBagLayout();
                        mainPanel.setLayout(mainLayout);
                        // y is the next free grid row. Each added row takes y and then increments
                        // it, so rows appear in the order they are added.
                        int y = 0;
                        // Makes only the first radio created start selected, whichever kind it is.
                        boolean selected = false;
                        List<CallLine> lineList = PhoneAgent.getInstance().getOtherLineAbleToNewConf(mLine);
                        // The new-room radio and its checkboxes appear only when at least one
                        // other line can join. Otherwise multiPartyNewRoomRadioBtn stays null.
                        if (lineList != null && lineList.size() > 0) {
                            {
                                {
                                    JPanel radioPanel = new JPanel();
                                    radioPanel.setOpaque(false);
                                    FlowLayout layout = new FlowLayout();
                                    layout.setAlignment(FlowLayout.LEADING);
                                    radioPanel.setLayout(layout);
                                    mainPanel.add(radioPanel, new GridBagConstraints(0, y++, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 5, 10), 0, 0));
                                    multiPartyNewRoomRadioBtn = new JRadioButton();
                                    radioPanel.add(multiPartyNewRoomRadioBtn);
                                    multiPartyNewRoomRadioBtn.setText(I18NUtil.getString("conference_dialog_multi_new_room_label"));
                                    multiPartyNewRoomRadioBtn.setOpaque(false);
                                    multiPartyNewRoomRadioBtn.setFont(UIConstants.FONT_14_PLAIN);
                                    if (selected == false) {
                                        multiPartyNewRoomRadioBtn.setSelected(true);
                                        selected = true;
                                    }
                                    conferenceButtonGroup.add(multiPartyNewRoomRadioBtn);
                                    for (CallLine callLine : lineList) {
                                        JPanel radioPanel2 = new JPanel();
                                        radioPanel2.setOpaque(false);
                                        FlowLayout layout2 = new FlowLayout();
                                        layout2.setAlignment(FlowLayout.LEADING);
                                        radioPanel2.setLayout(layout2);
                                        JCheckBox box = new JCheckBox();
                                        radioPanel2.add(box);
                                        // Line checkboxes get a 30-pixel left inset, against 10
                                        // for the radios, so they read as options under the
                                        // new-room choice.
                                        mainPanel.add(radioPanel2, new GridBagConstraints(0, y++, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 30, 5, 10), 0, 0));
                                        box.setText(String.format(I18NUtil.getString("conference_dialog_line_label"), String.valueOf(callLine.getLineId() + 1), callLine.getLineInfo().getMainDispName()));
                                        box.setOpaque(false);
                                        box.setFont(UIConstants.FONT_14_PLAIN);
                                        // Every offered line starts checked, so pressing OK
                                        // straight away includes them all.
                                        box.setSelected(true);
                                        // Only ids 0 to 2 are kept in fields. A box for any other
                                        // id is shown but never read.
                                        if (callLine.getLineId() == 0) {
                                            lineOneCheckBox0 = box;
                                        } else if (callLine.getLineId() == 1) {
                                            lineOneCheckBox1 = box;
                                        } else if (callLine.getLineId() == 2) {
                                            lineOneCheckBox2 = box;
                                        }
                                    }
                                }

                            }
                        }
                        // Each line already running a conference gets its own radio, placed below
                        // the new-room block.
                        meetmeLineList = PhoneAgent.getInstance().getOtherConferenceLine(mLine);
                        if (meetmeLineList != null && meetmeLineList.size() > 0) {
                            for (CallLine callLine : meetmeLineList) {
                                JPanel radioPanel = new JPanel();
                                radioPanel.setOpaque(false);
                                FlowLayout layout = new FlowLayout();
                                layout.setAlignment(FlowLayout.LEADING);
                                radioPanel.setLayout(layout);
                                JRadioButton meetmeLineRadioBtn = new JRadioButton();
                                meetmeLineRadioBtnList.add(meetmeLineRadioBtn);
                                radioPanel.add(meetmeLineRadioBtn);
                                mainPanel.add(radioPanel, new GridBagConstraints(0, y++, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 5, 10), 0, 0));
                                String meetmeLineText = String.format(I18NUtil.getString("conference_dialog_join_exist"), String.valueOf(callLine.getLineId() + 1), callLine.getLineInfo().getMainDispName());
                                meetmeLineRadioBtn.setText(meetmeLineText);
                                meetmeLineRadioBtn.setOpaque(false);
                                meetmeLineRadioBtn.setFont(UIConstants.FONT_14_PLAIN);
                                // When the new-room block was skipped, the first conference radio
                                // becomes the default.
                                if (selected == false) {
                                    meetmeLineRadioBtn.setSelected(true);
                                    selected = true;
                                }
                                conferenceButtonGroup.add(meetmeLineRadioBtn);
                            }
                        }
                        // Filler that pushes the rows to the top
                        JPanel x = new JPanel();
                        x.setOpaque(false);
                        mainPanel.add(x, new GridBagConstraints(0, y++, 1, 1, 0.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
                    }
                }
                {
                    JPanel btnPanel = new JPanel();
                    btnPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
                    btnPanel.setOpaque(false);
                    FlowLayout btnPanelLayout = new FlowLayout();
                    btnPanelLayout.setAlignment(FlowLayout.CENTER);
                    btnPanel.setLayout(btnPanelLayout);
                    this.add(btnPanel, BorderLayout.SOUTH);
                    {
                        btnConfirm = new JButton();
                        btnPanel.add(btnConfirm);
                        btnConfirm.setText(I18NUtil.getString("common_btn_ok"));
                        btnConfirm.addActionListener(new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent evt) {
                                btnConfirmActionPerformed(evt);
                            }
                        });
                    }
                    {
                        JButton btnCancel = new JButton();
                        btnPanel.add(btnCancel);
                        btnCancel.setText(I18NUtil.getString("common_btn_cancel"));
                        btnCancel.addActionListener(new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent evt) {
                                setVisible(false);
                            }
                        });
                    }
                    this.setSize(500, 300);
                    this.setMinimumSize(new Dimension(500, 250));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void btnConfirmActionPerformed(ActionEvent evt) {
        // The null check covers the case where no line could join a new room, so the radio was
        // never created.
        if (multiPartyNewRoomRadioBtn != null && multiPartyNewRoomRadioBtn.isSelected()) {
            HashSet<String> participantJidSet = new HashSet<String>();
            // The set starts with the user's own jid. Being a HashSet, it keeps one entry when two
            // lines share a jid.
            participantJidSet.add(PreferencesUtil.getUserJid(UCChatClient.context));
            CallLine currentLine = PhoneAgent.getInstance().getCallLine(mLine);
            String sipCallId1 = null;
            String sipCallId2 = null;
            String sipCallId3 = null;
            // The current call's SIP id goes into the slot for its line: mLine 0 fills sipCallId1,
            // 1 fills sipCallId2, and 2 fills sipCallId3. Any other mLine leaves all three null at
            // this point.
            if (mLine == 0) {
                sipCallId1 = currentLine.getSipCallId();
            } else if (mLine == 1) {
                sipCallId2 = currentLine.getSipCallId();
            } else if (mLine == 2) {
                sipCallId3 = currentLine.getSipCallId();
            }
            PhoneLineInfo lineInfo = currentLine.getLineInfo();
            // A line with a blank jid adds no participant. Its SIP call id is still used.
            if (TextUtils.isNotBlank(lineInfo.getJid())) {
                participantJidSet.add(lineInfo.getJid());
            }
            if (lineOneCheckBox0 != null && lineOneCheckBox0.isSelected()) {
                CallLine line0 = PhoneAgent.getInstance().getCallLine(0);
                sipCallId1 = line0.getSipCallId();
                PhoneLineInfo line0Info = line0.getLineInfo();
                if (TextUtils.isNotBlank(line0Info.getJid())) {
                    participantJidSet.add(line0Info.getJid());
                }
            }
            if (lineOneCheckBox1 != null && lineOneCheckBox1.isSelected()) {
                CallLine line1 = PhoneAgent.getInstance().getCallLine(1);
                sipCallId2 = line1.getSipCallId();
                PhoneLineInfo line1Info = line1.getLineInfo();
                if (TextUtils.isNotBlank(line1Info.getJid())) {
                    participantJidSet.add(line1Info.getJid());
                }
            }
            if (lineOneCheckBox2 != null && lineOneCheckBox2.isSelected()) {
                CallLine line2 = PhoneAgent.getInstance().getCallLine(2);
                sipCallId3 = line2.getSipCallId();
                PhoneLineInfo line2Info = line2.getLineInfo();
                if (TextUtils.isNotBlank(line2Info.getJid())) {
                    participantJidSet.add(line2Info.getJid());
                }
            }
            // The full participant set, including the user, is used to look up the matching
            // three-way chat room id. That id is sent along with the three call ids.
            String roomId = UCDBChatRoom.findThreeWayCallingChatRoom(UCChatClient.context, participantJidSet);
            WebAgent.getInstance().makeThreeWayCalling(roomId, participantJidSet, sipCallId1, sipCallId2, sipCallId3);
            setVisible(false);
            return;
        } else {
            if (meetmeLineRadioBtnList.size() != 0) {
                // The selected radio's index picks the conference line from meetmeLineList. The
                // current line's SIP call id is then sent to that conference's jid.
                for (int i = 0; i < meetmeLineRadioBtnList.size(); i++) {
                    JRadioButton btn = meetmeLineRadioBtnList.get(i);
                    if (btn.isSelected()) {
                        CallLine thisLine = PhoneAgent.getInstance().getCallLine(mLine);
                        CallLine meetmeLine = meetmeLineList.get(i);
                        WebAgent.getInstance().makeInviteConference(meetmeLine.getLineInfo().getJid(), thisLine.getSipCallId());
                        setVisible(false);
                        return;
                    }
                }
            }
        }
        // Reached when no radio is selected, for example when the dialog offered no rows. In that
        // case it only closes.
        setVisible(false);
    }

    /**
     * Returns true when both sets are non-null and hold the same elements. Equal size plus
     * containsAll is enough because sets hold no duplicates: {a, b} against {b, a} gives true,
     * while {a} against {a, b} fails on size. A null on either side gives false, even when both
     * are null.
     */
    public static boolean checkSetEquals(Set<?> set1, Set<?> set2) {
        if (set1 == null || set2 == null) {
            return false;
        }
        if (set1.size() != set2.size()) {
            return false;
        }
        return set1.containsAll(set2);
    }
}

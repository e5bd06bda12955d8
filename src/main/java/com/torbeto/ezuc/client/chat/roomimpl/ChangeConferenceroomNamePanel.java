/*
 * Shows a rounded dialog panel for renaming a conference room, identified by its room JID. Enter
 * in the field and the OK button both check that the name is not blank. changeConferenceRoomName
 * then updates the room subject through WebAgent, looks up the matching meet-me room with
 * MeetmeManager, renames it by its room id, and finally hides the panel through
 * UCChatClient.hideGlassPanel. Cancel and Escape close the panel without sending anything. The
 * components are created in initGUI, so the constructor calls it before prefilling the field.
 */
package com.torbeto.ezuc.client.chat.roomimpl;

import com.torbeto.ezuc.bean.web.LiteConferenceRoom;
import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.component.RoundedCornerPanel;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.manager.MeetmeManager;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

public class ChangeConferenceroomNamePanel extends RoundedCornerPanel {
    private JLabel lblTitle;
    private JSeparator jSeparator1;
    private JTextField txtRoomName;
    private JLabel lblMessage;
    private JButton btnConfirm;
    private JButton btnCancel;
    
    /**
     * Key used both for the subject change and for the MeetmeManager lookup of the conference
     * room.
     */
    String roomJID;
    /**
     * Initial name, used to prefill the text field.
     */
    String roomName;
    
    /**
     * Opens the panel in a standalone frame with placeholder arguments, so the layout can be
     * checked by eye.
     */
    public static void main(String[] args) {
        JFrame frame = new JFrame();
        frame.getContentPane().add(new ChangeConferenceroomNamePanel("roomJID", "Room Name"));
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.pack();
        frame.setVisible(true);
    }
    
    
    public ChangeConferenceroomNamePanel(String roomJID, String roomName) {
        // Must come before setText below, because txtRoomName does not exist until initGUI has
        // run.
        initGUI();
        
        this.roomJID = roomJID;
        this.roomName = roomName;
        
        txtRoomName.setText(roomName);
    }
    
    /**
     * Builds five GridBagLayout rows: the title, the separator, the text field and the message
     * span both columns, and OK and Cancel share the last row. Exceptions during building are
     * printed and swallowed.
     */
    private void initGUI() {
        try {
            GridBagLayout thisLayout = new GridBagLayout();
            this.setLayout(thisLayout);
            this.setBackground(UIConstants.COLOR_DIALOG_BACKGROUND);
            
            lblTitle = new JLabel();
            this.add(lblTitle, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 20, 10, 20), 0, 0));
            lblTitle.setText(I18NUtil.getString("conference_title_name"));
            lblTitle.setFont(UIConstants.FONT_16_BOLD);
            lblTitle.setForeground(UIConstants.COLOR_DIALOG_TITLE);
            
            
            jSeparator1 = new JSeparator();
            this.add(jSeparator1, new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            
            txtRoomName = new JTextField();
            this.add(txtRoomName, new GridBagConstraints(0, 2, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 20, 0, 20), 0, 0));
            txtRoomName.setPreferredSize(new java.awt.Dimension(200, 28));
            txtRoomName.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    txtRoomNameActionPerformed(evt);
                }
            });
            // Escape is mapped in the input map the field uses when it has focus, so it only works
            // while the field owns focus; the action hides the panel just as Cancel does.
            txtRoomName.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "myEsc");
            txtRoomName.getActionMap().put("myEsc", new EscAction());
            
            
            lblMessage = new JLabel();
            this.add(lblMessage, new GridBagConstraints(0, 3, 2, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 20, 0, 20), 0, 0));
            // The placeholder space gives the message row one line of height before any validation
            // text appears.
            lblMessage.setText(" ");
            
            btnConfirm = new JButton();
            this.add(btnConfirm, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 20, 10, 10), 0, 0));
            btnConfirm.setText(I18NUtil.getString("common_btn_ok"));
            btnConfirm.setMinimumSize(new Dimension(75, 30));
            btnConfirm.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    btnConfirmActionPerformed(evt);
                }
            });
            
            btnCancel = new JButton();
            this.add(btnCancel, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 10, 10), 0, 0));
            btnCancel.setText(I18NUtil.getString("common_btn_cancel"));
            btnCancel.setMinimumSize(new Dimension(75, 30));
            btnCancel.addActionListener(new java.awt.event.ActionListener() {
                public void actionPerformed(java.awt.event.ActionEvent evt) {
                    btnCancelActionPerformed(evt);
                }
            });
            
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    
    private void txtRoomNameActionPerformed(java.awt.event.ActionEvent evt) {
        if (validateValue()) {
            changeConferenceRoomName();
        }
    }
     
    
    /**
     * The OK button follows the same path as pressing Enter in the field.
     */
    private void btnConfirmActionPerformed(java.awt.event.ActionEvent evt) {
        if (validateValue()) {
            changeConferenceRoomName();
        }
    }   
    private void btnCancelActionPerformed(java.awt.event.ActionEvent evt) {
        UCChatClient.getInstance().hideGlassPanel();
    }
    
    
     
    /**
     * Rejects a blank name with the conference-specific message and puts focus back in the field.
     * Any other text passes unchanged, including text with surrounding spaces.
     */
    private boolean validateValue() {
    	String newRoomName = txtRoomName.getText();
    	
    	if (TextUtils.isBlank(newRoomName)) {
    		lblMessage.setText(I18NUtil.getString("conference_validation_empty"));
    		txtRoomName.requestFocus();
            
            return false;
    	}
        
        return true;
    }
    
    /**
     * Makes two server calls in order. The subject is changed first, then the conference room
     * name, keyed by the room id that MeetmeManager resolves from roomJID with the client context.
     * Both calls use the same text, read from the field at this moment.
     */
    private void changeConferenceRoomName() {
        String newRoomName = txtRoomName.getText();
        
        WebAgent.getInstance().changeRoomSubject(roomJID, newRoomName);
        
		LiteConferenceRoom meetmeRoom = MeetmeManager.getMeetme(UCChatClient.context, roomJID);
		WebAgent.getInstance().changeConferenceRoomName(meetmeRoom.getRoomId(), newRoomName);
        
        UCChatClient.getInstance().hideGlassPanel();
    }
    
    
    /**
     * Lets the caller that shows the panel place keyboard focus in the name field.
     */
    public void focusTextField() {
    	txtRoomName.requestFocus();
    }
    

	/**
	 * Bound to Escape in initGUI; it only hides the glass panel, like Cancel.
	 */
	class EscAction extends AbstractAction {
		public EscAction() {
        }

        public void actionPerformed(ActionEvent e) {
        	UCChatClient.getInstance().hideGlassPanel();
        }
	}

}

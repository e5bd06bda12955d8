/*
 * Confirmation panel for a message that failed to send, offering Cancel, Resend and Delete. It
 * keeps the MessageArea, packet id and stored message id it was built with. Resend loads the
 * stored message by msgId, passes it to MessageArea.resendMsg and then deletes the failed copy,
 * while Delete only removes it. Removing a copy clears both the stored record, through
 * ChatRoomManager, and the bubble in the MessageArea keyed by packet id. Each button then hides
 * the client's glass panel.
 */
package com.torbeto.ezuc.client.chat;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.component.RoundedCornerPanel;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

public class ResendMessagePanel extends RoundedCornerPanel {
    private JLabel lblTitle;
    private JSeparator jSeparator1;
    private JSeparator jSeparator2;
    private JLabel lblMessage;
    private JButton btnCancel;
    private JButton btnResend;
    private JButton btnDelete;
    private JPanel panelToolbar;
    MessageArea messageArea;
    String packetId;
    /**
     * msgId keys the stored message in ChatRoomManager, while packetId keys the message element
     * inside MessageArea.
     */
    long msgId;

	/**
	* Shows this panel in a frame for testing
	*/
	public static void main(String[] args) {
		JFrame frame = new JFrame();
		frame.getContentPane().add(new ResendMessagePanel());
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.pack();
		frame.setVisible(true);
	}
	
	/**
	 * Builds the layout with no message bound; main uses this constructor for its test frame.
	 */
	public ResendMessagePanel() {
		super();
		initGUI();
	}

    public ResendMessagePanel(MessageArea messageArea, String packetId, long msgId) {
        super();
        // The layout is built before the fields are set; the button handlers read messageArea,
        // packetId and msgId only when a button is clicked.
        initGUI();

        this.messageArea = messageArea;
        this.packetId = packetId;
        this.msgId = msgId;
    }

	private void initGUI() {
		try {
			// Single-column grid: title in row 0, separator in row 1, message in row 2, separator
			// in row 3 and toolbar in row 4. Only the message row has vertical weight, so it takes
			// any spare height.
			GridBagLayout thisLayout = new GridBagLayout();
			this.setLayout(thisLayout);
			this.setBackground(UIConstants.COLOR_DIALOG_BACKGROUND);
			{
				lblTitle = new JLabel();
				this.add(lblTitle, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 20, 10, 20), 0, 0));
				lblTitle.setText(I18NUtil.getString("chat_notice_msg_not_sent"));
				lblTitle.setFont(UIConstants.FONT_16_BOLD);
				lblTitle.setForeground(UIConstants.COLOR_DIALOG_TITLE);
			}
			{
				jSeparator1 = new JSeparator();
				this.add(jSeparator1, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			}
			{
				lblMessage = new JLabel();
				this.add(lblMessage, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(20, 20, 20, 20), 0, 0));
				lblMessage.setText(I18NUtil.getString("chat_title_resend_confirm"));
				lblMessage.setFont(UIConstants.FONT_16_PLAIN);
			}
			{
				jSeparator2 = new JSeparator();
				this.add(jSeparator2, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			}
			{
				// The toolbar keeps JPanel's default FlowLayout, so the buttons appear centred in
				// the order they are added: Cancel, Resend, Delete.
				panelToolbar = new JPanel();
				this.add(panelToolbar, new GridBagConstraints(0, 4, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 20, 0, 20), 0, 0));
				panelToolbar.setOpaque(false);
				{
					btnCancel = new JButton();
					panelToolbar.add(btnCancel);
					btnCancel.setText(I18NUtil.getString("common_btn_cancel"));
					btnCancel.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent evt) {
							btnCancelActionPerformed(evt);
						}
					});
				}
				{
					btnResend = new JButton();
					panelToolbar.add(btnResend);
					btnResend.setText(I18NUtil.getString("chat_btn_resend"));
					btnResend.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent evt) {
							btnResendActionPerformed(evt);
						}
					});
				}
				{
					btnDelete = new JButton();
					panelToolbar.add(btnDelete);
					btnDelete.setText(I18NUtil.getString("common_btn_delete"));
					btnDelete.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent evt) {
							btnDeleteActionPerformed(evt);
						}
					});
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    private void btnCancelActionPerformed(ActionEvent evt) {
        UCChatClient.getInstance().hideGlassPanel();
    }

    private void btnResendActionPerformed(ActionEvent evt) {
        // The message must be loaded before deleteMessage clears it; reversing these steps would
        // leave nothing to resend.
        Message message = ChatRoomManager.getMsg(UCChatClient.context, msgId);
        messageArea.resendMsg(message);
        // The failed copy is removed from storage and the UI after resendMsg has been given the
        // loaded message.
        deleteMessage();

        UCChatClient.getInstance().hideGlassPanel();
    }

    private void btnDeleteActionPerformed(ActionEvent evt) {
        deleteMessage();
        UCChatClient.getInstance().hideGlassPanel();
    }
    
    /**
     * Clears the stored record first, then removes the message element keyed by packetId from the
     * MessageArea.
     */
    void deleteMessage() {
        ChatRoomManager.clearSpecificChatMsg(UCChatClient.context, Long.valueOf(msgId));
        messageArea.cleanMsgUI(packetId);
    }
}

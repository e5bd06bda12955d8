/*
 * Modal dialog that shows a phone number read-only and asks for a reason before the number is
 * added to the inbound block list. A caller builds it with the number, calls showDialog, which
 * blocks until the dialog is disposed, and, when that returns true, reads getPhoneNumber and
 * getReason. OK starts disabled and is re-evaluated by verifyReason on every insert or removal in
 * the reason text: a blank reason keeps it disabled, and more than 1024 characters disables it and
 * shows an error. OK, Cancel and Escape each set mOK and dispose the window, which ends the
 * blocking call.
 */
package com.torbeto.ezuc.client.inboundfilter;

import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.component.GenericDialog;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.TextUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.commons.lang3.StringUtils;

public class AddNumToInboundBlackListConfirmDialog extends GenericDialog {

	private static final long serialVersionUID = 8501428138740803657L;

	private JPanel panelContent;
	
	private JLabel lblNumberTitle;
	private JTextField phoneNumberField;
	private JLabel lblTitleError;
	
	private JLabel lblReasonTitle;
	private JTextArea reasonField;
	private JLabel lblReasonError;
	
	private JButton btnConfirm;
	private JButton btnCancel;

	/**
	 * Read by showDialog once the dialog closes; it is true only when OK was pressed.
	 */
	private boolean mOK = false;
	/**
	 * Used only to fill the field; getPhoneNumber reads the field, not this value.
	 */
	private String mPhoneNumber = null;

	public AddNumToInboundBlackListConfirmDialog(JFrame frame, String phoneNumber) {
		super(frame);
		initGUI();
		
		// Set after initGUI because the field exists only from then on; a blank number leaves the
		// field empty.
		mPhoneNumber = phoneNumber;
		if (StringUtils.isNotBlank(mPhoneNumber)) {
			phoneNumberField.setText(mPhoneNumber);
		}		
	}

	private void initGUI() {
		try {
			setTitle(I18NUtil.getString("phone_history_btn_add_to_inbound_black_list"));
			// Modality is what makes setVisible in showDialog block until dispose.
			setModal(true);
			setLocationRelativeTo(null);

			panelContent = new JPanel();
			GridBagLayout panelContentLayout = new GridBagLayout();
			getContentPane().add(panelContent, BorderLayout.NORTH);
			panelContent.setLayout(panelContentLayout);

			int y = 0;

			// phone input

			JPanel numberPanel = new JPanel();
			GridBagLayout numberLayout = new GridBagLayout();
			numberPanel.setLayout(numberLayout);
			numberPanel.setOpaque(false);

			lblNumberTitle = new JLabel();
			lblNumberTitle.setText(I18NUtil.getString("phone_history_add_to_inbound_black_list_phoneNum"));
			lblNumberTitle.setFont(UIConstants.FONT_14_PLAIN);
			numberPanel.add(lblNumberTitle,
					new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
							new Insets(0, 0, 0, 10), 0, 0));

			// phone NumberField
			phoneNumberField = new JTextField(20);
			// The field is read-only, so the number can only come from the constructor.
			phoneNumberField.setEditable(false);
			phoneNumberField.setPreferredSize(new Dimension(200, 20));
			phoneNumberField.setMinimumSize(new Dimension(200, 20));
			numberPanel.add(phoneNumberField,
					new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
							new Insets(0, 0, 0, 10), 0, 0));
			

			lblTitleError = new JLabel();
			lblTitleError.setFont(UIConstants.FONT_12_PLAIN);
			lblTitleError.setVisible(false);
			lblTitleError.setForeground(Color.RED);
			numberPanel.add(lblTitleError,
					new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
							new Insets(5, 0, 0, 0), 0, 0));

			// add this panel
			panelContent.add(numberPanel,
					new GridBagConstraints(0, (y++), 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
							new Insets(20, 20, 10, 30), 0, 0));

			// reason input
			JPanel reasonPanel = new JPanel();
			GridBagLayout reasonLayout = new GridBagLayout();
			reasonPanel.setLayout(reasonLayout);
			reasonPanel.setOpaque(false);

			lblReasonTitle = new JLabel();
			lblReasonTitle.setText(I18NUtil.getString("phone_history_add_to_inbound_black_list_reason"));
			lblReasonTitle.setFont(UIConstants.FONT_14_PLAIN);
			reasonPanel.add(lblReasonTitle,
					new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE,
							new Insets(0, 0, 0, 10), 0, 0));

			// reason text area
			reasonField = new JTextArea(10, 30);
			JScrollPane scrollPane = new JScrollPane(reasonField);	
			reasonField.setLineWrap(true);
			reasonField.setWrapStyleWord(true);
			// insertUpdate and removeUpdate cover typing, pasting and deleting; changedUpdate
			// reports only attribute changes, which a plain text area doesn't produce, so it is
			// left empty.
			reasonField.getDocument().addDocumentListener(new DocumentListener() {
				
				@Override
				public void removeUpdate(DocumentEvent e) {
					verifyReason();
				}
				
				@Override
				public void insertUpdate(DocumentEvent e) {
					verifyReason();
				}
				
				@Override
				public void changedUpdate(DocumentEvent e) {
				}
			});	
			
			
			reasonPanel.add(scrollPane,
					new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
							new Insets(0, 0, 0, 10), 0, 0));
			
			lblReasonError = new JLabel();
			lblReasonError.setFont(UIConstants.FONT_12_PLAIN);
			lblReasonError.setVisible(false);
			lblReasonError.setForeground(Color.RED);
			reasonPanel.add(lblReasonError,
					new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
							new Insets(5, 0, 0, 0), 0, 0));

			// add this panel
			panelContent.add(reasonPanel,
					new GridBagConstraints(0, (y++), 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
							new Insets(20, 20, 10, 30), 0, 0));

			
			// ---------------- button area ----------------
			JPanel buttonPanel = new JPanel();
			FlowLayout jPanel1Layout = new FlowLayout();
			jPanel1Layout.setAlignment(FlowLayout.CENTER);
			jPanel1Layout.setHgap(10);
			buttonPanel.setLayout(jPanel1Layout);
			buttonPanel.setBorder(BorderFactory.createEmptyBorder(8, 15, 8, 15));
			getContentPane().add(buttonPanel, BorderLayout.SOUTH);
			buttonPanel.setOpaque(false);

			btnConfirm = new JButton();
			buttonPanel.add(btnConfirm);
			btnConfirm.setText(I18NUtil.getString("common_btn_ok"));
			btnConfirm.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
					btnConfirmActionPerformed(evt);
				}
			});
			// Starts disabled because the reason starts empty; only verifyReason enables it.
			btnConfirm.setEnabled(false);
			
			btnCancel = new JButton();
			buttonPanel.add(btnCancel);
			btnCancel.setText(I18NUtil.getString("common_btn_cancel"));
			btnCancel.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent evt) {
					btnCancelActionPerformed(evt);
				}
			});


			// pack replaces the 250x250 size with the preferred size, which is kept no smaller
			// than the 350x300 minimum.
			setSize(250, 250);
			setMinimumSize(new Dimension(350, 300));
			pack();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called after each edit, e.g. 1024 characters enables OK and 1025 disables it and shows the
	 * error; a blank reason per TextUtils.isBlank disables OK with no message.
	 */
	private void verifyReason() {
		
		String reason = reasonField.getText();
		
		if (TextUtils.isBlank(reason)) {
			btnConfirm.setEnabled(false);
			lblReasonError.setVisible(false);
			lblReasonError.setText("");
		} else {
			if (reason.length() > 1024) {
				btnConfirm.setEnabled(false);
				
				lblReasonError.setVisible(true);
				lblReasonError.setText(I18NUtil.getString("phone_history_validation_reason_too_long"));			
			} else {
				btnConfirm.setEnabled(true);
				
				lblReasonError.setVisible(false);
				lblReasonError.setText("");	
			}
			
		}
		// Re-packing lets the dialog grow or shrink as the error label appears or disappears.
		pack();
	}
	
	private void btnConfirmActionPerformed(ActionEvent evt) {
		mOK = true;
		// dispose is what lets the modal setVisible call in showDialog return.
		dispose();
	}

	private void btnCancelActionPerformed(ActionEvent evt) {
		mOK = false;
		dispose();
	}
	
	@Override
	protected void onESCPressed() {
		mOK = false;
		dispose();
	}

	public boolean showDialog() {
		// Reset first so that a dialog shown a second time doesn't report an earlier OK.
		mOK = false;
		setVisible(true);
		return mOK;
	}
		
	public String getPhoneNumber() {
		// Returns the text shown in the field, which is the constructor's number or empty.
		return phoneNumberField.getText();
	}
	
	public String getReason() {
		return reasonField.getText();
	}
}

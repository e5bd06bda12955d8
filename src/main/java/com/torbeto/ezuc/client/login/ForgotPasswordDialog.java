/*
 * Collects a login account in a modal dialog and submits a forgot-password request for it.
 * Pressing Enter in the field or clicking OK calls submitForgotPasswordRequest, which cleans the
 * text, shows a processing message with the controls disabled, and creates a ForgotPasswordTask
 * with this dialog as its listener. onCheckCompleted then does one of two things: it shows the
 * rejection reason or a connection message and re-enables the controls, or it closes the dialog
 * with checkCompleted set. Because the dialog is modal, the caller reads isCheckCompleted after
 * setVisible(true) returns.
 */
package com.torbeto.ezuc.client.login;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.component.GenericDialog;
import com.torbeto.ezuc.client.component.GreenButton;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.mobile.ezuc.manager.task.ForgotPasswordTask;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

public class ForgotPasswordDialog extends GenericDialog implements ForgotPasswordTask.PasswordCompleteListener {

	private JLabel lblTitle;
	private JTextField txtAccount;
	private JLabel lblDescr;
	private JPanel panelContent;
	private JButton btnCancel;
	private JButton btnConfirm;
	private JLabel lblMessage;

	private String loginId;
	/**
	 * Most recently created request task; an earlier one is terminated before a new one replaces
	 * it.
	 */
	private ForgotPasswordTask mQueryTask;

	/**
	 * Set to true only when the task reports the request as accepted.
	 */
	private boolean checkCompleted = false;

	public ForgotPasswordDialog(JFrame frame, String loginId) {
		super(frame);
		this.loginId = loginId;
		initGUI();
	}

	private void initGUI() {
		try {
			BorderLayout thisLayout = new BorderLayout();
			this.getContentPane().setLayout(thisLayout);
			{
				panelContent = new JPanel();
				GridBagLayout panelContentLayout = new GridBagLayout();
				panelContent.setLayout(panelContentLayout);
				getContentPane().add(panelContent, BorderLayout.CENTER);
				panelContent.setBorder(BorderFactory.createEmptyBorder(35, 30, 35, 30));
				panelContent.setBackground(UIConstants.BACKGROUND_LOGIN);
				{
					lblTitle = new JLabel();
					panelContent.add(lblTitle, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0,
							GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10, 0, 0, 0), 0, 0));
					lblTitle.setText(I18NUtil.getString("login_label_fill_account"));
					lblTitle.setFont(UIConstants.FONT_14_PLAIN);
					lblTitle.setForeground(Color.DARK_GRAY);
				}
				{
					txtAccount = new JTextField();
					panelContent.add(txtAccount, new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0,
							GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 0, 0), 0, 0));
					txtAccount.setText(loginId);
					txtAccount.setFont(UIConstants.FONT_12_PLAIN);
					txtAccount.setPreferredSize(new java.awt.Dimension(200, 28));
					txtAccount.setMinimumSize(new java.awt.Dimension(200, 28));
					((AbstractDocument) txtAccount.getDocument()).setDocumentFilter(new LowercaseDocumentFilter());

					txtAccount.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent evt) {
							txtForgotPasswordActionPerformed(evt);
						}
					});
				}
				{
					lblDescr = new JLabel();
					panelContent.add(lblDescr, new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
							GridBagConstraints.NONE, new Insets(10, 0, 0, 0), 0, 0));
					// The HTML body width makes the hint wrap at about 250 pixels.
					lblDescr.setText("<html><body style='width: 250px'>"
							+ I18NUtil.getString("login_reset_pwd_hint_email"));
					lblDescr.setFont(UIConstants.FONT_12_PLAIN);
					lblDescr.setForeground(Color.DARK_GRAY);
				}
				{
					lblMessage = new JLabel();
					panelContent.add(lblMessage, new GridBagConstraints(0, 3, 2, 1, 1.0, 0.0,
							GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
					lblMessage.setFont(UIConstants.FONT_14_PLAIN);
					lblMessage.setPreferredSize(new java.awt.Dimension(200, 28));
					lblMessage.setMinimumSize(new java.awt.Dimension(200, 28));
					lblMessage.setVisible(false);
				}

				// The buttons sit in their own nested panel so they are centered as a pair under
				// the full-width rows; anchor 10 and fill 0 are GridBagConstraints.CENTER and
				// NONE.
				JPanel x = new JPanel();
				x.setLayout(new GridBagLayout());
				x.setBackground(UIConstants.BACKGROUND_LOGIN);
				panelContent
						.add(x, new GridBagConstraints(0, 4, 2, 1, 0.0, 0.0, 10, 0, new Insets(30, 10, 10, 10), 0, 0));
				{
					btnConfirm = new GreenButton();
					x.add(btnConfirm, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
					btnConfirm.setText(I18NUtil.getString("common_btn_ok"));
					btnConfirm.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent evt) {
							btnConfirmActionPerformed(evt);
						}
					});
				}
				{
					btnCancel = new GreenButton();
					x.add(btnCancel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, 10, 0, new Insets(0, 0, 0, 0), 0, 0));
					btnCancel.setText(I18NUtil.getString("common_btn_cancel"));
					btnCancel.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent evt) {
							btnCancelActionPerformed(evt);
						}
					});
				}
			}
			setDialogSize();

			setModal(true);
			setResizable(false);
			setTitle(I18NUtil.getString("login_label_forgot_password"));
			setIconImages(UIConstants.APP_ICONS);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setDialogSize() {
		// Height is 230 without the message line and 260 with it.
		if (lblMessage.isVisible()) {
			this.setSize(380, 260);
		} else if (!lblMessage.isVisible()) {
			this.setSize(380, 230);
		}
		this.invalidate();
	}

	/**
	 * Lowercases every inserted or replacing piece of text, typed or pasted, so the account is
	 * entered in lowercase; calls with null text are dropped rather than forwarded.
	 */
	class LowercaseDocumentFilter extends DocumentFilter {
		@Override
		public void insertString(DocumentFilter.FilterBypass fb, int offset, String text, AttributeSet attr)
				throws BadLocationException {
			if (fb != null && text != null) {
				fb.insertString(offset, text.toLowerCase(), attr);
			}
		}

		@Override
		public void replace(DocumentFilter.FilterBypass fb, int offset, int length, String text, AttributeSet attrs)
				throws BadLocationException {
			if (fb != null && text != null) {
				fb.replace(offset, length, text.toLowerCase(), attrs);
			}
		}
	}

	public boolean isCheckCompleted() {
		return checkCompleted;
	}

	private void txtForgotPasswordActionPerformed(ActionEvent evt) {
		submitForgotPasswordRequest();
	}

	private void btnConfirmActionPerformed(ActionEvent evt) {
		submitForgotPasswordRequest();
	}

	private void btnCancelActionPerformed(ActionEvent evt) {
		checkCancelled();
	}

	@Override
	protected void onESCPressed() {
		checkCancelled();
	}

	/**
	 * Reached through invokeLater from onCheckCompleted. Hiding the modal dialog returns control
	 * to the caller with the flag set.
	 */
	private void checkCompleted() {
		checkCompleted = true;
		setVisible(false);
	}

	/**
	 * Hides the message and shrinks the dialog back to its base size before hiding it;
	 * checkCompleted keeps whatever value it already had.
	 */
	private void checkCancelled() {
		lblMessage.setVisible(false);
		setDialogSize();
		setVisible(false);
	}

	private void submitForgotPasswordRequest() {
		String loginAccountText = txtAccount.getText();
		// Spaces are removed throughout and the cleaned text is written back to the field; for
		// example, "ab cd" becomes "abcd".
		if (loginAccountText != null) {
			loginAccountText = loginAccountText.replace(" ", "");
			loginAccountText = loginAccountText.trim();
			txtAccount.setText(loginAccountText);
		}

		// A blank account shows a red message and returns focus to the field without creating a
		// task.
		if (TextUtils.isBlank(loginAccountText)) {
			updateState(true, true, I18NUtil.getString("login_validation_enterprise_no_empty"), null);
			txtAccount.requestFocus();
			return;
		}

		// Any earlier request is terminated before a new one is started.
		if (mQueryTask != null) {
			mQueryTask.terminate();
			mQueryTask = null;
		}

		updateState(false, false, I18NUtil.getString("login_enterprise_fetch_processing"), UIConstants.ICON_LOADING24);

		// The task receives this dialog as its PasswordCompleteListener, and its result comes back
		// through onCheckCompleted.
		mQueryTask = new ForgotPasswordTask(UCChatClient.context, loginAccountText, this);
	}

	private void updateState(boolean buttonEnabled, boolean error, String text, Icon icon) {
		txtAccount.setEnabled(buttonEnabled);
		btnConfirm.setEnabled(buttonEnabled);
		btnCancel.setEnabled(buttonEnabled);

		lblMessage.setForeground((error) ? Color.RED : Color.BLACK);
		lblMessage.setText(text);
		lblMessage.setIcon(icon);
		lblMessage.setVisible(true);

		setDialogSize();
	}

	@Override
	public void onCheckCompleted(int type, final String info) {
		// Each result is applied through invokeLater so the Swing changes run on the event
		// dispatch thread; type values other than these three are ignored and leave the controls
		// disabled.
		switch (type) {
		// info is shown as-is in red, and the controls are re-enabled so the user can retry.
		case -1: // request rejected, info holds the reason
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					updateState(true, true, info, null);
				}
			});
			break;
		case 0: // request accepted
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					checkCompleted();
				}
			});
			break;
		// The message template is filled with the application name through String.format.
		case ForgotPasswordTask.RESULT_CONNECTIONERROR: // server unreachable
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					updateState(true, true,
							String.format(I18NUtil.getString("network_server_connect_fail_try_later"), I18NUtil.getAppName()),
							null);
				}
			});
			break;
		}
	}

	/**
	 * Shows the dialog on its own with a sample value prefilled in the account field.
	 */
	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JFrame frame = new JFrame();
				ForgotPasswordDialog inst = new ForgotPasswordDialog(frame, "127.0.0.1");
				inst.setVisible(true);
			}
		});
	}
}

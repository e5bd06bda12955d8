/*
 * Asks the user for an enterprise number or server IP address in a modal dialog and verifies it
 * before the caller uses it. Pressing Enter in the text field or clicking OK calls
 * checkEnterpriseNo, which cleans the text. If the text differs from the number given to the
 * constructor, it starts a verification task with this dialog as its ICheckCompleteListener.
 * onCheckCompleted then either shows an error and re-enables the controls, or runs an auth-option
 * check and an app-background check in turn before hiding the dialog with checkCompleted set.
 * Because the dialog is modal, the caller's setVisible(true) returns once the dialog hides, and
 * isCheckCompleted and getEnterpriseNo then report the outcome.
 */
package com.torbeto.ezuc.client.login;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.component.GenericDialog;
import com.torbeto.ezuc.client.component.GreenButton;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.simulate.AsyncTask;
import com.torbeto.mobile.ezuc.manager.task.CheckAppBackgroundTask;
import com.torbeto.mobile.ezuc.manager.task.CheckAuthOptionTask;
import com.torbeto.mobile.ezuc.manager.task.TaskComplete;
import com.torbeto.mobile.ezuc.manager.task.VerifyEnterpriseIpTask;
import com.torbeto.mobile.ezuc.manager.task.VerifyEnterpriseNoTask;
import com.torbeto.mobile.ezuc.util.ICheckCompleteListener;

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
import javax.swing.ImageIcon;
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

public class EnterpriseNoDialog extends GenericDialog implements ICheckCompleteListener {
	private static final long serialVersionUID = -9711597253952481L;

	private JLabel lblIcon;
	private JLabel lblTitle;
	private JLabel lbChangeWarning;
	private JPanel panelContent;
	private JButton btnCancel;
	private JButton btnConfirm;
	private JTextField txtEnterpriseNo;
	private JLabel lblMessage;

	/**
	 * Number passed in by the caller. A non-blank value shows the change warning and adds 30
	 * pixels of height, and a new entry is compared against it to decide whether verification is
	 * needed.
	 */
	private String currentEterpriseNo;
	/**
	 * Verification task in flight. Null means no check is pending, and both onCheckCompleted and
	 * checkCompleted return early while it is null, so clearing it on cancel keeps late results
	 * from closing or updating the dialog.
	 */
	private AsyncTask<Void, Void, Integer> mQueryTask;

	/**
	 * Set to true only by checkCompleted after the whole verification chain finishes; cancelling
	 * or confirming an unchanged number leaves it false.
	 */
	private boolean checkCompleted = false;

	public EnterpriseNoDialog(JFrame frame, String enterpriseNo) {
		super(frame);
		this.currentEterpriseNo = enterpriseNo;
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
					lblIcon = new JLabel();
					// The icon spans seven grid rows in column 0, so every other control sits in
					// columns 1 and 2 beside it.
					panelContent.add(lblIcon, new GridBagConstraints(0, 0, 1, 7, 0.0, 0.0, GridBagConstraints.NORTH,
							GridBagConstraints.NONE, new Insets(20, 0, 0, 20), 0, 0));
					lblIcon.setIcon(new ImageIcon(getClass().getClassLoader().getResource("images/earthicon.png")));
				}
				{
					lblTitle = new JLabel();
					panelContent.add(lblTitle, new GridBagConstraints(1, 0, 2, 1, 0.0, 0.0,
							GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10, 0, 0, 0), 0, 0));
					lblTitle.setText(I18NUtil.getString("login_label_fill_enterprise_no"));
					lblTitle.setFont(UIConstants.FONT_14_PLAIN);
					lblTitle.setForeground(Color.DARK_GRAY);
				}
				{
					lbChangeWarning = new JLabel();
					panelContent.add(lbChangeWarning, new GridBagConstraints(1, 1, 2, 1, 0.0, 0.0,
							GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10, 0, 0, 0), 0, 0));
					// The HTML body width makes the label wrap its text at about 160 pixels
					// instead of widening the dialog.
					lbChangeWarning.setText("<html><body style='width: 160px'>"
							+ I18NUtil.getString("login_confirm_update_enterprise_no"));
					lbChangeWarning.setIcon(UIConstants.ICON_WARNING);
					lbChangeWarning.setFont(UIConstants.FONT_12_PLAIN);
					lbChangeWarning.setForeground(Color.DARK_GRAY);

					// The warning only applies when an existing number would be replaced, so it is
					// hidden when none was given.
					if (TextUtils.isNotBlank(currentEterpriseNo)) {
						lbChangeWarning.setVisible(true);
					} else {
						lbChangeWarning.setVisible(false);
					}
				}
				{
					txtEnterpriseNo = new JTextField();
					// Input methods are disabled so text is typed character by character rather
					// than composed through an input method.
					txtEnterpriseNo.enableInputMethods(false);
					panelContent.add(txtEnterpriseNo, new GridBagConstraints(1, 2, 2, 1, 1.0, 0.0,
							GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 0, 0), 0, 0));
					txtEnterpriseNo.setText(currentEterpriseNo);
					txtEnterpriseNo.setFont(UIConstants.FONT_12_PLAIN);
					txtEnterpriseNo.setPreferredSize(new java.awt.Dimension(200, 28));
					txtEnterpriseNo.setMinimumSize(new java.awt.Dimension(200, 28));
					((AbstractDocument) txtEnterpriseNo.getDocument()).setDocumentFilter(new LowercaseDocumentFilter());

					txtEnterpriseNo.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent evt) {
							txtEnterpriseNoActionPerformed(evt);
						}
					});
				}
				{
					lblMessage = new JLabel();
					panelContent.add(lblMessage, new GridBagConstraints(1, 3, 2, 1, 1.0, 0.0,
							GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
					lblMessage.setFont(UIConstants.FONT_14_PLAIN);
					lblMessage.setPreferredSize(new java.awt.Dimension(200, 28));
					lblMessage.setMinimumSize(new java.awt.Dimension(200, 28));
					lblMessage.setVisible(false);
				}
				{
					btnConfirm = new GreenButton();
					panelContent.add(btnConfirm, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 0, 0, 0), 0, 0));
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
					panelContent.add(btnCancel, new GridBagConstraints(2, 4, 1, 1, 0.0, 0.0,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 15, 0, 0), 0, 0));
					btnCancel.setText(I18NUtil.getString("common_btn_cancel"));
					btnCancel.addActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent evt) {
							btnCancelActionPerformed(evt);
						}
					});
				}

			}
			// Sizing happens after all children exist, because the height depends on whether the
			// warning and lblMessage are visible.
			setDialogSize();

			setModal(true);
			setResizable(false);
			setTitle(I18NUtil.getAppName());
			setIconImages(UIConstants.APP_ICONS);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setDialogSize() {
		// Height is 200, plus 30 for the change warning and 30 for the message line; for example,
		// an existing number with a message showing gives 200 + 30 + 30 = 260.
		if (TextUtils.isNotBlank(currentEterpriseNo) && lblMessage.isVisible()) {
			this.setSize(380, 260);
		} else if (TextUtils.isNotBlank(currentEterpriseNo) && !lblMessage.isVisible()) {
			this.setSize(380, 230);
		} else if (TextUtils.isBlank(currentEterpriseNo) && lblMessage.isVisible()) {
			this.setSize(380, 230);
		} else if (TextUtils.isBlank(currentEterpriseNo) && !lblMessage.isVisible()) {
			this.setSize(380, 200);
		}
		this.invalidate();
	}

	/**
	 * Lowercases every inserted or replacing piece of text, typed or pasted, so the field holds
	 * lowercase text; calls with null text are dropped rather than forwarded.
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

	public String getEnterpriseNo() {
		return txtEnterpriseNo.getText();
	}

	private void txtEnterpriseNoActionPerformed(ActionEvent evt) {
		checkEnterpriseNo();
	}

	private void btnConfirmActionPerformed(ActionEvent evt) {
		checkEnterpriseNo();
	}

	private void btnCancelActionPerformed(ActionEvent evt) {
		checkCancelled();
	}

	@Override
	protected void onESCPressed() {
		checkCancelled();
	}

	private void checkCompleted() {
		// A null task means the check was cancelled while the chain was running, so the dialog is
		// not closed as a success.
		if (mQueryTask == null) {
			return;
		}
		checkCompleted = true;
		setVisible(false);
	}

	/**
	 * Shared by Cancel, Escape and the unchanged-number path: stops any running check, restores
	 * the controls, hides the message, resizes, and hides the dialog with checkCompleted false.
	 */
	private void checkCancelled() {
		if (mQueryTask != null) {
			mQueryTask.cancel(true);
			mQueryTask = null;
		}
		checkCompleted = false;
		txtEnterpriseNo.setEnabled(true);
		btnConfirm.setEnabled(true);
		btnCancel.setEnabled(true);
		lblMessage.setVisible(false);
		setDialogSize();
		setVisible(false);
	}

	private void checkEnterpriseNo() {
		String newEnterprise = txtEnterpriseNo.getText();
		// Spaces anywhere are removed, not only at the ends, and the cleaned text is written back
		// so the user sees what will be checked; for example, " ab c " becomes "abc".
		if (newEnterprise != null) {
			newEnterprise = newEnterprise.replace(" ", "");
			newEnterprise = newEnterprise.trim();
			txtEnterpriseNo.setText(newEnterprise);
		}

		if (TextUtils.isBlank(newEnterprise)) {
			updateState(true, true, I18NUtil.getString("login_validation_enterprise_no_empty"), null);
			txtEnterpriseNo.requestFocus();
		} else if (!newEnterprise.equalsIgnoreCase(currentEterpriseNo)) {
			checkEnterpriseInfo(newEnterprise);
		} else {
			checkCancelled();
		}
	}

	/**
	 * buttonEnabled also controls the text field, error picks red or black text, and the message
	 * is always made visible, so the dialog is resized to fit it.
	 */
	private void updateState(boolean buttonEnabled, boolean error, String text, Icon icon) {
		txtEnterpriseNo.setEnabled(buttonEnabled);
		btnConfirm.setEnabled(buttonEnabled);
		btnCancel.setEnabled(buttonEnabled);

		lblMessage.setForeground((error) ? Color.RED : Color.BLACK);
		lblMessage.setText(text);
		lblMessage.setIcon(icon);
		lblMessage.setVisible(true);

		setDialogSize();
	}

	private void checkEnterpriseInfo(String tenantNo) {
		// An earlier check is cancelled and cleared before a new one starts.
		if (mQueryTask != null) {
			mQueryTask.cancel(true);
			mQueryTask = null;
		}

		// Controls stay disabled while the task runs, so the number cannot be edited or
		// resubmitted during a check.
		updateState(false, false, I18NUtil.getString("login_enterprise_fetch_processing"), UIConstants.ICON_LOADING24);

		// Text recognized as an IP address is verified as a server address; anything else goes to
		// enterprise-number verification.
		if (IPValidator.isIpAddress(tenantNo)) {
			mQueryTask = new VerifyEnterpriseIpTask(UCChatClient.context, tenantNo, this);
			mQueryTask.execute();
		} else {
			mQueryTask = new VerifyEnterpriseNoTask(UCChatClient.context, tenantNo, this);
			mQueryTask.execute();
		}
	}

	@Override
	public void onCheckCompleted(Object data, int type) {
		// Results are ignored once a cancel has cleared the task.
		if (mQueryTask == null) {
			return;
		}
		switch (type) {
		case 0: // enterprise verified
			// UI updates are posted with invokeLater so Swing components are changed on the event
			// dispatch thread, whichever thread reports the result.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					updateState(false, false, I18NUtil.getString("login_enterprise_fetch_success"),
							UIConstants.ICON_LOADING24);
				}
			});

			// On success the auth-option check runs first, and the app-background check starts
			// only from its completion callback. The dialog closes only after both finish, keeping
			// the success message and disabled controls in the meantime.
			CheckAuthOptionTask task2 = new CheckAuthOptionTask(UCChatClient.context, new TaskComplete<Void>() {
				@Override
				public void onLoadFinished(Void data) {
					CheckAppBackgroundTask task1 = new CheckAppBackgroundTask(UCChatClient.context, new TaskComplete<Void>() {
						@Override
						public void onLoadFinished(Void data) {
							checkCompleted();
						}
					});
					task1.execute(new String[] {});
				}
			});
			task2.execute(new String[] {});
			break;
		// Types 1 and 2 re-enable the controls with a red message so the user can correct the
		// entry and retry; any other type value is ignored.
		case 1: // connection failed
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					updateState(true, true, I18NUtil.getString("login_notice_ucds_conn_failed"), null);
				}
			});
			break;
		case 2: // enterprise number rejected
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					updateState(true, true, I18NUtil.getString("login_enterprise_no_failed"), null);
				}
			});
			break;
		}
	}

	/**
	 * Opens the dialog on its own with a non-blank sample value, so the change warning is shown.
	 */
	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JFrame frame = new JFrame();
				EnterpriseNoDialog inst = new EnterpriseNoDialog(frame, "127.0.0.1");
				inst.setVisible(true);
			}
		});
	}
}

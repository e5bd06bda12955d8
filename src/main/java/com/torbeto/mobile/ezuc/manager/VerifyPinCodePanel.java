/*
 * Swing panel that asks for a conference room PIN and sends it with WebAgent for the stored room
 * id. Sending disables Join and shows a verifying message. The outcome arrives later through the
 * public verifyPinCodeSucceed or verifyPinCodeFailed methods, which update the message and hide
 * the glass panel on success. The close button and Escape abandon entry by hiding the glass panel.
 */
package com.torbeto.mobile.ezuc.manager;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.component.RoundedCornerLabel;
import com.torbeto.ezuc.client.component.RoundedCornerPanel;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.mobile.ezuc.agent.WebAgent;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

public class VerifyPinCodePanel extends RoundedCornerPanel
{
	private JLabel				lblTitle;
	private JSeparator			jSeparator1;
	private JTextField			txtPinCode;
	private JLabel				lblMessage;
	private JLabel				lblKey;
	private JPanel				panelInput;
	private JButton				btnClose;
	private JLabel				btnJoin;
	/**
	 * Assigned after initGUI. That order works because the id is first read in verifyPinCode, on a
	 * user action.
	 */
	private long				roomId;

	public VerifyPinCodePanel(long roomId){
		super(20);
		initGUI();
		this.roomId = roomId;
	}

	private void initGUI()
	{
		try
		{
			// A single-column GridBag layout with rows 0 to 5: close, title, input, message,
			// separator, Join.
			GridBagLayout thisLayout = new GridBagLayout();
			this.setLayout(thisLayout);
			this.setBackground(UIConstants.COLOR_DIALOG_BACKGROUND);

			btnClose = new JButton();
			// The NORTHEAST anchor pushes the close button to the top-right corner of the one
			// column.
			this.add(btnClose, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(8, 0, 0, 8), 0, 0));
			btnClose.setIcon(UIConstants.ICON_CLOSE);
			btnClose.setCursor(UIConstants.CURSOR_HAND);
			btnClose.setPreferredSize(new Dimension(22, 22));
			btnClose.setToolTipText(I18NUtil.getString("common_btn_close"));
			btnClose.setBorderPainted(false);
			btnClose.setFocusPainted(false);
			btnClose.setContentAreaFilled(false);
			btnClose.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent evt)
				{
					btnCloseActionPerformed(evt);
				}
			});

			{
				lblTitle = new JLabel();
				this.add(lblTitle, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 0, 0, 0), 0, 0));
				lblTitle.setText(I18NUtil.getString("conference_title_pin_code"));
				lblTitle.setFont(UIConstants.FONT_14_BOLD);
				lblTitle.setForeground(UIConstants.COLOR_DIALOG_TITLE);
			}

			panelInput = new RoundedCornerPanel();
			BorderLayout panelInputLayout = new BorderLayout();
			panelInputLayout.setHgap(5);
			panelInput.setLayout(panelInputLayout);
			// Weight 1.0 with horizontal fill makes the input row stretch with the panel, kept 50
			// pixels in from each side.
			this.add(panelInput, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(20, 50, 0, 50), 0, 0));
			panelInput.setPreferredSize(new Dimension(200, 26));
			panelInput.setBackground(Color.WHITE);
			panelInput.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
			panelInput.setOpaque(false);

			lblKey = new JLabel();
			panelInput.add(lblKey, BorderLayout.WEST);
			lblKey.setIcon(UIConstants.ICON_KEY);

			txtPinCode = new JTextField();
			panelInput.add(txtPinCode, BorderLayout.CENTER);
			txtPinCode.setFont(UIConstants.FONT_14_PLAIN);
			txtPinCode.setForeground(Color.DARK_GRAY);
			txtPinCode.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
			txtPinCode.setOpaque(false);
			txtPinCode.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent evt)
				{
					txtPinCodeActionPerformed(evt);
				}
			});
			// Bound in the field's default focused input map, so Escape works only while the field
			// has focus. Unlike the close button, it doesn't reset the message or the Join button.
			txtPinCode.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "myEsc");
			txtPinCode.getActionMap().put("myEsc", new EscAction());

			lblMessage = new JLabel();
			this.add(lblMessage, new GridBagConstraints(0, 3, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(15, 0, 0, 0), 0, 0));
			// A single space keeps the label's text height, so the layout doesn't shift when a
			// message appears.
			lblMessage.setText(" ");
			lblMessage.setFont(UIConstants.FONT_12_PLAIN);

			jSeparator1 = new JSeparator();
			this.add(jSeparator1, new GridBagConstraints(0, 4, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(15, 0, 0, 0), 0, 0));

			{
				// Join is a label, not a button, so clicks come through mousePressed and its
				// enabled state has to be checked by hand.
				btnJoin = new RoundedCornerLabel(I18NUtil.getString("conference_btn_join"), null,
						UIConstants.BACKGROUND_UNJOINED_NORMAL, 
						UIConstants.BACKGROUND_UNJOINED_OVER, 
						UIConstants.BACKGROUND_UNJOINED_PRESSED);
				this.add(btnJoin, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(15, 0, 15, 0), 0, 0));
				btnJoin.setForeground(Color.WHITE);
				btnJoin.setCursor(UIConstants.CURSOR_HAND);
				btnJoin.addMouseListener(new MouseAdapter()
				{
					public void mousePressed(MouseEvent evt)
					{
						btnJoinMousePressed(evt);
					}
				});
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Enter calls verifyPinCode directly, without the enabled check the Join click makes.
	 */
	private void txtPinCodeActionPerformed(ActionEvent evt)
	{
		verifyPinCode();
	}

	private void btnJoinMousePressed(MouseEvent evt)
	{
		// The enabled check ignores presses while a verification is pending, and BUTTON1 restricts
		// it to the primary mouse button.
		if (btnJoin.isEnabled() && evt.getButton() == MouseEvent.BUTTON1)
		{
			verifyPinCode();
		}
	}

	private void btnCloseActionPerformed(ActionEvent evt)
	{
		verifyPinCodeCancelled();
	}

	private void verifyPinCode()
	{
		btnJoin.setEnabled(false);

		lblMessage.setIcon(UIConstants.ICON_LOADING16);
		lblMessage.setForeground(Color.BLACK);
		lblMessage.setText(I18NUtil.getString("conference_notice_pin_code_verifying"));
		
		// The field text is sent unchanged, so it may be empty or contain spaces. Nothing is
		// returned here; the result comes through the callbacks below.
		WebAgent.getInstance().verifyConferenceRoomPinCode(roomId, txtPinCode.getText());
	}

	public void focusTextField()
	{
		txtPinCode.requestFocus();
	}

	/**
	 * Resets the panel to its idle state and hides the glass panel. The close button also calls
	 * this.
	 */
	public void verifyPinCodeCancelled()
	{
		btnJoin.setEnabled(true);
		
		lblMessage.setIcon(null);
		lblMessage.setForeground(Color.BLACK);
		lblMessage.setText(" ");

		UCChatClient.getInstance().hideGlassPanel();
	}
	
	/**
	 * called when verify succeed
	 */
	public void verifyPinCodeSucceed(String msg)
	{
		btnJoin.setEnabled(false);
		btnClose.setEnabled(false);
		
		lblMessage.setIcon(null);
		lblMessage.setForeground(Color.BLACK);
		lblMessage.setText(msg);
		
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run()
			{
				try
				{
					Thread.currentThread().sleep(700);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}

				UCChatClient.getInstance().hideGlassPanel();
			}
		});
	}
	
	/**
	 * Re-enables Join and shows the message in red. The typed PIN is kept, so the user can correct
	 * it and try again.
	 */
	public void verifyPinCodeFailed(String msg)
	{
		btnJoin.setEnabled(true);
		
		lblMessage.setIcon(null);
		lblMessage.setForeground(Color.RED);
		lblMessage.setText(msg);
	}
	
	/**
	 * Only hides the glass panel; the message and button states are left as they are.
	 */
	class EscAction extends AbstractAction
	{
		public EscAction()
		{
		}

		public void actionPerformed(ActionEvent e)
		{
			UCChatClient.getInstance().hideGlassPanel();
		}
	}
	
	/**
	 * Standalone preview with room id 1. Pressing Join still goes through the WebAgent singleton.
	 */
	public static void main(String[] args)
	{
		JFrame frame = new JFrame();
		frame.getContentPane().add(new VerifyPinCodePanel(1));
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.pack();
		frame.setVisible(true);
	}
}

/*
 * Swing settings panel that edits the port of the client's local HTTP API server and shows
 * localized example strings for dial-out, hang-up, hard dial-out, hard hang-up and room pop-up
 * requests. The constructor builds everything at once: a scroll pane holding a white rounded card,
 * a stretching padding label under it, and a centered button row. Apply validates the port text,
 * stores the port in preferences, then stops and synchronously restarts the server, showing a
 * toast only when the restart reports success. Apply-and-close closes through the callback only
 * when Apply returns true, and Cancel closes without saving anything.
 */
package com.torbeto.ezuc.client.setting;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.component.RoundedCornerPanel;
import com.torbeto.ezuc.client.component.UCScrollPane;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.ToastUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.apache.commons.lang3.StringUtils;

public class ClientApiControlPanel extends JPanel {

	private JScrollPane scrollPanel;
	private JPanel insidePanel;
	private RoundedCornerPanel topPanel;
	private JLabel bottomPadding;
	/**
	 * The only editable control; it is filled from preferences in the constructor and read back
	 * only by btnSaveActionPerformed.
	 */
	private JTextField portField;

	/**
	 * Owner of this panel; it is used only for onClose, from Cancel and from a successful
	 * apply-and-close.
	 */
	private AdvancedSettingCallback mCallback;

	public ClientApiControlPanel(AdvancedSettingCallback callback) {

		this.mCallback = callback;

		BorderLayout autoReplyControlLayout = new BorderLayout();
		// A 10 px vertical gap separates the scrolling card area from the button row in the SOUTH
		// slot.
		autoReplyControlLayout.setVgap(10);
		setLayout(autoReplyControlLayout);
		setBorder(BorderFactory.createEmptyBorder(15, 10, 15, 10));

		this.scrollPanel = new UCScrollPane(10);
		this.add(scrollPanel, BorderLayout.CENTER);

		this.insidePanel = new JPanel();
		this.scrollPanel.setViewportView(insidePanel);

		insidePanel.setLayout(new GridBagLayout());
		// Row counter for insidePanel: the card takes row 0 and the padding label row 1.
		int insidePanelY = 0;
		{
			this.topPanel = new RoundedCornerPanel();
			// A weightx of 1.0 with HORIZONTAL fill stretches the card to the full width, while a
			// weighty of 0 keeps it at its natural height.
			insidePanel.add(topPanel, new GridBagConstraints(0, insidePanelY++, 1, 1, 1.0, 0.0,
					GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
					0));
			topPanel.setLayout(new GridBagLayout());
			topPanel.setBackground(Color.WHITE);

			// Inside the card, column 0 holds bold captions anchored EAST, and columns 1 and 2
			// hold the values, anchored WEST.
			JLabel portLabel = new JLabel();
			topPanel.add(portLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
					GridBagConstraints.NONE, new Insets(6, 8, 6, 8), 0, 0));
			portLabel.setText(I18NUtil.getString("setting_label_api_port"));
			portLabel.setFont(UIConstants.FONT_12_BOLD);

			JLabel portPrefix = new JLabel();
			topPanel.add(portPrefix, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(6, 8, 6, 0), 0, 0));
			portPrefix.setText(I18NUtil.getString("setting_label_api_port_prefix"));

			// Five columns is room for the widest valid port, 65535.
			portField = new JTextField(5);
			// Weightx 1.0 gives this cell the spare width, but fill NONE keeps the field at its
			// preferred size, pinned left next to the prefix label.
			topPanel.add(portField, new GridBagConstraints(2, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(6, 0, 6, 1), 0, 0));
			// Shows the stored port; edits stay only in the field until Apply succeeds.
			portField.setText(String.valueOf(PreferencesUtil.getApiHttpServerPort()));

			JLabel dialoutLabel = new JLabel();
			topPanel.add(dialoutLabel, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
					GridBagConstraints.NONE, new Insets(6, 8, 6, 8), 0, 0));
			dialoutLabel.setText(I18NUtil.getString("setting_label_api_dialout"));
			dialoutLabel.setFont(UIConstants.FONT_12_BOLD);

			JLabel dialoutSample = new JLabel();
			// Each example string spans columns 1 and 2 (gridwidth 2), so long text is not
			// squeezed into the narrow prefix column used by the port row.
			topPanel.add(dialoutSample, new GridBagConstraints(1, 1, 2, 1, 1.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(6, 8, 6, 0), 0, 0));
			dialoutSample.setText(I18NUtil.getString("setting_label_api_dialout_url"));

			JLabel hangupLabel = new JLabel();
			topPanel.add(hangupLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
					GridBagConstraints.NONE, new Insets(6, 8, 6, 8), 0, 0));
			hangupLabel.setText(I18NUtil.getString("setting_label_api_hangup"));
			hangupLabel.setFont(UIConstants.FONT_12_BOLD);

			JLabel hangupSample = new JLabel();
			topPanel.add(hangupSample, new GridBagConstraints(1, 2, 2, 1, 1.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(6, 8, 6, 0), 0, 0));
			hangupSample.setText(I18NUtil.getString("setting_label_api_hangup_url"));

			JLabel dialoutHardLabel = new JLabel();
			topPanel.add(dialoutHardLabel, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
					GridBagConstraints.NONE, new Insets(6, 8, 6, 8), 0, 0));
			dialoutHardLabel.setText(I18NUtil.getString("setting_label_api_dialout_hard"));
			dialoutHardLabel.setFont(UIConstants.FONT_12_BOLD);

			JLabel dialoutHardSample = new JLabel();
			topPanel.add(dialoutHardSample, new GridBagConstraints(1, 3, 2, 1, 1.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(6, 8, 6, 0), 0, 0));
			dialoutHardSample.setText(I18NUtil.getString("setting_label_api_dialout_hard_url"));

			JLabel hangupHardLabel = new JLabel();
			topPanel.add(hangupHardLabel, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
					GridBagConstraints.NONE, new Insets(6, 8, 6, 8), 0, 0));
			hangupHardLabel.setText(I18NUtil.getString("setting_label_api_hangup_hard"));
			hangupHardLabel.setFont(UIConstants.FONT_12_BOLD);

			JLabel hangupHardSample = new JLabel();
			topPanel.add(hangupHardSample, new GridBagConstraints(1, 4, 2, 1, 1.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(6, 8, 6, 0), 0, 0));
			hangupHardSample.setText(I18NUtil.getString("setting_label_api_hangup_hard_url"));

			JLabel popupRoomLabel = new JLabel();
			topPanel.add(popupRoomLabel, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.EAST,
					GridBagConstraints.NONE, new Insets(6, 8, 6, 8), 0, 0));
			popupRoomLabel.setText(I18NUtil.getString("setting_label_api_popup_room"));
			popupRoomLabel.setFont(UIConstants.FONT_12_BOLD);

			JLabel popupRoomSample = new JLabel();
			topPanel.add(popupRoomSample, new GridBagConstraints(1, 5, 2, 1, 1.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(6, 8, 6, 0), 0, 0));
			popupRoomSample.setText(I18NUtil.getString("setting_label_api_popup_room_url"));
		}

		// With weighty 1.0 and BOTH fill, this empty label takes all extra vertical space, keeping
		// the card pinned to the top instead of centered.
		bottomPadding = new JLabel();
		insidePanel.add(bottomPadding, new GridBagConstraints(0, insidePanelY++, 1, 1, 1.0, 1.0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		JPanel actionPanel = new JPanel();
		this.add(actionPanel, BorderLayout.SOUTH);

		FlowLayout actionPanelLayout = new FlowLayout();
		actionPanelLayout.setAlignment(FlowLayout.CENTER);
		actionPanel.setLayout(actionPanelLayout);
		actionPanel.setOpaque(false);

		JButton btnSave = new JButton();
		actionPanel.add(btnSave);
		btnSave.setText(I18NUtil.getString("common_btn_apply"));
		// The boolean result is ignored here: on bad input a dialog has already been shown and the
		// panel simply stays open.
		btnSave.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				btnSaveActionPerformed(evt);
			}
		});

		JButton btnSaveClose = new JButton();
		actionPanel.add(btnSaveClose);
		btnSaveClose.setText(I18NUtil.getString("common_btn_apply_close"));
		btnSaveClose.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				btnSaveCloseActionPerformed(evt);
			}
		});

		JButton btnCancel = new JButton();
		actionPanel.add(btnCancel);
		btnCancel.setText(I18NUtil.getString("common_btn_cancel"));
		btnCancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				// Closes without reading the field, so preferences and the running server are left
				// as they were.
				mCallback.onClose();
			}
		});
	}

	/**
	 * Closes only after a successful save; a false result (rejected input or a caught exception)
	 * leaves the panel open for correction.
	 */
	protected void btnSaveCloseActionPerformed(ActionEvent evt) {

		boolean result = btnSaveActionPerformed(evt);
		if (result) {
			mCallback.onClose();
		}
	}

	/**
	 * Returns false for rejected input or any thrown error, and true once the port is stored,
	 * whether or not the restart succeeded. Steps run in the order validate, persist, stop, start.
	 */
	protected boolean btnSaveActionPerformed(ActionEvent evt) {

		try {

			String portStr = portField.getText();
			// Blank or non-digit text is rejected before parsing; for example "80a" or "-1" shows
			// the number-only error and refocuses the field.
			if (StringUtils.isBlank(portStr) || !TextUtils.isDigitsOnly(portStr)) {
				JOptionPane.showMessageDialog(this,
						I18NUtil.getString("setting_label_api_client_port_only_number"),
						I18NUtil.getString("common_title_error"), JOptionPane.ERROR_MESSAGE);
				portField.requestFocus();
				return false;
			}

			// A digits-only string too large for an int, such as "99999999999", throws here and
			// ends in the catch below with false and no dialog.
			int port = Integer.parseInt(portStr);
			// The valid range is 1024 to 65535 inclusive: 8080 passes, while 80 and 70000 get the
			// range error.
			if (port < 1024 || port > 65535) {
				JOptionPane.showMessageDialog(this, I18NUtil.getString("setting_label_api_client_port_range"),
						I18NUtil.getString("common_title_error"), JOptionPane.ERROR_MESSAGE);
				portField.requestFocus();
				return false;
			}
			// The port is stored before the restart, so the preference holds the new value even if
			// the server then fails to start.
			PreferencesUtil.setApiHttpServerPort(port);
			UCChatClient.getInstance().stopHttpServer();
			// When startHttpServerSync returns false, no message is shown, but the method still
			// returns true.
			if (UCChatClient.getInstance().startHttpServerSync()) {
				// The message template receives the port, for example 8080, and is passed to
				// ToastUtil with the value 10.
				String msg = String.format(I18NUtil.getString("setting_message_client_api_restart"),
						port);
				ToastUtil.show(UCChatClient.context, msg, 10);
			}
		} catch (Throwable t) {
			return false;
		}
		return true;
	}
}

/*
 * Modal dialog that lets the user either leave free seating off or bind one of the devices listed
 * in a JSON payload. The constructor fills the combo box, marks the device the current user
 * already owns, and preselects the matching radio button. Confirm registers a broadcast receiver
 * for the cancel and request result actions before it calls WebAgent. The receiver shows a toast
 * and, on success, closes the dialog 500 ms later on a timer thread. Every exit path goes through
 * closeCleanup, which unregisters the receiver and disposes the dialog.
 */
package com.torbeto.ezuc.client.freeseating;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.component.GenericDialog;
import com.torbeto.ezuc.client.main.MainPanel;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.ToastUtil;
import com.torbeto.ezuc.client.util.simulate.BroadcastReceiver;
import com.torbeto.ezuc.client.util.simulate.Bundle;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Intent;
import com.torbeto.ezuc.client.util.simulate.IntentFilter;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.util.UCTimerTask;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Timer;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FreeSeatingSelectionDialog extends GenericDialog {

	private javax.swing.JComboBox<FreeSeating> freeSeatingBox;
	/**
	 * The same model backs the combo box and the confirm handler, which reads the chosen device
	 * from it.
	 */
	private DefaultComboBoxModel<FreeSeating> freeSeatingBoxModel = new DefaultComboBoxModel<>();
	private JRadioButton optionLaterRadioBtn;
	private JRadioButton optionFreeSeatingRadioBtn;
	ButtonGroup optionBtnGroup = new ButtonGroup();

	private javax.swing.JScrollPane jScrollPane;

	/**
	 * Set only when a listed device's ownerId equals the current user id. hasFreeSeating decides
	 * whether "later" must send a cancel request. mPreDeviceId lets confirm skip re-binding the
	 * same device.
	 */
	private boolean hasFreeSeating = false;
	private String mPreDeviceId = null;

	public FreeSeatingSelectionDialog(JFrame frame, JSONObject dataObj) {
		super(frame);
		initGUI();

		// "Later" is the default and switches to the free-seating option only when the user
		// already owns a listed device.
		optionLaterRadioBtn.setSelected(true);

		// Clearing the listeners and the model before filling keeps the selection steps below from
		// firing the radio-switch listener, which is attached only afterwards.
		for (ActionListener l : freeSeatingBox.getActionListeners()) {
			freeSeatingBox.removeActionListener(l);
		}
		freeSeatingBoxModel.removeAllElements();

		try {
			// A missing key throws JSONException, which is caught below. The rest is then skipped,
			// including the listener attachment, leaving "later" selected.
			int size = dataObj.getInt("freeSeatingSize");

			FreeSeating selectedItem = null;
			if (size > 0) {
				JSONArray array = dataObj.getJSONArray("freeSeatingList");
				for (int i = 0; i < array.length(); i++) {
					JSONObject item = array.getJSONObject(i);
					FreeSeating seating = new FreeSeating();
					// deviceId is mandatory because getString throws when it is absent, while
					// label, owner id and owner name are read only if present.
					seating.setDeviceId(item.getString("deviceId"));
					if (item.has("label"))
						seating.setLabel(item.getString("label"));
					if (item.has("ownerId"))
						seating.setOwnerId(item.getLong("ownerId"));
					if (item.has("ownerDispName"))
						seating.setOwnerName(item.getString("ownerDispName"));

					freeSeatingBoxModel.addElement(seating);

					Long myid = PreferencesUtil.getUserId(UCChatClient.context);
					// When several entries belong to the user, each match overwrites the previous
					// one, so the last owned device ends up selected.
					if (seating.getOwnerId() != null && seating.getOwnerId().longValue() == myid.longValue()) {
						hasFreeSeating = true;
						mPreDeviceId = seating.getDeviceId();
						selectedItem = seating;
						optionFreeSeatingRadioBtn.setSelected(true);
					}
				}
			}

			if (selectedItem != null) {
				freeSeatingBox.setSelectedItem(selectedItem);
			} else if (freeSeatingBoxModel.getSize() > 0) {
				// With no owned device, the first entry is shown. The radio stays on "later"
				// because the listener is not attached yet.
				freeSeatingBox.setSelectedIndex(0); // no one default
			}

			// From now on, picking any entry in the box also switches the choice to the
			// free-seating option.
			freeSeatingBox.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if (FreeSeatingSelectionDialog.this.freeSeatingBoxModel.getSelectedItem() != null) {
						FreeSeatingSelectionDialog.this.optionFreeSeatingRadioBtn.setSelected(true);
					}
				}
			});

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Layout: OK and Cancel buttons on the south side, and a scrollable grid in the center. Row 0
	 * holds the "later" radio across both columns, row 1 the free-seating radio beside the combo
	 * box, and row 2 a weighted filler.
	 */
	private void initGUI() {
		try {
			this.setTitle(I18NUtil.getString("freeSeating_dialog_title"));
			// Being modal, showDialog blocks its caller until dispose is called.
			this.setModal(true);
			this.setLocationRelativeTo(null);

			BorderLayout thisLayout = new BorderLayout();
			this.setLayout(thisLayout);

			JPanel sPanel = new JPanel();
			sPanel.setLayout(new GridBagLayout());
			sPanel.setBackground(UIConstants.COLOR_DIALOG_BACKGROUND);

			{
				JButton btnConfirm = new JButton();
				btnConfirm.setText(I18NUtil.getString("common_btn_ok"));
				btnConfirm.setMinimumSize(new Dimension(75, 30));
				btnConfirm.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent evt) {
						btnConfirmActionPerformed(evt);
					}
				});
				sPanel.add(btnConfirm, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
						GridBagConstraints.NONE, new Insets(10, 5, 10, 5), 0, 0));

				JButton btnCancel = new JButton();
				btnCancel.setText(I18NUtil.getString("common_btn_cancel"));
				btnCancel.setMinimumSize(new Dimension(75, 30));
				btnCancel.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent evt) {
						btnCancelActionPerformed(evt);
					}
				});
				sPanel.add(btnCancel, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
						GridBagConstraints.NONE, new Insets(10, 5, 10, 5), 0, 0));
			}
			this.add(sPanel, BorderLayout.SOUTH);

			{
				jScrollPane = new JScrollPane();
				jScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
				jScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
				this.add(jScrollPane, BorderLayout.CENTER);
				jScrollPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
				jScrollPane.getVerticalScrollBar().setUnitIncrement(20);

				JPanel mainPanel = new javax.swing.JPanel();
				mainPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
				GridBagLayout mainLayout = new GridBagLayout();
				mainPanel.setLayout(mainLayout);
				mainPanel.setBackground(UIConstants.COLOR_DIALOG_BACKGROUND);
				jScrollPane.setViewportView(mainPanel);

				{
					optionLaterRadioBtn = new JRadioButton();
					mainPanel.add(optionLaterRadioBtn, new GridBagConstraints(0, 0, 2, 1, 0, 0, GridBagConstraints.WEST,
							GridBagConstraints.NONE, new Insets(5, 0, 5, 0), 0, 0));
					optionLaterRadioBtn.setText(I18NUtil.getString("freeSeating_dialog_selection_disabled"));
					optionLaterRadioBtn.setOpaque(false);
					optionLaterRadioBtn.setFont(UIConstants.FONT_12_PLAIN);
					optionBtnGroup.add(optionLaterRadioBtn);
				}

				{
					optionFreeSeatingRadioBtn = new JRadioButton();
					optionFreeSeatingRadioBtn.setText(I18NUtil.getString("freeSeating_dialog_selection_enabled"));
					optionFreeSeatingRadioBtn.setOpaque(false);
					optionFreeSeatingRadioBtn.setFont(UIConstants.FONT_12_PLAIN);
					optionBtnGroup.add(optionFreeSeatingRadioBtn);
					mainPanel.add(optionFreeSeatingRadioBtn, new GridBagConstraints(0, 1, 1, 1, 0, 0,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 5, 0), 0, 0));

					{
						freeSeatingBox = new JComboBox<FreeSeating>();
						freeSeatingBox.setFont(UIConstants.FONT_12_PLAIN);

						freeSeatingBox.setModel(freeSeatingBoxModel);
						freeSeatingBox.setRenderer(new FreeSeatingSelectionRenderer());
						mainPanel.add(freeSeatingBox, new GridBagConstraints(1, 1, 1, 1, 0, 0, GridBagConstraints.WEST,
								GridBagConstraints.NONE, new Insets(5, 5, 5, 0), 0, 0));
					}
				}

				{
					// The filler takes all extra weight in both directions, keeping the option
					// rows packed at the top left.
					JPanel x = new JPanel();
					x.setOpaque(false);
					mainPanel.add(x, new GridBagConstraints(0, 2, 2, 1, 1, 1, GridBagConstraints.WEST,
							GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
				}
			}
			this.setSize(500, 250);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns only after closeCleanup disposes the dialog, because the dialog is modal.
	 */
	public void showDialog() {
		setVisible(true);
	}

	/**
	 * Holds the receiver from the latest confirm click so that closeCleanup can unregister it.
	 */
	private BroadcastReceiver mReceiver = null;
	/**
	 * java.util.Timer runs the delayed closes on its own background thread, not on the Swing event
	 * thread.
	 */
	private Timer timer = new Timer("FreeSeatingSelectionDialog");

	@SuppressWarnings("unused")
	private void btnConfirmActionPerformed(ActionEvent evt) {
		// A repeated confirm click first drops the previous receiver, so only one is registered at
		// a time.
		if (mReceiver != null)
			UCChatClient.context.unregisterReceiver(mReceiver);
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					String action = intent.getAction();
					Bundle bundle = intent.getExtras();

					// On a cancel result, returnCode 0 shows success and closes after 500 ms. Any
					// other code shows an error toast and leaves the dialog open for another try.
					if ("ezuc.intent.action.event.CANCEL_FREE_SEATING_RESULT".equals(action)) {
						int returnCode = bundle.getInt("returnCode");
						if (returnCode == 0) {
							ToastUtil.showShort(I18NUtil.getString("freeSeating_dialog_message_clean_success"));
							timer.schedule(new UCTimerTask() {
								@Override
								public void doRun() {
									closeCleanup();
								}
							}, 500);
						} else {
							ToastUtil.showErrorLong(I18NUtil.getString("freeSeating_dialog_message_clean_failed"));
						}
					} else if ("ezuc.intent.action.event.REQUEST_FREE_SEATING_RESULT".equals(action)) {
						int returnCode = bundle.getInt("returnCode");
						if (returnCode == 0) {
							ToastUtil.showShort(I18NUtil.getString("freeSeating_dialog_message_bind_success"));
							timer.schedule(new UCTimerTask() {
								@Override
								public void doRun() {
									closeCleanup();
								}
							}, 500);
						} else if (returnCode == -5) {
							ToastUtil.showErrorLong(I18NUtil.getString("freeSeating_dialog_message_bind_failed_no_license"));
						} else {
							ToastUtil.showErrorLong(I18NUtil.getString("freeSeating_dialog_message_bind_failed"));
						}
					}

				} catch (Throwable t) {
					Log.e(MainPanel.class.getSimpleName(), "ERROR:" + t.getMessage(), t);
				}
			}
		};

		// Registration happens before the WebAgent calls below, so a result broadcast cannot
		// arrive before anyone is listening.
		IntentFilter filter = new IntentFilter();
		filter.addAction("ezuc.intent.action.event.CANCEL_FREE_SEATING_RESULT");
		filter.addAction("ezuc.intent.action.event.REQUEST_FREE_SEATING_RESULT");
		UCChatClient.context.registerReceiver(mReceiver, filter);

		// Choosing "later" sends a cancel only if the user had a device bound; otherwise the
		// dialog just closes.
		if (optionLaterRadioBtn.isSelected()) {
			if (hasFreeSeating) {
				WebAgent.getInstance().cancelFreeSeating();
			} else {
				closeCleanup();
			}
		}

		// The radio buttons share a group, so at most one of these two branches acts per click.
		if (optionFreeSeatingRadioBtn.isSelected()) {
			FreeSeating selectedItem = (FreeSeating) freeSeatingBoxModel.getSelectedItem();
			// With nothing selected, a toast asks for a choice and focus moves to the box, leaving
			// the dialog open.
			if (selectedItem == null) {
				ToastUtil.showLong(I18NUtil.getString("freeSeating_dialog_message_selection_requried"));
				freeSeatingBox.requestFocus();
			} else {
				// Picking the device that is already bound closes the dialog without sending a
				// request.
				if (StringUtils.isNotBlank(mPreDeviceId) && mPreDeviceId.equals(selectedItem.getDeviceId())) {
					closeCleanup();
					return;
				}
				WebAgent.getInstance().requestFreeSeating(selectedItem.getDeviceId());
			}
		}
	}

	@SuppressWarnings("unused")
	private void btnCancelActionPerformed(ActionEvent evt) {
		closeCleanup();
	}

	@Override
	protected void onESCPressed() {
		closeCleanup();
	}

	/**
	 * Shared exit path for Cancel, Escape, the success timers and the no-change branches. It
	 * unregisters the receiver if one was set, then disposes the dialog.
	 */
	private void closeCleanup() {
		if (mReceiver != null)
			UCChatClient.context.unregisterReceiver(mReceiver);
		this.dispose();
	}

}

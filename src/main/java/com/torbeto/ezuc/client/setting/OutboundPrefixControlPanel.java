/*
 * Swing settings panel for choosing one outbound prefix for each PBX site in the user's site list
 * and sending those choices to the server. The constructor builds only an empty white card and the
 * button row; loadData fills the card and must run before Apply has anything to send. loadData
 * reads site ids from a JSON list in preferences, looks up each site and its prefix list in the
 * local site database, and preselects the user's current prefix from ContactManager. Apply sends
 * the selected prefix id of every combo through WebAgent, but only when the user has edit
 * permission, and it always returns true.
 */
package com.torbeto.ezuc.client.setting;

import com.torbeto.ezuc.bean.web.LiteOutboundPrefix;
import com.torbeto.ezuc.bean.web.LiteSite;
import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.component.RoundedCornerPanel;
import com.torbeto.ezuc.client.component.UCScrollPane;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.db.UCDBSite;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class OutboundPrefixControlPanel extends JPanel {

	private JScrollPane outboundPrefixScrollPanel;

	private JPanel outboundPrefixInsidePanel;
	private RoundedCornerPanel outboundPrefixTopPanel;
	private JLabel outboundPrefixBottomPadding;

	/**
	 * One combo per site id, indexed like the id list; a slot stays null when its site is not
	 * found, and the whole array is null until loadData builds it.
	 */
	JComboBox<LiteOutboundPrefix>[] outboundPrefixBoxAry;

	private AdvancedSettingCallback mCallback;

	public OutboundPrefixControlPanel(AdvancedSettingCallback callback) {

		this.mCallback = callback;

		BorderLayout outboundPrefixControlLayout = new BorderLayout();
		outboundPrefixControlLayout.setVgap(10);
		setLayout(outboundPrefixControlLayout);
		setBorder(BorderFactory.createEmptyBorder(15, 10, 15, 10));

		this.outboundPrefixScrollPanel = new UCScrollPane(10);
		this.add(outboundPrefixScrollPanel, BorderLayout.CENTER);

		this.outboundPrefixInsidePanel = new JPanel();
		this.outboundPrefixScrollPanel.setViewportView(outboundPrefixInsidePanel);

		outboundPrefixInsidePanel.setLayout(new GridBagLayout());
		int insidePanelY = 0;
		{
			this.outboundPrefixTopPanel = new RoundedCornerPanel();
			outboundPrefixInsidePanel.add(outboundPrefixTopPanel, new GridBagConstraints(0, insidePanelY++, 1, 1, 1.0, 0.0,
					GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0,
					0));
			outboundPrefixTopPanel.setLayout(new GridBagLayout());
			outboundPrefixTopPanel.setBackground(Color.WHITE);
		}

		outboundPrefixBottomPadding = new JLabel();
		outboundPrefixInsidePanel.add(outboundPrefixBottomPadding, new GridBagConstraints(0, insidePanelY++, 1, 1, 1.0, 1.0,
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
		btnSave.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				btnSaveAutoOutboundPrefixPerformed(evt);
			}
		});

		JButton btnSaveClose = new JButton();
		actionPanel.add(btnSaveClose);
		btnSaveClose.setText(I18NUtil.getString("common_btn_apply_close"));
		btnSaveClose.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				btnSaveCloseOutboundPrefixActionPerformed(evt);
			}
		});

		JButton btnCancel = new JButton();
		actionPanel.add(btnCancel);
		btnCancel.setText(I18NUtil.getString("common_btn_cancel"));
		btnCancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				mCallback.onClose();
			}
		});
	}

	@SuppressWarnings("unchecked")
	public void loadData() {
		// Clearing the card and the array lets loadData run again without stacking duplicate rows,
		// and stops Apply from reading combos left from an earlier load.
		outboundPrefixTopPanel.removeAll();
		outboundPrefixBoxAry = null;

		// Takes the "id" field of each entry in the stored JSON site list; a null result leaves
		// the card empty and the array null, so Apply does nothing.
		String[] myPbxSiteIds = CommonUtil.getJsonDataArray(
				PreferencesUtil.getSipMyPbxSiteList(UCChatClient.context), "id");
		if (myPbxSiteIds == null) {
			return;
		}
		// The array length equals the number of ids, so index i is also grid row i. With three ids
		// where the second site is missing, rows 0 and 2 are filled and slot 1 stays null.
		outboundPrefixBoxAry = new JComboBox[myPbxSiteIds.length];
		for (int i = 0; myPbxSiteIds != null && i < myPbxSiteIds.length; i++) {
			// A non-numeric id makes Long.parseLong throw, which this method does not catch, so
			// the load stops partway through.
			LiteSite site = UCDBSite.getSite(UCChatClient.context, Long.parseLong(myPbxSiteIds[i]));
			if (site == null) {
				continue;
			}
			JLabel siteLabel = new JLabel();
			outboundPrefixTopPanel.add(siteLabel, new GridBagConstraints(0, i, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(6, 8, 6, 8), 0, 0));
			siteLabel.setText(I18NUtil.getString("fun_title_pbx_area_single") + " - " + site.getName());
			siteLabel.setFont(UIConstants.FONT_12_BOLD);

			DefaultComboBoxModel<LiteOutboundPrefix> outboundPrefixBoxModel = new DefaultComboBoxModel<>();
			JComboBox<LiteOutboundPrefix> outboundPrefixBox = new JComboBox<>();
			outboundPrefixTopPanel.add(outboundPrefixBox, new GridBagConstraints(1, i, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(6, 8, 6, 8), 0, 0));
			outboundPrefixBox.setFont(UIConstants.FONT_12_PLAIN);
			outboundPrefixBox.setModel(outboundPrefixBoxModel);
			outboundPrefixBox.setRenderer(new OutboundPrefixComboBoxCellRenderer());
			// Without permission, the combos are shown read-only; Apply checks the same permission
			// again before sending anything.
			outboundPrefixBox.setEnabled(PreferencesUtil.hasOutboundPrefixEditPermission(UCChatClient.context));
			outboundPrefixBoxAry[i] = outboundPrefixBox;

			// The user's current prefix for this site, matched below by id value rather than by
			// object identity.
			LiteOutboundPrefix selectedOutboundPrefix = ContactManager.getMySelfOutboundPrefix(UCChatClient.context,
					site.getId().longValue());
			List<LiteOutboundPrefix> prefixList = UCDBSite.getOutboundPrefixList(UCChatClient.context, site.getId());
			for (int j = 0; prefixList != null && j < prefixList.size(); j++) {
				LiteOutboundPrefix outboundPrefix = prefixList.get(j);
				outboundPrefixBoxModel.addElement(outboundPrefix);
				// Comparing longValue() results compares the numbers, not Long references. If
				// nothing matches, DefaultComboBoxModel keeps the first added prefix selected, and
				// Apply would send that one.
				if (selectedOutboundPrefix != null &&
						selectedOutboundPrefix.getId().longValue() == outboundPrefix.getId().longValue()) {
					outboundPrefixBoxModel.setSelectedItem(outboundPrefix);
				}
			}
		}
		// Requests a redraw of the rebuilt card.
		repaint();
	}

	/**
	 * Apply always returns true, so this always closes, with or without permission.
	 */
	protected void btnSaveCloseOutboundPrefixActionPerformed(ActionEvent evt) {

		boolean result = btnSaveAutoOutboundPrefixPerformed(evt);
		if (result) {
			mCallback.onClose();
		}
	}

	/**
	 * Returns true in every path: without permission, or when no data was loaded, nothing is sent.
	 */
	protected boolean btnSaveAutoOutboundPrefixPerformed(ActionEvent evt) {

		if (PreferencesUtil.hasOutboundPrefixEditPermission(UCChatClient.context)) {
			if (outboundPrefixBoxAry == null) {
				return true;
			}
			for (int i = 0; i < outboundPrefixBoxAry.length; i++) {
				// Skips slots left null for sites missing from the database.
				if (outboundPrefixBoxAry[i] == null) {
					continue;
				}
				LiteOutboundPrefix outboundPrefix = (LiteOutboundPrefix) outboundPrefixBoxAry[i].getSelectedItem();
				if (outboundPrefix != null) {
					// Sends one update per site on every Apply, even when the selection did not
					// change, and the outcome of the call is not checked here.
					WebAgent.getInstance().updateOutboundPrefix(outboundPrefix.getId());
				}
			}
		}
		return true;
	}
}

/*
 * Builds a call-forwarding settings panel with a do-not-disturb checkbox and three forwarding
 * rules (all calls, busy, no answer), each edited through its own CallForwardPhoneSelectionPanel.
 * loadData reads a voice-configuration JSON object into these controls. The Apply buttons work the
 * other way: they read the controls back, write them into the JSON object that the callback
 * supplies, and send that object with WebAgent.updateVoiceConfigNew. The callback provides that
 * voice data on save and receives onClose from Cancel and from a successful Apply-and-close. A
 * save stops before sending if any rule panel's onSave returns null.
 */
package com.torbeto.ezuc.client.setting;

import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.component.RoundedCornerPanel;
import com.torbeto.ezuc.client.component.UCScrollPane;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.agent.WebAgent;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * No settings are kept in fields here apart from the Swing controls themselves, so the JSON object
 * is passed in on load and requested from the callback again on each save.
 */
public class CallForwardControlPanel extends JPanel {

	private JScrollPane callForwardScrollPanel;
	private JPanel callForwardInsidePanel;
	private RoundedCornerPanel callForwardTopPanel;
	private JLabel callForwardBottomPadding;
	
	private JLabel dndLabel;
	private JCheckBox dndCheckBox;
	
	private JLabel allTransferLabel;
	private CallForwardPhoneSelectionPanel allTransferPanel;
	
	private JLabel busyTransferLabel;
	private CallForwardPhoneSelectionPanel busyTransferPanel;
	
	private JLabel noAnswerTransferLabel;
	private CallForwardPhoneSelectionPanel noAnswerTransferPanel;
	
	/**
	 * Supplies the voice data at save time and is told to close, so it ties this panel to whatever
	 * container hosts it.
	 */
	private AdvancedSettingCallback mCallback;
	
	public CallForwardControlPanel(AdvancedSettingCallback callback) {
		mCallback = callback;
		BorderLayout callForwardControlLayout = new BorderLayout();
		// The vertical gap separates the scrolling rule area in CENTER from the button row added
		// at SOUTH.
		callForwardControlLayout.setVgap(10);
		setLayout(callForwardControlLayout);
		setBorder(BorderFactory.createEmptyBorder(15, 10, 15, 10));

		{

			callForwardScrollPanel = new UCScrollPane(10);
			add(callForwardScrollPanel, BorderLayout.CENTER);

			{

				// Row counter for the inside panel, post-incremented, so the rounded rule panel
				// takes row 0 and the padding label takes row 1.
				int insidePanelY = 0;

				callForwardInsidePanel = new JPanel();
				callForwardScrollPanel.setViewportView(callForwardInsidePanel);
				callForwardInsidePanel.setLayout(new GridBagLayout());

				{
					
					callForwardTopPanel = new RoundedCornerPanel();
					// A weighty of 0 keeps the rule panel at its preferred height; the padding row
					// below absorbs all spare height, which keeps this panel pinned to the top of
					// the scroll view.
					callForwardInsidePanel.add(callForwardTopPanel, new GridBagConstraints(0, insidePanelY++, 1, 1, 1, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
					callForwardTopPanel.setLayout(new GridBagLayout());
					callForwardTopPanel.setBackground(Color.WHITE);
					
					{
						// Row counter for the rule grid: labels sit in column 0, controls in
						// column 1, and each separator spans both columns on a row of its own.
						int topY = 0;
						
						{
							//dnd
							dndLabel = new JLabel();
							// Column 0 has weightx 0 and column 1 has weightx 1.0, so labels keep
							// their natural width and the controls' column takes the extra width;
							// fill 0 is GridBagConstraints.NONE.
							callForwardTopPanel.add(dndLabel, new GridBagConstraints(0, topY, 1, 1, 0.0, 0, GridBagConstraints.WEST, 0, new Insets(6,  8, 6, 8), 0, 0));
							dndLabel.setText(I18NUtil.getString("setting_transrule_dnd"));
							dndLabel.setFont(UIConstants.FONT_12_BOLD);
							
							dndCheckBox = new JCheckBox();
							callForwardTopPanel.add(dndCheckBox, new GridBagConstraints(1, topY, 1, 1, 1.0, 0, GridBagConstraints.WEST, 0, new Insets(6,  8, 6, 8), 0, 0));
							// A non-opaque checkbox lets the white background of the rounded panel
							// show through instead of the default panel colour.
							dndCheckBox.setOpaque(false);
							dndCheckBox.setFont(UIConstants.FONT_12_PLAIN);
							
							topY++;
						}
						{
							JSeparator separator = new JSeparator();
							callForwardTopPanel.add(separator, new GridBagConstraints(0, topY, 2, 1, 0.0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
							separator.setForeground(Color.LIGHT_GRAY);
							// The very large preferred width combined with HORIZONTAL fill
							// stretches the separator across both columns, while the height of 1
							// keeps it a thin line.
							separator.setPreferredSize(new Dimension(Integer.MAX_VALUE, 1));
							topY++;
						}
						
						{
							//all transfer
							allTransferLabel = new JLabel();
							callForwardTopPanel.add(allTransferLabel, new GridBagConstraints(0, topY, 1, 1, 0.0, 0, GridBagConstraints.WEST, 0, new Insets(6,  8, 6, 8), 0, 0));
							allTransferLabel.setText(I18NUtil.getString("setting_transtype_all_calls"));
							allTransferLabel.setFont(UIConstants.FONT_12_BOLD);
							
							allTransferPanel = new CallForwardPhoneSelectionPanel();
							callForwardTopPanel.add(allTransferPanel, new GridBagConstraints(1, topY, 1, 1, 1.0, 0, GridBagConstraints.WEST, 0, new Insets(6,  8, 6, 8), 0, 0));
							
							topY++;
						}
						
						{
							JSeparator separator = new JSeparator();
							callForwardTopPanel.add(separator, new GridBagConstraints(0, topY, 2, 1, 0.0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
							separator.setForeground(Color.LIGHT_GRAY);
							separator.setPreferredSize(new Dimension(Integer.MAX_VALUE, 1));
							topY++;
						}
						
						{
							//busy transfer
							busyTransferLabel = new JLabel();
							callForwardTopPanel.add(busyTransferLabel, new GridBagConstraints(0, topY, 1, 1, 0.0, 0, GridBagConstraints.WEST, 0, new Insets(6,  8, 6, 8), 0, 0));
							busyTransferLabel.setText(I18NUtil.getString("setting_transtype_busy_in"));
							busyTransferLabel.setFont(UIConstants.FONT_12_BOLD);
							
							busyTransferPanel = new CallForwardPhoneSelectionPanel();
							callForwardTopPanel.add(busyTransferPanel, new GridBagConstraints(1, topY, 1, 1, 1.0, 0, GridBagConstraints.WEST, 0, new Insets(6,  8, 6, 8), 0, 0));
							
							topY++;
						}
						
						{
							JSeparator separator = new JSeparator();
							callForwardTopPanel.add(separator, new GridBagConstraints(0, topY, 2, 1, 0.0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
							separator.setForeground(Color.LIGHT_GRAY);
							separator.setPreferredSize(new Dimension(Integer.MAX_VALUE, 1));
							topY++;
						}
						
						{
							//no answer transfer
							noAnswerTransferLabel = new JLabel();
							callForwardTopPanel.add(noAnswerTransferLabel, new GridBagConstraints(0, topY, 1, 1, 0.0, 0, GridBagConstraints.WEST, 0, new Insets(6,  8, 6, 8), 0, 0));
							noAnswerTransferLabel.setText(I18NUtil.getString("setting_transtype_no_answer"));
							noAnswerTransferLabel.setFont(UIConstants.FONT_12_BOLD);
							
							noAnswerTransferPanel = new CallForwardPhoneSelectionPanel();
							callForwardTopPanel.add(noAnswerTransferPanel, new GridBagConstraints(1, topY, 1, 1, 1.0, 0, GridBagConstraints.WEST, 0, new Insets(6,  8, 6, 8), 0, 0));
							topY++;
						}
					}
							
					{
						callForwardBottomPadding = new JLabel();
						// weighty 1 with BOTH fill makes this empty label soak up leftover
						// vertical space beneath the rule panel.
						callForwardInsidePanel.add(callForwardBottomPadding, new GridBagConstraints(0, insidePanelY++, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
					}
				}

				{

					JPanel callForwardActionPanel = new JPanel();
					add(callForwardActionPanel, BorderLayout.SOUTH);
					FlowLayout callForwardActionLayout = new FlowLayout();
					callForwardActionLayout.setAlignment(FlowLayout.CENTER);
					callForwardActionPanel.setLayout(callForwardActionLayout);
					callForwardActionPanel.setOpaque(false);

					{

						JButton btnSaveCallForward = new JButton();
						callForwardActionPanel.add(btnSaveCallForward);
						btnSaveCallForward.setText(I18NUtil.getString("common_btn_apply"));
						btnSaveCallForward.addActionListener(new ActionListener() {
							@Override
							public void actionPerformed(ActionEvent evt) {
								// The boolean result is ignored here, so Apply leaves the panel
								// open whether the save succeeded or failed.
								btnSaveAutoCallForwardPerformed(evt);
							}

						});
						
						JButton btnSaveCloseCallForward = new JButton();
						callForwardActionPanel.add(btnSaveCloseCallForward);
						btnSaveCloseCallForward.setText(I18NUtil.getString("common_btn_apply_close"));
						btnSaveCloseCallForward.addActionListener(new ActionListener() {
							@Override
							public void actionPerformed(ActionEvent evt) {
								btnSaveCloseCallForwardActionPerformed(evt);
							}

						});

						JButton btnCancelCallForward = new JButton();
						callForwardActionPanel.add(btnCancelCallForward);
						btnCancelCallForward.setText(I18NUtil.getString("common_btn_cancel"));
						btnCancelCallForward.addActionListener(new ActionListener() {
							@Override
							public void actionPerformed(ActionEvent evt) {
								// Cancel closes without writing anything, so edits made in the
								// controls are simply discarded.
								mCallback.onClose();
							}

						});
					}
				}
			}
		}
	}

	/**
	 * Closes only when the save returns true, so a rejected rule or a JSON error leaves the panel
	 * open for the user to correct.
	 */
	protected void btnSaveCloseCallForwardActionPerformed(ActionEvent evt) {
		boolean result = btnSaveAutoCallForwardPerformed(evt);
		if (result) {
			mCallback.onClose();
		}
	}

	/**
	 * The values are written in place into the object returned by getVoiceData, in this order:
	 * DND, all, busy, no answer. If a later panel returns null, the keys already merged remain in
	 * that object but nothing is sent. The method returns true only after the update call; it
	 * returns false if a panel returns null or a JSONException is thrown, and missing voice data
	 * is turned into such an exception.
	 */
	protected boolean btnSaveAutoCallForwardPerformed(ActionEvent evt) {
	
		try {
			JSONObject voiceData = mCallback.getVoiceData();
			if (voiceData == null) {
				throw new JSONException("voice data is missing");
			}
			boolean doUpdate = false;
	
			if (dndCheckBox != null) {
				voiceData.put("dndFlag", dndCheckBox.isSelected());
				doUpdate = true;
			}
	
			// A null result from a rule panel aborts the whole save before the update call, and
			// this method then reports false.
			CallForwardResult result = allTransferPanel.onSave();
			if (result == null) {
				return false;
			}
			mergeData(voiceData, result, "allAutoTransferRuleTypeId", "allAutoTransferRuleNumber", "allAutoTransferRuleSiteId");
			doUpdate = true;
	
			result = busyTransferPanel.onSave();
			if (result == null) {
				return false;
			}
			mergeData(voiceData, result, "busyAutoTransferRuleTypeId", "busyAutoTransferRuleNumber", "busyAutoTransferRuleSiteId");
			doUpdate = true;
	
			result = noAnswerTransferPanel.onSave();
			if (result == null) {
				return false;
			}
			mergeData(voiceData, result, "noAnswerAutoTransferRuleTypeId", "noAnswerAutoTransferRuleNumber", "noAnswerAutoTransferRuleSiteId");
			doUpdate = true;
	
			if (doUpdate) {
				// The entire merged object is sent, not just the keys that changed.
				WebAgent.getInstance().updateVoiceConfigNew(voiceData);
			}
			return true;
		} catch (JSONException e) {
			// Logging the exception and returning false is how the Apply-and-close path learns
			// that it should not close.
			Log.e(getClass().getSimpleName(), "setLanguage", e);
	    	return false;
		}

	}

	/**
	 * Writes the rule type and then keeps or clears the number and site keys according to that
	 * type: types 0 and 1 remove both, types 2 to 4 keep only the number, and types 5 and 6 keep
	 * both. For example, type 2 with number "1001" stores type 2 and "1001" under the number key
	 * and removes the site key. Any other type, including the -1 default used on load, writes only
	 * the type key and leaves the existing number and site entries as they are. The device id key
	 * is never written or removed here.
	 */
	private void mergeData(JSONObject voiceData, CallForwardResult result, String typeKey, String numberKey, String siteKey) throws JSONException  {
		voiceData.put(typeKey, result.getType());
		switch (result.getType()) {
		case 0:
			voiceData.remove(numberKey);
			voiceData.remove(siteKey);
			break;
		case 1:
			voiceData.remove(numberKey);
			voiceData.remove(siteKey);
			break;
		case 2:
			voiceData.put(numberKey, result.getNumber());
			voiceData.remove(siteKey);
			break;
		case 3:
			voiceData.put(numberKey, result.getNumber());
			voiceData.remove(siteKey);
			break;
		case 4:
			voiceData.put(numberKey, result.getNumber());
			voiceData.remove(siteKey);
			break;
		case 5:
			voiceData.put(numberKey, result.getNumber());
			voiceData.put(siteKey, result.getSiteId());
			break;
		case 6:
			voiceData.put(numberKey, result.getNumber());
			voiceData.put(siteKey, result.getSiteId());
			break;
		default:
			break;
		}
	}
	
	/**
	 * voiceData must not be null, because both helpers dereference it. DND is loaded first and the
	 * three rules after it.
	 */
	public void loadData(JSONObject voiceData) {
		loadDndData(voiceData);
		loadTransfer(voiceData);
	}


	private void loadDndData(JSONObject voiceData) {
		boolean dndFlag = false;
		// If the key is absent or its value cannot be read as a boolean, dndFlag stays false and
		// the checkbox is cleared.
		if (voiceData.has("dndFlag")) {
			dndFlag = voiceData.optBoolean("dndFlag", false);
		}
		dndCheckBox.setSelected(dndFlag);
	}
	
	
	/**
	 * Each rule panel receives its own result object built from its four keys; the keys differ
	 * only in their all, busy or noAnswer prefix.
	 */
	private void loadTransfer(JSONObject voiceData)  {

		//all calls
		CallForwardResult allTransferInput = getCallForwardResult(voiceData, "allAutoTransferRuleTypeId", "allAutoTransferRuleNumber", "allAutoTransferRuleSiteId", "allAutoTransferRuleDeviceId");
		allTransferPanel.loadData(allTransferInput);

		//busy in
		CallForwardResult busyTransferInput = getCallForwardResult(voiceData, "busyAutoTransferRuleTypeId", "busyAutoTransferRuleNumber", "busyAutoTransferRuleSiteId", "busyAutoTransferRuleDeviceId");
		busyTransferPanel.loadData(busyTransferInput);
		
		//no answer
		CallForwardResult noAnswerTransferInput = getCallForwardResult(voiceData, "noAnswerAutoTransferRuleTypeId", "noAnswerAutoTransferRuleNumber", "noAnswerAutoTransferRuleSiteId", "noAnswerAutoTransferRuleDeviceId");
		noAnswerTransferPanel.loadData(noAnswerTransferInput);
	}

	/**
	 * Missing keys fall back to type -1, number null, site -1 and device null. For example, a JSON
	 * object holding only type 2 and number "1001" yields type 2, "1001", site -1 and device null.
	 * Unlike saving, loading also reads a device id.
	 */
	private CallForwardResult getCallForwardResult(JSONObject voiceData, String typeKey, String numberKey, String siteKey, String deviceIdKey) {
		int currentType = voiceData.optInt(typeKey, -1);
		String currentNumber = voiceData.optString(numberKey, null);
		long currentSiteId = voiceData.optLong(siteKey, -1);
		String deviceId = voiceData.optString(deviceIdKey, null);
		
		CallForwardResult result = new CallForwardResult();
		result.setType(currentType);
		result.setNumber(currentNumber);
		result.setSiteId(currentSiteId);
		result.setDeviceId(deviceId);

		return result;

	}
}

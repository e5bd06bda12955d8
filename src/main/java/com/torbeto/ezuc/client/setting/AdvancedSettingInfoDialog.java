/*
 * Hosts four settings panels in tabs of a modal dialog, and each panel gets the dialog as its
 * AdvancedSettingCallback. Every time the dialog is shown, loadData parses the stored voice
 * setting JSON. It passes that JSON to the auto-attendant and call-forward panels and refreshes
 * the outbound prefix panel. The client API panel is not reloaded here. A broadcast receiver
 * registered at construction runs the same reload for six event actions. Panels call getVoiceData
 * to re-read the stored setting and onClose to hide the dialog.
 */
package com.torbeto.ezuc.client.setting;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.component.GenericDialog;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.simulate.BroadcastReceiver;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Intent;
import com.torbeto.ezuc.client.util.simulate.IntentFilter;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;

import org.json.JSONException;
import org.json.JSONObject;

public class AdvancedSettingInfoDialog extends GenericDialog implements AdvancedSettingCallback {

	/**
	 * Created and registered in initReceiver; the filter lists the six actions the receiver
	 * handles.
	 */
	BroadcastReceiver receiver = null;
	IntentFilter filter = null;

	private JTabbedPane jTabbedPane1;
	private AutoAttendantControlPanel autoAttendantControlPanel;
	private CallForwardControlPanel callForwardControlPanel;
	private OutboundPrefixControlPanel outboundPrefixControlPanel;
	private ClientApiControlPanel clientApiControlPanel;

	public AdvancedSettingInfoDialog(JFrame frame) {
		super(frame);
		// initGUI must come first so the panels exist before any broadcast can reach loadData.
		initGUI();
		initReceiver();
	}

	public void display() {
		setVisible(true);
	}

	@Override
	public void setVisible(boolean visible) {
		// Overriding here makes every way of showing the dialog reload first; the reload must
		// happen before super.setVisible, because that call blocks while the modal dialog is open.
		if (visible) {
			loadData();
		}

		super.setVisible(visible);
	}

	private void initGUI() {
		try {
			this.setTitle(I18NUtil.getString("fun_title_advanced_setting"));
			setModal(true);
			this.setLocationRelativeTo(null);
			{
				jTabbedPane1 = new JTabbedPane();
				getContentPane().add(jTabbedPane1, BorderLayout.CENTER);
				jTabbedPane1.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
				{
					autoAttendantControlPanel = new AutoAttendantControlPanel(this);
					jTabbedPane1.addTab(I18NUtil.getString("fun_title_auto_attendant_setting"), null, autoAttendantControlPanel, null);
				}
				{
					callForwardControlPanel = new CallForwardControlPanel(this);
					jTabbedPane1.addTab(I18NUtil.getString("fun_title_callforward_setting"), null, callForwardControlPanel, null);
				}
				{
					outboundPrefixControlPanel = new OutboundPrefixControlPanel(this);
					jTabbedPane1.addTab(I18NUtil.getString("fun_title_outbound_prefix_setting"), null, outboundPrefixControlPanel, null);
				}
				{
					clientApiControlPanel = new ClientApiControlPanel(this);
					jTabbedPane1.addTab(I18NUtil.getString("fun_title_client_api_control_setting"), null, clientApiControlPanel, null);
				}
			}
			this.setSize(680, 420);
			this.setMinimumSize(new Dimension(580, 420));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initReceiver() {
		receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {

				// Catching Throwable keeps a failure in a panel's reload, or a null action, from
				// reaching the broadcaster; it is only logged.
				try {

					String action = intent.getAction();

					// All six actions trigger the same full reload, whether or not the dialog is
					// currently visible.
					if (action.equals("ezuc.intent.action.event.FETCH_VOICE_CONFIG")) {

						loadData();

					} else if (action.equals("ezuc.intent.action.event.FETCH_LANGUAGE_LIST")) {

						loadData();

					} else if (action.equals("ezuc.intent.action.event.LOGIN_USER_SITE_CHANGED")) {

						loadData();

					} else if (action.equals("ezuc.intent.action.event.OUTBOUND_REFIX_LIST_CHANGED")) {

						loadData();

					} else if (action.equals("ezuc.intent.action.event.CONTACT_LIST_CHANGED")) {

						loadData();

					} else if (action.equals("ezuc.intent.action.event.PERSONAL_INFO_CHANGED")) {

						loadData();
					}

				} catch (Throwable t) {
					Log.e(AdvancedSettingInfoDialog.class.getSimpleName(), "ERROR:" + t.getMessage(), t);
				}

			}
		};

		filter = new IntentFilter();
		filter.addAction("ezuc.intent.action.event.FETCH_VOICE_CONFIG");
		filter.addAction("ezuc.intent.action.event.FETCH_LANGUAGE_LIST");
		filter.addAction("ezuc.intent.action.event.LOGIN_USER_SITE_CHANGED");
		filter.addAction("ezuc.intent.action.event.OUTBOUND_REFIX_LIST_CHANGED");
		filter.addAction("ezuc.intent.action.event.CONTACT_LIST_CHANGED");
		filter.addAction("ezuc.intent.action.event.PERSONAL_INFO_CHANGED");
		UCChatClient.context.registerReceiver(receiver, filter);
	}

	private void loadData() {
		// With no stored voice setting the panels load from an empty object, so they show their
		// defaults; applying still re-reads the setting through getVoiceData.
		JSONObject voiceData = loadVoiceData();
		if (voiceData == null) {
			voiceData = new JSONObject();
		}
		// Both panels receive the same JSONObject instance.
		autoAttendantControlPanel.loadData(voiceData);
		callForwardControlPanel.loadData(voiceData);
		// The outbound prefix panel takes no voice data.
		outboundPrefixControlPanel.loadData();
		repaint();
	}

	/**
	 * Returns null when the stored string is empty or is not valid JSON; parse errors are only
	 * printed.
	 */
	private JSONObject loadVoiceData() {
		String voiceConigJsonStr = PreferencesUtil.getVoiceSetting(UCChatClient.context);
		JSONObject voiceData = null;
		if (!TextUtils.isEmpty(voiceConigJsonStr)) {
			try {
				voiceData = new JSONObject(voiceConigJsonStr);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return voiceData;
	}

	@Override
	public JSONObject getVoiceData() {
		return loadVoiceData();
	}

	@Override
	public void onClose() {
		// Hiding rather than disposing keeps the instance reusable; hiding skips loadData, and the
		// next show reloads.
		setVisible(false);
	}
}

/*
 * Shows a modal Swing dialog where an agent reviews and changes phone and chat login, the skill
 * queues to work, auto login, logout and ready options, and whether call attached data is
 * displayed. The constructor builds the controls with loadMain, fills them from PreferencesUtil
 * and the static WebAgent state with loadAgentState, then registers a broadcast receiver that
 * rebuilds the panel whenever role, agent state or personal info change. The OK button picks a
 * handler by ApiVersion. The newer handler also saves the chosen skill queues and passes them to
 * login, and the older one handles media types only. For agents, both handlers then store the
 * option settings in preferences and hide the dialog.
 */
package com.torbeto.ezuc.client.main;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.bulletin.BulletinPanel;
import com.torbeto.ezuc.client.component.GenericDialog;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.simulate.BroadcastReceiver;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Intent;
import com.torbeto.ezuc.client.util.simulate.IntentFilter;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.AgentStatusType;
import com.torbeto.mobile.ezuc.bean.MediaType;
import com.torbeto.mobile.ezuc.util.ApiVersion;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class AgentStateDialog extends GenericDialog {

	private static final long serialVersionUID = 2005755156175398787L;

	/**
	 * Created only when the user is a phone agent, so this and the phone logout button stay null
	 * otherwise; loadAgentState checks for null before touching them.
	 */
	private JRadioButton phoneLoginRadioBtn;

	private JRadioButton phoneLogoutRadioBtn;
	
	/**
	 * Created only when the user is a chat agent, so this and the chat logout button are unset for
	 * other users.
	 */
	private JRadioButton chatLoginRadioBtn;

	private JRadioButton chatLogoutRadioBtn;

	private JCheckBox autoLoginCheckBtn;

	private JCheckBox autoLogoutCheckBtn;

	private JLabel lblPadding0;

	private JLabel lblPadding1;

	private JLabel lblPadding2;

	private JLabel lblPadding3;

	private JButton btnConfirm;

	private JScrollPane jScrollPane;
	
	private JPanel mainPanel;
	
	/**
	 * Groups the phone login and logout radio buttons so that selecting one clears the other.
	 */
	ButtonGroup phoneLoginButtonGroup = new ButtonGroup();
	
	ButtonGroup chatLoginButtonGroup = new ButtonGroup();
	
	private JCheckBox autoReadyCheckBox;
	
	private JPanel autoReadyNotePanel;

	private JLabel autoNoteLabel;

	private JComboBox<Integer> autoPeriod;
	
	private JLabel autoNoteUilt;

    /**
     * Choices for the auto ready period in seconds; index 10 holds 30, which is the fallback
     * selection when the stored value is not in this list.
     */
    private Integer[] periodAry = new Integer[]{ 3, 4, 5, 6, 7, 8, 9, 10, 15, 20, 30, 40, 50, 60, 90, 120, 150, 180 };
    
    private JCheckBox displayAttachedDataBtn;
    
    /**
     * One checkbox per skill queue, rebuilt by loadMain on the newer API; each box's name holds
     * its skill id so the confirm handler can rebuild the comma-separated id list.
     */
    private ArrayList<JCheckBox> queueCheckBoxList = new ArrayList<JCheckBox>();
    
    /**
     * Kept in a field so the receiver and its action filter live as long as the dialog that
     * registered them.
     */
    private BroadcastReceiver receiver = null;

	private IntentFilter filter = null;

	/**
	 * The order matters: initGUI must create the controls before loadAgentState sets their values,
	 * and the receiver is registered last so a broadcast cannot reload a half-built dialog.
	 */
	public AgentStateDialog(JFrame frame) {
		super(frame);
		initGUI();
		loadAgentState();
		initReceiver();
	}
	
	private void initReceiver() {
		// Runs for every broadcast that matches the filter; any error is logged and swallowed so a
		// failed reload does not reach the sender.
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					String action = intent.getAction();
					Log.d(BulletinPanel.class.getSimpleName(), " 收到廣播:" + action);
					// Role, agent state and personal info changes all take the same path: a full
					// rebuild of the controls followed by a reload of stored values.
					if ("ezuc.intent.action.event.AGENT_ROLE_CHANGED".equals(action) || "ezuc.intent.action.event.AGENT_STATE_CHANGED".equals(action)) {
						reloadGUI();
					} else if ("ezuc.intent.action.event.PERSONAL_INFO_CHANGED".equals(action)) {
						reloadGUI();
					}
				} catch (Throwable t) {
					Log.e(BulletinPanel.class.getSimpleName(), "ERROR:" + t.getMessage(), t);
				}
			}
		};
		// Only the three actions added here reach onReceive, so the action checks above cover
		// every case that can arrive.
		filter = new IntentFilter();
		filter.addAction("ezuc.intent.action.event.AGENT_ROLE_CHANGED");
		filter.addAction("ezuc.intent.action.event.AGENT_STATE_CHANGED");
		filter.addAction("ezuc.intent.action.event.PERSONAL_INFO_CHANGED");
		UCChatClient.context.registerReceiver(receiver, filter);
	}
	
	/**
	 * Builds the frame around the scroll panel: loadMain fills the center and a single OK button
	 * sits in the south panel; any exception is printed and leaves the dialog partly built.
	 */
	private void initGUI() {
		try {
			this.setTitle(I18NUtil.getString("agent_state_dialog_label"));
			// The dialog is modal, so setVisible(true) blocks its caller until one of the confirm
			// handlers hides it.
			this.setModal(true);
			this.setLocationRelativeTo(null);
			BorderLayout thisLayout = new BorderLayout();
			this.setLayout(thisLayout);
			loadMain();

			JPanel buttonPanel = new JPanel();
			buttonPanel.setLayout(new GridBagLayout());
			buttonPanel.setBackground(UIConstants.COLOR_DIALOG_BACKGROUND);
			this.add(buttonPanel, BorderLayout.SOUTH);
			this.btnConfirm = new JButton();
			buttonPanel.add(btnConfirm,
					new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
							GridBagConstraints.CENTER,
							GridBagConstraints.NONE, new Insets(10, 10, 10,
									10), 0, 0));
			this.btnConfirm.setText(I18NUtil.getString("common_btn_ok"));
			this.btnConfirm.setMinimumSize(new Dimension(75, 30));
			this.btnConfirm.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent evt) {
					// Decides which confirm handler runs each time the button is pressed; only the
					// newer one reads queueCheckBoxList and saves queue selections.
					if (ApiVersion.isApi27Later()) {
						btnConfirmActionPerformed(evt);
					} else {
						btnConfirmActionPerformedOld(evt);
					}
				}
			});

			configDialogSize();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The value named width is passed as the height: a user who is both phone and chat agent gets
	 * 620 by 500, and everyone else gets 620 by 550, never smaller than 520 by 350.
	 */
	private void configDialogSize() {
		int width = 550;
		if (PreferencesUtil.isPhoneAgent() && PreferencesUtil.isChatAgent()) {
			width = 500;
		}
		this.setSize(620, width);
        this.setMinimumSize(new Dimension(520, 350));
	}

	/**
	 * Removes the old scroll pane first, because loadMain adds a new one to the center and the old
	 * one would otherwise stay behind it. Unconfirmed edits are lost, since loadAgentState
	 * overwrites every control with stored values.
	 */
	private void reloadGUI() {
		try {
			this.remove(jScrollPane);
			loadMain();
			this.revalidate();
			this.repaint();
			loadAgentState();
			configDialogSize();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lays out every row in a GridBagLayout; y is the next free row and is incremented once per
	 * row. Media rows place label, login and logout in columns 0 to 2 and advance y only on the
	 * last cell.
	 */
	private void loadMain() throws Exception {
		jScrollPane = new JScrollPane();
		jScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
		jScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER );
		this.add(jScrollPane, BorderLayout.CENTER);
		jScrollPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		jScrollPane.getVerticalScrollBar().setUnitIncrement(20);
		
		mainPanel = new JPanel();
		jScrollPane.setViewportView(mainPanel);
		GridBagLayout mainLayout = new GridBagLayout();
		mainPanel.setLayout(mainLayout);
		mainPanel.setBackground(UIConstants.COLOR_DIALOG_BACKGROUND);
		
		int y = 0;
		
        JLabel queueInfoLabel = new JLabel();
		mainPanel.add(queueInfoLabel,
						new GridBagConstraints(0, y++, 3, 1, 0.0, 0.0,
								GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(20, 40, 0, 40), 0, 0));
		queueInfoLabel.setText(I18NUtil.getString("agent_state_dialog_queue_info"));
		queueInfoLabel.setFont(UIConstants.FONT_16_BOLD);
		
        // On the newer API each skill queue gets a checkbox that can be toggled; on older ones the
        // queues appear only as a read-only summary label.
        if (ApiVersion.isApi27Later()) {
			// Checkboxes from a previous load are no longer shown
			queueCheckBoxList.clear();
			boolean queueInfoSet = false;
			Set<Long> selectedSet = PreferencesUtil.getAgentQueueSelectedSet();
			// Expected to hold a JSON array of objects with skillId, skillName and level; a
			// malformed string throws here and aborts the whole load.
			String queueInfoStr = PreferencesUtil.getAgentQueueInfo();
			if (StringUtils.isNotBlank(queueInfoStr)) {
				JSONArray ary = new JSONArray(queueInfoStr);
				for (int k = 0; k < ary.length(); k++) {
					JSONObject obj = ary.getJSONObject(k);
					long skillId = obj.getLong("skillId");
					String skillName = obj.getString("skillName");
					int level = obj.getInt("level");
					
					// Level maps to a localized label: -1 low, 0 medium, 1 high, 2 top, any other
					// value unknown. For example skillId 7, skillName Sales and level 1 give a box
					// named "7" with the text "Sales (high)".
					String levelInfo = "";
					if (level == -1) {
						levelInfo = I18NUtil.getString("agent_skill_level_low");
					} else if (level == 0) {
						levelInfo = I18NUtil.getString("agent_skill_level_medium");
					} else if (level == 1) {
						levelInfo = I18NUtil.getString("agent_skill_level_high");
					} else if (level == 2) {
						levelInfo = I18NUtil.getString("agent_skill_level_top");
					} else {
						levelInfo = I18NUtil.getString("agent_skill_level_unknown");
					}
					
					JCheckBox queueEnabledBtn = new JCheckBox();
					queueEnabledBtn.setName("" + skillId);
					mainPanel.add(queueEnabledBtn,
							new GridBagConstraints(0, y++, 3, 1, 0.0, 0.0,
									GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 55, 0, 20), 0, 0));
					queueEnabledBtn.setText(skillName + " (" + levelInfo + ")");
					queueEnabledBtn.setOpaque(false);
					queueEnabledBtn.setFont(UIConstants.FONT_12_PLAIN);
					// Pre-checks the box when its id is in the stored selection, so an empty
					// selection leaves every box unchecked.
					queueEnabledBtn.setSelected(selectedSet.contains(skillId));
					queueCheckBoxList.add(queueEnabledBtn);
					queueInfoSet = true;
				}
            
			}
			// Covers both a blank preference and an empty array, so the section always shows
			// either the skill boxes or the no-skill text.
			if (!queueInfoSet) {
				JLabel queueInfo = new JLabel();
				mainPanel.add(queueInfo,
						new GridBagConstraints(0, y++, 3, 1, 0.0, 0.0,
								GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 55, 0, 20), 0, 0));
				queueInfo.setText(I18NUtil.getString("agent_state_dialog_skill_zero"));
				queueInfo.setFont(UIConstants.FONT_12_PLAIN);
			}
			
		} else {
			JLabel queueInfo = new JLabel();
			mainPanel.add(queueInfo,
					new GridBagConstraints(0, y++, 3, 1, 0.0, 0.0,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 55, 0, 20), 0, 0));
			String queueInfoStr = PreferencesUtil.getAgentQueueInfo();
			// Joins the queues with the localized comma, placed before every item except the
			// first, e.g. two queues give "A (low), B (top)".
			StringBuffer buffer = new StringBuffer();
			if (StringUtils.isNotBlank(queueInfoStr)) {
				JSONArray ary = new JSONArray(queueInfoStr);

				for (int k = 0; k < ary.length(); k++) {
					if (k != 0) {
						buffer.append(I18NUtil.getString("comma"));
					}						
					JSONObject obj = ary.getJSONObject(k);
					String skillName = obj.getString("skillName");
					int level = obj.getInt("level");
					String levelInfo = "";
					if (level == -1) {
						levelInfo = I18NUtil.getString("agent_skill_level_low");
					} else if (level == 0) {
						levelInfo = I18NUtil.getString("agent_skill_level_medium");
					} else if (level == 1) {
						levelInfo = I18NUtil.getString("agent_skill_level_high");
					} else if (level == 2) {
						levelInfo = I18NUtil.getString("agent_skill_level_top");
					} else {
						levelInfo = I18NUtil.getString("agent_skill_level_unknown");
					}
					buffer.append(skillName);
					buffer.append(" (");
					buffer.append(levelInfo);
					buffer.append(")");
				}
			}
			if (buffer.length() != 0) {
				// The HTML body width of 280 pixels makes a long list wrap instead of widening the
				// dialog, since horizontal scrolling is turned off.
				queueInfo.setText("<html><body style='width: 280px;'>" + buffer.toString() + "</body></html>");
			} else {
				queueInfo.setText(I18NUtil.getString("agent_state_dialog_skill_zero"));
			}
			queueInfo.setFont(UIConstants.FONT_12_PLAIN);
		}
		
        JLabel mediaTypesLabel = new JLabel();
		mainPanel.add(mediaTypesLabel,
						new GridBagConstraints(0, y++, 3, 1, 0.0, 0.0,
								GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(20, 40, 0, 40), 0, 0));
		mediaTypesLabel.setText(I18NUtil.getString("agent_state_dialog_mediatypes_label"));
		mediaTypesLabel.setFont(UIConstants.FONT_16_BOLD);
		
		JLabel lblPadding10 = new JLabel();
		mainPanel.add(lblPadding10,
				new GridBagConstraints(0, y++, 3, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
		
		// Phone and chat rows are added only for the media types the user is configured for, so a
		// user with neither type gets no media rows.
		if (PreferencesUtil.isPhoneAgent()) {
			JLabel phoneMediaLabel = new JLabel();
			mainPanel.add(phoneMediaLabel,
							new GridBagConstraints(0, y, 1, 1, 0.0, 0.0,
									GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 55, 0, 20), 0, 0));
			phoneMediaLabel.setText(I18NUtil.getString("agent_media_phone"));
			phoneMediaLabel.setFont(UIConstants.FONT_12_PLAIN);
			phoneLoginRadioBtn = new JRadioButton();
			mainPanel.add(phoneLoginRadioBtn,
							new GridBagConstraints(1, y, 1, 1, 0.0, 0.0,
									GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 0, 10), 0, 0));
			phoneLoginRadioBtn.setText(I18NUtil.getString("agent_state_dialog_option_login"));
			phoneLoginRadioBtn.setSelected(false);
			phoneLoginRadioBtn.setOpaque(false);
			phoneLoginRadioBtn.setFont(UIConstants.FONT_12_PLAIN);
			phoneLoginButtonGroup.add(phoneLoginRadioBtn);
			phoneLogoutRadioBtn = new JRadioButton();
			mainPanel.add(phoneLogoutRadioBtn,
							new GridBagConstraints(2, y++, 1, 1, 0.0, 0.0,
									GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 0, 10), 0, 0));
			phoneLogoutRadioBtn.setText(I18NUtil.getString("agent_state_dialog_option_logout"));
			phoneLogoutRadioBtn.setSelected(false);
			phoneLoginRadioBtn.setOpaque(false);
			phoneLogoutRadioBtn.setFont(UIConstants.FONT_12_PLAIN);
			phoneLoginButtonGroup.add(phoneLogoutRadioBtn);
		}

		if (PreferencesUtil.isChatAgent()) {
            JLabel phoneMediaLabel = new JLabel();
			mainPanel.add(phoneMediaLabel,
							new GridBagConstraints(0, y, 1, 1, 0.0, 0.0,
									GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 55, 0, 20), 0, 0));
			phoneMediaLabel.setText(I18NUtil.getString("agent_media_chat"));
			phoneMediaLabel.setFont(UIConstants.FONT_12_PLAIN);
			chatLoginRadioBtn = new JRadioButton();
			mainPanel.add(chatLoginRadioBtn,
							new GridBagConstraints(1, y, 1, 1, 0.0, 0.0,
									GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 0, 10), 0, 0));
			chatLoginRadioBtn.setText(I18NUtil.getString("agent_state_dialog_option_login"));
			chatLoginRadioBtn.setSelected(false);
			chatLoginRadioBtn.setOpaque(false);
			chatLoginRadioBtn.setFont(UIConstants.FONT_12_PLAIN);
			chatLoginButtonGroup.add(chatLoginRadioBtn);
			chatLogoutRadioBtn = new JRadioButton();
			mainPanel.add(chatLogoutRadioBtn,
							new GridBagConstraints(2, y++, 1, 1, 0.0, 0.0,
									GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 0, 10), 0, 0));
			chatLogoutRadioBtn.setText(I18NUtil.getString("agent_state_dialog_option_logout"));
			chatLogoutRadioBtn.setSelected(false);
			chatLogoutRadioBtn.setOpaque(false);
			chatLogoutRadioBtn.setFont(UIConstants.FONT_12_PLAIN);
			chatLoginButtonGroup.add(chatLogoutRadioBtn);
		}
		
		
        // Empty labels act as spacers that give the grid a blank row between sections.
        lblPadding0 = new JLabel();
		mainPanel.add(lblPadding0,
				new GridBagConstraints(0, y++, 3, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
		
		autoLoginCheckBtn = new JCheckBox();
		mainPanel.add(autoLoginCheckBtn,
				new GridBagConstraints(0, y++, 3, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 55, 0, 20), 0, 0));
		autoLoginCheckBtn.setText(I18NUtil.getString("agent_state_dialog_option_auto_login"));
		autoLoginCheckBtn.setSelected(false);
		autoLoginCheckBtn.setOpaque(false);
		autoLoginCheckBtn.setFont(UIConstants.FONT_12_PLAIN);

		autoLogoutCheckBtn = new JCheckBox();
		mainPanel.add(autoLogoutCheckBtn,
				new GridBagConstraints(0, y++, 3, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 55, 0, 20), 0, 0));
		autoLogoutCheckBtn.setText(I18NUtil.getString("agent_state_dialog_option_auto_logout"));
		autoLogoutCheckBtn.setSelected(false);
		autoLogoutCheckBtn.setOpaque(false);
		autoLogoutCheckBtn.setFont(UIConstants.FONT_12_PLAIN);

		lblPadding1 = new JLabel();
		mainPanel.add(lblPadding1,
				new GridBagConstraints(0, y++, 3, 1, 0.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 20), 0, 0));

		JLabel agentStatusLabel = new JLabel();
		mainPanel.add(agentStatusLabel,
						new GridBagConstraints(0, y++, 3, 1, 0.0, 0.0,
								GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(20, 40, 0, 20), 0, 0));
		agentStatusLabel.setText(I18NUtil.getString("agent_state_dialog_state_label"));
		agentStatusLabel.setFont(UIConstants.FONT_16_BOLD);
		
		autoReadyCheckBox = new JCheckBox();
		mainPanel.add(autoReadyCheckBox,
						new GridBagConstraints(0, y++, 3, 1, 0.0, 0.0,
								GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 55, 0, 20), 0, 0));
		autoReadyCheckBox.setText(I18NUtil.getString("agent_state_dialog_auto_ready_on"));
		autoReadyCheckBox.setSelected(false);
		autoReadyCheckBox.setOpaque(false);
		autoReadyCheckBox.setFont(UIConstants.FONT_12_PLAIN);
		
		autoReadyNotePanel = new JPanel();
        autoReadyNotePanel.setLayout(new FlowLayout());
		mainPanel.add(autoReadyNotePanel,
						new GridBagConstraints(0, y++, 3, 1, 0.0, 0.0,
								GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 55, 0, 20), 0, 0));
		
		autoNoteLabel = new JLabel();
		autoReadyNotePanel.add(autoNoteLabel);
		autoNoteLabel.setText(I18NUtil.getString("agent_state_dialog_auto_ready_note"));
		
		// Starts on index 10, 30 seconds; loadAgentState then moves it to the stored period.
		autoPeriod = new JComboBox<>(periodAry);
		autoReadyNotePanel.add(autoPeriod);
		autoPeriod.setSelectedIndex(10);
		
		autoNoteUilt = new JLabel();
		autoReadyNotePanel.add(autoNoteUilt);
		autoNoteUilt.setText(I18NUtil.getString("agent_state_dialog_auto_ready_unit"));
		
		// Weight x of 1.0 lets this spacer take spare width, and the final spacer also takes
		// weight y so spare height collects at the bottom and the rows stay at the top.
		lblPadding2 = new JLabel();
		mainPanel.add(lblPadding2,
				new GridBagConstraints(0, y++, 3, 1, 1.0, 0.0,
						GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 20), 0, 0));
		
        JLabel agentStatusLabel1 = new JLabel();
		mainPanel.add(agentStatusLabel1,
						new GridBagConstraints(0, y++, 3, 1, 0.0, 0.0,
								GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(20, 40, 0, 20), 0, 0));
		agentStatusLabel1.setText(I18NUtil.getString("agent_call_attachdata_conf"));
		agentStatusLabel1.setFont(UIConstants.FONT_16_BOLD);

		displayAttachedDataBtn = new JCheckBox();
		mainPanel.add(displayAttachedDataBtn,
				new GridBagConstraints(0, y++, 3, 1, 0.0, 0.0,
						GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 55, 0, 20), 0, 0));
		displayAttachedDataBtn.setText(I18NUtil.getString("agent_call_attachdata_show"));
		displayAttachedDataBtn.setSelected(false);
		displayAttachedDataBtn.setOpaque(false);
		displayAttachedDataBtn.setFont(UIConstants.FONT_12_PLAIN);
		
		JLabel agentStatusLabel2 = new JLabel();
		mainPanel.add(agentStatusLabel2,
						new GridBagConstraints(0, y++, 3, 1, 0.0, 0.0,
								GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(20, 40, 0, 20), 0, 0));
		agentStatusLabel2.setText(I18NUtil.getString("agent_call_screen_pop"));
		agentStatusLabel2.setFont(UIConstants.FONT_16_BOLD);

		lblPadding3 = new JLabel();
		mainPanel.add(lblPadding3,
				new GridBagConstraints(0, y++, 3, 1, 1.0, 1.0,
						GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 20), 0, 0));

	}
	
	/**
	 * Copies the current state from preferences and the static WebAgent fields into the controls;
	 * it must run after loadMain has created them.
	 */
	private void loadAgentState() {
		// The phone buttons exist only for phone agents
		if (phoneLoginRadioBtn != null && phoneLogoutRadioBtn != null) {
			// With no queue configured the phone choice is locked, matching the confirm handler,
			// which will not log in without a queue.
			if (PreferencesUtil.isAgentQueueEmpty()) {
				phoneLoginRadioBtn.setEnabled(false);
				phoneLogoutRadioBtn.setEnabled(false);
			} else {
				phoneLoginRadioBtn.setEnabled(true);
				phoneLogoutRadioBtn.setEnabled(true);
			}
		}
		
		// Login is selected when the agent is currently logged in on that medium, otherwise logout
		// is selected, so exactly one button of each pair ends up on.
		if (PreferencesUtil.isPhoneAgent()) {
			if (WebAgent.agentLoginMediaTypes.contains(MediaType.PHONE)) {
				phoneLoginRadioBtn.setSelected(true);
				phoneLogoutRadioBtn.setSelected(false);
			} else {
				phoneLoginRadioBtn.setSelected(false);
				phoneLogoutRadioBtn.setSelected(true);
			}
		}
		
		if (PreferencesUtil.isChatAgent()) {
			if (WebAgent.agentLoginMediaTypes.contains(MediaType.CHAT)) {
				chatLoginRadioBtn.setSelected(true);
				chatLogoutRadioBtn.setSelected(false);
			} else {
				chatLoginRadioBtn.setSelected(false);
				chatLogoutRadioBtn.setSelected(true);
			}
		}
		
		autoLoginCheckBtn.setSelected(PreferencesUtil.isAutoLogin());
		autoLogoutCheckBtn.setSelected(PreferencesUtil.isAutoLogout());
		autoReadyCheckBox.setSelected(PreferencesUtil.isAutoReady());
		displayAttachedDataBtn.setSelected(PreferencesUtil.isDisplayCallAttachedData());
		
	    // Finds the stored period in periodAry, e.g. 60 seconds gives index 13; a value not in the
	    // list, such as 25, falls back to index 10, which is 30 seconds.
	    int selectedIndex = 10;
	    for (int i = 0; i < periodAry.length; i++) {
			if( periodAry[i] == PreferencesUtil.getAutoReadySeconds() ) {
				selectedIndex = i;
			}
		}
		autoPeriod.setSelectedIndex(selectedIndex);
	}
	
	/**
	 * Non-agents just close the dialog, skipping every save. Agents have their queue selection
	 * checked and saved, then log in or out, and finally have the option settings stored.
	 */
	private void btnConfirmActionPerformed(ActionEvent evt) {
		//非座席用戶，關閉視窗即可，以下功能都無法使用
		if (!PreferencesUtil.isAgent()) {
			this.setVisible(false);
			return;
		}
		
		// Copied before the new selection is saved so the old and new sets can be compared
		// afterwards to decide whether a new login is needed.
		Set<Long> oldQueueSelectedSet = new HashSet<Long>(PreferencesUtil.getAgentQueueSelectedSet());
		
		// Builds the selected skill ids from the checkbox names, e.g. boxes named 3 and 8 checked
		// give "3,8".
		StringBuffer b = new StringBuffer();
		for (JCheckBox box : queueCheckBoxList) {
			if (box.isSelected()) {
				if (b.length() > 0) {
					b.append(",");
				}
				b.append(box.getName());
			}
		}
        // When skills are listed but none is checked, the user is shown an error and the handler
        // returns before saving anything, so the dialog stays open; with no skill boxes at all an
        // empty selection is saved.
        if(queueCheckBoxList.size() > 0 && b.length() == 0 )
        {
			JCheckBox box0 = queueCheckBoxList.get(0);
			box0.requestFocus();
			JOptionPane.showMessageDialog(this, I18NUtil.getString("agent_state_dialog_validation_skill_not_selected"),
					I18NUtil.getString("common_title_error"), JOptionPane.ERROR_MESSAGE);
            return;
        }
		PreferencesUtil.setAgentQueueSelectedInfo(b.toString());
		Set<Long> newQueueSelectedSet = PreferencesUtil.getAgentQueueSelectedSet();
		boolean diffQueueSet = !oldQueueSelectedSet.equals(newQueueSelectedSet);
		
		HashSet<MediaType> newLoginTypes = new HashSet<MediaType>();
		// Only the media types whose login button is selected are requested; a type the user is
		// not configured for is never added.
		if (PreferencesUtil.isPhoneAgent() && phoneLoginRadioBtn.isSelected()) {
			newLoginTypes.add(MediaType.PHONE);
		}
		if (PreferencesUtil.isChatAgent() && chatLoginRadioBtn.isSelected()) {
			newLoginTypes.add(MediaType.CHAT);
		}
		AgentStatusType origState = WebAgent.agentState;
		// With no medium selected the agent is logged out, unless the current state is already
		// LOGOUT.
		if (newLoginTypes.size() == 0) {
			if (origState != AgentStatusType.LOGOUT) {
				WebAgent.getInstance().agentLogout();
			}
		} else {
			boolean same = checkSetEquals(WebAgent.agentLoginMediaTypes, newLoginTypes);
			// A new login is sent when the media types differ from the current ones or the queue
			// selection changed; an unchanged choice sends nothing.
			if (!same || diffQueueSet) {
				// Without a configured queue the login is skipped and only logged, but the option
				// settings below are still saved.
				if (PreferencesUtil.isAgentQueueEmpty()) {
					Log.e(AgentStateDialog.class.getSimpleName(), "No queue configured, cannot login ...");
				} else {
                    if (ApiVersion.isApi27Later()) {
                        Set<Long> selectedSkillSize = PreferencesUtil.getAgentQueueSelectedSet();
                        WebAgent.getInstance().agentLogin(newLoginTypes, selectedSkillSize);
                    } else {
                        WebAgent.getInstance().agentLogin(newLoginTypes);
                    }
				}
			}
		}
		
		// These settings are stored whatever the login outcome, because the login and logout calls
		// above do not stop the handler.
		PreferencesUtil.setAutoLogin(autoLoginCheckBtn.isSelected());
		PreferencesUtil.setAutoLogout(autoLogoutCheckBtn.isSelected());
		PreferencesUtil.setAutoReady(autoReadyCheckBox.isSelected());
		PreferencesUtil.setDisplayCallAttachedData(displayAttachedDataBtn.isSelected());
		
		// The combo index maps straight back into periodAry, e.g. index 13 stores 60 seconds.
		int selectedIndex = autoPeriod.getSelectedIndex();
		int selectedSeconds = (int) this.periodAry[selectedIndex];
		PreferencesUtil.setAutoReadySeconds( selectedSeconds );
		
		this.setVisible(false);
	}

	/**
	 * Same flow as the newer handler but without queue selection: a login is sent only when the
	 * selected media types differ from the current ones.
	 */
	private void btnConfirmActionPerformedOld(ActionEvent evt) {
		//非座席用戶，關閉視窗即可，以下功能都無法使用
		if (!PreferencesUtil.isAgent()) {
			this.setVisible(false);
			return;
		}
		HashSet<MediaType> newLoginTypes = new HashSet<MediaType>();
		if (PreferencesUtil.isPhoneAgent() && phoneLoginRadioBtn.isSelected()) {
			newLoginTypes.add(MediaType.PHONE);
		}
		if (PreferencesUtil.isChatAgent() && chatLoginRadioBtn.isSelected()) {
			newLoginTypes.add(MediaType.CHAT);
		}
		AgentStatusType origState = WebAgent.agentState;
		if (newLoginTypes.size() == 0) {
			if (origState != AgentStatusType.LOGOUT) {
				WebAgent.getInstance().agentLogout();
			}
		} else {
			boolean same = checkSetEquals(WebAgent.agentLoginMediaTypes, newLoginTypes);
			if (!same) {
				WebAgent.getInstance().agentLogin(newLoginTypes);
			}
		}
		
		PreferencesUtil.setAutoLogin(autoLoginCheckBtn.isSelected());
		PreferencesUtil.setAutoLogout(autoLogoutCheckBtn.isSelected());
		PreferencesUtil.setAutoReady(autoReadyCheckBox.isSelected());
		PreferencesUtil.setDisplayCallAttachedData(displayAttachedDataBtn.isSelected());
		
		int selectedIndex = autoPeriod.getSelectedIndex();
		int selectedSeconds = (int) this.periodAry[selectedIndex];
		PreferencesUtil.setAutoReadySeconds( selectedSeconds );
		
		this.setVisible(false);
	}

    /**
     * Two sets count as equal only when both are non-null, have the same size and the first
     * contains every element of the second, e.g. {PHONE} against {PHONE, CHAT} fails on size; a
     * null set always compares unequal.
     */
    public static boolean checkSetEquals(Set<?> set1, Set<?> set2) {
		if (set1 == null || set2 == null) {
			return false;
		}
		
		if (set1.size() != set2.size()) {
            return false;
        }
        
        return set1.containsAll(set2);
    }

}

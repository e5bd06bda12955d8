/*
 * Swing settings panel that edits a voice configuration: the prompt language, a numeric voice
 * password, and whether an email is sent when new messages arrive. loadData fills the language
 * combo from a JSON list stored in preferences under LANGUAGE_SETTING, and sets the email checkbox
 * from the given voice JSON. The Apply buttons take the callback's voice JSON, put the edited
 * fields into it and pass it to WebAgent. The callback supplies both the data to save and the
 * close action, which Cancel uses and Apply & Close uses after a successful save. loadData must
 * run before saving for a languageId to be written, since only it fills the language list.
 */
package com.torbeto.ezuc.client.setting;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.component.RoundedCornerPanel;
import com.torbeto.ezuc.client.component.UCScrollPane;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoAttendantControlPanel extends JPanel {
    // VARIABLES
    private JScrollPane autoAttendantScrollPanel;
    /**
     * Sits inside the scroll pane in one column: row 0 holds the rounded settings panel, row 1 the
     * bottom padding.
     */
    private JPanel autoAttendantInsidePanel;
    /**
     * White panel with three label/control rows at grid rows 0, 2 and 4, and separators at rows 1
     * and 3.
     */
    private RoundedCornerPanel autoAttendantTopPanel;
    /**
     * Has weighty 1.0, so it takes all spare vertical space and keeps the settings panel pinned to
     * the top of the viewport.
     */
    private JLabel autoAttendantBottomPadding;
    private JLabel languageLabel;
    private JComboBox<LanguageItem> languageBox;
    /**
     * Shared by the combo box and the save path; only loadLanguageData fills it, and it is cleared
     * on each load.
     */
    private DefaultComboBoxModel<LanguageItem> languageBoxModel = new DefaultComboBoxModel<>();
    private JLabel voicePassLabel;
    /**
     * A blank entry means the password is left unchanged on save.
     */
    private JPasswordField txtNewPassword;
    private JLabel newNoticeEmailLabel;
    private JCheckBox newNoticeEmailCheckBox;

    private AdvancedSettingCallback mCallback;

    public AutoAttendantControlPanel(AdvancedSettingCallback callback) {
        this.mCallback = callback;
        BorderLayout autoAttendantControlLayout = new BorderLayout();
        autoAttendantControlLayout.setVgap(10);

        setLayout(autoAttendantControlLayout);
        setBorder(BorderFactory.createEmptyBorder(15, 10, 15, 10));

        autoAttendantScrollPanel = new UCScrollPane(10);
        add(autoAttendantScrollPanel, BorderLayout.CENTER);

        autoAttendantInsidePanel = new JPanel();
        autoAttendantScrollPanel.setViewportView(autoAttendantInsidePanel);
        autoAttendantInsidePanel.setLayout(new GridBagLayout());

        int insidePanelY = 0;
        autoAttendantTopPanel = new RoundedCornerPanel();
        // The post-increment gives this panel row 0 and leaves row 1 for the bottom padding.
        autoAttendantInsidePanel.add(autoAttendantTopPanel, new GridBagConstraints(0, insidePanelY++,
                1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        autoAttendantTopPanel.setLayout(new GridBagLayout());
        autoAttendantTopPanel.setBackground(Color.WHITE);

        // Language
        {
            languageLabel = new JLabel();
            autoAttendantTopPanel.add(languageLabel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 8, 6, 8), 0, 0));
            languageLabel.setText(I18NUtil.getString("setting_label_prompt_lang"));
            languageLabel.setFont(UIConstants.FONT_12_BOLD);
        }
        {
            languageBox = new JComboBox<LanguageItem>();
            // weightx 1.0 gives the control column the spare width, while fill NONE keeps the
            // combo at its preferred size.
            autoAttendantTopPanel.add(languageBox, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 8, 6, 8), 0, 0));
            languageBox.setFont(UIConstants.FONT_12_PLAIN);
            languageBox.setModel(languageBoxModel);
            languageBox.setRenderer(new LanguageSelectionRenderer());
        }

        JSeparator separator = new JSeparator();
        autoAttendantTopPanel.add(separator, new GridBagConstraints(0, 1,
                2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        separator.setForeground(Color.LIGHT_GRAY);
        // A huge preferred width, together with HORIZONTAL fill across both columns, makes the
        // 1-pixel line span the whole panel.
        separator.setPreferredSize(new Dimension(Integer.MAX_VALUE, 1));

        // Voice Password
        {
            voicePassLabel = new JLabel();
            autoAttendantTopPanel.add(voicePassLabel, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 8, 6, 8), 0, 0));
            voicePassLabel.setText(I18NUtil.getString("setting_label_voice_pwd"));
            voicePassLabel.setFont(UIConstants.FONT_12_BOLD);
        }
        {
            txtNewPassword = new JPasswordField(10);
            autoAttendantTopPanel.add(txtNewPassword, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 8, 6, 8), 0, 0));
        }
        JSeparator separator2 = new JSeparator();
        autoAttendantTopPanel.add(separator2, new GridBagConstraints(0, 3,
                2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        separator2.setForeground(Color.LIGHT_GRAY);
        separator2.setPreferredSize(new Dimension(Integer.MAX_VALUE, 1));

        // Voice Email
        {
            newNoticeEmailLabel = new JLabel();
            autoAttendantTopPanel.add(newNoticeEmailLabel, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 8, 6, 8), 0, 0));
            newNoticeEmailLabel.setText(I18NUtil.getString("setting_label_send_email_if_new_msgs_received"));
            newNoticeEmailLabel.setFont(UIConstants.FONT_12_BOLD);
        }
        {
            newNoticeEmailCheckBox = new JCheckBox();
            autoAttendantTopPanel.add(newNoticeEmailCheckBox, new GridBagConstraints(1, 4, 1, 1, 1.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 8, 6, 8), 0, 0));
            // Non-opaque, so the white background of the rounded panel shows through.
            newNoticeEmailCheckBox.setOpaque(false);
            newNoticeEmailCheckBox.setFont(UIConstants.FONT_12_PLAIN);
        }

        autoAttendantBottomPadding = new JLabel();
        autoAttendantInsidePanel.add(autoAttendantBottomPadding, new GridBagConstraints(0, insidePanelY++, 1, 1, 1.0,
                1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        JPanel actionPanel = new JPanel();
        add(actionPanel, BorderLayout.SOUTH);
        FlowLayout flowLayout = new FlowLayout();
        flowLayout.setAlignment(FlowLayout.CENTER);
        actionPanel.setLayout(flowLayout);
        actionPanel.setOpaque(false);
        {
            JButton btnSaveAutoAttendant = new JButton();
            actionPanel.add(btnSaveAutoAttendant);
            btnSaveAutoAttendant.setText(I18NUtil.getString("common_btn_apply"));
            btnSaveAutoAttendant.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    btnSaveAutoAttendantActionPerformed(evt);
                }
            });
        }
        {
            JButton btnSaveCloseAutoAttendant = new JButton();
            actionPanel.add(btnSaveCloseAutoAttendant);
            btnSaveCloseAutoAttendant.setText(I18NUtil.getString("common_btn_apply_close"));
            btnSaveCloseAutoAttendant.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    btnSaveCloseAutoAttendantActionPerformed(evt);
                }
            });
        }
        {
            JButton btnCancelAutoAttendant = new JButton();
            actionPanel.add(btnCancelAutoAttendant);
            btnCancelAutoAttendant.setText(I18NUtil.getString("common_btn_cancel"));
            btnCancelAutoAttendant.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    mCallback.onClose();
                }
            });
        }
    }

    /**
     * Closes only when the save returns true; after a validation error or a JSON failure the panel
     * stays open.
     */
    protected void btnSaveCloseAutoAttendantActionPerformed(ActionEvent evt) {
        boolean result = btnSaveAutoAttendantActionPerformed(evt);
        if (result) {
            mCallback.onClose();
        }
    }

    /**
     * Returns false on a non-digit password or a JSON failure. Otherwise it returns true, after
     * sending the update if any field was written. Because the checkbox is created in the
     * constructor, the email flag is written on every save that passes validation. The update is
     * therefore sent even when the password is blank and the language list is empty.
     */
    protected boolean btnSaveAutoAttendantActionPerformed(ActionEvent evt) {
        final JSONObject voiceData;
        try {
            voiceData = mCallback.getVoiceData();
            if (voiceData == null) {
                // A missing object is turned into a JSONException, so it takes the same
                // log-and-return-false path as other JSON errors.
                throw new JSONException("voice data is missing");
            }

            boolean doUpdate = false;
            if (txtNewPassword != null) {
                char[] passwordAry = txtNewPassword.getPassword();
                // The value is trimmed first, so input of only spaces counts as blank and skips
                // the password. For example, "12a4" opens the error dialog and returns before any
                // field is put or any update is sent.
                String password = new String(passwordAry).trim();
                if (StringUtils.isNotBlank(password)) {
                    if (!TextUtils.isDigitsOnly(password)) {
                        JOptionPane.showMessageDialog(this, I18NUtil.getString("setting_label_voice_pwd_only_number"),
                                I18NUtil.getString("common_title_error"), JOptionPane.ERROR_MESSAGE);
                        txtNewPassword.requestFocus();
                        return false;
                    }
                    voiceData.put("voicePassword", password);
                    // Overwrites the array returned by getPassword with '0' characters once its
                    // contents have been stored.
                    Arrays.fill(passwordAry, '0');
                    doUpdate = true;
                }
            }
            if (languageBoxModel != null) {
                // The selection is null only when the model is empty. Adding the first element to
                // a DefaultComboBoxModel selects it.
                LanguageItem data = (LanguageItem) languageBoxModel.getSelectedItem();
                // the list stays empty when no language setting is stored
                if (data != null) {
                    // The default entry carries id -1, so choosing it sends languageId -1.
                    voiceData.put("languageId", data.getId());
                    doUpdate = true;
                }
            }
            if (newNoticeEmailCheckBox != null) {
                voiceData.put("subscribeRecEmailFlag", newNoticeEmailCheckBox.isSelected());
                doUpdate = true;
            }
            if (doUpdate) {
                WebAgent.getInstance().updateVoiceConfigNew(voiceData);
            }
            return true;
        } catch (JSONException e1) {
            // The same tag and message are logged for every JSON failure in the save, not only for
            // language errors.
            Log.e(getClass().getSimpleName(), "setLanguage", e1);
            return false;
        }
    }

    /**
     * Loads the language first, then the email flag. voiceData must not be null, because both
     * loaders call has on it.
     */
    public void loadData(JSONObject voiceData) {
        // loading language .................................
        loadLanguageData(voiceData);

        // loading email notification .................................
        loadEmailNotification(voiceData);
    }

    private void loadEmailNotification(JSONObject voiceData) {
        boolean emailFlag = false;
        // A missing key leaves the checkbox cleared, so stale state from an earlier load does not
        // carry over.
        if (voiceData.has("subscribeRecEmailFlag")) {
            emailFlag = voiceData.optBoolean("subscribeRecEmailFlag", false);
        }
        newNoticeEmailCheckBox.setSelected(emailFlag);
    }

    private void loadLanguageData(JSONObject voiceData) {
        // Clearing first keeps repeated loads from duplicating entries.
        languageBoxModel.removeAllElements();

        // If nothing is stored, the model stays empty. The save then writes no languageId.
        final String languageJsonStr = PreferencesUtil.getString(UCChatClient.context, "LANGUAGE_SETTING", "");
        if (!TextUtils.isEmpty(languageJsonStr)) {
            try {
                // 0 is used when voiceData has no languageId, so an item with id 0 is selected in
                // that case.
                int languageId = 0;
                if (voiceData.has("languageId")) {
                    languageId = voiceData.getInt("languageId");
                }
                // Added first, the default entry is selected automatically and stays selected
                // unless a listed id matches. For example, languageId 3 with stored ids 1 and 3
                // gives the entries default, 1, 3, with 3 selected.
                languageBoxModel.addElement(new LanguageItem(-1, I18NUtil.getString("setting_label_prompt_lang_default")));

                // If this parse fails, the model keeps only the default entry. If a later element
                // fails, the model keeps the entries added before it.
                JSONArray arr = new JSONArray(languageJsonStr);
                final int size = arr.length();
                for (int i = 0; i < size; i++) {
                    JSONObject temp = (JSONObject) arr.get(i);
                    int id = temp.getInt("id");
                    String name = temp.getString("name");
                    LanguageItem data = new LanguageItem(id, name);
                    languageBoxModel.addElement(data);
                    // If the same id appears more than once, the last matching item ends up
                    // selected.
                    if (languageId == id) {
                        languageBoxModel.setSelectedItem(data);
                    }
                }
            } catch (JSONException e1) {
                Log.e(getClass().getSimpleName(), "setLanguage", e1);
            }
        }
    }
}

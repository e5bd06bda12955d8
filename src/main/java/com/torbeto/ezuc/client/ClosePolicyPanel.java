/*
 * Panel that asks whether closing the main window should minimize the application or end the
 * session, and then acts on the answer. It is laid out as one GridBagLayout column: a title, a
 * separator, two grouped radio buttons, a stretching spacer, a "remember" checkbox and a confirm
 * button. Only the confirm button triggers any work. It first hides the client's glass panel. If
 * "remember" is ticked, it saves the chosen policy through PreferencesUtil. Finally it either
 * iconifies the UCChatClient frame or logs out through WebAgent.
 */
package com.torbeto.ezuc.client;

import com.torbeto.ezuc.client.component.RoundedCornerPanel;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;

/**
 * 關閉視窗時的處理方式選擇面板（最小化或關閉）
 */
public class ClosePolicyPanel extends RoundedCornerPanel {
    
    private JLabel lblTitle;
    private JSeparator jSeparator1;
    private JRadioButton rbCloseEZDesktop;
    private JRadioButton rbMinimizeEZDesktop;
    private JCheckBox chbRememberPolicy;
    private JLabel lblPadding;
    private JButton btnConfirm;

    /**
     * Holds both radio buttons so that selecting one clears the other; together with the
     * preselected minimize option, exactly one is selected at any time.
     */
    ButtonGroup buttonGroup1 = new ButtonGroup();

    /**
     * Standalone preview that shows the panel in a packed frame, which disposes itself on close.
     */
    public static void main(String[] args) {
        JFrame frame = new JFrame();
        frame.getContentPane().add(new ClosePolicyPanel());
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.pack();
        frame.setVisible(true);
    }

    public ClosePolicyPanel() {
        super();
        initGUI();
    }
    
    /**
     * Builds rows 0 to 6 of a single grid column in visual order. Any exception is only printed,
     * so a failure partway leaves the panel with the rows added up to that point.
     */
    private void initGUI() {
        try {
            GridBagLayout thisLayout = new GridBagLayout();
            setLayout(thisLayout);
            // Fixed preferred size of 260 by 185 pixels, which pack() uses when the panel is shown
            // in a frame.
            setPreferredSize(new Dimension(260, 185));
            setBackground(UIConstants.COLOR_DIALOG_BACKGROUND);
            {
                lblTitle = new JLabel();
                add(lblTitle, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 20, 10, 20), 0, 0));
                // The localized title is a format string whose placeholder is filled with the
                // application name; the two radio labels are built the same way.
                lblTitle.setText(String.format(I18NUtil.getString("setting_label_close_policy"),I18NUtil.getAppName()));
                lblTitle.setFont(UIConstants.FONT_16_BOLD);
                lblTitle.setForeground(UIConstants.COLOR_DIALOG_TITLE);
            }
            {
                jSeparator1 = new JSeparator();
                add(jSeparator1, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            }
            {
                rbMinimizeEZDesktop = new JRadioButton();
                add(rbMinimizeEZDesktop, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 20, 0, 20), 0, 0));
                rbMinimizeEZDesktop.setText(
                        String.format(I18NUtil.getString("setting_label_close_policy_minimize"),I18NUtil.getAppName()));
                // Preselecting minimize guarantees the group never has an empty selection. The
                // confirm handler depends on this when it treats "minimize not selected" as
                // "close".
                rbMinimizeEZDesktop.setSelected(true);
                // Non-opaque, so the rounded panel's dialog background shows through behind the
                // button; the other radios and the checkbox do the same.
                rbMinimizeEZDesktop.setOpaque(false);
                rbMinimizeEZDesktop.setFont(UIConstants.FONT_12_PLAIN);
            }
            {
                buttonGroup1.add(rbMinimizeEZDesktop);
            }
            {
                rbCloseEZDesktop = new JRadioButton();
                add(rbCloseEZDesktop, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 20, 0, 20), 0, 0));
                rbCloseEZDesktop.setText(
                        String.format(I18NUtil.getString("setting_label_close_policy_close"),I18NUtil.getAppName()));
                rbCloseEZDesktop.setOpaque(false);
                rbCloseEZDesktop.setFont(UIConstants.FONT_12_PLAIN);
            }
            {
                buttonGroup1.add(rbCloseEZDesktop);
            }
            {
                lblPadding = new JLabel();
                // Empty label with weights of 1.0 that absorbs all spare vertical space, pushing
                // the checkbox and the confirm button to the bottom edge.
                add(lblPadding, new GridBagConstraints(0, 4, 1, 1, 1.0, 1.0,
                        GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            }
            {
                chbRememberPolicy = new JCheckBox();
                add(chbRememberPolicy, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 20, 0, 20), 0, 0));
                chbRememberPolicy.setText(I18NUtil.getString("setting_label_close_policy_remember"));
                chbRememberPolicy.setOpaque(false);
                // Ticked by default, so confirming without touching it persists the choice.
                chbRememberPolicy.setSelected(true);
                chbRememberPolicy.setFont(UIConstants.FONT_12_PLAIN);
            }
            {
                btnConfirm = new JButton();
                add(btnConfirm, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0,
                        GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10,10,10,10), 0, 0));
                btnConfirm.setText(I18NUtil.getString("common_btn_ok"));
                btnConfirm.setMinimumSize(new Dimension(75, 30));
                btnConfirm.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent evt) {
                        btnConfirmActionPerformed(evt);
                    }
                });
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Order matters: the glass panel is hidden before the window is iconified or the session is
     * ended. The preference is written before acting, so a remembered choice is stored even when
     * the chosen action is logout.
     */
    private void btnConfirmActionPerformed(ActionEvent evt) {
        UCChatClient.getInstance().hideGlassPanel();
        if (chbRememberPolicy.isSelected()) {
            // Stores minimize or close, whichever radio is selected; if the checkbox is cleared,
            // nothing is saved and the dialog applies only to this close.
            PreferencesUtil.setClosePolicy(rbMinimizeEZDesktop.isSelected()
                    ?PreferencesUtil.ClosePolicy.minimize
                    :PreferencesUtil.ClosePolicy.close);
        }
        // Because the two radios are grouped, minimize not being selected means close was chosen.
        if (rbMinimizeEZDesktop.isSelected()) {
            UCChatClient.getInstance().setState(JFrame.ICONIFIED);
        } else {
            // Close path: calls WebAgent's logout with the fixed arguments 2002 and false instead
            // of iconifying the frame.
            WebAgent.getInstance().logout(2002, false);
        }
    }
    
}

/*
 * Builds a rounded panel that asks a yes/no question, laid out in a GridBagLayout with a bold
 * title, a separator, a message and two buttons. The constructor runs initGUI first, then sets the
 * title and message and attaches the caller's actions to the buttons. The actions, not the panel,
 * decide what yes and no do.
 */
package com.torbeto.ezuc.client.phone;

import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.component.RoundedCornerPanel;
import com.torbeto.ezuc.client.resource.I18NUtil;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

/**
 * A generic confirm panel.
 */
public class ConfirmPanel extends RoundedCornerPanel {
    private JLabel lblTitle;
    private JSeparator jSeparator1;
    private JLabel lblMessage;
    private JButton btnYes;
    private JButton btnNo;

    /**
     * Shows the panel in its own frame with no actions, so both buttons fall back to the localized
     * yes/no labels.
     */
    public static void main(String[] args) {
        JFrame frame = new JFrame();
        frame.getContentPane().add(new ConfirmPanel("標題", "<html>確認窗格，可以選擇是或否，並可以設定是/否選項的執行動作</html>", null, null));
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.pack();
        frame.setVisible(true);
    }


    public ConfirmPanel(String title, String message, Action yesAction, Action noAction) {
        initGUI();
        this.lblTitle.setText(title);
        this.lblMessage.setText(message);
        // setAction copies the action's NAME into the button text. The checks below put the
        // localized yes/no text back when there is no action or the action has no name.
        this.btnYes.setAction(yesAction);
        this.btnNo.setAction(noAction);
        if (yesAction == null || yesAction.getValue(Action.NAME) == null) {
            this.btnYes.setText(I18NUtil.getString("common_btn_yes"));
        }
        if (noAction == null || noAction.getValue(Action.NAME) == null) {
            this.btnNo.setText(I18NUtil.getString("common_btn_no"));
        }
    }

    private void initGUI() {
        try {
            GridBagLayout thisLayout = new GridBagLayout();
            this.setLayout(thisLayout);
            this.setBackground(UIConstants.COLOR_DIALOG_BACKGROUND);
            {
                lblTitle = new JLabel();
                // The title, separator and message each span both columns, while the two buttons
                // share row 3 with one column each.
                this.add(lblTitle, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 20, 10, 20), 0, 0));
                lblTitle.setText(I18NUtil.getString("chatroom_title_name"));
                lblTitle.setFont(UIConstants.FONT_16_BOLD);
                lblTitle.setForeground(UIConstants.COLOR_DIALOG_TITLE);
            }
            {
                jSeparator1 = new JSeparator();
                this.add(jSeparator1, new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            }
            {
                lblMessage = new JLabel();
                // Only the message has weight in both directions, so it takes all spare space and
                // keeps the buttons at their size along the bottom.
                this.add(lblMessage, new GridBagConstraints(0, 2, 2, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(10, 20, 0, 20), 0, 0));
                lblMessage.setVerticalAlignment(SwingConstants.TOP);
                // A single space gives the label a height before the real text is set. The message
                // can be HTML, as in main, so that long text wraps.
                lblMessage.setText(" ");
                lblMessage.setFont(UIConstants.FONT_12_PLAIN);
            }
            {
                btnYes = new JButton();
                this.add(btnYes, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 20, 10, 0), 0, 0));
                btnYes.setText(I18NUtil.getString("common_btn_yes"));
                btnYes.setFont(UIConstants.FONT_12_PLAIN);
                // Both buttons are kept at least 75 by 30 pixels.
                btnYes.setMinimumSize(new Dimension(75, 30));
            }
            {
                btnNo = new JButton();
                this.add(btnNo, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 10, 20), 0, 0));
                btnNo.setText(I18NUtil.getString("common_btn_no"));
                btnNo.setFont(UIConstants.FONT_12_PLAIN);
                btnNo.setPreferredSize(new Dimension(75, 30));
                btnNo.setMinimumSize(new Dimension(75, 30));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

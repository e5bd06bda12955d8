/*
 * Offers a choice of customer level 1 to 5 in a small popup. Five radio buttons share one
 * ButtonGroup, so only one appears selected. rbMap maps each level number to its button, so
 * setLevel can preselect the caller's current value. Clicking a button passes its number to the
 * callback given at construction and then hides the popup.
 */
package com.torbeto.ezuc.client.wechat;

import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.component.RoundedCornerPanel;
import com.torbeto.ezuc.client.component.UCPopupWindow;
import com.torbeto.ezuc.client.resource.I18NUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;

import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * A single-column popup whose width is fixed at 130 pixels by getPreferredSize.
 */
public class WechatLevelPopup extends UCPopupWindow {

    /**
     * Text colour shared by all five level buttons.
     */
    private static final Color COLOR_LEVEL = new Color(0x20, 0x20, 0x20);

    private JPanel panelContent;
    private JLabel lblTitle;
    private JRadioButton btnLevel1;
    private JRadioButton btnLevel2;
    private JRadioButton btnLevel3;
    private JRadioButton btnLevel4;
    private JRadioButton btnLevel5;
    private JSeparator jSeparator1;
    private JSeparator jSeparator2;
    private JSeparator jSeparator3;
    private JSeparator jSeparator4;
    private JSeparator jSeparator5;

    /**
     * Receives the chosen level; it is read at click time, not when the listeners are attached.
     */
    private WechatLevelPopupCallback wechatInfoPopupCallback;

    /**
     * Keys 1 to 5 map to the matching buttons; it is filled in the constructor after initGUI has
     * created them.
     */
    private HashMap<Integer, JRadioButton> rbMap = new HashMap<>();

    /**
     * Shows this popup in a standalone frame.
     */
    public static void main(final String[] args) {
        // Preview with a null callback and no owner data; it is only for looking at the layout.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JFrame frame = new JFrame();
                WechatLevelPopup inst = new WechatLevelPopup(frame, null);
                inst.setVisible(true);
            }
        });
    }

    /**
     * initGUI must run first because the buttons added to the group and the map are created there.
     */
    public WechatLevelPopup(JFrame frame, WechatLevelPopupCallback wechatInfoPopupCallback) {
        super(frame);
        initGUI();

        this.wechatInfoPopupCallback = wechatInfoPopupCallback;

        // Grouping makes the buttons mutually exclusive, so both a click and setLevel deselect the
        // previously selected level.
        ButtonGroup group = new ButtonGroup();
        group.add(btnLevel1);
        group.add(btnLevel2);
        group.add(btnLevel3);
        group.add(btnLevel4);
        group.add(btnLevel5);
        rbMap.put(1, btnLevel1);
        rbMap.put(2, btnLevel2);
        rbMap.put(3, btnLevel3);
        rbMap.put(4, btnLevel4);
        rbMap.put(5, btnLevel5);
    }

    /**
     * Puts the title at row 0, separators on the odd rows and the level buttons on the even rows 2
     * to 10, all in one column with weightx 1.0 and horizontal fill so they stretch to the popup
     * width. Any exception is only printed.
     */
    private void initGUI() {
        try {

            panelContent = new RoundedCornerPanel();
            GridBagLayout panelContentLayout = new GridBagLayout();
            this.getContentPane().add(panelContent, BorderLayout.CENTER);
            panelContent.setLayout(panelContentLayout);
            panelContent.setBackground(new Color(236, 236, 236));
            {
                lblTitle = new JLabel();
                panelContent.add(lblTitle, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 12, 5, 0), 0, 0));
                lblTitle.setText(I18NUtil.getString("wechat_cust_level"));
                lblTitle.setFont(UIConstants.FONT_14_BOLD);
                lblTitle.setForeground(new Color(0, 0x80, 0xC0));
            }
            {
                jSeparator1 = new JSeparator();
                panelContent.add(jSeparator1, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            }
            {
                btnLevel1 = new JRadioButton();
                panelContent.add(btnLevel1, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 12, 5, 0), 0, 0));
                btnLevel1.setText("Level 1");
                btnLevel1.setFont(UIConstants.FONT_12_PLAIN);
                btnLevel1.setForeground(COLOR_LEVEL);
                btnLevel1.setFocusPainted(false);
                btnLevel1.setOpaque(false);
                btnLevel1.setHorizontalAlignment(SwingConstants.LEFT);
                // Each button forwards to its own handler, which reports that button's fixed level
                // number.
                btnLevel1.addActionListener(new ActionListener() {

                    public void actionPerformed(ActionEvent evt) {
                        btnLevel1ActionPerformed(evt);
                    }
                });
            }
            {
                jSeparator2 = new JSeparator();
                panelContent.add(jSeparator2, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            }
            {
                btnLevel2 = new JRadioButton();
                panelContent.add(btnLevel2, new GridBagConstraints(0, 4, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 12, 5, 0), 0, 0));
                btnLevel2.setText("Level 2");
                btnLevel2.setFont(UIConstants.FONT_12_PLAIN);
                btnLevel2.setForeground(COLOR_LEVEL);
                btnLevel2.setFocusPainted(false);
                btnLevel2.setOpaque(false);
                btnLevel2.setHorizontalAlignment(SwingConstants.LEFT);
                btnLevel2.addActionListener(new ActionListener() {

                    public void actionPerformed(ActionEvent evt) {
                        btnLevel2ActionPerformed(evt);
                    }
                });
            }
            {
                jSeparator3 = new JSeparator();
                panelContent.add(jSeparator3, new GridBagConstraints(0, 5, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            }
            {
                btnLevel3 = new JRadioButton();
                panelContent.add(btnLevel3, new GridBagConstraints(0, 6, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 12, 5, 0), 0, 0));
                btnLevel3.setText("Level 3");
                btnLevel3.setFont(UIConstants.FONT_12_PLAIN);
                btnLevel3.setForeground(COLOR_LEVEL);
                btnLevel3.setFocusPainted(false);
                btnLevel3.setOpaque(false);
                btnLevel3.setHorizontalAlignment(SwingConstants.LEFT);
                btnLevel3.addActionListener(new ActionListener() {

                    public void actionPerformed(ActionEvent evt) {
                        btnLevel3ActionPerformed(evt);
                    }
                });
            }
            {
                jSeparator4 = new JSeparator();
                panelContent.add(jSeparator4, new GridBagConstraints(0, 7, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            }
            {
                btnLevel4 = new JRadioButton();
                panelContent.add(btnLevel4, new GridBagConstraints(0, 8, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 12, 5, 0), 0, 0));
                btnLevel4.setText("Level 4");
                btnLevel4.setFont(UIConstants.FONT_12_PLAIN);
                btnLevel4.setForeground(COLOR_LEVEL);
                btnLevel4.setFocusPainted(false);
                btnLevel4.setOpaque(false);
                btnLevel4.setHorizontalAlignment(SwingConstants.LEFT);
                btnLevel4.addActionListener(new ActionListener() {

                    public void actionPerformed(ActionEvent evt) {
                        btnLevel4ActionPerformed(evt);
                    }
                });
            }
            {
                jSeparator5 = new JSeparator();
                panelContent.add(jSeparator5, new GridBagConstraints(0, 9, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            }
            {
                btnLevel5 = new JRadioButton();
                panelContent.add(btnLevel5, new GridBagConstraints(0, 10, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 12, 5, 0), 0, 0));
                btnLevel5.setText("Level 5");
                btnLevel5.setFont(UIConstants.FONT_12_PLAIN);
                btnLevel5.setForeground(COLOR_LEVEL);
                btnLevel5.setFocusPainted(false);
                btnLevel5.setOpaque(false);
                btnLevel5.setHorizontalAlignment(SwingConstants.LEFT);
                btnLevel5.addActionListener(new ActionListener() {

                    public void actionPerformed(ActionEvent evt) {
                        btnLevel5ActionPerformed(evt);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Selects the button for the given level. A value outside 1 to 5, such as 0 or 6, matches no
     * button and leaves the previous selection unchanged.
     */
    public void setLevel(int level) {
        JRadioButton rb = rbMap.get(level);
        if (rb != null) {
            rb.setSelected(true);
        }
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension prefSize = super.getPreferredSize();
        prefSize.width = 130;
        return prefSize;
    }

    /**
     * The callback runs before the popup hides; the four handlers below follow the same order with
     * their own level number.
     */
    private void btnLevel1ActionPerformed(ActionEvent evt) {
        wechatInfoPopupCallback.wechatLevelSelected(1);
        this.setVisible(false);
    }

    private void btnLevel2ActionPerformed(ActionEvent evt) {
        wechatInfoPopupCallback.wechatLevelSelected(2);
        this.setVisible(false);
    }

    private void btnLevel3ActionPerformed(ActionEvent evt) {
        wechatInfoPopupCallback.wechatLevelSelected(3);
        this.setVisible(false);
    }

    private void btnLevel4ActionPerformed(ActionEvent evt) {
        wechatInfoPopupCallback.wechatLevelSelected(4);
        this.setVisible(false);
    }

    private void btnLevel5ActionPerformed(ActionEvent evt) {
        wechatInfoPopupCallback.wechatLevelSelected(5);
        this.setVisible(false);
    }

}

/*
 * Builds a dialog panel that lists PBX sites as radio buttons, one per entry in the site arrays,
 * and reports the chosen index through a callback. The constructor stores its arguments in fields,
 * then initGUI installs the grid layout, title and top separator. After that, initSiteGUI adds the
 * site buttons, a second separator and the confirm button below them. Every site button joins one
 * group and carries its array index as its action command, which the confirm handler parses back
 * into the index it passes on.
 */
package com.torbeto.ezuc.client.main;

import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.component.RoundedCornerPanel;
import com.torbeto.ezuc.client.resource.I18NUtil;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;

public class ChoosePBXSitePanel extends RoundedCornerPanel {
    private JLabel lblTitle;
    private JSeparator jSeparator1;
    private JSeparator jSeparator2;
    private JLabel lblPadding;
    private JButton btnConfirm;

    /**
     * Groups the site buttons so that selecting one clears the others; the confirm handler reads
     * the current selection from this group.
     */
    ButtonGroup buttonGroup1 = new ButtonGroup();
    /**
     * These are parallel arrays: initSiteGUI loops over siteIds.length but reads siteNames at the
     * same index, so siteNames must be at least as long as siteIds.
     */
    String[] siteIds;
    String[] siteNames;
    /**
     * This is the index of the site shown selected at start; -1 selects the first site instead.
     */
    int currentSiteIndex;

    boolean ringOnChoosePbxSite = false;
    ChoosePBXSiteCallback callback;

    public static void main(String[] args) {
        // for UI testing
        JFrame frame = new JFrame();
        // A null callback is accepted here, so pressing confirm in this test window reports
        // nothing.
        frame.getContentPane().add(new ChoosePBXSitePanel(new String[] { "0", "1", "2" }, new String[] { "台北", "上海", "北京" }, 1, true, null));
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.pack();
        frame.setVisible(true);
    }

    /**
     * 選擇站台以後的 callback(站台index, 是否鈴聲)
     */
    static public interface ChoosePBXSiteCallback {
        /**
         * siteIndex is the position in the siteIds and siteNames arrays given to the panel, not
         * the site ID itself.
         */
        public void pbxSiteConfirmed(int siteIndex, boolean ringOnChoosePbxSite);
    }

    /**
     * 
     * @param siteIds 站台ID array
     * @param siteNames 站台名稱 array
     * @param currentSiteIndex 目前站台的index，欲開始狀態(顯示選中狀態)
     * @param ringOnChoosePbxSite 初始是否選擇鈴聲
     * @param callback ChoosePBXSiteCallback，選擇按鈕後做事情
     */
    public ChoosePBXSitePanel(String[] siteIds, String[] siteNames, int currentSiteIndex, boolean ringOnChoosePbxSite, ChoosePBXSiteCallback callback) {
        super();
        // The fields are stored before the layout methods run, because initSiteGUI reads the
        // arrays, the start index and the callback.
        this.siteIds = siteIds;
        this.siteNames = siteNames;
        this.currentSiteIndex = currentSiteIndex;
        this.ringOnChoosePbxSite = ringOnChoosePbxSite;
        this.callback = callback;
        // initGUI must come first, since it installs the GridBagLayout that the constraint-based
        // adds in initSiteGUI rely on.
        initGUI();
        initSiteGUI();
    }

    private void initGUI() {
        // Any exception while building is printed and swallowed, which leaves the panel partly
        // built.
        try {
            GridBagLayout thisLayout = new GridBagLayout();
            this.setLayout(thisLayout);
            setBackground(UIConstants.COLOR_DIALOG_BACKGROUND);

            {
                //title
                lblTitle = new JLabel();
                this.add(lblTitle, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 20, 10, 20), 0, 0));
                lblTitle.setText(I18NUtil.getString("setting_label_select_phone_site"));
                lblTitle.setFont(UIConstants.FONT_16_BOLD);
                lblTitle.setForeground(UIConstants.COLOR_DIALOG_TITLE);
                // In the single grid column this 300 pixel width, plus the 20 pixel insets on each
                // side, sets the panel's minimum layout width.
                lblTitle.setPreferredSize(new Dimension(300, 20));
            }
            {
                jSeparator1 = new JSeparator();
                this.add(jSeparator1, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 20, 0), 0, 0));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initSiteGUI() {
        // Rows 0 and 1 hold the title and the first separator, so site rows start at 3. With three
        // sites they fill rows 3 to 5, the second separator takes row 6 and the confirm button
        // takes row 7.
        int rowIndex = 3;
        {
            //pbx sites
            for (int i = 0; i < siteIds.length; i++) {
                JRadioButton rbSite = new JRadioButton();
                this.add(rbSite, new GridBagConstraints(0, rowIndex++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 40, 5, 40), 0, 0));
                rbSite.setText(siteNames[i]);
                rbSite.setOpaque(false);
                rbSite.setFont(UIConstants.FONT_14_BOLD);
                rbSite.setForeground(UIConstants.COLOR_DIALOG_ITEM_BLUE);
                rbSite.setFocusPainted(false);
                // The loop index is stored as text so btnConfirmActionPerformed can turn the
                // selection back into an array index with Integer.parseInt.
                rbSite.setActionCommand(String.valueOf(i));
                buttonGroup1.add(rbSite);

                // With currentSiteIndex 1 and three sites, the second button starts selected; with
                // -1, the first one does.
                if (this.currentSiteIndex >= 0 && i == this.currentSiteIndex)
                    rbSite.setSelected(true);
                else if (this.currentSiteIndex == -1 && i == 0)
                    rbSite.setSelected(true);
            }

            //jSeparator2
            jSeparator2 = new JSeparator();
            this.add(jSeparator2, new GridBagConstraints(0, rowIndex++, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(20, 0, 0, 0), 0, 0));
        }
        {
            //confirm button
            btnConfirm = new JButton();
            this.add(btnConfirm, new GridBagConstraints(0, rowIndex++, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 10, 10, 10), 0, 0));
            btnConfirm.setText(I18NUtil.getString("common_btn_ok"));
            btnConfirm.setMinimumSize(new Dimension(75, 30));
            btnConfirm.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    btnConfirmActionPerformed(evt);
                }
            });
        }
    }

    /**
     * Does nothing when no callback was given; otherwise it reports the selected index together
     * with a false ring flag.
     */
    private void btnConfirmActionPerformed(ActionEvent evt) {
        if (callback != null) {
            // The group's selected model carries the action command set in initSiteGUI, so the
            // text "2" becomes index 2.
            int siteIndex = Integer.parseInt(buttonGroup1.getSelection().getActionCommand());
            boolean ringOnChoosePbxSite = false; //ring option is not offered
            callback.pbxSiteConfirmed(siteIndex, ringOnChoosePbxSite);
        }
    }

}

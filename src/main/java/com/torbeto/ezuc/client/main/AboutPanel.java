package com.torbeto.ezuc.client.main;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.component.RoundedCornerPanel;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.ToastUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.Properties;

import javax.swing.JFrame;
import javax.swing.JLabel;

public class AboutPanel extends RoundedCornerPanel {

    private JLabel lblLogo;
    private JLabel jLabel2;
    private JLabel lblPadding;
    private JLabel lblLicenseStatement;
    private JLabel lblLicense;
    private JLabel jLabel1;
    private JLabel lblVersion;

    /**
     * Counts presses on the version label and is shared by both mouse listeners; it goes back to 0
     * when it reaches five or when auto answer is turned off.
     */
    private int count;

    /**
     * Displays this panel inside a new JFrame.
     */
    public static void main(String[] args) {
        JFrame frame = new JFrame();
        frame.getContentPane().add(new AboutPanel());
        // pack sizes the test frame from the panel's 290x300 preferred size.
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.pack();
        frame.setVisible(true);
    }

    public AboutPanel() {
        super();
        this.initGUI();
        // loadValue writes into lblVersion, so it must run after initGUI has created that label.
        this.loadValue();
        count = 0;
    }

    private void initGUI() {
        try {
            GridBagLayout thisLayout = new GridBagLayout();
            this.setLayout(thisLayout);
            this.setPreferredSize(new Dimension(290, 300));
            this.setBackground(UIConstants.COLOR_DIALOG_BACKGROUND);
            lblLogo = new JLabel();
            // Each label sits in column 0 at its own gridy, rows 0 to 6 from top to bottom; only
            // the logo row has a 30 pixel top inset.
            this.add(lblLogo, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(30, 20, 20, 20), 0, 0));
            lblLogo.setIcon(UIConstants.ICON_LOGO100);

            lblVersion = new JLabel();
            this.add(lblVersion, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(6, 20, 0, 20), 0, 0));
            // This placeholder stays only until loadValue replaces it with the version it reads.
            lblVersion.setText("Unknown");
            lblVersion.setFont(UIConstants.FONT_12_PLAIN);

            // Pressing the version label five times enables auto answer
            lblVersion.addMouseListener(new MouseAdapter() {
                public void mousePressed(MouseEvent evt) {

                    // Presses one to four only increment the counter. The fifth makes it 5, saves
                    // auto answer as enabled and resets it to 0, so enabling again takes five more
                    // presses.
                    count++;
                    if (count >= 5) {
                        PreferencesUtil.setAutoAnswered(true);
                        count = 0;
                        ToastUtil.show(UCChatClient.context, "AUTO ANSERED ENABLED", 10);
                    }
                }
            });

            jLabel1 = new JLabel();
            this.add(jLabel1, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(20, 20, 0, 20), 0, 0));
            // This label and lblLicense start with empty text and take no space of their own
            // beyond their insets.
            jLabel1.setText("");
            jLabel1.setFont(UIConstants.FONT_12_PLAIN);
            jLabel1.setForeground(Color.BLUE);

            lblLicense = new JLabel();
            this.add(lblLicense, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 20, 0, 20), 0, 0));
            lblLicense.setText("");
            lblLicense.setFont(UIConstants.FONT_12_PLAIN);

            jLabel2 = new JLabel();
            this.add(jLabel2, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(20, 20, 0, 20), 0, 0));
            jLabel2.setText(I18NUtil.getString("setting_label_copyright_statement"));
            jLabel2.setFont(UIConstants.FONT_12_PLAIN);
            jLabel2.setForeground(Color.BLUE);

            lblLicenseStatement = new JLabel();
            this.add(lblLicenseStatement, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(6, 20, 0, 20), 0, 0));
            String detail = I18NUtil.getString("setting_label_copyright_details");
            lblLicenseStatement.setText("<html>" + detail + "</html>");
            lblLicenseStatement.setFont(UIConstants.FONT_12_PLAIN);
            lblLicenseStatement.addMouseListener(new MouseAdapter() {
                public void mousePressed(MouseEvent evt) {

                    // Clearing the counter means a partly finished five-press sequence has to
                    // start over after auto answer is turned off.
                    count = 0;
                    PreferencesUtil.setAutoAnswered(false);
                    ToastUtil.show(UCChatClient.context, "AUTO ANSERED DISABLED", 10);
                }
            });

            lblPadding = new JLabel();
            // This empty label is the only row with weight 1.0, so it takes all spare space and
            // keeps the rows above packed at the top.
            this.add(lblPadding, new GridBagConstraints(0, 6, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 20, 0, 20), 0, 0));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadValue() {
        Properties versionProp = new Properties();
        try {
            // The version comes from the release.version key; if reading the stream throws an
            // IOException the label goes back to Unknown.
            versionProp.load(this.getClass().getResourceAsStream("/version.info"));
            String releaseVersion = versionProp.getProperty("release.version");
            lblVersion.setText(releaseVersion);
        } catch (IOException e) {
            lblVersion.setText("Unknown");
        }
    }

}

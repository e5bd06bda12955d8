/*
 * Shows the login screen in a fixed-size, centered frame whose content is one LoginPanel. Closing
 * the frame does not hide it but logs out through WebAgent. showLoginPanel sets the panel's mode,
 * reloads the saved password and redraws. When the network is online it asks the panel to check
 * the background if a saved enterprise number or IP exists. The stored enterprise mode decides
 * which of the two is checked. onStop and onResume only forward to the panel.
 */
package com.torbeto.ezuc.client.login;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.mobile.ezuc.agent.NetworkService;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

public class LoginWindow extends JFrame {

    private LoginPanel loginPanel;

    public LoginWindow() {
        super();
        // The panel must exist before initGUI runs, because initGUI installs it as the content
        // pane.
        loginPanel = new LoginPanel();
        this.initGUI();
    }

    private void initGUI() {
        try {
            this.setTitle(I18NUtil.getAppName());
            this.setIconImages(UIConstants.APP_ICONS);
            // With DO_NOTHING_ON_CLOSE the frame stays open when its close button is pressed, so
            // the windowClosing handler below is the only reaction.
            this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
            this.setResizable(false);
            this.setMinimumSize(new Dimension(320, 540));

            // The size is set before centering because setLocationRelativeTo(null) centers the
            // frame using its current size; 340x560 also stays above the 320x540 minimum.
            this.setSize(340, 560);

            this.setLocationRelativeTo(null);
            this.setContentPane(loginPanel);

            this.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent evt) {
                    WebAgent.getInstance().logout(2002, false);
                }

                @Override
                public void windowIconified(WindowEvent e) {

                }

                @Override
                public void windowDeiconified(WindowEvent e) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showLoginPanel(LoginPanel.Mode mode) {
        loginPanel.setMode(mode);
        loginPanel.checkLoadLoginPassword();

        this.revalidate();
        this.repaint();

        // Offline, the panel is shown but no background check is made.
        if (NetworkService.getInstance().isOnline()) {
            String enterpriseNoMode = PreferencesUtil.getEnterpriseNoMode(UCChatClient.context);
            // The match ignores case; any other mode value, including null, takes the enterprise
            // IP branch.
            if ("MODE_ENT_NO".equalsIgnoreCase(enterpriseNoMode)) {
                String currentEnterpriseNo = PreferencesUtil.getEnterpriseNo(UCChatClient.context);
                if (!TextUtils.isBlank(currentEnterpriseNo)) {
                    loginPanel.checkBackground();
                }
            } else {
                String currentEnterpriseIp = PreferencesUtil.getEnterpriseIp(UCChatClient.context);
                if (!TextUtils.isBlank(currentEnterpriseIp)) {
                    loginPanel.checkBackground();
                }
            }
        }
    }

    public void onStop() {
        loginPanel.onStop();
    }

    public void onResume() {
        loginPanel.onResume();
    }
}

/*
 * Runs a Swing login form that collects an account and password, keeps them in PreferencesUtil and
 * drives a login through WebAgent. A manual attempt goes through prepareManualLogin, which
 * validates the input, confirms an account change, makes sure an enterprise number or address is
 * set, saves the settings and switches to CHECK_MANUAL. It then calls checkLoginProcess, which
 * turns a CHECK mode into doLogin, and doLogin starts the LoginThread timeout watcher before
 * asking WebAgent to log in. Results come back as broadcasts to the receiver registered in
 * onResume, and failures end in stopLogin. The mode field, written through setMode, decides which
 * controls are enabled and which branch checkLoginProcess takes.
 */
package com.torbeto.ezuc.client.login;

import com.torbeto.ezuc.client.UCBaseActivity;
import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.component.GreenButton;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.GraphicUtil;
import com.torbeto.ezuc.client.util.LoginMsgUtil;
import com.torbeto.ezuc.client.util.PackageInfo;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.VersionCheckUtils;
import com.torbeto.ezuc.client.util.simulate.BroadcastReceiver;
import com.torbeto.ezuc.client.util.simulate.Bundle;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Intent;
import com.torbeto.ezuc.client.util.simulate.IntentFilter;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.agent.NetworkService;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.AuthOption;
import com.torbeto.mobile.ezuc.manager.task.CheckAppBackgroundTask;
import com.torbeto.mobile.ezuc.manager.task.CheckAuthOptionTask;
import com.torbeto.mobile.ezuc.manager.task.TaskComplete;
import com.torbeto.mobile.ezuc.manager.task.VerifyEnterpriseNoTask;
import com.torbeto.mobile.ezuc.util.AppConstUtil;
import com.torbeto.mobile.ezuc.util.DataCleanUtil;
import com.torbeto.mobile.ezuc.util.FileUtil;
import com.torbeto.mobile.ezuc.util.ICheckCompleteListener;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.awt.image.BufferedImage;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Implements ICheckCompleteListener so the panel can be passed as the callback of
 * VerifyEnterpriseNoTask in recheckEnterpriseNo. The constructor builds the whole form and then
 * restores the saved settings.
 */
public class LoginPanel extends UCBaseActivity implements ICheckCompleteListener {

    /**
     * setMode maps each value to a control state. Both CHECK values disable input and show the
     * network-checking message, and LOGINNING disables input and shows the logging-in message.
     * WAIT and ERROR re-enable input and leave the current message alone. checkLoginProcess treats
     * CHECK_RECONNECT and CHECK_MANUAL as a request to start a login.
     */
    public enum Mode {
        CHECK_RECONNECT, CHECK_MANUAL, LOGINNING, WAIT, ERROR
    }
    // 介面元件宣告
    private JLabel jLabel1;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JTextField txtLoginId;
    private JPasswordField txtPassword;
    private JLabel lblMessage;
    private JLabel lblPadding;
    private JLabel lblForgotPassword;
    private JCheckBox chbSavePassword;
    private JButton btnLogin, btnExit;
    private JButton btnChangeEnteriseNo;
    //
    private Mode mode;
    /**
     * Holds the watcher started by the latest startLoginThread. It stays null until the first
     * start, which is why stopLoginThread checks for null before checking isAlive.
     */
    private LoginThread loginThread; // 登入逾時的執行緒
    //

    /**
     * 登入等待逾時的執行緒
     */
    class LoginThread extends Thread {

        /**
         * 1 * 60 * 1000 = 60000 ms, so a login that has not succeeded within about one minute is
         * reported as timed out.
         */
        final int MAX_WAITINT_TIME = 1 * 60 * 1000;  // 登入等待逾時時間
        /**
         * Measured from the wall clock after each sleep rather than by counting sleeps, so slow
         * wake-ups still count toward the limit.
         */
        long elapsedTime = 0;
        /**
         * Cleared by stopLogin; the while condition reads it on each pass.
         */
        boolean goon = true;

        public LoginThread() {
            super("UC-LoginThread");
        }

        /**
         * The interrupt wakes a sleeping thread at once, and run then returns through the
         * InterruptedException branch without reporting a timeout.
         */
        public void stopLogin() {
            goon = false;
            interrupt();
        }

        /**
         * Polls WebAgent.isLogin about once a second and returns quietly as soon as it is true.
         * For example, with no success the checks happen near 0 s, 1 s, and so on until
         * elapsedTime reaches 60000. The loop then ends and the timeout path runs.
         */
        public void run() {
            long startTime = System.currentTimeMillis();
            while ((elapsedTime < MAX_WAITINT_TIME) && goon) {
                if (WebAgent.isLogin) {
                    return;// 登入成功
                }
                try {
                    sleep(1000); // 1 second
                    elapsedTime = System.currentTimeMillis() - startTime;
                } catch (InterruptedException e) {
                    return;
                }
            } // while
            // The loop also ends when goon is cleared, so the flag is checked again here. Only a
            // login that is still not done is treated as a timeout.
            if (!WebAgent.isLogin) {
                // 超時，登入失敗
                Log.e(LoginPanel.class.getSimpleName(), "*** LoginThread 登入逾時!");
                // The watcher is a background thread, so the mode change, logout and message are
                // posted to the Swing event thread.
                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        setMode(Mode.ERROR);
                        WebAgent.getInstance().logout(4001, true);
                        showMessage(I18NUtil.getString("login_notice_timeout"), UIConstants.ICON_WARNING, true);
                    }
                });
            }
        }
    }
    /**
     * Built anew by initReceiver on every onResume and unregistered in onStop when set.
     */
    BroadcastReceiver receiver = null;
    IntentFilter filter = null;
    /**
     * Only the most recent enterprise-number check is kept; recheckEnterpriseNo cancels the
     * earlier one before starting another.
     */
    private VerifyEnterpriseNoTask mEnterpriseTask;

    /**
     * Chains two background tasks. CheckAppBackgroundTask is created and run only inside the
     * completion callback of CheckAuthOptionTask, so the auth-option check always finishes before
     * the background check. Only after both have finished does renderBackgroundImage redraw the
     * logo and background.
     */
    public void checkBackground() {
        //檢查變數配置
        CheckAuthOptionTask task2 = new CheckAuthOptionTask(UCChatClient.context, new TaskComplete<Void>() {

            @Override
            public void onLoadFinished(Void data) {
                CheckAppBackgroundTask task = new CheckAppBackgroundTask(UCChatClient.context, new TaskComplete<Void>() {

                    @Override
                    public void onLoadFinished(Void data) {
                        renderBackgroundImage();
                    }
                });
                task.execute();
            }
        });
        task2.execute();

    }

    /**
     * initGUI must run before loadSetting, because loadSetting writes into the fields that initGUI
     * creates. Since loadSetting ends in prepareManualLogin, building the panel already attempts a
     * login with whatever was restored.
     */
    public LoginPanel() {
        super();
        onCreate(null);
        initGUI();

        // 載入儲存的設定值
        loadSetting();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Broadcasts are handled only between onResume and onStop, because the receiver is registered
     * here and removed there. The login button is re-enabled and the message cleared so the form
     * starts usable.
     */
    @Override
    public void onResume() {
        super.onResume();
        initReceiver();
        // 複原登入按鈕
        btnLogin.setEnabled(true);
        cleanMsg();
    }

    /**
     * Stopping the watcher first keeps a late timeout from changing a panel that is no longer
     * shown.
     */
    @Override
    public void onStop() {
        super.onStop();
        stopLoginThread();
        cleanMsg();
        if (receiver != null) {
            UCChatClient.context.unregisterReceiver(receiver);
        }
    }

    /**
     * Hiding the label as well as blanking it lets GridBagLayout give its row no space.
     */
    private void cleanMsg() {
        lblMessage.setText("");
        lblMessage.setIcon(null);
        lblMessage.setVisible(false);
    }

    /**
     * The registration background file is read again on every paint. When it exists, the panel is
     * filled white and the image is stretched over the whole panel; otherwise the built-in login
     * background is stretched instead.
     */
    public void paintComponent(Graphics g) {

        super.paintComponent(g);
        BufferedImage img = FileUtil.readRegistrationBackgtoundFile();
        if (img != null) {
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.drawImage(img, 0, 0, getWidth(), getHeight(), this);
        } else {
            g.setColor(Color.WHITE);
            g.drawImage(UIConstants.IMAGE_LOGIN_BACKGROUND, 0, 0, getWidth(), getHeight(), this);
        }
    }

    /**
     * Lays out one GridBagLayout column pair. The rows are: 0 logo (added by renderLogo), 1–2
     * account, 3–4 password, 5 save-password and forgot-password, 6 login and close, 7 message, 8
     * padding, 9 enterprise setting and 10 version. Any exception is only printed, and
     * construction then carries on.
     */
    private synchronized void initGUI() {
        try {
            setPreferredSize(new Dimension(340, 560));
            GridBagLayout thisLayout = new GridBagLayout();
            setLayout(thisLayout);
            setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
            //
            jLabel1 = new JLabel();
            jLabel1.setFont(UIConstants.FONT_24_BOLD);
            jLabel1.setIconTextGap(10);
            jLabel1.setHorizontalTextPosition(SwingConstants.CENTER);
            jLabel1.setVerticalTextPosition(SwingConstants.BOTTOM);
            // Adds jLabel1 to row 0 with insets computed from the logo size, so it runs after the
            // label's font and text position are set.
            renderLogo();
            //
            jLabel3 = new JLabel();
            add(jLabel3,
                    new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                    new Insets(12, 40, 0, 40), 0, 0));
            jLabel3.setText(I18NUtil.getString("login_label_account_s"));
            jLabel3.setFont(UIConstants.FONT_14_PLAIN);
            jLabel3.setForeground(AppConstUtil.LOGIN_FORGROUND_COLOR);
            //
            txtLoginId = new JTextField();
            // Input methods are turned off, so keystrokes reach the field directly as plain
            // characters.
            txtLoginId.enableInputMethods(false);
            add(txtLoginId,
                    new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                    new Insets(2, 40, 0, 40), 0, 0));
            // Only the height of 30 matters in practice, because HORIZONTAL fill stretches the
            // width to the cell between the 40-pixel insets.
            txtLoginId.setPreferredSize(new Dimension(160, 30));
            txtLoginId.setFont(UIConstants.FONT_14_PLAIN);
            //取消區分大小寫
            ((AbstractDocument) txtLoginId.getDocument()).setDocumentFilter(new LowercaseDocumentFilter());
            //

            txtLoginId.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent evt) {
                    txtLoginIdActionPerformed(evt);
                }
            });
            //
            jLabel4 = new JLabel();
            add(jLabel4,
                    new GridBagConstraints(0, 3, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                    new Insets(10, 40, 0, 40), 0, 0));
            jLabel4.setText(I18NUtil.getString("login_label_password_s"));
            jLabel4.setFont(UIConstants.FONT_14_PLAIN);
            jLabel4.setForeground(AppConstUtil.LOGIN_FORGROUND_COLOR);
            //

            txtPassword = new JPasswordField();
            add(txtPassword,
                    new GridBagConstraints(0, 4, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                    new Insets(2, 40, 0, 40), 0, 0));
            txtPassword.setPreferredSize(new Dimension(160, 30));
            txtPassword.setFont(UIConstants.FONT_14_PLAIN);

            txtPassword.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(final ActionEvent evt) {
                    txtPasswordActionPerformed(evt);
                }
            });
            //
            chbSavePassword = new JCheckBox();
            add(chbSavePassword,
                    new GridBagConstraints(0, 5, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                    new Insets(10, 40, 0, 5), 0, 0));
            chbSavePassword.setText(I18NUtil.getString("login_label_save_pwd"));
            chbSavePassword.setFont(UIConstants.FONT_12_PLAIN);
            // Non-opaque, so the background image painted by paintComponent shows behind the
            // checkbox.
            chbSavePassword.setOpaque(false);
            chbSavePassword.setForeground(Color.DARK_GRAY);
            chbSavePassword.addItemListener(new ItemListener() {
                public void itemStateChanged(final ItemEvent evt) {
                    chbSavePasswordItemStateChanged(evt);
                }
            });
            //
            lblForgotPassword = new JLabel();
            add(lblForgotPassword,
                    new GridBagConstraints(1, 5, 2, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                    new Insets(10, 5, 0, 40), 0, 0));
            lblForgotPassword.setText(I18NUtil.getString("login_label_forgot_pwd"));
            lblForgotPassword.setOpaque(false);
            lblForgotPassword.setCursor(new Cursor(Cursor.HAND_CURSOR));
            lblForgotPassword.setForeground(Color.DARK_GRAY);
            //
            Font font = new Font("Microsoft YaHei", Font.PLAIN, 12);
            Map attributes = font.getAttributes();
            attributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
            lblForgotPassword.setFont(font.deriveFont(attributes));
            lblForgotPassword.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(final MouseEvent evt) {
                    btnForgotPasswordActionPerformed(evt);
                }
            });
            //
            btnLogin = new GreenButton();
            // The login and close buttons share row 6 in separate columns, held in from the sides
            // by the 55-pixel left and right insets.
            add(btnLogin,
                    new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                    new Insets(10, 55, 0, 0), 0, 0));
            btnLogin.setText(I18NUtil.getString("login_btn_login"));
            btnLogin.addActionListener(new ActionListener() {
                public void actionPerformed(final ActionEvent evt) {
                    btnLoginActionPerformed(evt);
                }
            });
            //
            btnExit = new GreenButton();
            add(btnExit,
                    new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                    new Insets(10, 0, 0, 55), 0, 0));
            btnExit.setText(I18NUtil.getString("common_btn_close"));
            btnExit.addActionListener(new ActionListener() {
                public void actionPerformed(final ActionEvent evt) {
                    btnExitActionPerformed(evt);
                }
            });
            //
            lblMessage = new JLabel();
            // The only row with horizontal weight besides the logo, so the message spans the full
            // width. The message text is set later by showMessage.
            add(lblMessage,
                    new GridBagConstraints(0, 7, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                    new Insets(0, 0, 0, 0), 0, 0));
            lblMessage.setFont(UIConstants.FONT_14_BOLD);
            lblMessage.setBackground(new Color(0xffdcdc));
            lblMessage.setBorder(BorderFactory.createEmptyBorder(6, 30, 6, 30)); // pad
            lblMessage.setHorizontalAlignment(SwingConstants.CENTER);
            //
            lblPadding = new JLabel();
            // The padding row is the only one with vertical weight, so it takes all the spare
            // height and pushes the enterprise button and version label to the bottom. The single
            // space gives it a non-zero height.
            add(lblPadding,
                    new GridBagConstraints(0, 8, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 0, 0, 0), 0, 0));
            lblPadding.setText(" ");
            //
            btnChangeEnteriseNo = new JButton();
            add(btnChangeEnteriseNo,
                    new GridBagConstraints(0, 9, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                    new Insets(0, 0, 0, 0), 0, 0));
            // The button text follows the enterprise setting mode. In MODE_ENT_NO it shows the
            // stored enterprise number, and otherwise the stored address, put in through
            // String.format. A blank value shows the configure text instead.
            String mode = PreferencesUtil.getEnterpriseNoMode(UCChatClient.context);
            if ("MODE_ENT_NO".equalsIgnoreCase(mode)) {
                String currentEnterpriseNo = PreferencesUtil.getEnterpriseNo(UCChatClient.context);
                if (TextUtils.isBlank(currentEnterpriseNo)) {
                    btnChangeEnteriseNo.setText(I18NUtil.getString("login_label_configure_enterprise_no"));
                } else {
                    btnChangeEnteriseNo.setText(String.format(I18NUtil.getString(
                            "login_label_modify_enterprise_no"), currentEnterpriseNo));
                }
            } else {
                String currentEnterpriseIp = PreferencesUtil.getEnterpriseIp(UCChatClient.context);
                if (TextUtils.isBlank(currentEnterpriseIp)) {
                    btnChangeEnteriseNo.setText(I18NUtil.getString("login_label_configure_enterprise_no"));
                } else {
                    btnChangeEnteriseNo.setText(String.format(I18NUtil.getString("login_label_modify_enterprise_no"), currentEnterpriseIp));
                }
            }

            btnChangeEnteriseNo.setFont(UIConstants.FONT_12_PLAIN);
            btnChangeEnteriseNo.setForeground(Color.DARK_GRAY);
            btnChangeEnteriseNo.setCursor(new Cursor(Cursor.HAND_CURSOR));
            btnChangeEnteriseNo.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
            // With no border and no content area, the button draws only as text, like the
            // forgot-password link.
            btnChangeEnteriseNo.setBorderPainted(false);
            btnChangeEnteriseNo.setContentAreaFilled(false);
            btnChangeEnteriseNo.addActionListener(new ActionListener() {

                public void actionPerformed(final ActionEvent evt) {
                    btnChangeEnteriseNoActionPerformed(evt);
                }
            });
            // The underline on hover is added only while the button is enabled, so the text does
            // not change during the locked login modes.
            btnChangeEnteriseNo.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseExited(MouseEvent evt) {
                    if (btnChangeEnteriseNo.isEnabled()) {
                        toMouseExitedFont(evt);
                    }
                }

                @Override
                public void mouseEntered(MouseEvent evt) {
                    if (btnChangeEnteriseNo.isEnabled()) {
                        toMouseEnteredFont(evt);
                    }
                }
            });

            //
            JLabel versionLabel = new JLabel();
            add(versionLabel,
                    new GridBagConstraints(0, 10, 2, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE,
                    new Insets(0, 0, 0, 0), 0, 0));
            versionLabel.setFont(new Font("SansSerif", Font.PLAIN, 9));
            versionLabel.setForeground(new Color(0x9c9c9c));

            //顯示版本資訊
            PackageInfo versioninfo = VersionCheckUtils.getVersionInfo(UCChatClient.context);
            versionLabel.setText(versioninfo.getVersionLabel());
            //
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every insert and replace goes through the filter, so typed, pasted and setText input all end
     * up lowercase. For example, typing "John.Doe" stores "john.doe". Only non-null text is passed
     * on to the bypass.
     */
    class LowercaseDocumentFilter extends DocumentFilter {

        public void insertString(FilterBypass fb, int offset,
                String text, AttributeSet attr) throws BadLocationException {
            // Insert the string into the document
            if (fb != null && text != null) {
                fb.insertString(offset, text.toLowerCase(), attr);
            }
        }

        public void replace(FilterBypass fb, int offset, int length,
                String text, AttributeSet attrs) throws BadLocationException {
            // Replace the text in the document
            if (fb != null && text != null) {
                fb.replace(offset, length, text.toLowerCase(), attrs);
            }
        }
    }

    /**
     * Maps each broadcast action to a handler. A connect failure or login failure ends in
     * stopLogin, and a connection exception is treated like the watcher timeout. Network up and
     * down both go to checkLoginProcess, which checks connectivity itself. An auth-option change
     * shows or hides the forgot-password link.
     */
    private void initReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    String action = intent.getAction();
                    Bundle bundle = intent.getExtras();
                    Log.i(LoginPanel.class.getSimpleName(), " 收到廣播:" + action);
                    // A missing action or bundle raises an exception that the Throwable catch
                    // below logs. A bad broadcast therefore never escapes onReceive.
                    if (action.equals("ezuc.intent.action.event.WEB_TRY_CONNECT_FAILED")) {
                        int code = bundle.getInt("code");
                        String reason = bundle.getString("reason");
                        web_disconnected(code, reason);

                    } else if (action.equals("ezuc.intent.action.event.WEB_LOGIN_DONE")) {
                        //NOP

                    } else if (action.equals("ezuc.intent.action.event.WEB_LOGIN_FAILED")) {
                        web_loginFailed(intent);
                    } else if (action.equals("ezuc.intent.action.event.UC_NETWORK_DISCONNECTED")) {
                        checkLoginProcess();
                    } else if (action.equals("ezuc.intent.action.event.UCRM_CONNECTION_EXCEPTION")) {
                        setMode(Mode.ERROR);
                        WebAgent.getInstance().logout(4001, true);
                        showMessage(I18NUtil.getString("login_notice_timeout"), UIConstants.ICON_WARNING, true);
                    } else if (action.equals("ezuc.intent.action.event.UC_NETWORK_CONNECTED")) {
                        checkLoginProcess();

                    } else if (action.equals("ezuc.intent.action.event.AUTH_OPTION_CHANGE")) {

                        AuthOption authOption = PreferencesUtil.getAuthOption(context);

                        // Only AD_ONLY hides the forgot-password link; every other option,
                        // including null, shows it.
                        if (authOption == AuthOption.AD_ONLY) {
                            lblForgotPassword.setVisible(false);
                        } else {
                            lblForgotPassword.setVisible(true);
                        }
                    }
                } catch (Throwable t) {
                    Log.e(LoginPanel.class.getSimpleName(), "ERROR:" + t.getMessage(), t);
                }
            }
        };
        // Lists the same seven actions the receiver tests for, so each registered action has a
        // branch.
        filter = new IntentFilter();
        filter.addAction("ezuc.intent.action.event.UC_NETWORK_DISCONNECTED");
        filter.addAction("ezuc.intent.action.event.UC_NETWORK_CONNECTED");
        filter.addAction("ezuc.intent.action.event.WEB_TRY_CONNECT_FAILED");
        filter.addAction("ezuc.intent.action.event.WEB_LOGIN_DONE");
        filter.addAction("ezuc.intent.action.event.WEB_LOGIN_FAILED");
        filter.addAction("ezuc.intent.action.event.AUTH_OPTION_CHANGE");
        filter.addAction("ezuc.intent.action.event.UCRM_CONNECTION_EXCEPTION");
        UCChatClient.context.registerReceiver(receiver, filter);
    }

    /**
     * 載入儲存在 Preferences 中的帳號與密碼.
     */
    private void loadSetting() {
        // The stored flag means "retype needed", so the checkbox shows its inverse. For example,
        // retype=false checks the box, and checkLoadLoginPassword then fills in the saved
        // password.
        boolean retype = PreferencesUtil.isNeedRetypeLoginPWD(UCChatClient.context);
        chbSavePassword.setSelected(!retype); //反向

        loadLoginID();
        checkLoadLoginPassword();

        // Tries a login at once with the restored values. If either is blank, checkLoginInfo shows
        // the empty-field message and focuses that field instead.
        prepareManualLogin();
    }

    public void loadLoginID() {
        Context ctx = UCChatClient.context;
        String loginId = PreferencesUtil.getLoginID(ctx);
        txtLoginId.setText(loginId);
    }

    public void loadLoginPassword() {
        Context ctx = UCChatClient.context;
        String password = PreferencesUtil.getLoginPWD(ctx);
        txtPassword.setText(password);
    }

    /**
     * With the retype flag set, the password field is cleared rather than filled from the
     * preferences.
     */
    public void checkLoadLoginPassword() {
        boolean retype = PreferencesUtil.isNeedRetypeLoginPWD(UCChatClient.context);
        if (retype) {
            txtPassword.setText("");
        } else {
            loadLoginPassword();
        }
    }

    /**
     * 檢查登入資訊
     *
     * @return 帳號與密碼皆有輸入時為 true
     */
    private boolean checkLoginInfo() {
        // 檢查是否都有輸入
        String loginId = txtLoginId.getText();
        // Trims and removes spaces, then writes the result back so the field shows what will be
        // used. For example, "  ab c " becomes "abc". The password is only tested for blankness
        // here; it is not changed.
        if (loginId != null) {
            loginId = loginId.trim();
            loginId = loginId.replace(" ", ""); // 去除空白
            txtLoginId.setText(loginId);
        }
        if (TextUtils.isBlank(loginId)) {
            showMessage(I18NUtil.getString("login_validation_account_empty"), null, true);
            txtLoginId.requestFocus();
            return false;
        }
        String password = txtPassword.getText();
        if (TextUtils.isBlank(password)) {
            showMessage(I18NUtil.getString("login_validation_password_empty"), null, true);
            txtPassword.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * Enter in the account field moves focus to an empty password field, or else starts a manual
     * login.
     */
    private void txtLoginIdActionPerformed(final ActionEvent evt) {
        if (TextUtils.isBlank(txtPassword.getText())) {
            txtPassword.requestFocus();
        } else {
            prepareManualLogin();
        }
    }

    /**
     * Forgot-password needs an enterprise number, or in the other mode an address. When it is
     * blank, the setting dialog opens first, and closing it without completing leaves the
     * forgot-password dialog unopened.
     */
    private void btnForgotPasswordActionPerformed(MouseEvent evt) {
        Context ctx = UCChatClient.context;
        String mode = PreferencesUtil.getEnterpriseNoMode(ctx);
        if ("MODE_ENT_NO".equalsIgnoreCase(mode)) {
            String enterpriseNo = PreferencesUtil.getEnterpriseNo(ctx);
            if (TextUtils.isBlank(enterpriseNo)) {
                boolean checkCompleted = showEnterpriseNoDialog();//開啟企業編號設定
                if (!checkCompleted) {
                    return;
                }
            }
        } else {
            String enterpriseIp = PreferencesUtil.getEnterpriseIp(ctx);
            if (TextUtils.isBlank(enterpriseIp)) {
                boolean checkCompleted = showEnterpriseNoDialog();//開啟企業編號設定
                if (!checkCompleted) {
                    return;
                }
            }
        }
        //執行忘記密碼
        showForwardPasswordDialog();
    }

    /**
     * Lowercases and trims the account, then offers it as the default in the forgot-password
     * dialog. The result is read from the dialog once setVisible returns.
     */
    private void showForwardPasswordDialog() {
        Context ctx = UCChatClient.context;
        //設定預設帳號
        String loginId = txtLoginId.getText();
        if (loginId != null) {
            loginId = loginId.trim();
            loginId = loginId.toLowerCase(); //轉為小寫
            txtLoginId.setText(loginId);
        }
        // Only the ID is stored here, lowercased and trimmed, and only when no other ID is stored.
        // The saved password is not touched.
        String storedLoginId = PreferencesUtil.getLoginID(ctx);
        // setLoginInfo runs when the stored ID is blank or matches the typed one ignoring case; a
        // different stored ID is kept.
        if (TextUtils.isBlank(storedLoginId) || storedLoginId.trim().equalsIgnoreCase(loginId)) {
            PreferencesUtil.setLoginInfo(ctx, loginId);
        }
        // 開啟忘記密碼視窗
        ForgotPasswordDialog dialog = new ForgotPasswordDialog(UCChatClient.getInstance(), loginId);
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
        // 等待回傳啟動結果
        boolean checkComplete = dialog.isCheckCompleted();
        if (checkComplete) {
            showMessage(I18NUtil.getString("login_reset_pwd_request_sent"), null, false);
            // 兩秒後隱藏訊息
            Timer timer = new Timer(2000, new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    lblMessage.setText("");
                    lblMessage.setVisible(false);
                }
            });
            timer.setRepeats(false);
            timer.start();
        }
    }

    private void txtPasswordActionPerformed(final ActionEvent evt) {
        prepareManualLogin();
    }

    private void btnLoginActionPerformed(final ActionEvent evt) {
        prepareManualLogin();
    }

    /**
     * Leaves the application through UCChatClient rather than closing only this panel.
     */
    private void btnExitActionPerformed(final ActionEvent evt) {
        UCChatClient.getInstance().exit();
    }

    //================================================================================================================
    private void prepareManualLogin() {
        // Validates first, so a blank account or password stops here with a message and saves
        // nothing.
        Context ctx = UCChatClient.context;
        boolean valid = checkLoginInfo();
        if (!valid) {
            return;
        }

        // 將帳號中的空白排除
        String loginId = txtLoginId.getText().trim().replaceAll("\\s+", "");
        // The regex removes every whitespace run, tabs included; for example, "a b\tc" becomes
        // "abc". The password is trimmed at both ends.
        char[] pwdChars = txtPassword.getPassword();
        String password = new String(pwdChars).trim();

        String oldLoginId = PreferencesUtil.getLoginID(ctx);
        // A stored account that differs, ignoring case and outer spaces, triggers a confirmation.
        // Cancel stops the login with nothing saved. OK clears the old user's data through
        // DataCleanUtil before the new account is stored.
        if (TextUtils.isNotBlank(oldLoginId) && !loginId.equalsIgnoreCase(oldLoginId.trim())) {
            int result = JOptionPane.showConfirmDialog(this, //
                    I18NUtil.getString("login_confirm_update_account"), //
                    I18NUtil.getString("common_select_one_option"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
            if (result != JOptionPane.OK_OPTION) {
                return;
            }
            // 清除以往的使用者紀錄資訊
            Log.i(LoginPanel.class.getSimpleName(), "登入帳號已變更，清除Preferences");
            DataCleanUtil.cleanUserData(ctx);
        }

        // The enterprise value must exist before login. If the setting dialog is closed without
        // completing, the attempt stops before anything is saved.
        String mode = PreferencesUtil.getEnterpriseNoMode(ctx);
        if ("MODE_ENT_NO".equalsIgnoreCase(mode)) {
            String enterpriseNo = PreferencesUtil.getEnterpriseNo(ctx);
            if (TextUtils.isBlank(enterpriseNo)) {
                boolean checkCompleted = showEnterpriseNoDialog();//開啟企業編號設定
                if (!checkCompleted) {
                    return;
                }
            }
        } else {
            String enterpriseIp = PreferencesUtil.getEnterpriseIp(ctx);
            if (TextUtils.isBlank(enterpriseIp)) {
                boolean checkCompleted = showEnterpriseNoDialog();//開啟企業編號設定
                if (!checkCompleted) {
                    return;
                }
            }
        }
        // 儲存設定
        PreferencesUtil.setLoginInfo(ctx, loginId, password);
        //反向
        PreferencesUtil.setLoginRetype(UCChatClient.context, !chbSavePassword.isSelected());

        //
        setMode(Mode.CHECK_MANUAL);
        // When offline, the panel stays in CHECK_MANUAL with input locked. A later
        // UC_NETWORK_CONNECTED broadcast then finishes the attempt through checkLoginProcess.
        if (NetworkService.getInstance().isOnline()) {
            checkLoginProcess();
        }
    }

    /**
     * The watcher is started before the request, so the one-minute limit covers the whole WebAgent
     * login. Request type 1 comes from a manual check and blanks the stored LOGIN_SESSION_ID
     * first; type 0 keeps it.
     */
    private void doLogin(int loginRequestType) {
        //  啟動登入逾時計時執行緒

        Log.i(LoginPanel.class.getSimpleName(), "doLogin " + loginRequestType);
        startLoginThread();
        setMode(Mode.LOGINNING);
        if (loginRequestType == 1) {
            // 刷新認證ID
            PreferencesUtil.putString(UCChatClient.context, "LOGIN_SESSION_ID", "");
        }
        WebAgent.getInstance().login(loginRequestType);
    }

    /**
     * Runs only in MODE_ENT_NO and cancels any earlier check so that only one runs. The task
     * reports to onCheckCompleted. checkLoginProcess calls doLogin right after this method,
     * without waiting for the task.
     */
    private void recheckEnterpriseNo() {
        Context ctx = UCChatClient.context;
        String mode = PreferencesUtil.getEnterpriseNoMode(ctx);
        if ("MODE_ENT_NO".equalsIgnoreCase(mode)) {
            // 檢查企業編號
            // 建立一個背景工作
            if (mEnterpriseTask != null) {
                mEnterpriseTask.cancel(true);
                mEnterpriseTask = null;
            }
            // 啟動 Task 執行緒工作
            mEnterpriseTask = new VerifyEnterpriseNoTask(ctx, PreferencesUtil.getEnterpriseNo(ctx), this);
            mEnterpriseTask.execute();
        }
    }

    @Override
    public void onCheckCompleted(Object data, int type) {
    }

    /**
     * Stops the watcher first so it cannot report a timeout after this failure. ERROR then
     * re-enables the form, and the pending WebAgent session is logged out. A null message leaves
     * the current text in place.
     */
    private void stopLogin(final String message) {
        // 停止登入逾時的Thread
        stopLoginThread();
        setMode(Mode.ERROR);
        // 中斷正在建立的安全連線
        WebAgent.getInstance().logout(4002, true);
        if (message != null) {
            showMessage(message, UIConstants.ICON_WARNING, true);
        }
    }

    /**
     * The timeout thread only starts while this panel is the login window's content. Otherwise a
     * login goes ahead with no timeout.
     */
    private void startLoginThread() {
        // 只有登入畫面為目前內容時才啟動
        if (getTopLevelAncestor() instanceof LoginWindow) {
            // Starts only when the top-level window is a LoginWindow; in any other window the
            // login runs with no timeout.
            Log.i(LoginPanel.class.getSimpleName(), "啟動 LoginThread");
            // 啟動登入逾時 Thread
            loginThread = new LoginThread();
            loginThread.start();

        }
    }

    /**
     * Stops the watcher only if one was started and is still running; otherwise it does nothing.
     */
    private void stopLoginThread() {
        if (loginThread != null && loginThread.isAlive()) {
            Log.i(LoginPanel.class.getSimpleName(), "停止 LoginThread");
            loginThread.stopLogin();
        }
    }

    /**
     * Sets ERROR so the form is usable again, and shows the message with the loading icon, not in
     * red.
     */
    public void connectionClosedOnError(final String message) {
        setMode(Mode.ERROR);
        // 顯示錯誤訊息
        showMessage(message, UIConstants.ICON_LOADING24, false);
    }

    /**
     * Wrapping in html lets a long message wrap within the label's width instead of being cut off.
     * Null becomes an empty message, and error text is red while other text is black.
     */
    private void showMessage(final String text, final Icon icon, final boolean error) {
        String message = text == null ? "" : text;
        lblMessage.setForeground(error ? Color.red : Color.black);

        lblMessage.setText("<html>" + message + "</html>");
        lblMessage.setIcon(icon);
        lblMessage.setVisible(true);
    }

    /**
     * The field is written before the controls, because checkLoginProcess and its posted task read
     * it to choose between doLogin(0) and doLogin(1). The save-password box and forgot-password
     * link keep their state in every mode.
     */
    public void setMode(final Mode mode) {
        this.mode = mode;
        switch (mode) {
            case CHECK_RECONNECT:
                txtLoginId.setEnabled(false);
                txtPassword.setEnabled(false);
                btnLogin.setEnabled(false);
                btnChangeEnteriseNo.setEnabled(false); //線程執行時鎖定
                showMessage(I18NUtil.getString("login_notice_network_checking"), UIConstants.ICON_LOADING24, false);
                break;
            case CHECK_MANUAL:
                txtLoginId.setEnabled(false);
                txtPassword.setEnabled(false);
                btnLogin.setEnabled(false);
                btnChangeEnteriseNo.setEnabled(false); //線程執行時鎖定
                showMessage(I18NUtil.getString("login_notice_network_checking"), UIConstants.ICON_LOADING24, false);
                break;
            case LOGINNING:
                txtLoginId.setEnabled(false);
                txtPassword.setEnabled(false);
                btnLogin.setEnabled(false);
                btnChangeEnteriseNo.setEnabled(false);
                showMessage(I18NUtil.getString("login_notice_server_loginning"), UIConstants.ICON_LOADING24, false);
                break;
            case WAIT:
                txtLoginId.setEnabled(true);
                txtPassword.setEnabled(true);
                btnLogin.setEnabled(true);
                btnChangeEnteriseNo.setEnabled(true);
                break;
            case ERROR:
                txtLoginId.setEnabled(true);
                txtPassword.setEnabled(true);
                btnLogin.setEnabled(true);
                btnChangeEnteriseNo.setEnabled(true);
        } // switch
    }

    /**
     * Returns the field text as shown, which the document filter keeps lowercase.
     */
    public String getLoginId() {
        return txtLoginId.getText();
    }

    public String getPassword() {
        return txtPassword.getText();
    }

    /**
     * Opens the enterprise dialog only; any change is applied inside showEnterpriseNoDialog.
     */
    private void btnChangeEnteriseNoActionPerformed(ActionEvent evt) {
        showEnterpriseNoDialog(); //開啟企業編號設定
    }
    /**
     * Saved by toMouseEnteredFont and restored by toMouseExitedFont, so an exit is expected to
     * follow an enter on the same button.
     */
    Font originalFont;

    /**
     * Keeps the font in use before deriving an underlined copy, so the exit handler can put back
     * exactly that font.
     */
    private void toMouseEnteredFont(MouseEvent evt) {
        originalFont = evt.getComponent().getFont();
        Map attributes = originalFont.getAttributes();
        attributes.put(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON);
        evt.getComponent().setFont(originalFont.deriveFont(attributes));

    }

    private void toMouseExitedFont(MouseEvent evt) {
        evt.getComponent().setFont(originalFont);
    }

    /**
     * Opens the dialog with the current number or address for the active mode. If the dialog
     * completes, the button text and background are refreshed. The returned flag lets callers stop
     * when the user did not finish the dialog.
     */
    private boolean showEnterpriseNoDialog() {
        String currentEnterpriseNo = null; //預設
        String mode = PreferencesUtil.getEnterpriseNoMode(UCChatClient.context);
        if ("MODE_ENT_NO".equalsIgnoreCase(mode)) {
            currentEnterpriseNo = PreferencesUtil.getEnterpriseNo(UCChatClient.context);
        } else {
            currentEnterpriseNo = PreferencesUtil.getEnterpriseIp(UCChatClient.context);
        }
        cleanMsg();
        EnterpriseNoDialog dialog = new EnterpriseNoDialog(UCChatClient.getInstance(), currentEnterpriseNo);
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
        // 等待回傳啟動結果
        boolean checkComplete = dialog.isCheckCompleted();
        if (checkComplete) {
            Log.i(LoginPanel.class.getSimpleName(), "企業編號已變更為 ==>" + dialog.getEnterpriseNo());
            // The mode is read again because the dialog may have switched between number and
            // address.
            String afterMode = PreferencesUtil.getEnterpriseNoMode(UCChatClient.context);
            if ("MODE_ENT_NO".equalsIgnoreCase(afterMode)) {
                currentEnterpriseNo = PreferencesUtil.getEnterpriseNo(UCChatClient.context);
                btnChangeEnteriseNo.setText(String.format(I18NUtil.getString("login_label_modify_enterprise_no"), currentEnterpriseNo));
            } else {
                currentEnterpriseNo = PreferencesUtil.getEnterpriseIp(UCChatClient.context);
                btnChangeEnteriseNo.setText(String.format(I18NUtil.getString("login_label_modify_enterprise_no"), currentEnterpriseNo));
            }
            //更新背景圖
            renderBackgroundImage();
        } else {
            Log.i(LoginPanel.class.getSimpleName(), "企業編號未變更");
        }
        return checkComplete;
    }

    /**
     * Scales the logo, from the registration file or the bundled default, to fit within 170 pixels
     * wide and about 108 high, keeping its aspect ratio. It then centres the logo in a 290 by 180
     * area through the insets.
     */
    private synchronized void renderLogo() {
        Image img = FileUtil.readRegistrationLogoFile();
        if (img == null) {//沒有指定圖時使用預設圖
            img = new ImageIcon(UIConstants.class.getClassLoader().getResource("images/login_logo.png")).getImage();
        }
        int new_logo_width = img.getWidth(null);
        int new_logo_height = img.getHeight(null);
        // The larger of the two ratios picks the limiting side. For example, a 640x204 image gives
        // max(2, 1) = 2.
        double ratiox1 = Math.max((double) new_logo_width / 320, (double) new_logo_height / 204);
        //原始比例 170/320 = 0.53125 (h/w) 最小高度
        double ratiox = Math.max(0.53125, 0.49295774647887325) / ratiox1;
        int icon_width = (int) (new_logo_width * ratiox);
        int icon_height = (int) (new_logo_height * ratiox);
        int leftright = (290 - icon_width) / 2;
        int topbottom = (180 - icon_height) / 2;

        // Removing and re-adding the label is how new insets take effect. On the first call the
        // label has no parent yet, so the remove has no effect.
        this.remove(jLabel1);
        add(jLabel1,
                new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
                new Insets(topbottom, leftright, topbottom, leftright), 0, 0));
        jLabel1.setIcon(GraphicUtil.getScaledIcon(img, icon_width, icon_height));

    }

    /**
     * Reloads the logo and marks the layout invalid for its new insets. The repaint makes
     * paintComponent read the background file again.
     */
    private void renderBackgroundImage() {
        renderLogo();
        invalidate();
        repaint();
    }

    /**
     * The inverted flag is saved as soon as the box changes, even if no login follows.
     */
    private void chbSavePasswordItemStateChanged(final ItemEvent evt) {
        // 儲存設定反向
        PreferencesUtil.setLoginRetype(UCChatClient.context, !chbSavePassword.isSelected());
    }

    //=================================================================
    private void web_disconnected(final int code, final String reason) {
        // The handler hands off to the Swing event thread, which stops the login with the generic
        // connection-failed message.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // 停止登入, 顯示錯誤訊息
                stopLogin(I18NUtil.getString("login_notice_connection_failed"));
            }
        });
    }

    /**
     * The reason defaults to 1000 when the extra is missing. Any reason other than -1 replaces the
     * bundle's returnInfo with LoginMsgUtil's message for that code; for example, a missing extra
     * yields getLoginMsg(1000). Only -1 keeps the server's returnInfo.
     */
    private void web_loginFailed(Intent intent) {
        int logoutReason = 1000;
        if (intent.hasExtra("LOGOUTREASON")) {
            logoutReason = intent.getIntExtra("LOGOUTREASON", 1000);
        }
        Bundle bundle = intent.getExtras();
        String returnInfo = bundle.getString("returnInfo");
        if (logoutReason != -1) {
            returnInfo = LoginMsgUtil.getLoginMsg(logoutReason);
        }

        Log.e(LoginPanel.class.getSimpleName(), "web_loginFailed. reason:" + logoutReason + ", error:" + returnInfo);
        // Copied into a final local so the Runnable below can capture it.
        final String msg = returnInfo;

        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                stopLogin(msg);
            }
        });
    }

    /**
     * When offline, stopLogin runs in any mode: it sets ERROR, logs out and shows the unavailable
     * message. When online, a CHECK mode schedules the login, and any other mode only refreshes
     * the background once the enterprise setting is present.
     */
    private void checkLoginProcess() {
        //先檢查網路再做其他行為
        if (!NetworkService.getInstance().isOnline()) {
            Log.i(LoginPanel.class.getSimpleName(), "no network .... skip ");
            stopLogin(I18NUtil.getString("network_notice_unavailable_s"));
            return;
        }

        if (mode == Mode.CHECK_RECONNECT || mode == Mode.CHECK_MANUAL) {

            // 在 Swing 執行緒中執行
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    // The mode is read again when the task runs, so a change made after
                    // scheduling, such as an error, cancels the login.
                    if (mode == Mode.CHECK_RECONNECT) {
                        doLogin(0);
                    } else if (mode == Mode.CHECK_MANUAL) {
                        recheckEnterpriseNo();
                        // The enterprise check and the login start together, with login request
                        // type 1 for a manual attempt.
                        doLogin(1);
                    }
                }
            });
        } else {
            // This local string is the enterprise setting mode and hides the panel's Mode field
            // only inside this block.
            String mode = PreferencesUtil.getEnterpriseNoMode(UCChatClient.context);
            if ("MODE_ENT_NO".equalsIgnoreCase(mode)) {
                String enterpriseNo = PreferencesUtil.getEnterpriseNo(UCChatClient.context);
                if (!TextUtils.isBlank(enterpriseNo)) {
                    checkBackground();
                }
            } else {
                String enterpriseIp = PreferencesUtil.getEnterpriseIp(UCChatClient.context);
                if (!TextUtils.isBlank(enterpriseIp)) {
                    checkBackground();
                }
            }
        }
    }
}

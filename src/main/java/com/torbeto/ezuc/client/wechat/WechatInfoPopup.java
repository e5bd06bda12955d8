/*
 * Shows one customer's profile in a popup: a service icon and name, a clickable level,
 * subscription status, gender, location, language and create time. setWechatJID stores the key,
 * loads the record through CustomerManager and fills the labels through updateCustomer. A receiver
 * registered in the constructor does two things: on a customer-status-changed broadcast it reloads
 * and refills, and on a level-update-failed broadcast it shows an error toast. A left click on the
 * level area opens a WechatLevelPopup that is created once and preset to the current level. The
 * chosen level comes back through wechatLevelSelected, which updates the label and sends the new
 * level through WebAgent.
 */
package com.torbeto.ezuc.client.wechat;

import com.torbeto.ezuc.bean.LiteCustomer;
import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.component.RoundedCornerPanel;
import com.torbeto.ezuc.client.component.UCPopupWindow;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.ToastUtil;
import com.torbeto.ezuc.client.util.simulate.BroadcastReceiver;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Intent;
import com.torbeto.ezuc.client.util.simulate.IntentFilter;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.manager.CustomerManager;
import com.torbeto.mobile.ezuc.util.JidUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * The popup implements the level callback itself, so it can pass itself to WechatLevelPopup and
 * receive the chosen level directly.
 */
public class WechatInfoPopup extends UCPopupWindow implements WechatLevelPopupCallback {

    private JPanel panelContent;
    private JPanel panelTitle;
    private JPanel panelLevel;
    private JLabel lblServname;
    private JLabel lblLevel;
    private JLabel lblStatusHeader;
    private JLabel lblStatus;
    private JLabel lblGenderHeader;
    private JLabel lblGender;
    private JLabel lblLocationHeader;
    private JLabel lblLocation;
    private JLabel lblLanguageHeader;
    private JLabel lblLanguage;
    private JLabel lblCreateTimeHeader;
    private JLabel lblCreateTime;
    private JLabel jLabel1;
    private JSeparator jSeparator5;
    private JSeparator jSeparator4;
    private JSeparator jSeparator3;
    private JSeparator jSeparator2;
    private JSeparator jSeparator1;

    /**
     * The level picker is created on the first click and reused afterwards, so its selection state
     * persists between opens.
     */
    private WechatLevelPopup wechatLevelPopup;

    /**
     * Key of the customer currently shown; the receiver reuses it to reload the same customer when
     * a status-changed broadcast arrives.
     */
    private String wechatJID;

    /**
     * Last record loaded for wechatJID; null until setWechatJID runs or when the lookup finds
     * nothing, and updateCustomer then leaves every label as it was.
     */
    private LiteCustomer liteCustomer;

    /**
     * The receiver and filter are kept as fields and registered once per instance in initReceiver.
     */
    BroadcastReceiver receiver = null;
    IntentFilter filter = null;

    /**
     * Shows this popup in a standalone frame.
     */
    public static void main(final String[] args) {
        // Builds the popup on the event thread with a bare frame for previewing; no customer is
        // set, so the labels keep their initial texts.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                JFrame frame = new JFrame();
                WechatInfoPopup inst = new WechatInfoPopup(frame);
                inst.setVisible(true);
            }
        });
    }

    /**
     * initGUI must run before initReceiver so the labels exist before any broadcast can reach
     * updateCustomer.
     */
    public WechatInfoPopup(JFrame frame) {
        super(frame);
        initGUI();
        initReceiver();
    }

    /**
     * Lays out a two-column GridBag grid: the title spans both columns at row 0, full-width
     * separators fill the odd rows, and header/value pairs sit on the even rows 2 to 10 with
     * headers anchored west and values anchored east. Any exception is only printed, which leaves
     * the popup partly built.
     */
    private void initGUI() {
        try {
            panelContent = new RoundedCornerPanel();
            GridBagLayout panelContentLayout = new GridBagLayout();
            this.getContentPane().add(panelContent, BorderLayout.CENTER);
            panelContent.setLayout(panelContentLayout);
            panelContent.setBackground(new Color(233, 248, 255));
            {
                panelTitle = new JPanel();
                BorderLayout panelTitleLayout = new BorderLayout();
                panelTitle.setLayout(panelTitleLayout);
                // The title row is the only one with weightx 1.0, so it stretches across the popup
                // and pushes the level area to the far right.
                panelContent.add(panelTitle, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(7, 15, 7, 15), 0, 0));
                panelTitle.setOpaque(false);
                {
                    lblServname = new JLabel();
                    panelTitle.add(lblServname, BorderLayout.CENTER);
                    // The 30-pixel right border keeps a gap between the service name and the level
                    // area.
                    lblServname.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 30));
                }
                {
                    panelLevel = new JPanel();
                    panelTitle.add(panelLevel, BorderLayout.EAST);
                    FlowLayout jPanel1Layout = new FlowLayout();
                    jPanel1Layout.setVgap(0);
                    panelLevel.setLayout(jPanel1Layout);
                    panelLevel.setOpaque(false);
                    panelLevel.setCursor(UIConstants.CURSOR_HAND);
                    // Only mouseReleased reacts; the other handlers are empty overrides.
                    panelLevel.addMouseListener(new MouseAdapter() {
                        public void mouseExited(MouseEvent evt) {
                        }

                        public void mouseEntered(MouseEvent evt) {
                        }

                        @Override
                        public void mousePressed(MouseEvent evt) {
                        }

                        public void mouseReleased(MouseEvent evt) {
                            // Only the left button opens the level picker; other buttons are
                            // ignored.
                            if (evt.getButton() == MouseEvent.BUTTON1) {
                                showWechatLevelPopup(evt);
                            }
                        }
                    });
                    {
                        jLabel1 = new JLabel();
                        panelLevel.add(jLabel1);
                        jLabel1.setIcon(UIConstants.ICON_WECHAT_LEVEL);
                    }
                    {
                        lblLevel = new JLabel();
                        panelLevel.add(lblLevel);
                        lblLevel.setText(I18NUtil.getString("wechat_level"));
                        lblLevel.setForeground(Color.GRAY);
                        // LEADING puts the text before the icon, so the arrow appears to the right
                        // of the level text.
                        lblLevel.setIcon(UIConstants.ICON_ARROW_DOWN);
                        lblLevel.setHorizontalTextPosition(SwingConstants.LEADING);
                    }
                }
            }
            {
                jSeparator1 = new JSeparator();
                panelContent.add(jSeparator1, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                jSeparator1.setForeground(Color.LIGHT_GRAY);
            }
            {
                lblStatusHeader = new JLabel();
                panelContent.add(lblStatusHeader, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(7, 15, 7, 25), 0, 0));
                lblStatusHeader.setText(I18NUtil.getString("wechat_subscribe"));
            }
            {
                lblStatus = new JLabel();
                panelContent.add(lblStatus, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(7, 0, 7, 15), 0, 0));
                // This initial text and the ones below are replaced by updateCustomer once a
                // customer record is loaded.
                lblStatus.setText("是");
                lblStatus.setForeground(Color.GRAY);
            }
            {
                jSeparator2 = new JSeparator();
                panelContent.add(jSeparator2, new GridBagConstraints(0, 3, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                jSeparator2.setForeground(Color.LIGHT_GRAY);
            }
            {
                lblGenderHeader = new JLabel();
                panelContent.add(lblGenderHeader, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(7, 15, 7, 25), 0, 0));
                lblGenderHeader.setText("性別");
            }
            {
                lblGender = new JLabel();
                panelContent.add(lblGender, new GridBagConstraints(1, 4, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(7, 0, 7, 15), 0, 0));
                lblGender.setText("女");
                lblGender.setForeground(Color.GRAY);
            }
            {
                jSeparator3 = new JSeparator();
                panelContent.add(jSeparator3, new GridBagConstraints(0, 5, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                jSeparator3.setForeground(Color.LIGHT_GRAY);
            }
            {
                lblLocationHeader = new JLabel();
                panelContent.add(lblLocationHeader, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(7, 15, 7, 25), 0, 0));
                lblLocationHeader.setText(I18NUtil.getString("wechat_location"));
            }
            {
                lblLocation = new JLabel();
                panelContent.add(lblLocation, new GridBagConstraints(1, 6, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(7, 0, 7, 15), 0, 0));
                lblLocation.setText("台灣 台北市");
                lblLocation.setForeground(Color.GRAY);
            }
            {
                jSeparator4 = new JSeparator();
                panelContent.add(jSeparator4, new GridBagConstraints(0, 7, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                jSeparator4.setForeground(Color.LIGHT_GRAY);
            }
            {
                lblLanguageHeader = new JLabel();
                panelContent.add(lblLanguageHeader, new GridBagConstraints(0, 8, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(7, 15, 7, 25), 0, 0));
                lblLanguageHeader.setText(I18NUtil.getString("wechat_language"));
            }
            {
                lblLanguage = new JLabel();
                panelContent.add(lblLanguage, new GridBagConstraints(1, 8, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(7, 0, 7, 15), 0, 0));
                lblLanguage.setText("中文");
                lblLanguage.setForeground(Color.GRAY);
            }
            {
                jSeparator5 = new JSeparator();
                panelContent.add(jSeparator5, new GridBagConstraints(0, 9, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                jSeparator5.setForeground(Color.LIGHT_GRAY);
            }
            {
                lblCreateTimeHeader = new JLabel();
                panelContent.add(lblCreateTimeHeader, new GridBagConstraints(0, 10, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(7, 15, 7, 25), 0, 0));
                lblCreateTimeHeader.setText(I18NUtil.getString("wechat_createtime"));
            }
            {
                lblCreateTime = new JLabel();
                panelContent.add(lblCreateTime, new GridBagConstraints(1, 10, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(7, 0, 7, 15), 0, 0));
                lblCreateTime.setText("2014-05-05 15:50");
                lblCreateTime.setForeground(Color.GRAY);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initReceiver() {
        // 初始化Receiver及註冊廣播
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    String action = intent.getAction();

                    Log.d(WechatInfoPopup.class.getSimpleName(), "ContactHistoryPanel 收到廣播:" + action);

                    // A failure only shows a toast; the level label that wechatLevelSelected
                    // already changed is not restored.
                    if ("ezuc.intent.action.event.EXE_CUSTOMER_LEVEL_UPDATE_FAILED".equals(action)) {// 更新客戶分級失敗
                        ToastUtil.showErrorShort(I18NUtil.getString("common_notice_update_failed"));
                    } else if ("ezuc.intent.action.event.CUSTOMER_STATUS_CHANGED".equals(action)) {// 客戶資訊更新
                        // The intent's extras are not read: every status-changed broadcast reloads
                        // this popup's own customer by its stored key.
                        liteCustomer = CustomerManager.getCustomerInfo(UCChatClient.context, JidUtil.convertKey(wechatJID));

                        updateCustomer();
                    }
                } catch (Throwable t) {
                    // Throwable is caught so that any failure in the handler is logged instead of
                    // propagating into the broadcast dispatch.
                    Log.e(WechatInfoPopup.class.getSimpleName(), "ERROR:" + t.getMessage(), t);
                }
            }
        };
        filter = new IntentFilter();
        // The filter lists exactly the two actions that onReceive distinguishes.
        filter.addAction("ezuc.intent.action.event.EXE_CUSTOMER_LEVEL_UPDATE_FAILED");
        filter.addAction("ezuc.intent.action.event.CUSTOMER_STATUS_CHANGED");
        UCChatClient.context.registerReceiver(receiver, filter);
    }

    /**
     * Creates the picker once, owned by the application's main frame and calling back into this
     * popup. It preselects the customer's current level, which requires liteCustomer to be loaded,
     * and places the picker 3 pixels below the clicked component; for example, a 20-pixel-high
     * level panel gives y = 23 relative to that panel.
     */
    private void showWechatLevelPopup(MouseEvent e) {
        if (wechatLevelPopup == null) {
            wechatLevelPopup = new WechatLevelPopup(UCChatClient.getInstance(), this);
        }
        Component comp = e.getComponent();
        wechatLevelPopup.setLevel(liteCustomer.getLevel());
        wechatLevelPopup.show(comp, 0, 3 + comp.getHeight());
    }

    /**
     * Sets the customer to show. The JID is converted with JidUtil.convertKey for the lookup, the
     * same way the receiver does on reload.
     */
    public void setWechatJID(String wechatJID) {
        this.wechatJID = wechatJID;

        liteCustomer = CustomerManager.getCustomerInfo(UCChatClient.context, JidUtil.convertKey(wechatJID));

        this.updateCustomer();
    }

    /**
     * Copies the loaded record into the labels and does nothing when no record is loaded. A type
     * code other than 0, 1 or 2 keeps whatever icon was set before.
     */
    private void updateCustomer() {
        if (liteCustomer != null) {
            if (liteCustomer.getType() == 0) {// 微信
                lblServname.setIcon(UIConstants.ICON_WECHAT_GREEN);
            } else if (liteCustomer.getType() == 1) {// LINE
                lblServname.setIcon(UIConstants.ICON_LINE_GREEN);
            } else if (liteCustomer.getType() == 2) {// WebChat
                lblServname.setIcon(UIConstants.ICON_WEBCHAT_BLUE);
            }

            lblServname.setText(liteCustomer.getServName());
            // The level number is appended directly to the localized prefix; for example, level 3
            // gives the prefix followed by "3".
            lblLevel.setText(I18NUtil.getString("wechat_level") + liteCustomer.getLevel());
            // Only a status of 1 counts as yes; every other value shows no.
            lblStatus.setText(liteCustomer.getStatus() == 1 ? I18NUtil.getString("common_btn_yes") : I18NUtil.getString("common_btn_no"));
            // Sex 1 maps to man and 2 to woman; 0 or any other code shows the "other" text.
            if (liteCustomer.getSex() == 1) {
                lblGender.setText(I18NUtil.getString("abook_gender_man"));
            } else if (liteCustomer.getSex() == 2) {
                lblGender.setText(I18NUtil.getString("abook_gender_woman"));
            } else {
                lblGender.setText(I18NUtil.getString("abook_gender_other"));
            }

            // Country, province and city are joined with single spaces; for example, "A", "B" and
            // "C" give "A B C".
            String strArea = liteCustomer.getCountry() + " " + liteCustomer.getProvince() + " " + liteCustomer.getCity();
            lblLocation.setText(strArea);

            // The display locale defaults to CHINA, so a non-blank language code other than the
            // three matched below is shown as Chinese.
            Locale locale = I18NUtil.getAppLocale();
            Locale dispLocale = Locale.CHINA;
            if ("zh_CN".equals(liteCustomer.getLanguage())) {
                dispLocale = Locale.CHINA;
            } else if ("zh_TW".equals(liteCustomer.getLanguage())) {
                dispLocale = Locale.TAIWAN;
            } else if ("en".equals(liteCustomer.getLanguage())) {
                dispLocale = Locale.ENGLISH;
            }

            // customer's language, named in the application's language
            lblLanguage.setText(TextUtils.isBlank(liteCustomer.getLanguage()) ? "" : dispLocale.getDisplayLanguage(locale));

            // drop the seconds part of the create time
            String createTimeDate = liteCustomer.getCreateTime();
            // Keeps everything before the last colon; for example, "2014-05-05 15:50:30" becomes
            // "2014-05-05 15:50".
            lblCreateTime.setText(createTimeDate.substring(0, createTimeDate.lastIndexOf(":")));
        }
    }

    /**
     * Updates the label at once, before the server has answered, then sends the level keyed by the
     * customer's account. liteCustomer itself is not changed here; it only changes when a
     * status-changed broadcast triggers a reload.
     */
    @Override
    public void wechatLevelSelected(int level) {
        lblLevel.setText(I18NUtil.getString("wechat_level") + level);
        WebAgent.getInstance().updateCustomerLevel(liteCustomer.getAccount(), level);
    }

}

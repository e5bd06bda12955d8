/*
 * Shows one address-book contact in a popup: a header with gender icon, names and a close button,
 * a department and extension block, and a block of mobile and home numbers, birthday and email.
 * initGUI builds the fixed widgets once with placeholder text; setContact then overwrites each
 * value and can be called again to reuse the popup for another contact. Extensions are rebuilt on
 * every setContact: loadExtension gathers nodes, addExtensionData lays them out in jPanel1, and
 * applyListener makes filled rows dial on click. The extension counters and the list of added
 * components are shared state that loadExtension resets before any row is added. Number links and
 * extension clicks all dial through DialoutManager, using the jid stored by the last setContact.
 */
package com.torbeto.ezuc.client.addressbook;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.LiteGenderType;
import com.torbeto.ezuc.bean.web.LiteDepartment;
import com.torbeto.ezuc.bean.web.LiteSite;
import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.bean.ExtenNode;
import com.torbeto.ezuc.client.bean.ExtendedSysNode;
import com.torbeto.ezuc.client.bean.Node;
import com.torbeto.ezuc.client.component.EmailLabel;
import com.torbeto.ezuc.client.component.HintTextField;
import com.torbeto.ezuc.client.component.RoundedCornerPanel;
import com.torbeto.ezuc.client.component.UCPopupWindow;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.LiteContactHelper;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.mobile.ezuc.db.UCDBDept;
import com.torbeto.mobile.ezuc.db.UCDBSite;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.manager.DialoutManager;
import com.torbeto.mobile.ezuc.manager.SiteManager;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.EmpExtendedSysPhoneConfig;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

import org.apache.commons.lang3.StringUtils;

/**
 * The close button hides rather than disposes the window, so one instance keeps its widgets and
 * can be shown again after another setContact.
 */
public class EmployeeInfoPopup extends UCPopupWindow {
    /**
     * Rounded outer panel holding the header at NORTH, the department and extension block at
     * CENTER and the personal-details block at SOUTH.
     */
    private JPanel panelContent;
    private JLabel lblGender;
    private JLabel lblName;
    private JLabel lblOtherName;
    private JButton btnClose;
    private JLabel lblDepartmentHeader;
    private JLabel lblDepartment;
    private JLabel lblExtensionHeader;
    private JLabel lblExtension;
    private JLabel lblBirthdayHeader;
    private JLabel lblBirthday;
    private JLabel lblMobilePhoneHeader;
    /**
     * A JTextPane rather than a label so the mobile numbers can be rendered as HTML whose links
     * raise hyperlink events.
     */
    private JTextPane lblMobilePhone;
    private JLabel lblHomeAddressHeader;
    /**
     * Holds the contact's home phone numbers, filled by setContact from getHomePhone and rendered
     * the same way as the mobile pane.
     */
    private JTextPane lblHomeAddress;
    private EmailLabel lblEmail;
    private JLabel lblEmailHeader;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JSeparator jSeparator5;
    private JSeparator jSeparator4;
    private JSeparator jSeparator3;
    private JSeparator jSeparator2;
    private JSeparator jSeparator1;

    /**
     * Jid of the contact last passed to setContact; read at click time by the number-link handlers
     * and extended-system rows, and null until a contact is set.
     */
    private String mJid;
    /**
     * True only when the site table holds more than one site; recomputed on each setContact and
     * read by loadExtension to decide on site prefixes.
     */
    boolean mShowSite;

    /**
     * Opens the popup against an empty frame on the event thread; with no setContact call it shows
     * only the initial placeholder values.
     */
    public static void main(String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                JFrame frame = new JFrame();
                EmployeeInfoPopup inst = new EmployeeInfoPopup(frame);
                inst.setVisible(true);
            }
        });
    }

    /**
     * Builds the whole widget tree at once; values stay as placeholders until setContact is
     * called.
     */
    public EmployeeInfoPopup(JFrame frame) {
        super(frame);
        initGUI();
    }

    /**
     * Any exception while building is printed and swallowed, so the popup can still open with only
     * part of its widgets in place.
     */
    private void initGUI() {
        try {
            panelContent = new RoundedCornerPanel();
            BorderLayout panelContentLayout = new BorderLayout();
            panelContentLayout.setVgap(10);
            getContentPane().add(panelContent, BorderLayout.CENTER);
            panelContent.setLayout(panelContentLayout);
            panelContent.setBorder(BorderFactory.createEmptyBorder(8, 15, 8, 15));
            panelContent.setBackground(new Color(233, 248, 255));
            {
                jPanel3 = new JPanel();
                panelContent.add(jPanel3, BorderLayout.NORTH);
                GridBagLayout jPanel3Layout = new GridBagLayout();
                jPanel3.setLayout(jPanel3Layout);
                jPanel3.setOpaque(false);
                {
                    lblGender = new JLabel();
                    // The gender icon spans both header rows (gridheight 2) to the left of the two
                    // name lines.
                    jPanel3.add(lblGender, new GridBagConstraints(0, 0, 1, 2, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 3, 0, 0), 0, 0));
                }
                {
                    lblName = new JLabel();
                    // The name lines take the horizontal weight (weightx 1.0), so they fill the
                    // space between the icon and the close button.
                    jPanel3.add(lblName, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 0, 10), 0, 0));
                    lblName.setText("Jane.Doe");
                    lblName.setFont(UIConstants.FONT_14_BOLD);
                }
                {
                    lblOtherName = new JLabel();
                    jPanel3.add(lblOtherName, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 10, 0, 10), 0, 0));
                    lblOtherName.setText("");
                    lblOtherName.setFont(UIConstants.FONT_14_BOLD);
                }
                {
                    btnClose = new JButton();
                    // The close button also spans both header rows, in column 2, anchored to the
                    // top right.
                    jPanel3.add(btnClose, new GridBagConstraints(2, 0, 1, 2, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 0, 5), 0, 0));
                    btnClose.setIcon(UIConstants.ICON_CLOSE);
                    btnClose.setPreferredSize(new Dimension(20, 20));
                    btnClose.setFocusPainted(false);
                    btnClose.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent evt) {
                            btnCloseActionPerformed(evt);
                        }
                    });
                }
            }
            {
                // jPanel1 holds the department row and the first extension row with their
                // separators; extensions after the first are added from row
                // Extra_Extension_Init_GridY by addExtensionData.
                jPanel1 = new RoundedCornerPanel();
                GridBagLayout jPanel1Layout = new GridBagLayout();
                panelContent.add(jPanel1, BorderLayout.CENTER);
                jPanel1.setLayout(jPanel1Layout);
                jPanel1.setBackground(Color.WHITE);
                {
                    lblDepartmentHeader = new JLabel();
                    jPanel1.add(lblDepartmentHeader, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 8, 6, 8), 0, 0));
                    lblDepartmentHeader.setText(I18NUtil.getString("abook_department"));
                    lblDepartmentHeader.setFont(UIConstants.FONT_12_BOLD);
                }
                {
                    lblDepartment = new JLabel();
                    jPanel1.add(lblDepartment, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 8, 6, 8), 0, 0));
                    // Each value starts as the localized not-set text in hint colour; setContact
                    // replaces it and switches to the normal label colour when data exists.
                    lblDepartment.setText(I18NUtil.getString("common_not_yet_setting"));
                    lblDepartment.setForeground(HintTextField.HINT_COLOR);
                    lblDepartment.setFont(UIConstants.FONT_12_PLAIN);
                }
                {
                    jSeparator1 = new JSeparator();
                    // Separators span both columns (gridwidth 2) on their own 1-pixel-high row
                    // between entries.
                    jPanel1.add(jSeparator1, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                    jSeparator1.setForeground(Color.LIGHT_GRAY);
                    jSeparator1.setPreferredSize(new Dimension(Integer.MAX_VALUE, 1));
                }
                {
                    lblExtensionHeader = new JLabel();
                    jPanel1.add(lblExtensionHeader, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 8, 6, 8), 0, 0));
                    lblExtensionHeader.setText(I18NUtil.getString("abook_extension"));
                    lblExtensionHeader.setFont(UIConstants.FONT_12_BOLD);
                }
                {
                    // This label and its header are reused for the first extension of each
                    // contact; the header text is replaced by that extension's title.
                    lblExtension = new JLabel();
                    jPanel1.add(lblExtension, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 8, 6, 8), 0, 0));
                    lblExtension.setText(I18NUtil.getString("common_not_yet_setting"));
                    lblExtension.setForeground(HintTextField.HINT_COLOR);
                    lblExtension.setFont(UIConstants.FONT_12_PLAIN);
                }
                {
                    jSeparator2 = new JSeparator();
                    jPanel1.add(jSeparator2, new GridBagConstraints(0, 3, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                    jSeparator2.setForeground(Color.LIGHT_GRAY);
                    jSeparator2.setPreferredSize(new Dimension(Integer.MAX_VALUE, 1));
                }
            }
            {
                // jPanel2 puts value rows at even gridy (0, 2, 4, 6) and separators at odd gridy
                // (1, 3, 5).
                jPanel2 = new RoundedCornerPanel();
                GridBagLayout jPanel2Layout = new GridBagLayout();
                panelContent.add(jPanel2, BorderLayout.SOUTH);
                jPanel2.setLayout(jPanel2Layout);
                jPanel2.setBackground(Color.WHITE);
                {
                    lblMobilePhoneHeader = new JLabel();
                    jPanel2.add(lblMobilePhoneHeader, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 8, 6, 8), 0, 0));
                    lblMobilePhoneHeader.setText(I18NUtil.getString("abook_mobile"));
                    lblMobilePhoneHeader.setIcon(UIConstants.ICON_MOBILEPHONE);
                    lblMobilePhoneHeader.setFont(UIConstants.FONT_12_BOLD);
                }
                {
                    lblMobilePhone = new JTextPane();
                    jPanel2.add(lblMobilePhone, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 8, 6, 8), 0, 0));
                    lblMobilePhone.setText(I18NUtil.getString("common_not_yet_setting"));
                    lblMobilePhone.setBorder(BorderFactory.createEmptyBorder());
                    lblMobilePhone.setEditorKit(new HTMLEditorKit());
                    lblMobilePhone.setDocument(new HTMLDocument());
                    lblMobilePhone.setFont(UIConstants.FONT_12_PLAIN);
                    // Editing is turned off because a JEditorPane only fires hyperlink events
                    // while it is not editable.
                    lblMobilePhone.setEditable(false);
                    lblMobilePhone.addHyperlinkListener(new HyperlinkListener() {
                        public void hyperlinkUpdate(HyperlinkEvent evt) {
                            // Only ACTIVATED (click) events dial; ENTERED and EXITED hover events
                            // are ignored.
                            if (evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                                tpMobilePhoneHyperlinkActivated(evt);
                            }
                        }
                    });
                }
                {
                    jSeparator3 = new JSeparator();
                    jPanel2.add(jSeparator3, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                    jSeparator3.setForeground(Color.LIGHT_GRAY);
                    jSeparator3.setPreferredSize(new Dimension(Integer.MAX_VALUE, 1));
                }
                {
                    lblHomeAddressHeader = new JLabel();
                    jPanel2.add(lblHomeAddressHeader, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 8, 6, 8), 0, 0));
                    lblHomeAddressHeader.setText(I18NUtil.getString("abook_home"));
                    lblHomeAddressHeader.setIcon(UIConstants.ICON_HOME);
                    lblHomeAddressHeader.setFont(UIConstants.FONT_12_BOLD);
                }
                {
                    lblHomeAddress = new JTextPane();
                    jPanel2.add(lblHomeAddress, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 8, 6, 8), 0, 0));
                    lblHomeAddress.setText(I18NUtil.getString("common_not_yet_setting"));
                    lblHomeAddress.setBorder(BorderFactory.createEmptyBorder());
                    lblHomeAddress.setEditorKit(new HTMLEditorKit());
                    lblHomeAddress.setDocument(new HTMLDocument());
                    lblHomeAddress.setFont(UIConstants.FONT_12_PLAIN);
                    lblHomeAddress.setEditable(false);
                    // Clicks on home numbers go through the same dial path as mobile numbers.
                    lblHomeAddress.addHyperlinkListener(new HyperlinkListener() {
                        public void hyperlinkUpdate(HyperlinkEvent evt) {
                            if (evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
                                tpHomePhoneHyperlinkActivated(evt);
                            }
                        }
                    });
                }
                {
                    jSeparator4 = new JSeparator();
                    jPanel2.add(jSeparator4, new GridBagConstraints(0, 3, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                    jSeparator4.setForeground(Color.LIGHT_GRAY);
                    jSeparator4.setPreferredSize(new Dimension(Integer.MAX_VALUE, 1));
                }
                {
                    lblBirthdayHeader = new JLabel();
                    jPanel2.add(lblBirthdayHeader, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 8, 6, 8), 0, 0));
                    lblBirthdayHeader.setText(I18NUtil.getString("abook_birthday"));
                    lblBirthdayHeader.setIcon(UIConstants.ICON_BIRTHDAY);
                    lblBirthdayHeader.setFont(UIConstants.FONT_12_BOLD);
                }
                {
                    lblBirthday = new JLabel();
                    jPanel2.add(lblBirthday, new GridBagConstraints(1, 4, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 8, 6, 8), 0, 0));
                    lblBirthday.setText(I18NUtil.getString("common_not_yet_setting"));
                    lblBirthday.setFont(UIConstants.FONT_12_PLAIN);
                }
                {
                    jSeparator5 = new JSeparator();
                    jPanel2.add(jSeparator5, new GridBagConstraints(0, 5, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                    jSeparator5.setForeground(Color.LIGHT_GRAY);
                    jSeparator5.setPreferredSize(new Dimension(Integer.MAX_VALUE, 1));
                }
                {
                    lblEmailHeader = new JLabel();
                    jPanel2.add(lblEmailHeader, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 8, 6, 8), 0, 0));
                    lblEmailHeader.setText(I18NUtil.getString("abook_email"));
                    lblEmailHeader.setIcon(UIConstants.ICON_MAIL);
                    lblEmailHeader.setFont(UIConstants.FONT_12_BOLD);
                }
                {
                    lblEmail = new EmailLabel();
                    jPanel2.add(lblEmail, new GridBagConstraints(1, 6, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 8, 6, 8), 0, 0));
                    lblEmail.setEmail(I18NUtil.getString("common_not_yet_setting"));
                    lblEmail.setFont(UIConstants.FONT_12_PLAIN);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The link's description, the href text of the clicked anchor, is passed as the number to
     * dial, together with the current contact's jid.
     */
    private void tpMobilePhoneHyperlinkActivated(HyperlinkEvent evt) {
        DialoutManager.dialEmpOutboundNumber(UCChatClient.context, evt.getDescription(), mJid);
    }

    /**
     * Same behaviour as the mobile handler; both panes end in
     * DialoutManager.dialEmpOutboundNumber.
     */
    private void tpHomePhoneHyperlinkActivated(HyperlinkEvent evt) {
        DialoutManager.dialEmpOutboundNumber(UCChatClient.context, evt.getDescription(), mJid);
    }

    /**
     * Only hides the popup, so its widgets and the last contact's values stay in place for the
     * next show.
     */
    private void btnCloseActionPerformed(ActionEvent evt) {
        setVisible(false);
    }

    /**
     * Fixes the preferred width at 300 pixels while keeping the layout's preferred height, so the
     * width does not depend on the length of the values.
     */
    @Override
    public Dimension getPreferredSize() {
        Dimension prefSize = super.getPreferredSize();
        prefSize.width = 300;
        return prefSize;
    }

    /**
     * Fills every field from contact; it changes Swing widgets, so it belongs on the event thread,
     * and a null contact leaves the popup unchanged.
     */
    public void setContact(LiteContact contact) {
        if (contact == null)
            return;
        // Stored first so that number links and extended-system rows dial with this contact's jid.
        mJid = contact.getJid();

        List<LiteSite> siteList = UCDBSite.getAllSites(UCChatClient.context);
        // Site names prefix extensions only when more than one site exists; a null list counts as
        // none.
        mShowSite = siteList != null && siteList.size() > 1;

        LiteGenderType gender = contact.getGender();
        // Gender values other than these three, including null, leave the icon as the previous
        // call set it.
        if (gender == LiteGenderType.MALE) {
            lblGender.setIcon(UIConstants.ICON_GENDER_MALE);
        } else if (gender == LiteGenderType.FEMALE) {
            lblGender.setIcon(UIConstants.ICON_GENDER_FEMALE);
        } else if (gender == LiteGenderType.OTHERS) {
            lblGender.setIcon(UIConstants.ICON_GENDER_OTHER);
        }

        lblName.setText(ContactManager.getFullEnglishName(contact));
        lblOtherName.setText(ContactManager.getNonEnglishName(contact));

        // Three outcomes: a blank path shows the hint; a path found in the department table shows
        // its display name; a path not found is shown as the raw path in the normal colour.
        if (TextUtils.isBlank(contact.getDepartmentNamePath())) {
            lblDepartment.setText(I18NUtil.getString("common_not_yet_setting"));
            lblDepartment.setForeground(HintTextField.HINT_COLOR);
        } else {
            LiteDepartment dept = UCDBDept.getDeptByNamePath(UCChatClient.context, contact.getDepartmentNamePath());
            if (dept != null) {
                lblDepartment.setText(dept.getDispName());
                lblDepartment.setForeground(UIManager.getColor("Label.foreground"));
            } else {
                lblDepartment.setText(contact.getDepartmentNamePath());
                lblDepartment.setForeground(UIManager.getColor("Label.foreground"));
            }
        }

        // Must follow the mShowSite update above, since loadExtension reads it when building site
        // prefixes.
        loadExtension(contact);

        // A null or empty mobile list shows the not-set hint; otherwise the numbers become an HTML
        // table whose links reach tpMobilePhoneHyperlinkActivated. The content type is set on each
        // call because a reused pane may switch between hint and table from one contact to the
        // next.
        if (contact.getMobilePhone() == null || contact.getMobilePhone().size() == 0) {
            lblMobilePhone.setContentType("text/plan");
            lblMobilePhone.setText(I18NUtil.getString("common_not_yet_setting"));
            lblMobilePhone.setForeground(HintTextField.HINT_COLOR);

        } else {
            lblMobilePhone.setContentType("text/html");
            lblMobilePhone.setText(CommonUtil.getNumberHtmlTable(contact.getMobilePhone(), true));
            lblMobilePhone.setForeground(UIManager.getColor("Label.foreground"));
        }

        // Home numbers follow the same rule, into lblHomeAddress.
        if (contact.getHomePhone() == null || contact.getHomePhone().size() == 0) {
            lblHomeAddress.setContentType("text/plan");
            lblHomeAddress.setText(I18NUtil.getString("common_not_yet_setting"));
            lblHomeAddress.setForeground(HintTextField.HINT_COLOR);
        } else {
            lblHomeAddress.setContentType("text/html");
            lblHomeAddress.setText(CommonUtil.getNumberHtmlTable(contact.getHomePhone(), true));
            lblHomeAddress.setForeground(UIManager.getColor("Label.foreground"));
        }

        // The birthday is shown as the contact's stored string, with no parsing or reformatting.
        if (TextUtils.isBlank(contact.getBirthDayStr())) {
            lblBirthday.setText(I18NUtil.getString("common_not_yet_setting"));
            lblBirthday.setForeground(HintTextField.HINT_COLOR);
        } else {
            lblBirthday.setText(contact.getBirthDayStr());
            lblBirthday.setForeground(UIManager.getColor("Label.foreground"));
        }

        if (TextUtils.isBlank(contact.getEmail())) {
            lblEmail.setText(I18NUtil.getString("common_not_yet_setting"));
            lblEmail.setForeground(HintTextField.HINT_COLOR);
        } else {
            lblEmail.setText(contact.getEmail());
            lblEmail.setForeground(UIManager.getColor("Label.foreground"));
        }

        // Extension rows may have been added or removed, so the layout is recomputed before
        // repainting; without revalidate new rows would not get space.
        revalidate();
        repaint();
    }

    // First grid row in jPanel1 for extensions after the first one
    final int Extra_Extension_Init_GridY = 3;
    /**
     * Number of extensions laid out for the current contact; 0 means the next one goes into the
     * fixed lblExtension row.
     */
    int extensionCount = 0;
    /**
     * Grid row for the next extra separator; that extension's labels go on the row below it.
     */
    int currentExtraExtensionGridY = Extra_Extension_Init_GridY;
    /**
     * Separators and labels created for extra extensions, kept so the next loadExtension removes
     * exactly these and leaves the fixed widgets.
     */
    List<Component> extraExtensionComps = new ArrayList<>();

    /**
     * Rebuilds the extension block: resets the shared counters, removes rows added for the
     * previous contact, collects extension and extended-system nodes, then passes each to
     * addExtensionData in list order, so the first node lands in the fixed row. When no node is
     * produced, the fixed row keeps whatever header and text it last held.
     */
    private void loadExtension(LiteContact contact) {
        // Without this reset the next contact's extensions would be placed below the old rows and
        // the fixed row would not be reused.
        extensionCount = 0;
        currentExtraExtensionGridY = Extra_Extension_Init_GridY;
        for (Component extraExtensionComp : extraExtensionComps) {
            jPanel1.remove(extraExtensionComp);
        }
        extraExtensionComps.clear();

        Context ctx = UCChatClient.context;
        ArrayList<Node> data = new ArrayList<>();

        // Nodes added here come first in the list, ahead of the extended-system numbers below, so
        // one of them takes the fixed row when present.
        LiteContactHelper.addExtNoByContact(ctx, data, true, contact);

        // Each of the four extended-system numbers is listed only when its flag is on in the
        // stored config and the contact's number is not blank; its label is the configured name
        // for the app's locale.
        EmpExtendedSysPhoneConfig config = PreferencesUtil.getEmpExtendedSysPhoneConfig(ctx);
        if (config.isEmpExtendedSystemPhoneFlag1() && StringUtils.isNotBlank(contact.getExtendedPhoneNumber1())) {
            String label = config.getEmpExtendedSysPhoneName1(I18NUtil.getAppLocale());
            data.add(new ExtendedSysNode(contact.getJid(), label, contact.getExtendedPhoneNumber1(), true));
        }

        if (config.isEmpExtendedSystemPhoneFlag2() && StringUtils.isNotBlank(contact.getExtendedPhoneNumber2())) {
            String label = config.getEmpExtendedSysPhoneName2(I18NUtil.getAppLocale());
            data.add(new ExtendedSysNode(contact.getJid(), label, contact.getExtendedPhoneNumber2(), true));
        }

        if (config.isEmpExtendedSystemPhoneFlag3() && StringUtils.isNotBlank(contact.getExtendedPhoneNumber3())) {
            String label = config.getEmpExtendedSysPhoneName3(I18NUtil.getAppLocale());
            data.add(new ExtendedSysNode(contact.getJid(), label, contact.getExtendedPhoneNumber3(), true));
        }

        if (config.isEmpExtendedSystemPhoneFlag4() && StringUtils.isNotBlank(contact.getExtendedPhoneNumber4())) {
            String label = config.getEmpExtendedSysPhoneName4(I18NUtil.getAppLocale());
            data.add(new ExtendedSysNode(contact.getJid(), label, contact.getExtendedPhoneNumber4(), true));
        }

        // The not-set text is looked up once and reused for every row without a number.
        String unknown = I18NUtil.getString("common_not_yet_setting");
        // Nodes of any other type are skipped and get no row.
        for (Node node : data) {
            if (node instanceof ExtenNode extenNode) {
                LiteSite site = null;
                String ext = StringUtils.EMPTY;
                // A null site id skips the lookup, so that row gets no site prefix.
                if (extenNode.getSiteId() != null) {
                    site = SiteManager.getSite(ctx, extenNode.getSiteId());
                }
                boolean hasData = false;
                // hasData decides clickability in addExtensionData: only rows with a real number
                // get the hand cursor and the dial listener.
                if (TextUtils.isBlank(node.getSubText())) {
                    ext = unknown;
                } else {
                    hasData = true;
                    ext = node.getSubText();
                    // Example: with two or more sites, an extension node whose site is named HQ
                    // and whose sub text is 1234 reads HQ 1234; with a single site it reads 1234,
                    // and with a blank sub text it shows the not-set text and is not clickable.
                    if (mShowSite && site != null) {
                        ext = site.getName() + " " + ext;
                    }
                }
                addExtensionData(node.getMainText(), ext, hasData, node);
            } else if (node instanceof ExtendedSysNode) {
                String ext = StringUtils.EMPTY;
                boolean hasData = false;
                if (TextUtils.isBlank(node.getSubText())) {
                    ext = unknown;
                } else {
                    hasData = true;
                    ext = node.getSubText();
                }
                addExtensionData(node.getMainText(), ext, hasData, node);
            }
        }
    }

    /**
     * Places one extension: the first call for a contact rewrites the fixed header and value
     * labels, and each later call adds a separator and a title and value pair to jPanel1 and
     * records them for removal.
     */
    private void addExtensionData(String title, String extension, boolean hasData, Node node) {
        if (extensionCount == 0) {
            lblExtensionHeader.setText(title);
            lblExtension.setText(extension);
            // The shared row drops the previous contact's click listener and cursor first.
            for (MouseListener l : lblExtension.getMouseListeners()) {
                lblExtension.removeMouseListener(l);
            }
            // A null cursor makes the label inherit its parent's cursor, undoing the hand cursor
            // left by a previous filled row.
            lblExtension.setCursor(null);
            // The foreground is set in both branches because the fixed label keeps its colour from
            // the last contact.
            if (!hasData) {
                lblExtension.setForeground(HintTextField.HINT_COLOR);
            } else {
                lblExtension.setForeground(UIManager.getColor("Label.foreground"));
                lblExtension.setCursor(UIConstants.CURSOR_HAND);
                lblExtension.setForeground(Color.BLUE);
                applyListener(lblExtension, node);
            }
        } else {
            // Each extra extension uses two grid rows: the separator at currentExtraExtensionGridY
            // and the labels on the row below.
            JSeparator sep = new JSeparator();
            jPanel1.add(sep, new GridBagConstraints(0, currentExtraExtensionGridY, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            sep.setForeground(Color.LIGHT_GRAY);
            sep.setPreferredSize(new Dimension(Integer.MAX_VALUE, 1));

            JLabel extExtensionTitle = new JLabel();
            jPanel1.add(extExtensionTitle, new GridBagConstraints(0, currentExtraExtensionGridY + 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 8, 6, 8), 0, 0));
            extExtensionTitle.setText(title);
            extExtensionTitle.setFont(UIConstants.FONT_12_BOLD);

            JLabel extExtension = new JLabel();
            jPanel1.add(extExtension, new GridBagConstraints(1, currentExtraExtensionGridY + 1, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(6, 8, 6, 8), 0, 0));
            extExtension.setText(extension);
            extExtension.setFont(UIConstants.FONT_12_PLAIN);

            if (!hasData) {
                extExtension.setForeground(HintTextField.HINT_COLOR);
            } else {
                extExtension.setForeground(UIManager.getColor("Label.foreground"));
                extExtension.setCursor(UIConstants.CURSOR_HAND);
                extExtension.setForeground(Color.BLUE);
                applyListener(extExtension, node);
            }

            // All three are recorded so the next loadExtension removes them; anything added here
            // but not listed would stay in jPanel1.
            extraExtensionComps.add(sep);
            extraExtensionComps.add(extExtensionTitle);
            extraExtensionComps.add(extExtension);

            // Worked example: starting at 3, the second extension puts its separator on row 3 and
            // labels on row 4, the third uses rows 5 and 6, leaving the counter at 7.
            currentExtraExtensionGridY = currentExtraExtensionGridY + 2;
        }
        // Counted in both branches, so only the first call per contact uses the fixed row.
        extensionCount++;
    }

    /**
     * Adds a click handler bound to this node; the node is captured when the row is built, while
     * mJid is read when the click happens.
     */
    private void applyListener(JLabel lblExtension, Node node) {
        lblExtension.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Extended-system rows dial their number with the shown contact's jid; extension
                // rows choose by the node's own jid: an employee jid dials the extension on its
                // site, a location jid loads that location's contact and dials it, and any other
                // jid does nothing.
                if (node instanceof ExtendedSysNode) {
                    DialoutManager.dialEmpExtendedSys(UCChatClient.context, node.getSubText(), mJid);
                } else if (node instanceof ExtenNode) {
                    ExtenNode extNode = (ExtenNode) node;
                    String targetJid = node.getJid();
                    if (JidUtil.isEmployeeJid(targetJid)) {
                        DialoutManager.dialEmpExt(UCChatClient.context, extNode.getSubText(), extNode.getSiteId(), extNode.getJid());

                    } else if (JidUtil.isLocationJid(targetJid)) {
                        LiteContact location = ContactManager.getContact(UCChatClient.context, extNode.getJid());
                        DialoutManager.dialLocation(UCChatClient.context, location);
                    }
                }
            }
        });
    }
}

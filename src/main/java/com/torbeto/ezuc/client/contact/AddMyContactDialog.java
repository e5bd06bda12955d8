/*
 * Builds a modal Swing dialog for entering a new personal contact, then returns the entered values
 * and also submits them through WebAgent.addExternalContact. Callers use showDialog. It clears the
 * m-prefixed fields, blocks in setVisible(true) until closeDialog hides the dialog, and then reads
 * those fields. Text fields are copied into the fields only on save. Phone lists, birthday and
 * photo are written directly by their own click handlers: phones through a shared EditPhoneDialog,
 * birthday through a JCalendar popup, and photo through a JavaFX FileChooser. Hiding the dialog
 * resets every widget to its placeholder state, so data must be copied out before closeDialog
 * runs.
 */
package com.torbeto.ezuc.client.contact;

import com.torbeto.ezuc.bean.web.LiteTeleNumber;
import com.torbeto.ezuc.bean.web.LiteTeleNumberType;
import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.component.GenericDialog;
import com.torbeto.ezuc.client.component.HintTextField;
import com.torbeto.ezuc.client.component.PersonalPhoto;
import com.torbeto.ezuc.client.component.RoundedCornerPanel;
import com.torbeto.ezuc.client.component.UCUploadFileChooser;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.DateTimeUtil;
import com.torbeto.ezuc.client.util.GraphicUtil;
import com.torbeto.ezuc.client.util.LiteContactHelper;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.simulate.BroadcastReceiver;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Intent;
import com.torbeto.ezuc.client.util.simulate.IntentFilter;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.FileUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.toedter.calendar.JCalendar;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.stage.FileChooser;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Implements PropertyChangeListener only to receive the JCalendar day chooser's "day" property,
 * which propertyChange turns into the birthday.
 */
public class AddMyContactDialog extends GenericDialog implements PropertyChangeListener {

    /**
     * Root GridBag panel. Row 0 holds the photo and name, row 1 jPanel1, row 2 jPanel2, row 3 the
     * padding label and row 4 the Save/Cancel buttons.
     */
    private JPanel panelContent;
    /**
     * Clickable photo that shows the default 64-pixel person icon until a file is chosen;
     * setVisible(false) puts the default icon back.
     */
    private PersonalPhoto lblHeadIcon;
    private JTextField txtContactName;
    private JLabel lblCompanyHeader;
    private JTextField txtCompany;
    private JLabel lblDepartmentHeader;
    private JTextField txtDepartment;
    private JLabel lblTitleHeader;
    private JTextField txtTitle;
  
    /**
     * Phone and birthday values are JLabels, not text fields: they are edited only through popups.
     * While empty they show the general placeholder text in HINT_COLOR.
     */
    private JLabel lblOfficePhoneHeader;
    private JLabel lblOfficePhone;
    private JLabel lblMobilePhoneHeader;
    private JLabel lblMobilePhone;
    private JLabel lblHomePhoneHeader;
    private JLabel lblHomePhone;
    private JLabel lblBirthdayHeader;
    private JLabel lblBirthday;
    private JLabel lblEmailHeader;
    private JTextField txtEmail;
    private JPanel jPanel1;
    private JPanel jPanel2;

    private JSeparator jSeparator1;
    private JSeparator jSeparator2;
    private JSeparator jSeparator3;
    private JSeparator jSeparator4;
    private JSeparator jSeparator5;
    private JSeparator jSeparator6;
    private JSeparator jSeparator7;

    private JLabel lblPadding;
    private JPanel panelConfirm;
    private JButton btnSave;
    private JButton btnCancel;
    
    /**
     * Set by closeDialog before the dialog is hidden; showDialog reads it after the modal
     * setVisible(true) returns to decide between building a result and returning null.
     */
    boolean mOK;
    /**
     * Created on the first phone-label click and then reused for office, mobile and home numbers.
     */
    EditPhoneDialog epd;

    /**
     * Values gathered during one showing. showDialog sets them all to null (mFavorite to false)
     * before showing. mPhoto keeps the full image as read from disk, not the scaled display copy.
     */
    boolean mFavorite;
    String mContactName;
    String mCompany;
    String mDepartment;
    String mTitle;
    List<LiteTeleNumber> mOfficeNumbers;
    List<LiteTeleNumber> mMobileNumbers;
    List<LiteTeleNumber> mHomeNumbers;
    String mEmail;
    Date mBirthday;
    BufferedImage mPhoto;
    
    /**
     * Registered once from the constructor with an empty IntentFilter; its handler only logs what
     * it receives.
     */
    BroadcastReceiver receiver = null;
    IntentFilter filter = null;
    
    /** Main method to display this JDialog */
    public static void main(String[] args) {
        // Opens the dialog with a new, never-shown JFrame as owner. It calls setVisible rather
        // than showDialog, so Save here closes the dialog without building a result or calling
        // WebAgent.
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                JFrame frame = new JFrame();
                AddMyContactDialog inst = new AddMyContactDialog(frame);
                inst.setVisible(true);
            }
        });
    }

    /**
     * The GUI is built before the receiver is registered; closeDialog and setVisible rely on the
     * widget fields that initGUI creates.
     */
    public AddMyContactDialog(JFrame frame) {
        super(frame);
        initGUI();
        initReceiver();
    }

    /**
     * Creates and lays out every widget. Any exception is printed and swallowed, so construction
     * still finishes, possibly with some widgets left null.
     */
    private void initGUI() {
        try {

            setTitle(I18NUtil.getString("abook_btn_addcontact"));
            // Modality is what makes setVisible(true) in showDialog wait until closeDialog hides
            // the dialog.
            setModal(true);
            setLocationRelativeTo(null);
            {
                panelContent = new JPanel();
                GridBagLayout panelContentLayout = new GridBagLayout();
                getContentPane().add(panelContent, java.awt.BorderLayout.CENTER);
                panelContent.setLayout(panelContentLayout);
                panelContent.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));


                lblHeadIcon = new PersonalPhoto();
                lblHeadIcon.setImage(UIConstants.ICON_PERSON64.getImage());

                // Photo at column 0 anchored NORTHWEST with no fill; the name field beside it in
                // column 1 takes all horizontal weight.
                panelContent.add(lblHeadIcon, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                lblHeadIcon.setCursor(UIConstants.CURSOR_HAND);
                // Fixed 64x64 bounds. The photo handler scales the chosen image to the label's
                // current width and height, so these values set the size of the display copy.
                lblHeadIcon.setPreferredSize(new Dimension(64, 64));
                lblHeadIcon.setMinimumSize(new Dimension(64, 64));
                lblHeadIcon.addMouseListener(new MouseAdapter() {

                    @Override
                    public void mouseClicked(MouseEvent evt) {
                        lblHeadIconMouseClicked(evt);
                    }
                });

            }

            {
                txtContactName = new HintTextField(I18NUtil.getString("abook_mycontact_placeholder_name"));
                panelContent.add(txtContactName, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 0, 10), 0, 0));
                txtContactName.setFont(UIConstants.FONT_14_BOLD);
                // Enter in the name field only moves focus to the company field; it does not save.
                txtContactName.addActionListener(new ActionListener() {

                    public void actionPerformed(ActionEvent evt) {
                        txtContactNameActionPerformed(evt);
                    }
                });
            }

            {

                jPanel1 = new RoundedCornerPanel(); // 圓角
                GridBagLayout jPanel1Layout = new GridBagLayout();
                // jPanel1 spans both columns in row 1. It holds company, department and title at
                // rows 0, 2 and 4, with separators at rows 1 and 3.
                panelContent.add(jPanel1, new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(12, 0, 0, 0), 0, 0));
                jPanel1.setLayout(jPanel1Layout);
                jPanel1.setBackground(Color.WHITE);

                {

                    lblCompanyHeader = new JLabel();
                    jPanel1.add(lblCompanyHeader, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 8, 6, 8), 0, 0));
                    lblCompanyHeader.setText(I18NUtil.getString("abook_mycontact_label_company_name"));
                    lblCompanyHeader.setFont(UIConstants.FONT_12_BOLD);
                }
                {

                    txtCompany = new HintTextField(I18NUtil.getString("abook_mycontact_placeholder_general"));
                    jPanel1.add(txtCompany, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 8, 6, 8), 0, 0));
                    txtCompany.setFont(UIConstants.FONT_12_PLAIN);
                    // No border and non-opaque, so the field blends into the white rounded panel
                    // and looks like a table cell.
                    txtCompany.setBorder(null);
                    txtCompany.setOpaque(false);
                }
                {

                    jSeparator1 = new JSeparator();
                    jPanel1.add(jSeparator1, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                    jSeparator1.setForeground(Color.LIGHT_GRAY);
                    // An Integer.MAX_VALUE preferred width with HORIZONTAL fill stretches the rule
                    // across both columns; a height of 1 keeps it a single line.
                    jSeparator1.setPreferredSize(new Dimension(Integer.MAX_VALUE, 1));
                }

                {

                    lblDepartmentHeader = new JLabel();
                    jPanel1.add(lblDepartmentHeader, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 8, 6, 8), 0, 0));
                    lblDepartmentHeader.setText(I18NUtil.getString("abook_mycontact_label_department"));
                    lblDepartmentHeader.setFont(UIConstants.FONT_12_BOLD);
                }
                {

                    txtDepartment = new HintTextField(I18NUtil.getString("abook_mycontact_placeholder_general"));
                    jPanel1.add(txtDepartment, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 8, 6, 8), 0, 0));
                    txtDepartment.setFont(UIConstants.FONT_12_PLAIN);
                    txtDepartment.setBorder(null);
                    txtDepartment.setOpaque(false);
                }
                {

                    jSeparator2 = new JSeparator();
                    jPanel1.add(jSeparator2, new GridBagConstraints(0, 3, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                    jSeparator2.setForeground(Color.LIGHT_GRAY);
                    jSeparator2.setPreferredSize(new java.awt.Dimension(Integer.MAX_VALUE, 1));
                }
                {

                    lblTitleHeader = new JLabel();
                    jPanel1.add(lblTitleHeader, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 8, 6, 8), 0, 0));
                    lblTitleHeader.setText(I18NUtil.getString("abook_mycontact_label_job_title"));
                    lblTitleHeader.setFont(UIConstants.FONT_12_BOLD);
                }
                {

                    txtTitle = new HintTextField(I18NUtil.getString("abook_mycontact_placeholder_general"));
                    jPanel1.add(txtTitle, new GridBagConstraints(1, 4, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 8, 6, 8), 0, 0));
                    txtTitle.setFont(UIConstants.FONT_12_PLAIN);
                    txtTitle.setBorder(null);
                    txtTitle.setOpaque(false);
                }
            }
            {
                // 2nd panel
                jPanel2 = new RoundedCornerPanel(); // 圓角

                GridBagLayout jPanel2Layout = new GridBagLayout();
                // jPanel2 spans row 2. It holds office, mobile, home, birthday and email at even
                // rows 0 to 8, with separators at odd rows 1 to 7.
                panelContent.add(jPanel2, new GridBagConstraints(0, 2, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(12, 0, 0, 0), 0, 0));

                jPanel2.setLayout(jPanel2Layout);
                jPanel2.setBackground(Color.WHITE);


                {
                    lblOfficePhoneHeader = new JLabel();
                    jPanel2.add(lblOfficePhoneHeader, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 8, 6, 8), 0, 0));
                    lblOfficePhoneHeader.setText(I18NUtil.getString("abook_office"));
                    lblOfficePhoneHeader.setIcon(UIConstants.ICON_OFFICEPHONE);
                    lblOfficePhoneHeader.setFont(UIConstants.FONT_12_BOLD);
                }
                {

                    // Starts as placeholder text in HINT_COLOR to match the empty HintTextFields.
                    // lblOfficePhoneMouseClicked switches it to the normal label color once
                    // numbers exist.
                    lblOfficePhone = new JLabel(I18NUtil.getString("abook_mycontact_placeholder_general"));
                    jPanel2.add(lblOfficePhone, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 8, 6, 8), 0, 0));
                    lblOfficePhone.setFont(UIConstants.FONT_12_PLAIN);
                    lblOfficePhone.setForeground(HintTextField.HINT_COLOR);
                    // A click opens the shared phone editor for office numbers; the label itself
                    // is never typed into.
                    lblOfficePhone.addMouseListener(new MouseAdapter() {

                        @Override
                        public void mouseClicked(MouseEvent evt) {
                            lblOfficePhoneMouseClicked(evt);
                        }
                    });
                }
                {

                    jSeparator4 = new JSeparator();
                    jPanel2.add(jSeparator4, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                    jSeparator4.setForeground(Color.LIGHT_GRAY);
                    jSeparator4.setPreferredSize(new java.awt.Dimension(Integer.MAX_VALUE, 1));
                }
                {

                    lblMobilePhoneHeader = new JLabel();
                    jPanel2.add(lblMobilePhoneHeader, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 8, 6, 8), 0, 0));
                    lblMobilePhoneHeader.setText(I18NUtil.getString("abook_mobile"));
                    lblMobilePhoneHeader.setIcon(UIConstants.ICON_MOBILEPHONE);
                    lblMobilePhoneHeader.setFont(UIConstants.FONT_12_BOLD);
                }
                {

                    // The same pattern as the office label, for mobile numbers.
                    lblMobilePhone = new JLabel(I18NUtil.getString("abook_mycontact_placeholder_general"));
                    jPanel2.add(lblMobilePhone, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 8, 6, 8), 0, 0));
                    lblMobilePhone.setFont(UIConstants.FONT_12_PLAIN);
                    lblMobilePhone.setForeground(HintTextField.HINT_COLOR);
                    lblMobilePhone.addMouseListener(new MouseAdapter() {

                        @Override
                        public void mouseClicked(MouseEvent evt) {
                            lblMobilePhoneMouseClicked(evt);
                        }
                    });
                }

                {

                    jSeparator5 = new JSeparator();
                    jPanel2.add(jSeparator5, new GridBagConstraints(0, 3, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                    jSeparator5.setForeground(Color.LIGHT_GRAY);
                    jSeparator5.setPreferredSize(new java.awt.Dimension(Integer.MAX_VALUE, 1));

                }
                {

                    lblHomePhoneHeader = new JLabel();
                    jPanel2.add(lblHomePhoneHeader, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 8, 6, 8), 0, 0));
                    lblHomePhoneHeader.setText(I18NUtil.getString("abook_home"));
                    lblHomePhoneHeader.setIcon(UIConstants.ICON_HOME);
                    lblHomePhoneHeader.setFont(UIConstants.FONT_12_BOLD);
                }
                {

                    // The same pattern as the office label, for home numbers.
                    lblHomePhone = new JLabel(I18NUtil.getString("abook_mycontact_placeholder_general"));
                    jPanel2.add(lblHomePhone, new GridBagConstraints(1, 4, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 8, 6, 8), 0, 0));
                    lblHomePhone.setFont(UIConstants.FONT_12_PLAIN);
                    lblHomePhone.setForeground(HintTextField.HINT_COLOR);
                    lblHomePhone.addMouseListener(new MouseAdapter() {

                        @Override
                        public void mouseClicked(MouseEvent evt) {
                            lblHomePhoneMouseClicked(evt);
                        }
                    });
                }
                {

                    jSeparator6 = new JSeparator();
                    jPanel2.add(jSeparator6, new GridBagConstraints(0, 5, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                    jSeparator6.setForeground(Color.LIGHT_GRAY);
                    jSeparator6.setPreferredSize(new java.awt.Dimension(Integer.MAX_VALUE, 1));
                }
                {

                    lblBirthdayHeader = new JLabel();
                    jPanel2.add(lblBirthdayHeader, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 8, 6, 8), 0, 0));
                    lblBirthdayHeader.setText(I18NUtil.getString("abook_birthday"));
                    lblBirthdayHeader.setIcon(UIConstants.ICON_BIRTHDAY);
                    lblBirthdayHeader.setFont(UIConstants.FONT_12_BOLD);
                }
                {

                    // A click opens the JCalendar popup just below this label; setBirthday
                    // rewrites the text and color.
                    lblBirthday = new JLabel(I18NUtil.getString("abook_mycontact_placeholder_general"));
                    jPanel2.add(lblBirthday, new GridBagConstraints(1, 6, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 8, 6, 8), 0, 0));
                    lblBirthday.setFont(UIConstants.FONT_12_PLAIN);
                    lblBirthday.setForeground(HintTextField.HINT_COLOR);
                    lblBirthday.addMouseListener(new MouseAdapter() {

                        @Override
                        public void mouseClicked(MouseEvent evt) {
                            lblBirthdayMouseClicked(evt);
                        }
                    });
                }
                {

                    jSeparator7 = new JSeparator();
                    jPanel2.add(jSeparator7, new GridBagConstraints(0, 7, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

                    jSeparator7.setForeground(Color.LIGHT_GRAY);
                    jSeparator7.setPreferredSize(new java.awt.Dimension(Integer.MAX_VALUE, 1));
                }

                {
                    lblEmailHeader = new JLabel();
                    jPanel2.add(lblEmailHeader, new GridBagConstraints(0, 8, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 8, 6, 8), 0, 0));
                    lblEmailHeader.setText(I18NUtil.getString("abook_email"));
                    lblEmailHeader.setIcon(UIConstants.ICON_MAIL);
                    lblEmailHeader.setFont(UIConstants.FONT_12_BOLD);
                }
                {

                    // The only optional field with validation: isValid checks its format and
                    // length when it is not blank.
                    txtEmail = new HintTextField(I18NUtil.getString("abook_mycontact_placeholder_general"));
                    jPanel2.add(txtEmail, new GridBagConstraints(1, 8, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 8, 6, 8), 0, 0));
                    txtEmail.setFont(UIConstants.FONT_12_PLAIN);
                    txtEmail.setBorder(null);
                    txtEmail.setOpaque(false);
                }

            }
            {
                lblPadding = new JLabel();
                // Empty label in row 3 with weighty 1.0 and BOTH fill. It absorbs spare height, so
                // the panels stay at the top and the buttons at the bottom when adjustDialogSize
                // enlarges the dialog.
                panelContent.add(lblPadding, new GridBagConstraints(0, 3, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            }
            {
                panelConfirm = new JPanel();
                FlowLayout jPanel1Layout1 = new FlowLayout();
                jPanel1Layout1.setAlignment(FlowLayout.RIGHT);
                jPanel1Layout1.setHgap(10);
                panelConfirm.setLayout(jPanel1Layout1);
                // Button row at row 4: right-aligned, 10-pixel gap, transparent so the dialog
                // background shows through.
                panelContent.add(panelConfirm, new GridBagConstraints(0, 4, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));

                panelConfirm.setOpaque(false);
                {
                    btnSave = new JButton();
                    panelConfirm.add(btnSave);
                    btnSave.setText(I18NUtil.getString("common_btn_save"));
                    btnSave.addActionListener(new ActionListener() {

                        public void actionPerformed(ActionEvent evt) {
                            btnSaveActionPerformed(evt);
                        }
                    });
                }
                {
                    btnCancel = new JButton();
                    panelConfirm.add(btnCancel);
                    btnCancel.setText(I18NUtil.getString("common_btn_cancel"));
                    btnCancel.addActionListener(new ActionListener() {

                        public void actionPerformed(ActionEvent evt) {
                            btnCancelActionPerformed(evt);
                        }
                    });
                }
            }
            

            // Base size 320x440. adjustDialogSize uses the same base and adds height per extra
            // phone number, so the two must stay in step.
            setSize(320, 440);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * The receiver reads the action and extras and logs the action. Any Throwable is caught and
     * logged, so a malformed intent cannot escape onReceive.
     */
    private void initReceiver() {
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    String action = intent.getAction();
                    intent.getExtras();

                    Log.d(AddMyContactDialog.class.getSimpleName(), "AddContactDialog 收到廣播:" + action);

                } catch (Throwable ex) {
                    Log.e(AddMyContactDialog.class.getSimpleName(), "ERROR:" + ex.getMessage(), ex);
                }


            }
        };

        filter = new IntentFilter();
        // Registration goes through the shared UCChatClient.context with a filter that has no
        // actions added.
        UCChatClient.context.registerReceiver(receiver, filter);
    }

    /**
     * The JavaFX FileChooser must run on the JavaFX application thread, so the chooser is opened
     * through Platform.runLater. The Swing updates are then handed back to the Swing event thread.
     */
    private void lblHeadIconMouseClicked(MouseEvent evt) {
        // file picker 在 javafx JavaFX 執行緒裡被調用
        Platform.runLater(new Runnable() {
            // 在 javafx JavaFX 執行緒裡執行

            @Override
            public void run() {
                FileChooser fc = new FileChooser();
                UCUploadFileChooser.setInitialOpenDir(fc);
                // Clears any default filters so only the image filter built from
                // UCUploadFileChooser.IMAGE_TYPES is offered.
                fc.getExtensionFilters().clear();
                fc.getExtensionFilters().addAll(UCUploadFileChooser.getExtensionFilter(I18NUtil.getString("chat_msg_type_image"), UCUploadFileChooser.IMAGE_TYPES, null, null));

                // No owner window is given. The call returns null when the user cancels, and then
                // nothing changes.
                File selectedFile = fc.showOpenDialog(null);

                if (selectedFile != null) {
                    // The photo label and mPhoto are also touched by Swing handlers, so the update
                    // is queued on the Swing event thread rather than done on the JavaFX thread.
                    SwingUtilities.invokeLater(new Runnable() {

                        public void run() {
                            // The full image goes to mPhoto, which showDialog later converts to
                            // Base64. Only the centered copy scaled to the label's size is
                            // displayed.
                            mPhoto = FileUtil.readFileHandleExif(selectedFile);
                            BufferedImage scaledBI = GraphicUtil.createScaledCenterImage(mPhoto, lblHeadIcon.getWidth(), lblHeadIcon.getHeight());

                            lblHeadIcon.setImage(scaledBI);

                            // Remembers the chosen file's folder in preferences, so the next
                            // chooser can start there through setInitialOpenDir.
                            PreferencesUtil.setChatLastOpenDir(UCChatClient.context, selectedFile.getParentFile().getAbsolutePath());
                        }
                    });
                }
            }
        });
    }

    private void txtContactNameActionPerformed(ActionEvent evt) {
        txtCompany.requestFocus();
    }

    /**
     * Saves only when isValid passes. The field texts are copied before closeDialog, because
     * hiding the dialog clears every field. Values are stored as typed; only isValid's email check
     * works on a trimmed copy.
     */
    private void btnSaveActionPerformed(ActionEvent evt) {
        String contactName = txtContactName.getText();
        if (isValid(contactName)) {
            // 有效的聯絡人名稱
            mContactName = txtContactName.getText();
            mCompany = txtCompany.getText();
            mDepartment = txtDepartment.getText();
            mTitle = txtTitle.getText();
            mEmail = txtEmail.getText();

            closeDialog(true);
        }
    }

    @Override
    protected void onESCPressed() {
        closeDialog(false);
    }

    private void btnCancelActionPerformed(ActionEvent evt) {
        closeDialog(false);
    }

    /**
     * mOK must be set before setVisible(false). Hiding ends the modal wait in showDialog, which
     * then reads mOK immediately.
     */
    private void closeDialog(boolean isOK) {

        mOK = isOK;

        setVisible(false);
        dispose();
    }
    
    @Override
    public void setVisible(boolean visible) {
        if (!visible) {
            {
                lblHeadIcon.setImage(UIConstants.ICON_PERSON64.getImage());
            }
            
            {
                txtContactName.setText("");
            }
            
            {
                txtCompany.setText("");
            }

            {

                txtDepartment.setText("");
            }

            {
                txtTitle.setText("");
            }

            {

                lblOfficePhone.setText(I18NUtil.getString("abook_mycontact_placeholder_general"));
                lblOfficePhone.setForeground(HintTextField.HINT_COLOR);
            }

            {
                lblMobilePhone.setText(I18NUtil.getString("abook_mycontact_placeholder_general"));
                lblMobilePhone.setForeground(HintTextField.HINT_COLOR);
            }
            
            {

                lblHomePhone.setText(I18NUtil.getString("abook_mycontact_placeholder_general"));
                lblHomePhone.setForeground(HintTextField.HINT_COLOR);
            }
            
            {
                lblBirthday.setText(I18NUtil.getString("abook_mycontact_placeholder_general"));
                lblBirthday.setForeground(HintTextField.HINT_COLOR);
            }
            
            {
                txtEmail.setText("");
            }
        }
        
        // The reset runs before the window is actually hidden. Showing needs no extra work, so the
        // reset stays in the hide branch.
        super.setVisible(visible);
    }

    /**
     * Checks the name first, then the email format, then the email length. It stops at the first
     * failure, shows an error box, focuses the offending field and returns false.
     */
    private boolean isValid(String name) {
        if (TextUtils.isBlank(name)) {
            // The error text reused here is the name field's placeholder string.
            JOptionPane.showMessageDialog(this,
                    I18NUtil.getString("abook_mycontact_placeholder_name"), I18NUtil.getString("common_title_error"), JOptionPane.ERROR_MESSAGE);
            txtContactName.requestFocus();
            return false;
        }

        String email = txtEmail.getText().trim();
        if (!TextUtils.isBlank(email)) {
            // Accepts a local part of letters, digits, underscore, hyphen or plus, optionally
            // followed by dot-separated segments without plus. Then comes '@' and domain labels,
            // and the address must end in a dot plus at least two letters. An address with no dot
            // after '@' fails.
            Pattern pattern = Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
            Matcher matcher = pattern.matcher(email);
            if (!matcher.matches()) {
                JOptionPane.showMessageDialog(this,
                        I18NUtil.getString("abook_validation_email_format_incorrect"), I18NUtil.getString("common_title_error"), JOptionPane.ERROR_MESSAGE);

                txtEmail.requestFocus();
                return false;
            }

            // Length is checked only after the format passes. A well-formed address of 51
            // characters gets the length message, while a malformed long one gets the format
            // message.
            if (email.length() > 50) {
                JOptionPane.showMessageDialog(this,
                        I18NUtil.getString("abook_validation_email_length_incorrect"), I18NUtil.getString("common_title_error"), JOptionPane.ERROR_MESSAGE);

                txtEmail.requestFocus();
                return false;
            }
        }

        return true;
    }
    
    /**
     * Returns null when the dialog closes through Cancel or ESC. On Save it builds an
     * AddMyContactResult and also sends the contact through WebAgent before returning.
     */
    public AddMyContactResult showDialog() {
        mFavorite = false;
        mContactName = null; // txtContactName 必填
        mCompany = null; // txtCompany
        mDepartment = null; // txtDepartment
        mTitle = null; // txtTitle
        mOfficeNumbers = null; // lblOfficePhone 另有彈出多電話編輯對話盒
        mMobileNumbers = null; // lblMobilePhone  另有彈出多電話編輯對話盒
        mHomeNumbers = null; // lblHomePhone  另有彈出多電話編輯對話盒
        mBirthday = null; // lblBirthday 另有彈出生日對話盒
        mPhoto = null; // 按下照片會開啟檔案選擇
        mEmail = null; // txtEmail(email)

        // Blocks here because the dialog is modal; the click handlers and btnSaveActionPerformed
        // fill the m-prefixed fields meanwhile.
        setVisible(true);
        if (mOK) {

            // Merges the lists in the order office, mobile, home and skips null lists. With no
            // numbers at all, an empty list is passed to getNumbers.
            List<LiteTeleNumber> phones = new ArrayList<LiteTeleNumber>();
            if (mOfficeNumbers != null) {
                phones.addAll(mOfficeNumbers);
            }

            if (mMobileNumbers != null) {
                phones.addAll(mMobileNumbers);
            }

            if (mHomeNumbers != null) {
                phones.addAll(mHomeNumbers);
            }

            String phoneStr = LiteContactHelper.getNumbers(phones);
            // mBirthday is null when no date was picked; it is passed to getBirthdayTimeStr as is.
            String birthdayStr = DateTimeUtil.getBirthdayTimeStr(mBirthday);
            
            AddMyContactResult res = new AddMyContactResult();
            
            res.setContactName(mContactName);
            res.setCompany(mCompany);
            res.setDepartment(mDepartment);
            res.setTitle(mTitle);
            res.setPhones(phoneStr);
            res.setEmail(mEmail);
            res.setBirthday(birthdayStr);
            res.setPhoto(mPhoto);
            
            // Runs on the calling thread before the result is returned. The photo is sent as
            // Base64 of the full image, or null when no file was chosen. The result's phone and
            // birthday strings are the same values sent here.
            WebAgent.getInstance().addExternalContact(
                    mContactName,
                    phoneStr,
                    mCompany,
                    mDepartment,
                    mTitle,
                    birthdayStr,
                    mEmail,
                    mPhoto == null?null:GraphicUtil.convertImageToBase64String(mPhoto));

            return res;
        }
        return null;
    }
    
    /**
     * Grows the dialog by 25 pixels for each phone number beyond the first in each category. For
     * example, 3 office, 1 mobile and 0 home numbers give 2 + 0 + 0 = 2 extra rows, so the height
     * is 440 + 50 = 490.
     */
    private void adjustDialogSize() {
        int extraItemCount = 0;

        // 第一支電話使用原有的一格, 其餘每支各多一行
        if (mOfficeNumbers != null) {
            int count = mOfficeNumbers.size();
            // The first number reuses the label's existing row, so a list of 0 or 1 adds nothing.
            extraItemCount += count <= 1 ? 0 : count - 1;
        }

        if (mMobileNumbers != null) {
            int count = mMobileNumbers.size();
            extraItemCount += count <= 1 ? 0 : count - 1;
        }

        if (mHomeNumbers != null) {
            int count = mHomeNumbers.size();
            extraItemCount += count <= 1 ? 0 : count - 1;
        }

        int appendHeight = extraItemCount > 0 ? extraItemCount * 25 : 0; // 每多一支電話要增加的高度

        // 改變窗口大小
        setSize(320, 440 + appendHeight);

        // 重畫
        {
            // Revalidating the labels and jPanel2 makes GridBag re-measure the multi-line number
            // tables after the size change.
            lblOfficePhone.revalidate();
        }
        {
            lblMobilePhone.revalidate();
        }
        {
            lblHomePhone.revalidate();
        }
        {
            jPanel2.revalidate();
            jPanel2.repaint();
        }
    }

    /**
     * A null result leaves the numbers and label unchanged. Otherwise the returned list replaces
     * mOfficeNumbers and the label is redrawn from it.
     */
    private void lblOfficePhoneMouseClicked(MouseEvent evt) {
        EditPhoneResult result = showEditPhoneDialog(LiteTeleNumberType.OFFICE, mOfficeNumbers);
        if (result != null) {
            mOfficeNumbers = result.getNumbers();

            // A null or empty list restores the placeholder, matching the label's initial state.
            if (mOfficeNumbers == null || mOfficeNumbers.size() == 0) {
                lblOfficePhone.setText(I18NUtil.getString("abook_mycontact_placeholder_general"));
                lblOfficePhone.setForeground(HintTextField.HINT_COLOR);
            } else {
                // Shows the numbers as the HTML text CommonUtil builds, in normal label color.
                lblOfficePhone.setText(CommonUtil.getNumberHtmlTable(mOfficeNumbers, false));
                lblOfficePhone.setForeground(UIManager.getColor("Label.foreground"));
            }

            // Called for every non-null result, so the dialog also shrinks when numbers are
            // removed.
            adjustDialogSize();
        }
    }

    /**
     * The same flow as lblOfficePhoneMouseClicked, for mobile numbers.
     */
    private void lblMobilePhoneMouseClicked(MouseEvent evt) {

        EditPhoneResult result = showEditPhoneDialog(LiteTeleNumberType.MOBILE, mMobileNumbers);
        if (result != null) {
            mMobileNumbers = result.getNumbers();

            if (mMobileNumbers == null || mMobileNumbers.size() == 0) {
                lblMobilePhone.setText(I18NUtil.getString("abook_mycontact_placeholder_general"));
                lblMobilePhone.setForeground(HintTextField.HINT_COLOR);
            } else {
                lblMobilePhone.setText(CommonUtil.getNumberHtmlTable(mMobileNumbers, false));
                lblMobilePhone.setForeground(UIManager.getColor("Label.foreground"));
            }

            adjustDialogSize();
        }
    }

    /**
     * The same flow as lblOfficePhoneMouseClicked, for home numbers.
     */
    private void lblHomePhoneMouseClicked(MouseEvent evt) {

        EditPhoneResult result = showEditPhoneDialog(LiteTeleNumberType.HOME, mHomeNumbers);
        if (result != null) {
            mHomeNumbers = result.getNumbers();

            if (mHomeNumbers == null || mHomeNumbers.size() == 0) {
                lblHomePhone.setText(I18NUtil.getString("abook_mycontact_placeholder_general"));
                lblHomePhone.setForeground(HintTextField.HINT_COLOR);
            } else {
                lblHomePhone.setText(CommonUtil.getNumberHtmlTable(mHomeNumbers, false));
                lblHomePhone.setForeground(UIManager.getColor("Label.foreground"));
            }

            adjustDialogSize();
        }
    }

    /**
     * 顯示編輯電話對話盒
     */
    private EditPhoneResult showEditPhoneDialog(LiteTeleNumberType type, List<LiteTeleNumber> numbers) {
        // One editor serves all three phone types. It is repositioned over this dialog on every
        // call and given the current list, which may be null; callers treat a null result as "no
        // change".
        if (epd == null) {
            epd = new EditPhoneDialog(this);
        }

        epd.setLocationRelativeTo(this);
        return epd.showDialog(type, numbers);
    }

    /**
     * Calendar popup state. jcalendar and popup are built on the first birthday click.
     * dateSelected decides whether the popup may close.
     */
    protected JCalendar jcalendar;
    protected JPopupMenu popup;
    protected boolean isInitialized;
    protected boolean dateSelected;
    protected Date lastSelectedDate; // 上次選擇的日期
    /**
     * Kept so the listener added to the shared MenuSelectionManager has a reference.
     */
    private ChangeListener changeListener;

    /**
     * Presets the calendar to mBirthday, or to the current date when none is set. It then opens
     * the popup directly under the label (y = label height).
     */
    private void lblBirthdayMouseClicked(MouseEvent evt) {
        if (jcalendar == null) {
            initJCalendar();
        }

        int x = 0;
        int y = lblBirthday.getHeight();
        Calendar calendar = Calendar.getInstance();

        Date date = mBirthday;
        if (date != null) {
            calendar.setTime(date);
        }

        jcalendar.setCalendar(calendar);
        popup.show(lblBirthday, x, y);
        // Reset after show, so only a later day pick or a cancel lets the popup close.
        dateSelected = false;
    }

    private void initJCalendar() {
        jcalendar = new JCalendar();
        // Day clicks arrive through propertyChange on this dialog.
        jcalendar.getDayChooser().addPropertyChangeListener("day", this);
        // Fires "day" even when the clicked day equals the current selection, so the preset date
        // can be confirmed by clicking it.
        jcalendar.getDayChooser().setAlwaysFireDayProperty(true);

        // 選擇的日期不能大於現在時間
        jcalendar.setMaxSelectableDate(new Date());

        // Ignores hide requests unless a date was just selected or the popup was cancelled. This
        // keeps the popup open while the user works with the calendar's own controls, such as the
        // month combo box.
        popup = new JPopupMenu() {
            @Override
            public void setVisible(boolean visible) {
                // When this client property is Boolean true, a cancel is in progress and hiding is
                // allowed.
                Boolean isCanceled = (Boolean) getClientProperty("JPopupMenu.firePopupMenuCanceled");
                if (visible
                        || (!visible && dateSelected)
                        || ((isCanceled != null
                        && !visible
                        && isCanceled.booleanValue()))) {
                    super.setVisible(visible);
                }
            }
        };
        popup.setLightWeightPopupEnabled(true);
        popup.add(jcalendar);

        // While the popup is open and the month combo box has focus, every menu-selection change
        // puts the popup back at the head of the selected path, so the manager keeps treating it
        // as open. hasListened skips the one change event this listener's own setSelectedPath call
        // produces, which prevents an endless loop.
        changeListener = new ChangeListener() {
            boolean hasListened = false;

            public void stateChanged(ChangeEvent e) {
                if (hasListened) {
                    hasListened = false;
                } else {
                    if (popup.isVisible()) {
                        if (jcalendar.getMonthChooser().getComboBox().hasFocus()) {
                            MenuElement[] me = MenuSelectionManager.defaultManager().getSelectedPath();
                            // Copies the path shifted by one with the popup at index 0: a path of
                            // length n becomes n + 1.
                            MenuElement[] newMe = new MenuElement[me.length + 1];
                            newMe[0] = popup;
                            for (int i = 0; i < me.length; i++) {
                                newMe[i + 1] = me[i];
                            }
                            hasListened = true;
                            MenuSelectionManager.defaultManager()
                                    .setSelectedPath(newMe);
                        }
                    }
                }
            }
        };
        MenuSelectionManager.defaultManager().addChangeListener(changeListener);
    }

    /**
     * Acts only while the popup is visible, so any "day" event raised while it is hidden,
     * including any raised by setCalendar before show, does not change the birthday.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getPropertyName().equals("day")) {
            if (popup.isVisible()) {
                // 標記已選擇日期, 讓 popup 可以關閉
                dateSelected = true;
                popup.setVisible(false);

                // A positive day stores the calendar's current date; any other value clears the
                // birthday.
                if ((Integer) evt.getNewValue() > 0) {
                    setBirthday(jcalendar.getCalendar().getTime());
                } else {
                    setBirthday(null);
                }
            }
        }
    }

    /**
     * Keeps mBirthday and the label in step. Null restores the placeholder in HINT_COLOR. A date
     * is shown with the same DateTimeUtil formatting that showDialog uses for the result.
     */
    private void setBirthday(Date date) {
        mBirthday = date;
        if (mBirthday == null) {
            lblBirthday.setForeground(HintTextField.HINT_COLOR);
            lblBirthday.setText(I18NUtil.getString("abook_mycontact_placeholder_general"));
        } else {
            lblBirthday.setForeground(UIManager.getColor("Label.foreground"));
            lblBirthday.setText(DateTimeUtil.getBirthdayTimeStr(mBirthday));
        }
    }
    
    /**
     * Value holder returned by showDialog. Phones and birthday are already-formatted strings,
     * identical to those sent to WebAgent, and photo is the full image read from disk.
     */
    class AddMyContactResult {
        String contactName;
        String company;
        String department;
        String title;
        String phones;
        String email;
        String birthday;
        BufferedImage photo;

        public String getContactName() {
            return contactName;
        }

        public void setContactName(String contactName) {
            this.contactName = contactName;
        }

        public String getCompany() {
            return company;
        }

        public void setCompany(String company) {
            this.company = company;
        }

        public String getDepartment() {
            return department;
        }

        public void setDepartment(String department) {
            this.department = department;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getPhones() {
            return phones;
        }

        public void setPhones(String phones) {
            this.phones = phones;
        }

        public String getEmail() {
            return email;
        }

        public void setEmail(String email) {
            this.email = email;
        }

        public String getBirthday() {
            return birthday;
        }

        public void setBirthday(String birthday) {
            this.birthday = birthday;
        }

        public BufferedImage getPhoto() {
            return photo;
        }

        public void setPhoto(BufferedImage photo) {
            this.photo = photo;
        }
    }
}

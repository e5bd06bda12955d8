/*
 * Modal dialog that asks for the fax number to send a chosen document to, shows the document's
 * icon, name and size, and reports whether the user confirmed. The caller builds it with the file
 * and an optional preset number, calls showDialog, which blocks until the dialog is disposed, and
 * then reads getPhoneNumber. Every text change runs verifyNumber, which shows or hides an error
 * label and enables OK only for a nonblank number that matches the allowed pattern. OK sets the
 * result flag; Cancel and Escape clear it.
 */
package com.torbeto.ezuc.client.chat;

import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.component.GenericDialog;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.mobile.ezuc.util.FileUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.commons.lang3.StringUtils;

public class FaxDocUploadConfirmDialog extends GenericDialog {

    private JPanel panelContent;

    private JLabel lblNumberTitle;
    private JTextField phoneNumberField;
    private JLabel lblTitleError;

    private JLabel lblPhotoTitle;
    private JLabel mIconPhoto;
    private JLabel lFileSize;
    private JLabel lFileName;

    private JButton btnConfirm;
    private JButton btnCancel;

    /**
     * Result of the last showDialog; only the OK button sets it to true.
     */
    private boolean mOK = false;
    private File mFile = null;
    /**
     * Preset number from the caller; it is only copied into the field, and getPhoneNumber reads
     * the field instead.
     */
    private String mPhoneNumber = null;

    public FaxDocUploadConfirmDialog(JFrame frame, File file, String phoneNumber) {
        super(frame);
        mFile = file;
        mPhoneNumber = phoneNumber;
        // initGUI must run first: setting the text fires the document listener, and verifyNumber
        // needs the field, the error label and the OK button to exist. A valid preset number
        // therefore enables OK at once.
        initGUI();
        if (StringUtils.isNotBlank(mPhoneNumber)) {
            phoneNumberField.setText(mPhoneNumber);
        }
    }

    /**
     * Initializes the GUI.
     */
    private void initGUI() {
        try {
            setTitle(I18NUtil.getString("fax_upload_title"));
            setModal(true);
            setLocationRelativeTo(null);

            panelContent = new JPanel();
            GridBagLayout panelContentLayout = new GridBagLayout();
            getContentPane().add(panelContent, BorderLayout.NORTH);
            panelContent.setLayout(panelContentLayout);

            //phone number
            int y = 0;
            JPanel numberPanel = new JPanel();
            GridBagLayout numberLayout = new GridBagLayout();
            numberPanel.setLayout(numberLayout);
            numberPanel.setOpaque(false);
            lblNumberTitle = new JLabel();
            lblNumberTitle.setText(I18NUtil.getString("fax_upload_phoneNumber"));
            lblNumberTitle.setFont(UIConstants.FONT_14_PLAIN);
            numberPanel.add(lblNumberTitle, new GridBagConstraints(0, 0, 1, 1, 0.0,
                    0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));

            phoneNumberField = new JTextField(15);
            phoneNumberField.getDocument().addDocumentListener(new DocumentListener() {

                @Override
                public void insertUpdate(DocumentEvent e) {
                    verifyNumber();
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    verifyNumber();
                }

                // Attribute changes do not alter the plain text, so only inserts and removals need
                // validation.
                @Override
                public void changedUpdate(DocumentEvent e) {
                }
            });

            phoneNumberField.setPreferredSize(new java.awt.Dimension(200, 20));
            phoneNumberField.setMinimumSize(new java.awt.Dimension(200, 20));
            phoneNumberField.enableInputMethods(false);
            phoneNumberField.addKeyListener(new KeyListener() {

                @Override
                public void keyTyped(KeyEvent e) {
                    char c = e.getKeyChar();
                    // Only digits, backspace, '+' and ',' get through; other typed characters are
                    // consumed. Pasted text is not filtered here, so it relies on the check in
                    // verifyNumber.
                    if (!((c >= '0') && (c <= '9')
                            || (c == KeyEvent.VK_BACK_SPACE)
                            || (c == '+')
                            || (c == KeyEvent.VK_COMMA))) {
                        e.consume();
                    }
                }

                @Override
                public void keyReleased(KeyEvent e) {
                }

                @Override
                public void keyPressed(KeyEvent e) {
                }
            });
            numberPanel.add(phoneNumberField, new GridBagConstraints(1, 0, 1, 1,
                    0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));

            lblTitleError = new JLabel();
            lblTitleError.setFont(UIConstants.FONT_12_PLAIN);
            lblTitleError.setVisible(false);
            lblTitleError.setForeground(Color.RED);
            // The error row sits under the field in column 1 and stays hidden until verifyNumber
            // finds a problem.
            numberPanel.add(lblTitleError, new GridBagConstraints(1, 1, 1, 1,
                    0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));

            // y counts the rows of panelContent: the number panel takes row 0, the file title row
            // 1, and the icon and the name/size panel share row 2.
            panelContent.add(numberPanel, new GridBagConstraints(0, y++, 2, 1, 0.0,
                    0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(20, 20, 10, 30), 0, 0));

            //file
            lblPhotoTitle = new JLabel();
            lblPhotoTitle.setText(I18NUtil.getString("fax_upload_file"));
            lblPhotoTitle.setFont(UIConstants.FONT_14_PLAIN);
            panelContent.add(lblPhotoTitle, new GridBagConstraints(0, y++, 2, 1, 0.0,
                    0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 20, 10, 30), 0, 0));

            URL uri = getDocumentIconURI(mFile.getName());
            ImageIcon icon = new ImageIcon(uri);
            mIconPhoto = new JLabel(icon);
            panelContent.add(mIconPhoto, new GridBagConstraints(0, y, 1, 1, 0.0,
                    0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 50, 15, 5), 0, 0));

            JPanel p = new JPanel();
            GridLayout mgr = new GridLayout(0, 1);
            p.setLayout(mgr);

            lFileName = new JLabel(mFile.getName());
            p.add(lFileName);
            lFileSize = new JLabel(FileUtil.getFileSizeText(mFile.length()));
            p.add(lFileSize);

            panelContent.add(p, new GridBagConstraints(1, y++, 1, 1, 1.0,
                    1.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 20, 30), 0, 0));

            //buttons
            JPanel buttonPanel = new JPanel();
            FlowLayout jPanel1Layout = new FlowLayout();
            jPanel1Layout.setAlignment(FlowLayout.CENTER);
            jPanel1Layout.setHgap(10);
            buttonPanel.setLayout(jPanel1Layout);
            buttonPanel.setBorder(BorderFactory.createEmptyBorder(8, 15, 8, 15));
            getContentPane().add(buttonPanel, BorderLayout.SOUTH);
            buttonPanel.setOpaque(false);
            btnConfirm = new JButton();
            buttonPanel.add(btnConfirm);
            btnConfirm.setText(I18NUtil.getString("common_btn_ok"));
            btnConfirm.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent evt) {
                    btnConfirmActionPerformed(evt);
                }
            });
            // Stays disabled until verifyNumber accepts a number, so an empty dialog cannot be
            // confirmed.
            btnConfirm.setEnabled(false); //by default

            btnCancel = new JButton();
            buttonPanel.add(btnCancel);
            btnCancel.setText(I18NUtil.getString("common_btn_cancel"));
            btnCancel.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent evt) {
                    btnCancelActionPerformed(evt);
                }
            });

            setSize(250, 250);
            setMinimumSize(new java.awt.Dimension(350, 300));

            // pack sizes the dialog to its content and replaces the earlier setSize, but it does
            // not go below the minimum size set just above.
            pack();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Icon for the file type from UIConstants, or the default document icon when that lookup
     * returns null.
     */
    private URL getDocumentIconURI(String fileName) {
        URL uri = UIConstants.getDocumentIconURI(fileName);
        if (uri != null) {
            return uri;
        }
        return UIConstants.getDefaultDocURI();
    }

    protected void verifyNumber() {
        String number = phoneNumberField.getText();
        // A blank field shows the missing-number message, puts focus back in the field and
        // disables OK; pack runs again so the dialog grows to fit the label.
        if (TextUtils.isBlank(number)) {
            lblTitleError.setVisible(true);
            lblTitleError.setText(I18NUtil.getString("setting_label_number_not_exist"));
            phoneNumberField.requestFocus();
            btnConfirm.setEnabled(false);
            pack();
            return;
        }

        // matches requires the whole text to fit: an optional leading '+', then one or more digits
        // or commas. For example '+1,555' passes, while '1+2' and a lone '+' fail.
        Pattern pattern = Pattern.compile("^\\+?[0-9,]+");
        Matcher matcher = pattern.matcher(number);

        if (!matcher.matches()) {
            lblTitleError.setVisible(true);
            lblTitleError.setText(I18NUtil.getString("setting_validation_digit_only_plus"));
            phoneNumberField.requestFocus();
            btnConfirm.setEnabled(false);
            pack();
            return;
        }

        // Both checks passed, so the error is hidden and cleared and OK is enabled.
        lblTitleError.setVisible(false);
        lblTitleError.setText("");
        btnConfirm.setEnabled(true);
        pack();
    }

    private void btnConfirmActionPerformed(ActionEvent evt) {
        mOK = true;
        // dispose ends the modal wait in showDialog, which then returns the flag set here.
        dispose();
    }

    private void btnCancelActionPerformed(ActionEvent evt) {
        mOK = false;
        dispose();
    }

    /**
     * Escape is handled like Cancel.
     */
    @Override
    protected void onESCPressed() {
        mOK = false;
        dispose();
    }

    /**
     * Resets the flag, then blocks in setVisible because the dialog is modal; it returns true only
     * when OK closed the dialog.
     */
    public boolean showDialog() {
        mOK = false;
        setVisible(true);
        return mOK;
    }

    /**
     * Returns the current field text, which may differ from the preset number passed to the
     * constructor.
     */
    public String getPhoneNumber() {
        return phoneNumberField.getText();
    }
}

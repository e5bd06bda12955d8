/*
 * Shows a modal confirmation before an image file is sent to a named receiver. It has a preview
 * scaled so that its longer side is 400 pixels, and a checkbox for sending the original picture,
 * labelled with the file size. The constructor builds the whole layout through initGUI. showDialog
 * then blocks until OK, Cancel or Escape sets the result flag and disposes the window. After that,
 * isOriginal reads the checkbox state.
 */
package com.torbeto.ezuc.client.chat;

import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.component.GenericDialog;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.GraphicUtil;
import com.torbeto.mobile.ezuc.util.FileUtil;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class ImageUploadConfirmDialog extends GenericDialog {
    private JPanel panelContent;
    private JPanel jPanel1;
    private JLabel lblTitle;
    private JLabel mSelectedPhoto;
    private JButton btnConfirm;
    private JButton btnCancel;

    /**
     * Result that showDialog returns once the modal window closes; only the OK button sets it to
     * true.
     */
    private boolean mOK = false;
    private String mReceiverName = null;
    private File mFile = null;
    /**
     * Stays null if initGUI throws before creating it, which is why isOriginal checks for null.
     */
    private JCheckBox mOriginalCheckBox;
    
    public ImageUploadConfirmDialog(JFrame frame, String receiverName, File file) {
        super(frame);
        mReceiverName = receiverName;
        mFile = file;
        initGUI();
    }

    private void initGUI() {
        try {
            {
                setTitle(I18NUtil.getString("media_confirm_upload_file_title"));
                setModal(true);
                setLocationRelativeTo(null);
            }
            {
                panelContent = new JPanel();
                GridBagLayout panelContentLayout = new GridBagLayout();
                getContentPane().add(panelContent, BorderLayout.CENTER);
                panelContent.setLayout(panelContentLayout);
                {
                    lblTitle = new JLabel();
                    panelContent.add(lblTitle, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(30, 30, 5, 30), 0, 0));
                    // The localized pattern gets the receiver name as its single format argument.
                    lblTitle.setText(String.format(I18NUtil.getString("media_confirm_upload_image_check"), mReceiverName));
                }
                
                // If reading or scaling throws, the preview is skipped and the checkbox and
                // buttons below are still created.
                try {
                BufferedImage image = FileUtil.readFileHandleExif(mFile);
                // scale the longer side to 400 pixels
                double ratio = 1;
                // The longer side decides the ratio. A 1600x1200 image gives 400/1600 = 0.25 and a
                // 400x300 preview, while a square image takes the height branch. Images smaller
                // than 400 pixels get a ratio above 1 and are enlarged.
                if(image.getWidth(null) > image.getHeight(null)){
                    ratio = 400.0 / image.getWidth(null);
                }else{
                    ratio = 400.0 / image.getHeight(null);
                }
                // The casts truncate. A 1000x333 image has ratio 0.4, so 133.2 becomes a height of
                // 133.
                int scaledWidth = (int)(image.getWidth() * ratio);
                int scaledHeight = (int)(image.getHeight() * ratio);
                {
                    mSelectedPhoto = new JLabel(GraphicUtil.getScaledIcon(image, scaledWidth, scaledHeight));
                    // Row 1 holds the preview, between the title in row 0 and the checkbox in row
                    // 2, so a missing preview only leaves that row empty.
                    panelContent.add(mSelectedPhoto, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 30, 5, 30), 0, 0));
                }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                {
                    mOriginalCheckBox = new JCheckBox();
                    panelContent.add(mOriginalCheckBox, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 30, 0, 30), 0, 0));
                    // The label shows the size of the file on disk, read with length() and
                    // formatted for display.
                    String msg = I18NUtil.getString("media_label_original_picture") + "("+ FileUtil.convertFileSizeDisplay(mFile.length()) +")";
                    mOriginalCheckBox.setText(msg);
                    mOriginalCheckBox.setOpaque(false);
                    // Starts cleared, so the original picture is sent only if the user ticks it.
                    mOriginalCheckBox.setSelected(false);
                    mOriginalCheckBox.setFont(UIConstants.FONT_12_PLAIN);
                }
                {
                    jPanel1 = new JPanel();
                    FlowLayout jPanel1Layout = new FlowLayout();
                    jPanel1Layout.setAlignment(FlowLayout.CENTER);
                    jPanel1Layout.setHgap(10);
                    jPanel1.setLayout(jPanel1Layout);
                    // The button row fills the grid width horizontally so FlowLayout can center
                    // the two buttons.
                    panelContent.add(jPanel1, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 15, 15, 15), 0, 0));
                    jPanel1.setOpaque(false);
                    {
                        btnConfirm = new JButton();
                        jPanel1.add(btnConfirm);
                        btnConfirm.setText(I18NUtil.getString("common_btn_ok"));
                        btnConfirm.addActionListener(new ActionListener() {
                            public void actionPerformed(ActionEvent evt) {
                                btnConfirmActionPerformed(evt);
                            }
                        });
                    }
                    {
                        btnCancel = new JButton();
                        jPanel1.add(btnCancel);
                        btnCancel.setText(I18NUtil.getString("common_btn_cancel"));
                        btnCancel.addActionListener(new ActionListener() {
                            public void actionPerformed(ActionEvent evt) {
                                btnCancelActionPerformed(evt);
                            }
                        });
                    }
                }
            }
            {
                this.setSize(380, 600);
                // pack() resizes the window to its components' preferred size, so the 380x600 set
                // just before does not stay as the final size.
                this.pack();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void btnConfirmActionPerformed(ActionEvent evt) {
        // Set before dispose() so that showDialog, still blocked in setVisible, reads true when it
        // returns.
        mOK = true;
        dispose();
    }

    private void btnCancelActionPerformed(ActionEvent evt) {
        mOK = false;
        dispose();
    }

    @Override
    protected void onESCPressed() {
        mOK = false;
        dispose();
    }

    public boolean showDialog() {
        // The flag is reset first. setVisible then blocks because the dialog is modal, so the
        // value returned is whatever the button or Escape handler stored.
        mOK = false;
        setVisible(true);
        return mOK;
    }
    
    public boolean isOriginal(){
        // Valid only after initGUI has run. It reads false when the checkbox was never built.
        return mOriginalCheckBox != null && mOriginalCheckBox.isSelected(); 
    }
}

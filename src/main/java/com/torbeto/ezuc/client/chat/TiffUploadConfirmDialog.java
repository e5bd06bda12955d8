/*
 * Builds a modal dialog that asks the user to confirm sending a fax file to a named receiver. The
 * dialog shows a prompt naming the receiver, an optional preview scaled so its longer side is 400
 * pixels, the file name and size, and OK and Cancel buttons. The constructor stores the receiver
 * and the file and builds every component at once. The caller then calls showDialog, which blocks
 * while the modal dialog is visible and returns true only if OK closed it. OK, Cancel and ESC each
 * record the outcome in one shared flag and then dispose the dialog.
 */
package com.torbeto.ezuc.client.chat;

import com.torbeto.ezuc.client.component.GenericDialog;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.GraphicUtil;
import com.torbeto.mobile.ezuc.util.FileUtil;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class TiffUploadConfirmDialog extends GenericDialog {

    private JPanel panelContent;
    private JPanel jPanel1;
    private JLabel lblTitle;
    private JLabel mSelectedPhoto;
    private JLabel lFileSize;
    private JLabel lFileName;
    private JButton btnConfirm;
    private JButton btnCancel;

    /**
     * Read by showDialog after the modal dialog closes; only the OK handler sets it to true.
     */
    private boolean mOK = false;

    private String mReceiverName = null;

    private File mFile = null;

    public TiffUploadConfirmDialog(JFrame frame, String receiverName, File file) {
        super(frame);
        mReceiverName = receiverName;
        mFile = file;
        initGUI();
    }

    private void initGUI() {
        // Any exception during building is printed and swallowed, so the dialog can still open
        // with only the components built up to that point.
        try {
            setTitle(I18NUtil.getString("media_confirm_upload_file_title"));
            setModal(true);
            setLocationRelativeTo(null);

            {
                panelContent = new JPanel();
                GridBagLayout panelContentLayout = new GridBagLayout();
                getContentPane().add(panelContent, BorderLayout.CENTER);
                panelContent.setLayout(panelContentLayout);

                lblTitle = new JLabel();
                panelContent.add(lblTitle, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(30, 30, 5, 30), 0, 0));
                // The format string takes the receiver name as its only argument; a null receiver
                // is formatted as the text null.
                lblTitle.setText(String.format(I18NUtil.getString("media_confirm_upload_fax_check"), mReceiverName));

                // If no image is returned, the preview is left out and the dialog still shows the
                // file details and buttons.
                BufferedImage image = FileUtil.readFileHandleExif(mFile);
                if (image != null) {
                // The ratio makes the longer side 400 pixels and enlarges small images too. An
                // 800x600 image gives 0.5 and 400x300, a 300x1200 image gives 1/3 and 100x400, and
                // a 200x100 image gives 2.0 and 400x200. Square images take the height branch.
                double ratio = 1.0;
                if (image.getWidth(null) > image.getHeight(null)) {
                    ratio = 400.0 / image.getWidth(null);
                } else {
                    ratio = 400.0 / image.getHeight(null);
                }
                int scaledWidth = (int) (image.getWidth() * ratio);
                int scaledHeight = (int) (image.getHeight() * ratio);
                mSelectedPhoto = new JLabel(GraphicUtil.getScaledIcon(image, scaledWidth, scaledHeight));
                panelContent.add(mSelectedPhoto, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                        GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 30, 5, 30), 0, 0));
                }

                // This one-column grid stacks the file name above its size text; mFile.length() is
                // the size in bytes, passed to FileUtil for display.
                JPanel p = new JPanel();
                GridLayout mgr = new GridLayout(0, 1);
                p.setLayout(mgr);
                lFileName = new JLabel(mFile.getName());
                p.add(lFileName);
                lFileSize = new JLabel(FileUtil.getFileSizeText(mFile.length()));
                p.add(lFileSize);
                panelContent.add(p, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                        GridBagConstraints.NONE, new Insets(10, 30, 5, 30), 0, 0));

            }
            {
                jPanel1 = new JPanel();
                FlowLayout jPanel1Layout = new FlowLayout();
                jPanel1Layout.setAlignment(FlowLayout.CENTER);
                jPanel1Layout.setHgap(10);
                jPanel1.setLayout(jPanel1Layout);
                // The button row sits in grid row 3, below the details, and is stretched
                // horizontally so its centred flow layout can place both buttons in the middle.
                panelContent.add(jPanel1, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                        GridBagConstraints.HORIZONTAL, new Insets(5, 15, 15, 15), 0, 0));
                jPanel1.setOpaque(false);
                btnConfirm = new JButton();
                jPanel1.add(btnConfirm);
                btnConfirm.setText(I18NUtil.getString("common_btn_ok"));
                btnConfirm.addActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent evt) {
                        btnConfirmActionPerformed(evt);
                    }
                });

                btnCancel = new JButton();
                jPanel1.add(btnCancel);
                btnCancel.setText(I18NUtil.getString("common_btn_cancel"));
                btnCancel.addActionListener(new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent evt) {
                        btnCancelActionPerformed(evt);
                    }
                });
            }
            setSize(380, 600);
            // pack resizes the dialog to its components' preferred size, which replaces the
            // 380x600 set on the line before.
            pack();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void btnConfirmActionPerformed(ActionEvent evt) {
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

    /**
     * The flag is reset first so an earlier OK cannot carry into this result. setVisible blocks
     * because the dialog is modal and returns once a handler disposes it.
     */
    public boolean showDialog() {
        mOK = false;
        setVisible(true);
        return mOK;
    }
}

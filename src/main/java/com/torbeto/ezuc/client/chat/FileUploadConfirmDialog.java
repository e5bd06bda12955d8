/*
 * Modal yes/no dialog that asks whether to send a file to a named receiver, showing a localized
 * prompt, the file's type icon, its name and its size. The constructor stores the receiver and
 * file and builds every component in initGUI. The OK and Cancel handlers and the ESC hook set mOK
 * and dispose. showDialog blocks until that happens and returns true only for OK. OK is enabled
 * from the start.
 */
package com.torbeto.ezuc.client.chat;

import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.component.GenericDialog;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.mobile.ezuc.util.FileUtil;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class FileUploadConfirmDialog extends GenericDialog {
	
	private JPanel panelContent;
	private JPanel jPanel1;
	private JLabel lblTitle;
	private JLabel mIconPhoto;
	private JLabel lFileSize;
	private JLabel lFileName;
	private JButton btnConfirm;
	private JButton btnCancel;
	
	private boolean mOK = false;
	
	private String mReceiverName = null;
	private File mFile = null;

	public FileUploadConfirmDialog(JFrame f, String receiverName, File file) {
		super(f);
		mReceiverName = receiverName;
		mFile = file;
		initGUI();
	}
	private void initGUI() {
		try {
			setTitle(I18NUtil.getString("media_confirm_upload_file_title"));
			setModal(true);
			this.setLocationRelativeTo(null);
			
			panelContent = new JPanel();
			GridBagLayout panelContentLayout = new GridBagLayout();
			getContentPane().add(panelContent, BorderLayout.CENTER);
			panelContent.setLayout(panelContentLayout);
			
			{
				lblTitle = new JLabel();
				panelContent.add(lblTitle, new GridBagConstraints(0, 0, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(30, 30, 5, 30), 0, 0));
				// The receiver name is substituted into the localized format string through
				// String.format.
				lblTitle.setText(String.format(I18NUtil.getString("media_confirm_upload_doc_check"), mReceiverName));
			}
			{
				// If UIConstants has no icon for this file type, the default document icon is
				// used.
				URL uri = getDocumentIconURI(mFile.getName());
				ImageIcon icon = new ImageIcon(uri);
				mIconPhoto = new JLabel(icon);
				panelContent.add(mIconPhoto, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 30, 15, 5), 0, 0));
			}			
			{
				JPanel p = new JPanel();
				GridLayout mgr = new GridLayout(0, 1);
				p.setLayout(mgr);

				lFileName = new JLabel(mFile.getName());
				p.add(lFileName);

				lFileSize = new JLabel(FileUtil.getFileSizeText(mFile.length()));
				p.add(lFileSize);

				panelContent.add(p, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 20, 30), 0, 0));
			}
			{
				jPanel1 = new JPanel();
				FlowLayout jPanel1Layout = new FlowLayout();
				jPanel1Layout.setAlignment(FlowLayout.CENTER);
				jPanel1Layout.setHgap(10);
				jPanel1.setLayout(jPanel1Layout);
				// Unlike the fax dialog, the buttons sit inside panelContent, as row 2 spanning
				// both columns.
				panelContent.add(jPanel1, new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 15, 15, 15), 0, 0));
				
				jPanel1.setOpaque(false);

				btnConfirm = new JButton();
				jPanel1.add(btnConfirm);
				btnConfirm.setText(I18NUtil.getString("common_btn_ok"));
				btnConfirm.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent evt) {
						btnConfirmActionPerformed(evt);
					}
				});

				btnCancel = new JButton();
				jPanel1.add(btnCancel);
				btnCancel.setText(I18NUtil.getString("common_btn_cancel"));
				btnCancel.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent evt) {
						btnCancelActionPerformed(evt);
					}
				});
			}

			this.setSize(380, 600);
			// pack replaces the 380x600 size with the content's preferred size.
			pack();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private URL getDocumentIconURI(String fileName) {
		URL uri = UIConstants.getDocumentIconURI(fileName);
		if (uri != null) {
			return uri;
		} else {
			return UIConstants.getDefaultDocURI();
		}
	}
	
	private void btnConfirmActionPerformed(ActionEvent evt) {
		mOK = true;
		this.dispose();
	}

	private void btnCancelActionPerformed(ActionEvent evt) {
		mOK = false;
		this.dispose();
	}
	
	protected void onESCPressed() {		
		mOK = false;
		this.dispose();
	}
	
	/*
	 * Show Dialog
	 */
	public boolean showDialog() {
		// The reset keeps an earlier OK from leaking into this result, since setVisible blocks
		// until the dialog is disposed.
		mOK = false;
		setVisible(true);
		return mOK;
	}
}

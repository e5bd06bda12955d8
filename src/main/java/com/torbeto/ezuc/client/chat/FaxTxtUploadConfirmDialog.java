/*
 * Modal dialog that collects a fax destination number and a text encoding before a text file is
 * uploaded, and shows the file's icon, name and size. The constructor builds the components in
 * initGUI and then pre-fills the number field. Every insert into or removal from that field runs
 * verifyNumber, which enables OK only for non-blank text matching the plus/digits/commas pattern.
 * A caller invokes showDialog, which blocks because the dialog is modal and returns true only
 * after OK. The caller then reads the chosen values through getPhoneNumber and getEncodingType.
 */
package com.torbeto.ezuc.client.chat;

import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.chat.roomimpl.EncodingSelectionRenderer;
import com.torbeto.ezuc.client.chat.roomimpl.EncodingType;
import com.torbeto.ezuc.client.component.GenericDialog;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.mobile.ezuc.util.FileUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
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
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.commons.lang3.StringUtils;

public class FaxTxtUploadConfirmDialog extends GenericDialog {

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
	 * Set to true only by the OK handler. showDialog resets it before each display, so it reflects
	 * just the latest showing.
	 */
	private boolean mOK = false;
	private File mFile = null;
	private String mPhoneNumber = null;

	private JComboBox<EncodingType> cbEncodingType;
	private DefaultComboBoxModel<EncodingType> cbModelEncodingType;

	public FaxTxtUploadConfirmDialog(JFrame frame, File file, String phoneNumber) {
		super(frame);
		mFile = file;
		mPhoneNumber = phoneNumber;
		initGUI();
		// This must come after initGUI: setText fires insertUpdate, and verifyNumber then uses
		// btnConfirm and lblTitleError. A non-blank number therefore enables OK at once, while a
		// blank one leaves the field empty and OK disabled.
		if (StringUtils.isNotBlank(mPhoneNumber)) {
			phoneNumberField.setText(mPhoneNumber);
		}
	}

	private void initGUI() {
		try {
			setTitle(I18NUtil.getString("fax_upload_title"));
			setModal(true);
			this.setLocationRelativeTo(null);

			panelContent = new JPanel();
			GridBagLayout panelContentLayout = new GridBagLayout();
			getContentPane().add(panelContent, BorderLayout.NORTH);
			panelContent.setLayout(panelContentLayout);
			
			// This is the next free row of panelContent's GridBagLayout. Each block that completes
			// a row increments it with y++.
			int y = 0;

			// Number block
			{
				JPanel numberPanel = new JPanel();
				GridBagLayout numberLayout = new GridBagLayout();
				numberPanel.setLayout(numberLayout);
				numberPanel.setOpaque(false);
				
				lblNumberTitle = new JLabel();
				lblNumberTitle.setText(I18NUtil.getString("fax_upload_phoneNumber"));
				lblNumberTitle.setFont(UIConstants.FONT_14_PLAIN);
				numberPanel.add(lblNumberTitle, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));

				phoneNumberField = new JTextField(15);
				// Text edits, including pastes, reach the model as insert or remove events, so
				// both revalidate. changedUpdate only reports attribute changes, which do not
				// alter the number.
				phoneNumberField.getDocument().addDocumentListener(new DocumentListener() {

					@Override
					public void removeUpdate(DocumentEvent e) {
						verifyNumber();
					}

					@Override
					public void insertUpdate(DocumentEvent e) {
						verifyNumber();
					}

					@Override
					public void changedUpdate(DocumentEvent e) {
					}
				});
				phoneNumberField.setPreferredSize(new Dimension(200, 20));
				phoneNumberField.setMinimumSize(new Dimension(200, 20));
				phoneNumberField.enableInputMethods(false);
				phoneNumberField.addKeyListener(new KeyListener() {

					@Override
					public void keyTyped(KeyEvent e) {
						char c = e.getKeyChar();
						// Lets through only digits, backspace, '+' and ','. Anything else is
						// consumed, so typing 'a' or '-' adds nothing. Pasted text skips this
						// filter, which is why verifyNumber checks the pattern again.
						if (!((c >= '0') && (c <= '9') || (c == KeyEvent.VK_BACK_SPACE) || (c == '+') || c == ',')) {
							e.consume();
						}
					}

					@Override
					public void keyReleased(KeyEvent arg0) {
					}

					@Override
					public void keyPressed(KeyEvent arg0) {
					}
				});
				numberPanel.add(phoneNumberField, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));

				lblTitleError = new JLabel();
				lblTitleError.setFont(UIConstants.FONT_12_PLAIN);
				lblTitleError.setVisible(false);
				lblTitleError.setForeground(Color.RED);
				// The error line sits under the field at column 1, row 1. It stays hidden until
				// verifyNumber reports a problem.
				numberPanel.add(lblTitleError, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
				
				panelContent.add(numberPanel, new GridBagConstraints(0, y++, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(20, 20, 10, 30), 0, 0));
			}

			{
				lblPhotoTitle = new JLabel();
				lblPhotoTitle.setText(I18NUtil.getString("fax_upload_file"));
				lblPhotoTitle.setFont(UIConstants.FONT_14_PLAIN);
				panelContent.add(lblPhotoTitle, new GridBagConstraints(0, y++, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 20, 10, 30), 0, 0));
			}
			{
				URL uri = getDocumentIconURI(mFile.getName());
				ImageIcon icon = new ImageIcon(uri);
				mIconPhoto = new JLabel(icon);
				// y is not incremented here, so the name/size panel below shares this row in
				// column 1 and advances y afterwards.
				panelContent.add(mIconPhoto, new GridBagConstraints(0, y, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 50, 15, 5), 0, 0));
			}
			{
				JPanel p = new JPanel();
				// GridLayout(0, 1) means a single column with as many rows as needed, so the name
				// is stacked above the size.
				GridLayout mgr = new GridLayout(0, 1);
				p.setLayout(mgr);

				lFileName = new JLabel(mFile.getName());
				p.add(lFileName);

				lFileSize = new JLabel(FileUtil.getFileSizeText(mFile.length()));
				p.add(lFileSize);

				panelContent.add(p, new GridBagConstraints(1, y++, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 10, 30), 0, 0));
			}
			
			// Encoding block
			{
				JPanel encodingPanel = new JPanel();
				GridBagLayout numberLayout = new GridBagLayout();
				encodingPanel.setLayout(numberLayout);
				encodingPanel.setOpaque(false);
				
				JLabel lblEncodingTitle = new JLabel();
				lblEncodingTitle.setText(I18NUtil.getString("fax_upload_encoding"));
				lblEncodingTitle.setFont(UIConstants.FONT_14_PLAIN);
				encodingPanel.add(lblEncodingTitle, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
								
				// DefaultComboBoxModel selects the first element added, so UTF-8 is the initial
				// choice. The renderer controls how the entries are drawn, and getEncodingType
				// returns the selected entry's getValue().
				cbModelEncodingType = new DefaultComboBoxModel<EncodingType>();
				cbModelEncodingType.addElement(new EncodingType("utf8", "UTF-8"));
				cbModelEncodingType.addElement(new EncodingType("big5", "Big5"));
				cbModelEncodingType.addElement(new EncodingType("gb2312", "GB2312"));
				cbModelEncodingType.addElement(new EncodingType("ascii", "ASCII"));
				cbEncodingType = new JComboBox<EncodingType>();
				encodingPanel.add(cbEncodingType, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
				cbEncodingType.setFont(UIConstants.FONT_12_PLAIN);
				cbEncodingType.setModel(cbModelEncodingType);
				cbEncodingType.setRenderer(new EncodingSelectionRenderer());
								
				panelContent.add(encodingPanel, new GridBagConstraints(0, y++, 2, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 20, 10, 30), 0, 0));
			}

			// Button Panel
			{
				JPanel m_pnlTop = new JPanel();
				FlowLayout jPanel1Layout = new FlowLayout();
				jPanel1Layout.setAlignment(FlowLayout.CENTER);
				jPanel1Layout.setHgap(10);
				m_pnlTop.setLayout(jPanel1Layout);
				m_pnlTop.setBorder(BorderFactory.createEmptyBorder(8, 15, 8, 15));
				// The buttons go in the content pane's SOUTH region, while panelContent fills
				// NORTH.
				getContentPane().add(m_pnlTop, BorderLayout.SOUTH);
				m_pnlTop.setOpaque(false);

				btnConfirm = new JButton();
				m_pnlTop.add(btnConfirm);
				btnConfirm.setText(I18NUtil.getString("common_btn_ok"));
				btnConfirm.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent evt) {
						btnConfirmActionPerformed(evt);
					}
				});
				// OK starts disabled, and only the success path of verifyNumber enables it.
				btnConfirm.setEnabled(false);

				btnCancel = new JButton();
				m_pnlTop.add(btnCancel);
				btnCancel.setText(I18NUtil.getString("common_btn_cancel"));
				btnCancel.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent evt) {
						btnCancelActionPerformed(evt);
					}
				});
			}

			this.setSize(250, 250);
			this.setMinimumSize(new Dimension(350, 300));

			// pack replaces the 250x250 size with the preferred size. Because setMinimumSize ran
			// first, the result is enlarged to at least 350x300.
			pack();
		} catch (Exception e) {
			// A failure while building is printed here and not rethrown, so the constructor still
			// returns.
			e.printStackTrace();
		}
	}
	
	/**
	 * Uses the type-specific icon for the file name when UIConstants has one, otherwise the
	 * default document icon, so the URL handed to ImageIcon is never the null from the first
	 * lookup.
	 */
	private URL getDocumentIconURI(String fileName) {
		URL uri = UIConstants.getDocumentIconURI(fileName);
		if (uri != null) {
			return uri;
		} else {
			return UIConstants.getDefaultDocURI();
		}
	}

	/**
	 * Each failure branch shows a localized message, refocuses the field, disables OK and repacks
	 * so the error label fits. The success branch hides and clears the label, enables OK and
	 * repacks to shrink the dialog again.
	 */
	protected void verifyNumber() {
		String number = phoneNumberField.getText();
		if (TextUtils.isBlank(number)) {
			lblTitleError.setVisible(true);
			lblTitleError.setText(I18NUtil.getString("setting_label_number_not_exist"));
			phoneNumberField.requestFocus();
			btnConfirm.setEnabled(false);
			pack();
			return;
		}
		// matches() requires the whole text to fit: an optional leading '+', then one or more
		// digits or commas. For example, "+886,123" passes, while "12+3" and a lone "+" fail.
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

		lblTitleError.setVisible(false);
		lblTitleError.setText("");
		btnConfirm.setEnabled(true);
		pack();
	}
	
	private void btnConfirmActionPerformed(ActionEvent evt) {
		mOK = true;
		// Disposing ends the modal setVisible call inside showDialog, which then returns mOK as
		// true.
		this.dispose();
	}

	private void btnCancelActionPerformed(ActionEvent evt) {
		mOK = false;
		this.dispose();
	}

	/**
	 * ESC is handled like Cancel: the dialog closes with mOK set to false.
	 */
	protected void onESCPressed() {
		mOK = false;
		this.dispose();
	}

	/*
	 * Show Dialog
	 */
	public boolean showDialog() {
		// The reset keeps an earlier OK from leaking into this result. setVisible blocks until a
		// handler disposes the dialog.
		mOK = false;
		setVisible(true);
		return mOK;
	}

	public String getPhoneNumber() {
		// Returns the field's current text, which may differ from the number passed to the
		// constructor.
		return phoneNumberField.getText();
	}

	public String getEncodingType() {
		// Returns null only when the combo box has no selection.
		EncodingType encodingType = (EncodingType) cbEncodingType.getSelectedItem();
		if ( encodingType != null ) {
			return encodingType.getValue();
		} else {
			return null;
		}
	}
}

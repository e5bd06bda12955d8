/*
 * Asks the user to confirm sending a file as a fax. It shows a preview scaled so the longer side
 * is 400 pixels, the file's name and size, and a field for the destination number. A key filter
 * limits the characters that can be typed, and a document listener runs verifyNumber on each edit
 * to toggle a red error label and the OK button. A failure while reading or scaling the preview is
 * caught locally, so the dialog still opens without the picture. showDialog blocks on the modal
 * dialog and returns true only after OK, and getPhoneNumber then gives the entered text.
 */
package com.torbeto.ezuc.client.chat;

import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.component.GenericDialog;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.GraphicUtil;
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
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.commons.lang3.StringUtils;

public class FaxTiffUploadConfirmDialog extends GenericDialog
{
	private JPanel panelContent;
	private JLabel lblNumberTitle;
	private JTextField phoneNumberField;
	private JLabel lblTitleError;
	private JLabel lblPhotoTitle;
	private JLabel mSelectedPhoto;
	private JLabel lFileSize;
	private JLabel lFileName;
	private JButton btnConfirm;
	private JButton btnCancel;
    
    /**
     * Outcome returned by showDialog: it is true only after the OK handler ran, and false after
     * Cancel or Escape.
     */
    private boolean mOK = false;
	
	/**
	 * Must be non-null, because the preview reader, the name label and the size label all use it.
	 */
	private File mFile = null;
	private String mPhoneNumber = null;
	
	public FaxTiffUploadConfirmDialog(final JFrame frame, File file, String phoneNumber)
	{
		super(frame);
		
		mFile = file;
		mPhoneNumber = phoneNumber;
		
        // initGUI creates phoneNumberField, so the prefill has to follow it; the insert from
        // setText then goes through verifyNumber, which enables OK for a valid number.
        initGUI();
        
		if (StringUtils.isNotBlank(mPhoneNumber))
		{
			phoneNumberField.setText(mPhoneNumber);
		}
	}
	
	private void initGUI() 
	{
		try
		{
			setTitle(I18NUtil.getString("fax_upload_title"));
			setModal(true);
			setLocationRelativeTo(null);
			
			{
				panelContent = new JPanel();
				GridBagLayout panelContentLayout = new GridBagLayout();
				getContentPane().add(panelContent, BorderLayout.NORTH);
				panelContent.setLayout(panelContentLayout);

				// Row counter for panelContent; it advances only when a component is actually
				// added, so skipped rows leave no gap.
				int y = 0;
				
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
					// Both insert and remove events revalidate, so the OK button and the error
					// label track the text after every edit, including the prefill.
					phoneNumberField.getDocument().addDocumentListener(new DocumentListener()
					{
						@Override
						public void removeUpdate(DocumentEvent e)
						{
							verifyNumber();
						}
						
						@Override
						public void insertUpdate(DocumentEvent e)
						{
							verifyNumber();
						}
						
						@Override
						public void changedUpdate(DocumentEvent e)
						{
						}
					});
					phoneNumberField.setPreferredSize(new Dimension(200, 20));
					phoneNumberField.setMinimumSize(new Dimension(200, 20));
					phoneNumberField.enableInputMethods(false);
					phoneNumberField.addKeyListener(new KeyListener()
					{
						@Override
						public void keyTyped(KeyEvent e)
						{
							char c = e.getKeyChar();							
							// Anything other than a digit, '+', ',' or backspace is consumed and
							// never reaches the field; the position of '+' is not checked here, so
							// verifyNumber tests the full text.
							if (!((c >= '0') && (c <= '9')) && c != KeyEvent.VK_BACK_SPACE && c != '+' && c != ',')
							{
								e.consume();
							}
						}
						
						@Override
						public void keyReleased(KeyEvent e)
						{
						}
						
						@Override
						public void keyPressed(KeyEvent e)
						{
						}
					});
					numberPanel.add(phoneNumberField, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
					
					lblTitleError = new JLabel();
					lblTitleError.setFont(UIConstants.FONT_12_PLAIN);
					lblTitleError.setVisible(false);
					lblTitleError.setForeground(Color.RED);
					numberPanel.add(lblTitleError, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
					
					
					panelContent.add(numberPanel, new GridBagConstraints(0, y++, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(20, 20, 10, 30), 0, 0));
				}
				
				{
					lblPhotoTitle = new JLabel();
					lblPhotoTitle.setText(I18NUtil.getString("fax_upload_fax"));
					lblPhotoTitle.setFont(UIConstants.FONT_14_PLAIN);
					panelContent.add(lblPhotoTitle, new GridBagConstraints(0, y++, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 20, 10, 30), 0, 0));
							
				}

				// Any exception while reading or scaling the file is printed here and the preview
				// row is skipped. This includes the one raised when readFileHandleExif yields no
				// image. Because y only advances once the label is added, the file details take
				// the next row.
				try
				{
					BufferedImage image = FileUtil.readFileHandleExif(mFile);
					
		            // The longer side becomes 400 pixels: a 1000 by 500 image gives 400/1000 = 0.4
		            // and a 400 by 200 preview, and a 500 by 1000 image gives the same ratio and
		            // 200 by 400. Equal sides use the height branch.
		            double ratio = 1.0;
		            if (image.getWidth(null) > image.getHeight(null))
		            {
		            	ratio = 400.00 / image.getWidth(null);
		            }
		            else
		            {
		            	ratio = 400.00 / image.getHeight(null);
		            }
		            
		            int scaledWidth = (int)(image.getWidth() * ratio);
		            int scaledHeight = (int)(image.getHeight() * ratio);		            
					mSelectedPhoto = new JLabel(GraphicUtil.getScaledIcon(image, scaledWidth, scaledHeight));
					panelContent.add(mSelectedPhoto, new GridBagConstraints(0, y++, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 50, 5, 50), 0, 0));
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}

				{
					JPanel p = new JPanel();
					GridLayout mgr = new GridLayout(0, 1);
					p.setLayout(mgr);
					
					lFileName = new JLabel(mFile.getName());
					p.add(lFileName);
					
					lFileSize = new JLabel(FileUtil.getFileSizeText(mFile.length()));
					p.add(lFileSize);
					
					panelContent.add(p, new GridBagConstraints(0, y++, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 50, 5, 50), 0, 0));
				}
			}	
			
			
			{
				JPanel buttonPanel = new JPanel();
				FlowLayout jPanel1Layout = new FlowLayout();
				jPanel1Layout.setAlignment(FlowLayout.CENTER);
				jPanel1Layout.setHgap(10);
                buttonPanel.setLayout(jPanel1Layout);
                buttonPanel.setBorder(BorderFactory.createEmptyBorder(8, 15, 8, 15));
                getContentPane().add(buttonPanel, BorderLayout.SOUTH);
                buttonPanel.setOpaque(false);

                {
                	btnConfirm = new JButton();
                	buttonPanel.add(btnConfirm);
                	btnConfirm.setText(I18NUtil.getString("common_btn_ok"));
                	btnConfirm.addActionListener(new ActionListener()
                	{
                		public void actionPerformed(ActionEvent evt)
                		{
                			btnConfirmActionPerformed(evt);
                		}
                	});
                	// Disabled until verifyNumber accepts the number, so the dialog cannot be
                	// confirmed without a valid entry.
                	btnConfirm.setEnabled(false);
                }
                
                {
                	btnCancel = new JButton();
                	buttonPanel.add(btnCancel);
                	btnCancel.setText(I18NUtil.getString("common_btn_cancel"));
                	btnCancel.addActionListener(new ActionListener()
                	{
                		public void actionPerformed(ActionEvent evt)
                		{
                			btnCancelActionPerformed(evt);
                		}
                	});
                }
			}
            
			// pack() then fits the dialog to its content, with the minimum size keeping it at
			// least 320 by 320.
			setSize(520, 800);
			setMinimumSize(new Dimension(320, 320));
			this.pack();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Revalidates the field text. An empty or blank value shows the missing-number message, and a
	 * value that fails the pattern shows the digits-only message; both refocus the field and
	 * disable OK. Otherwise the label is hidden and cleared and OK is enabled. pack() runs on
	 * every path so the dialog adjusts to the label.
	 */
	protected void verifyNumber()
	{
		String number = phoneNumberField.getText();
		
		if (TextUtils.isBlank(number))
		{
			this.lblTitleError.setVisible(true);
			this.lblTitleError.setText(I18NUtil.getString("setting_label_number_not_exist"));
			this.phoneNumberField.requestFocus();
			this.btnConfirm.setEnabled(false);
			
			pack();
			return;
		}
		
		// The entire text must match: an optional '+' at the start, then at least one digit or
		// comma. "+1,2" passes; "12+" fails.
		Pattern pattern = Pattern.compile("^\\+?[0-9,]+");
		Matcher matcher = pattern.matcher(number);
		if (!matcher.matches())
		{
			this.lblTitleError.setVisible(true);
			this.lblTitleError.setText(I18NUtil.getString("setting_validation_digit_only_plus"));
			this.phoneNumberField.requestFocus();
			this.btnConfirm.setEnabled(false);
			
			pack();
			return;
		}
		
		this.lblTitleError.setVisible(false);
		this.lblTitleError.setText("");
		this.btnConfirm.setEnabled(true);
		
		pack();
	}
	
	private void btnConfirmActionPerformed(ActionEvent evt)
	{
	    // The flag is set before dispose, since disposing releases the modal wait in showDialog,
	    // which returns it.
	    mOK = true;		
		dispose();
	}
	
	private void btnCancelActionPerformed(ActionEvent evt)
	{
		mOK = false;
		dispose();
	}
	
	@Override
	protected void onESCPressed()
	{
		mOK = false;
		dispose();
	}
	
	/**
	 * setVisible(true) blocks while the modal dialog is open. mOK is cleared first, so any close
	 * other than OK returns false.
	 */
	public boolean showDialog()
	{
		mOK = false;
		setVisible (true);
		return mOK;
	}
	
	/**
	 * Returns the field's current text rather than the prefilled value, so user edits are
	 * included.
	 */
	public String getPhoneNumber()
	{
		return phoneNumberField.getText();
	}
}

/*
 * Shows a modal confirmation before an image file is sent as a fax. The dialog previews the image
 * scaled so its longer side is 400 pixels, lists the file's name and size, and asks for a
 * destination number. Typing in the number field is filtered key by key, and each insert or
 * removal reruns verifyNumber, which shows an error label and keeps OK disabled until the text is
 * an optional plus sign followed by digits and commas. A caller builds the dialog, calls
 * showDialog, which blocks until OK, Cancel or Escape disposes it and returns whether OK was
 * pressed, then reads the number with getPhoneNumber.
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

public class FaxImageUploadConfirmDialog extends GenericDialog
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
     * Result returned by showDialog; only the confirm handler sets it to true, while Cancel and
     * Escape set it to false.
     */
    private boolean mOK = false;
	
	/**
	 * File to preview and describe; it must be non-null, since initGUI reads its name and length.
	 */
	private File mFile = null;
	private String mPhoneNumber = null;
	
	public FaxImageUploadConfirmDialog(final JFrame frame, File file, String phoneNumber)
	{
		super(frame);
		
		mFile = file;
		mPhoneNumber = phoneNumber;
		
        // The number field is created inside initGUI, so the prefill has to come after it; setting
        // the text fires the document listener, which runs verifyNumber and enables OK at once if
        // the given number is valid.
        initGUI();
        
		// With a blank or null number the field stays empty and OK stays disabled, and no error
		// shows until the user edits the field.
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

				// Next free GridBag row in the content panel; each added row takes y++, so when
				// the preview is left out the file details move up without leaving an empty row.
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
					// Inserts and removals both revalidate, so typing, deleting and the
					// constructor's prefill all keep the error label and the OK button current.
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
							// Consuming the event drops the character, so only digits, '+', ','
							// and backspace are typed in; where the '+' lands is not checked here,
							// which is why verifyNumber tests the whole string.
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
					lblPhotoTitle.setText(I18NUtil.getString("fax_upload_image"));
					lblPhotoTitle.setFont(UIConstants.FONT_14_PLAIN);
					panelContent.add(lblPhotoTitle, new GridBagConstraints(0, y++, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 20, 10, 30), 0, 0));
							
				}

				{
					BufferedImage image = FileUtil.readFileHandleExif(mFile);
					
					// Without a readable image the preview is left out and the rest of the dialog
					// is still built.
					if (image != null)
					{
					
		            // The longer side is scaled to 400 pixels: an 800 by 600 image gives 400/800 =
		            // 0.5 and a 400 by 300 preview, and a 300 by 600 image gives 400/600 ≈ 0.667
		            // and 200 by 400. A square image takes the height branch, and smaller images
		            // are enlarged the same way.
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
                	// OK starts disabled and only verifyNumber enables it, so the dialog cannot be
                	// confirmed until the number has passed validation.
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
            
			// pack() then resizes the dialog to fit its content, and the minimum size keeps it at
			// least 320 by 320.
			setSize(520, 800);
			setMinimumSize(new Dimension(320, 320));
			this.pack();
		}
		catch (Exception e)
		{
			// An exception anywhere while building is printed here, and the components after the
			// failing step are not added.
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs on each text change. A blank field shows the missing-number message, and text that
	 * fails the pattern shows the digits-only message; either case moves focus to the field and
	 * disables OK. Valid text hides and clears the label and enables OK. Each path ends with
	 * pack() so the dialog resizes as the label appears or goes away.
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
		
		// matches() requires the whole text to fit: an optional leading '+', then one or more
		// digits or commas. So "+12,34" passes, while "1+2" and a lone "+" fail.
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
	    // Set before dispose, because disposing ends the modal wait in showDialog, which then
	    // returns this flag.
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
	 * The dialog is modal, so setVisible(true) blocks until a handler disposes it. The flag is
	 * reset first, so a close that bypasses both handlers still reports false.
	 */
	public boolean showDialog()
	{
		mOK = false;
		setVisible (true);
		return mOK;
	}
	
	/**
	 * Reads the field itself, so it returns what the user left there, which may differ from the
	 * prefilled number.
	 */
	public String getPhoneNumber()
	{
		return phoneNumberField.getText();
	}
}

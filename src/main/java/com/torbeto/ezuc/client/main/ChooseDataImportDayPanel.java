/*
 * Asks the user how many days of data to import, using a digits-only field prefilled with 14
 * between localized prefix and suffix labels, and reports the choice through a
 * ChooseDataImportOptionCallback. The title shows the allowed maximum. A property listener on the
 * field and the confirm handler both clamp the value to that maximum, and a document filter limits
 * input to four digits. Confirm sends the number, or -1 when the field is blank, to
 * optionConfirmed, and cancel calls optionCancelBack; both do nothing when no callback was
 * supplied.
 */
package com.torbeto.ezuc.client.main;

import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.component.RoundedCornerPanel;
import com.torbeto.ezuc.client.resource.I18NUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

import org.apache.commons.lang3.StringUtils;

public class ChooseDataImportDayPanel extends RoundedCornerPanel {

    private JPanel jPanel;
    private JPanel jPanel1;
    private JLabel lblTitle;
    private JButton btnConfirm;
    private JButton btnCancel;
	
	ButtonGroup buttonGroup1 = new ButtonGroup();
	ChooseDataImportOptionCallback callback;
	/**
	 * Upper bound for the day count, shown in the title and used for clamping both on property
	 * changes and on confirm.
	 */
	long maxDaysCount;
	private JTextField inputDayTextField;

    public ChooseDataImportDayPanel(long maxDaysCount, ChooseDataImportOptionCallback callback) {
    	this.callback = callback;
    	this.maxDaysCount = maxDaysCount;
    	
    	// Both fields must be set first, because initGUI reads maxDaysCount for the title text and
    	// for the clamping listener.
    	initGUI();
    }

    private void initGUI() {
        try {
			GridBagLayout panelContentLayout = new GridBagLayout();
			this.setLayout(panelContentLayout);
			setBackground(Color.WHITE);

			lblTitle = new JLabel();
			this.add(lblTitle, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(20, 10, 10, 10), 0, 0));
			lblTitle.setText(String.format(I18NUtil.getString("init_data_option_days_specific_info"), maxDaysCount));
			lblTitle.setFont(UIConstants.FONT_16_PLAIN);
			lblTitle.setPreferredSize(new Dimension(300, 20));

			jPanel = new JPanel();
			FlowLayout panelFunctionLayout = new FlowLayout();
			panelFunctionLayout.setHgap(4);
			panelFunctionLayout.setVgap(0);
			jPanel.setLayout(panelFunctionLayout);
			jPanel.setOpaque(false);
			// Weights of 1.0 with BOTH fill let the input row take any extra space, so the title
			// and button rows keep their preferred heights.
			this.add(jPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 10, 0, 10), 0, 0));
			
			JLabel prefixLabel = new JLabel();
			prefixLabel.setText(I18NUtil.getString("init_data_option_days_prefix"));
			prefixLabel.setFont(UIConstants.FONT_14_PLAIN);
			jPanel.add(prefixLabel);
			
            inputDayTextField = new JTextField();
            inputDayTextField.setFont(UIConstants.FONT_14_PLAIN);
            inputDayTextField.setPreferredSize(new Dimension(50, 28));
            inputDayTextField.setMinimumSize(new Dimension(50, 28));
            // Default of 14 days, set before the digit filter is installed on the document.
            inputDayTextField.setText("14");
            inputDayTextField.addPropertyChangeListener(new PropertyChangeListener() {
				@Override
				public void propertyChange(PropertyChangeEvent evt) {
					// Reacts to bound property changes of the field, not to each document edit, so
					// typed values are clamped again on confirm. With a maximum of 30, a field
					// holding 45 is reset to 30.
					if (StringUtils.isNotBlank(inputDayTextField.getText()) && Long.parseLong(inputDayTextField.getText()) > maxDaysCount) {
						inputDayTextField.setText(String.valueOf(maxDaysCount));
					}
				}
			});


            ((AbstractDocument)inputDayTextField.getDocument()).setDocumentFilter(new NumericAndLengthFilter(4));
            
            jPanel.add(inputDayTextField);
			
			JLabel suffixLabel = new JLabel();
			suffixLabel.setText(I18NUtil.getString("init_data_option_days_suffix"));
			suffixLabel.setFont(UIConstants.FONT_14_PLAIN);
			jPanel.add(suffixLabel);
			
			jPanel1 = new JPanel();
			FlowLayout jPanel1Layout = new FlowLayout();
			jPanel1Layout.setAlignment(FlowLayout.CENTER);
			jPanel1Layout.setHgap(10);
			jPanel1.setLayout(jPanel1Layout);
			
			this.add(jPanel1, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 10, 0), 0, 0));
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
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private void btnConfirmActionPerformed(ActionEvent evt) {
    	if(callback != null) {
			long daysAgo = -1;


            // A blank field sends -1 rather than zero; otherwise the filter has limited the text
            // to at most four digits, so parsing cannot overflow a long.
            if (StringUtils.isNotBlank(inputDayTextField.getText())) {
                daysAgo = Long.parseLong(inputDayTextField.getText());
            }

            // Repeats the clamp because the property listener may not have run after the last
            // edit; with a maximum of 30, an entry of 120 sends 30.
            if (daysAgo > maxDaysCount) {
                daysAgo = maxDaysCount;
            }

            callback.optionConfirmed(daysAgo);
    	}
    }
    
    private void btnCancelActionPerformed(ActionEvent evt) {
    	if(callback != null) {
    		callback.optionCancelBack();
    	}
    }

	/**
	 * Accepts a replacement only when its text is all digits and the resulting length stays within
	 * maxLength. Typing and pasting into the text field arrive as replacements, but removals are
	 * not overridden and pass unchecked.
	 */
	private class NumericAndLengthFilter extends DocumentFilter {
		/**
		 * A value of 0 or less turns the length check off.
		 */
		private int maxLength = 0;

		public NumericAndLengthFilter(int maxLength) {
			this.maxLength = maxLength;
		}

		@Override
		public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
			if (isNumeric(text)) {
				// The new length is the current length minus the replaced span plus the inserted
				// text. With 123 in the field, replacing the selected 2 with 45 gives 3 - 1 + 2 =
				// 4 and passes, while typing 45 with no selection gives 5 and is dropped, leaving
				// the document unchanged.
				if (maxLength > 0 && fb.getDocument().getLength() - length + text.length() > maxLength) {
					return; // ignore it
				}
				super.replace(fb, offset, length, text, attrs);
			}
		}

		private boolean isNumeric(String text) {
			// Null, empty or blank text counts as non-numeric, so a replacement carrying empty
			// text is dropped as well; Character.isDigit also accepts non-ASCII Unicode digits.
			if(text == null || text.trim().equals(""))
				return false;
			for(int iCount = 0; iCount < text.length(); iCount ++) {
				if(!Character.isDigit((text.charAt(iCount))))
					return false;
			}
			return true;
		}
	}
}

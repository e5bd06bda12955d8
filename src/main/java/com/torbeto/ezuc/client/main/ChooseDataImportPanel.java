/*
 * Offers a single-choice list of import ranges derived from a maximum day count, and reports the
 * chosen entry through a ChooseDataImportOptionCallback. The constructor builds the widgets first
 * and then fills the list model, because filling it also selects an initial entry on the list. A
 * selection listener keeps the confirm button enabled only while an entry is selected. Confirm
 * passes the selected entry's day value to optionConfirmed.
 */
package com.torbeto.ezuc.client.main;

import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.bean.DataImportBean;
import com.torbeto.ezuc.client.component.DataImportCellRenderer;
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

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ChooseDataImportPanel extends RoundedCornerPanel implements ListSelectionListener {
    private JScrollPane jScrollPane1;
    private JList<DataImportBean> listContact;
    private JPanel jPanel1;
    private JLabel lblTitle;
    private JButton btnConfirm;
    ButtonGroup buttonGroup1 = new ButtonGroup();
    /**
     * Backing model of the list, cleared and refilled by the data-filling method.
     */
    private DefaultComboBoxModel<DataImportBean> listModelContact = new DefaultComboBoxModel<>();

    ChooseDataImportOptionCallback callback;

    public ChooseDataImportPanel(long maxDaysCount, ChooseDataImportOptionCallback callback) {
    	this.callback = callback;

    	initGUI();
		// Must follow initGUI: it fills the model the list already uses and selects an entry,
		// which fires valueChanged and enables the confirm button through the listener registered
		// there.
		parepareData(maxDaysCount);
    }

    private void initGUI() {
        try {
			GridBagLayout panelContentLayout = new GridBagLayout();
			this.setLayout(panelContentLayout);
			setBackground(Color.WHITE);

			lblTitle = new JLabel();
			this.add(lblTitle, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(20, 10, 10, 10), 0, 0));
			lblTitle.setText(I18NUtil.getString("init_data_option_title"));
			lblTitle.setFont(UIConstants.FONT_16_PLAIN);
			lblTitle.setPreferredSize(new Dimension(300, 20));

			jScrollPane1 = new JScrollPane();
			// Scrolls 60 pixels per unit step of the vertical bar.
			jScrollPane1.getVerticalScrollBar().setUnitIncrement(60);
			this.add(jScrollPane1, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 10, 0, 10), 0, 0));

            listContact = new JList<>();
            jScrollPane1.setViewportView(listContact);
            listContact.setCellRenderer(new DataImportCellRenderer());

			listContact.setModel(listModelContact);
			listContact.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			listContact.addListSelectionListener(this);
			
			jPanel1 = new JPanel();
			FlowLayout jPanel1Layout = new FlowLayout();
			jPanel1Layout.setAlignment(FlowLayout.CENTER);
			jPanel1Layout.setHgap(10);
			jPanel1.setLayout(jPanel1Layout);
			
			this.add(jPanel1, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 10, 0), 0, 0));
			jPanel1.setOpaque(false);
			
			btnConfirm = new JButton();
			// Stays disabled until valueChanged sees a selection.
			btnConfirm.setEnabled(false);

			jPanel1.add(btnConfirm);
			btnConfirm.setText(I18NUtil.getString("common_btn_ok"));
			btnConfirm.addActionListener(new ActionListener() {

                
                public void actionPerformed(ActionEvent evt) {
                    btnConfirmActionPerformed(evt);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * -1 always comes first and daysCount always last. -2 is added only for positive counts. 14,
     * 30, 90 and 365 each appear only when daysCount exceeds them. For example, 20 gives -1, -2,
     * 14, 20.
     */
    private void parepareData(long daysCount) {
		listModelContact.removeAllElements();
		listModelContact.addElement(new DataImportBean(-1, daysCount));

		if (daysCount > 0) {
			listModelContact.addElement(new DataImportBean(-2, daysCount));
		}

		if (daysCount > 14) {
			listModelContact.addElement(new DataImportBean(14, daysCount));
		}

		if (daysCount > 30) {
			listModelContact.addElement(new DataImportBean(30, daysCount));
		}

		if (daysCount > 90) {
			listModelContact.addElement(new DataImportBean(90, daysCount));
		}

		if (daysCount > 365) {
			listModelContact.addElement(new DataImportBean(365, daysCount));
		}

		listModelContact.addElement(new DataImportBean(daysCount, daysCount));
		// Index 2 exists only when daysCount is positive: 20 gives -1, -2, 14, 20 and selects 14,
		// and 10 gives -1, -2, 10 and selects 10. For zero or less the list has two entries, JList
		// ignores the out-of-range index, nothing is selected and confirm stays disabled.
		listContact.setSelectedIndex(2);
    }

    private void btnConfirmActionPerformed(ActionEvent evt) {
    	if(callback != null) {
    		// Stays -1 if no entry is selected when confirm runs.
    		long daysAgo = -1;
    		DataImportBean d = listContact.getSelectedValue();
    		if(d != null) {
    			daysAgo = d.getDays();
    		}
        	callback.optionConfirmed(daysAgo);
    	}
    }

	@Override
	public void valueChanged(ListSelectionEvent e) {
		// Runs on every selection change, including the initial selection made while the list is
		// filled.
		DataImportBean node = listContact.getSelectedValue();
		if (node != null) {
			btnConfirm.setEnabled(true);
		} else {
			btnConfirm.setEnabled(false);
		}
	}
}

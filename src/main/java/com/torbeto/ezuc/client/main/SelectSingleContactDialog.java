/*
 * Shows a modal Swing dialog that lets the user pick one contact from a list supplied by the
 * caller, narrowed by a search field. showDialog resets the working lists, runs an initial search
 * with the field's current key, then blocks in setVisible until the dialog is disposed. Selection
 * events copy the picked contacts into targetParticipants and close the dialog on the first pick.
 * When the dialog closes, the first picked contact is returned if mOK is set, and all three lists
 * are set to null. The processing flag keeps valueChanged from reacting while searchContact
 * rebuilds the list model.
 */
package com.torbeto.ezuc.client.main;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.client.component.ContactCellRenderer;
import com.torbeto.ezuc.client.component.GenericDialog;
import com.torbeto.ezuc.client.component.SearchField;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.mobile.ezuc.manager.ContactManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class SelectSingleContactDialog extends GenericDialog implements ListSelectionListener {
	private JPanel panelContent;
	private JScrollPane jScrollPane1;
	private JList<LiteContact> listContact;
	private JPanel jPanel1;
	private JLabel lblTitle;
	private SearchField sfContact;
	private JButton btnConfirm;
	private JButton btnCancel;
	
	/**
	 * Only confirm or a pick in valueChanged sets this to true, and showDialog reads it once
	 * setVisible returns.
	 */
	private boolean mOK = false;
	private boolean mAllowEmptySelection = false;
	/**
	 * prepare replaces these lists and clean sets them to null, so they only hold data while
	 * showDialog is running.
	 */
	private List<LiteContact> mCandidateContacts = new ArrayList<LiteContact>();
	private List<LiteContact> mCurrentMatchedContacts = new ArrayList<LiteContact>();
	private List<LiteContact> targetParticipants = new ArrayList<LiteContact>();
	
	/**
	 * Opens the dialog without calling showDialog, so the list stays empty because the candidate
	 * list was never filled.
	 */
	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
	        	JFrame frame = new JFrame();
				SelectSingleContactDialog inst = new SelectSingleContactDialog(frame);
				inst.setVisible(true);
			}
		});
	}
	
	public SelectSingleContactDialog(JFrame frame) {
		super(frame);
		initGUI();
	}
	
	/**
	 * Initializes the GUI.
	 */
	private void initGUI() {
		try {
			
			setTitle(I18NUtil.getAppName());			
		    // Modal, so the setVisible call in showDialog blocks until one of the dispose paths
		    // runs.
		    setModal(true); 
		    setLocationRelativeTo(null);
			
			panelContent = new JPanel();
			GridBagLayout panelContentLayout = new GridBagLayout();
			getContentPane().add(panelContent, BorderLayout.CENTER);
			panelContent.setLayout(panelContentLayout);
			panelContent.setBackground(Color.WHITE);

			sfContact = new SearchField();
			panelContent.add(sfContact, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 10), 0, 0));
			sfContact.setSearchCallback(new SearchField.SearchCallback() {
				@Override
				public void doSearch(String key) {
					searchContact(key);
				}
			});
			
			lblTitle = new JLabel();
			panelContent.add(lblTitle, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 0, 10), 0, 0));
			lblTitle.setText("");
			
			jScrollPane1 = new JScrollPane();
	        // Scrolls 60 pixels per wheel or arrow step.
	        jScrollPane1.getVerticalScrollBar().setUnitIncrement(60);
			panelContent.add(jScrollPane1, 
					new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 10, 0, 10), 0, 0));
			{
				listContact = new JList<LiteContact>();
				jScrollPane1.setViewportView(listContact);
				listContact.setCellRenderer(new ContactCellRenderer());
				// A contiguous range can be selected, but valueChanged closes the dialog as soon
				// as any contact is picked.
				listContact.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
				// The dialog itself handles selection changes, and valueChanged skips them while
				// processing is true.
				listContact.getSelectionModel().addListSelectionListener(this);
			}
			
			jPanel1 = new JPanel();
			FlowLayout jPanel1Layout = new FlowLayout();
			jPanel1Layout.setAlignment(FlowLayout.RIGHT);
			jPanel1Layout.setHgap(10);
			jPanel1.setLayout(jPanel1Layout);
			panelContent.add(jPanel1, 
					new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 10), 0, 0));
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
			
			setSize(380, 600);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void btnConfirmActionPerformed(ActionEvent evt) {
		// An empty selection is rejected with an error dialog unless showDialog was called with
		// allowEmptySelection set to true.
		if(!mAllowEmptySelection && listContact.getSelectedIndex() < 0) {
			JOptionPane.showMessageDialog(SelectSingleContactDialog.this, 
					I18NUtil.getString("chatroom_select_members"), 
					I18NUtil.getString("common_title_error"), 
					JOptionPane.ERROR_MESSAGE);
			return;
		}
	
		// When an empty selection is allowed, showDialog then returns null because
		// targetParticipants is still empty.
		mOK = true;
		this.dispose();
	}
	
	private void btnCancelActionPerformed(ActionEvent evt) {
		mOK = false;
		this.dispose();
	}
	
	/**
	 * Escape takes the cancel path, so showDialog returns null.
	 */
	protected void onESCPressed() {
		mOK = false;
		this.dispose();
	}
	
	
	// Suppresses selection handling while the list model is being rebuilt
	boolean processing=false;
	
	/**
	 * Keeps candidates whose full name contains the key, ignoring case. For example, key "an"
	 * matches "Anna Lee" because "anna lee" contains "an". An empty key matches every candidate,
	 * since indexOf of "" is 0. The method then puts a fresh model on the list and reselects
	 * contacts that were already picked.
	 */
	private void searchContact(String key) {
		processing=true;
		mCurrentMatchedContacts.clear();
		for(LiteContact candidateContact : mCandidateContacts) {
			String contactName = ContactManager.getContactFullName(candidateContact);
			if(contactName.toLowerCase().indexOf(key.toLowerCase()) >= 0) {
				mCurrentMatchedContacts.add(candidateContact);	
			}
		}
		
		int index=0;
		DefaultComboBoxModel<LiteContact> listModelContact = new DefaultComboBoxModel<LiteContact>();
		
		// The model is attached before it is filled, so every add and reselect fires events that
		// processing suppresses.
		listContact.setModel(listModelContact);
		for (LiteContact currentContact : mCurrentMatchedContacts) {
			listModelContact.addElement(currentContact);
			// Membership relies on LiteContact equals, which lets picks survive a change of
			// filter.
			if (targetParticipants.contains(currentContact))
				listContact.addSelectionInterval(index, index);
			index++;
		}
		
		processing=false;
	}
	
	/**
	 * Requires a selection before confirm is accepted.
	 */
	public LiteContact showDialog(String title, List<LiteContact> candidateContacts) {
		return showDialog(title, candidateContacts, false);
	}
	
	public LiteContact showDialog(String title, List<LiteContact> candidateContacts, boolean allowEmptySelection) {
		prepare();
		// The caller's list is held by reference and only read while filtering.
		mCandidateContacts = candidateContacts;
		lblTitle.setText(title);
		String key = sfContact.getSearchKey();
		searchContact(key);
		
		mOK = false;
		mAllowEmptySelection = allowEmptySelection;
		// Returns only after dispose runs, which happens on confirm, cancel, Escape or a pick.
		setVisible(true);
		if(mOK) {
			// Returns the first contact that was added to targetParticipants, or null if nothing
			// was picked.
			LiteContact result = targetParticipants.isEmpty() ? null : targetParticipants.get(0);
			clean();
			return result;
		} else {
			clean();
			return null;
		}
	}
	
	private void prepare() {
		mCandidateContacts = new ArrayList<LiteContact>();
		mCurrentMatchedContacts = new ArrayList<LiteContact>();
		targetParticipants = new ArrayList<LiteContact>();
	}
	
	private void clean() {
		mCandidateContacts = null;
		mCurrentMatchedContacts = null;
		targetParticipants = null;
	}
	
	@Override
	public void valueChanged(ListSelectionEvent e) {
		
		// Ignores events that searchContact fires while it rebuilds the model.
		if (processing)
			return;
		// Guards against events that arrive after clean has set the lists to null.
		if (mCurrentMatchedContacts == null)
			return;
		List<LiteContact> selection = listContact.getSelectedValuesList();
		// Only contacts that pass the current filter are synced, so picks hidden by the filter
		// keep their state.
		for (LiteContact x : mCurrentMatchedContacts) {
			if (selection != null && selection.contains(x)) {
				if (!targetParticipants.contains(x))
					targetParticipants.add(x);
			} else {
				if (targetParticipants.contains(x))
					targetParticipants.remove(x);
			}
		}

		// Close the dialog as soon as a contact has been picked
        if (targetParticipants != null && targetParticipants.size() != 0) {
        	// Marks the dialog as confirmed so that showDialog returns targetParticipants.get(0).
        	mOK = true;
        	this.dispose();
        }
	}
}

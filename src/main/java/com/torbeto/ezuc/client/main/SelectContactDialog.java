/*
 * Modal Swing dialog for picking contacts from a caller-supplied list, with a search filter, a
 * selection count and a strip of 32-pixel photos of the chosen contacts. showDialog resets the
 * lists with prepare, loads the candidates and fills the list through searchContact, then blocks
 * in setVisible until confirm, cancel or ESC disposes the dialog. The running choice lives in
 * targetParticipants rather than in the JList, so it survives re-filtering. searchContact rebuilds
 * the list and reselects from it while the processing flag mutes valueChanged. valueChanged writes
 * the visible selection back, and clean nulls the lists after the result is taken.
 */
package com.torbeto.ezuc.client.main;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.bean.SelectContactResult;
import com.torbeto.ezuc.client.component.ContactCellRenderer;
import com.torbeto.ezuc.client.component.GenericDialog;
import com.torbeto.ezuc.client.component.SearchField;
import com.torbeto.ezuc.client.model.ToggleListSelectionModel;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.tool.RoundedSelectionPanel;
import com.torbeto.mobile.ezuc.manager.ContactManager;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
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

public class SelectContactDialog extends GenericDialog implements ListSelectionListener {

	private JPanel panelContent;
	private JScrollPane jScrollPane1;
	private JList<LiteContact> listContact;
	private JPanel jPanel1;
	private JLabel lblTitle;
	private SearchField sfContact;
	private JLabel lblSelectionCount;
	private JPanel mSelectedPhoto;
	private JButton btnConfirm;
	private JButton btnCancel;

	/**
	 * Set to true only by the confirm handler; showDialog reads it after the modal setVisible
	 * returns to choose between a result and null.
	 */
	private boolean mOK = false;
	private boolean mAllowEmptySelection = false;

	/**
	 * Replaced by the caller's list in showDialog, which keeps that list object itself rather than
	 * a copy.
	 */
	private List<LiteContact> mCandidateContacts = new ArrayList<LiteContact>();
	/**
	 * The candidates that passed the last search, in the same order as the rows of the list model,
	 * so a row index maps straight to an entry here.
	 */
	private List<LiteContact> mCurrentMatchedContacts = new ArrayList<LiteContact>();
	/**
	 * Chosen contacts across all searches. Entries are added when they become selected and removed
	 * when deselected, so hidden contacts stay chosen while filtered out.
	 */
	private List<LiteContact> targetParticipants = new ArrayList<LiteContact>();

	/**
	 * Opens the dialog on the event thread with a blank owner frame; showDialog is never called,
	 * so the list stays empty.
	 */
	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JFrame frame = new JFrame();
				SelectContactDialog inst = new SelectContactDialog(frame);
				inst.setVisible(true);
			}
		});
	}

	public SelectContactDialog(JFrame frame) {
		super(frame);
		initGUI();
	}

	private void initGUI() {
		try {

			setTitle(I18NUtil.getAppName());
			this.setModal(true);

			panelContent = new JPanel();
			GridBagLayout panelContentLayout = new GridBagLayout();
			getContentPane().add(panelContent, BorderLayout.CENTER);
			panelContent.setLayout(panelContentLayout);
			panelContent.setBackground(Color.white);

			sfContact = new SearchField();
			panelContent.add(sfContact, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 10), 0, 0));
			sfContact.setSearchCallback(new SearchField.SearchCallback() {
				public void doSearch(String key) {
					searchContact(key);
				}
			});

			lblTitle = new JLabel();
			panelContent.add(lblTitle, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(10, 10, 0, 10), 0, 0));
			lblTitle.setText("");

			jScrollPane1 = new JScrollPane();
			jScrollPane1.getVerticalScrollBar().setUnitIncrement(60);
			panelContent.add(jScrollPane1, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
					GridBagConstraints.BOTH, new Insets(3, 10, 0, 10), 0, 0));

			listContact = new JList<LiteContact>();
			jScrollPane1.setViewportView(listContact);
			listContact.setCellRenderer(new ContactCellRenderer());
			listContact.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			// The listener is added on the following line, after the model swap, because it
			// registers on the selection model object; adding it before the swap would attach it
			// to the discarded model.
			listContact.setSelectionModel(new ToggleListSelectionModel(listContact));
			listContact.getSelectionModel().addListSelectionListener(this);

			lblSelectionCount = new JLabel();
			panelContent.add(lblSelectionCount, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 0, 10), 0, 0));
			lblSelectionCount.setText(I18NUtil.getString("abook_label_contact_selection_count") + " : " + "0");

			mSelectedPhoto = new JPanel();
			// Zero rows with ten columns lets rows grow as needed; 23 photos plus the trailing
			// panel make 24 cells, which fill three rows.
			mSelectedPhoto.setLayout(new GridLayout(0, 10, 2, 2));
			mSelectedPhoto.setBackground(Color.white);
			// The strip always ends with one rounded panel; renderTargetParticipants appends the
			// same panel after the photos.
			RoundedSelectionPanel x = new RoundedSelectionPanel(true);
			x.setPreferredSize(new Dimension(32, 32));
			mSelectedPhoto.add(x);

			// Spans grid rows 4 to 6, which is why the button row sits at row 7.
			panelContent.add(mSelectedPhoto, new GridBagConstraints(0, 4, 1, 3, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(5, 10, 5, 10), 0, 0));

			jPanel1 = new JPanel();
			FlowLayout jPanel1Layout = new FlowLayout();
			jPanel1Layout.setAlignment(FlowLayout.RIGHT);
			jPanel1Layout.setHgap(10);
			jPanel1.setLayout(jPanel1Layout);
			panelContent.add(jPanel1, new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
					GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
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
			this.setSize(380, 600);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void btnConfirmActionPerformed(ActionEvent evt) {
		//Check empty selection
		if (mAllowEmptySelection == false) {
			// Only the rows selected in the list as currently filtered count here; when none is
			// selected, an error box is shown and the dialog stays open.
			if (listContact.getSelectedIndex() < 0) {
				JOptionPane.showMessageDialog(this, I18NUtil.getString("chatroom_select_members"), I18NUtil.getString("common_title_error"), JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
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
	 * True while searchContact rebuilds the list, so that valueChanged ignores the selection
	 * events that this rebuild fires.
	 */
	boolean processing = false;

	/**
	 * Matching is case-insensitive substring search: the key "an" matches "Daniel". An empty key
	 * matches every candidate, because indexOf of an empty string returns 0.
	 */
	private void searchContact(String key) {
		processing = true;
		//Filter candidate contacts
		mCurrentMatchedContacts.clear();
		for (LiteContact candidateContact : mCandidateContacts) {
			// An entry with this id is matched against the localized label text instead of a
			// contact's full name.
			if (candidateContact.getId() == -10000) {
				String label = I18NUtil.getString("chat_all_selected_item");
				if (label.toLowerCase().indexOf(key.toLowerCase()) >= 0)
					mCurrentMatchedContacts.add(candidateContact);
			} else {
				String contactName = ContactManager.getContactFullName(candidateContact);
				if (contactName.toLowerCase().indexOf(key.toLowerCase()) >= 0)
					mCurrentMatchedContacts.add(candidateContact);
			}

		}

		int index = 0;
		// A new model is built on every search. setModel clears the selection, and without the
		// processing flag that event would empty targetParticipants.
		DefaultComboBoxModel<LiteContact> listModelContact = new DefaultComboBoxModel<LiteContact>(mCurrentMatchedContacts.toArray(new LiteContact[mCurrentMatchedContacts.size()]));

		listContact.setModel(listModelContact);
		for (LiteContact currentContact : mCurrentMatchedContacts) {
			// contains relies on LiteContact equality to find the chosen contacts again among the
			// newly matched ones.
			if (targetParticipants.contains(currentContact)) {
				listContact.addSelectionInterval(index, index);
			}
			index++;
		}
		processing = false;
	}

	public SelectContactResult showDialog(String title, List<LiteContact> candidateContacts) {
		return showDialog(title, candidateContacts, false);
	}

	public SelectContactResult showDialog(String title, List<LiteContact> candidateContacts, boolean allowEmptySelection) {

		// Must run first: it gives each list a fresh object, so a second call after clean does not
		// hit the nulls that clean left behind.
		prepare();

		mCandidateContacts = candidateContacts;

		lblTitle.setText(title);

		String key = sfContact.getSearchKey();
		// Fills the list using whatever text the search field already holds.
		searchContact(key);

		mOK = false;
		mAllowEmptySelection = allowEmptySelection;

		setVisible(true);

		if (mOK == true) {

			SelectContactResult res = new SelectContactResult();

			// The result holds the list object itself, which clean then drops from the field but
			// does not clear. It includes chosen contacts that the current filter hides.
			res.setParticipants(targetParticipants);

			clean();

			return res;
		} else {
			clean();
			return null;
		}
	}

	/**
	 * Gives the three lists fresh empty objects ahead of a new showing.
	 */
	private void prepare() {
		mCandidateContacts = new ArrayList<LiteContact>();
		mCurrentMatchedContacts = new ArrayList<LiteContact>();
		targetParticipants = new ArrayList<LiteContact>();
	}

	/**
	 * Resets the count label and the photo strip, so that a reused dialog starts with only the
	 * trailing placeholder.
	 */
	private void clean() {
		mCandidateContacts = null;
		mCurrentMatchedContacts = null;
		targetParticipants = null;
		lblSelectionCount.setText(I18NUtil.getString("abook_label_contact_selection_count") + " : " + "0");

		renderTargetParticipants();
	}

	/**
	 * Ignored during a rebuild in searchContact and after clean has nulled the lists.
	 */
	public void valueChanged(ListSelectionEvent e) {

		if (processing)
			return;

		if (mCurrentMatchedContacts == null)
			return;

		List<LiteContact> selection = listContact.getSelectedValuesList();

		// Only currently matched contacts are reconciled. If A and B are chosen and a search shows
		// only B, deselecting B leaves targetParticipants as [A].
		for (LiteContact x : mCurrentMatchedContacts) {
			if (selection != null && selection.contains(x)) {
				if (targetParticipants.contains(x) == false)
					targetParticipants.add(x);
			} else {
				if (targetParticipants.contains(x) == true)
					targetParticipants.remove(x);
			}
		}

		renderTargetParticipants();

		lblSelectionCount.setText(I18NUtil.getString("abook_label_contact_selection_count") + " : " + targetParticipants.size());

	}

	/**
	 * Rebuilds the strip from scratch each time, one label per chosen contact in the order of
	 * targetParticipants, then the trailing placeholder. A null list renders only the placeholder.
	 */
	private void renderTargetParticipants() {
		mSelectedPhoto.removeAll();
		for (int i = 0; targetParticipants != null && i < targetParticipants.size(); i++) {
			LiteContact contact = targetParticipants.get(i);
			if (contact.getId() == -10000) {
				JLabel o = new JLabel();
				o.setToolTipText("All");
				o.setIcon(UIConstants.ICON_SELECT_ALL);
				mSelectedPhoto.add(o);
			} else {
				String contactName = ContactManager.getContactFullName(contact);
				Image contactImage = ContactManager.getContactImage(contact, 32, false, true);
				JLabel o = new JLabel();
				o.setToolTipText(contactName);
				o.setIcon(new ImageIcon(contactImage));
				mSelectedPhoto.add(o);
			}
		}

		RoundedSelectionPanel x = new RoundedSelectionPanel(true);
		x.setPreferredSize(new Dimension(32, 32));
		mSelectedPhoto.add(x);

		// revalidate and repaint run on the dialog itself, so the strip is laid out again after
		// its children change.
		revalidate();
		repaint();
	}

}

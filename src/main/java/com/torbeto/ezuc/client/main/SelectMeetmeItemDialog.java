/*
 * Modal Swing dialog for picking chat room members from a list of chat room items, with a search
 * field and a selection count. Unlike the contact picker, the choice is held only by the JList
 * selection over one shared model. searchContact and updateContactList rebuild that model and
 * reselect the members that were selected before. showDialog loads candidates through
 * updateContactList, preselects the given items, blocks in setVisible, and returns the selected
 * rows or null.
 */
package com.torbeto.ezuc.client.main;

import com.torbeto.ezuc.client.chat.ChatRoomItem;
import com.torbeto.ezuc.client.chat.ChatRoomMember;
import com.torbeto.ezuc.client.component.GenericDialog;
import com.torbeto.ezuc.client.component.MeetmeItemCellRenderer;
import com.torbeto.ezuc.client.component.SearchField;
import com.torbeto.ezuc.client.model.ToggleListSelectionModel;
import com.torbeto.ezuc.client.resource.I18NUtil;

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

public class SelectMeetmeItemDialog extends GenericDialog implements ListSelectionListener {

	private JPanel panelContent;
	private JScrollPane jScrollPane1;
	private JList<ChatRoomItem> listContact;
	private JPanel jPanel1;
	private JLabel lblTitle;
	private SearchField sfContact;
	private JLabel lblSelectionCount;
	private JButton btnConfirm;
	private JButton btnCancel;

	/**
	 * Set to true only by the confirm handler and read once the modal setVisible in showDialog
	 * returns.
	 */
	boolean mOK = false;
	boolean mAllowEmptySelection = false;

	/**
	 * Created once and reused; every rebuild empties it and adds back only ChatRoomMember entries.
	 */
	DefaultComboBoxModel<ChatRoomItem> listModelContact = new DefaultComboBoxModel<ChatRoomItem>();
	/**
	 * Null until updateContactList runs, and searchContact iterates it, so candidates must be
	 * loaded before a search.
	 */
	List<ChatRoomItem> mCandidateContacts;

	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JFrame frame = new JFrame();
				SelectMeetmeItemDialog inst = new SelectMeetmeItemDialog(frame);
				inst.setVisible(true);
			}
		});
	}

	public SelectMeetmeItemDialog(JFrame frame) {
		super(frame);
		initGUI();
	}

	private void initGUI() {
		try {

			setTitle(I18NUtil.getAppName());
			this.setModal(true);
			this.setLocationRelativeTo(null);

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

			listContact = new JList<ChatRoomItem>();
			jScrollPane1.setViewportView(listContact);
			listContact.setCellRenderer(new MeetmeItemCellRenderer(48));
			listContact.setModel(listModelContact);
			listContact.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
			listContact.setSelectionModel(new ToggleListSelectionModel(listContact));
			listContact.getSelectionModel().addListSelectionListener(this);

			lblSelectionCount = new JLabel();
			panelContent.add(lblSelectionCount, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
					GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 0, 10), 0, 0));
			lblSelectionCount.setText(I18NUtil.getString("abook_label_contact_selection_count") + " : " + "0");

			jPanel1 = new JPanel();
			FlowLayout jPanel1Layout = new FlowLayout();
			jPanel1Layout.setAlignment(FlowLayout.RIGHT);
			jPanel1Layout.setHgap(10);
			jPanel1.setLayout(jPanel1Layout);
			panelContent.add(jPanel1, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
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

			this.setSize(330, 500);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void btnConfirmActionPerformed(ActionEvent evt) {
		//Check empty selection
		if (mAllowEmptySelection == false) {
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
	 * Saves the visible selection before emptying the model and reselects those members as they
	 * are re-added, with count tracking each new row index. Matching is case-sensitive substring
	 * search on jid or title, and an empty key keeps every member that has either field. A
	 * selected member that the filter hides is no longer selected once the filter is cleared.
	 */
	private void searchContact(String key) {
		List<ChatRoomItem> currentSelection = listContact.getSelectedValuesList();
		int count = 0;
		listModelContact.removeAllElements();
		for (ChatRoomItem m : mCandidateContacts) {
			if (m instanceof ChatRoomMember) {
				ChatRoomMember crm = (ChatRoomMember) m;
				if ((crm.getJid() != null && crm.getJid().indexOf(key) >= 0) || (crm.getTitle() != null && crm.getTitle().indexOf(key) >= 0)) {
					listModelContact.addElement(crm);
					if (currentSelection.contains(crm))
						listContact.addSelectionInterval(count, count);

					count++;
				}
			}
		}
	}

	public SelectMeetmeItemResult showDialog(String title, List<ChatRoomItem> candidateContacts) {
		return showDialog(title, candidateContacts, null, false);
	}

	public SelectMeetmeItemResult showDialog(String title, List<ChatRoomItem> candidateContacts, List<ChatRoomItem> selectedContacts) {
		return showDialog(title, candidateContacts, selectedContacts, false);
	}

	/**
	 * The title and flags are set before the list is filled. The preselection uses getIndexOf and
	 * so relies on item equality with the filtered model's entries.
	 */
	public SelectMeetmeItemResult showDialog(String title, List<ChatRoomItem> candidateContacts, List<ChatRoomItem> selectedContacts, boolean allowEmptySelection) {

		lblTitle.setText(title);

		mOK = false;
		mAllowEmptySelection = allowEmptySelection;

		updateContactList(candidateContacts);
		if (selectedContacts != null) {
			for (ChatRoomItem m : selectedContacts) {
				int selectedIndex = listModelContact.getIndexOf(m);
				listContact.addSelectionInterval(selectedIndex, selectedIndex);
			}
		}

		setVisible(true);

		if (mOK == true) {

			SelectMeetmeItemResult res = new SelectMeetmeItemResult();

			// Copies the selected rows into a new list in row order, so the result does not share
			// the JList's list.
			List<ChatRoomItem> values = listContact.getSelectedValuesList();
			List<ChatRoomItem> participants = new ArrayList<ChatRoomItem>();

			for (ChatRoomItem item : values) {
				participants.add(item);
			}

			res.setParticipants(participants);

			return res;
		} else {
			return null;
		}
	}

	/**
	 * First lists every member of the new candidates and carries the old selection across by
	 * matching jid, since the new objects may not be the old ones. It then runs searchContact,
	 * which filters by the current key and keeps the selection restored by the jid step. Old items
	 * without a jid, or with no jid match, are not reselected.
	 */
	public void updateContactList(List<ChatRoomItem> newCandidateContacts) {

		List<ChatRoomItem> oldSelectionList = listContact.getSelectedValuesList();

		mCandidateContacts = newCandidateContacts;
		listModelContact.removeAllElements();
		for (ChatRoomItem m : newCandidateContacts) {
			if (m instanceof ChatRoomMember)
				listModelContact.addElement(m);
		}

		if (oldSelectionList != null) {
			for (ChatRoomItem oldItem : oldSelectionList) {

				String oldItemJid = null;
				if (oldItem instanceof ChatRoomMember) {
					ChatRoomMember oldItemChat = (ChatRoomMember) oldItem;
					oldItemJid = oldItemChat.getJid();
				}

				ChatRoomItem targetNewItem = null;
				for (ChatRoomItem newItem : newCandidateContacts) {
					String newItemJid = null;
					if (newItem instanceof ChatRoomMember) {
						ChatRoomMember newItemChat = (ChatRoomMember) newItem;
						newItemJid = newItemChat.getJid();
					}

					if (newItemJid != null && oldItemJid != null) {
						if (newItemJid.equals(oldItemJid)) {
							targetNewItem = newItem;
							break;
						}
					}
				}

				if (targetNewItem != null) {
					int selectedIndex = listModelContact.getIndexOf(targetNewItem);
					listContact.addSelectionInterval(selectedIndex, selectedIndex);
				}
			}
		}

		String key = sfContact.getSearchKey();
		searchContact(key);

	}

	/**
	 * Shows the number of rows selected in the list as currently filtered. It runs on every
	 * selection event, including those fired during a rebuild.
	 */
	public void valueChanged(ListSelectionEvent e) {
		List selection = listContact.getSelectedValuesList();
		lblSelectionCount.setText(I18NUtil.getString("abook_label_contact_selection_count") + " : " + selection.size());
	}

}

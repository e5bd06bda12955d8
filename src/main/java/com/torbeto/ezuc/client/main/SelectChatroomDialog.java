/*
 * Shows a modal Swing dialog where the user picks chats, contacts and conference rooms from five
 * collapsible lists, and returns their JIDs. showDialog fills every list through loadChatroom,
 * then blocks on setVisible while the dialog is open, and reads the selection only if the confirm
 * button set mOK. Typing in the search field reruns loadChatroom with the key, which rebuilds all
 * five list models. Each list's selection model reports to valueChanged, which recomputes the
 * merged JID set to update the count label. The confirm button uses the same set to refuse an
 * empty choice.
 */
package com.torbeto.ezuc.client.main;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.LiteMyContact;
import com.torbeto.ezuc.bean.web.LiteConferenceRoom;
import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.addressbook.AddressBookGroup;
import com.torbeto.ezuc.client.component.GenericDialog;
import com.torbeto.ezuc.client.component.SearchField;
import com.torbeto.ezuc.client.model.ToggleListSelectionModel;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.sorter.ChatRoomMsgTimeSorter;
import com.torbeto.ezuc.client.sorter.ConferenceListSorter;
import com.torbeto.mobile.ezuc.bean.ChatRoomInfo;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.db.UCDBChatRoom;
import com.torbeto.mobile.ezuc.db.UCDBContact;
import com.torbeto.mobile.ezuc.db.UCDBGroup;
import com.torbeto.mobile.ezuc.db.UCDBMessage;
import com.torbeto.mobile.ezuc.manager.ContactHistoryManager;
import com.torbeto.mobile.ezuc.manager.MeetmeManager;
import com.torbeto.mobile.ezuc.util.JidUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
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

/**
 * Registers itself as the ListSelectionListener on all five lists' selection models, so one
 * valueChanged serves every group.
 */
public class SelectChatroomDialog extends GenericDialog implements ListSelectionListener {

	/**
	 * Gray used for the five group caption labels.
	 */
	private static final Color TITLE_FOREGROUND = new Color(0x808080);

	private JPanel panelContent;
	private JScrollPane jScrollPane1;
	private JLabel lblEmployees;
	private JList listEmployees;
	/**
	 * Backs the company address book list; loadChatroom fills it with LiteContact entries whose
	 * JID passes JidUtil.isEmployeeJid.
	 */
	DefaultComboBoxModel listModelEmployees = new DefaultComboBoxModel<Object>();
	/**
	 * Starts false, which matches the list being hidden; each left click on the caption flips it
	 * before toggleGroup applies it.
	 */
	boolean expandedEmployees;
	private JLabel lblPadding;
	private JLabel lblConferenceRoom;
	private JList listConferenceRoom;
	DefaultComboBoxModel listModelConferenceRoom = new DefaultComboBoxModel<Object>();
	boolean expandedConferenceRoom;
	private JLabel lblMyChatRoom;
	private JList listMyChatRoom;
	DefaultComboBoxModel listModelMyChatRoom = new DefaultComboBoxModel<Object>();
	boolean expandedMyChatRoom;
	private JLabel lblFavorite;
	private JList listFavorite;
	DefaultComboBoxModel listModelFavorite = new DefaultComboBoxModel<Object>();
	boolean expandedFavorite;
	private JLabel lblUC;
	private JList listUC;
	DefaultComboBoxModel listModelUC = new DefaultComboBoxModel<Object>();
	boolean expandedUC;

	private JPanel jPanel2;
	private JPanel jPanel1;
	private JLabel lblTitle;
	private SearchField sfContact;
	private JLabel lblSelectionCount;
	private JButton btnConfirm;
	private JButton btnCancel;
	/**
	 * Set to true only by the confirm handler after a non-empty selection; showDialog reads it
	 * once the modal setVisible call returns.
	 */
	boolean mOK = false;
	/**
	 * One renderer instance is shared by all five lists.
	 */
	ChatroomCellRenderer ccr = new ChatroomCellRenderer(48);
	/**
	 * Non-static inner holder for the chosen JIDs, so it needs an enclosing dialog instance;
	 * showDialog creates it only on confirm.
	 */
	public class SelectChatroomResult {
		private List<String> chatroomJids;
		public List<String> getChatroomJids() {
			return chatroomJids;
		}
		public void setChatroomJids(List<String> chatroomJids) {
			this.chatroomJids = chatroomJids;
		}
	}

	/**
	 * Main method to display this JDialog
	 */
	public static void main(String[] args) {
		// Builds the dialog on the event dispatch thread for a standalone run; the parent frame is
		// never made visible.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JFrame frame = new JFrame();
				SelectChatroomDialog inst = new SelectChatroomDialog(frame);
				inst.showDialog();
			}
		});
	}

	/**
	 * Only builds the components; the lists stay empty until showDialog calls loadChatroom.
	 */
	public SelectChatroomDialog(JFrame frame) {
		super(frame);
		initGUI();
	}

	/**
	 * panelContent rows are 0 search field, 1 title, 2 scrolling groups, 3 selection count and 4
	 * buttons. Inside jPanel2 the caption and list pairs sit in rows 0-1 recent chats, 2-3
	 * favorites, 6-7 my chat rooms, 8-9 conference rooms and 10-11 company address book, with
	 * padding at row 12.
	 */
	private void initGUI() {
		try {
			setTitle(I18NUtil.getAppName());
			// Modal, so setVisible(true) in showDialog does not return until dispose is called.
			setModal(true);
			setLocationRelativeTo(null);
			{
				panelContent = new JPanel();
				GridBagLayout panelContentLayout = new GridBagLayout();
				getContentPane().add(panelContent, BorderLayout.CENTER);
				panelContent.setLayout(panelContentLayout);
				panelContent.setBackground(Color.WHITE);
				{
					sfContact = new SearchField();
					panelContent.add(sfContact, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
							GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 0, 10), 0, 0));
					// Every search callback reloads all five groups with the key, through
					// searchContact and loadChatroom.
					sfContact.setSearchCallback(new SearchField.SearchCallback() {
						@Override
						public void doSearch(String key) {
							searchContact(key);
						}
					});
				}
				{
					lblTitle = new JLabel();
					panelContent.add(lblTitle, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
							GridBagConstraints.NONE, new Insets(10, 10, 0, 10), 0, 0));
					lblTitle.setText(I18NUtil.getString("chat_contact_selection"));
				}
				{
					jScrollPane1 = new JScrollPane();
					// Scrolls 60 pixels per unit step so the tall cells move by a useful amount.
					jScrollPane1.getVerticalScrollBar().setUnitIncrement(60);
					// The only row of panelContent with non-zero weights, so it takes all extra
					// space when the dialog grows.
					panelContent.add(jScrollPane1, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0,
							GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(3, 10, 0, 10), 0, 0));
					{
						jPanel2 = new JPanel();
						GridBagLayout jPanel2Layout = new GridBagLayout();
						jPanel2.setLayout(jPanel2Layout);
						jScrollPane1.setViewportView(jPanel2);
						jPanel2.setBackground(Color.WHITE);
						{
							lblUC = new JLabel();
							jPanel2.add(lblUC, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
									GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
							lblUC.setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 5));
							lblUC.setText(I18NUtil.getString("tab_uclist"));
							lblUC.setIcon(UIConstants.ICON_EXPAND);
							lblUC.setForeground(TITLE_FOREGROUND);
							lblUC.setFont(UIConstants.FONT_14_BOLD);
							// Only the left button toggles; the flag is flipped first because
							// toggleGroup just applies the value it is given.
							lblUC.addMouseListener(new MouseAdapter() {
								@Override
								public void mousePressed(MouseEvent evt) {
									if (evt.getButton() == MouseEvent.BUTTON1) {
										expandedUC = !expandedUC;
										toggleGroup(expandedUC, lblUC, listUC);
									}
								}
							});
						}
						{
							// The caption stays hidden until loadChatroom finds entries for this
							// group; the list itself stays hidden until the caption is clicked,
							// even after the caption appears.
							lblUC.setVisible(false);
							listUC = new JList();
							jPanel2.add(listUC, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0,
									GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
									0, 0));
							listUC.setVisible(false);
							listUC.setCellRenderer(ccr);
							listUC.setModel(listModelUC);
							listUC.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
							// The listener is added after the selection model is replaced, so it
							// attaches to the model the list actually uses; adding it before would
							// attach it to the discarded default model.
							listUC.setSelectionModel(new ToggleListSelectionModel(listUC));
							listUC.getSelectionModel().addListSelectionListener(this);
						}
						{
							lblFavorite = new JLabel();
							jPanel2.add(lblFavorite, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0,
									GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
									0, 0));
							lblFavorite.setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 5));
							lblFavorite.setText(I18NUtil.getString("abook_my_favorites"));
							lblFavorite.setIcon(UIConstants.ICON_EXPAND);
							lblFavorite.setForeground(TITLE_FOREGROUND);
							lblFavorite.setFont(UIConstants.FONT_14_BOLD);
							lblFavorite.addMouseListener(new MouseAdapter() {
								@Override
								public void mousePressed(MouseEvent evt) {
									if (evt.getButton() == MouseEvent.BUTTON1) {
										expandedFavorite = !expandedFavorite;
										toggleGroup(expandedFavorite, lblFavorite, listFavorite);
									}
								}
							});
						}
						{
							lblFavorite.setVisible(false);
							listFavorite = new JList();
							jPanel2.add(listFavorite, new GridBagConstraints(0, 3, 1, 1, 1.0, 0.0,
									GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
									0, 0));
							listFavorite.setVisible(false);
							listFavorite.setCellRenderer(ccr);
							listFavorite.setModel(listModelFavorite);
							listFavorite.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
							listFavorite.setSelectionModel(new ToggleListSelectionModel(listFavorite));
							listFavorite.getSelectionModel().addListSelectionListener(this);
						}
						{
							lblMyChatRoom = new JLabel();
							jPanel2.add(lblMyChatRoom, new GridBagConstraints(0, 6, 1, 1, 1.0, 0.0,
									GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
									0, 0));
							lblMyChatRoom.setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 5));
							lblMyChatRoom.setText(I18NUtil.getString("abook_my_chatrooms"));
							lblMyChatRoom.setIcon(UIConstants.ICON_EXPAND);
							lblMyChatRoom.setForeground(TITLE_FOREGROUND);
							lblMyChatRoom.setFont(UIConstants.FONT_14_BOLD);
							lblMyChatRoom.addMouseListener(new MouseAdapter() {
								@Override
								public void mousePressed(MouseEvent evt) {
									if (evt.getButton() == MouseEvent.BUTTON1) {
										expandedMyChatRoom = !expandedMyChatRoom;
										toggleGroup(expandedMyChatRoom, lblMyChatRoom, listMyChatRoom);
									}
								}
							});
						}
						{
							lblMyChatRoom.setVisible(false);
							listMyChatRoom = new JList();
							jPanel2.add(listMyChatRoom, new GridBagConstraints(0, 7, 1, 1, 1.0, 0.0,
									GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
									0, 0));
							listMyChatRoom.setVisible(false);
							listMyChatRoom.setCellRenderer(ccr);
							listMyChatRoom.setModel(listModelMyChatRoom);
							listMyChatRoom.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
							listMyChatRoom.setSelectionModel(new ToggleListSelectionModel(listMyChatRoom));
							listMyChatRoom.getSelectionModel().addListSelectionListener(this);
						}
						{
							lblConferenceRoom = new JLabel();
							jPanel2.add(lblConferenceRoom, new GridBagConstraints(0, 8, 1, 1, 1.0, 0.0,
									GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
									0, 0));
							lblConferenceRoom.setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 5));
							lblConferenceRoom.setText(I18NUtil.getString("conference_label"));
							lblConferenceRoom.setIcon(UIConstants.ICON_EXPAND);
							lblConferenceRoom.setForeground(TITLE_FOREGROUND);
							lblConferenceRoom.setFont(UIConstants.FONT_14_BOLD);
							lblConferenceRoom.addMouseListener(new MouseAdapter() {
								@Override
								public void mousePressed(MouseEvent evt) {
									if (evt.getButton() == MouseEvent.BUTTON1) {
										expandedConferenceRoom = !expandedConferenceRoom;
										toggleGroup(expandedConferenceRoom, lblConferenceRoom, listConferenceRoom);
									}
								}
							});
						}
						{
							lblConferenceRoom.setVisible(false);
							listConferenceRoom = new JList();
							jPanel2.add(listConferenceRoom, new GridBagConstraints(0, 9, 1, 1, 1.0, 0.0,
									GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
									0, 0));
							listConferenceRoom.setVisible(false);
							listConferenceRoom.setCellRenderer(ccr);
							listConferenceRoom.setModel(listModelConferenceRoom);
							listConferenceRoom.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
							listConferenceRoom.setSelectionModel(new ToggleListSelectionModel(listConferenceRoom));
							listConferenceRoom.getSelectionModel().addListSelectionListener(this);
						}
						{
							lblEmployees = new JLabel();
							jPanel2.add(lblEmployees, new GridBagConstraints(0, 10, 1, 1, 1.0, 0.0,
									GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
									0, 0));
							lblEmployees.setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 5));
							lblEmployees.setText(I18NUtil.getString("abook_company_address_book"));
							lblEmployees.setIcon(UIConstants.ICON_EXPAND);
							lblEmployees.setForeground(TITLE_FOREGROUND);
							lblEmployees.setFont(UIConstants.FONT_14_BOLD);
							lblEmployees.addMouseListener(new MouseAdapter() {
								@Override
								public void mousePressed(MouseEvent evt) {
									if (evt.getButton() == MouseEvent.BUTTON1) {
										expandedEmployees = !expandedEmployees;
										toggleGroup(expandedEmployees, lblEmployees, listEmployees);
									}
								}
							});
						}
						{
							lblEmployees.setVisible(false);
							listEmployees = new JList();
							jPanel2.add(listEmployees, new GridBagConstraints(0, 11, 1, 1, 1.0, 0.0,
									GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0),
									0, 0));
							listEmployees.setVisible(false);
							listEmployees.setCellRenderer(ccr);
							listEmployees.setModel(listModelEmployees);
							listEmployees.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
							listEmployees.setSelectionModel(new ToggleListSelectionModel(listEmployees));
							listEmployees.getSelectionModel().addListSelectionListener(this);
						}
						{
							lblPadding = new JLabel();
							// Weighty 1.0 lets this blank label absorb the leftover height,
							// keeping the groups packed at the top of the viewport.
							jPanel2.add(lblPadding, new GridBagConstraints(0, 12, 1, 1, 1.0, 1.0,
									GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0,
									0));
							lblPadding.setText(" ");
						}
					}
				}
				{
					lblSelectionCount = new JLabel();
					panelContent.add(lblSelectionCount, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
							GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 10, 0, 10), 0, 0));
					// Starts at 0; valueChanged rewrites it with the same prefix on every
					// selection change.
					lblSelectionCount.setText(I18NUtil.getString("chatroom_label_selection_count") + " : 0");
				}
				{
					jPanel1 = new JPanel();
					FlowLayout jPanel1Layout = new FlowLayout();
					jPanel1Layout.setAlignment(FlowLayout.RIGHT);
					jPanel1Layout.setHgap(10);
					jPanel1.setLayout(jPanel1Layout);
					panelContent.add(jPanel1, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
							GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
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
				}
			}
			// Fixed initial size of 430 by 600 pixels.
			setSize(430, 600);
		} catch (Exception e) {
			// Any exception while building is only printed, so the dialog may open with part of
			// its components missing.
			e.printStackTrace();
		}
	}

	/**
	 * Makes the icon and list visibility match the given flag: collapse icon with the list shown,
	 * or expand icon with the list hidden.
	 */
	private static void toggleGroup(boolean expanded, JLabel lblCaption, JList listContent) {
		if (expanded) {
			lblCaption.setIcon(UIConstants.ICON_COLLAPSE);
			listContent.setVisible(true);
		} else {
			lblCaption.setIcon(UIConstants.ICON_EXPAND);
			listContent.setVisible(false);
		}
	}

	/**
	 * With no JIDs selected it shows an error and returns, leaving the dialog open and mOK
	 * unchanged.
	 */
	private void btnConfirmActionPerformed(ActionEvent evt) {
		Set<String> jidSet = getSelectedUniqueKeySet();
		int count = jidSet.size();
		if (count <= 0) {
			JOptionPane.showMessageDialog(this, I18NUtil.getString("chatroom_select_members"),
					I18NUtil.getString("common_title_error"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		mOK = true;
		dispose();
	}

	/**
	 * Leaves mOK false, so showDialog returns null.
	 */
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
	 * Passes the raw key on; loadChatroom decides per group how a null or blank key is handled.
	 */
	private void searchContact(String key) {
		loadChatroom(key);
	}

	/**
	 * Provide default interface to this dialog, display the dialog and return
	 * the selected chatroom JIDs when click OK button.
	 * 
	 * @return SelectChatroomResult or null if the dialog is cancelled.
	 */
	public SelectChatroomResult showDialog() {
		// Loading must happen before setVisible, because the modal call blocks; mOK is reset so a
		// reused dialog does not carry an earlier confirm.
		loadChatroom(null);
		mOK = false;
		setVisible(true);

		// The lists keep their selections after dispose, so the JID set is read again here; its
		// order follows HashSet iteration, not the order shown.
		if (mOK) {
			SelectChatroomResult res = new SelectChatroomResult();
			Set<String> jidSet = getSelectedUniqueKeySet();
			res.setChatroomJids(new ArrayList<>(jidSet));
			return res;
		} else {
			return null;
		}
	}

	/**
	 * Each group clears its model before refilling, so repeated searches replace the entries
	 * instead of adding to them, and each caption is shown only when its list ends up non-empty.
	 */
	private void loadChatroom(String searchKey) {
		// UC
		listModelUC.removeAllElements();
		List<String> jidsList = null;
		// A null or whitespace-only key loads the whole contact history; otherwise the trimmed key
		// filters it.
		if (searchKey == null || "".equals(searchKey.trim())) {
			jidsList = ContactHistoryManager.getAllContactHistory(UCChatClient.context);
		} else {
			jidsList = ContactHistoryManager.getContactHistory(UCChatClient.context, searchKey.trim());
		}

		// Duplicate JIDs collapse here; the same set feeds the room, contact, participant and
		// last-message lookups.
		HashSet<String> jidsSet = new HashSet<String>(jidsList);
		List<ChatRoomInfo> roomInfoList = UCDBChatRoom.getChatRoomsByContactJids(UCChatClient.context, jidsSet);
		Map<String, LiteContact> contactsMap = UCDBContact.findAllRelatedContactsByJids(UCChatClient.context, jidsSet);
		Map<String, List<String>> participantJidMap = UCDBChatRoom.findChatRoomParticipants(UCChatClient.context, jidsSet);

		ArrayList<ChatRoomInfo> finalRoomInfoList = new ArrayList<>();

		// Conference JIDs are kept only if a static meetme exists and has participants, chat JIDs
		// only if they have participants, and employee JIDs only if a related contact was found;
		// JIDs of any other kind are dropped.
		for (ChatRoomInfo roomInfo : roomInfoList) {
			String roomJID = roomInfo.getChatRoomId();

			if (JidUtil.isConfJid(roomJID)) {
				LiteConferenceRoom confRoom = MeetmeManager.getStaticMeetme(UCChatClient.context,
						roomInfo.getChatRoomId());
				if (confRoom != null) {
					List<String> pJidList = participantJidMap.get(roomJID);
					if (pJidList != null && pJidList.size() != 0) {
						finalRoomInfoList.add(roomInfo);
					}
				}
			} else if (JidUtil.isChatJid(roomJID)) {
				List<String> pJidList = participantJidMap.get(roomJID);
				if (pJidList != null && pJidList.size() != 0) {
					finalRoomInfoList.add(roomInfo);
				}
			} else if (JidUtil.isEmployeeJid(roomJID)) {
				LiteContact contact = contactsMap.get(roomJID);
				if (contact != null) {
					finalRoomInfoList.add(roomInfo);
				}
			}
		}

		// Keyed by JID; each message's server time is copied onto the first room whose id matches,
		// and rooms without an entry keep their existing last message time.
		Map<String, Message> lastMsgMap = UCDBMessage.getLastMsgMap(UCChatClient.context, jidsSet);

		for (String jid : lastMsgMap.keySet()) {
			Message lastMsg = lastMsgMap.get(jid);
			for (ChatRoomInfo roomInfo : finalRoomInfoList) {
				if (jid.equals(roomInfo.getChatRoomId())) {
					roomInfo.setLastMsgTime(lastMsg.getServerTime());
					break;
				}
			}
		}

		// Ordered by ChatRoomMsgTimeSorter using the times just stamped.
		Collections.sort(finalRoomInfoList, new ChatRoomMsgTimeSorter());

		for (ChatRoomInfo info : finalRoomInfoList) {
			listModelUC.addElement(info);
		}

		lblUC.setVisible(listModelUC.getSize() > 0);

		// Favorites
		listModelFavorite.removeAllElements();
		// The LiteMyContact test comes first, so such entries never reach the LiteContact branch;
		// entries of other types are ignored.
		List<Object> myFavoriteList = UCDBGroup.findMyFavoriteGroup(UCChatClient.context, searchKey, true, true);
		for (Object favorite : myFavoriteList) {
			if (favorite instanceof LiteMyContact) {
				continue;
			} else if (favorite instanceof LiteContact) {
				LiteContact c = (LiteContact) favorite;
				if (JidUtil.isEmployeeJid(c.getJid())) {
					listModelFavorite.addElement(favorite);
				}
			} else if (favorite instanceof ChatRoomInfo) {
				ChatRoomInfo c = (ChatRoomInfo) favorite;

				// A favorite chat room is listed only while the database still records
				// participants for it.
				boolean joined = UCDBChatRoom.hasParticipants(UCChatClient.context, c.getChatRoomId());
				
				if (joined) {
					listModelFavorite.addElement(favorite);
				}
			}
		}
		lblFavorite.setVisible(listModelFavorite.getSize() > 0);

		// My Chat Room
		listModelMyChatRoom.removeAllElements();
		// Only ChatRoomInfo entries with participants are listed; other entry types are skipped.
		List<Object> myChatRoomList = UCDBGroup.findMyChatRoomGroup(UCChatClient.context, searchKey);
		for (Object chatRoom : myChatRoomList) {
			if (chatRoom instanceof ChatRoomInfo) {
				ChatRoomInfo c = (ChatRoomInfo) chatRoom;

				boolean joined = UCDBChatRoom.hasParticipants(UCChatClient.context, c.getChatRoomId());
				
				if (joined) {
					listModelMyChatRoom.addElement(chatRoom);
				}
			}
		}
		lblMyChatRoom.setVisible(listModelMyChatRoom.getSize() > 0);

		// Conference Room
		listModelConferenceRoom.removeAllElements();
		// A null list becomes an empty one; a non-null list is sorted in place before filtering.
		List<LiteConferenceRoom> meetmeList = MeetmeManager.getStaticMeetmeList(UCChatClient.context);

		if (meetmeList != null) {
			Collections.sort(meetmeList, new ConferenceListSorter(UCChatClient.context));
		} else {
			meetmeList = new ArrayList<>();
		}

		for (LiteConferenceRoom confRoom : meetmeList) {
			boolean joined = UCDBChatRoom.hasParticipants(UCChatClient.context, confRoom.getChatRoomId());
			if (joined) {
				// A blank key lists every joined conference room; otherwise the name must contain
				// the untrimmed key exactly, case included, so "Sales" matches "Sales Room" but
				// not "sales room".
				if (searchKey != null && !"".equals(searchKey.trim())) {
					if (confRoom.getName().indexOf(searchKey) >= 0) {
						listModelConferenceRoom.addElement(confRoom);
					}
				} else {
					listModelConferenceRoom.addElement(confRoom);
				}
			}
		}

		lblConferenceRoom.setVisible(listModelConferenceRoom.getSize() > 0);

		// Company address book
		listModelEmployees.removeAllElements();
		// An empty set is passed as the last argument.
		Set<String> participaint = new HashSet<>();
		List<AddressBookGroup<LiteContact>> itemList = UCDBContact.getContactsOrderByName(UCChatClient.context,
				searchKey, 0, participaint);

		// Groups are flattened in the order returned, and only contacts with employee JIDs are
		// kept.
		for (AddressBookGroup<LiteContact> contactGroup : itemList) {
			for (LiteContact contact : contactGroup.getDataList()) {
				if (JidUtil.isEmployeeJid(contact.getJid())) {
					listModelEmployees.addElement(contact);
				}
			}
		}

		lblEmployees.setVisible(listModelEmployees.getSize() > 0);
	}

	@Override
	public void valueChanged(ListSelectionEvent e) {
		Set<String> jidSet = getSelectedUniqueKeySet();
		int count = jidSet.size();
		lblSelectionCount.setText(I18NUtil.getString("chatroom_label_selection_count") + " : " + count);
	}

	/**
	 * First merges the selected objects of all five lists into one set, then maps each to JIDs in
	 * a second set, so the same JID picked in several lists counts once.
	 */
	private Set<String> getSelectedUniqueKeySet() {
		Set<Object> chatrooms = new HashSet<>();
		for (Object obj : listUC.getSelectedValuesList()) {
			chatrooms.add(obj);
		}
		for (Object obj : listFavorite.getSelectedValuesList()) {
			chatrooms.add(obj);
		}
		for (Object obj : listMyChatRoom.getSelectedValuesList()) {
			chatrooms.add(obj);
		}
		for (Object obj : listConferenceRoom.getSelectedValuesList()) {
			chatrooms.add(obj);
		}

		for (Object obj : listEmployees.getSelectedValuesList()) {
			chatrooms.add(obj);
		}
		
		Set<String> chatroomJids = new HashSet<>();
		// Collect the JIDs of the selected entries.
		for (Object chatroom : chatrooms) {
			if (chatroom instanceof ChatRoomInfo) {
				ChatRoomInfo chatRoomInfo = (ChatRoomInfo)chatroom;
				chatroomJids.add(chatRoomInfo.getChatRoomId());
			} else if (chatroom instanceof LiteContact) {
				LiteContact contact = (LiteContact) chatroom;
				chatroomJids.add(contact.getJid());
			} else if (chatroom instanceof LiteConferenceRoom) {
				LiteConferenceRoom confRoom = (LiteConferenceRoom) chatroom;
				chatroomJids.add(confRoom.getChatRoomId());
			} else if (chatroom instanceof String) {
				String groupName = (String) chatroom;
				List<String> participants = UCDBGroup.findGroupParticipants(UCChatClient.context, groupName);
				chatroomJids.addAll(participants);
			}
		}
		
		return chatroomJids;
	}
}

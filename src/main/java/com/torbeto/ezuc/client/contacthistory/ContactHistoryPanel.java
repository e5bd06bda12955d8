/*
 * Shows a scrollable list of conversation entries in two stacked sections: the upper one holds
 * contact-history rooms, or the rooms whose history matches the search key, and the lower one
 * holds rooms whose messages match that key. Every refresh goes through doSearch: the search
 * field, the query thread's callback, some broadcasts and prepare() all lead there. doSearch
 * batches the database reads, sorts the rooms, then schedules a render on the event thread that
 * diffs the existing ContactHistoryEntryPanel children against the new ids, reusing, creating or
 * removing panels. The selected entry and the entry whose popup menu is open are kept in two
 * fields that the mouse listener, popup listener, menu actions and removal code all read and
 * clear. Registered ContactHistoryListeners hear about selections and unread-count changes.
 */
package com.torbeto.ezuc.client.contacthistory;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.LiteCustomer;
import com.torbeto.ezuc.bean.LiteMyContact;
import com.torbeto.ezuc.bean.web.LiteConferenceRoom;
import com.torbeto.ezuc.bean.web.LiteFaxDoc;
import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.addressbook.AddressBookGroup;
import com.torbeto.ezuc.client.bean.SelectContactResult;
import com.torbeto.ezuc.client.chat.roomimpl.ConferenceChatroom;
import com.torbeto.ezuc.client.component.SearchField;
import com.torbeto.ezuc.client.component.UCScrollPane;
import com.torbeto.ezuc.client.main.MainPanel;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.sorter.ChatRoomMsgTimeSorter;
import com.torbeto.ezuc.client.util.ChatRoomUtil;
import com.torbeto.ezuc.client.util.QueryThread;
import com.torbeto.ezuc.client.util.simulate.BroadcastReceiver;
import com.torbeto.ezuc.client.util.simulate.Bundle;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Intent;
import com.torbeto.ezuc.client.util.simulate.IntentFilter;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.ChatRoomInfo;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.bean.MessageChannel;
import com.torbeto.mobile.ezuc.db.UCDBChatRoom;
import com.torbeto.mobile.ezuc.db.UCDBConf;
import com.torbeto.mobile.ezuc.db.UCDBContact;
import com.torbeto.mobile.ezuc.db.UCDBFaxDoc;
import com.torbeto.mobile.ezuc.db.UCDBMessage;
import com.torbeto.mobile.ezuc.db.UCDBMessageChannel;
import com.torbeto.mobile.ezuc.db.UCDBRemoteMark;
import com.torbeto.mobile.ezuc.db.UserDatabase;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.manager.ContactHistoryManager;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.manager.CustomerManager;
import com.torbeto.mobile.ezuc.manager.MeetmeManager;
import com.torbeto.mobile.ezuc.manager.MessageChannelManager;
import com.torbeto.mobile.ezuc.manager.OutboundPrefixManager;
import com.torbeto.mobile.ezuc.util.BroadcastUtil;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import org.apache.commons.lang3.StringUtils;

public class ContactHistoryPanel extends JPanel {
	/**
	 * Number of entries each section shows while a search key is active, unless that section has
	 * been expanded; it is also the size above which the more/less label appears.
	 */
	private static final int DEFAULT_DISPLAY_COUNT_FOF_SEARCH = 5;

	private JLabel btnAddChatroom;
	private JPanel panelSearch;
	private SearchField sfHistory;
	private JPanel noContentPanel;
	private JPanel panelContent;
	private JScrollPane spContentEntries;
	private JPanel panelBox;
	private JPanel panelContentEntriesGroup;
	private DynamicHeightPanel panelContentEntries;
	private JLabel panelContentEntriesTitle;
	private JLabel panelContentEntriesBtn;
	/**
	 * True after the user expands the upper section with its more/less label. The render in
	 * doSearch reads it to decide visibility, and nothing resets it when the search key changes,
	 * so an expanded section stays expanded across refreshes.
	 */
	private boolean panelContentEntriesAll;
	private JPanel panelSearchEntriesGroup;
	private DynamicHeightPanel panelSearchEntries;
	private JLabel panelSearchEntriesTitle;
	private JLabel panelSearchEntriesBtn;
	/**
	 * Same role as panelContentEntriesAll, for the lower, message-match section.
	 */
	private boolean panelSearchEntriesAll;
	
	/**
	 * Sorted room lists from the last doSearch for the upper and lower sections. They are
	 * published as fields so the queued render, which runs under the same lock, can read them.
	 */
	private List<ChatRoomInfo> roomInfoList1 = null;
	private List<ChatRoomInfo> roomInfoList2 = null;
	/**
	 * Maps a room id to its number of messages matching the search key. It is only assigned in
	 * search mode, and the lower-section render reads it only then, because temp2 stays empty
	 * otherwise.
	 */
	private Map<String, Integer> msgMatchMap = null;
	/**
	 * Sum of every value in msgMatchMap, shown in the lower section's title. It counts matches
	 * even for rooms that have no room info and therefore get no entry.
	 */
	private int totalMsgCount = 0;
	
	/**
	 * One shared listener is added to every entry panel when it is created and taken off again
	 * whenever a panel is removed.
	 */
	private EntryPanelMouseListener epml = new EntryPanelMouseListener();
	private BroadcastReceiver receiver = null;
	private IntentFilter filter = null;
	private QueryThread queryThread = null;
	private CountDownThread countDownThread = null;
	/**
	 * Entry currently highlighted as selected. It is nulled when its panel is removed, or when a
	 * render leaves it without a parent.
	 */
	private ContactHistoryEntryPanel selectedEntryPanel;
	/**
	 * Entry the last popup menu was opened on. OnTopAction, CancelOnTopAction, CopyNumberAction
	 * and DeleteContactHistoryAction all act on this field rather than on the selection.
	 */
	private ContactHistoryEntryPanel menuDisplayedEntryPanel;
	private MyPopupMenuListener myPopupMenuListener = new MyPopupMenuListener();

	/**
	 * Displays this panel in a frame for testing.
	 */
	public static void main(String[] args) {
		JFrame frame = new JFrame();
		// Building the panel registers a receiver and starts the query thread on
		// UCChatClient.context, so that context has to exist before this test frame is created.
		frame.getContentPane().add(new ContactHistoryPanel());
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.pack();
		frame.setVisible(true);
	}

	/**
	 * initGUI runs first because the receiver and the query callback both use the search field and
	 * entry containers it creates. The query thread is started last, after the receiver is
	 * registered.
	 */
	public ContactHistoryPanel() {
		super();
		initGUI();
		initReceiver();
		// The callback only calls refreshContactHistoryListForUpdate. Any Throwable is caught and
		// logged at info level, so a failed refresh does not escape the callback.
		queryThread = new QueryThread(UCChatClient.context, "ContactHistoryPanel", new QueryThread.QueryListener() {
			@Override
			public void performAction() {
				try {
					refreshContactHistoryListForUpdate();
				} catch (Throwable t) {
					Log.i(ContactHistoryPanel.class.getName(), t.getMessage(), t);
				}
			}
		});
		queryThread.start();
	}

	/**
	 * The scroll position is reset through invokeLater, so it applies after any layout change that
	 * is already queued on the event thread.
	 */
	public void scrollTop() {
		if (spContentEntries != null) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					spContentEntries.getVerticalScrollBar().setValue(0);
				}
			});
		}
	}

	/**
	 * Builds the layout: search bar at NORTH and content at CENTER. The content area holds a
	 * scroll pane whose view is panelBox, with the upper group in GridBag row 0 and the lower
	 * group in row 1, plus the empty-state placeholder above the scroll pane. Any exception while
	 * building is printed and swallowed.
	 */
	private void initGUI() {
		try {
			BorderLayout thisLayout = new BorderLayout();
			this.setLayout(thisLayout);
			this.setBackground(Color.WHITE);
			{
				panelSearch = new JPanel();
				BorderLayout panelSearchLayout = new BorderLayout();
				panelSearchLayout.setHgap(5);
				panelSearch.setLayout(panelSearchLayout);
				add(panelSearch, BorderLayout.NORTH);
				panelSearch.setBorder(UIConstants.BORDER_SEARCH_TOOLBAR);
				panelSearch.setBackground(UIConstants.BACKGROUND_SELECTED_TAB);
				{
					sfHistory = new SearchField();
					// The callback ignores the key it receives. The refresh it triggers reads
					// sfHistory.getSearchKey() itself, and nothing runs unless the user chose to
					// remain logged in.
					sfHistory.setSearchCallback(new SearchField.SearchCallback() {
						@Override
						public void doSearch(String key) {
							if (!PreferencesUtil.isRemainLoggedIn(UCChatClient.context)) {
								return;
							}
							queryThread.requestRefreshFast();
						}
					});
					panelSearch.add(sfHistory, BorderLayout.CENTER);
				}
				{
					btnAddChatroom = new JLabel();
					panelSearch.add(btnAddChatroom, BorderLayout.EAST);
					btnAddChatroom.setIcon(UIConstants.ICON_ADD_CHATROOM);
					btnAddChatroom.setToolTipText(I18NUtil.getString("fun_title_init_chat"));
					btnAddChatroom.setPreferredSize(new Dimension(28, 28));
					btnAddChatroom.setMinimumSize(new Dimension(28, 28));
					btnAddChatroom.setCursor(UIConstants.CURSOR_HAND);
					// The icon changes on hover and press. The dialog opens only on release, and
					// every handler does nothing while the panel is disabled.
					btnAddChatroom.addMouseListener(new MouseAdapter() {
						public void mouseExited(MouseEvent evt) {
							if (ContactHistoryPanel.this.isEnabled()) {
								btnAddChatroom.setIcon(UIConstants.ICON_ADD_CHATROOM);
							}
						}
						public void mouseEntered(MouseEvent evt) {
							if (ContactHistoryPanel.this.isEnabled()) {
								btnAddChatroom.setIcon(UIConstants.ICON_ADD_CHATROOM_OVER);
							}
						}
						public void mousePressed(MouseEvent evt) {
							if (ContactHistoryPanel.this.isEnabled()) {
								btnAddChatroom.setIcon(UIConstants.ICON_ADD_CHATROOM_OVER);
							}
						}
						public void mouseReleased(MouseEvent evt) {
							if (ContactHistoryPanel.this.isEnabled()) {
								btnCreateChatRoomActionPerformed();
							}
						}
					});
				}
			}
			{
				panelContent = new JPanel();
				BorderLayout panelContentLayout = new BorderLayout();
				panelContent.setLayout(panelContentLayout);
				add(panelContent, BorderLayout.CENTER);
				{
					spContentEntries = new UCScrollPane(60);
					panelContent.add(spContentEntries, BorderLayout.CENTER);
					spContentEntries.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
					{
						panelBox = new JPanel();
						panelBox.setLayout(new GridBagLayout());
						panelBox.setBackground(UIConstants.CONTACT_HISTORY_BG);
						{
							panelContentEntriesGroup = new JPanel();
							panelContentEntriesGroup.setLayout(new BorderLayout());
							panelContentEntriesGroup.setBackground(UIConstants.CONTACT_HISTORY_BG);
							{
								panelContentEntriesTitle = new JLabel();
								panelContentEntriesTitle.setFont(UIConstants.FONT_12_PLAIN);
								// The title is formatted with an empty count here; doSearch
								// replaces the text with the real room count once a search
								// renders.
								panelContentEntriesTitle.setText(String.format(I18NUtil.getString("contact_history_chatroom_search"), ""));
								panelContentEntriesGroup.add(panelContentEntriesTitle, BorderLayout.NORTH);
								panelContentEntriesTitle.setVisible(false);
								panelContentEntriesTitle.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
							}
							{
								panelContentEntriesBtn = new JLabel();
								panelContentEntriesBtn.setFont(UIConstants.FONT_12_PLAIN);
								panelContentEntriesBtn.setText(I18NUtil.getString("contact_history_more"));
								panelContentEntriesBtn.setHorizontalAlignment(SwingConstants.CENTER);
								panelContentEntriesGroup.add(panelContentEntriesBtn, BorderLayout.SOUTH);
								panelContentEntriesBtn.setVisible(false);
								panelContentEntriesBtn.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
								panelContentEntriesBtn.setIcon(UIConstants.ICON_ARROW_DOWN_2);
								// Clicking the label toggles between the first
								// DEFAULT_DISPLAY_COUNT_FOF_SEARCH entries and all entries of the
								// upper section.
								panelContentEntriesBtn.addMouseListener(new MouseAdapter() {
									@Override
									public void mousePressed(MouseEvent evt) {
										handleContentEntriesFlagChange();
									}
								});
							}
							{
								panelContentEntries = new DynamicHeightPanel();
								panelContentEntries.setBackground(Color.WHITE);
								panelContentEntriesGroup.add(panelContentEntries, BorderLayout.CENTER);
							}
							panelBox.add(panelContentEntriesGroup, new GridBagConstraints(/*gridx*/0, /*gridy*/0, /*gridwidth*/1, /*gridheight*/1, /*weightx*/1.0, /*weighty*/0.0, /*anchor*/GridBagConstraints.NORTH, /*fill*/GridBagConstraints.HORIZONTAL, /*insets*/new Insets(0, 0, 0, 0), /*padx*/0, /*pady*/0));
						}
						{
							panelSearchEntriesGroup = new JPanel();
							panelSearchEntriesGroup.setLayout(new BorderLayout());
							panelSearchEntriesGroup.setBackground(UIConstants.CONTACT_HISTORY_BG);
							{
								panelSearchEntriesTitle = new JLabel();
								panelSearchEntriesTitle.setFont(UIConstants.FONT_12_PLAIN);
								panelSearchEntriesTitle.setText(String.format(I18NUtil.getString("contact_history_message_search"), ""));
								panelSearchEntriesGroup.add(panelSearchEntriesTitle, BorderLayout.NORTH);
								panelSearchEntriesTitle.setVisible(false);
								panelSearchEntriesTitle.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
							}
							{
								panelSearchEntriesBtn = new JLabel();
								panelSearchEntriesBtn.setFont(UIConstants.FONT_12_PLAIN);
								panelSearchEntriesBtn.setText(String.format(I18NUtil.getString("contact_history_more"), ""));
								panelSearchEntriesBtn.setHorizontalAlignment(SwingConstants.CENTER);
								panelSearchEntriesGroup.add(panelSearchEntriesBtn, BorderLayout.SOUTH);
								panelSearchEntriesBtn.setVisible(false);
								panelSearchEntriesBtn.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
								panelSearchEntriesBtn.setIcon(UIConstants.ICON_ARROW_DOWN_2);
								panelSearchEntriesBtn.addMouseListener(new MouseAdapter() {
									@Override
									public void mousePressed(MouseEvent evt) {
										handleSearchContentEntriesFlagChange();
									}
								});
							}
							{
								panelSearchEntries = new DynamicHeightPanel();
								panelSearchEntries.setBackground(Color.WHITE);
								panelSearchEntriesGroup.add(panelSearchEntries, BorderLayout.CENTER);
							}
							// Row 1 gets weighty 1.0 and row 0 gets 0.0, so spare vertical space
							// goes below the lower group and both groups stay packed against the
							// top with their natural heights.
							panelBox.add(panelSearchEntriesGroup, new GridBagConstraints(/*gridx*/0, /*gridy*/1, /*gridwidth*/1, /*gridheight*/1, /*weightx*/1.0, /*weighty*/1.0, /*anchor*/GridBagConstraints.NORTH, /*fill*/GridBagConstraints.HORIZONTAL, /*insets*/new Insets(0, 0, 0, 0), /*padx*/0, /*pady*/0));
						}
						// panelBox is the scroll pane's view, so both groups scroll together as
						// one column.
						spContentEntries.setViewportView(panelBox);
					}
				}
			}
			{
				// Placeholder shown by checkNoContent only when both sections have no children.
				noContentPanel = new JPanel();
				BorderLayout noContentLayout = new BorderLayout();
				noContentPanel.setLayout(noContentLayout);
				noContentPanel.setOpaque(true);
				noContentPanel.setBackground(UIConstants.CONTACT_HISTORY_BG);
				noContentPanel.setMinimumSize(new Dimension(100, 100));
				noContentPanel.setPreferredSize(new Dimension(100, 100));
				{
					JLabel noContentLabel = new JLabel();
					noContentLabel.setOpaque(true);
					noContentLabel.setBackground(UIConstants.CONTACT_HISTORY_BG);
					noContentLabel.setHorizontalAlignment(SwingConstants.CENTER);
					noContentLabel.setText(I18NUtil.getString("common_no_history_all"));
					noContentLabel.setForeground(Color.LIGHT_GRAY);
					noContentLabel.setFont(UIConstants.FONT_16_BOLD);
					noContentPanel.add(noContentLabel, BorderLayout.CENTER);
				}
				// It sits at NORTH of panelContent, above the scroll pane, so hiding it gives all
				// the room back to the list.
				panelContent.add(noContentPanel, BorderLayout.NORTH);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Offers every employee contact except the current user in a selection dialog. A null or empty
	 * result does nothing. One participant opens a direct chatroom on that contact's jid, and two
	 * or more ask WebAgent to create a room with the placeholder subject "-subject-" and the
	 * chosen jids.
	 */
	private void btnCreateChatRoomActionPerformed() {
		Set<String> exculsiveJIDs = new HashSet<String>();
		// The user's own jid is passed as the excluded set so the user is not offered as a member.
		exculsiveJIDs.add(PreferencesUtil.getUserJid(UCChatClient.context));
		List<AddressBookGroup<LiteContact>> itemList = UCDBContact.getContactsOrderByName(UCChatClient.context, null, 0, exculsiveJIDs);
		List<LiteContact> candidateContacts = new ArrayList<LiteContact>();
		for (AddressBookGroup<LiteContact> contactGroup : itemList) {
			for (LiteContact c : contactGroup.getDataList()) {
				// Only contacts whose jid passes JidUtil.isEmployeeJid become candidates, even
				// though the query returns all grouped contacts.
				if (JidUtil.isEmployeeJid(c.getJid())) {
					candidateContacts.add(c);
				}
			}
		}
		
		MainPanel mainPanel = UCChatClient.getInstance().getMainPanel();
		SelectContactResult result = mainPanel.showSelectContactDialog(I18NUtil.getString("chatroom_select_members_to_invite"), candidateContacts);
		if (result != null) {
			List<LiteContact> participants = result.getParticipants();
			if (participants == null || participants.size() == 0) {
				// Do nothing.
			} else {
				if (participants.size() == 1) {	// One by one, initiate a chatroom.
					LiteContact p = participants.get(0);
					if (p != null) {
						mainPanel.showChatroom(p.getJid());
					}
				} else {	// Initiate a chat.
					List<String> participantJIDs = new ArrayList<String>();
					for (LiteContact participant : participants) {
						participantJIDs.add(participant.getJid());
					}
					WebAgent.getInstance().createChatRoom("-subject-", participantJIDs);
				}
			}
		}
	}

	private void initReceiver() {
		// Broadcasts that change what the list contains only ask the query thread for a refresh,
		// which re-runs doSearch. Photo, phone status, meetme, room-info and read-status events
		// patch just the affected upper-section entry. A Throwable from any branch is logged, not
		// rethrown.
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					String action = intent.getAction();
					Bundle bundle = intent.getExtras();
					Log.d(ContactHistoryPanel.class.getSimpleName(), " 收到廣播:" + action);
					if ("ezuc.intent.action.event.CHAT_REMOVE_FROM_CHATROOM".equals(action)) {
						web_contactHistoryChanged(intent);
					} else if ("ezuc.intent.action.event.CUSTOMER_STATUS_CHANGED".equals(action)) {
						web_contactHistoryChanged(intent);
					} else if ("ezuc.intent.action.event.CONTACT_HISTORY_CHANGED".equals(action)){
						web_contactHistoryChanged(intent);
					} else if ("ezuc.intent.action.event.NOTIFY_DATA_DOWNLOAD_PROGRESS".equals(action)){
						web_contactHistoryChanged(intent);
					} else if ("ezuc.intent.action.event.CONTACT_PHOTO_CHANGED".equals(action)) {
						web_contactHistoryChanged(intent);
					} else if ("ezuc.intent.action.event.EXTERNAL_PHOTO_CHANGED".equals(action)) {
						// A missing id extra gives -1. The value is boxed to Long for
						// web_externalPhotoChanged.
						long contactId = intent.getLongExtra("id", -1);
						web_externalPhotoChanged(contactId);
					} else if ("ezuc.intent.action.event.MESSAGE_CHANNEL_PHOTO_CHANGED".equals(action)) {
						long channelId = intent.getLongExtra("id", -1);
						web_channelPhotoChanged(channelId);
					} else if ("ezuc.intent.action.event.PHONE_STATE_CHANGED".equals(action)) {
						phone_stateChanged(intent);
					} else if ("ezuc.intent.action.event.PHONE_EMP_STATUS_CHANGED".equals(action)) {
						List<String> empIds = intent.getStringArrayListExtra("employeeIdList");
						phone_emp_statusChanged(empIds);
					} else if ("ezuc.intent.action.event.PHONE_LOC_STATUS_CHANGED".equals(action)) {
						List<String> locJids = intent.getStringArrayListExtra("locationJidList");
						phone_loc_statusChanged(locJids);
					} else if ("ezuc.intent.action.event.MEETME_CHANGED".equals(action)) {
						long roomId = intent.getLongExtra("roomId", -1);
						// roomJID is optional. Without it roomJid stays null, and
						// web_meetmeChanged finds no entry to update.
						String roomJid = null;
						if (intent.hasExtra("roomJID")) {
							roomJid = intent.getStringExtra("roomJID");
						}
						web_meetmeChanged(roomId, roomJid);
					} else if ("ezuc.intent.action.event.CHAT_PARTICIPANT_CHANGED".equals(action)) {
						chat_participantChanged(intent);
					} else if ("ezuc.intent.action.event.CHAT_ROOM_INFO_UPDATE".equals(action)) {
						// This branch reads the room jid from the extras bundle, while the others
						// use the intent's getters.
						String roomJID = bundle.getString("roomJID");
						chat_roomInfoUpdated(roomJID);
					} else if ("ezuc.intent.action.event.MEETME_PHONE_PREFIX_CHANGED".equals(action)) {
						web_contactHistoryChanged(intent);
					} else if ("ezuc.intent.action.event.CONTACT_LIST_CHANGED".equals(action)){
						web_contactHistoryChanged(intent);
					} else if ("ezuc.intent.action.event.MESSAGE_CHANNEL_LIST_CHANGED".equals(action)){
						web_contactHistoryChanged(intent);
					} else if ("ezuc.intent.action.event.CHAT_MSG_READ_STATUS_CHANGED".equals(action)) {
						String jid = intent.getStringExtra("chatId");
						readStatusChangedLocal(jid);
					} else if ("ezuc.intent.action.event.PERSONAL_INFO_CHANGED".equals(action)) {
						web_contactHistoryChanged(intent);
					}
				} catch (Throwable t) {
					Log.e(ContactHistoryPanel.class.getSimpleName(), "ERROR:" + t.getMessage(), t);
				}
			}
		};

		// Each of the 18 actions handled in onReceive is registered here. An action added to
		// onReceive but not to this filter is never delivered.
		filter = new IntentFilter();
		filter.addAction("ezuc.intent.action.event.CHAT_MSG_READ_STATUS_CHANGED");
		filter.addAction("ezuc.intent.action.event.CHAT_REMOVE_FROM_CHATROOM");
		filter.addAction("ezuc.intent.action.event.CUSTOMER_STATUS_CHANGED");
		filter.addAction("ezuc.intent.action.event.CONTACT_HISTORY_CHANGED");
		filter.addAction("ezuc.intent.action.event.NOTIFY_DATA_DOWNLOAD_PROGRESS");

		filter.addAction("ezuc.intent.action.event.MESSAGE_CHANNEL_PHOTO_CHANGED");
		filter.addAction("ezuc.intent.action.event.CONTACT_PHOTO_CHANGED");
		filter.addAction("ezuc.intent.action.event.EXTERNAL_PHOTO_CHANGED");

		filter.addAction("ezuc.intent.action.event.PHONE_STATE_CHANGED");
		filter.addAction("ezuc.intent.action.event.PHONE_EMP_STATUS_CHANGED");
		filter.addAction("ezuc.intent.action.event.PHONE_LOC_STATUS_CHANGED");

		filter.addAction("ezuc.intent.action.event.MEETME_CHANGED");

		filter.addAction("ezuc.intent.action.event.CHAT_PARTICIPANT_CHANGED");
		filter.addAction("ezuc.intent.action.event.CHAT_ROOM_INFO_UPDATE");
		filter.addAction("ezuc.intent.action.event.MEETME_PHONE_PREFIX_CHANGED");
		filter.addAction("ezuc.intent.action.event.CONTACT_LIST_CHANGED");
		filter.addAction("ezuc.intent.action.event.MESSAGE_CHANNEL_LIST_CHANGED");
		filter.addAction("ezuc.intent.action.event.PERSONAL_INFO_CHANGED");
		// Registration uses UCChatClient.context. No unregister call appears here, so the receiver
		// stays registered for as long as that context keeps it.
		UCChatClient.context.registerReceiver(receiver, filter);
	}
	
	/**
	 * Stops any running countdown thread before starting a new one, so at most one is running.
	 * Then it refreshes on the calling thread. release is the matching teardown.
	 */
	public void prepare() {
		if (countDownThread != null) {
			countDownThread.terminate();
			countDownThread = null;
		}
		countDownThread = new CountDownThread();
		countDownThread.start();
		refreshContactHistoryListForUpdate();
	}

	/**
	 * Stops the countdown thread, clears the search key and empties both sections.
	 * clearContactHistory also closes the chat window of every listed entry.
	 */
	public void release() {
		if (countDownThread != null) {
			countDownThread.terminate();
			countDownThread = null;
		}
		
		sfHistory.clearSearchKey();
		clearContactHistory();
	}

	public void addContactHistoryListener(ContactHistoryListener l) {
		// Uses the inherited JComponent listenerList, keyed by the ContactHistoryListener class.
		this.listenerList.add(ContactHistoryListener.class, l);
	}

	public void removeContactHistoryListener(ContactHistoryListener l) {
		this.listenerList.remove(ContactHistoryListener.class, l);
	}

	protected void fireContactHistorySelected(String chatId) {
		Object[] listeners = listenerList.getListenerList();
		// EventListenerList stores flat pairs of class and listener. Starting at length - 2 and
		// stepping by 2 visits each listener from last added to first. For example, with two
		// listeners the array has length 4, so i takes the values 2 and 0.
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == ContactHistoryListener.class)
				((ContactHistoryListener) listeners[i + 1]).contactHistorySelected(chatId);
		}
	}

	protected void fireUnreadMessageChanged() {
		Object[] listeners = listenerList.getListenerList();
		for (int i = listeners.length - 2; i >= 0; i -= 2) {
			if (listeners[i] == ContactHistoryListener.class)
				((ContactHistoryListener) listeners[i + 1]).unreadMessageChanged();
		}
	}

	/**
	 * Linear search of the upper section's children by chat id; returns null when absent. Entries
	 * in the lower section are not found here, so the photo, name and status setters below only
	 * touch upper-section entries.
	 */
	private ContactHistoryEntryPanel getContactHistoryEntryPanel(String chatId) {
		Component[] comps = panelContentEntries.getComponents();
		for (Component comp : comps) {
			if (comp instanceof ContactHistoryEntryPanel) {
				ContactHistoryEntryPanel chep = (ContactHistoryEntryPanel) comp;
				if (chep.getChatId().equals(chatId)) {
					return chep;
				}
			}
		}
		return null;
	}
	
	private ContactHistoryEntryPanel getSearchHistoryEntryPanel(String chatId) {
		Component[] comps = panelSearchEntries.getComponents();
		for (Component comp : comps) {
			if (comp instanceof ContactHistoryEntryPanel) {
				ContactHistoryEntryPanel chep = (ContactHistoryEntryPanel) comp;
				if (chep.getChatId().equals(chatId)) {
					return chep;
				}
			}
		}
		return null;
	}

	/**
	 * Recomputes one upper-section entry's unread count and then notifies listeners. The
	 * external-call and fax groups have their own counters, and a regular room's count comes from
	 * the per-room map, defaulting to 0 when the room is missing from it. If the entry is not
	 * listed, nothing happens.
	 */
	public void readStatusChangedLocal(String jid) {
		ContactHistoryEntryPanel chep = getContactHistoryEntryPanel(jid);
		if (chep != null) {
			String myJid = PreferencesUtil.getUserJid(UCChatClient.context);
			int unreadCount = 0;
			if (JidUtil.isFakeExternalCallJid(jid)) {
				unreadCount = UCDBMessage.lastExternalCallUnread(UCChatClient.context, myJid);
			} else if (JidUtil.isFakeFaxDocJid(jid)) {
				unreadCount = UCDBFaxDoc.lastFaxInUnread(UCChatClient.context);
			} else {
				HashSet<String> jidsSet = new HashSet<String>();
				jidsSet.add(jid);
				Map<String, Integer> unreadCountMap = UCDBMessage.countNotReadMsgForAllRooms(UCChatClient.context, jidsSet, myJid);
				if (unreadCountMap.containsKey(jid)) {
					unreadCount = unreadCountMap.get(jid).intValue();
				}
			}
			chep.upateUnreadCount(unreadCount);
			fireUnreadMessageChanged();
		}
	}
	
	/**
	 * Creates, but does not add, an upper-section entry; the render in doSearch places it. Equal
	 * minimum and maximum heights of 60 fix the row height within the box layout. Match count and
	 * search key are passed as null because this section shows no match info.
	 */
	private ContactHistoryEntryPanel insertContactHistory(ChatRoomInfo roomInfo, Map<String, LiteContact> contactsMap, List<String> participantJidList, 
			Message lastMsg, String pendingDraft, int unreadMsgCount, int hasMeCount, boolean visible) {
		ContactHistoryEntryPanel chep = new ContactHistoryEntryPanel(roomInfo.getChatRoomId(), false);
		chep.setMinimumSize(new Dimension(100, 60));
		chep.setMaximumSize(new Dimension(Integer.MAX_VALUE, 60));
		chep.setAlignmentX(Component.LEFT_ALIGNMENT);
		chep.setSelected(false);
		chep.setVisible(visible);
		chep.addMouseListener(epml);
		chep.updateContactHistory(roomInfo, contactsMap, participantJidList, lastMsg, pendingDraft, unreadMsgCount, hasMeCount, null, null);
		return chep;
	}
	
	/**
	 * Same as insertContactHistory, but the panel is built with the search flag true and shows the
	 * match count and key.
	 */
	private ContactHistoryEntryPanel insertSearchHistory(ChatRoomInfo roomInfo, Map<String, LiteContact> contactsMap, List<String> participantJidList, 
			Message lastMsg, String pendingDraft, int unreadMsgCount, int hasMeCount, boolean visible, int matchCount, String searchKey) {
		ContactHistoryEntryPanel chep = new ContactHistoryEntryPanel(roomInfo.getChatRoomId(), true);
		chep.setMinimumSize(new Dimension(100, 60));
		chep.setMaximumSize(new Dimension(Integer.MAX_VALUE, 60));
		chep.setAlignmentX(Component.LEFT_ALIGNMENT);
		chep.setSelected(false);
		chep.setVisible(visible);
		chep.addMouseListener(epml);
		chep.updateContactHistory(roomInfo, contactsMap, participantJidList, lastMsg, pendingDraft, unreadMsgCount, hasMeCount, matchCount, searchKey);
		return chep;
	}

	/**
	 * The placeholder appears only when both containers are empty. Collapsed, hidden entries still
	 * count as children, so they keep it hidden.
	 */
	private void checkNoContent() {
		noContentPanel.setVisible(panelContentEntries.getComponentCount() == 0 && panelSearchEntries.getComponentCount() == 0);
	}

	/**
	 * Updates an existing upper-section panel in place, returning null if none has that id. The
	 * selection flag is read before updateContactHistory and set back afterwards, so a refresh
	 * leaves the highlighted entry highlighted.
	 */
	private ContactHistoryEntryPanel moveContactHistory(ChatRoomInfo roomInfo, Map<String, LiteContact> contactsMap, List<String> participantJidList, 
			Message lastMsg, String pendingDraft, int unreadMsgCount, int hasMeCount, boolean visible) {
		ContactHistoryEntryPanel chep = getContactHistoryEntryPanel(roomInfo.getChatRoomId());
		if (chep != null) {
			boolean selected = chep.isSelected();
			chep.updateContactHistory(roomInfo, contactsMap, participantJidList, lastMsg, pendingDraft, unreadMsgCount, hasMeCount, null, null);
			chep.setSelected(selected);
			chep.setVisible(visible);
		}
		return chep;
	}
	
	private ContactHistoryEntryPanel moveSearchHistory(ChatRoomInfo roomInfo, Map<String, LiteContact> contactsMap, List<String> participantJidList, 
			Message lastMsg, String pendingDraft, int unreadMsgCount, int hasMeCount, boolean visible, int matchCount, String searchKey) {
		ContactHistoryEntryPanel chep = getSearchHistoryEntryPanel(roomInfo.getChatRoomId());
		if (chep != null) {
			boolean selected = chep.isSelected();
			chep.updateContactHistory(roomInfo, contactsMap, participantJidList, lastMsg, pendingDraft, unreadMsgCount, hasMeCount, matchCount, searchKey);
			chep.setSelected(selected);
			chep.setVisible(visible);
		}
		return chep;
	}

	/**
	 * Removal is queued on the event thread. The null list makes closeChatRoomIfNotExist decide
	 * from the database alone whether to close the chat window.
	 */
	public void deleteAllChatRoomMsgs(final String chatRoomJid) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				removeContactHistory(chatRoomJid, null);
				panelContentEntries.revalidate();
				panelContentEntries.repaint();
				fireUnreadMessageChanged();
			}
		});
	}

	/**
	 * Clears selectedEntryPanel and menuDisplayedEntryPanel when they point at this panel, so no
	 * later selection change or menu action touches a detached panel. It then detaches the shared
	 * listener and may close the chat window.
	 */
	private void removeContactHistory(String jid, List<String> allAvailableJidsList) {
		ContactHistoryEntryPanel chep = getContactHistoryEntryPanel(jid);
		if (chep != null) {
			if (selectedEntryPanel == chep) {
				selectedEntryPanel = null;
			}
			if (menuDisplayedEntryPanel == chep) {
				menuDisplayedEntryPanel = null;
			}
			chep.removeMouseListener(epml);
			panelContentEntries.remove(chep);
			checkNoContent();
			closeChatRoomIfNotExist(jid, allAvailableJidsList);
		}
	}

	/**
	 * Closes the open chat window for jid unless the conversation still shows up somewhere. It
	 * returns early for a null id, the two built-in group ids, an id still in the full history
	 * list, an id with a chat room row, or an id that still has messages. For example, with a null
	 * list, no room row and no messages, the window is closed.
	 */
	private void closeChatRoomIfNotExist(String jid, List<String> allAvailableJidsList) {
		if (jid == null || "__EXTERNAL_TRUNK_CALL_GROUP__".equals(jid) 
				|| "__FAX_DOC_GROUP__".equals(jid)) {
			return;
		}
		if (allAvailableJidsList != null && allAvailableJidsList.contains(jid)) {
			return;
		} 
		if (UCDBChatRoom.existChatRoomById(UCChatClient.context, jid)) {
			return;
		}
		if (UCDBMessage.findHasMsgChatRoomId(UCChatClient.context, jid)) {
			return;
		}
		
		// Conversation not show in contact history is closed.
		UCChatClient.getInstance().getMainPanel().closeChatroom(jid);
	}
	
	private void removeSearchHistory(String jid, List<String> allAvailableJidsList) {
		ContactHistoryEntryPanel chep = getSearchHistoryEntryPanel(jid);
		if (chep != null) {
			if (selectedEntryPanel == chep) {
				selectedEntryPanel = null;
			}
			if (menuDisplayedEntryPanel == chep) {
				menuDisplayedEntryPanel = null;
			}
			chep.removeMouseListener(epml);
			panelSearchEntries.remove(chep);
			checkNoContent();
			closeChatRoomIfNotExist(jid, allAvailableJidsList);
		}
	}

	/**
	 * The data fields are reset at once on the caller's thread, while the panels are torn down
	 * later on the event thread. fireUnreadMessageChanged is called before that queued teardown
	 * runs.
	 */
	public void clearContactHistory() {
		menuDisplayedEntryPanel = null;
		selectedEntryPanel = null;
		roomInfoList1 = null;
		roomInfoList2 = null;
		msgMatchMap = null;
		totalMsgCount = 0;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				Component[] comps = panelContentEntries.getComponents();
				for (Component comp : comps) {
					if (comp instanceof ContactHistoryEntryPanel) {
						ContactHistoryEntryPanel chep = (ContactHistoryEntryPanel) comp;
						chep.removeMouseListener(epml);
						// Every listed entry's chat window is closed along with its entry, in both
						// sections.
						UCChatClient.getInstance().getMainPanel().closeChatroom(chep.getChatId());
					}
				}
				panelContentEntries.removeAll();
				panelContentEntries.revalidate();
				panelContentEntries.repaint();
				panelContentEntriesTitle.setVisible(false);
				
				Component[] searchComps = panelSearchEntries.getComponents();
				for (Component comp : searchComps) {
					if (comp instanceof ContactHistoryEntryPanel) {
						ContactHistoryEntryPanel chep = (ContactHistoryEntryPanel) comp;
						chep.removeMouseListener(epml);
						UCChatClient.getInstance().getMainPanel().closeChatroom(chep.getChatId());
					}
				}
				panelSearchEntries.removeAll();
				panelSearchEntries.revalidate();
				panelSearchEntries.repaint();
				panelSearchEntriesTitle.setVisible(false);
				
				checkNoContent();
			}
		});
		fireUnreadMessageChanged();
	}

	/**
	 * Only upper-section entries are updated; an id with no entry is ignored.
	 */
	private void setContactHistoryPhoto(String jid, Image contactImage) {
		ContactHistoryEntryPanel chep = getContactHistoryEntryPanel(jid);
		if (chep != null) {
			chep.setImage(contactImage);
		}
	}

	private void setContactHistoryDisplayName(String jid, String displayName) {
		ContactHistoryEntryPanel chep = getContactHistoryEntryPanel(jid);
		if (chep != null) {
			chep.setDisplayName(displayName);
		}
	}

	private void setContactHistoryPhoneStatus(String jid, String phoneStatus) {
		ContactHistoryEntryPanel chep = getContactHistoryEntryPanel(jid);
		if (chep != null) {
			chep.setPhoneStatus(phoneStatus);
		}
	}

	private void phone_stateChanged(Intent intent) {
		refreshContactHistoryListForUpdate();
	}

	/**
	 * Each employee id is parsed as a long to find the contact. The new status is looked up by
	 * employee id and applied to the entry whose id is the contact's jid.
	 */
	private void phone_emp_statusChanged(final List<String> empIds) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				for (String empId : empIds) {
					LiteContact contact = ContactManager.getContact(UCChatClient.context, Long.valueOf(Long.parseLong(empId)));
					if (contact != null) {
						String empJID = contact.getJid();
						String status = ContactManager.getPhoneEmpStatus(empId);
						setContactHistoryPhoneStatus(empJID, status);
					}
				}
			}
		});
	}

	/**
	 * For locations the jid itself is the entry id. The contact lookup only decides whether an
	 * update happens.
	 */
	private void phone_loc_statusChanged(final List<String> locJids) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				for (String jid : locJids) {
					LiteContact contact = ContactManager.getContact(UCChatClient.context, jid);
					if (contact != null) {
						String status = ContactManager.getPhoneLocStatus(jid);
						setContactHistoryPhoneStatus(jid, status);
					}
				}
			}
		});
	}

	/**
	 * The conference is loaded by its numeric id. When a roomJID is given it must be a conference
	 * jid, otherwise nothing changes. The title and the joined-state check are both applied on the
	 * event thread to the entry with that jid.
	 */
	private void web_meetmeChanged(long roomId, String iRoomJid) {
		LiteConferenceRoom confRoom = MeetmeManager.getMeetme(UCChatClient.context, Long.valueOf(roomId));
		final String roomJid = iRoomJid;
		final ChatRoomInfo roomInfo;
		if (roomJid != null) {
			if (!JidUtil.isConfJid(roomJid)) {
				return;
			}
			roomInfo = ChatRoomManager.getChatRoom(UCChatClient.context, roomJid);
		} else {
			roomInfo = null;
		}
		// A final copy so the anonymous Runnable can capture the conference room.
		final LiteConferenceRoom confRoomFinal = confRoom;
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				setContactHistoryDisplayName(roomJid, ChatRoomUtil.getConfRoomTitle(UCChatClient.context, roomInfo, confRoomFinal, true, true));
				ContactHistoryEntryPanel chep = getContactHistoryEntryPanel(roomJid);
				if (chep != null) {
					chep.checkConferenceRoomJoined();
				}
			}
		});
	}

	private void web_externalPhotoChanged(final Long contactId) {
		Log.d(ContactHistoryPanel.class.getSimpleName(), "web_externalPhotoChanged "+contactId);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// External contact entries use the id followed by "@externalcontact" as their jid;
				// the image is requested at 48 pixels.
				String jid = contactId + "@externalcontact";
				LiteMyContact contact = ContactManager.getExternalContact(UCChatClient.context, contactId.longValue());
				Image image = ContactManager.getExternalContactImage(contact, 48, false, true);
				setContactHistoryPhoto(jid, image);
			}
		});
	}

	private void web_channelPhotoChanged(final Long channelId) {
		Log.d(ContactHistoryPanel.class.getSimpleName(), "web_channelPhotoChanged "+channelId);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// The channel is looked up by id on the event thread. An unknown id changes
				// nothing, and a known one updates the entry keyed by the channel's jid.
				MessageChannel channel = UCDBMessageChannel.getMessageChannelById(UCChatClient.context, channelId);
				if (channel != null) {
					Image image = MessageChannelManager.getMessageChannelImage(channel, 48, false, true);
					setContactHistoryPhoto(channel.getJid(), image);
				}
			}
		});
	}

	private void web_contactHistoryChanged(Intent intent) {
		// The intent's extras are not read; the whole list is queried again.
		queryThread.requestRefresh();
	}

	private void chat_participantChanged(Intent intent) {
		queryThread.requestRefresh();
	}

	/**
	 * Rebuilds the display name only for rooms of type 1. When a conference record exists, the
	 * meetme prefix and room number are added in parentheses: title "Team", prefix "9" and room
	 * "123" give "Team (9123)".
	 */
	private void chat_roomInfoUpdated(final String roomJID) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				ChatRoomInfo roomInfo = ChatRoomManager.getChatRoom(UCChatClient.context, roomJID);
				if (roomInfo != null && roomInfo.getType() == 1) {
					LiteConferenceRoom confRoom = MeetmeManager.getMeetme(UCChatClient.context, roomJID);
					ArrayList<String> participantJidList = UCDBChatRoom.findChatRoomParticipants(UCChatClient.context, roomJID);
					String chatRoomTitle = ChatRoomUtil.getChatRoomTitleForList(UCChatClient.context, roomInfo, participantJidList, null);
					String title = chatRoomTitle;
					if (confRoom != null) {
						title = chatRoomTitle + " (" + OutboundPrefixManager.getMeetmePrefix(UCChatClient.context) + confRoom.getRoomNo() + ")";
					}
					setContactHistoryDisplayName(roomJID, title);
				}
			}
		});
	}
	
	/**
	 * Every 30 seconds, queues a task on the event thread that refreshes the expiry time of each
	 * upper-section entry whose id is a customer jid. Exceptions inside that task are swallowed.
	 */
	class CountDownThread extends Thread {
		boolean goon = true;
		public CountDownThread() {
			setName("Wechat-CountDownThread "+ContactHistoryPanel.class.getSimpleName());
		}
		/**
		 * Clearing the flag stops the loop. The interrupt wakes the thread from its sleep so it
		 * exits without waiting out the 30 seconds.
		 */
		public void terminate() {
			goon = false;
			interrupt();
		}
		public void run() {
			while (goon) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						try {
							Component[] comps = panelContentEntries.getComponents();
							for (Component comp : comps) {
								if (comp instanceof ContactHistoryEntryPanel) {
									ContactHistoryEntryPanel chep = (ContactHistoryEntryPanel) comp;
									if (JidUtil.isCustomerJid(chep.getChatId())) {
										LiteCustomer liteCustomer = CustomerManager.getCustomerInfo(UCChatClient.context, JidUtil.convertKey(chep.getChatId()));
										if (liteCustomer != null) {
											chep.setCustomerExpireTime(liteCustomer);
										}
									}
								}
							}
						} catch (Exception e) {
						}
					}
				});
				try {
					// An interrupt from terminate lands in the catch below. The loop then
					// re-checks goon and ends.
					sleep(30000);
				} catch (InterruptedException e) {
					Log.d(ContactHistoryPanel.class.getSimpleName(), getName() + ":" + e.getMessage());
				}
			}
		}
	}

	/**
	 * Skips the refresh unless the old chat-event sync is done or a data sync is in progress, and
	 * also while the user is not remaining logged in. Otherwise it runs doSearch with the field's
	 * current key.
	 */
	private void refreshContactHistoryListForUpdate() {
		if (!PreferencesUtil.isSyncOldChatEventDone(UCChatClient.context) 
				&& !PreferencesUtil.isSyncDataNow(UCChatClient.context)) {
			return;
		}
		if (!PreferencesUtil.isRemainLoggedIn(UCChatClient.context)) {
			return;
		}
		Log.d(ContactHistoryPanel.class.getSimpleName(), "refreshContactHistoryListForUpdate searchKey:" + sfHistory.getSearchKey());
		doSearch(sfHistory.getSearchKey());
	}
	
	/**
	 * Synchronized on the panel, and the queued render also locks the panel, so this data phase
	 * and a render never interleave. The data phase does the database reads; the render changes
	 * the components on the event thread.
	 */
	private synchronized void doSearch(String searchKey) {
		Log.d(ContactHistoryPanel.class.getSimpleName(), "run doSearch===========>"+searchKey);
		Context ctx = UCChatClient.context;
		// Whitespace is trimmed, so a key of only spaces counts as no search and shows the full
		// history.
		final String trimSearchKey = searchKey.trim();
		
		long t = System.currentTimeMillis();
		// The full history is loaded even in search mode, so removals during rendering do not
		// close chat windows for conversations that are only filtered out.
		final List<String> allAvailableJidsList = ContactHistoryManager.getAllContactHistory(UCChatClient.context);
		List<String> jidsList = null;

		boolean doSearch = StringUtils.isNotBlank(trimSearchKey);
		if (doSearch) {
			// In search mode the upper candidates are history ids matching the key, and
			// msgMatchMap maps room ids to counts of matching messages.
			jidsList = ContactHistoryManager.getContactHistory(UCChatClient.context, trimSearchKey);
			msgMatchMap = UCDBMessage.findContent(UCChatClient.context, trimSearchKey);
		} else {
			jidsList = new ArrayList<String>(allAvailableJidsList);
		}

		String myJid = PreferencesUtil.getUserJid(ctx);
		// The union of both sections' ids lets each of the batch queries below run once for both
		// sections.
		Set<String> jidsSet = new HashSet<>();
		jidsSet.addAll(jidsList);
		if (doSearch && msgMatchMap != null) {
			jidsSet.addAll(msgMatchMap.keySet());
		}
		List<ChatRoomInfo> roomInfoListTemp = UCDBChatRoom.getChatRoomsByContactJids(ctx, jidsSet);
		Map<String, ChatRoomInfo> roomInfoMap = new HashMap<String, ChatRoomInfo>();
        for (ChatRoomInfo roomInfo : roomInfoListTemp) {
        	roomInfoMap.put(roomInfo.getChatRoomId(), roomInfo);
        }
        final Map<String, LiteContact> contactsMap = UCDBContact.findAllRelatedContactsByJids(ctx, jidsSet);
		final Map<String, List<String>> participantJidMap = UCDBChatRoom.findChatRoomParticipants(ctx, jidsSet);
		final Map<String, Integer> notReadMsgCountMap = UCDBMessage.countNotReadMsgForAllRooms(ctx, jidsSet, myJid);
		final Map<String, Integer> hasMeCountMap = UCDBMessage.hasMeCountForAllRooms(ctx, jidsSet, myJid);
		UserDatabase database = UserDatabase.getDB(UCChatClient.context);
		final Map<String, String> pendingDraftMap = database.getPendingMessage(jidsSet);
		final Map<String, Message> lastMsgMap = UCDBMessage.getLastMsgMap(ctx, jidsSet);

		// Each room's lastMsgTime is replaced by its newest message's server time before the lists
		// are sorted.
		for (String jid : lastMsgMap.keySet()) {
			Message lastMsg = lastMsgMap.get(jid);
			ChatRoomInfo roomInfo = roomInfoMap.get(jid);
			if (roomInfo != null) {
				roomInfo.setLastMsgTime(lastMsg.getServerTime());
			}
		}
		List<ChatRoomInfo> temp1 = new CopyOnWriteArrayList<ChatRoomInfo>();
		// Copying into a HashSet drops duplicate ids, so each room appears in the upper list at
		// most once.
		for (String jid : new HashSet<String>(jidsList)) {
			ChatRoomInfo roomInfo = roomInfoMap.get(jid);
			if (roomInfo != null) {
				// A chat id is listed only when the participant map has it with a non-empty list.
				// An id missing from the map is skipped too, because only the containsKey branch
				// adds it.
				if (JidUtil.isChatJid(jid)) {
					// Chat rooms are listed only when they still have participants.
					if (participantJidMap.containsKey(jid)) {
						List<String> pList = participantJidMap.get(jid);
						if (pList == null || pList.size() == 0) {
							continue;
						}
						temp1.add(roomInfo);
					}
				} else {
					temp1.add(roomInfo);
				}
			}
		}
		
		List<ChatRoomInfo> temp2 = new CopyOnWriteArrayList<ChatRoomInfo>();
		// Example: msgMatchMap {a=3, b=2} where only a has room info gives totalMsgCount 5 but a
		// single lower-section entry.
		totalMsgCount = 0;
		if (doSearch && msgMatchMap != null) {
			for (String jid : msgMatchMap.keySet()) {
				Integer msgFound = msgMatchMap.get(jid);
				totalMsgCount += msgFound.intValue();
				ChatRoomInfo roomInfo = roomInfoMap.get(jid);
				if (roomInfo != null) {
					temp2.add(roomInfo);
				}
			}
		}
		
		// The external-call and fax groups are built here rather than loaded as rooms, and only
		// when no search is active. Their unread counts and last messages are put into the same
		// maps, so the render treats them like rooms.
		if (!doSearch) {
			boolean isExternalPhoneOnTop = PreferencesUtil.isExternalPhoneOnTop(ctx);
			Message lastCallMsg =  UCDBMessage.lastExternalCallMsg(ctx);
			if (lastCallMsg != null) {
				int callUnread = UCDBMessage.lastExternalCallUnread(ctx, myJid);
				ChatRoomInfo call = new ChatRoomInfo();
				call.setLastMsgTime(lastCallMsg.getServerTime());
				call.setChatRoomId("__EXTERNAL_TRUNK_CALL_GROUP__");
				call.setOnTop(isExternalPhoneOnTop);
				notReadMsgCountMap.put("__EXTERNAL_TRUNK_CALL_GROUP__", callUnread);
				lastMsgMap.put("__EXTERNAL_TRUNK_CALL_GROUP__", lastCallMsg);
				temp1.add(call);
			}
			
			boolean faxEnabled = PreferencesUtil.isFaxEnabled(ctx);
			// The fax group is added whenever fax is enabled, even with no documents. In that case
			// it uses the current time, message type 20 and an unread count of 0.
			if (faxEnabled) {
				boolean isFaxOnTop = PreferencesUtil.isFaxOnTop(ctx);
				LiteFaxDoc lastFaxDoc = UCDBFaxDoc.getLastFaxDoc(ctx);
				if (lastFaxDoc != null) {
					int faxInUnread = UCDBFaxDoc.lastFaxInUnread(ctx);
					ChatRoomInfo fax = new ChatRoomInfo();
					fax.setLastMsgTime(lastFaxDoc.getCreateTime());
					fax.setChatRoomId("__FAX_DOC_GROUP__");
					fax.setOnTop(isFaxOnTop);
					
					Message lastMsg = new Message();
					// Direction 0 gives message type 21 and any other direction gives 22. The
					// fax's phone number, creation time and status fill the rest of the synthetic
					// message.
					if (lastFaxDoc.getDirection() == 0) {
						lastMsg.setMsgType(21);
					} else {
						lastMsg.setMsgType(22);
					}
					lastMsg.setContent(lastFaxDoc.getPhoneNumber());
					lastMsg.setServerTime(lastFaxDoc.getCreateTime());
					lastMsg.setStatus(String.valueOf(lastFaxDoc.getStatus()));
					
					notReadMsgCountMap.put("__FAX_DOC_GROUP__", faxInUnread);
					lastMsgMap.put("__FAX_DOC_GROUP__", lastMsg);
					temp1.add(fax);
				} else {
					long currentTimestamp = System.currentTimeMillis();
					ChatRoomInfo fax = new ChatRoomInfo();
					fax.setLastMsgTime(currentTimestamp);
					fax.setChatRoomId("__FAX_DOC_GROUP__");
					fax.setOnTop(isFaxOnTop);
					
					Message lastMsg = new Message();
					lastMsg.setMsgType(20);
					lastMsg.setServerTime(currentTimestamp);
					notReadMsgCountMap.put("__FAX_DOC_GROUP__", 0);
					lastMsgMap.put("__FAX_DOC_GROUP__", lastMsg);
					temp1.add(fax);
				}
			}
		}
		
		// Both lists are sorted with ChatRoomMsgTimeSorter, using the lastMsgTime and on-top
		// values set above.
		if (temp1 != null && temp1.size() > 0) {
			Collections.sort(temp1, new ChatRoomMsgTimeSorter());
		}
		if (temp2 != null && temp2.size() > 0) {
			Collections.sort(temp2, new ChatRoomMsgTimeSorter());
		}

		// The render reads these fields, while the maps reach it as final locals captured from
		// this call.
		roomInfoList1 = temp1;
		roomInfoList2 = temp2;
		Log.d(ContactHistoryPanel.class.getSimpleName(), "run doSearch done ===========>"+(System.currentTimeMillis() - t));
		
		// Rendering runs on the event thread and locks the panel, the same monitor doSearch holds.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				synchronized (ContactHistoryPanel.this) {
					long t = System.currentTimeMillis();
					Log.d(ContactHistoryPanel.class.getSimpleName(), "start render ===========>");
					
					// Find out the part, which ID has remained unchanged.
					Set<String> oldHistoryIDs = getContactHistoryIDs();
					Set<String> unchangedHistoryIDs = new HashSet<String>(oldHistoryIDs);
					Set<String> newHistoryIDs = getContactHistoryIDs(roomInfoList1);
					unchangedHistoryIDs.retainAll(newHistoryIDs);
					newHistoryIDs.removeAll(unchangedHistoryIDs);
					oldHistoryIDs.removeAll(unchangedHistoryIDs);

					for (String oldHistoryID : oldHistoryIDs) {
						removeContactHistory(oldHistoryID, allAvailableJidsList);
					}
					
					// Panels are collected in sorted order and the container is then cleared and
					// refilled, so the children follow the sort. Reused panels end up in their new
					// positions because they are re-added.
					Component[] compList1 = new Component[roomInfoList1.size()];
					for (int i = 0; (roomInfoList1 != null && i < roomInfoList1.size()); i++) {
						ChatRoomInfo roomInfo = roomInfoList1.get(i);
						String roomJid = roomInfo.getChatRoomId();
						int unreadMsgCount = (notReadMsgCountMap != null && notReadMsgCountMap.containsKey(roomJid) ? notReadMsgCountMap.get(roomJid) : 0);
						int hasMeCount = (hasMeCountMap != null && hasMeCountMap.containsKey(roomJid) ? hasMeCountMap.get(roomJid) : 0);
						List<String> participantJidList = participantJidMap.get(roomJid);
						Message lastMsg = lastMsgMap.get(roomJid);
						String pendingDraft = pendingDraftMap.get(roomJid);
						boolean visible = false;
						// Without a search every entry is visible. During a search, for example
						// with 8 results collapsed, indices 0 to 4 show and 5 to 7 are hidden
						// until the section is expanded.
						if (!doSearch || panelContentEntriesAll || i < DEFAULT_DISPLAY_COUNT_FOF_SEARCH) {
							visible = true;
						}
						
						if (unchangedHistoryIDs.contains(roomJid)) {	// Has existed.
							ContactHistoryEntryPanel chep = moveContactHistory(roomInfo, contactsMap, participantJidList, lastMsg, pendingDraft, unreadMsgCount, hasMeCount, visible);
							compList1[i] = chep;
						} else if (newHistoryIDs.contains(roomJid)) {	// New item to add.
							ContactHistoryEntryPanel chep = insertContactHistory(roomInfo, contactsMap, participantJidList, lastMsg, pendingDraft, unreadMsgCount, hasMeCount, visible);
							compList1[i] = chep;
						}
					}
					
					panelContentEntries.removeAll();
					for (Component comp : compList1) {
						panelContentEntries.add(comp);
					}
					
					// The title appears only for a search that found rooms, and it shows the
					// number of rooms.
					panelContentEntriesTitle.setVisible((doSearch && roomInfoList1.size() > 0));
					panelContentEntriesTitle.setText(String.format(I18NUtil.getString("contact_history_chatroom_search"), String.valueOf(roomInfoList1.size())));
					checkDisplayAllBtn(doSearch);
					panelContentEntries.revalidate();
					panelContentEntries.repaint();
					
					// Find out the part, which ID has remained unchanged.
					Set<String> oldSearchHistoryIDs = getSearchHistoryIDs();
					Set<String> unchangedSearchHistoryIDs = new HashSet<String>(oldSearchHistoryIDs);
					Set<String> newSearchHistoryIDs = getSearchHistoryIDs(roomInfoList2);
					unchangedSearchHistoryIDs.retainAll(newSearchHistoryIDs);
					newSearchHistoryIDs.removeAll(unchangedSearchHistoryIDs);
					oldSearchHistoryIDs.removeAll(unchangedSearchHistoryIDs);

					for (String oldSearchHistoryID : oldSearchHistoryIDs) {
						removeSearchHistory(oldSearchHistoryID, allAvailableJidsList);
					}
					
					Component[] compList2 = new Component[roomInfoList2.size()];
					for (int i = 0; (roomInfoList2 != null && i < roomInfoList2.size()); i++) {
						ChatRoomInfo roomInfo = roomInfoList2.get(i);
						String roomJid = roomInfo.getChatRoomId();
						// Rooms absent from msgMatchMap show a match count of 0.
						Integer matchCount = msgMatchMap.get(roomInfo.getChatRoomId());
						if (matchCount == null) {
							matchCount = 0;
						}
						int unreadMsgCount = (notReadMsgCountMap != null && notReadMsgCountMap.containsKey(roomJid) ? notReadMsgCountMap.get(roomJid) : 0);
						int hasMeCount = (hasMeCountMap != null && hasMeCountMap.containsKey(roomJid) ? hasMeCountMap.get(roomJid) : 0);
						List<String> participantJidList = participantJidMap.get(roomJid);
						Message lastMsg = lastMsgMap.get(roomJid);
						String pendingDraft = pendingDraftMap.get(roomJid);
						boolean visible = false;
						if (!doSearch || panelSearchEntriesAll || i < DEFAULT_DISPLAY_COUNT_FOF_SEARCH) {
							visible = true;
						}
						
						if (unchangedSearchHistoryIDs.contains(roomJid)) {	// Has existed.
							ContactHistoryEntryPanel chep = moveSearchHistory(roomInfo, contactsMap, participantJidList, lastMsg, pendingDraft, unreadMsgCount, hasMeCount, visible, matchCount, trimSearchKey);
							compList2[i] = chep;
						} else if (newSearchHistoryIDs.contains(roomJid)) {	// New item to add.
							ContactHistoryEntryPanel chep = insertSearchHistory(roomInfo, contactsMap, participantJidList, lastMsg, pendingDraft, unreadMsgCount, hasMeCount, visible, matchCount, trimSearchKey);
							compList2[i] = chep;
						}
					}

					panelSearchEntries.removeAll();
					for (Component comp : compList2) {
						panelSearchEntries.add(comp);
					}

					oldSearchHistoryIDs = getSearchHistoryIDs();
					panelSearchEntriesTitle.setVisible((doSearch && roomInfoList2.size() > 0));
					// The lower title shows the total number of matching messages, not the number
					// of rooms.
					panelSearchEntriesTitle.setText(String.format(I18NUtil.getString("contact_history_message_search"), String.valueOf(totalMsgCount)));
					checkSearchDisplayAllBtn(doSearch);
					panelSearchEntries.revalidate();
					panelSearchEntries.repaint();

					fireUnreadMessageChanged();
					// Drops the selection if its panel was removed during this render.
					if (selectedEntryPanel != null && selectedEntryPanel.getParent() == null) {
						selectedEntryPanel = null;
					}
					checkNoContent();
					Log.d(ContactHistoryPanel.class.getSimpleName(), "end render done ===========>"+(System.currentTimeMillis() - t));
				}
			}
		});
	}
	
	/**
	 * The label is shown only during a search with more than DEFAULT_DISPLAY_COUNT_FOF_SEARCH
	 * rooms; 6 rooms shows it, 5 hides it. Its icon and text show whether the section is currently
	 * expanded.
	 */
	private void checkDisplayAllBtn(boolean doSearch) {
		if (doSearch && roomInfoList1.size() > DEFAULT_DISPLAY_COUNT_FOF_SEARCH) {
			panelContentEntriesBtn.setVisible(true);
			if (panelContentEntriesAll) {
				panelContentEntriesBtn.setIcon(UIConstants.ICON_ARROW_UP_2);
				panelContentEntriesBtn.setText(I18NUtil.getString("contact_history_less"));
			} else {
				panelContentEntriesBtn.setIcon(UIConstants.ICON_ARROW_DOWN_2);
				panelContentEntriesBtn.setText(I18NUtil.getString("contact_history_more"));
			}
		} else {
			panelContentEntriesBtn.setVisible(false);
		}
	}

	private void checkSearchDisplayAllBtn(boolean doSearch) {
		if (doSearch && roomInfoList2.size() > DEFAULT_DISPLAY_COUNT_FOF_SEARCH) {
			panelSearchEntriesBtn.setVisible(true);
			if (panelSearchEntriesAll) {
				panelSearchEntriesBtn.setIcon(UIConstants.ICON_ARROW_UP_2);
				panelSearchEntriesBtn.setText(I18NUtil.getString("contact_history_less"));
			} else {
				panelSearchEntriesBtn.setIcon(UIConstants.ICON_ARROW_DOWN_2);
				panelSearchEntriesBtn.setText(I18NUtil.getString("contact_history_more"));
			}
		} else {
			panelSearchEntriesBtn.setVisible(false);
		}
	}
	
	/**
	 * Collapsing hides children at index DEFAULT_DISPLAY_COUNT_FOF_SEARCH and above, and expanding
	 * shows them all. The label refresh passes true because the label only receives clicks while
	 * visible, which happens only in search mode.
	 */
	private void handleContentEntriesFlagChange() {
		if (panelContentEntriesAll) {
			panelContentEntriesAll = false;
			Component[] comps = panelContentEntries.getComponents();
			for (int i = 0; i< comps.length; i++) {
				Component comp = comps[i];
				if (comp instanceof ContactHistoryEntryPanel) {
					ContactHistoryEntryPanel chep = (ContactHistoryEntryPanel) comp;
					if (i < DEFAULT_DISPLAY_COUNT_FOF_SEARCH) {
						chep.setVisible(true);
					} else {
						chep.setVisible(false);
					}
				}
			}
		} else {
			panelContentEntriesAll = true;
			Component[] comps = panelContentEntries.getComponents();
			for (Component comp : comps) {
				if (comp instanceof ContactHistoryEntryPanel) {
					ContactHistoryEntryPanel chep = (ContactHistoryEntryPanel) comp;
					chep.setVisible(true);
				}
			}
		}
		panelContentEntries.revalidate();
		panelContentEntries.repaint();
		checkDisplayAllBtn(true);
	}
	
	/**
	 * Same toggle as handleContentEntriesFlagChange, for the lower section and its own flag.
	 */
	private void handleSearchContentEntriesFlagChange() {
		if (panelSearchEntriesAll) {
			panelSearchEntriesAll = false;
			Component[] comps = panelSearchEntries.getComponents();
			for (int i = 0; i< comps.length; i++) {
				Component comp = comps[i];
				if (comp instanceof ContactHistoryEntryPanel) {
					ContactHistoryEntryPanel chep = (ContactHistoryEntryPanel) comp;
					if (i < DEFAULT_DISPLAY_COUNT_FOF_SEARCH) {
						chep.setVisible(true);
					} else {
						chep.setVisible(false);
					}
				}
			}
		} else {
			panelSearchEntriesAll = true;
			Component[] comps = panelSearchEntries.getComponents();
			for (Component comp : comps) {
				if (comp instanceof ContactHistoryEntryPanel) {
					ContactHistoryEntryPanel chep = (ContactHistoryEntryPanel) comp;
					chep.setVisible(true);
				}
			}
		}
		panelSearchEntries.revalidate();
		panelSearchEntries.repaint();
		checkSearchDisplayAllBtn(true);
	}

	/**
	 * Ids of a freshly built list. Unlike getSearchHistoryIDs, it does not skip null room infos.
	 */
	private Set<String> getContactHistoryIDs(List<ChatRoomInfo> roomInfoList) {
		Set<String> ret = new HashSet<String>();
		for (ChatRoomInfo roomInfo : roomInfoList) {
			ret.add(roomInfo.getChatRoomId());
		}
		return ret;
	}
	
	private Set<String> getSearchHistoryIDs(List<ChatRoomInfo> roomInfoList) {
		Set<String> ret = new HashSet<String>();
		for (ChatRoomInfo roomInfo : roomInfoList) {
			if (roomInfo != null) {
				ret.add(roomInfo.getChatRoomId());
			}
		}
		return ret;
	}

	/**
	 * Ids of the entry panels currently in the upper container, including hidden ones.
	 */
	private Set<String> getContactHistoryIDs() {
		HashSet<String> result = new HashSet<String>();
		Component[] comps = panelContentEntries.getComponents();
		for (Component comp : comps) {
			if (comp instanceof ContactHistoryEntryPanel) {
				ContactHistoryEntryPanel chep = (ContactHistoryEntryPanel) comp;
				result.add(chep.getChatId());
			}
		}
		return result;
	}
	
	private Set<String> getSearchHistoryIDs() {
		HashSet<String> result = new HashSet<String>();
		Component[] comps = panelSearchEntries.getComponents();
		for (Component comp : comps) {
			if (comp instanceof ContactHistoryEntryPanel) {
				ContactHistoryEntryPanel chep = (ContactHistoryEntryPanel) comp;
				result.add(chep.getChatId());
			}
		}
		return result;
	}
	
	public void setUnselectedContactHistory() {
		if (selectedEntryPanel != null) {
			selectedEntryPanel.setSelected(false);
			selectedEntryPanel = null;
		}
	}

	/**
	 * The forContentSearch extra decides which section to look in. If no entry matches, the
	 * previous selection is still cleared, but no listeners are fired and no viewer opens.
	 */
	public void setSelectedContactHistory(String chatId, Intent viewIntent) {
		boolean forContentSearch = false;
		if (viewIntent != null) {
			forContentSearch = viewIntent.getBooleanExtra("forContentSearch", false);
		}

		ContactHistoryEntryPanel chep = null;
		if (!forContentSearch) {
			chep = getContactHistoryEntryPanel(chatId);
		} else {
			chep = getSearchHistoryEntryPanel(chatId);
		}
		setSelectedContactHistory(chep, false);
	}

	/**
	 * Deselects the previous entry if it differs, then selects chep and fires the unread-change
	 * and selection events, in that order. With showViewer it opens the chatroom with an intent
	 * that carries the search flag, the non-blank search key, and, for conference jids, the
	 * unjoined display mode.
	 */
	public void setSelectedContactHistory(ContactHistoryEntryPanel chep, boolean showViewer) {
		if (selectedEntryPanel != null && selectedEntryPanel != chep) {
			selectedEntryPanel.setSelected(false);
			selectedEntryPanel = null;
		}
		if (chep == null) {
			return;
		}
		selectedEntryPanel = chep;
		selectedEntryPanel.setSelected(true);
		fireUnreadMessageChanged();
		fireContactHistorySelected(selectedEntryPanel.getChatId());
		
		String chatId = chep.getChatId();
		if (showViewer) {
			MainPanel mainPanel = UCChatClient.getInstance().getMainPanel();
			Intent intent = new Intent();
			intent.putExtra("forContentSearch", chep.isForContentSearch());
			if (StringUtils.isNotBlank(chep.getSearchKey())) {
				intent.putExtra("contentSearchKey", chep.getSearchKey());
			}
			if (JidUtil.isConfJid(chatId)) {	// For conference, display message history on chat room, until join.
				intent.putExtra("unjoined_display_mode", ConferenceChatroom.UnjoinedDisplayMode.CHAT_HISTORY);
			}
			mainPanel.showChatroom(chatId, intent);
		}
	}

	/**
	 * When a menu closes, the menu-displayed highlight is removed from its entry unless that entry
	 * is also the selected one.
	 */
	class MyPopupMenuListener implements PopupMenuListener {
		@Override
		public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
		}
		@Override
		public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			if (menuDisplayedEntryPanel != null && menuDisplayedEntryPanel != selectedEntryPanel) {
				menuDisplayedEntryPanel.setMenuDisplayed(false);
			}
		}
		@Override
		public void popupMenuCanceled(PopupMenuEvent e) {
		}
	}
	
	/**
	 * A left-button press selects the entry, opens its viewer and syncs the address book. Both
	 * press and release check for the popup trigger, because Swing platforms differ in which of
	 * those events reports it.
	 */
	class EntryPanelMouseListener extends MouseAdapter {
		@Override
		public void mousePressed(MouseEvent evt) {
			if (evt.getButton() == MouseEvent.BUTTON1) {
				ContactHistoryEntryPanel panel = (ContactHistoryEntryPanel) evt.getComponent();
				switchSelectedContactHistory(panel);
				MainPanel mainPanel = UCChatClient.getInstance().getMainPanel();
				mainPanel.switchAddressBookEntry(panel.getChatId());
			}
			checkPopup(evt);
		}

		@Override
		public void mouseReleased(MouseEvent evt) {
			checkPopup(evt);
		}
		
		private void switchSelectedContactHistory(ContactHistoryEntryPanel chep) {
			setSelectedContactHistory(chep, true);
		}

		/**
		 * Builds a new menu on every trigger. The fax and external-call groups get only the on-top
		 * toggle, which reads a preference. Other rooms get the toggle from the room's own flag,
		 * Copy Number when the room has a number, and Delete.
		 */
		private void checkPopup(MouseEvent evt) {
			if (evt.isPopupTrigger()) {
				final ContactHistoryEntryPanel chep = (ContactHistoryEntryPanel) evt.getComponent();
				JPopupMenu popupContactHistoryEntry = new JPopupMenu();
				popupContactHistoryEntry.addPopupMenuListener(myPopupMenuListener);
				
				if (JidUtil.isFakeFaxDocJid(chep.getChatId())) {
					boolean isFaxOnTop = PreferencesUtil.isFaxOnTop(UCChatClient.context);
					if (isFaxOnTop) {
						popupContactHistoryEntry.add(new JMenuItem(new CancelOnTopAction()));
					} else {
						popupContactHistoryEntry.add(new JMenuItem(new OnTopAction()));
					}
				} else if (JidUtil.isFakeExternalCallJid(chep.getChatId())) {
					boolean isExternalPhoneOnTop = PreferencesUtil.isExternalPhoneOnTop(UCChatClient.context);
					if (isExternalPhoneOnTop) {
						popupContactHistoryEntry.add(new JMenuItem(new CancelOnTopAction()));
					} else {
						popupContactHistoryEntry.add(new JMenuItem(new OnTopAction()));
					}
				} else {
					ChatRoomInfo chatRoomInfo = ChatRoomManager.getChatRoom(UCChatClient.context, chep.getChatId());
					boolean hasNumber = false;					
					// Type 3 rooms always offer a number. Types 1 and 2 offer one only when a
					// conference record is linked to the room.
					if (chatRoomInfo.getType() == 3) {
						hasNumber = true;
					}
					else if (chatRoomInfo.getType() == 1 ||
							 chatRoomInfo.getType() == 2) {
						LiteConferenceRoom confRoom = UCDBConf.getConfRoomByChatRoomId(UCChatClient.context, chatRoomInfo.getChatRoomId());
						if (confRoom != null) {
							hasNumber = true;	
						}				
					}
					if (chatRoomInfo.isOnTop()) {
						popupContactHistoryEntry.add(new JMenuItem(new CancelOnTopAction()));
					} else {
						popupContactHistoryEntry.add(new JMenuItem(new OnTopAction()));
					}
					if (hasNumber) {
						popupContactHistoryEntry.add(new JMenuItem(new CopyNumberAction()));
					}
					popupContactHistoryEntry.add(new JMenuItem(new DeleteContactHistoryAction()));
				}
				
				popupContactHistoryEntry.show(chep, evt.getX(), evt.getY());
				// Recorded after show, and every menu action reads this field.
				menuDisplayedEntryPanel = chep;
				menuDisplayedEntryPanel.setMenuDisplayed(true);
			}
		}
	}

	/**
	 * Deletes the conversation on the menu's entry after an OK/Cancel confirmation. For
	 * isChatConfJid ids it adds a remote mark of kind 6 for the room, clears its messages and asks
	 * the server to delete the room's events. For other ids it gathers the event ids, clears
	 * messages, deletes the room row and sync info, and marks and deletes each event.
	 */
	class DeleteContactHistoryAction extends AbstractAction {
		public DeleteContactHistoryAction() {
			this.putValue(AbstractAction.NAME, I18NUtil.getString("common_btn_delete"));
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			int result = JOptionPane.showConfirmDialog(ContactHistoryPanel.this, I18NUtil.getString("common_notice_delete_confirm"), 
					I18NUtil.getString("common_title_warning"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
			if (result == JOptionPane.OK_OPTION) {
				// Copied into a final local because removeContactHistory nulls
				// menuDisplayedEntryPanel inside the queued task, before removeSearchHistory and
				// the broadcasts run.
				final ContactHistoryEntryPanel chep = menuDisplayedEntryPanel;
				if (JidUtil.isChatConfJid(chep.getChatId())) {
					UCDBRemoteMark.addRemoteMark(UCChatClient.context, 6, chep.getChatId());
					ChatRoomManager.clearChatMsg(UCChatClient.context, chep.getChatId());
					WebAgent.getInstance().deleteChatEventsByRoomJid(chep.getChatId());
				} else {
					// The event ids are read before clearChatMsg and deleteChatRoom run.
					Set<Long> eventIdSet = UCDBMessage.findMsgsEventIdList(UCChatClient.context, chep.getChatId());
					ChatRoomManager.clearChatMsg(UCChatClient.context, chep.getChatId());
					UCDBChatRoom.deleteChatRoom(UCChatClient.context, chep.getChatId());
					WebAgent.getInstance().clearSyncRoomInfo(chep.getChatId());
					if (eventIdSet != null && eventIdSet.size() > 0) {
						for (Long id : eventIdSet) {
							UCDBRemoteMark.addRemoteMark(UCChatClient.context, 8, id.longValue());
						}
						WebAgent.getInstance().deleteChatEvent(eventIdSet);
					}
				}
				// The entry is removed from both sections. The broadcasts that follow include a
				// contact-history change, which this panel's own receiver turns into a full
				// refresh.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						removeContactHistory(chep.getChatId(), null);
						panelContentEntries.revalidate();
						panelContentEntries.repaint();
						
						removeSearchHistory(chep.getChatId(), null);
						panelSearchEntries.revalidate();
						panelSearchEntries.repaint();
						
						fireUnreadMessageChanged();
						BroadcastUtil.sendChatRoomMsgDeletedEvent(UCChatClient.context, chep.getChatId());
						BroadcastUtil.sendContactHistoryChangedEvent(UCChatClient.context);
						BroadcastUtil.sendMsgChangedEvent(UCChatClient.context);
					}
				});
			}
		}
	}
	
	class CopyNumberAction extends AbstractAction implements ClipboardOwner {
		public CopyNumberAction() {
			this.putValue(AbstractAction.NAME, I18NUtil.getString("history_copy_number"));
		}

		public void actionPerformed(ActionEvent e) {
			ChatRoomInfo chatRoomInfo;
			
			chatRoomInfo = ChatRoomManager.getChatRoom(UCChatClient.context, menuDisplayedEntryPanel.getChatId());
			String phoneNumber = "";
			if(chatRoomInfo.getType() == 3)
			{
				if(chatRoomInfo.getChatRoomId().indexOf("_@@_")!=-1)
				{
					String []phoneNum = chatRoomInfo.getChatRoomId().split("_@@_");
					phoneNumber = phoneNum[1];
				}
				else
				{
					phoneNumber = chatRoomInfo.getChatRoomId();
				}
			}
			else if (chatRoomInfo.getType() == 1 ||
				 chatRoomInfo.getType() == 2) {
				LiteConferenceRoom confRoom = UCDBConf.getConfRoomByChatRoomId(UCChatClient.context, chatRoomInfo.getChatRoomId());
				if (confRoom != null) {
					phoneNumber = OutboundPrefixManager.getMeetmePrefix(UCChatClient.context) + confRoom.getRoomNo();
				}
			}
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
			StringSelection contents = new StringSelection(phoneNumber);
			clipboard.setContents(contents, this);
		}

		/**
		 * Passed as the clipboard owner; losing ownership needs no action.
		 */
		public void lostOwnership(Clipboard clipboard, Transferable contents) {
		}
	}

	/**
	 * The fax and external-call groups keep their on-top flag in preferences, and other rooms keep
	 * it in the chat-room table. The contact-history broadcast that follows makes the receiver
	 * request a refresh, which re-sorts the list.
	 */
	class OnTopAction extends AbstractAction implements ClipboardOwner {
		public OnTopAction() {
			this.putValue(AbstractAction.NAME, I18NUtil.getString("history_on_top"));
		}

		public void actionPerformed(ActionEvent e) {
			if (JidUtil.isFakeFaxDocJid(menuDisplayedEntryPanel.getChatId())) {
				PreferencesUtil.setIsFaxOnTop(UCChatClient.context, true);
			} else if (JidUtil.isFakeExternalCallJid(menuDisplayedEntryPanel.getChatId())) {
				PreferencesUtil.setIsExternalPhoneOnTop(UCChatClient.context, true);
			} else {
				UCDBChatRoom.updateChatRoomOnTopFlag(UCChatClient.context, menuDisplayedEntryPanel.getChatId(), true);
			}
			BroadcastUtil.sendContactHistoryChangedEvent(UCChatClient.context);
		}

		public void lostOwnership(Clipboard clipboard, Transferable contents) {
		}
	}

	/**
	 * Mirror of OnTopAction: clears the same flag in the same store and broadcasts the same change
	 * event.
	 */
	class CancelOnTopAction extends AbstractAction implements ClipboardOwner {
		public CancelOnTopAction() {
			this.putValue(AbstractAction.NAME, I18NUtil.getString("history_cancel_on_top"));
		}

		public void actionPerformed(ActionEvent e) {
			if (JidUtil.isFakeFaxDocJid(menuDisplayedEntryPanel.getChatId())) {
				PreferencesUtil.setIsFaxOnTop(UCChatClient.context, false);
			} else if (JidUtil.isFakeExternalCallJid(menuDisplayedEntryPanel.getChatId())) {
				PreferencesUtil.setIsExternalPhoneOnTop(UCChatClient.context, false);
			} else {
				UCDBChatRoom.updateChatRoomOnTopFlag(UCChatClient.context, menuDisplayedEntryPanel.getChatId(), false);
			}
			BroadcastUtil.sendContactHistoryChangedEvent(UCChatClient.context);
		}

		public void lostOwnership(Clipboard clipboard, Transferable contents) {
		}
	}
}

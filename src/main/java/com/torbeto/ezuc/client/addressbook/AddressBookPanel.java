/*
 * Builds a three-tab address book: a company directory, a personal address book (favorites, chat
 * rooms, personal contacts) and a conference-room list, each with its own toolbar card and a
 * scrollable list of group panels holding entry panels. A broadcast receiver registered at
 * construction turns data-change events into refreshes; while the panel is hidden, these are only
 * counted and then replayed when it is shown again. Each refresh runs on a background thread that
 * waits one second, reads from database and manager classes, and then diffs the result against
 * existing entries on the Swing event thread, moving, adding or removing panels by entry id.
 * entryPanelMap records which group panel owns each entry and backs most lookups, search filters
 * and removals, while selectedEntryPanel and menuDisplayedEntryPanel track selection and
 * popup-menu state.
 */
package com.torbeto.ezuc.client.addressbook;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.LiteMyContact;
import com.torbeto.ezuc.bean.web.LiteConferenceRoom;
import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.chat.IChatroom;
import com.torbeto.ezuc.client.chat.IMultiUserChatroom;
import com.torbeto.ezuc.client.chat.roomimpl.ConferenceChatroom;
import com.torbeto.ezuc.client.component.EntryPanel;
import com.torbeto.ezuc.client.component.ExpandListener;
import com.torbeto.ezuc.client.component.GroupPanel;
import com.torbeto.ezuc.client.component.GroupPanelType;
import com.torbeto.ezuc.client.component.SearchField;
import com.torbeto.ezuc.client.component.UCScrollPane;
import com.torbeto.ezuc.client.contact.AddMyContactDialog;
import com.torbeto.ezuc.client.main.MainPanel;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.sorter.ConferenceListSorter;
import com.torbeto.ezuc.client.sorter.DepartmentContactListSorter;
import com.torbeto.ezuc.client.sorter.LiteContactListGenericSorter;
import com.torbeto.ezuc.client.util.ChatRoomUtil;
import com.torbeto.ezuc.client.util.GraphicUtil;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.simulate.BroadcastReceiver;
import com.torbeto.ezuc.client.util.simulate.Bundle;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Intent;
import com.torbeto.ezuc.client.util.simulate.IntentFilter;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.agent.PhoneAgent;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.ChatRoomInfo;
import com.torbeto.mobile.ezuc.db.UCDBChatRoom;
import com.torbeto.mobile.ezuc.db.UCDBContact;
import com.torbeto.mobile.ezuc.db.UCDBExternalContact;
import com.torbeto.mobile.ezuc.db.UCDBGroup;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.manager.MeetmeManager;
import com.torbeto.mobile.ezuc.manager.OutboundPrefixManager;
import com.torbeto.mobile.ezuc.util.FileUtil;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class AddressBookPanel extends JPanel implements ExpandListener {
	
	/**
	 * Card names serve as keys for both CardLayouts (toolbar and tab content) and for tablabelMap,
	 * so the same string must be used in all three places for switchSelectedTab to find a tab.
	 */
	private static final String CARD_COMPANY = "company";
	private static final String CARD_MY_ADDRESS_BOOK = "abook_label_my_contact";
	private static final String CARD_CONFERENCE_ROOM = "conferenceRoom";
	/**
	 * Client-property key put on group panels; within this panel it is only written, never read
	 * back.
	 */
	private static final String KEY_FAVORITE_MENU = "favoriteMenu";
	
	private static final Color BACKGROUND_SELECTED_TAB = Color.WHITE;
	private static final Color BACKGROUND_UNSELECTED_TAB = new Color(226, 226, 226);
	private static final Color BACKGROUND_TAB_SEPARATOR = new Color(209, 209, 209);	
	
	/**
	 * Group ids of the personal tab, in the order their group panels are added by
	 * initMyAddressBookDefaultGroups: favorites, then chat rooms, then personal contacts.
	 */
	static List<String> myAddressBookGroups = new ArrayList<String>();

    static {
    	myAddressBookGroups.add("contactGroup.favorite");
    	myAddressBookGroups.add("contactGroup.myChatRoom");
    	myAddressBookGroups.add("contactGroup.myContact");
    }    
	
	/**
	 * Only one of the fold/unfold buttons is visible at a time; checkAllFoldUnFold chooses which
	 * one from the expanded state of the company groups.
	 */
	private JLabel btnFoldAll;
	private JLabel btnUnfoldAll;
	private JLabel btnCompanySort;
	private JLabel btnAddContact;	
	
	//popup
	private SortingModePopup popupSortingMode;	

	/**
	 * Viewport content of the company tab; its direct children are GroupPanels that the employee
	 * refresh rebuilds completely.
	 */
	private JPanel contentCompany;
	private JPanel contentMyAddressBook;
	/**
	 * The conference tab content is itself a single GroupPanel, and conference entries are added
	 * to it directly with no inner groups.
	 */
	private GroupPanel contentConferenceRoom;

	private JScrollPane spConferenceRoom;
	private JScrollPane spMyAddressBook;
	private JScrollPane spCompany;

	private SearchField sfCompany;
	private SearchField sfMyAddressBook;
	private SearchField sfConferenceRoom;

	private JPanel panelToolbar;
	private CardLayout panelToolbarLayout = new CardLayout();
	private JPanel toolbarConferenceRoom;
	private JPanel toolbarMyAddressBook;
	private JPanel toolbarCompany;
	private JSeparator jSeparator2;
	private JSeparator jSeparator1;
	private JPanel panelContent;
	private JLabel tablabelCompany;
	private JLabel tablabelMyAddressBook;
	private JLabel tablabelConferenceRoom;

	private JPanel tabArea;
	private JPanel tabContent;
	private CardLayout tabContentLayout = new CardLayout();
	private JPanel tabpanelConferenceRoom;
	private JPanel tabpanelMyAddressBook;
	private JPanel tabpanelCompany;

	//popup menu
	private JPopupMenu popupEmployeeEntry;	
	private JPopupMenu popupChatRoomEntry;
	private JPopupMenu popupConfRoomJoinEntry;
	private JPopupMenu popupConfRoomLeaveEntry;
	private JPopupMenu popupMyContactEntry;	

	/**
	 * Starts as alphabet; the constructor replaces it from the stored preference index (0, 1 or
	 * 2), and any other stored index leaves alphabet in place.
	 */
	AddressBookSortingMode sortingMode = AddressBookSortingMode.alphabet;

	/**
	 * Actions kept as fields so checkPopup can enable them or relabel them for the clicked entry
	 * right before the matching popup is shown.
	 */
	VoiceChatAction employeeVoiceChatAction;
	VoiceChatAction chatroomVoiceChatAction;
	VoiceChatAction confroomVoiceChatAction;
	FavoriteAction employeeFavoriteAction;
	FavoriteAction chatroomFavoriteAction;
	FavoriteAction confroomFavoriteAction;
	RemoveMyContactAction removeMyContactAction;
	
	/**
	 * Filled by initCards; switchSelectedTab looks up labels here, so tabs can only be switched
	 * after initCards has run.
	 */
	Map<String, JLabel> tablabelMap = new HashMap<String, JLabel>();
	/**
	 * Keyed by the ids in myAddressBookGroups; the group and contact refresh tasks fetch their
	 * target panels from here by those exact keys.
	 */
	Map<String, GroupPanel> myAddressBookGroupMap = new Hashtable<String, GroupPanel>();
	/**
	 * Entries that switchAddressBookEntry may select by chat id; an entry is only placed here when
	 * it is added with addHistorySet true, and it is dropped whenever it is removed.
	 */
	Set<EntryPanel> historySelectedEntrySet = new HashSet<EntryPanel>();
	
	/**
	 * Maps every live entry panel, across all three tabs, to the GroupPanel that contains it;
	 * adding and removing entries must keep this map in step with the components.
	 */
	Map<EntryPanel, GroupPanel> entryPanelMap = new HashMap<EntryPanel, GroupPanel>();
	
	/**
	 * One shared listener instance is attached to every entry panel this class creates.
	 */
	EntryPanelMouseListener epml = new EntryPanelMouseListener();

	BroadcastReceiver receiver = null;
	IntentFilter filter = null;
	
	/**
	 * Pending-refresh counters, raised for each change event that arrives while the panel is
	 * hidden; thisComponentShown only checks whether they are above zero, so many events collapse
	 * into one refresh.
	 */
	private AtomicInteger refreshEmployeeCount = new AtomicInteger(0);
	private AtomicInteger refreshGroupCount = new AtomicInteger(0);
	private AtomicInteger refreshMyContactCount = new AtomicInteger(0);
	private AtomicInteger refreshMeetmeCount = new AtomicInteger(0);
	
	/**
	 * Displays this JPanel inside a new JFrame.
	 */
	public static void main(String[] args) {
		// The constructor reads preferences through UCChatClient.context and registers a receiver
		// on it, so that context must already be usable before this frame is built.
		JFrame frame = new JFrame();
		frame.getContentPane().add(new AddressBookPanel());
		frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		frame.pack();
		frame.setVisible(true);
	}
	
	public AddressBookPanel() {
		// Maps the stored index to a sorting mode; initPopupSortingMode writes the same 0/1/2
		// mapping back when the user changes mode.
		int modeIndex = PreferencesUtil.getEmpBookMenuSelection(UCChatClient.context);
		if (modeIndex == 0) {
			sortingMode = AddressBookSortingMode.alphabet;
		} else if (modeIndex == 1) {
			sortingMode = AddressBookSortingMode.department;
		} else if (modeIndex == 2) {
			sortingMode = AddressBookSortingMode.status;
		} 
		
		// Order matters: initCards needs the tab labels that initGUI creates, and
		// initMyAddressBookDefaultGroups needs contentMyAddressBook to exist.
		initGUI();
		initCards();
		initReceiver();
		initMyAddressBookDefaultGroups();
		initContactEntryMenu();
	}
	
	/**
	 * Resets all three lists to the top; each reset is queued on the event thread, and the null
	 * checks cover scroll panes that initGUI may not have created if it failed partway.
	 */
	public void scrollTop() {
		if (spConferenceRoom != null){			
			SwingUtilities.invokeLater(new Runnable(){
				public void run() {
					spConferenceRoom.getVerticalScrollBar().setValue(0);
				}
			});
		}
		
		if (spMyAddressBook != null){
			SwingUtilities.invokeLater(new Runnable(){
				public void run() {
					spMyAddressBook.getVerticalScrollBar().setValue(0);
				}
			});
		}
		
		if (spCompany != null){
			SwingUtilities.invokeLater(new Runnable(){
				public void run() {
					spCompany.getVerticalScrollBar().setValue(0);
				}
			});
		}
	}

	/**
	 * Builds the whole component tree; any exception is printed and swallowed, so a failure leaves
	 * a partly built panel rather than failing the constructor.
	 */
	private void initGUI() {
		try {
			BorderLayout thisLayout = new BorderLayout();
			this.setLayout(thisLayout);
			this.setPreferredSize(new Dimension(300, 300));
			this.setBackground(Color.WHITE);
			// Showing the panel replays any refreshes that were deferred while it was hidden (see
			// thisComponentShown).
			this.addComponentListener(new ComponentAdapter() {
				public void componentShown(ComponentEvent evt) {
					thisComponentShown(evt);
				}
			});
			{// panelToolbar
				// The toolbar is a CardLayout with one card per tab, registered under the same
				// names as the tab content cards so that one switchSelectedTab call flips both.
				panelToolbar = new JPanel();
				panelToolbar.setLayout(panelToolbarLayout);
				this.add(panelToolbar, BorderLayout.NORTH);
				panelToolbar.setBorder(UIConstants.BORDER_SEARCH_TOOLBAR);
				panelToolbar.setBackground(UIConstants.BACKGROUND_SELECTED_TAB);
				{//panelToolbarCompany
					toolbarCompany = new JPanel();
					BorderLayout toolbarCompanyLayout = new BorderLayout();
					toolbarCompanyLayout.setHgap(5);
					toolbarCompany.setLayout(toolbarCompanyLayout);
					panelToolbar.add(toolbarCompany, CARD_COMPANY);
					toolbarCompany.setOpaque(false);
					//search field 
					{
						sfCompany = new SearchField();
						sfCompany.setSearchCallback(new SearchField.SearchCallback() {
							@Override
							public void doSearch(String key) {
								// Search is triggered through the SearchField callback; the
								// company search queries the database again for each key.
								searchCompany(key, true);
							}
						});						
						toolbarCompany.add(sfCompany, BorderLayout.CENTER);
					}
					//buttons
					{
						JPanel toolbarCompanyButtons = new JPanel();
						toolbarCompanyButtons.setLayout(new BorderLayout());
						toolbarCompanyButtons.setBorder(BorderFactory.createEmptyBorder());
						toolbarCompany.add(toolbarCompanyButtons, BorderLayout.EAST);
						toolbarCompanyButtons.setOpaque(false);
						{//fold all button
							btnFoldAll = new JLabel();
							toolbarCompanyButtons.add(btnFoldAll, BorderLayout.WEST);
							btnFoldAll.setIcon(UIConstants.ICON_FOLDALL);
							btnFoldAll.setToolTipText(I18NUtil.getString("common_btn_foldall"));
							btnFoldAll.setPreferredSize(new java.awt.Dimension(28, 28));
							btnFoldAll.setMinimumSize(new java.awt.Dimension(28, 28));
							btnFoldAll.setCursor(UIConstants.CURSOR_HAND);
							btnFoldAll.addMouseListener(new MouseAdapter() {
								public void mouseExited(MouseEvent evt) {
									// isEnabled() here resolves to the enclosing AddressBookPanel,
									// since MouseAdapter has no such method, so hover icons only
									// change while the whole panel is enabled; the release action
									// runs regardless.
									if (isEnabled()) {
										btnFoldAll.setIcon(UIConstants.ICON_FOLDALL);
									}
								}

								public void mouseEntered(MouseEvent evt) {
									if (isEnabled()) {
										btnFoldAll.setIcon(UIConstants.ICON_FOLDALL_OVER);
									}
								}

								public void mousePressed(MouseEvent evt) {
									if (isEnabled()) {
										btnFoldAll.setIcon(UIConstants.ICON_FOLDALL_OVER);
									}
								}

								public void mouseReleased(MouseEvent evt) {
									foldAll();
								}
							});
						}
						{//unfold all button
							btnUnfoldAll = new JLabel();
							toolbarCompanyButtons.add(btnUnfoldAll, BorderLayout.CENTER);
							btnUnfoldAll.setIcon(UIConstants.ICON_UNFOLDALL);
							btnUnfoldAll.setToolTipText(I18NUtil.getString("common_btn_unfoldall"));
							btnUnfoldAll.setPreferredSize(new java.awt.Dimension(28, 28));
							btnUnfoldAll.setMinimumSize(new java.awt.Dimension(28, 28));
							btnUnfoldAll.setCursor(UIConstants.CURSOR_HAND);							
							btnUnfoldAll.addMouseListener(new MouseAdapter() {
								public void mouseExited(MouseEvent evt) {
									if (isEnabled()) {
										btnUnfoldAll.setIcon(UIConstants.ICON_UNFOLDALL);
									}
								}

								public void mouseEntered(MouseEvent evt) {
									if (isEnabled()) {
										btnUnfoldAll.setIcon(UIConstants.ICON_UNFOLDALL_OVER);
									}
								}

								public void mousePressed(MouseEvent evt) {
									if (isEnabled()) {
										btnUnfoldAll.setIcon(UIConstants.ICON_UNFOLDALL_OVER);
									}
								}

								public void mouseReleased(MouseEvent evt) {
									unfoldAll();
								}
							});
							
						}
						{//sorting mode button
							btnCompanySort = new JLabel();
							toolbarCompanyButtons.add(btnCompanySort, BorderLayout.EAST);
							btnCompanySort.setIcon(UIConstants.ICON_SORT);
							btnCompanySort.setToolTipText(I18NUtil.getString("common_btn_sorting"));
							btnCompanySort.setPreferredSize(new java.awt.Dimension(28, 28));
							btnCompanySort.setMinimumSize(new java.awt.Dimension(28, 28));
							btnCompanySort.setCursor(UIConstants.CURSOR_HAND);
							btnCompanySort.addMouseListener(new MouseAdapter() {
								public void mouseExited(MouseEvent evt) {
									if (isEnabled()) {
										btnCompanySort.setIcon(UIConstants.ICON_SORT);
									}
								}

								public void mouseEntered(MouseEvent evt) {
									if (isEnabled()) {
										btnCompanySort.setIcon(UIConstants.ICON_SORT_OVER);
									}
								}

								public void mousePressed(MouseEvent evt) {
									if (isEnabled()) {
										btnCompanySort.setIcon(UIConstants.ICON_SORT_OVER);
									}
								}

								public void mouseReleased(MouseEvent evt) {
									if (popupSortingMode == null)
										initPopupSortingMode();

									// The popup is shown just below the button, shifted 13 pixels
									// left and 2 pixels up from its bottom edge.
									popupSortingMode.show(btnCompanySort, -13, btnCompanySort.getHeight() - 2);
								}
							});							
							
						}
					}
				}
				{//panelToolbarMyAddressBook
					toolbarMyAddressBook = new JPanel();
					BorderLayout toolbarMyAddressBookLayout = new BorderLayout();
					toolbarMyAddressBookLayout.setHgap(5);
					toolbarMyAddressBook.setLayout(toolbarMyAddressBookLayout);
					panelToolbar.add(toolbarMyAddressBook, CARD_MY_ADDRESS_BOOK);
					toolbarMyAddressBook.setOpaque(false);
					//search field 
					{
						sfMyAddressBook = new SearchField();
						sfMyAddressBook.setSearchCallback(new SearchField.SearchCallback() {
							@Override
							public void doSearch(String key) {
								searchMyAddressBook(key);
							}
						});						
						toolbarMyAddressBook.add(sfMyAddressBook, BorderLayout.CENTER);
					}					
					//buttons
					{
						{
							btnAddContact = new JLabel();
							toolbarMyAddressBook.add(btnAddContact, BorderLayout.EAST);
							btnAddContact.setIcon(UIConstants.ICON_ADD_CONTACT);
							btnAddContact.setToolTipText(I18NUtil.getString("abook_btn_addcontact"));
							btnAddContact.setPreferredSize(new java.awt.Dimension(28, 28));
							btnAddContact.setMinimumSize(new java.awt.Dimension(28, 28));
							btnAddContact.setCursor(UIConstants.CURSOR_HAND);
							btnAddContact.addMouseListener(new MouseAdapter() {
								public void mouseExited(MouseEvent evt) {
									if (isEnabled()) {
										btnAddContact.setIcon(UIConstants.ICON_ADD_CONTACT);
									}
								}

								public void mouseEntered(MouseEvent evt) {
									if (isEnabled()) {
										btnAddContact.setIcon(UIConstants.ICON_ADD_CONTACT_OVER);
									}
								}

								public void mousePressed(MouseEvent evt) {
									if (isEnabled()) {
										btnAddContact.setIcon(UIConstants.ICON_ADD_CONTACT_OVER);
									}
								}

								public void mouseReleased(MouseEvent evt) {
									// Opens the add-contact dialog centred on the main panel; the
									// new contact is expected to show up through a later refresh
									// of the personal list.
									if (isEnabled()) {
										AddMyContactDialog acd = new AddMyContactDialog(UCChatClient.getInstance());
										acd.setLocationRelativeTo(UCChatClient.getInstance().getMainPanel());
										acd.showDialog(); 
									}
								}
							});							
						}
					}					
				}
				{// ConferenceRoom
					toolbarConferenceRoom = new JPanel();
					BorderLayout toolbarConferenceRoomLayout = new BorderLayout();
					toolbarConferenceRoomLayout.setHgap(5);
					toolbarConferenceRoom.setLayout(toolbarConferenceRoomLayout);
					panelToolbar.add(toolbarConferenceRoom, CARD_CONFERENCE_ROOM);
					toolbarConferenceRoom.setOpaque(false);
					{
						sfConferenceRoom = new SearchField();
						sfConferenceRoom.setSearchCallback(new SearchField.SearchCallback() {
							@Override
							public void doSearch(String key) {
								searchConferenceRoom(key);
							}
						});						
						toolbarConferenceRoom.add(sfConferenceRoom, BorderLayout.CENTER);
					}
				}
				
			}
			{//panelContent
				panelContent = new JPanel();
				BorderLayout panelContentLayout = new BorderLayout();
				panelContent.setLayout(panelContentLayout);
				this.add(panelContent, BorderLayout.CENTER);
				{//tab area
					tabArea = new JPanel();
					panelContent.add(tabArea, BorderLayout.NORTH);
					GridBagLayout tabAreaLayout = new GridBagLayout();
					tabArea.setLayout(tabAreaLayout);
					{
						{
							tablabelCompany = new JLabel();
							// Each of the three tab labels gets a weight of 0.333 so they split
							// the width equally, while the zero-weight separators at columns 1 and
							// 3 keep a fixed 1-pixel width; ipady of 12 makes the labels taller.
							tabArea.add(tablabelCompany, new GridBagConstraints(0, 0, 1, 1, 0.333d, 0.0d, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 12));
							tablabelCompany.setBackground(BACKGROUND_SELECTED_TAB);
							tablabelCompany.setText(I18NUtil.getString("contact_toptab_business"));
							tablabelCompany.setFont(UIConstants.FONT_14_BOLD);
							tablabelCompany.setHorizontalAlignment(SwingConstants.CENTER);
							tablabelCompany.setOpaque(true);
							tablabelCompany.putClientProperty("tabName", CARD_COMPANY);
							tablabelCompany.addMouseListener(new MouseAdapter() {
								public void mousePressed(MouseEvent evt) {
									// Any press selects the tab; a left-button double-click also
									// expands or collapses every group in that tab through
									// toggleGroupPanelExpanded.
									switchSelectedTab(CARD_COMPANY);
									if (evt.getButton() == MouseEvent.BUTTON1) {
										if (evt.getClickCount() == 2) {
											toggleGroupPanelExpanded(contentCompany);
										}
									}									
								}
								
							});
						}
						{
							jSeparator1 = new JSeparator();
							tabArea.add(jSeparator1, new GridBagConstraints(1, 0, 1, 1, 0.0d, 1.0d, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
							jSeparator1.setOrientation(SwingConstants.VERTICAL);
							jSeparator1.setForeground(BACKGROUND_TAB_SEPARATOR);
							jSeparator1.setBackground(BACKGROUND_TAB_SEPARATOR);
							jSeparator1.setPreferredSize(new java.awt.Dimension(1, 20));
							jSeparator1.setMinimumSize(new java.awt.Dimension(1, 20));
						}
						{
							tablabelMyAddressBook = new JLabel();
							tabArea.add(tablabelMyAddressBook, new GridBagConstraints(2, 0, 1, 1, 0.333d, 0.0d, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 12));
							tablabelMyAddressBook.setBackground(BACKGROUND_UNSELECTED_TAB);
							tablabelMyAddressBook.setText(I18NUtil.getString("contact_toptab_personal"));
							tablabelMyAddressBook.setFont(UIConstants.FONT_14_BOLD);
							tablabelMyAddressBook.setHorizontalAlignment(SwingConstants.CENTER);
							tablabelMyAddressBook.setOpaque(true);
							tablabelMyAddressBook.putClientProperty("tabName", CARD_MY_ADDRESS_BOOK);
							tablabelMyAddressBook.addMouseListener(new MouseAdapter() {
								public void mousePressed(MouseEvent evt) {
									switchSelectedTab(CARD_MY_ADDRESS_BOOK);									
									if (evt.getButton() == MouseEvent.BUTTON1) {
										if (evt.getClickCount() == 2) {
											toggleGroupPanelExpanded(contentMyAddressBook);
										}
									}												
								}
								
							});
						}
						{
							jSeparator2 = new JSeparator();
							tabArea.add(jSeparator2, new GridBagConstraints(3, 0, 1, 1, 0.0d, 1.0d, GridBagConstraints.CENTER, GridBagConstraints.VERTICAL, new Insets(0, 0, 0, 0), 0, 0));
							jSeparator2.setOrientation(SwingConstants.VERTICAL);
							jSeparator2.setForeground(BACKGROUND_TAB_SEPARATOR);
							jSeparator2.setBackground(BACKGROUND_TAB_SEPARATOR);
							jSeparator2.setPreferredSize(new java.awt.Dimension(1, 20));
							jSeparator2.setMinimumSize(new java.awt.Dimension(1, 20));
						}
						{
							tablabelConferenceRoom = new JLabel();
							tabArea.add(tablabelConferenceRoom, new GridBagConstraints(4, 0, 1, 1, 0.333d, 0.0d, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 12));
							tablabelConferenceRoom.setBackground(BACKGROUND_UNSELECTED_TAB);
							tablabelConferenceRoom.setText(I18NUtil.getString("contact_toptab_meeting"));
							tablabelConferenceRoom.setFont(UIConstants.FONT_14_BOLD);
							tablabelConferenceRoom.setHorizontalAlignment(SwingConstants.CENTER);
							tablabelConferenceRoom.setOpaque(true);
							tablabelConferenceRoom.putClientProperty("tabName", CARD_CONFERENCE_ROOM);
							tablabelConferenceRoom.addMouseListener(new MouseAdapter() {
								public void mousePressed(MouseEvent evt) {
									// The conference tab has no double-click toggle, because its
									// content is a single GroupPanel rather than a container of
									// groups.
									switchSelectedTab(CARD_CONFERENCE_ROOM);
								}
								
							});							
						}
					}
				}
				{
					tabContent = new JPanel();
					tabContent.setLayout(tabContentLayout);
					panelContent.add(tabContent, BorderLayout.CENTER);
					tabContent.setBackground(Color.WHITE);					
					{
						{//panelCompany
							tabpanelCompany = new JPanel();
							BorderLayout tabpanelCompanyLayout = new BorderLayout();
							tabpanelCompany.setLayout(tabpanelCompanyLayout);
							tabContent.add(tabpanelCompany, CARD_COMPANY);
							tabpanelCompany.setBackground(Color.WHITE);
							{
								spCompany = new UCScrollPane(60);
								tabpanelCompany.add(spCompany, BorderLayout.CENTER);
								spCompany.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
								contentCompany = new JPanel() {
									// force horizontal expand
									public Dimension getPreferredSize() {
										// Preferred width is the tab panel width minus the
										// vertical scrollbar width, so the content fills the
										// viewport without a horizontal scrollbar; for example, a
										// 300-pixel tab with a 15-pixel scrollbar gives 285, while
										// the height still comes from the layout.
										int prefWidth = tabpanelCompany.getWidth() - spCompany.getVerticalScrollBar().getWidth();
										int prefHeight = super.getPreferredSize().height;
										return new Dimension(prefWidth, prefHeight);
									}
								};
								spCompany.setViewportView(contentCompany);
								BoxLayout contentCompanyLayout = new BoxLayout(contentCompany, BoxLayout.Y_AXIS);
								contentCompany.setLayout(contentCompanyLayout);
								contentCompany.setBackground(Color.WHITE);
							}
						}
						{//panelMyAddressBook
							tabpanelMyAddressBook = new JPanel();
							BorderLayout tabpanelMyAddressBookLayout = new BorderLayout();
							tabpanelMyAddressBook.setLayout(tabpanelMyAddressBookLayout);
							tabContent.add(tabpanelMyAddressBook, CARD_MY_ADDRESS_BOOK);
							tabpanelMyAddressBook.setBackground(Color.WHITE);
							{
								spMyAddressBook = new UCScrollPane(60);
								tabpanelMyAddressBook.add(spMyAddressBook, BorderLayout.CENTER);
								spMyAddressBook.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
								contentMyAddressBook = new JPanel() {
									// force horizontal expand
									public Dimension getPreferredSize() {
										int prefWidth = tabpanelMyAddressBook.getWidth() - spMyAddressBook.getVerticalScrollBar().getWidth();
										int prefHeight = super.getPreferredSize().height;
										return new Dimension(prefWidth, prefHeight);
									}
								};
								spMyAddressBook.setViewportView(contentMyAddressBook);
								BoxLayout contentMyAddressBookLayout = new BoxLayout(contentMyAddressBook, BoxLayout.Y_AXIS);
								contentMyAddressBook.setLayout(contentMyAddressBookLayout);
								contentMyAddressBook.setBackground(Color.WHITE);
							}							
						}						
						{//panelConferenceRoom
							tabpanelConferenceRoom = new JPanel();
							BorderLayout tabpanelConferenceRoomLayout = new BorderLayout();
							tabpanelConferenceRoom.setLayout(tabpanelConferenceRoomLayout);
							tabContent.add(tabpanelConferenceRoom, CARD_CONFERENCE_ROOM);
							tabpanelConferenceRoom.setBackground(Color.WHITE);
							{
								spConferenceRoom = new UCScrollPane(60);
								tabpanelConferenceRoom.add(spConferenceRoom, BorderLayout.CENTER);
								spConferenceRoom.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
								// Built as a non-nested GroupPanel; refreshMeetmeList and
								// updateMeetme add MeetmeEntryPanels straight into it.
								contentConferenceRoom = new GroupPanel("ConferenceRoom", "ConferenceRoom", false) {
									// force horizontal expand
									public Dimension getPreferredSize() {
										int prefWidth = tabpanelConferenceRoom.getWidth() - spConferenceRoom.getVerticalScrollBar().getWidth();
										int prefHeight = super.getPreferredSize().height;
										return new Dimension(prefWidth, prefHeight);
									}
								};
								spConferenceRoom.setViewportView(contentConferenceRoom);
								contentConferenceRoom.setBackground(Color.WHITE);
							}
						}
					}
				}				
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
	private void initCards() {
		// The map must be filled before switchSelectedTab, which looks up the label by card name
		// and would fail on a missing key.
		tablabelMap.put(CARD_COMPANY, tablabelCompany);
		tablabelMap.put(CARD_MY_ADDRESS_BOOK, tablabelMyAddressBook);
		tablabelMap.put(CARD_CONFERENCE_ROOM, tablabelConferenceRoom);
		
		this.switchSelectedTab(CARD_COMPANY);
	}
	
	private void initReceiver() {
		// Routes each broadcast action to a handler; Throwable is caught and logged so that a bad
		// intent does not propagate out of onReceive.
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					String action = intent.getAction();
					Bundle bundle = intent.getExtras();
					Log.d(AddressBookPanel.class.getSimpleName(), " 收到廣播:" + action);
					if (action.equals("ezuc.intent.action.event.COMPANY_NAME_CHANGE")) {
						web_companyNameChanged();
					} else if (action.equals("ezuc.intent.action.event.CONTACT_LIST_CHANGED")) {
						//指定Type
						int type = intent.getIntExtra("type", -1);
						// Type 0 and type 1 both refresh employees and groups; any other value,
						// including the -1 default when the extra is absent, does nothing.
						switch (type) {
						case 0:
							web_employeeListChanged();
							web_groupListChanged();
							break;
						case 1:
							web_employeeListChanged();
							web_groupListChanged();
							break;
						}
					} else if (action.equals("ezuc.intent.action.event.GROUP_LIST_CHANGED")) {
						web_groupListChanged();
					} else if (action.equals("ezuc.intent.action.event.EXTERNAL_CONTACT_LIST_CHANGED")) {
						web_myContactListChanged();
						web_groupListChanged();
					} else if (action.equals("ezuc.intent.action.event.MEETME_CHANGED")) {
						// Updates one room by numeric id; when a room JID is also supplied, the
						// chat-room and meetme panels for that JID are refreshed as well.
						long roomId = intent.getLongExtra("roomId", -1);
						web_meetmeChanged(roomId);
						if (intent.hasExtra("roomJID")) {
							String roomJid = intent.getStringExtra("roomJID");
							chat_roomInfoUpdated(roomJid);
						}
					} else if (action.equals("ezuc.intent.action.event.MEETME_LIST_CHANGED")) {
						// 會議室列表改變 , 更新UI顯示
						web_meetmeListChanged();
					} else if (action.equals("ezuc.intent.action.event.MEETME_PHONE_PREFIX_CHANGED")) {
						// 會議室號碼前綴改變 , 更新UI顯示
						web_meetmeListChanged();
						web_groupListChanged();
					} else if (action.equals("ezuc.intent.action.event.MEETME_USER_LIST_CHANGED")) {
						// 會議室的 users改變 , 更新UI顯示
						if (intent.hasExtra("roomId")) {
							// Only a real room id triggers the update, and even then the whole
							// meetme list is refreshed rather than the single room.
							Long roomId = intent.getLongExtra("roomId", -1);
							if (roomId != -1) {
								web_meetmeListChanged();
							}
						}
					} else if (action.equals("ezuc.intent.action.event.CHAT_PARTICIPANT_CHANGED")) {
						// 聊天室的參于者改變
						chat_participantChanged(intent);
					} else if (action.equals("ezuc.intent.action.event.CHAT_ROOM_INFO_UPDATE")) {
						// 聊天室資訊改變,更新UI顯示
						String roomJid = bundle.getString("roomJID");
						chat_roomInfoUpdated(roomJid);
					} else if (action.equals("ezuc.intent.action.event.CONTACT_PHOTO_CHANGED")) {
						// 通訊錄聯絡人的大頭貼改變,更新UI顯示
						String jid = intent.getStringExtra("jid");
						web_photoChanged(jid);
						web_groupListChanged();
					} else if (action.equals("ezuc.intent.action.event.EXTERNAL_PHOTO_CHANGED")) {
						// 通訊錄聯絡人的大頭貼改變,更新UI顯示
						long contactId = intent.getLongExtra("id", -1);
						web_externalPhotoChanged(contactId);
					} else if (action.equals("ezuc.intent.action.event.PHONE_EMP_STATUS_CHANGED")) {
						// 員工號碼狀態改變
						List<String> empIds = intent.getStringArrayListExtra("employeeIdList");
						phone_emp_statusChanged(empIds);
					} else if (action.equals("ezuc.intent.action.event.PHONE_LOC_STATUS_CHANGED")) {
						// 小機狀態改變
						List<String> locJids = intent.getStringArrayListExtra("locationJidList");
						phone_loc_statusChanged(locJids);
					} 
				} catch (Throwable t) {
					Log.e(AddressBookPanel.class.getSimpleName(), "ERROR:" + t.getMessage(), t);
				}
			}
		};

		// The filter lists exactly the actions handled above; an action removed here would never
		// reach onReceive even though its branch remains.
		filter = new IntentFilter();
		filter.addAction("ezuc.intent.action.event.COMPANY_NAME_CHANGE");
		filter.addAction("ezuc.intent.action.event.CONTACT_LIST_CHANGED");
		filter.addAction("ezuc.intent.action.event.GROUP_LIST_CHANGED");
		filter.addAction("ezuc.intent.action.event.EXTERNAL_CONTACT_LIST_CHANGED");
		filter.addAction("ezuc.intent.action.event.MEETME_CHANGED");
		filter.addAction("ezuc.intent.action.event.MEETME_LIST_CHANGED");
		filter.addAction("ezuc.intent.action.event.MEETME_USER_LIST_CHANGED");
		filter.addAction("ezuc.intent.action.event.CHAT_PARTICIPANT_CHANGED");
		filter.addAction("ezuc.intent.action.event.CHAT_ROOM_INFO_UPDATE");
		filter.addAction("ezuc.intent.action.event.CONTACT_PHOTO_CHANGED");
		filter.addAction("ezuc.intent.action.event.EXTERNAL_PHOTO_CHANGED");
		filter.addAction("ezuc.intent.action.event.PHONE_EMP_STATUS_CHANGED");
		filter.addAction("ezuc.intent.action.event.PHONE_LOC_STATUS_CHANGED");
		filter.addAction("ezuc.intent.action.event.MEETME_PHONE_PREFIX_CHANGED");
		UCChatClient.context.registerReceiver(receiver, filter);
	}
	
	private void initMyAddressBookDefaultGroups() {
		// Clears the map and the container first, so calling this again (as release does) replaces
		// the groups instead of duplicating them.
		myAddressBookGroupMap.clear();
		contentMyAddressBook.removeAll();
		
		for (String myAddressBookGroup : myAddressBookGroups) {
			String groupName = null;
			GroupPanel groupPanel = null;
			if ("contactGroup.favorite".equals(myAddressBookGroup)) {
				groupName = I18NUtil.getString("abook_my_favorites");
				groupPanel = new GroupPanel(myAddressBookGroup, groupName, null, GroupPanelType.general, this);
			} else if ("contactGroup.myContact".equals(myAddressBookGroup)) {
				groupName = I18NUtil.getString("abook_mycontact_list");
				groupPanel = new GroupPanel(myAddressBookGroup, groupName, null, GroupPanelType.general, this);
			} else if ("contactGroup.myChatRoom".equals(myAddressBookGroup)) {
				groupName = I18NUtil.getString("abook_my_chatrooms");
				groupPanel = new GroupPanel(myAddressBookGroup, groupName, null, GroupPanelType.general, this);
			}
			
			// Guards against ids in myAddressBookGroups that have no matching branch above; such
			// ids get no panel and no map entry.
			if (groupPanel == null) 
				continue;
			
			// The expanded state is restored per group id from preferences, collapsed meaning not
			// expanded.
			boolean collapse = PreferencesUtil.isGeneralBookGroupCollapsed(UCChatClient.context, myAddressBookGroup);		
			groupPanel.setExpanded(!collapse);
			if (myAddressBookGroup.equals("abook_my_favorites")) {
				groupPanel.putClientProperty(KEY_FAVORITE_MENU, Boolean.TRUE);
			}
			myAddressBookGroupMap.put(myAddressBookGroup, groupPanel);
			contentMyAddressBook.add(groupPanel);
		}
		contentMyAddressBook.revalidate();
		contentMyAddressBook.repaint();
	}	
	
	/**
	 * Builds one popup per entry kind; each popup gets its own ChatAction but keeps its voice and
	 * favorite actions in fields, and every popup shares myPopupMenuListener so the menu highlight
	 * is cleared on close.
	 */
	private void initContactEntryMenu() {
		popupEmployeeEntry = new JPopupMenu();
		popupEmployeeEntry.addPopupMenuListener(myPopupMenuListener);
		popupEmployeeEntry.add(new ChatAction());
		popupEmployeeEntry.add(employeeVoiceChatAction = new VoiceChatAction());
		popupEmployeeEntry.add(new DetailAction());
		popupEmployeeEntry.addSeparator();
		popupEmployeeEntry.add(employeeFavoriteAction = new FavoriteAction());
		
		popupChatRoomEntry = new JPopupMenu();
		popupChatRoomEntry.addPopupMenuListener(myPopupMenuListener);
		popupChatRoomEntry.add(new ChatAction());
		popupChatRoomEntry.add(chatroomVoiceChatAction = new VoiceChatAction());
		popupChatRoomEntry.addSeparator();
		popupChatRoomEntry.add(chatroomFavoriteAction = new FavoriteAction());
		
		popupConfRoomJoinEntry = new JPopupMenu();
		popupConfRoomJoinEntry.addPopupMenuListener(myPopupMenuListener);
		popupConfRoomJoinEntry.add(new ChatAction());
		popupConfRoomJoinEntry.add(confroomVoiceChatAction = new VoiceChatAction());
		popupConfRoomJoinEntry.addSeparator();
		popupConfRoomJoinEntry.add(confroomFavoriteAction = new FavoriteAction());
		popupConfRoomJoinEntry.add(new ShowMeetmeMemberAction());
		popupConfRoomJoinEntry.add(new ExitMeetmeAction());		
		
		popupConfRoomLeaveEntry = new JPopupMenu();
		popupConfRoomLeaveEntry.addPopupMenuListener(myPopupMenuListener);
		popupConfRoomLeaveEntry.add(new JoinMeetmeAction());		
				
		popupMyContactEntry = new JPopupMenu();
		popupMyContactEntry.addPopupMenuListener(myPopupMenuListener);
		popupMyContactEntry.add(removeMyContactAction = new RemoveMyContactAction());
		
	}	
	
	private void initPopupSortingMode() {
		// The callback stores the new mode, persists it with the same index mapping the
		// constructor reads, and rebuilds the company list in the new grouping.
		popupSortingMode = new SortingModePopup(UCChatClient.getInstance(), sortingMode, new SortingModePopup.SortingModeCallback() {
			@Override
			public void onSortingModeChanged(AddressBookSortingMode mode) {
				sortingMode = mode;
				if (sortingMode == AddressBookSortingMode.alphabet) {
					PreferencesUtil.setEmpBookMenuSelection(UCChatClient.context, 0);
				} else if (sortingMode == AddressBookSortingMode.department) {
					PreferencesUtil.setEmpBookMenuSelection(UCChatClient.context, 1);
				} else if (sortingMode == AddressBookSortingMode.status) {
					PreferencesUtil.setEmpBookMenuSelection(UCChatClient.context, 2);
				}
				refreshEmployeeList();
			}
		});		
	}

	/**
	 * Resets the panel to its initial state: search keys cleared, entry bookkeeping and selection
	 * dropped, all three lists emptied, default personal groups rebuilt and the company tab shown
	 * again.
	 */
	public void release(){
		sfCompany.clearSearchKey();
		sfMyAddressBook.clearSearchKey();
		sfConferenceRoom.clearSearchKey();
		
		// The maps are cleared before the components are removed, so no later lookup can return a
		// panel that has already left the tree.
		entryPanelMap.clear();
		historySelectedEntrySet.clear();
		menuDisplayedEntryPanel = null;
		selectedEntryPanel = null;
				
		contentCompany.removeAll();
		contentCompany.revalidate();
		contentCompany.repaint();
		contentMyAddressBook.removeAll();
		contentMyAddressBook.revalidate();
		contentMyAddressBook.repaint();
		contentConferenceRoom.clearContentComponent();
		contentConferenceRoom.revalidate();
		contentConferenceRoom.repaint();
		
		initMyAddressBookDefaultGroups();
		switchSelectedTab(CARD_COMPANY);
	}	
	
	/**
	 * Filters the company tab by hiding entries rather than rebuilding it; for example, the key
	 * "Al" becomes "al", the query for the current sorting mode returns matching contacts, every
	 * entry is hidden, and entries whose chat id equals a result's JID are shown again.
	 */
	private void searchCompany(String key, boolean expandGroup) {
		String searchKey = key.toLowerCase();

		// list all
		if (TextUtils.isBlank(searchKey)) {
			// A blank key shows every entry again, after which each group is shown only if it has
			// visible entries and its title is updated from that count.
			List<Component> groupPanes = GraphicUtil.getChildComponent(contentCompany, GroupPanel.class);
			for (Component comp : groupPanes) {
				GroupPanel groupPane = (GroupPanel) comp;
				Component[] comps = groupPane.getContentComponents();
				for (Component comp1 : comps) {
					if (comp1 instanceof EntryPanel) {
						comp1.setVisible(true);
					}
				}
			}
			for (Component comp : groupPanes) {
				GroupPanel groupPane = (GroupPanel) comp;
				groupPane.setVisible(groupPane.getVisibleContentComponentCount() > 0);
				groupPane.updateTitleByVisibleComponentCount();
			}

			return;
		}

		List<AddressBookGroup<LiteContact>> groupList = null;
		Set<String> participaint = new HashSet<String>();
		// Uses the same query per sorting mode as RefreshEmployeeListTask, here limited by the
		// search key.
		switch (sortingMode) {
		case alphabet:
			groupList = UCDBContact.getContactsOrderByName(UCChatClient.context, searchKey, -1, participaint);
			break;
		case department:
			groupList = UCDBContact.getContactsOrderByGroup(UCChatClient.context, searchKey, -1, participaint);
			Collections.sort(groupList, new DepartmentContactListSorter(UCChatClient.context));
			break;
		case status:
			groupList = UCDBContact.getContactsOrderByPresence(UCChatClient.context, searchKey, -1, participaint);
			break;
		}
	
		LiteContactListGenericSorter sorter = new LiteContactListGenericSorter();
		if (groupList != null) {
			for (AddressBookGroup<LiteContact> group : groupList) {
				Collections.sort(group.getDataList(), sorter);
			}
		}			
		
		// hide all
		{
			List<Component> groupPanes = GraphicUtil.getChildComponent(contentCompany, GroupPanel.class);
			for (Component comp : groupPanes) {
				GroupPanel groupPane = (GroupPanel) comp;
				Component[] comps = groupPane.getContentComponents();
				for (Component comp1 : comps) {
					if (comp1 instanceof EntryPanel) {
						comp1.setVisible(false);
					}
				}
			}
		}
		
		for (AddressBookGroup<LiteContact> groupData : groupList) {
			for (LiteContact contact : groupData.getDataList()) {
				//exact
				Collection<EmployeeEntryPanel> entryPanels = findEmployeeEntryPanel(contact.getJid());
				for (EmployeeEntryPanel entryPanel : entryPanels) {	
					entryPanel.setVisible(true);
				}
			}
		}

		// A group stays visible only if at least one of its entries matched, so groups with no
		// hits disappear until the key changes.
		List<Component> groupPanes = GraphicUtil.getChildComponent(contentCompany, GroupPanel.class);
		for (Component comp : groupPanes) {
			GroupPanel groupPane = (GroupPanel) comp;
			groupPane.setVisible(groupPane.getVisibleContentComponentCount() > 0);
			groupPane.updateTitleByVisibleComponentCount();
		}		
	}
	
	/**
	 * Filters the personal tab: favorites, chat rooms and personal contacts matching the key are
	 * merged into one result list, every entry is hidden, and entries for each result are shown
	 * again by JID, room id or contact id.
	 */
	private void searchMyAddressBook(String key) {
		String searchKey = key.toLowerCase();

		// list all
		if (TextUtils.isBlank(searchKey)) {
			List<Component> groupPanes = GraphicUtil.getChildComponent(contentMyAddressBook, GroupPanel.class);
			for (Component comp : groupPanes) {
				GroupPanel groupPane = (GroupPanel) comp;
				Component[] comps = groupPane.getContentComponents();
				for (Component comp1 : comps) {
					if (comp1 instanceof EntryPanel) {
						comp1.setVisible(true);
					}
				}
			}

			for (Component comp : groupPanes) {
				GroupPanel groupPane = (GroupPanel) comp;
				groupPane.setVisible(groupPane.getVisibleContentComponentCount() > 0);
				groupPane.updateTitleByVisibleComponentCount();
				// setMode(false) takes the groups out of search mode when the key is cleared;
				// setMode(true) below puts them into it.
				groupPane.setMode(false);
			}

			return;
		}
		// The queries receive the raw key, while the blank test above uses the lowercased copy.
		List<Object> resultList = UCDBGroup.findMyFavoriteGroup(UCChatClient.context, key, true, true);
		List<Object> chatRoomList = UCDBGroup.findMyChatRoomGroup(UCChatClient.context, key);
		List<AddressBookGroup<Object>> myContactGroupList = UCDBExternalContact.findExternalContacts(UCChatClient.context, key);
		
		// If the favorites query returned null, the chat-room list becomes the result list;
		// doUnionResult then appends personal contacts not already present.
		if (resultList != null) {
			if (chatRoomList != null) {
				resultList.addAll(chatRoomList);
			}
		} else {
			resultList = chatRoomList;
		}
		
		if (myContactGroupList != null) {
			for (AddressBookGroup<Object> objList : myContactGroupList) {
				doUnionResult(objList.getDataList(), resultList);
			}
		}
		// hide all
		{
			List<Component> groupPanes = GraphicUtil.getChildComponent(contentMyAddressBook, GroupPanel.class);
			for (Component comp : groupPanes) {
				GroupPanel groupPane = (GroupPanel) comp;
				Component[] comps = groupPane.getContentComponents();
				for (Component comp1 : comps) {
					if (comp1 instanceof EntryPanel) {
						comp1.setVisible(false);
					}
				}
			}
		}
		
		for (Object result : resultList) {
			if (result instanceof LiteContact) {
				LiteContact contact = (LiteContact) result;
				Collection<EmployeeEntryPanel> entryPanels = findEmployeeEntryPanel(contact.getJid());
				for (EmployeeEntryPanel entryPanel : entryPanels) {
					entryPanel.setVisible(true);
				}
			} else if (result instanceof ChatRoomInfo) {
				// A chat-room result reveals both chat-room and meetme panels with that id, since
				// favorites and the chat-room group can hold either kind.
				ChatRoomInfo chatroom = (ChatRoomInfo) result;
				Collection<MeetmeEntryPanel> meetmeEPs = findMeetmeEntryPanel(chatroom.getChatRoomId());
				for (MeetmeEntryPanel entryPanel : meetmeEPs) {
					entryPanel.setVisible(true);
				}
				Collection<ChatRoomEntryPanel> chatroomEPs = findRoomEntryPanel(chatroom.getChatRoomId());
				for (ChatRoomEntryPanel entryPanel : chatroomEPs) {
					entryPanel.setVisible(true);
				}
			} else if (result instanceof LiteMyContact) {
				LiteMyContact myContact = (LiteMyContact) result;
				Collection<MyContactEntryPanel> entryPanels = findMyContactEntryPanel(myContact.getId());
				for (MyContactEntryPanel entryPanel : entryPanels) {
					entryPanel.setVisible(true);
				}
			}
		}
		
		List<Component> groupPanes = GraphicUtil.getChildComponent(contentMyAddressBook, GroupPanel.class);
		for (Component comp : groupPanes) {
			GroupPanel groupPane = (GroupPanel) comp;
			
			groupPane.setVisible(groupPane.getVisibleContentComponentCount() > 0);
			groupPane.updateTitleByVisibleComponentCount();
			groupPane.setMode(true);// 搜尋模式下不收合
		}		
	}

	/**
	 * Appends each contact, personal contact or chat room from dataList unless an item of the same
	 * kind and identity is already in result; other types are dropped. For example, if result
	 * holds contact JID a and dataList is [contact a, personal contact 7], only personal contact 7
	 * is added.
	 */
	private void doUnionResult(List<Object> dataList, List<Object> result) {
		for (Object item : dataList) {
			if (item instanceof LiteContact) {
				LiteContact contact = (LiteContact) item;
				boolean inList = isInSearchList(result, contact);
				if (!inList) {
					result.add(contact);
				}
			} else if (item instanceof LiteMyContact) {
				LiteMyContact myContact = (LiteMyContact) item;
				boolean inList = isInSearchList(result, myContact);
				if (!inList) {
					result.add(myContact);
				}
			} else if (item instanceof ChatRoomInfo) {
				ChatRoomInfo chatRoom = (ChatRoomInfo) item;
				boolean inList = isInSearchList(result, chatRoom);
				if (!inList) {
					result.add(chatRoom);
				}
			}

		}
	}

	/**
	 * Identity is the JID; a contact with a null JID never counts as present, so it is always
	 * appended.
	 */
	private boolean isInSearchList(List<Object> result, LiteContact data) {
		boolean inList = false;
		for (Object item : result) {
			if (item instanceof LiteContact) {
				LiteContact contact = (LiteContact) item;
				if (data.getJid() != null && data.getJid().equals(contact.getJid())) {
					inList = true;
					break;
				}
			}
		}
		return inList;
	}
	
	/**
	 * Identity is the numeric id, compared by value after unboxing both Longs.
	 */
	private boolean isInSearchList(List<Object> result, LiteMyContact data) {
		boolean inList = false;
		for (Object item : result) {
			if (item instanceof LiteMyContact) {
				LiteMyContact contact = (LiteMyContact) item;
				if (data.getId().longValue() == contact.getId().longValue()) {
					inList = true;
					break;
				}
			}
		}
		return inList;
	}	
	
	/**
	 * Identity is the chat room id string compared with equals, so ids differing only in case
	 * count as different rooms.
	 */
	private boolean isInSearchList(List<Object> result, ChatRoomInfo data) {
		boolean inList = false;
		for (Object item : result) {
			if (item instanceof ChatRoomInfo) {
				ChatRoomInfo chatRoom = (ChatRoomInfo) item;
				if (data.getChatRoomId().equals(chatRoom.getChatRoomId())) {
					inList = true;
					break;
				}
			}
		}
		return inList;
	}	
	
	/**
	 * Shows a meetme entry when the lowercased key is a substring of its display name, its
	 * prefixed phone number or its summary; for example, prefix "8" and number "123" give "8123",
	 * which the key "81" matches. An empty key matches everything, since indexOf("") is 0.
	 */
	private void searchConferenceRoom(String key) {
		key = key.toLowerCase();		

		String meetmePrefix = OutboundPrefixManager.getMeetmePrefix(UCChatClient.context);		
		// Only MeetmeEntryPanels in the conference list are filtered here; this path neither uses
		// entryPanelMap nor updates any group title.
		Component[] entryPanels = contentConferenceRoom.getContentComponents(MeetmeEntryPanel.class);
		for (Component mepComp : entryPanels) {
			MeetmeEntryPanel entryPanel = (MeetmeEntryPanel) mepComp;
			String displayName = entryPanel.getDisplayName() == null ? "" : entryPanel.getDisplayName().toLowerCase();
			String phoneNumber = entryPanel.getPhoneNumber() == null ? "" : meetmePrefix + entryPanel.getPhoneNumber().toLowerCase();
			String summary = entryPanel.getSummary() == null ? "" : entryPanel.getSummary().toLowerCase();
			entryPanel.setVisible(  (displayName != null && displayName.indexOf(key) >= 0) 
					|| 				(phoneNumber != null && phoneNumber.indexOf(key) >= 0)
					|| 				(summary != null && summary.indexOf(key) >= 0));
		}
	}	
	
	
	/**
	 * Creates an employee entry, starts it unselected, attaches the shared mouse listener, inserts
	 * it at index within the group, and records the group in entryPanelMap; addHistorySet also
	 * makes it selectable through switchAddressBookEntry.
	 */
	private EmployeeEntryPanel addEmployeeEntryPanel(LiteContact contact, String displayName, int index, GroupPanel groupPanel, boolean addHistorySet) {
		EmployeeEntryPanel eep = new EmployeeEntryPanel(contact, displayName);
		eep.setSelected(false);
		eep.addMouseListener(epml);		
		groupPanel.addContentComponent(eep, index);
		groupPanel.revalidate();
		groupPanel.repaint();
		entryPanelMap.put(eep, groupPanel);
		if (addHistorySet) {
			historySelectedEntrySet.add(eep);
		}
		return eep;
	}
	
	/**
	 * Same add pattern as addEmployeeEntryPanel, for a conference room.
	 */
	private MeetmeEntryPanel addMeetmeEntryPanel(LiteConferenceRoom liteConfRoom, int index, GroupPanel groupPanel, boolean addHistorySet) {
		MeetmeEntryPanel mep = new MeetmeEntryPanel(liteConfRoom);
		mep.setSelected(false);
		mep.addMouseListener(epml);
		groupPanel.addContentComponent(mep, index);
		groupPanel.revalidate();
		groupPanel.repaint();
		entryPanelMap.put(mep, groupPanel);
		if (addHistorySet) {
			historySelectedEntrySet.add(mep);
		}		
		return mep;
	}	
	
	/**
	 * Same add pattern as addEmployeeEntryPanel, for a chat room.
	 */
	private ChatRoomEntryPanel addChatRoomEntryPanel(ChatRoomInfo chatRoomInfo, int index, GroupPanel groupPanel, boolean addHistorySet) {
		ChatRoomEntryPanel crep = new ChatRoomEntryPanel(chatRoomInfo);
		crep.setSelected(false);
		crep.addMouseListener(epml);
		groupPanel.addContentComponent(crep, index);
		groupPanel.revalidate();
		groupPanel.repaint();
		entryPanelMap.put(crep, groupPanel);
		if (addHistorySet) {
			historySelectedEntrySet.add(crep);
		}		
		return crep;
	}	

	/**
	 * Same add pattern as addEmployeeEntryPanel, for a personal contact.
	 */
	private MyContactEntryPanel addMyContactEntryPanel(LiteMyContact myContact, int index, GroupPanel groupPanel, boolean addHistorySet) {
		MyContactEntryPanel mcep = new MyContactEntryPanel(myContact);
		mcep.setSelected(false);
		mcep.addMouseListener(epml);
		groupPanel.addContentComponent(mcep, index);
		groupPanel.revalidate();
		groupPanel.repaint();
		entryPanelMap.put(mcep, groupPanel);
		if (addHistorySet) {
			historySelectedEntrySet.add(mcep);
		}
		return mcep;
	}
	
	/**
	 * The entry must be in entryPanelMap; otherwise the group lookup yields null and
	 * removeContentComponent throws a NullPointerException.
	 */
	private void removeEntryPanel(EntryPanel ep) {
		GroupPanel groupPanel = entryPanelMap.get(ep);
		groupPanel.removeContentComponent(ep);
		groupPanel.revalidate();
		groupPanel.repaint();
		entryPanelMap.remove(ep);
		historySelectedEntrySet.remove(ep);
	}
	
	/**
	 * Removes only the first entry with this id that belongs to fromGroupPane and then stops;
	 * entries with the same id in other groups, such as favorites, are left alone.
	 */
	private void removeEntryPanel(String entryId, GroupPanel fromGroupPane) {
		Log.d(AddressBookPanel.class.getSimpleName(), "remove entryId:" + entryId + " fromGroupPane:" + fromGroupPane);

		Collection<EntryPanel> eps = findEntryPanel(entryId);
		for (EntryPanel ep : eps) {
			GroupPanel groupPanel = entryPanelMap.get(ep);
			if (groupPanel == fromGroupPane) {
				groupPanel.removeContentComponent(ep);
				groupPanel.revalidate();
				groupPanel.repaint();
				entryPanelMap.remove(ep);
				historySelectedEntrySet.remove(ep);
				return;
			}
		}		
	}
	
	/**
	 * Removes every entry owned by fromGroupPane from the group, the map and the history set, then
	 * lays the group out once at the end instead of once per entry.
	 */
	private void removeEntryPanel(GroupPanel fromGroupPane) {
		Log.d(AddressBookPanel.class.getSimpleName(), "remove fromGroupPane:" + fromGroupPane);
		Set<EntryPanel> eps = new HashSet<EntryPanel>(entryPanelMap.keySet());	// 避免ConcurrentModificationException
		for (EntryPanel ep : eps) {
			GroupPanel groupPanel = entryPanelMap.get(ep);
			if (groupPanel == fromGroupPane) {
				groupPanel.removeContentComponent(ep);
				entryPanelMap.remove(ep);
				historySelectedEntrySet.remove(ep);
			}
		}	
		fromGroupPane.revalidate();
		fromGroupPane.repaint();
	}	
	
	/**
	 * Moves the entry with this id inside fromGroupPane to index and restores the selection flag
	 * read before the move; returns null if the group holds no such entry, and callers cast and
	 * use the result directly.
	 */
	private EntryPanel moveEntryPanel(String entryId, int index, GroupPanel fromGroupPane) {
		Log.d(AddressBookPanel.class.getSimpleName(), "moveEntryPanel:" + entryId + " index:" + index + " fromGroupPane:" + fromGroupPane);

		Collection<EntryPanel> eps = findEntryPanel(entryId);
		for (EntryPanel ep : eps) {
			GroupPanel groupPanel = entryPanelMap.get(ep);
			if (groupPanel == fromGroupPane) {
				boolean selected = ep.isSelected();
				groupPanel.moveContentComponent(ep, index);	
				ep.setSelected(selected);
				return ep;
			}
		}
		return null;
	}

	/**
	 * Linear scan over every entry in all tabs; each chat-room panel's room JID must be non-null,
	 * since equals is called on it.
	 */
	private Collection<ChatRoomEntryPanel> findRoomEntryPanel(String roomJID) {
		Collection<ChatRoomEntryPanel> ret = new ArrayList<ChatRoomEntryPanel>();
		Set<EntryPanel> eps = entryPanelMap.keySet();
		for (EntryPanel ep : eps) {
			if (ep instanceof ChatRoomEntryPanel) {
				ChatRoomEntryPanel crep = (ChatRoomEntryPanel) ep;
				if (crep.getRoomJID().equals(roomJID)) {
					ret.add(crep);
				}
			}
		}
		return ret;
	}
	
	/**
	 * Matches meetme panels by room JID, which is how chat broadcasts identify rooms; the overload
	 * below matches by numeric room id.
	 */
	private Collection<MeetmeEntryPanel> findMeetmeEntryPanel(String roomJID) {
		Collection<MeetmeEntryPanel> ret = new ArrayList<MeetmeEntryPanel>();
		Set<EntryPanel> eps = entryPanelMap.keySet();
		for (EntryPanel ep : eps) {
			if (ep instanceof MeetmeEntryPanel) {
				MeetmeEntryPanel mep = (MeetmeEntryPanel) ep;
				if (mep.getRoomJID().equals(roomJID)) {
					ret.add(mep);
				}
			}
		}
		return ret;
	}
	
	private Collection<MeetmeEntryPanel> findMeetmeEntryPanel(long roomId) {
		Collection<MeetmeEntryPanel> ret = new ArrayList<MeetmeEntryPanel>();
		Set<EntryPanel> eps = entryPanelMap.keySet();
		for (EntryPanel ep : eps) {
			if (ep instanceof MeetmeEntryPanel) {
				MeetmeEntryPanel mep = (MeetmeEntryPanel) ep;
				if (mep.getRoomId() == roomId) {
					ret.add(mep);
				}
			}
		}
		return ret;
	}	

	/**
	 * Entries with a null chat id are skipped rather than compared.
	 */
	private Collection<EmployeeEntryPanel> findEmployeeEntryPanel(String employeeJID) {
		Collection<EmployeeEntryPanel> ret = new ArrayList<EmployeeEntryPanel>();
		Set<EntryPanel> eps = entryPanelMap.keySet();
		for (EntryPanel ep : eps) {
			if (ep instanceof EmployeeEntryPanel) {
				EmployeeEntryPanel eep = (EmployeeEntryPanel) ep;
				String chatId = eep.getChatId();
				if (chatId != null && chatId.equals(employeeJID)) {
					ret.add(eep);
				}
			}
		}
		return ret;
	}

	private Collection<MyContactEntryPanel> findMyContactEntryPanel(long contactId) {	
		Collection<MyContactEntryPanel> ret = new ArrayList<MyContactEntryPanel>();
		Set<EntryPanel> eps = entryPanelMap.keySet();
		for (EntryPanel ep : eps) {
			if (ep instanceof MyContactEntryPanel) {
				MyContactEntryPanel mcep = (MyContactEntryPanel) ep;
				// The value id is parsed as a long, so a non-numeric value id throws
				// NumberFormatException and aborts the whole scan.
				long valueId = Long.parseLong(mcep.getValueId());
				if (valueId == contactId) {
					ret.add(mcep);
				}
			}
		}
		return ret;
	}
	
	/**
	 * Matches on the full entry id, such as "EMPLOYEE-42"; the key set is copied so callers may
	 * edit the map while using the result.
	 */
	private Collection<EntryPanel> findEntryPanel(String entryId) {
		Collection<EntryPanel> ret = new ArrayList<EntryPanel>();
		Set<EntryPanel> eps = new HashSet<EntryPanel>(entryPanelMap.keySet());		// 避免ConcurrentModificationException
		for (EntryPanel ep : eps) {
			String currentEntryId = ep.getEntryId();
			if (currentEntryId != null && currentEntryId.equals(entryId)) {
				ret.add(ep);
			}
		}
		return ret;
	}	
	
	/**
	 * Only direct children of the container are indexed; if two groups share an id, the later one
	 * replaces the earlier.
	 */
	private Map<String, GroupPanel> getGroupPanelMap(Container container) {
		Map<String, GroupPanel> ret = new HashMap<String, GroupPanel>();
		Component[] comps = container.getComponents();
		for (Component comp : comps) {
			if (comp instanceof GroupPanel) {
				GroupPanel gp = (GroupPanel)comp;
				ret.put(gp.getGroupId(), gp);
			}
		}
		return ret;
	}
	
	/**
	 * Returns where a group should go so that ids stay in case-insensitive order with "#" last,
	 * searching from fromIndex; for example, with children [A, C, #], "B" gives 1, "D" gives 2
	 * (just before "#"), and "#" gives 3.
	 */
	public int getGroupPanelInsertIndex(Container container, String newGroupId, int fromIndex) {
		Component[] comps = container.getComponents();		
		int compCount = comps.length; 
		if (newGroupId.equalsIgnoreCase("#")) { 		//# 固定放在最後
			return compCount;
		}
		for (int i = fromIndex; i < compCount; i++) {
			if (comps[i] instanceof GroupPanel) {
				GroupPanel groupPanel = (GroupPanel)comps[i];
				String groupId = groupPanel.getGroupId();
				if (groupId.equalsIgnoreCase("#")) {
					return i;
				} else if (groupId.compareToIgnoreCase(newGroupId) > 0) {
					return i;
				}
			}
		}
		return compCount;
	}

	
	/**
	 * Entry ids in display order; non-entry components inside the group are skipped.
	 */
	private List<String> getEntryPanelIds(GroupPanel groupPanel) {
		List<String> ret = new ArrayList<String>();
		Component[] comps = groupPanel.getContentComponents();
		for (Component comp : comps) {
			if (comp instanceof EntryPanel) {
				EntryPanel ep = (EntryPanel)comp;
				ret.add(ep.getEntryId());
			}
		}
		return ret;
	}
	
	/**
	 * Returns the first position whose display name sorts after the new name, compared in upper
	 * case, or the end of the list; for example, [Alpha, Gamma] with "beta" gives 1. Every content
	 * component must be an EntryPanel, as each one is cast.
	 */
	private int getEntryPanelInsertIndex(GroupPanel groupPanel, String newEntryPanelDispName) {
		int index = 0;
		Component[] comps = groupPanel.getContentComponents();
		for (;index < comps.length; index++) {
			EntryPanel ep = (EntryPanel)comps[index];
			if (newEntryPanelDispName.toUpperCase().compareTo(ep.getDisplayName().toUpperCase()) < 0) {
				return index;
			}
		}
		return index;
	}	
	
	/**
	 * Returns a copy, so callers can iterate while entries are added or removed.
	 */
	public Collection<EntryPanel> getAllEntryPanel() {
		Collection<EntryPanel> ret = new ArrayList<EntryPanel>(entryPanelMap.keySet()); 
		return ret;
	}
	
	/**
	 * Resets every tab label to the unselected colour, highlights the chosen one and flips both
	 * card layouts; an unknown card name makes the label lookup return null and throws.
	 */
	private void switchSelectedTab(String cardName) {
		for (JLabel tlabel : tablabelMap.values()) {
			tlabel.setBackground(BACKGROUND_UNSELECTED_TAB);
		}
		tablabelMap.get(cardName).setBackground(BACKGROUND_SELECTED_TAB);
		panelToolbarLayout.show(panelToolbar, cardName);
		tabContentLayout.show(tabContent, cardName);
	}	
	
	/**
	 * @param container
	 *            : can only be contentCompany or contentMyAddressBook
	 */
	private void toggleGroupPanelExpanded(JComponent container) {
		// toggle all children expanded status
		Boolean expanded = (Boolean) container.getClientProperty("childrenExpanded");
		if (expanded == null)
			expanded = true;
		expanded = !expanded;
		container.putClientProperty("childrenExpanded", expanded);

		// apply
		Component[] comps = container.getComponents();
		for (Component comp : comps) {
			if (comp instanceof GroupPanel) {
				GroupPanel groupPanel = (GroupPanel) comp;
				groupPanel.setExpanded(expanded);
			}
		}
	}
	
	public void refreshCompanyName() {
	}
	
	/**
	 * Falls back to the built-in 32-pixel logo when no stored logo exists, otherwise scales the
	 * stored image to 48x48 for the company tab label.
	 */
	public void refreshCompanyLogo() {
		Image companyLogo = FileUtil.readLogoBigPhoto();
		Icon companyLogoIcon;
		if (companyLogo == null) {
			companyLogoIcon = UIConstants.ICON_LOGO32;
		} else {
			companyLogoIcon = GraphicUtil.getScaledIcon(companyLogo, 48, 48);
		}
		this.tablabelCompany.setIcon(companyLogoIcon);
	}	
	
	/**
	 * Hides the conference tab and the personal-contacts group when the matching licences are
	 * missing; the contacts group must already be in myAddressBookGroupMap, which
	 * initMyAddressBookDefaultGroups guarantees.
	 */
	public void refreshLicenseControl() {
		Context context = UCChatClient.context;
		this.tablabelConferenceRoom.setVisible(PreferencesUtil.hasConferenceLicense(context));
		this.myAddressBookGroupMap.get("contactGroup.myContact").setVisible(PreferencesUtil.hasPhoneCallLicense(context));
	}

	private void web_companyNameChanged() {
		// Queued on the event thread, since broadcasts are not assumed to arrive there.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				refreshCompanyName();
			}
		});
	}
	
	/**
	 * isVisible reflects this panel's own visible flag, not whether it is on screen; when it is
	 * false, only the counter is raised and thisComponentShown refreshes later.
	 */
	private void web_employeeListChanged() {
		if (isVisible()){
			refreshEmployeeList();
		}else{
			refreshEmployeeCount.incrementAndGet();
		}
	}
	
	private void web_groupListChanged() {
		if (isVisible()){
			refreshGroupList();
		}else{
			refreshGroupCount.incrementAndGet();
		}
	}	
	
	private void web_myContactListChanged() {
		if (isVisible()){
			refreshMyContactList();
		}else{
			refreshMyContactCount.incrementAndGet();
		}
	}	
		
	private void web_meetmeListChanged() {
		if (isVisible()){
			refreshMeetmeList();
		}else{
			refreshMeetmeCount.incrementAndGet();
		}
	}	
	
	private void web_meetmeChanged(long roomId) {
		updateMeetme(roomId);
	}	

	private void web_photoChanged(String jid) {
		Log.d(AddressBookPanel.class.getSimpleName(), "web_photoChanged " + jid);
		// The contact and its 48-pixel image are loaded on the event thread, and then every
		// employee panel with this JID, in any tab, gets the new photo.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				LiteContact contact = ContactManager.getContact(UCChatClient.context, jid);
				Image image = ContactManager.getContactImage(contact, 48, false, true);
				Collection<EmployeeEntryPanel> eeps = findEmployeeEntryPanel(jid);
				for (EmployeeEntryPanel eep : eeps) {
					eep.setPersonalPhoto(image);
				}				
			}
		});
	}	
	
	private void web_externalPhotoChanged(Long contactId) {
		Log.d(AddressBookPanel.class.getSimpleName(), "web_externalPhotoChanged " + contactId);
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// The Long id is unboxed here, and the same id selects the personal-contact panels
				// whose value id parses to it.
				LiteMyContact contact = ContactManager.getExternalContact(UCChatClient.context, contactId.longValue());
				Image image = ContactManager.getExternalContactImage(contact, 48, false, true);
				Collection<MyContactEntryPanel> mceps = findMyContactEntryPanel(contactId);
				for (MyContactEntryPanel mcep : mceps) {
					mcep.setPersonalPhoto(image);
				}		
			}
		});
	}	
	
	private void chat_participantChanged(Intent intent) {
		final String roomJID = intent.getStringExtra("chatId");
		// A missing chatId extra means nothing is updated; otherwise every meetme panel with that
		// room JID reloads its state.
		if (roomJID != null) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					Collection<MeetmeEntryPanel> meps = findMeetmeEntryPanel(roomJID);
					for (MeetmeEntryPanel mep : meps) {
						mep.updateMeetme();
					}
				}
			});		
		}
	}
	
	private void chat_roomInfoUpdated(String roomJID) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				ChatRoomInfo roomInfo = ChatRoomManager.getChatRoom(UCChatClient.context, roomJID);
				Collection<ChatRoomEntryPanel> crsps = findRoomEntryPanel(roomJID);
				for (ChatRoomEntryPanel crsp : crsps) {
					// Chat-room panels and meetme panels sharing the JID are both refreshed, since
					// either kind may represent the room.
					crsp.setChatRoomInfo(roomInfo); // ChatRoomInfo may be null
				}
				
				Collection<MeetmeEntryPanel> meps = findMeetmeEntryPanel(roomJID);
				for (MeetmeEntryPanel mep : meps) {
					mep.updateMeetme();
				}
			}
		});
	}

	private void phone_emp_statusChanged(List<String> empIds) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				for (String empId : empIds) {
					// Employee ids arrive as strings and are parsed to long; ids with no known
					// contact are skipped.
					LiteContact contact = ContactManager.getContact(UCChatClient.context, Long.valueOf(Long.parseLong(empId)));
					if (contact != null) {
						String empJID = contact.getJid();
						String status = ContactManager.getPhoneEmpStatus(empId);
						Collection<EmployeeEntryPanel> eeps = findEmployeeEntryPanel(empJID);
						for (EmployeeEntryPanel eep : eeps) {
							eep.setPhoneStatus(status);
						}						
					}
				}
				// In status mode, the grouping depends on phone state, so the whole company list
				// is rebuilt after the statuses are applied.
				if (sortingMode == AddressBookSortingMode.status) {
					refreshEmployeeList();
				}
			}
		});
	}
	
	private void phone_loc_statusChanged(List<String> locJids) {
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				for (String jid : locJids) {
					// The JID must resolve to a known contact before its status is applied;
					// unknown JIDs are ignored.
					LiteContact contact = ContactManager.getContact(UCChatClient.context, jid);
					if (contact != null) {
						String status = ContactManager.getPhoneLocStatus(jid);
						Collection<EmployeeEntryPanel> eeps = findEmployeeEntryPanel(jid);
						for (EmployeeEntryPanel eep : eeps) {
							eep.setPhoneStatus(status);
						}						
					} 
				}
				if (sortingMode == AddressBookSortingMode.status) {
					refreshEmployeeList();
				}
			}
		});
	}
	
	/**
	 * Shared sequence used only to number refresh-thread names.
	 */
	AtomicInteger seq = new AtomicInteger(0);
	/**
	 * Compare-and-set loop that wraps to 0 after Integer.MAX_VALUE; the first call returns 1, and
	 * a call when the value is MAX_VALUE returns 0.
	 */
	private int getNextSeq(){
		int current, next;
		do{
			current = seq.get();
			next = current >= Integer.MAX_VALUE ? 0 : current +1;
		}while(!seq.compareAndSet(current, next));
		return next;
	}
	
	private RefreshEmployeeListTask refreshEmployeeListTask = null;
	/**
	 * Marks the previous task cancelled and starts a new one; since each task sleeps one second
	 * before checking its flag, calls made 200 ms apart leave only the last task to query, while a
	 * task already past its check still finishes.
	 */
	public void refreshEmployeeList() {
		Log.i(AddressBookPanel.class.getSimpleName(), "refreshEmployeeList");
		if (refreshEmployeeListTask != null){
			refreshEmployeeListTask.markCancel();
		}
		
		refreshEmployeeListTask = new RefreshEmployeeListTask(getNextSeq());
		refreshEmployeeListTask.start();
	}

	private RefreshGroupListTask refreshGroupListTask = null;
	public void refreshGroupList() {
		Log.i(AddressBookPanel.class.getSimpleName(), "refreshGroupList");
		
		if (refreshGroupListTask != null){
			refreshGroupListTask.markCancel();
		}
		
		refreshGroupListTask = new RefreshGroupListTask(getNextSeq());
		refreshGroupListTask.start();
	}
	
	private RefreshMyContactListTask refreshMyContactListTask = null;
	public void refreshMyContactList() {
		Log.i(AddressBookPanel.class.getSimpleName(), "refreshMyContactList");
		
		if (refreshMyContactListTask != null){
			refreshMyContactListTask.markCancel();
		}
		refreshMyContactListTask = new RefreshMyContactListTask(getNextSeq());
		refreshMyContactListTask.start();
	}

	private RefreshMeetmeListTask refreshMeetmeListTask = null;

	public void refreshMeetmeList() {
		Log.i(AddressBookPanel.class.getSimpleName(), "refreshMeetmeList");

		if (refreshMeetmeListTask != null){
			refreshMeetmeListTask.markCancel();
		}
		refreshMeetmeListTask = new RefreshMeetmeListTask(getNextSeq());
		refreshMeetmeListTask.start();
	}

	/**
	 * The manager lookup and, when the room exists, the panel search run on the calling thread,
	 * while all component changes are queued on the event thread; a missing room removes its
	 * panels, an unknown room is added to the conference list at its sorted title position, and
	 * known rooms are updated in place.
	 */
	private void updateMeetme(long roomId) {
		final LiteConferenceRoom confRoom = MeetmeManager.getMeetme(UCChatClient.context, Long.valueOf(roomId));
		if (confRoom == null) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					Collection<MeetmeEntryPanel> eps = findMeetmeEntryPanel(roomId);
					for (EntryPanel ep : eps) {
						removeEntryPanel(ep);
					}
				}
			});
		} else {
			final Collection<MeetmeEntryPanel> meps = findMeetmeEntryPanel(roomId);
			if (meps.size() == 0) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						String dispName = ChatRoomUtil.getConfRoomTitle(UCChatClient.context, null, confRoom, true, true);
						int index = getEntryPanelInsertIndex(contentConferenceRoom, dispName);
						addMeetmeEntryPanel(confRoom, index, contentConferenceRoom, true);
					}
				});
			} else {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						for (MeetmeEntryPanel mep : meps) {
							mep.updateMeetme();
						}									
					}
				});
			}
		}
	}
	
	/**
	 * Walks up the parent chain to the nearest GroupPanel, stopping with null at this panel or at
	 * the top of the tree.
	 */
	private GroupPanel getBelongingGroupPanel(Component cep) {
		Container groupPanel = cep.getParent();
		while (true) {
			if (groupPanel instanceof GroupPanel) {
				return (GroupPanel) groupPanel;
			} else if (groupPanel == null || groupPanel == this) {
				return null;
			} else {
				groupPanel = groupPanel.getParent();
			}
		}
	}


	
	/**
	 * Each counter is reset before its refresh starts, so events arriving during the refresh are
	 * counted again rather than lost.
	 */
	private void thisComponentShown(ComponentEvent evt) {
		if (refreshEmployeeCount.intValue() > 0){
			refreshEmployeeCount.set(0);
			refreshEmployeeList();
		}
		
		if (refreshGroupCount.intValue() > 0){
			refreshGroupCount.set(0);
			refreshGroupList();
		}
		
		if (refreshMyContactCount.intValue() > 0){
			refreshMyContactCount.set(0);
			refreshMyContactList();
		}
		
		if (refreshMeetmeCount.intValue() > 0){
			refreshMeetmeCount.set(0);
			refreshMeetmeList();
		}		
	}
	
	
	EntryPanel selectedEntryPanel;	// 目前選取的EntryPanel
	
	/**
	 * entryPanel must be non-null, since it becomes the selection and is marked selected; the
	 * history switch runs even when the entry was already selected.
	 */
	private void switchSelectedEntryPanel(EntryPanel entryPanel, boolean isSwitchContactHistory) {
		if (selectedEntryPanel != entryPanel) {
			if (selectedEntryPanel != null) {
				selectedEntryPanel.setSelected(false);
			}
			
			selectedEntryPanel = entryPanel;
			selectedEntryPanel.setSelected(true);
		}
		
		if(isSwitchContactHistory){
			switchContactHistory();
		}
	}
	
	/**
	 * Opens the view for the selected entry's type: a chat for employees and chat rooms, a
	 * conference chat set to show the join display when not yet joined, or the personal-contact
	 * editor with the parsed contact id.
	 */
	private void switchContactHistory() {
		MainPanel mainPanel = UCChatClient.getInstance().getMainPanel();
		EntryPanel.Type type = selectedEntryPanel.getType();
		switch (type) {
		case EMPLOYEE:
			String chatId = selectedEntryPanel.getChatId();
			mainPanel.showChatroom(chatId);
			break;
		case CHAT_ROOM:
		{
			String chatID = selectedEntryPanel.getChatId();				
			mainPanel.showChatroom(chatID);
			break;
		}			
		case CONFERENCE_ROOM:
		{
			String chatID = selectedEntryPanel.getChatId();
			Intent intent = new Intent();
			intent.putExtra("unjoined_display_mode", ConferenceChatroom.UnjoinedDisplayMode.JOIN);
			mainPanel.showChatroom(chatID, intent);
			break;
		}
		case MY_CONTACT:
		{
			long myContactId = Long.parseLong(selectedEntryPanel.getValueId());
			Intent intent = new Intent("com.torbeto.mobile.ezuc.contact");
			intent.putExtra("contactid", myContactId);
			mainPanel.getViewContainer().showMyContactEditor(intent);
			break;
		}
		}
	}	
	
	/**
	 * Each refresh task type synchronizes on its own lock object, so two employee refreshes never
	 * query or build at the same time, and the cancel check happens under that lock.
	 */
	private String refreshEmployeeListLock = "refreshEmployeeListLock";
	class RefreshEmployeeListTask extends Thread {
		private boolean cancel = false;
			
		public void markCancel(){
			cancel = true;
		}
		
	
		public RefreshEmployeeListTask(int seq){
			setName("UC-RefreshEmployeeListTask-" + seq);
		}
		
		public void run(){
			try {
				// The one-second delay lets bursts of events collapse: a newer call to
				// refreshEmployeeList marks this task cancelled before it reaches the check.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			synchronized(refreshEmployeeListLock){
				Log.d(AddressBookPanel.class.getSimpleName(), "run " + getName() + ": cancel:" + cancel);
				if (cancel){
					return;
				}
				
				// A null search key asks for every contact.
				String searchKey = null;
				List<AddressBookGroup<LiteContact>> groupList = null;
				Set<String> participaint = new HashSet<String>();
				switch (sortingMode) {
				case alphabet:
					groupList = UCDBContact.getContactsOrderByName(UCChatClient.context, searchKey, -1, participaint);
					break;
				case department:
					groupList = UCDBContact.getContactsOrderByGroup(UCChatClient.context, searchKey, -1, participaint);
					Collections.sort(groupList, new DepartmentContactListSorter(UCChatClient.context));
					break;
				case status:
					groupList = UCDBContact.getContactsOrderByPresence(UCChatClient.context, searchKey, -1, participaint);
					break;
				}

				LiteContactListGenericSorter sorter = new LiteContactListGenericSorter();				
				if (groupList != null) {
					for (AddressBookGroup<LiteContact> group : groupList) {
						Collections.sort(group.getDataList(), sorter);
					}
				}				
				
				final List<AddressBookGroup<LiteContact>> dataList = groupList;
				
				SwingUtilities.invokeLater(new Runnable(){
					public void run() {
	
						// The company list is rebuilt from nothing: every old group is emptied
						// through removeEntryPanel (keeping entryPanelMap in step) and then
						// removed, so the diff further below always starts from empty groups and
						// adds each employee fresh.
						Map<String, GroupPanel> oldGroupPanelMap = getGroupPanelMap(contentCompany);
						for (Map.Entry<String, GroupPanel> entry : oldGroupPanelMap.entrySet()) {
							GroupPanel groupPanel = entry.getValue();
							removeEntryPanel(groupPanel);
							groupPanel.clean();
						}
						contentCompany.removeAll();
						
						if (dataList != null && dataList.size() != 0) {
							Map<String, GroupPanel> groupPanelMap = new HashMap<String, GroupPanel>();
							{				
								//create empty group panel
								int insertIndex = 0;
								for (AddressBookGroup<LiteContact> addressBookGroup : dataList) {
									// Passing the previous insertIndex as fromIndex continues the
									// ordered search after the last insertion; in department mode,
									// the "location" group gets a localized name.
									insertIndex = getGroupPanelInsertIndex(contentCompany, addressBookGroup.getId(), insertIndex);
									String newGroupId = addressBookGroup.getId();
									String newGroupName = addressBookGroup.getDispName();
									if (sortingMode == AddressBookSortingMode.department && "location".equalsIgnoreCase(newGroupId)) {
										newGroupName = I18NUtil.getString("abook_label_public_phone");
									}
			
									GroupPanel newGroupPanel = null;
									boolean collapse = false;
									// Each sorting mode has its own GroupPanel type and its own
									// per-group collapse preference.
									if (sortingMode == AddressBookSortingMode.alphabet) 
									{
										newGroupPanel = new GroupPanel(newGroupId, newGroupName, null, GroupPanelType.alphabet, AddressBookPanel.this);
										collapse = PreferencesUtil.isCompanyAddressBookGroupCollapsed(UCChatClient.context, newGroupId);
									} 
									else if (sortingMode == AddressBookSortingMode.department) 
									{
										newGroupPanel = new GroupPanel(newGroupId, newGroupName, null, GroupPanelType.department, AddressBookPanel.this);
										collapse = PreferencesUtil.isOrgAddressBookGroupCollapsed(UCChatClient.context, newGroupId);
									} 
									else if (sortingMode == AddressBookSortingMode.status) 
									{
										newGroupPanel = new GroupPanel(newGroupId, newGroupName, null, GroupPanelType.status, AddressBookPanel.this);
										collapse = PreferencesUtil.isStatusAddressBookGroupCollapsed(UCChatClient.context, newGroupId);
									}											
									
									if (newGroupPanel == null)
										continue;
									
									newGroupPanel.setExpanded(!collapse);			
									newGroupPanel.putClientProperty(KEY_FAVORITE_MENU, Boolean.TRUE);
									contentCompany.add(newGroupPanel, insertIndex);
									insertIndex ++;
								}
							}
			
							//create employee entry panel
							{ 
								// Groups are found again by id; if two data groups share an id,
								// both lists land in the later panel.
								groupPanelMap = getGroupPanelMap(contentCompany);
								int groupCount = dataList.size();
								for (int groupIndex = 0; groupIndex < groupCount; groupIndex ++) 
								{
									AddressBookGroup<LiteContact> addressBookGroup = dataList.get(groupIndex);
									String groupId = addressBookGroup.getId();
									List<LiteContact> employees = addressBookGroup.getDataList();
									// Diff: old ids are the group's current entries, the unchanged
									// ones are old ids also in the new list, and whatever remains
									// on each side is removed or added; for example, old [A, B]
									// with new [B, C] keeps B, removes A and adds C.
									GroupPanel groupPanel = groupPanelMap.get(groupId);
									List<String> oldEmpEntryIDs = getEntryPanelIds(groupPanel);
									List<String> unchangedEmpEntryIDs = new ArrayList<String>(oldEmpEntryIDs);
									List<String> newEmpEntryIDs = getEmployeeEntryIds(employees);
									unchangedEmpEntryIDs.retainAll(newEmpEntryIDs);
									newEmpEntryIDs.removeAll(unchangedEmpEntryIDs);
									oldEmpEntryIDs.removeAll(unchangedEmpEntryIDs);
									for (String oldEmployeeJID : oldEmpEntryIDs) {
										removeEntryPanel(oldEmployeeJID, groupPanel);
									}
									
									int employeeCount = employees.size();
									int employeeIndex = 0;
									for (int i = 0; i < employeeCount; i++) {								
										LiteContact employee = employees.get(i);
						
										// Entry id format is TYPE-id, for example "EMPLOYEE-42";
										// getEmployeeEntryIds must build the same form for the
										// diff to match.
										String empEntryId = EntryPanel.Type.EMPLOYEE.name() + "-" + employee.getId();
										String empDispName = ContactManager.getContactFullName(employee);
										if (unchangedEmpEntryIDs.contains(empEntryId)) {
											EmployeeEntryPanel eep = (EmployeeEntryPanel) moveEntryPanel(empEntryId, employeeIndex, groupPanel);
											eep.setLiteContact(employee, empDispName);
										} else if (newEmpEntryIDs.contains(empEntryId)) {
											addEmployeeEntryPanel(employee, empDispName, employeeIndex, groupPanel, true);
										}
										// The index advances for every employee, so each kept or
										// new entry lands at its position in the sorted data list.
										employeeIndex ++;
									}
								}
								
							}
						}
						
						// Reapplies the current search key so a rebuild does not undo an active
						// filter, then syncs the fold/unfold buttons.
						searchCompany(sfCompany.getSearchKey(), false);
						contentCompany.revalidate();
						contentCompany.repaint();
						checkAllFoldUnFold();
					}
				});

			}
		}

		private List<String> getEmployeeEntryIds(List<LiteContact> employeeList) {
			List<String> ret = new ArrayList<String>();
			if (employeeList == null || employeeList.size() == 0)
				return ret;
			for (LiteContact employee : employeeList) {
				// Builds the id by string concatenation of the enum constant, giving the same
				// TYPE-id form as the loop above as long as its string form equals name().
				ret.add(EntryPanel.Type.EMPLOYEE + "-" + employee.getId());
			}
			return ret;			
		}
		
	}

	/**
	 * Callback from the group panels when an expanded state changes, used to keep the fold/unfold
	 * buttons in sync.
	 */
	@Override
	public void onChanged() {
		checkAllFoldUnFold();
	}
	
	/**
	 * Shows fold-all when at least one visible company group is expanded, otherwise unfold-all;
	 * groups hidden by a search do not count.
	 */
	private void checkAllFoldUnFold() {
		boolean containUnflod = false;
		Component[] comps = contentCompany.getComponents();
		for (Component comp : comps) {
			if (comp instanceof GroupPanel) {
				GroupPanel gp = (GroupPanel) comp;
				if (gp.isExpaned() && gp.isVisible()) {
					containUnflod = true;
				}
			}
		}
		if (containUnflod) {
			btnFoldAll.setVisible(true);
			btnUnfoldAll.setVisible(false);
		} else {
			btnFoldAll.setVisible(false);
			btnUnfoldAll.setVisible(true);
		}
	}

	/**
	 * Collapses every expanded company group through clickGroup, the same path as a user click,
	 * and then updates the buttons.
	 */
	private void foldAll() {
		Component[] comps = contentCompany.getComponents();
		for (Component comp : comps) {
			if (comp instanceof GroupPanel) {
				GroupPanel gp = (GroupPanel) comp;
				if (gp.isExpaned()) {
					gp.clickGroup();
				}
			}
		}
		checkAllFoldUnFold();
	}

	/**
	 * Expands every collapsed company group through clickGroup, and then updates the buttons.
	 */
	private void unfoldAll() {
		Component[] comps = contentCompany.getComponents();
		for (Component comp : comps) {
			if (comp instanceof GroupPanel) {
				GroupPanel gp = (GroupPanel) comp;
				if (!gp.isExpaned()) {
					gp.clickGroup();
				}
			}
		}
		checkAllFoldUnFold();
	}	
	

	private String refreshGroupListLock = "refreshGroupListLock";
	class RefreshGroupListTask extends Thread {
		private boolean cancel = false;
			
		public void markCancel(){
			cancel = true;
		}
		
	
		public RefreshGroupListTask(int seq){
			setName("UC-RefreshGroupListTask-" + seq);
		}
		
		/**
		 * Same delay, lock and cancel pattern as RefreshEmployeeListTask; it loads favorites and
		 * chat rooms off the event thread and then diffs the two personal groups on it.
		 */
		public void run(){
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			synchronized(refreshGroupListLock){
				Log.d(AddressBookPanel.class.getSimpleName(), "run " + getName() + ": cancel:" + cancel);
				if (cancel){
					return;
				}
				
				String searchKey = null;
				final List<Object> myFavoriteList = UCDBGroup.findMyFavoriteGroup(UCChatClient.context, searchKey, true, true);
				final List<Object> myChatRoomList = UCDBGroup.findMyChatRoomGroup(UCChatClient.context, searchKey);

				SwingUtilities.invokeLater(new Runnable(){
					public void run() {
						
						//////////////////////////////////////////////////////////////////////////
						//Favorite
						GroupPanel groupPane_favorite = myAddressBookGroupMap.get("contactGroup.favorite");
						// Same diff as in the employee refresh: unchanged ids are kept and moved,
						// leftover old ids are removed and leftover new ids are added.
						List<String> oldFavoriteEntryIDs = getEntryPanelIds(groupPane_favorite);
						List<String> unchangedFavoriteEntryIDs = new ArrayList<String>(oldFavoriteEntryIDs);
						List<String> newFavoriteEntryIDs = getFavoriteEntryIds(myFavoriteList);
						unchangedFavoriteEntryIDs.retainAll(newFavoriteEntryIDs);
						newFavoriteEntryIDs.removeAll(unchangedFavoriteEntryIDs);
						oldFavoriteEntryIDs.removeAll(unchangedFavoriteEntryIDs);
						
						// A null or empty favorites list clears the group entirely instead of
						// diffing it.
						if (myFavoriteList != null && myFavoriteList.size() != 0) {
							for (String oldFavoriteID : oldFavoriteEntryIDs) {
								removeEntryPanel(oldFavoriteID, groupPane_favorite);
							}
							int favoriteCount = myFavoriteList.size();
							int favoriteIndex = 0;
							for (int i = 0; i < favoriteCount; i++) {
								Object favorite = myFavoriteList.get(i);
								if (favorite instanceof ChatRoomInfo) {
									ChatRoomInfo chatRoomInfo = (ChatRoomInfo) favorite;
									String chatRoomId = chatRoomInfo.getChatRoomId();
									// A chat room's id decides whether it becomes a chat-room
									// entry or a conference entry; ids that are neither are
									// skipped without advancing the index.
									if (JidUtil.isChatJid(chatRoomId)) {
										String roomEntryID = EntryPanel.Type.CHAT_ROOM.name() + "-" + chatRoomId;
										if (unchangedFavoriteEntryIDs.contains(roomEntryID)) {
											ChatRoomEntryPanel crep = (ChatRoomEntryPanel) moveEntryPanel(roomEntryID, favoriteIndex, groupPane_favorite);
											crep.setChatRoomInfo(chatRoomInfo);
										} else if (newFavoriteEntryIDs.contains(roomEntryID)) {
											addChatRoomEntryPanel(chatRoomInfo, favoriteIndex, groupPane_favorite, true);
										}										
										favoriteIndex++;
									} else if (JidUtil.isConfJid(chatRoomId)) {
										String roomEntryID = EntryPanel.Type.CONFERENCE_ROOM.name() + "-" + chatRoomId;
										if (unchangedFavoriteEntryIDs.contains(roomEntryID)) {
											MeetmeEntryPanel mep = (MeetmeEntryPanel) moveEntryPanel(roomEntryID, favoriteIndex, groupPane_favorite);
											mep.updateMeetme();
										} else if (newFavoriteEntryIDs.contains(roomEntryID)) {
											// A newly favorited conference room is loaded from
											// MeetmeManager by its id and added without history
											// registration.
											LiteConferenceRoom confRoom = MeetmeManager.getMeetme(UCChatClient.context, chatRoomId);
											addMeetmeEntryPanel(confRoom, favoriteIndex, groupPane_favorite, false);
										}
										
										favoriteIndex++;
									}
								} else if (favorite instanceof LiteMyContact) {
									LiteMyContact myContact = (LiteMyContact) favorite;
									String myContactEntryId = EntryPanel.Type.MY_CONTACT.name() + "-" + myContact.getId();
									if (unchangedFavoriteEntryIDs.contains(myContactEntryId)) {
										MyContactEntryPanel mcep = (MyContactEntryPanel) moveEntryPanel(myContactEntryId, favoriteIndex, groupPane_favorite);
										mcep.setLiteMyContact(myContact);
									} else if (newFavoriteEntryIDs.contains(myContactEntryId)) {
										addMyContactEntryPanel(myContact, favoriteIndex, groupPane_favorite, false);
									}									
									favoriteIndex++;									
								} else if (favorite instanceof LiteContact) {
									LiteContact contact = (LiteContact) favorite;
									String contactEntryId = EntryPanel.Type.EMPLOYEE.name() + "-" + contact.getId();
									String contactDispName = ContactManager.getContactFullName(contact);
									if (unchangedFavoriteEntryIDs.contains(contactEntryId)) {
										EmployeeEntryPanel eep = (EmployeeEntryPanel) moveEntryPanel(contactEntryId, favoriteIndex, groupPane_favorite);
										eep.setLiteContact(contact, contactDispName);
									} else if (newFavoriteEntryIDs.contains(contactEntryId)) {
										addEmployeeEntryPanel(contact, contactDispName, favoriteIndex, groupPane_favorite, false);
									}									
									favoriteIndex++;									
								} else {
									Log.w(AddressBookPanel.class.getSimpleName(), "unexpected favorite type " + favorite.getClass().getName());
								}
							}
						} else {
							// removeEntryPanel drops the map entries first, and
							// clearContentComponent then empties the group itself.
							removeEntryPanel(groupPane_favorite);
							groupPane_favorite.clearContentComponent();
						}		
						groupPane_favorite.revalidate();
						groupPane_favorite.repaint();		
						
						//////////////////////////////////////////////
						//myChatRoom
						GroupPanel groupPane_myChatRoom = myAddressBookGroupMap.get("contactGroup.myChatRoom");
						List<String> oldMyChatRoomEntryIDs = getEntryPanelIds(groupPane_myChatRoom);
						List<String> unchangedMyChatRoomEntryIDs = new ArrayList<String>(oldMyChatRoomEntryIDs);
						List<String> newMyChatRoomEntryIDs = getMyChatRoomEntryIds(myChatRoomList);
						unchangedMyChatRoomEntryIDs.retainAll(newMyChatRoomEntryIDs);
						newMyChatRoomEntryIDs.removeAll(unchangedMyChatRoomEntryIDs);
						oldMyChatRoomEntryIDs.removeAll(unchangedMyChatRoomEntryIDs);
						
						if (myChatRoomList != null && myChatRoomList.size() != 0) {
							for (String oldFavoriteID : oldMyChatRoomEntryIDs) {
								removeEntryPanel(oldFavoriteID, groupPane_myChatRoom);
							}							
							
							int myChatRoomCount = myChatRoomList.size();
							int myChatRoomIndex = 0;
							for (int i = 0; i < myChatRoomCount; i++) {
								Object myChatRoom = myChatRoomList.get(i); 
								if (myChatRoom instanceof ChatRoomInfo) {
									ChatRoomInfo chatRoomInfo = (ChatRoomInfo) myChatRoom;
									String chatRoomId = chatRoomInfo.getChatRoomId();
									if (JidUtil.isChatJid(chatRoomId)) {
										String roomEntryID = EntryPanel.Type.CHAT_ROOM.name() + "-" + chatRoomId;
										if (unchangedMyChatRoomEntryIDs.contains(roomEntryID)) {
											ChatRoomEntryPanel crep = (ChatRoomEntryPanel) moveEntryPanel(roomEntryID, myChatRoomIndex, groupPane_myChatRoom);
											crep.setChatRoomInfo(chatRoomInfo);
										} else if (newMyChatRoomEntryIDs.contains(roomEntryID)) {
											addChatRoomEntryPanel(chatRoomInfo, myChatRoomIndex, groupPane_myChatRoom, true);
										}
										myChatRoomIndex++;										
									} else if (JidUtil.isConfJid(chatRoomId)) {
										String roomEntryID = EntryPanel.Type.CONFERENCE_ROOM.name() + "-" + chatRoomId;
										if (unchangedMyChatRoomEntryIDs.contains(roomEntryID)) {
											MeetmeEntryPanel mep = (MeetmeEntryPanel) moveEntryPanel(roomEntryID, myChatRoomIndex, groupPane_myChatRoom);
											mep.updateMeetme();
										} else if (newMyChatRoomEntryIDs.contains(roomEntryID)) {
											LiteConferenceRoom confRoom = MeetmeManager.getMeetme(UCChatClient.context, chatRoomId);
											addMeetmeEntryPanel(confRoom, myChatRoomIndex, groupPane_myChatRoom, false);
										}										
										myChatRoomIndex++;
									}
								} else {
									Log.w(AddressBookPanel.class.getSimpleName(), "unexpected favorite type " + myChatRoom.getClass().getName());
								}
							}
						} else {
							removeEntryPanel(groupPane_myChatRoom);
							groupPane_myChatRoom.clearContentComponent();
						}
						groupPane_myChatRoom.revalidate();
						groupPane_myChatRoom.repaint();

						// Reapplies the current personal-tab search so new entries respect the
						// active filter.
						searchMyAddressBook(sfMyAddressBook.getSearchKey());
					}
				});

			}
		}

		/**
		 * Must produce the same TYPE-id strings as the favorites loop above, or unchanged entries
		 * would be removed and added again.
		 */
		private List<String> getFavoriteEntryIds(List<Object> favoriteList) {
			List<String> ret = new ArrayList<String>();
			if (favoriteList != null && favoriteList.size() != 0) {
				for (Object favorite : favoriteList) {
					if (favorite instanceof ChatRoomInfo) {
						ChatRoomInfo chatRoomInfo = (ChatRoomInfo) favorite;
						String chatRoomId = chatRoomInfo.getChatRoomId();
						if (JidUtil.isChatJid(chatRoomId)) {
							ret.add(EntryPanel.Type.CHAT_ROOM.name() + "-" + chatRoomInfo.getChatRoomId());
						} else if (JidUtil.isConfJid(chatRoomId)) {
							ret.add(EntryPanel.Type.CONFERENCE_ROOM.name() + "-" + chatRoomInfo.getChatRoomId());
						}
					} else if (favorite instanceof LiteMyContact){
						LiteMyContact myContact = (LiteMyContact) favorite;
						ret.add(EntryPanel.Type.MY_CONTACT.name() + "-" + myContact.getId());
					} else if (favorite instanceof LiteContact) {
						LiteContact contact = (LiteContact) favorite;
						ret.add(EntryPanel.Type.EMPLOYEE.name() + "-" + contact.getId());
					}
				}
			}
			return ret;
		}

		/**
		 * Same id rules as getFavoriteEntryIds, restricted to chat rooms.
		 */
		private List<String> getMyChatRoomEntryIds(List<Object> chatRoomList) {
			List<String> ret = new ArrayList<String>();
			if (chatRoomList != null && chatRoomList.size() != 0) {
				for (Object chatRoom : chatRoomList) {
					if (chatRoom instanceof ChatRoomInfo) {
						ChatRoomInfo chatRoomInfo = (ChatRoomInfo) chatRoom;
						String chatRoomId = chatRoomInfo.getChatRoomId();
						if (JidUtil.isChatJid(chatRoomId)) {
							ret.add(EntryPanel.Type.CHAT_ROOM.name() + "-" + chatRoomInfo.getChatRoomId());
						} else if (JidUtil.isConfJid(chatRoomId)) {
							ret.add(EntryPanel.Type.CONFERENCE_ROOM.name() + "-" + chatRoomInfo.getChatRoomId());
						}						
					}
				}
			}
			return ret;
		}		
		
	}
	
	private String refreshMyContactListLock = "refreshMyContactListLock";
	class RefreshMyContactListTask extends Thread {
		private boolean cancel = false;
			
		public void markCancel(){
			cancel = true;
		}
		
	
		public RefreshMyContactListTask(int seq){
			setName("UC-RefreshMyContactListTask-" + seq);
		}
		
		/**
		 * Same delay, lock and cancel pattern; it loads personal contacts off the event thread and
		 * then diffs the personal-contacts group on it.
		 */
		public void run(){
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			synchronized(refreshMyContactListLock){
				Log.i(AddressBookPanel.class.getSimpleName(), "run " + getName() + ": cancel:" + cancel);
				if (cancel){
					return;
				}
				
				String searchKey = null;
				final List<AddressBookGroup<LiteMyContact>> groupList = UCDBExternalContact.findExternalContacts(UCChatClient.context, searchKey);
				SwingUtilities.invokeLater(new Runnable(){
					public void run() {
						
						GroupPanel groupPane_myContact = myAddressBookGroupMap.get("contactGroup.myContact");
						if (groupList != null && groupList.size() != 0) {
							// The grouped query result is flattened into one list in query order,
							// skipping null groups, and that order becomes the display order.
							List<LiteMyContact> myContactList = new ArrayList<LiteMyContact>();
							for (AddressBookGroup<LiteMyContact> myContactGroup : groupList) {
								if (myContactGroup != null) {
									for (LiteMyContact myContact : myContactGroup.getDataList()) {
										myContactList.add(myContact);
									}
								}
							}
							List<String> oldMyContactEntryIDs = getEntryPanelIds(groupPane_myContact);
							List<String> unchangedMyContactEntryIDs = new ArrayList<String>(oldMyContactEntryIDs);
							List<String> newMyContactEntryIDs = getMyContactEntryIds(myContactList);
							unchangedMyContactEntryIDs.retainAll(newMyContactEntryIDs);
							newMyContactEntryIDs.removeAll(unchangedMyContactEntryIDs);
							oldMyContactEntryIDs.removeAll(unchangedMyContactEntryIDs);
							
							for (String oldMyContactID : oldMyContactEntryIDs) {
								removeEntryPanel(oldMyContactID, groupPane_myContact);
							}							
							
							
							int myContactCount = myContactList.size();
							for (int i = 0; i < myContactCount; i++) {
								LiteMyContact myContact = myContactList.get(i);
								
								String myContactEntryID = EntryPanel.Type.MY_CONTACT.name() + "-" + myContact.getId();
								if (unchangedMyContactEntryIDs.contains(myContactEntryID)) {
									// The list index is used directly as the target position,
									// since every contact in the flattened list gets an entry.
									MyContactEntryPanel mcep = (MyContactEntryPanel) moveEntryPanel(myContactEntryID, i, groupPane_myContact);
									mcep.setLiteMyContact(myContact);
								} else if (newMyContactEntryIDs.contains(myContactEntryID)) {
									addMyContactEntryPanel(myContact, i, groupPane_myContact, true);
								}
							}
						} else {
							// An empty or null result clears the whole personal-contacts group.
							removeEntryPanel(groupPane_myContact);
							groupPane_myContact.clearContentComponent();
						}
						
						searchMyAddressBook(sfMyAddressBook.getSearchKey());
	
						groupPane_myContact.revalidate();
						groupPane_myContact.repaint();
					}
				});

			}
		}
		
		private List<String> getMyContactEntryIds(List<LiteMyContact> myContactList) {
			List<String> ret = new ArrayList<String>();
			if (myContactList != null && myContactList.size() != 0) {
				for (LiteMyContact myContact : myContactList) {
					ret.add(EntryPanel.Type.MY_CONTACT.name() + "-" + myContact.getId());
				}
			}
			return ret;		
		}
		
	}
	
	private String refreshMeetmeListLock = "refreshMeetmeListLock";
	/**
	 * The entry whose popup was last opened; every popup action works on it, and release and
	 * RemoveMyContactAction reset it.
	 */
	EntryPanel menuDisplayedEntryPanel;
	
	class RefreshMeetmeListTask extends Thread {
		private boolean cancel = false;
			
		public void markCancel(){
			cancel = true;
		}
		
	
		public RefreshMeetmeListTask(int seq){
			setName("UC-RefreshMeetmeListTask-" + seq);
		}
		
		/**
		 * Same delay, lock and cancel pattern; the meetme list is fetched and sorted with
		 * ConferenceListSorter off the event thread before the diff.
		 */
		public void run(){
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			synchronized(refreshMeetmeListLock){
				Log.i(AddressBookPanel.class.getSimpleName(), "run " + getName() + ": cancel:" + cancel);
				if (cancel){
					return;
				}
				
				final List<LiteConferenceRoom> meetmeList = MeetmeManager.getStaticMeetmeList(UCChatClient.context);
				if(meetmeList!=null){
					Collections.sort(meetmeList, new ConferenceListSorter(UCChatClient.context));
				}
				
				SwingUtilities.invokeLater(new Runnable(){
					public void run() {
	
						if (meetmeList == null || meetmeList.size() == 0) {
							removeEntryPanel(contentConferenceRoom);
							contentConferenceRoom.clearContentComponent();
						} else {
							List<String> oldMeetmeEntryIDs = getEntryPanelIds(contentConferenceRoom);
							List<String> unchangedMeetmeEntryIDs = new ArrayList<String>(oldMeetmeEntryIDs);
							List<String> newMeetmeEntryIDs = getMeetmeEntryIds(meetmeList);
							unchangedMeetmeEntryIDs.retainAll(newMeetmeEntryIDs);
							newMeetmeEntryIDs.removeAll(unchangedMeetmeEntryIDs);
							oldMeetmeEntryIDs.removeAll(unchangedMeetmeEntryIDs);
							
							for (String oldMeetmeID : oldMeetmeEntryIDs) {
								removeEntryPanel(oldMeetmeID, contentConferenceRoom);
							}							
							
							int meetmeCount = meetmeList.size();
							for (int i = 0; i < meetmeCount; i++) {
								LiteConferenceRoom meetme = meetmeList.get(i);
								
								// Conference entries in this list are keyed by numeric room id,
								// giving ids such as "CONFERENCE_ROOM-5".
								String meetmeEntryId = EntryPanel.Type.CONFERENCE_ROOM.name() + "-" + meetme.getRoomId();
								if (unchangedMeetmeEntryIDs.contains(meetmeEntryId)) {
									MeetmeEntryPanel mep =(MeetmeEntryPanel) moveEntryPanel(meetmeEntryId, i, contentConferenceRoom);
									mep.updateMeetme();
								}else if (newMeetmeEntryIDs.contains(meetmeEntryId)) {
									addMeetmeEntryPanel(meetme, i, contentConferenceRoom, true);
								}
							}
						}					
						contentConferenceRoom.revalidate();
						contentConferenceRoom.repaint();
						
					}
				});
			}
		}
		
		private List<String> getMeetmeEntryIds(List<LiteConferenceRoom> meetmeList) {
			List<String> ret = new ArrayList<String>();
			if (meetmeList != null && meetmeList.size() != 0) {
				for (LiteConferenceRoom meetme : meetmeList) {
					// Must match the id form used in the loop above for the diff to recognise
					// unchanged rooms.
					ret.add(EntryPanel.Type.CONFERENCE_ROOM.name() + "-" + meetme.getRoomId());
				}
			}
			return ret;		}
		
	}
	
	MyPopupMenuListener myPopupMenuListener = new MyPopupMenuListener();
	class MyPopupMenuListener implements PopupMenuListener {
		public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
			
		}
		/**
		 * When a menu closes, the highlight is removed from its entry unless that entry is also
		 * the selected one, which keeps its selected look.
		 */
		public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			if (menuDisplayedEntryPanel != null) {
				if (menuDisplayedEntryPanel == selectedEntryPanel) {
					//nothing to do...
				} else {
					menuDisplayedEntryPanel.setMenuDisplayed(false);
				}
			}
		}
		public void popupMenuCanceled(PopupMenuEvent e) {
			
		}
	}
	
	/**
	 * The press selects the entry and opens its view on a left click; popup triggers are checked
	 * on both press and release because Swing platforms differ on which event reports
	 * isPopupTrigger.
	 */
	class EntryPanelMouseListener extends MouseAdapter {

		@Override
		public void mousePressed(MouseEvent evt) {
			if (evt.getButton() == MouseEvent.BUTTON1) {
				switchSelectedEntryPanel((EntryPanel) evt.getComponent(), true);	//left button press selects the entry
			}
			checkPopup(evt);
		}
		
		@Override
		public void mouseReleased(MouseEvent evt) {
			checkPopup(evt);
		}
		
		/**
		 * Only entries inside a GroupPanel get a menu; the entry is recorded as
		 * menuDisplayedEntryPanel and highlighted before the type-specific popup is configured.
		 */
		private void checkPopup(MouseEvent evt) {
			if (evt.isPopupTrigger()) {
				EntryPanel entryPanel = (EntryPanel) evt.getComponent();
				GroupPanel groupPanel = getBelongingGroupPanel(entryPanel);
				if (groupPanel != null) {
					menuDisplayedEntryPanel = entryPanel;
					menuDisplayedEntryPanel.setMenuDisplayed(true);
										
					PhoneAgent.LineAvailableType ableToCall = PhoneAgent.getInstance().isAvailableToCall();
					EntryPanel.Type type = entryPanel.getType();
					switch (type) {
					case EMPLOYEE:
						if (entryPanel instanceof EmployeeEntryPanel) {
							EmployeeEntryPanel employeeEntry = (EmployeeEntryPanel) entryPanel;
							String selfJid = PreferencesUtil.getUserJid(UCChatClient.context);
							// No menu is shown for the user's own employee entry.
							if (selfJid.equalsIgnoreCase(employeeEntry.getChatId())) {
								return;
							}
						}
						
						employeeVoiceChatAction.setEnabled(ableToCall != PhoneAgent.LineAvailableType.NONE);
						employeeFavoriteAction.setFavorite(ChatRoomManager.isInMyFavorite(entryPanel.getChatId()));
						popupEmployeeEntry.show(entryPanel, evt.getX(), evt.getY());
						break;
					case CHAT_ROOM:
						chatroomVoiceChatAction.setEnabled(ableToCall != PhoneAgent.LineAvailableType.NONE);
						chatroomFavoriteAction.setFavorite(ChatRoomManager.isInMyFavorite(entryPanel.getChatId()));
						popupChatRoomEntry.show(entryPanel, evt.getX(), evt.getY());
						break;
					case CONFERENCE_ROOM:
					{
						// A room with participants gets the joined menu (chat, voice, favorite,
						// members, exit); otherwise only the join action is offered.
						boolean isJoin = UCDBChatRoom.hasParticipants(UCChatClient.context, entryPanel.getChatId());
						if (isJoin) {
							confroomVoiceChatAction.setEnabled(ableToCall != PhoneAgent.LineAvailableType.NONE);
							confroomFavoriteAction.setFavorite(ChatRoomManager.isInMyFavorite(entryPanel.getChatId()));
							confroomFavoriteAction.setEnabled(true);
							popupConfRoomJoinEntry.show(entryPanel, evt.getX(), evt.getY());
						} else {
							popupConfRoomLeaveEntry.show(entryPanel, evt.getX(), evt.getY());
						}
						break;
					}
					case MY_CONTACT:
						// MY_CONTACT entries are MyContactEntryPanels, and the contact is handed
						// to the remove action before the menu opens.
						removeMyContactAction.setMyContact(((MyContactEntryPanel)entryPanel).getMyContact());
						popupMyContactEntry.show(entryPanel, evt.getX(), evt.getY());
						break;
					}
				}	
		
				
			}
		}
	}

	
	

	class ChatAction extends AbstractAction {

		public ChatAction() {
			putValue(NAME, I18NUtil.getString("abook_popup_btn_chat"));
		}

		/**
		 * Same effect as a left click: selects the entry and opens its conversation.
		 */
		public void actionPerformed(ActionEvent e) {
			if (menuDisplayedEntryPanel != null) {
				switchSelectedEntryPanel(menuDisplayedEntryPanel, true);
			}
		}

	}

	class VoiceChatAction extends AbstractAction {

		public VoiceChatAction() {
			putValue(NAME, I18NUtil.getString("abook_popup_btn_talk"));
		}

		/**
		 * Dials out through the entry's own panel; entries of other kinds, such as personal
		 * contacts, do nothing here.
		 */
		public void actionPerformed(ActionEvent e) {
			if (menuDisplayedEntryPanel != null){
				if (menuDisplayedEntryPanel instanceof EmployeeEntryPanel){
					EmployeeEntryPanel eep = (EmployeeEntryPanel) menuDisplayedEntryPanel;
					eep.startDialOut();
				}else if (menuDisplayedEntryPanel instanceof ChatRoomEntryPanel){
					ChatRoomEntryPanel crep = (ChatRoomEntryPanel) menuDisplayedEntryPanel;
					crep.startDialOut();
				}else if (menuDisplayedEntryPanel instanceof MeetmeEntryPanel){
					MeetmeEntryPanel mep = (MeetmeEntryPanel) menuDisplayedEntryPanel;
					mep.startDialOut();
				}
			}
		}

	}

	class FavoriteAction extends AbstractAction {

		public FavoriteAction() {
			putValue(NAME, I18NUtil.getString("abook_fun_add_to_my_favorites"));
		}
		
		/**
		 * Relabels the shared action to add or remove depending on the entry's current favorite
		 * state, which checkPopup passes in just before showing.
		 */
		public void setFavorite(boolean inFavorite) {
			if (inFavorite) {
				putValue(NAME, I18NUtil.getString("abook_fun_remove_from_my_favorites"));
			} else {
				putValue(NAME, I18NUtil.getString("abook_fun_add_to_my_favorites"));
			}
		}

		public void actionPerformed(ActionEvent e) {
			if (menuDisplayedEntryPanel != null) {
				// Toggles the favorite state by chat id; the favorites group is updated only when
				// a later group refresh runs.
				ChatRoomManager.switchMyFavorite(menuDisplayedEntryPanel.getChatId());
			}
		}

	}
	
	class DetailAction extends AbstractAction {
		
		public DetailAction() {
			putValue(NAME, I18NUtil.getString("abook_popup_btn_data"));
		}

		public void actionPerformed(ActionEvent e) {
			if (menuDisplayedEntryPanel != null) {
				// Registered only on the employee popup, so the displayed entry is an
				// EmployeeEntryPanel.
				EmployeeEntryPanel eep = (EmployeeEntryPanel) menuDisplayedEntryPanel;
				eep.showPersonalInfo();
			}
		}
	}
	
	class ShowMeetmeMemberAction extends AbstractAction {
		
		public ShowMeetmeMemberAction() {
			putValue(NAME, I18NUtil.getString("conference_member_details"));
		}

		/**
		 * Selects the room first, which opens it, then asks the main panel for that room and runs
		 * its "showMember" command; the room must implement IMultiUserChatroom.
		 */
		public void actionPerformed(ActionEvent e) {
			if (menuDisplayedEntryPanel != null) {
				switchSelectedEntryPanel(menuDisplayedEntryPanel, true);
				
				String roomJID = menuDisplayedEntryPanel.getChatId();
				MainPanel mainPanel = UCChatClient.getInstance().getMainPanel();
				IChatroom room = mainPanel.getChatroom(roomJID);
				if (room != null) {
					IMultiUserChatroom uRoom = (IMultiUserChatroom) room;
					uRoom.execute("showMember");
				}
			}
		}
	}
	
	class ExitMeetmeAction extends AbstractAction {

		public ExitMeetmeAction() {
			putValue(NAME, I18NUtil.getString("conference_btn_exit"));
		}

		public void actionPerformed(ActionEvent e) {
			// Selects the entry without opening its view, then asks ConferenceChatroom to leave
			// the room by JID.
			switchSelectedEntryPanel(menuDisplayedEntryPanel, false);
			String roomJID = menuDisplayedEntryPanel.getChatId();
			ConferenceChatroom.doExitMeetmeAction(roomJID);
		}
	}

	class JoinMeetmeAction extends AbstractAction {

		public JoinMeetmeAction() {
			putValue(NAME, I18NUtil.getString("conference_btn_join"));
		}

		public void actionPerformed(ActionEvent e) {
			// Selects the entry and opens its view with the join display, then starts the join
			// through the meetme entry.
			switchSelectedEntryPanel(menuDisplayedEntryPanel, true);
			if (menuDisplayedEntryPanel instanceof MeetmeEntryPanel) {
				MeetmeEntryPanel meetmeEntry = (MeetmeEntryPanel) menuDisplayedEntryPanel;
				meetmeEntry.meetmeJoinAction();
			} 
		}
	}
	
	class RemoveMyContactAction extends AbstractAction {
		
		LiteMyContact mMyContact;
		public RemoveMyContactAction() {
			putValue(NAME, I18NUtil.getString("abook_btn_removecontact"));
		}
		
		public void setMyContact(LiteMyContact myContact) {
			mMyContact = myContact;
		}
		
		/**
		 * After confirmation, removes the contact from favorites when it is one, passing the same
		 * type code 2 as the lookup, deletes it through WebAgent, closes the editor and drops both
		 * references to the now-stale entry.
		 */
		public void actionPerformed(ActionEvent e) {
			if (menuDisplayedEntryPanel != null && menuDisplayedEntryPanel.getType() == EntryPanel.Type.MY_CONTACT) {
				int result = JOptionPane.showConfirmDialog(AddressBookPanel.this, I18NUtil.getString("abook_confirm_mycontact_delete"), I18NUtil.getString("common_title_warning"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
				if (result == JOptionPane.OK_OPTION) {
					String strId = String.valueOf(mMyContact.getId());
					boolean isMyFavorite = ContactManager.isInMyFavorite(UCChatClient.context, strId, 2);
					if (isMyFavorite) {
						WebAgent.getInstance().removeFavorite(strId, 2);
					}
					WebAgent.getInstance().deleteExternalContact(strId);
								
					UCChatClient.getInstance().getMainPanel().getViewContainer().hideMyContactEditor();
					
					if (menuDisplayedEntryPanel == selectedEntryPanel) {
						selectedEntryPanel = null;
					}
					menuDisplayedEntryPanel = null;
				}
			}
		}
	}
	
	/**
	 * Selects the first history entry whose chat id matches, without opening its view; if none
	 * matches, the selection is cleared. Iteration order over the set is not fixed, so when
	 * several entries share a chat id, which one gets selected is unspecified.
	 */
	public void switchAddressBookEntry(String chatId) {
		if (historySelectedEntrySet != null) {
			Set<EntryPanel> entrySet = new HashSet<EntryPanel>(historySelectedEntrySet);
			for (EntryPanel entry : entrySet) {
				if (chatId.equals(entry.getChatId())) {
					switchSelectedEntryPanel(entry, false);
					return;
				}
			}
		}
		//取消Selected
		if (selectedEntryPanel != null) {
			selectedEntryPanel.setSelected(false);
			selectedEntryPanel = null;
		}
	}

	/**
	 * Clears the selection without opening or closing any view.
	 */
	public void setUnselectedAddressBookEntry() {
		if (selectedEntryPanel != null) {
			selectedEntryPanel.setSelected(false);
			selectedEntryPanel = null;
		}		
	}
	
}

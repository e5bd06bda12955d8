/*
 * Central Swing panel of the logged-in window. It builds the header, the left list area and the
 * right ViewContainer, and it is the one receiver that turns the "ezuc.intent.action.event."
 * broadcasts into UI updates. handleAction covers session, phone and header events and passes the
 * rest to chat_dispatch, which reaches the open rooms, mostly through safeRun. Login goes
 * web_loginDone → initDataProcess → showMainPanel → afterMainPanelShown, while logout and failed
 * logins go through releaseUI back to the login window. Shared flags for initialing, focus, line
 * states and the count worker tie these paths together; database work runs on short daemon
 * threads, and UI work runs on the event thread.
 */
package com.torbeto.ezuc.client.main;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.client.UCBaseActivity;
import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.addressbook.AddressBookPanel;
import com.torbeto.ezuc.client.bean.SelectContactResult;
import com.torbeto.ezuc.client.bulletin.BulletinListener;
import com.torbeto.ezuc.client.bulletin.BulletinPanel;
import com.torbeto.ezuc.client.chat.ChatRoomItem;
import com.torbeto.ezuc.client.chat.IChatroom;
import com.torbeto.ezuc.client.chat.ViewContainer;
import com.torbeto.ezuc.client.chat.ViewListener;
import com.torbeto.ezuc.client.contact.PersonalInfoDialog;
import com.torbeto.ezuc.client.contacthistory.ContactHistoryListener;
import com.torbeto.ezuc.client.contacthistory.ContactHistoryPanel;
import com.torbeto.ezuc.client.inboundfilter.AddNumToInboundBlackListConfirmDialog;
import com.torbeto.ezuc.client.login.LoginPanel;
import com.torbeto.ezuc.client.media.Archive;
import com.torbeto.ezuc.client.media.AudioClipPlayer;
import com.torbeto.ezuc.client.media.AudioClipPlayerListener;
import com.torbeto.ezuc.client.phone.KeypadPanel;
import com.torbeto.ezuc.client.phone.PhoneIncomePanel;
import com.torbeto.ezuc.client.phone.PhoneIncomeWindow;
import com.torbeto.ezuc.client.phone.PhonePanel;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.setting.AdvancedSettingInfoDialog;
import com.torbeto.ezuc.client.update.UpdateDialog;
import com.torbeto.ezuc.client.util.GraphicUtil;
import com.torbeto.ezuc.client.util.LoginMsgUtil;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.ToastUtil;
import com.torbeto.ezuc.client.util.simulate.BroadcastReceiver;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Intent;
import com.torbeto.ezuc.client.util.simulate.IntentFilter;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.agent.CallLine;
import com.torbeto.mobile.ezuc.agent.PhoneAgent;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.AgentStatusType;
import com.torbeto.mobile.ezuc.bean.PhoneLineInfo;
import com.torbeto.mobile.ezuc.db.UCDBBulletin;
import com.torbeto.mobile.ezuc.db.UCDBFaxDoc;
import com.torbeto.mobile.ezuc.db.UserDatabase;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.manager.ContactHistoryManager;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.manager.task.SyncChatHistoryTask;
import com.torbeto.mobile.ezuc.manager.task.TaskController;
import com.torbeto.mobile.ezuc.phone.CallState;
import com.torbeto.mobile.ezuc.util.BroadcastUtil;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.MediaFileUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.json.JSONArray;

/**
 * Content of the main window. Left: the active call rows and the tabs over contact history,
 * address book and bulletins; right: the ViewContainer with chats, calls and bulletins. The header
 * shows the own presence, phone state, DND, agent state and the menu. It also receives the
 * broadcasts the open rooms and the shell react to.
 */
public class MainPanel extends UCBaseActivity implements ContactHistoryListener, BulletinListener, ViewListener {

	private static final long serialVersionUID = -2981046338517309781L;

	private static final String TAG = MainPanel.class.getSimpleName();

	/**
	 * The card names are also the tab names given to TabLabel, so selectTab can take a clicked
	 * tab's name directly.
	 */
	private static final String TAB_HISTORY = "TabHistory";
	private static final String TAB_ADDRESS_BOOK = "TabAddressBook";
	private static final String TAB_BULLETIN = "TabBulletin";

	/**
	 * Id of the external-call history room. VOICE_AND_RECORD_MESSAGE_CHANGE reloads this room
	 * only.
	 */
	private static final String EXTERNAL_CALL_JID = "__EXTERNAL_TRUNK_CALL_GROUP__";
	/**
	 * Used as the notification jid when faxes come in.
	 */
	private static final String FAX_DOC_JID = "__FAX_DOC_GROUP__";

	/**
	 * Used when the stored divider values are missing or not positive.
	 */
	private static final int DEFAULT_DIVIDER_LOCATION = 340;
	private static final int DEFAULT_DIVIDER_SIZE = 4;
	/**
	 * Gap in pixels from the edge of the usable screen for the default popup position.
	 */
	private static final int POPUP_MARGIN = 10;

	/**
	 * Every action this panel registers carries this prefix. handleAction and chat_dispatch see
	 * the action with the prefix removed.
	 */
	private static final String ACTION_PREFIX = "ezuc.intent.action.event.";

	private ViewContainer viewContainer;
	private ContactHistoryPanel contactHistoryPanel;
	private AddressBookPanel addressBookPanel;
	private BulletinPanel bulletinPanel;

	private JSplitPane splitPane;
	private JPanel cardPanel;
	private CardLayout cardLayout;
	private TabLabel tabHistory;
	private TabLabel tabAddressBook;
	private TabLabel tabBulletin;
	private BadgeIcon historyBadgeIcon;
	private BadgeIcon bulletinBadgeIcon;
	/**
	 * Set by every selectTab. afterMainPanelShown selects the history tab only while this is still
	 * null.
	 */
	private String selectedTab = null;

	private JPanel activePhoneGroup;
	/**
	 * Two rows, one per call line. phone_stateChanged skips line ids outside 0..1.
	 */
	private ActivePhonePanel[] activePhonePanels = new ActivePhonePanel[2];
	private Timer callTimer;

	private JLabel lblMyself;
	private JLabel lblPhoneStatus;
	private JLabel lblDnd;
	private JLabel lblAgentState;
	private JLabel lblMultiLogin;
	private JLabel btnKeypad;
	private JLabel btnMenu;

	private JPopupMenu mainMenu;
	private JMenuItem miAgentState;
	private JMenuItem miPbxSite;
	private JCheckBoxMenuItem miDnd;
	private JMenuItem miUpdate;
	private JMenuItem miDatabase;

	private JDialog keypadDialog;
	private PersonalInfoDialog personalInfoDialog;
	private AdvancedSettingInfoDialog advancedSettingDialog;
	private AgentStateDialog agentStateDialog;
	private UnfocusPopupWindow unfocusPopupWindow;
	private PhoneIncomeWindow phoneIncomeWindow;
	private PopupNotificationWindow popupNotificationWindow;
	private SelectContactDialog selectContactDialog;
	private SelectMeetmeItemDialog kickSelectMeetmeItemDialog;
	private SelectMeetmeItemDialog muteSelectMeetmeItemDialog;
	private AudioClipPlayer noticePlayer;

	/**
	 * Volatile because it is set on the thread that calls initDataProcess and cleared on the event
	 * thread. While it is true, a WEB_LOGIN_DONE does not start another load.
	 */
	private volatile boolean initialing = false;
	/**
	 * The last focus state from setGainFocus. phone_stateChanged and isForeground read it.
	 */
	private boolean gainFocus = false;
	/**
	 * Set when an import shows its progress. NOTIFY_DATA_DOWNLOAD_END finishes and hides the
	 * progress only while this is set.
	 */
	private boolean importProgressShown = false;
	/**
	 * Makes the quiet version check in afterMainPanelShown run once per run of the program,
	 * however many logins follow.
	 */
	private boolean updateChecked = false;
	/**
	 * The state of each line at the previous PHONE_STATE_CHANGED, used to see ringing start and
	 * stop. releaseUI resets it to IDLE.
	 */
	private CallState[] lastLineStates = { CallState.IDLE, CallState.IDLE };

	private Timer dateTimer;
	/**
	 * -1 until initTimers records the current day.
	 */
	private int lastDayOfYear = -1;

	/**
	 * countRunning means a count worker is active, and countPending means another count was asked
	 * for while it ran. Both are read and written only under countLock.
	 */
	private final Object countLock = new Object();
	private boolean countRunning = false;
	private boolean countPending = false;

	private BroadcastReceiver receiver = null;
	private IntentFilter filter = null;

	/**
	 * Built once in the frame constructor. Nothing here may throw: each part is guarded, and
	 * UCChatClient.getInstance() must not be called here because the frame is still being built.
	 */
	public MainPanel() {
		// Each step has its own guard, so a failure in the GUI still leaves the receiver and
		// timers installed, and the other way round.
		super();
		try {
			initGUI();
		} catch (Throwable t) {
			Log.e(TAG, "initGUI ERROR:" + t.getMessage(), t);
		}
		try {
			initReceiver();
		} catch (Throwable t) {
			Log.e(TAG, "initReceiver ERROR:" + t.getMessage(), t);
		}
		try {
			initTimers();
		} catch (Throwable t) {
			Log.e(TAG, "initTimers ERROR:" + t.getMessage(), t);
		}
	}

	// ------------------------------------------------------------------ GUI

	private void initGUI() {
		setLayout(new BorderLayout());
		setBackground(UIConstants.BACKGROUND_TABAREA);

		// Each panel is built in its own try. A panel that fails stays null, is replaced by an
		// empty JPanel in the card and split layout below, and is checked for null wherever it is
		// used later.
		try {
			viewContainer = new ViewContainer();
			viewContainer.addViewListener(this);
		} catch (Throwable t) {
			Log.e(TAG, "ViewContainer ERROR:" + t.getMessage(), t);
		}
		try {
			contactHistoryPanel = new ContactHistoryPanel();
			contactHistoryPanel.addContactHistoryListener(this);
		} catch (Throwable t) {
			Log.e(TAG, "ContactHistoryPanel ERROR:" + t.getMessage(), t);
		}
		try {
			addressBookPanel = new AddressBookPanel();
		} catch (Throwable t) {
			Log.e(TAG, "AddressBookPanel ERROR:" + t.getMessage(), t);
		}
		try {
			bulletinPanel = new BulletinPanel();
			bulletinPanel.addBulletinListener(this);
		} catch (Throwable t) {
			Log.e(TAG, "BulletinPanel ERROR:" + t.getMessage(), t);
		}

		try {
			add(initHeader(), BorderLayout.NORTH);
		} catch (Throwable t) {
			Log.e(TAG, "header ERROR:" + t.getMessage(), t);
		}

		JPanel leftPanel = new JPanel(new BorderLayout());
		leftPanel.setBackground(UIConstants.BACKGROUND_TABAREA);
		{
			JPanel northPanel = new JPanel();
			northPanel.setLayout(new BoxLayout(northPanel, BoxLayout.Y_AXIS));
			northPanel.setOpaque(false);
			try {
				northPanel.add(initActivePhoneGroup());
			} catch (Throwable t) {
				Log.e(TAG, "active phone ERROR:" + t.getMessage(), t);
			}
			try {
				northPanel.add(initTabBar());
			} catch (Throwable t) {
				Log.e(TAG, "tab bar ERROR:" + t.getMessage(), t);
			}
			leftPanel.add(northPanel, BorderLayout.NORTH);
		}
		{
			cardLayout = new CardLayout();
			cardPanel = new JPanel(cardLayout);
			cardPanel.setBackground(Color.WHITE);
			cardPanel.add(contactHistoryPanel != null ? contactHistoryPanel : new JPanel(), TAB_HISTORY);
			cardPanel.add(addressBookPanel != null ? addressBookPanel : new JPanel(), TAB_ADDRESS_BOOK);
			cardPanel.add(bulletinPanel != null ? bulletinPanel : new JPanel(), TAB_BULLETIN);
			leftPanel.add(cardPanel, BorderLayout.CENTER);
		}
		// The minimum width fits the three tabs, so dragging the divider cannot hide them.
		leftPanel.setMinimumSize(new Dimension(TabLabel.TABLABEL_WIDTH * 3, 200));

		Component right = viewContainer != null ? viewContainer : new JPanel();
		splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, leftPanel, right);
		splitPane.setBorder(BorderFactory.createEmptyBorder());
		splitPane.setContinuousLayout(true);
		// Weight 0 gives all extra width on a resize to the right side, so the lists keep the
		// width the user chose.
		splitPane.setResizeWeight(0.0);

		// A missing or non-positive size is replaced by the default and written back, so the
		// stored value is valid from then on.
		int dividerSize = PreferencesUtil.getDividerSize(UCChatClient.context);
		if (dividerSize <= 0) {
			dividerSize = DEFAULT_DIVIDER_SIZE;
			PreferencesUtil.setDividerSize(UCChatClient.context, dividerSize);
		}
		splitPane.setDividerSize(dividerSize);
		int dividerLocation = PreferencesUtil.getDividerLocation(UCChatClient.context);
		splitPane.setDividerLocation(dividerLocation > 0 ? dividerLocation : DEFAULT_DIVIDER_LOCATION);
		splitPane.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				// Only a shown panel stores the location, so the layout passes before the window is
				// up do not overwrite the user's choice.
				if (splitPane.isShowing()) {
					PreferencesUtil.setDividerLocation(UCChatClient.context, splitPane.getDividerLocation());
				}
			}
		});
		add(splitPane, BorderLayout.CENTER);

		// The history card is shown first, and selectedTab is set from here on.
		selectTab(TAB_HISTORY);
	}

	/**
	 * The header buttons are JLabels with a hand cursor and a mouse listener that acts only on the
	 * left button. Labels that depend on session data start offline or hidden, and the refresh
	 * methods fill them in.
	 */
	private JComponent initHeader() {
		JPanel header = new JPanel(new BorderLayout());
		header.setBackground(UIConstants.BACKGROUND_TABAREA);
		header.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));

		JPanel west = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
		west.setOpaque(false);
		header.add(west, BorderLayout.WEST);

		lblMyself = new JLabel();
		lblMyself.setForeground(Color.WHITE);
		lblMyself.setFont(UIConstants.FONT_14_PLAIN);
		lblMyself.setIcon(UIConstants.ICON_PRESENCE_OFFLINE);
		lblMyself.setToolTipText(I18NUtil.getString("setting_label_personal_info"));
		lblMyself.setCursor(UIConstants.CURSOR_HAND);
		lblMyself.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent evt) {
				if (evt.getButton() == MouseEvent.BUTTON1) {
					openPersonalInfo(0);
				}
			}
		});
		west.add(lblMyself);

		lblPhoneStatus = new JLabel();
		lblPhoneStatus.setIcon(UIConstants.ICON_PHONE_STATUS);
		west.add(lblPhoneStatus);

		lblDnd = new JLabel();
		lblDnd.setIcon(UIConstants.ICON_DND);
		lblDnd.setToolTipText(I18NUtil.getString("phone_status_dnd"));
		lblDnd.setVisible(false);
		west.add(lblDnd);

		lblAgentState = new JLabel();
		lblAgentState.setIcon(UIConstants.ICON_AGENT_STATE_LOGOUT);
		lblAgentState.setToolTipText(I18NUtil.getString("agent_state_dialog_label"));
		lblAgentState.setCursor(UIConstants.CURSOR_HAND);
		lblAgentState.setVisible(false);
		lblAgentState.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent evt) {
				if (evt.getButton() == MouseEvent.BUTTON1) {
					openAgentState();
				}
			}
		});
		west.add(lblAgentState);

		lblMultiLogin = new JLabel();
		lblMultiLogin.setIcon(UIConstants.ICON_WARNING);
		lblMultiLogin.setToolTipText(I18NUtil.getString("fun_title_login_device_single"));
		lblMultiLogin.setCursor(UIConstants.CURSOR_HAND);
		lblMultiLogin.setVisible(false);
		lblMultiLogin.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent evt) {
				if (evt.getButton() == MouseEvent.BUTTON1) {
					// The multi-login warning opens the login-devices page of the personal dialog.
					openPersonalInfo(2);
				}
			}
		});
		west.add(lblMultiLogin);

		JPanel east = new JPanel(new FlowLayout(FlowLayout.RIGHT, 12, 0));
		east.setOpaque(false);
		header.add(east, BorderLayout.EAST);

		btnKeypad = new JLabel();
		btnKeypad.setIcon(UIConstants.ICON_KEYPAD);
		btnKeypad.setToolTipText(I18NUtil.getString("call_btn_keypad"));
		btnKeypad.setCursor(UIConstants.CURSOR_HAND);
		btnKeypad.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent evt) {
				if (evt.getButton() == MouseEvent.BUTTON1) {
					showKeypad();
				}
			}
		});
		east.add(btnKeypad);

		btnMenu = new JLabel();
		btnMenu.setIcon(UIConstants.ICON_MENU);
		btnMenu.setCursor(UIConstants.CURSOR_HAND);
		btnMenu.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent evt) {
				if (evt.getButton() == MouseEvent.BUTTON1) {
					showMainMenu();
				}
			}
		});
		east.add(btnMenu);

		// The menu is built together with the header, so miAgentState, miPbxSite, miUpdate and the
		// other fields exist before any refresh method uses them.
		initMainMenu();
		return header;
	}

	private JComponent initTabBar() {
		JPanel tabBar = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		tabBar.setBackground(UIConstants.BACKGROUND_TABAREA);
		tabBar.setAlignmentX(Component.LEFT_ALIGNMENT);

		// The same BadgeIcon instance is passed for both icons of the tab and kept in a field, so
		// showCount can change its count and repaint the tab.
		historyBadgeIcon = new BadgeIcon(GraphicUtil.getScaledIcon(UIConstants.ICON_CHAT_NORMAL.getImage(), 24, 24));
		tabHistory = new TabLabel(TAB_HISTORY, historyBadgeIcon, historyBadgeIcon, false);
		tabHistory.setToolTipText(I18NUtil.getString("tab_uclist"));

		Icon abIcon = GraphicUtil.getScaledIcon(UIConstants.ICON_PERSON32.getImage(), 24, 24);
		tabAddressBook = new TabLabel(TAB_ADDRESS_BOOK, abIcon, abIcon, false);
		tabAddressBook.setToolTipText(I18NUtil.getString("abook_company_address_book"));

		bulletinBadgeIcon = new BadgeIcon(UIConstants.ICON_BULLETIN_READ);
		tabBulletin = new TabLabel(TAB_BULLETIN, bulletinBadgeIcon, bulletinBadgeIcon, false);
		tabBulletin.setToolTipText(I18NUtil.getString("tab_bulletin"));

		MouseAdapter tabListener = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent evt) {
				if (evt.getButton() == MouseEvent.BUTTON1) {
					// A tab's name is its card name, so the clicked label selects its own card.
					selectTab(((TabLabel) evt.getComponent()).getTabName());
				}
			}
		};
		for (TabLabel tab : new TabLabel[] { tabHistory, tabAddressBook, tabBulletin }) {
			tab.setCursor(UIConstants.CURSOR_HAND);
			tab.addMouseListener(tabListener);
			tabBar.add(tab);
		}
		return tabBar;
	}

	/**
	 * One row per line, all hidden until updateActivePhonePanels finds a busy line. Popup triggers
	 * are checked on both press and release, because platforms differ on which event triggers a
	 * popup.
	 */
	private JComponent initActivePhoneGroup() {
		activePhoneGroup = new JPanel();
		activePhoneGroup.setLayout(new BoxLayout(activePhoneGroup, BoxLayout.Y_AXIS));
		activePhoneGroup.setBackground(Color.WHITE);
		activePhoneGroup.setAlignmentX(Component.LEFT_ALIGNMENT);
		activePhoneGroup.setVisible(false);
		for (int i = 0; i < activePhonePanels.length; i++) {
			final int line = i;
			final ActivePhonePanel panel = new ActivePhonePanel(i);
			panel.setVisible(false);
			panel.setAlignmentX(Component.LEFT_ALIGNMENT);
			panel.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent evt) {
					if (evt.getButton() == MouseEvent.BUTTON1) {
						showActiveLine(line);
					}
					checkActivePhonePopup(evt, panel);
				}

				@Override
				public void mouseReleased(MouseEvent evt) {
					checkActivePhonePopup(evt, panel);
				}
			});
			activePhonePanels[i] = panel;
			activePhoneGroup.add(panel);
		}
		return activePhoneGroup;
	}

	/**
	 * Entries whose visibility depends on the session (agent state, PBX site, DND, update,
	 * database) are kept in fields and adjusted in showMainMenu and the refresh methods.
	 */
	private void initMainMenu() {
		mainMenu = new JPopupMenu();

		JMenuItem miPersonal = new JMenuItem(I18NUtil.getString("setting_label_personal_info"), UIConstants.ICON_PROFILE);
		miPersonal.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				openPersonalInfo(0);
			}
		});
		mainMenu.add(miPersonal);

		JMenuItem miPreference = new JMenuItem(I18NUtil.getString("setting_label_perference_descr"));
		miPreference.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				PreferencePanel panel = new PreferencePanel(UCChatClient.getInstance());
				panel.setLocationRelativeTo(UCChatClient.getInstance());
				panel.setVisible(true);
			}
		});
		mainMenu.add(miPreference);

		JMenuItem miAdvanced = new JMenuItem(I18NUtil.getString("fun_title_advanced_setting"));
		miAdvanced.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					// The dialog is built once and reused. A failure is only logged, so the menu
					// keeps working.
					if (advancedSettingDialog == null) {
						advancedSettingDialog = new AdvancedSettingInfoDialog(UCChatClient.getInstance());
					}
					advancedSettingDialog.setLocationRelativeTo(UCChatClient.getInstance());
					advancedSettingDialog.display();
				} catch (Throwable t) {
					// e.g. no voice configuration fetched yet
					Log.e(TAG, "AdvancedSettingInfoDialog ERROR:" + t.getMessage(), t);
				}
			}
		});
		mainMenu.add(miAdvanced);

		miAgentState = new JMenuItem(I18NUtil.getString("agent_state_dialog_label"));
		miAgentState.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				openAgentState();
			}
		});
		mainMenu.add(miAgentState);

		JMenuItem miFreeSeating = new JMenuItem(I18NUtil.getString("freeSeating_dialog_title"));
		miFreeSeating.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The list comes back through WebConnectionListener, which opens the selection dialog.
				WebAgent.getInstance().fetchFreeSeatingList();
			}
		});
		mainMenu.add(miFreeSeating);

		miPbxSite = new JMenuItem(I18NUtil.getString("setting_label_select_phone_site"));
		miPbxSite.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					new ChoosePBXSiteUtils();
				} catch (Throwable t) {
					Log.e(TAG, "ChoosePBXSiteUtils ERROR:" + t.getMessage(), t);
				}
			}
		});
		mainMenu.add(miPbxSite);

		miDnd = new JCheckBoxMenuItem(I18NUtil.getString("phone_status_dnd"), UIConstants.ICON_DND);
		miDnd.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The result comes back as a toast from WebConnectionListener; the header follows the
				// voice configuration broadcasts.
				if (miDnd.isSelected()) {
					WebAgent.getInstance().enableDND();
				} else {
					WebAgent.getInstance().disableDND();
				}
			}
		});
		mainMenu.add(miDnd);

		mainMenu.addSeparator();

		JMenuItem miClearHistory = new JMenuItem(I18NUtil.getString("history_clear_all"));
		miClearHistory.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				clearAllHistory();
			}
		});
		mainMenu.add(miClearHistory);

		JMenuItem miServerInfo = new JMenuItem(I18NUtil.getString("fun_title_server_info"));
		miServerInfo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				UCChatClient.getInstance().showGlassPanel(new EnterpriseInfoPanel(), true);
			}
		});
		mainMenu.add(miServerInfo);

		miUpdate = new JMenuItem(I18NUtil.getString("setting_about_check_version"));
		miUpdate.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				UpdateDialog dialog = new UpdateDialog(UCChatClient.getInstance());
				dialog.setLocationRelativeTo(UCChatClient.getInstance());
				dialog.doCheck(true);
			}
		});
		mainMenu.add(miUpdate);

		JMenuItem miAbout = new JMenuItem(I18NUtil.getString("setting_label_about"));
		miAbout.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				UCChatClient.getInstance().showGlassPanel(new AboutPanel(), true);
			}
		});
		mainMenu.add(miAbout);

		miDatabase = new JMenuItem(I18NUtil.getString("setting_label_database"));
		miDatabase.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				DatabaseFrame frame = new DatabaseFrame();
				Rectangle screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
				frame.setSize((int) (screen.width * 0.7), (int) (screen.height * 0.8));
				frame.setLocationRelativeTo(null);
				frame.setVisible(true);
			}
		});
		// Shown only with UCChatClient.TESTING_ENABLED, which showMainMenu checks again each time.
		miDatabase.setVisible(UCChatClient.TESTING_ENABLED);
		mainMenu.add(miDatabase);

		mainMenu.addSeparator();

		JMenuItem miLogout = new JMenuItem(I18NUtil.getString("login_btn_logout"), UIConstants.ICON_LOGOUT);
		miLogout.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Reason 2001 with cleanFlag true. web_logoutDone shows no message for 2001 and
				// opens the login window in WAIT mode.
				confirmLogout(2001, "login_confirm_logout_only", true);
			}
		});
		mainMenu.add(miLogout);

		JMenuItem miExit = new JMenuItem(I18NUtil.getString("common_btn_close"), UIConstants.ICON_EXIT);
		miExit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Same as closing the window with the "close" policy: the session is remembered.
				confirmLogout(2002, "login_confirm_logout_and_close", false);
			}
		});
		mainMenu.add(miExit);
	}

	/**
	 * callTimer is only created here. updateActivePhonePanels starts it when a line becomes busy
	 * and stops it when all lines are idle again.
	 */
	private void initTimers() {
		// Refreshes the call durations of the active call rows while any line is busy.
		callTimer = new Timer(1000, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				for (ActivePhonePanel panel : activePhonePanels) {
					if (panel != null && panel.isVisible()) {
						panel.updateTimer();
					}
				}
			}
		});

		// Open rooms show relative dates ("today"...), so they are rechecked when the day changes.
		lastDayOfYear = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
		// Checked once a minute, so a change of day is seen within about a minute. The day of year
		// differs across New Year too, from 365 or 366 to 1.
		dateTimer = new Timer(60 * 1000, new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int day = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
				if (day != lastDayOfYear) {
					lastDayOfYear = day;
					// getOpenRooms returns a copy, and each room is guarded on its own, so one
					// failing room does not stop the rest.
					for (IChatroom room : getOpenRooms()) {
						try {
							room.checkAllDate();
						} catch (Throwable t) {
							Log.e(TAG, "checkAllDate ERROR:" + t.getMessage(), t);
						}
					}
				}
			}
		});
		dateTimer.start();
	}

	// ------------------------------------------------------------------ members used by callers

	/**
	 * mode 1: start-up with a remembered session (loading panel already shown), the server login
	 * is started here. mode 0: after a login from the login window. Local data are loaded into the
	 * lists, then the main window is shown.
	 */
	public void initDataProcess(final int mode) {
		Log.i(TAG, "initDataProcess mode:" + mode);
		// Set before the server login starts, so a WEB_LOGIN_DONE that arrives during the load is
		// not taken for a new login from the login window.
		initialing = true;

		if (mode == 1) {
			WebAgent.getInstance().login(0);
		}

		// prepare reads the local database, so it runs off the event thread. The switch of the
		// window is then queued on the event thread.
		Thread t = new Thread("MainPanelInitData") {
			@Override
			public void run() {
				try {
					// Both refreshes query the local database on the calling thread.
					if (contactHistoryPanel != null) {
						contactHistoryPanel.prepare();
					}
					if (bulletinPanel != null) {
						bulletinPanel.prepare();
					}
				} catch (Throwable t) {
					Log.e(TAG, "initDataProcess ERROR:" + t.getMessage(), t);
				}

				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						try {
							refreshAddressBook();
							UCChatClient.getInstance().showMainPanel(mode);
							afterMainPanelShown();
						} catch (Throwable t) {
							Log.e(TAG, "showMainPanel ERROR:" + t.getMessage(), t);
						} finally {
							// Cleared in finally, even when showing the panel fails, so later
							// logins are not blocked.
							initialing = false;
						}
					}
				});
			}
		};
		// A daemon thread, so it cannot keep the program running at exit.
		t.setDaemon(true);
		t.start();
	}

	public boolean isInitialing() {
		return initialing;
	}

	/**
	 * Called by the frame's focus listener. While a call is up and the focus leaves the
	 * application, the floating call bar is shown; it goes away when the window gains focus.
	 */
	public void setGainFocus(boolean gained, Window opposite) {
		// The flag is stored before anything else, so isForeground and phone_stateChanged see the
		// new focus state.
		gainFocus = gained;
		try {
			if (gained) {
				hideUnfocusPopup();
			} else if (opposite == null) {
				// A non-null opposite window is one of ours (a dialog or popup of this program).
				checkUnfocusPopup();
			}
		} catch (Throwable t) {
			Log.e(TAG, "setGainFocus ERROR:" + t.getMessage(), t);
		}
	}

	/**
	 * Recounts the unread messages and bulletins off the event thread, then updates the tab badges
	 * and the tray and frame icons.
	 */
	public void calculateCount() {
		// At most one worker runs at a time. A call made while one is running only sets
		// countPending, and the running worker then makes one more pass. Example: three calls
		// during one count lead to a single extra pass, not three.
		synchronized (countLock) {
			if (countRunning) {
				countPending = true;
				return;
			}
			countRunning = true;
		}

		Thread t = new Thread("MainPanelCalculateCount") {
			@Override
			public void run() {
				boolean again = true;
				while (again) {
					int msgCount = 0;
					int bulletinCount = 0;
					try {
						Context ctx = UCChatClient.context;
						// A failed query leaves both counts at 0, and showCount then clears the
						// badges rather than keeping the old ones.
						msgCount = ChatRoomManager.getNoReadMsgCount(ctx) + UCDBFaxDoc.lastFaxInUnread(ctx);
						bulletinCount = UCDBBulletin.countBulletinUnread(ctx);
					} catch (Throwable t) {
						Log.e(TAG, "calculateCount ERROR:" + t.getMessage(), t);
					}
					final int fMsgCount = msgCount;
					final int fBulletinCount = bulletinCount;
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							showCount(fMsgCount, fBulletinCount);
						}
					});

					// Reading and clearing countPending and clearing countRunning happen in one
					// locked step. A request that comes after this check starts a new worker, so
					// no request is lost.
					synchronized (countLock) {
						again = countPending;
						countPending = false;
						if (!again) {
							countRunning = false;
						}
					}
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	public ViewContainer getViewContainer() {
		return viewContainer;
	}

	public void showChatroom(String jid) {
		showChatroom(jid, new Intent());
	}

	/**
	 * Opens the room on the right; the matching history row is selected by viewShown. Callers on
	 * other threads (the local HTTP API) are moved to the event thread.
	 */
	public void showChatroom(final String jid, final Intent intent) {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					showChatroom(jid, intent);
				}
			});
			return;
		}
		if (viewContainer != null) {
			viewContainer.showChatroom(jid, intent);
		}
	}

	public void closeChatroom(String jid) {
		if (viewContainer != null) {
			viewContainer.closeChatroom(jid);
		}
	}

	public IChatroom getChatroom(String jid) {
		return viewContainer != null ? viewContainer.getChatroom(jid) : null;
	}

	public boolean isChatroomOpened(String jid) {
		return viewContainer != null && viewContainer.isChatroomOpened(jid);
	}

	public void showBulletin(Long bulletinId) {
		if (viewContainer != null) {
			viewContainer.showBulletin(bulletinId);
		}
	}

	public void closeBulletin(Long bulletinId) {
		if (viewContainer != null) {
			viewContainer.closeBulletin(bulletinId);
		}
	}

	/**
	 * A click on a history row keeps the address book's selection on the same conversation.
	 */
	public void switchAddressBookEntry(String chatId) {
		if (addressBookPanel != null && chatId != null) {
			addressBookPanel.switchAddressBookEntry(chatId);
		}
	}

	public SelectContactResult showSelectContactDialog(String title, List<LiteContact> candidates) {
		return showSelectContactDialog(title, candidates, false);
	}

	/**
	 * Modal; returns null when cancelled. Entries with a negative id (the "All" entry of the
	 * mention picker) stay in front, the others are sorted by name.
	 */
	public SelectContactResult showSelectContactDialog(String title, List<LiteContact> candidates, boolean allowEmptySelection) {
		// Negative-id entries stay in front in the order given. Null entries, or entries with a
		// null id, join the rest for sorting, and if the comparator fails the rest stays unsorted
		// but the dialog still opens.
		List<LiteContact> sorted = new ArrayList<LiteContact>();
		List<LiteContact> rest = new ArrayList<LiteContact>();
		for (LiteContact c : candidates) {
			if (c != null && c.getId() != null && c.getId().longValue() < 0) {
				sorted.add(c);
			} else {
				rest.add(c);
			}
		}
		try {
			Collections.sort(rest, new LiteContactComparator());
		} catch (Throwable t) {
			Log.w(TAG, "sort contacts failed:" + t.getMessage());
		}
		sorted.addAll(rest);

		// One dialog is created and reused for every later call.
		if (selectContactDialog == null) {
			selectContactDialog = new SelectContactDialog(UCChatClient.getInstance());
		}
		selectContactDialog.setLocationRelativeTo(UCChatClient.getInstance());
		return selectContactDialog.showDialog(title, sorted, allowEmptySelection);
	}

	public SelectMeetmeItemResult showKickSelectMeetmeItemDialog(String title, List<ChatRoomItem> candidates) {
		sortMeetmeItems(candidates);
		// A new dialog is made each time and kept in the field only while showDialog runs, so
		// updateKickSelectMeetmeItemDialog can reach it. The finally clears the field even when
		// the dialog fails.
		SelectMeetmeItemDialog dialog = new SelectMeetmeItemDialog(UCChatClient.getInstance());
		dialog.setLocationRelativeTo(UCChatClient.getInstance());
		kickSelectMeetmeItemDialog = dialog;
		try {
			return dialog.showDialog(title, candidates);
		} finally {
			kickSelectMeetmeItemDialog = null;
		}
	}

	public SelectMeetmeItemResult showMuteSelectMeetmeItemDialog(String title, List<ChatRoomItem> candidates,
			List<ChatRoomItem> selected, boolean allowEmptySelection) {
		sortMeetmeItems(candidates);
		SelectMeetmeItemDialog dialog = new SelectMeetmeItemDialog(UCChatClient.getInstance());
		dialog.setLocationRelativeTo(UCChatClient.getInstance());
		muteSelectMeetmeItemDialog = dialog;
		try {
			return dialog.showDialog(title, candidates, selected, allowEmptySelection);
		} finally {
			muteSelectMeetmeItemDialog = null;
		}
	}

	/**
	 * Live update of an open kick dialog when the conference members change.
	 */
	public void updateKickSelectMeetmeItemDialog(List<ChatRoomItem> candidates) {
		// The field is read once into a local, because it can be cleared when the dialog returns.
		SelectMeetmeItemDialog dialog = kickSelectMeetmeItemDialog;
		if (dialog != null && dialog.isVisible()) {
			sortMeetmeItems(candidates);
			dialog.updateContactList(candidates);
		}
	}

	public void updateMuteSelectMeetmeItemDialog(List<ChatRoomItem> candidates) {
		SelectMeetmeItemDialog dialog = muteSelectMeetmeItemDialog;
		if (dialog != null && dialog.isVisible()) {
			sortMeetmeItems(candidates);
			dialog.updateContactList(candidates);
		}
	}

	/**
	 * Sorts the caller's list in place. A comparator failure leaves the list in its current order.
	 */
	private void sortMeetmeItems(List<ChatRoomItem> items) {
		try {
			Collections.sort(items, new MeetmemeItemComparator());
		} catch (Throwable t) {
			Log.w(TAG, "sort meetme items failed:" + t.getMessage());
		}
	}

	@Override
	public void onResume() {
		// Brings the header and the call rows up to date with the current session and line state.
		try {
			refreshMyself();
			refreshStatus();
			refreshAgentState();
			updateActivePhonePanels();
		} catch (Throwable t) {
			Log.e(TAG, "onResume ERROR:" + t.getMessage(), t);
		}
	}

	// ------------------------------------------------------------------ listeners

	@Override
	public void contactHistorySelected(String historyID) {
		// The history selection stands, while the bulletin and the call-row selections are
		// cleared.
		if (bulletinPanel != null) {
			bulletinPanel.setUnselectedBulletin();
		}
		selectActivePhoneRow(-1);
	}

	@Override
	public void bulletinSelected(Long bulletinId) {
		// Clears the history, address-book and call-row selections, so only the bulletin stays
		// selected.
		if (contactHistoryPanel != null) {
			contactHistoryPanel.setUnselectedContactHistory();
		}
		if (addressBookPanel != null) {
			addressBookPanel.setUnselectedAddressBookEntry();
		}
		selectActivePhoneRow(-1);
	}

	@Override
	public void unreadMessageChanged() {
		calculateCount();
	}

	/**
	 * Keeps the list selections in step with the view shown on the right.
	 */
	@Override
	public void viewShown(String viewId, Intent intent) {
		if (viewId == null) {
			return;
		}
		try {
			// Worked out before the branches. The bulletin branch also checks that the view id
			// converts back to the same id, so other view ids are not taken for bulletins.
			Long bulletinId = bulletinPanel != null ? bulletinPanel.convertViewToBulletinId(viewId) : null;
			if (ViewContainer.PAGE_BACKGROUND.equals(viewId)) {
				unselectHistoryAndBulletin();
				if (addressBookPanel != null) {
					addressBookPanel.setUnselectedAddressBookEntry();
				}
				selectActivePhoneRow(-1);
			} else if (bulletinId != null && viewId.equals(BulletinPanel.convertBulletinToViewId(bulletinId))) {
				if (contactHistoryPanel != null) {
					contactHistoryPanel.setUnselectedContactHistory();
				}
				if (addressBookPanel != null) {
					addressBookPanel.setUnselectedAddressBookEntry();
				}
				bulletinPanel.setSelectedBulletin(viewId, false);
				selectActivePhoneRow(-1);
			} else if (viewId.startsWith(PhonePanel.VIEW_PREFIX)) {
				unselectHistoryAndBulletin();
				try {
					// A phone view carries the line index after the prefix. A suffix that does not
					// parse selects no call row.
					selectActivePhoneRow(Integer.parseInt(viewId.substring(PhonePanel.VIEW_PREFIX.length())));
				} catch (NumberFormatException e) {
					selectActivePhoneRow(-1);
				}
			} else if (PhoneIncomePanel.VIEW_ID.equals(viewId)) {
				unselectHistoryAndBulletin();
				// The ringing line is found by its state. When none is ringing, -1 clears every
				// call-row selection.
				selectActivePhoneRow(findLine(CallState.INCOMING_CALL));
			} else if ("MyContactEditor".equals(viewId)) {
				// The address book keeps its own selection of the contact.
				unselectHistoryAndBulletin();
				selectActivePhoneRow(-1);
			} else {
				// a conversation
				if (contactHistoryPanel != null) {
					contactHistoryPanel.setSelectedContactHistory(viewId, intent);
				}
				if (bulletinPanel != null) {
					bulletinPanel.setUnselectedBulletin();
				}
				selectActivePhoneRow(-1);
			}
		} catch (Throwable t) {
			Log.e(TAG, "viewShown ERROR:" + t.getMessage(), t);
		}
	}

	@Override
	public void viewHide(String viewId) {
	}

	@Override
	public void viewClosed(String viewId) {
	}

	private void unselectHistoryAndBulletin() {
		if (contactHistoryPanel != null) {
			contactHistoryPanel.setUnselectedContactHistory();
		}
		if (bulletinPanel != null) {
			bulletinPanel.setUnselectedBulletin();
		}
	}

	// ------------------------------------------------------------------ receiver

	private void initReceiver() {
		// One receiver serves all the listed actions. Actions without the prefix are ignored, and
		// any exception is logged, so one bad broadcast does not stop later ones.
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					String action = intent.getAction();
					if (action == null || !action.startsWith(ACTION_PREFIX)) {
						return;
					}
					handleAction(action.substring(ACTION_PREFIX.length()), intent);
				} catch (Throwable t) {
					Log.e(TAG, "ERROR:" + t.getMessage(), t);
				}
			}
		};
		filter = new IntentFilter();
		String[] actions = {
				// shell
				"WEB_LOGIN_DONE", "WEB_LOGIN_FAILED", "WEB_LOGOUT_DONE",
				"NOTIFY_DATA_DOWNLOAD_START", "NOTIFY_DATA_DOWNLOAD_PROGRESS", "NOTIFY_DATA_DOWNLOAD_END",
				"NOTIFY_DATA_DOWNLOAD_DATA_READY", "CHAT_SYNC_AFTERWORK",
				"NOTIFICATION_POPUP", "FAX_INCOMING_NOTICE", "BULLETIN_LIST_ADDED",
				"UPDATE_STATUS_BAR", "UPDATE_STATUS_BUTTON", "COMPANY_LOGO_CHANGE",
				"CURRENT_SITE_CHANGED", "LOGIN_USER_SITE_CHANGED", "PASSWORD_EXPIRED", "WEB_MULTI_LOGIN_FLASH",
				"UPGRADE_REQUIRED", "SETTING_NEW_VERSION_FLASH",
				"AGENT_STATE_CHANGED", "AGENT_ROLE_CHANGED", "QUEUE_STATE_CHANGED",
				"PERSONAL_INFO_CHANGED", "FETCH_VOICE_CONFIG", "EXE_VOICE_CONFIG_UPDATE_DONE",
				// phone
				"PHONE_STATE_CHANGED", "PHONE_INFO_CHANGED", "PHONE_STATE_SIP_REGISTER_SUCCESS",
				"PHONE_STATE_SIP_REGISTER_FAIL", "PHONE_STATE_SIP_UNREGISTER_DONE", "PHONE_STATE_SIP_CONNECTION_FAIL",
				"PHONE_MUTE_CHANGED", "PHONE_RECORDING_CHANGED", "PHONE_TWO_STEP_TRANSFER",
				// rooms
				"CHAT_MSG_CHANGED", "CHAT_MSG_STATUS_CHANGED", "CHAT_MSG_CONTENT_CHANGED", "FILE_UPLOAD_PROGRESSING",
				"CHAT_MSG_RECALLED", "CHAT_MSG_DELETED", "CHAT_MSG_READED_BY", "CHAT_MSG_PLAYED",
				"CHAT_MSG_READER_LIST_CHANGED", "UPDATE_ACTION_MAP", "CHAT_ROOM_NOTIFICATION_UPDATE",
				"CHAT_ROOM_MSG_DELETED", "VOICE_AND_RECORD_MESSAGE_CHANGE",
				"CONTACT_LIST_CHANGED", "EXTERNAL_CONTACT_LIST_CHANGED" };
		// Only the actions added here reach the receiver. A new case in handleAction or
		// chat_dispatch needs its name in this list as well.
		for (String action : actions) {
			filter.addAction(ACTION_PREFIX + action);
		}
		UCChatClient.context.registerReceiver(receiver, filter);
	}

	private void handleAction(String action, Intent intent) {
		Log.d(TAG, " 收到廣播:" + action);
		switch (action) {
		case "WEB_LOGIN_DONE":
			web_loginDone();
			break;
		case "WEB_LOGIN_FAILED":
			web_loginFailed();
			break;
		case "WEB_LOGOUT_DONE":
			web_logoutDone(intent);
			break;
		case "NOTIFY_DATA_DOWNLOAD_START":
			// Marks the progress as shown, so the END event knows to finish it and hide it.
			importProgressShown = true;
			break;
		case "NOTIFY_DATA_DOWNLOAD_PROGRESS":
			UCChatClient.getInstance().updateImportProgress();
			break;
		case "NOTIFY_DATA_DOWNLOAD_END":
			if (importProgressShown) {
				importProgressShown = false;
				UCChatClient.getInstance().updateImportProgress(100);
				UCChatClient.getInstance().hideDataImportProgress();
			}
			// Counts are recalculated after every import, whether or not its progress was shown.
			calculateCount();
			break;
		case "NOTIFY_DATA_DOWNLOAD_DATA_READY":
			showDataImportOption();
			break;
		case "CHAT_SYNC_AFTERWORK":
		case "BULLETIN_LIST_ADDED":
			calculateCount();
			break;
		case "NOTIFICATION_POPUP":
			notification_popup(intent);
			break;
		case "FAX_INCOMING_NOTICE":
			// A missing count reads as 0, which fax_incomingNotice ignores.
			fax_incomingNotice(intent.getIntExtra("count", 0));
			break;
		case "UPDATE_STATUS_BAR":
		case "UPDATE_STATUS_BUTTON":
		case "FETCH_VOICE_CONFIG":
		case "EXE_VOICE_CONFIG_UPDATE_DONE":
			refreshStatus();
			break;
		case "PHONE_INFO_CHANGED":
			updateActivePhonePanels();
			refreshStatus();
			break;
		case "PHONE_MUTE_CHANGED":
		case "PHONE_RECORDING_CHANGED":
		case "PHONE_TWO_STEP_TRANSFER":
			updateActivePhonePanels();
			break;
		case "PERSONAL_INFO_CHANGED":
			refreshMyself();
			refreshStatus();
			break;
		case "COMPANY_LOGO_CHANGE":
			if (addressBookPanel != null) {
				addressBookPanel.refreshCompanyLogo();
			}
			break;
		case "CURRENT_SITE_CHANGED":
		case "LOGIN_USER_SITE_CHANGED":
			refreshSiteInfo();
			break;
		case "PASSWORD_EXPIRED":
			password_expired(intent.getBooleanExtra("expirednow", false));
			break;
		case "WEB_MULTI_LOGIN_FLASH":
			// The multi-login warning follows the stored flag, so it can show or hide on this
			// broadcast.
			lblMultiLogin.setVisible(PreferencesUtil.isMultiLoginAlertFlagOn());
			break;
		case "UPGRADE_REQUIRED":
		case "SETTING_NEW_VERSION_FLASH":
			refreshUpgradeInfo();
			break;
		case "AGENT_STATE_CHANGED":
		case "AGENT_ROLE_CHANGED":
		case "QUEUE_STATE_CHANGED":
			refreshAgentState();
			break;
		case "PHONE_STATE_CHANGED":
			phone_stateChanged();
			break;
		case "PHONE_STATE_SIP_REGISTER_SUCCESS":
		case "PHONE_STATE_SIP_REGISTER_FAIL":
		case "PHONE_STATE_SIP_UNREGISTER_DONE":
		case "PHONE_STATE_SIP_CONNECTION_FAIL":
			refreshStatus();
			// Registration changes reach the open rooms as well, the way PHONE_STATE_CHANGED does.
			for (IChatroom room : getOpenRooms()) {
				safeRun(room, "onPhoneStatusChanged", null);
			}
			break;
		default:
			// Every other registered action is a room event.
			chat_dispatch(action, intent);
			break;
		}
	}

	/**
	 * Maps the message events to the open rooms. New messages load only into the room shown, as
	 * loading marks them read; a room kept open behind it loads them when it is shown again.
	 */
	private void chat_dispatch(String action, Intent intent) {
		if (viewContainer == null) {
			return;
		}
		switch (action) {
		case "CHAT_MSG_CHANGED": {
			// There are three forms: an array of chat ids, a single chatId, or neither, which
			// reaches every visible room. The array form passes selfSendOut to each room, and the
			// single-id form always passes false.
			if (intent.hasExtra("chatAry")) {
				JSONArray ary = intent.getJSONArrayExtra("chatAry");
				boolean selfSendOut = intent.getBooleanExtra("selfSendOut", false);
				for (int i = 0; ary != null && i < ary.length(); i++) {
					IChatroom room = viewContainer.getChatroom(ary.optString(i, null));
					if (room != null && viewContainer.isChatroomVisible(ary.optString(i, null))) {
						room.loadNewMessage(selfSendOut);
					}
				}
			} else if (intent.hasExtra("chatId")) {
				IChatroom room = viewContainer.getChatroom(intent.getStringExtra("chatId"));
				if (room != null && viewContainer.isChatroomVisible(intent.getStringExtra("chatId"))) {
					room.loadNewMessage(false);
				}
			} else {
				for (IChatroom room : getOpenRooms()) {
					if (viewContainer.isChatroomVisible(room.getChatroomID())) {
						// safeRun guards each room here. An exception in the direct calls above is
						// caught by onReceive instead, which ends the handling of that broadcast.
						safeRun(room, "loadNewMessage", null);
					}
				}
			}
			break;
		}
		case "CHAT_MSG_STATUS_CHANGED":
		case "CHAT_MSG_CONTENT_CHANGED":
		case "FILE_UPLOAD_PROGRESSING": {
			Collection<IChatroom> rooms;
			// With a chatId, only that room gets the update, and none does when it is not open.
			// Without one, every open room gets it.
			String chatId = intent.getStringExtra("chatId");
			if (chatId != null) {
				rooms = new ArrayList<IChatroom>();
				IChatroom room = viewContainer.getChatroom(chatId);
				if (room != null) {
					rooms.add(room);
				}
			} else {
				rooms = getOpenRooms();
			}
			for (IChatroom room : rooms) {
				if ("CHAT_MSG_STATUS_CHANGED".equals(action)) {
					room.updateMessageStatus(intent);
				} else if ("CHAT_MSG_CONTENT_CHANGED".equals(action)) {
					room.updateMessageContent(intent);
				} else {
					room.updateFileUploadProgress(intent);
				}
			}
			break;
		}
		case "CHAT_MSG_RECALLED":
		case "CHAT_MSG_DELETED":
		case "CHAT_MSG_READED_BY":
		case "CHAT_MSG_READER_LIST_CHANGED":
		case "CHAT_MSG_PLAYED": {
			// These events need the packet id, and without one the event is dropped.
			String packetId = intent.getStringExtra("chatPacketId");
			if (packetId == null) {
				break;
			}
			for (IChatroom room : getOpenRooms()) {
				// The action name itself picks the matching case in safeRun.
				safeRun(room, action, packetId);
			}
			break;
		}
		case "UPDATE_ACTION_MAP":
			for (IChatroom room : getOpenRooms()) {
				safeRun(room, action, null);
			}
			break;
		case "CHAT_ROOM_NOTIFICATION_UPDATE": {
			String roomJid = intent.getStringExtra("roomJID");
			IChatroom room = viewContainer.getChatroom(roomJid);
			if (room != null) {
				// The current setting is read from the database rather than taken from the
				// broadcast.
				boolean enabled = !UserDatabase.getDB(UCChatClient.context).isDisableNotification(roomJid);
				room.updateNotificationAction(enabled);
			}
			break;
		}
		case "CHAT_ROOM_MSG_DELETED": {
			// All messages of the room are gone: reload its latest page.
			IChatroom room = viewContainer.getChatroom(intent.getStringExtra("roomJID"));
			if (room != null) {
				room.loadNewMessage(true);
			}
			break;
		}
		case "VOICE_AND_RECORD_MESSAGE_CHANGE": {
			IChatroom room = viewContainer.getChatroom(EXTERNAL_CALL_JID);
			if (room != null) {
				room.loadNewMessage(false);
			}
			break;
		}
		case "CONTACT_LIST_CHANGED":
		case "EXTERNAL_CONTACT_LIST_CHANGED":
			for (IChatroom room : getOpenRooms()) {
				safeRun(room, "checkAllPhoneData", null);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Runs one room update, so that a failing room does not stop the others.
	 */
	private void safeRun(IChatroom room, String what, String packetId) {
		// The string names the call to make, and an unknown name does nothing. packetId is used
		// only by the message cases.
		try {
			switch (what) {
			case "onPhoneStatusChanged":
				room.onPhoneStatusChanged();
				break;
			case "loadNewMessage":
				room.loadNewMessage(false);
				break;
			case "checkAllPhoneData":
				room.checkAllPhoneData();
				break;
			case "UPDATE_ACTION_MAP":
				room.updateActionMap();
				break;
			case "CHAT_MSG_RECALLED":
				room.recallMessage(packetId);
				break;
			case "CHAT_MSG_DELETED":
				room.deleteMessage(packetId);
				break;
			case "CHAT_MSG_READED_BY":
			case "CHAT_MSG_READER_LIST_CHANGED":
				room.readedByMessage(packetId);
				break;
			case "CHAT_MSG_PLAYED":
				room.playMessage(packetId);
				break;
			default:
				break;
			}
		} catch (Throwable t) {
			Log.e(TAG, what + " ERROR:" + t.getMessage(), t);
		}
	}

	/**
	 * Returns a copy, so the loops of callers are not disturbed when rooms open or close in
	 * between. It returns an empty list when the container failed to build.
	 */
	private Collection<IChatroom> getOpenRooms() {
		if (viewContainer == null) {
			return new ArrayList<IChatroom>();
		}
		return new ArrayList<IChatroom>(viewContainer.getAllChatroom());
	}

	// ------------------------------------------------------------------ login / logout

	private void web_loginDone() {
		UCChatClient client = UCChatClient.getInstance();
		// A login from the login window: loading screen, then the main window. Reconnects while
		// the main window is up need nothing here.
		if (client.isLoginMode() && !initialing) {
			// The session is kept from now on (the history list, reconnects and the next start
			// need it); a logout or a failed login cancels it.
			PreferencesUtil.setRemainLoggedIn(UCChatClient.context);
			client.showLoadingDataPanel(0);
			// Once the old chat events have been synced, the loading screen shows the data-loading
			// text.
			if (PreferencesUtil.isSyncOldChatEventDone(UCChatClient.context)) {
				client.setLoadingDataText(I18NUtil.getString("login_notice_data_loading"));
			}
			initDataProcess(0);
		}
		// Status and agent state are refreshed on every login, reconnects included.
		refreshStatus();
		refreshAgentState();
	}

	/**
	 * The server refused the login of a remembered session: back to the login window, whose own
	 * receiver shows the reason.
	 */
	private void web_loginFailed() {
		UCChatClient client = UCChatClient.getInstance();
		// While the login window is up, its own receiver handles the failure, so nothing is done
		// here.
		if (!client.isLoginMode()) {
			releaseUI();
			client.showLoginPanel(LoginPanel.Mode.ERROR);
		}
	}

	/**
	 * 2002 closes the program (window close policy, exit, closing the login window). Other
	 * reasons go back to the login window with the reason's message.
	 */
	private void web_logoutDone(Intent intent) {
		// A missing reason reads as -1, and then returnInfo is shown as it stands. 2001 gives no
		// message, and any other reason takes its text from LoginMsgUtil.
		int reason = intent.getIntExtra("LOGOUTREASON", -1);
		String returnInfo = intent.getStringExtra("returnInfo");
		Log.i(TAG, "web_logoutDone reason:" + reason + " info:" + returnInfo);

		final UCChatClient client = UCChatClient.getInstance();
		if (reason == 2002) {
			// The program exits without releaseUI.
			client.exit();
			return;
		}

		releaseUI();

		String message = null;
		if (reason == -1) {
			message = returnInfo;
		} else if (reason != 2001) {
			message = LoginMsgUtil.getLoginMsg(reason);
		}

		// Example: reason 2001 leaves message null, so the login window opens in WAIT mode with no
		// dialog.
		if (TextUtils.isBlank(message)) {
			client.showLoginPanel(LoginPanel.Mode.WAIT);
		} else {
			client.showLoginPanel(LoginPanel.Mode.ERROR);
			final String msg = message;
			// The warning is queued, so it appears after the switch to the login panel.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					JOptionPane.showMessageDialog(null, msg, I18NUtil.getString("common_title_warning"), JOptionPane.WARNING_MESSAGE);
				}
			});
		}
	}

	/**
	 * Empties the lists and the right side and closes the floating windows.
	 */
	private void releaseUI() {
		// Floating windows go first, then the panels drop their data, then the call rows and
		// badges are reset to the empty state.
		hideUnfocusPopup();
		closePhoneIncomeWindow(-1);
		if (popupNotificationWindow != null) {
			popupNotificationWindow.dispose();
		}
		if (keypadDialog != null) {
			keypadDialog.setVisible(false);
		}
		importProgressShown = false;
		// A fresh IDLE array, so the first ringing after the next login counts as a new incoming
		// call.
		lastLineStates = new CallState[] { CallState.IDLE, CallState.IDLE };
		try {
			if (viewContainer != null) {
				viewContainer.release();
			}
			if (contactHistoryPanel != null) {
				contactHistoryPanel.release();
			}
			if (bulletinPanel != null) {
				bulletinPanel.release();
			}
			if (addressBookPanel != null) {
				addressBookPanel.release();
			}
		} catch (Throwable t) {
			Log.e(TAG, "releaseUI ERROR:" + t.getMessage(), t);
		}
		updateActivePhonePanels();
		showCount(0, 0);
	}

	private void confirmLogout(int reason, String confirmKey, boolean cleanFlag) {
		// Refused while any line is not idle, before the user is even asked.
		if (!PhoneAgent.getInstance().isCallIdle()) {
			ToastUtil.showLong(I18NUtil.getString("call_incall_exit_not_allowed"));
			return;
		}
		int result = JOptionPane.showConfirmDialog(UCChatClient.getInstance(), I18NUtil.getString(confirmKey),
				I18NUtil.getString("common_title_warning"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
		if (result == JOptionPane.OK_OPTION) {
			WebAgent.getInstance().logout(reason, cleanFlag);
		}
	}

	/**
	 * Runs on the event thread after the main window became the content.
	 */
	private void afterMainPanelShown() {
		if (selectedTab == null) {
			selectTab(TAB_HISTORY);
		}
		refreshMyself();
		refreshStatus();
		refreshAgentState();
		refreshSiteInfo();
		refreshUpgradeInfo();
		updateActivePhonePanels();
		lblMultiLogin.setVisible(PreferencesUtil.isMultiLoginAlertFlagOn());

		// The expiry prompt appears once, because the done flag is set before asking. Type 0 means
		// no prompt. Type 2 gives the "expires in days" text, and any other non-zero type gives
		// the "expired now" text.
		if (!PreferencesUtil.isPasswordExpiredPopupDone(UCChatClient.context)) {
			PreferencesUtil.setPasswordExpiredPopupDone(UCChatClient.context, true);
			int type = PreferencesUtil.getPasswordExpiredType(UCChatClient.context);
			if (type != 0) {
				password_expired(type != 2);
			}
		}

		// One quiet version check per run; the dialog shows itself only when an update is ready.
		if (!updateChecked) {
			updateChecked = true;
			try {
				new UpdateDialog(UCChatClient.getInstance()).doCheck(false, true);
			} catch (Throwable t) {
				Log.e(TAG, "version check ERROR:" + t.getMessage(), t);
			}
		}
	}

	/**
	 * Called on the event thread from initDataProcess just before the window switch, so the
	 * address book is filled by the time it is shown.
	 */
	private void refreshAddressBook() {
		if (addressBookPanel == null) {
			return;
		}
		try {
			addressBookPanel.refreshLicenseControl();
			addressBookPanel.refreshCompanyLogo();
			addressBookPanel.refreshCompanyName();
			addressBookPanel.refreshEmployeeList();
			addressBookPanel.refreshGroupList();
			addressBookPanel.refreshMyContactList();
			addressBookPanel.refreshMeetmeList();
		} catch (Throwable t) {
			Log.e(TAG, "refreshAddressBook ERROR:" + t.getMessage(), t);
		}
	}

	// ------------------------------------------------------------------ data import

	/**
	 * History older than a week: the user chooses how many days to import. This follows
	 * WebConnectionListener.getChatEventBeginTime.
	 */
	private void showDataImportOption() {
		// maxDays is read once and passed to both panels. Cancelling either panel comes back here,
		// so the option panel is shown again until a choice is confirmed.
		final long maxDays = PreferencesUtil.getSyncDaysCount(UCChatClient.context);
		ChooseDataImportPanel panel = new ChooseDataImportPanel(maxDays, new ChooseDataImportOptionCallback() {
			@Override
			public void optionConfirmed(long skipDaysCount) {
				dataImportOptionConfirmed(maxDays, skipDaysCount);
			}

			@Override
			public void optionCancelBack() {
				showDataImportOption();
			}
		});
		UCChatClient.getInstance().showGlassPanel(panel, false);
	}

	private void dataImportOptionConfirmed(final long maxDays, long days) {
		Context ctx = UCChatClient.context;
		UCChatClient client = UCChatClient.getInstance();
		// -2 asks for a day count on a second panel, and 0 or any other non-positive value skips
		// the import. A positive value is the number of days to import. Example: 30 is stored as
		// the sync day count, the progress is shown, and SyncChatHistoryTask(ctx, 30) starts.
		if (days == -2) {
			ChooseDataImportDayPanel dayPanel = new ChooseDataImportDayPanel(maxDays, new ChooseDataImportOptionCallback() {
				@Override
				public void optionConfirmed(long skipDaysCount) {
					dataImportOptionConfirmed(maxDays, skipDaysCount);
				}

				@Override
				public void optionCancelBack() {
					UCChatClient.getInstance().hideGlassPanel();
					showDataImportOption();
				}
			});
			client.hideGlassPanel();
			client.showGlassPanel(dayPanel, false);
		} else if (days <= 0) {
			// no import
			client.hideGlassPanel();
			WebAgent.getInstance().calculateOldestChatEventId(0L);
		} else {
			PreferencesUtil.setSyncDaysCount(ctx, days);
			client.showDataImportProgress();
			// Set so that NOTIFY_DATA_DOWNLOAD_END finishes and hides this progress.
			importProgressShown = true;
			PreferencesUtil.setSyncDataFlag(ctx, true);
			BroadcastUtil.sendDataDownloadStartEvent(ctx);

			SyncChatHistoryTask task = new SyncChatHistoryTask(ctx, days);
			TaskController.getInstance().addTask(task);
			task.start();
		}
	}

	// ------------------------------------------------------------------ notifications

	private void notification_popup(Intent intent) {
		Context ctx = UCChatClient.context;
		// The global notify switch comes first, and nothing at all happens while it is off.
		if (!UserDatabase.getDB(ctx).isNotifyMessageOn()) {
			return;
		}
		String jid = intent.getStringExtra("jid");
		String title = intent.getStringExtra("title");
		String content = intent.getStringExtra("content");
		int hasMeCount = intent.getIntExtra("hasMeCount", 0);

		UCChatClient client = UCChatClient.getInstance();
		boolean foreground = isForeground();
		// The user is reading this room: nothing to announce.
		if (foreground && jid != null && viewContainer != null && viewContainer.isChatroomVisible(jid)) {
			return;
		}

		// With the default popup style, the popup window shows only in the background, but the
		// sound plays in both cases. Otherwise a tray balloon shows only in the background, and no
		// sound is played.
		if (PreferencesUtil.isDefaultPopupNotification(ctx)) {
			if (!foreground) {
				// The popup gets orgContent, and the tray balloon gets content.
				showPopupNotification(jid, title, intent.getStringExtra("orgContent"), hasMeCount);
			}
			playNoticeSound();
		} else if (!foreground) {
			TrayIcon trayIcon = client.getTrayIcon();
			if (trayIcon != null) {
				trayIcon.displayMessage(title, content, TrayIcon.MessageType.INFO);
			}
		}
	}

	/**
	 * Builds the same extras a chat notification carries and goes through notification_popup, so
	 * the notify switch and the foreground rules apply to faxes too. content and orgContent hold
	 * the same text.
	 */
	private void fax_incomingNotice(int count) {
		if (count <= 0) {
			return;
		}
		Intent intent = new Intent();
		intent.putExtra("jid", FAX_DOC_JID);
		intent.putExtra("title", I18NUtil.getString("fax_doc_label_external"));
		String content = "[" + I18NUtil.getString("chat_msg_type_fax_in") + "] "
				+ String.format(I18NUtil.getString("notification_chat_unread_content"), count);
		intent.putExtra("content", content);
		intent.putExtra("orgContent", content);
		intent.putExtra("hasMeCount", 0);
		notification_popup(intent);
		calculateCount();
	}

	private void showPopupNotification(String jid, String title, String content, int hasMeCount) {
		if (popupNotificationWindow == null) {
			popupNotificationWindow = new PopupNotificationWindow();
		}
		// Before the first show the window may have zero size, so the preferred size is used to
		// place it.
		Dimension size = popupNotificationWindow.getSize();
		if (size.width <= 0 || size.height <= 0) {
			size = popupNotificationWindow.getPreferredSize();
		}
		popupNotificationWindow.setLocation(getPopupLocation(PreferencesUtil.getPopupNotification(UCChatClient.context), size));
		popupNotificationWindow.showWin(jid, title, content, hasMeCount);
	}

	/**
	 * Plays the notice tone chosen in the preferences (0 = off) at its volume.
	 */
	private void playNoticeSound() {
		Context ctx = UCChatClient.context;
		// A tone of 0 or less means no sound. The volume is capped at 1.0, and lower values are
		// used as stored.
		int noticeSetting = PreferencesUtil.getInt(ctx, "NOTICE_SETTING", 0);
		if (noticeSetting <= 0) {
			return;
		}
		try {
			float volume = PreferencesUtil.getFloat(ctx, "NOTICE_SETTING_VOLUME", 0.8F);
			if (volume > 1.0F) {
				volume = 1.0F;
			}
			URL url = MainPanel.class.getClassLoader().getResource("media/notice/" + MediaFileUtil.getWavFileNameForNotice(noticeSetting));
			if (url == null) {
				return;
			}
			// A tone that is still playing is stopped, so only the newest one sounds.
			if (noticePlayer != null && noticePlayer.isRunning()) {
				noticePlayer.stop();
			}
			noticePlayer = new AudioClipPlayer(Archive.getAudioInputStream(url), new AudioClipPlayerListener() {
				@Override
				public void onAudioClipStop(AudioClipPlayer player) {
				}
			});
			noticePlayer.adjustVolume(volume);
			noticePlayer.play();
		} catch (Throwable t) {
			Log.w(TAG, "playNoticeSound failed:" + t.getMessage());
		}
	}

	/**
	 * expiredNow: the password must be changed now; otherwise it expires in the stored number of
	 * days. Either way the account page of the personal dialog is offered.
	 */
	private void password_expired(boolean expiredNow) {
		String message;
		if (expiredNow) {
			message = I18NUtil.getString("login_notice_password_expired");
		} else {
			message = String.format(I18NUtil.getString("pw_notice_password_expire_in_days"),
					PreferencesUtil.getPasswordExpiredDays(UCChatClient.context));
		}
		int result = JOptionPane.showConfirmDialog(UCChatClient.getInstance(), message, I18NUtil.getString("common_title_warning"),
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
		if (result == JOptionPane.OK_OPTION) {
			openPersonalInfo(1);
		}
	}

	// ------------------------------------------------------------------ phone

	private void phone_stateChanged() {
		// The rows, the header and the rooms are refreshed on every state change, before the
		// ringing transitions are handled.
		updateActivePhonePanels();
		refreshStatus();
		for (IChatroom room : getOpenRooms()) {
			safeRun(room, "onPhoneStatusChanged", null);
		}

		PhoneAgent agent = PhoneAgent.getInstance();
		for (CallLine line : agent.getCallLineAry()) {
			int id = line.getLineId();
			// Lines outside the two tracked slots are ignored.
			if (id < 0 || id >= lastLineStates.length) {
				continue;
			}
			CallState old = lastLineStates[id];
			CallState now = line.getState();
			// The new state is stored before acting, so the next broadcast compares against it.
			lastLineStates[id] = now;

			if (now == CallState.INCOMING_CALL && old != CallState.INCOMING_CALL) {
				phone_incomingCall(line);
			} else if (old == CallState.INCOMING_CALL && now != CallState.INCOMING_CALL) {
				closePhoneIncomeWindow(id);
				// Answered elsewhere than the ringing panel (popup window, remote talk): show the call.
				if (now == CallState.INCALL && viewContainer != null
						&& (viewContainer.isIncomingViewVisible() || viewContainer.isBackgroundPageVisible())) {
					viewContainer.showPhonePanel(id);
				}
			}
		}

		// When all lines are idle the floating bar goes away. When a line is busy and the window
		// has no focus, the bar is shown if it is not showing yet.
		if (agent.isCallIdle()) {
			hideUnfocusPopup();
		} else if (!gainFocus) {
			checkUnfocusPopup();
		}
	}

	/**
	 * Ringing: the ring panel on the right, and the ring window when the main window is in the
	 * background.
	 */
	private void phone_incomingCall(CallLine line) {
		if (viewContainer != null) {
			viewContainer.showPhoneIncomePanel(line);
		}
		// The ring window is reused. pack sizes it for the caller before its location is worked
		// out from that size, and the floating call bar is hidden so the two never show together.
		if (!isForeground()) {
			if (phoneIncomeWindow == null) {
				phoneIncomeWindow = new PhoneIncomeWindow();
			}
			phoneIncomeWindow.setCallerInfo(line);
			phoneIncomeWindow.pack();
			phoneIncomeWindow.setLocation(getPopupLocation(PreferencesUtil.getPopupIncoming(UCChatClient.context), phoneIncomeWindow.getSize()));
			hideUnfocusPopup();
			phoneIncomeWindow.setVisible(true);
		}
	}

	/**
	 * lineIndex -1 closes the window for any line.
	 */
	private void closePhoneIncomeWindow(int lineIndex) {
		// Only a visible ring window for the given line, or for any line with -1, is disposed.
		if (phoneIncomeWindow != null && phoneIncomeWindow.isVisible()
				&& (lineIndex == -1 || phoneIncomeWindow.getLineIndex() == lineIndex)) {
			phoneIncomeWindow.dispose();
		}
	}

	private void checkUnfocusPopup() {
		UCChatClient client = UCChatClient.getInstance();
		// Nothing happens while this panel is not the frame's content pane or while all lines are
		// idle.
		if (client.getContentPane() != this || PhoneAgent.getInstance().isCallIdle()) {
			return;
		}
		// The ring window takes precedence over the call bar.
		if (phoneIncomeWindow != null && phoneIncomeWindow.isVisible()) {
			return;
		}
		if (unfocusPopupWindow == null) {
			unfocusPopupWindow = new UnfocusPopupWindow();
		}
		if (unfocusPopupWindow.isVisible()) {
			return;
		}
		// Sizes the window to the busy lines and starts its duration updates.
		unfocusPopupWindow.agentStateChanged();
		unfocusPopupWindow.setLocation(getPopupLocation(PreferencesUtil.getPopupUnfocus(UCChatClient.context), unfocusPopupWindow.getSize()));
		unfocusPopupWindow.setVisible(true);
	}

	private void hideUnfocusPopup() {
		if (unfocusPopupWindow != null && unfocusPopupWindow.isVisible()) {
			unfocusPopupWindow.dispose();
		}
	}

	private void updateActivePhonePanels() {
		// A row is busy while its line is not IDLE. Busy rows refresh their info and duration,
		// while idle rows stop their timer and lose their selection. The group and the shared
		// one-second timer follow whether any row is busy.
		boolean anyBusy = false;
		for (ActivePhonePanel panel : activePhonePanels) {
			if (panel == null) {
				continue;
			}
			try {
				CallLine line = panel.getCallLine();
				boolean busy = line != null && line.getState() != CallState.IDLE;
				if (busy) {
					panel.updateCurrentPhoneInfo();
					panel.updateTimer();
				} else {
					panel.cancelTimer();
					panel.setSelected(false);
				}
				panel.setVisible(busy);
				// A failing row is logged and counts as not busy, so the other row is still
				// handled.
				anyBusy |= busy;
			} catch (Throwable t) {
				Log.e(TAG, "updateActivePhonePanels ERROR:" + t.getMessage(), t);
			}
		}
		if (activePhoneGroup != null) {
			activePhoneGroup.setVisible(anyBusy);
			activePhoneGroup.revalidate();
			activePhoneGroup.repaint();
		}
		if (callTimer != null) {
			if (anyBusy && !callTimer.isRunning()) {
				callTimer.start();
			} else if (!anyBusy && callTimer.isRunning()) {
				callTimer.stop();
			}
		}
	}

	private void showActiveLine(int lineIndex) {
		if (viewContainer == null) {
			return;
		}
		// Clicking the row of an idle or unknown line does nothing, and a ringing line opens the
		// ring panel rather than the call view.
		CallLine line = PhoneAgent.getInstance().getCallLine(lineIndex);
		if (line == null || line.getState() == CallState.IDLE) {
			return;
		}
		if (line.getState() == CallState.INCOMING_CALL) {
			viewContainer.showPhoneIncomePanel(line);
		} else {
			viewContainer.showPhonePanel(lineIndex);
		}
	}

	private void selectActivePhoneRow(int lineIndex) {
		for (int i = 0; i < activePhonePanels.length; i++) {
			ActivePhonePanel panel = activePhonePanels[i];
			// Only rows whose selection changes are touched. -1, or any index that is not a row,
			// unselects them all.
			if (panel != null && panel.isSelected() != (i == lineIndex)) {
				panel.setSelected(i == lineIndex);
			}
		}
	}

	private int findLine(CallState state) {
		// Returns the id of the first line in that state, or -1 when none is.
		for (CallLine line : PhoneAgent.getInstance().getCallLineAry()) {
			if (line.getState() == state) {
				return line.getLineId();
			}
		}
		return -1;
	}

	/**
	 * Context menu of a call row: add the caller's number to the inbound blacklist, where the
	 * permission allows.
	 */
	private void checkActivePhonePopup(MouseEvent evt, final ActivePhonePanel panel) {
		// Three checks must all pass: a popup trigger, the blacklist permission, and an incoming
		// call with a number.
		if (!evt.isPopupTrigger()) {
			return;
		}
		if (!PreferencesUtil.hasAddToInboundBlacklistPermission(UCChatClient.context)) {
			return;
		}
		CallLine line = panel.getCallLine();
		PhoneLineInfo info = line != null ? line.getLineInfo() : null;
		if (info == null || !info.isIncomingCall() || TextUtils.isBlank(info.getNumber())) {
			return;
		}
		final String number = info.getNumber();
		JPopupMenu menu = new JPopupMenu();
		JMenuItem miBlackList = new JMenuItem(I18NUtil.getString("phone_history_btn_add_to_inbound_black_list"));
		miBlackList.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				AddNumToInboundBlackListConfirmDialog dialog = new AddNumToInboundBlackListConfirmDialog(UCChatClient.getInstance(), number);
				dialog.setLocationRelativeTo(MainPanel.this);
				if (dialog.showDialog()) {
					WebAgent.getInstance().addPhoneNumToInboundBlackList(dialog.getPhoneNumber(), dialog.getReason());
				}
			}
		});
		menu.add(miBlackList);
		// The row shows its menu state until the popup closes, and the listener below clears it.
		panel.setMenuDisplayed(true);
		menu.addPopupMenuListener(new javax.swing.event.PopupMenuListener() {
			public void popupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent e) {
			}

			public void popupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent e) {
				panel.setMenuDisplayed(false);
			}

			public void popupMenuCanceled(javax.swing.event.PopupMenuEvent e) {
			}
		});
		menu.show(evt.getComponent(), evt.getX(), evt.getY());
	}

	private void showKeypad() {
		// Built once as a modeless dialog and reused.
		if (keypadDialog == null) {
			keypadDialog = new JDialog(UCChatClient.getInstance(), I18NUtil.getString("call_btn_keypad"), false);
			keypadDialog.setIconImages(UIConstants.APP_ICONS);
			keypadDialog.getContentPane().add(new KeypadPanel(), BorderLayout.CENTER);
			keypadDialog.setResizable(false);
			keypadDialog.pack();
		}
		Point p = btnKeypad.getLocationOnScreen();
		// The dialog's right edge lines up with the keypad button's right edge, just below the
		// button.
		keypadDialog.setLocation(p.x + btnKeypad.getWidth() - keypadDialog.getWidth(), p.y + btnKeypad.getHeight());
		keypadDialog.setVisible(true);
		keypadDialog.toFront();
	}

	// ------------------------------------------------------------------ header / menu

	private void showMainMenu() {
		Context ctx = UCChatClient.context;
		// Visibility is worked out again on each opening from the current preferences, since these
		// change during the session.
		miAgentState.setVisible(PreferencesUtil.isAgent());
		miPbxSite.setVisible(hasSiteChoice());
		miDnd.setSelected(PreferencesUtil.isDndOn(ctx));
		miDatabase.setVisible(UCChatClient.TESTING_ENABLED);
		refreshUpgradeInfo();
		// x is moved left by the menu's width beyond the button, so the right edges of the menu
		// and the button line up.
		mainMenu.show(btnMenu, btnMenu.getWidth() - mainMenu.getPreferredSize().width, btnMenu.getHeight());
	}

	/**
	 * page 0: personal data, 1: account (password), 2: login devices.
	 */
	private void openPersonalInfo(int page) {
		try {
			if (personalInfoDialog == null) {
				personalInfoDialog = new PersonalInfoDialog(UCChatClient.getInstance());
			}
			personalInfoDialog.setLocationRelativeTo(UCChatClient.getInstance());
			if (page == 1) {
				personalInfoDialog.displayPassword();
			} else if (page == 2) {
				personalInfoDialog.displayLoginList();
			} else {
				personalInfoDialog.display();
			}
		} catch (Throwable t) {
			// e.g. the own contact is not in the local database yet
			Log.e(TAG, "PersonalInfoDialog ERROR:" + t.getMessage(), t);
		}
	}

	private void openAgentState() {
		// Non-agents get nothing here, whether the call came from the menu or from the header
		// label.
		if (!PreferencesUtil.isAgent()) {
			return;
		}
		if (agentStateDialog == null) {
			agentStateDialog = new AgentStateDialog(UCChatClient.getInstance());
		}
		agentStateDialog.setLocationRelativeTo(UCChatClient.getInstance());
		agentStateDialog.setVisible(true);
	}

	private void clearAllHistory() {
		int result = JOptionPane.showConfirmDialog(UCChatClient.getInstance(), I18NUtil.getString("history_confirm_clear_all"),
				I18NUtil.getString("common_title_warning"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
		if (result != JOptionPane.OK_OPTION) {
			return;
		}
		// The deletion runs on a daemon thread after confirmation. The lists are not refreshed
		// from this method.
		Thread t = new Thread("MainPanelClearHistory") {
			@Override
			public void run() {
				try {
					ContactHistoryManager.clearAllContactHistorys(UCChatClient.context);
				} catch (Throwable t) {
					Log.e(TAG, "clearAllHistory ERROR:" + t.getMessage(), t);
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Own name and photo, from the own contact row.
	 */
	private void refreshMyself() {
		if (lblMyself == null) {
			return;
		}
		try {
			Context ctx = UCChatClient.context;
			String myJid = PreferencesUtil.getUserJid(ctx);
			// Falls back to the login id when there is no jid yet or no contact for it.
			LiteContact me = TextUtils.isBlank(myJid) ? null : ContactManager.getContact(ctx, myJid);
			if (me != null) {
				lblMyself.setText(ContactManager.getContactFullName(me));
			} else {
				lblMyself.setText(PreferencesUtil.getLoginID(ctx));
			}
		} catch (Throwable t) {
			Log.e(TAG, "refreshMyself ERROR:" + t.getMessage(), t);
		}
	}

	/**
	 * Presence icon (server login, phone registration, DND), phone icon and the connection summary
	 * in the tooltip.
	 */
	private void refreshStatus() {
		if (lblMyself == null) {
			return;
		}
		Context ctx = UCChatClient.context;
		boolean web = WebAgent.isLogin;
		// The phone counts as up only with a call license and a registered phone agent. Example:
		// logged in to the server, registered, DND off gives ICON_PRESENCE_ONLINE_PHONE, while
		// without a license only the plain online or offline icons are possible.
		boolean phone = PreferencesUtil.hasPhoneCallLicense(ctx) && PhoneAgent.isRegistered == PhoneAgent.STAT_REGISTERED;
		boolean dnd = PreferencesUtil.isDndOn(ctx);
		ImageIcon presence;
		if (web) {
			if (phone) {
				presence = dnd ? UIConstants.ICON_PRESENCE_ONLINE_PHONE_DND : UIConstants.ICON_PRESENCE_ONLINE_PHONE;
			} else {
				presence = dnd ? UIConstants.ICON_PRESENCE_ONLINE_DND : UIConstants.ICON_PRESENCE_ONLINE;
			}
		} else {
			if (phone) {
				presence = dnd ? UIConstants.ICON_PRESENCE_OFFLINE_PHONE_DND : UIConstants.ICON_PRESENCE_OFFLINE_PHONE;
			} else {
				presence = dnd ? UIConstants.ICON_PRESENCE_OFFLINE_DND : UIConstants.ICON_PRESENCE_OFFLINE;
			}
		}
		lblMyself.setIcon(presence);
		lblDnd.setVisible(dnd);

		String webSummary = I18NUtil.getString(web ? "conn_label_stat_connected" : "conn_label_stat_disconnected");
		String phoneSummary;
		if (PreferencesUtil.hasPhoneCallLicense(ctx)) {
			phoneSummary = I18NUtil.getString(phone ? "conn_label_stat_connected" : "conn_label_stat_disconnected");
		} else {
			phoneSummary = I18NUtil.getString("permission_no_voice_license");
		}
		String summary = "<html>" + I18NUtil.getString("conn_label_ucrm_server_status") + ": " + webSummary + "<br>"
				+ I18NUtil.getString("conn_label_phone_server_status") + ": " + phoneSummary + "</html>";
		// The tooltip names both connections, so the state of each can be read even when the icon
		// only shows the combined state.
		lblPhoneStatus.setToolTipText(summary);

		boolean inCall = !PhoneAgent.getInstance().isCallIdle();
		lblPhoneStatus.setIcon(inCall ? UIConstants.ICON_PHONE_INCALL : UIConstants.ICON_PHONE_STATUS);
		// Greyed out while the phone is not up, whatever the call state.
		lblPhoneStatus.setEnabled(phone);
	}

	private void refreshAgentState() {
		if (lblAgentState == null) {
			return;
		}
		boolean agent = PreferencesUtil.isAgent();
		lblAgentState.setVisible(agent);
		if (!agent) {
			return;
		}
		// A null state, or one without a case below, shows the logout icon.
		AgentStatusType state = WebAgent.agentState;
		ImageIcon icon = UIConstants.ICON_AGENT_STATE_LOGOUT;
		if (state != null) {
			switch (state) {
			case LOGIN:
				icon = UIConstants.ICON_AGENT_STATE_LOGIN;
				break;
			case READY:
				icon = UIConstants.ICON_AGENT_STATE_READY;
				break;
			case RING:
				icon = UIConstants.ICON_AGENT_STATE_RING;
				break;
			case BUSY:
				icon = UIConstants.ICON_AGENT_STATE_BUSY;
				break;
			case AUX:
				icon = UIConstants.ICON_AGENT_STATE_AUX;
				break;
			case ACW:
				icon = UIConstants.ICON_AGENT_STATE_ACW;
				break;
			default:
				icon = UIConstants.ICON_AGENT_STATE_LOGOUT;
				break;
			}
		}
		lblAgentState.setIcon(icon);
		lblAgentState.setToolTipText(I18NUtil.getString("agent_state_dialog_label") + (state != null ? ": " + state.getCode() : ""));
	}

	/**
	 * The site menu entry names the PBX site in use; it is offered only with several sites.
	 */
	private void refreshSiteInfo() {
		if (miPbxSite == null) {
			return;
		}
		String name = getCurrentSiteName();
		String label = I18NUtil.getString("setting_label_select_phone_site");
		miPbxSite.setText(name != null ? label + " - " + name : label);
		miPbxSite.setVisible(hasSiteChoice());
	}

	private boolean hasSiteChoice() {
		try {
			// Any failure to read the list counts as having no choice.
			String[] ids = CommonUtil.getJsonDataArray(PreferencesUtil.getSipMyPbxSiteList(UCChatClient.context), "id");
			return ids != null && ids.length >= 2;
		} catch (Throwable t) {
			return false;
		}
	}

	private String getCurrentSiteName() {
		try {
			Context ctx = UCChatClient.context;
			String list = PreferencesUtil.getSipMyPbxSiteList(ctx);
			String[] ids = CommonUtil.getJsonDataArray(list, "id");
			String[] names = CommonUtil.getJsonDataArray(list, "name");
			long useSiteId = PreferencesUtil.getSipUsePbxSite(ctx);
			// Ids and names are treated as parallel arrays, and the loop stops at the shorter one.
			// An id that is not a number throws and ends the search with null.
			for (int i = 0; ids != null && names != null && i < ids.length && i < names.length; i++) {
				if (Long.parseLong(ids[i]) == useSiteId) {
					return names[i];
				}
			}
		} catch (Throwable t) {
			// no site list yet
		}
		return null;
	}

	/**
	 * A version found by the update check marks the update entry and the menu button.
	 */
	private void refreshUpgradeInfo() {
		if (miUpdate == null) {
			return;
		}
		String version = PreferencesUtil.getUpgradeReadyVersion();
		boolean ready = TextUtils.isNotBlank(version);
		String label = I18NUtil.getString("setting_about_check_version");
		miUpdate.setText(ready ? label + " (" + version + ")" : label);
		miUpdate.setIcon(ready ? UIConstants.ICON_UNREAD16 : null);
		// The menu button's badge is built with count 1 and no number, so it shows only the mark.
		btnMenu.setIcon(ready ? new BadgeIcon(UIConstants.ICON_MENU, 1, false) : UIConstants.ICON_MENU);
	}

	// ------------------------------------------------------------------ tabs and badges

	private void selectTab(String tabName) {
		// The card still switches when the tab labels are missing because the tab bar failed to
		// build. The three labels are created together, so checking one is enough.
		if (cardLayout == null || tabName == null) {
			return;
		}
		selectedTab = tabName;
		cardLayout.show(cardPanel, tabName);
		if (tabHistory != null) {
			tabHistory.setSelected(TAB_HISTORY.equals(tabName));
			tabAddressBook.setSelected(TAB_ADDRESS_BOOK.equals(tabName));
			tabBulletin.setSelected(TAB_BULLETIN.equals(tabName));
		}
	}

	private void showCount(int msgCount, int bulletinCount) {
		if (historyBadgeIcon != null) {
			historyBadgeIcon.setCount(msgCount);
			tabHistory.repaint();
		}
		if (bulletinBadgeIcon != null) {
			bulletinBadgeIcon.setCount(bulletinCount);
			tabBulletin.repaint();
		}
		try {
			// While anything is unread, the badge logo replaces the tray icon and is put first
			// among the frame icons. Example: 2 messages and 0 bulletins put the badge logo in
			// front of APP_ICONS.
			Image logo = (msgCount + bulletinCount > 0) ? UIConstants.ICON_LOGO32_BADGE.getImage() : UIConstants.ICON_LOGO32.getImage();
			// Only when this panel already sits in the UCChatClient frame. Before that, the frame
			// is left alone.
			if (SwingUtilities.getWindowAncestor(this) instanceof UCChatClient) {
				UCChatClient client = UCChatClient.getInstance();
				TrayIcon trayIcon = client.getTrayIcon();
				if (trayIcon != null) {
					trayIcon.setImage(logo);
				}
				List<Image> icons = new ArrayList<Image>(UIConstants.APP_ICONS);
				if (msgCount + bulletinCount > 0) {
					icons.add(0, logo);
				}
				client.setIconImages(icons);
			}
		} catch (Throwable t) {
			Log.e(TAG, "showCount ERROR:" + t.getMessage(), t);
		}
	}

	// ------------------------------------------------------------------ window helpers

	private boolean isForeground() {
		try {
			UCChatClient client = UCChatClient.getInstance();
			// Foreground means visible, not minimised and focused, either by the tracked focus
			// flag or by the frame's own active state. Any failure counts as background.
			return client.isVisible() && (client.getExtendedState() & Frame.ICONIFIED) == 0 && (gainFocus || client.isActive());
		} catch (Throwable t) {
			return false;
		}
	}

	/**
	 * "x,y" from the preferences when it lies on a screen; otherwise ("-1,-1") the lower right
	 * corner of the usable screen area.
	 */
	private static Point getPopupLocation(String pref, Dimension size) {
		try {
			if (pref != null) {
				// Example: "120.5,300" gives (120, 300), which is kept if a screen overlaps the
				// window placed there. "-1,-1", a string that does not parse, or a place off every
				// screen falls back to the lower right corner.
				String[] parts = pref.split(",");
				int x = (int) Double.parseDouble(parts[0].trim());
				int y = (int) Double.parseDouble(parts[1].trim());
				if (x != -1 || y != -1) {
					// Width and height are at least 1, so a window with no size yet can still
					// overlap a screen.
					Rectangle r = new Rectangle(x, y, Math.max(size.width, 1), Math.max(size.height, 1));
					for (GraphicsDevice gd : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()) {
						GraphicsConfiguration gc = gd.getDefaultConfiguration();
						if (gc.getBounds().intersects(r)) {
							return new Point(x, y);
						}
					}
				}
			}
		} catch (Throwable t) {
			// fall back to the default place
		}
		Rectangle b = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		// Example: a usable area at 0,0 of 1920x1040 and a size of 300x100 give (1610, 930).
		return new Point(b.x + b.width - size.width - POPUP_MARGIN, b.y + b.height - size.height - POPUP_MARGIN);
	}

	/**
	 * Icon with the unread mark in its upper right corner while the count is positive.
	 */
	static class BadgeIcon implements Icon {
		private final Icon base;
		/**
		 * Volatile because setCount can be called apart from painting. paintIcon reads it once
		 * into n.
		 */
		private volatile int count;
		private final boolean showNumber;

		BadgeIcon(Icon base) {
			this(base, 0, true);
		}

		BadgeIcon(Icon base, int count, boolean showNumber) {
			this.base = base;
			this.count = count;
			this.showNumber = showNumber;
		}

		void setCount(int count) {
			this.count = count;
		}

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			base.paintIcon(c, g, x, y);
			int n = count;
			if (n <= 0) {
				return;
			}
			Icon badge = UIConstants.ICON_UNREAD16;
			// The badge sits at the top right, partly over the 8 extra pixels of width.
			int bx = x + getIconWidth() - badge.getIconWidth();
			badge.paintIcon(c, g, bx, y);
			if (showNumber) {
				// Counts above 99 read "99+".
				String text = n > 99 ? "99+" : String.valueOf(n);
				Graphics g2 = g.create();
				try {
					g2.setFont(UIConstants.FONT_10_BOLD);
					g2.setColor(Color.BLACK);
					int tw = g2.getFontMetrics().stringWidth(text);
					int th = g2.getFontMetrics().getAscent();
					// Centred horizontally in the badge. The baseline sits at half of badge height
					// plus ascent, one pixel up.
					g2.drawString(text, bx + (badge.getIconWidth() - tw) / 2, y + (badge.getIconHeight() + th) / 2 - 1);
				} finally {
					g2.dispose();
				}
			}
		}

		@Override
		public int getIconWidth() {
			// 8 pixels wider than the base icon, so the badge sticks out to the right instead of
			// covering the base icon.
			return base.getIconWidth() + 8;
		}

		@Override
		public int getIconHeight() {
			return base.getIconHeight();
		}
	}
}

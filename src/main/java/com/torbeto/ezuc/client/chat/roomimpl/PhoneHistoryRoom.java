package com.torbeto.ezuc.client.chat.roomimpl;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.chat.ChatroomType;
import com.torbeto.ezuc.client.chat.IChatroom;
import com.torbeto.ezuc.client.component.GradientPanel;
import com.torbeto.ezuc.client.inboundfilter.AddNumToInboundBlackListConfirmDialog;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.DateTimeUtil;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Intent;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.ExternalCallMessage;
import com.torbeto.mobile.ezuc.db.UCDBMessage;
import com.torbeto.mobile.ezuc.db.UserDatabase;
import com.torbeto.mobile.ezuc.manager.DialoutManager;
import com.torbeto.mobile.ezuc.manager.task.MarkPhoneRemoteReadTask;
import com.torbeto.mobile.ezuc.manager.task.TaskController;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * The external-call history room ("__EXTERNAL_TRUNK_CALL_GROUP__"): one page of the trunk call
 * messages (calls, voicemails, recordings) as PhoneHistoryEntryPanel rows, newest first, filtered
 * by call type, number and time range. The filter choices are kept in the user database. Showing
 * the room marks its unread messages as read (MarkPhoneRemoteReadTask); the rows that were unread
 * keep their "new" mark until the room is hidden.
 */
public class PhoneHistoryRoom extends JPanel implements IChatroom {

	private static final long serialVersionUID = 1L;

	private static final String TAG = PhoneHistoryRoom.class.getSimpleName();

	private static final int[] TIME_TYPES = { 0, 1, 2, 3, 4 };
	private static final Integer[] PAGE_SIZES = { 20, 50, 100 };
	private static final int DEFAULT_PAGE_SIZE = 20;

	private String mRoomJid;
	private long mTimestamp = System.currentTimeMillis();
	private boolean mShown = false;

	private JCheckBox chkOutboundAnswered;
	private JCheckBox chkOutboundCanceled;
	private JCheckBox chkInboundAnswered;
	private JCheckBox chkInboundMissed;
	private JCheckBox chkVoicemail;
	private JCheckBox chkRecording;
	private JComboBox<String> cbTime;
	private JComboBox<Integer> cbPageSize;
	private JTextField txtNumber;
	private JButton btnSearch;
	private JButton btnPrev;
	private JButton btnNext;
	private JLabel lblPage;
	private JLabel lblEmpty;
	private JPanel panelList;

	private int mPageIndex = 1;
	private int mPageCount = 1;
	private long mSelectedId = -1;
	/** Rows by message id, kept across reloads so a row's running download keeps its progress bar. */
	private Map<Long, PhoneHistoryEntryPanel> mRowMap = new LinkedHashMap<>();
	/** Messages seen unread while the room is shown. */
	private Set<Long> mNewMsgIds = new HashSet<>();
	private int mLoadSeq = 0;

	public PhoneHistoryRoom(String roomJid) {
		mRoomJid = roomJid;
		initGUI();
		initFilter();
		initListener();
	}

	private void initGUI() {
		setLayout(new BorderLayout());
		setBackground(UIConstants.BACKGROUND_CHATROOM);

		JPanel panelTop = new JPanel(new BorderLayout());
		panelTop.setOpaque(false);
		add(panelTop, BorderLayout.NORTH);

		GradientPanel panelHeader = new GradientPanel(SwingConstants.VERTICAL, UIConstants.COLOR_HEADER_BACKGROUND_FROM, UIConstants.COLOR_HEADER_BACKGROUND_TO);
		panelHeader.setLayout(new GridBagLayout());
		panelHeader.setBorder(UIConstants.BORDER_HEADER);
		panelTop.add(panelHeader, BorderLayout.NORTH);

		JLabel lblTitle = new JLabel(I18NUtil.getString("phone_history_label_external"), UIConstants.ICON_EXTERNAL_CALL, SwingConstants.LEFT);
		lblTitle.setFont(UIConstants.FONT_14_BOLD);
		lblTitle.setIconTextGap(12);
		panelHeader.add(lblTitle, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		// filter bars: call types, then time, number and paging
		JPanel panelFilter = new JPanel(new BorderLayout());
		panelFilter.setOpaque(false);
		panelTop.add(panelFilter, BorderLayout.SOUTH);

		JPanel panelTypes = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 2));
		panelTypes.setOpaque(false);
		panelFilter.add(panelTypes, BorderLayout.NORTH);
		chkOutboundAnswered = createTypeCheckBox(panelTypes, I18NUtil.getString("call_status_dialout"));
		chkOutboundCanceled = createTypeCheckBox(panelTypes, I18NUtil.getString("call_status_dialout") + " - " + I18NUtil.getString("fax_status_out_cancel"));
		chkInboundAnswered = createTypeCheckBox(panelTypes, I18NUtil.getString("call_status_dialin"));
		chkInboundMissed = createTypeCheckBox(panelTypes, I18NUtil.getString("call_status_miss"));
		chkVoicemail = createTypeCheckBox(panelTypes, I18NUtil.getString("chat_msg_type_voicemail"));
		chkRecording = createTypeCheckBox(panelTypes, I18NUtil.getString("chat_msg_type_recording"));

		JPanel panelSearch = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 2));
		panelSearch.setOpaque(false);
		panelFilter.add(panelSearch, BorderLayout.SOUTH);

		cbTime = new JComboBox<>();
		cbTime.addItem(I18NUtil.getString("bulletin_time"));
		cbTime.addItem(I18NUtil.getString("time_today_no_time"));
		cbTime.addItem(I18NUtil.getString("init_data_option_two_weeks"));
		cbTime.addItem(I18NUtil.getString("init_data_option_one_month"));
		cbTime.addItem(I18NUtil.getString("init_data_option_three_month"));
		panelSearch.add(cbTime);

		panelSearch.add(new JLabel(I18NUtil.getString("common_lable_number")));
		txtNumber = new JTextField(12);
		panelSearch.add(txtNumber);
		btnSearch = new JButton(UIConstants.ICON_SEARCH);
		btnSearch.setToolTipText(I18NUtil.getString("common_placeholder_search"));
		panelSearch.add(btnSearch);

		cbPageSize = new JComboBox<>(PAGE_SIZES);
		panelSearch.add(cbPageSize);

		btnPrev = new JButton("<");
		panelSearch.add(btnPrev);
		lblPage = new JLabel("1 / 1");
		panelSearch.add(lblPage);
		btnNext = new JButton(">");
		panelSearch.add(btnNext);

		// list
		panelList = new JPanel();
		panelList.setLayout(new BoxLayout(panelList, BoxLayout.Y_AXIS));
		panelList.setOpaque(false);
		lblEmpty = new JLabel(I18NUtil.getString("common_no_history_all"));
		lblEmpty.setFont(UIConstants.FONT_14_PLAIN);
		lblEmpty.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

		JPanel panelListHolder = new JPanel(new BorderLayout());
		panelListHolder.setOpaque(false);
		panelListHolder.add(panelList, BorderLayout.NORTH);
		JScrollPane scrollPane = new JScrollPane(panelListHolder);
		scrollPane.setOpaque(false);
		scrollPane.getViewport().setOpaque(false);
		scrollPane.setBorder(BorderFactory.createEmptyBorder());
		scrollPane.getVerticalScrollBar().setUnitIncrement(PhoneHistoryEntryPanel.ENTRY_HEIGHT / 2);
		add(scrollPane, BorderLayout.CENTER);
	}

	private static JCheckBox createTypeCheckBox(JPanel panel, String text) {
		JCheckBox checkBox = new JCheckBox(text);
		checkBox.setOpaque(false);
		checkBox.setFont(UIConstants.FONT_12_PLAIN);
		panel.add(checkBox);
		return checkBox;
	}

	/**
	 * Restores the filter choices kept in the user database, before the listeners are added.
	 */
	private void initFilter() {
		UserDatabase db = UserDatabase.getDB(UCChatClient.context);
		chkOutboundAnswered.setSelected(db.isDisplayPhoneHistoryOutboundAnsweredOn());
		chkOutboundCanceled.setSelected(db.isDisplayPhoneHistoryOutboundCanceledOn());
		chkInboundAnswered.setSelected(db.isDisplayPhoneHistoryInboundAnsweredOn());
		chkInboundMissed.setSelected(db.isDisplayPhoneHistoryInboundMissedOn());
		chkVoicemail.setSelected(db.isDisplayPhoneHistoryVoicemailOn());
		chkRecording.setSelected(db.isDisplayPhoneHistoryRecordingOn());
		int timeType = db.getDisplayPhoneHistoryTimeType();
		int timeIndex = 0;
		for (int i = 0; i < TIME_TYPES.length; i++) {
			if (TIME_TYPES[i] == timeType) {
				timeIndex = i;
			}
		}
		cbTime.setSelectedIndex(timeIndex);
		int sizeIndex = Arrays.asList(PAGE_SIZES).indexOf(db.getDisplayPhoneHistoryPageSize());
		cbPageSize.setSelectedIndex(sizeIndex < 0 ? Arrays.asList(PAGE_SIZES).indexOf(DEFAULT_PAGE_SIZE) : sizeIndex);
	}

	private void initListener() {
		ActionListener filterListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				saveFilter();
				mPageIndex = 1;
				reload();
			}
		};
		chkOutboundAnswered.addActionListener(filterListener);
		chkOutboundCanceled.addActionListener(filterListener);
		chkInboundAnswered.addActionListener(filterListener);
		chkInboundMissed.addActionListener(filterListener);
		chkVoicemail.addActionListener(filterListener);
		chkRecording.addActionListener(filterListener);
		cbTime.addActionListener(filterListener);
		cbPageSize.addActionListener(filterListener);
		txtNumber.addActionListener(filterListener);
		btnSearch.addActionListener(filterListener);
		btnPrev.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (mPageIndex > 1) {
					mPageIndex--;
					reload();
				}
			}
		});
		btnNext.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (mPageIndex < mPageCount) {
					mPageIndex++;
					reload();
				}
			}
		});
	}

	private void saveFilter() {
		UserDatabase db = UserDatabase.getDB(UCChatClient.context);
		db.setDisplayPhoneHistoryOutboundAnsweredOn(chkOutboundAnswered.isSelected());
		db.setDisplayPhoneHistoryOutboundCanceledOn(chkOutboundCanceled.isSelected());
		db.setDisplayPhoneHistoryInboundAnsweredOn(chkInboundAnswered.isSelected());
		db.setDisplayPhoneHistoryInboundMissedOn(chkInboundMissed.isSelected());
		db.setDisplayPhoneHistoryVoicemailOn(chkVoicemail.isSelected());
		db.setDisplayPhoneHistoryRecordingOn(chkRecording.isSelected());
		db.setDisplayPhoneHistoryTimeType(TIME_TYPES[Math.max(0, cbTime.getSelectedIndex())]);
		db.setDisplayPhoneHistoryPageSize(getPageSize());
	}

	/**
	 * Message types of the ticked filters: 221 outgoing answered, 222 outgoing canceled, 223
	 * incoming answered, 225 incoming missed, 12/1005 voicemail, 13/1006 recording.
	 */
	private List<Integer> getCallTypeList() {
		List<Integer> typeList = new ArrayList<>();
		if (chkOutboundAnswered.isSelected()) {
			typeList.add(221);
		}
		if (chkOutboundCanceled.isSelected()) {
			typeList.add(222);
		}
		if (chkInboundAnswered.isSelected()) {
			typeList.add(223);
		}
		if (chkInboundMissed.isSelected()) {
			typeList.add(225);
		}
		if (chkVoicemail.isSelected()) {
			typeList.add(12);
			typeList.add(1005);
		}
		if (chkRecording.isSelected()) {
			typeList.add(13);
			typeList.add(1006);
		}
		return typeList;
	}

	private int getPageSize() {
		Integer size = (Integer) cbPageSize.getSelectedItem();
		return size == null ? DEFAULT_PAGE_SIZE : size;
	}

	/**
	 * Reads the current page on a worker thread and shows it on the event thread. While the room
	 * is shown, the messages are then marked as read, as BaseChatroom does on loading.
	 */
	private void reload() {
		final int seq = ++mLoadSeq;
		final List<Integer> typeList = getCallTypeList();
		final Date startTime = FaxDocRoom.getStartTime(TIME_TYPES[Math.max(0, cbTime.getSelectedIndex())]);
		final String number = txtNumber.getText();
		final int pageSize = getPageSize();
		final int requestedPage = mPageIndex;
		final boolean markRead = mShown;
		Thread t = new Thread("PhoneHistoryRoomLoad") {
			public void run() {
				try {
					Context ctx = UCChatClient.context;
					int total = UCDBMessage.countExternalCallMsgList(ctx, typeList, number, startTime, null);
					final int pageCount = Math.max(1, (total + pageSize - 1) / pageSize);
					final int pageIndex = Math.min(Math.max(1, requestedPage), pageCount);
					final List<ExternalCallMessage> msgList = UCDBMessage.findExternalCallMsgList(ctx, typeList, number, startTime, null, pageIndex, pageSize);
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							if (seq == mLoadSeq) {
								showPage(msgList, pageIndex, pageCount);
							}
						}
					});
					if (markRead) {
						MarkPhoneRemoteReadTask task = new MarkPhoneRemoteReadTask(ctx);
						TaskController.getInstance().addTask(task);
						task.start();
					}
				} catch (Exception e) {
					Log.e(TAG, "load external call list failed: " + e.getMessage(), e);
				}
			}
		};
		t.start();
	}

	private void showPage(List<ExternalCallMessage> msgList, int pageIndex, int pageCount) {
		mPageIndex = pageIndex;
		mPageCount = pageCount;
		lblPage.setText(pageIndex + " / " + pageCount);
		btnPrev.setEnabled(pageIndex > 1);
		btnNext.setEnabled(pageIndex < pageCount);

		PhoneHistoryEntryParameter parameter = createEntryParameter(msgList);
		Map<Long, PhoneHistoryEntryPanel> newRowMap = new LinkedHashMap<>();
		panelList.removeAll();
		for (ExternalCallMessage msg : msgList) {
			if (mShown && !msg.isRead()) {
				mNewMsgIds.add(msg.getId());
			}
			boolean isNew = !msg.isRead() || mNewMsgIds.contains(msg.getId());
			PhoneHistoryEntryPanel row = mRowMap.get(msg.getId());
			if (row != null) {
				row.updatePhoneHistory(msg, isNew, parameter);
			} else {
				row = createRow(msg, isNew, parameter);
			}
			row.setSelected(msg.getId() == mSelectedId);
			newRowMap.put(msg.getId(), row);
			panelList.add(row);
		}
		mRowMap = newRowMap;
		if (msgList.isEmpty()) {
			panelList.add(lblEmpty);
		}
		panelList.revalidate();
		panelList.repaint();
	}

	/**
	 * Column widths for the page: the widest text of each column, in the rows' font.
	 */
	private PhoneHistoryEntryParameter createEntryParameter(List<ExternalCallMessage> msgList) {
		FontMetrics fm = getFontMetrics(UIConstants.FONT_14_PLAIN);
		PhoneHistoryEntryParameter parameter = new PhoneHistoryEntryParameter();
		int time = 0, reportKey = 0, status = 0, number = 0, duration = 0;
		for (ExternalCallMessage msg : msgList) {
			time = Math.max(time, fm.stringWidth(DateTimeUtil.getTimeStr(msg.getTargetStartTime(), true)));
			if (msg.getContactRecordId() != null && msg.getContactRecordId() > 0) {
				reportKey = Math.max(reportKey, fm.stringWidth(String.valueOf(msg.getContactRecordId())));
			}
			status = Math.max(status, fm.stringWidth(nullToEmpty(msg.getTargetSuffix())));
			number = Math.max(number, fm.stringWidth(nullToEmpty(msg.getTargetPhoneNumber())));
			duration = Math.max(duration, fm.stringWidth(nullToEmpty(msg.getTargetDuration())));
		}
		parameter.setMaxTimeLength(Math.max(time, parameter.getMaxTimeLength()));
		parameter.setMaxReportKeyLength(Math.max(reportKey, parameter.getMaxReportKeyLength()));
		parameter.setMaxStatusLength(Math.max(status, parameter.getMaxStatusLength()));
		parameter.setMaxPhoneNumberLength(Math.max(number, parameter.getMaxPhoneNumberLength()));
		parameter.setMaxDurationLength(Math.max(duration, parameter.getMaxDurationLength()));
		return parameter;
	}

	private static String nullToEmpty(String s) {
		return s == null ? "" : s;
	}

	private PhoneHistoryEntryPanel createRow(ExternalCallMessage msg, boolean isNew, PhoneHistoryEntryParameter parameter) {
		final PhoneHistoryEntryPanel row = new PhoneHistoryEntryPanel(msg, isNew, parameter);
		row.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent evt) {
				selectRow(row);
				if (evt.isPopupTrigger()) {
					showRowMenu(row, evt);
				}
			}

			@Override
			public void mouseReleased(MouseEvent evt) {
				if (evt.isPopupTrigger()) {
					showRowMenu(row, evt);
				}
			}
		});
		return row;
	}

	private void selectRow(PhoneHistoryEntryPanel selectedRow) {
		mSelectedId = selectedRow.getId();
		for (PhoneHistoryEntryPanel row : mRowMap.values()) {
			if (row.isSelected() != (row == selectedRow)) {
				row.setSelected(row == selectedRow);
			}
		}
	}

	private void showRowMenu(final PhoneHistoryEntryPanel row, MouseEvent evt) {
		JPopupMenu menu = new JPopupMenu();

		final String number = row.getNumberToDial();
		if (TextUtils.isNotBlank(number)) {
			addItem(menu, I18NUtil.getString("abook_popup_btn_talk"), new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					DialoutManager.dialOtherContactNumberWithPrefix(UCChatClient.context, number);
				}
			});
			addItem(menu, I18NUtil.getString("history_copy_number"), new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(number), null);
				}
			});
		}

		if (row.canPlaySystemRecording() || row.canPlayVoicePersonal()) {
			addItem(menu, I18NUtil.getString("common_btn_forward"), new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					row.handleFoward();
				}
			});
			addItem(menu, I18NUtil.getString("common_btn_save_as"), new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					row.handleSaveToFile();
				}
			});
		}

		// incoming calls: the caller's number may be blocked, where the permission allows
		int msgType = row.getMsg().getMsgType();
		final String numberNoPrefix = TextUtils.isNotBlank(row.getNumberNoPrefix()) ? row.getNumberNoPrefix() : number;
		if ((msgType == 223 || msgType == 225) && TextUtils.isNotBlank(numberNoPrefix)
				&& PreferencesUtil.hasAddToInboundBlacklistPermission(UCChatClient.context)) {
			addItem(menu, I18NUtil.getString("phone_history_btn_add_to_inbound_black_list"), new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					AddNumToInboundBlackListConfirmDialog dialog = new AddNumToInboundBlackListConfirmDialog(UCChatClient.getInstance(), numberNoPrefix);
					dialog.setLocationRelativeTo(PhoneHistoryRoom.this);
					if (dialog.showDialog()) {
						WebAgent.getInstance().addPhoneNumToInboundBlackList(dialog.getPhoneNumber(), dialog.getReason());
					}
				}
			});
		}

		if (menu.getComponentCount() == 0) {
			return;
		}
		row.setMenuDisplayed(true);
		menu.addPopupMenuListener(new PopupMenuListener() {
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
			}

			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				row.setMenuDisplayed(false);
			}

			public void popupMenuCanceled(PopupMenuEvent e) {
			}
		});
		menu.show(evt.getComponent(), evt.getX(), evt.getY());
	}

	private static void addItem(JPopupMenu menu, String text, ActionListener listener) {
		JMenuItem item = new JMenuItem(text);
		item.addActionListener(listener);
		menu.add(item);
	}

	/* IChatroom */

	@Override
	public String getViewId() {
		return mRoomJid;
	}

	@Override
	public String getChatroomID() {
		return mRoomJid;
	}

	@Override
	public ChatroomType getChatroomType() {
		return ChatroomType.EXTERNAL;
	}

	@Override
	public void onShow(Intent intent) {
		Log.d(TAG, "onShow " + mRoomJid);
		mShown = true;
		reload();
	}

	/**
	 * The "new" marks last while the room is shown; hiding clears them.
	 */
	@Override
	public void onHide() {
		mShown = false;
		mNewMsgIds.clear();
		for (PhoneHistoryEntryPanel row : mRowMap.values()) {
			row.updateNewMsgFlag(false);
		}
	}

	@Override
	public void onClose() {
		mShown = false;
	}

	@Override
	public void loadNewMessage(boolean create) {
		reload();
	}

	/**
	 * The call button of the selected row follows the line state.
	 */
	@Override
	public void onPhoneStatusChanged() {
		for (PhoneHistoryEntryPanel row : mRowMap.values()) {
			if (row.isSelected()) {
				row.setSelected(true);
			}
		}
	}

	/**
	 * A voicemail or recording of a shown row was played: its played mark is refreshed.
	 */
	@Override
	public void playMessage(String id) {
		if (isRowShown(id)) {
			reload();
		}
	}

	@Override
	public void deleteMessage(String id) {
		if (isRowShown(id)) {
			reload();
		}
	}

	private boolean isRowShown(String packetId) {
		for (PhoneHistoryEntryPanel row : mRowMap.values()) {
			if (packetId != null && packetId.equals(row.getMsg().getPacketId())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void checkAllDate() {
		// the times are shown relative to today
		reload();
	}

	@Override
	public void checkAllPhoneData() {
		reload();
	}

	@Override
	public void setTimestamp(long timestamp) {
		mTimestamp = timestamp;
	}

	@Override
	public long getTimestamp() {
		return mTimestamp;
	}

	@Override
	public void updateMessageStatus(Intent intent) {
	}

	@Override
	public void updateMessageContent(Intent intent) {
	}

	@Override
	public void updateFileUploadProgress(Intent intent) {
	}

	@Override
	public void updateFavoriteAction(boolean favorite) {
	}

	@Override
	public void updateNotificationAction(boolean notification) {
	}

	@Override
	public void updateMyChatRoomAction(boolean myChatRoom) {
	}

	@Override
	public void execute(String command) {
	}

	@Override
	public void recallMessage(String id) {
	}

	@Override
	public void readedByMessage(String id) {
	}

	@Override
	public void updateActionMap() {
	}
}

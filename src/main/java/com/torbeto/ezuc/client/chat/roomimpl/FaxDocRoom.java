package com.torbeto.ezuc.client.chat.roomimpl;

import com.torbeto.ezuc.bean.web.LiteFaxDoc;
import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.chat.ChatroomType;
import com.torbeto.ezuc.client.chat.DeleteFaxDocService;
import com.torbeto.ezuc.client.chat.FaxActionUtil;
import com.torbeto.ezuc.client.chat.IChatroom;
import com.torbeto.ezuc.client.chat.SelectFileHandler;
import com.torbeto.ezuc.client.chat.action.DeleteFaxDoc;
import com.torbeto.ezuc.client.component.GradientPanel;
import com.torbeto.ezuc.client.component.ImageLabel;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.DateTimeUtil;
import com.torbeto.ezuc.client.util.FaxUtil;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.simulate.BroadcastReceiver;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Intent;
import com.torbeto.ezuc.client.util.simulate.IntentFilter;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.bean.FaxTransferInfo;
import com.torbeto.mobile.ezuc.db.UCDBFaxDoc;
import com.torbeto.mobile.ezuc.db.UserDatabase;
import com.torbeto.mobile.ezuc.manager.DialoutManager;
import com.torbeto.mobile.ezuc.util.FaxSelectionCallback;
import com.torbeto.mobile.ezuc.util.FileUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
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
 * The fax history room ("__FAX_DOC_GROUP__"): one page of fax documents (UCDBFaxDoc) as
 * FaxHistoryEntryPanel rows, newest first, filtered by direction/status option, number and time
 * range. The filter choices are kept in the user database. Files dropped on the room, or chosen
 * with the send button, are faxed through SelectFileHandler and FaxActionUtil.
 */
public class FaxDocRoom extends JPanel implements IChatroom, DeleteFaxDocService {

	private static final long serialVersionUID = 1L;

	private static final String TAG = FaxDocRoom.class.getSimpleName();

	/** Fax option values understood by UCDBFaxDoc: 0 all, 11/12 incoming (all/unread), 21-25 outgoing by status. */
	private static final int[] FAX_OPTIONS = { 0, 11, 12, 21, 22, 23, 24, 25 };
	/** Time types: 0 all, 1 today, 2 last two weeks, 3 last month, 4 last three months. */
	private static final int[] TIME_TYPES = { 0, 1, 2, 3, 4 };
	private static final Integer[] PAGE_SIZES = { 20, 50, 100 };
	private static final int DEFAULT_PAGE_SIZE = 20;

	private String mRoomJid;
	private long mTimestamp = System.currentTimeMillis();

	private JComboBox<String> cbOption;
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
	/** Rows by fax id, kept across reloads so a row's running download keeps its progress bar. */
	private Map<Long, FaxHistoryEntryPanel> mRowMap = new LinkedHashMap<>();
	/** Counts reloads; a load result older than the latest request is dropped. */
	private int mLoadSeq = 0;

	private BroadcastReceiver receiver;

	private FaxSelectionCallback faxSelectionCallback = new FaxSelectionCallback() {
		@Override
		public void onSendFile(FaxTransferInfo file) {
			FaxActionUtil.uploadFax(file, FaxDocRoom.this);
		}
	};

	public FaxDocRoom(String roomJid) {
		mRoomJid = roomJid;
		initGUI();
		initFilter();
		initListener();
		new DropTarget(this, new FaxDropper(faxSelectionCallback, this));
		initReceiver();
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

		JLabel lblTitle = new JLabel(I18NUtil.getString("fax_doc_label_external"), UIConstants.ICON_FAX_DOC, SwingConstants.LEFT);
		lblTitle.setFont(UIConstants.FONT_14_BOLD);
		lblTitle.setIconTextGap(12);
		panelHeader.add(lblTitle, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

		final ImageLabel btnSendFax = new ImageLabel(UIConstants.ICON_FAX_INIT, I18NUtil.getString("fax_upload_title"));
		btnSendFax.setHorizontalAlignment(SwingConstants.CENTER);
		btnSendFax.setBorder(UIConstants.BORDER_CONFIG_BUTTON);
		btnSendFax.setCursor(UIConstants.CURSOR_HAND);
		btnSendFax.setArc(12);
		btnSendFax.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent evt) {
				if (SwingUtilities.isLeftMouseButton(evt)) {
					chooseFileToFax();
				}
			}
		});
		panelHeader.add(btnSendFax, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));

		// filter bar
		JPanel panelFilter = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
		panelFilter.setOpaque(false);
		panelTop.add(panelFilter, BorderLayout.SOUTH);

		cbOption = new JComboBox<>();
		String faxIn = I18NUtil.getString("chat_msg_type_fax_in");
		String faxOut = I18NUtil.getString("chat_msg_type_fax_out");
		cbOption.addItem(I18NUtil.getString("bulletin_time"));
		cbOption.addItem(faxIn);
		cbOption.addItem(faxIn + " - " + I18NUtil.getString("bulletin_unread"));
		cbOption.addItem(faxOut);
		cbOption.addItem(faxOut + " - " + I18NUtil.getString("fax_status_out_sending"));
		cbOption.addItem(faxOut + " - " + I18NUtil.getString("fax_status_out_failed"));
		cbOption.addItem(faxOut + " - " + I18NUtil.getString("fax_status_out_cancel"));
		cbOption.addItem(faxOut + " - " + I18NUtil.getString("fax_status_out_success"));
		panelFilter.add(cbOption);

		cbTime = new JComboBox<>();
		cbTime.addItem(I18NUtil.getString("bulletin_time"));
		cbTime.addItem(I18NUtil.getString("time_today_no_time"));
		cbTime.addItem(I18NUtil.getString("init_data_option_two_weeks"));
		cbTime.addItem(I18NUtil.getString("init_data_option_one_month"));
		cbTime.addItem(I18NUtil.getString("init_data_option_three_month"));
		panelFilter.add(cbTime);

		panelFilter.add(new JLabel(I18NUtil.getString("common_lable_number")));
		txtNumber = new JTextField(12);
		panelFilter.add(txtNumber);
		btnSearch = new JButton(UIConstants.ICON_SEARCH);
		btnSearch.setToolTipText(I18NUtil.getString("common_placeholder_search"));
		panelFilter.add(btnSearch);

		cbPageSize = new JComboBox<>(PAGE_SIZES);
		panelFilter.add(cbPageSize);

		btnPrev = new JButton("<");
		panelFilter.add(btnPrev);
		lblPage = new JLabel("1 / 1");
		panelFilter.add(lblPage);
		btnNext = new JButton(">");
		panelFilter.add(btnNext);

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
		scrollPane.getVerticalScrollBar().setUnitIncrement(FaxHistoryEntryPanel.ENTRY_HEIGHT / 2);
		add(scrollPane, BorderLayout.CENTER);
	}

	/**
	 * Restores the filter choices kept in the user database, before the listeners are added.
	 */
	private void initFilter() {
		UserDatabase db = UserDatabase.getDB(UCChatClient.context);
		int option = db.getDisplayFaxHistoryFaxOption();
		int timeType = db.getDisplayFaxHistoryTimeType();
		int pageSize = db.getDisplayFaxHistoryPageSize();
		cbOption.setSelectedIndex(Math.max(0, indexOf(FAX_OPTIONS, option)));
		cbTime.setSelectedIndex(Math.max(0, indexOf(TIME_TYPES, timeType)));
		int sizeIndex = Arrays.asList(PAGE_SIZES).indexOf(pageSize);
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
		cbOption.addActionListener(filterListener);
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
		db.setDisplayFaxHistoryFaxOption(getOption());
		db.setDisplayFaxHistoryTimeType(getTimeType());
		db.setDisplayFaxHistoryPageSize(getPageSize());
	}

	private static int indexOf(int[] values, int value) {
		for (int i = 0; i < values.length; i++) {
			if (values[i] == value) {
				return i;
			}
		}
		return -1;
	}

	private int getOption() {
		return FAX_OPTIONS[Math.max(0, cbOption.getSelectedIndex())];
	}

	private int getTimeType() {
		return TIME_TYPES[Math.max(0, cbTime.getSelectedIndex())];
	}

	private int getPageSize() {
		Integer size = (Integer) cbPageSize.getSelectedItem();
		return size == null ? DEFAULT_PAGE_SIZE : size;
	}

	/**
	 * Start of the chosen time range, or null for all time.
	 */
	static Date getStartTime(int timeType) {
		Calendar cal = Calendar.getInstance();
		switch (timeType) {
		case 1:
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			return cal.getTime();
		case 2:
			cal.add(Calendar.DAY_OF_MONTH, -14);
			return cal.getTime();
		case 3:
			cal.add(Calendar.MONTH, -1);
			return cal.getTime();
		case 4:
			cal.add(Calendar.MONTH, -3);
			return cal.getTime();
		default:
			return null;
		}
	}

	private void initReceiver() {
		// Opening a received fax marks it read (MarkFaxRemoteReadTask); the unread marks are
		// refreshed then.
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (mRoomJid.equals(intent.getStringExtra("chatId"))) {
					reload();
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("ezuc.intent.action.event.CHAT_MSG_READ_STATUS_CHANGED");
		UCChatClient.context.registerReceiver(receiver, filter);
	}

	private void chooseFileToFax() {
		JFileChooser chooser = new JFileChooser();
		chooser.setMultiSelectionEnabled(true);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		String lastDirPath = PreferencesUtil.getChatLastOpenDir(UCChatClient.context);
		if (TextUtils.isNotBlank(lastDirPath) && new File(lastDirPath).isDirectory()) {
			chooser.setCurrentDirectory(new File(lastDirPath));
		}
		if (chooser.showOpenDialog(UCChatClient.getInstance()) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		File[] files = chooser.getSelectedFiles();
		if (files == null || files.length == 0) {
			return;
		}
		if (files[0].getParentFile() != null) {
			PreferencesUtil.setChatLastOpenDir(UCChatClient.context, files[0].getParentFile().getAbsolutePath());
		}
		SelectFileHandler.handleSelectedFileForFax(Arrays.asList(files), null, faxSelectionCallback);
	}

	/**
	 * Reads the current page on a worker thread and shows it on the event thread.
	 */
	private void reload() {
		final int seq = ++mLoadSeq;
		final int option = getOption();
		final Date startTime = getStartTime(getTimeType());
		final String number = txtNumber.getText();
		final int pageSize = getPageSize();
		final int requestedPage = mPageIndex;
		Thread t = new Thread("FaxDocRoomLoad") {
			public void run() {
				try {
					Context ctx = UCChatClient.context;
					int total = UCDBFaxDoc.countFaxDocList(ctx, option, number, startTime, null);
					final int pageCount = Math.max(1, (total + pageSize - 1) / pageSize);
					final int pageIndex = Math.min(Math.max(1, requestedPage), pageCount);
					final List<LiteFaxDoc> docList = UCDBFaxDoc.findFaxDocList(ctx, option, number, startTime, null, pageIndex, pageSize);
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							if (seq == mLoadSeq) {
								showPage(docList, pageIndex, pageCount);
							}
						}
					});
				} catch (Exception e) {
					Log.e(TAG, "load fax list failed: " + e.getMessage(), e);
				}
			}
		};
		t.start();
	}

	private void showPage(List<LiteFaxDoc> docList, int pageIndex, int pageCount) {
		mPageIndex = pageIndex;
		mPageCount = pageCount;
		lblPage.setText(pageIndex + " / " + pageCount);
		btnPrev.setEnabled(pageIndex > 1);
		btnNext.setEnabled(pageIndex < pageCount);

		FaxEntryParameter parameter = createEntryParameter(docList);
		Map<Long, FaxHistoryEntryPanel> newRowMap = new LinkedHashMap<>();
		panelList.removeAll();
		for (LiteFaxDoc doc : docList) {
			FaxHistoryEntryPanel row = mRowMap.get(doc.getId());
			if (row != null) {
				row.updateFaxHistory(doc, parameter);
			} else {
				row = createRow(doc, parameter);
			}
			row.setSelected(doc.getId() == mSelectedId);
			newRowMap.put(doc.getId(), row);
			panelList.add(row);
		}
		mRowMap = newRowMap;
		if (docList.isEmpty()) {
			panelList.add(lblEmpty);
		}
		panelList.revalidate();
		panelList.repaint();
	}

	/**
	 * Column widths for the page: the widest text of each column, in the rows' font.
	 */
	private FaxEntryParameter createEntryParameter(List<LiteFaxDoc> docList) {
		FontMetrics fm = getFontMetrics(UIConstants.FONT_14_PLAIN);
		FaxEntryParameter parameter = new FaxEntryParameter();
		int time = 0, orig = 0, tiff = 0, status = 0, number = 0;
		for (LiteFaxDoc doc : docList) {
			time = Math.max(time, fm.stringWidth(DateTimeUtil.getTimeStr(doc.getCreateTime(), true)));
			long origSize = doc.getDirection() == 0 ? doc.getPdfFileSize() : doc.getOriginalFileSize();
			orig = Math.max(orig, fm.stringWidth(FileUtil.convertFileSizeDisplay(origSize)));
			tiff = Math.max(tiff, fm.stringWidth(FileUtil.convertFileSizeDisplay(doc.getFileSize())));
			String statusText = doc.getDirection() == 0 ? I18NUtil.getString("fax_status_received_success") : FaxUtil.getFaxOutMsg(doc.getStatus());
			status = Math.max(status, fm.stringWidth(statusText));
			number = Math.max(number, fm.stringWidth(doc.getPhoneNumber() == null ? "" : doc.getPhoneNumber()));
		}
		parameter.setMaxTimeLength(Math.max(time, parameter.getMaxTimeLength()));
		parameter.setMaxOrigSizeLength(Math.max(orig, parameter.getMaxOrigSizeLength()));
		parameter.setMaxTiffSizeLength(Math.max(tiff, parameter.getMaxTiffSizeLength()));
		parameter.setMaxStatusLength(Math.max(status, parameter.getMaxStatusLength()));
		parameter.setMaxPhoneNumberLength(Math.max(number, parameter.getMaxPhoneNumberLength()));
		// error and "pages sent" texts
		parameter.setMaxErrorLength(300);
		return parameter;
	}

	private FaxHistoryEntryPanel createRow(LiteFaxDoc doc, FaxEntryParameter parameter) {
		final FaxHistoryEntryPanel row = new FaxHistoryEntryPanel(doc, parameter);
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

	private void selectRow(FaxHistoryEntryPanel selectedRow) {
		mSelectedId = selectedRow.getId();
		for (FaxHistoryEntryPanel row : mRowMap.values()) {
			if (row.isSelected() != (row == selectedRow)) {
				row.setSelected(row == selectedRow);
			}
		}
	}

	private void showRowMenu(final FaxHistoryEntryPanel row, MouseEvent evt) {
		final LiteFaxDoc doc = row.getDoc();
		JPopupMenu menu = new JPopupMenu();

		if (row.canResend()) {
			addItem(menu, I18NUtil.getString("chat_btn_resend"), new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					row.resend();
				}
			});
		}
		if (row.canCancel()) {
			addItem(menu, I18NUtil.getString("common_btn_cancel"), new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					row.cancel();
				}
			});
		}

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

		String forward = I18NUtil.getString("common_btn_forward");
		String saveAs = I18NUtil.getString("common_btn_save_as");
		if (doc.getFileSize() != 0) {
			addItem(menu, forward + " (TIFF)", new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					row.handleFowardTiff();
				}
			});
			addItem(menu, saveAs + " (TIFF)", new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					row.handleSaveTiffToFile();
				}
			});
		}
		if (doc.getDirection() == 0 && doc.getPdfFileSize() != 0) {
			addItem(menu, forward + " (PDF)", new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					row.handleFowardPdf();
				}
			});
			addItem(menu, saveAs + " (PDF)", new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					row.handleSavePdfToFile();
				}
			});
		}
		if (doc.getDirection() != 0 && doc.getOriginalFileSize() != 0) {
			String name = doc.getOriginalFileName() == null ? "" : doc.getOriginalFileName();
			addItem(menu, forward + " (" + name + ")", new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					row.handleFowardOrg();
				}
			});
			addItem(menu, saveAs + " (" + name + ")", new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					row.handleSaveOrgToFile();
				}
			});
		}

		if (row.canDelete()) {
			addItem(menu, I18NUtil.getString("common_btn_delete"), new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					DeleteFaxDoc.handle(FaxDocRoom.this, row.getId());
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

	/* DeleteFaxDocService */

	@Override
	public Component getParentPanel() {
		return this;
	}

	@Override
	public void cleanMsgUI(long faxDocId) {
		FaxHistoryEntryPanel row = mRowMap.remove(faxDocId);
		if (row != null) {
			panelList.remove(row);
			panelList.revalidate();
			panelList.repaint();
		}
		reload();
	}

	@Override
	public LiteFaxDoc getFaxDocById(long faxDocId) {
		return UCDBFaxDoc.getFaxDoc(UCChatClient.context, faxDocId);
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
		return ChatroomType.FAX_DOC;
	}

	@Override
	public void onShow(Intent intent) {
		Log.d(TAG, "onShow " + mRoomJid);
		reload();
	}

	@Override
	public void onHide() {
	}

	@Override
	public void onClose() {
		if (receiver != null) {
			UCChatClient.context.unregisterReceiver(receiver);
			receiver = null;
		}
	}

	@Override
	public void loadNewMessage(boolean create) {
		reload();
	}

	@Override
	public void checkAllDate() {
		// the times are shown relative to today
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
	public void onPhoneStatusChanged() {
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
	public void playMessage(String id) {
	}

	@Override
	public void recallMessage(String id) {
	}

	@Override
	public void deleteMessage(String id) {
	}

	@Override
	public void readedByMessage(String id) {
	}

	@Override
	public void updateActionMap() {
	}

	@Override
	public void checkAllPhoneData() {
	}
}

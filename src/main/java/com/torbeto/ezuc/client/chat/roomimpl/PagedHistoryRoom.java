/*
 * Builds the shared history-room layout and loads one page at a time. Subclasses call initTop,
 * initHeader, initSearchBar, initList, restoreTimeAndPageSize and initSearchListener in that
 * order; the widgets they create are null before that. reload reads the filter widgets on the
 * calling thread, counts and fetches on a new worker thread, then posts the page to the event
 * thread. There, showPage clamps the page index, reuses rows by id and restores the selection.
 * mLoadSeq makes only the newest load show its result. The subclass supplies the query, the column
 * widths, and how rows are built, updated, selected and given a menu.
 */
package com.torbeto.ezuc.client.chat.roomimpl;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.chat.IChatroom;
import com.torbeto.ezuc.client.component.GradientPanel;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Intent;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.manager.DialoutManager;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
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
 * What the fax history room (FaxDocRoom) and the external-call history room (PhoneHistoryRoom)
 * share: a header with the room's title, the time range, number search, page size and paging
 * widgets, one page of rows (T items shown as R rows, with P column widths) read on a worker
 * thread, the rows kept by id across reloads, row selection and the row menu.
 */
abstract class PagedHistoryRoom<T, R extends JPanel, P> extends JPanel implements IChatroom {

	private static final long serialVersionUID = 1L;

	/** Time types: 0 all, 1 today, 2 last two weeks, 3 last month, 4 last three months. */
	private static final int[] TIME_TYPES = { 0, 1, 2, 3, 4 };
	/**
	 * Boxed, so the array can serve as the combo box model and be searched with Arrays.asList.
	 */
	private static final Integer[] PAGE_SIZES = { 20, 50, 100 };
	/**
	 * Must be one of PAGE_SIZES, since restoreTimeAndPageSize looks up its index.
	 */
	private static final int DEFAULT_PAGE_SIZE = 20;

	/**
	 * One load of a page with the filter of the room's own widgets, taken on the event thread;
	 * count and find run on the worker thread.
	 */
	interface PageQuery<T> {
		/**
		 * The total number of matching items. It is used to work out how many pages there are.
		 */
		int count(Context ctx, String number, Date startTime);

		/**
		 * pageIndex starts at 1, and reload always passes a value from 1 to the page count.
		 */
		List<T> find(Context ctx, String number, Date startTime, int pageIndex, int pageSize);

		/** Runs on the worker thread once the page is handed to the event thread. */
		void loaded(Context ctx);
	}

	private final String mTag;
	/**
	 * Used only in the log line when a load fails.
	 */
	private final String mListName;

	protected String mRoomJid;
	/**
	 * Starts at the creation time. This class only stores and returns it.
	 */
	private long mTimestamp = System.currentTimeMillis();

	private JComboBox<String> cbTime;
	private JComboBox<Integer> cbPageSize;
	private JTextField txtNumber;
	private JButton btnSearch;
	private JButton btnPrev;
	private JButton btnNext;
	private JLabel lblPage;
	private JLabel lblEmpty;
	protected JPanel panelList;

	/**
	 * The page index is 1-based. The page count comes from the last shown load and is at least 1.
	 */
	private int mPageIndex = 1;
	private int mPageCount = 1;
	/**
	 * -1 means no row is selected. The id outlives reloads, so the row is selected again whenever
	 * its item is on the page.
	 */
	private long mSelectedId = -1;
	/** Rows by id, kept across reloads so a row's running download keeps its progress bar. */
	protected Map<Long, R> mRowMap = new LinkedHashMap<>();
	/** Counts reloads; a load result older than the latest request is dropped. */
	private int mLoadSeq = 0;

	/**
	 * Only stores the names. The widgets are created later by the subclass's calls to the init
	 * methods.
	 */
	PagedHistoryRoom(String roomJid, String tag, String listName) {
		mRoomJid = roomJid;
		mTag = tag;
		mListName = listName;
	}

	/** The filter of the room's own widgets (not time, number or page). */
	protected abstract PageQuery<T> createQuery();

	/** Keeps the room's filter choices in the user database. */
	protected abstract void saveFilter();

	/**
	 * Called once per shown page on the event thread, before any row is built or updated, with the
	 * whole page.
	 */
	protected abstract P createEntryParameter(List<T> list);

	protected abstract R createRow(T item, P parameter);

	protected abstract void updateRow(R row, T item, P parameter);

	protected abstract long getItemId(T item);

	protected abstract long getRowId(R row);

	protected abstract boolean isRowSelected(R row);

	protected abstract void setRowSelected(R row, boolean selected);

	protected abstract void setRowMenuDisplayed(R row, boolean displayed);

	/** Adds the row's menu items; an empty menu is not shown. */
	protected abstract void fillRowMenu(JPopupMenu menu, R row);

	/**
	 * The room's layout and its top panel, for the header and the filter bar.
	 */
	protected JPanel initTop() {
		// The top panel goes in NORTH; initList puts the scrolled rows in CENTER.
		setLayout(new BorderLayout());
		setBackground(UIConstants.BACKGROUND_CHATROOM);

		JPanel panelTop = new JPanel(new BorderLayout());
		panelTop.setOpaque(false);
		add(panelTop, BorderLayout.NORTH);
		return panelTop;
	}

	/**
	 * The header with the room's title, at the top of panelTop.
	 */
	protected GradientPanel initHeader(JPanel panelTop, String title, Icon icon) {
		GradientPanel panelHeader = new GradientPanel(SwingConstants.VERTICAL, UIConstants.COLOR_HEADER_BACKGROUND_FROM, UIConstants.COLOR_HEADER_BACKGROUND_TO);
		panelHeader.setLayout(new GridBagLayout());
		panelHeader.setBorder(UIConstants.BORDER_HEADER);
		panelTop.add(panelHeader, BorderLayout.NORTH);

		JLabel lblTitle = new JLabel(title, icon, SwingConstants.LEFT);
		lblTitle.setFont(UIConstants.FONT_14_BOLD);
		lblTitle.setIconTextGap(12);
		// Weight 1 gives the title the spare width, so items added to later columns sit at the
		// right.
		panelHeader.add(lblTitle, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		return panelHeader;
	}

	/**
	 * Time range, number search, page size and paging widgets, added to the filter bar.
	 */
	protected void initSearchBar(JPanel panel) {
		cbTime = new JComboBox<>();
		cbTime.addItem(I18NUtil.getString("bulletin_time"));
		cbTime.addItem(I18NUtil.getString("time_today_no_time"));
		cbTime.addItem(I18NUtil.getString("init_data_option_two_weeks"));
		cbTime.addItem(I18NUtil.getString("init_data_option_one_month"));
		cbTime.addItem(I18NUtil.getString("init_data_option_three_month"));
		panel.add(cbTime);

		panel.add(new JLabel(I18NUtil.getString("common_lable_number")));
		txtNumber = new JTextField(12);
		panel.add(txtNumber);
		btnSearch = new JButton(UIConstants.ICON_SEARCH);
		btnSearch.setToolTipText(I18NUtil.getString("common_placeholder_search"));
		panel.add(btnSearch);

		cbPageSize = new JComboBox<>(PAGE_SIZES);
		panel.add(cbPageSize);

		btnPrev = new JButton("<");
		panel.add(btnPrev);
		// Shows "1 / 1" until the first load replaces it.
		lblPage = new JLabel("1 / 1");
		panel.add(lblPage);
		btnNext = new JButton(">");
		panel.add(btnNext);
	}

	/**
	 * The scrolled list of rows, below the top panel.
	 */
	protected void initList(int unitIncrement) {
		panelList = new JPanel();
		panelList.setLayout(new BoxLayout(panelList, BoxLayout.Y_AXIS));
		panelList.setOpaque(false);
		lblEmpty = new JLabel(I18NUtil.getString("common_no_history_all"));
		lblEmpty.setFont(UIConstants.FONT_14_PLAIN);
		lblEmpty.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

		JPanel panelListHolder = new JPanel(new BorderLayout());
		panelListHolder.setOpaque(false);
		// Placed in NORTH of a holder, so the rows keep their preferred height and stack from the
		// top instead of stretching to fill the view.
		panelListHolder.add(panelList, BorderLayout.NORTH);
		JScrollPane scrollPane = new JScrollPane(panelListHolder);
		scrollPane.setOpaque(false);
		scrollPane.getViewport().setOpaque(false);
		scrollPane.setBorder(BorderFactory.createEmptyBorder());
		scrollPane.getVerticalScrollBar().setUnitIncrement(unitIncrement);
		add(scrollPane, BorderLayout.CENTER);
	}

	/**
	 * Restores the kept time type and page size, before the listeners are added.
	 */
	protected void restoreTimeAndPageSize(int timeType, int pageSize) {
		// An unknown time type gives -1, which becomes index 0 (all time).
		cbTime.setSelectedIndex(Math.max(0, indexOf(TIME_TYPES, timeType)));
		int sizeIndex = Arrays.asList(PAGE_SIZES).indexOf(pageSize);
		// A page size missing from the list falls back to the default. For example, a saved 30 is
		// not found, so 20 at index 0 is selected.
		cbPageSize.setSelectedIndex(sizeIndex < 0 ? Arrays.asList(PAGE_SIZES).indexOf(DEFAULT_PAGE_SIZE) : sizeIndex);
	}

	/**
	 * Adds the listeners of the search bar; returns the filter listener (save the filter, go to
	 * the first page, reload) for the room's own filter widgets.
	 */
	protected ActionListener initSearchListener() {
		ActionListener filterListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The filter is saved first, then the page goes back to 1, because a new filter
				// can have fewer pages.
				saveFilter();
				mPageIndex = 1;
				reload();
			}
		};
		cbTime.addActionListener(filterListener);
		cbPageSize.addActionListener(filterListener);
		txtNumber.addActionListener(filterListener);
		btnSearch.addActionListener(filterListener);
		btnPrev.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The limits use the page count of the last shown load. showPage also disables the
				// buttons at the ends.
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
		return filterListener;
	}

	/**
	 * Linear search; returns -1 when the value is absent.
	 */
	protected static int indexOf(int[] values, int value) {
		for (int i = 0; i < values.length; i++) {
			if (values[i] == value) {
				return i;
			}
		}
		return -1;
	}

	protected int getTimeType() {
		// An unselected combo box gives -1, which maps to time type 0.
		return TIME_TYPES[Math.max(0, cbTime.getSelectedIndex())];
	}

	protected int getPageSize() {
		Integer size = (Integer) cbPageSize.getSelectedItem();
		// Falls back to the default when nothing is selected.
		return size == null ? DEFAULT_PAGE_SIZE : size;
	}

	/**
	 * Start of the chosen time range, or null for all time.
	 */
	static Date getStartTime(int timeType) {
		// Starts from the current time in the default time zone.
		Calendar cal = Calendar.getInstance();
		switch (timeType) {
		case 1:
			// Today starts at local midnight.
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			return cal.getTime();
		case 2:
			// Two weeks back from now, keeping the time of day.
			cal.add(Calendar.DAY_OF_MONTH, -14);
			return cal.getTime();
		case 3:
			// Calendar clamps the day. For example, from March 31 this gives the last day of
			// February.
			cal.add(Calendar.MONTH, -1);
			return cal.getTime();
		case 4:
			cal.add(Calendar.MONTH, -3);
			return cal.getTime();
		default:
			return null;
		}
	}

	/**
	 * Reads the current page on a worker thread and shows it on the event thread.
	 */
	protected void reload() {
		// Each call takes a new number. A result is shown only if no newer reload started before
		// it reached the event thread.
		final int seq = ++mLoadSeq;
		final PageQuery<T> query = createQuery();
		final Date startTime = getStartTime(getTimeType());
		// All widget values are read here on the calling thread. The worker thread only gets these
		// copies.
		final String number = txtNumber.getText();
		final int pageSize = getPageSize();
		final int requestedPage = mPageIndex;
		Thread t = new Thread(mTag + "Load") {
			public void run() {
				try {
					Context ctx = UCChatClient.context;
					int total = query.count(ctx, number, startTime);
					// Ceiling division with at least one page. For example, 45 items at 20 per
					// page give (45 + 19) / 20 = 3 pages, and 0 items give 1 page.
					final int pageCount = Math.max(1, (total + pageSize - 1) / pageSize);
					// Pulls a stale index back into range. For example, page 5 requested when only
					// 3 pages remain after deletions loads page 3.
					final int pageIndex = Math.min(Math.max(1, requestedPage), pageCount);
					final List<T> list = query.find(ctx, number, startTime, pageIndex, pageSize);
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							if (seq == mLoadSeq) {
								showPage(list, pageIndex, pageCount);
							}
						}
					});
					query.loaded(ctx);
				} catch (Exception e) {
					Log.e(mTag, "load " + mListName + " failed: " + e.getMessage(), e);
				}
			}
		};
		t.start();
	}

	private void showPage(List<T> list, int pageIndex, int pageCount) {
		// Stores the clamped index, so later paging starts from the page actually shown.
		mPageIndex = pageIndex;
		mPageCount = pageCount;
		lblPage.setText(pageIndex + " / " + pageCount);
		btnPrev.setEnabled(pageIndex > 1);
		btnNext.setEnabled(pageIndex < pageCount);

		P parameter = createEntryParameter(list);
		Map<Long, R> newRowMap = new LinkedHashMap<>();
		// Rows are removed and then added back in the new order. Kept rows are moved, not
		// recreated.
		panelList.removeAll();
		for (T item : list) {
			long id = getItemId(item);
			R row = mRowMap.get(id);
			if (row != null) {
				updateRow(row, item, parameter);
			} else {
				row = createRow(item, parameter);
				// Listeners are attached only to new rows. Reused rows already have one, and a
				// second would handle each click twice.
				listenToRow(row);
			}
			// Every row's selection is set from mSelectedId, so a new row for the selected id
			// comes back selected.
			setRowSelected(row, id == mSelectedId);
			newRowMap.put(id, row);
			panelList.add(row);
		}
		// Rows whose items are not on this page are dropped from the map.
		mRowMap = newRowMap;
		if (list.isEmpty()) {
			// An empty page shows the no-history label instead of rows.
			panelList.add(lblEmpty);
		}
		panelList.revalidate();
		panelList.repaint();
	}

	private void listenToRow(final R row) {
		row.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent evt) {
				// A press selects the row first. The popup trigger is checked on both press and
				// release because Swing reports it on different events on different platforms.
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
	}

	private void selectRow(R selectedRow) {
		mSelectedId = getRowId(selectedRow);
		for (R row : mRowMap.values()) {
			// Only rows whose selected state is wrong are changed.
			if (isRowSelected(row) != (row == selectedRow)) {
				setRowSelected(row, row == selectedRow);
			}
		}
	}

	private void showRowMenu(final R row, MouseEvent evt) {
		JPopupMenu menu = new JPopupMenu();
		fillRowMenu(menu, row);
		// A menu with no items is never shown, and the row's menu state is left unchanged.
		if (menu.getComponentCount() == 0) {
			return;
		}
		// Marked as displayed here and cleared when the menu becomes invisible.
		setRowMenuDisplayed(row, true);
		menu.addPopupMenuListener(new PopupMenuListener() {
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
			}

			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				setRowMenuDisplayed(row, false);
			}

			public void popupMenuCanceled(PopupMenuEvent e) {
			}
		});
		// Opens at the mouse position within the component that was clicked.
		menu.show(evt.getComponent(), evt.getX(), evt.getY());
	}

	/**
	 * Call and copy items for the row's number, when it has one.
	 */
	protected static void addNumberItems(JPopupMenu menu, final String number) {
		if (TextUtils.isNotBlank(number)) {
			addItem(menu, I18NUtil.getString("abook_popup_btn_talk"), new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					DialoutManager.dialOtherContactNumberWithPrefix(UCChatClient.context, number);
				}
			});
			addItem(menu, I18NUtil.getString("history_copy_number"), new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The clipboard owner is null, so no notice comes back when the contents are
					// replaced.
					Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(number), null);
				}
			});
		}
	}

	protected static void addItem(JPopupMenu menu, String text, ActionListener listener) {
		JMenuItem item = new JMenuItem(text);
		item.addActionListener(listener);
		menu.add(item);
	}

	/* IChatroom */

	@Override
	public String getViewId() {
		// The view id and the chat room id are both the room's id.
		return mRoomJid;
	}

	@Override
	public String getChatroomID() {
		return mRoomJid;
	}

	@Override
	public void loadNewMessage(boolean create) {
		// Rereads the current page with the current filters.
		reload();
	}

	@Override
	public void checkAllDate() {
		// the times are shown relative to today
		reload();
	}

	@Override
	public void setTimestamp(long timestamp) {
		// Only stored here and returned by getTimestamp.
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

/*
 * Shows the fax history as one page of rows at a time, on top of the paging, row reuse and row
 * menu logic of PagedHistoryRoom. A direction/status combo box is added beside the shared time,
 * number and page size filters, and its index is mapped to a query option through FAX_OPTIONS.
 * Every filter change is saved to the user database and reloads the page. A broadcast receiver
 * reloads the page when a read status changes for this room; it is registered in the constructor
 * and removed in onClose. Files from the send button or dropped on the room go through one
 * FaxSelectionCallback, which uploads each chosen file.
 */
package com.torbeto.ezuc.client.chat.roomimpl;

import com.torbeto.ezuc.bean.web.LiteFaxDoc;
import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.chat.ChatroomType;
import com.torbeto.ezuc.client.chat.DeleteFaxDocService;
import com.torbeto.ezuc.client.chat.FaxActionUtil;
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
import com.torbeto.mobile.ezuc.util.FaxSelectionCallback;
import com.torbeto.mobile.ezuc.util.FileUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.dnd.DropTarget;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * The fax history room ("__FAX_DOC_GROUP__"): one page of fax documents (UCDBFaxDoc) as
 * FaxHistoryEntryPanel rows, newest first, filtered by direction/status option, number and time
 * range. The filter choices are kept in the user database. Files dropped on the room, or chosen
 * with the send button, are faxed through SelectFileHandler and FaxActionUtil.
 */
public class FaxDocRoom extends PagedHistoryRoom<LiteFaxDoc, FaxHistoryEntryPanel, FaxEntryParameter> implements DeleteFaxDocService {

	private static final long serialVersionUID = 1L;

	/**
	 * Used as the log tag and, through the base class, as the prefix of the loader thread's name.
	 */
	private static final String TAG = FaxDocRoom.class.getSimpleName();

	/** Fax option values understood by UCDBFaxDoc: 0 all, 11/12 incoming (all/unread), 21-25 outgoing by status. */
	private static final int[] FAX_OPTIONS = { 0, 11, 12, 21, 22, 23, 24, 25 };

	/**
	 * The item at index i stands for FAX_OPTIONS[i], so the items added in initGUI must keep the
	 * same order as that array.
	 */
	private JComboBox<String> cbOption;

	private BroadcastReceiver receiver;

	/**
	 * Shared by the drop target and the file chooser, so both paths end in the same upload call.
	 */
	private FaxSelectionCallback faxSelectionCallback = new FaxSelectionCallback() {
		@Override
		public void onSendFile(FaxTransferInfo file) {
			FaxActionUtil.uploadFax(file, FaxDocRoom.this);
		}
	};

	/**
	 * Order matters: initGUI creates the widgets, initFilter selects the saved choices before
	 * initListener attaches listeners, so restoring does not save or reload. The first page is
	 * read in onShow, not here.
	 */
	public FaxDocRoom(String roomJid) {
		super(roomJid, TAG, "fax list");
		initGUI();
		initFilter();
		initListener();
		new DropTarget(this, new FaxDropper(faxSelectionCallback, this));
		initReceiver();
	}

	private void initGUI() {
		JPanel panelTop = initTop();
		GradientPanel panelHeader = initHeader(panelTop, I18NUtil.getString("fax_doc_label_external"), UIConstants.ICON_FAX_DOC);

		final ImageLabel btnSendFax = new ImageLabel(UIConstants.ICON_FAX_INIT, I18NUtil.getString("fax_upload_title"));
		btnSendFax.setHorizontalAlignment(SwingConstants.CENTER);
		btnSendFax.setBorder(UIConstants.BORDER_CONFIG_BUTTON);
		btnSendFax.setCursor(UIConstants.CURSOR_HAND);
		btnSendFax.setArc(12);
		btnSendFax.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent evt) {
				if (SwingUtilities.isLeftMouseButton(evt)) {
					// Only the left button opens the chooser; other presses are ignored.
					chooseFileToFax();
				}
			}
		});
		// Placed in column 1, to the right of the title in column 0. The title takes the spare
		// width, which pushes this button to the east edge.
		panelHeader.add(btnSendFax, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));

		// filter bar
		JPanel panelFilter = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 4));
		panelFilter.setOpaque(false);
		panelTop.add(panelFilter, BorderLayout.SOUTH);

		cbOption = new JComboBox<>();
		String faxIn = I18NUtil.getString("chat_msg_type_fax_in");
		String faxOut = I18NUtil.getString("chat_msg_type_fax_out");
		// This label is reused for the "all" entry at index 0, which maps to option 0.
		cbOption.addItem(I18NUtil.getString("bulletin_time"));
		cbOption.addItem(faxIn);
		// Index 2 maps to option 12; the four outgoing status entries below map to options 22
		// through 25.
		cbOption.addItem(faxIn + " - " + I18NUtil.getString("bulletin_unread"));
		cbOption.addItem(faxOut);
		cbOption.addItem(faxOut + " - " + I18NUtil.getString("fax_status_out_sending"));
		cbOption.addItem(faxOut + " - " + I18NUtil.getString("fax_status_out_failed"));
		cbOption.addItem(faxOut + " - " + I18NUtil.getString("fax_status_out_cancel"));
		cbOption.addItem(faxOut + " - " + I18NUtil.getString("fax_status_out_success"));
		panelFilter.add(cbOption);

		initSearchBar(panelFilter);

		// Each scroll-wheel step moves half a row.
		initList(FaxHistoryEntryPanel.ENTRY_HEIGHT / 2);
	}

	/**
	 * Restores the filter choices kept in the user database, before the listeners are added.
	 */
	private void initFilter() {
		UserDatabase db = UserDatabase.getDB(UCChatClient.context);
		int option = db.getDisplayFaxHistoryFaxOption();
		// An unknown saved option gives -1, which becomes index 0 (all). For example, a saved 24
		// is found at index 6, so the cancelled outgoing entry is selected.
		cbOption.setSelectedIndex(Math.max(0, indexOf(FAX_OPTIONS, option)));
		restoreTimeAndPageSize(db.getDisplayFaxHistoryTimeType(), db.getDisplayFaxHistoryPageSize());
	}

	private void initListener() {
		// initSearchListener also wires the shared search bar. The listener it returns makes a
		// change of this combo box save the filter, go to page 1 and reload.
		cbOption.addActionListener(initSearchListener());
	}

	@Override
	protected void saveFilter() {
		UserDatabase db = UserDatabase.getDB(UCChatClient.context);
		db.setDisplayFaxHistoryFaxOption(getOption());
		db.setDisplayFaxHistoryTimeType(getTimeType());
		db.setDisplayFaxHistoryPageSize(getPageSize());
	}

	private int getOption() {
		// getSelectedIndex is -1 when nothing is selected; that maps to option 0.
		return FAX_OPTIONS[Math.max(0, cbOption.getSelectedIndex())];
	}

	private void initReceiver() {
		// Opening a received fax marks it read (MarkFaxRemoteReadTask); the unread marks are
		// refreshed then.
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The read-status event is broadcast for every chat, so only events whose chatId
				// equals this room's id trigger a reload.
				if (mRoomJid.equals(intent.getStringExtra("chatId"))) {
					reload();
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("ezuc.intent.action.event.CHAT_MSG_READ_STATUS_CHANGED");
		// Stays registered until onClose unregisters it.
		UCChatClient.context.registerReceiver(receiver, filter);
	}

	private void chooseFileToFax() {
		JFileChooser chooser = new JFileChooser();
		chooser.setMultiSelectionEnabled(true);
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		String lastDirPath = PreferencesUtil.getChatLastOpenDir(UCChatClient.context);
		// The saved folder is used only if it still exists as a directory; otherwise the chooser
		// opens in its default folder.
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
		// The folder of the first chosen file is remembered for the next time the chooser opens.
		if (files[0].getParentFile() != null) {
			PreferencesUtil.setChatLastOpenDir(UCChatClient.context, files[0].getParentFile().getAbsolutePath());
		}
		SelectFileHandler.handleSelectedFileForFax(Arrays.asList(files), null, faxSelectionCallback);
	}

	@Override
	protected PageQuery<LiteFaxDoc> createQuery() {
		// Read on the event thread when the query is built. The worker thread then uses this copy
		// and never touches the combo box.
		final int option = getOption();
		return new PageQuery<LiteFaxDoc>() {
			public int count(Context ctx, String number, Date startTime) {
				return UCDBFaxDoc.countFaxDocList(ctx, option, number, startTime, null);
			}

			public List<LiteFaxDoc> find(Context ctx, String number, Date startTime, int pageIndex, int pageSize) {
				return UCDBFaxDoc.findFaxDocList(ctx, option, number, startTime, null, pageIndex, pageSize);
			}

			// Nothing runs after a fax page is loaded.
			public void loaded(Context ctx) {
			}
		};
	}

	/**
	 * Column widths for the page: the widest text of each column, in the rows' font.
	 */
	@Override
	protected FaxEntryParameter createEntryParameter(List<LiteFaxDoc> docList) {
		// Widths are measured in the font the rows use, so the columns line up across the page.
		FontMetrics fm = getFontMetrics(UIConstants.FONT_14_PLAIN);
		FaxEntryParameter parameter = new FaxEntryParameter();
		int time = 0, orig = 0, tiff = 0, status = 0, number = 0;
		for (LiteFaxDoc doc : docList) {
			time = Math.max(time, fm.stringWidth(DateTimeUtil.getTimeStr(doc.getCreateTime(), true)));
			// Rows with direction 0 measure the PDF size and the received-success status text. All
			// other rows measure the original file size and the outgoing status text from FaxUtil.
			long origSize = doc.getDirection() == 0 ? doc.getPdfFileSize() : doc.getOriginalFileSize();
			orig = Math.max(orig, fm.stringWidth(FileUtil.convertFileSizeDisplay(origSize)));
			tiff = Math.max(tiff, fm.stringWidth(FileUtil.convertFileSizeDisplay(doc.getFileSize())));
			String statusText = doc.getDirection() == 0 ? I18NUtil.getString("fax_status_received_success") : FaxUtil.getFaxOutMsg(doc.getStatus());
			status = Math.max(status, fm.stringWidth(statusText));
			// A null number counts as width 0.
			number = Math.max(number, fm.stringWidth(doc.getPhoneNumber() == null ? "" : doc.getPhoneNumber()));
		}
		// The parameter is freshly created, so Math.max keeps any larger starting widths it has.
		parameter.setMaxTimeLength(Math.max(time, parameter.getMaxTimeLength()));
		parameter.setMaxOrigSizeLength(Math.max(orig, parameter.getMaxOrigSizeLength()));
		parameter.setMaxTiffSizeLength(Math.max(tiff, parameter.getMaxTiffSizeLength()));
		parameter.setMaxStatusLength(Math.max(status, parameter.getMaxStatusLength()));
		parameter.setMaxPhoneNumberLength(Math.max(number, parameter.getMaxPhoneNumberLength()));
		// error and "pages sent" texts
		parameter.setMaxErrorLength(300);
		return parameter;
	}

	@Override
	protected FaxHistoryEntryPanel createRow(LiteFaxDoc doc, FaxEntryParameter parameter) {
		return new FaxHistoryEntryPanel(doc, parameter);
	}

	@Override
	protected void updateRow(FaxHistoryEntryPanel row, LiteFaxDoc doc, FaxEntryParameter parameter) {
		// Called for a row kept from an earlier load, so its existing panel and state are reused
		// with the new data.
		row.updateFaxHistory(doc, parameter);
	}

	@Override
	protected long getItemId(LiteFaxDoc doc) {
		// The id links an item to its row in mRowMap across reloads and to the selected row.
		return doc.getId();
	}

	@Override
	protected long getRowId(FaxHistoryEntryPanel row) {
		return row.getId();
	}

	@Override
	protected boolean isRowSelected(FaxHistoryEntryPanel row) {
		return row.isSelected();
	}

	@Override
	protected void setRowSelected(FaxHistoryEntryPanel row, boolean selected) {
		row.setSelected(selected);
	}

	@Override
	protected void setRowMenuDisplayed(FaxHistoryEntryPanel row, boolean displayed) {
		row.setMenuDisplayed(displayed);
	}

	@Override
	protected void fillRowMenu(JPopupMenu menu, final FaxHistoryEntryPanel row) {
		final LiteFaxDoc doc = row.getDoc();

		// Each item is added only when it applies to the row. If none applies, the base class
		// shows no menu.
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

		// Adds the call and copy items only when the number is not blank.
		addNumberItems(menu, row.getNumberToDial());

		String forward = I18NUtil.getString("common_btn_forward");
		String saveAs = I18NUtil.getString("common_btn_save_as");
		// The TIFF items are offered only when a TIFF exists, meaning its size is non-zero.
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
		// The PDF items are offered only for direction 0 rows that have a PDF.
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
		// For other directions, the original file is offered. A null file name gives items titled
		// with empty parentheses.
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
					// This room is passed as the DeleteFaxDocService, which supplies the parent
					// panel, the fax lookup and cleanMsgUI.
					DeleteFaxDoc.handle(FaxDocRoom.this, row.getId());
				}
			});
		}
	}

	/* DeleteFaxDocService */

	@Override
	public Component getParentPanel() {
		return this;
	}

	@Override
	public void cleanMsgUI(long faxDocId) {
		// The row is taken off screen at once. The reload then refetches the page, so a row from
		// the next page can move up and the page count is updated.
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
	public ChatroomType getChatroomType() {
		return ChatroomType.FAX_DOC;
	}

	@Override
	public void onShow(Intent intent) {
		Log.d(TAG, "onShow " + mRoomJid);
		// Every show rereads the current page, including the first one after the room is created.
		reload();
	}

	@Override
	public void onHide() {
	}

	@Override
	public void onClose() {
		// The receiver is nulled after it is unregistered, so a second onClose does nothing.
		if (receiver != null) {
			UCChatClient.context.unregisterReceiver(receiver);
			receiver = null;
		}
	}

	@Override
	public void onPhoneStatusChanged() {
	}

	@Override
	public void playMessage(String id) {
	}

	@Override
	public void deleteMessage(String id) {
	}

	@Override
	public void checkAllPhoneData() {
	}
}

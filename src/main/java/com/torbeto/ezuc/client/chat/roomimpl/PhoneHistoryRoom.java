/*
 * Builds the external-call history page on top of PagedHistoryRoom. This subclass supplies the
 * filter check boxes, the database query, the row factory and the row menu, while the base class
 * owns the search bar, paging, reload() and the row map mRowMap. The ticked boxes become a type
 * list in getCallTypeList. createQuery captures that list in a PageQuery whose count, find and
 * loaded methods go to UCDBMessage and MarkPhoneRemoteReadTask. The mShown flag is shared by
 * createQuery, isNew and the show and hide callbacks, so it decides both whether a load marks
 * messages read and which rows keep their "new" mark.
 */
package com.torbeto.ezuc.client.chat.roomimpl;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.chat.ChatroomType;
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
import com.torbeto.mobile.ezuc.manager.task.MarkPhoneRemoteReadTask;
import com.torbeto.mobile.ezuc.manager.task.TaskController;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * The external-call history room ("__EXTERNAL_TRUNK_CALL_GROUP__"): one page of the trunk call
 * messages (calls, voicemails, recordings) as PhoneHistoryEntryPanel rows, newest first, filtered
 * by call type, number and time range. The filter choices are kept in the user database. Showing
 * the room marks its unread messages as read (MarkPhoneRemoteReadTask); the rows that were unread
 * keep their "new" mark until the room is hidden.
 */
public class PhoneHistoryRoom extends PagedHistoryRoom<ExternalCallMessage, PhoneHistoryEntryPanel, PhoneHistoryEntryParameter> {

	private static final long serialVersionUID = 1L;

	private static final String TAG = PhoneHistoryRoom.class.getSimpleName();

	/**
	 * True from onShow until onHide or onClose. createQuery reads it once per query and isNew
	 * reads it for every row, so a query built while the room is hidden never marks anything read.
	 */
	private boolean mShown = false;

	private JCheckBox chkOutboundAnswered;
	private JCheckBox chkOutboundCanceled;
	private JCheckBox chkInboundAnswered;
	private JCheckBox chkInboundMissed;
	private JCheckBox chkVoicemail;
	private JCheckBox chkRecording;

	/** Messages seen unread while the room is shown. */
	private Set<Long> mNewMsgIds = new HashSet<>();

	/**
	 * The order is required. initGUI creates the check boxes and the search bar, initFilter fills
	 * them from the database, and initListener runs last, so restoring the stored choices cannot
	 * reach the filter listener.
	 */
	public PhoneHistoryRoom(String roomJid) {
		super(roomJid, TAG, "external call list");
		initGUI();
		initFilter();
		initListener();
	}

	private void initGUI() {
		JPanel panelTop = initTop();
		initHeader(panelTop, I18NUtil.getString("phone_history_label_external"), UIConstants.ICON_EXTERNAL_CALL);

		// filter bars: call types, then time, number and paging
		JPanel panelFilter = new JPanel(new BorderLayout());
		panelFilter.setOpaque(false);
		// The filter panel sits under the header in the top panel, with the call-type row in its
		// NORTH and the time, number and paging row in its SOUTH.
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
		initSearchBar(panelSearch);

		initList(PhoneHistoryEntryPanel.ENTRY_HEIGHT / 2);
	}

	/**
	 * Adds the box to the panel as a side effect, so the boxes appear left to right in the order
	 * they are created. It is transparent so the header background shows through it.
	 */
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
		// Each box gets its own stored flag. Time range and page size go through the base class,
		// and saveFilter reads them back with getTimeType and getPageSize, so the two methods
		// mirror each other.
		UserDatabase db = UserDatabase.getDB(UCChatClient.context);
		chkOutboundAnswered.setSelected(db.isDisplayPhoneHistoryOutboundAnsweredOn());
		chkOutboundCanceled.setSelected(db.isDisplayPhoneHistoryOutboundCanceledOn());
		chkInboundAnswered.setSelected(db.isDisplayPhoneHistoryInboundAnsweredOn());
		chkInboundMissed.setSelected(db.isDisplayPhoneHistoryInboundMissedOn());
		chkVoicemail.setSelected(db.isDisplayPhoneHistoryVoicemailOn());
		chkRecording.setSelected(db.isDisplayPhoneHistoryRecordingOn());
		restoreTimeAndPageSize(db.getDisplayPhoneHistoryTimeType(), db.getDisplayPhoneHistoryPageSize());
	}

	private void initListener() {
		// The listener comes from the base class and is shared by all six boxes, so every tick
		// change takes the same path as a change in the search bar.
		ActionListener filterListener = initSearchListener();
		chkOutboundAnswered.addActionListener(filterListener);
		chkOutboundCanceled.addActionListener(filterListener);
		chkInboundAnswered.addActionListener(filterListener);
		chkInboundMissed.addActionListener(filterListener);
		chkVoicemail.addActionListener(filterListener);
		chkRecording.addActionListener(filterListener);
	}

	@Override
	protected void saveFilter() {
		UserDatabase db = UserDatabase.getDB(UCChatClient.context);
		db.setDisplayPhoneHistoryOutboundAnsweredOn(chkOutboundAnswered.isSelected());
		db.setDisplayPhoneHistoryOutboundCanceledOn(chkOutboundCanceled.isSelected());
		db.setDisplayPhoneHistoryInboundAnsweredOn(chkInboundAnswered.isSelected());
		db.setDisplayPhoneHistoryInboundMissedOn(chkInboundMissed.isSelected());
		db.setDisplayPhoneHistoryVoicemailOn(chkVoicemail.isSelected());
		db.setDisplayPhoneHistoryRecordingOn(chkRecording.isSelected());
		db.setDisplayPhoneHistoryTimeType(getTimeType());
		db.setDisplayPhoneHistoryPageSize(getPageSize());
	}

	/**
	 * Message types of the ticked filters: 221 outgoing answered, 222 outgoing canceled, 223
	 * incoming answered, 225 incoming missed, 12/1005 voicemail, 13/1006 recording.
	 */
	private List<Integer> getCallTypeList() {
		// With no box ticked the list is empty, and what the queries return for an empty list is
		// up to UCDBMessage. Example: with only "missed" and "voicemail" ticked, the list is [225,
		// 12, 1005], in the order of the checks below.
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

	/**
	 * The page of the ticked call types. While the room is shown, the messages are marked as read
	 * once the page is loaded, as BaseChatroom does on loading.
	 */
	@Override
	protected PageQuery<ExternalCallMessage> createQuery() {
		// The type list and the shown flag are copied into finals when the query is created. A
		// query therefore keeps the filter and the read-marking choice it was built with, even if
		// boxes change or the room is hidden before it finishes.
		final List<Integer> typeList = getCallTypeList();
		final boolean markRead = mShown;
		return new PageQuery<ExternalCallMessage>() {
			public int count(Context ctx, String number, Date startTime) {
				// count and find pass the same type list, number, start time and trailing null, so
				// the count matches the set that find pages through.
				return UCDBMessage.countExternalCallMsgList(ctx, typeList, number, startTime, null);
			}

			public List<ExternalCallMessage> find(Context ctx, String number, Date startTime, int pageIndex, int pageSize) {
				return UCDBMessage.findExternalCallMsgList(ctx, typeList, number, startTime, null, pageIndex, pageSize);
			}

			public void loaded(Context ctx) {
				if (markRead) {
					// A new task is made for every load and registered with TaskController before
					// it starts. The read marking itself happens inside MarkPhoneRemoteReadTask.
					MarkPhoneRemoteReadTask task = new MarkPhoneRemoteReadTask(ctx);
					TaskController.getInstance().addTask(task);
					task.start();
				}
			}
		};
	}

	/**
	 * Column widths for the page: the widest text of each column, in the rows' font.
	 */
	@Override
	protected PhoneHistoryEntryParameter createEntryParameter(List<ExternalCallMessage> msgList) {
		// Each column width starts at 0 and grows to the widest string of this page. The
		// report-key column counts only positive ids, so a page without any stays at 0 there.
		// Example: numbers "123" and "4567890" give the width of "4567890".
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
		// Each measured width is then raised to at least the value a fresh
		// PhoneHistoryEntryParameter starts with, so an empty page still gets those starting
		// widths rather than 0.
		parameter.setMaxTimeLength(Math.max(time, parameter.getMaxTimeLength()));
		parameter.setMaxReportKeyLength(Math.max(reportKey, parameter.getMaxReportKeyLength()));
		parameter.setMaxStatusLength(Math.max(status, parameter.getMaxStatusLength()));
		parameter.setMaxPhoneNumberLength(Math.max(number, parameter.getMaxPhoneNumberLength()));
		parameter.setMaxDurationLength(Math.max(duration, parameter.getMaxDurationLength()));
		return parameter;
	}

	/**
	 * Lets stringWidth measure a null field as an empty string, which has width 0.
	 */
	private static String nullToEmpty(String s) {
		return s == null ? "" : s;
	}

	/**
	 * Whether the row shows the "new" mark: unread, or seen unread while the room is shown.
	 */
	private boolean isNew(ExternalCallMessage msg) {
		// isNew runs for every row that is built or updated, so it is also where the set is
		// filled. Example: message 7 is unread at onShow and is added. After the read task, the
		// next reload sees it as read, but contains(7) keeps its mark until onHide clears the set.
		if (mShown && !msg.isRead()) {
			mNewMsgIds.add(msg.getId());
		}
		return !msg.isRead() || mNewMsgIds.contains(msg.getId());
	}

	@Override
	protected PhoneHistoryEntryPanel createRow(ExternalCallMessage msg, PhoneHistoryEntryParameter parameter) {
		return new PhoneHistoryEntryPanel(msg, isNew(msg), parameter);
	}

	@Override
	protected void updateRow(PhoneHistoryEntryPanel row, ExternalCallMessage msg, PhoneHistoryEntryParameter parameter) {
		// Rows that are reused and updated go through isNew the same way new rows do, so both
		// paths set the mark by the same rule.
		row.updatePhoneHistory(msg, isNew(msg), parameter);
	}

	@Override
	protected long getItemId(ExternalCallMessage msg) {
		return msg.getId();
	}

	@Override
	protected long getRowId(PhoneHistoryEntryPanel row) {
		return row.getId();
	}

	@Override
	protected boolean isRowSelected(PhoneHistoryEntryPanel row) {
		return row.isSelected();
	}

	@Override
	protected void setRowSelected(PhoneHistoryEntryPanel row, boolean selected) {
		row.setSelected(selected);
	}

	@Override
	protected void setRowMenuDisplayed(PhoneHistoryEntryPanel row, boolean displayed) {
		row.setMenuDisplayed(displayed);
	}

	@Override
	protected void fillRowMenu(JPopupMenu menu, final PhoneHistoryEntryPanel row) {
		// The number entries come from the base class. Forward and save-as are offered only for
		// rows that can play a system recording or a personal voicemail.
		final String number = row.getNumberToDial();
		addNumberItems(menu, number);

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
		// The number without prefix is preferred. When it is blank, the dialled number is used,
		// and when both are blank no blacklist entry is offered.
		final String numberNoPrefix = TextUtils.isNotBlank(row.getNumberNoPrefix()) ? row.getNumberNoPrefix() : number;
		// 223 and 225 are the two incoming types in getCallTypeList's list, answered and missed.
		if ((msgType == 223 || msgType == 225) && TextUtils.isNotBlank(numberNoPrefix)
				&& PreferencesUtil.hasAddToInboundBlacklistPermission(UCChatClient.context)) {
			addItem(menu, I18NUtil.getString("phone_history_btn_add_to_inbound_black_list"), new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The number is captured when the menu is built. The request is sent only when
					// the dialog is confirmed, and it uses the dialog's number and reason, which
					// may differ from the one proposed.
					AddNumToInboundBlackListConfirmDialog dialog = new AddNumToInboundBlackListConfirmDialog(UCChatClient.getInstance(), numberNoPrefix);
					dialog.setLocationRelativeTo(PhoneHistoryRoom.this);
					if (dialog.showDialog()) {
						WebAgent.getInstance().addPhoneNumToInboundBlackList(dialog.getPhoneNumber(), dialog.getReason());
					}
				}
			});
		}
	}

	/* IChatroom */

	@Override
	public ChatroomType getChatroomType() {
		return ChatroomType.EXTERNAL;
	}

	@Override
	public void onShow(Intent intent) {
		// mShown is set before reload, so the query that reload builds marks the messages as read
		// and isNew records which of them were unread.
		Log.d(TAG, "onShow " + mRoomJid);
		mShown = true;
		reload();
	}

	/**
	 * The "new" marks last while the room is shown; hiding clears them.
	 */
	@Override
	public void onHide() {
		// The set is cleared and every row drops its mark at once, without a reload. A row whose
		// message is still unread in the database gets the mark back the next time it is built or
		// updated.
		mShown = false;
		mNewMsgIds.clear();
		for (PhoneHistoryEntryPanel row : mRowMap.values()) {
			row.updateNewMsgFlag(false);
		}
	}

	@Override
	public void onClose() {
		// Only the flag is reset, so queries built after this do not mark messages as read.
		mShown = false;
	}

	/**
	 * The call button of the selected row follows the line state.
	 */
	@Override
	public void onPhoneStatusChanged() {
		// Only selected rows are touched. Calling setSelected(true) again makes such a row
		// re-apply its selected state against the current line state.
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
		// The id is a packet id and is matched only against the rows of the current page, so a
		// played message on another page causes no reload.
		if (isRowShown(id)) {
			reload();
		}
	}

	@Override
	public void deleteMessage(String id) {
		// A deleted message that is not on the current page leaves the page as it is.
		if (isRowShown(id)) {
			reload();
		}
	}

	/**
	 * A linear scan over the rows of the current page. A null id matches nothing.
	 */
	private boolean isRowShown(String packetId) {
		for (PhoneHistoryEntryPanel row : mRowMap.values()) {
			if (packetId != null && packetId.equals(row.getMsg().getPacketId())) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void checkAllPhoneData() {
		// Called when a contact list changes. Reloading the page rebuilds or updates every row
		// with the current data.
		reload();
	}
}

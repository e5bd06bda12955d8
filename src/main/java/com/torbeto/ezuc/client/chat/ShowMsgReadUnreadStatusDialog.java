/*
 * The call order is fixed inside showDialog: register the broadcast receiver, fill both tabs from
 * the database, ask WebAgent for newer reader times, block in setVisible until the dialog closes,
 * and only then unregister. loadData reads the reader log and the participants, removes the
 * readers and myself from the participants, and replaces both list models and the tab titles with
 * counts. chatId decides whether participants come from the chat-room table or are just the peer
 * jid, and packetId picks which broadcasts cause a reload.
 */
package com.torbeto.ezuc.client.chat;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.component.EmployeeReadCellRenderer;
import com.torbeto.ezuc.client.component.EmployeeUnreadCellRenderer;
import com.torbeto.ezuc.client.component.GenericDialog;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.simulate.BroadcastReceiver;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Intent;
import com.torbeto.ezuc.client.util.simulate.IntentFilter;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.ContactReadTime;
import com.torbeto.mobile.ezuc.bean.MsgReaderTime;
import com.torbeto.mobile.ezuc.db.UCDBChatRoom;
import com.torbeto.mobile.ezuc.db.UCDBReaderLog;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

/**
 * Modal list of who has read one of my messages and who has not. Readers come from the local
 * reader log; the rest of the room (for a 1:1 chat, the peer) is the unread list. Opening asks the
 * server for newer reader times, and both lists are rebuilt whenever the reader list of this
 * packet changes.
 */
public class ShowMsgReadUnreadStatusDialog extends GenericDialog {
	private static final String TAG = ShowMsgReadUnreadStatusDialog.class.getSimpleName();

	/**
	 * packetId must equal the broadcast's chatPacketId extra for a reload to happen.
	 */
	private String chatId;
	private String packetId;

	private JTabbedPane tabbedPane;
	private JList<ContactReadTime> listRead;
	private JList<LiteContact> listUnread;
	/**
	 * Created with the object, before initGUI builds the lists on them, so loadData can refill
	 * them at any time without touching the JLists.
	 */
	private DefaultListModel<ContactReadTime> readModel = new DefaultListModel<ContactReadTime>();
	private DefaultListModel<LiteContact> unreadModel = new DefaultListModel<LiteContact>();

	private BroadcastReceiver receiver;

	public ShowMsgReadUnreadStatusDialog(JFrame frame, String chatId, String packetId) {
		super(frame);
		this.chatId = chatId;
		this.packetId = packetId;
		// The dialog is only built here; showDialog fills and shows it.
		initGUI();
	}

	private void initGUI() {
		try {
			setTitle(I18NUtil.getAppName());
			// Modal, so setVisible in showDialog blocks until the dialog is closed.
			setModal(true);
			setSize(360, 480);

			tabbedPane = new JTabbedPane();
			tabbedPane.setFont(UIConstants.FONT_14_PLAIN);
			getContentPane().add(tabbedPane, BorderLayout.CENTER);

			listRead = new JList<ContactReadTime>(readModel);
			listRead.setCellRenderer(new EmployeeReadCellRenderer());
			JScrollPane spRead = new JScrollPane(listRead);
			spRead.setBorder(BorderFactory.createEmptyBorder());
			spRead.getViewport().setBackground(Color.WHITE);
			// Titles start empty and get counts from loadData, which depends on tab 0 being the
			// read tab and tab 1 the unread tab.
			tabbedPane.addTab("", spRead);

			listUnread = new JList<LiteContact>(unreadModel);
			listUnread.setCellRenderer(new EmployeeUnreadCellRenderer());
			JScrollPane spUnread = new JScrollPane(listUnread);
			spUnread.setBorder(BorderFactory.createEmptyBorder());
			spUnread.getViewport().setBackground(Color.WHITE);
			tabbedPane.addTab("", spUnread);
		} catch (Exception e) {
			// Build errors are printed and not rethrown, so the dialog is still created.
			e.printStackTrace();
		}
	}

	/**
	 * Blocks until the dialog is closed (button or ESC), then stops listening and disposes it.
	 */
	public void showDialog() {
		// Registered before the server request, so a reply that arrives quickly is not missed.
		registerReceiver();
		// Shows what is already stored before any reply arrives.
		loadData();
		// Fetches reader times newer than the last one stored; the answer arrives as a reader
		// list change for this packet.
		WebAgent.getInstance().getReaderTime(packetId);

		setVisible(true);

		// Reached only after the modal dialog closes; without it the receiver would keep reloading
		// a disposed dialog on later broadcasts.
		UCChatClient.context.unregisterReceiver(receiver);
		dispose();
	}

	private void registerReceiver() {
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					// Changes for other packets arrive with the same action and are ignored; a
					// null packetId never matches.
					String changedPacketId = intent.getStringExtra("chatPacketId");
					if (packetId != null && packetId.equals(changedPacketId)) {
						loadData();
					}
				} catch (Throwable t) {
					// Errors are logged and kept inside onReceive, so one failed reload does not
					// escape to the broadcast sender.
					Log.e(TAG, "ERROR:" + t.getMessage(), t);
				}
			}
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction("ezuc.intent.action.event.CHAT_MSG_READER_LIST_CHANGED");
		UCChatClient.context.registerReceiver(receiver, filter);
	}

	/**
	 * Rebuilds both lists from the database. Runs on the event thread (broadcasts are delivered
	 * there).
	 */
	private void loadData() {
		Context ctx = UCChatClient.context;

		// One row per reader in order of first read, keeping that reader's latest read time.
		List<MsgReaderTime> readerTimes = UCDBReaderLog.getMsgReaderTimeList(ctx, packetId, true);
		Map<Long, ContactReadTime> readers = new LinkedHashMap<Long, ContactReadTime>();
		for (MsgReaderTime readerTime : readerTimes) {
			long empId = readerTime.getReaderEmpId();
			ContactReadTime item = readers.get(empId);
			if (item == null) {
				item = new ContactReadTime();
				item.setReaderEmpId(empId);
				// The contact may be null for a reader missing from the local contacts; the item
				// is still listed.
				item.setContact(ContactManager.getContact(ctx, Long.valueOf(empId)));
				readers.put(empId, item);
			}
			// Example: rows (emp 7, 100), (emp 9, 120), (emp 7, 150) give two items, 7 read at 150
			// followed by 9 read at 120.
			item.setReadTimestamp(Math.max(item.getReadTimestamp(), readerTime.getReaderTimestamp()));
		}

		// The same test MessageArea uses to choose between the room and the 1:1 read status.
		List<String> participantJids;
		if (JidUtil.isChatConfJid(chatId)) {
			participantJids = UCDBChatRoom.findChatRoomParticipants(ctx, chatId);
		} else {
			participantJids = new ArrayList<String>();
			participantJids.add(chatId);
		}

		String myJid = PreferencesUtil.getUserJid(ctx);
		Set<Long> readerIds = new HashSet<Long>(readers.keySet());
		List<LiteContact> unread = new ArrayList<LiteContact>();
		for (String jid : participantJids) {
			if (jid == null || jid.equals(myJid)) {
				continue;
			}
			LiteContact contact = ContactManager.getContact(ctx, jid);
			// Participants that are not known contacts (numbers, deleted users) cannot be shown.
			if (contact == null || readerIds.contains(contact.getId())) {
				continue;
			}
			unread.add(contact);
		}

		// Both models are cleared and refilled in full on each call, so repeated broadcasts never
		// duplicate rows.
		readModel.clear();
		for (ContactReadTime item : readers.values()) {
			readModel.addElement(item);
		}
		unreadModel.clear();
		for (LiteContact contact : unread) {
			unreadModel.addElement(contact);
		}

		// The localized strings carry a format slot for the count, so three readers put 3 into the
		// read tab's title.
		tabbedPane.setTitleAt(0, String.format(I18NUtil.getString("chat_title_msg_read_with_count"), readModel.size()));
		tabbedPane.setTitleAt(1, String.format(I18NUtil.getString("chat_title_msg_unread_with_count"), unreadModel.size()));
	}
}

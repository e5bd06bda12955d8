/*
 * Renders one call-history record as a single row of Swing controls: an unread marker, a play
 * control, download progress, an optional report key, call status, number, duration, time and a
 * call-out button. The constructor builds the widgets once through initGui and fills them through
 * initData, and updatePhoneHistory fills the same widgets again with another message. Playing,
 * forwarding and saving a recording all follow one path: message type picks either the system
 * recording branch or the voicemail branch, a usable local or cached file is used at once, and
 * otherwise a DownloadFileTask is started whose callback drives the shared progress bar and, one
 * second after completion, opens, copies or uploads the file. The downloadTask field holds the
 * most recently started task so that the cancel label can reach it. Selection state decides
 * whether the call button may show, and every visibility change goes through setCallBtnVisible.
 */
package com.torbeto.ezuc.client.chat.roomimpl;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.chat.DownloadFileTask;
import com.torbeto.ezuc.client.chat.DownloadFileTaskCallBack;
import com.torbeto.ezuc.client.component.EntryPanel;
import com.torbeto.ezuc.client.component.RoundedCornerLabel;
import com.torbeto.ezuc.client.main.SelectChatroomDialog;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.tool.PhoneListBorder;
import com.torbeto.ezuc.client.util.DateTimeUtil;
import com.torbeto.ezuc.client.util.GraphicUtil;
import com.torbeto.ezuc.client.util.ToastUtil;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.agent.ChatActionUtil;
import com.torbeto.mobile.ezuc.agent.ChatReceiver;
import com.torbeto.mobile.ezuc.agent.PhoneAgent;
import com.torbeto.mobile.ezuc.bean.ExternalCallMessage;
import com.torbeto.mobile.ezuc.bean.VoiceItem;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.manager.DialoutManager;
import com.torbeto.mobile.ezuc.manager.VoicemailManager;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.MediaFileUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.stage.FileChooser;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds the current message in mMsg and swaps it in updatePhoneHistory, so every listener and
 * handler reads mMsg when the event fires rather than when the panel was built.
 */
public class PhoneHistoryEntryPanel extends JPanel {
	private static final long serialVersionUID = -8073511014432646353L;

	/**
	 * Matches the 50-pixel height that initGui and initData give the panel and its column labels.
	 */
	public static final int ENTRY_HEIGHT = 50;
	private JLabel lblNew;
	private JLabel lblTime;
	private JLabel lblSystemRecording;
	private JLabel lblReportKey;
	private JLabel lblStatus;
	private JLabel lblNumber;
	private JLabel lblDuration;
	private JLabel lblSuffix;
	private RoundedCornerLabel btnCall; // use for call out btn
	private JProgressBar pbDownload;
	private JLabel lblCancelDownload;

	/**
	 * Only a selected row can show the call button, and the row's opacity follows this flag, so
	 * unselected rows paint no background of their own.
	 */
	private boolean selected;

	private ExternalCallMessage mMsg;
	private boolean isNewMsg;
	/**
	 * Copied from the message's target phone number in initData and read by the call button
	 * listener; it is null only until the constructor's initData call.
	 */
	private String numberToDial = null;
	/**
	 * Each download method assigns its new task here, replacing any earlier reference; the cancel
	 * label cancels this task and clears the field.
	 */
	private DownloadFileTask downloadTask = null;
	/**
	 * Supplies the maximum text widths that initData uses to size each column; it must be non-null
	 * whenever initData runs, because initData dereferences it.
	 */
	private PhoneHistoryEntryParameter phoneHistoryEntryParameter = null;

	/**
	 * Width reserved for the status icon when initData sizes the status column.
	 */
	private static int ICON_SIZE = 20;
	/**
	 * Spacing added to every column width computed in initData.
	 */
	private static int COLUMN_GAP = 10;

	/**
	 * Pending one-shot timer that delays showing the call button; setCallBtnVisible stops and
	 * drops it before deciding again, so at most one is ever pending.
	 */
	private Timer timer1 = null;

	/**
	 * initGui must run before initData, because initData writes into labels that initGui creates
	 * and reads the status label's icon-text gap.
	 */
	public PhoneHistoryEntryPanel(ExternalCallMessage msg, boolean isNewMsg,
			PhoneHistoryEntryParameter phoneHistoryEntryParameter) {
		mMsg = msg;
		this.isNewMsg = isNewMsg;
		this.phoneHistoryEntryParameter = phoneHistoryEntryParameter;
		initGui();
		initData();
	}

	public ExternalCallMessage getMsg() {
		return mMsg;
	}

	public long getId() {
		return mMsg.getId();
	}

	public String getNumberToDial() {
		return numberToDial;
	}

	public String getNumberNoPrefix() {
		return mMsg.getNoPrefixNumber();
	}

	/**
	 * Lays out every column in one GridBagLayout row, with x rising by one per add, so column
	 * order is the order of the add calls. Every column has weightx 0 except the trailing suffix
	 * label. The sizes set here are placeholders that initData overwrites with widths derived from
	 * the shared parameter.
	 */
	private void initGui() {
		this.setLayout(new GridBagLayout());
		this.setBorder(new PhoneListBorder());
		this.setBackground(EntryPanel.ENTRY_BACKGROUND);
		// The 800-pixel width is replaced by the sum computed in initData; the maximum allows any
		// width but caps the height at 60.
		this.setPreferredSize(new Dimension(800, 50));
		this.setMinimumSize(new Dimension(800, 50));
		this.setMaximumSize(new Dimension(Integer.MAX_VALUE, 60));
		// Starts transparent; setSelected makes the row opaque only while it is selected.
		this.setOpaque(false);
		int x = 0;

		// Unread marker column; initData and updateNewMsgFlag set or clear its icon from isNewMsg.
		lblNew = new JLabel();
		this.add(lblNew, new GridBagConstraints(x++, 0, 1, 1, 0.0, 1.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						10, 0, 0), 0, 0));
		lblNew.setPreferredSize(new Dimension(30, 30));
		lblNew.setMaximumSize(new Dimension(30, 30));
		lblNew.setMinimumSize(new Dimension(30, 30));

		// Play column. The icon and hand cursor set here are defaults; initData removes both when
		// neither play check passes, but the listener stays attached and repeats its own type
		// checks on every press.
		lblSystemRecording = new JLabel();
		this.add(lblSystemRecording, new GridBagConstraints(x++, 0, 1, 1, 0.0,
				1.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 0, 0, 0), 0, 0));
		lblSystemRecording.setFont(UIConstants.FONT_14_PLAIN);
		lblSystemRecording.setCursor(UIConstants.CURSOR_HAND);
		lblSystemRecording.setPreferredSize(new Dimension(15, 30));
		lblSystemRecording.setMaximumSize(new Dimension(15, 30));
		lblSystemRecording.setMinimumSize(new Dimension(15, 30));
		lblSystemRecording.setIcon(UIConstants.ICON_PLAY);
		lblSystemRecording.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent evt) {
				// Exceptions from playback, including the desktop open call, are logged here
				// rather than thrown out of the mouse event.
				try {
					int msgType = mMsg.getMsgType();

					// system recording message types
					if ((msgType == 223) || (msgType == 221)) {

						// Same recording preference that canPlaySystemRecording checks; while it
						// is off, a press on a system recording does nothing.
						if (!PreferencesUtil
								.isCheckRecording(UCChatClient.context)) {
							return;
						}

						playSystemRecording();
					}
					// voice mail / voice recording message types
					else if ((msgType == 1006) || (msgType == 13)
							|| (msgType == 1005) || (msgType == 12)) {

						playFile();
					}
				}
				catch (Exception e) {
					Log.e(PhoneHistoryEntryPanel.class.getSimpleName(),
							"ERROR:" + e.getMessage());
				}
			}
		});

		// Hidden until a download starts. Values run from 0 to 100 as the download callbacks
		// report progress, and each download method resets the bar to 0 before starting.
		pbDownload = new JProgressBar();
		this.add(pbDownload, new GridBagConstraints(x++, 0, 1, 1, 0.0, 1.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						10, 0, 0), 0, 0));
		pbDownload.setMinimum(0);
		pbDownload.setMaximum(100);
		pbDownload.setValue(0);
		pbDownload.setStringPainted(true);
		pbDownload.setPreferredSize(new Dimension(100, 25));
		pbDownload.setMinimumSize(new Dimension(100, 25));
		pbDownload.setVisible(false);

		// Shown together with the progress bar while a download runs, and hidden again by the
		// completed, cancelled and failed callbacks.
		lblCancelDownload = new JLabel();
		this.add(lblCancelDownload, new GridBagConstraints(x++, 0, 1, 1, 0.0,
				1.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(0, 5, 0, 0), 0, 0));
		lblCancelDownload.setFont(UIConstants.FONT_14_PLAIN);
		lblCancelDownload.setPreferredSize(new Dimension(16, 16));
		lblCancelDownload.setMaximumSize(new Dimension(16, 16));
		lblCancelDownload.setMinimumSize(new Dimension(16, 16));
		lblCancelDownload.setIcon(GraphicUtil.getScaledIcon(
				"images/message/cancelDownload.png", 16, 16));
		lblCancelDownload.setVisible(false);
		lblCancelDownload.setCursor(UIConstants.CURSOR_HAND);
		lblCancelDownload.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent evt) {
				try {
					// Clearing the field after cancel makes a second press a no-op until another
					// download starts.
					if (downloadTask != null) {
						downloadTask.cancel();
						downloadTask = null;
					}
				}
				catch (Exception e) {
					Log.e(PhoneHistoryEntryPanel.class.getSimpleName(),
							"ERROR:" + e.getMessage());
				}
			}
		});

		// The report key column exists only if the preference is on when the panel is built.
		// initData checks the same preference, and that lblReportKey exists, before it touches
		// lblReportKey. When this column is present, it shifts every later column one grid cell
		// to the right.
		if (PreferencesUtil.isContactReportKeyDisp(UCChatClient.context)) {
			// 參考案號
			lblReportKey = new JLabel();
			this.add(lblReportKey, new GridBagConstraints(x++, 0, 1, 1, 0.0,
					1.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
					new Insets(0, 10, 0, 0), 0, 0));
			lblReportKey.setFont(UIConstants.FONT_14_PLAIN);
			lblReportKey.setPreferredSize(new Dimension(100, 50));
			lblReportKey.setMaximumSize(new Dimension(100, 50));
			lblReportKey.setMinimumSize(new Dimension(100, 50));
			lblReportKey.setCursor(Cursor
					.getPredefinedCursor(Cursor.HAND_CURSOR));
			// A click copies the label's current text to the system clipboard; passing a null
			// owner means no notice arrives when other content later replaces it.
			lblReportKey.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					String textToCopy = lblReportKey.getText();
					StringSelection selection = new StringSelection(textToCopy);
					Clipboard clipboard = Toolkit.getDefaultToolkit()
							.getSystemClipboard();
					clipboard.setContents(selection, null);
				}
			});
		}

		// 通話狀態
		lblStatus = new JLabel();
		// Its icon-text gap is read in initData when the column width is computed.
		this.add(lblStatus, new GridBagConstraints(x++, 0, 1, 1, 0.0, 1.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						10, 0, 0), 0, 0));
		lblStatus.setFont(UIConstants.FONT_14_PLAIN);
		lblStatus.setPreferredSize(new Dimension(100, 50));
		lblStatus.setMaximumSize(new Dimension(100, 50));
		lblStatus.setMinimumSize(new Dimension(100, 50));

		// 電話號碼
		lblNumber = new JLabel();
		this.add(lblNumber, new GridBagConstraints(x++, 0, 1, 1, 0.0, 1.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						10, 0, 0), 0, 0));
		lblNumber.setFont(UIConstants.FONT_14_PLAIN);
		lblNumber.setPreferredSize(new Dimension(150, 50));
		lblNumber.setMaximumSize(new Dimension(150, 50));
		lblNumber.setMinimumSize(new Dimension(150, 50));

		// 通話時長
		lblDuration = new JLabel();
		this.add(lblDuration, new GridBagConstraints(x++, 0, 1, 1, 0.0, 1.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						0, 0, 0), 0, 0));
		lblDuration.setFont(UIConstants.FONT_14_PLAIN);
		lblDuration.setPreferredSize(new Dimension(100, 50));
		lblDuration.setMaximumSize(new Dimension(100, 50));
		lblDuration.setMinimumSize(new Dimension(100, 50));

		lblTime = new JLabel();
		this.add(lblTime, new GridBagConstraints(x++, 0, 1, 1, 0.0, 1.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						10, 0, 0), 0, 0));
		lblTime.setFont(UIConstants.FONT_14_PLAIN);
		lblTime.setPreferredSize(new Dimension(110, 50));
		lblTime.setMaximumSize(new Dimension(110, 50));
		lblTime.setMinimumSize(new Dimension(110, 50));

		// Created hidden through setCallBtnVisible(false); handleCallBtn later decides visibility
		// and which line text it shows.
		btnCall = new RoundedCornerLabel(I18NUtil.getString("call_btn_callout"),
				null, UIConstants.BACKGROUND_CALL_NORMAL,
				UIConstants.BACKGROUND_CALL_OVER,
				UIConstants.BACKGROUND_CALL_PRESSED);

		this.add(btnCall, new GridBagConstraints(x++, 0, 1, 1, 0.0, 1.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0,
						10, 0, 0), 0, 0));
		btnCall.setForeground(Color.WHITE);
		btnCall.setToolTipText(I18NUtil.getString("abook_popup_btn_talk"));
		btnCall.setCursor(UIConstants.CURSOR_HAND);
		setCallBtnVisible(false);
		btnCall.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent evt) {
				// Only left-button presses on an enabled button dial, and the number is whatever
				// the last initData stored.
				if (btnCall.isEnabled() && evt.getButton() == MouseEvent.BUTTON1) {
					DialoutManager.dialOtherContactNumberWithPrefix(
							UCChatClient.context, numberToDial);
				}
			}
		});

		lblSuffix = new JLabel();
		// Only column with weightx 1.0 and HORIZONTAL fill, so it absorbs the extra row width and
		// keeps the earlier columns packed to the left.
		this.add(lblSuffix, new GridBagConstraints(x++, 0, 1, 1, 1.0, 1.0,
				GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0,
						10, 0, 0), 0, 0));
		lblSuffix.setFont(UIConstants.FONT_14_PLAIN);

	}

	/**
	 * Opens the cached system recording when it is complete and otherwise downloads it and opens
	 * it from the callback.
	 */
	private void playSystemRecording() throws Exception {

		// A null or zero record id means there is no recording to fetch, so the press ends
		// silently without a toast.
		if ((mMsg.getContactRecordId() == null)
				|| (mMsg.getContactRecordId() == 0)) {
			return;
		}

		File sysRecordingDir = MediaFileUtil
				.getSysRecordingRoot(UCChatClient.context);
		// The cache path is the system recording root plus the message's display name, so play,
		// forward and save for one message all share the same cache file.
		File cacheFile = new File(sysRecordingDir, mMsg.getSysRecordingDispName());

		// A cached file counts as complete only when its byte length equals the message's file
		// size; for example, a 40000-byte file for a 52000-byte recording is downloaded again into
		// the same path.
		if (cacheFile.exists() && (cacheFile.length() == mMsg.getFileSize())) {
			Desktop.getDesktop().open(cacheFile);
		}
		else {
			downloadAndOpenSysRecording(cacheFile, mMsg.getContactRecordId(),
					mMsg.getEncodedRecordKey(), mMsg.getRecordSiteId(),
					mMsg.getFileSize());
		}
	}

	/**
	 * Builds the HTTPS download address from the configured host and port, the encoded record key
	 * and the record site id, then starts a task that writes into cacheFile; the callback copies
	 * cacheFile to saveAs afterwards.
	 */
	private void downloadAndSaveAsSysRecording(File cacheFile, File saveAs,
			Long contactRecordLogId, String encodedRecordKey, long recordSiteId,
			long fileSize) {
		String fileDownloadURL = "/ucrm/file/downloadFile?k="
				+ encodedRecordKey + "&s=" + recordSiteId + "&type=r";
		String newURL = "https://"
				+ CommonUtil.getHttpsIpPort(UCChatClient.context)
				+ fileDownloadURL;

		// The in-office flag is always appended, true or false, after the other query parameters,
		// and it is read from preferences at the moment the download starts.
		if (PreferencesUtil.isInOffice(UCChatClient.context)) {
			newURL = newURL + "&inOffice=true";
		}
		else {
			newURL = newURL + "&inOffice=false";
		}

		// Reset to 0 before the task starts so the bar does not show the previous download's last
		// value.
		if (pbDownload != null) {
			pbDownload.setValue(0);
			pbDownload.setVisible(true);
		}

		if (lblCancelDownload != null) {
			lblCancelDownload.setVisible(true);
		}

		// The task reports back only through the callback; the panel keeps the reference solely so
		// that the cancel label can reach it.
		downloadTask = new DownloadFileTask(UCChatClient.context, newURL,
				cacheFile, fileSize, new DownloadSaveAsSysRecordingTaskCallBack(
						cacheFile, saveAs));
		downloadTask.start();
	}

	/**
	 * Same address and progress setup as the save-as variant; on completion the callback uploads
	 * the cached file to the chosen chat receivers.
	 */
	private void downloadAndForwardSystemRecording(File cacheFile,
			Long contactRecordLogId, String encodedRecordKey, long recordSiteId,
			long fileSize, List<ChatReceiver> chatReceiverList) {
		String fileDownloadURL = "/ucrm/file/downloadFile?k="
				+ encodedRecordKey + "&s=" + recordSiteId + "&type=r";
		String newURL = "https://"
				+ CommonUtil.getHttpsIpPort(UCChatClient.context)
				+ fileDownloadURL;

		if (PreferencesUtil.isInOffice(UCChatClient.context)) {
			newURL = newURL + "&inOffice=true";
		}
		else {
			newURL = newURL + "&inOffice=false";
		}

		if (pbDownload != null) {
			pbDownload.setValue(0);
			pbDownload.setVisible(true);
		}

		if (lblCancelDownload != null) {
			lblCancelDownload.setVisible(true);
		}

		downloadTask = new DownloadFileTask(UCChatClient.context, newURL,
				cacheFile, fileSize,
				new DownloadForwardSysRecordingTaskCallBack(cacheFile, chatReceiverList));
		downloadTask.start();
	}

	/**
	 * Same address and progress setup as the other system recording downloads; the callback opens
	 * the finished file with the desktop's default application.
	 */
	private void downloadAndOpenSysRecording(File cacheFile,
			Long contactRecordLogId, String encodedRecordKey, long recordSiteId,
			long fileSize) {
		String fileDownloadURL = "/ucrm/file/downloadFile?k="
				+ encodedRecordKey + "&s=" + recordSiteId + "&type=r";
		String newURL = "https://"
				+ CommonUtil.getHttpsIpPort(UCChatClient.context)
				+ fileDownloadURL;

		if (PreferencesUtil.isInOffice(UCChatClient.context)) {
			newURL = newURL + "&inOffice=true";
		}
		else {
			newURL = newURL + "&inOffice=false";
		}

		if (pbDownload != null) {
			pbDownload.setValue(0);
			pbDownload.setVisible(true);
		}

		if (lblCancelDownload != null) {
			lblCancelDownload.setVisible(true);
		}

		downloadTask = new DownloadFileTask(UCChatClient.context, newURL,
				cacheFile, fileSize,
				new DownloadOpenSysRecordingTaskCallBack(cacheFile));
		downloadTask.start();
	}

	/**
	 * Callback for a system recording download that ends in a save-as copy. Progress goes straight
	 * to the shared bar; completion waits one second, hides the controls and then copies the cache
	 * file over the target.
	 */
	class DownloadSaveAsSysRecordingTaskCallBack implements
			DownloadFileTaskCallBack {
		File mFile;
		File mSaveAsFile;

		public DownloadSaveAsSysRecordingTaskCallBack(File toFile, File saveAsFile) {
			this.mFile = toFile;
			this.mSaveAsFile = saveAsFile;
		}

		public void onFileLengthGot(int size) {
		}

		/**
		 * JProgressBar's default model clamps values into its 0 to 100 range, so out-of-range
		 * progress just pins the bar at an end.
		 */
		public void onProgressUpdated(final int progress) {
			if (pbDownload != null) {
				pbDownload.setValue(progress);
			}
		}

		public void onDownloadFileStarted() {

		}

		/**
		 * Forces 100 even if the last progress report was lower; the one-shot Swing timer then
		 * runs its action on the event thread a second later, leaving the full bar visible
		 * briefly.
		 */
		public void onDownloadFileCompleted() {
			if (pbDownload != null) {
				pbDownload.setValue(100);
			}

			Timer timer = new Timer(1000, new ActionListener() {

				public void actionPerformed(ActionEvent event) {
					try {
						if (pbDownload != null) {
							pbDownload.setVisible(false);
						}

						if (lblCancelDownload != null) {
							lblCancelDownload.setVisible(false);
						}
						// REPLACE_EXISTING lets the copy overwrite a file the user picked in the
						// save dialog; without it Files.copy would throw
						// FileAlreadyExistsException when the target exists.
						Files.copy(mFile.toPath(), mSaveAsFile.toPath(),
								StandardCopyOption.REPLACE_EXISTING);
						ToastUtil.showShort(I18NUtil.getString("media_save_to_local_success"));
					}
					catch (Exception e) {
						Log.e(PhoneHistoryEntryPanel.class.getSimpleName(),
								"ERROR:" + e.getMessage(), e);
					}
				}
			});
			timer.setRepeats(false);
			timer.start();
		}

		/**
		 * Resets and hides both controls without showing any message.
		 */
		public void onDownloadFileCancelled() {
			if (pbDownload != null) {
				pbDownload.setValue(0);
				pbDownload.setVisible(false);
			}

			if (lblCancelDownload != null) {
				lblCancelDownload.setVisible(false);
			}
		}

		/**
		 * Same reset as the cancelled case, followed by an error toast.
		 */
		public void onDownloadFileFailed() {
			if (pbDownload != null) {
				pbDownload.setValue(0);
				pbDownload.setVisible(false);
			}

			if (lblCancelDownload != null) {
				lblCancelDownload.setVisible(false);
			}
			ToastUtil.showErrorLong(I18NUtil.getString("media_download_failed"));
		}

		/**
		 * Reports a missing file with a toast and changes no controls.
		 */
		public void onDownloadFileNotFound() {
			ToastUtil.showErrorLong(I18NUtil.getString("media_file_download_not_found"));
		}
	}

	/**
	 * Callback for a system recording download that ends by opening the file; it matches the
	 * save-as callback in every step except completion.
	 */
	class DownloadOpenSysRecordingTaskCallBack implements
			DownloadFileTaskCallBack {
		File mFile;

		public DownloadOpenSysRecordingTaskCallBack(File toFile) {
			this.mFile = toFile;
		}

		public void onFileLengthGot(int size) {
		}

		public void onProgressUpdated(final int progress) {
			if (pbDownload != null) {
				pbDownload.setValue(progress);
			}
		}

		public void onDownloadFileStarted() {

		}

		public void onDownloadFileCompleted() {
			if (pbDownload != null) {
				pbDownload.setValue(100);
			}

			Timer timer = new Timer(1000, new ActionListener() {

				public void actionPerformed(ActionEvent event) {
					try {
						if (pbDownload != null) {
							pbDownload.setVisible(false);
						}

						if (lblCancelDownload != null) {
							lblCancelDownload.setVisible(false);
						}

						// Runs in the timer action after the controls are hidden; an open failure
						// is logged with its stack trace.
						Desktop.getDesktop().open(mFile);
					}
					catch (Exception e) {
						Log.e(PhoneHistoryEntryPanel.class.getSimpleName(),
								"ERROR:" + e.getMessage(), e);
					}
				}
			});
			timer.setRepeats(false);
			timer.start();
		}

		public void onDownloadFileCancelled() {
			if (pbDownload != null) {
				pbDownload.setValue(0);
				pbDownload.setVisible(false);
			}

			if (lblCancelDownload != null) {
				lblCancelDownload.setVisible(false);
			}
		}

		public void onDownloadFileFailed() {
			if (pbDownload != null) {
				pbDownload.setValue(0);
				pbDownload.setVisible(false);
			}

			if (lblCancelDownload != null) {
				lblCancelDownload.setVisible(false);
			}
			ToastUtil.showErrorLong(I18NUtil.getString("media_download_failed"));
		}

		public void onDownloadFileNotFound() {
			ToastUtil.showErrorLong(I18NUtil.getString("media_file_download_not_found"));
		}
	}

	/**
	 * Marks the message played before anything else, so it counts as played even if playback later
	 * fails. When the voicemail manager returns a local file, that branch alone decides and opens
	 * the file only if it exists. With no local file, an existing cache file is opened without the
	 * size check the system recording path uses, and a missing one is downloaded and then opened.
	 */
	private void playFile() throws Exception {
		if (!mMsg.isPlayed()) {
			ChatRoomManager.markMsgAsPlayed(UCChatClient.context, mMsg);
		}

		VoiceItem item = VoicemailManager.getVoiceItemByMessage(
				UCChatClient.context, mMsg);

		// No VoiceItem for this message means nothing can be located or downloaded, so the user
		// gets the generic download-failed toast.
		if (item == null) {
			Log.i(PhoneHistoryEntryPanel.class.getSimpleName(),
					"VoiceItem null:" + mMsg.getContent());
			ToastUtil.showErrorLong(I18NUtil.getString("media_download_failed"));
			return;
		}

		File localRecFile = VoicemailManager.getLocalVoiceItemFile(item);

		if (localRecFile != null) {
			if (localRecFile.exists()) {
				Desktop.getDesktop().open(localRecFile);
			}
		}
		else {
			File cacheFile = VoicemailManager.getVoiceItemCacheFile(item);

			// A null cache file leaves no place to download into, so the method returns without
			// feedback.
			if (cacheFile == null) {
				return;
			}

			if (cacheFile.exists()) {
				Desktop.getDesktop().open(cacheFile);
			}
			else {
				downloadAndOpenFile(cacheFile, item);
			}
		}
	}

	private void downloadAndOpenFile(File cacheFile, VoiceItem item) {
		String fileDownloadURL = item.getUrl();
		String newURL = "https://"
				+ CommonUtil.getHttpsIpPort(UCChatClient.context)
				+ fileDownloadURL.substring(fileDownloadURL.indexOf("/ucrm"));

		if (PreferencesUtil.isInOffice(UCChatClient.context)) {
			newURL = newURL + "&inOffice=true";
		}
		else {
			newURL = newURL + "&inOffice=false";
		}

		if (pbDownload != null) {
			pbDownload.setValue(0);
			pbDownload.setVisible(true);
		}

		if (lblCancelDownload != null) {
			lblCancelDownload.setVisible(true);
		}

		downloadTask = new DownloadFileTask(UCChatClient.context, newURL,
				cacheFile, item.getFileSize(),
				new DownloadOpenTaskCallBack(item, cacheFile));
		downloadTask.start();
	}

	/**
	 * Same address rebuild and progress setup as downloadAndOpenFile; the callback uploads the
	 * downloaded file to the given receivers.
	 */
	private void downloadAndForwardVoiceRecording(File cacheFile, VoiceItem item,
			List<ChatReceiver> chatReceiverList) {
		String fileDownloadURL = item.getUrl();
		String newURL = "https://"
				+ CommonUtil.getHttpsIpPort(UCChatClient.context)
				+ fileDownloadURL.substring(fileDownloadURL.indexOf("/ucrm"));
		if (PreferencesUtil.isInOffice(UCChatClient.context)) {
			newURL = newURL + "&inOffice=true";
		}
		else {
			newURL = newURL + "&inOffice=false";
		}

		if (pbDownload != null) {
			pbDownload.setValue(0);
			pbDownload.setVisible(true);
		}

		if (lblCancelDownload != null) {
			lblCancelDownload.setVisible(true);
		}

		downloadTask = new DownloadFileTask(UCChatClient.context, newURL,
				cacheFile, item.getFileSize(),
				new DownloadForwardTaskCallBack(item, cacheFile, chatReceiverList));
		downloadTask.start();
	}

	/**
	 * Same address rebuild and progress setup as downloadAndOpenFile; the callback copies the
	 * downloaded cache file to saveAsFile.
	 */
	private void downloadAndSaveAsVoiceRecording(File cacheFile, File saveAsFile,
			VoiceItem item) {
		String fileDownloadURL = item.getUrl();
		String newURL = "https://"
				+ CommonUtil.getHttpsIpPort(UCChatClient.context)
				+ fileDownloadURL.substring(fileDownloadURL.indexOf("/ucrm"));

		if (PreferencesUtil.isInOffice(UCChatClient.context)) {
			newURL = newURL + "&inOffice=true";
		}
		else {
			newURL = newURL + "&inOffice=false";
		}

		if (pbDownload != null) {
			pbDownload.setValue(0);
			pbDownload.setVisible(true);
		}

		if (lblCancelDownload != null) {
			lblCancelDownload.setVisible(true);
		}

		downloadTask = new DownloadFileTask(UCChatClient.context, newURL,
				cacheFile, item.getFileSize(),
				new DownloadSaveAsTaskCallBack(cacheFile, saveAsFile));
		downloadTask.start();
	}

	public boolean isSelected() {
		return selected;
	}

	/**
	 * Updates the call button before repainting. The background goes back to the normal entry
	 * color, so a row tinted by setMenuDisplayed returns to normal, and opacity follows the
	 * selection.
	 */
	public void setSelected(boolean selectedValue) {
		selected = selectedValue;
		handleCallBtn();
		this.setBackground(EntryPanel.ENTRY_BACKGROUND);
		this.setOpaque(selected);
		this.revalidate();
		this.repaint();
	}

	/**
	 * Only an unselected row takes the menu-displayed color and the given opacity, because a
	 * selected row keeps its own look; both cases revalidate and repaint.
	 */
	public void setMenuDisplayed(boolean opaque) {
		if (!selected) {
			this.setBackground(EntryPanel.ENTRY_MENU_DISPLAYED_BACKGROUND);
			this.setOpaque(opaque);
		}
		this.revalidate();
		this.repaint();
	}

	/**
	 * Changes only the flag and the unread icon, leaving every other label as initData last set
	 * it.
	 */
	public void updateNewMsgFlag(boolean isNewMsg) {
		this.isNewMsg = isNewMsg;
		if (isNewMsg)
			lblNew.setIcon(UIConstants.ICON_HISTORY_LIST_UNREAD);
		else
			lblNew.setIcon(null);
	}

	/**
	 * 更新通話紀錄內容
	 */
	public void updatePhoneHistory(ExternalCallMessage msg, boolean isNewMsg,
			PhoneHistoryEntryParameter phoneHistoryEntryParameter) {
		this.mMsg = msg;
		this.isNewMsg = isNewMsg;
		this.phoneHistoryEntryParameter = phoneHistoryEntryParameter;
		// Runs before initData because it depends only on selection and line availability, not on
		// the new message's fields.
		handleCallBtn();

		initData();
	}

	/**
	 * Fills the labels from mMsg and then sizes each column from the shared maximum widths plus
	 * COLUMN_GAP, finishing with the row's own preferred width. The report key is written only
	 * when the preference is on, the label exists and the record id is positive.
	 */
	private void initData() {
		if (isNewMsg)
			lblNew.setIcon(UIConstants.ICON_HISTORY_LIST_UNREAD);
		else
			lblNew.setIcon(null);

		// 日期時間
		lblTime.setText(DateTimeUtil.getTimeStr(mMsg.getTargetStartTime(), true));

		// 可以撥出的電話號碼
		numberToDial = mMsg.getTargetPhoneNumber();

		// 參考案號
		if (PreferencesUtil.isContactReportKeyDisp(UCChatClient.context)
				&& lblReportKey != null
				&& mMsg.getContactRecordId() != null
				&& mMsg.getContactRecordId() > 0) {
			// Concatenating with an empty string turns the Long id into its decimal text.
			lblReportKey.setText("" + mMsg.getContactRecordId());
		}

		// 電話號碼
		lblNumber.setText(mMsg.getTargetPhoneNumber());

		// 通話狀態
		lblStatus.setIcon(mMsg.getTargetImageIcon());
		lblStatus.setText(mMsg.getTargetSuffix());

		// 通話時長
		lblDuration.setText(mMsg.getTargetDuration());
		// Chooses between the played and the not-yet-played 8x8 mark; the same 8 pixels are added
		// into durationLength below to leave room for it.
		if (mMsg.getTargetPlayed()) {
			ImageIcon icon = GraphicUtil.getScaledIcon("images/message/"
					+ "audio_play.png", 8, 8);
			lblDuration.setIcon(icon);
		}
		else {
			ImageIcon icon = GraphicUtil.getScaledIcon("images/message/"
					+ "audio_unplaymark.png", 8, 8);
			lblDuration.setIcon(icon);
		}

		// 長度調整
		int newWidth = 30 + COLUMN_GAP;
		lblNew.setPreferredSize(new Dimension(newWidth, 50));
		lblNew.setMaximumSize(new Dimension(newWidth, 50));
		lblNew.setMinimumSize(new Dimension(newWidth, 50));

		// Example: a maximum time width of 110 gives a column width of 120.
		int timeWidth = phoneHistoryEntryParameter.getMaxTimeLength() + COLUMN_GAP;
		lblTime.setPreferredSize(new Dimension(timeWidth, 50));
		lblTime.setMaximumSize(new Dimension(timeWidth, 50));
		lblTime.setMinimumSize(new Dimension(timeWidth, 50));

		if (PreferencesUtil.isContactReportKeyDisp(UCChatClient.context)
				&& lblReportKey != null) {
			// Sized only when the report key column was built in initGui and the preference is
			// still on.
			int reportyKeyLength = phoneHistoryEntryParameter
					.getMaxReportKeyLength() + COLUMN_GAP;
			lblReportKey.setPreferredSize(new Dimension(reportyKeyLength, 50));
			lblReportKey.setMaximumSize(new Dimension(reportyKeyLength, 50));
			lblReportKey.setMinimumSize(new Dimension(reportyKeyLength, 50));
		}

		// Room for the 20-pixel icon, the label's icon-text gap, the widest status text and the
		// gap; with JLabel's default gap of 4 and a widest text of 60 this is 20 + 4 + 60 + 10 =
		// 94.
		int statusLength = ICON_SIZE + lblStatus.getIconTextGap()
				+ phoneHistoryEntryParameter.getMaxStatusLength() + COLUMN_GAP;
		lblStatus.setPreferredSize(new Dimension(statusLength, 50));
		lblStatus.setMaximumSize(new Dimension(statusLength, 50));
		lblStatus.setMinimumSize(new Dimension(statusLength, 50));

		int phoneNumberLength = phoneHistoryEntryParameter
				.getMaxPhoneNumberLength() + COLUMN_GAP;
		lblNumber.setPreferredSize(new Dimension(phoneNumberLength, 50));
		lblNumber.setMaximumSize(new Dimension(phoneNumberLength, 50));
		lblNumber.setMinimumSize(new Dimension(phoneNumberLength, 50));

		// Example: a maximum duration width of 50 gives 8 + 50 + 10 = 68.
		int durationLength = 8
				+ phoneHistoryEntryParameter.getMaxDurationLength() + COLUMN_GAP;
		lblDuration.setPreferredSize(new Dimension(durationLength, 50));
		lblDuration.setMaximumSize(new Dimension(durationLength, 50));
		lblDuration.setMinimumSize(new Dimension(durationLength, 50));

		// Sums the main columns and adds 100; with the widths above and a number width of 150 this
		// is 40 + 120 + 94 + 160 + 68 + 100 = 582.
		int maxLength = newWidth + timeWidth + statusLength + phoneNumberLength
				+ durationLength + 100;

		this.setPreferredSize(new Dimension(maxLength, 50));
		this.setMinimumSize(new Dimension(maxLength, 50));
		this.setMaximumSize(new Dimension(Integer.MAX_VALUE, 60));

		// The play icon and hand cursor appear only when one of the two checks passes; otherwise
		// the label is blank and shows the default cursor.
		if (canPlaySystemRecording() || canPlayVoicePersonal()) {
			lblSystemRecording.setCursor(UIConstants.CURSOR_HAND);
			lblSystemRecording.setIcon(UIConstants.ICON_PLAY);
		}
		else {
			lblSystemRecording.setCursor(null);
			lblSystemRecording.setIcon(null);
		}
	}

	/**
	 * An unselected row always hides the button. For a selected row the phone agent's line
	 * availability decides: NONE hides it, and any other value shows it.
	 */
	private void handleCallBtn() {
		if (!selected) {
			setCallBtnVisible(false);
			return;
		}

		PhoneAgent.LineAvailableType ableToCall = PhoneAgent.getInstance().isAvailableToCall();
		boolean btnVisible = ableToCall != PhoneAgent.LineAvailableType.NONE;

		handleCallBtnText(btnVisible, ableToCall);
	}

	/**
	 * When hidden, the text is reset to the generic label. LINE_ONE and LINE_TWO get line-specific
	 * text, and any other available type gets the generic one.
	 */
	private void handleCallBtnText(boolean btnVisible,
			PhoneAgent.LineAvailableType ableToCall) {

		setCallBtnVisible(btnVisible);
		if (!btnVisible) {
			btnCall.setText(I18NUtil.getString("call_btn_callout"));
			return;
		}

		if (ableToCall == PhoneAgent.LineAvailableType.LINE_ONE) {
			btnCall.setText(I18NUtil.getString("call_btn_callout_line1"));
		}
		else if (ableToCall == PhoneAgent.LineAvailableType.LINE_TWO) {
			btnCall.setText(I18NUtil.getString("call_btn_callout_line2"));
		}
		else {
			btnCall.setText(I18NUtil.getString("call_btn_callout"));
		}
	}

	/**
	 * 判斷能否播放通話錄音
	 */
	public boolean canPlaySystemRecording() {
		int msgType = mMsg.getMsgType();
		// Requires a system recording type, the recording preference on, a non-null record id and
		// a non-blank encoded key; an id of 0 still passes here, and callers that fetch the file
		// check for it separately.
		if ((msgType == 223) || (msgType == 221)) {

			if (PreferencesUtil.isCheckRecording(UCChatClient.context)) {
				if (mMsg.getContactRecordId() == null)
					return false;
				return StringUtils.isNotBlank(mMsg.getEncodedRecordKey());
			}
		}
		return false;
	}

	/**
	 * 判斷能否播放我的語音信箱
	 */
	public boolean canPlayVoicePersonal() {
		int msgType = mMsg.getMsgType();

		// A type check only, with no preference or file lookup, so true does not promise that a
		// VoiceItem will be found.
		return ((msgType == 1006) || (msgType == 13)
				|| (msgType == 1005) || (msgType == 12));
	}

	/**
	 * Asks the user for target chat rooms, then sends the recording to every chosen room. A null
	 * result or an empty selection returns before any file work. System recordings win when
	 * canPlaySystemRecording is true, and every other message takes the voicemail path, which
	 * shows a failure toast when no VoiceItem exists.
	 */
	public void handleFoward() {
		SelectChatroomDialog scd = new SelectChatroomDialog(
				UCChatClient.getInstance());
		scd.setLocationRelativeTo(UCChatClient.getInstance().getMainPanel());
		SelectChatroomDialog.SelectChatroomResult result = scd.showDialog();
		if (result == null)
			return;

		List<String> selectedJids = result.getChatroomJids();

		if (selectedJids == null || selectedJids.size() == 0)
			return;

		// Builds one ChatReceiver per selected jid, in the order the dialog returned them.
		List<ChatReceiver> chatReceiverList = new ArrayList<ChatReceiver>();
		for (String receiverJid : selectedJids) {
			chatReceiverList.add(new ChatReceiver(receiverJid));
		}

		if (canPlaySystemRecording()) {
			// canPlaySystemRecording lets an id of 0 through, so it is rejected here with an error
			// toast before any path is built.
			if ((mMsg.getContactRecordId() == null)
					|| (mMsg.getContactRecordId() == 0)) {
				ToastUtil.showErrorLong(I18NUtil.getString("media_download_failed"));
				return;
			}

			File sysRecordingDir = MediaFileUtil
					.getSysRecordingRoot(UCChatClient.context);
			File cacheFile = new File(sysRecordingDir,
					mMsg.getSysRecordingDispName());

			if (cacheFile.exists()
					&& (cacheFile.length() == mMsg.getFileSize())) {
				// A complete cache file is uploaded at once; otherwise the upload happens in the
				// forward callback after the download finishes.
				ChatActionUtil.uploadFile(chatReceiverList, cacheFile, true, null, this);
			}
			else {
				downloadAndForwardSystemRecording(cacheFile,
						mMsg.getContactRecordId(), mMsg.getEncodedRecordKey(),
						mMsg.getRecordSiteId(), mMsg.getFileSize(),
						chatReceiverList);
			}
		}
		else {
			VoiceItem item = VoicemailManager.getVoiceItemByMessage(
					UCChatClient.context, mMsg);

			if (item == null) {
				Log.i(PhoneHistoryEntryPanel.class.getSimpleName(),
						"VoiceItem null:" + mMsg.getContent());
				ToastUtil.showErrorLong(I18NUtil.getString("media_download_failed"));
				return;
			}

			File localRecFile = VoicemailManager.getLocalVoiceItemFile(item);

			// Same local-then-cache order as playFile: an existing local file is uploaded, and a
			// missing cache file is downloaded first.
			if (localRecFile != null) {
				if (localRecFile.exists()) {
					ChatActionUtil.uploadFile(chatReceiverList, localRecFile, true, null, this);
				}
			}
			else {
				File cacheFile = VoicemailManager.getVoiceItemCacheFile(item);

				if (cacheFile == null) {
					return;
				}

				if (cacheFile.exists()) {
					ChatActionUtil.uploadFile(chatReceiverList, cacheFile, true, null, this);
				}
				else {
					downloadAndForwardVoiceRecording(cacheFile, item, chatReceiverList);
				}
			}
		}
	}

	/**
	 * The JavaFX save dialog runs on the FX thread through Platform.runLater, which needs the
	 * JavaFX runtime to be started already, and the save itself is handed back to the Swing event
	 * thread with invokeLater because doSave updates Swing controls. The voicemail branch looks up
	 * its VoiceItem on the calling thread before any dialog appears. A message that matches
	 * neither check does nothing.
	 */
	public void handleSaveToFile() {
		if (canPlaySystemRecording()) {
			Platform.runLater(new Runnable() {
				public void run() {
					String fileName = mMsg.getSysRecordingDispName();
					// A null display name leaves nothing to offer in the dialog, so the save ends
					// after logging.
					if (fileName == null) {
						Log.i(PhoneHistoryEntryPanel.class.getSimpleName(),
								"filename is null");
						return;
					}

					FileChooser fc = new FileChooser();
					fc.setInitialFileName(fileName);

					// Only a WAV filter is offered, and the dialog starts with the recording's
					// display name.
					String exten = "wav";
					if (StringUtils.isNotBlank(exten)) {
						fc.getExtensionFilters().addAll(
								new FileChooser.ExtensionFilter(exten.toUpperCase(),
										"*." + exten.toLowerCase()));
					}

					// show Save as dialog
					File selectedFile = fc.showSaveDialog(null);

					if (selectedFile != null) {
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								try {
									doSave(selectedFile, true);
								}
								catch (IOException e) {
								}

								// Remembers the chosen folder in preferences once the save call
								// has returned.
								PreferencesUtil.setChatLastSaveDir(
										UCChatClient.context, selectedFile.getParentFile()
												.getAbsolutePath());
							}
						});
					}
				}
			});
		}
		else if (canPlayVoicePersonal()) {

			// Looked up before the dialog so that a missing item is reported without the user
			// first picking a file.
			VoiceItem item = VoicemailManager.getVoiceItemByMessage(
					UCChatClient.context, this.mMsg);

			if (item == null) {
				Log.i(PhoneHistoryEntryPanel.class.getSimpleName(),
						"VoiceItem null:" + mMsg.getContent());
				ToastUtil.showErrorLong(I18NUtil.getString("media_download_failed"));
				return;
			}

			Platform.runLater(new Runnable() {
				public void run() {
					String fileName = VoicemailManager.getVoiceItemDispName(item);
					if (fileName == null) {
						Log.i(PhoneHistoryEntryPanel.class.getSimpleName(),
								"filename is null");
						return;
					}

					FileChooser fc = new FileChooser();
					fc.setInitialFileName(fileName);

					String exten = "wav";
					if (StringUtils.isNotBlank(exten)) {
						fc.getExtensionFilters().addAll(
								new FileChooser.ExtensionFilter(exten.toUpperCase(),
										"*." + exten.toLowerCase()));
					}

					// show Save as dialog
					File selectedFile = fc.showSaveDialog(null);

					if (selectedFile != null) {
						SwingUtilities.invokeLater(new Runnable() {
							@Override
							public void run() {
								try {
									doSave(selectedFile, false);
								}
								catch (IOException e) {
								}

								PreferencesUtil.setChatLastSaveDir(
										UCChatClient.context, selectedFile.getParentFile()
												.getAbsolutePath());
							}
						});
					}
				}
			});
		}
	}

	/**
	 * Either copies an available file to saveAsFile now or starts a download whose callback makes
	 * the copy later, so returning from here does not mean the file is written yet. The system
	 * branch uses the same cache-length test as playback, and the voicemail branch uses playFile's
	 * local-then-cache order.
	 */
	private void doSave(File saveAsFile, boolean isSystemFile)
			throws IOException {
		if (saveAsFile == null) {
			return;
		}

		if (isSystemFile) {
			// Same zero-or-null record id rejection as handleFoward, with an error toast.
			if ((mMsg.getContactRecordId() == null)
					|| (mMsg.getContactRecordId() == 0)) {
				ToastUtil.showErrorLong(I18NUtil.getString("media_download_failed"));
				return;
			}

			File sysRecordingDir = MediaFileUtil
					.getSysRecordingRoot(UCChatClient.context);
			File cacheFile = new File(sysRecordingDir,
					mMsg.getSysRecordingDispName());

			if (cacheFile.exists()
					&& (cacheFile.length() == mMsg.getFileSize())) {
				Files.copy(cacheFile.toPath(), saveAsFile.toPath(),
						StandardCopyOption.REPLACE_EXISTING);
				ToastUtil.showShort(I18NUtil.getString("media_save_to_local_success"));
			}
			else {
				downloadAndSaveAsSysRecording(cacheFile, saveAsFile,
						mMsg.getContactRecordId(), mMsg.getEncodedRecordKey(),
						mMsg.getRecordSiteId(), mMsg.getFileSize());
			}
		}
		else {
			VoiceItem item = VoicemailManager.getVoiceItemByMessage(
					UCChatClient.context, this.mMsg);

			if (item == null) {
				Log.i(PhoneHistoryEntryPanel.class.getSimpleName(),
						"VoiceItem null:" + mMsg.getContent());
				ToastUtil.showErrorLong(I18NUtil.getString("media_download_failed"));
				return;
			}

			File localRecFile = VoicemailManager.getLocalVoiceItemFile(item);

			if (localRecFile != null) {
				if (localRecFile.exists()) {
					Files.copy(localRecFile.toPath(), saveAsFile.toPath(),
							StandardCopyOption.REPLACE_EXISTING);
					ToastUtil.showShort(I18NUtil.getString("media_save_to_local_success"));
				}
			}
			else {
				File cacheFile = VoicemailManager.getVoiceItemCacheFile(item);

				if (cacheFile == null) {
					return;
				}

				if (cacheFile.exists()) {
					Files.copy(cacheFile.toPath(), saveAsFile.toPath(),
							StandardCopyOption.REPLACE_EXISTING);
					ToastUtil.showShort(I18NUtil.getString("media_save_to_local_success"));
				}
				else {
					downloadAndSaveAsVoiceRecording(cacheFile, saveAsFile, item);
				}
			}
		}
	}

	/**
	 * Showing a hidden button is delayed 200 ms by a one-shot Swing timer, while hiding it, or
	 * showing an already visible one, happens at once. Any pending timer is stopped first, so a
	 * hide within 200 ms of a show cancels it; for example, selecting and then deselecting within
	 * 100 ms leaves the button hidden.
	 */
	private synchronized void setCallBtnVisible(final boolean btnVisible) {
		if (timer1 != null) {
			timer1.stop();
			timer1 = null;
		}

		if (!btnCall.isVisible() && btnVisible) {
			timer1 = new Timer(200, new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					btnCall.setVisible(btnVisible);
				}
			});
			timer1.setRepeats(false);
			timer1.start();
		}
		else {
			btnCall.setVisible(btnVisible);
		}

	}

	/**
	 * Voicemail counterpart of DownloadOpenSysRecordingTaskCallBack; completion hides the controls
	 * a second later and opens the cached file with the desktop application.
	 */
	class DownloadOpenTaskCallBack implements DownloadFileTaskCallBack {
		File mFile;
		VoiceItem mItem;

		public DownloadOpenTaskCallBack(VoiceItem item, File toFile) {
			this.mItem = item;
			this.mFile = toFile;
		}

		public void onFileLengthGot(int size) {
		}

		public void onProgressUpdated(final int progress) {
			if (pbDownload != null) {
				pbDownload.setValue(progress);
			}
		}

		public void onDownloadFileStarted() {

		}

		/**
		 * Same completion pattern as the other callbacks: the bar is pinned at 100, then the timer
		 * hides it and opens the file on the event thread.
		 */
		public void onDownloadFileCompleted() {
			if (pbDownload != null) {
				pbDownload.setValue(100);
			}

			Timer timer = new Timer(1000, new ActionListener() {

				public void actionPerformed(ActionEvent event) {
					try {
						if (pbDownload != null) {
							pbDownload.setVisible(false);
						}

						if (lblCancelDownload != null) {
							lblCancelDownload.setVisible(false);
						}
						Desktop.getDesktop().open(mFile);
					}
					catch (Exception e) {
						Log.e(PhoneHistoryEntryPanel.class.getSimpleName(),
								"ERROR:" + e.getMessage(), e);
					}
				}
			});
			timer.setRepeats(false);
			timer.start();
		}

		public void onDownloadFileCancelled() {
			if (pbDownload != null) {
				pbDownload.setValue(0);
				pbDownload.setVisible(false);
			}

			if (lblCancelDownload != null) {
				lblCancelDownload.setVisible(false);
			}
		}

		public void onDownloadFileFailed() {
			if (pbDownload != null) {
				pbDownload.setValue(0);
				pbDownload.setVisible(false);
			}

			if (lblCancelDownload != null) {
				lblCancelDownload.setVisible(false);
			}
			ToastUtil.showErrorLong(I18NUtil.getString("media_download_failed"));
		}

		public void onDownloadFileNotFound() {
			ToastUtil.showErrorLong(I18NUtil.getString("media_file_download_not_found"));
		}
	}

	/**
	 * Voicemail save-as callback; completion copies the cache file to the chosen path, replacing
	 * any file already there.
	 */
	class DownloadSaveAsTaskCallBack implements DownloadFileTaskCallBack {
		File mFile;
		File mSaveAsFile;

		public DownloadSaveAsTaskCallBack(File toFile, File saveAsFile) {
			this.mFile = toFile;
			this.mSaveAsFile = saveAsFile;
		}

		public void onFileLengthGot(int size) {
		}

		public void onProgressUpdated(final int progress) {
			if (pbDownload != null) {
				pbDownload.setValue(progress);
			}
		}

		public void onDownloadFileStarted() {

		}

		public void onDownloadFileCompleted() {
			if (pbDownload != null) {
				pbDownload.setValue(100);
			}

			Timer timer = new Timer(1000, new ActionListener() {

				public void actionPerformed(ActionEvent event) {
					try {
						if (pbDownload != null) {
							pbDownload.setVisible(false);
						}

						if (lblCancelDownload != null) {
							lblCancelDownload.setVisible(false);
						}
						// The cache file stays in place after the copy, so a later play or save of
						// this message finds it already downloaded.
						Files.copy(mFile.toPath(), mSaveAsFile.toPath(),
								StandardCopyOption.REPLACE_EXISTING);
						ToastUtil.showShort(I18NUtil.getString("media_save_to_local_success"));
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			timer.setRepeats(false);
			timer.start();
		}

		public void onDownloadFileCancelled() {
			if (pbDownload != null) {
				pbDownload.setValue(0);
				pbDownload.setVisible(false);
			}

			if (lblCancelDownload != null) {
				lblCancelDownload.setVisible(false);
			}
		}

		public void onDownloadFileFailed() {
			if (pbDownload != null) {
				pbDownload.setValue(0);
				pbDownload.setVisible(false);
			}

			if (lblCancelDownload != null) {
				lblCancelDownload.setVisible(false);
			}
			ToastUtil.showErrorLong(I18NUtil.getString("media_download_failed"));
		}

		public void onDownloadFileNotFound() {
			ToastUtil.showErrorLong(I18NUtil.getString("media_file_download_not_found"));
		}
	}

	/**
	 * Forward callback for system recordings; completion uploads the downloaded cache file to the
	 * receivers stored at construction.
	 */
	class DownloadForwardSysRecordingTaskCallBack implements
			DownloadFileTaskCallBack {
		File mFile;
		List<ChatReceiver> mChatReceiverList;

		public DownloadForwardSysRecordingTaskCallBack(File toFile,
				List<ChatReceiver> chatReceiverList) {
			this.mFile = toFile;
			mChatReceiverList = chatReceiverList;
		}

		public void onFileLengthGot(int size) {
		}

		public void onProgressUpdated(final int progress) {
			if (pbDownload != null) {
				pbDownload.setValue(progress);
			}
		}

		public void onDownloadFileStarted() {

		}

		public void onDownloadFileCompleted() {
			if (pbDownload != null) {
				pbDownload.setValue(100);
			}

			Timer timer = new Timer(1000, new ActionListener() {

				public void actionPerformed(ActionEvent event) {
					try {
						if (pbDownload != null) {
							pbDownload.setVisible(false);
						}

						if (lblCancelDownload != null) {
							lblCancelDownload.setVisible(false);
						}

						// PhoneHistoryEntryPanel.this is needed because inside the anonymous
						// listener a plain this would refer to the listener, not the panel.
						ChatActionUtil.uploadFile(mChatReceiverList, mFile, true, null, PhoneHistoryEntryPanel.this);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			timer.setRepeats(false);
			timer.start();
		}

		public void onDownloadFileCancelled() {
			if (pbDownload != null) {
				pbDownload.setValue(0);
				pbDownload.setVisible(false);
			}

			if (lblCancelDownload != null) {
				lblCancelDownload.setVisible(false);
			}
		}

		public void onDownloadFileFailed() {
			if (pbDownload != null) {
				pbDownload.setValue(0);
				pbDownload.setVisible(false);
			}

			if (lblCancelDownload != null) {
				lblCancelDownload.setVisible(false);
			}
			ToastUtil.showErrorLong(I18NUtil.getString("media_download_failed"));
		}

		public void onDownloadFileNotFound() {
			ToastUtil.showErrorLong(I18NUtil.getString("media_file_download_not_found"));
		}
	}

	/**
	 * Voicemail forward callback with the same completion upload as the system recording one; the
	 * receiver list is kept from the moment the download started.
	 */
	class DownloadForwardTaskCallBack implements DownloadFileTaskCallBack {
		VoiceItem mItem;
		File mFile;
		List<ChatReceiver> mChatReceiverList;

		public DownloadForwardTaskCallBack(VoiceItem item, File toFile,
				List<ChatReceiver> chatReceiverList) {
			this.mItem = item;
			this.mFile = toFile;
			mChatReceiverList = chatReceiverList;
		}

		public void onFileLengthGot(int size) {
		}

		public void onProgressUpdated(final int progress) {
			if (pbDownload != null) {
				pbDownload.setValue(progress);
			}
		}

		public void onDownloadFileStarted() {

		}

		public void onDownloadFileCompleted() {
			if (pbDownload != null) {
				pbDownload.setValue(100);
			}

			Timer timer = new Timer(1000, new ActionListener() {

				public void actionPerformed(ActionEvent event) {
					try {
						if (pbDownload != null) {
							pbDownload.setVisible(false);
						}

						if (lblCancelDownload != null) {
							lblCancelDownload.setVisible(false);
						}

						ChatActionUtil.uploadFile(mChatReceiverList, mFile, true, null, PhoneHistoryEntryPanel.this);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			timer.setRepeats(false);
			timer.start();

		}

		public void onDownloadFileCancelled() {
			if (pbDownload != null) {
				pbDownload.setValue(0);
				pbDownload.setVisible(false);
			}

			if (lblCancelDownload != null) {
				lblCancelDownload.setVisible(false);
			}
		}

		public void onDownloadFileFailed() {
			if (pbDownload != null) {
				pbDownload.setValue(0);
				pbDownload.setVisible(false);
			}

			if (lblCancelDownload != null) {
				lblCancelDownload.setVisible(false);
			}
			ToastUtil.showErrorLong(I18NUtil.getString("media_download_failed"));
		}

		public void onDownloadFileNotFound() {
			ToastUtil.showErrorLong(I18NUtil.getString("media_file_download_not_found"));
		}
	}
}

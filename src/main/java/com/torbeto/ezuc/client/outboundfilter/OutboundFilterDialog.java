/*
 * Shows a modal outbound-call check dialog built from a server JSON object and reports the user's
 * choice as an int. The constructor first runs handleData, which turns the JSON into the blocking
 * text, the record count, the column headers and a row array. It then runs initGUI, which reads
 * those fields to lay out the warning, the history table and the buttons. When the recording
 * preference is on, a sixth column holds RecordingItem cells; clicking one opens a cached .wav
 * file or starts a background download that opens the file when done. showDialog blocks until a
 * button or ESC disposes the dialog, cancels any download still running, and returns the code.
 */
package com.torbeto.ezuc.client.outboundfilter;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.chat.DownloadFileTask;
import com.torbeto.ezuc.client.chat.DownloadFileTaskCallBack;
import com.torbeto.ezuc.client.chat.roomimpl.PhoneHistoryEntryPanel;
import com.torbeto.ezuc.client.component.GenericDialog;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.DateTimeUtil;
import com.torbeto.ezuc.client.util.ToastUtil;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.FuzzyNumberUtil;
import com.torbeto.mobile.ezuc.util.MediaFileUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class OutboundFilterDialog extends GenericDialog {

	private static final long serialVersionUID = -4059214403193628430L;
	
	private JButton btnConfirm;
	private JButton btnAddToBlackList;
	private JButton btnCancel;

	/**
	 * Set by the button handlers and ESC just before dispose, and read by showDialog after the
	 * modal setVisible returns.
	 */
	private int mOK = 0; //0:cancel, 1: yes, 2:add to blacklist
	private JSONObject mDataObj = null;
	/**
	 * Formatted blacklist warning that stays null unless the JSON has a blackList entry; whether
	 * it is blank decides which rows and buttons initGUI builds.
	 */
	private String blockingInfo = null;
	/**
	 * Total count reported by the server, which may differ from the number of rows actually sent
	 * in contactRecords.
	 */
	private int contactRecordSize = 0;
	/**
	 * Row by column cell values, where column 5, when present, holds a RecordingItem or null;
	 * stays null without a contactRecords key, in which case initGUI swaps in an empty array.
	 */
	private Object[][] contactRecordData = null;
	private String[] contactRecordColumns = null;
	
	/**
	 * The latest recording download, kept so a second click is ignored while it runs and so
	 * showDialog can cancel it.
	 */
	private DownloadFileTask downloadTask = null;
	
	public OutboundFilterDialog(JFrame frame, JSONObject dataObj) {
		super(frame);
		mDataObj = dataObj;
		// handleData must run before initGUI, because initGUI reads the fields it fills.
		handleData();
		initGUI();
	}

	private void initGUI() {
		try {
			this.setTitle(I18NUtil.getString("outbound_check_contact_records_dialog_title"));
			this.setModal(true);
			this.setLocationRelativeTo(null);

			JPanel centerPanel = new JPanel();
			GridBagLayout mainLayout = new GridBagLayout();
			centerPanel.setLayout(mainLayout);
			centerPanel.setBackground(UIConstants.COLOR_DIALOG_BACKGROUND);				
			getContentPane().add(centerPanel, BorderLayout.CENTER);
		
			// Next GridBag row index; each add takes the current value and advances it, so the
			// table's row number depends on whether the blocking rows were added.
			int y = 0;
			if (StringUtils.isNotBlank(blockingInfo)) {
				JLabel outboundBlockingTitle = new JLabel();
				centerPanel.add(outboundBlockingTitle,
						new GridBagConstraints(0, y++, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
								new Insets(20, 20, 0, 20), 0, 0));
				outboundBlockingTitle.setText(I18NUtil.getString("outbound_check_blocking_title"));
				outboundBlockingTitle.setFont(UIConstants.FONT_14_PLAIN);
				
				// Read-only text area styled as a red label, so long blocking text wraps at word
				// boundaries within 60 columns.
				JTextArea textArea = new JTextArea(2, 60);
				textArea.setText(blockingInfo);
				textArea.setWrapStyleWord(true);
				textArea.setLineWrap(true);
				textArea.setOpaque(false);
				textArea.setEditable(false);
				textArea.setFocusable(false);
				textArea.setBackground(UIManager.getColor("Label.background"));
				textArea.setFont(UIConstants.FONT_14_PLAIN);
				textArea.setBorder(UIManager.getBorder("Label.border"));
				textArea.setForeground(Color.RED);
				
				centerPanel.add(textArea, 
						new GridBagConstraints(0, y++, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
								new Insets(6, 55, 0, 20), 0, 0));
				
			}
			
			JLabel contactHistoryTitle = new JLabel();
			centerPanel.add(contactHistoryTitle,
					new GridBagConstraints(0, y++, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
							new Insets(20, 20, 0, 20), 0, 0));
			// Covers JSON without contactRecords, so the length checks and the table model below
			// get an empty array.
			if (contactRecordData == null) {
				contactRecordData = new Object[0][0];
			}
			// Uses the longer title with both numbers when the server's total differs from the
			// rows received, e.g. 25 in total with 10 rows sent passes both 25 and 10; otherwise
			// only the total is shown.
			if (contactRecordSize != contactRecordData.length) {
				contactHistoryTitle.setText(String.format(I18NUtil.getString("outbound_check_contact_history_title"), contactRecordSize, contactRecordData.length));			
			} else {
				contactHistoryTitle.setText(String.format(I18NUtil.getString("outbound_check_contact_history_title_short"), contactRecordSize));						
			}
			contactHistoryTitle.setFont(UIConstants.FONT_14_PLAIN);
			
			//Contact history
			@SuppressWarnings("serial")
			DefaultTableModel tableModel = new DefaultTableModel(contactRecordData, contactRecordColumns) {
				// All cells are read-only; recording playback is driven by the mouse listener
				// rather than by cell editing.
				public boolean isCellEditable(int row, int column) {
					return false;
				}
			};
			
			JTable jt = new JTable(tableModel);
			
			// The table gets 80 fewer pixels of viewport height when the blocking rows sit above
			// it.
			if (StringUtils.isNotBlank(blockingInfo)) {
				jt.setPreferredScrollableViewportSize(new Dimension(300, 150));
			} else {
				jt.setPreferredScrollableViewportSize(new Dimension(300, 230));
			}
			jt.setRowHeight(30);

			boolean isOutboundFilterRecordingIncluded = PreferencesUtil.isOutboundFilterRecordingIncluded(UCChatClient.context);						
			// Recording interaction is wired only when the preference is on and the model really
			// has a sixth column, since column index 5 is used directly below.
			if (isOutboundFilterRecordingIncluded && jt.getColumnCount() > 5) {
				jt.addMouseListener(new MouseAdapter() {
					@Override
					public void mouseClicked(MouseEvent e) {
						
						// 取得點擊的物件
						Object obj = contactRecordData[jt.getSelectedRow()][jt.getSelectedColumn()];
						if (obj instanceof RecordingItem) {
							try {
								// Errors from opening or downloading are logged rather than shown,
								// and the dialog stays open.
								playSystemRecording((RecordingItem)obj);
							} catch (Exception e1) {
								Log.e(OutboundFilterDialog.class.getSimpleName(), "ERROR:" + e1.getMessage(), e1);
							}
						}
					}
				});
				jt.addMouseMotionListener(new MouseMotionAdapter() {
					@Override
					public void mouseMoved(MouseEvent e) {
						
						Point p = e.getPoint();
			            int column = jt.columnAtPoint(p);
			            int row = jt.rowAtPoint(p);
			            
			            Cursor cursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
			            
			            // Hand cursor only over a recording cell that holds an item; every other
			            // position resets to the default cursor.
			            if (column == 5) {
			            	Object obj = contactRecordData[row][column];
			            	if (obj != null) {			            		
			            		cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
			            	} else {
			            		cursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
			            	}
			            } else {
			            	cursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);
			            }
			            jt.setCursor(cursor);			            
					}
				});
				// Fixes the recording column at 100 pixels and paints it with the play-button
				// renderer; renderers only paint, so the click itself is caught by the table
				// listener above.
				TableColumn colRecording = jt.getColumnModel().getColumn(5);
				colRecording.setPreferredWidth(100);
				colRecording.setMaxWidth(100);
				colRecording.setMinWidth(100);
				colRecording.setResizable(false);
				colRecording.setCellRenderer(new RecordingCellRenderer());
			}		
			
			// Only the table row gets horizontal weight and BOTH fill, so it stretches across the
			// dialog width.
			centerPanel.add(new JScrollPane(jt), 
					new GridBagConstraints(0, y++, 1, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH,
							new Insets(6, 55, 0, 20), 0, 0));

			JPanel buttonPanel = new JPanel();
			buttonPanel.setBackground(UIConstants.COLOR_DIALOG_BACKGROUND);				
			FlowLayout jPanel1Layout = new FlowLayout();
			// Alignment 1 is FlowLayout.CENTER.
			jPanel1Layout.setAlignment(1);
			jPanel1Layout.setHgap(10);
			buttonPanel.setLayout(jPanel1Layout);
			buttonPanel.setBorder(BorderFactory.createEmptyBorder(8, 15, 8, 15));
			this.getContentPane().add(buttonPanel, BorderLayout.SOUTH);			
			
			btnConfirm = new JButton();
			buttonPanel.add(btnConfirm);
			btnConfirm.setText(I18NUtil.getString("outbound_check_contact_records_dialog_btn_ok"));
			btnConfirm.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					btnConfirmActionPerformed(evt);
				}
			});
			//黑名單時disable
			if (StringUtils.isNotBlank(blockingInfo)) {
				btnConfirm.setEnabled(false);
			}
			
			// With blocking info present, this button is not created and confirm is disabled, so
			// only Cancel or ESC can close the dialog, and both return 0.
			if (StringUtils.isBlank(blockingInfo)) {			
				btnAddToBlackList = new JButton();
				buttonPanel.add(btnAddToBlackList);
				btnAddToBlackList.setText(I18NUtil.getString("phone_history_btn_add_to_outbound_black_list"));
				btnAddToBlackList.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent evt) {
						btnAddToBlackListActionPerformed(evt);
					}
				});
			}
			
			btnCancel = new JButton();
			buttonPanel.add(btnCancel);
			btnCancel.setText(I18NUtil.getString("common_btn_cancel"));
			btnCancel.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					btnCancelActionPerformed(evt);
				}
			});
			
	
			// pack then resizes the window to its preferred size, while the minimum keeps it at
			// least 900 by 400.
			this.setSize(900, 250);
			this.setMinimumSize(new Dimension(900, 400));
			this.pack();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Resolves a clicked recording to a local file: it checks the item, derives the cache path,
	 * then either opens the cached copy with the desktop's default application or hands off to a
	 * background download.
	 */
	private void playSystemRecording(RecordingItem item) throws Exception {
		// {k:siteId, k:recordKey, k:fileSize, k:contactRecordId}
        if (item.getContactRecordId() == null || item.getKey() == null || item.getSiteId() == 0) {
            // 無法取得key, siteId
            ToastUtil.showErrorLong(I18NUtil.getString("media_file_download_not_found"));
            return;
        }
        
        File sysRecordingDir = MediaFileUtil.getSysRecordingRoot(UCChatClient.context);
        // recordId-date.wav
        String cacheFileName = item.getContactRecordId() + "-" + DateTimeUtil.getDateTimeStr(item.getStartTime()) + ".wav";
        File cacheFile = new File(sysRecordingDir, cacheFileName);
        // A cached file is reused only if its length equals the expected size; with no
        // recordFileSize in the JSON the expected size is 0, so any nonempty cached file is
        // downloaded again.
        if (!cacheFile.exists() || !(cacheFile.length() == item.getFileSize())) {
            // 不存在或檔案大小不同，則下載
        	downloadAndOpenSysRecording(cacheFile, item.getKey(),
            		item.getSiteId(),
            		item.getFileSize());
        } else {
            Desktop.getDesktop().open(cacheFile);
        }		
	}
	
    /**
     * Starts an asynchronous download of one recording into cacheFile; the callback opens the file
     * once it completes.
     */
    private void downloadAndOpenSysRecording(File cacheFile, String encodedRecordKey, long recordSiteId, long fileSize) {
        // Only one download runs at a time; clicks while it is running are ignored.
        if (downloadTask != null && downloadTask.isAlive()) {
            return;
        }
        // The URL carries the encoded key, the site id and type=r against the configured HTTPS
        // host and port, and then gets inOffice=true or false from the current preference.
        String fileDownloadURL = "/ucrm/file/downloadFile?k=" + encodedRecordKey + "&s=" + recordSiteId + "&type=r";
        String newURL = "https://" + CommonUtil.getHttpsIpPort(UCChatClient.context) + fileDownloadURL;
        if (PreferencesUtil.isInOffice(UCChatClient.context)) {
            newURL = newURL + "&inOffice=true";
        } else {
            newURL = newURL + "&inOffice=false";
        }
        String msg = I18NUtil.getString("common_notice_downloading");
        // Shows a downloading notice with a duration argument of 30; the completion callback hides
        // it.
        ToastUtil.show(UCChatClient.context, msg, 30);
                        
        // The task is assigned before start, so the isAlive check above sees it on the next click.
        downloadTask = new DownloadFileTask(UCChatClient.context, newURL, cacheFile, fileSize, new DownloadOpenSysRecordingTaskCallBack(cacheFile));
        downloadTask.start();                        
    }	
	
	/**
	 * Reacts to the download task's events; completion, cancellation, failure and not-found each
	 * show a notice, while the length, progress and start events are ignored.
	 */
	class DownloadOpenSysRecordingTaskCallBack implements DownloadFileTaskCallBack {

		File mFile;
		
		public DownloadOpenSysRecordingTaskCallBack(File toFile){
			mFile = toFile;
		}
		
		@Override
		public void onFileLengthGot(int size) {
		}

		@Override
		public void onProgressUpdated(int progress) {
		}

		@Override
		public void onDownloadFileStarted() {
		}

		@Override
		public void onDownloadFileCompleted() {
			// A one-shot Swing Timer delays the follow-up by one second and runs it on the event
			// dispatch thread, where it replaces the downloading notice and opens the file.
			Timer timer = new Timer(1000, new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					try {
						ToastUtil.hide();
				        String msg = I18NUtil.getString("media_file_download_completed");
				        ToastUtil.show(UCChatClient.context, msg, 10);
		                Desktop.getDesktop().open(mFile);						
					} catch (Exception e) {
						Log.e(PhoneHistoryEntryPanel.class.getSimpleName(), "ERROR:" + e.getMessage(), e);
					}
				}
			});
			timer.setRepeats(false);
			timer.start();
		}

		@Override
		public void onDownloadFileCancelled() {
	        String msg = I18NUtil.getString("media_file_download_completed");
	        ToastUtil.show(UCChatClient.context, msg, 10);
		}

		@Override
		public void onDownloadFileFailed() {
	        ToastUtil.showErrorLong(I18NUtil.getString("media_download_failed"));
		}

		@Override
		public void onDownloadFileNotFound() {
	        ToastUtil.showErrorLong(I18NUtil.getString("media_file_download_not_found"));
		}
		
	}
	
	/**
	 * Converts mDataObj into the dialog's fields; any JSON or parse error is logged and leaves the
	 * fields as set before the failure, so initGUI still runs with partial data.
	 */
	private void handleData() {
		try {
			// Shared by the blacklist update time and each row's start time, both of which are
			// epoch milliseconds.
			SimpleDateFormat timeformatter = new SimpleDateFormat("yyyy/MM/dd HH:mm");
			
			if (mDataObj.has("blackList")) {
				JSONObject obj = mDataObj.getJSONObject("blackList");
				String phoneNum = obj.getString("number");
				String reason = obj.getString("reason");
				String dispName = obj.getString("updateUserDispName");
				String lastUpdateTime = obj.getString("lastUpdateTime");
				Date d = new Date();
				// lastUpdateTime arrives as a string of epoch milliseconds, so it is parsed before
				// formatting.
				d.setTime(Long.parseLong(lastUpdateTime));
				String formatTime = timeformatter.format(d);
				// The format arguments are the number, the formatted time, the updater's display
				// name and the reason, in that order.
				blockingInfo = String.format(I18NUtil.getString("outbound_check_blocking_alert"), phoneNum, formatTime, dispName, reason);
			}
			
			if (mDataObj.has("contactRecordSize")) {
				contactRecordSize = mDataObj.getInt("contactRecordSize");
			}
			
			if (mDataObj.has("contactRecords")) {
				boolean isOutboundFilterRecordingIncluded = PreferencesUtil.isOutboundFilterRecordingIncluded(UCChatClient.context);						
				// The sixth, recording column exists only when the preference is on; the row
				// arrays below must match this header width.
				if (isOutboundFilterRecordingIncluded) {
					contactRecordColumns = new String[]{I18NUtil.getString("outbound_check_contact_history_agent"), I18NUtil.getString("outbound_check_contact_history_phoneNumber"), I18NUtil.getString("outbound_check_contact_history_time"), I18NUtil.getString("outbound_check_contact_history_duration"), I18NUtil.getString("outbound_check_contact_history_result"), I18NUtil.getString("outbound_check_contact_history_recording")};
				} else {
					contactRecordColumns = new String[]{I18NUtil.getString("outbound_check_contact_history_agent"), I18NUtil.getString("outbound_check_contact_history_phoneNumber"), I18NUtil.getString("outbound_check_contact_history_time"), I18NUtil.getString("outbound_check_contact_history_duration"), I18NUtil.getString("outbound_check_contact_history_result")};
				}
				
				JSONArray ary = mDataObj.getJSONArray("contactRecords");
				if (isOutboundFilterRecordingIncluded) {
					contactRecordData = new Object[ary.length()][6];
				} else {
					contactRecordData = new Object[ary.length()][5];
				}
				// Keys missing from a record leave their cells null, which the table shows as
				// empty.
				for (int i = 0; i < ary.length(); i++) {
					JSONObject obj = ary.getJSONObject(i);
					String srcType = obj.getString("srcType");
					String srcExt = "";
					if (obj.has("srcExt")) {
						srcExt = obj.getString("srcExt");
					}
					// Column 0 defaults to the source extension, or an empty string, and is
					// replaced by the display name only for EMPLOYEE or LOCATION sources that send
					// one.
					contactRecordData[i][0] = srcExt;
					if ("EMPLOYEE".equals(srcType) || "LOCATION".equals(srcType)) {
						//show display name
						if (obj.has("srcDispName")) {
							contactRecordData[i][0] = obj.getString("srcDispName");
						}						
					}
					if (obj.has("dstDialExt")) {
						String dstDialExt = obj.getString("dstDialExt");
						// When the fuzzy-number preference is on, the dialed number goes through
						// FuzzyNumberUtil before display.
						if (PreferencesUtil.isFuzzyOutboundNumber(UCChatClient.context)) {
							dstDialExt = FuzzyNumberUtil.convert(dstDialExt);
						}
						contactRecordData[i][1] = dstDialExt;
					}
					if (obj.has("startTime")) {
						long t = obj.getLong("startTime");
						Date d = new Date();
						d.setTime(t);
						String formatTime = timeformatter.format(d);							
						contactRecordData[i][2] = formatTime;
					}
					if (obj.has("duration")) {
						contactRecordData[i][3] = obj.getString("duration");
					}
					if (obj.has("dialResult")) {
						int dialResult = obj.getInt("dialResult");
						// Maps the numeric dial result to a localized status label; any value with
						// no matching branch shows an empty string.
						CallResultType callType = CallResultType.getValue(dialResult);
						String result = "";
						if (callType == CallResultType.ANSWERED) {
							result = I18NUtil.getString("contactRecord_status_option_answered");
						} else if (callType == CallResultType.NO_ANSWERED) {
							result = I18NUtil.getString("contactRecord_status_option_noanswer");
						} else if (callType == CallResultType.BUSY) {
							result = I18NUtil.getString("contactRecord_status_option_busy");
						} else if (callType == CallResultType.DND) {
							result = I18NUtil.getString("contactRecord_status_option_dnd");
						} else if (callType == CallResultType.TRANSFER) {
							result = I18NUtil.getString("contactRecord_status_option_transferred");
						} else if (callType == CallResultType.CANCELED_CALLER_HANGUP) {
							result = I18NUtil.getString("contactRecord_status_option_canceled");
						} else if (callType == CallResultType.CANCELED_ANSWERED_ELSEWHERE) {
							result = I18NUtil.getString("contactRecord_status_option_answeredelsewhere");
						} else if (callType == CallResultType.BLOCKED) {
							result = I18NUtil.getString("contactRecord_status_option_block");
						} else if (callType == CallResultType.FAILED_UNKNOWN) {
							result = I18NUtil.getString("contactRecord_status_option_failed");
						} else if (callType == CallResultType.FAILED_ROUTIG_ERROR) {
							result = I18NUtil.getString("contactRecord_status_option_failed_routing_error");
						} else if (callType == CallResultType.FAILED_CONGESTION) {
							result = I18NUtil.getString("contactRecord_status_option_failed_congestion");
						} else if (callType == CallResultType.NO_DIAL_RUN_OUT_TIME) {
							result = I18NUtil.getString("contactRecord_status_option_totalTimeOver");
						} else if (callType == CallResultType.NO_DIAL_TIME_QUOTA_EXHAUSTED) {
							result = I18NUtil.getString("contactRecord_status_option_timeQuotaExhausted");
						} else if (callType == CallResultType.NO_DIAL_NO_PERMISSION) {
							result = I18NUtil.getString("contactRecord_status_option_noPermission");
						} else if (callType == CallResultType.NO_DIAL_IN_BLOCK_LIST) {
							result = I18NUtil.getString("contactRecord_status_option_inBlockList");
						} else if (callType == CallResultType.NO_DIAL_FORBIDDEN_TIME) {
							result = I18NUtil.getString("contactRecord_status_option_forbiddenTime");
						} else if (callType == CallResultType.NO_DIAL_WRONG_NO) {
							result = I18NUtil.getString("contactRecord_status_option_wrong_no");
						} else if (callType == CallResultType.NO_DIAL_EMP_OFF_DUTY) {
							result = I18NUtil.getString("contactRecord_status_option_emp_off_duty");
						} else if (callType == CallResultType.NO_DIAL_TRUNK_LINE_NOT_READY) {
							result = I18NUtil.getString("contactRecord_status_option_trunkLineNotReady");
						} else {
							result = "";
						}
						contactRecordData[i][4] = result;
					}
					if (isOutboundFilterRecordingIncluded) {						
						// A recording cell is created only when the key, site id and record id are
						// all present; otherwise the cell stays null and shows no play button.
						// startTime is read too, for the cache file name.
						if (obj.has("encodedRecordKey") && obj.has("recordSiteId") && obj.has("contactRecordId")) {
							RecordingItem item = new RecordingItem();							
							item.setKey(obj.getString("encodedRecordKey"));
							item.setSiteId(obj.getLong("recordSiteId"));
							item.setContactRecordId(obj.getLong("contactRecordId"));
							item.setStartTime(obj.getLong("startTime"));
							if (obj.has("recordFileSize")) {
								item.setFileSize(obj.getLong("recordFileSize"));
							}
							contactRecordData[i][5] = item;
						}
					}
				}
			}			
		} catch (Exception e) {
			Log.e(OutboundFilterDialog.class.getSimpleName(),  "ERROR:"+e.getMessage(),e);
		}
	}	
	
	/**
	 * Each button handler stores its code in mOK and disposes, which ends the modal wait in
	 * showDialog.
	 */
	private void btnAddToBlackListActionPerformed(ActionEvent evt) {
		mOK = 2;
		dispose();
	}	
	
	private void btnConfirmActionPerformed(ActionEvent evt) {
		mOK = 1;
		dispose();
	}
	
	private void btnCancelActionPerformed(ActionEvent evt) {
		mOK = 0;
		dispose();
	}
	
	@Override
	protected void onESCPressed(){
		mOK = 0;
		dispose();
	}

	
	/**
	 * Resets the result, then blocks on the modal setVisible until a handler disposes the dialog;
	 * any recording download still running is cancelled before the code is returned.
	 */
	public int showDialog() {
		mOK = 0;
		this.setVisible(true);
		if (downloadTask != null && downloadTask.isAlive()) {
			downloadTask.cancel();
		}
		return mOK;
	}

}

/*
 * Shows and drives the call view for one phone line, chosen by the index passed to the
 * constructor. Construction builds the Swing layout, the DTMF keypad overlay and a copy popup.
 * onShow registers a broadcast receiver for phone, photo, network and mic-level events, then calls
 * doAction, which reads the line's CallLine from PhoneAgent, fills in the caller's name, extension
 * and photo, and enables buttons by CallState. Most button clicks only send a request to
 * PhoneAgent or WebAgent; the broadcasts that follow update toggle states and a short tip text.
 * Two timer tasks on one shared daemon Timer hide the panel after an unanswered dial or a hangup,
 * and onClose unregisters the receiver and cancels them.
 */
package com.torbeto.ezuc.client.phone;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.LiteMyContact;
import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.chat.roomimpl.Chatroom;
import com.torbeto.ezuc.client.component.GradientPanel;
import com.torbeto.ezuc.client.component.HighlightToggleButton;
import com.torbeto.ezuc.client.component.PersonalPhoto;
import com.torbeto.ezuc.client.component.RoundedCornerPanel;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.GraphicUtil;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.ThumbnailCache;
import com.torbeto.ezuc.client.util.ToastUtil;
import com.torbeto.ezuc.client.util.simulate.BroadcastReceiver;
import com.torbeto.ezuc.client.util.simulate.Bundle;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Handler;
import com.torbeto.ezuc.client.util.simulate.Intent;
import com.torbeto.ezuc.client.util.simulate.IntentFilter;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.agent.CallLine;
import com.torbeto.mobile.ezuc.agent.PhoneAgent;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.PhoneLineInfo;
import com.torbeto.mobile.ezuc.db.UCDBChatRoom;
import com.torbeto.mobile.ezuc.db.UCDBExternalContact;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.phone.CallState;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.util.UCTimerTask;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.apache.commons.lang3.StringUtils;

/**
 * Overrides the BasePhonePanel hooks onShow, onHide, onClose, getViewId and doAction; each
 * instance stays bound to one line index for its whole life.
 */
public class PhonePanel extends BasePhonePanel {

	private static final long serialVersionUID = 4975577396828558640L;

	/**
	 * Fixed side length for both call-attribute text areas in the photo row; the mic bar's height
	 * is also derived from it.
	 */
	private static final int PHOTO_SIZE = 170;
	private static final String EMPTY_STR = " ";
	/**
	 * The three name lines get this as minimum and MAX_NAME_SIZE as maximum, so their height
	 * ranges from 25 to 50 pixels at a fixed 650-pixel width.
	 */
	private static final Dimension NAME_SIZE = new Dimension(650, 25);
	private static final Dimension MAX_NAME_SIZE = new Dimension(650, 50);
	/**
	 * Width of the horizontal rigid gap between the left text area and the caller photo.
	 */
	private static final int PHOTO_GAP = 30;
	private static final boolean TEST_FLAG = false;

	public static final String VIEW_PREFIX = "PhonePanel";
	/**
	 * Milliseconds a tip stays in phoneClickText before clickTextTimer blanks it; it is also the
	 * delay before the conference mute hint replaces the muted notice.
	 */
	private static final int MENU_CLICK_TIP_PERIOD = 3000;

	public static class DialogTag {
		public static final String TRANSFER = "1";
		public static final String INVITE = "2";
		public static final String SELECT_NUMBER = "3";
		public static final String TRANSFER_ACTION = "4";
		public static final String SELECT_MY_CONTACT = "5";
		public static final String SELECT_PHONE_ADDRESSBOOK = "6";
	}

	public static class ReturnType {
		public static final int CALLEND = 1;
		public static final int SWITCHMODE = 2;
	}

	public static class PhoneActionValue {
		public static final int NONE = 0;
		public static final int TRANSFER = 1;
		public static final int HARDPHONE = 2;
		public static final int INVITE = 3;
	}

	/**
	 * Created anew in each onShow, which first unregisters any earlier one so repeated shows don't
	 * stack receivers; onClose unregisters it.
	 */
	private PhoneBroadcastReceiver mReceiver;
	/**
	 * Each of these flags is set true only when the user's own toggle request is accepted, so the
	 * next matching broadcast shows a tip. The handler clears the flag afterwards, so changes made
	 * elsewhere update the button without any tip.
	 */
	private boolean showHoldMsg = false;
	private boolean showMuteMsg = false;
	private boolean showRecordingMsg = false;
	/**
	 * Watchdog armed by doAction when the line is IDLE or OUTGOING_CALL. Connecting, the
	 * call-employee done or fail events, hanging up, going idle and onClose all cancel it.
	 */
	private NewCallCheckTask newCallCheckTask = null;
	/**
	 * Armed 6 seconds after a hangup request to force cleanup if no IDLE state event has arrived
	 * by then; handleIdleState and onClose cancel it.
	 */
	private HangupCleanUpTask hangupCleanUpTask = null;
	/**
	 * One Timer runs both tasks; created as a daemon, it does not keep the JVM alive.
	 */
	private Timer phonePanelTimer = new Timer("PhonePanelTimer", true);
	/**
	 * Runs callTimeTimer, which refreshes the call duration label once a second.
	 */
	private Handler callTimeHandler = new Handler("CallTimeHandler3");
	/**
	 * Shows the line's current duration string and posts itself again after 1000 ms; the loop ends
	 * on its own once the line has no info. enableAction removes any pending run before posting a
	 * new one, so only one loop runs.
	 */
	private Runnable callTimeTimer = new Runnable() {
		public void run() {
			CallLine callLine = PhoneAgent.getInstance().getCallLine(mPhoneLineIndex);
			PhoneLineInfo info = callLine.getLineInfo();
			if (info != null) {
				String dislTime = info.getCallDuration();
				callTimer.setText(dislTime);
				callTimeHandler.postDelayed(this, 1000L);
			}
		}
	};

	/**
	 * Runs the delayed callbacks that change or clear the tip label.
	 */
	private Handler clickTextHandler = new Handler("ClickTextHandler");

	/**
	 * Clears the tip by setting a single space, the same text the label starts with, so it keeps
	 * its line height in the layout instead of collapsing.
	 */
	private Runnable clickTextTimer = new Runnable() {
		public void run() {
			phoneClickText.setText(" ");
		}
	};
	
	/**
	 * Second stage of the muted notice on a conference line: it swaps in the first-time conference
	 * mute hint, then chains clickTextTimer to clear it one period later, so two messages show for
	 * about three seconds each.
	 */
	private Runnable clickTextTimer2 = new Runnable() {
		public void run() {
			phoneClickText.setText(I18NUtil.getString("setting_notice_conf_mute_first_time"));
			clickTextHandler.postDelayed(clickTextTimer, MENU_CLICK_TIP_PERIOD);
		}
	};

	/**
	 * Every PhoneAgent lookup uses this index, and the "line" extra of line-scoped broadcasts is
	 * compared against it.
	 */
	private int mPhoneLineIndex;
	/**
	 * Last line info shown, passed to hidePhonePanel; updateCurrentLineInfo sets it and the idle
	 * handling clears it after hiding the panel.
	 */
	private PhoneLineInfo mLineInfo;

	/**
	 * DTMF keypad, placed in layeredPane in front of the background while open; menuOn records
	 * whether it is currently added.
	 */
	private KeypadPanelForDtmf menu;
	/**
	 * Reader started by applyDemoVideo, whose decoded frames replace the caller photo; onClose and
	 * the idle handling stop it and clear the field.
	 */
	private MjpegReader mMjpegReader;
	/**
	 * Right-click menu with a single Copy item, shown over whichever read-only field has a
	 * non-blank selection.
	 */
	private JPopupMenu popupMenu;

	private JMenuItem miCopy;

	private RoundedCornerPanel jPanel3;

	private JTextArea callAttrPanel;
	private JLabel callTimer;
	private JTextField phoneOtherName;
	private JTextField phoneGivenName;
	private JTextField phoneOtherExt;
	private JLabel phoneClickText;
	private JPanel toolbarTalking;
	private JPanel toolbarCommand;
	private HighlightToggleButton lblGotoChatroom;
	private HighlightToggleButton phoneMute;
	private HighlightToggleButton phoneHold;
	private HighlightToggleButton phoneRecording;
	private HighlightToggleButton phoneKeypad;
	private JSeparator jSeparator3;
	private JSeparator jSeparator4;
	private JLabel phoneHangup;
	private JLabel phoneTransfer;
	private JLabel phoneMeeting;
	private PersonalPhoto phoneOtherPhoto;
	/**
	 * True while the keypad is inside layeredPane; it stops the keypad from being added twice or
	 * removed when it is not shown.
	 */
	private boolean menuOn = false;
	private JLayeredPane layeredPane;
	/**
	 * The click handlers dispose any earlier dialog, show a new one and drop the reference once
	 * setVisible returns; onClose disposes one still held.
	 */
	private TransferDialog transferDialog;
	private ConferenceDialog conferenceDialog;
	private JProgressBar micLevelBar;
	/**
	 * The field whose selection the Copy item copies; each field's right-click handler sets it
	 * just before opening the popup.
	 */
	private JTextComponent selectedTextField;

	/**
	 * Builds the layout first, then the keypad and the popup; no events are received until onShow
	 * registers the receiver.
	 */
	public PhonePanel(int phoneLineIndex) {
		super();
		this.mPhoneLineIndex = phoneLineIndex;
		initGUI();
		initMenu();
		initPopupMenu();
	}

	/**
	 * If creating the keypad throws, the stack trace is printed and construction goes on with menu
	 * still unset.
	 */
	private void initMenu() {
		try {
			menu = new KeypadPanelForDtmf();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The Copy action puts the current selection of selectedTextField on the system clipboard; it
	 * does nothing until some field has opened the popup.
	 */
	private void initPopupMenu() {
		miCopy = new JMenuItem();
		miCopy.setText(I18NUtil.getString("common_btn_copy"));
		miCopy.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				if (selectedTextField != null) {
					String selection = selectedTextField.getSelectedText();
					StringSelection stringSelection = new StringSelection(
							selection);
					Clipboard clipboard = Toolkit.getDefaultToolkit()
							.getSystemClipboard();
					clipboard.setContents(stringSelection, null);
				}
			}
		});

		popupMenu = new JPopupMenu();
		popupMenu.add(miCopy);
	}

	/**
	 * Builds one column in bgPanel, using the counter y for rows: top spacer, call timer, photo
	 * row, three name lines, tip label with the talking toolbar, command toolbar, bottom spacer.
	 * The spacers have weighty 2.0, against 0.5 or 0.25 for the content rows, so most spare height
	 * goes above and below the content and keeps it centered. Any exception is printed and leaves
	 * the panel partly built.
	 */
	private void initGUI() {
		try {
			BorderLayout thisLayout = new BorderLayout();

			this.setLayout(thisLayout);

			layeredPane = new JLayeredPane();
			layeredPane.setLayout(new GridBagLayout());
			add(layeredPane);

			// 背景(中層)
			JPanel bgPanel = new GradientPanel(1,
					new Color(0x808080), new Color(0x000000));

			// The background fills its grid cell in both directions, so it covers the whole
			// layered pane. The trailing 1 is the insertion position; the keypad later goes in at
			// position 0, which a JLayeredPane paints in front.
			this.layeredPane.add(bgPanel, new GridBagConstraints(
					0,
					0,
					6,
					6,
					1.0,
					1.0,
					GridBagConstraints.CENTER,
					GridBagConstraints.BOTH,
					new Insets(0, 0, 0, 0),
					0, 0), 1);

			bgPanel.setLayout(new GridBagLayout());

			// Each y++ puts the next component one grid row lower, so moving these blocks changes
			// their order in the column.
			int y = 0;

			JPanel gap = new JPanel();
			gap.setOpaque(false);
			bgPanel.add(gap, new GridBagConstraints(
					0,
					y++,
					1,
					1,
					1.0,
					2.0,
					GridBagConstraints.CENTER,
					GridBagConstraints.HORIZONTAL,
					new Insets(10, 0, 10, 0),
					0, 0));

			// "00:00" is only an initial value; initDisplay blanks it on show, and callTimeTimer
			// fills it once the call is connected or held.
			this.callTimer = new JLabel();
			this.callTimer.setFont(UIConstants.FONT_16_BOLD);
			this.callTimer.setText("00:00");
			this.callTimer.setForeground(Color.LIGHT_GRAY);
			bgPanel.add(this.callTimer, new GridBagConstraints(
					0,
					y++,
					1,
					1,
					1.0,
					0.5,
					GridBagConstraints.CENTER,
					GridBagConstraints.NONE,
					new Insets(10, 0, 10, 0),
					0, 0));

			JPanel topPanel = new JPanel();
			topPanel.setOpaque(false);
			topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.X_AXIS));

			// Same fixed size as callAttrPanel on the other side of the photo; it never gets text
			// here, so it only balances the row.
			JTextArea leftCallAttrPanel = new JTextArea();
			leftCallAttrPanel.setPreferredSize(new Dimension(PHOTO_SIZE,
					PHOTO_SIZE));
			leftCallAttrPanel.setMaximumSize(new Dimension(PHOTO_SIZE,
					PHOTO_SIZE));
			leftCallAttrPanel.setMinimumSize(new Dimension(PHOTO_SIZE,
					PHOTO_SIZE));
			leftCallAttrPanel.setOpaque(false);
			leftCallAttrPanel.setForeground(Color.WHITE);
			leftCallAttrPanel.setFont(UIConstants.FONT_14_PLAIN);
			leftCallAttrPanel.setBorder(null);
			leftCallAttrPanel.setEditable(false);
			topPanel.add(leftCallAttrPanel);

			topPanel.add(Box.createRigidArea(new Dimension(PHOTO_GAP, 0)));

			// getCallerPhoto comes from the base class; setCallerPhoto and fetchPhoto later change
			// the image it shows.
			phoneOtherPhoto = getCallerPhoto();
			topPanel.add(phoneOtherPhoto);
			
			topPanel.add(Box.createRigidArea(new Dimension(10, 0)));

			// Paints the bar itself: dark gray background, then a red block rising from the bottom
			// whose height is value divided by maximum, times the bar height. At the 130-pixel
			// height set below, a value of 50 out of 100 gives filledHeight 65, so red covers y 65
			// to 130.
			this.micLevelBar = new JProgressBar(JProgressBar.VERTICAL, 0, 100) {
				@Override
				protected void paintComponent(Graphics g) {
					int value = getValue();
					int height = getHeight();
					int filledHeight = (int) (height
							* ((double) value / getMaximum()));

					// 畫背景
					g.setColor(Color.DARK_GRAY);
					g.fillRect(0, 0, getWidth(), getHeight());

					// 畫音量長條
					g.setColor(Color.RED);
					g.fillRect(0, height - filledHeight, getWidth(),
							filledHeight);
				}
			};
			this.micLevelBar.setBorder(BorderFactory.createEmptyBorder(1, 1, 1,1));
			// 6 pixels wide and PHOTO_SIZE minus 40, that is 130 pixels, high; equal preferred,
			// minimum and maximum sizes stop BoxLayout from stretching it.
			Dimension narrowSize = new Dimension(6, PHOTO_SIZE - 40);
			this.micLevelBar.setPreferredSize(narrowSize);
			this.micLevelBar.setMinimumSize(narrowSize);
			this.micLevelBar.setMaximumSize(narrowSize);
			this.micLevelBar.setForeground(Color.RED);
			this.micLevelBar.setBackground(Color.DARK_GRAY);
			this.micLevelBar.setStringPainted(false);
			topPanel.add(this.micLevelBar);

			topPanel.add(Box.createRigidArea(new Dimension(20, 0)));

			this.callAttrPanel = new JTextArea();
			this.callAttrPanel.setPreferredSize(new Dimension(PHOTO_SIZE,
					PHOTO_SIZE));
			this.callAttrPanel.setMaximumSize(new Dimension(PHOTO_SIZE,
					PHOTO_SIZE));
			this.callAttrPanel.setMinimumSize(new Dimension(PHOTO_SIZE,
					PHOTO_SIZE));
			this.callAttrPanel.setOpaque(false);
			this.callAttrPanel.setForeground(Color.WHITE);
			this.callAttrPanel.setFont(UIConstants.FONT_14_PLAIN);
			this.callAttrPanel.setBorder(null);
			this.callAttrPanel.setEditable(false);
			// A right click opens Copy only when the selection is not blank, so Copy never gets an
			// empty selection. A double click selects all the text, so the whole value can then be
			// copied.
			this.callAttrPanel.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent evt) {
					if (SwingUtilities.isRightMouseButton(evt)) {
						String selection = callAttrPanel.getSelectedText();
						if (StringUtils.isNotBlank(selection)) {
							selectedTextField = callAttrPanel;
							popupMenu.show(callAttrPanel, evt.getX(),
									evt.getY());
						}
					}

					if (evt.getClickCount() == 2) {
						callAttrPanel.selectAll();
					}
				}
			});
			topPanel.add(this.callAttrPanel);

			bgPanel.add(topPanel, new GridBagConstraints(
					0,
					y++,
					1,
					1,
					1.0,
					0.5,
					GridBagConstraints.CENTER,
					GridBagConstraints.NONE,
					new Insets(10, 0, 10, 0),
					0, 0));

			// Top name line, showing title[0] of the line's display name and hidden when that
			// entry is blank. It is a read-only text field, so its text can be selected and copied
			// through the popup.
			this.phoneOtherName = new JTextField();
			this.phoneOtherName
					.setHorizontalAlignment(SwingConstants.HORIZONTAL);
			this.phoneOtherName.setFont(UIConstants.FONT_16_BOLD);
			this.phoneOtherName.setText("xxx");
			this.phoneOtherName.setForeground(Color.LIGHT_GRAY);
			this.phoneOtherName.setBackground(Color.BLUE);
			this.phoneOtherName.setBorder(null);
			this.phoneOtherName.setOpaque(false);
			this.phoneOtherName.setEditable(false);
			this.phoneOtherName.setMaximumSize(MAX_NAME_SIZE);
			this.phoneOtherName.setMinimumSize(NAME_SIZE);
			this.phoneOtherName.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent evt) {
					if (SwingUtilities.isRightMouseButton(evt)) {
						String selection = phoneOtherName.getSelectedText();
						if (StringUtils.isNotBlank(selection)) {
							selectedTextField = phoneOtherName;
							popupMenu.show(phoneOtherName,
									evt.getX(), evt.getY());
						}
					}

					if (evt.getClickCount() == 2) {
						phoneOtherName.selectAll();
					}
				}
			});
			bgPanel.add(PhonePanel.this.phoneOtherName,
					new GridBagConstraints(
							0,
							y++,
							1,
							1,
							1.0,
							0.25,
							GridBagConstraints.CENTER,
							GridBagConstraints.NONE,
							new Insets(5, 0, 5, 0),
							0, 0));

			// Second line, filled from title[1] and hidden when blank; selection and Copy work as
			// for the name above.
			this.phoneGivenName = new JTextField();
			this.phoneGivenName
					.setHorizontalAlignment(SwingConstants.HORIZONTAL);
			this.phoneGivenName.setFont(UIConstants.FONT_16_BOLD);
			this.phoneGivenName.setText("Demo User");
			this.phoneGivenName.setForeground(Color.LIGHT_GRAY);
			this.phoneGivenName.setBackground(Color.BLUE);
			this.phoneGivenName.setBorder(null);
			this.phoneGivenName.setOpaque(false);
			this.phoneGivenName.setEditable(false);
			this.phoneGivenName.setMaximumSize(MAX_NAME_SIZE);
			this.phoneGivenName.setMinimumSize(NAME_SIZE);
			this.phoneGivenName.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent evt) {
					if (SwingUtilities.isRightMouseButton(evt)) {
						String selection = phoneGivenName.getSelectedText();
						if (StringUtils.isNotBlank(selection)) {
							selectedTextField = phoneGivenName;
							popupMenu.show(phoneGivenName,
									evt.getX(), evt.getY());
						}
					}

					if (evt.getClickCount() == 2) {
						phoneGivenName.selectAll();
					}
				}
			});
			bgPanel.add(PhonePanel.this.phoneGivenName,
					new GridBagConstraints(
							0,
							y++,
							1,
							1,
							1.0,
							0.25,
							GridBagConstraints.CENTER,
							GridBagConstraints.NONE,
							new Insets(5, 0, 5, 0),
							0, 0));

			// Third line, filled from title[2]; for a call not flagged as incoming,
			// handleIncomingState puts the line's number here if the field is still blank.
			this.phoneOtherExt = new JTextField();
			this.phoneOtherExt.setHorizontalAlignment(SwingConstants.HORIZONTAL);
			this.phoneOtherExt.setFont(UIConstants.FONT_16_BOLD);
			this.phoneOtherExt.setText("613");
			this.phoneOtherExt.setForeground(Color.LIGHT_GRAY);
			this.phoneOtherExt.setBackground(Color.BLUE);
			this.phoneOtherExt.setBorder(null);
			this.phoneOtherExt.setOpaque(false);
			this.phoneOtherExt.setEditable(false);
			this.phoneOtherExt.setMaximumSize(MAX_NAME_SIZE);
			this.phoneOtherExt.setMinimumSize(NAME_SIZE);
			this.phoneOtherExt.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent evt) {
					if (SwingUtilities.isRightMouseButton(evt)) {
						String selection = phoneOtherExt.getSelectedText();
						if (StringUtils.isNotBlank(selection)) {
							selectedTextField = phoneOtherExt;
							popupMenu.show(phoneOtherExt,
									evt.getX(), evt.getY());
						}
					}

					if (evt.getClickCount() == 2) {
						phoneOtherExt.selectAll();
					}
				}
			});
			bgPanel.add(PhonePanel.this.phoneOtherExt,
					new GridBagConstraints(
							0,
							y++,
							1,
							1,
							1.0,
							0.25,
							GridBagConstraints.CENTER,
							GridBagConstraints.NONE,
							new Insets(5, 0, 5, 0),
							0, 0));

			// Holds the tip label in row 0 and the talking toolbar in row 1, so tips appear just
			// above the buttons.
			final JPanel toolBarFullPanel = new JPanel();
			toolBarFullPanel.setLayout(new GridBagLayout());
			toolBarFullPanel.setOpaque(false);

			// ============= 訊息提示 start ========
			this.phoneClickText = new JLabel();
			// Click handlers and broadcasts put short notices here, and the timed callbacks above
			// clear them.
			this.phoneClickText.setText(" ");
			this.phoneClickText.setFont(UIConstants.FONT_14_PLAIN);
			this.phoneClickText.setForeground(Color.LIGHT_GRAY);
			toolBarFullPanel.add(this.phoneClickText, new GridBagConstraints(
					0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
					GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

			// ============= 訊息提示 end ==========

			// =============Talking 操作 start ==========
			this.toolbarTalking = new JPanel();
			// Holds the rounded jPanel3 with the chat, mute, record, hold and keypad toggles; its
			// 650-pixel minimum width matches the name lines.
			FlowLayout toolbarTalkingLayout = new FlowLayout();
			toolbarTalkingLayout.setHgap(12);
			this.toolbarTalking.setLayout(toolbarTalkingLayout);
			this.toolbarTalking.setMinimumSize(new Dimension(650, 80));

			toolBarFullPanel.add(this.toolbarTalking, new GridBagConstraints(
					0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
					GridBagConstraints.NONE, new Insets(10, 0, 0, 0), 0, 0));

			bgPanel.add(toolBarFullPanel, new GridBagConstraints(
					0,
					y++,
					1,
					1,
					1.0,
					0.5,
					GridBagConstraints.CENTER,
					GridBagConstraints.NONE,
					new Insets(10, 0, 10, 0),
					0, 0));

			this.toolbarTalking.setOpaque(false);
			// After the normal rounded painting, draws a vertical line one pixel left of each
			// visible child from the second on. With the layout's 1-pixel hgap, each line falls in
			// the gap between two buttons; a hidden child gets no line.
			this.jPanel3 = new RoundedCornerPanel(6, 1.0f, new Color(0x5A5B5B)) {
				@Override
				protected void paintComponent(Graphics g) {
					super.paintComponent(g);

					// 繪製子面板間的分隔線
					int count = getComponentCount();
					if (count > 1) {
						g.setColor(new Color(90, 91, 91)); // #5A5B5B
						for (int i = 1; i < count; i++) { // 從第二個開始畫（前提是你不要第一個前有線）
							Component comp = getComponent(i);
							// 畫左邊的直線
							if (comp.isVisible()) {
								g.drawLine(comp.getX() - 1, 0, comp.getX() - 1,
										this.getHeight());
							}
						}
					}
				}
			};

			this.toolbarTalking.add(this.jPanel3);
			FlowLayout jPanel3Layout = new FlowLayout();
			jPanel3Layout.setVgap(0);
			jPanel3Layout.setHgap(1);
			this.jPanel3.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
			this.jPanel3.setOpaque(false);
			this.jPanel3.setLayout(jPanel3Layout);

			// Goto Chatroom
			this.lblGotoChatroom = new HighlightToggleButton(
					UIConstants.COLOR_ENTERED_ITEM_FROM,
					UIConstants.COLOR_ENTERED_ITEM_TO,
					UIConstants.COLOR_ENTERED_ITEM_FROM,
					UIConstants.COLOR_ENTERED_ITEM_FROM);
			// Its text switches between the chat-room label and the call-list label in
			// updateCurrentLineInfo, depending on whether the line has a jid.
			this.jPanel3.add(lblGotoChatroom);
			this.lblGotoChatroom.setToolTipText(I18NUtil
					.getString("chatroom_btn_switch_to_chat_view")); /*
																	 * 回到聊天室(工具提
																	 * 示)
																	 */
			this.lblGotoChatroom.setIcon(UIConstants.ICON_CHAT_NORMAL);
			this.lblGotoChatroom.setText(I18NUtil
					.getString("call_back_to_chatroom"));
			this.lblGotoChatroom
					.setForeground(UIConstants.COLOR_ITEM_FOREGROUND);
			this.lblGotoChatroom
					.setHorizontalAlignment(SwingConstants.HORIZONTAL); // CENTER
			this.lblGotoChatroom
					.setHorizontalTextPosition(SwingConstants.HORIZONTAL); // CENTER
			this.lblGotoChatroom
					.setVerticalTextPosition(SwingConstants.BOTTOM);
			this.lblGotoChatroom.setPreferredSize(new Dimension(64, 64));
			this.lblGotoChatroom.setCursor(new Cursor(Cursor.HAND_CURSOR));
			this.lblGotoChatroom.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					onClickChatroomButton();
				}
			});
			// Each toolbar button binds an Alt shortcut with WHEN_IN_FOCUSED_WINDOW, so the key
			// works from any focused component in the window; the action-map key must equal the
			// input-map string.
			KeyStroke callbackKey = KeyStroke.getKeyStroke(KeyEvent.VK_C,
					InputEvent.ALT_DOWN_MASK);
			this.lblGotoChatroom.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
					.put(callbackKey, "Alt+C");
			this.lblGotoChatroom.getActionMap().put("Alt+C", new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					onClickChatroomButton();
				}
			});

			// Mute
			this.phoneMute = new HighlightToggleButton(
					UIConstants.COLOR_ENTERED_ITEM_FROM,
					UIConstants.COLOR_ENTERED_ITEM_TO,
					UIConstants.COLOR_SELECTED_ITEM_FROM,
					UIConstants.COLOR_SELECTED_ITEM_TO);
			// A click only asks PhoneAgent to toggle mute. The selection is set by the
			// PHONE_MUTE_CHANGED broadcast, or read back from the line at once when the request is
			// refused.
			this.jPanel3.add(this.phoneMute);
			this.phoneMute.setIcon(UIConstants.ICON_MUTE_ON);
			this.phoneMute.setSelectedIcon(UIConstants.ICON_MUTE_ON);
			this.phoneMute.setDisabledIcon(UIConstants.ICON_MUTE_OFF);
			this.phoneMute.setText(I18NUtil.getString("call_btn_mute")); /* 靜音 */
			this.phoneMute.setForeground(UIConstants.COLOR_ITEM_FOREGROUND);
			this.phoneMute.setHorizontalAlignment(SwingConstants.HORIZONTAL); // CENTER
			this.phoneMute.setHorizontalTextPosition(SwingConstants.HORIZONTAL); // CENTER
			this.phoneMute.setVerticalTextPosition(SwingConstants.BOTTOM);
			this.phoneMute.setPreferredSize(new Dimension(64, 64));
			this.phoneMute.setCursor(new Cursor(Cursor.HAND_CURSOR));
			this.phoneMute.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					onClickMuteButton();
				}
			});
			KeyStroke muteKey = KeyStroke.getKeyStroke(KeyEvent.VK_M,
					InputEvent.ALT_DOWN_MASK);
			this.phoneMute.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
					muteKey, "Alt+M");
			this.phoneMute.getActionMap().put("Alt+M", new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					onClickMuteButton();
				}
			});

			// Recording
			this.phoneRecording = new HighlightToggleButton(
					UIConstants.COLOR_ENTERED_ITEM_FROM,
					UIConstants.COLOR_ENTERED_ITEM_TO,
					UIConstants.COLOR_SELECTED_ITEM_FROM,
					UIConstants.COLOR_SELECTED_ITEM_TO);
			// The click checks the recording license and the hold state before asking PhoneAgent,
			// and forces this toggle off when either check blocks the request.
			this.jPanel3.add(this.phoneRecording);
			this.phoneRecording.setIcon(UIConstants.ICON_RECORDING_ON);
			this.phoneRecording.setSelectedIcon(UIConstants.ICON_RECORDING_ON);
			this.phoneRecording.setDisabledIcon(UIConstants.ICON_RECORDING_OFF);
			this.phoneRecording.setText(I18NUtil.getString("call_btn_record")); /* 錄音 */
			this.phoneRecording
					.setForeground(UIConstants.COLOR_ITEM_FOREGROUND);
			this.phoneRecording.setHorizontalAlignment(SwingConstants.HORIZONTAL); // CENTER
			this.phoneRecording
					.setHorizontalTextPosition(SwingConstants.HORIZONTAL); // CENTER
			this.phoneRecording.setVerticalTextPosition(SwingConstants.BOTTOM);
			this.phoneRecording.setPreferredSize(new Dimension(64, 64));
			this.phoneRecording.setCursor(new Cursor(Cursor.HAND_CURSOR));
			this.phoneRecording.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					onClickRecording();
				}
			});
			KeyStroke recorderKey = KeyStroke.getKeyStroke(KeyEvent.VK_R,
					InputEvent.ALT_DOWN_MASK);
			this.phoneRecording.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
					.put(recorderKey, "Alt+R");
			this.phoneRecording.getActionMap().put("Alt+R", new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					onClickRecording();
				}
			});

			// Hold
			this.phoneHold = new HighlightToggleButton(
					UIConstants.COLOR_ENTERED_ITEM_FROM,
					UIConstants.COLOR_ENTERED_ITEM_TO,
					UIConstants.COLOR_SELECTED_ITEM_FROM,
					UIConstants.COLOR_SELECTED_ITEM_TO);
			// Its selection follows the line's HOLD state, set from handleHoldState, enableAction
			// and a refused request.
			this.jPanel3.add(this.phoneHold);
			this.phoneHold.setIcon(UIConstants.ICON_HOLD_ON);
			this.phoneHold.setSelectedIcon(UIConstants.ICON_HOLD_ON);
			this.phoneHold.setDisabledIcon(UIConstants.ICON_HOLD_OFF);
			this.phoneHold.setText(I18NUtil.getString("call_btn_hold")); /* 保留 */
			this.phoneHold.setForeground(UIConstants.COLOR_ITEM_FOREGROUND);
			this.phoneHold.setHorizontalAlignment(SwingConstants.HORIZONTAL); // CENTER
			this.phoneHold.setHorizontalTextPosition(SwingConstants.HORIZONTAL); // CENTER
			this.phoneHold.setVerticalTextPosition(SwingConstants.BOTTOM);
			this.phoneHold.setPreferredSize(new Dimension(64, 64));
			this.phoneHold.setCursor(new Cursor(Cursor.HAND_CURSOR));
			this.phoneHold.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					onClickHoldButton();
				}
			});
			KeyStroke holdKey = KeyStroke.getKeyStroke(KeyEvent.VK_H,
					InputEvent.ALT_DOWN_MASK);
			this.phoneHold.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
					holdKey, "Alt+H");
			this.phoneHold.getActionMap().put("Alt+H", new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					onClickHoldButton();
				}
			});

			// Opens or closes the DTMF overlay; unlike the other toggles it paints no border,
			// focus ring or content fill.
			this.phoneKeypad = new HighlightToggleButton(
					UIConstants.COLOR_ENTERED_ITEM_FROM,
					UIConstants.COLOR_ENTERED_ITEM_TO,
					UIConstants.COLOR_SELECTED_ITEM_FROM,
					UIConstants.COLOR_SELECTED_ITEM_TO);
			this.jPanel3.add(this.phoneKeypad);
			this.phoneKeypad.setBorderPainted(false);
			this.phoneKeypad.setFocusPainted(false);
			this.phoneKeypad.setContentAreaFilled(false);
			this.phoneKeypad.setFont(UIConstants.FONT_12_PLAIN);
			this.phoneKeypad.setIcon(UIConstants.ICON_KEYPAD);
			this.phoneKeypad.setText(I18NUtil.getString("call_btn_keypad")); /* 撥號鍵盤 */
			this.phoneKeypad.setForeground(UIConstants.COLOR_ITEM_FOREGROUND);
			this.phoneKeypad.setHorizontalAlignment(SwingConstants.HORIZONTAL); // CENTER
			this.phoneKeypad.setHorizontalTextPosition(SwingConstants.HORIZONTAL); // CENTER
			this.phoneKeypad.setVerticalTextPosition(SwingConstants.BOTTOM);
			this.phoneKeypad.setPreferredSize(new Dimension(64, 64));
			this.phoneKeypad.setCursor(new Cursor(Cursor.HAND_CURSOR));
			this.phoneKeypad.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent evt) {
					onClickKeyboardButton();
				}
			});
			KeyStroke keypadKey = KeyStroke.getKeyStroke(KeyEvent.VK_K,
					InputEvent.ALT_DOWN_MASK);
			this.phoneKeypad.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
					.put(keypadKey, "Alt+K");
			this.phoneKeypad.getActionMap().put("Alt+K", new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					onClickKeyboardButton();
				}
			});
			// =============Talking 操作 end ==========

			// =============指令操作列 start ==========
			this.toolbarCommand = new JPanel();
			// Holds hangup, transfer and conference as plain labels driven by mouse listeners,
			// with a vertical separator before transfer and another before conference.
			// enableAction hides each separator together with the label after it.
			FlowLayout toolbarCommandLayout = new FlowLayout();
			toolbarCommandLayout.setHgap(12);
			this.toolbarCommand.setLayout(toolbarCommandLayout);
			this.toolbarCommand.setMinimumSize(new Dimension(650, 60));

			bgPanel.add(this.toolbarCommand, new GridBagConstraints(
					0,
					y++,
					1,
					1,
					1.0,
					0.5,
					GridBagConstraints.CENTER,
					GridBagConstraints.NONE,
					new Insets(0, 0, 0, 0),
					0, 0));

			this.toolbarCommand.setOpaque(false);

			// 掛斷 phoneHangup
			this.phoneHangup = new JLabel();
			// The icon follows hover and press, and the press, not the release, calls
			// onClickHangup; a disabled label ignores all three events.
			this.toolbarCommand.add(this.phoneHangup);
			this.phoneHangup.setToolTipText(I18NUtil
					.getString("call_btn_hangup")); /* 掛斷 */
			this.phoneHangup.setIcon(UIConstants.ICON_ENDCALL_NORMAL);
			this.phoneHangup.setCursor(new Cursor(Cursor.HAND_CURSOR));
			this.phoneHangup.addMouseListener(new MouseAdapter() {
				public void mouseEntered(MouseEvent evt) {
					if (PhonePanel.this.phoneHangup.isEnabled()) {
						PhonePanel.this.phoneHangup
								.setIcon(UIConstants.ICON_ENDCALL_OVER);
					}
				}

				public void mouseExited(MouseEvent evt) {
					if (PhonePanel.this.phoneHangup.isEnabled()) {
						PhonePanel.this.phoneHangup
								.setIcon(UIConstants.ICON_ENDCALL_NORMAL);
					}
				}
				
				public void mousePressed(MouseEvent evt) {
					if (PhonePanel.this.phoneHangup.isEnabled()) {
						PhonePanel.this.phoneHangup
								.setIcon(UIConstants.ICON_ENDCALL_CLICK);
						PhonePanel.this.onClickHangup();
					}
				}
			});
			
			jSeparator3 = new JSeparator();
			this.toolbarCommand.add(jSeparator3);
			jSeparator3.setOrientation(SwingConstants.VERTICAL);
			jSeparator3.setPreferredSize(Chatroom.SIZE_SEPARATOR);
			jSeparator3.setForeground(Chatroom.FOREGROUND_SEPARATOR);
			jSeparator3.setBackground(Chatroom.BACKGROUND_SEPARATOR);
			
			// 轉接 phoneTransfer
			this.phoneTransfer = new JLabel();
			// Same hover and press handling as hangup; enableAction shows it only when transfer is
			// available and the call is INCALL or HOLD.
			this.toolbarCommand.add(this.phoneTransfer);
			this.phoneTransfer.setToolTipText(I18NUtil
					.getString("call_btn_transfer")); /* 轉接 */
			this.phoneTransfer.setIcon(UIConstants.ICON_TRANSFER_NORMAL);
			this.phoneTransfer.setCursor(new Cursor(Cursor.HAND_CURSOR));
			this.phoneTransfer.addMouseListener(new MouseAdapter() {
				public void mouseEntered(MouseEvent evt) {
					if (PhonePanel.this.phoneTransfer.isEnabled()) {
						PhonePanel.this.phoneTransfer
								.setIcon(UIConstants.ICON_TRANSFER_OVER);
					}
				}

				public void mouseExited(MouseEvent evt) {
					if (PhonePanel.this.phoneTransfer.isEnabled()) {
						PhonePanel.this.phoneTransfer
								.setIcon(UIConstants.ICON_TRANSFER_NORMAL);
					}
				}
				
				public void mousePressed(MouseEvent evt) {
					if (PhonePanel.this.phoneTransfer.isEnabled()) {
						PhonePanel.this.phoneTransfer
								.setIcon(UIConstants.ICON_TRANSFER_CLICK);
						PhonePanel.this.onClickTransfer();
					}
				}
			});
			
			jSeparator4 = new JSeparator();
			this.toolbarCommand.add(jSeparator4);
			jSeparator4.setOrientation(SwingConstants.VERTICAL);
			jSeparator4.setPreferredSize(Chatroom.SIZE_SEPARATOR);
			jSeparator4.setForeground(Chatroom.FOREGROUND_SEPARATOR);
			jSeparator4.setBackground(Chatroom.BACKGROUND_SEPARATOR);

			// 會議 phoneMeeting
			this.phoneMeeting = new JLabel();
			// Same pattern, calling onClickInvite on press; shown only when conference is
			// available and the call is INCALL or HOLD.
			this.toolbarCommand.add(this.phoneMeeting);
			this.phoneMeeting.setToolTipText(I18NUtil
					.getString("call_btn_invite_full")); /* 會議 */
			this.phoneMeeting.setIcon(UIConstants.ICON_MEETING_NORMAL);
			this.phoneMeeting.setCursor(new Cursor(Cursor.HAND_CURSOR));
			this.phoneMeeting.addMouseListener(new MouseAdapter() {
				public void mouseEntered(MouseEvent evt) {
					if (PhonePanel.this.phoneMeeting.isEnabled()) {
						PhonePanel.this.phoneMeeting
								.setIcon(UIConstants.ICON_MEETING_OVER);
					}
				}

				public void mouseExited(MouseEvent evt) {
					if (PhonePanel.this.phoneMeeting.isEnabled()) {
						PhonePanel.this.phoneMeeting
								.setIcon(UIConstants.ICON_MEETING_NORMAL);
					}
				}
				
				public void mousePressed(MouseEvent evt) {
					if (PhonePanel.this.phoneMeeting.isEnabled()) {
						PhonePanel.this.phoneMeeting
								.setIcon(UIConstants.ICON_MEETING_CLICK);
						PhonePanel.this.onClickInvite();
					}
				}
			});
			
			// Bottom spacer with the same weighty 2.0 as the top one, so the content stays
			// vertically centered.
			JPanel gap1 = new JPanel();
			gap1.setOpaque(false);
			bgPanel.add(gap1, new GridBagConstraints(
					0,
					y++,
					1,
					1,
					1.0,
					2.0,
					GridBagConstraints.CENTER,
					GridBagConstraints.HORIZONTAL,
					new Insets(10, 0, 10, 0),
					0, 0));

			// =============指令操作列 end ==========

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public String getViewId() {
		return VIEW_PREFIX + mPhoneLineIndex;
	}

	/**
	 * Replaces any earlier receiver and subscribes it to the phone, photo, network, call-employee,
	 * bridge, transfer, conference, participant and mic-level actions. initDisplay blanks the
	 * previous call's text before registration, and doAction runs last, after the receiver is
	 * registered.
	 */
	@Override
	public void onShow(Intent intent) {
		Log.i(PhonePanel.class.getSimpleName(), "PhonePanel onShow");

		if (mReceiver != null) {
			UCChatClient.context.unregisterReceiver(mReceiver);
		}
		
		mReceiver = new PhoneBroadcastReceiver();
		// Create Intent Filter.
		IntentFilter filter = new IntentFilter();

		filter.addAction("ezuc.intent.action.event.PHONE_MUTE_CHANGED");
		filter.addAction("ezuc.intent.action.event.PHONE_RECORDING_CHANGED");
		filter.addAction("ezuc.intent.action.event.PHONE_STATE_CHANGED");
		filter.addAction("ezuc.intent.action.event.PHONE_INFO_CHANGED");
		filter.addAction("ezuc.intent.action.event.CONTACT_PHOTO_CHANGED");
		filter.addAction("ezuc.intent.action.event.EXTERNAL_PHOTO_CHANGED");
		filter.addAction("ezuc.intent.action.event.UC_NETWORK_DISCONNECTED");
		filter.addAction("ezuc.intent.action.event.UC_NETWORK_CHANGED");
		filter.addAction("ezuc.intent.action.event.EXE_CALL_EMPLOYEE_FAIL"); /*
																		 * 撥號 API
																		 * 吐
																		 * FAIL(
																		 * 失敗)，
																		 * 必
																		 * 需關閉
																		 * Call
																		 * View
																		 */
		filter.addAction("ezuc.intent.action.event.EXE_CALL_EMPLOYEE_DONE");
		filter.addAction("ezuc.intent.action.event.PHONE_TWO_LINE_OPER_FAILED");
		filter.addAction("ezuc.intent.action.event.PHONE_CALL_BRIDGED");
		filter.addAction("ezuc.intent.action.event.PHONE_TWO_STEP_TRANSFER");
		
		filter.addAction("ezuc.intent.action.event.PHONE_INVITE_JOIN_MEETME");
		
		filter.addAction("ezuc.intent.action.event.CHAT_PARTICIPANT_CHANGED");
		
		filter.addAction("ezuc.intent.action.event.MIC_LEVEL_CHANGED");

		initDisplay();

		UCChatClient.context.registerReceiver(mReceiver, filter);

		this.phoneClickText.setText(" ");

		this.doAction();
	}

	/**
	 * Only closes the keypad; the receiver and both timer tasks stay active while the panel is
	 * hidden and are released in onClose.
	 */
	@Override
	public void onHide() {
		Log.i(PhonePanel.class.getSimpleName(), "PhonePanel onHide");
		closeDtmfMenu();
	}

	/**
	 * Removes the keypad, after its cleanup, only if it is shown. It always resets the keypad
	 * toggle to unselected and unhovered, so the button matches a closed keypad even when it was
	 * already closed.
	 */
	private void closeDtmfMenu() {
			if (this.menuOn) {
				this.menu.cleanup();
				this.layeredPane.remove(this.menu);
				this.menuOn = false;
			}
			
			this.phoneKeypad.setEntered(false);
			this.phoneKeypad.setSelected(false);

			this.phoneKeypad.revalidate();
			this.phoneKeypad.repaint();
	}

	/**
	 * Releases what onShow and the click handlers set up: dialogs, the receiver, the keypad, both
	 * tasks, the shared Timer and the frame reader. A cancelled java.util.Timer throws
	 * IllegalStateException on any later schedule call, so this panel cannot arm its tasks again
	 * after this.
	 */
	@Override
	public void onClose() {
		if (transferDialog != null) {
			transferDialog.dispose();
			transferDialog = null;
		}
		if (conferenceDialog != null) {
			conferenceDialog.dispose();
			conferenceDialog = null;
		}
		if (mReceiver != null) {
			UCChatClient.context.unregisterReceiver(mReceiver);
		}
		closeDtmfMenu();
		stopTimer(hangupCleanUpTask);
		stopTimer(newCallCheckTask);
		if (phonePanelTimer != null) {
			phonePanelTimer.cancel();
		}

		// Besides terminate, the reader thread is interrupted, so a blocking interruptible wait
		// also ends; the field is cleared so a later applyDemoVideo starts a new reader.
		if (mMjpegReader != null) {
			mMjpegReader.terminate();
			mMjpegReader.interrupt();
			mMjpegReader = null;
		}
	}

	/**
	 * Sets the text fields to a single space and all three toggles to unselected, so nothing from
	 * a previous call shows before doAction reloads the line.
	 */
	private void initDisplay() {
			this.phoneOtherName.setText(" ");
			this.phoneGivenName.setText(" ");
			this.phoneOtherExt.setText(" ");
			this.callTimer.setText(" ");
			this.phoneClickText.setText(" ");
			this.phoneMute.setSelected(false);
			this.phoneHold.setSelected(false);
			this.phoneRecording.setSelected(false);
	}

	/**
	 * Starts at most one reader. Each byte array it receives is decoded with ImageIO and passed to
	 * setCallerPhoto at the image's own width and height. An IOException while decoding is
	 * rethrown unchecked on the reader's thread.
	 */
	private void applyDemoVideo() {
		if (mMjpegReader == null) {
			mMjpegReader = new MjpegReader(new ImageReceiver() {
				public void onImageReceived(byte[] bytes) {
					ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
					try {
						BufferedImage b = ImageIO.read(bais);

						setCallerPhoto(b, b.getWidth(), b.getHeight());
					} catch (IOException e) {

						throw new RuntimeException(e);
					} finally {
						if (bais != null) {
							try {
								bais.close();
							} catch (IOException e) {
								;
							}
						}
					}
				}
			});

			mMjpegReader.start();
		}
	}

	/**
	 * Copies the three display-name parts into the name lines, hiding each line whose part is
	 * blank. It then picks the photo by the line's type: a contact looked up by jid, an external
	 * contact looked up by the id trimmed from the jid, a chat-room image built from the room's
	 * participants, one of three fixed icons, or the default thumbnail for any other type. Null
	 * info is logged and ignored, so the previous display stays.
	 */
	private void updateCurrentLineInfo(PhoneLineInfo lineInfo) {
		if (lineInfo == null) {
			Log.e(PhonePanel.class.getSimpleName(),
					"line info is null, please check .... ");
			return;
		}

		this.mLineInfo = lineInfo;

		// The array is read at indexes 0, 1 and 2, so it must hold at least three entries.
		String title[] = lineInfo.getDispName();

		if (StringUtils.isNotBlank(title[0])) {
			this.phoneOtherName.setText(title[0]);
			this.phoneOtherName.setVisible(true);
		} else {
			this.phoneOtherName.setVisible(false);
		}
		if (StringUtils.isNotBlank(title[1])) {
			this.phoneGivenName.setText(title[1]);
			this.phoneGivenName.setVisible(true);
		} else {
			this.phoneGivenName.setVisible(false);
		}
		if (StringUtils.isNotBlank(title[2])) {
			this.phoneOtherExt.setText(title[2]);
			this.phoneOtherExt.setVisible(true);
		} else {
			this.phoneOtherExt.setVisible(false);
		}
		
		Context ctx = UCChatClient.context;
		if (lineInfo.getType() == 1) {
			LiteContact contact = ContactManager.getContact(ctx, lineInfo.getJid()); 
			fetchPhoto(contact);
		} else if (lineInfo.getType() == 2) {
			setCallerPhoto(UIConstants.ICON_PHONE_PUBLIC_PHONE200.getImage());
		} else if (lineInfo.getType() == 6) {
			LiteMyContact myContact = UCDBExternalContact.getExternalContactById(UCChatClient.context, JidUtil.trimExternalContactId(lineInfo.getJid()));
			fetchPhoto(myContact);
		} else if (lineInfo.getType() == 8) {
			setCallerPhoto(UIConstants.ICON_USER_NONAME.getImage());
		} else if (lineInfo.getType() == 4) {
			List<String> participantJidList = UCDBChatRoom.findChatRoomParticipants(ctx, lineInfo.getJid());
			// The image is composed from the participant jids stored for the room whose id is the
			// line's jid.
			setCallerPhoto(GraphicUtil.getChatRoomImage(ctx, participantJidList, null, true, true));			
		} else if (lineInfo.getType() == 5) {
			setCallerPhoto(UIConstants.ICON_PHONE_CONFERENCE.getImage());
		} else {
			setCallerPhoto(ThumbnailCache.getInstance().getDefaultImage(ctx));
		}
		// Any non-null jid keeps the chat-room label; only a line without a jid shows the
		// call-list text.
		if (lineInfo.getJid() == null) {
			this.lblGotoChatroom.setText(I18NUtil
					.getString("call_back_to_phonelist")); /* 通話記錄 */
		} else {
			this.lblGotoChatroom.setText(I18NUtil
					.getString("call_back_to_chatroom"));
		}

	}

	/**
	 * Serves PHONE_INFO_CHANGED, which has no line check: it rereads this panel's own line and
	 * refreshes only text and photo, leaving the buttons as they are.
	 */
	private void loadLineInfo() {

		CallLine callLine = PhoneAgent.getInstance().getCallLine(
				mPhoneLineIndex);

		PhoneLineInfo lineInfo = callLine.getLineInfo();
		if (lineInfo == null) {
			Log.e(PhonePanel.class.getSimpleName(),
					"line info is null, please check .... ");
			return;
		}

		updateCurrentLineInfo(lineInfo);
	}

	/**
	 * Full refresh on show: line info, button states, the no-answer watchdog and the call-attached
	 * data. The watchdog is armed only for IDLE or OUTGOING_CALL and replaces any pending one. For
	 * example, showing the panel for an outgoing call schedules NewCallCheckTask 16 seconds later,
	 * and it hides the panel only if the line is IDLE by then.
	 */
	@Override
	protected void doAction() {
		
		
		CallLine callLine = PhoneAgent.getInstance().getCallLine(
				mPhoneLineIndex);

		PhoneLineInfo lineInfo = callLine.getLineInfo();
		if (lineInfo == null) {
			Log.e(PhonePanel.class.getSimpleName(),
					"line info is null, please check .... ");
			return;
		}

		this.updateCurrentLineInfo(lineInfo);

		CallState state = callLine.getState();
		boolean isMute = callLine.isMute();
		boolean isRecordingOn = callLine.isRecordingFlag();

		this.enableAction(lineInfo, state, isMute, isRecordingOn);

		if (state == CallState.IDLE || state == CallState.OUTGOING_CALL) {
			stopTimer(newCallCheckTask);
			newCallCheckTask = new NewCallCheckTask();
			phonePanelTimer.schedule(newCallCheckTask, 16000L);
		}
		// Call-attached data is shown only when the preference allows it and WebAgent holds some;
		// otherwise the area is emptied, so data from an earlier call does not remain.
		if (PreferencesUtil.isDisplayCallAttachedData()
				&& WebAgent.callAttachData != null) {
			callAttrPanel.setText(WebAgent.getCallAttachDataStr());
		} else {
			callAttrPanel.setText("");
		}

	}

	/**
	 * Dispatches on the intent action. Mute, recording and state events carry a "line" extra and
	 * are dropped unless it equals this panel's index. Photo, participant and bridge events
	 * instead compare jids or simply reread this panel's own line.
	 */
	private class PhoneBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// The selection comes from callLine.isMute(), not from the intent. A tip appears only
			// if this panel asked for the change. On a conference jid, with auto-mute off and the
			// first-time flag set, clickTextTimer2 follows the notice with the hint; otherwise the
			// notice clears after MENU_CLICK_TIP_PERIOD.
			if ("ezuc.intent.action.event.PHONE_MUTE_CHANGED".equals(action)) {
				Bundle bundle = intent.getExtras();
				if (bundle == null)
					return;

				int line = bundle.getInt("line");
				if (mPhoneLineIndex != line)
					return;

				CallLine callLine = PhoneAgent.getInstance().getCallLine(
						mPhoneLineIndex);
				boolean isMute = callLine.isMute();
				if (isMute) {
					phoneMute.setSelected(true);
					if (showMuteMsg) {
						phoneClickText.setText(I18NUtil
								.getString("call_notice_call_muted")); /* 通話已靜音 */
						PhoneLineInfo info = callLine.getLineInfo();
						if (info != null && !PreferencesUtil.isConfAutoMuteEnabled()
								&& JidUtil.isConfJid(info.getJid())
								&& PreferencesUtil.isConfMuteFirstTime()) { 
							clickTextHandler.postDelayed(clickTextTimer2,
									MENU_CLICK_TIP_PERIOD);
						} else {
							clickTextHandler.postDelayed(clickTextTimer,
									MENU_CLICK_TIP_PERIOD);
						}
					}
				} else {
					phoneMute.setSelected(false);
				}
				showMuteMsg = false;

			} else if ("ezuc.intent.action.event.PHONE_RECORDING_CHANGED"
					.equals(action)) {
				// Same pattern as mute, reading isRecordingFlag(); only recording turning on shows
				// a tip, and showRecordingMsg is cleared either way.
				Bundle bundle = intent.getExtras();
				if (bundle == null)
					return;
				int line = bundle.getInt("line");
				if (mPhoneLineIndex != line)
					return;
				CallLine callLine = PhoneAgent.getInstance().getCallLine(
						mPhoneLineIndex);
				boolean isRecordingOn = callLine.isRecordingFlag();
				if (isRecordingOn) {
					phoneRecording.setSelected(true);
					if (showRecordingMsg) {
						phoneClickText.setText(I18NUtil
								.getString("call_notice_call_recording_on")); /* 錄音 */
						clickTextHandler.postDelayed(clickTextTimer,
								MENU_CLICK_TIP_PERIOD);

					}
				} else {
					phoneRecording.setSelected(false);
				}
				showRecordingMsg = false;
			} else if ("ezuc.intent.action.event.PHONE_INFO_CHANGED".equals(action)) {

				loadLineInfo();

			} else if ("ezuc.intent.action.event.PHONE_STATE_CHANGED".equals(action)) {
				// The state is read from the line rather than the intent, so the newest state is
				// handled even for a late event. IDLE hides the panel, the other four refresh
				// buttons, and any other state is ignored.
				Bundle bundle = intent.getExtras();
				if (bundle == null)
					return;

				int line = bundle.getInt("line");
				if (mPhoneLineIndex != line)
					return;

				CallLine callLine = PhoneAgent.getInstance().getCallLine(
						mPhoneLineIndex);

				CallState lineState = callLine.getState();

				switch (lineState) {
				case IDLE:
					handleIdleState(bundle);
					break;
				case OUTGOING_CALL:
					handleOutgoingState(intent);
					break;
				case INCALL:
					handleIncallState(intent);
					break;
				case INCOMING_CALL:
					handleIncomingState(intent);
					break;
				case HOLD:
					handleHoldState(intent);
					break;
				default:
					break;
				}

			} else if ("ezuc.intent.action.event.CONTACT_PHOTO_CHANGED"
					.equals(action)) {
				// Refetches the photo only when the line's type is 1 and its jid matches the
				// changed jid, ignoring case.
				String jid = intent
						.getStringExtra("jid");

				CallLine callLine = PhoneAgent.getInstance().getCallLine(
						mPhoneLineIndex);

				PhoneLineInfo lineInfo = callLine.getLineInfo();

				if (lineInfo != null
						&& lineInfo.getType() == 1
						&& lineInfo.getJid() != null
						&& lineInfo.getJid().equalsIgnoreCase(jid)) {
					LiteContact contact = ContactManager.getContact(UCChatClient.context, lineInfo.getJid());

					fetchPhoto(contact);
				}
			} else if ("ezuc.intent.action.event.EXTERNAL_PHOTO_CHANGED"
					.equals(action)) {
				// The id defaults to -1 when missing. The line matches when its jid equals the id
				// plus "@externalcontact", ignoring case, with the same type check as the contact
				// branch; for id 42 the jid compared is "42@externalcontact".
				long contactId = intent.getLongExtra(
						"id", -1L);

				CallLine callLine = PhoneAgent.getInstance().getCallLine(
						mPhoneLineIndex);

				PhoneLineInfo lineInfo = callLine.getLineInfo();

				if (lineInfo != null
						&& lineInfo.getType() == 1
						&& (contactId + "@externalcontact")
								.equalsIgnoreCase(lineInfo.getJid())) {
					LiteMyContact contact = ContactManager.getExternalContact(
							context, contactId);
					fetchPhoto(contact);
				}
			} 
			else if (action.equals("ezuc.intent.action.event.CHAT_PARTICIPANT_CHANGED")) {
				// Rebuilds the whole display, chat-room photo included, when the changed room id
				// equals the line's jid; a missing chatId is ignored.
				String chatRoomJid = intent
						.getStringExtra("chatId");

				if (chatRoomJid == null) {
					return;
				}

				CallLine callLine = PhoneAgent.getInstance().getCallLine(mPhoneLineIndex);
				PhoneLineInfo lineInfo = callLine.getLineInfo();
				if (lineInfo != null) {
					if (chatRoomJid.equals(lineInfo.getJid()))
					{
						updateCurrentLineInfo(lineInfo);
					}
				}
			} 
			else if ("ezuc.intent.action.event.EXE_CALL_EMPLOYEE_DONE".equals(action)) {
				// A successful call-employee request only cancels the no-answer watchdog; the
				// panel stays.
				stopTimer(newCallCheckTask);
			} else if ("ezuc.intent.action.event.EXE_CALL_EMPLOYEE_FAIL"
					.equals(action)) {
				stopTimer(newCallCheckTask);
				// A failed request cancels the watchdog and hides the panel at once instead of
				// waiting 16 seconds.
				UCChatClient.getInstance().getMainPanel().getViewContainer().hidePhonePanel(mPhoneLineIndex, mLineInfo);
			} else if ("ezuc.intent.action.event.UC_NETWORK_DISCONNECTED"
					.equals(action)
					|| "ezuc.intent.action.event.UC_NETWORK_CHANGED".equals(action)) {
				// Losing or changing the network hides this line's panel at once; no hangup is
				// sent from here.
				UCChatClient.getInstance().getMainPanel().getViewContainer().hidePhonePanel(mPhoneLineIndex, mLineInfo);
			} else if ("ezuc.intent.action.event.PHONE_CALL_BRIDGED"
					.equals(action)) {

				// Both the bridge event and the two-step transfer event reread the line and
				// recompute text, photo and every button.
				CallLine callLine = PhoneAgent.getInstance().getCallLine(
						mPhoneLineIndex);

				PhoneLineInfo lineInfo = callLine.getLineInfo();
				updateCurrentLineInfo(lineInfo);

				CallState state = callLine.getState();
				boolean isMute = callLine.isMute();
				boolean isRecordingOn = callLine.isRecordingFlag();

				enableAction(lineInfo, state, isMute, isRecordingOn); /* 更新狀態 */
			} else if ("ezuc.intent.action.event.PHONE_TWO_STEP_TRANSFER"
					.equals(action)) {
				CallLine callLine = PhoneAgent.getInstance().getCallLine(
						mPhoneLineIndex);

				PhoneLineInfo lineInfo = callLine.getLineInfo();
				updateCurrentLineInfo(lineInfo);

				CallState state = callLine.getState();
				boolean isMute = callLine.isMute();
				boolean isRecordingOn = callLine.isRecordingFlag();

				enableAction(lineInfo, state, isMute, isRecordingOn);
			} else if ("ezuc.intent.action.event.PHONE_INVITE_JOIN_MEETME"
					.equals(action)) {

				// Prepares the chat room for the line's jid and, when prepareChatRoom returns
				// true, fetches that room from WebAgent synchronously.
				CallLine callLine = PhoneAgent.getInstance().getCallLine(
						mPhoneLineIndex);
				PhoneLineInfo lineInfo = callLine.getLineInfo();
				if (lineInfo != null) {
					if (ChatRoomManager.prepareChatRoom(UCChatClient.context,	
							lineInfo.getJid())) {
						WebAgent.getInstance().getOneRoomSync(lineInfo.getJid());
					}
				}
			} else if ("ezuc.intent.action.event.MIC_LEVEL_CHANGED".equals(action)) {
				// The level defaults to 0 and the bar is updated on the Swing event thread. A
				// change of more than 10 is applied at once, and a smaller one moves halfway with
				// integer division. From 40, a level of 46 gives (40+46)/2 = 43, while a level of
				// 60 sets 60.
				int level = intent.getIntExtra("level", 0);
				SwingUtilities.invokeLater(() -> {
		            int currentLevel = micLevelBar.getValue();
		            if (Math.abs(level - currentLevel) > 10) { // 變化明顯
		                micLevelBar.setValue(level);
		            } else {
		                // 柔和變化，使用簡單平均
		                micLevelBar.setValue((currentLevel + level) / 2);
		            }
		        });
			}
		}

	}

	/**
	 * For a line that is itself a conference, invites the first other line PhoneAgent offers,
	 * using its SIP call id, into the conference named by this line's jid, and returns true. With
	 * no such line it returns false and the caller falls back to the dialog; any lines after the
	 * first are left alone.
	 */
	private boolean directInviteCheckIsMeetme(int currentLineIndex) {
		CallLine meetmeLine = PhoneAgent.getInstance().getCallLine(currentLineIndex);
		List<CallLine> lineList = PhoneAgent.getInstance().getOtherLineAbleToNewConf(currentLineIndex);
		
		for (CallLine line : lineList) { // 只處理一條
			WebAgent.getInstance().makeInviteConference(
					meetmeLine.getLineInfo().getJid(),
					line.getSipCallId());
			return true;
		}
		return false;
	}

	/**
	 * Covers two direct cases. With no other conference line and exactly one other call that can
	 * join a conference, it starts a three-way call. With exactly one other conference line and no
	 * such call, it invites the current call into that conference. Any other mix returns false.
	 */
	private boolean directInviteCheckNotMeetme(int currentLineIndex) {
		List<CallLine> lineList = PhoneAgent.getInstance().getOtherLineAbleToNewConf(currentLineIndex);
		List<CallLine> meetmeLineList = PhoneAgent.getInstance().getOtherConferenceLine(currentLineIndex);
		
		// 沒有其他會議線路，且只有另一通可成會議的通話時，建立三方通話的 chatRoom
		if (meetmeLineList.size() == 0 && lineList.size() == 1) {
			
			// Holds the user's own jid plus each line's jid when not blank; as a set it keeps a
			// jid shared by both lines only once, and it also serves as the key for the room
			// lookup.
			HashSet<String> participantJidSet = new HashSet<String>();
			participantJidSet.add(PreferencesUtil.getUserJid(UCChatClient.context)); // 本人jid
			
			CallLine currentLine = PhoneAgent.getInstance().getCallLine(currentLineIndex);
			String sipCallId1 = null;
			String sipCallId2 = null;
			if (currentLineIndex == 0) {
				sipCallId1 = currentLine.getSipCallId();
			}
			else if (currentLineIndex == 1) {
				sipCallId2 = currentLine.getSipCallId();
			}
			
			PhoneLineInfo lineInfo = currentLine.getLineInfo();
			if (TextUtils.isNotBlank(lineInfo.getJid())) {
				participantJidSet.add(lineInfo.getJid());
			}
			
			CallLine otherLine = lineList.get(0);
			if (otherLine.getLineId() == 0) {
				sipCallId1 = otherLine.getSipCallId();
			}
			else if (otherLine.getLineId() == 1) {
				sipCallId2 = otherLine.getSipCallId();
			}
			PhoneLineInfo otherLineInfo = otherLine.getLineInfo();
			if (TextUtils.isNotBlank(otherLineInfo.getJid())) {
				participantJidSet.add(otherLineInfo.getJid());
			}	
			// The room id found for this participant set is passed unchanged to
			// makeThreeWayCalling, together with the set and both call ids.
			String roomId = UCDBChatRoom.findThreeWayCallingChatRoom(UCChatClient.context, participantJidSet);
			WebAgent.getInstance().makeThreeWayCalling(roomId, participantJidSet, sipCallId1, sipCallId2, null);
			return true;
		}
		// 另一通是 meetme 時，邀請目前的通話加入
		else if (meetmeLineList.size() == 1 && lineList.size() == 0) {
			CallLine currentLine = PhoneAgent.getInstance().getCallLine(currentLineIndex);
			CallLine meetmeLine = meetmeLineList.get(0);
			
			// The current call's SIP call id is invited into the conference named by the other
			// line's jid.
			WebAgent.getInstance().makeInviteConference(
					meetmeLine.getLineInfo().getJid(),
					currentLine.getSipCallId());
			return true;
		}
		
		return false;
	}
	
	/**
	 * Works on PhoneAgent's current line, not necessarily this panel's index, and tries the direct
	 * invite paths first. Only when neither applies does it show ConferenceDialog, centered over
	 * the main window. For a window at x 100 and 1200 wide with a 400-wide dialog, x = 100 + (1200
	 * - 400) / 2 = 500.
	 */
	public void onClickInvite() {
		// 點選「會議」後的動作
		// 1. 依現況判定直接邀請，還是顯示 Dialog 讓使用者選擇	
		int currentLineIndex = PhoneAgent.getInstance().getCurrentLineIndex();
		CallLine currentLine = PhoneAgent.getInstance().getCallLine(currentLineIndex);

		// 如果是自己會議中的通話
		if (currentLine.getLineInfo().isMeetme()) {  // 本人 meetme
			if (directInviteCheckIsMeetme(currentLineIndex)) {
				return;
			}
		}
		// 非會議的通話
		else {			
			if (directInviteCheckNotMeetme(currentLineIndex)) {
				return;
			}
		}
		// 2. 不是以上狀況，選一般會議功能
		if (conferenceDialog != null) {
			conferenceDialog.dispose();
			conferenceDialog = null;
		}
		
		conferenceDialog = new ConferenceDialog(UCChatClient.getInstance(), currentLineIndex);
		
        Dimension d = conferenceDialog.getSize();
        int x = UCChatClient.getInstance().getX() + (UCChatClient.getInstance().getWidth() - (int) d.getWidth()) / 2;
        int y = UCChatClient.getInstance().getY() + (UCChatClient.getInstance().getHeight() - (int) d.getHeight()) / 2;
        conferenceDialog.setLocation(x, y);
        conferenceDialog.setVisible(true);
        
        // Cleared once setVisible returns, so onClose disposes only a dialog whose setVisible call
        // has not yet returned.
        conferenceDialog = null;

	}

	/**
	 * When the no-popup preference is on and exactly one other line can take a transfer, it sends
	 * a two-step transfer of this call and that call directly. Otherwise it replaces any open
	 * TransferDialog with a new one, centered the same way as the conference dialog.
	 */
	public void onClickTransfer() {

		/* 話機上若只剩一個線路時，轉接時自動帶入他人待接通電話的線路來轉接 */
		if (PreferencesUtil.isNoPopupTransferEnabled()) {
			List<CallLine> lineList = PhoneAgent.getInstance().getOtherLineAbleToTransfer(mPhoneLineIndex);
			if (lineList != null && lineList.size() == 1) {
				CallLine callLine1 = PhoneAgent.getInstance().getCallLine(mPhoneLineIndex);
				CallLine callLine2 = lineList.get(0);
				// Only the request is sent; the panel is refreshed later by the
				// PHONE_TWO_STEP_TRANSFER event.
				WebAgent.getInstance().makeTwoStepTransfer(callLine1.getSipCallId(), callLine2.getSipCallId());
				return;
			}
		}
		
		if (transferDialog != null) {
			transferDialog.dispose();
			transferDialog = null;
		}
		
		transferDialog = new TransferDialog(UCChatClient.getInstance(), mPhoneLineIndex);
		
        Dimension d = transferDialog.getSize();
        int x = UCChatClient.getInstance().getX() + (UCChatClient.getInstance().getWidth() - (int) d.getWidth()) / 2;
        int y = UCChatClient.getInstance().getY() + (UCChatClient.getInstance().getHeight() - (int) d.getHeight()) / 2;
        transferDialog.setLocation(x, y);
        transferDialog.setVisible(true);
        
        transferDialog = null;
	}
	
    /**
     * Runs under the panel's lock, so reading menuOn and adding or removing the keypad happen as
     * one step. The keypad goes in at position 0 with a -40 top inset, 40 pixels above the layered
     * pane's center, and takes focus.
     */
    private void onClickKeyboardButton() {
        synchronized (this) {
            if (!this.menuOn) {
                this.layeredPane.add(this.menu, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(-40, 0, 0, 0), 0, 0), 0);
                this.menuOn = true;
                this.menu.requestFocusSelf();
            } else {
                closeDtmfMenu();
            }
            this.revalidate();
            this.repaint();
        }
    }
	
	/**
	 * Cancels the no-answer watchdog first. It then hangs up at once, except on a chat-conference
	 * jid, where the user must confirm with OK; Cancel keeps the call. Null line info does
	 * nothing, and any error is logged rather than thrown into the Swing handler.
	 */
	public void onClickHangup() {
		try
		{
			stopTimer(newCallCheckTask);
			CallLine callLine = PhoneAgent.getInstance().getCallLine(mPhoneLineIndex);
			PhoneLineInfo info = callLine.getLineInfo();

			if (info != null) {
				if (JidUtil.isChatConfJid(info.getJid())) {
					int result = JOptionPane.showConfirmDialog(this, I18NUtil.getString("call_title_meetme_hangup_confirm"), I18NUtil.getString("common_title_warning"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
					if (result == JOptionPane.OK_OPTION) {
						doHangup();
					}
				} 
				else {
					doHangup();
				}
			}
		} catch (Throwable t) {
			Log.e(PhonePanel.class.getSimpleName(),  "ERROR:" + t.getLocalizedMessage(), t);
		}
	}
	
	/**
	 * Sends the hangup and arms HangupCleanUpTask for 6 seconds later, replacing any earlier one.
	 * If the IDLE event comes first, handleIdleState cancels it; otherwise the task forces cleanup
	 * and hides the panel.
	 */
	private void doHangup()
	{
		PhoneAgent.getInstance().hangupLine(mPhoneLineIndex);
		
		stopTimer(hangupCleanUpTask);
		hangupCleanUpTask = new HangupCleanUpTask();
		phonePanelTimer.schedule(hangupCleanUpTask, 6000);
		
	}

	/**
	 * Runs on the shared Timer's thread: forces PhoneAgent's timeout cleanup, then hides this
	 * line's panel using the last line info shown.
	 */
	public class HangupCleanUpTask extends UCTimerTask {
		@Override
		public void doRun() {
			Log.i(PhonePanel.class.getSimpleName(), "Start HangupCleanUpTask");
			PhoneAgent.getInstance().timeoutCleanUp();

			UCChatClient.getInstance().getMainPanel().getViewContainer().hidePhonePanel(mPhoneLineIndex, mLineInfo);
		}
	}

	/**
	 * Runs 16 seconds after doAction arms it and acts only if the line is still IDLE: it plays a
	 * busy tone, shows a timeout toast, runs PhoneAgent's timeout cleanup and hides the panel. In
	 * any other state it does nothing, and errors are logged.
	 */
	public class NewCallCheckTask extends UCTimerTask {

		@Override
		public void doRun() {
			Log.i(PhonePanel.class.getSimpleName(), "Start NewCallCheckTask");

			try
			{
				CallLine callLine = PhoneAgent
						.getInstance().getCallLine(mPhoneLineIndex);
				if (callLine.getState() == CallState.IDLE) {
					PhoneAgent.getInstance().playBusyTone();
					ToastUtil.show(UCChatClient.context, I18NUtil
							.getString("call_send_timeout"),
							20);
					PhoneAgent.getInstance().timeoutCleanUp();

					UCChatClient.getInstance().getMainPanel().getViewContainer()
							.hidePhonePanel(mPhoneLineIndex, mLineInfo);
				}

			} catch (Throwable t) {
				Log.e(PhonePanel.class.getSimpleName(), "ERROR:" + t.getLocalizedMessage(), t);
			}
		}

	}

	/**
	 * Asks the main panel to show the chat room for the line's jid, passed on as is, null
	 * included; nothing happens without line info.
	 */
	public void onClickChatroomButton() {
		CallLine callLine = PhoneAgent.getInstance().getCallLine(mPhoneLineIndex);

		PhoneLineInfo lineInfo = callLine.getLineInfo();

		if (lineInfo != null) {

			String chatId = lineInfo.getJid();
			UCChatClient.getInstance().getMainPanel().showChatroom(chatId);
			
		}
	}

	/**
	 * When toggleMute returns true the request went out, and showMuteMsg marks the coming
	 * broadcast as one this panel asked for. On false the toggle is set from the line's real mute
	 * state, so the button matches the line.
	 */
	public void onClickMuteButton() {
		try {
			Log.i(PhonePanel.class.getSimpleName(), "PhoneActivity onClickMuteButton");

			if (PhoneAgent.getInstance().toggleMute(mPhoneLineIndex)) {
				showMuteMsg = true;
			} else {

				CallLine callLine = PhoneAgent.getInstance().getCallLine(mPhoneLineIndex);

				boolean isMute = callLine.isMute();

				if (isMute) {
					phoneMute.setSelected(true);
				} else {
					phoneMute.setSelected(false);
				}
			}
		} catch (Throwable t) {
			Log.e(PhonePanel.class.getSimpleName(), "ERROR:" + t.getLocalizedMessage(), t);
		}
	}

	/**
	 * Without a recording license the toggle is forced off and a toast shown. On a held call,
	 * starting recording is refused the same way, while stopping it stays allowed because the
	 * check needs isRecordingOn to be false. Otherwise it follows the mute pattern.
	 */
	public void onClickRecording() {
		if (!PreferencesUtil.hasRecordingLicense(UCChatClient.context)) {
			phoneRecording.setSelected(false); // 強制
			ToastUtil.show(UCChatClient.context, I18NUtil.getString("permission_no_rec_license"), 10);
			return;
		}

		try {
			CallLine callLine = PhoneAgent.getInstance().getCallLine(
					mPhoneLineIndex);

			CallState lineState = callLine.getState();
			boolean isRecordingOn = callLine.isRecordingFlag();
			if ((lineState == CallState.HOLD) && !isRecordingOn) {
				ToastUtil.show(UCChatClient.context, I18NUtil
						.getString("call_record_not_allow_while_hold"),
						20); /* 目前狀態無法變更錄音，請先解除保留 */
				phoneRecording.setSelected(false); // 強制
				return;
			}

			if (PhoneAgent.getInstance().toggleRecording(mPhoneLineIndex)) {
				showRecordingMsg = true;
			} else {
				boolean isRecording = callLine.isRecordingFlag();

				if (isRecording) {
					phoneRecording.setSelected(true);
				} else {
					phoneRecording.setSelected(false);
				}
			}
		} catch (Throwable t) {
			Log.e(PhonePanel.class.getSimpleName(), "ERROR:" + t.getLocalizedMessage(), t);
		}
	}

	/**
	 * On success only showHoldMsg is set, and the HOLD state event does the rest. On failure the
	 * toggle is set from the line's state and the failure notice shows for MENU_CLICK_TIP_PERIOD.
	 */
	public void onClickHoldButton() {
		try {

			if (PhoneAgent.getInstance().toggleHold(mPhoneLineIndex)) {
				showHoldMsg = true;
			} else {
				CallLine callLine = PhoneAgent.getInstance().getCallLine(mPhoneLineIndex);

				if (callLine.getState() == CallState.HOLD) {
					phoneHold.setSelected(true);
				} else {
					phoneHold.setSelected(false);
				}

				this.phoneClickText.setText(I18NUtil.getString("call_notice_unhold_failed")); /* 保留失敗！ */
				clickTextHandler.postDelayed(clickTextTimer,
						MENU_CLICK_TIP_PERIOD);
			}
		} catch (Throwable t) {
			Log.e(PhonePanel.class.getSimpleName(), "ERROR:" + t.getLocalizedMessage(), t);
		}
	}

	/**
	 * Hides the panel if the line has no info, otherwise refreshes the buttons. For a call not
	 * flagged as incoming, it puts the line's number in the extension line when TextUtils finds
	 * that line blank.
	 */
	private void handleIncomingState(Intent intent) {
		CallLine callLine = PhoneAgent.getInstance().getCallLine(mPhoneLineIndex);

		PhoneLineInfo lineInfo = callLine.getLineInfo();
		if (lineInfo == null) {
			Log.e(PhonePanel.class.getSimpleName(), "line info is null, please check .... ");
			UCChatClient.getInstance().getMainPanel().getViewContainer().hidePhonePanel(mPhoneLineIndex, mLineInfo);
			return;
		}
		CallState state = callLine.getState();
		boolean isMute = callLine.isMute();
		boolean isRecordingOn = callLine.isRecordingFlag();

		enableAction(lineInfo, state, isMute, isRecordingOn);

		if (!lineInfo.isIncomingCall() && TextUtils.isBlank(phoneOtherExt.getText())) {
			phoneOtherExt.setText(lineInfo.getNumber());
		}
	}

	/**
	 * Needs extras; hides the panel when the line has no info, otherwise refreshes text, photo and
	 * buttons.
	 */
	private void handleOutgoingState(Intent intent) {
		Bundle bundle = intent.getExtras();
		if (bundle == null) {
			return;
		}

		CallLine callLine = PhoneAgent.getInstance().getCallLine(mPhoneLineIndex);

		PhoneLineInfo lineInfo = callLine.getLineInfo();
		if (lineInfo == null) {
			UCChatClient.getInstance().getMainPanel().getViewContainer().hidePhonePanel(mPhoneLineIndex, mLineInfo);
			return;
		}

		updateCurrentLineInfo(lineInfo);

		CallState state = callLine.getState();
		boolean isMute = callLine.isMute();
		boolean isRecordingOn = callLine.isRecordingFlag();

		enableAction(lineInfo, state, isMute, isRecordingOn);
	}

	/**
	 * Once the call is connected the no-answer watchdog is cancelled, and enableAction starts the
	 * duration refresh.
	 */
	private void handleIncallState(Intent intent) {
		Bundle bundle = intent.getExtras();
		if (bundle == null) {
			return;
		}

		CallLine callLine = PhoneAgent.getInstance().getCallLine(mPhoneLineIndex);

		PhoneLineInfo lineInfo = callLine.getLineInfo();
		if (lineInfo == null) {
			Log.e(PhonePanel.class.getSimpleName(), "line info is null, please check .... ");
			UCChatClient.getInstance().getMainPanel().getViewContainer().hidePhonePanel(mPhoneLineIndex, mLineInfo);
			return;
		}

		stopTimer(newCallCheckTask);

		CallState state = callLine.getState();
		boolean isMute = callLine.isMute();
		boolean isRecordingOn = callLine.isRecordingFlag();

		enableAction(lineInfo, state, isMute, isRecordingOn);
	}

	/**
	 * Checks the line extra again, selects the hold toggle, shows the hold notice only for a hold
	 * this panel requested, and clears the flag either way; the buttons are not recomputed here.
	 */
	private void handleHoldState(Intent intent) {
		Bundle bundle = intent.getExtras();
		if (bundle == null) {
			return;
		}

		int line = bundle.getInt("line");
		if (mPhoneLineIndex != line) {
			return;
		}

		phoneHold.setSelected(true);
		if (showHoldMsg) {
			phoneClickText.setText(I18NUtil
					.getString("call_notice_call_hold_on")); /* "通話已保留" */
			clickTextHandler.postDelayed(clickTextTimer, MENU_CLICK_TIP_PERIOD);
		}
		showHoldMsg = false;
	}

	/**
	 * Tear-down for an ended call: closes the keypad, stops the frame reader and cancels both
	 * tasks, since either would otherwise hide the panel again later. hidePhonePanel still
	 * receives mLineInfo, which is cleared only afterwards.
	 */
	private void handleIdleState(Bundle bundle) {
		closeDtmfMenu();
		if (mMjpegReader != null) {
			mMjpegReader.terminate();
			mMjpegReader.interrupt();
			mMjpegReader = null;
		}

		stopTimer(newCallCheckTask);
		stopTimer(hangupCleanUpTask);

		UCChatClient.getInstance().getMainPanel().getViewContainer().hidePhonePanel(mPhoneLineIndex, mLineInfo);
		mLineInfo = null;
	}

	/**
	 * Mute stays enabled in every state, while keypad, hold and recording are enabled only in
	 * INCALL or HOLD. Those two states also show the call timer and restart its refresh loop,
	 * removing any pending run first. Transfer and conference appear only when PhoneAgent reports
	 * them available and the state is INCALL or HOLD. A held call with transfer but no conference
	 * shows only the transfer label and jSeparator3.
	 */
	private void enableAction(PhoneLineInfo lineInfo, CallState state,
			boolean isMute, boolean isRecordingOn) {
		// 依據不同的 call 狀態也不同
		if (lineInfo == null || state == CallState.IDLE) {
			this.phoneKeypad.setEnabled(false);

			this.phoneHold.setEnabled(false);
			this.phoneHold.setSelected(false);
			this.phoneRecording.setEnabled(false);
			this.phoneRecording.setSelected(false);
			this.phoneMute.setEnabled(true);
			this.phoneMute.setSelected(false);

		} else { // 有通話中的（outcall, incall, hold, mute)
			if (state == CallState.INCOMING_CALL) {

				this.phoneKeypad.setEnabled(false);

				this.phoneHold.setEnabled(false);
				this.phoneHold.setSelected(false);
				this.phoneRecording.setEnabled(false);
				this.phoneRecording.setSelected(false);
				this.phoneMute.setEnabled(true);
				this.phoneMute.setSelected(isMute);

			} else if (state == CallState.OUTGOING_CALL) {

				this.phoneKeypad.setEnabled(false);

				this.phoneHold.setEnabled(false); /* LineA 不可按 Hold */
				this.phoneHold.setSelected(false);
				this.phoneRecording.setEnabled(false); /* LineA 不可按 Recording */
				this.phoneRecording.setSelected(false);
				this.phoneMute.setEnabled(true);
				this.phoneMute.setSelected(isMute);

			} else if (state == CallState.INCALL) {

				this.phoneKeypad.setEnabled(true);

				this.phoneHold.setEnabled(true);
				this.phoneHold.setSelected(false);
				this.phoneRecording.setEnabled(true);
				this.phoneRecording.setSelected(isRecordingOn);
				this.phoneMute.setEnabled(true);
				this.phoneMute.setSelected(isMute);

				this.callTimer.setVisible(true);
				callTimeHandler.removeCallbacks(callTimeTimer);
				// The first refresh comes after 100 ms; after that callTimeTimer posts itself
				// every second.
				callTimeHandler.postDelayed(callTimeTimer, 100);

			} else if (state == CallState.HOLD) {

				this.phoneKeypad.setEnabled(true);

				this.phoneHold.setEnabled(true);
				this.phoneHold.setSelected(true);
				this.phoneRecording.setEnabled(true);
				this.phoneRecording.setSelected(isRecordingOn);
				this.phoneMute.setEnabled(true);
				this.phoneMute.setSelected(isMute);

				this.callTimer.setVisible(true);
				callTimeHandler.removeCallbacks(callTimeTimer);
				callTimeHandler.postDelayed(callTimeTimer, 100);

			}
		}
		boolean transferAvailable = PhoneAgent.getInstance().checkTransferFuncAvailable(mPhoneLineIndex);
		boolean conferenceAvailable = PhoneAgent.getInstance().checkConferenceferFuncAvailable(mPhoneLineIndex);
		boolean stateOKForFun = (state == CallState.INCALL || state == CallState.HOLD);

		this.phoneTransfer.setEnabled(transferAvailable && stateOKForFun);
		this.phoneTransfer.setVisible(transferAvailable && stateOKForFun);
		
		jSeparator3.setVisible(transferAvailable && stateOKForFun);

		this.phoneMeeting.setEnabled(conferenceAvailable && stateOKForFun);
		
		this.phoneMeeting.setVisible(conferenceAvailable && stateOKForFun);

		jSeparator4.setVisible(conferenceAvailable && stateOKForFun);

		// Revalidating after the visibility changes lets the FlowLayouts close the space left by
		// hidden labels.
		this.revalidate();
		this.repaint();
	}

	/**
	 * Cancels the task if it is not null. A cancelled TimerTask cannot be scheduled again, so each
	 * caller creates a new task instead of rescheduling the old one.
	 */
	private void stopTimer(TimerTask timerTask) {
		if (timerTask != null) {
			timerTask.cancel();
		}
	}
	
	public static void main(String args[])
	{
		JFrame frame = new JFrame();
		frame.getContentPane().add(new PhonePanel(0));
		
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.pack();
		frame.setMinimumSize(new Dimension(1120, 600));
		
		frame.setVisible(true);
	}

}

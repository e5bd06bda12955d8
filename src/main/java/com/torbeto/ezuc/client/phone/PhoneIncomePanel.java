/*
 * Shows one ringing phone line, with up to three caller text fields, a caller photo and optional
 * attached call data, and lets the user reject or answer it. The constructor builds the Swing
 * layout and the copy popup, and prepares a receiver for five broadcast actions. onShow registers
 * that receiver, blanks the fields, refills them from the call line at currentPhoneIndex, and may
 * schedule an automatic answer. Later broadcasts either refresh the display through doAction or
 * ask the view container to hide the panel. The isClickPhoneButton flag and its counter are reset
 * on every show, so answer and reject act at most once per showing.
 */
package com.torbeto.ezuc.client.phone;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.LiteMyContact;
import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.component.GradientPanel;
import com.torbeto.ezuc.client.component.PersonalPhoto;
import com.torbeto.ezuc.client.component.RoundedCornerLabel;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.ThumbnailCache;
import com.torbeto.ezuc.client.util.ToastUtil;
import com.torbeto.ezuc.client.util.simulate.BroadcastReceiver;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Intent;
import com.torbeto.ezuc.client.util.simulate.IntentFilter;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.agent.CallLine;
import com.torbeto.mobile.ezuc.agent.PhoneAgent;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.PhoneLineInfo;
import com.torbeto.mobile.ezuc.db.UCDBExternalContact;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.phone.CallState;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.util.UCTimerTask;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.apache.commons.lang3.StringUtils;

public class PhoneIncomePanel extends BasePhonePanel {

	private static final long serialVersionUID = 6031203066815647921L;

	public static final String VIEW_ID = "PhoneIncomePanel";

	/**
	 * Side length in pixels of the two square text areas on either side of the caller photo.
	 */
	private static final int PHOTO_SIZE = 170;
	private static final String EMPTY_STR = " ";
	/**
	 * Minimum size of the three caller text fields; MAX_NAME_SIZE allows the same 650 pixel width
	 * at twice the height.
	 */
	private static final Dimension NAME_SIZE = new Dimension(650, 25);
	private static final Dimension MAX_NAME_SIZE = new Dimension(650, 50);
	private static final int PHOTO_GAP = 30;

	private JLabel lblTitle;
	private JTextField phoneOtherName;
	private JTextField phoneGivenName;
	private JTextField phoneIncomeNumber;
	private JPanel toolbarIncoming;
	private RoundedCornerLabel btnAnswer;
	private RoundedCornerLabel btnRefuse;
	private PhoneIncomeBroadcastReceiver phoneReceiver;
	private IntentFilter intentFilter;
	/**
	 * Set by the first answer or reject press; after that, presses only advance
	 * isClickPhoneButtonCount toward the reset threshold in the click handlers.
	 */
	private boolean isClickPhoneButton;
	private int isClickPhoneButtonCount;
	private PersonalPhoto phoneOtherPhoto;

	private JTextArea callAttrPanel;

	private JPopupMenu popupMenu;
	/**
	 * Component whose right-click opened the popup; the copy action reads its selection when the
	 * menu item fires.
	 */
	private JTextComponent selectedTextField;

	/**
	 * Line index passed to PhoneAgent by doAction, the button handlers and the receiver; it stays
	 * 0 unless setCurrentPhoneIndex is called before onShow.
	 */
	private int currentPhoneIndex;

	/**
	 * One timer thread runs both the auto-answer and the delayed close tasks, so their bodies run
	 * off the Swing event thread.
	 */
	private java.util.Timer timer = new java.util.Timer("PhoneIncomePanelTimer");

	/**
	 * Kept so that onHide can cancel a close scheduled by onClickHangup if the panel is hidden
	 * before it fires.
	 */
	private UCTimerTask closeTask;

	public PhoneIncomePanel() {
		// Setup members
		initGUI();
		initPopupMenu();

		// The receiver is only created here; it gets no broadcasts until onShow registers it with
		// this filter.
		phoneReceiver = new PhoneIncomeBroadcastReceiver();
		intentFilter = new IntentFilter();
		// These action strings must match the literals compared in
		// PhoneIncomeBroadcastReceiver.onReceive, or the event is delivered but ignored.
		intentFilter.addAction("ezuc.intent.action.event.PHONE_STATE_CHANGED");
		intentFilter.addAction("ezuc.intent.action.event.PHONE_INFO_CHANGED");
		intentFilter.addAction("ezuc.intent.action.event.AGENT_STATE_CHANGED");
		intentFilter.addAction("ezuc.intent.action.event.UC_NETWORK_DISCONNECTED");
		intentFilter.addAction("ezuc.intent.action.event.UC_NETWORK_CHANGED");
	}
	
	/**
	 * Builds a single-column GridBagLayout on a gradient background; rows from top to bottom are
	 * gap, title, photo row, three caller fields, gap, button toolbar, gap.
	 */
	private void initGUI() {
		try {
			BorderLayout thisLayout = new BorderLayout();
			this.setLayout(thisLayout);

			JPanel bgPanel = new GradientPanel(1, new Color(0x808080), new Color(0));
			this.add(bgPanel, BorderLayout.CENTER);
			bgPanel.setLayout(new GridBagLayout());

			// Row counter; each y++ in a constraint takes the next row, so moving an add call also
			// moves its row.
			int y = 0;

			JPanel gap = new JPanel();
			gap.setOpaque(false);
			// The three gap rows weigh 2.0 each against 2.25 for all other rows, so of a total
			// weight of 8.25 about 73 percent of spare height goes to the gaps and the content
			// stays vertically centered.
			bgPanel.add(gap, new GridBagConstraints(0, y++, 1, 1, 1.0, 2.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 10, 0), 0, 0));

			lblTitle = new JLabel();
			lblTitle.setFont(UIConstants.FONT_18_BOLD);
			lblTitle.setText(I18NUtil.getString("call_label_ringing"));
			lblTitle.setForeground(Color.white);
			bgPanel.add(lblTitle, new GridBagConstraints(0, y++, 1, 1, 0.0, 0.5, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

			JPanel topPanel = new JPanel();
			topPanel.setOpaque(false);
			topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.X_AXIS));

			// Never given text; it is sized like callAttrPanel so the photo stays centered between
			// two equal 170 pixel blocks.
			JTextArea leftAttrPanel = new JTextArea();
			leftAttrPanel.setPreferredSize(new Dimension(PHOTO_SIZE, PHOTO_SIZE));
			leftAttrPanel.setMaximumSize(new Dimension(PHOTO_SIZE, PHOTO_SIZE));
			leftAttrPanel.setMinimumSize(new Dimension(PHOTO_SIZE, PHOTO_SIZE));
			leftAttrPanel.setOpaque(false);
			leftAttrPanel.setForeground(Color.WHITE);
			leftAttrPanel.setFont(UIConstants.FONT_14_PLAIN);
			leftAttrPanel.setBorder(null);
			leftAttrPanel.setEditable(false);
			topPanel.add(leftAttrPanel);

			topPanel.add(Box.createRigidArea(new Dimension(PHOTO_GAP, 0)));
			phoneOtherPhoto = getCallerPhoto();
			topPanel.add(phoneOtherPhoto);

			topPanel.add(Box.createRigidArea(new Dimension(PHOTO_GAP, 0)));
			callAttrPanel = new JTextArea();
			callAttrPanel.setPreferredSize(new Dimension(PHOTO_SIZE, PHOTO_SIZE));
			callAttrPanel.setMaximumSize(new Dimension(PHOTO_SIZE, PHOTO_SIZE));
			callAttrPanel.setMinimumSize(new Dimension(PHOTO_SIZE, PHOTO_SIZE));
			callAttrPanel.setOpaque(false);
			callAttrPanel.setForeground(Color.WHITE);
			callAttrPanel.setFont(UIConstants.FONT_14_PLAIN);
			callAttrPanel.setBorder(null);
			callAttrPanel.setEditable(false);
			// A right-click opens the copy popup only when the selection holds non-blank text and
			// records this area as the copy source; a double-click selects all text.
			callAttrPanel.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent evt) {
					if (SwingUtilities.isRightMouseButton(evt)) {
						String selection = callAttrPanel.getSelectedText();
						if (StringUtils.isNotBlank(selection)) {
							selectedTextField = callAttrPanel;
							popupMenu.show(callAttrPanel, evt.getX(), evt.getY());
						}
					}

					if (evt.getClickCount() == 2) {
						callAttrPanel.selectAll();
					}
				}
			});
			topPanel.add(callAttrPanel);

			bgPanel.add(topPanel, new GridBagConstraints(0, y++, 1, 1, 1.0, 0.5, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 0, 10, 0), 0, 0));

			phoneOtherName = new JTextField();
			phoneOtherName.setHorizontalAlignment(SwingConstants.CENTER);
			phoneOtherName.setFont(UIConstants.FONT_16_BOLD);
			// These starting texts only show in the standalone main preview; onShow replaces them
			// through initDislplay and doAction.
			phoneOtherName.setText("xxx");
			phoneOtherName.setForeground(Color.LIGHT_GRAY);
			phoneOtherName.setBorder(null);
			phoneOtherName.setOpaque(false);
			phoneOtherName.setEditable(false);
			phoneOtherName.setMaximumSize(MAX_NAME_SIZE);
			phoneOtherName.setMinimumSize(NAME_SIZE);
			// Same right-click copy and double-click select-all handling as the attached data
			// area, applied to this field.
			phoneOtherName.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent evt) {
					if (SwingUtilities.isRightMouseButton(evt)) {
						String selection = phoneOtherName.getSelectedText();
						if (StringUtils.isNotBlank(selection)) {
							selectedTextField = phoneOtherName;
							popupMenu.show(phoneOtherName, evt.getX(), evt.getY());
						}
					}

					if (evt.getClickCount() == 2) {
						phoneOtherName.selectAll();
					}
				}
			});
			bgPanel.add(phoneOtherName, new GridBagConstraints(0, y++, 1, 1, 1.0, 0.25, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 0, 5, 0), 0, 0));

			phoneGivenName = new JTextField();
			phoneGivenName.setHorizontalAlignment(SwingConstants.CENTER);
			phoneGivenName.setFont(UIConstants.FONT_16_BOLD);
			phoneGivenName.setText("Jordan Sample");
			phoneGivenName.setForeground(Color.LIGHT_GRAY);
			phoneGivenName.setBorder(null);
			phoneGivenName.setOpaque(false);
			phoneGivenName.setEditable(false);
			phoneGivenName.setMaximumSize(MAX_NAME_SIZE);
			phoneGivenName.setMinimumSize(NAME_SIZE);
			// Same selection and copy handling as the field above.
			phoneGivenName.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent evt) {
					if (SwingUtilities.isRightMouseButton(evt)) {
						String selection = phoneGivenName.getSelectedText();
						if (StringUtils.isNotBlank(selection)) {
							selectedTextField = phoneGivenName;
							popupMenu.show(phoneGivenName, evt.getX(), evt.getY());
						}
					}

					if (evt.getClickCount() == 2) {
						phoneGivenName.selectAll();
					}
				}
			});
			bgPanel.add(phoneGivenName, new GridBagConstraints(0, y++, 1, 1, 1.0, 0.25, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 0, 5, 0), 0, 0));

			phoneIncomeNumber = new JTextField();
			phoneIncomeNumber.setHorizontalAlignment(SwingConstants.CENTER);
			phoneIncomeNumber.setFont(UIConstants.FONT_16_BOLD);
			phoneIncomeNumber.setText("613");
			phoneIncomeNumber.setForeground(Color.LIGHT_GRAY);
			phoneIncomeNumber.setBorder(null);
			phoneIncomeNumber.setOpaque(false);
			phoneIncomeNumber.setEditable(false);
			phoneIncomeNumber.setMaximumSize(MAX_NAME_SIZE);
			phoneIncomeNumber.setMinimumSize(NAME_SIZE);
			// Same selection and copy handling as the two name fields.
			phoneIncomeNumber.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent evt) {
					if (SwingUtilities.isRightMouseButton(evt)) {
						String selection = phoneIncomeNumber.getSelectedText();
						if (StringUtils.isNotBlank(selection)) {
							selectedTextField = phoneIncomeNumber;
							popupMenu.show(phoneIncomeNumber, evt.getX(), evt.getY());
						}
					}

					if (evt.getClickCount() == 2) {
						phoneIncomeNumber.selectAll();
					}
				}
			});
			bgPanel.add(phoneIncomeNumber, new GridBagConstraints(0, y++, 1, 1, 1.0, 0.25, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 0, 5, 0), 0, 0));

			JPanel gap1 = new JPanel();
			gap1.setOpaque(false);
			bgPanel.add(gap1, new GridBagConstraints(0, y++, 1, 1, 1.0, 2.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 10, 0), 0, 0));

			toolbarIncoming = new JPanel();
			FlowLayout toolbarIncomingLayout = new FlowLayout();
			toolbarIncoming.setLayout(toolbarIncomingLayout);
			toolbarIncoming.setBorder(BorderFactory.createEmptyBorder(5, 20, 5, 20));
			toolbarIncoming.setMinimumSize(new Dimension(620, 84));
			toolbarIncoming.setOpaque(false);

			// The toolbar's FlowLayout places reject on the left, then a 30 pixel spacer, then
			// answer.
			btnRefuse = new RoundedCornerLabel(I18NUtil.getString("call_btn_reject"), UIConstants.ICON_HANGUP, UIConstants.BACKGROUND_HANGUP_NORMAL, UIConstants.BACKGROUND_HANGUP_OVER, UIConstants.BACKGROUND_HANGUP_PRESSED);
			btnRefuse.setEnabled(true);
			Dimension btnRefuseSize = new Dimension(120, 54);
			btnRefuse.setMinimumSize(btnRefuseSize);
			btnRefuse.setArc(50);
			btnRefuse.setPreferredSize(btnRefuseSize);
			btnRefuse.setCursor(new Cursor(Cursor.HAND_CURSOR));
			btnRefuse.setHorizontalAlignment(SwingConstants.CENTER);
			btnRefuse.setFont(UIConstants.FONT_18_PLAIN);
			toolbarIncoming.add(btnRefuse);
			btnRefuse.setForeground(Color.white);
			// Acts on mouse press rather than click, and only while the label is enabled.
			btnRefuse.addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent evt) {
					if (btnRefuse.isEnabled()) {
						onClickHangup();
					}
				}
			});

			JLabel btnMiddle = new JLabel();
			btnMiddle.setText("");
			Dimension btnMiddleSize = new Dimension(30, 54);
			btnMiddle.setMinimumSize(btnMiddleSize);
			btnMiddle.setPreferredSize(btnMiddleSize);
			toolbarIncoming.add(btnMiddle);

			btnAnswer = new RoundedCornerLabel(I18NUtil.getString("call_btn_answer"), UIConstants.ICON_DIAL, UIConstants.BACKGROUND_CALL_NORMAL, UIConstants.BACKGROUND_CALL_OVER, UIConstants.BACKGROUND_CALL_PRESSED);
			btnAnswer.setEnabled(true);
			Dimension btnAnswerSize = new Dimension(120, 54);
			btnAnswer.setMinimumSize(btnAnswerSize);
			btnAnswer.setArc(50);
			btnAnswer.setFont(UIConstants.FONT_18_PLAIN);
			btnAnswer.setPreferredSize(btnAnswerSize);
			btnAnswer.setCursor(new Cursor(Cursor.HAND_CURSOR));
			btnAnswer.setHorizontalAlignment(SwingConstants.CENTER);
			toolbarIncoming.add(btnAnswer);
			btnAnswer.setForeground(Color.white);
			btnAnswer.addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent evt) {
					if (btnAnswer.isEnabled()) {
						onClickAnswer();
					}
				}
			});

			bgPanel.add(toolbarIncoming, new GridBagConstraints(0, y++, 1, 1, 1.0, 0.5, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

			JPanel gap2 = new JPanel();
			gap2.setOpaque(false);
			bgPanel.add(gap2, new GridBagConstraints(0, y++, 1, 1, 1.0, 2.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 10, 0), 0, 0));

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initPopupMenu() {
		// Copies the current selection of the last right-clicked field to the system clipboard,
		// with no clipboard owner passed.
		JMenuItem miCopy = new JMenuItem();
		miCopy.setText(I18NUtil.getString("common_btn_copy"));
		miCopy.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent evt) {
				if (selectedTextField != null) {
					String selection = selectedTextField.getSelectedText();
					StringSelection stringSelection = new StringSelection(selection);
					Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
					clipboard.setContents(stringSelection, null);
				}
			}
		});

		popupMenu = new JPopupMenu();
		popupMenu.add(miCopy);
	}

	@Override
	public String getViewId() {
		return VIEW_ID;
	}

	@Override
	public void onShow(Intent intent) {
		Log.i(PhonePanel.class.getSimpleName(), "PhoneIncomePanel onShow");
		// Clears the once-only guard so a new incoming call can be answered or rejected again.
		isClickPhoneButton = false;
		isClickPhoneButtonCount = 0;

		if (phoneReceiver != null) {
			UCChatClient.context.registerReceiver(phoneReceiver, intentFilter);
		}

		// Blanking comes before doAction so that, if the line has no info, no text from a previous
		// call remains.
		initDislplay();

		doAction();

		if (PreferencesUtil.isAutoAnswered()) {
			// After 1500 ms the task calls onClickAnswer on the timer thread; it goes through the
			// same once-only guard, so if the user has already pressed a button it only advances
			// the counter.
			timer.schedule(new UCTimerTask() {
				@Override
				public void doRun() {
					onClickAnswer();
				}
			}, 1500L);
		}
	}

	/**
	 * Stops broadcasts while hidden and cancels a pending close task. An auto-answer task already
	 * scheduled can still run.
	 */
	@Override
	public void onHide() {
		Log.i(PhonePanel.class.getSimpleName(), "PhoneIncomePanel onHide");

		if (closeTask != null) {
			closeTask.cancel();
			closeTask = null;
		}

		if (phoneReceiver != null) {
			UCChatClient.context.unregisterReceiver(phoneReceiver);
		}
	}

	@Override
	public void onClose() {
		// Releases the broadcast subscription when the panel is closed; closeTask is not touched
		// here.
		if (phoneReceiver != null) {
			UCChatClient.context.unregisterReceiver(phoneReceiver);
		}
	}

	/**
	 * Writes a single space into each caller field; doAction then overwrites or hides each one.
	 */
	private void initDislplay() {
		phoneOtherName.setText(EMPTY_STR);
		phoneGivenName.setText(EMPTY_STR);
		phoneIncomeNumber.setText(EMPTY_STR);
	}

	@Override
	protected void doAction() {
		CallLine callLine = PhoneAgent.getInstance().getCallLine(currentPhoneIndex);
		PhoneLineInfo lineInfo = callLine.getLineInfo();
		if (lineInfo == null) {
			Log.e(PhoneIncomePanel.class.getSimpleName(), "line info is null, please check .... ");
			return;
		}

		// The three entries fill the three fields in order, and a blank entry hides its field; for
		// example {" ", "B", "1001"} hides the first field and shows "B" and "1001".
		String[] title = lineInfo.getDispName();

		// Initialize call info
		if (StringUtils.isNotBlank(title[0])) {
			phoneOtherName.setText(title[0]);
			phoneOtherName.setVisible(true);
		} else {
			phoneOtherName.setVisible(false);
		}

		if (StringUtils.isNotBlank(title[1])) {
			phoneGivenName.setText(title[1]);
			phoneGivenName.setVisible(true);
		} else {
			phoneGivenName.setVisible(false);
		}

		if (StringUtils.isNotBlank(title[2])) {
			phoneIncomeNumber.setText(title[2]);
			phoneIncomeNumber.setVisible(true);
		} else {
			phoneIncomeNumber.setVisible(false);
		}

		// Pick the caller photo by line type
		Context ctx = UCChatClient.context;
		// The photo source depends on the line type: 1 loads a contact by jid, 2 uses a fixed
		// public phone icon, 6 loads an external contact by the id trimmed from the jid, 8 uses
		// the no-name icon, and any other type uses the thumbnail cache default.
		if (lineInfo.getType() == 1) {
			LiteContact contact = ContactManager.getContact(ctx, lineInfo.getJid());
			fetchPhoto(contact);
		} else if (lineInfo.getType() == 2) {
			Image img = UIConstants.ICON_PHONE_PUBLIC_PHONE200.getImage();
			setCallerPhoto(img);
		} else if (lineInfo.getType() == 6) {
			long contactId = JidUtil.trimExternalContactId(lineInfo.getJid());
			LiteMyContact myContact = UCDBExternalContact.getExternalContactById(UCChatClient.context, contactId);
			fetchPhoto(myContact);
		} else if (lineInfo.getType() == 8) {
			setCallerPhoto(UIConstants.ICON_USER_NONAME.getImage());
		} else {
			setCallerPhoto(ThumbnailCache.getInstance().getDefaultImage(ctx));
		}

		// Attached data shows only when the preference is on and data exists; otherwise the area
		// is cleared so text from an earlier call is not shown.
		if (PreferencesUtil.isDisplayCallAttachedData() && WebAgent.callAttachData != null) {
			callAttrPanel.setText(WebAgent.getCallAttachDataStr());
		} else {
			callAttrPanel.setText("");
		}
	}

	public void onClickHangup() {

		// The counter grows on every press, the first included; presses 2 to 4 do nothing, and
		// from the fifth on, each press shows a debug toast and hides the panel.
		isClickPhoneButtonCount++;
		if (isClickPhoneButton) {
			if (isClickPhoneButtonCount >= 5) {
				ToastUtil.debug(UCChatClient.context, "XPhoneSIP Resetting!!", 20);
				UCChatClient.getInstance().getMainPanel().getViewContainer().hidePhoneIncomePanel();
			}

			return;
		}
		isClickPhoneButton = true;

		// Rejects the line, then hides the panel after 1000 ms; closeTask is stored so onHide can
		// cancel it first.
		PhoneAgent.getInstance().rejectLine(currentPhoneIndex);

		// Close panel after 1 sec
		closeTask = new UCTimerTask() {

			@Override
			public void doRun() {
				UCChatClient.getInstance().getMainPanel().getViewContainer().hidePhoneIncomePanel();
			}
		};
		timer.schedule(closeTask, 1000L);

	}

	public void onClickAnswer() {

		// Same once-only guard and fifth-press hide as onClickHangup, sharing the same flag and
		// counter.
		isClickPhoneButtonCount++;
		if (isClickPhoneButton) {
			if (isClickPhoneButtonCount >= 5) {
				ToastUtil.debug(UCChatClient.context, "XPhoneSIP Resetting!!", 20);
				UCChatClient.getInstance().getMainPanel().getViewContainer().hidePhoneIncomePanel();
			}

			return;
		}
		isClickPhoneButton = true;

		CallLine callLine = PhoneAgent.getInstance().getCallLine(currentPhoneIndex);
		// Answers and switches to the phone panel only while the line is still ringing; in any
		// other state the flag stays set and nothing else happens.
		if (callLine.getState() == CallState.INCOMING_CALL) {
			PhoneAgent.getInstance().answerLine(currentPhoneIndex);

			UCChatClient.getInstance().getMainPanel().getViewContainer().showPhonePanel(currentPhoneIndex);
		}
	}

	/**
	 * Runs only between registration in onShow and unregistration in onHide or onClose, and always
	 * reads the line at currentPhoneIndex.
	 */
	private class PhoneIncomeBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(PhoneIncomePanel.class.getSimpleName(), "PhoneIncomeActivity收到廣播：" + intent.getAction());
			if (intent.getAction().equals("ezuc.intent.action.event.PHONE_STATE_CHANGED")) {// 改變狀態

				CallLine callLine = PhoneAgent.getInstance().getCallLine(currentPhoneIndex);
				CallState callState = callLine.getState();

				// Idle hides the panel; in-call hides it and passes the line info on; other states
				// keep the panel shown.
				switch (callState) {
				case IDLE:
					UCChatClient.getInstance().getMainPanel().getViewContainer().hidePhoneIncomePanel();
					break;
				case INCALL:
					UCChatClient.getInstance().getMainPanel().getViewContainer().hidePhoneIncomePanel(callLine.getLineInfo());
					break;
				default :
					break;
				}
			} else if (intent.getAction().equals("ezuc.intent.action.event.PHONE_INFO_CHANGED")) {// Caller
				// info
				// changed
				doAction();
			} else if (intent.getAction().equals("ezuc.intent.action.event.AGENT_STATE_CHANGED")) {
				doAction();
			} else if (intent.getAction().equals("ezuc.intent.action.event.UC_NETWORK_DISCONNECTED") || intent.getAction().equals("ezuc.intent.action.event.UC_NETWORK_CHANGED")) {
				UCChatClient.getInstance().getMainPanel().getViewContainer().hidePhoneIncomePanel();
			}
		}
	}

	/**
	 * Trims the jid, looks up the contact, and puts its non-English name, full English name and
	 * photo into the first two fields and the photo. A blank jid or a failed lookup leaves the
	 * display unchanged, and field visibility set by doAction is not changed.
	 */
	protected void onMatchContact(String jid) {
		if (TextUtils.isNotBlank(jid)) {
			LiteContact contact = ContactManager.getContact(UCChatClient.context, jid.trim());
			if (contact != null) {
				phoneOtherName.setText(ContactManager.getNonEnglishName(contact));
				phoneGivenName.setText(ContactManager.getFullEnglishName(contact));
				fetchPhoto(contact);
			}
		}
	}

	/**
	 * Opens the panel alone in a window with a minimum size of 1120 by 600 for a layout preview;
	 * onShow is not called, so the starting texts stay.
	 */
	public static void main(String[] args) {
		JFrame frame = new JFrame();
		frame.getContentPane().add(new PhoneIncomePanel());
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.pack();
		frame.setMinimumSize(new Dimension(1120, 600));
		frame.setVisible(true);
	}

	/**
	 * Call before onShow so that doAction, the buttons and the receiver address the intended line.
	 */
	public void setCurrentPhoneIndex(int currentPhoneIndex) {
		this.currentPhoneIndex = currentPhoneIndex;
	}

	public int getCurrentPhoneIndex() {
		return currentPhoneIndex;
	}

}

/*
 * Shows an undecorated, always-on-top popup for an incoming call and lets the user answer, reject,
 * copy the caller name or drag the popup. setCallerInfo must run first: it binds mLineIndex to the
 * call line, fills in the name and picks a photo by line type, possibly starting a PhotoTask whose
 * result arrives through loadSuccess or loadFail. The answer and reject buttons pass mLineIndex to
 * PhoneAgent, and dispose resets it to -1. While the popup is visible, a Swing timer pulses the
 * alpha of the panel colors, and dragging stores the window position in preferences.
 */
package com.torbeto.ezuc.client.phone;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.LiteMyContact;
import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.component.PersonalPhoto;
import com.torbeto.ezuc.client.component.RoundedCornerLabel;
import com.torbeto.ezuc.client.component.RoundedCornerPanel;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.GraphicUtil;
import com.torbeto.ezuc.client.util.PhotoTask;
import com.torbeto.ezuc.client.util.ThumbnailCache;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.agent.CallLine;
import com.torbeto.mobile.ezuc.agent.PhoneAgent;
import com.torbeto.mobile.ezuc.bean.PhoneLineInfo;
import com.torbeto.mobile.ezuc.db.UCDBChatRoom;
import com.torbeto.mobile.ezuc.db.UCDBExternalContact;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.manager.PhotoType;
import com.torbeto.mobile.ezuc.phone.CallState;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.KeyUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;

import org.apache.commons.lang3.StringUtils;

public class PhoneIncomeWindow extends javax.swing.JFrame implements PhotoTask.IPhotoCallBack {

	/**
	 * The pulse runs between ALPHA_MIN and ALPHA_MAX, moving ALPHA_DIFF per tick, with one tick
	 * every ALPHA_DURATION milliseconds.
	 */
	private static final int ALPHA_MAX = 255;
	private static final int ALPHA_MIN = 150;
	private static final int ALPHA_DIFF = 4;
	private static final int ALPHA_DURATION = 80;

	private RoundedCornerPanel contentPane;
	private JLabel lblLogo;
	private javax.swing.JTextField lblCallerName;
	private RoundedCornerLabel lblRefuseCall;
	private JSeparator jSeparator1;
	private RoundedCornerLabel lblAnswerCall;
	private PersonalPhoto mCallerPhoto;
	private JLabel lblClose;
	private PhotoTask mPhotoTask;

	private JPopupMenu popupMenu;
	/**
	 * -1 means no call line is bound; setCallerInfo sets it and dispose resets it.
	 */
	private int mLineIndex = -1;
	
	private int alpha = ALPHA_MIN;
	/**
	 * Its sign gives the pulse direction; the timer flips it at either bound.
	 */
	private int increment = ALPHA_DIFF;
	private javax.swing.Timer timer1;

	/**
	 * Main method to display this JFrame
	 */
	public static void main(String[] args) {
		// Opens the popup on the event dispatch thread with its initial text and no call line
		// bound.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				PhoneIncomeWindow inst = new PhoneIncomeWindow();
				inst.setLocationRelativeTo(null);
				inst.setVisible(true);
			}
		});
	}

	public PhoneIncomeWindow() {
		super();
		setTitle(I18NUtil.getAppName());
		setIconImages(UIConstants.APP_ICONS);
		// A non-focusable window state keeps the popup from becoming the focused window when it is
		// shown.
		this.setFocusableWindowState(false);

		initGUI();
		initPopupMenu();
		
		// Alpha starts at 150 and gains 4 every 80 ms. The 27th tick gives 258, which is clamped
		// to 255 with the step turned to -4; 27 ticks later, 147 is clamped to 150 and the step
		// turns back. Each half of the pulse takes about 2.2 seconds.
		timer1 = new javax.swing.Timer(ALPHA_DURATION, new ActionListener() {

			@Override
			public void actionPerformed(final ActionEvent event) {
				alpha = alpha + increment;
				if (alpha > ALPHA_MAX) {
					alpha = ALPHA_MAX;
					increment = -ALPHA_DIFF;
				} else if (alpha < ALPHA_MIN) {
					alpha = ALPHA_MIN;
					increment = ALPHA_DIFF;
				}
				// Both colors take the same current alpha, and the repaint is needed for the new
				// colors to show.
				contentPane.setFromColor(new Color(128, 128, 128, alpha));
				contentPane.setToColor(new Color(32, 32, 32, alpha));
				contentPane.repaint();
			}
		});
	}

	private void initPopupMenu() {
		final JMenuItem miCopy = new JMenuItem();
		miCopy.setText(I18NUtil.getString("common_btn_copy"));
		miCopy.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(final java.awt.event.ActionEvent evt) {
				// Copies the current selection; the menu is only offered when that selection is
				// not blank.
				if (lblCallerName != null) {
					String selection = lblCallerName.getSelectedText();
					StringSelection stringSelection = new StringSelection(selection);
					Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
					clipboard.setContents(stringSelection, null);
				}
			}
		});

		popupMenu = new JPopupMenu();
		popupMenu.add(miCopy);
	}

	private void initGUI() {
		try {
			setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
			{
				setUndecorated(true);
				// osName is used only below, to choose different insets when it contains "mac".
				String osName = System.getProperties().getProperty("os.name").toLowerCase();
				// The last two colors use alpha 150, the same value the pulse timer starts from.
				contentPane = new RoundedCornerPanel(8, 1.0f, new Color(96, 96, 96), 1, new Color(128, 128, 128, 150), new Color(32, 32, 32, 150));

				GridBagLayout contentPaneLayout = new GridBagLayout();
				getContentPane().add(contentPane, java.awt.BorderLayout.CENTER);
				contentPane.setLayout(contentPaneLayout);
				contentPane.setPreferredSize(new java.awt.Dimension(473, 143));
				// Dragging anywhere on the panel moves the window; mousePressed must record the
				// start point first, because the drag handler reads it.
				contentPane.addMouseMotionListener(new MouseMotionAdapter() {
					public void mouseDragged(final java.awt.event.MouseEvent evt) {
						lblLogoMouseDragged(evt);
					}
				});
				contentPane.addMouseListener(new java.awt.event.MouseAdapter() {
					@Override
					public void mousePressed(final java.awt.event.MouseEvent evt) {
						lblLogoMousePressed(evt);
					}

					@Override
					public void mouseClicked(final java.awt.event.MouseEvent evt) {
						// A click on the panel body dismisses the popup and brings the main client
						// forward; it neither answers nor rejects the call.
						dispose();
						UCChatClient.getInstance().handleMoveToFront();
					}
				});
				{
					lblLogo = new JLabel();
					contentPane.add(lblLogo, new GridBagConstraints(0, 0, 3, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(4, 8, 4, 0), 0, 0));
					lblLogo.setIcon(UIConstants.ICON_LOGO20);
					lblLogo.setText(I18NUtil.getAppName());
					lblLogo.setFont(UIConstants.FONT_12_PLAIN);
					lblLogo.setForeground(Color.LIGHT_GRAY);
					lblLogo.setPreferredSize(new java.awt.Dimension(20, 20));
				}
				{
					lblClose = new JLabel();
					contentPane.add(lblClose, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL, new Insets(4, 0, 4, 8), 0, 0));
					lblClose.setIcon(UIConstants.ICON_CLOSE);
					lblClose.addMouseListener(new java.awt.event.MouseAdapter() {
						@Override
						public void mouseClicked(final java.awt.event.MouseEvent evt) {
							dispose();
							// Closing also stores "-1,-1" in the incoming-popup position
							// preference, replacing any position saved by dragging.
							PreferencesUtil.setPopupIncoming(UCChatClient.context, "-1,-1");
							UCChatClient.getInstance().handleMoveToFront();
						}

						/* Hover icon appears */
						@Override
						public void mouseEntered(final MouseEvent e) {
							lblClose.setIcon(UIConstants.ICON_CLOSE_OVER);
						}

						/* Hover icon disappears */
						@Override
						public void mouseExited(final MouseEvent e) {
							lblClose.setIcon(UIConstants.ICON_CLOSE);
						}
					});
				}
				{
					jSeparator1 = new JSeparator();
					contentPane.add(jSeparator1, new GridBagConstraints(0, 1, 4, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
					jSeparator1.setForeground(new Color(128, 128, 128));
					jSeparator1.setBackground(new Color(112, 112, 112));
				}
				{
					// caller photo
					mCallerPhoto = new PersonalPhoto();
					// The photo spans two rows so the name and the buttons sit beside it; "mac"
					// systems get smaller insets.
					if (osName.indexOf("mac") >= 0) {
						contentPane.add(mCallerPhoto, new GridBagConstraints(0, 2, 1, 2, 0.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(5, 10, 5, 0), 0, 0));
					} else {
						contentPane.add(mCallerPhoto, new GridBagConstraints(0, 2, 1, 2, 0.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(12, 12, 12, 0), 0, 0));
					}
					mCallerPhoto.setPreferredSize(new java.awt.Dimension(80, 80));
				}
				{
					lblCallerName = new javax.swing.JTextField();
					if (osName.indexOf("mac") >= 0) {
						contentPane.add(lblCallerName, new GridBagConstraints(1, 2, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10, 20, 8, 0), 0, 0));
					} else {
						contentPane.add(lblCallerName, new GridBagConstraints(1, 2, 2, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(15, 20, 8, 0), 0, 0));
					}

					// setCallerInfo replaces this text with the caller's display name.
					lblCallerName.setText(String.format(I18NUtil.getString("phone_notification_ringing_with_name"), "王大明"));
					lblCallerName.setFont(UIConstants.FONT_16_BOLD);
					lblCallerName.setForeground(new java.awt.Color(241, 241, 241));
					// A read-only, borderless, non-opaque text field looks like a label but still
					// lets the user select and copy the caller name.
					lblCallerName.setBorder(null);
					lblCallerName.setOpaque(false);
					lblCallerName.setEditable(false);
					lblCallerName.addMouseListener(new java.awt.event.MouseAdapter() {
						@Override
						public void mouseClicked(final java.awt.event.MouseEvent evt) {
							// Right-click opens the copy menu only over a non-blank selection; a
							// double-click selects the whole name so it can then be copied.
							if (SwingUtilities.isRightMouseButton(evt)) {
								String selection = lblCallerName.getSelectedText();
								if (StringUtils.isNotBlank(selection)) {
									popupMenu.show(lblCallerName, evt.getX(), evt.getY());
								}
							}

							if (evt.getClickCount() == 2) {
								lblCallerName.selectAll();
							}
						}
					});
				}
				{
					lblRefuseCall = new RoundedCornerLabel(I18NUtil.getString("call_btn_reject"), UIConstants.ICON_HANGUP, UIConstants.BACKGROUND_HANGUP_NORMAL, UIConstants.BACKGROUND_HANGUP_OVER, UIConstants.BACKGROUND_HANGUP_PRESSED);
					contentPane.add(lblRefuseCall, new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10, 20, 8, 0), 0, 0));
					lblRefuseCall.setForeground(Color.WHITE);
					lblRefuseCall.setFont(UIConstants.FONT_14_BOLD);
					// Reject and answer both act on mouse press rather than on a full click.
					lblRefuseCall.addMouseListener(new java.awt.event.MouseAdapter() {
						@Override
						public void mousePressed(final MouseEvent evt) {
							onClickHangup();
						}
					});
				}
				{
					lblAnswerCall = new RoundedCornerLabel(I18NUtil.getString("call_btn_answer"), UIConstants.ICON_DIAL, UIConstants.BACKGROUND_CALL_NORMAL, UIConstants.BACKGROUND_CALL_OVER, UIConstants.BACKGROUND_CALL_PRESSED);
					contentPane.add(lblAnswerCall, new GridBagConstraints(2, 3, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10, 12, 8, 80), 0, 0));
					lblAnswerCall.setForeground(Color.WHITE);
					lblAnswerCall.setFont(UIConstants.FONT_14_BOLD);
					lblAnswerCall.addMouseListener(new java.awt.event.MouseAdapter() {
						@Override
						public void mousePressed(final MouseEvent evt) {
							onClickAnswer();
						}
					});
				}
			}
			this.setSize(400, 150);

			// A translucent background on a frame requires it to be undecorated, which
			// setUndecorated(true) above ensures; any exception while building the window is
			// printed, and the window is left partly built.
			setBackground(new Color(0, 0, 0, 0));
			setAlwaysOnTop(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rejection uses mLineIndex before dispose resets it to -1, so dispose must stay last.
	 */
	private void onClickHangup() {
		// hangup
		PhoneAgent.getInstance().rejectLine(this.mLineIndex);

		// notify main panel
		UCChatClient.getInstance().getMainPanel().getViewContainer().hidePhoneIncomePanel();
		// hide window
		dispose();
	}

	/**
	 * Ties the pulse to visibility so the timer does not run while the window is hidden.
	 */
	@Override
	public void setVisible(boolean b) {
		super.setVisible(b);
		if (b) {
			timer1.start();
		} else {
			timer1.stop();
		}
	}
	
	/**
	 * Clears the bound line and stops the pulse, so getLineIndex reports -1 once the popup closes.
	 */
	@Override
	public void dispose() {
		super.dispose();
		this.mLineIndex = -1;
		timer1.stop();
	}

	private void onClickAnswer() {
		// Answers only while the line is still in INCOMING_CALL state, so a press after the state
		// changed does nothing; the popup is not disposed here.
		CallLine callLine = PhoneAgent.getInstance().getCallLine(this.mLineIndex);
		if (callLine.getState() == CallState.INCOMING_CALL) {

			PhoneAgent.getInstance().answerLine(this.mLineIndex);
			UCChatClient.getInstance().toFront();
		}

	}

	/**
	 * Mouse screen position and window location captured on press, used as the origin for every
	 * drag step.
	 */
	Point pressedPoint;
	Point pressedLocation;

	private void lblLogoMousePressed(MouseEvent evt) {
		pressedPoint = evt.getLocationOnScreen();
		pressedLocation = getLocation();
	}

	/**
	 * The new location is the pressed window location plus the mouse's screen movement: pressed at
	 * (500,300) with the window at (100,100), dragging to (520,290) moves it to (120,90) and saves
	 * "120,90".
	 */
	private void lblLogoMouseDragged(MouseEvent evt) {
		Point currentPoint = evt.getLocationOnScreen();
		int diffX = currentPoint.x - pressedPoint.x;
		int diffY = currentPoint.y - pressedPoint.y;

		int x = pressedLocation.x + diffX;
		int y = pressedLocation.y + diffY;
		this.setLocation(x, y);

		PreferencesUtil.setPopupIncoming(UCChatClient.context, x + "," + y);
	}

	public void setCallerInfo(final CallLine callLine) {

		PhoneLineInfo lineInfo = callLine.getLineInfo();
		// Returns without binding the line when it has no line info, leaving mLineIndex as it was.
		if (lineInfo == null) {
			Log.w(PhoneIncomeWindow.class.getSimpleName(), "line info is null, please check .... ");
			return;
		}

		this.mLineIndex = callLine.getLineId();
		String content = String.format(I18NUtil.getString("phone_notification_ringing_with_name"), lineInfo.getMainDispName());
		lblCallerName.setText(content);
		LiteContact contact;
		Context ctx = UCChatClient.context;
		// The line type picks the photo. Type 1 looks up a contact and fetches its photo, type 6
		// looks up an external contact by its trimmed jid, and type 4 builds a chat-room image
		// from the participants. Types 2, 5 and 8 use fixed icons, and any other type uses the
		// default thumbnail.
		if (lineInfo.getType() == 1) {
			contact = ContactManager.getContact(ctx, lineInfo.getJid());
			fetchPhoto(contact);
		} else if (lineInfo.getType() == 2) {
			Image img = UIConstants.ICON_PHONE_PUBLIC_PHONE200.getImage();
			mCallerPhoto.setImage(img);
		} else if (lineInfo.getType() == 6) {
			LiteMyContact myContact = UCDBExternalContact.getExternalContactById(UCChatClient.context, JidUtil.trimExternalContactId(lineInfo.getJid()));
			fetchPhoto(myContact);
		} else if (lineInfo.getType() == 8) {
			mCallerPhoto.setImage(UIConstants.ICON_PERSON32.getImage());
		} else if (lineInfo.getType() == 4) {
			List<String> participantJidList = UCDBChatRoom.findChatRoomParticipants(ctx, lineInfo.getJid());
			mCallerPhoto.setImage(GraphicUtil.getChatRoomImage(ctx, participantJidList, null, false, true));
		} else if (lineInfo.getType() == 5) {
			mCallerPhoto.setImage(UIConstants.ICON_PHONE_CONFERENCE.getImage());
		} else {
			mCallerPhoto.setImage(ThumbnailCache.getInstance().getDefaultImage(ctx));
		}
	}

	// contact employee
	protected void fetchPhoto(final LiteContact contact) {
		// Cancels and drops any pending PhotoTask before looking up this caller's photo.
		if (mPhotoTask != null) {
			mPhotoTask.cancel(true);
			mPhotoTask = null;
		}
		// Without the photo flag, the 64-pixel person icon is shown and nothing is fetched.
		if (contact != null && contact.isPhotoFlag()) {
			// Tries the cached BIG photo, then SMALL; only when BIG is missing does it also start
			// a PhotoTask, whose result replaces the image shown here through loadSuccess.
			Image img = ContactManager.getPhotoWithRefresh(UCChatClient.context, PhotoType.BIG, KeyUtil.genEmpKey(contact), true);
			if (img != null) {
				// The photo is rendered at 64x64, where the customer version below uses 32x32.
				img = GraphicUtil.getPresencedPersonalPhoto(64, 64, img, null, true);
				mCallerPhoto.setImage(img);
			} else {
				img = ContactManager.getPhotoWithRefresh(UCChatClient.context, PhotoType.SMALL, KeyUtil.genEmpKey(contact), true);
				if (img != null) {
					img = GraphicUtil.getPresencedPersonalPhoto(64, 64, img, null, true);
					mCallerPhoto.setImage(img);
				} else {
					mCallerPhoto.setImage(UIConstants.ICON_PERSON32.getImage());
				}

				mPhotoTask = new PhotoTask();
				mPhotoTask.setCallBack(this);
				mPhotoTask.execute("/ucrm/employee/showBigPhoto?employeeId=", contact.getId(), this, contact.getJid());

			}
		} else {
			mCallerPhoto.setImage(UIConstants.ICON_PERSON64.getImage());

		}
	}

	// contact customer
	protected void fetchPhoto(final LiteMyContact contact) {
		// Same flow as the employee version, but keyed by contact id, drawn at 32x32, and falling
		// back to the 32-pixel icon in every case.
		if (mPhotoTask != null) {
			mPhotoTask.cancel(true);
			mPhotoTask = null;
		}

		if (contact != null && contact.isPhotoFlag()) {
			Image img = ContactManager.getExternalPhotoWithRefresh(UCChatClient.context, PhotoType.BIG, contact.getId(), true);
			if (img != null) {
				img = GraphicUtil.getPresencedPersonalPhoto(32, 32, img, null, true);
				mCallerPhoto.setImage(img);
			} else {
				img = ContactManager.getExternalPhotoWithRefresh(UCChatClient.context, PhotoType.SMALL, contact.getId(), true);
				if (img != null) {
					img = GraphicUtil.getPresencedPersonalPhoto(32, 32, img, null, true);
					mCallerPhoto.setImage(img);
				} else {
					mCallerPhoto.setImage(UIConstants.ICON_PERSON32.getImage());
				}

				mPhotoTask = new PhotoTask();
				mPhotoTask.setCallBack(this);
				// The last argument is the contact id as a decimal string, where the employee
				// version passes the jid.
				mPhotoTask.execute("/ucrm/contact/showBigPhoto?contactId=", contact.getId(), this, String.valueOf(contact.getId().longValue()));
			}
		} else {
			mCallerPhoto.setImage(UIConstants.ICON_PERSON32.getImage());

		}
	}

	@Override
	public void loadSuccess(final Image bitmap) {
		// A null result falls back to the 32-pixel person icon.
		if (bitmap != null)
		{
			mCallerPhoto.setImage(bitmap);
		} else {
			mCallerPhoto.setImage(UIConstants.ICON_PERSON32.getImage());
		}
	}

	@Override
	public void loadFail(final String info) {
		// Only logs, so the image already shown stays in place.
		Log.e(PhoneIncomeWindow.class.getSimpleName(), "load image fail: " + info);
	}

	/**
	 * Returns -1 when no line is bound or after dispose.
	 */
	public int getLineIndex() {
		return this.mLineIndex;
	}
}

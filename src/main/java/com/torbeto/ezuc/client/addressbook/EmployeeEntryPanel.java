/*
 * A Swing address-book row for one contact, showing a 48-pixel photo, name and status lines, a
 * phone presence label, and a call button that appears only while the row is selected. The
 * constructor builds the layout in initGUI first and then fills it from a LiteContact. Mouse
 * events on the photo are passed on to the panel itself, and a left-button release also opens one
 * info popup shared by all rows. Selection controls the call button through a one-shot delay timer
 * held in timer1.
 */
package com.torbeto.ezuc.client.addressbook;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.component.EntryPanel;
import com.torbeto.ezuc.client.component.PersonalPhoto;
import com.torbeto.ezuc.client.component.RoundedCornerLabel;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.tool.CustomBorder;
import com.torbeto.ezuc.client.util.PhoneStatusUtil;
import com.torbeto.mobile.ezuc.agent.PhoneAgent;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.apache.commons.lang3.StringUtils;

public class EmployeeEntryPanel extends EntryPanel {

	/**
	 * Shared by every row and created on first use, so each showPersonalInfo call points the same
	 * popup at a new contact.
	 */
	private static EmployeeInfoPopup employeeInfoPopup;
	
	private PersonalPhoto lblHeadIcon;
	private JLabel lblName;
	private JLabel lblPresence;
	private JLabel lblStatus;
	private RoundedCornerLabel btnCall;

	LiteContact liteContact;
	/**
	 * Cached jid used by setPhoneStatus and setSelected; setLiteContact keeps it in step with
	 * liteContact.
	 */
	String liteContactJID;
	
	public EmployeeEntryPanel(LiteContact contact, String displayName) {
		super();
		// initGUI must run before setLiteContact, which writes into lblName, lblPresence and
		// lblHeadIcon; in the other order those fields would still be null.
		initGUI();
		setLiteContact(contact, displayName);
	}

	public void setLiteContact(LiteContact contact, String displayName) {
		this.liteContact = contact;
		this.liteContactJID = contact.getJid();
		
		setDisplayName(displayName);
		
		// HEAD_ICON
		Image contactImage = ContactManager.getContactImage(contact, 48, false, true);
		
		// Location jids look up their status by jid, other contacts by numeric id turned into a
		// string, e.g. id 42 becomes "42".
		if (JidUtil.isLocationJid(liteContactJID)) {
			setPhoneStatus(ContactManager.getPhoneLocStatus(liteContact.getJid()));
		} else {
			setPhoneStatus(ContactManager.getPhoneEmpStatus("" + liteContact.getId()));
		}
		lblHeadIcon.setImage(contactImage);		
	}
	
	private void initGUI() {
		try {
			GridBagLayout thisLayout = new GridBagLayout();
			this.setLayout(thisLayout);
			this.setPreferredSize(ENTRY_SIZE);
			this.setBorder(new CustomBorder());
			this.setBackground(ENTRY_BACKGROUND);
			this.setOpaque(false);

			// HEAD_ICON
			lblHeadIcon = new PersonalPhoto();
			// The photo spans both grid rows in column 0; name and status sit in column 1 rows 0
			// and 1, the call panel in column 2 and presence in column 3, both spanning two rows.
			this.add(lblHeadIcon, new GridBagConstraints(0, 0, 1, 2, 0.0, 1.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			lblHeadIcon.setPreferredSize(new Dimension(48, 48));
			lblHeadIcon.setMinimumSize(new Dimension(48, 48));
			lblHeadIcon.setCursor(UIConstants.CURSOR_HAND);
			lblHeadIcon.addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent evt) {
					// Converting to the panel's coordinates lets the row's own listeners treat
					// presses on the photo as presses on the row.
					MouseEvent newEvt = SwingUtilities.convertMouseEvent(lblHeadIcon, evt, EmployeeEntryPanel.this);
					EmployeeEntryPanel.this.dispatchEvent(newEvt);
				}

				public void mouseReleased(MouseEvent evt) {
					// Only a left-button release opens the info popup; the event is still
					// forwarded afterwards for every button.
					if (evt.getButton() == MouseEvent.BUTTON1) {
						showPersonalInfo();
					}
					MouseEvent newEvt = SwingUtilities.convertMouseEvent(lblHeadIcon, evt, EmployeeEntryPanel.this);
					EmployeeEntryPanel.this.dispatchEvent(newEvt);
				}

				public void mouseExited(MouseEvent evt) {
					MouseEvent newEvt = SwingUtilities.convertMouseEvent(lblHeadIcon, evt, EmployeeEntryPanel.this);
					EmployeeEntryPanel.this.dispatchEvent(newEvt);
				}

				public void mouseEntered(MouseEvent evt) {
					MouseEvent newEvt = SwingUtilities.convertMouseEvent(lblHeadIcon, evt, EmployeeEntryPanel.this);
					EmployeeEntryPanel.this.dispatchEvent(newEvt);
				}

				public void mouseClicked(MouseEvent evt) {
					MouseEvent newEvt = SwingUtilities.convertMouseEvent(lblHeadIcon, evt, EmployeeEntryPanel.this);
					EmployeeEntryPanel.this.dispatchEvent(newEvt);
				}
			});

			// NAME
			lblName = new JLabel();
			this.add(lblName, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
					GridBagConstraints.BOTH, new Insets(2, 10, 0, 0), 0, 0));
			lblName.setFont(UIConstants.FONT_14_PLAIN);

			// CALL(FUNCTION)
			JPanel panelCall = new JPanel();
			this.add(panelCall, new GridBagConstraints(2, 0, 1, 2, 0.0, 0.0, GridBagConstraints.EAST,
					GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));
			FlowLayout panelFunctionLayout = new FlowLayout();
			panelFunctionLayout.setHgap(4);
			panelFunctionLayout.setVgap(0);
			panelCall.setLayout(panelFunctionLayout);
			panelCall.setOpaque(false);

			// CALL(1)
			btnCall = new RoundedCornerLabel(I18NUtil.getString("call_btn_callout"), UIConstants.ICON_DIAL,
					UIConstants.BACKGROUND_CALL_NORMAL, UIConstants.BACKGROUND_CALL_OVER, UIConstants.BACKGROUND_CALL_PRESSED);
			panelCall.add(btnCall);
			btnCall.setForeground(Color.WHITE);
			btnCall.setCursor(UIConstants.CURSOR_HAND);
			// Hidden from the start; setSelected decides when to show it.
			setCallBtnVisible(false);

			btnCall.addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent evt) {
					// Acts on press rather than click, only for the left button and only while
					// enabled.
					if (btnCall.isEnabled() && evt.getButton() == MouseEvent.BUTTON1) {
						startDialOut();
					}
				}
			});

			lblPresence = new JLabel();
			this.add(lblPresence, new GridBagConstraints(3, 0, 1, 2, 0.0, 0.0, GridBagConstraints.EAST,
					GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
			lblPresence.setFont(UIConstants.FONT_12_PLAIN);

			// STATUS
			lblStatus = new JLabel();
			this.add(lblStatus, new GridBagConstraints(1, 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.BOTH, new Insets(0, 10, 2, 0), 0, 0));
			lblStatus.setFont(UIConstants.FONT_12_PLAIN);
			lblStatus.setForeground(UIConstants.COLOR_LIGHT_GRAY);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void showPersonalInfo() {
		if (employeeInfoPopup == null) {
			employeeInfoPopup = new EmployeeInfoPopup(UCChatClient.getInstance());
		}
		employeeInfoPopup.setContact(ContactManager.getContact(UCChatClient.context, liteContact.getJid()));
		// Anchored at the photo's left edge, 3 pixels below its bottom.
		employeeInfoPopup.show(lblHeadIcon, 0, 3 + lblHeadIcon.getHeight());
	}

	public void startDialOut() {
		if (btnCall.isEnabled()) {
			ChatRoomManager.startDialOut(btnCall, liteContact.getJid());
		}
	}

	@Override
	public Type getType() {
		return Type.EMPLOYEE;
	}

	public String getEntryId() {
		// For example, a contact with id 7 gives "EMPLOYEE-7".
		return Type.EMPLOYEE.name() + "-" + liteContact.getId();
	}

	public String getValueId() {
		return String.valueOf(liteContact.getId());
	}

	public String getChatId() {
		return liteContact.getJid();
	}

	public String getPhoneNumber() {
		return liteContact.getExt();
	}

	public String getDisplayName() {
		return lblName.getText();
	}
	public String getSummary() {
		return lblStatus.getText();
	}

	@Override
	public void setSelected(boolean b) {
		super.setSelected(b);

		// selected is set by super.setSelected just above; deselecting hides the button at once
		// and cancels any pending show.
		if (selected == false) {
			setCallBtnVisible(false);

			return;
		}
		
		// No call button for the user's own entry.
		String myJid = PreferencesUtil.getUserJid(UCChatClient.context);
		// Case-insensitive match, so the user's own entry gets no call button.
		if (myJid.equalsIgnoreCase(liteContactJID)) {
			setCallBtnVisible(false);
			return;
		}
		
		PhoneAgent.LineAvailableType ableToCall = PhoneAgent.getInstance().isAvailableToCall();

		// The button is shown when any line is free; NONE hides it.
		handleCallBtnText(ableToCall != PhoneAgent.LineAvailableType.NONE, ableToCall);
	}

	private void handleCallBtnText(boolean btnVisible, PhoneAgent.LineAvailableType ableToCall) {
		setCallBtnVisible(btnVisible);

		// 1. Handle call button text.
		if (!btnVisible) { 
			//Not available to call selected contact.
			btnCall.setText(I18NUtil.getString("call_btn_callout"));
		} else {
			// The label names the free line for LINE_ONE or LINE_TWO; any other non-NONE value
			// gets the generic text.
			if (ableToCall == PhoneAgent.LineAvailableType.LINE_ONE) {
				btnCall.setText(I18NUtil.getString("call_btn_callout_line1"));		
			} else if (ableToCall == PhoneAgent.LineAvailableType.LINE_TWO) {
				btnCall.setText(I18NUtil.getString("call_btn_callout_line2"));
			} else {
				btnCall.setText(I18NUtil.getString("call_btn_callout"));
			}
		}	
	}

	/**
	 * The pending show timer; setCallBtnVisible stops the previous one before creating another, so
	 * at most one is live.
	 */
	Timer timer1 = null;

	private synchronized void setCallBtnVisible(final boolean btnVisible) {

		// Showing is delayed; hiding is immediate.
		if (timer1 != null) {
			// Stopping the old timer first means deselecting within 500 ms cancels the pending
			// show, so the button doesn't appear on a row that is no longer selected.
			timer1.stop();
			timer1 = null;
		}

		if (btnVisible) {
			// A Swing Timer runs its action on the event dispatch thread, here once after 500 ms
			// because repeats are turned off.
			timer1 = new Timer(500, new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					btnCall.setVisible(btnVisible);
				}
			});

			timer1.setRepeats(false);
			timer1.start();
		} else {
			btnCall.setVisible(btnVisible);
		}
	}

	public void setPhoneStatus(String status) {

		// LocationNode presence code.
		if (JidUtil.isLocationJid(liteContactJID) || JidUtil.isEmployeeJid(liteContactJID)) {
			// Contacts whose jid is neither a location nor an employee jid keep their presence
			// label and tooltip unchanged.
			lblPresence.setText(PhoneStatusUtil.getPhoneStatusText(status));
			lblPresence.setForeground(PhoneStatusUtil.getPhoneStatusColor(status));

			String statusText = PhoneStatusUtil.getPhoneStatusText(status);
			
			// A blank status text leaves the earlier tooltip in place rather than clearing it.
			if (StringUtils.isNotBlank(statusText)) {
				this.setToolTipText(statusText);
			}
		}
	}

	public void setDisplayName(String displayName) {
		lblName.setText(displayName);
	}

	public void setPersonalStatus(String status) {
		lblStatus.setText(status);
	}

	public void setPersonalPhoto(Image photo) {
		// A null photo, or one whose size is not yet known (getWidth or getHeight returns -1 while
		// loading), falls back to the 48-pixel default person icon.
		if (photo == null || photo.getWidth(this) <= 0 || photo.getHeight(this) <= 0) {
			lblHeadIcon.setImage(UIConstants.ICON_PERSON48.getImage());
		} else {
			lblHeadIcon.setImage(photo);
		}
	}

}

/*
 * Shows a row of Swing controls for choosing where incoming calls are forwarded, and turns the
 * user's choice back into a CallForwardResult. loadData refills the type, site, mobile and home
 * combo boxes from the stored sites and the user's own contact, and preselects what matches the
 * given result. It then calls typeSwitch, which shows, hides and enables the number field, the
 * device-ID field and the boxes for the chosen type. After loadData, each change in the type box
 * reruns typeSwitch through actionPerformed. onSave checks only the controls that belong to the
 * selected type and returns either a result or null after showing an error dialog.
 */
package com.torbeto.ezuc.client.setting;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.web.LiteSite;
import com.torbeto.ezuc.bean.web.LiteTeleNumber;
import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.mobile.ezuc.db.UCDBSite;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.apache.commons.lang3.StringUtils;

/**
 * Call loadData before onSave, because onSave reads the type box's selected item and the type box
 * is empty until loadData fills it.
 */
public class CallForwardPhoneSelectionPanel extends JPanel implements
		ActionListener {

	private JComboBox<CallForwardItem> typeBox;
	/**
	 * The models are created once here and are never replaced. loadData reads them back through
	 * getModel and clears them on every call.
	 */
	private DefaultComboBoxModel<CallForwardItem> typeBoxModel = new DefaultComboBoxModel<CallForwardItem>();

	private JTextField numberField;
	private JTextField deviceIdField;

	private JComboBox<LiteTeleNumber> mobileBox;
	private DefaultComboBoxModel<LiteTeleNumber> mobileBoxModel = new DefaultComboBoxModel<LiteTeleNumber>();

	private JComboBox<LiteTeleNumber> homeBox;
	private DefaultComboBoxModel<LiteTeleNumber> homeBoxModel = new DefaultComboBoxModel<LiteTeleNumber>();

	private JComboBox<LiteSite> siteBox;
	private DefaultComboBoxModel<LiteSite> siteBoxModel = new DefaultComboBoxModel<LiteSite>();

	public CallForwardPhoneSelectionPanel() {
		super();
		setBackground(Color.WHITE);
		FlowLayout flowLayout = new FlowLayout(FlowLayout.LEFT);
		flowLayout.setHgap(3);
		setLayout(flowLayout);

		typeBox = new JComboBox<CallForwardItem>();
		add(typeBox);
		typeBox.setFont(UIConstants.FONT_12_PLAIN);
		typeBox.setModel(typeBoxModel);
		typeBox.setRenderer(new CallForwardSelectionRenderer());

		siteBox = new JComboBox<LiteSite>();
		add(siteBox);
		siteBox.setFont(UIConstants.FONT_12_PLAIN);
		siteBox.setModel(siteBoxModel);
		siteBox.setRenderer(new SiteSelectionRenderer());

		mobileBox = new JComboBox<LiteTeleNumber>();
		add(mobileBox);
		mobileBox.setFont(UIConstants.FONT_12_PLAIN);
		mobileBox.setModel(mobileBoxModel);
		mobileBox.setRenderer(new TelePhoneSelectionRenderer());

		homeBox = new JComboBox<LiteTeleNumber>();
		add(homeBox);
		homeBox.setFont(UIConstants.FONT_12_PLAIN);
		homeBox.setModel(homeBoxModel);
		homeBox.setRenderer(new TelePhoneSelectionRenderer());

		// Both text fields start hidden and only appear once typeSwitch runs for a type that uses
		// them.
		numberField = new JTextField(10);
		add(numberField);
		numberField.setFont(UIConstants.FONT_12_PLAIN);
		numberField.setVisible(false);

		deviceIdField = new JTextField(10);
		add(deviceIdField);
		deviceIdField.setFont(UIConstants.FONT_12_PLAIN);
		deviceIdField.setVisible(false);
	}

	public void loadData(CallForwardResult input) {
		boolean hasPermission = PreferencesUtil
				.hasCallTransferConfigPermission(UCChatClient.context);

		// Only the combo boxes get the permission flag directly. The text fields inherit it later,
		// because typeSwitch enables them from typeBox.isEnabled().
		typeBox.setEnabled(hasPermission);
		mobileBox.setEnabled(hasPermission);
		homeBox.setEnabled(hasPermission);
		siteBox.setEnabled(hasPermission);

		int currentType = input.getType();
		String currentNumber = input.getNumber();
		long currentSiteId = input.getSiteId();
		String deviceId = input.getDeviceId();

		// The listener is detached while the models are cleared and refilled, so model events do
		// not run typeSwitch on an empty or half-built type list. Adding it back at the end keeps
		// exactly one registration across repeated loadData calls.
		typeBox.removeActionListener(this);

		DefaultComboBoxModel<CallForwardItem> typeBoxModel = (DefaultComboBoxModel<CallForwardItem>) typeBox
				.getModel();
		DefaultComboBoxModel<LiteTeleNumber> mobileBoxModel = (DefaultComboBoxModel<LiteTeleNumber>) mobileBox
				.getModel();
		DefaultComboBoxModel<LiteTeleNumber> homeBoxModel = (DefaultComboBoxModel<LiteTeleNumber>) homeBox
				.getModel();
		DefaultComboBoxModel<LiteSite> siteBoxModel = (DefaultComboBoxModel<LiteSite>) siteBox
				.getModel();

		// All four boxes are rebuilt from scratch, so leftover entries from an earlier call never
		// remain.
		typeBoxModel.removeAllElements();
		mobileBoxModel.removeAllElements();
		homeBoxModel.removeAllElements();
		siteBoxModel.removeAllElements();

		// DefaultComboBoxModel selects the first element added to an empty model. If no site id
		// matches currentSiteId, the first site therefore stays selected, and onSave uses it for
		// types 5 and 6.
		List<LiteSite> siteList = UCDBSite.getAllSites(UCChatClient.context);
		for (int i = 0; (siteList != null) && (i < siteList.size()); i++) {
			LiteSite site = siteList.get(i);
			siteBoxModel.addElement(site);
			if (currentSiteId == site.getId()) {
				siteBoxModel.setSelectedItem(site);
			}
		}

		CallForwardItem none = new CallForwardItem(0,
				I18NUtil.getString("setting_transfer_option_no_forward"));
		CallForwardItem ext = new CallForwardItem(5,
				I18NUtil.getString("setting_transfer_option_company_ext_number"));
		CallForwardItem voicemail = new CallForwardItem(1,
				I18NUtil.getString("setting_transfer_option_voicemail"));
		CallForwardItem mobile = new CallForwardItem(2,
				I18NUtil.getString("setting_transfer_option_detail_mobile"));
		CallForwardItem home = new CallForwardItem(3,
				I18NUtil.getString("setting_transfer_option_detail_home"));
		CallForwardItem other = new CallForwardItem(4,
				I18NUtil.getString("setting_transfer_option_detail_other"));
		CallForwardItem device = new CallForwardItem(6,
				I18NUtil.getString("setting_transfer_option_dn"));

		// The display order differs from the type codes: the extension item (5) is listed between
		// home (3) and other (4).
		typeBoxModel.addElement(none);
		typeBoxModel.addElement(voicemail);
		typeBoxModel.addElement(mobile);
		typeBoxModel.addElement(home);
		typeBoxModel.addElement(ext);
		typeBoxModel.addElement(other);
		if (currentType == 6) {
			// Only offer the device option if it is already the current setting
			typeBoxModel.addElement(device);
		}

		// If the user's own contact is not found, the mobile and home boxes stay empty, and onSave
		// then reports that no number exists for types 2 and 3.
		String myJid = PreferencesUtil.getUserJid(UCChatClient.context);
		LiteContact contact = ContactManager
				.getContact(UCChatClient.context, myJid);

		List<LiteTeleNumber> mobilePhoneList = (contact != null) ? contact.getMobilePhone() : null;
		for (int i = 0; (mobilePhoneList != null)
				&& (i < mobilePhoneList.size()); i++) {
			LiteTeleNumber number = mobilePhoneList.get(i);
			mobileBoxModel.addElement(number);
			// The stored number must equal the entry's number exactly. If nothing matches, the box
			// keeps its first entry selected. For example, stored "5551234" does not match an
			// entry "555 1234".
			if ((currentType == 2) && (currentNumber != null)
					&& currentNumber.equals(number.getNumber())) {
				mobileBoxModel.setSelectedItem(number);
			}
		}

		List<LiteTeleNumber> homePhoneList = (contact != null) ? contact.getHomePhone() : null;
		for (int i = 0; (homePhoneList != null)
				&& (i < homePhoneList.size()); i++) {
			LiteTeleNumber number = homePhoneList.get(i);
			homeBoxModel.addElement(number);
			if ((currentType == 3) && (currentNumber != null)
					&& currentNumber.equals(number.getNumber())) {
				homeBoxModel.setSelectedItem(number);
			}
		}

		// Types 4 and 5 put the stored number back into the free-text field, and type 6 fills both
		// fields. An unknown type falls to default, so the type box keeps its first element, the
		// no-forward item.
		switch (currentType) {
		case 0:
			typeBoxModel.setSelectedItem(none);
			numberField.setText("");
			deviceIdField.setText("");
			break;
		case 1:
			typeBoxModel.setSelectedItem(voicemail);
			numberField.setText("");
			deviceIdField.setText("");
			break;
		case 2:
			typeBoxModel.setSelectedItem(mobile);
			numberField.setText("");
			deviceIdField.setText("");
			break;
		case 3:
			typeBoxModel.setSelectedItem(home);
			numberField.setText("");
			deviceIdField.setText("");
			break;
		case 4:
			typeBoxModel.setSelectedItem(other);
			numberField.setText(currentNumber != null ? currentNumber : "");
			deviceIdField.setText("");
			break;
		case 5:
			typeBoxModel.setSelectedItem(ext);
			numberField.setText(currentNumber != null ? currentNumber : "");
			deviceIdField.setText("");
			break;
		case 6:
			typeBoxModel.setSelectedItem(device);
			numberField.setText(currentNumber);
			deviceIdField.setText(deviceId);
			break;
		default:
			break;
		}

		// The listener is not attached yet, so typeSwitch must be called directly to match the
		// visible controls to the preselected type.
		typeSwitch();

		typeBox.addActionListener(this);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		typeSwitch();
	}

	/**
	 * Sets visibility and enabled state for the selected type. Types 0 and 1 hide everything, 2
	 * shows the mobile box, 3 shows the home box, 4 shows the number field, 5 adds the site box
	 * and 6 is read-only. The mobile and home boxes' enabled state is never changed here; it stays
	 * as loadData set it.
	 */
	private void typeSwitch() {
		CallForwardItem typeItem = (CallForwardItem) typeBox.getSelectedItem();

		switch (typeItem.getType()) {
		case 0:
			numberField.setVisible(false);
			numberField.setEnabled(false);
			deviceIdField.setVisible(false);
			deviceIdField.setEnabled(false);
			mobileBox.setVisible(false);
			homeBox.setVisible(false);
			siteBox.setVisible(false);
			siteBox.setEnabled(false);
			break;
		case 1:
			numberField.setVisible(false);
			numberField.setEnabled(false);
			deviceIdField.setVisible(false);
			deviceIdField.setEnabled(false);
			mobileBox.setVisible(false);
			homeBox.setVisible(false);
			siteBox.setVisible(false);
			siteBox.setEnabled(false);
			break;
		case 2:
			numberField.setVisible(false);
			numberField.setEnabled(false);
			deviceIdField.setVisible(false);
			deviceIdField.setEnabled(false);
			mobileBox.setVisible(true);
			homeBox.setVisible(false);
			siteBox.setVisible(false);
			siteBox.setEnabled(false);
			break;
		case 3:
			numberField.setVisible(false);
			numberField.setEnabled(false);
			deviceIdField.setVisible(false);
			deviceIdField.setEnabled(false);
			mobileBox.setVisible(false);
			homeBox.setVisible(true);
			siteBox.setVisible(false);
			siteBox.setEnabled(false);
			break;
		case 4:
			numberField.setVisible(true);
			numberField.setEnabled(typeBox.isEnabled());
			deviceIdField.setVisible(false);
			deviceIdField.setEnabled(false);
			mobileBox.setVisible(false);
			homeBox.setVisible(false);
			siteBox.setVisible(false);
			siteBox.setEnabled(false);
			break;
		case 5:
			numberField.setVisible(true);
			numberField.setEnabled(typeBox.isEnabled());
			deviceIdField.setVisible(false);
			deviceIdField.setEnabled(false);
			mobileBox.setVisible(false);
			homeBox.setVisible(false);

			// With one site or none, the box is hidden and enabled only with permission. onSave still
			// takes its selected site, which is the only one.
			if (siteBoxModel.getSize() <= 1) {
				siteBox.setVisible(false);
				siteBox.setEnabled(typeBox.isEnabled());
			} else {
				siteBox.setVisible(true);
				siteBox.setEnabled(typeBox.isEnabled());
			}
			break;
		case 6:
			// The device entry can only be viewed, never edited. The device ID is shown when it is
			// non-blank; otherwise the number is shown. For example, a deviceId of "" with number
			// "2001" shows "2001".
			numberField.setEnabled(false);
			deviceIdField.setEnabled(false);
			if (StringUtils.isNotBlank(deviceIdField.getText())) {
				// Show the Device ID and hide the phone number
				numberField.setVisible(false);
				deviceIdField.setVisible(true);
			} else {
				// Show the phone number and hide the Device ID
				numberField.setVisible(true);
				deviceIdField.setVisible(false);
			}
			mobileBox.setVisible(false);
			homeBox.setVisible(false);
			// With two or more sites the site box is shown, but it stays disabled, so the stored
			// site cannot be changed.
			if (siteBoxModel.getSize() <= 1) {
				siteBox.setVisible(false);
			} else {
				siteBox.setVisible(true);
			}
			siteBox.setEnabled(false);
			break;
		default:
			break;
		}

		// Changing visibility changes which children FlowLayout places, so the panel must be laid
		// out and painted again.
		revalidate();
		repaint();
	}

	/**
	 * On any validation failure this shows an error dialog, moves focus to the offending control
	 * and returns null. Callers should treat null as "do not save".
	 */
	public CallForwardResult onSave() {
		CallForwardItem typeItem = (CallForwardItem) typeBox.getSelectedItem();

		CallForwardResult result = new CallForwardResult();
		result.setType(typeItem.getType());

		switch (typeItem.getType()) {
		case 0:
			break;
		case 1:
			break;
		case 2: {
			LiteTeleNumber number = (LiteTeleNumber) mobileBox.getSelectedItem();
			if ((number != null) && !StringUtils.isBlank(number.getNumber())) {
				// Accepts either "+" followed by 2–29 digits or commas (the first must be a
				// digit), or 3–30 digits or commas starting with a digit. Both forms are 3–30
				// characters long. For example, "+12" and "123,456" pass, while "12" and "12-34"
				// fail.
				Pattern p = Pattern
						.compile("^[+][0-9][0-9,]{1,28}$|^[0-9][0-9,]{2,29}$");
				// The number is trimmed only for the check; the result stores the number exactly
				// as the contact holds it.
				Matcher m = p.matcher(number.getNumber().trim());
				if (!m.matches()) {
					String msg = "<html><p style=\"text-align:left;padding:10px 20px;\">"
							+ I18NUtil.getString("abook_validation_phone_format_incorrect")
							+ "</p></html>";
					JOptionPane.showMessageDialog(
							this,
							msg,
							I18NUtil.getString("common_title_error"),
							JOptionPane.ERROR_MESSAGE);
					mobileBox.requestFocus();
					return null;
				}
				result.setNumber(number.getNumber());
			} else {
				JOptionPane
						.showMessageDialog(
								this,
								I18NUtil.getString("setting_label_number_not_exist"),
								I18NUtil.getString("common_title_error"),
								JOptionPane.ERROR_MESSAGE);
				mobileBox.requestFocus();
				return null;
			}
			break;
		}
		case 3: {
			// Applies the same rules as the mobile case, but to the home number list and the home
			// box.
			LiteTeleNumber number = (LiteTeleNumber) homeBox.getSelectedItem();
			if ((number != null) && !StringUtils.isBlank(number.getNumber())) {
				Pattern p = Pattern
						.compile("^[+][0-9][0-9,]{1,28}$|^[0-9][0-9,]{2,29}$");
				Matcher m = p.matcher(number.getNumber().trim());
				if (!m.matches()) {
					String msg = "<html><p style=\"text-align:left;padding:10px 20px;\">"
							+ I18NUtil.getString("abook_validation_phone_format_incorrect")
							+ "</p></html>";
					JOptionPane.showMessageDialog(
							this,
							msg,
							I18NUtil.getString("common_title_error"),
							JOptionPane.ERROR_MESSAGE);
					homeBox.requestFocus();
					return null;
				}
				result.setNumber(number.getNumber());
			} else {
				JOptionPane
						.showMessageDialog(
								this,
								I18NUtil.getString("setting_label_number_not_exist"),
								I18NUtil.getString("common_title_error"),
								JOptionPane.ERROR_MESSAGE);
				homeBox.requestFocus();
				return null;
			}
			break;
		}
		case 4: {
			// A blank field is rejected first, so the format check only sees non-blank text.
			String number = numberField.getText();

			if (TextUtils.isBlank(number)) {
				JOptionPane
						.showMessageDialog(
								this,
								I18NUtil.getString("setting_label_number_not_exist"),
								I18NUtil.getString("common_title_error"),
								JOptionPane.ERROR_MESSAGE);
				numberField.requestFocus();
				return null;
			}

			Pattern p = Pattern
					.compile("^[+][0-9][0-9,]{1,28}$|^[0-9][0-9,]{2,29}$");
			Matcher m = p.matcher(number.trim());
			if (!m.matches()) {
				String msg = "<html><p style=\"text-align:left;padding:10px 20px;\">"
						+ I18NUtil.getString("abook_validation_phone_format_incorrect")
						+ "</p></html>";
				JOptionPane.showMessageDialog(this, msg,
						I18NUtil.getString("common_title_error"),
						JOptionPane.ERROR_MESSAGE);
				numberField.requestFocus();
				return null;
			}

			// The raw field text is stored, so surrounding spaces pass the trimmed check and are
			// saved as typed. For example, " 5551234 " is stored with its spaces.
			result.setNumber(number);
			break;
		}
		case 5: {
			// This is the box's current selection even when the box is hidden. With a single site,
			// that means the only site.
			LiteSite site = (LiteSite) siteBox.getSelectedItem();
			String extNumber = numberField.getText();
			if (TextUtils.isBlank(extNumber)) {
				String msg = I18NUtil.getString("setting_trans_validation_ext_num_empty");
				JOptionPane.showMessageDialog(this, msg,
						I18NUtil.getString("common_title_error"),
						JOptionPane.ERROR_MESSAGE);
				numberField.requestFocus();
				return null;
			}

			// The pattern \d* would also match an empty string, but blank input was rejected
			// above. Here it allows digits only, with no trimming, so "201 " fails.
			Pattern p = Pattern.compile("\\d*");
			Matcher m = p.matcher(extNumber);
			if (!m.matches()) {
				String msg = I18NUtil.getString("setting_validation_digit_only");
				JOptionPane.showMessageDialog(this, msg,
						I18NUtil.getString("common_title_error"),
						JOptionPane.ERROR_MESSAGE);
				numberField.requestFocus();
				return null;
			}

			String myJid = PreferencesUtil.getUserJid(UCChatClient.context);
			LiteContact mySelf = ContactManager.getContact(UCChatClient.context, myJid);
			if (mySelf != null) {
				List<String> extList = mySelf.getExtList();
				if (extList != null && extList.size() != 0) {
					// Entries are "<sitePrefix>_<ext>"; forwarding to one's own extension is rejected
					for (String s : extList) {
						// Entries that do not split into exactly two parts are skipped. For
						// example, with site prefix "10", the entry "10_201" rejects extension
						// "201", while "10201" or "10_2_01" are ignored.
						String[] parts = s.split("_");
						if (parts.length == 2) {
							String destSitePrefix = parts[0];
							String destSiteExt = parts[1];
							if (site.getPrefix().equals(destSitePrefix)
									&& destSiteExt.equalsIgnoreCase(extNumber)) {
								String msg2 = I18NUtil.getString("setting_trans_validation_ext_num_same");
								JOptionPane
										.showMessageDialog(
												this,
												msg2,
												I18NUtil.getString("common_title_error"),
												JOptionPane.ERROR_MESSAGE);
								numberField.requestFocus();
								return null;
							}
						}
					}
				}
			}

			result.setNumber(extNumber);
			// The site id saved is the selected site's id, paired with the typed extension.
			result.setSiteId(site.getId());

			break;
		}
		case 6: {
			// The stored device entry is passed on without validation. Only the number field and
			// the selected site go into the result; the device-ID field's text is not copied.
			String number = numberField.getText();
			LiteSite site = (LiteSite) siteBox.getSelectedItem();

			result.setNumber(number);
			result.setSiteId(site.getId());
			break;
		}
		}

		// For types 0 and 1 the result carries only the type, because those cases set nothing
		// else.
		return result;
	}
}

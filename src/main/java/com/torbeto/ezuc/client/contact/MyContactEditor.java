/*
 * Shows one external contact in a panel that switches between a read-only view and an in-place
 * edit form, and sends edits, photo changes, favorite toggles and deletion through WebAgent.
 * setMyContactId loads the contact into mContact and three working phone lists, then toViewMode
 * copies mContact into the widgets. In edit mode, clicks on the photo, phone panes and birthday
 * change mPhoto, the lists and mBirthday; Save validates the input, processInput folds it back
 * into mContact and a Bundle, and doSave sends it. The mode field gates every widget listener, and
 * a broadcast receiver, registered in onShow and removed in onHide or onClose, reloads the contact
 * or its photo on the Swing thread.
 */
package com.torbeto.ezuc.client.contact;

import com.torbeto.ezuc.bean.LiteMyContact;
import com.torbeto.ezuc.bean.web.LiteTeleNumber;
import com.torbeto.ezuc.bean.web.LiteTeleNumberType;
import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.chat.IView;
import com.torbeto.ezuc.client.component.HintTextField;
import com.torbeto.ezuc.client.component.PersonalPhoto;
import com.torbeto.ezuc.client.component.RoundedCornerPanel;
import com.torbeto.ezuc.client.component.UCUploadFileChooser;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.DateTimeUtil;
import com.torbeto.ezuc.client.util.GraphicUtil;
import com.torbeto.ezuc.client.util.LiteContactHelper;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.Utils;
import com.torbeto.ezuc.client.util.simulate.BroadcastReceiver;
import com.torbeto.ezuc.client.util.simulate.Bundle;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Intent;
import com.torbeto.ezuc.client.util.simulate.IntentFilter;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.manager.DialoutManager;
import com.torbeto.mobile.ezuc.manager.PhotoType;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.FileUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.toedter.calendar.JCalendar;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.stage.FileChooser;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTextPane;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Implements IView for the show, hide and close lifecycle, and PropertyChangeListener so it can
 * receive the day property from the JCalendar day chooser in propertyChange.
 */
public class MyContactEditor extends JPanel implements IView, PropertyChangeListener {

	private static final long serialVersionUID = 6541794467194673000L;

	/** Displays this JPanel inside a new JFrame. */
	public static void main(String[] args) {
		// Standalone launcher: no contact id is set, so mContact stays null and only the state
		// left by the constructor is shown. DISPOSE_ON_CLOSE frees the window without exiting the
		// JVM.
		JFrame frame = new JFrame();
		frame.getContentPane().add(new MyContactEditor());
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.pack();
		frame.setVisible(true);
	}

	/**
	 * Widgets built in initGUI. The text fields act as plain labels in view mode and as editable
	 * inputs in edit mode; toViewMode and toEditMode switch their look.
	 */
	private PersonalPhoto lblHeadIcon;
	private HintTextField txtName;
	private JLabel lblFavorite;
	private JButton btnEdit;
	private JLabel lblCompanyHeader;
	private HintTextField txtCompany;
	private JLabel lblDepartmentHeader;
	private HintTextField txtDepartment;
	private JLabel lblTitleHeader;
	private HintTextField txtTitle;
	private JLabel lblOfficePhoneHeader;
	/**
	 * Phone panes render an HTML table from CommonUtil.getNumberHtmlTable, with clickable numbers
	 * in view mode; in edit mode a click anywhere in a pane opens EditPhoneDialog instead.
	 */
	private JTextPane tpOfficePhone;
	private JLabel lblMobilePhoneHeader;
	private JTextPane tpMobilePhone;
	private JLabel lblHomePhoneHeader;
	private JTextPane tpHomePhone;
	private JLabel lblBirthdayHeader;
	private JLabel lblBirthday;
	private JLabel lblEmailHeader;
	private HintTextField txtEmail;
	private JPanel jPanel1;
	private JPanel jPanel2;
	private JSeparator jSeparator1;
	private JSeparator jSeparator2;
	private JSeparator jSeparator3;
	private JSeparator jSeparator4;
	private JSeparator jSeparator5;
	private JSeparator jSeparator6;
	private JButton btnDelete;
	private JLabel lblPadding;

	/**
	 * Birthday picked in this session. processInput reads it only when mChangeBirthday is set;
	 * otherwise the contact's stored birthday string is kept.
	 */
	protected Date mBirthday;
	/**
	 * Full-size photo read from the chosen file; doSave uploads it only when mChangePhoto is also
	 * set.
	 */
	protected BufferedImage mPhoto;

	/**
	 * Working copies of the contact's phone lists. Dialog edits replace these references, and
	 * processInput merges all three into one list on save, so all three must be non-null by then.
	 */
	protected List<LiteTeleNumber> mHomeNumbers;
	protected List<LiteTeleNumber> mMobileNumbers;
	protected List<LiteTeleNumber> mOfficeNumbers;

	/**
	 * Server id of the shown contact, set by setMyContactId and used by reloads, saves,
	 * photo-event matching and delete.
	 */
	private long mId;
	private LiteMyContact mContact;
	/**
	 * Cached favorite state, read from ContactManager in refreshFavoriteView and flipped locally
	 * by addOrRemoveFavorite, so the icon updates without a second lookup.
	 */
	private boolean mFlagIsFavorite;

	/**
	 * Created once in the constructor and reused each time onShow registers the receiver.
	 */
	MyContactBroadcastReceiver myContactReceiver;
	IntentFilter intentFilter;

	public MyContactEditor() {
		super();

		myContactReceiver = new MyContactBroadcastReceiver();

		intentFilter = new IntentFilter();
		intentFilter.addAction("ezuc.intent.action.event.EXTERNAL_CONTACT_LIST_CHANGED");
		intentFilter.addAction("ezuc.intent.action.event.EXTERNAL_PHOTO_CHANGED");

		// initGUI must run before updateNumberTable, which writes into the text panes that initGUI
		// creates.
		initGUI();

		// Fills the office list with two OFFICE entries so the office pane has content before any
		// contact is loaded. The mobile and home lists are still null here, so updateNumberTable
		// shows the empty message for them.
		LiteTeleNumber num1 = new LiteTeleNumber();
		num1.setNumber("123");
		num1.setSiteId(1L);
		num1.setType(LiteTeleNumberType.OFFICE);

		LiteTeleNumber num2 = new LiteTeleNumber();
		num2.setNumber("456");
		num2.setSiteId(2L);
		num2.setType(LiteTeleNumberType.OFFICE);

		mOfficeNumbers = new ArrayList<LiteTeleNumber>();
		mOfficeNumbers.add(num1);
		mOfficeNumbers.add(num2);

		updateNumberTable(tpOfficePhone, mOfficeNumbers, true);
		updateNumberTable(tpMobilePhone, mMobileNumbers, true);
		updateNumberTable(tpHomePhone, mHomeNumbers, true);
	}

	/**
	 * Lays out a GridBagLayout: the photo spans two rows in column 0, the name and favorite star
	 * stack in column 1, and the edit button spans both rows in column 2. Two rounded white panels
	 * spanning all three columns follow, one for work details and one for contact details, then
	 * the delete button. A padding label with weight 1.0 in both directions takes the leftover
	 * space, which keeps the content at the top. Any exception during building is printed and
	 * leaves the panel partly built.
	 */
	private void initGUI() {

		try {
			GridBagLayout thisLayout = new GridBagLayout();
			this.setLayout(thisLayout);
			this.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
			this.setPreferredSize(new java.awt.Dimension(550, 500));
			{
				lblHeadIcon = new PersonalPhoto();
				this.add(lblHeadIcon, new GridBagConstraints(0, 0, 1, 2, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				lblHeadIcon.setPreferredSize(new java.awt.Dimension(64, 64));
				lblHeadIcon.setMinimumSize(new java.awt.Dimension(64, 64));
				// Photo clicks open the file chooser only in edit mode and are ignored in view
				// mode.
				lblHeadIcon.addMouseListener(new MouseAdapter() {
					public void mouseClicked(MouseEvent evt) {
						if (mode == Mode.EDIT) {
							lblHeadIconMouseClicked(evt);
						}
					}
				});
			}
			{
				txtName = new HintTextField(I18NUtil.getString("common_not_yet_setting"));
				this.add(txtName, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 10, 0, 10), 0, 0));
				txtName.setFont(UIConstants.FONT_14_BOLD);
				txtName.setBorder(null);
				txtName.setOpaque(false);
				// Fields start read-only, borderless and transparent so they look like labels;
				// toEditMode restores the look-and-feel border and opacity.
				txtName.setEditable(false);
			}
			{
				lblFavorite = new JLabel();
				this.add(lblFavorite, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.SOUTHWEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 10), 0, 0));
				lblFavorite.setIcon(UIConstants.ICON_FAVORITE_OFF);
				lblFavorite.setToolTipText(I18NUtil.getString("abook_btn_add_to_my_favorites"));
				// The star toggles only in view mode; toEditMode also hides it.
				lblFavorite.addMouseListener(new MouseAdapter() {
					public void mouseClicked(MouseEvent evt) {
						if (mode == Mode.VIEW) {
							lblFavoriteMouseClicked(evt);
						}
					}
				});
			}
			{
				btnEdit = new JButton();
				this.add(btnEdit, new GridBagConstraints(2, 0, 1, 2, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
				btnEdit.setIcon(UIConstants.ICON_EDIT);
				btnEdit.setText(I18NUtil.getString("common_btn_edit"));
				// One button acts as Edit in view mode and as Save in edit mode;
				// btnEditActionPerformed branches on mode.
				btnEdit.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent evt) {
						btnEditActionPerformed(evt);
					}
				});
			}
			{
				jPanel1 = new RoundedCornerPanel();
				GridBagLayout jPanel1Layout = new GridBagLayout();
				this.add(jPanel1, new GridBagConstraints(0, 2, 3, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(12, 0, 0, 0), 0, 0));
				jPanel1.setLayout(jPanel1Layout);
				jPanel1.setBackground(Color.WHITE);
				{
					lblCompanyHeader = new JLabel();
					jPanel1.add(lblCompanyHeader, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 16, 6, 8), 0, 0));
					lblCompanyHeader.setText(I18NUtil.getString("abook_mycontact_label_company_name"));
					lblCompanyHeader.setFont(UIConstants.FONT_12_BOLD);
				}
				{
					txtCompany = new HintTextField(I18NUtil.getString("common_not_yet_setting"));
					jPanel1.add(txtCompany, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 16, 6, 8), 0, 0));
					txtCompany.setFont(UIConstants.FONT_12_PLAIN);
					txtCompany.setBorder(null);
					txtCompany.setOpaque(false);
					txtCompany.setEditable(false);
				}
				{
					jSeparator1 = new JSeparator();
					jPanel1.add(jSeparator1, new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
					jSeparator1.setForeground(Color.LIGHT_GRAY);
					// A preferred width of Integer.MAX_VALUE combined with HORIZONTAL fill lets
					// the one-pixel line stretch across both grid columns.
					jSeparator1.setPreferredSize(new Dimension(Integer.MAX_VALUE, 1));
				}
				{
					lblDepartmentHeader = new JLabel();
					jPanel1.add(lblDepartmentHeader, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 16, 6, 8), 0, 0));
					lblDepartmentHeader.setText(I18NUtil.getString("abook_mycontact_label_department"));
					lblDepartmentHeader.setFont(UIConstants.FONT_12_BOLD);
				}
				{
					txtDepartment = new HintTextField(I18NUtil.getString("common_not_yet_setting"));
					jPanel1.add(txtDepartment, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 16, 6, 8), 0, 0));
					txtDepartment.setFont(UIConstants.FONT_12_PLAIN);
					txtDepartment.setBorder(null);
					txtDepartment.setOpaque(false);
					txtDepartment.setEditable(false);
				}
				{
					jSeparator2 = new JSeparator();
					jPanel1.add(jSeparator2, new GridBagConstraints(0, 3, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
					jSeparator2.setForeground(Color.LIGHT_GRAY);
					jSeparator2.setPreferredSize(new Dimension(Integer.MAX_VALUE, 1));
				}
				{
					lblTitleHeader = new JLabel();
					jPanel1.add(lblTitleHeader, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 16, 6, 8), 0, 0));
					lblTitleHeader.setText(I18NUtil.getString("abook_mycontact_label_job_title"));
					lblTitleHeader.setFont(UIConstants.FONT_12_BOLD);
				}
				{
					txtTitle = new HintTextField(I18NUtil.getString("common_not_yet_setting"));
					jPanel1.add(txtTitle, new GridBagConstraints(1, 4, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 16, 6, 8), 0, 0));
					txtTitle.setFont(UIConstants.FONT_12_PLAIN);
					txtTitle.setBorder(null);
					txtTitle.setOpaque(false);
					txtTitle.setEditable(false);
				}
			}
			{
				jPanel2 = new RoundedCornerPanel();
				GridBagLayout jPanel2Layout = new GridBagLayout();
				this.add(jPanel2, new GridBagConstraints(0, 3, 3, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(12, 0, 0, 0), 0, 0));
				jPanel2.setLayout(jPanel2Layout);
				jPanel2.setBackground(Color.WHITE);
				{
					lblOfficePhoneHeader = new JLabel();
					jPanel2.add(lblOfficePhoneHeader, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 16, 6, 8), 0, 0));
					lblOfficePhoneHeader.setText(I18NUtil.getString("abook_office"));
					lblOfficePhoneHeader.setIcon(UIConstants.ICON_OFFICEPHONE);
					lblOfficePhoneHeader.setFont(UIConstants.FONT_12_BOLD);
				}
				{
					tpOfficePhone = new JTextPane();
					jPanel2.add(tpOfficePhone, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 16, 6, 8), 0, 0));
					tpOfficePhone.setBorder(BorderFactory.createEmptyBorder());
					// The HTML kit and document let the number table and its links render. Swing
					// fires hyperlink events only while an editor pane is not editable, so the
					// setEditable(false) below is required for dialing.
					tpOfficePhone.setEditorKit(new HTMLEditorKit());
					tpOfficePhone.setDocument(new HTMLDocument());
					tpOfficePhone.setFont(UIConstants.FONT_12_PLAIN);
					tpOfficePhone.setEditable(false);
					// Dials only in view mode, where the numbers are links. The event description,
					// which is the link target, is passed to the dialer as the number.
					tpOfficePhone.addHyperlinkListener(new HyperlinkListener() {
						public void hyperlinkUpdate(HyperlinkEvent evt) {
							if (mode == Mode.VIEW && evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
								tpOfficePhoneHyperlinkActivated(evt);
							}
						}
					});
					// In edit mode a click anywhere in the pane opens the editor for the office
					// list.
					tpOfficePhone.addMouseListener(new MouseAdapter() {
						public void mouseClicked(MouseEvent evt) {
							if (mode == Mode.EDIT) {
								tpOfficePhoneMouseClicked(evt);
							}
						}
					});
				}
				{
					jSeparator3 = new JSeparator();
					jPanel2.add(jSeparator3, new GridBagConstraints(0, 1, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
					jSeparator3.setForeground(Color.LIGHT_GRAY);
					jSeparator3.setPreferredSize(new Dimension(Integer.MAX_VALUE, 1));
				}
				{
					lblMobilePhoneHeader = new JLabel();
					jPanel2.add(lblMobilePhoneHeader, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 16, 6, 8), 0, 0));
					lblMobilePhoneHeader.setText(I18NUtil.getString("abook_mobile"));
					lblMobilePhoneHeader.setIcon(UIConstants.ICON_MOBILEPHONE);
					lblMobilePhoneHeader.setFont(UIConstants.FONT_12_BOLD);
				}
				{
					tpMobilePhone = new JTextPane();
					jPanel2.add(tpMobilePhone, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 16, 6, 8), 0, 0));
					tpMobilePhone.setBorder(BorderFactory.createEmptyBorder());
					tpMobilePhone.setEditorKit(new HTMLEditorKit());
					tpMobilePhone.setDocument(new HTMLDocument());
					tpMobilePhone.setFont(UIConstants.FONT_12_PLAIN);
					tpMobilePhone.setEditable(false);
					tpMobilePhone.addHyperlinkListener(new HyperlinkListener() {
						public void hyperlinkUpdate(HyperlinkEvent evt) {
							if (mode == Mode.VIEW && evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
								tpMobilePhoneHyperlinkActivated(evt);
							}
						}
					});
					tpMobilePhone.addMouseListener(new MouseAdapter() {
						public void mouseClicked(MouseEvent evt) {
							if (mode == Mode.EDIT) {
								tpMobilePhoneMouseClicked(evt);
							}
						}
					});
				}
				{
					jSeparator4 = new JSeparator();
					jPanel2.add(jSeparator4, new GridBagConstraints(0, 3, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
					jSeparator4.setForeground(Color.LIGHT_GRAY);
					jSeparator4.setPreferredSize(new Dimension(Integer.MAX_VALUE, 1));
				}
				{
					lblHomePhoneHeader = new JLabel();
					jPanel2.add(lblHomePhoneHeader, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 16, 6, 8), 0, 0));
					lblHomePhoneHeader.setText(I18NUtil.getString("abook_home"));
					lblHomePhoneHeader.setIcon(UIConstants.ICON_HOME);
					lblHomePhoneHeader.setFont(UIConstants.FONT_12_BOLD);
				}
				{
					tpHomePhone = new JTextPane();
					jPanel2.add(tpHomePhone, new GridBagConstraints(1, 4, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 16, 6, 8), 0, 0));
					tpHomePhone.setBorder(BorderFactory.createEmptyBorder());
					tpHomePhone.setEditorKit(new HTMLEditorKit());
					tpHomePhone.setDocument(new HTMLDocument());
					tpHomePhone.setFont(UIConstants.FONT_12_PLAIN);
					tpHomePhone.setEditable(false);
					tpHomePhone.addHyperlinkListener(new HyperlinkListener() {
						public void hyperlinkUpdate(HyperlinkEvent evt) {
							if (mode == Mode.VIEW && evt.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
								tpHomePhoneHyperlinkActivated(evt);
							}
						}
					});
					tpHomePhone.addMouseListener(new MouseAdapter() {
						public void mouseClicked(MouseEvent evt) {
							if (mode == Mode.EDIT) {
								tpHomePhoneMouseClicked(evt);
							}
						}
					});
				}
				{
					jSeparator5 = new JSeparator();
					jPanel2.add(jSeparator5, new GridBagConstraints(0, 5, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
					jSeparator5.setForeground(Color.LIGHT_GRAY);
					jSeparator5.setPreferredSize(new Dimension(Integer.MAX_VALUE, 1));
				}
				{
					lblBirthdayHeader = new JLabel();
					jPanel2.add(lblBirthdayHeader, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 16, 6, 8), 0, 0));
					lblBirthdayHeader.setText(I18NUtil.getString("abook_birthday"));
					lblBirthdayHeader.setIcon(UIConstants.ICON_BIRTHDAY);
					lblBirthdayHeader.setFont(UIConstants.FONT_12_BOLD);
				}
				{
					lblBirthday = new JLabel();
					jPanel2.add(lblBirthday, new GridBagConstraints(1, 6, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 16, 6, 8), 0, 0));
					lblBirthday.setText(I18NUtil.getString("common_not_yet_setting"));
					lblBirthday.setFont(UIConstants.FONT_12_PLAIN);
					// Starts in the hint color because no birthday is known until a contact is
					// loaded.
					lblBirthday.setForeground(HintTextField.HINT_COLOR);
					// The label opens the calendar popup only in edit mode.
					lblBirthday.addMouseListener(new MouseAdapter() {
						public void mouseClicked(MouseEvent evt) {
							if (mode == Mode.EDIT) {
								lblBirthdayMouseClicked(evt);
							}
						}
					});
				}
				{
					jSeparator6 = new JSeparator();
					jPanel2.add(jSeparator6, new GridBagConstraints(0, 7, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
					jSeparator6.setForeground(Color.LIGHT_GRAY);
					jSeparator6.setPreferredSize(new Dimension(Integer.MAX_VALUE, 1));
				}
				{
					lblEmailHeader = new JLabel();
					jPanel2.add(lblEmailHeader, new GridBagConstraints(0, 8, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 16, 6, 8), 0, 0));
					lblEmailHeader.setText(I18NUtil.getString("abook_email"));
					lblEmailHeader.setIcon(UIConstants.ICON_MAIL);
					lblEmailHeader.setFont(UIConstants.FONT_12_BOLD);
				}
				{
					txtEmail = new HintTextField(I18NUtil.getString("common_not_yet_setting"));
					jPanel2.add(txtEmail, new GridBagConstraints(1, 8, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 16, 6, 8), 0, 0));
					txtEmail.setFont(UIConstants.FONT_12_PLAIN);
					txtEmail.setBorder(null);
					txtEmail.setOpaque(false);
					txtEmail.setEditable(false);
					// In view mode a click on a non-blank address starts a mail to it; toViewMode
					// colors that address blue and gives it a hand cursor to show that it can be
					// clicked.
					txtEmail.addMouseListener(new MouseAdapter() {
						public void mouseClicked(MouseEvent evt) {
							if (mode == Mode.VIEW) {
								String address = txtEmail.getText();
								if (TextUtils.isNotBlank(address)) {
									Utils.sendMail(address);
								}
							}
						}
					});
				}
			}
			{
				btnDelete = new JButton();
				this.add(btnDelete, new GridBagConstraints(0, 4, 3, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(15, 0, 0, 0), 0, 0));
				btnDelete.setText(I18NUtil.getString("common_btn_delete"));
				btnDelete.setFont(UIConstants.FONT_14_BOLD);
				btnDelete.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent evt) {
						btnDeleteActionPerformed(evt);
					}
				});
			}
			{
				lblPadding = new JLabel();
				this.add(lblPadding, new GridBagConstraints(0, 5, 3, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public String getViewId() {
		// Fixed id returned through IView; it is the same string for every instance.
		return "MyContactEditor";
	}

	@Override
	public void onShow(Intent intent) {
		// Listens for contact-list and photo change broadcasts while the view is visible.
		if (myContactReceiver != null) {
			UCChatClient.context.registerReceiver(myContactReceiver, intentFilter);
		}
	}

	@Override
	public void onHide() {
		// Stops the reloads once the view is hidden.
		if (myContactReceiver != null) {
			UCChatClient.context.unregisterReceiver(myContactReceiver);
		}
	}

	@Override
	public void onClose() {
		// Closing unregisters the receiver in the same way as hiding.
		if (myContactReceiver != null) {
			UCChatClient.context.unregisterReceiver(myContactReceiver);
		}
	}

	/**
	 * 設定此畫面要顯示的 myContact
	 */
	public void setMyContactId(final long id) {
		// The id is stored first because both reload methods read mId. reloadMyContact fills the
		// fields and returns to view mode, then reloadMyContactPhoto loads the image.
		this.mId = id;
		reloadMyContact();
		reloadMyContactPhoto();
	}

	/**
	 * 重新顯示 myContact
	 */
	private void reloadMyContact() {
		Context ctx = UCChatClient.context;
		this.mContact = ContactManager.getExternalContact(ctx, this.mId);
		// If the contact is not found, the method returns early and leaves every field and the
		// mode as they were.
		if (mContact == null)
			return;

		// Drops a pending birthday or photo from before the reload, so a later save keeps the
		// server's values unless they are changed again.
		this.mBirthday = null;
		this.mChangeBirthday = false;
		this.mPhoto = null;

		// The lists are taken from the contact as returned; later edits replace these references
		// and do not append to them.
		this.mHomeNumbers = mContact.getHomePhone();
		this.mMobileNumbers = mContact.getMobilePhone();
		this.mOfficeNumbers = mContact.getOfficePhone();

		// refreshFavoriteView queries only while in view mode, so a reload that arrives during
		// editing keeps the cached flag. toViewMode then rewrites every field from mContact, which
		// discards typed but unsaved values.
		refreshFavoriteView();

		toViewMode();
		// revalidate followed by repaint lets the layout pick up changed text lengths and
		// visibility.
		this.revalidate();
		this.repaint();
	}

	/**
	 * 重新顯示照片
	 */
	private void reloadMyContactPhoto() {
		// Refetches the contact by mId so the image comes from the latest record, then passes it
		// to getExternalContactImage with fixed arguments. The returned Image replaces the one
		// shown by the photo widget.
		this.mContact = ContactManager.getExternalContact(UCChatClient.context, this.mId);
		Image image = ContactManager.getExternalContactImage(mContact, 48, false, true);
		lblHeadIcon.setImage(image);
	}

	/**
	 * The two states of the panel. Every widget listener reads mode to decide whether a click
	 * edits a value or acts on it.
	 */
	enum Mode {
		VIEW, EDIT
	}

	/**
	 * Starts in VIEW; only toEditMode and toViewMode change it.
	 */
	Mode mode = Mode.VIEW;

	/**
	 * In view mode this switches to edit mode; in edit mode it validates and then saves. The
	 * checks run in this order: name not blank, email format, email length. Each failure shows an
	 * error dialog, focuses the field and stays in edit mode.
	 */
	private void btnEditActionPerformed(ActionEvent evt) {

		if (this.mode == Mode.VIEW) {
			toEditMode();
		} else if (this.mode == Mode.EDIT) {

			String contactName = txtName.getText();
			if (TextUtils.isBlank(contactName)) {
				JOptionPane.showMessageDialog(this, I18NUtil.getString("abook_mycontact_placeholder_name"), I18NUtil.getString("common_title_error"), JOptionPane.ERROR_MESSAGE);
				txtName.requestFocus();
				return;
			}

			// A blank email is allowed and skips both checks below.
			String email = txtEmail.getText().trim();
			if (!TextUtils.isBlank(email)) {
				String check = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
				Pattern pattern = Pattern.compile(check);
				Matcher matcher = pattern.matcher(email);
				if (!matcher.matches()) {
					JOptionPane.showMessageDialog(this, I18NUtil.getString("abook_validation_email_format_incorrect"), I18NUtil.getString("common_title_error"), JOptionPane.ERROR_MESSAGE);
					txtEmail.requestFocus();
					return;
				}

				// Length is checked after format, so a well-formed 51-character address gets the
				// length message.
				if (email.length() > 50) {
					JOptionPane.showMessageDialog(this, I18NUtil.getString("abook_validation_email_length_incorrect"), I18NUtil.getString("common_title_error"), JOptionPane.ERROR_MESSAGE);
					txtEmail.requestFocus();
					return;
				}
			}

			// doSave sends the edits, then toViewMode refills the fields from mContact, which
			// processInput has just updated, so the values that were sent stay on screen.
			doSave();
			toViewMode();
		}
	}

	/**
	 * Turns the label-like fields into bordered, editable text fields, hides the favorite star,
	 * and redraws the phone panes without links, with a click-to-configure hint when a list is
	 * empty. A loaded mContact is required because the birthday text is read from it.
	 */
	private void toEditMode() {
		mode = Mode.EDIT;

		btnEdit.setIcon(UIConstants.ICON_SAVE);
		btnEdit.setText(I18NUtil.getString("common_btn_save"));

		lblFavorite.setVisible(false);

		lblHeadIcon.setCursor(UIConstants.CURSOR_HAND);

		txtName.setHintText(I18NUtil.getString("abook_mycontact_placeholder_name"));
		txtName.setBorder(UIManager.getBorder("TextField.border"));
		txtName.setOpaque(true);
		txtName.setEditable(true);

		txtCompany.setHintText(I18NUtil.getString("abook_mycontact_placeholder_general"));
		txtCompany.setBorder(UIManager.getBorder("TextField.border"));
		txtCompany.setOpaque(true);
		txtCompany.setEditable(true);

		txtDepartment.setHintText(I18NUtil.getString("abook_mycontact_placeholder_general"));
		txtDepartment.setBorder(UIManager.getBorder("TextField.border"));
		txtDepartment.setOpaque(true);
		txtDepartment.setEditable(true);

		txtTitle.setHintText(I18NUtil.getString("abook_mycontact_placeholder_general"));
		txtTitle.setBorder(UIManager.getBorder("TextField.border"));
		txtTitle.setOpaque(true);
		txtTitle.setEditable(true);

		updateNumberTable(tpOfficePhone, mOfficeNumbers, false);
		updateNumberTable(tpMobilePhone, mMobileNumbers, false);
		updateNumberTable(tpHomePhone, mHomeNumbers, false);

		lblBirthday.setCursor(UIConstants.CURSOR_HAND);
		// An empty birthday shows the click-to-configure hint instead of the not-set text used in
		// view mode.
		if (TextUtils.isBlank(mContact.getBirthDayStr())) {
			lblBirthday.setText(I18NUtil.getString("common_label_click_to_config"));
			lblBirthday.setForeground(HintTextField.HINT_COLOR);
		} else {
			lblBirthday.setText(mContact.getBirthDayStr());
			lblBirthday.setForeground(UIManager.getColor("Label.foreground"));
		}

		txtEmail.setHintText(I18NUtil.getString("abook_mycontact_placeholder_general"));
		txtEmail.setBorder(UIManager.getBorder("TextField.border"));
		txtEmail.setOpaque(true);
		txtEmail.setEditable(true);
		// Resets to the normal foreground and text cursor, because view mode may have styled the
		// address as a blue link with a hand cursor.
		txtEmail.setForeground(UIManager.getColor("TextField.foreground"));
		txtEmail.setCursor(UIConstants.CURSOR_TEXT);
	}

	/**
	 * Copies every text field from mContact and locks it, so leaving edit mode this way discards
	 * typed input that was not saved. The phone panes are redrawn with links from the working
	 * lists, not from mContact.
	 */
	private void toViewMode() {
		mode = Mode.VIEW;

		btnEdit.setIcon(UIConstants.ICON_EDIT);
		btnEdit.setText(I18NUtil.getString("common_btn_edit"));

		lblFavorite.setVisible(true);

		lblHeadIcon.setCursor(UIConstants.CURSOR_DEFAULT);

		txtName.setText(mContact.getName());
		txtName.setHintText(I18NUtil.getString("common_not_yet_setting"));
		txtName.setBorder(null);
		txtName.setOpaque(false);
		txtName.setEditable(false);

		txtCompany.setText(mContact.getCompany());
		txtCompany.setHintText(I18NUtil.getString("common_not_yet_setting"));
		txtCompany.setBorder(null);
		txtCompany.setOpaque(false);
		txtCompany.setEditable(false);

		txtDepartment.setText(mContact.getOrganization());
		txtDepartment.setHintText(I18NUtil.getString("common_not_yet_setting"));
		txtDepartment.setBorder(null);
		txtDepartment.setOpaque(false);
		txtDepartment.setEditable(false);

		txtTitle.setText(mContact.getTitle());
		txtTitle.setHintText(I18NUtil.getString("common_not_yet_setting"));
		txtTitle.setBorder(null);
		txtTitle.setOpaque(false);
		txtTitle.setEditable(false);

		updateNumberTable(tpOfficePhone, mOfficeNumbers, true);
		updateNumberTable(tpMobilePhone, mMobileNumbers, true);
		updateNumberTable(tpHomePhone, mHomeNumbers, true);

		lblBirthday.setCursor(UIConstants.CURSOR_DEFAULT);
		// The birthday is read from the contact's stored string, not from mBirthday; after a save,
		// processInput has already written the chosen date into that string.
		if (TextUtils.isBlank(mContact.getBirthDayStr())) {
			lblBirthday.setText(I18NUtil.getString("common_not_yet_setting"));
			lblBirthday.setForeground(HintTextField.HINT_COLOR);
		} else {
			lblBirthday.setText(mContact.getBirthDayStr());
			lblBirthday.setForeground(UIManager.getColor("Label.foreground"));
		}

		txtEmail.setText(mContact.getEmail());
		txtEmail.setHintText(I18NUtil.getString("common_not_yet_setting"));
		txtEmail.setBorder(null);
		txtEmail.setOpaque(false);
		txtEmail.setEditable(false);
		// A non-blank email is styled as a link, which matches the click handler that sends mail
		// only in view mode.
		if (TextUtils.isBlank(mContact.getEmail())) {
			txtEmail.setForeground(UIManager.getColor("TextField.foreground"));
			txtEmail.setCursor(UIConstants.CURSOR_DEFAULT);
		} else {
			txtEmail.setForeground(Color.BLUE);
			txtEmail.setCursor(UIConstants.CURSOR_HAND);
		}
	}

	/**
	 * The JavaFX FileChooser is created and shown on the FX thread through Platform.runLater,
	 * which needs the JavaFX toolkit to be running. Work then moves back to the Swing event thread
	 * before any Swing widget or field is touched.
	 */
	private void lblHeadIconMouseClicked(MouseEvent evt) {

		Platform.runLater(new Runnable() {
			@Override
			public void run() {

				final FileChooser fc = new FileChooser();
				UCUploadFileChooser.setInitialOpenDir(fc);

				// add filter
				fc.getExtensionFilters().clear();
				fc.getExtensionFilters().addAll(UCUploadFileChooser.getExtensionFilter(I18NUtil.getString("chat_msg_type_image"), UCUploadFileChooser.IMAGE_TYPES, null, null));

				// Blocks the FX thread until the user picks a file or cancels; a cancel returns
				// null and changes nothing.
				final File selectedFile = fc.showOpenDialog(null);

				if (selectedFile != null) {
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {

							// The image is read with EXIF handling and marked as changed so doSave
							// uploads it. The scaled copy below is only for display, while mPhoto
							// keeps the full size.
							mPhoto = FileUtil.readFileHandleExif(selectedFile);
							mChangePhoto = true;

							// reset label icon
							BufferedImage scaledBI = GraphicUtil.createScaledCenterImage(mPhoto, lblHeadIcon.getWidth(), lblHeadIcon.getHeight());
							lblHeadIcon.setImage(scaledBI);

							// save path for next time
							PreferencesUtil.setChatLastOpenDir(UCChatClient.context, selectedFile.getParentFile().getAbsolutePath());
						}
					});
				}
			}
		});
	}

	/**
	 * Favorite clicks reach this method only in view mode.
	 */
	private void lblFavoriteMouseClicked(MouseEvent evt) {

		addOrRemoveFavorite();
	}

	/**
	 * Copies the form values into mContact and into a Bundle keyed name, phones, company, title,
	 * organization, birthDayStr and email, and adds the photo under image when one is pending. A
	 * null argument gets a fresh Bundle, so the result is never null. The phone lists are joined
	 * in the order home, mobile, office, and addAll throws if any of them is null.
	 */
	protected Bundle processInput(Bundle extras) {

		boolean handleError = false;
		if (extras == null) {
			handleError = true;
			extras = new Bundle();
		}

		List<LiteTeleNumber> phoneList = new ArrayList<LiteTeleNumber>();
		phoneList.addAll(mHomeNumbers);
		phoneList.addAll(mMobileNumbers);
		phoneList.addAll(mOfficeNumbers);

		mContact.setTelephones(phoneList);
		mContact.setName(txtName.getText());
		mContact.setCompany(txtCompany.getText());
		mContact.setOrganization(txtDepartment.getText());
		mContact.setTitle(txtTitle.getText());
		// A date chosen in the calendar wins over the stored value, and a cleared date passes null
		// to DateTimeUtil; without a calendar change the stored string is kept as it is.
		String birthDayStr = mChangeBirthday ? DateTimeUtil.getBirthdayTimeStr(mBirthday) : mContact.getBirthDayStr();
		mContact.setBirthDayStr(birthDayStr);
		mContact.setEmail(txtEmail.getText());

		// Flattens the merged list into the single phone string that the web call takes.
		String phoneValues = LiteContactHelper.getNumbers(phoneList);

		extras.putString("name", txtName.getText());
		extras.putString("phones", phoneValues);
		extras.putString("company", txtCompany.getText());
		extras.putString("title", txtTitle.getText());
		extras.putString("organization", txtDepartment.getText());
		extras.putString("birthDayStr", birthDayStr);
		extras.putString("email", txtEmail.getText());

		if (mPhoto != null) {
			extras.put("image", mPhoto);
		}

		return extras;
	}

	/**
	 * Sends the contact fields in one WebAgent call and, only when a new photo was picked, the
	 * photo in a second call as base64, both keyed by mId.
	 */
	protected void doSave() {

		Bundle extras = processInput(null);
		if (extras != null) {
			// The argument order is name, phones, company, organization, title, birthday, email,
			// which differs from the order in which the Bundle was filled; keep it matched to
			// modifyExternalContact.
			WebAgent.getInstance().modifyExternalContact(mId, extras.getString("name"), extras.getString("phones"), extras.getString("company"), extras.getString("organization"),
					extras.getString("title"), extras.getString("birthDayStr"), extras.getString("email"));
		}

		// mChangePhoto is set only by the file picker, so a photo is re-sent only after a new
		// pick.
		if (mPhoto != null && mChangePhoto) {

			// change external contact photo use base64
			String base64ImageValue = GraphicUtil.convertImageToBase64String(mPhoto);
			WebAgent.getInstance().changeExternalContactPhoto(mId, base64ImageValue);
		}
	}

	/**
	 * Calls the add or remove helper according to the cached flag, then flips the flag and redraws
	 * the star without asking the server again. The code 2 is the same value passed in every
	 * favorite call in this class.
	 */
	private void addOrRemoveFavorite() {
		if (mFlagIsFavorite) {
			Utils.doRemoveMyFavorite(UCChatClient.context, String.valueOf(mContact.getId().longValue()), 2);
		} else {
			Utils.doAddMyFavorite(UCChatClient.context, String.valueOf(mContact.getId().longValue()), 2);
		}
		mFlagIsFavorite = !mFlagIsFavorite;
		resetFavoriteView();
	}

	/**
	 * Queries membership with the contact id as a string; the query is skipped in edit mode, where
	 * the star is hidden.
	 */
	private void refreshFavoriteView() {

		if (mode == Mode.VIEW) {
			final String id = String.valueOf(mContact.getId().longValue());
			mFlagIsFavorite = ContactManager.isInMyFavorite(UCChatClient.context, id, 2);
			resetFavoriteView();
		}
	}

	/**
	 * Sets the icon and tooltip from the flag. The tooltip offers the opposite action: remove when
	 * the contact is a favorite, add when it is not.
	 */
	private void resetFavoriteView() {

		if (mFlagIsFavorite) {
			lblFavorite.setIcon(UIConstants.ICON_FAVORITE_ON);
			lblFavorite.setToolTipText(I18NUtil.getString("abook_btn_remove_from_my_favorites"));
		} else {
			lblFavorite.setIcon(UIConstants.ICON_FAVORITE_OFF);
			lblFavorite.setToolTipText(I18NUtil.getString("abook_btn_add_to_my_favorites"));
		}
	}

	private void tpOfficePhoneMouseClicked(MouseEvent evt) {
		// show a edit dialog

		EditPhoneResult result = showEditPhoneDialog(LiteTeleNumberType.OFFICE, mOfficeNumbers);
		// A null result means the dialog was cancelled. Otherwise the returned list replaces the
		// working list and the pane is redrawn in edit style, without links.
		if (result != null) {
			mOfficeNumbers = result.getNumbers();
			updateNumberTable(tpOfficePhone, mOfficeNumbers, false);
		}
	}

	private void tpOfficePhoneHyperlinkActivated(HyperlinkEvent evt) {
		// click on number
		String jid = mContact.getId() + "@externalcontact";
		// The contact id plus the external-contact suffix identifies the callee, and the link
		// description supplies the number to dial.
		DialoutManager.dialMyContactNumber(UCChatClient.context, evt.getDescription(), jid);
	}

	/**
	 * Same flow as the office pane, applied to the mobile list.
	 */
	private void tpMobilePhoneMouseClicked(MouseEvent evt) {
		EditPhoneResult result = showEditPhoneDialog(LiteTeleNumberType.MOBILE, mMobileNumbers);
		if (result != null) {
			mMobileNumbers = result.getNumbers();
			updateNumberTable(tpMobilePhone, mMobileNumbers, false);
		}
	}

	/**
	 * Dials the clicked mobile number for this contact, with the same callee id as the office
	 * pane.
	 */
	private void tpMobilePhoneHyperlinkActivated(HyperlinkEvent evt) {

		String jid = mContact.getId() + "@externalcontact";
		DialoutManager.dialMyContactNumber(UCChatClient.context, evt.getDescription(), jid);
	}

	/**
	 * Same flow as the office pane, applied to the home list.
	 */
	private void tpHomePhoneMouseClicked(MouseEvent evt) {
		EditPhoneResult result = showEditPhoneDialog(LiteTeleNumberType.HOME, mHomeNumbers);
		if (result != null) {
			mHomeNumbers = result.getNumbers();
			updateNumberTable(tpHomePhone, mHomeNumbers, false);
		}
	}

	/**
	 * Dials the clicked home number for this contact, with the same callee id as the office pane.
	 */
	private void tpHomePhoneHyperlinkActivated(HyperlinkEvent evt) {

		String jid = mContact.getId() + "@externalcontact";
		DialoutManager.dialMyContactNumber(UCChatClient.context, evt.getDescription(), jid);
	}

	private void btnDeleteActionPerformed(ActionEvent evt) {
		// Only OK_OPTION goes on; cancelling or closing the dialog leaves everything unchanged.
		int result = JOptionPane.showConfirmDialog(this, I18NUtil.getString("abook_confirm_mycontact_delete"), I18NUtil.getString("common_title_warning"), JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.WARNING_MESSAGE);
		if (result == JOptionPane.OK_OPTION) {

			// remove favorite first
			String strId = String.valueOf(mId);
			// Membership is checked fresh here rather than taken from mFlagIsFavorite.
			boolean isMyFavorite = ContactManager.isInMyFavorite(UCChatClient.context, strId, 2);
			if (isMyFavorite) {
				WebAgent.getInstance().removeFavorite(strId, 2);
			}

			// update to server
			WebAgent.getInstance().deleteExternalContact(strId);

			// close the editor
			UCChatClient.getInstance().getMainPanel().getViewContainer().hideMyContactEditor();
		}
	}

	/**
	 * Static renderer shared by the three phone panes. A null or empty list gives a plain hint in
	 * the hint color: the not-set text when hyperlinkNumber is true, the click-to-configure text
	 * when it is false. Otherwise CommonUtil builds an HTML table, with links only when
	 * hyperlinkNumber is true. The content type is switched before setText so the text goes
	 * through the matching editor kit. For example, the constructor's two office numbers render as
	 * a linked table in the normal label color.
	 */
	private static void updateNumberTable(JTextPane textPane, List<LiteTeleNumber> teleNumbers, boolean hyperlinkNumber) {

		String emptyMessage = hyperlinkNumber ? I18NUtil.getString("common_not_yet_setting") : I18NUtil.getString("common_label_click_to_config");

		if (teleNumbers == null || teleNumbers.size() == 0) {
			textPane.setContentType("text/plan");
			textPane.setText(emptyMessage);
			textPane.setForeground(HintTextField.HINT_COLOR);

		} else {
			textPane.setContentType("text/html");
			textPane.setText(CommonUtil.getNumberHtmlTable(teleNumbers, hyperlinkNumber));
			textPane.setForeground(UIManager.getColor("Label.foreground"));
		}
	}

	/**
	 * Built on first use and reused for all three phone types.
	 */
	EditPhoneDialog epd;

	/**
	 * Makes the panel's window root the dialog's parent, so the panel must sit inside a JFrame.
	 * Callers treat a null result as no change.
	 */
	private EditPhoneResult showEditPhoneDialog(LiteTeleNumberType type, List<LiteTeleNumber> numbers) {

		if (epd == null) {
			epd = new EditPhoneDialog((JFrame) SwingUtilities.getRoot(this));
		}
		// Centered over the panel on each call because the window may have moved since the last
		// one.
		epd.setLocationRelativeTo(this);
		return epd.showDialog(type, numbers);
	}

	/**
	 * Set when a photo is picked or a date is chosen. They decide whether doSave uploads the photo
	 * and whether processInput uses mBirthday; reloadMyContact clears mChangeBirthday.
	 */
	boolean mChangePhoto;
	boolean mChangeBirthday;

	/**
	 * Calendar popup state, created on the first birthday click. dateSelected lets the popup hide
	 * only after a day is picked.
	 */
	protected JCalendar jcalendar;
	protected JPopupMenu popup;
	protected boolean isInitialized;
	protected boolean dateSelected;
	protected Date lastSelectedDate;
	private ChangeListener changeListener;

	/**
	 * Builds the calendar on first use, then opens it below the label at mBirthday if set,
	 * otherwise at today. mBirthday is null after every reload, so the calendar opens at today
	 * until a date is picked in this session.
	 */
	private void lblBirthdayMouseClicked(MouseEvent evt) {

		if (jcalendar == null) {
			initJCalendar();
		}

		int x = 0;
		// Setting y to the label's height puts the popup's top edge at the label's bottom.
		int y = lblBirthday.getHeight();
		Calendar calendar = Calendar.getInstance();
		final Date date = mBirthday;
		if (date != null) {
			calendar.setTime(date);
		}

		jcalendar.setCalendar(calendar);
		popup.show(lblBirthday, x, y);
		// Cleared after show, so the popup stays open until propertyChange sees a day pick.
		dateSelected = false;
	}

	/**
	 * Registers for the day chooser's day property so propertyChange sees each day click.
	 * Always-fire makes a click on the already selected day fire too, and dates after now cannot
	 * be selected.
	 */
	private void initJCalendar() {

		jcalendar = new JCalendar();
		jcalendar.getDayChooser().addPropertyChangeListener("day", this);
		jcalendar.getDayChooser().setAlwaysFireDayProperty(true);
		jcalendar.setMaxSelectableDate(new Date());

		// Overrides setVisible so the menu selection manager cannot close the popup when focus
		// moves to the month or year controls.
		popup = new JPopupMenu() {

			@Override
			public void setVisible(boolean b) {
				Boolean isCanceled = (Boolean) getClientProperty("JPopupMenu.firePopupMenuCanceled");
				// b true always shows. b false hides after a day pick (dateSelected true) or when
				// the firePopupMenuCanceled client property is true; any other request to hide is
				// ignored.
				if (b || (!b && dateSelected) || ((isCanceled != null) && !b && isCanceled.booleanValue())) {
					super.setVisible(b);
				}
			}

		};
		popup.setLightWeightPopupEnabled(true);
		popup.add(jcalendar);

		// Keeps the popup in the menu selection path while the month combo box has focus.
		changeListener = new ChangeListener() {
			// Stops re-entry: setSelectedPath below fires this listener again, and the flag turns
			// that nested call into a no-op.
			boolean hasListened = false;

			public void stateChanged(ChangeEvent e) {
				if (hasListened) {
					hasListened = false;
				} else {
					if (popup.isVisible() && jcalendar.getMonthChooser().getComboBox().hasFocus()) {
						MenuElement[] me = MenuSelectionManager.defaultManager().getSelectedPath();
						// Prepends the popup to the current selection path so the menu manager
						// still treats it as open; a path of length 2 becomes length 3 with the
						// popup first.
						MenuElement[] newMe = new MenuElement[me.length + 1];
						newMe[0] = popup;
						for (int i = 0; i < me.length; i++) {
							newMe[i + 1] = me[i];
						}
						hasListened = true;
						MenuSelectionManager.defaultManager().setSelectedPath(newMe);
					}
				}
			}
		};
		// Registered on the application-wide default manager, so it sees selection changes from
		// every menu.
		MenuSelectionManager.defaultManager().addChangeListener(changeListener);
	}

	/**
	 * Handles only day events that arrive while the popup is open. The pick is marked first so the
	 * overridden setVisible lets the popup hide; a positive day sets the birthday from the
	 * calendar's time, and zero or less clears it.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {

		if (evt.getPropertyName().equals("day") && popup.isVisible()) {
			dateSelected = true;
			popup.setVisible(false);
			if ((Integer) evt.getNewValue() > 0) {
				setBirthday(jcalendar.getCalendar().getTime());
			} else {
				setBirthday(null);
			}
		}
	}

	/**
	 * Records the date and flags the change so processInput uses it. A null date shows the
	 * click-to-configure hint, since this runs only from the edit-mode calendar.
	 */
	private void setBirthday(Date date) {

		mBirthday = date;
		mChangeBirthday = true;
		if (mBirthday == null) {
			lblBirthday.setText(I18NUtil.getString("common_label_click_to_config"));
			lblBirthday.setForeground(HintTextField.HINT_COLOR);
		} else {
			lblBirthday.setText(DateTimeUtil.getBirthdayTimeStr(mBirthday));
			lblBirthday.setForeground(UIManager.getColor("Label.foreground"));
		}
	}

	/**
	 * Each reaction is posted to the Swing event thread with invokeLater because the reload
	 * methods update widgets.
	 */
	private class MyContactBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any contact-list change reloads this contact, whichever contact actually changed.
			if (intent.getAction().equals("ezuc.intent.action.event.EXTERNAL_CONTACT_LIST_CHANGED")) {

				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						reloadMyContact();
					}
				});

			} else if (intent.getAction().equals("ezuc.intent.action.event.EXTERNAL_PHOTO_CHANGED")) {

				// A missing id falls back to -1, which matches only when mId is also -1.
				long contactId = intent.getLongExtra("id", -1L);
				// valueOf needs an exact constant name, so a null or unknown type string throws
				// here, before the id check.
				final PhotoType type = PhotoType.valueOf(intent.getStringExtra("type"));

				if (contactId == mId) {
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							// Only SMALL photo updates trigger a reload; other photo types are
							// ignored.
							if (type == PhotoType.SMALL) {
								reloadMyContactPhoto();
							}
						}
					});
				}
			}
		}
	}
}

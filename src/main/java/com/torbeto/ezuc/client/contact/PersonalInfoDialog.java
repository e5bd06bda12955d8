/*
 * Shows and edits the signed-in user's own profile in a modal dialog with three tabs: personal
 * data, password change, and the devices logged in to the account. Each time the dialog is shown,
 * setVisible reloads the contact through ContactManager into pending fields for phones, gender,
 * birthday, privacy and photo. Clicks on labels change only those pending fields. The Apply
 * buttons compare them with the loaded contact and send each difference through WebAgent. A
 * broadcast receiver registered at construction refreshes the device tab, the photo-edit hint and
 * the password controls when matching events arrive. The birthday is picked in a lazily built
 * JCalendar popup whose day events reach propertyChange, and each device row is a LoginDevicePanel
 * with ring and logout actions.
 */
package com.torbeto.ezuc.client.contact;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.LiteGenderType;
import com.torbeto.ezuc.bean.web.LiteBirthdayHideType;
import com.torbeto.ezuc.bean.web.LiteDepartment;
import com.torbeto.ezuc.bean.web.LiteSite;
import com.torbeto.ezuc.bean.web.LiteTeleNumber;
import com.torbeto.ezuc.bean.web.LiteTeleNumberType;
import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.bean.ExtenNode;
import com.torbeto.ezuc.client.bean.Node;
import com.torbeto.ezuc.client.component.GenericDialog;
import com.torbeto.ezuc.client.component.HintTextField;
import com.torbeto.ezuc.client.component.PersonalPhoto;
import com.torbeto.ezuc.client.component.RoundedCornerPanel;
import com.torbeto.ezuc.client.component.UCScrollPane;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.DateTimeUtil;
import com.torbeto.ezuc.client.util.GraphicUtil;
import com.torbeto.ezuc.client.util.LiteContactHelper;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.ToastUtil;
import com.torbeto.ezuc.client.util.simulate.BroadcastReceiver;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Intent;
import com.torbeto.ezuc.client.util.simulate.IntentFilter;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.agent.PhoneAgent;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.AuthOption;
import com.torbeto.mobile.ezuc.bean.Device;
import com.torbeto.mobile.ezuc.bean.LoginDeviceItem;
import com.torbeto.mobile.ezuc.db.UCDBDept;
import com.torbeto.mobile.ezuc.db.UCDBSite;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.manager.DeviceManager;
import com.torbeto.mobile.ezuc.manager.SiteManager;
import com.torbeto.mobile.ezuc.util.BroadcastUtil;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.EmpExtendedSysPhoneConfig;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.toedter.calendar.JCalendar;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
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
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements PropertyChangeListener only to receive the calendar's "day" events, registered in
 * initJCalendar; onESCPressed is overridden below so Escape simply hides the dialog.
 */
public class PersonalInfoDialog extends GenericDialog implements PropertyChangeListener
{
	private JPanel panelContent;
	private PersonalPhoto lblHeadIcon;
	private JLabel lblContactName;
	private JLabel lblDepartmentHeader;
	private JLabel lblDepartment;
	private JLabel lblExtensionHeader;
	private JLabel lblExtension;
	private JLabel lblMobilePhoneHeader;
	private JLabel lblMobilePhone;
	private JLabel lblHomePhoneHeader;
	private JLabel lblHomePhone;
	private JLabel lblBirthdayHeader;
	private JLabel lblBirthday;
	private JLabel lblBirthdayHideType;
	private JLabel lblEmailHeader;
	private JLabel lblEmail;
	private JPanel jPanel2;
	private JPanel jPanel3;
	private JPanel jPanel4;
	private JSeparator jSeparator1;
	private JSeparator jSeparator4;
	private JSeparator jSeparator5;
	private JSeparator jSeparator6;
	private JLabel lblPadding;
	private JPanel jPanel1;
	private JButton btnSavePersonalData;
	private JButton btnSaveClosePersonalData;
	private JButton btnCancelPersonalData;
	private JPanel panelLoginedDevices;
	private JLabel lblAccount;
	private JPasswordField txtConfirmPassword;
	private JPasswordField txtNewPassword;
	private JButton btnChangePassword;
	private JLabel lblConfirmPassword;
	private JLabel lblNewPassword;
	private JLabel lblChangePassword;
	private JLabel lblAccountHeader;
	private JPanel panelLoginDevice;
	private JPanel panelMyAccount;
	private JPanel panelPersonalData;
	private JTabbedPane jTabbedPane1;
	private JScrollPane jScrollPane1;
	private JPanel panelHead;

	/**
	 * Contact reloaded on every show. It is the baseline that the save handler compares pending
	 * edits against, and the fallback source for a phone list that was not edited.
	 */
	LiteContact mUserContact;

	/**
	 * Created on the first phone-label click and reused for both mobile and home editing.
	 */
	EditPhoneDialog epd;

	/**
	 * Created on the first photo click and reused afterwards.
	 */
	ChangePhotoDialog cpd;

	/**
	 * Pending mobile list: it starts as the contact's list on load and is replaced by whatever the
	 * edit dialog returns.
	 */
	List<LiteTeleNumber> mMobileNumbers;

	/**
	 * Set once the mobile list has been edited in this session; together with the home flag, it
	 * decides whether the combined phone string is sent on Apply.
	 */
	boolean mMobileNumbersChanged = false;

	List<LiteTeleNumber> mHomeNumbers;

	/**
	 * Same role as the mobile flag, for home numbers; either flag alone causes both lists to be
	 * sent together.
	 */
	boolean mHomeNumbersChanged = false;

	/**
	 * Pending gender, seeded from the contact on load; on save it is compared by identity with the
	 * contact's gender.
	 */
	LiteGenderType mGenderType;

	/**
	 * Pending birthday privacy, seeded from the contact and replaced only through the privacy
	 * popup.
	 */
	LiteBirthdayHideType mBirthdayHideType;

	/**
	 * Pending birthday in epoch milliseconds, or null when unset; null also makes the calendar
	 * open at today's date.
	 */
	Long mBirthday;

	/**
	 * Clipped photo from the last photo-dialog visit, scaled and uploaded on Apply only when the
	 * flag below is true.
	 */
	BufferedImage mPhotoImage;

	boolean mPhotoImageChanged;

	/**
	 * True when the database holds more than one site; only then is the site name put in front of
	 * extension numbers.
	 */
	boolean mShowSite;

	BroadcastReceiver receiver = null;

	IntentFilter filter = null;

	/**
	 * Ring state requested by the last ring-button click; read when EXE_DEVICE_UPDATE_DONE
	 * arrives, to pick the toast text.
	 */
	private boolean mIsOn = false;

	/**
	 * Opens the dialog on the event thread with a bare frame as owner; because the dialog is
	 * modal, setVisible blocks there until it is hidden.
	 */
	public static void main(String[] args)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				JFrame frame = new JFrame();
				PersonalInfoDialog inst = new PersonalInfoDialog(frame);
				inst.setVisible(true);
			}
		});
	}

	/**
	 * The GUI must exist before the receiver is registered, because the receiver's branches touch
	 * labels, fields and the device panel created in initGUI.
	 */
	public PersonalInfoDialog(JFrame frame)
	{
		super(frame);
		initGUI();
		initReceiver();
	}

	/**
	 * setVisible(true) reloads the profile before showing; with the modal flag set in initGUI,
	 * this call returns only once the dialog is hidden.
	 */
	public void display()
	{
		setVisible(true);
	}

	/**
	 * setSelectedIndex fires the tab listener only when the index actually changes, so the
	 * explicit cleanMultiLoginAlert call covers the case where the devices tab was already
	 * selected.
	 */
	public void displayLoginList()
	{
		jTabbedPane1.setSelectedIndex(2);
		cleanMultiLoginAlert();
		setVisible(true);
	}

	/**
	 * Index 1 is the account tab, the second one added in initGUI.
	 */
	public void displayPassword()
	{
		jTabbedPane1.setSelectedIndex(1);
		setVisible(true);
	}

	/**
	 * Clears the stored multi-login alert flag and sends the flash event with 0 through the shared
	 * context; it runs whenever the devices tab is reached.
	 */
	private void cleanMultiLoginAlert()
	{
		PreferencesUtil.setMultiLoginAlertFlag(false);
		BroadcastUtil.sendMultiLoginDeviceFlashEvent(UCChatClient.context, 0);
	}

	/**
	 * Builds all three tabs once; their content is filled later by loadPersonalInfo. Any exception
	 * is printed and stops the rest of the layout from being built.
	 */
	private void initGUI()
	{
		try
		{
			// ------------------------------ Page1 ----------------------------------
			setTitle(I18NUtil.getString("setting_label_personal_info"));
			setModal(true);
			setLocationRelativeTo(null);
			jTabbedPane1 = new JTabbedPane();
			getContentPane().add(jTabbedPane1, BorderLayout.CENTER);

			ChangeListener changeListener = new ChangeListener()
			{
				@Override
				public void stateChanged(ChangeEvent changeEvent)
				{
					JTabbedPane sourceTabbedPane = (JTabbedPane) changeEvent.getSource();
					int index = sourceTabbedPane.getSelectedIndex();

					// Index 2 is the login-devices tab, the third addTab below; displayLoginList
					// relies on the same tab order.
					if (index == 2)
					{
						cleanMultiLoginAlert();
					}
				}
			};
			jTabbedPane1.addChangeListener(changeListener);

			jTabbedPane1.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			{
				panelPersonalData = new JPanel();
				BorderLayout panelPersonalDataLayout = new BorderLayout();
				panelPersonalData.setLayout(panelPersonalDataLayout);
				jTabbedPane1.addTab(I18NUtil.getString("setting_label_personal_info"), null, panelPersonalData, null);
				panelPersonalData.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
				panelPersonalDataLayout.setVgap(10);
				{
					panelHead = new JPanel();
					panelPersonalData.add(panelHead, BorderLayout.NORTH);
					BorderLayout panelHeadLayout = new BorderLayout();
					panelHead.setLayout(panelHeadLayout);
					panelHeadLayout.setHgap(10);
					{
						// Permission is read once here to choose the photo component's editable
						// look; the receiver updates that look on PERSONAL_INFO_CHANGED.
						boolean hasEditPermission = PreferencesUtil.hasPhotoEditPermission(UCChatClient.context);
						if (hasEditPermission)
						{
							lblHeadIcon = new PersonalPhoto(true);
						}
						else
						{
							lblHeadIcon = new PersonalPhoto();
						}

						panelHead.add(lblHeadIcon, BorderLayout.WEST);
						lblHeadIcon.setCursor(UIConstants.CURSOR_HAND);
						if (PreferencesUtil.hasPhotoEditPermission(UCChatClient.context))
						{
							lblHeadIcon.setToolTipText(I18NUtil.getString("abook_btn_edit_photo"));
						}
						else
						{
							lblHeadIcon.setToolTipText(I18NUtil.getString("setting_no_photo_edit_permission"));
						}

						lblHeadIcon.setPreferredSize(new Dimension(64, 64));
						lblHeadIcon.setMinimumSize(new Dimension(64, 64));

						lblHeadIcon.addMouseListener(new MouseAdapter()
						{
							@Override
							public void mouseClicked(MouseEvent evt)
							{
								// Checked again on each click, so a permission withdrawn after
								// construction stops the photo dialog from opening.
								if (PreferencesUtil.hasPhotoEditPermission(UCChatClient.context))
								{
									lblHeadIconMouseClicked(evt);
								}
							}
						});
					}
					{
						lblContactName = new JLabel();
						panelHead.add(lblContactName, BorderLayout.CENTER);
						lblContactName.setFont(UIConstants.FONT_14_BOLD);
						lblContactName.setHorizontalTextPosition(SwingConstants.LEFT);
						// The name label doubles as the gender switch: each click toggles the
						// pending gender in lblContactNameMouseClicked.
						lblContactName.setToolTipText(I18NUtil.getString("abook_btn_modify_gender"));
						lblContactName.addMouseListener(new MouseAdapter()
						{
							@Override
							public void mouseClicked(MouseEvent evt)
							{
								lblContactNameMouseClicked(evt);
							}
						});
					}
				}
				{
					// The scroll view stacks two white rounded cards in a GridBagLayout:
					// department and extensions at row 0, phones, birthday and email at row 1.
					jScrollPane1 = new UCScrollPane(10);
					panelPersonalData.add(jScrollPane1, BorderLayout.CENTER);
					{
						panelContent = new JPanel();
						jScrollPane1.setViewportView(panelContent);
						GridBagLayout panelContentLayout = new GridBagLayout();
						panelContent.setLayout(panelContentLayout);
						{
							jPanel1 = new RoundedCornerPanel();
							GridBagLayout jPanel1Layout = new GridBagLayout();
							panelContent.add(jPanel1, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
							jPanel1.setLayout(jPanel1Layout);
							jPanel1.setBackground(Color.WHITE);
							{
								lblDepartmentHeader = new JLabel();
								jPanel1.add(lblDepartmentHeader, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 8, 6, 8), 0, 0));
								lblDepartmentHeader.setText(I18NUtil.getString("abook_department"));
								lblDepartmentHeader.setFont(UIConstants.FONT_12_BOLD);
							}
							{
								lblDepartment = new JLabel();
								jPanel1.add(lblDepartment, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 8, 6, 8), 0, 0));
                                lblDepartment.setFont(UIConstants.FONT_12_PLAIN);
                            }
							{
								jSeparator1 = new JSeparator();
								jPanel1.add(jSeparator1, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
								jSeparator1.setForeground(Color.LIGHT_GRAY);
								// Integer.MAX_VALUE width lets the one-pixel separator stretch
								// across both grid columns; every separator in this dialog uses
								// the same pattern.
								jSeparator1.setPreferredSize(new java.awt.Dimension(Integer.MAX_VALUE, 1));
							}
							{
								lblExtensionHeader = new JLabel();
								jPanel1.add(lblExtensionHeader, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 8, 6, 8), 0, 0));
								lblExtensionHeader.setText(I18NUtil.getString("abook_extension"));
								lblExtensionHeader.setFont(UIConstants.FONT_12_BOLD);
							}
							{
								lblExtension = new JLabel();
								// This fixed extension row is used only when there is at most one
								// extension. loadExtension hides it and adds rows from grid row 3
								// when there are more.
								jPanel1.add(lblExtension, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 8, 6, 8), 0, 0));
								lblExtension.setFont(UIConstants.FONT_12_PLAIN);
							}
						}
						{
							jPanel2 = new RoundedCornerPanel();
							GridBagLayout jPanel2Layout = new GridBagLayout();
							panelContent.add(jPanel2, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(12, 0, 0, 0), 0, 0));
							jPanel2.setLayout(jPanel2Layout);
							jPanel2.setBackground(Color.WHITE);
							{
								lblMobilePhoneHeader = new JLabel();
								jPanel2.add(lblMobilePhoneHeader, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 8, 6, 8), 0, 0));
								lblMobilePhoneHeader.setText(I18NUtil.getString("abook_mobile"));
								lblMobilePhoneHeader.setIcon(UIConstants.ICON_MOBILEPHONE);
								lblMobilePhoneHeader.setFont(UIConstants.FONT_12_BOLD);
							}
							{
								// The hint colour and "not yet set" text are defaults;
								// loadPersonalInfo switches to the normal label colour when
								// numbers exist.
								lblMobilePhone = new JLabel(I18NUtil.getString("common_not_yet_setting"));
								jPanel2.add(lblMobilePhone, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 8, 6, 8), 0, 0));
								lblMobilePhone.setCursor(UIConstants.CURSOR_HAND);
                                lblMobilePhone.setFont(UIConstants.FONT_12_PLAIN);
                                lblMobilePhone.setForeground(HintTextField.HINT_COLOR);
                                lblMobilePhone.addMouseListener(new MouseAdapter()
								{

									@Override
									public void mouseClicked(MouseEvent evt)
									{
										lblMobilePhoneMouseClicked(evt);
									}
								});
							}
							{
								jSeparator4 = new JSeparator();
								jPanel2.add(jSeparator4, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
								jSeparator4.setForeground(Color.LIGHT_GRAY);
								jSeparator4.setPreferredSize(new java.awt.Dimension(Integer.MAX_VALUE, 1));
							}
							{
								lblHomePhoneHeader = new JLabel();
								jPanel2.add(lblHomePhoneHeader, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 8, 6, 8), 0, 0));
								lblHomePhoneHeader.setText(I18NUtil.getString("abook_home"));
								lblHomePhoneHeader.setIcon(UIConstants.ICON_HOME);
								lblHomePhoneHeader.setFont(UIConstants.FONT_12_BOLD);
							}
							{
								lblHomePhone = new JLabel(I18NUtil.getString("common_not_yet_setting"));
								jPanel2.add(lblHomePhone, new GridBagConstraints(1, 2, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 8, 6, 8), 0, 0));
								lblHomePhone.setCursor(UIConstants.CURSOR_HAND);
                                lblHomePhone.setFont(UIConstants.FONT_12_PLAIN);
                                lblHomePhone.setForeground(HintTextField.HINT_COLOR);
                                lblHomePhone.addMouseListener(new MouseAdapter()
                                {

                                    @Override
                                    public void mouseClicked(MouseEvent evt)
                                    {
										lblHomePhoneMouseClicked(evt);
                                    }
                                });
							}
							{
								jSeparator5 = new JSeparator();
								jPanel2.add(jSeparator5, new GridBagConstraints(0, 3, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                                jSeparator5.setForeground(Color.LIGHT_GRAY);
                                jSeparator5.setPreferredSize(new java.awt.Dimension(Integer.MAX_VALUE, 1));
                            }
							{
								lblBirthdayHeader = new JLabel();
								jPanel2.add(lblBirthdayHeader, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 8, 6, 8), 0, 0));
								lblBirthdayHeader.setText(I18NUtil.getString("abook_birthday"));
								lblBirthdayHeader.setIcon(UIConstants.ICON_BIRTHDAY);
								lblBirthdayHeader.setFont(UIConstants.FONT_12_BOLD);
							}
							{
								// The birthday value and its privacy label share one cell; the
								// privacy label is hidden whenever no birthday is set.
								jPanel4 = new JPanel();
								BorderLayout jPanel4Layout = new BorderLayout();
								jPanel4.setLayout(jPanel4Layout);
								jPanel2.add(jPanel4, new GridBagConstraints(1, 4, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 8, 6, 8), 0, 0));
								jPanel4.setOpaque(false);
								jPanel4Layout.setHgap(10);
								{
									lblBirthday = new JLabel(I18NUtil.getString("common_not_yet_setting"));
									jPanel4.add(lblBirthday, BorderLayout.WEST);
									lblBirthday.setCursor(UIConstants.CURSOR_HAND);
                                    lblBirthday.setFont(UIConstants.FONT_12_PLAIN);
                                    lblBirthday.setForeground(HintTextField.HINT_COLOR);
                                    lblBirthday.addMouseListener(new MouseAdapter()
                                    {
                                        @Override
                                        public void mouseClicked(MouseEvent evt)
                                        {
											lblBirthdayMouseClicked(evt);
                                        }
                                    });
								}
								{
									lblBirthdayHideType = new JLabel();
									jPanel4.add(lblBirthdayHideType, BorderLayout.CENTER);
									lblBirthdayHideType.setText(I18NUtil.getString("setting_label_privacy"));
									lblBirthdayHideType.setCursor(UIConstants.CURSOR_HAND);
                                    lblBirthdayHideType.addMouseListener(new MouseAdapter()
                                    {
                                        @Override
                                        public void mouseClicked(MouseEvent evt)
                                        {
											lblBirthdayHideTypeMouseClicked(evt);
                                        }
                                    });
								}
							}
							{
								jSeparator6 = new JSeparator();
								jPanel2.add(jSeparator6, new GridBagConstraints(0, 5, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
                                jSeparator6.setForeground(Color.LIGHT_GRAY);
                                jSeparator6.setPreferredSize(new java.awt.Dimension(Integer.MAX_VALUE, 1));
                            }
							{
								lblEmailHeader = new JLabel();
								jPanel2.add(lblEmailHeader, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 8, 6, 8), 0, 0));
								lblEmailHeader.setText(I18NUtil.getString("abook_email"));
								lblEmailHeader.setIcon(UIConstants.ICON_MAIL);
								lblEmailHeader.setFont(UIConstants.FONT_12_BOLD);
							}
							{
								lblEmail = new JLabel(I18NUtil.getString("common_not_yet_setting"));
								jPanel2.add(lblEmail, new GridBagConstraints(1, 6, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 8, 6, 8), 0, 0));
                                lblEmail.setFont(UIConstants.FONT_12_PLAIN);
                                lblEmail.setForeground(HintTextField.HINT_COLOR);
                            }
						}
						{
							lblPadding = new JLabel();
							// The padding label at row 4 takes all remaining vertical weight, so
							// the cards stay packed at the top of the scroll view.
							panelContent.add(lblPadding, new GridBagConstraints(0, 4, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
						}
					}
				}
				{
					jPanel3 = new JPanel();
					panelPersonalData.add(jPanel3, BorderLayout.SOUTH);
					FlowLayout jPanel3Layout = new FlowLayout();
					jPanel3Layout.setAlignment(FlowLayout.CENTER);
					jPanel3.setLayout(jPanel3Layout);
					jPanel3.setOpaque(false);
					{
						btnSavePersonalData = new JButton();
						jPanel3.add(btnSavePersonalData);
						btnSavePersonalData.setText(I18NUtil.getString("common_btn_apply"));
						btnSavePersonalData.addActionListener(new ActionListener()
						{

							@Override
							public void actionPerformed(ActionEvent evt)
							{
								// Apply keeps the dialog open; "Apply and close" runs the same
								// save path with shouldClose set to true.
								btnSavePersonalDataActionPerformed(evt, false);
							}
						});
					}
					{
						btnSaveClosePersonalData = new JButton();
						jPanel3.add(btnSaveClosePersonalData);
						btnSaveClosePersonalData.setText(I18NUtil.getString("common_btn_apply_close"));
						btnSaveClosePersonalData.addActionListener(new ActionListener()
						{

							@Override
							public void actionPerformed(ActionEvent evt)
							{
								btnSavePersonalDataActionPerformed(evt, true);
							}
						});
					}
					{
						btnCancelPersonalData = new JButton();
						jPanel3.add(btnCancelPersonalData);
						btnCancelPersonalData.setText(I18NUtil.getString("common_btn_cancel"));
						btnCancelPersonalData.addActionListener(new ActionListener()
						{

							@Override
							public void actionPerformed(ActionEvent evt)
							{
								// Cancel only hides the dialog. Pending edits are discarded
								// because the next show reloads them from the contact.
								setVisible(false);
							}
						});
					}
				}
			}
			// ------------------------------ Page2------------------------------------
			{
				panelMyAccount = new JPanel();
				GridBagLayout panelMyAccountLayout = new GridBagLayout();
				// Row counter for the account grid; each ++y starts a new row, so rows can be
				// added without renumbering the ones after them.
				int y = 0;

				jTabbedPane1.addTab(I18NUtil.getString("fun_title_myaccount_setting"), null, panelMyAccount, null);
				panelMyAccount.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
				panelMyAccount.setLayout(panelMyAccountLayout);

				AuthOption authOption = PreferencesUtil.getAuthOption(UCChatClient.context);
				// With AD-only authentication the password controls are hidden; the receiver does
				// the same when AUTH_OPTION_CHANGE arrives.
				boolean enableUCAuth = authOption != AuthOption.AD_ONLY;

				{
					lblAccountHeader = new JLabel();
					panelMyAccount.add(lblAccountHeader, new GridBagConstraints(0, y, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(20, 0, 0, 0), 0, 0));
					lblAccountHeader.setText(I18NUtil.getString("login_label_account_s"));
				}
				{
					lblAccount = new JLabel();
					panelMyAccount.add(lblAccount, new GridBagConstraints(1, y, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(20, 20, 0, 0), 0, 0));
					lblAccount.setText(PreferencesUtil.getLoginID(UCChatClient.context));
				}
				{
					lblChangePassword = new JLabel();
					panelMyAccount.add(lblChangePassword, new GridBagConstraints(0, ++y, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(20, 0, 0, 0), 0, 0));
					lblChangePassword.setText(I18NUtil.getString("fun_title_change_password"));
					lblChangePassword.setVisible(enableUCAuth);
				}
				{
					lblNewPassword = new JLabel();
					panelMyAccount.add(lblNewPassword, new GridBagConstraints(1, y, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(20, 20, 0, 0), 0, 0));
					lblNewPassword.setText(I18NUtil.getString("pw_placeholder_enter_first_pw"));
					lblNewPassword.setVisible(enableUCAuth);
				}
				{
					txtNewPassword = new JPasswordField();
					panelMyAccount.add(txtNewPassword, new GridBagConstraints(2, y, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(20, 10, 0, 0), 0, 0));
					txtNewPassword.setVisible(enableUCAuth);
				}
				{
					lblConfirmPassword = new JLabel();
					panelMyAccount.add(lblConfirmPassword, new GridBagConstraints(1, ++y, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(20, 20, 0, 0), 0, 0));
					lblConfirmPassword.setText(I18NUtil.getString("pw_placeholder_enter_2nd_pw"));
					lblConfirmPassword.setVisible(enableUCAuth);
				}
				{
					txtConfirmPassword = new JPasswordField();
					panelMyAccount.add(txtConfirmPassword, new GridBagConstraints(2, y, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(20, 10, 0, 0), 0, 0));
					txtConfirmPassword.setVisible(enableUCAuth);
				}
				{
					btnChangePassword = new JButton();
					// Spans all three columns with vertical weight and is anchored south, so the
					// button sits at the bottom of the tab.
					panelMyAccount.add(btnChangePassword, new GridBagConstraints(0, ++y, 3, 1, 1.0, 1.0, GridBagConstraints.SOUTH, GridBagConstraints.NONE, new Insets(0, 0, 5, 0), 0, 0));
					btnChangePassword.setText(I18NUtil.getString("common_btn_apply_close"));
					btnChangePassword.addActionListener(new ActionListener()
					{

						@Override
						public void actionPerformed(ActionEvent evt)
						{
							btnChangePasswordActionPerformed(evt);
						}
					});
					btnChangePassword.setVisible(enableUCAuth);
				}
				{
					JLabel x = new JLabel();
					// Empty filler that is visible only when the password controls are hidden; it
					// then takes the vertical weight and keeps the account row at the top.
					panelMyAccount.add(x, new GridBagConstraints(0, ++y, 3, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(20, 20, 0, 0), 0, 0));
					x.setText("");
					x.setVisible(!enableUCAuth);
				}
			}
			// ------------------------------ Page3------------------------------------
			{
				panelLoginDevice = new JPanel();
				BorderLayout panelLoginDeviceLayout = new BorderLayout();
				panelLoginDevice.setLayout(panelLoginDeviceLayout);
				jTabbedPane1.addTab(I18NUtil.getString("fun_title_login_device_single"), null, panelLoginDevice, null);
				panelLoginDevice.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
				{
					panelLoginedDevices = new RoundedCornerPanel();
					panelLoginDevice.add(panelLoginedDevices, BorderLayout.NORTH);
					// Rows are LoginDevicePanel instances stacked vertically; loadLoginDevices
					// replaces all of them on every reload.
					BoxLayout jPanel3Layout = new BoxLayout(panelLoginedDevices, javax.swing.BoxLayout.Y_AXIS);
					panelLoginedDevices.setLayout(jPanel3Layout);
					panelLoginedDevices.setBackground(Color.WHITE);
				}
			}
			// ------------------------------ Final------------------------------------
			setSize(460, 620);
			// Initial size only; adjustDialogSize sets the size again each time the profile loads.
			setMinimumSize(new Dimension(460, 0));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void initReceiver()
	{
		receiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				try
				{
					String action = intent.getAction();

					// Both device events rebuild the device tab through web_loginDeviceChanged,
					// which moves the work onto the Swing event thread.
					if (action.equals("ezuc.intent.action.event.FETCH_LOGIN_DEVICE") || "ezuc.intent.action.event.FETCH_DEVICE_INFO".equals(action))
					{
						web_loginDeviceChanged();
					}
					else if (action.equals("ezuc.intent.action.event.PERSONAL_INFO_CHANGED"))
					{
						// Repeats the construction-time permission logic, so the photo's edit look
						// and tooltip follow a permission change without reopening the dialog.
						boolean hasEditPermission = PreferencesUtil.hasPhotoEditPermission(UCChatClient.context);
						if (hasEditPermission)
						{
							lblHeadIcon.setHasEditLabel(true);
						}
						else
						{
							lblHeadIcon.setHasEditLabel(false);
						}

						if (PreferencesUtil.hasPhotoEditPermission(UCChatClient.context))
						{
							lblHeadIcon.setToolTipText(I18NUtil.getString("abook_btn_edit_photo"));
						}
						else
						{
							lblHeadIcon.setToolTipText(I18NUtil.getString("setting_no_photo_edit_permission"));
						}

						lblHeadIcon.repaint();
						lblHeadIcon.revalidate();
					}
					else if ("ezuc.intent.action.event.EXE_DEVICE_UPDATE_DONE".equals(action))
					{
						// mIsOn was set by the last ring-button click before the update request,
						// so the toast reports the state that was requested.
						if (mIsOn)
						{
							ToastUtil.show(UCChatClient.context, I18NUtil.getString("setting_label_device_ring_on"), 10);
						}
						else
						{
							ToastUtil.show(UCChatClient.context, I18NUtil.getString("setting_label_device_ring_off"), 10);
						}
					}
					else if ("ezuc.intent.action.event.AUTH_OPTION_CHANGE".equals(action))
					{
						// Re-reads the option so the six password controls follow the new setting
						// while the dialog exists.
						AuthOption authOption = PreferencesUtil.getAuthOption(UCChatClient.context);
						boolean enableUCAuth = authOption != AuthOption.AD_ONLY;

						lblChangePassword.setVisible(enableUCAuth);
						lblNewPassword.setVisible(enableUCAuth);
						lblConfirmPassword.setVisible(enableUCAuth);
						txtNewPassword.setVisible(enableUCAuth);
						txtConfirmPassword.setVisible(enableUCAuth);
						btnChangePassword.setVisible(enableUCAuth);
					}

				}
				catch (Throwable t)
				{
					// Any failure is logged here and does not reach the broadcaster; a null action
					// also ends here, because action.equals throws.
					Log.e(PersonalInfoDialog.class.getSimpleName(), "ERROR:" + t.getMessage(), t);

				}
			}
		};
		// Only these five actions reach onReceive; registration uses the shared client context.
		filter = new IntentFilter();
		filter.addAction("ezuc.intent.action.event.FETCH_LOGIN_DEVICE");
		filter.addAction("ezuc.intent.action.event.FETCH_DEVICE_INFO");
		filter.addAction("ezuc.intent.action.event.PERSONAL_INFO_CHANGED");
		filter.addAction("ezuc.intent.action.event.EXE_DEVICE_UPDATE_DONE");
		filter.addAction("ezuc.intent.action.event.AUTH_OPTION_CHANGE");
		UCChatClient.context.registerReceiver(receiver, filter);

	}

	private void web_loginDeviceChanged()
	{
		// Queues the device rebuild and the resize on the Swing event thread with invokeLater, in
		// that order, so the size is computed from the fresh device list.
		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				loadLoginDevices();
				adjustDialogSize();
			}
		});

	}

	/**
	 * Reloads the signed-in user's contact and resets every pending edit and flag, so each show
	 * starts from stored data. It then fills all labels, extensions and devices and resizes the
	 * dialog.
	 */
	private void loadPersonalInfo()
	{
		Context ctx = UCChatClient.context;
		mUserContact = ContactManager.getContact(ctx, PreferencesUtil.getUserJid(ctx));

		mMobileNumbers = mUserContact.getMobilePhone();
		mMobileNumbersChanged = false;
		mHomeNumbers = mUserContact.getHomePhone();
		mHomeNumbersChanged = false;
		// java.sql.Date.valueOf accepts only the yyyy-[m]m-[d]d form and throws
		// IllegalArgumentException otherwise. For example, 1990-05-17 becomes local midnight of
		// that day in milliseconds.
		mBirthday = TextUtils.isBlank(mUserContact.getBirthDayStr()) ? null : java.sql.Date.valueOf(mUserContact.getBirthDayStr()).getTime();
		mBirthdayHideType = mUserContact.getBirthdayHideType();
		mGenderType = mUserContact.getGender();
		mPhotoImage = null;
		mPhotoImageChanged = false;

		List<LiteSite> siteList = UCDBSite.getAllSites(ctx);
		// With two or more sites, extensions need the site name to be told apart, so mShowSite
		// becomes true; with zero or one site it stays false.
		mShowSite = siteList != null && siteList.size() > 1;

		Image image = ContactManager.getContactImage(mUserContact, 64, false, true);
		lblHeadIcon.setImage(image);
		lblContactName.setText(ContactManager.getContactFullName(mUserContact));
		LiteGenderType gender = mUserContact.getGender();
		// Sets the gender icon next to the name; a value matching no case keeps whatever icon the
		// label already had.
		switch (gender)
		{
			case MALE:
				lblContactName.setIcon(UIConstants.ICON_GENDER_MALE);
				break;
			case FEMALE:
				lblContactName.setIcon(UIConstants.ICON_GENDER_FEMALE);
				break;
			case OTHERS:
				lblContactName.setIcon(UIConstants.ICON_GENDER_MALE);
				break;
			default:

				break;
		}

		// Looks up the department by its name path to get a display name; when no row matches, the
		// raw path is shown.
		LiteDepartment dept = UCDBDept.getDeptByNamePath(UCChatClient.context, mUserContact.getDepartmentNamePath());
		if (dept != null)
		{
			lblDepartment.setText(dept.getDispName());
		}
		else
		{
			lblDepartment.setText(mUserContact.getDepartmentNamePath());
		}

		loadExtension(mUserContact);

		String email = mUserContact.getEmail();
		if (TextUtils.isBlank(email))
		{
			lblEmail.setForeground(HintTextField.HINT_COLOR);
			lblEmail.setText(I18NUtil.getString("common_not_yet_setting"));
		}
		else
		{
			lblEmail.setText(mUserContact.getEmail());
			lblEmail.setForeground(UIManager.getColor("Label.foreground"));
		}

		loadBirthDay();

		// A null hide type shows "not yet set" after the privacy prefix, while any set value is
		// named through getTypeName.
		if (mBirthdayHideType == null)
		{
			lblBirthdayHideType.setText(I18NUtil.getString("setting_label_privacy") + ":" + I18NUtil.getString("common_not_yet_setting"));
		}
		else
		{
			lblBirthdayHideType.setText(I18NUtil.getString("setting_label_privacy") + ":" + getTypeName(mBirthdayHideType));
		}

		List<LiteTeleNumber> mobilePhones = mUserContact.getMobilePhone();

		if (mobilePhones == null || mobilePhones.size() == 0)
		{
			lblMobilePhone.setText(I18NUtil.getString("common_not_yet_setting"));
			lblMobilePhone.setForeground(HintTextField.HINT_COLOR);
		}
		else
		{
			// Several numbers are rendered as an HTML table by CommonUtil, so one label can hold
			// several lines; adjustDialogSize then makes the dialog taller for them.
			lblMobilePhone.setText(CommonUtil.getNumberHtmlTable(mobilePhones, false));
			lblMobilePhone.setForeground(UIManager.getColor("Label.foreground"));
		}
		List<LiteTeleNumber> homePhones = mUserContact.getHomePhone();
		if (homePhones == null || homePhones.size() == 0)
		{
			lblHomePhone.setText(I18NUtil.getString("common_not_yet_setting"));
			lblHomePhone.setForeground(HintTextField.HINT_COLOR);
		}
		else
		{
			lblHomePhone.setText(CommonUtil.getNumberHtmlTable(homePhones, false));
			lblHomePhone.setForeground(UIManager.getColor("Label.foreground"));
		}
		// Devices reload here as well, so the device tab is current each time the dialog opens.
		loadLoginDevices();
		adjustDialogSize();
	}

	/**
	 * Grid row of the first added extension: rows 0 to 2 hold the department, its separator and
	 * the fixed extension row.
	 */
	final int Extra_Extension_Init_GridY = 3;
	int extensionCount = 0;
	int currentExtraExtensionGridY = Extra_Extension_Init_GridY;
	/**
	 * Components added for extra extensions, kept so the next load can remove them from jPanel1
	 * before adding new ones.
	 */
	List<Component> extraExtensionComps = new ArrayList<>();

	/**
	 * Gathers the contact's extension nodes plus up to four extended system phones enabled by
	 * configuration. It then shows them in the fixed row (zero or one entry) or as added rows (two
	 * or more).
	 */
	private void loadExtension(LiteContact contact)
	{
		// Reset first, so repeated loads start again at row 3 instead of stacking new rows under
		// old ones.
		extensionCount = 0;
		currentExtraExtensionGridY = Extra_Extension_Init_GridY;

		for (Component extraExtensionComp : extraExtensionComps)
		{
			jPanel1.remove(extraExtensionComp);
		}
		extraExtensionComps.clear();

		Context ctx = UCChatClient.context;
		ArrayList<Node> data = new ArrayList<>();
		// Fills data with the contact's extension nodes; the extended system phones are appended
		// after them, so they appear last.
		LiteContactHelper.addExtNoByContact(ctx, data, true, contact);

		EmpExtendedSysPhoneConfig config = PreferencesUtil.getEmpExtendedSysPhoneConfig(ctx);

		// Each extended phone is listed only when its flag is on and the contact has a non-blank
		// number; its label comes from the configuration in the app locale.
		if (config.isEmpExtendedSystemPhoneFlag1() && StringUtils.isNotBlank(contact.getExtendedPhoneNumber1()))
		{
			String label = config.getEmpExtendedSysPhoneName1(I18NUtil.getAppLocale());
			data.add(new Node(contact.getJid(), label, contact.getExtendedPhoneNumber1(), false));
		}

		if (config.isEmpExtendedSystemPhoneFlag2() && StringUtils.isNotBlank(contact.getExtendedPhoneNumber2()))
		{
			String label = config.getEmpExtendedSysPhoneName2(I18NUtil.getAppLocale());
			data.add(new Node(contact.getJid(), label, contact.getExtendedPhoneNumber2(), false));
		}

		if (config.isEmpExtendedSystemPhoneFlag3() && StringUtils.isNotBlank(contact.getExtendedPhoneNumber3()))
		{
			String label = config.getEmpExtendedSysPhoneName3(I18NUtil.getAppLocale());
			data.add(new Node(contact.getJid(), label, contact.getExtendedPhoneNumber3(), false));
		}

		if (config.isEmpExtendedSystemPhoneFlag4() && StringUtils.isNotBlank(contact.getExtendedPhoneNumber4()))
		{
			String label = config.getEmpExtendedSysPhoneName4(I18NUtil.getAppLocale());
			data.add(new Node(contact.getJid(), label, contact.getExtendedPhoneNumber4(), false));
		}

		String unknown = I18NUtil.getString("common_not_yet_setting");

		// The count ends equal to data.size(). addExtensionData reads it to choose the layout, so
		// it must be final before the loop below.
		for (int i = 0; i < data.size(); i++)
		{
			extensionCount++;
		}

		// With two or more entries, the fixed row and its separator are hidden and every entry
		// gets its own added row. With no entries the fixed labels stay visible and keep their
		// current text.
		if (extensionCount > 1)
		{
			lblExtensionHeader.setVisible(false);
			lblExtension.setVisible(false);
			jSeparator1.setVisible(false);
		}
		else
		{
			lblExtensionHeader.setVisible(true);
			lblExtension.setVisible(true);
			jSeparator1.setVisible(true);
		}

		for (int i = 0; i < data.size(); i++)
		{
			Node node = data.get(i);
			// Extension nodes may carry a site id. When several sites exist and the site is found,
			// its name goes in front, so site "HQ" with extension 201 shows "HQ 201".
			if (node instanceof ExtenNode)
			{
				ExtenNode extenNode = (ExtenNode) node;

				LiteSite site = null;
				String ext = "";
				if (extenNode.getSiteId() != null)
				{
					site = SiteManager.getSite(ctx, extenNode.getSiteId());
				}

				boolean hasData = false;
				// A blank number shows the "not yet set" text and is marked as having no data, so
				// it is painted in the hint colour.
				if (TextUtils.isBlank(node.getSubText()))
				{
					ext = unknown;
				}
				else
				{
					hasData = true;
					ext = node.getSubText();
					if (mShowSite && site != null)
					{
						ext = site.getName() + " " + ext;
					}
				}
				addExtensionData(i, node.getMainText(), ext, hasData);
			}
			else
			{
				String ext = "";
				boolean hasData = false;
				if (TextUtils.isBlank(node.getSubText()))
				{
					ext = unknown;
				}
				else
				{
					hasData = true;
					ext = node.getSubText();
				}
				addExtensionData(i, node.getMainText(), ext, hasData);
			}
		}
	}

	/**
	 * Places one entry. With at most one entry it fills the fixed labels; otherwise it adds a
	 * separator at currentExtraExtensionGridY and the title and value labels on the next row, then
	 * moves down two rows. With three entries, the separators land at rows 3, 5 and 7 and the
	 * labels at rows 4, 6 and 8.
	 */
	private void addExtensionData(int index, String title, String extension, boolean hasData)
	{
		if (extensionCount <= 1)
		{
			lblExtensionHeader.setText(title);
			lblExtension.setText(extension);
			if (!hasData)
			{
				lblExtension.setForeground(HintTextField.HINT_COLOR);
			}
			else
			{
				lblExtension.setForeground(UIManager.getColor("Label.foreground"));
			}
		}
		else
		{
			{
				JSeparator sep = new JSeparator();
				jPanel1.add(sep, new GridBagConstraints(0, currentExtraExtensionGridY, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
				sep.setForeground(Color.LIGHT_GRAY);
				sep.setPreferredSize(new java.awt.Dimension(Integer.MAX_VALUE, 1));

				JLabel extExtensionTitle = new JLabel();
				jPanel1.add(extExtensionTitle, new GridBagConstraints(0, currentExtraExtensionGridY + 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(6, 8, 6, 8), 0, 0));
				extExtensionTitle.setText(title);
				extExtensionTitle.setFont(UIConstants.FONT_12_BOLD);

				JLabel rbExten = new JLabel();
				jPanel1.add(rbExten, new GridBagConstraints(1, currentExtraExtensionGridY + 1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(6, 8, 6, 8), 0, 0));
				rbExten.setText(extension);
				rbExten.setOpaque(false);
				rbExten.setFont(UIConstants.FONT_12_PLAIN);
				if (!hasData)
				{
					rbExten.setForeground(HintTextField.HINT_COLOR);
				}
				else
				{
					rbExten.setForeground(UIManager.getColor("Label.foreground"));
				}

				// Recorded so that loadExtension can remove these components on the next load.
				extraExtensionComps.add(sep);
				extraExtensionComps.add(extExtensionTitle);
				extraExtensionComps.add(rbExten);
				currentExtraExtensionGridY = currentExtraExtensionGridY + 2;
			}
		}
	}

	/**
	 * Shows the stored birthday string unchanged, while setBirthday formats a picked date through
	 * DateTimeUtil; the privacy label is visible only when a birthday exists.
	 */
	private void loadBirthDay()
	{
		String birthday = mUserContact.getBirthDayStr();

		if (TextUtils.isBlank(birthday))
		{
			lblBirthday.setForeground(HintTextField.HINT_COLOR);
			lblBirthday.setText(I18NUtil.getString("common_not_yet_setting"));

			lblBirthdayHideType.setVisible(false);
		}
		else
		{
			lblBirthday.setForeground(UIManager.getColor("Label.foreground"));
			lblBirthday.setText(birthday);

			lblBirthdayHideType.setVisible(true);
		}
	}

	/**
	 * Called from the calendar. It updates the pending millisecond value and the label; nothing is
	 * sent until Apply.
	 */
	private void setBirthday(Date date)
	{
		mBirthday = date == null ? null : date.getTime();
		if (date == null)
		{
			lblBirthday.setForeground(HintTextField.HINT_COLOR);
			lblBirthday.setText(I18NUtil.getString("common_not_yet_setting"));

			lblBirthdayHideType.setVisible(false);

		}
		else
		{
			lblBirthday.setForeground(UIManager.getColor("Label.foreground"));
			lblBirthday.setText(DateTimeUtil.getBirthdayTimeStr(date));

			lblBirthdayHideType.setVisible(true);
		}
	}

	/**
	 * Rebuilds the device rows from DeviceManager's current list. removeAll comes first so that
	 * repeated events do not duplicate rows, and revalidate and repaint are needed because the
	 * components change while the dialog may be on screen.
	 */
	private void loadLoginDevices()
	{
		panelLoginedDevices.removeAll();

		List<LoginDeviceItem> list = DeviceManager.getLoginDeviceItemList(UCChatClient.context);

		for (LoginDeviceItem item : list)
		{
			LoginDevicePanel panel = new LoginDevicePanel(item);
			panelLoginedDevices.add(panel);
		}

		panelLoginedDevices.revalidate();
		panelLoginedDevices.repaint();
	}

	/**
	 * Opens the photo dialog and reads its clipped photo as soon as setVisible returns. A null
	 * result clears mPhotoImageChanged, so no photo is uploaded unless a later visit returns one.
	 */
	private void lblHeadIconMouseClicked(MouseEvent evt)
	{
		if (cpd == null)
		{
			cpd = new ChangePhotoDialog(UCChatClient.getInstance());
		}
		cpd.setLocationRelativeTo(UCChatClient.getInstance().getMainPanel());
		cpd.setVisible(true);

		mPhotoImage = cpd.getClippedPhoto();
		mPhotoImageChanged = mPhotoImage != null;
		if (mPhotoImage != null)
		{
			lblHeadIcon.setImage(mPhotoImage);
		}
	}

	/**
	 * Toggles the pending gender: MALE becomes FEMALE, while FEMALE or OTHERS becomes MALE. The
	 * first click starts from the contact's gender when none is pending.
	 */
	private void lblContactNameMouseClicked(MouseEvent evt)
	{
		LiteGenderType gender;

		if (mGenderType == null)
		{
			gender = mUserContact.getGender();
		}
		else
		{
			gender = mGenderType;
		}

		switch (gender)

		{
			case MALE:
				mGenderType = LiteGenderType.FEMALE;
				lblContactName.setIcon(UIConstants.ICON_GENDER_FEMALE);
				break;
			case FEMALE:
			case OTHERS:
				mGenderType = LiteGenderType.MALE;
				lblContactName.setIcon(UIConstants.ICON_GENDER_MALE);
				break;
			default:
				break;
		}
	}

	/**
	 * Sends only what differs from the loaded contact, with one WebAgent call per changed item:
	 * phones, photo, gender, birthday and birthday privacy. The changed flags are not cleared
	 * here; loadPersonalInfo resets them on the next show.
	 */
	private void btnSavePersonalDataActionPerformed(ActionEvent evt, boolean shouldClose)
	{
		if (mMobileNumbersChanged || mHomeNumbersChanged)
		{
			// Mobile and home numbers are sent together as one string built by LiteContactHelper.
			// The list that was not edited comes from the pending value or, if that is null, from
			// the contact.
			List<LiteTeleNumber> phones = new ArrayList<>();
			phones.addAll(mMobileNumbers == null ? mUserContact.getMobilePhone() : mMobileNumbers);
			phones.addAll(mHomeNumbers == null ? mUserContact.getHomePhone() : mHomeNumbers);
			String phoneStr = LiteContactHelper.getNumbers(phones);

			WebAgent.getInstance().updatePersonalPhones(phoneStr);
		}

		if (mPhotoImageChanged)
		{
			// Scale it to 96x96
			BufferedImage scaledBI = GraphicUtil.createScaledCenterImage(mPhotoImage, 96, 96);
			// The scaled image replaces the preview right away; the same scaled image is
			// Base64-encoded and uploaded under the user's account.
			lblHeadIcon.setImage(scaledBI);
			String base64ImageValue = GraphicUtil.convertImageToBase64String(scaledBI);
			WebAgent.getInstance().changePersonalPhoto(PreferencesUtil.getUserAccount(UCChatClient.context), base64ImageValue);
		}

		if (mGenderType != mUserContact.getGender())
		{
			// mGenderType is seeded from the contact, so it differs only after an odd number of
			// name-label clicks.
			WebAgent.getInstance().updatePersonalGender(mGenderType.getId());
		}

		// Compared with the stored string, so a birthday left as it was (set or unset) sends
		// nothing.
		if (!Objects.equals(DateTimeUtil.getBirthdayTimeStr(mBirthday), mUserContact.getBirthDayStr()))
		{
			WebAgent.getInstance().updatePersonalBirthday(DateTimeUtil.getBirthdayTimeStr(mBirthday));
		}

		if (mBirthdayHideType != mUserContact.getBirthdayHideType())
		{
			// Enum values are compared by identity; privacy changes only through the popup, so
			// untouched privacy sends nothing.
			WebAgent.getInstance().updatePersonalBirthdayHideType(mBirthdayHideType.getId());
		}

		if (shouldClose)
		{
			setVisible(false);
		}
	}

	/**
	 * The dialog closes only after validation passes and the change request has been handed to
	 * WebAgent.
	 */
	private void btnChangePasswordActionPerformed(ActionEvent evt)
	{
		if (validatePassword())
		{
			WebAgent.getInstance().changePassword(txtNewPassword.getText());
			setVisible(false);
		}
	}

	/**
	 * Requires a non-blank password of at least four characters that equals the confirmation.
	 * "abc" fails as too short and focuses the first field; "abcd" with "abce" fails as a mismatch
	 * and focuses the confirmation field.
	 */
	public boolean validatePassword()
	{
		String newPassword = txtNewPassword.getText();
		String confirmPassword = txtConfirmPassword.getText();

		if (!TextUtils.isBlank(newPassword) && newPassword.length() >= 4)
		{
			if (!newPassword.equals(confirmPassword))
			{
				JOptionPane.showMessageDialog(this, I18NUtil.getString("pw_validation_pw_not_match"), I18NUtil.getString("common_title_error"), JOptionPane.ERROR_MESSAGE);
				txtConfirmPassword.requestFocus();
				return false;
			}

			return true;
		}
		else
		{
			JOptionPane.showMessageDialog(this, I18NUtil.getString("pw_validation_pw_too_short"), I18NUtil.getString("common_title_error"), JOptionPane.ERROR_MESSAGE);
			txtNewPassword.requestFocus();
			return false;
		}
	}

	@Override
	protected void onESCPressed()
	{
		setVisible(false);
	}

	/**
	 * Clears the visible values on hide. The pending fields stay as they are, because
	 * loadPersonalInfo resets them on the next show.
	 */
	private void resetUI()
	{
		lblContactName.setText("");
		lblDepartment.setText("");
		lblExtension.setText("");
		lblMobilePhone.setText(I18NUtil.getString("common_not_yet_setting"));
		lblMobilePhone.setForeground(HintTextField.HINT_COLOR);
		lblHomePhone.setText(I18NUtil.getString("common_not_yet_setting"));
		lblHomePhone.setForeground(HintTextField.HINT_COLOR);
		lblBirthday.setText(I18NUtil.getString("common_not_yet_setting"));
		lblBirthday.setForeground(HintTextField.HINT_COLOR);
		lblEmail.setText("");
	}

	/**
	 * Every show path comes through here. Loading happens before super.setVisible because, for a
	 * modal dialog, that call does not return until the dialog is hidden; hiding resets the labels
	 * first.
	 */
	@Override
	public void setVisible(boolean b)
	{
		if (b)
		{
			loadPersonalInfo();
		}
		else
		{
			resetUI();
		}

		super.setVisible(b);
	}

	/**
	 * Adds 28 pixels of height for each mobile number, home number and login device beyond the
	 * first in each list. The counts come from the loaded contact and DeviceManager, not from the
	 * pending lists. For 3 mobile numbers, 2 home numbers and 1 device: 2 + 1 + 0 = 3 extra, so
	 * the size becomes 320 by 584.
	 */
	private void adjustDialogSize()
	{
		int extraItemCount = 0;
		List<LiteTeleNumber> mobileNumbers = mUserContact.getMobilePhone();

		if (mobileNumbers != null)
		{
			int count = mobileNumbers.size();
			extraItemCount += count <= 1 ? 0 : count - 1;
		}

		List<LiteTeleNumber> homeNumbers = mUserContact.getHomePhone();

		if (homeNumbers != null)
		{
			int count = homeNumbers.size();
			extraItemCount += count <= 1 ? 0 : count - 1;
		}

		List<LoginDeviceItem> list = DeviceManager.getLoginDeviceItemList(UCChatClient.context);
		if (list != null)
		{
			int count = list.size();
			extraItemCount += count <= 1 ? 0 : count - 1;
		}

		int appendHeight = extraItemCount > 0 ? extraItemCount * 28 : 0;

		setSize(320, 500 + appendHeight);
		lblMobilePhone.revalidate();
		lblHomePhone.revalidate();
		jPanel2.revalidate();
		jPanel2.repaint();
	}

	/**
	 * A null result leaves everything as it was; any other result replaces the pending list and
	 * marks it for saving, even when the numbers did not change.
	 */
	private void lblMobilePhoneMouseClicked(MouseEvent evt)
	{
		EditPhoneResult result = showEditPhoneDialog(LiteTeleNumberType.MOBILE, mMobileNumbers);
		if (result != null)
		{
			mMobileNumbers = result.getNumbers();
			mMobileNumbersChanged = true;

			if (mMobileNumbers == null || mMobileNumbers.size() == 0)
			{
				lblMobilePhone.setText(I18NUtil.getString("common_not_yet_setting"));
				lblMobilePhone.setForeground(HintTextField.HINT_COLOR);
			}
			else
			{
				lblMobilePhone.setText(CommonUtil.getNumberHtmlTable(mMobileNumbers, false));
				lblMobilePhone.setForeground(UIManager.getColor("Label.foreground"));
			}
			adjustDialogSize();
		}
	}

	private void lblHomePhoneMouseClicked(MouseEvent evt)
	{
		EditPhoneResult result = showEditPhoneDialog(LiteTeleNumberType.HOME, mHomeNumbers);
		if (result != null)
		{
			mHomeNumbers = result.getNumbers();
			mHomeNumbersChanged = true;

			if (mHomeNumbers == null || mHomeNumbers.size() == 0)
			{
				lblHomePhone.setText(I18NUtil.getString("common_not_yet_setting"));
				lblHomePhone.setForeground(HintTextField.HINT_COLOR);
			}
			else
			{
				lblHomePhone.setText(CommonUtil.getNumberHtmlTable(mHomeNumbers, false));
				lblHomePhone.setForeground(UIManager.getColor("Label.foreground"));
			}
			adjustDialogSize();
		}
	}

	/**
	 * The edit dialog is created once with this dialog as owner and reused; the result of
	 * showDialog goes back to the phone handler that asked.
	 */
	private EditPhoneResult showEditPhoneDialog(LiteTeleNumberType type, List<LiteTeleNumber> numbers)
	{
		if (epd == null)
		{
			epd = new EditPhoneDialog(this);
		}
		epd.setLocationRelativeTo(this);
		return epd.showDialog(type, numbers);
	}

	/**
	 * Opens the calendar popup below the birthday label at the pending date, or at today when none
	 * is set. dateSelected is cleared after show, so the popup's setVisible override refuses to
	 * hide until a day is picked or the menu is cancelled.
	 */
	private void lblBirthdayMouseClicked(MouseEvent evt)
	{
		if (jcalendar == null)
		{
			initJCalendar();
		}

		int x = 0;
		int y = lblBirthday.getHeight();
		Calendar calendar = Calendar.getInstance();

		if (mBirthday != null)
		{
			calendar.setTime(new Date(mBirthday));
		}

		jcalendar.setCalendar(calendar);
		popup.show(lblBirthday, x, y);
		dateSelected = false;
	}

	/**
	 * The privacy popup is built once, with three choices in this order: ALL, YEAR and NONE, each
	 * a BirthdayHideAction.
	 */
	private void lblBirthdayHideTypeMouseClicked(MouseEvent evt)
	{
		if (popupBirthdayHide == null)
		{
			popupBirthdayHide = new JPopupMenu();
			popupBirthdayHide.add(new BirthdayHideAction(LiteBirthdayHideType.ALL));
			popupBirthdayHide.add(new BirthdayHideAction(LiteBirthdayHideType.YEAR));
			popupBirthdayHide.add(new BirthdayHideAction(LiteBirthdayHideType.NONE));
		}

		int x = 0;
		int y = lblBirthdayHideType.getHeight();
		popupBirthdayHide.show(lblBirthdayHideType, x, y);
	}

	/**
	 * Menu action for one privacy choice. Choosing it updates only the pending value and the
	 * label; Apply sends it later.
	 */
	class BirthdayHideAction extends AbstractAction
	{

		LiteBirthdayHideType type;

		public BirthdayHideAction(LiteBirthdayHideType type)
		{
			this.type = type;
			this.putValue(Action.NAME, getTypeName(type));
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			mBirthdayHideType = type;

			lblBirthdayHideType.setText(I18NUtil.getString("setting_label_privacy") + ":" + getTypeName(type));
		}
	}

	/**
	 * Maps the three hide types to localized names; null or any other value gives "NA".
	 */
	public String getTypeName(LiteBirthdayHideType type)
	{
		if (type == LiteBirthdayHideType.NONE)
		{
			return I18NUtil.getString("setting_birthday_hidetype_none");
		}
		else if (type == LiteBirthdayHideType.YEAR)
		{
			return I18NUtil.getString("setting_birthday_hidetype_year");
		}
		else if (type == LiteBirthdayHideType.ALL)
		{
			return I18NUtil.getString("setting_birthday_hidetype_all");
		}
		else
		{
			return "NA";
		}
	}

	protected JPopupMenu popupBirthdayHide;
	/**
	 * Built on the first birthday click by initJCalendar and reused for later clicks, together
	 * with its popup.
	 */
	protected JCalendar jcalendar;
	protected JPopupMenu popup;
	protected boolean isInitialized;
	/**
	 * Set in propertyChange just before the popup is hidden; while it is false, the popup ignores
	 * hide requests unless the menu was cancelled.
	 */
	protected boolean dateSelected;
	protected Date lastSelectedDate;
	/**
	 * Listener registered on the shared MenuSelectionManager; initJCalendar runs only once per
	 * dialog, so it is registered once.
	 */
	private ChangeListener changeListener;

	/**
	 * setAlwaysFireDayProperty(true) makes a click on the already-selected day still fire "day",
	 * so picking the same date again closes the popup. The latest selectable date is fixed to the
	 * moment the calendar is built.
	 */
	private void initJCalendar()
	{
		jcalendar = new JCalendar();
		jcalendar.getDayChooser().addPropertyChangeListener("day", this);
		jcalendar.getDayChooser().setAlwaysFireDayProperty(true);
		jcalendar.setMaxSelectableDate(new Date());

		popup = new JPopupMenu()
		{
			@Override
			public void setVisible(boolean b)
			{
				// Show requests always pass. Hide requests pass only after a day was picked or
				// when Swing marks the popup as cancelled; any other hide request is ignored.
				Boolean isCanceled = (Boolean) getClientProperty("JPopupMenu.firePopupMenuCanceled");
				if (b || (!b && dateSelected) || ((isCanceled != null) && !b && isCanceled))
				{
					super.setVisible(b);
				}
			}
		};
		popup.setLightWeightPopupEnabled(true);
		popup.add(jcalendar);

		// Keeps the popup in the menu selection path while the month combo box has focus
		changeListener = new ChangeListener()
		{
			// Set just before this listener's own setSelectedPath call, whose change event would
			// otherwise re-enter this branch; the next event clears it.
			boolean hasListened = false;

			@Override
			public void stateChanged(ChangeEvent e)
			{
				if (hasListened)
				{
					hasListened = false;
				}
				else if (popup.isVisible() && (jcalendar.getMonthChooser().getComboBox().hasFocus()))
				{
					// Puts the popup in front of the current path so that the menu manager treats
					// the focused month combo box as part of the open popup.
					MenuElement me[] = MenuSelectionManager.defaultManager().getSelectedPath();
					MenuElement newMe[] = new MenuElement[me.length + 1];
					newMe[0] = popup;
					for (int i = 0; i < me.length; i++)
					{
						newMe[i + 1] = me[i];
					}
					hasListened = true;
					MenuSelectionManager.defaultManager().setSelectedPath(newMe);
				}
			}
		};
		MenuSelectionManager.defaultManager().addChangeListener(changeListener);
	}

	/**
	 * Handles the day chooser's "day" events. Events that arrive while the popup is hidden are
	 * ignored.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt)
	{
		if (evt.getPropertyName().equals("day") && popup.isVisible())
		{
			// dateSelected must be set before the hide, or the overridden setVisible would refuse
			// to close the popup.
			dateSelected = true;
			popup.setVisible(false);

			// A positive day number means a day was chosen, and the calendar's full date is taken;
			// a value of 0 or less clears the birthday.
			if (((Integer) evt.getNewValue()).intValue() > 0)
			{
				setBirthday(jcalendar.getCalendar().getTime());
			}
			else
			{
				setBirthday(null);
			}
		}
	}

	/**
	 * One row of the devices tab: the app-type icon on the left, the device name in the centre,
	 * and action buttons on the right. The buttons depend on whether the entry is a hard phone,
	 * this client's own device, or another device.
	 */
	class LoginDevicePanel extends JPanel
	{

		LoginDeviceItem loginDeviceItem;

		JLabel lblType = new JLabel();
		JLabel lblDeviceName = new JLabel();
		JPanel panelFunction = new JPanel(new FlowLayout(FlowLayout.TRAILING));
        
		public LoginDevicePanel(LoginDeviceItem loginDeviceItem)
		{
			this.loginDeviceItem = loginDeviceItem;
			initGUI();
		}

		private void initGUI()
		{
			panelFunction.setOpaque(false);

			// The app type is parsed as an integer to choose the icon. A non-numeric value throws
			// NumberFormatException, which is not caught here, and a value outside -1 to 4 leaves
			// the icon empty.
			int appType = Integer.parseInt(loginDeviceItem.getAppType().toString());

			switch (appType)
			{
				case -1:
					lblType.setIcon(UIConstants.ICON_APPTYPE_HARDPHONE);
					break;
				case 0:
					lblType.setIcon(UIConstants.ICON_APPTYPE_NONE);
					break;
				case 1:
					lblType.setIcon(UIConstants.ICON_APPTYPE_ANDROID);
					break;
				case 2:
					lblType.setIcon(UIConstants.ICON_APPTYPE_IOS);
					break;
				case 3:
					lblType.setIcon(UIConstants.ICON_APPTYPE_DESKTOP);
					break;
				case 4:
					lblType.setIcon(UIConstants.ICON_APPTYPE_WEB);
					break;
				default:
					break;
			}

			// This client's device id from preferences, with an empty default; it is compared
			// case-insensitively with each entry's unique id below.
			String thisDeviceId = PreferencesUtil.getString(UCChatClient.context, "DEVICEID", "");

			//add icon to turn on/off the ring in/out

			JButton btnRing = new JButton();
			btnRing.setIcon(UIConstants.ICON_RING_OFF);//default is off, or turn on

			btnRing.setVisible(false);

			// The ring button is shown only for entries that carry a Device. Its icon shows the
			// current ring state and its tooltip names the action a click would take.
			Device d = loginDeviceItem.getDevice();
			if (d != null)
			{
				btnRing.setVisible(true);
				if (d.isRingIn())
				{
					btnRing.setIcon(UIConstants.ICON_RING_ON);//change to on to off
					btnRing.setToolTipText(I18NUtil.getString("setting_label_device_ring_off_hint"));
				}
				else
				{
					btnRing.setIcon(UIConstants.ICON_RING_OFF);//change to off to on
					btnRing.setToolTipText(I18NUtil.getString("setting_label_device_ring_on_hint"));
				}
			}
			
			btnRing.setPreferredSize(new Dimension(28, 28));
			btnRing.setFocusPainted(false);
			btnRing.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent evt)
				{
					btnRingSwitchActionPerformed(evt);
				}
			});
			
            panelFunction.add(btnRing);
            
			// Hard phones (app type "-1") show their unique id after the name and get no logout
			// buttons.
			if ("-1".equals(loginDeviceItem.getAppType()))
			{
				lblDeviceName.setText(loginDeviceItem.getDeviceName() + " " + loginDeviceItem.getDeviceUniqueId());
			}
			else if (loginDeviceItem.getDeviceUniqueId().equalsIgnoreCase(thisDeviceId))
			{
				// This client's own entry: a product type that fails to parse stays -1 for the
				// name lookup, and both an exit-and-close button and a logout-only button are
				// offered.
				String productTypeStr = loginDeviceItem.getProductType();
				int productType = -1;
				try
				{
					productType = Integer.parseInt(productTypeStr);
				}
				catch (Throwable t)
				{
				}

				String appTypeName = I18NUtil.getProductName(productType);
				lblDeviceName.setText("[" + I18NUtil.getString("logindevice_this_device") + "] " + appTypeName + " " + loginDeviceItem.getDeviceName());

				JButton btnClose = new JButton();
				btnClose.setIcon(UIConstants.ICON_EXIT);
				btnClose.setToolTipText(I18NUtil.getString("login_btn_logout_exit"));
				btnClose.setPreferredSize(new Dimension(28, 28));
				btnClose.setFocusPainted(false);
				btnClose.addActionListener(new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent evt)
					{
						btnCloseActionPerformed(evt);
					}
				});
				panelFunction.add(btnClose);

				JButton btnLogout = new JButton();
				btnLogout.setIcon(UIConstants.ICON_LOGOUT);
				btnLogout.setToolTipText(I18NUtil.getString("login_btn_logout"));
				btnLogout.setPreferredSize(new Dimension(28, 28));
				btnLogout.setFocusPainted(false);
				btnLogout.addActionListener(new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent evt)
					{
						btnLogoutActionPerformed(evt);
					}
				});
				panelFunction.add(btnLogout);
			}
			else
			{
				// Any other device gets a single forced-logout button; its product type falls back
				// to -1 in the same way.
				String productTypeStr = loginDeviceItem.getProductType();
				int productType = -1;
				try
				{
					productType = Integer.parseInt(productTypeStr);
				}
				catch (Throwable t)
				{
				}

				String appTypeName = I18NUtil.getProductName(productType);
				lblDeviceName.setText(appTypeName + " " + loginDeviceItem.getDeviceName());

				JButton btnLogoutOther = new JButton();
				btnLogoutOther.setIcon(UIConstants.ICON_LOGOUT);
				btnLogoutOther.setToolTipText(I18NUtil.getString("login_btn_logout"));
				btnLogoutOther.setPreferredSize(new Dimension(28, 28));
				btnLogoutOther.setFocusPainted(false);
				btnLogoutOther.addActionListener(new ActionListener()
				{
					@Override
					public void actionPerformed(ActionEvent evt)
					{
						btnLogoutOtherActionPerformed(evt);
					}
				});
				panelFunction.add(btnLogoutOther);
			}

			setOpaque(false);
			setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
			setLayout(new BorderLayout(10, 0));
			add(lblType, BorderLayout.WEST);
			// A fixed width for the button area keeps the rows lined up whether they show one, two
			// or three buttons.
			panelFunction.setPreferredSize(new Dimension(100, 40));
			add(lblDeviceName, BorderLayout.CENTER);
			add(panelFunction, BorderLayout.EAST);
		}

		/**
		 * Stores the opposite of the device's current ring state in the outer mIsOn, then passes
		 * the device id to DeviceManager.updateDeviceInfos. The outcome is reported by the toast
		 * shown on EXE_DEVICE_UPDATE_DONE.
		 */
		private void btnRingSwitchActionPerformed(ActionEvent evt)
		{
			Device d = loginDeviceItem.getDevice();
			if (d != null)
			{
				if (d.isRingIn())
				{
					mIsOn = false;
				}
				else
				{
					mIsOn = true;
				}
				
				DeviceManager.updateDeviceInfos(UCChatClient.context, d.getDeviceId());
			}

		}

		/**
		 * Refused while a call is not idle. Otherwise, after an OK confirmation, it calls logout
		 * with code 2002, where the logout-only button uses 2001.
		 */
		private void btnCloseActionPerformed(ActionEvent evt)
		{
			if (!PhoneAgent.getInstance().isCallIdle())
			{
				ToastUtil.showLong(I18NUtil.getString("call_incall_exit_not_allowed"));
			}
			else
			{
				int result = JOptionPane.showConfirmDialog(this, I18NUtil.getString("login_confirm_logout_and_close"), I18NUtil.getString("common_title_warning"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
				if (result == JOptionPane.OK_OPTION)
				{
					WebAgent.getInstance().logout(2002, true);
				}
			}
		}

		/**
		 * Same call-state guard and confirmation as the exit button, but it shows the logout-only
		 * message and calls logout with code 2001.
		 */
		private void btnLogoutActionPerformed(ActionEvent evt)
		{
			if (!PhoneAgent.getInstance().isCallIdle())
			{
				ToastUtil.showLong(I18NUtil.getString("call_incall_exit_not_allowed"));
			}
			else
			{
				int result = JOptionPane.showConfirmDialog(this, I18NUtil.getString("login_confirm_logout_only"), I18NUtil.getString("common_title_warning"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
				if (result == JOptionPane.OK_OPTION)
				{
					WebAgent.getInstance().logout(2001, true);
				}
			}
		}

		/**
		 * Asks for confirmation with the device name formatted into the message, then removes that
		 * device by its unique id. No call-state check is made here, unlike the two handlers
		 * above.
		 */
		private void btnLogoutOtherActionPerformed(ActionEvent evt)
		{
			int result = JOptionPane.showConfirmDialog(this, String.format(I18NUtil.getString("logindevice_confirm_force_logout"), loginDeviceItem.getDeviceName()), I18NUtil.getString("common_title_warning"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
			if (result == JOptionPane.OK_OPTION)
			{
				WebAgent.getInstance().removeLoginDeviceById(loginDeviceItem.getDeviceUniqueId());
			}
		}
	}
}

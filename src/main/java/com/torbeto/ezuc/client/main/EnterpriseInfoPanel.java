/*
 * Builds a panel that shows the enterprise number, the connection status of the web (UCRM) and
 * phone (SIP) servers, and each server's address, port and account, then fills those values from
 * stored preferences and agent state. The constructor runs initGUI and then loadEnterpriseInfo,
 * and that order is required because loading writes into labels that initGUI creates. Status text
 * comes from the static WebAgent.isLogin and PhoneAgent.isRegistered fields. Addresses and ports
 * switch between internal and external settings, using a separate in-office flag for each server.
 * The OK button hides the client's glass panel through the UCChatClient singleton.
 */
package com.torbeto.ezuc.client.main;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.component.RoundedCornerPanel;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.mobile.ezuc.agent.PhoneAgent;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

/**
 * A single-column GridBagLayout stacks four rows: the title, the separator, the content panel and
 * the OK button.
 */
public class EnterpriseInfoPanel extends RoundedCornerPanel {

	/**
	 * Shown when the enterprise number is blank, and passed as the default when the web login id
	 * or the SIP user name preference is absent.
	 */
	private static final String EMPTY_VALUE = "--";
	private JLabel lblTitle;
	/**
	 * The lbl fields other than lblTitle are value labels that loadEnterpriseInfo overwrites. The
	 * numbered jLabel fields hold fixed captions or blank spacer labels, and the jPanel fields are
	 * the containers that group them.
	 */
	private JLabel lblUCRMStatus;
	private JLabel jLabel3;
	private JLabel jLabel4;
	private JLabel lblSIPStatus;
	private JLabel jLabel5;
	private JLabel jLabel6;
	private JLabel jLabel7;
	private JLabel lblUCRMAddress;
	private JLabel jLabel9;
	private JLabel lblUCRMPort;
	private JLabel jLabel11;
	private JLabel lblUCRMAccount;
	private JLabel jLabel13;
	private JLabel jLabel14;
	private JLabel lblSIPAddress;
	private JLabel jLabel16;
	private JLabel lblSIPPort;
	private JLabel jLabel18;
	private JLabel lblSIPAccount;
	private JLabel jLabel20;
	private JLabel lblEnterpriseNo;
	private JLabel jLabel22;
	private JLabel jLabel2;
	private JLabel jLabel1;
	private JPanel jPanel5;
	private JPanel jPanel4;
	private JPanel jPanel3;
	private JPanel jPanel2;
	private JPanel jPanel1;
	private JPanel panelContent;
	private JSeparator jSeparator1;
	private JButton btnConfirm;

	/**
	 * Displays this JPanel inside a new JFrame.
	 */
	public static void main(String[] args) {
		JFrame frame = new JFrame();
		frame.getContentPane().add(new EnterpriseInfoPanel());
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.pack();
		frame.setVisible(true);
	}

	public EnterpriseInfoPanel() {
		super();
		// initGUI must come first because the label fields stay null until it assigns them, so
		// loading earlier would throw a NullPointerException.
		initGUI();
		loadEnterpriseInfo();
	}

	private void initGUI() {
		// Any exception while building is printed and not rethrown, so the constructor still goes
		// on to loadEnterpriseInfo with whatever labels were created before the failure.
		try {
			// Only the content row (gridy 2) has weighty 1.0, so extra height goes to it while the
			// title, separator and button keep their preferred heights.
			GridBagLayout thisLayout = new GridBagLayout();
			this.setLayout(thisLayout);
			this.setBackground(UIConstants.COLOR_DIALOG_BACKGROUND);
			{
				lblTitle = new JLabel();
				this.add(lblTitle, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 20, 10, 20), 0, 0));
				lblTitle.setText(I18NUtil.getString("fun_title_server_info"));
				lblTitle.setFont(UIConstants.FONT_16_BOLD);
				lblTitle.setForeground(UIConstants.COLOR_DIALOG_TITLE);
			}
			{
				jSeparator1 = new JSeparator();
				// Weightx 1.0 with HORIZONTAL fill and zero insets makes the separator run the
				// full panel width, unlike the title, which has 20-pixel side insets.
				this.add(jSeparator1, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			}
			{
				// The vertical gap of 8 separates the enterprise-number row (NORTH) from the three
				// boxes (CENTER). The empty 20-pixel side border lines the contents up with the
				// title's insets, and setOpaque(false) lets the rounded panel's background show
				// around the white boxes.
				panelContent = new JPanel();
				BorderLayout panelContentLayout = new BorderLayout();
				panelContentLayout.setVgap(8);
				panelContent.setLayout(panelContentLayout);
				this.add(panelContent, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
				panelContent.setOpaque(false);
				panelContent.setBorder(BorderFactory.createEmptyBorder(10, 20, 10, 20));
				{
					// A left-aligned flow row pairs the enterprise-number caption with its value,
					// and the white background sets it off from the dialog colour.
					jPanel1 = new JPanel();
					FlowLayout jPanel1Layout = new FlowLayout();
					jPanel1Layout.setAlignment(FlowLayout.LEFT);
					jPanel1Layout.setHgap(8);
					jPanel1.setLayout(jPanel1Layout);
					panelContent.add(jPanel1, BorderLayout.NORTH);
					jPanel1.setBackground(Color.white);
					{
						jLabel20 = new JLabel();
						jPanel1.add(jLabel20);
						jLabel20.setText(I18NUtil.getString("login_enterprise_no"));
						jLabel20.setFont(UIConstants.FONT_16_PLAIN);
					}
					{
						lblEnterpriseNo = new JLabel();
						jPanel1.add(lblEnterpriseNo);
						// This is initial text only; loadEnterpriseInfo replaces it with the
						// stored number or "--".
						lblEnterpriseNo.setText("example");
						lblEnterpriseNo.setFont(UIConstants.FONT_16_PLAIN);
						lblEnterpriseNo.setForeground(Color.GRAY);
					}
				}
				{
					// Lays the status box, the UCRM configuration box and the phone configuration
					// box side by side, with 8-pixel struts between them.
					jPanel2 = new JPanel();
					BoxLayout jPanel2Layout = new BoxLayout(jPanel2, javax.swing.BoxLayout.X_AXIS);
					jPanel2.setLayout(jPanel2Layout);
					panelContent.add(jPanel2, BorderLayout.CENTER);
					jPanel2.setOpaque(false);
					{
						jPanel3 = new JPanel();
						jPanel2.add(jPanel3);
						GridBagLayout jPanel3Layout = new GridBagLayout();
						jPanel3.setLayout(jPanel3Layout);
						jPanel3.setBackground(Color.white);
						jPanel3.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
						{
							// In each box the heading sits at row 0 with no indent and the
							// 16-point font. Captions and values are indented 16 pixels, and each
							// caption after the first gets an 8-pixel top inset to separate the
							// groups.
							jLabel1 = new JLabel();
							jPanel3.add(jLabel1, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
							jLabel1.setText(I18NUtil.getString("conn_label_server_status"));
							jLabel1.setFont(UIConstants.FONT_16_PLAIN);
						}
						{
							jLabel2 = new JLabel();
							jPanel3.add(jLabel2, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 16, 0, 0), 0, 0));
							jLabel2.setText(I18NUtil.getString("conn_label_ucrm_server_status"));
							jLabel2.setFont(UIConstants.FONT_14_PLAIN);
						}
						{
							lblUCRMStatus = new JLabel();
							jPanel3.add(lblUCRMStatus, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 16, 0, 0), 0, 0));
							// Replaced by getUcrmStatusSummary in loadEnterpriseInfo, as
							// lblSIPStatus is by getSipStatusSummary.
							lblUCRMStatus.setText("已連線");
							lblUCRMStatus.setForeground(Color.GRAY);
						}
						{
							jLabel4 = new JLabel();
							jPanel3.add(jLabel4, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(8, 16, 0, 0), 0, 0));
							jLabel4.setText(I18NUtil.getString("conn_label_phone_server_status"));
							jLabel4.setFont(UIConstants.FONT_14_PLAIN);
						}
						{
							lblSIPStatus = new JLabel();
							jPanel3.add(lblSIPStatus, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 16, 0, 0), 0, 0));
							lblSIPStatus.setText("已連線");
							lblSIPStatus.setForeground(Color.GRAY);
						}
						{
							jLabel22 = new JLabel();
							// This blank last row carries weightx and weighty 1.0, so it takes all
							// spare space and keeps the WEST-anchored rows above it packed at the
							// top-left. jLabel3 and jLabel5 do the same in the other two boxes.
							jPanel3.add(jLabel22, new GridBagConstraints(0, 5, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
							jLabel22.setText(" ");
						}
					}
					jPanel2.add(Box.createHorizontalStrut(8));
					{
						jPanel4 = new JPanel();
						jPanel2.add(jPanel4);
						GridBagLayout jPanel4Layout = new GridBagLayout();
						jPanel4.setLayout(jPanel4Layout);
						jPanel4.setBackground(Color.white);
						jPanel4.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
						{
							jLabel6 = new JLabel();
							jPanel4.add(jLabel6, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
							jLabel6.setText(I18NUtil.getString("conn_label_ucrm_server_conf"));
							jLabel6.setFont(UIConstants.FONT_16_PLAIN);
						}
						{
							jLabel7 = new JLabel();
							jPanel4.add(jLabel7, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 16, 0, 0), 0, 0));
							jLabel7.setText(I18NUtil.getString("conn_label_server_address"));
							jLabel7.setFont(UIConstants.FONT_14_PLAIN);
						}
						{
							lblUCRMAddress = new JLabel();
							jPanel4.add(lblUCRMAddress, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 16, 0, 0), 0, 0));
							// The address, port and account texts set here, in both configuration
							// boxes, are replaced by loadEnterpriseInfo.
							lblUCRMAddress.setText("203.0.113.10");
							lblUCRMAddress.setForeground(Color.GRAY);
						}
						{
							jLabel9 = new JLabel();
							jPanel4.add(jLabel9, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(8, 16, 0, 0), 0, 0));
							jLabel9.setText(I18NUtil.getString("conn_label_server_port"));
							jLabel9.setFont(UIConstants.FONT_14_PLAIN);
						}
						{
							lblUCRMPort = new JLabel();
							jPanel4.add(lblUCRMPort, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 16, 0, 0), 0, 0));
							lblUCRMPort.setText("10443");
							lblUCRMPort.setForeground(Color.GRAY);
						}
						{
							jLabel11 = new JLabel();
							jPanel4.add(jLabel11, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(8, 16, 0, 0), 0, 0));
							jLabel11.setText(I18NUtil.getString("conn_label_server_account"));
							jLabel11.setFont(UIConstants.FONT_14_PLAIN);
						}
						{
							lblUCRMAccount = new JLabel();
							jPanel4.add(lblUCRMAccount, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 16, 0, 0), 0, 0));
							lblUCRMAccount.setText("sample.user");
							lblUCRMAccount.setForeground(Color.GRAY);
						}
						{
							jLabel3 = new JLabel();
							jPanel4.add(jLabel3, new GridBagConstraints(0, 7, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
							jLabel3.setText(" ");
						}
					}
					jPanel2.add(Box.createHorizontalStrut(8));
					{
						jPanel5 = new JPanel();
						GridBagLayout jPanel5Layout = new GridBagLayout();
						jPanel2.add(jPanel5);
						jPanel5.setLayout(jPanel5Layout);
						jPanel5.setBackground(Color.white);
						jPanel5.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
						{
							jLabel13 = new JLabel();
							jPanel5.add(jLabel13, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
							jLabel13.setText(I18NUtil.getString("conn_label_phone_server_conf"));
							jLabel13.setFont(UIConstants.FONT_16_PLAIN);
						}
						{
							jLabel14 = new JLabel();
							jPanel5.add(jLabel14, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 16, 0, 0), 0, 0));
							jLabel14.setText(I18NUtil.getString("conn_label_server_address"));
							jLabel14.setFont(UIConstants.FONT_14_PLAIN);
						}
						{
							lblSIPAddress = new JLabel();
							jPanel5.add(lblSIPAddress, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 16, 0, 0), 0, 0));
							lblSIPAddress.setText("203.0.113.10");
							lblSIPAddress.setForeground(Color.GRAY);
						}
						{
							jLabel16 = new JLabel();
							jPanel5.add(jLabel16, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(8, 16, 0, 0), 0, 0));
							jLabel16.setText(I18NUtil.getString("conn_label_server_port"));
							jLabel16.setFont(UIConstants.FONT_14_PLAIN);
						}
						{
							lblSIPPort = new JLabel();
							jPanel5.add(lblSIPPort, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 16, 0, 0), 0, 0));
							lblSIPPort.setText("10461");
							lblSIPPort.setForeground(Color.GRAY);
						}
						{
							jLabel18 = new JLabel();
							jPanel5.add(jLabel18, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(8, 16, 0, 0), 0, 0));
							jLabel18.setText(I18NUtil.getString("conn_label_server_account"));
							jLabel18.setFont(UIConstants.FONT_14_PLAIN);
						}
						{
							lblSIPAccount = new JLabel();
							jPanel5.add(lblSIPAccount, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 16, 0, 0), 0, 0));
							lblSIPAccount.setText("sample.user.mobile");
							lblSIPAccount.setForeground(Color.GRAY);
						}
						{
							jLabel5 = new JLabel();
							jPanel5.add(jLabel5, new GridBagConstraints(0, 7, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
							jLabel5.setText(" ");
						}
					}
				}
			}
			{
				btnConfirm = new JButton();
				// Row 3 of the outer grid, centred with no fill, so the button keeps its own size
				// below the content.
				this.add(btnConfirm, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 10, 10, 10), 0, 0));
				btnConfirm.setText(I18NUtil.getString("common_btn_ok"));
				btnConfirm.setMinimumSize(new Dimension(75, 30));
				btnConfirm.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent evt) {
						btnConfirmActionPerformed(evt);
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads every value once through UCChatClient.context. Nothing here listens for later changes,
	 * so the panel shows a snapshot taken at construction.
	 */
	private void loadEnterpriseInfo() {
		Context context = UCChatClient.context;
		String enterpriseNo = PreferencesUtil.getEnterpriseNo(context);
		// A non-blank number is shown trimmed, so " 1234 " appears as "1234"; otherwise "--" is
		// shown.
		if (TextUtils.isNotBlank(enterpriseNo))
			lblEnterpriseNo.setText(enterpriseNo.trim());
		else
			lblEnterpriseNo.setText(EMPTY_VALUE);

		lblUCRMStatus.setText(this.getUcrmStatusSummary());
		lblSIPStatus.setText(this.getSipStatusSummary());

		// When in office, the UCRM column shows the internal host with a fixed port 8443;
		// otherwise it shows the external host and the stored external port.
		boolean inoffice = PreferencesUtil.isInOffice(UCChatClient.context);

		lblUCRMAddress.setText(inoffice ? PreferencesUtil.getHost(context) : PreferencesUtil.getExternalHost(context));
		lblUCRMPort.setText(inoffice ? String.valueOf(8443) : String.valueOf(PreferencesUtil.getExternalPort(context)));
		// "--" is the default passed for a missing WEB_LOGIN_ID preference, and SIP_USER_NAME
		// below gets the same default.
		lblUCRMAccount.setText(PreferencesUtil.getString(context, "WEB_LOGIN_ID", EMPTY_VALUE));

		// The phone server has its own internal flag, so the two columns can show different sides.
		// The internal side uses the SIP realm and TLS port, and the external side uses the
		// external realm and external port.
		boolean sipInOffice = PreferencesUtil.isSipInternal(UCChatClient.context);
		lblSIPAddress.setText(sipInOffice ? PreferencesUtil.getSipRealm(context) : PreferencesUtil.getSipRealmExternal(context));
		lblSIPPort.setText(sipInOffice ? String.valueOf(PreferencesUtil.getSipTlsPort(context)) : String.valueOf(PreferencesUtil.getSipExternalPort(context)));
		lblSIPAccount.setText(PreferencesUtil.getString(context, "SIP_USER_NAME", EMPTY_VALUE));
	}

	/**
	 * Hides the client's glass panel through the UCChatClient singleton; the panel does nothing
	 * else on OK.
	 */
	private void btnConfirmActionPerformed(ActionEvent evt) {
		UCChatClient.getInstance().hideGlassPanel();
	}

	/**
	 * Returns the connected text when WebAgent.isLogin is set. Otherwise it returns the
	 * disconnected text, with the login-failure message appended in parentheses only when that
	 * message is non-null and not whitespace. For example, a message "timeout" gives the
	 * disconnected text followed by "(timeout)". The blank check trims the message, but the
	 * appended message is not trimmed.
	 */
	private String getUcrmStatusSummary() {
		String ucrmSummary = "";
		if (WebAgent.isLogin) {
			ucrmSummary = I18NUtil.getString("conn_label_stat_connected");
		} else {
			ucrmSummary = I18NUtil.getString("conn_label_stat_disconnected");
			String msg = WebAgent.getInstance().getLogingFailMsg();
			if (msg != null && !"".equals(msg.trim())) {
				ucrmSummary += "(" + msg + ")";
			}
		}
		return ucrmSummary;
	}

	/**
	 * The license check comes first, so without a phone-call license the no-voice-license text is
	 * shown whatever the registration state. With a license, any PhoneAgent.isRegistered value
	 * other than STAT_REGISTERED counts as disconnected.
	 */
	private String getSipStatusSummary() {
		String sipSummary = "";
		if (PreferencesUtil.hasPhoneCallLicense(UCChatClient.context)) {
			sipSummary = (PhoneAgent.isRegistered == PhoneAgent.STAT_REGISTERED) ? I18NUtil.getString("conn_label_stat_connected") : I18NUtil.getString("conn_label_stat_disconnected");
		} else {
			sipSummary = I18NUtil.getString("permission_no_voice_license");
		}
		return sipSummary;
	}
}

/*
 * Shows a modal dialog in which an agent picks a service category, an optional sub category and a
 * memo for one WeChat customer, then reports the case as done through WebAgent. Categories come
 * from a JSON array kept in preferences: entries whose parent is 0 fill the first combo box, and
 * entries whose parent equals the chosen category id fill the second. Item events keep categoryId
 * and subcategoryId in step with the two combo boxes. Close sends the sub category id when one is
 * chosen, otherwise the category id.
 */
package com.torbeto.ezuc.client.wechat;

import com.torbeto.ezuc.bean.LiteCustomer;
import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.component.GenericDialog;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.ToastUtil;
import com.torbeto.ezuc.client.util.Utils;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.manager.CustomerManager;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WechatCloseDialog extends GenericDialog {

	private JPanel panelContent;
	private JComboBox cmbServiceCategory;
	private JComboBox cmbSubServiceCategory;
	private JLabel lblMemo;
	private JScrollPane spMemo;
	private JLabel lblServiceCategory;
	private JButton btnCancel;
	private JButton btnClose;
	private JPanel jPanel1;
	private JTextArea txtMemo;

	/**
	 * Parsed once from preferences and then reused; stays null when the stored text is blank or
	 * not valid JSON, and initSubCategory then does nothing.
	 */
	JSONArray categoryArray = null;

	/**
	 * Entry i is the JSON object shown at index i of the top combo box, so a selected index maps
	 * straight back to its id.
	 */
	List<JSONObject> categoryJSList = null; // 用於紀錄JSON對應的類別
	List<JSONObject> subcategoryJSList = null; // 用於紀錄JSON對應的類別
	/**
	 * -1 means no category is chosen; Close refuses to finish while it stays -1.
	 */
	long categoryId = -1;
	/**
	 * -1 means no sub category is chosen, in which case Close sends categoryId instead.
	 */
	long subcategoryId = -1;
	String jid;
	String account;
	LiteCustomer customer = null;

	DefaultComboBoxModel cmbModelServiceCategory = new DefaultComboBoxModel();
	DefaultComboBoxModel cmbModelSubServiceCategory = new DefaultComboBoxModel();
	/**
	 * Becomes true only when Close reaches the WebAgent call; Cancel and Escape leave it false.
	 */
	boolean ok = false;

	/**
	 * Auto-generated main method to display this JDialog
	 */
	public static void main(String[] args) {
		// Uses the private constructor, which lays out the widgets but loads no categories and no
		// customer.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JFrame frame = new JFrame();
				WechatCloseDialog inst = new WechatCloseDialog(frame);
				inst.setVisible(true);
			}
		});
	}

	private WechatCloseDialog(JFrame frame) {
		super(frame);
		initGUI();
	}

	public WechatCloseDialog(JFrame frame, String wechatJID) {
		super(frame);
		
		initGUI();
		// initGUI must come first: adding the first entry to the empty top model selects it, and
		// that item event sets categoryId and loads its children.
		initCategory();
		// Repeats the child load for whatever categoryId now holds; it returns early when no
		// category data was parsed.
		initSubCategory();
		jid = wechatJID;
		// The converted key is what Close sends to WebAgent.
		account = Utils.convertKey(jid);
		customer = CustomerManager.getCustomerInfo(UCChatClient.context, account);
	}

	private void initGUI() {
		try {
			setTitle(I18NUtil.getString("wechat_title_closed_case_list"));
			this.setModal(true);
			this.setLocationRelativeTo(null); // set dialog center

			{
				panelContent = new JPanel();
				GridBagLayout panelContentLayout = new GridBagLayout();
				getContentPane().add(panelContent, BorderLayout.CENTER);
				panelContent.setLayout(panelContentLayout);
				panelContent.setBackground(Color.WHITE);

				// Each add uses y and then increments it, so widgets stack one per row in the
				// order they are added.
				int y = 0;
				lblServiceCategory = new JLabel();
				panelContent.add(lblServiceCategory, new GridBagConstraints(0, y++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(15, 15, 0, 15), 0, 0));
				lblServiceCategory.setText(I18NUtil.getString("wechat_service_category"));
				
				cmbServiceCategory = new JComboBox<>();
				panelContent.add(cmbServiceCategory, new GridBagConstraints(0, y++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 15, 0, 15), 0, 0));
				cmbServiceCategory.setModel(cmbModelServiceCategory);
				cmbServiceCategory.addItemListener(new ItemListener() {
					public void itemStateChanged(ItemEvent evt) {
						cmbServiceCategoryItemStateChanged(evt);
					}
				});
				
				cmbSubServiceCategory = new JComboBox<>();
				panelContent.add(cmbSubServiceCategory, new GridBagConstraints(0, y++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 15, 0, 15), 0, 0));
				cmbSubServiceCategory.setModel(cmbModelSubServiceCategory);
				cmbSubServiceCategory.addItemListener(new ItemListener() {
					public void itemStateChanged(ItemEvent evt) {
						cmbSubServiceCategoryItemStateChanged(evt);
					}
				});
				
				lblMemo = new JLabel();
				panelContent.add(lblMemo, new GridBagConstraints(0, y++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(15, 15, 0, 15), 0, 0));
				lblMemo.setText(I18NUtil.getString("wechat_remarks"));

				{
					spMemo = new JScrollPane();
					// Only the memo pane has weight 1.0 in both directions, so it takes up any
					// extra space when the dialog grows.
					panelContent.add(spMemo, new GridBagConstraints(0, y++, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 15, 0, 15), 0, 0));
					{
						txtMemo = new JTextArea();
						spMemo.setViewportView(txtMemo);
					}
				}

				{
					jPanel1 = new JPanel();
					FlowLayout jPanel1Layout = new FlowLayout();
					jPanel1Layout.setAlignment(FlowLayout.RIGHT);
					jPanel1Layout.setHgap(10);
					jPanel1.setLayout(jPanel1Layout);
					panelContent.add(jPanel1, new GridBagConstraints(0, y++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 10, 5), 0, 0));
					jPanel1.setOpaque(false);
					{
						btnClose = new JButton();
						jPanel1.add(btnClose);
						btnClose.setText(I18NUtil.getString("wechat_close"));
						btnClose.setIcon(UIConstants.ICON_WECHAT_CLOSE);
						btnClose.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent evt) {
								btnCloseActionPerformed(evt);
							}
						});
					}
					{
						btnCancel = new JButton();
						jPanel1.add(btnCancel);
						btnCancel.setText(I18NUtil.getString("common_btn_cancel"));
						btnCancel.addActionListener(new ActionListener() {
							public void actionPerformed(ActionEvent evt) {
								btnCancelActionPerformed(evt);
							}
						});
					}
				}
			}
			this.setSize(300, 400);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initCategory() {
		cmbModelServiceCategory.removeAllElements();
		cmbModelSubServiceCategory.removeAllElements();
		
		String categoryData = PreferencesUtil.getString(UCChatClient.context, "customer.service.cotegory", null);
		if(TextUtils.isBlank(categoryData)){
			ToastUtil.showShort(I18NUtil.getString("common_no_item_all"));
			return;
		}
		
		// Parses only on the first call; later calls reuse the cached array.
		if (categoryArray == null) {
			try {
				categoryArray = new JSONArray(categoryData);
			} catch (JSONException e) {
				Log.e(WechatCloseDialog.class.getSimpleName(), "initCategory", e);
				ToastUtil.showShort(I18NUtil.getString("common_no_item_all"));
				return;
			}
		}

		try {
			categoryJSList = new ArrayList<JSONObject>(); // 用於紀錄JSON對應的類別
			for (int i = 0; i < categoryArray.length(); i++) {
				JSONObject jo = categoryArray.getJSONObject(i);
				// Entries whose parent is 0 are top-level. For example, with {id 1, parent 0, A},
				// {id 5, parent 1, A1} and {id 2, parent 0, B}, the first combo box lists A and B.
				if (jo.getLong("parent") == 0) { // top
					// Added to the list before addElement, so the selection event that addElement
					// can fire already finds the entry at that index.
					categoryJSList.add(jo);
					cmbModelServiceCategory.addElement(jo.getString("name"));
				}
			}
		} catch (JSONException e) {
			Log.e(WechatCloseDialog.class.getSimpleName(), "initCategory fail", e);
		}
	}

	// Fill the sub category list with the children of the selected category
	private void initSubCategory() {
		// Clearing first resets subcategoryId through the sub combo box's item event, before the
		// new children are added.
		cmbModelSubServiceCategory.removeAllElements();
		if (categoryArray == null) {
			return;
		}
		try {
			subcategoryJSList = new ArrayList<JSONObject>();
			for (int i = 0; i < categoryArray.length(); i++) {
				JSONObject jo = categoryArray.getJSONObject(i);
				// With the sample data, choosing A (id 1) lists A1, while choosing B (id 2) lists
				// nothing.
				if (jo.getLong("parent") == categoryId) {
					subcategoryJSList.add(jo);
					cmbModelSubServiceCategory.addElement(jo.getString("name"));
				}
			}
			// A category without children hides the second combo box.
			cmbSubServiceCategory.setVisible(cmbModelSubServiceCategory.getSize() > 0);
		
		} catch (JSONException e) {
			Log.e(WechatCloseDialog.class.getSimpleName(), "initSubCategory fail", e);
		}
	}

	private void btnCloseActionPerformed(ActionEvent evt) {
		// This also stops Close when the category data was blank or invalid, because nothing ever
		// set an id; the dialog stays open.
		if(categoryId == -1){
			ToastUtil.showShort(I18NUtil.getString("wechat_no_service_category"));
			return;
		}
		
		// With the sample data, A with A1 sends 5, and B sends 2.
		WebAgent.getInstance().setCustomerServiceDone(account, this.subcategoryId > -1 ? this.subcategoryId : categoryId, txtMemo.getText().toString());
		ok = true;
		this.dispose();
	}

	private void btnCancelActionPerformed(ActionEvent evt) {
		ok = false;
		this.dispose();
	}

	@Override
	protected void onESCPressed() {
		ok = false;
		this.dispose();
	}

	private void cmbServiceCategoryItemStateChanged(ItemEvent evt) {
		// Events arrive for both deselect and select; reading the current index each time means
		// the last event decides categoryId.
		int position = cmbServiceCategory.getSelectedIndex();
		try {
			JSONObject selectJO = categoryJSList.get(position);
			categoryId = selectJO.getLong("id");
			initSubCategory();
		} catch (JSONException e) {
			Log.e(WechatCloseDialog.class.getSimpleName(), "onItemClick CATEGORY fail", e);
		}
	}

	private void cmbSubServiceCategoryItemStateChanged(ItemEvent evt) {
		// Emptying the list deselects (index -1), so a category without children sends its own id.
		int position = cmbSubServiceCategory.getSelectedIndex();
		try {
			// After the children are loaded, the first child added is selected automatically, so
			// subcategoryId takes its id unless the user picks another.
			subcategoryId = position < 0 ? -1 : subcategoryJSList.get(position).getLong("id");
		} catch (JSONException e) {
			Log.e(WechatCloseDialog.class.getSimpleName(), "onItemClick SUBCATEGORY fail", e);
		}
	}
}

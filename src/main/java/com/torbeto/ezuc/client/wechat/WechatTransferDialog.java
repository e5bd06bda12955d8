/*
 * A modal Swing dialog that reassigns a WeChat customer to another employee under a chosen service
 * category. The constructor builds the form, then fills the top-level category list from a JSON
 * array stored in preferences. It fills the sub-category list for the current category and lists
 * employee contacts. Selecting a category updates categoryId and rebuilds the sub-categories, and
 * selecting a sub-category updates subcategoryId. The transfer button sends the customer account,
 * the chosen employee id and the most specific category id to WebAgent, sets ok to true and
 * disposes the dialog; Cancel and Escape set ok to false.
 */
package com.torbeto.ezuc.client.wechat;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.LiteCustomer;
import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.addressbook.AddressBookGroup;
import com.torbeto.ezuc.client.component.ContactCellRendererForDropDown;
import com.torbeto.ezuc.client.component.GenericDialog;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.ToastUtil;
import com.torbeto.ezuc.client.util.Utils;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.db.UCDBContact;
import com.torbeto.mobile.ezuc.manager.CustomerManager;
import com.torbeto.mobile.ezuc.util.JidUtil;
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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

public class WechatTransferDialog extends GenericDialog {
  private JPanel panelContent;
  private JComboBox<String> cmbServiceCategory;
  private JComboBox<String> cmbSubServiceCategory;
  private JLabel lblMemo;
  private JScrollPane spMemo;
  private JComboBox<LiteContact> cmbTransfer;
  private JLabel lblTransfer;
  private JLabel lblServiceCategory;
  private JButton btnCancel;
  private JButton btnTransfer;
  private JPanel jPanel1;
  private JTextArea txtMemo;
  /**
   * Parsed from preferences at most once per dialog: initCategory only parses when this is still
   * null. If it stays null, initSubCategory hides the sub-category combo.
   */
  JSONArray categoryArray = null;
  /**
   * Index-aligned with cmbModelServiceCategory, so a combo selected index can be used directly as
   * a list index.
   */
  List<JSONObject> categoryJSList = null;
  /**
   * Index-aligned with cmbModelSubServiceCategory and rebuilt on every initSubCategory call.
   */
  List<JSONObject> subcategoryJSList = null;
  /**
   * -1 means no category is selected, and the transfer button refuses to send while it holds -1.
   * Otherwise it is the "id" of the selected top-level entry, which initSubCategory matches
   * against each entry's "parent".
   */
  long categoryId = -1L;
  /**
   * -1 means no sub-category is chosen, in which case the transfer sends categoryId instead.
   */
  long subcategoryId = -1L;
  String jid;
  String account;
  LiteCustomer customer = null;
  DefaultComboBoxModel<String> cmbModelServiceCategory = new DefaultComboBoxModel<>();
  DefaultComboBoxModel<String> cmbModelSubServiceCategory = new DefaultComboBoxModel<>();
  DefaultComboBoxModel<LiteContact> cmbModelTransfer = new DefaultComboBoxModel<>();
  /**
   * True only after a transfer request has been sent; Cancel and Escape reset it to false.
   */
  boolean ok = false;

  /**
   * Shows a dialog built by initGUI alone, with empty combos and no customer, since the private
   * constructor loads no data.
   */
  public static void main(String[] args) {
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        JFrame frame = new JFrame();
        WechatTransferDialog inst = new WechatTransferDialog(frame);
        inst.setVisible(true);
      }
    });
  }

  private WechatTransferDialog(JFrame frame) {
    super(frame);
    initGUI();
  }

  /**
   * initGUI must run first, because the init methods touch the combo components and their
   * listeners. jid, account and customer are set afterwards, since none of the init methods read
   * them. account is what the transfer request identifies the customer by.
   */
  public WechatTransferDialog(JFrame frame, String wechatJID) {
    super(frame);
    initGUI();
    initCategory();
    initSubCategory();
    initContacts();
    jid = wechatJID;
    account = Utils.convertKey(jid);
    customer = CustomerManager.getCustomerInfo(UCChatClient.context, account);
  }

  private void initGUI() {
    try {
      setTitle(I18NUtil.getString("wechat_title_reassign"));
      setModal(true);
      setLocationRelativeTo(null);
      {
        panelContent = new JPanel();
        GridBagLayout panelContentLayout = new GridBagLayout();
        getContentPane().add(panelContent, BorderLayout.CENTER);
        panelContent.setLayout(panelContentLayout);
        panelContent.setBackground(Color.WHITE);
        {
          lblServiceCategory = new JLabel();
          // All rows share grid column 0; rows 0 to 7 stack, from top to bottom, the category
          // label, the category combo, the sub-category combo, the assignee label, the assignee
          // combo, the memo label, the memo area and the buttons.
          panelContent.add(lblServiceCategory, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                  GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(15, 15, 0, 15), 0, 0));
          lblServiceCategory.setText(I18NUtil.getString("wechat_service_category"));
        }
        {
          cmbServiceCategory = new JComboBox<>();
          panelContent.add(cmbServiceCategory, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0,
                  GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 15, 0, 15), 0, 0));
          cmbServiceCategory.setModel(cmbModelServiceCategory);
          cmbServiceCategory.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent evt) {
              cmbServiceCategoryItemStateChanged(evt);
            }
          });
        }
        {
          cmbSubServiceCategory = new JComboBox<>();
          panelContent.add(cmbSubServiceCategory, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0,
                  GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 15, 0, 15), 0, 0));
          cmbSubServiceCategory.setModel(cmbModelSubServiceCategory);
          cmbSubServiceCategory.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent evt) {
              cmbSubServiceCategoryItemStateChanged(evt);
            }
          });
        }
        {
          lblTransfer = new JLabel();
          panelContent.add(lblTransfer, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0,
                  GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(15, 15, 0, 15), 0, 0));
          lblTransfer.setText(I18NUtil.getString("wechat_reassign_to_someone"));
        }
        {
          cmbTransfer = new JComboBox<>();
          panelContent.add(cmbTransfer, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0,
                  GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 15, 0, 15), 0, 0));
          cmbTransfer.setModel(cmbModelTransfer);
          cmbTransfer.setRenderer(new ContactCellRendererForDropDown());
        }
        {
          lblMemo = new JLabel();
          panelContent.add(lblMemo, new GridBagConstraints(0, 5, 1, 1, 0.0, 0.0,
                  GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(15, 15, 0, 15), 0, 0));
          lblMemo.setText(I18NUtil.getString("wechat_remarks"));
        }
        {
          spMemo = new JScrollPane();
          // Only the memo scroll pane has non-zero weights, so it absorbs any extra width and
          // height when the dialog is resized.
          panelContent.add(spMemo, new GridBagConstraints(0, 6, 1, 1, 1.0, 1.0,
                  GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 15, 0, 15), 0, 0));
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
          panelContent.add(jPanel1, new GridBagConstraints(0, 7, 1, 1, 0.0, 0.0,
                  GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(10, 0, 10, 5), 0, 0));
          {
            jPanel1.setOpaque(false);
            {
              btnTransfer = new JButton();
              jPanel1.add(btnTransfer);
              btnTransfer.setText(I18NUtil.getString("wechat_reassign"));
              btnTransfer.setIcon(UIConstants.ICON_WECHAT_TRANSFER);
              btnTransfer.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent evt) {
                  btnAssigneActionPerformed(evt);
                }
              });
            }
            {
              btnCancel = new JButton();
              jPanel1.add(btnCancel);
              btnCancel.setText(I18NUtil.getString("common_btn_cancel"));
              btnCancel.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent evt) {
                  btnCancelActionPerformed(evt);
                }
              });
            }
          }
        }
      }
      setSize(300, 400);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Both models are cleared, and the sub-category model is emptied too because it depends on the
   * category. A blank preference value or unparseable JSON shows a toast and returns, leaving the
   * lists empty. On a later call with a cached categoryArray, the stored string is not re-parsed.
   */
  private void initCategory() {
    cmbModelServiceCategory.removeAllElements();
    cmbModelSubServiceCategory.removeAllElements();
    String categoryData = PreferencesUtil.getString(UCChatClient.context, "customer.service.cotegory", null);
    if (!TextUtils.isBlank(categoryData)) {
      if (categoryArray == null) {
        try {
          categoryArray = new JSONArray(categoryData);
        } catch (JSONException e) {
          Log.e(WechatTransferDialog.class.getSimpleName(), "initCategory", e);
          ToastUtil.showShort(I18NUtil.getString("common_no_item_all"));
          return;
        }
      }
    } else {
      ToastUtil.showShort(I18NUtil.getString("common_no_item_all"));
      return;
    }

    try {
      categoryJSList = new ArrayList<>();
      // Each entry needs numeric "parent", plus "name". A missing key throws JSONException, which
      // ends the loop and leaves the categories collected so far.
      for (int i = 0; i < categoryArray.length(); i++) {
        JSONObject jo = categoryArray.getJSONObject(i);
        // top-level categories have no parent
        if (jo.getLong("parent") == 0) {
          // The entry is added to the list before the model. Adding the first item to an empty
          // DefaultComboBoxModel selects it and fires the item listener, which reads
          // categoryJSList at that index.
          categoryJSList.add(jo);
          cmbModelServiceCategory.addElement(jo.getString("name"));
        }
      }
    } catch (JSONException e) {
      Log.e(WechatTransferDialog.class.getSimpleName(), "initCategory fail", e);
    }
  }

  /**
   * Rebuilds the children of categoryId. For example, with categoryId 7, every entry whose
   * "parent" is 7 is listed. With categoryId -1, only entries whose parent is -1 would match.
   */
  private void initSubCategory() {
    cmbModelSubServiceCategory.removeAllElements();
    if (categoryArray == null) {
      cmbSubServiceCategory.setVisible(false);
      return;
    }
    try {
      subcategoryJSList = new ArrayList<>();
      for (int i = 0; i < categoryArray.length(); i++) {
        JSONObject jo = categoryArray.getJSONObject(i);
        if (jo.getLong("parent") == categoryId) {
          // Same list-before-model order as in initCategory, because the first addElement
          // auto-selects the entry and the sub-category listener reads subcategoryJSList.
          subcategoryJSList.add(jo);
          cmbModelSubServiceCategory.addElement(jo.getString("name"));
        }
      }
      // A category without children hides the sub-category combo.
      cmbSubServiceCategory.setVisible(cmbModelSubServiceCategory.getSize() > 0);
    } catch (JSONException e) {
      Log.e(WechatTransferDialog.class.getSimpleName(), "initSubCategory fail", e);
    }
  }

  /**
   * The current user's own JID is passed as an exclusion. Contacts are flattened from the
   * name-ordered groups, and only those whose JID JidUtil accepts as an employee are kept.
   */
  private void initContacts() {
    Set<String> exculsiveJIDs = new HashSet<>();
    exculsiveJIDs.add(PreferencesUtil.getUserJid(UCChatClient.context));
    List<AddressBookGroup<LiteContact>> itemList = UCDBContact.getContactsOrderByName(UCChatClient.context, null, 0, exculsiveJIDs);
    cmbModelTransfer.removeAllElements();
    for (AddressBookGroup<LiteContact> contactGroup : itemList) {
      for (LiteContact c : contactGroup.getDataList()) {
        if (JidUtil.isEmployeeJid(c.getJid())) {
          cmbModelTransfer.addElement(c);
        }
      }
    }
  }

  /**
   * Checks run in order: a category must be chosen, then an assignee. Each failure shows a toast
   * and keeps the dialog open.
   */
  private void btnAssigneActionPerformed(ActionEvent evt) {
    if (categoryId == -1) {
      ToastUtil.showShort(I18NUtil.getString("wechat_no_service_category"));
      return;
    }
    if (cmbTransfer.getSelectedItem() == null) {
      ToastUtil.showShort(I18NUtil.getString("wechat_alert_select_to_reassign"));
      return;
    }
    LiteContact assignee = (LiteContact) cmbTransfer.getSelectedItem();
    long transferToEmpId = assignee.getId();
    // The most specific id is sent. For example, category 7 with sub-category 12 selected sends
    // 12, while category 9 with no children leaves subcategoryId at -1 and sends 9.
    WebAgent.getInstance().setCustomerManualTransfer(account, transferToEmpId, (subcategoryId > -1) ? subcategoryId : categoryId, txtMemo.getText());
    ok = true;
    // ok is set before dispose, so the flag is already true once the modal dialog closes.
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

  /**
   * The selected index doubles as the categoryJSList index because both were filled in the same
   * order. Swing fires a deselect and a select event per change, and both calls read the current
   * index, so they give the same categoryId.
   */
  private void cmbServiceCategoryItemStateChanged(ItemEvent evt) {
    int position = cmbServiceCategory.getSelectedIndex();
    try {
      JSONObject selectJO = categoryJSList.get(position);
      categoryId = selectJO.getLong("id");
      // Rebuilding the sub-categories also resets subcategoryId through the sub-combo's own item
      // events, so a stale sub-category from another category is not sent.
      initSubCategory();
    } catch (JSONException e) {
      Log.e(WechatTransferDialog.class.getSimpleName(), "onItemClick CATEGORY fail", e);
    }
  }

  private void cmbSubServiceCategoryItemStateChanged(ItemEvent evt) {
    // Emptying the list deselects (index -1), so a category without children sends its own id.
    int position = cmbSubServiceCategory.getSelectedIndex();
    try {
      subcategoryId = position < 0 ? -1 : subcategoryJSList.get(position).getLong("id");
    } catch (JSONException e) {
      Log.e(WechatTransferDialog.class.getSimpleName(), "onItemClick SUBCATEGORY fail", e);
    }
  }
}

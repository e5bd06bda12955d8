/*
 * Renders drop-down entries as one reused row holding a 32-pixel photo, a name and a right-aligned
 * phone status. It fills the row from a LiteContact through ContactManager and formats the status
 * as an HTML label colored by PhoneStatusUtil. It applies none of the list's selection colors, and
 * a null value clears the row.
 */
package com.torbeto.ezuc.client.component;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.util.PhoneStatusUtil;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.util.JidUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

public class ContactCellRendererForDropDown extends JPanel implements ListCellRenderer<Object> {

  private PersonalPhoto lblHeadIcon;
  private JLabel lblName;
  private JLabel lblStatus;

  public ContactCellRendererForDropDown() {
    // Opacity is set only here, so the row never paints its own background, whatever the
    // selection.
    this.setOpaque(false);
    setLayout(new GridBagLayout());
    setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 5));
    lblHeadIcon = new PersonalPhoto();
    lblHeadIcon.setPreferredSize(new Dimension(32, 32));
    add(lblHeadIcon, new GridBagConstraints(0, 0, 1, 2, 0.0, 1.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));

    lblName = new JLabel();
    add(lblName, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST,
        GridBagConstraints.NONE, new Insets(2, 0, 0, 0), 0, 0));
    lblName.setFont(UIConstants.FONT_14_PLAIN);

    lblStatus = new JLabel();
    add(lblStatus, new GridBagConstraints(4, 0, 1, 2, 0.0, 0.0, GridBagConstraints.EAST,
        GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
    lblStatus.setFont(UIConstants.FONT_12_PLAIN);
    lblStatus.setForeground(UIConstants.COLOR_LIGHT_GRAY);
  }

  // This is the only method defined by ListCellRenderer
  // We just reconfigure this panel each time we're called.
  @Override
  public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
      boolean cellHasFocus) {

    // A null value clears the icon, name and status of this reused panel.
    if (value != null) {
      // Non-null values must be LiteContact, or this cast throws ClassCastException.
      LiteContact contact = (LiteContact) value;
      String contactJID = contact.getJid();
      String contactName = ContactManager.getContactFullName(contact);
      Image contactImage = ContactManager.getContactImage(contact, 32, false, true);

      lblHeadIcon.setImage(contactImage);
      // Falls back to the JID when no full name is found.
      lblName.setText((contactName == null) ? contactJID : contactName);

      // Employees are looked up by their numeric id turned into a string, locations by JID; any
      // other JID keeps the empty status.
      String status = "";
      if (JidUtil.isEmployeeJid(contact.getJid())) {
        status = ContactManager.getPhoneEmpStatus("" + contact.getId());
      } else if (JidUtil.isLocationJid(contact.getJid())) {
        status = ContactManager.getPhoneLocStatus(contact.getJid());
      }

      updateStatusText(lblStatus, status, isSelected);
    } else {
      lblHeadIcon.setImage(null);
      lblName.setText("");
      lblStatus.setText("");
    }
    return this;
  }

  /**
   * The color comes only from PhoneStatusUtil, with black when it returns null. A blank status
   * text leaves only an empty table, so the label shows nothing.
   */
  private void updateStatusText(JLabel lblStatus, String status, boolean isSelected) {
    String statusText = PhoneStatusUtil.getPhoneStatusText(status);
    Color statusColor = PhoneStatusUtil.getPhoneStatusColor(status);

    StringBuilder sb = new StringBuilder();
    sb.append("<html><table cellspacing=\"1\" cellpadding=\"1\">");
    if (TextUtils.isNotBlank(statusText)) {
      if (statusColor == null) {
        statusColor = Color.BLACK;
      }
      // For example, RGB (0, 160, 0) formats as #00a000.
      String colorHex = String.format("#%02x%02x%02x", statusColor.getRed(), statusColor.getGreen(), statusColor.getBlue());
      sb.append("<rd><td nowrap align=\"right\"><font color=\"")
      .append(colorHex).append("\">")
      .append(statusText)
      .append("</font></td></tr>");
    }
    sb.append("</table></html>");

    lblStatus.setText(sb.toString());
  }

}

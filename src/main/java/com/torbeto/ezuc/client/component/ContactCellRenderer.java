/*
 * Renders list cells as one reused row showing a 32-pixel photo, a name, and a right-aligned,
 * colored phone status. Each call first copies the list's selection or normal colors onto the
 * panel and labels, then fills the row from the LiteContact value. The id -10000 marks an entry
 * shown with a chat room icon and localized text. Any other id has its name, photo and phone
 * status looked up through ContactManager, and updateStatusText turns that status into an HTML
 * label.
 */
package com.torbeto.ezuc.client.component;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.resource.I18NUtil;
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

public class ContactCellRenderer extends JPanel implements ListCellRenderer<Object> {

  private PersonalPhoto lblHeadIcon;
  private JLabel lblName;
  private JLabel lblStatus;

  public ContactCellRenderer() {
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
    final Color background;
    final Color foreground;

    if (isSelected) {
      background = new Color(list.getSelectionBackground().getRGB());
      foreground = new Color(list.getSelectionForeground().getRGB());
      // The panel is opaque only while selected, so the selection background gets painted;
      // otherwise the list's own background shows through.
      this.setOpaque(true);
    } else {
      background = new Color(list.getBackground().getRGB());
      foreground = new Color(list.getForeground().getRGB());
      this.setOpaque(false);
    }
    this.setBackground(background);
    this.setForeground(foreground);

    lblName.setBackground(background);
    lblName.setForeground(foreground);

    lblStatus.setBackground(background);
    lblStatus.setForeground(foreground);

    if (value != null) {
      // Non-null values must be LiteContact, or this cast throws ClassCastException.
      LiteContact contact = (LiteContact) value;
      if (contact.getId() == -10000l) {
        lblHeadIcon.setImage(UIConstants.ICON_CHATROOM_48.getImage());
        lblName.setText(I18NUtil.getString("chat_all_selected_item"));
        lblStatus.setText("");
      } else {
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

        updateStatusText(lblStatus, status, isSelected, foreground);
      }
    }
    return this;
  }

  /**
   * Text and color come from PhoneStatusUtil. A selected row uses the row foreground instead, so
   * the status matches the selection, and a null color becomes black. A blank status text leaves
   * only an empty table.
   */
  private void updateStatusText(JLabel lblStatus, String status, boolean isSelected, Color foreground) {
    String statusText = PhoneStatusUtil.getPhoneStatusText(status);
    Color statusColor = PhoneStatusUtil.getPhoneStatusColor(status);
    if (isSelected) {
      statusColor = foreground;
    }

    StringBuilder sb = new StringBuilder();
    sb.append("<html><table cellspacing=\"1\" cellpadding=\"1\">");
    if (TextUtils.isNotBlank(statusText)) {
      if (statusColor == null) {
        statusColor = Color.BLACK;
      }
      // For example, RGB (255, 128, 0) formats as #ff8000.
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

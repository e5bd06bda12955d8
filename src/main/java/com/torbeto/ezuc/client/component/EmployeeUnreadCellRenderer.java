/*
 * Renders one row of a list of contacts who have not read something: contact photo on the left and
 * full name beside it. It uses the same layout and selection coloring as the read-receipt
 * renderer, but the status label at the right is always cleared because an unread contact has no
 * read time. One panel is reused for every row, so colors and texts are reset on each call.
 */
package com.torbeto.ezuc.client.component;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.mobile.ezuc.manager.ContactManager;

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

public class EmployeeUnreadCellRenderer extends JPanel implements ListCellRenderer<LiteContact> {
    private PersonalPhoto lblHeadIcon;
    private JLabel lblName;
    private JLabel lblStatus;
    
    public EmployeeUnreadCellRenderer() {
        setOpaque(false);
        setLayout(new GridBagLayout());
        
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 10));
        
        lblHeadIcon = new PersonalPhoto();
        lblHeadIcon.setPreferredSize(new Dimension(32, 32));
        // The photo spans two grid rows in column 0 with a 10-pixel gap before the name.
        add(lblHeadIcon, new GridBagConstraints(0, 0, 1, 2, 0, 1, 
        		GridBagConstraints.WEST, GridBagConstraints.NONE, 
        		new Insets(0, 0, 0, 10), 0, 0));
        
        lblName = new JLabel();
        // The name column carries the horizontal weight, so it takes up spare width; the 2-pixel
        // top inset nudges the name down slightly.
        add(lblName, new GridBagConstraints(1, 0, 1, 1, 1, 1, 
        	GridBagConstraints.WEST, GridBagConstraints.NONE, 
        	new Insets(2, 0, 0, 0), 0, 0));
        lblName.setFont(UIConstants.FONT_14_PLAIN);
        
        lblStatus = new JLabel();
        // The status label stays in the layout even though it is always emptied, keeping the
        // column structure shared with the read-receipt renderer.
        add(lblStatus, new GridBagConstraints(4, 0, 1, 2, 0, 0, 
        		GridBagConstraints.EAST, GridBagConstraints.NONE, 
        		new Insets(0, 5, 0, 0), 0, 0));
        lblStatus.setFont(UIConstants.FONT_12_PLAIN);
        lblStatus.setForeground(UIConstants.COLOR_LIGHT_GRAY);
    }
        
	public Component getListCellRendererComponent(JList<? extends LiteContact> list, LiteContact value, int index,
			boolean isSelected, boolean cellHasFocus) {

		Color background = null, foreground = null;
		if (isSelected) {
			background = new Color(list.getSelectionBackground().getRGB());
			foreground = new Color(list.getSelectionForeground().getRGB());
			// Only selected rows paint a background; unselected rows stay transparent over the
			// list.
			setOpaque(true);
		} else {
			background = new Color(list.getBackground().getRGB());
			foreground = new Color(list.getForeground().getRGB());
			setOpaque(false);
		}
		setBackground(background);
		setForeground(foreground);

		lblName.setBackground(background);
		lblName.setForeground(foreground);

		lblStatus.setBackground(background);
		lblStatus.setForeground(foreground);

		// With a null value the name and photo keep the previous row's content, since this
		// component is shared.
		if (value != null) {
			LiteContact contact = value;
			String contactName = null;

			contactName = ContactManager.getContactFullName(contact);

			lblName.setText(contactName);

			// 頭像icon
			Image contactImage = ContactManager.getContactImage(contact, 48, false, true);
			lblHeadIcon.setImage(contactImage);

			// Cleared explicitly so no text can linger on this shared component.
			lblStatus.setText("");
		}
		
		return this;
	}
}

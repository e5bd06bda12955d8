/*
 * Renders one row of a list of people who have read something: contact photo on the left, full
 * name beside it, and the read time at the right edge. One panel instance is reused for every row,
 * so each call recolors the panel and labels from the list's selection state before filling in the
 * row's data. When the reader's contact record is missing, the row falls back to the reader's
 * employee id plus a localized not-exist note.
 */
package com.torbeto.ezuc.client.component;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.DateTimeUtil;
import com.torbeto.mobile.ezuc.bean.ContactReadTime;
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

public class EmployeeReadCellRenderer extends JPanel implements ListCellRenderer<ContactReadTime> {
    private PersonalPhoto lblHeadIcon;
    private JLabel lblName;
    private JLabel lblStatus;
    
    public EmployeeReadCellRenderer() {
        setOpaque(false);
        setLayout(new GridBagLayout());
        
        // Insets give 5 pixels of padding on three sides and 10 on the right, keeping the read
        // time away from the list edge.
        setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 10));
        
        lblHeadIcon = new PersonalPhoto();
        lblHeadIcon.setPreferredSize(new Dimension(32, 32));
        // The photo spans two grid rows in column 0 and its weighty of 1 lets it take the row's
        // vertical space; the 10-pixel right inset separates it from the name.
        add(lblHeadIcon, new GridBagConstraints(0, 0, 1, 2, 0, 1, 
        		GridBagConstraints.WEST, GridBagConstraints.NONE, 
        		new Insets(0, 0, 0, 10), 0, 0));
        
        lblName = new JLabel();
        add(lblName, new GridBagConstraints(1, 0, 1, 1, 1, 1, 
        	GridBagConstraints.WEST, GridBagConstraints.NONE, 
        	new Insets(0, 0, 0, 0), 0, 0));
        lblName.setFont(UIConstants.FONT_14_PLAIN);
        
        lblStatus = new JLabel();
        // Placed in column 4 with no horizontal weight, so the name column absorbs extra width and
        // pushes the time to the right edge.
        add(lblStatus, new GridBagConstraints(4, 0, 1, 2, 0, 0, 
        		GridBagConstraints.EAST, GridBagConstraints.NONE, 
        		new Insets(0, 5, 0, 0), 0, 0));
        lblStatus.setFont(UIConstants.FONT_12_PLAIN);
        lblStatus.setForeground(UIConstants.COLOR_LIGHT_GRAY);
    }
        
    public Component getListCellRendererComponent(JList<? extends ContactReadTime> list, ContactReadTime value, int index,
        boolean isSelected, boolean cellHasFocus) {
        
        Color background = null, foreground = null;
        if (isSelected) {
            // Colors are copied into new Color objects built from the list's RGB values rather
            // than reusing the list's own instances.
            background = new Color(list.getSelectionBackground().getRGB());
            foreground = new Color(list.getSelectionForeground().getRGB());
            // Opaque only when selected, so unselected rows let the list's background show
            // through.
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
        
        // With a null value the labels keep whatever text the previous row left on this shared
        // component.
        if (value != null) {
            LiteContact contact = value.getContact();
            String contactName = null;
            
            if (contact != null) {
    	        contactName = ContactManager.getContactFullName(contact);
            } else {
            	// Fallback name: the reader's employee id followed by the localized not-exist text
            	// in parentheses.
            	contactName = String.valueOf(value.getReaderEmpId()) + " (" + I18NUtil.getString("common_msg_not_exist") + ")";
            }

            lblName.setText(contactName);
            
            //頭像icon
            Image contactImage = ContactManager.getContactImage(contact, 48, false, true);
            lblHeadIcon.setImage(contactImage);
            
            String timeStr = "";
            // A timestamp of 0 is treated as no read time and leaves the status label empty.
            if(value.getReadTimestamp()!=0)
            	timeStr = DateTimeUtil.getTimeStr(value.getReadTimestamp(), true);
            lblStatus.setText(timeStr);
        }
        
        return this;
    }
}

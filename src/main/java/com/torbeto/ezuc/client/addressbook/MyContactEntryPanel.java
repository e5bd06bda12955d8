/*
 * Shows one personal contact as a list entry, with a name label and a 48-pixel photo.
 * setLiteMyContact fills both and can be called again to refresh the entry. A photo that is
 * missing or has no known size is replaced by the default person icon. The chat id, phone number
 * and summary are always null.
 */
package com.torbeto.ezuc.client.addressbook;

import com.torbeto.ezuc.bean.LiteMyContact;
import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.component.EntryPanel;
import com.torbeto.ezuc.client.component.PersonalPhoto;
import com.torbeto.ezuc.client.tool.CustomBorder;
import com.torbeto.mobile.ezuc.manager.ContactManager;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;

import javax.swing.JLabel;

public class MyContactEntryPanel extends EntryPanel {

    private PersonalPhoto lblHeadIcon;
    private javax.swing.JLabel lblName;
    private javax.swing.JLabel lblPresence;
    LiteMyContact liteMyContact;

    public MyContactEntryPanel(LiteMyContact myContact) {
        initGUI();
        setLiteMyContact(myContact);
    }

    /**
     * Replaces the held contact, then refreshes the name and the photo. The photo is requested at
     * 48 pixels to match the icon size.
     */
    public void setLiteMyContact(LiteMyContact myContact) {
        liteMyContact = myContact;
        setDisplayName(liteMyContact.getName());

        Image image = ContactManager.getExternalContactImage(liteMyContact, 48, false, true);
        setPersonalPhoto(image);
    }

    /**
     * Grid layout: the photo is in column 0 across both rows, the name fills row 0 of column 1,
     * and the presence label sits at the right in column 3. Exceptions are printed and not
     * rethrown.
     */
    private void initGUI() {
        try {
            GridBagLayout thisLayout = new GridBagLayout();
            setLayout(thisLayout);
            setPreferredSize(ENTRY_SIZE);
            setBorder(new CustomBorder());
            setBackground(EntryPanel.ENTRY_BACKGROUND);
            setOpaque(false);
            {
                lblHeadIcon = new PersonalPhoto();
                this.add(lblHeadIcon, new GridBagConstraints(0, 0, 1, 2, 0.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
                lblHeadIcon.setPreferredSize(new Dimension(48, 48));
                lblHeadIcon.setMinimumSize(new Dimension(48, 48));
                lblHeadIcon.setCursor(UIConstants.CURSOR_HAND);
            }
            {
                lblName = new javax.swing.JLabel();
                this.add(lblName, new GridBagConstraints(1, 0, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(2, 10, 0, 0), 0, 0));
                lblName.setFont(UIConstants.FONT_14_PLAIN);
            }
            {
                lblPresence = new javax.swing.JLabel();
                this.add(lblPresence, new GridBagConstraints(3, 0, 1, 2, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
                lblPresence.setFont(UIConstants.FONT_12_PLAIN);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public Type getType() {
        return Type.MY_CONTACT;
    }

    @Override
    public String getEntryId() {
        // Combines the type name and contact id; id 7 gives "MY_CONTACT-7".
        return Type.MY_CONTACT.name() + "-" + liteMyContact.getId();
    }

    @Override
    public String getValueId() {
        return String.valueOf(liteMyContact.getId());
    }

    @Override
    public String getChatId() {
        return null;
    }

    @Override
    public String getPhoneNumber() {
        return null;
    }

    /**
     * Reads the label, so it returns whatever was last passed to setDisplayName.
     */
    @Override
    public String getDisplayName() {
        return lblName.getText();
    }

    @Override
    public String getSummary() {
        return null;
    }

    public void setDisplayName(String displayName) {
        lblName.setText(displayName);
    }

    /**
     * Image.getWidth and getHeight return -1 while the size is not yet known. A photo that is
     * still loading therefore also gets the default icon.
     */
    public void setPersonalPhoto(Image photo) {
        if (photo == null || photo.getWidth(this) <= 0 || photo.getHeight(this) <= 0) {
            lblHeadIcon.setImage(UIConstants.ICON_PERSON48.getImage());
        } else {
            lblHeadIcon.setImage(photo);
        }
    }

    public LiteMyContact getMyContact() {
        return liteMyContact;
    }

}

/*
 * Draws each VoiceMessage of a JList with one reused panel: the send time on the left, the caller
 * in the centre and the duration on the right, with colours taken from the list's normal or
 * selection colours.
 */
package com.torbeto.ezuc.client.main;

import com.torbeto.ezuc.bean.chat.VoiceMessage;
import com.torbeto.ezuc.client.util.DateTimeUtil;
import com.torbeto.mobile.ezuc.util.CommonUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

/**
 * ListCellRenderer for VoiceMessage list (JList)
 */
class VoiceMessageCellRenderer extends JPanel implements ListCellRenderer {

    /**
     * Label for send time
     */
    JLabel lblSendTime = new JLabel();
    /**
     * Label for sender
     */
    JLabel lblSender = new JLabel();
    /**
     * Label for duration
     */
    JLabel lblDuration = new JLabel();

    /**
     * Constructor
     */
    public VoiceMessageCellRenderer() {
        // Leaves a 20 px gap between the three labels and a 4 px empty margin around the row.
        BorderLayout bl = new BorderLayout();
        bl.setHgap(20);
        this.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        this.setLayout(bl);
        this.add(lblSendTime, BorderLayout.WEST);
        this.add(lblSender, BorderLayout.CENTER);
        this.add(lblDuration, BorderLayout.EAST);
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.swing.ListCellRenderer#getListCellRendererComponent(javax.swing.JList, java.lang.Object, int, boolean,
     * boolean)
     */
    @Override
    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
            boolean cellHasFocus) {

        // Each list value must be a VoiceMessage; any other type fails with ClassCastException.
        VoiceMessage vm = (VoiceMessage) value;
        lblSender.setText(vm.getCaller());
        // A message without an originate time shows an empty send-time label.
        if (vm.getOrigianteTime() != null)
            lblSendTime.setText(DateTimeUtil.getVoicemailTimeStr(vm.getOrigianteTime().getTime()));
        else
            lblSendTime.setText("");
        lblDuration.setText(CommonUtil.getDurationSeconds(vm.getDuration()));

        // bg and fg are always null here, so a selected row always takes the list's selection
        // colours.
        Color bg = null;
        Color fg = null;

        if (isSelected) {
            this.setBackground(bg == null ? list.getSelectionBackground() : bg);
            this.setForeground(fg == null ? list.getSelectionForeground() : fg);
            lblSender.setForeground(fg == null ? list.getSelectionForeground() : fg);
            lblSendTime.setForeground(fg == null ? list.getSelectionForeground() : fg);
            lblDuration.setForeground(fg == null ? list.getSelectionForeground() : fg);
        }
        else {
            this.setBackground(list.getBackground());
            this.setForeground(list.getForeground());
            lblSender.setForeground(list.getForeground());
            lblSendTime.setForeground(list.getForeground());
            lblDuration.setForeground(list.getForeground());
        }

        // The same panel is returned for every row and the list paints it once per cell, so each
        // call sets every label text and colour again.
        return this;
    }
}

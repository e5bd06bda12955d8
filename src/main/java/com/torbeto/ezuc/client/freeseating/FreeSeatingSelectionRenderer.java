/*
 * Renders each FreeSeating in the combo box by reusing a DefaultListCellRenderer label and
 * replacing only its text. Selection colors and fonts come from the default renderer.
 */
package com.torbeto.ezuc.client.freeseating;

import com.torbeto.ezuc.client.resource.I18NUtil;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

import org.apache.commons.lang3.StringUtils;

public class FreeSeatingSelectionRenderer implements ListCellRenderer<FreeSeating> {
    protected DefaultListCellRenderer defaultRenderer = new DefaultListCellRenderer();

    @Override
    public Component getListCellRendererComponent(JList<? extends FreeSeating> list, FreeSeating value, int index, boolean isSelected,
            boolean cellHasFocus) {
        JLabel renderer = (JLabel) defaultRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        FreeSeating seating = value;
        if (seating != null) {
            String label = seating.getLabel();
            // A blank label falls back to the device id.
            if (StringUtils.isBlank(label)) {
                label = seating.getDeviceId();
            }
            // Deviceid "D1" with no label and owner name "X" shows as "D1 (" followed by the
            // localized owner prefix, then "X)".
            if (StringUtils.isNotBlank(seating.getOwnerName())) {
                label = label + " (" + I18NUtil.getString("freeSeating_dialog_owner") + seating.getOwnerName() + ")";
            }
            // A null value keeps whatever text the default renderer produced.
            renderer.setText(label);
        }
        return renderer;
    }
}

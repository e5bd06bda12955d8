/*
 * Renders the choices of a data-import period list, turning each DataImportBean's day count into
 * localized text. Fixed counts (-1, 14, 30, 90, 365, -2) map to fixed option texts, and a count
 * equal to the bean's total days is shown as an "all data" option sized by that total. Any other
 * count gives an empty label, and every cell gets the same padding and font.
 */
package com.torbeto.ezuc.client.component;

import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.bean.DataImportBean;
import com.torbeto.ezuc.client.resource.I18NUtil;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

public class DataImportCellRenderer extends DefaultListCellRenderer {

    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        // Lets the default renderer apply selection colors and its default text before the text is
        // replaced below.
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        if (value != null) {
            DataImportBean bean = (DataImportBean) value;
            String dispName = "";
            if (bean.getDays() == -1) {
                dispName = I18NUtil.getString("init_data_option_noimport");
            } else if (bean.getDays() == 14) {
                dispName = I18NUtil.getString("init_data_option_two_weeks");
            } else if (bean.getDays() == 30) {
                dispName = I18NUtil.getString("init_data_option_one_month");
            } else if (bean.getDays() == 90) {
                dispName = I18NUtil.getString("init_data_option_three_month");
            } else if (bean.getDays() == 365) {
                dispName = I18NUtil.getString("init_data_option_one_year");
            } else if (bean.getDays() == bean.getTotalDays()) {
                if (bean.getTotalDays() == 0) {
                    dispName = I18NUtil.getString("init_data_option_all_less_one_day");
                } else {
                    // Splits the total into whole years and leftover days, e.g. 400 days gives
                    // years 1 and rdays 35; under 365 days the plain day-count text is used
                    // instead.
                    long years = bean.getTotalDays() / 365;
                    long rdays = bean.getTotalDays() % 365;
                    if (years == 0) {
                        dispName = String.format(I18NUtil.getString("init_data_option_all"), bean.getTotalDays());
                    } else {
                        dispName = String.format(I18NUtil.getString("init_data_option_all_with_year"), years, rdays);
                    }
                }
            } else if (bean.getDays() == -2) {
                dispName = I18NUtil.getString("init_data_option_days_specific");
            }
            // Day counts matching no branch leave dispName empty, so the cell shows blank text.
            setText(dispName);
        }
        setBorder(BorderFactory.createEmptyBorder(3, 5, 3, 10));
        setFont(UIConstants.FONT_16_PLAIN);

        return this;
    }
}

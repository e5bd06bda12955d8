/*
 * Table model for EditPhoneDialog that keeps one Phone per row in its own list. Column 0 shows and
 * edits the number, and column 1 has no value and holds the delete button. Every structural change
 * (clear, setPhones, addPhone, removePhone) fires a full data-changed event, which the dialog
 * relies on to redraw and to show or hide its add button.
 */
package com.torbeto.ezuc.client.contact;

import com.torbeto.ezuc.client.resource.I18NUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.table.AbstractTableModel;

class PhoneTableModel extends AbstractTableModel {
    /**
     * Column 0 has a localized header; column 1 has an empty header because it only holds the
     * delete button.
     */
    private String[] columns = {
        I18NUtil.getString("common_lable_number"),
        ""
    };
    
    private List<Phone> phoneList = new ArrayList<>();

    public List<Phone> getPhones() {
        // Read-only view of the live list, not a copy, so it reflects later changes, including
        // clear.
        return Collections.unmodifiableList(phoneList);
    }

    public void clear() {
        phoneList.clear();
        fireTableDataChanged();
    }

    /**
     * Copies the references into the model's own list; null gives an empty table.
     */
    public void setPhones(List<Phone> phones) {
        phoneList.clear();
        if (phones != null) {
            phoneList.addAll(phones);
        }
        fireTableDataChanged();
    }

    public void addPhone(Phone phone) {
        phoneList.add(phone);
        fireTableDataChanged();
    }

    public void removePhone(int rowIndex) {
        // An index outside the list makes ArrayList throw IndexOutOfBoundsException.
        phoneList.remove(rowIndex);
        fireTableDataChanged();
    }

    @Override
    public int getRowCount() {
        return phoneList.size();
    }

    @Override
    public int getColumnCount() {
        return columns.length;
    }

    @Override
    public String getColumnName(int columnIndex) {
        return columns[columnIndex];
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // Both columns are editable, so a click in column 1 starts the delete editor; column 0
        // uses the table's default text editor.
        return true;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        Phone phone = phoneList.get(rowIndex);
        switch (columnIndex) {
            case 0:
                return phone.getNumber();
        }
        return null;
    }

    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
        // Rows outside the list are ignored, only column 0 is stored, and no change event is fired
        // here.
        if (rowIndex < phoneList.size() && rowIndex >= 0) {
            Phone phone = phoneList.get(rowIndex);
            switch (columnIndex) {
                case 0:
                    phone.setNumber(((String) value));
                    break;
            }
        }
    }

}

/*
 * Generic, mutable group of address-book entries identified by an id and a display name. The list
 * starts as an empty ArrayList, and getDataList returns that same list, so callers fill the group
 * by adding to it directly.
 */
package com.torbeto.ezuc.client.addressbook;

import java.util.ArrayList;
import java.util.List;

public class AddressBookGroup<T> {
    private String id;
    private String dispName;
    private List<T> dataList;

    public AddressBookGroup(String id, String dispName) {
        this.id = id;
        this.dispName = dispName;
        this.dataList = new ArrayList<T>();
    }

    public List<T> getDataList() {
        return dataList;
    }

    /**
     * Replaces the list reference without copying; passing null makes getDataList return null.
     */
    public void setDataList(List<T> dataList) {
        this.dataList = dataList;
    }

    public String getId() {
        return id;
    }

    public String getDispName() {
        return dispName;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setDispName(String dispName) {
        this.dispName = dispName;
    }

}

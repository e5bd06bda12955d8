/*
 * Listener contract: one callback carries a selected history ID, the other signals unread-message
 * changes.
 */
package com.torbeto.ezuc.client.contacthistory;

import java.util.EventListener;

public interface ContactHistoryListener extends EventListener {

    public void contactHistorySelected(String historyID);

    public void unreadMessageChanged();
}

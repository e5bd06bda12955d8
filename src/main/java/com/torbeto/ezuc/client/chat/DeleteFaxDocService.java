/*
 * Callbacks a fax document deletion needs: a parent component, lookup by id and UI removal.
 */
package com.torbeto.ezuc.client.chat;

import com.torbeto.ezuc.bean.web.LiteFaxDoc;

import java.awt.Component;

public interface DeleteFaxDocService {
    public Component getParentPanel();
    public void cleanMsgUI(long faxDocId);
    public LiteFaxDoc getFaxDocById(long faxDocId);
}

/*
 * Deletes a fax document once the user confirms a warning dialog. On OK, the handler fetches the
 * document by id and then calls doDelete. doDelete removes the document from the local database,
 * records a remote mark for its id and asks the web agent to delete it on the server. Finally the
 * handler removes the document's entry from the UI. doDelete itself shows no dialog.
 */
package com.torbeto.ezuc.client.chat.action;

import com.torbeto.ezuc.bean.web.LiteFaxDoc;
import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.chat.DeleteFaxDocService;
import com.torbeto.ezuc.client.chat.MessageArea;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.db.UCDBFaxDoc;
import com.torbeto.mobile.ezuc.db.UCDBRemoteMark;

import javax.swing.JOptionPane;

public class DeleteFaxDoc {
    public static void handle(DeleteFaxDocService deleteService, long faxDocId) {
        int result = JOptionPane.showConfirmDialog(deleteService.getParentPanel(), I18NUtil.getString("common_notice_delete_confirm"), I18NUtil.getString("common_title_warning"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
        // Cancelling or closing the dialog leaves both the stored data and the UI untouched.
        if (result == JOptionPane.OK_OPTION) {
            LiteFaxDoc faxDoc = deleteService.getFaxDocById(faxDocId);
            // doDelete swallows its own exceptions, so cleanMsgUI still runs even when the local
            // or remote deletion failed.
            doDelete(faxDoc);
            // 在UI上移除这一条msg
            deleteService.cleanMsgUI(faxDocId);
        }
    }

    public static void doDelete(LiteFaxDoc faxDoc){
        try {
            UCDBFaxDoc.deleteFaxDoc(UCChatClient.context, faxDoc.getId());
            // 不管远程是否删除了, 本地都要删除
            UCDBRemoteMark.addRemoteMark(UCChatClient.context, 14, faxDoc.getId());
            WebAgent.getInstance().deleteFaxDoc(faxDoc.getId());
        } catch (Exception e) {
            Log.e(MessageArea.class.getSimpleName(), e.getLocalizedMessage(), e);
        }
    }
}

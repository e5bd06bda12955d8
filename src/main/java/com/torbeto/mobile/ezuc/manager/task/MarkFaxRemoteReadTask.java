/*
 * Marks one fax document as read, first locally and then on the server, as a single task thread.
 * Inside a block synchronized on the context it records a remote mark, sets the document's read
 * flag, broadcasts a read-status change for the fax document group and calls WebAgent. The task
 * removes itself from TaskController only after the lock is released.
 */
package com.torbeto.mobile.ezuc.manager.task;

import com.torbeto.ezuc.client.annotation.MigratedFromMobileApp;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.db.UCDBFaxDoc;
import com.torbeto.mobile.ezuc.db.UCDBRemoteMark;
import com.torbeto.mobile.ezuc.util.BroadcastUtil;

@MigratedFromMobileApp
public class MarkFaxRemoteReadTask extends ExThread {

    private long mFaxDocId;

    public MarkFaxRemoteReadTask(Context ctx, long faxDocId) {
        super(ctx, "MarkRemoteReadTask");
        mFaxDocId = faxDocId;
    }

    @Override
    public void run() {
        synchronized (mCtx) {
            // 13: remote mark type for fax documents
            UCDBRemoteMark.addRemoteMark(mCtx, 13, mFaxDocId);
            UCDBFaxDoc.markFaxDocReadFlag(mCtx, mFaxDocId);
            BroadcastUtil.sendMsgReadStatusChangedEvent(mCtx, "__FAX_DOC_GROUP__");

            WebAgent.getInstance().markFaxDocAsRead(mFaxDocId);
        }

        TaskController.getInstance().removeTask(this);
    }

    public String toString() {
        return "MarkFaxRemoteReadTask" + " - " + super.toString();
    }
}

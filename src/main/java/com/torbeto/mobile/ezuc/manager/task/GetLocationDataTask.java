/*
 * Replaces the stored location contacts with the list the server sent. Existing location contacts
 * with no match in the new list are recorded as deleted, and then all location contacts are
 * removed. Each new contact is stored again after any deleted mark for its jid is cleared, and
 * changed photos are refreshed in one batch. The returned timestamp is then stored, phone location
 * status is queried, and list and history events go out once old chat events are synced.
 */
package com.torbeto.mobile.ezuc.manager.task;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.client.bean.PhotoLoadTask;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.EmpPhotoTask;
import com.torbeto.mobile.ezuc.db.UCDBContact;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.manager.DeletedContactManager;
import com.torbeto.mobile.ezuc.manager.PhotoType;
import com.torbeto.mobile.ezuc.util.BroadcastUtil;
import com.torbeto.mobile.ezuc.util.KeyUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class GetLocationDataTask extends ExThread {
    private JSONArray mDataArray;
    private long returnTimeStamp;

    public GetLocationDataTask(final Context c,  final JSONArray array,long timeStamp) {
        super(c, GetLocationDataTask.class.getSimpleName());

        mDataArray  = array;
        returnTimeStamp = timeStamp;
    }

    public void run() {
        Log.i(getClass().getSimpleName(), "start of " + GetLocationDataTask.class.getSimpleName() + " :");
        // Termination is checked only here, so once past this point the whole list is processed.
        if (isTerminate()) {
            cleanUp();
            return;
        }

        // Parsed once and used both for the comparison and for storing.
        List<LiteContact> newContactList = ContactManager.parseLiteContactsJson(mDataArray);
        ArrayList<PhotoLoadTask> toGetPhotoEmpList = new ArrayList<PhotoLoadTask>();

        List<LiteContact> existContactList = UCDBContact.findAllLocationContacts(mCtx);
        
        // Compares every stored contact with every new one, and a match needs the same site id
        // value and an equal ext. For example, a stored contact at site 3, ext 101, facing only
        // site 3, ext 102, is marked deleted.
        for(LiteContact existContact : existContactList) {
            boolean match = false;
            for(LiteContact newContact : newContactList) {
                if(existContact.getSiteId().longValue() == newContact.getSiteId().longValue() && existContact.getExt().equals(newContact.getExt())) {
                    match = true;
                    break;
                }
            }
            if(match == false) {
                // To be deleted
                DeletedContactManager.addOrUpdateDeletedContact(
                        mCtx, existContact.getJid(), existContact.getDispName(), null, null);
            }
        }
        
        // Runs after the comparison, which needs the stored contacts, and before the new ones are
        // stored.
        ContactManager.removeLocation(mCtx);
        
        for (LiteContact liteContact : newContactList) {
            
            // A contact that reappears has its deleted mark removed before it is stored.
            if(DeletedContactManager.existDeletedContact(mCtx, liteContact.getJid())) {
                DeletedContactManager.removeDeletedJidContact(mCtx, liteContact.getJid());
            }
            
            boolean hasPhotoUpdate = ContactManager.setWSContactWithPhotoCheck(mCtx, liteContact, 1, 1);
            if(hasPhotoUpdate){
                EmpPhotoTask task = new EmpPhotoTask();
                task.setEmpKey(KeyUtil.genEmpKey(liteContact));
                toGetPhotoEmpList.add(task);
            }
        }

        if(toGetPhotoEmpList!=null&&!toGetPhotoEmpList.isEmpty()){
            ContactManager.refreshPhotoList(mCtx, PhotoType.SMALL, toGetPhotoEmpList);
        }
        
        // Stores the timestamp returned by the server with this list.
        PreferencesUtil.setTimeStamp(mCtx, "employee.getLocation.TimeStamp", returnTimeStamp);
        
        WebAgent.getInstance().queryPhoneLocStatusList();
        
        if(PreferencesUtil.isSyncOldChatEventDone(mCtx)){
            BroadcastUtil.sendContactListChangedEvent(mCtx, 1);
            BroadcastUtil.sendContactHistoryChangedEvent(mCtx);
        }
        cleanUp();
        Log.i(getClass().getSimpleName(), "end of " + GetLocationDataTask.class.getSimpleName() + " :end");
    }

    private void cleanUp() {
        TaskController.getInstance().removeTask(this);
    }

    @Override
    public String toString() {
        return GetLocationDataTask.class.getSimpleName() + " - " + super.toString();
    }
}

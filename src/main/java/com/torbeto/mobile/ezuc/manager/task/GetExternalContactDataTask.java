/*
 * Stores external contacts parsed from a server response string. Contacts whose photo changed are
 * queued for one small-photo refresh by contact id, after which the returned timestamp is saved
 * and a list-changed event is sent. If the task is terminated partway through the list, it deletes
 * every stored external contact rather than keep a partial set.
 */
package com.torbeto.mobile.ezuc.manager.task;

import com.torbeto.ezuc.bean.LiteMyContact;
import com.torbeto.ezuc.client.bean.PhotoLoadTask;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.bean.ContactPhotoTask;
import com.torbeto.mobile.ezuc.db.UCDBExternalContact;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.manager.PhotoType;
import com.torbeto.mobile.ezuc.util.BroadcastUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.util.ArrayList;
import java.util.List;

public class GetExternalContactDataTask extends ExThread {
    private final String mData;
    private final long returnTimeStamp;

    public GetExternalContactDataTask(final Context c, final String data, long timeStamp) {
        super(c, GetExternalContactDataTask.class.getSimpleName());
        mData = data;
        returnTimeStamp = timeStamp;
    }

    public void run() {
        List<LiteMyContact> contacts = ContactManager.parseLiteExteranlContactsJson(mData);
        // An empty or unparsable response leaves the stored timestamp unchanged and sends no
        // event.
        if(contacts==null||contacts.size()==0){
            Log.i(getClass().getSimpleName(), "GetExternalContactDataTask contacts is null or size is 0");
            cleanUp();
            return;
        }

        ArrayList<PhotoLoadTask> toGetPhotoList = new ArrayList<PhotoLoadTask>();

        for (LiteMyContact liteContact : contacts) {
            if(isTerminate()){
                Log.e(getClass().getSimpleName(), "GetExternalContactDataTask terminated");
                UCDBExternalContact.deleteAllExternalContacts(mCtx);
                cleanUp();
                return;
            }

            // True means the contact's photo needs loading again.
            boolean hasPhotoUpdate = ContactManager.setWSContact(mCtx, liteContact);
            if(hasPhotoUpdate){
                ContactPhotoTask task = new ContactPhotoTask();
                task.setContactId(liteContact.getId());
                toGetPhotoList.add(task);
            }
        }
        if(toGetPhotoList!=null&&!toGetPhotoList.isEmpty()){
            ContactManager.refreshPhotoList(mCtx, PhotoType.SMALL, toGetPhotoList);
        }

        // Checked again after the loop. A task terminated after the last contact keeps the stored
        // contacts but neither advances the timestamp nor sends the event.
        if(!isTerminate()){
            PreferencesUtil.setTimeStamp(mCtx, "contact.getMyContactList.TimeStamp", returnTimeStamp);
            BroadcastUtil.sendExternalContactListChangedEvent(mCtx);
        }

        cleanUp();
    }

    /**
     * Removes this task from TaskController, and each return path calls it.
     */
    private void cleanUp() {
        TaskController.getInstance().removeTask(this);
    }

    @Override
    public String toString() {
        return GetExternalContactDataTask.class.getSimpleName() + " - " +super.toString();
    }

}

/*
 * Handles one page of employee contacts sent by the web service. Each contact is stored through
 * ContactManager. The logged-in user's own record also updates the stored user info, and contacts
 * whose photo changed are gathered into one small-photo refresh. The page's last contact becomes
 * the cursor for the next page request, and an empty page ends the paging run. If the initial sync
 * is still running, an empty page marks it done and restarts paging from the stored timestamp;
 * otherwise it stores the timestamp and sends follow-up requests.
 */
package com.torbeto.mobile.ezuc.manager.task;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.client.bean.PhotoLoadTask;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.EmpPhotoTask;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.manager.DeletedContactManager;
import com.torbeto.mobile.ezuc.manager.PhotoType;
import com.torbeto.mobile.ezuc.util.BroadcastUtil;
import com.torbeto.mobile.ezuc.util.KeyUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetContactDataTask extends ExThread {
    private JSONArray mDataArray;
    private JSONObject paraObj;
    /**
     * Server timestamp sent with this page. It seeds the stored employee-list timestamp and is the
     * fallback when the request parameters hold no timeStamp.
     */
    private long returnTimeStamp;

    public GetContactDataTask(final Context c,  final JSONArray array, JSONObject parameter, long timeStamp) {
        super(c, GetContactDataTask.class.getSimpleName());
        mDataArray  = array;
        returnTimeStamp = timeStamp;
        paraObj = parameter;
    }

    public void run() {
        Log.i(getClass().getSimpleName(), "start of " + GetContactDataTask.class.getSimpleName() + " :");
        // Terminated before any work, so nothing is stored and no further page is requested.
        if (isTerminate()) {
            cleanUp();
            return;
        }
        long lastUpdateTimeThisLoop = -1;
        long startIdThisLoop = -1;
        // Read once before the loop, so every branch below follows the state at the start of this
        // page, even after setAddressBookSyncDone is called further down.
        boolean isAddressBookSyncDone = PreferencesUtil.isAddressBookSyncDone(mCtx);
        List<LiteContact> contacts = ContactManager.parseLiteContactsJson(mDataArray);
        Long loginUserId = PreferencesUtil.getUserId(mCtx);
        ArrayList<PhotoLoadTask> toGetPhotoEmpList = new ArrayList<PhotoLoadTask>();
        for (LiteContact liteContact : contacts) {
            // Contacts stored before this point are kept, but no photo refresh or next-page
            // request is made, so paging stops.
            if (isTerminate()) {
                Log.i(getClass().getSimpleName(), GetContactDataTask.class.getSimpleName() + " termainate!");
                cleanUp();
                return;
            }
            // Overwritten for each contact, so after the loop these hold the last contact of the
            // page and act as the paging cursor. They stay -1 only for an empty page, and that
            // branch never reads them.
            lastUpdateTimeThisLoop = liteContact.getLastUpdateTime();
            startIdThisLoop = liteContact.getId();

            boolean hasPhotoUpdate = ContactManager.setWSContactWithPhotoCheck(mCtx, liteContact, 0, 1);
            // Compares primitive values rather than Long references, and skips the check when
            // either id is null.
            if(loginUserId!=null &&liteContact.getId()!=null&& liteContact.getId().longValue()==loginUserId.longValue()){
                PreferencesUtil.setUserInfo(mCtx, liteContact);
                BroadcastUtil.sendPersonalInfoChanged(mCtx);
            }

            if(hasPhotoUpdate){
                EmpPhotoTask task = new EmpPhotoTask();
                task.setEmpKey(KeyUtil.genEmpKey(liteContact));
                toGetPhotoEmpList.add(task);
            }
        }

        if(toGetPhotoEmpList!=null&&!toGetPhotoEmpList.isEmpty()){
            ContactManager.refreshPhotoList(mCtx, PhotoType.SMALL, toGetPhotoEmpList);
        }

        // During the initial sync, seeds the stored timestamp only when it reads -1. For example,
        // returnTimeStamp 1700000 is stored as 1705000, and later pages find a value other than -1
        // and keep it.
        if(!isAddressBookSyncDone){
            long timeStamp = PreferencesUtil.getTimeStamp(mCtx, "employee.getEmployeeList.TimeStamp.20200730");
            if (timeStamp == -1){
                long initialtimeStamp = returnTimeStamp + 5000;
                Log.i(getClass().getSimpleName(), "AddressBookSyncDone:NO initial timestamp:" + initialtimeStamp);
                PreferencesUtil.setTimeStamp(mCtx, "employee.getEmployeeList.TimeStamp.20200730", initialtimeStamp);
            }
        }
        
        if (contacts.size() == 0) {//finish address book sync; 
            Log.i(getClass().getSimpleName(), "AddressBookSyncDone:" + isAddressBookSyncDone + " contactsSize is zero");
            // The initial sync has finished, so mark it done and then page incrementally from the
            // seeded timestamp with start id -1.
            if(!isAddressBookSyncDone){
                PreferencesUtil.setAddressBookSyncDone(mCtx);
                long timeStamp = PreferencesUtil.getTimeStamp(mCtx, "employee.getEmployeeList.TimeStamp.20200730");
                WebAgent.getInstance().getDirtyEmployeeListByPage(timeStamp, -1);
            }else{
                // Prefers the timeStamp from the request parameters and falls back to
                // returnTimeStamp when that key is absent or not a number.
                Long timeStamp = returnTimeStamp;
                try{
                    timeStamp = paraObj.getLong("timeStamp");                
                }catch(JSONException ase){//do nothing              
                }
                
                PreferencesUtil.setTimeStamp(mCtx, "employee.getEmployeeList.TimeStamp.20200730", timeStamp);                
                
                // Deleted contacts, voice and record lists are requested only once paging has
                // ended.
                DeletedContactManager.getDeletedContact(mCtx);
                WebAgent.getInstance().listVoiceAndRecord();

                // first sync only stores the timestamp; later syncs query deleted record/voice from ws
                long timeStampDeletedVoiceRecord = PreferencesUtil.getTimeStamp(mCtx, 
                        "record.getDeletedVMAndPRList.TimeStamp");
                if (timeStampDeletedVoiceRecord == -1) {
                    PreferencesUtil.setTimeStamp(mCtx, 
                            "record.getDeletedVMAndPRList.TimeStamp", System.currentTimeMillis());
                } else {
                    WebAgent.getInstance().listDeletedVoiceAndRecord();
                }
                
                WebAgent.getInstance().queryPhoneEmpStatusList();
            }
        }else{// continue paging after the last contact of this page
            if(!isAddressBookSyncDone){
                // During the initial sync the next page is keyed by the last contact id alone, so
                // a page ending with id 42 leads to reloadDirtyEmployeeList(42).
                Log.i(getClass().getSimpleName(), 
                        "AddressBookSyncDone:NO contactsSize:" + contacts.size() + " startIdThisLoop:" + startIdThisLoop);
                WebAgent.getInstance().reloadDirtyEmployeeList(startIdThisLoop);
            }else{
                // After the initial sync the next page is keyed by the last contact's update time
                // and id together.
                Log.i(getClass().getSimpleName(), 
                        "AddressBookSyncDone:YES contactsSize:" + contacts.size() + " lastUpdateTimeThisLoop:" + lastUpdateTimeThisLoop + " startIdThisLoop:" + startIdThisLoop);
                WebAgent.getInstance().getDirtyEmployeeListByPage(lastUpdateTimeThisLoop, startIdThisLoop);
            }
        }

        // List and history refresh events go out only once old chat events have been synced.
        if(PreferencesUtil.isSyncOldChatEventDone(mCtx)){
            BroadcastUtil.sendContactListChangedEvent(mCtx, 0);
            BroadcastUtil.sendContactHistoryChangedEvent(mCtx);
        }
        cleanUp();
        Log.d(getClass().getSimpleName(), "end of " + GetContactDataTask.class.getSimpleName() + " :end");
    }

    /**
     * Removes this task from TaskController, and every return path of run ends here.
     */
    private void cleanUp() {
        TaskController.getInstance().removeTask(this);
    }

    @Override
    public String toString() {
        return GetContactDataTask.class.getSimpleName() + " - " + super.toString();
    }
}

/*
 * Applies the server's deleted-voice lists locally. Every id in vmDeletedList is deleted through
 * VoicemailManager with type 0, and every id in prDeletedList with type 1. The returned timestamp
 * is then stored for the next deleted-list query.
 */
package com.torbeto.mobile.ezuc.manager.task;

import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.manager.VoicemailManager;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetDeletedVoiceDataTask extends ExThread {
    private final JSONObject mDataObj;
    /**
     * The -1 start value is always replaced by the constructor argument.
     */
    private long mTimestamp = -1;

    public GetDeletedVoiceDataTask(Context context, JSONObject dataObj, long returnTimeStamp) {
        super(context, GetDeletedVoiceDataTask.class.getSimpleName());
        mDataObj = dataObj;
        mTimestamp = returnTimeStamp;
    }

    public void run() {
        try {
            // With no data object, the timestamp is still stored.
            if(mDataObj!=null){
                if(mDataObj.has("vmDeletedList")){
                    JSONArray vmDeletedArray = mDataObj.getJSONArray("vmDeletedList");
                    for(int i=0; vmDeletedArray!=null && i<vmDeletedArray.length(); i++){
                        // Ids arrive as JSON strings and are parsed to long before deletion.
                        String vmId = vmDeletedArray.getString(i);
                        VoicemailManager.delete(mCtx, Long.parseLong(vmId), 0, false, false);
                    }
                }

                if(mDataObj.has("prDeletedList")){
                    JSONArray prDeletedArray = mDataObj.getJSONArray("prDeletedList");
                    for(int i=0; prDeletedArray!=null && i<prDeletedArray.length(); i++){
                        String prId = prDeletedArray.getString(i);
                        VoicemailManager.delete(mCtx, Long.parseLong(prId), 1, false, false);
                    }
                }
            }
            PreferencesUtil.setTimeStamp(mCtx, "record.getDeletedVMAndPRList.TimeStamp", mTimestamp);
        } catch (JSONException e) {
            Log.e(getClass().getSimpleName(), "parseArray", e);
        }

        cleanUp();
    }

    private void cleanUp() {
        TaskController.getInstance().removeTask(this);
    }

    @Override
    public String toString() {
        return GetDeletedVoiceDataTask.class.getSimpleName() + " - " +super.toString();
    }

}

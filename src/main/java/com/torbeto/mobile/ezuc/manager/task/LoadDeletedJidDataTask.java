/*
 * Runs as a task thread that passes a JSON array of deleted JIDs and a return timestamp to
 * DeletedContactManager.parseDeletedJidList, then removes itself from the TaskController. Every
 * exit goes through cleanUp, so the task is deregistered in all three cases: an early stop when
 * isTerminate() is true, a null array, or a completed parse.
 */
package com.torbeto.mobile.ezuc.manager.task;

import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.manager.DeletedContactManager;

import org.json.JSONArray;

public class LoadDeletedJidDataTask extends ExThread {

    private JSONArray mDataArray;
    private long mReturnTimeStamp;

    public LoadDeletedJidDataTask(Context ctx, JSONArray data, long returnTimeStamp) {
        super(ctx, "LoadDeletedJidDataTask");
        mDataArray = data;
        mReturnTimeStamp = returnTimeStamp;
    }

    @Override
    public void run() {

        Log.i(getClass().getSimpleName(), "start of " + "LoadDeletedJidDataTask" + " :");

        if (isTerminate()) {
            cleanUp();
            return;
        }

        // A null array skips parsing but still deregisters the task.
        if (mDataArray == null) {
            cleanUp();
            return;
        }


        DeletedContactManager.parseDeletedJidList(mCtx, mDataArray, mReturnTimeStamp);

        cleanUp();

        Log.i(getClass().getSimpleName(), "end of " + "LoadDeletedJidDataTask" + " :" + "end");
    }

    /************************************************************
     private method
     ************************************************************/
    private void cleanUp() {
        TaskController.getInstance().removeTask(this);
    }

    public String toString() {
        return "LoadDeletedJidDataTask" + " - " + super.toString();
    }
}

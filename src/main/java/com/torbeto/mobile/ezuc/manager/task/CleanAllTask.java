/*
 * Runs DataCleanUtil.cleanUserData with the stored context as the task's background work and does
 * nothing on completion.
 */
package com.torbeto.mobile.ezuc.manager.task;

import com.torbeto.ezuc.client.util.simulate.AsyncTask;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.mobile.ezuc.util.DataCleanUtil;

public class CleanAllTask extends AsyncTask<Void, Void, Void> {

    private final Context mCtx;

    public CleanAllTask(Context context) {
        // Keeps the context exactly as passed, unlike the other tasks, which take its application
        // context.
        mCtx = context;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        DataCleanUtil.cleanUserData(mCtx);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {

    }
}

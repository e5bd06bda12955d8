/*
 * Wraps doRun so any Throwable is logged by run instead of escaping to the Timer thread.
 */
package com.torbeto.mobile.ezuc.util;

import com.torbeto.ezuc.client.util.simulate.Log;

import java.util.TimerTask;

public class UCTimerTask extends TimerTask {
    @Override
    public void run() {
        try {
            doRun();
        } catch (Throwable t) {
            Log.e(UCTimerTask.class.getSimpleName(), "TimerTask ERROR:" + t.getMessage());
        }
    }

    /**
     * Empty by default; subclasses override it.
     */
    protected void doRun() {

    }
}

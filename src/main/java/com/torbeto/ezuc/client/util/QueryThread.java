/*
 * Runs a listener's action on a background thread, merging bursts of refresh requests into one
 * call after a short delay. Each request raises a shared counter, sets the delay and wakes the
 * loop. The loop sleeps for the latest delay; then, if the counter is positive, it zeroes the
 * counter and calls performAction once.
 */
package com.torbeto.ezuc.client.util;

import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.mobile.ezuc.manager.task.ExThread;

import java.util.concurrent.atomic.AtomicInteger;

public class QueryThread extends ExThread {
    public interface QueryListener {
        public void performAction();
    }

    private long sleepTime = 800;
    /**
     * Starts at 1, so the first pass runs the action after the initial 800 ms without any request.
     */
    AtomicInteger refreshCount = new AtomicInteger(1);
    QueryListener queryListener = null;

    public QueryThread(Context ctx, String name, QueryListener queryListener) {
        super(ctx, name);
        this.queryListener = queryListener;
    }

    public void requestRefreshFast() {
        synchronized (this) {
            this.sleepTime = 100;
            refreshCount.incrementAndGet();
            this.notifyAll();
        }
    }

    public void requestRefresh() {
        synchronized (this) {
            this.sleepTime = 300;
            refreshCount.incrementAndGet();
            this.notifyAll();
        }
    }

    @Override
    public void run() {
        try {
            while (!this.isTerminate()) {
                synchronized (this) {
                    if (refreshCount.get() == 0) {
                        this.wait();
                    }
                }
                // Requests arriving during this sleep only raise the counter, so they share the
                // single action call that follows. sleepTime keeps the last value set and does not
                // return to 800.
                Thread.sleep(sleepTime);
                if (refreshCount.get() > 0) {
                    synchronized (this) {
                        refreshCount.set(0);
                    }
                    try {
                        // Exceptions from the listener are swallowed so the loop keeps running;
                        // only an interrupt or termination ends it.
                        queryListener.performAction();
                    } catch (Throwable e) {

                    }
                }
            }
        } catch (InterruptedException e) {

        }
    }
}

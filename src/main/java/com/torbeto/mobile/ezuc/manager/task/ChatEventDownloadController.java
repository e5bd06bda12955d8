/*
 * Runs a singleton worker thread that downloads chat event details in batches. addTask queues
 * ChatDetailLoadTask entries, skips ids already queued and wakes the thread. run sleeps until the
 * controller is not suspended, the queue is non-empty, and WebAgent is connected and logged in. It
 * then takes up to three tasks and sends their event ids to WebAgent in one request. The
 * constructor starts the thread. stopInstance terminates and wakes it, and run's finally clears
 * the queue and the singleton.
 */
package com.torbeto.mobile.ezuc.manager.task;

import com.torbeto.ezuc.client.bean.ChatDetailLoadTask;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.agent.WebAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class ChatEventDownloadController extends ExThread {
    
    private boolean suspend = false;
    private static ChatEventDownloadController mInstance;
    private List<ChatDetailLoadTask> mQueue;

    /**
     * Suspend current thread.
     * @param suspend flag
     */
    public synchronized void setSuspend(boolean suspend) {
    	this.suspend = suspend;
    	// A resume only wakes the thread when tasks are waiting; otherwise the next addTask will.
    	if (!suspend && !mQueue.isEmpty()) {
    		this.notifyAll();
    	}
    }
    /**
     * get the instance of ChatEventDownloadController
     */
    public static ChatEventDownloadController getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new ChatEventDownloadController(context);
        }
        return mInstance;
    }

    /**
     * notifyAll after terminate lets a thread blocked in wait() see isTerminate() and leave its
     * loop.
     */
    public static void stopInstance(){
        if(mInstance != null){
            mInstance.terminate();
            synchronized(mInstance) {
                mInstance.notifyAll();
            }
            mInstance = null;
        }
    }

    /**
     * Suspend download task
     */
    public static void suspendInstance(boolean s){
        if(mInstance != null){
            mInstance.setSuspend(s);
        }
    }

    private ChatEventDownloadController(Context context) {
        super(context, "ChatEventDownloadController");
        mQueue = Collections.synchronizedList(new ArrayList<ChatDetailLoadTask>());
        // The thread starts as soon as it is constructed, so getInstance both creates and runs the
        // worker.
        start();
    }

    public synchronized void addTask(long chatEventId){
        Log.i(getClass().getSimpleName(), "add event download task, eventId:" + chatEventId);
        ChatDetailLoadTask task = new ChatDetailLoadTask(chatEventId);
        // A task whose chat event id is already queued is dropped, so each id appears at most once
        // in mQueue.
        if(existTask(task)){
            return;
        }
        mQueue.add(task);
        this.notifyAll();
    }

    /**
     * Add task job to queue
     */
    public synchronized void addTask(List<ChatDetailLoadTask> taskList){
        if(taskList == null || taskList.isEmpty()){
            Log.e(getClass().getSimpleName(), "ChatDetailLoadTask taskList is null or size is 0");
            return;
        }
        for(ChatDetailLoadTask task : taskList){
            if(existTask(task)){
                continue;
            }
            mQueue.add(task);
        }
        this.notifyAll();
    }

    /**
     * Linear scan comparing chat event ids only; tasks already taken for a running request are not
     * in mQueue and so can be added again.
     */
    private boolean existTask(ChatDetailLoadTask task){
        boolean exist = false;
        for(ChatDetailLoadTask queueTask : mQueue){
            if(queueTask.getChatEventId() == task.getChatEventId()){
                exist = true;
            }
        }
        return exist;
    }

    @Override
    public void run() {
        try {
            while (!isTerminate()) {
                synchronized(this) {
                    // Connection changes do not notify this thread. It waits until addTask or
                    // setSuspend wakes it; login calls setSuspend(false) to resume held tasks.
                    while(!isTerminate() && (suspend || mQueue.isEmpty() || !WebAgent.getInstance().isConnected() || !WebAgent.isLogin)) {
                        this.wait();
                    }
                }
                Log.i(getClass().getSimpleName(), "ChatDetailLoadTask queue size:" + mQueue.size() + ", suspend:" + suspend);
                // suspend can be set again after the wait ends; in that case nothing is taken and
                // the loop waits again.
                if (!suspend) {
                    ArrayList<ChatDetailLoadTask> currentTaskList = new ArrayList<ChatDetailLoadTask>();
                    if (!mQueue.isEmpty()) {
                        synchronized (this) {
                            // Take at most 3 tasks per request.
                            for (int i = 0 ; i < 3 && !mQueue.isEmpty(); ++i) {
                                ChatDetailLoadTask task = mQueue.remove(0);
                                if (task != null) {
                                    currentTaskList.add(task);
                                }
                            }
                        }
                    }
                    if (currentTaskList.size() != 0) {
                        // The request runs outside the lock, so addTask and setSuspend are not
                        // blocked while it is in progress.
                        execute(currentTaskList);
                    }
                }
            }
        } catch (InterruptedException e) {
            // Interrupted from outside.
        } finally {
            // clear data. For GC.
            Log.i(getClass().getSimpleName(), "Clear instance");
            // The queue is nulled after exit, so this instance cannot be reused; getInstance
            // builds a new one once mInstance is null.
            synchronized(this){
                mQueue.clear();
                mQueue = null;
            }
            mInstance = null;
        }
    }

    /**
     * Request chat details for the given task jobs
     * @param currentTaskList
     * @throws InterruptedException
     */
    private void execute(List<ChatDetailLoadTask> currentTaskList) throws InterruptedException {
        // The ids go into a set for one request, e.g. tasks for events 5, 7 and 9 become a single
        // call with {5, 7, 9}.
        HashSet<Long> eventIdSet = new HashSet<>();
        for(ChatDetailLoadTask task : currentTaskList){
            eventIdSet.add(task.getChatEventId());
        }
        WebAgent.getInstance().getOldChatEventDetailsByEventIds(eventIdSet);
    }
}

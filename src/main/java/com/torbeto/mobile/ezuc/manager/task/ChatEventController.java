/*
 * Runs one worker thread that hands queued JSON chat and data-change events, in arrival order, to
 * a WebCallBack while the controller is active. addChatEvent and addDataChangedEvent wake the
 * worker. queueChatEvent does not, but it indexes the event by its "id" so unqueueChatEvent can
 * withdraw it. active() sets the flag, drops that index and wakes the worker. deactive() discards
 * pending events. terminate() clears the queue and interrupts the thread, and run's finally resets
 * the singleton, so the next getInstance starts a fresh thread.
 */
package com.torbeto.mobile.ezuc.manager.task;

import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.callback.WebCallBack;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ChatEventController extends Thread {

    private static int EVENT_TYPE_CHAT = 0;
    private static int EVENT_TYPE_DATACHANGE = 1;

    /**
     * A FIFO of events waiting to be delivered; the worker always takes index 0.
     */
    private List<Event> mList;
    /**
     * Maps an event id to its event, only for events added by queueChatEvent since the last
     * active() or deactive().
     */
    private Map<Long, Event> mMap;
    private WebCallBack mCallback;
    private boolean mTerminated;
    private boolean activeFlag = false;
    private static ChatEventController mInstance;

    /**
     * get ChatEventController instance, starting its thread on first use
     */
    public static ChatEventController getInstance(WebCallBack callback){
        // Only the first caller's callback is kept; later callbacks are ignored while the instance
        // lives.
        if (mInstance == null) {
            mInstance = new ChatEventController(callback);
            mInstance.start();
        }
        return mInstance;
    }

    private ChatEventController(WebCallBack callback) {
        super("EZChatEventController");
        mCallback = callback;
        mList = Collections.synchronizedList(new LinkedList<>());
        mMap = new HashMap<>();
        mTerminated = false;
    }

    // Queue a chat event without waking the worker thread.
    public synchronized void queueChatEvent(JSONObject data) {
        Event event = new Event(EVENT_TYPE_CHAT, data);
        mList.add(event);

        if (data instanceof JSONObject) {
            // Events without an id (-1) are queued but cannot be withdrawn. A repeated id replaces
            // the map entry, so only the latest event with that id can be unqueued.
            long id = data.optLong("id", -1);
            if (id != -1) {
                mMap.put(id, event);
            }
        }
    }

    public synchronized void unqueueChatEvent(Object data) {
        if (data instanceof JSONObject) {
            JSONObject obj = (JSONObject)data;
            long id = obj.optLong("id", -1);
            // Nothing is removed once active() has cleared the index, even if the event is still
            // waiting in mList.
            if (id != -1 && mMap.containsKey(id)) {
                Event event = mMap.remove(id);
                mList.remove(event);
            }
        }
    }


    public synchronized void addDataChangedEvent(JSONObject data) {
        Event event = new Event(EVENT_TYPE_DATACHANGE, data);
        mList.add(event);
        this.notifyAll();
    }

    public synchronized void addChatEvent(JSONObject data) {
        Event event = new Event(EVENT_TYPE_CHAT, data);
        mList.add(event);
        this.notifyAll();
    }

    /**
     * Clearing mMap means events queued before activation can no longer be unqueued; they will be
     * delivered.
     */
    public synchronized void active() {
        Log.i(getClass().getSimpleName(), "active XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX " + mList.size());
        activeFlag = true;
        mMap.clear();
        this.notifyAll();
    }
    
    public void deactive() {
    	Log.i(getClass().getSimpleName(), "deactive XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
    	// The pending events are dropped, not delivered, and the worker goes back to waiting on
    	// its next loop.
    	activeFlag = false;
    	mList.clear();
    	mMap.clear();
    }

    public boolean isActive() {
        return activeFlag;
    }

    public void terminate() {
        mList.clear();
        mMap.clear();
        mTerminated = true;
        // The interrupt breaks the worker out of wait(), which ends run through the
        // InterruptedException handler.
        interrupt();
    }

    @Override
    public void run() {
        try {
            while (!mTerminated) {
                synchronized (this) {
                    // A single wait rather than a loop; the block below rechecks activeFlag and
                    // the size, so an early wake-up just goes round again.
                    if (mList.isEmpty() || !activeFlag) {
                        this.wait();
                    }
                }
                Event event = null;
                // Locks the synchronized list's own mutex, which is also what its add and remove
                // use.
                synchronized (mList) {
                    if (activeFlag && mList.size() > 0) {
                        event = mList.remove(0);
                    }
                }
                // The callback runs outside every lock, so producers are not blocked while an
                // event is processed.
                if (event != null) {
                    if (event.getType() == EVENT_TYPE_CHAT) {
                        mCallback.processChatEvent(event.getData());
                    } else if (event.getType() == EVENT_TYPE_DATACHANGE) {
                        mCallback.processDataChangedEvent(event.getData());
                    }
                }
            }
        } catch (InterruptedException e) {
            Log.e(getClass().getSimpleName(), "terminate", e);
        } finally {
            mInstance = null;
            Log.i(getClass().getSimpleName(), "terminate XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX end");
        }
    }

    private static class Event {

        private JSONObject mData;
        private int mType;

        public Event(int type, JSONObject data) {
            mData = data;
            mType = type;
        }

        public JSONObject getData() {
            return mData;
        }

        public int getType() {
            return mType;
        }
    }
}

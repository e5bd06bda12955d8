package com.torbeto.mobile.ezuc.manager.task;

import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.MsgState;
import com.torbeto.mobile.ezuc.db.UCDBMessage;
import com.torbeto.mobile.ezuc.db.UCDBRemoteMark;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.util.BroadcastUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single worker thread that handles queued server events one at a time, in the order they were
 * added.
 */
public class EventController extends Thread {
    public static final int GET_ALL_EMP_PHONE_STATUS = 4;
    public static final int EMP_PHONE_STATUS = 5;
    public static final int GET_UNREAD_CHAT_EVENT_ID_LIST = 6;
    public static final int GET_ALL_LOC_PHONE_STATUS = 7;
    public static final int LOC_PHONE_STATUS = 8;

    private static class Event {
        private Context mCtx;
        private Object mData;// JSONArray or JSONObject
        private int mType;// one of the event type constants above

        public Context getContext() {
            return mCtx;
        }

        public void setContext(Context context) {
            // Keeps the application context so a queued event does not hold a short-lived context;
            // a null context throws here.
            mCtx = context.getApplicationContext();
        }

        public Object getData() {
            return mData;
        }

        public void setData(Object data) {
            mData = data;
        }

        public int getType() {
            return mType;
        }

        public void setType(int type) {
            mType = type;
        }
    }

    private List<Event> mList;
    private boolean mTerminated;
    private static EventController mInstance;

    /**
     * The first call creates and starts the thread. Once run() ends it clears mInstance, so the
     * next call starts a fresh thread.
     */
    public static EventController getInstance() {
        if (mInstance == null) {
            mInstance = new EventController();
        }
        return mInstance;
    }

    private EventController() {
        super("EZEventController");

        mTerminated = false;

        mList = Collections.synchronizedList(new LinkedList<Event>());
        start();
    }

    /**
     * Synchronized on this so that notifyAll() wakes run(), which waits on the same monitor.
     */
    public synchronized void addEvent(Context ctx, Object dataObj, int eventType) {
        Event event = new Event();
        event.setType(eventType);
        event.setData(dataObj);
        event.setContext(ctx);
        mList.add(event);
        notifyAll();
    }

    /**
     * Pending events are dropped. The interrupt breaks the wait() with InterruptedException, which
     * ends run().
     */
    public void terminate() {
        mTerminated = true;

        if (mList != null) {
            mList.clear();
        }

        interrupt();
    }

    public void run() {
        try {
            while (!mTerminated) {
                synchronized (this) {
                    // The emptiness check and wait() share the lock that addEvent holds, so an
                    // event added in between cannot be missed.
                    if (mList.isEmpty()) {
                        Log.i(getClass().getSimpleName(), " wait for chatRoomEvent");
                        wait();
                    }
                }

                // Checked again because wait() can return with nothing queued; in that case the
                // loop just comes round again.
                if (mList.size() > 0) {
                    Event event = mList.remove(0);

                    // Unknown types, and data that is not the JSONArray or JSONObject a type
                    // expects, are dropped without a log.
                    switch (event.getType()) {
                    case GET_ALL_EMP_PHONE_STATUS:
                        if (event.getData() instanceof JSONArray) {
                            updatePhoneStatusArray((JSONArray) event.getData(), event.getContext());
                        }

                        break;
                    case EMP_PHONE_STATUS:
                        if (event.getData() instanceof JSONObject) {
                            parsePhoneStatus((JSONObject) event.getData(), event.getContext());
                        }

                        break;
                    case GET_UNREAD_CHAT_EVENT_ID_LIST:
                        if (event.getData() instanceof JSONArray) {
                            updateChatEventReadStatus((JSONArray) event.getData(), event.getContext());
                        }

                        break;
                    case GET_ALL_LOC_PHONE_STATUS:
                        if (event.getData() instanceof JSONArray) {
                            updateLocPhoneStatusArray((JSONArray) event.getData(), event.getContext());
                        }

                        break;
                    case LOC_PHONE_STATUS:
                        if (event.getData() instanceof JSONObject) {
                            parseLocPhoneStatus((JSONObject) event.getData(), event.getContext());
                        }
                        break;
                    }
                }
            }
        } catch (InterruptedException ex) {
            ;
        } finally {
            Log.i(getClass().getSimpleName(), "terminate ParseChatRoomEventTask");

            // Lets getInstance() build a new thread after this one ends.
            mInstance = null;
        }
    }

    /**
     * "ids" is taken as one id and is not split on commas. A missing "extra" throws JSONException,
     * which is logged. Without "ids" nothing changes.
     */
    private void parsePhoneStatus(JSONObject dataObj, Context context) {
        try {
            String empIdStr = null;
            if (!dataObj.has("ids")) {
                return;
            }

            empIdStr = dataObj.getString("ids");

            // Holds at most one id here.
            ArrayList<String> phoneStatusList = new ArrayList<String>();

            JSONObject exteaJson = dataObj.getJSONObject("extra");
            if (exteaJson.has("phoneStatus")) {
                String phoneStatus = exteaJson.getString("phoneStatus");

                ContactManager.setPhoneEmpStatus(empIdStr, phoneStatus);

                if (!phoneStatusList.contains(empIdStr)) {
                    phoneStatusList.add(empIdStr);
                }
            }

            if (!phoneStatusList.isEmpty()) {
                BroadcastUtil.sendEmpPhoneStatusChangedEvent(context, phoneStatusList);
            }
        } catch (JSONException e) {
            Log.e(getClass().getSimpleName(), "parseChatPresence", e);
        }
    }

    private void parseLocPhoneStatus(JSONObject dataObj, Context context) {
        try {
            String locJidStr = null;
            if (!dataObj.has("ids")) {
                return;
            }

            locJidStr = dataObj.getString("ids");

            ArrayList<String> phoneStatusList = new ArrayList<String>();

            JSONObject exteaJson = dataObj.getJSONObject("extra");
            if (exteaJson.has("phoneStatus")) {
                String phoneStatus = exteaJson.getString("phoneStatus");

                ContactManager.setPhoneLocStatus(locJidStr, phoneStatus);

                if (!phoneStatusList.contains(locJidStr)) {
                    phoneStatusList.add(locJidStr);
                }
            }

            if (!phoneStatusList.isEmpty()) {
                BroadcastUtil.sendLocPhoneStatusChangedEvent(context, phoneStatusList);
            }
        } catch (JSONException e) {
            Log.e(getClass().getSimpleName(), "parseChatPresence", e);
        }
    }

    /**
     * dataArray lists the event ids still unread on the server. A null array counts as empty, so
     * every local unread message is marked read. The whole array is parsed before any database
     * change, so a malformed element aborts with nothing updated.
     */
    public void updateChatEventReadStatus(JSONArray dataArray, Context ctx) {
        HashSet<Long> unreadChatEventIdSet = new HashSet<Long>();

        try {
            if (dataArray != null) {
                int size = dataArray.length();
                for (int i = 0; i < size; i++) {
                    long eventId = dataArray.getLong(i);
                    unreadChatEventIdSet.add(eventId);
                }
            }

            List<Long[]> msgIdList = UCDBMessage.findUnreadMsgIds(ctx);

            // local unread messages that are no longer unread on the server get marked as read
            boolean hasMsgChanged = false;
            for (int i = 0; (msgIdList != null) && (i < msgIdList.size()); i++) {
                // Each row is {message id, event id}.
                Long[] xx = msgIdList.get(i);

                Long localUnreadMsgId = xx[0];
                Long localUnreadEventId = xx[1];

                if ((xx != null) && (localUnreadMsgId != null) && (localUnreadEventId != null)) {
                    if (!unreadChatEventIdSet.contains(localUnreadEventId)) {
                        UCDBMessage.updateChatRoomMsgReadStatus(ctx, localUnreadMsgId);
                        hasMsgChanged = true;
                    }
                }
            }

            // Failures in this second pass are only logged, so the broadcast for the first pass
            // still happens.
            try {
                HashSet<Long> remoteUnreadEventIds = new HashSet<Long>();

                Long localOldestEventId = UCDBMessage.getOldestEventId(ctx);

                if (dataArray != null) {
                    int size = dataArray.length();
                    for (int i = 0; i < size; i++) {
                        long remoteUnreadEventId = dataArray.getLong(i);
                        // Only ids at or after the oldest local event are kept. For example,
                        // oldest 100 and remote [90, 120] gives {120}. An oldest id of 0 keeps
                        // nothing, and a null oldest id throws and is caught below.
                        if ((localOldestEventId != 0) && (localOldestEventId <= remoteUnreadEventId)) {
                            remoteUnreadEventIds.add(remoteUnreadEventId);
                        }
                    }
                }

                // events still unread on the server but already played locally are reported as read
                Set<MsgState> localSet = UCDBMessage.findAllMsgIds(ctx, remoteUnreadEventIds);
                for (MsgState stat : localSet) {
                    if (stat.getPlayStatus() == 1) {
                        // The remote mark is recorded before the server call.
                        UCDBRemoteMark.addRemoteMark(ctx, 3, stat.getId());
                        WebAgent.getInstance().markChatEventAsRead(stat.getId());
                    }
                }
            } catch (Throwable t) {
                Log.e(EventController.class.getSimpleName(), "ERROR:" + t.getLocalizedMessage(), t);
            }

            if (hasMsgChanged) {
                // No broadcast goes out until the old chat event sync has finished, even though
                // the database has already changed.
                if (PreferencesUtil.isSyncOldChatEventDone(ctx)) {
                    BroadcastUtil.sendMsgChangedEvent(ctx);
                    BroadcastUtil.sendContactHistoryChangedEvent(ctx);
                }
            }
        } catch (JSONException e) {
            Log.e(getClass().getSimpleName(), "updatePresenceArray", e);
        }
    }

    /**
     * Treated as a full snapshot: the cache is cleared first, so locations missing from arr lose
     * their status. A null arr leaves the cache empty and sends no broadcast. Termination or a
     * JSONException partway through leaves the cache partly filled and sends no broadcast.
     */
    public void updateLocPhoneStatusArray(JSONArray arr, Context ctx) {
        try {
            ContactManager.clearPhoneLocStatusCache();

            if (arr != null) {
                ArrayList<String> locPhoneStatusList = new ArrayList<String>();
                int size = arr.length();
                for (int i = 0; (i < size) && !mTerminated; i++) {
                    JSONObject item = arr.getJSONObject(i);
                    String phoneStatus = null;
                    if (item.has("phoneStatus")) {
                        phoneStatus = item.getString("phoneStatus");

                        String locJidsStr = null;
                        if (item.has("ids")) {
                            locJidsStr = item.getString("ids");

                            // "ids" is comma-separated: "a,b" updates two entries. Parts are not
                            // trimmed, so "a, b" yields " b".
                            String[] locJidsAry = locJidsStr.split(",");
                            for (int x = 0; (locJidsAry != null) && (x < locJidsAry.length); x++) {
                                ContactManager.setPhoneLocStatus(locJidsAry[x], phoneStatus);

                                // Removes duplicates while keeping the first-seen order.
                                if (!locPhoneStatusList.contains(locJidsAry[x])) {
                                    locPhoneStatusList.add(locJidsAry[x]);
                                }
                            }
                        }
                    }
                }

                if (!locPhoneStatusList.isEmpty()) {
                    BroadcastUtil.sendLocPhoneStatusChangedEvent(ctx, locPhoneStatusList);
                }
            }
        } catch (JSONException e) {
            Log.e(getClass().getSimpleName(), "updatePresenceArray", e);
        }
    }

    /**
     * Same snapshot rules as updateLocPhoneStatusArray, applied to employee phone status.
     */
    public void updatePhoneStatusArray(JSONArray arr, Context ctx) {
        try {
            ContactManager.clearPhoneEmpStatusCache();

            if (arr != null) {
                ArrayList<String> phoneStatusList = new ArrayList<String>();
                int size = arr.length();
                for (int i = 0; (i < size) && !mTerminated; i++) {
                    JSONObject item = arr.getJSONObject(i);
                    String phoneStatus = null;
                    if (item.has("phoneStatus")) {
                        phoneStatus = item.getString("phoneStatus");

                        String empIdsStr = null;
                        if (item.has("ids")) {
                            empIdsStr = item.getString("ids");

                            String[] empIdAry = empIdsStr.split(",");
                            for (int x = 0; (empIdAry != null) && (x < empIdAry.length); x++) {
                                ContactManager.setPhoneEmpStatus(empIdAry[x], phoneStatus);

                                if (!phoneStatusList.contains(empIdAry[x])) {
                                    phoneStatusList.add(empIdAry[x]);
                                }
                            }
                        }
                    }
                }

                if (!phoneStatusList.isEmpty()) {
                    BroadcastUtil.sendEmpPhoneStatusChangedEvent(ctx, phoneStatusList);
                }
            }
        } catch (JSONException e) {
            Log.e(getClass().getSimpleName(), "updatePresenceArray", e);
        }
    }
}

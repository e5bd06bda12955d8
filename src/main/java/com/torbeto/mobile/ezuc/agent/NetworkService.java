/*
 * Keeps one lazily created NetworkService that broadcasts a network-connected event with code
 * CONNECTION_NORMAL when created, and otherwise reports the network as always available.
 * getInstance uses double-checked locking on a volatile field and the lock object. stopInstance
 * drops the instance, so the next getInstance builds a new one and broadcasts the event again.
 */
package com.torbeto.mobile.ezuc.agent;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.util.BroadcastUtil;
import com.torbeto.mobile.ezuc.util.ICheckCompleteListener;

public class NetworkService implements ICheckCompleteListener {
    private static volatile NetworkService instance;
    private static Object lock = new Object();
    private Context mCtx = null;
    public static final int CONNECTION_NORMAL  = 1;

    public static NetworkService getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    // Built from UCChatClient.context; the constructor keeps that context's
                    // application context.
                    instance = new NetworkService(UCChatClient.context);
                }
            }
        }
        return instance;
    }

    public static void stopInstance() {
        Log.w(PhoneAgent.class.getSimpleName(), "NetworkService onDestroy!!! " + Thread.currentThread().getName());
        if (instance != null) {
            instance.onDestroy();
            instance = null;
        }
    }

    private NetworkService(final Context ctx) {
        Log.i(NetworkService.class.getSimpleName(), "NetworkStatus init!!! ctx:" + ctx);
        mCtx = ctx.getApplicationContext();
        handleInit();
    }

    public void onDestroy() {
    }

    private void handleInit() {
        // When reached from getInstance this thread already holds the lock, and Java monitors are
        // reentrant, so it does not block.
        synchronized (lock) {
            sendNetworkConnectedEvent();
        }
    }

    @Override
    public void onCheckCompleted(Object object, int action) {
        // Only a String result with action 0 triggers the new-UCRM-config broadcast; any other
        // result is ignored.
        if (object instanceof String && action == 0) {
            BroadcastUtil.sendNewUcrmConfigEvent(mCtx);
        }
    }

    private void sendNetworkConnectedEvent() {
        int retCode = CONNECTION_NORMAL;
        BroadcastUtil.sendNetworkConnectEvent(mCtx, retCode);
        Log.i(NetworkService.class.getSimpleName(), "sendNetworkConnectedEvent ..........");
    }

    // always reports the connection as online
    public boolean isOnline() {
        return true;
    }
}

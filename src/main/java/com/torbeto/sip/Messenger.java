package com.torbeto.sip;

import com.torbeto.ezuc.client.util.simulate.Handler;
import com.torbeto.ezuc.client.util.simulate.IBinder;
import com.torbeto.ezuc.client.util.simulate.Message;
import com.torbeto.ezuc.client.util.simulate.RemoteException;

/**
 * Hands messages straight to a Handler. The IBinder form only borrows that binder's Handler.
 */
public class Messenger {
    Handler mHandler;

    /**
     * Create a new Messenger pointing to the given Handler.
     * @param handler The Handler that will receive sent messages.
     */
    public Messenger(Handler handler) {
        mHandler = handler;
    }

    /**
     * Create a new Messenger pointing to the Handler of the given binder.
     * @param target The IBinder whose Handler will receive sent messages.
     */
    public Messenger(IBinder target) {
        // target must not be null. Its Handler is read once, here, and kept.
        mHandler = target.getHandler();
    }

    /**
     * Send a Message to this Messenger's Handler.
     *
     * @param message The Message to send.
     */
    public void send(Message message) throws RemoteException {
        mHandler.sendMessage(message);
    }
}

/*
 * Lazily creates one shared holder for an empty KeyStore of the platform default type, using
 * double-checked locking on a volatile field. The context is only checked for null; the
 * constructor never reads it. If the store cannot be created or loaded, the error is logged and
 * the store stays null, so callers of getKeyStore must handle null. setKeyStore replaces the store
 * for everyone who uses the shared instance.
 */
package com.torbeto.mobile.ezuc.util;

import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Log;

import java.security.KeyStore;

public class KeyStoreLoader {
    private static volatile KeyStoreLoader instance;
    private static Object lock = new Object();

    /**
     * A null context returns null and creates nothing. Once the instance exists, later contexts
     * are ignored.
     */
    public static KeyStoreLoader getInstance(Context ctx) {
        if (ctx == null) {
            Log.e(KeyStoreLoader.class.getSimpleName(), "context is null, please set context first.");
            return null;
        }
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new KeyStoreLoader(ctx);
                }
            }
        }
        return instance;
    }

    public KeyStoreLoader(Context ctx) {
        Log.d(KeyStoreLoader.class.getSimpleName(), "makeKeyStore......................");
        try {
            // Get the default
            String keyStoreType = KeyStore.getDefaultType();
            // Returns a keystore object
            keyStore = KeyStore.getInstance(keyStoreType);
            // Loads this KeyStore from an input stream.
            // In this case we pass null to create an empty keystore
            keyStore.load(null, null);
        } catch (Throwable e) {
            Log.e(KeyStoreLoader.class.getSimpleName(), "ERROR:" + e.getLocalizedMessage());
        }
    }

    /**
     * Java runs field initializers before the constructor body, so this null assignment never
     * overwrites the store loaded in the constructor.
     */
    private KeyStore keyStore = null;

    public KeyStore getKeyStore() {
        return keyStore;
    }

    public void setKeyStore(KeyStore keyStore) {
        this.keyStore = keyStore;
    }
}

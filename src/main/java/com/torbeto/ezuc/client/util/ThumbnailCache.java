/*
 * Single shared PhotoCache, created lazily by getInstance, that starts evicting unused thumbnails
 * once it holds 120 entries.
 */
package com.torbeto.ezuc.client.util;

import com.torbeto.ezuc.client.annotation.MigratedFromMobileApp;
import com.torbeto.ezuc.client.util.simulate.Log;

/**
 * 
 * 縮圖暫存
 * 
 */
@MigratedFromMobileApp
public class ThumbnailCache extends PhotoCache {

    private static ThumbnailCache mInstance;

    public static ThumbnailCache getInstance() {
        if (mInstance == null) {
            mInstance = new ThumbnailCache();
        }
        return mInstance;
    }

    protected ThumbnailCache() {
        super(120, 60);
    }

    @Override
    protected void destroy() {
        Log.i(ThumbnailCache.class.getSimpleName(), "destroy ");
        super.destroy();
        // Clearing the instance after the last unregister makes the next getInstance build a fresh
        // cache rather than reuse the destroyed one.
        mInstance = null;
    }
}

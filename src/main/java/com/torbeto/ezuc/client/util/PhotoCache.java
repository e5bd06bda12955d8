/*
 * Keeps a bounded, shared cache of thumbnail photos for contacts, channels, customers and external
 * contacts, held as ExImage entries, and serves them only while at least one object is registered.
 * register adds a holder to the reference set, and every getter returns null while that set is
 * null or empty. When unregister removes the last holder, destroy destroys every cached image and
 * drops the map. Each getThumbnail looks up its own kind of key, loads from the matching manager
 * on a miss and stores any non-null result. Most getters raise the entry's use count and
 * removeReference lowers it; clearCache evicts only entries whose count is zero or less, and only
 * once the map reaches mMaxCache. All public methods synchronize on the instance.
 */
package com.torbeto.ezuc.client.util;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.LiteCustomer;
import com.torbeto.ezuc.bean.LiteMyContact;
import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.annotation.MigratedFromMobileApp;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.bean.CustomerKey;
import com.torbeto.mobile.ezuc.bean.EmpKey;
import com.torbeto.mobile.ezuc.bean.MessageChannel;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.manager.CustomerManager;
import com.torbeto.mobile.ezuc.manager.MessageChannelManager;
import com.torbeto.mobile.ezuc.manager.PhotoType;
import com.torbeto.mobile.ezuc.util.KeyUtil;

import java.awt.Image;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 
 * 縮圖暫存
 * 
 */
@MigratedFromMobileApp
public class PhotoCache {

    protected int mMaxCache;
    protected int mClearCount;
    /**
     * Objects currently using the cache. It is null after destroy; every getter treats null like
     * an empty set, and register rebuilds it together with the map.
     */
    private HashSet<Object> mReferenceSet;

    /**
     * Keys come in four kinds, one per getter: EmpKey for LiteContact, the channel jid String,
     * CustomerKey for LiteCustomer and the Long id of a LiteMyContact. Each value carries a use
     * count.
     */
    private Map<Object, ExImage> mThumbnailMap; // 縮圖
    private Image mDefaultImg;
    private Image mNoticeImg;

    /**
     * The map's initial capacity is maxcache, the same size at which clearCache begins evicting.
     */
    protected PhotoCache(int maxcache, int clearCount) {
        mMaxCache = maxcache;
        mClearCount = clearCount;
        mReferenceSet = new HashSet<>();
        mThumbnailMap = new LinkedHashMap<>(maxcache);
    }

    public synchronized void register(Object obj) {
        // After destroy both the reference set and the map are null, so the first register
        // recreates them empty.
        if (mReferenceSet == null) {
            mReferenceSet = new HashSet<>();
            mThumbnailMap = new LinkedHashMap<>(mMaxCache);
        }
        // Registering the same object twice counts it once, so a single unregister releases it.
        if (!mReferenceSet.contains(obj)) {
            mReferenceSet.add(obj);
        }
        Log.i(getClass().getSimpleName(), "register count " + mReferenceSet.size() + " obj:"
                + obj);
    }

    /**
     * Removing the last registrant destroys the cache. From then on every getter returns null
     * until an object registers again.
     */
    public synchronized void unregister(Object obj) {
        if (mReferenceSet == null) {
            return;
        }
        if (mReferenceSet.contains(obj)) {
            mReferenceSet.remove(obj);
        }
        Log.i(getClass().getSimpleName(), "unregister count" + mReferenceSet.size() + "obj :" + obj);
        // An unknown object changes nothing. But if the set is already empty, as on a fresh
        // instance nobody registered with, the call still destroys the cache.
        if (mReferenceSet.isEmpty()) {
            Log.i(getClass().getSimpleName(), "unregister destroy ....................................");
            destroy();
        }
    }

    public synchronized Image getDefaultImage(Context ctx) {
        if (mReferenceSet == null || mReferenceSet.isEmpty()) {
            Log.i(getClass().getSimpleName(), "getDefaultImage already destory");
            return null;
        }
        // Loaded lazily on the first call and kept until destroy; ctx is not used.
        if (mDefaultImg == null) {
            mDefaultImg = UIConstants.ICON_USER_NONAME.getImage();
        }
        return mDefaultImg;
    }

    public synchronized Image getNoticeImage(Context ctx) {
        if (mReferenceSet == null || mReferenceSet.isEmpty()) {
            Log.i(getClass().getSimpleName(), "getDefaultImage already destory");
            return null;
        }

        // Same lazy pattern as the default image, using ICON_LOGO64.
        if (mNoticeImg == null) {
            mNoticeImg = UIConstants.ICON_LOGO64.getImage();
        }
        return mNoticeImg;
    }

    public synchronized void clearThumbnail(LiteCustomer customer) {
        if (customer == null) {
            return;
        }
        // Removes and destroys the entry under the same CustomerKey the customer getter uses,
        // whatever its use count, so the next getThumbnail reloads the photo.
        Object key = KeyUtil.genCustomerKey(customer);
        ExImage bitMap = mThumbnailMap.remove(key);
        if (bitMap != null) {
            bitMap.destroy();
        }
    }

    public synchronized void clearThumbnail(LiteContact contact) {
        if (contact == null) {
            return;
        }
        // Same as the customer variant, but keyed by EmpKey.
        Object key = KeyUtil.genEmpKey(contact);
        ExImage bitMap = mThumbnailMap.remove(key);
        if (bitMap != null) {
            bitMap.destroy();
        }
    }

    public synchronized void clearThumbnail(LiteMyContact contact) {
        if (contact == null) {
            return;
        }
        // Keyed by the raw id, matching getThumbnail for LiteMyContact.
        Object key = contact.getId();
        ExImage bitMap = mThumbnailMap.remove(key);
        if (bitMap != null) {
            bitMap.destroy();
        }
    }

    public synchronized Image getThumbnail(Context context, LiteContact contact) {
        if (mReferenceSet == null || mReferenceSet.isEmpty()) {
            Log.i(getClass().getSimpleName(), "getThumbnail already destory");
            return null;
        }
        if (contact == null) {
            return null;
        }
        EmpKey empKey = KeyUtil.genEmpKey(contact);
        ExImage exbitmap = null;
        Image bitmap = null;
        // A contact without the photo flag gets null, and nothing is cached for it.
        if (contact.isPhotoFlag()) {
            if (mThumbnailMap.containsKey(empKey)) {
                exbitmap = mThumbnailMap.get(empKey);
                bitmap = exbitmap.getImage();
            } else {
                // A null load is not stored, so the next call for this contact asks the manager
                // again.
                bitmap = ContactManager.getContactPhotoWithType(context, PhotoType.SMALL, empKey);
                if (bitmap != null) {
                    exbitmap = new ExImage(bitmap);
                    mThumbnailMap.put(empKey, exbitmap);
                }
            }
        }
        // Every non-null return, whether a hit or a fresh load, adds one use. Two calls raise the
        // count by two, and removeReference must then be called twice with the same EmpKey before
        // clearCache can evict the entry.
        if (bitmap != null) {
            exbitmap.setCount(exbitmap.getCount() + 1);
        }
        return bitmap;
    }

    public synchronized Image getThumbnail(Context ctx, MessageChannel channel) {
        if (mReferenceSet == null || mReferenceSet.isEmpty()) {
            Log.i(getClass().getSimpleName(), "getThumbnail already destory");
            return null;
        }
        if (channel == null) {
            return null;
        }
        // The cache key is the jid, while the loader gets the channel id, so channels with equal
        // jids share one cached image.
        Long channelId = channel.getId();
        String jid = channel.getJid();
        ExImage exbitmap = null;
        Image bitmap = null;
        if (channel.isPhotoFlag()) {
            if (mThumbnailMap.containsKey(jid)) {
                exbitmap = mThumbnailMap.get(jid);
                bitmap = exbitmap.getImage();
            } else {
                bitmap = MessageChannelManager.getPhotoWithRefresh(ctx, channelId);
                if (bitmap != null) {
                    exbitmap = new ExImage(bitmap);
                    mThumbnailMap.put(jid, exbitmap);
                }
            }
        }
        if (bitmap != null) {
            exbitmap.setCount(exbitmap.getCount() + 1);
        }
        return bitmap;
    }

    /**
     * Lowers the use count of whatever entry is stored under key. The key must be the same kind
     * the getter used (EmpKey, jid, CustomerKey or Long id); unknown keys are ignored. The count
     * is not floored at zero, and any count of zero or less makes the entry evictable.
     */
    public synchronized void removeReference(Object key) {
        ExImage bitmap = mThumbnailMap.get(key);
        if (bitmap != null) {
            bitmap.setCount(bitmap.getCount() - 1);
        }
    }

    public synchronized Image getThumbnail(Context context, LiteCustomer customer) {
        if (mReferenceSet == null || mReferenceSet.isEmpty()) {
            Log.i(getClass().getSimpleName(), "LiteCustomer getThumbnail already destory");
            return null;
        }
        if (customer == null) {
            return null;
        }
        CustomerKey customerKey = KeyUtil.genCustomerKey(customer);
        ExImage exbitmap = null;
        Image bitmap = null;
        // Gated on isPersonalPhoto rather than a photo flag. Unlike the other getters, neither a
        // hit nor a load here raises the entry's use count.
        if (customer.isPersonalPhoto()) {
            if (mThumbnailMap.containsKey(customerKey)) {
                exbitmap = mThumbnailMap.get(customerKey);
                bitmap = exbitmap.getImage();
            } else {
                bitmap = CustomerManager.getContactPhotoWithType(context, PhotoType.SMALL, customerKey);
                if (bitmap != null) {
                    exbitmap = new ExImage(bitmap);
                    mThumbnailMap.put(customerKey, exbitmap);
                }
            }
        }
        return bitmap;
    }

    public synchronized Image getThumbnail(Context context, LiteMyContact contact) {
        if (mReferenceSet == null || mReferenceSet.isEmpty()) {
            Log.i(getClass().getSimpleName(), "getThumbnail already destory");
            return null;
        }
        if (contact == null) {
            return null;
        }
        // The id serves directly as the key, and the photo comes from the external-contact loader.
        Long empKey = contact.getId();
        ExImage exbitmap = null;
        Image bitmap = null;
        if (contact.isPhotoFlag()) {
            if (mThumbnailMap.containsKey(empKey)) {
                exbitmap = mThumbnailMap.get(empKey);
                bitmap = exbitmap.getImage();
            } else {
                bitmap = ContactManager.getExternalContactPhotoWithType(context, PhotoType.SMALL, empKey);
                if (bitmap != null) {
                    exbitmap = new ExImage(bitmap);
                    mThumbnailMap.put(empKey, exbitmap);
                }
            }
        }
        if (bitmap != null) {
            exbitmap.setCount(exbitmap.getCount() + 1);
        }
        return bitmap;
    }

    public synchronized void clearCache() {
        // Below mMaxCache entries this does nothing. At or above it, every entry with a count of
        // zero or less is removed. For example, with mMaxCache 120 and 120 entries of which 30 are
        // still in use, 90 are destroyed and 30 remain. If most entries are in use, the map can
        // stay at or above the limit.
        if (mThumbnailMap != null && mThumbnailMap.size() >= mMaxCache) {
            Log.i(getClass().getSimpleName(), "cache is rearch max count do clear");
            // Keys are gathered first and removed after the loop, because removing from the map
            // while iterating its entry set would throw ConcurrentModificationException.
            List<Object> removeList = new ArrayList<>();
            Set<Map.Entry<Object, ExImage>> keyValue = mThumbnailMap.entrySet();
            ExImage values = null;
            for (Iterator<Map.Entry<Object, ExImage>> i = keyValue.iterator(); i.hasNext();) {
                Map.Entry<Object, ExImage> entry = i.next();
                values = entry.getValue();
                // entries still referenced by a view are kept
                if (values.getCount() > 0) {
                    continue;
                }
                removeList.add(entry.getKey());
            }
            for (Object k : removeList) {
                ExImage data = mThumbnailMap.remove(k);
                if (data != null) {
                    data.destroy();
                }
            }
            Log.i(getClass().getSimpleName(), "cache is rearch max count do clear:" + mThumbnailMap.size()
                    + " remove count:" + removeList.size());
        }
    }

    /**
     * Destroys each stored ExImage, then empties the map; a null map is ignored.
     */
    private void clearMap(Map<Object, ExImage> map) {
        if (map == null) {
            return;
        }
        Object key = null;
        ExImage bitmap = null;
        Set<Object> keyset = map.keySet();
        for (Iterator<Object> i = keyset.iterator(); i.hasNext();) {
            key = i.next();
            bitmap = map.get(key);
            bitmap.destroy();
        }
        map.clear();
        map = null;
    }

    protected void destroy() {
        Log.i(getClass().getSimpleName(), "destroy ");
        // A null reference set is what makes every getter return null until the next register.
        mReferenceSet = null;
        clearMap(mThumbnailMap);
        // With the map null, clearCache does nothing until register recreates it.
        mThumbnailMap = null;
        if (mDefaultImg != null) {
            mDefaultImg = null;
        }
        if (mNoticeImg != null) {
            mNoticeImg = null;
        }
    }
}

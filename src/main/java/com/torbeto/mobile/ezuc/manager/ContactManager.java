/*
 * Static helpers that keep local employee, location, external-contact and group records in step
 * with server data, and that turn stored records into photos, display names and outbound dialing
 * prefixes. Lookups read the UCDB tables and the photo files kept by FileUtil. When a contact or
 * photo is missing, they queue background work (FetchEmpTaskController for contacts,
 * PhotoTaskController for photos) and still return what they found, often null, so the data
 * appears on a later call. Bulk server payloads are wrapped in tasks that are registered with
 * TaskController and started at once, while single-record upserts share one lock so each existence
 * check and its insert or update happen as a unit. Removals record employees as deleted contacts,
 * delete their photo files and broadcast a list-changed event; phone presence lives in two
 * in-memory maps where a missing key means OFF_LINE.
 */
package com.torbeto.mobile.ezuc.manager;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.LiteMyContact;
import com.torbeto.ezuc.bean.LiteMyGroup;
import com.torbeto.ezuc.bean.LiteOutPrefix;
import com.torbeto.ezuc.bean.web.LiteOutboundPrefix;
import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.UIConstants;
import com.torbeto.ezuc.client.bean.PhotoLoadTask;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.GraphicUtil;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.ContactPhotoTask;
import com.torbeto.mobile.ezuc.bean.DeletedContact;
import com.torbeto.mobile.ezuc.bean.EmpKey;
import com.torbeto.mobile.ezuc.bean.EmpPhotoTask;
import com.torbeto.mobile.ezuc.db.UCDBContact;
import com.torbeto.mobile.ezuc.db.UCDBExternalContact;
import com.torbeto.mobile.ezuc.db.UCDBGroup;
import com.torbeto.mobile.ezuc.manager.task.FetchEmpTaskController;
import com.torbeto.mobile.ezuc.manager.task.GetContactDataTask;
import com.torbeto.mobile.ezuc.manager.task.GetDeletedVoiceDataTask;
import com.torbeto.mobile.ezuc.manager.task.GetExternalContactDataTask;
import com.torbeto.mobile.ezuc.manager.task.GetGroupDataTask;
import com.torbeto.mobile.ezuc.manager.task.GetLocationDataTask;
import com.torbeto.mobile.ezuc.manager.task.GetVoiceDataTask;
import com.torbeto.mobile.ezuc.manager.task.LoadContactDataTask;
import com.torbeto.mobile.ezuc.manager.task.PhotoTaskController;
import com.torbeto.mobile.ezuc.manager.task.TaskController;
import com.torbeto.mobile.ezuc.util.ApiVersion;
import com.torbeto.mobile.ezuc.util.BroadcastUtil;
import com.torbeto.mobile.ezuc.util.FileUtil;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.KeyUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every member is static, so any state here is shared by all callers; each method takes the
 * Context that the table, preference and task-controller calls need.
 */
public class ContactManager {
  
  /**
   * Tries the requested size first, then the other size, so a caller still gets a picture while
   * the preferred size is missing. Any download is only queued, and the image returned is whatever
   * was already on disk, so the first call for a new contact usually returns null.
   */
  public static Image getContactPhotoWithType(final com.torbeto.ezuc.client.util.simulate.Context context,
      final PhotoType photoType, final EmpKey empKey) {
    BufferedImage img = null;
    if (photoType == PhotoType.SMALL) {
      img = getPhotoWithRefresh(context, PhotoType.SMALL, empKey, true);
      if (img == null) {
        // The fallback to BIG passes false, so a SMALL request that misses locally queues only a
        // small download and never a big one.
        img = getPhotoWithRefresh(context, PhotoType.BIG, empKey, false);
      }
    } else if (photoType == PhotoType.BIG) {
      img = getPhotoWithRefresh(context, PhotoType.BIG, empKey, true);
      if (img == null) {
        // Here both sizes may be queued: a BIG request that finds nothing on disk asks for the big
        // photo and then also for the small one.
        img = getPhotoWithRefresh(context, PhotoType.SMALL, empKey, true);
      }
    }
    if (img != null) {
      return img;
    }
    return null;
  }
  
  public static void setContactPhoto(final com.torbeto.ezuc.client.util.simulate.Context context, final String jid,
      final PhotoType photoType, final BufferedImage image) {
    
  }
  
  /**
   * Same fallback order as getContactPhotoWithType, keyed by the external contact id instead of an
   * EmpKey, and with the same rule that BIG is never downloaded when SMALL was asked for.
   */
  public static Image getExternalContactPhotoWithType(final com.torbeto.ezuc.client.util.simulate.Context context,
      final PhotoType photoType, final Long contactId) {
    BufferedImage img = null;
    if (photoType == PhotoType.SMALL) {
      img = getExternalPhotoWithRefresh(context, PhotoType.SMALL, contactId, true);
      if (img == null) {
        img = getExternalPhotoWithRefresh(context, PhotoType.BIG, contactId, false);
      }
    } else if (photoType == PhotoType.BIG) {
      img = getExternalPhotoWithRefresh(context, PhotoType.BIG, contactId, true);
      if (img == null) {
        img = getExternalPhotoWithRefresh(context, PhotoType.SMALL, contactId, true);
      }
    }
    if (img != null) {
      return img;
    }
    return null;
  }
  
  /**
   * Returns a file URI only for the small photo and only if the file is already on disk; it never
   * queues a download.
   */
  public static String getContactPhotoURI(final String jid) {
    final File imageFile = new File(FileUtil.getPhotoRoot(), jid + "_s.png");
    if (imageFile.exists()) {
      return imageFile.toURI().toString();
    }
    return null;
  }
  
  public static String getExternalContactPhotoURI(final long contactId) {
    // For contactId 42 the file looked for is mycontact_42_s.png under the photo root.
    final File imageFile = new File(FileUtil.getPhotoRoot(), "mycontact_" + contactId + "_s.png");
    if (imageFile.exists()) {
      return imageFile.toURI().toString();
    }
    return null;
  }
  
  /**
   * Returns the local image or null. When the image is absent and loadFromWeb is true, a download
   * is queued, but only for a contact that is known and flagged as having a photo. The queued
   * result is not waited for.
   */
  public static BufferedImage getPhotoWithRefresh(
      final com.torbeto.ezuc.client.util.simulate.Context context, final PhotoType type, final EmpKey empKey,
      final boolean loadFromWeb) {
    if (empKey == null) {
      return null;
    }
    final BufferedImage mImage = getPhotoFromLocal(context, type, empKey.getJid());
    if (mImage == null && loadFromWeb) {
      // getContact also returns null for jids recorded as deleted, and for unknown jids it queues
      // a contact fetch, so a photo is requested only after the contact row exists.
      final LiteContact contact = getContact(context, empKey.getJid());
      if ((contact != null) && contact.isPhotoFlag()) {
        refreshPhoto(context, type, empKey);
      }
    }
    
    return mImage;
  }
  
  /**
   * External-contact counterpart of getPhotoWithRefresh; a null id returns null without touching
   * disk, and a refresh is queued only for a stored contact whose photo flag is set.
   */
  public static BufferedImage getExternalPhotoWithRefresh(
      final com.torbeto.ezuc.client.util.simulate.Context context, final PhotoType type, final Long id,
      final boolean loadFromWeb) {
    if (id == null) {
      return null;
    }
    final BufferedImage mBitmap = getExternalPhotoFromLocal(context, type, id);
    
    if (mBitmap == null && loadFromWeb) {
      final LiteMyContact existContact = UCDBExternalContact.getExternalContactById(context, id);
      if ((existContact != null) && existContact.isPhotoFlag()) {
        refreshContactPhoto(context, type, id);
      }
    }
    
    return mBitmap;
  }
  
  /**
   * 從本地抓大頭貼.
   */
  public static BufferedImage getPhotoFromLocal(final com.torbeto.ezuc.client.util.simulate.Context context,
      final PhotoType photo, final String jid) {
    // Any type other than SMALL or BIG, including null, falls through and yields null.
    BufferedImage mBitmap = null;
    
    if (photo == PhotoType.SMALL) {
      mBitmap = FileUtil.readJidSmallPhoto(jid);
    } else if (photo == PhotoType.BIG) {
      mBitmap = FileUtil.readJidBigPhoto(jid);
    }
    
    return mBitmap;
  }
  
  private static BufferedImage getExternalPhotoFromLocal(
      final com.torbeto.ezuc.client.util.simulate.Context context, final PhotoType photo, final long id) {
    
    // Reads the external contact's cached file by numeric id; as with employee photos, an unknown
    // type gives null.
    BufferedImage mBitmap = null;
    
    if (photo == PhotoType.SMALL) {
      mBitmap = FileUtil.readContactSmallPhoto(id);
    } else if (photo == PhotoType.BIG) {
      mBitmap = FileUtil.readContactBigPhoto(id);
    }
    return mBitmap;
  }
  
  /**
   * Plain lookups in the contact table; unlike getContact(jid) they neither check deleted contacts
   * nor queue a fetch.
   */
  public static String getJidByEmpId(final com.torbeto.ezuc.client.util.simulate.Context context,
      final Long employeeId) {
    return UCDBContact.getContactJidByEmpId(context, employeeId);
  }

  public static String getJidByLocId(final com.torbeto.ezuc.client.util.simulate.Context context,
          final String siteId, final String extension) {
    return UCDBContact.getContactJidByLocId(context, siteId, extension);
  }
  
  public static String getJidByLoginAccount(final com.torbeto.ezuc.client.util.simulate.Context context,
      final String account) {
    return UCDBContact.getContactJidByAccount(context, account);
  }
  
  /**
   * A blank jid or a jid on the deleted list gives null straight away. Otherwise the contact table
   * is read; a miss queues a fetch of that jid and this call still returns null.
   */
  public static LiteContact getContact(final com.torbeto.ezuc.client.util.simulate.Context context,
      final String jid) {
    if (TextUtils.isBlank(jid)) {
      return null;
    }
    // Checked before the table so that contacts recorded as deleted stay hidden even if a row for
    // them still exists.
    if (DeletedContactManager.existDeletedContact(context, jid)) {
      return null;
    }

    final LiteContact liteContact = UCDBContact.getContactByJid(context, jid);
    if (liteContact == null) {
      Log.d(ContactManager.class.getSimpleName(), "getContact 找不到聯絡人!!! (jid:" + jid + ")");
      final FetchEmpTaskController fetchEmpTaskController = FetchEmpTaskController.getInstance(context);
      
      // The fetch skips the address-book scope check, so a contact outside the user's scope is
      // still fetched when something refers to its jid.
      fetchEmpTaskController.addTaskNoScopeCheck(jid);
    }
    
    return liteContact;
  }
  
  /**
   * Same lookup as getContact(jid) but without the deleted-contact filter and without queuing a
   * fetch on a miss; only a debug log is written.
   */
  public static LiteContact getContactNoLoad(final com.torbeto.ezuc.client.util.simulate.Context ctx,
          final String jid) {
    if (TextUtils.isBlank(jid)) {
      return null;
    }

    final LiteContact liteContact = UCDBContact.getContactByJid(ctx, jid);
    if (liteContact == null) {
      Log.d(ContactManager.class.getSimpleName(), "getContact 找不到聯絡人!!! (jid:" + jid + ")");
    }
    
    return liteContact;
  }

  /**
   * Lookup by employee id; a miss is only logged, with no deleted-contact check and no fetch.
   */
  public static LiteContact getContact(final com.torbeto.ezuc.client.util.simulate.Context context,
      final Long empId) {
    final LiteContact liteContact = UCDBContact.getContactByEmpId(context, empId);
    if (liteContact == null) {
      Log.d(ContactManager.class.getSimpleName(), "getContact 找不到聯絡人!!! (empId:" + empId + ")");
    }
    return liteContact;
  }

  public static LiteMyContact getExternalContact(final com.torbeto.ezuc.client.util.simulate.Context context,
      final long id) {
    return UCDBExternalContact.getExternalContactById(context, id);
  }
  
  /**
   * Only jids that JidUtil classes as external-contact jids are accepted; the part before the
   * first @ must be the numeric contact id.
   */
  public static LiteMyContact getExternalContact(final com.torbeto.ezuc.client.util.simulate.Context context,
      final String jid) {
    if (!JidUtil.isMyContactJid(jid)) {
      return null;
    }
    
    final String[] keys = jid.split("@");
    
    // For a jid whose local part is 123, the row with id 123 is read; a non-numeric local part
    // makes Long.parseLong throw NumberFormatException.
    return UCDBExternalContact.getExternalContactById(context, Long.parseLong(keys[0]));
  }
  
  /**
   * Shared monitor for the read-then-write upserts and the group queries below, so two threads
   * cannot both see a record as absent and both insert it.
   */
  private static Object lock = new Object();
  
  /**
   * Upserts an employee or location contact by jid under the lock. For contactType 0 with the
   * photo flag set, a small-photo download is queued when the contact is new, or when its personal
   * photo timestamp differs from the stored one in either direction.
   */
  public static void setWSContact(final com.torbeto.ezuc.client.util.simulate.Context context,
          final LiteContact contact, final int contactType, final int scope) {
    final String jid = contact.getJid();
    synchronized (lock) {
      final LiteContact existContact = UCDBContact.getContactByJid(context, jid);
      if (existContact == null) {
        UCDBContact.addContact(context, contact, contactType, scope);
        if (contactType == 0 && contact.isPhotoFlag()) {
          final EmpKey empKey = KeyUtil.genEmpKey(contact);
          refreshPhoto(context, PhotoType.SMALL, empKey);
        }
      } else {
        UCDBContact.updateContact(context, contact, scope);
        if (contactType == 0 && contact.isPhotoFlag() && existContact.getPersonalPhotoTimestamp() != contact.getPersonalPhotoTimestamp()) {
          final EmpKey empKey = KeyUtil.genEmpKey(contact);
          refreshPhoto(context, PhotoType.SMALL, empKey);
        }
      }
    }
  }

  /**
   * Inserts with scope 1 only when no row exists for the jid; existing rows are left untouched.
   * Returns true only for a newly added type-0 contact with a photo, telling the caller to load
   * its photo.
   */
  public static boolean setWSContactWithPhotoCheckIfNotExist(final com.torbeto.ezuc.client.util.simulate.Context context,
          final LiteContact contact, final int contactType) {
    final String jid = contact.getJid();
    synchronized (lock) {
      final LiteContact existContact = UCDBContact.getContactByJid(context, jid);
      if (existContact == null) {
        UCDBContact.addContact(context, contact, contactType, 1);
        if (contactType == 0 && contact.isPhotoFlag()) {
          return true;
        }
      }
      return false;
    }
  }

  /**
   * Upserts like setWSContact but never queues downloads; it removes stale photo files and reports
   * whether the small one was removed.
   */
  public static boolean setWSContactWithPhotoCheck(final com.torbeto.ezuc.client.util.simulate.Context context,
          final LiteContact contact, final int contactType, final int scope) {
    final String jid = contact.getJid();
    boolean updateNow = false;
    synchronized (lock) {
      final LiteContact existContact = UCDBContact.getContactByJid(context, jid);
      if (existContact == null) {
        UCDBContact.addContact(context, contact, contactType, scope);
      } else {
        UCDBContact.updateContact(context, contact, scope);
        // Only a strictly newer timestamp counts: stored 100 and incoming 200 drops the cached
        // files, while incoming 100 against stored 200 keeps them.
        if (contactType == 0 && contact.getPersonalPhotoTimestamp() > existContact.getPersonalPhotoTimestamp()) {
          FileUtil.deleteJidBigPhoto(jid);
          // The big file is deleted unconditionally, but true is returned only when a small file
          // existed and was removed, so a contact whose small photo was never cached reports
          // false.
          if (FileUtil.existJidSmallPhoto(contact.getJid())) {
            FileUtil.deleteJidSmallPhoto(jid);
            updateNow = true;
          }
        }
      }
    }
    return updateNow;
  }
  
  /**
   * Upserts an external contact by id and returns true when its photo should be loaded: a new
   * contact with the photo flag, or an existing one whose photo timestamp changed while the flag
   * is set.
   */
  public static boolean setWSContact(final com.torbeto.ezuc.client.util.simulate.Context context,
      final LiteMyContact contact) {
    final long id = contact.getId();
    synchronized (lock) {
      final LiteMyContact existContact = UCDBExternalContact.getExternalContactById(context, id);
      if (existContact == null) {
        UCDBExternalContact.addContact(context, contact);
        if (contact.isPhotoFlag()) {
          return true;
        }
      } else {
        UCDBExternalContact.updateContact(context, contact);
        if (contact.isPhotoFlag()) {
          if (existContact.getPersonalPhotoTimestamp() != contact.getPersonalPhotoTimestamp()) {
            return true;
          }
        } else {
          // A stored external contact that no longer has a photo has both cached files deleted so
          // no stale picture is shown.
          cleanExteranlContactCacheAndPhoto(context, id);
        }
      }
      return false;
    }
  }
  
  /**
   * Inserts or updates a group keyed by its id, holding the lock so the existence check and the
   * write are not interleaved with another upsert.
   */
  public static void setWSGroupData(final com.torbeto.ezuc.client.util.simulate.Context context,
      final LiteMyGroup group) {
    final long id = group.getId();
    synchronized (lock) {
      final boolean exist = UCDBGroup.isGroupExist(context, id);
      
      if (!exist) {
        UCDBGroup.addGroup(context, group);
      } else {
        UCDBGroup.updateGroup(context, group);
      }
    }
  }
  
  /**
   * The group id string is passed to the table as is; listeners are told the group list changed
   * even if nothing matched.
   */
  public static void deleteGroup(final com.torbeto.ezuc.client.util.simulate.Context context,
      final String groupIds) {
    
    UCDBGroup.deleteGroup(context, groupIds);
    BroadcastUtil.sendGroupListChangedEvent(context);
  }
  
  /**
   * 更新、加入雇元名錄.
   */
  public static void updateEmployeeInfo(final com.torbeto.ezuc.client.util.simulate.Context context, String ids) {
    // The literal ALL means a full reload; anything else must be a comma-separated list of numeric
    // employee ids.
    if (ids.equals("ALL")) {
      // 直接做取名錄
      PreferencesUtil.setAddressBookSyncUndone(context);
      // Resetting the stored timestamp to -1 and reloading from -1 makes the next sync start from
      // scratch rather than from the last saved point.
      PreferencesUtil.setTimeStamp(context, "employee.getEmployeeList.TimeStamp.20200730", -1L);
      WebAgent.getInstance().reloadDirtyEmployeeList(-1L);
    } else {
      // 將不符合scope的雇元排除
      final boolean isWhole = PreferencesUtil.isAddressBookScopeWholeCompany(context);
      final Set<Long> scopeEmpSet = PreferencesUtil.getAddressBookScopeEmpList(context);
      final Set<Long> extraEmpSet = PreferencesUtil.getAddressBookExtraEmpList(context);
      
      final HashSet<Long> idSet = new HashSet<Long>();
      final String[] idArr = ids.split(",");
      
      for (int i = 0; i < idArr.length; i++) {
        final Long empId = Long.parseLong(idArr[i]);
        // An id is kept if the scope is the whole company or the id is in the scope or extra sets;
        // for ids 5,7 with scope {5}, no extras and no whole-company scope, only 5 is queried.
        if (isWhole || scopeEmpSet.contains(empId) || extraEmpSet.contains(empId)) {
          idSet.add(empId);
        }
      }
      // No query is sent when every id fell outside the scope.
      if (idSet.size() > 0) {
        WebAgent.getInstance().queryEmployeeListByIds(idSet);
      }
    }
  }
  
  /**
   * Deletes employees by comma-separated ids, or all of them for ALL, and returns true when the
   * current user is among them so the caller can log out.
   */
  public static boolean removeEmployee(
      final com.torbeto.ezuc.client.util.simulate.Context ctx,
      final String ids) {
    boolean isNeedLogout = false;
    if (ids.equals("ALL")) {
      // The ALL branch deletes only the table rows; it neither records deleted contacts nor
      // removes photo files.
      UCDBContact.deleteAllEmpContacts(ctx);
      isNeedLogout = true;
    } else {
      final String[] idArr = ids.split(",");
      for (int i = 0; i < idArr.length; i++) {
        final Long empId = Long.parseLong(idArr[i]);
        // Compared by long value because boxed Long objects compared with == would test identity,
        // not the number.
        if (PreferencesUtil.getUserId(ctx).longValue() == empId.longValue()) {
          isNeedLogout = true;
        }
        final LiteContact liteContact = UCDBContact.getContactByEmpId(ctx, empId);
        if (liteContact != null) {
          // The names are kept in the deleted-contact store so chat history can still show a name
          // after the contact row is gone.
          DeletedContactManager.addOrUpdateDeletedContact(ctx, liteContact.getJid(),
              liteContact.getOtherName(), liteContact.getSurName(), liteContact.getGivenName());
          cleanCacheAndPhoto(ctx, liteContact.getJid());
        }
        // Runs even when no row was found for the id.
        UCDBContact.deleteEmpContact(ctx, empId);
      }
    }

    // Sent in both branches, so listeners refresh after any removal call.
    BroadcastUtil.sendContactListChangedEvent(ctx);
    return isNeedLogout;
  }
  
  /**
   * Deletes external contacts for ALL or for a comma-separated id list, then broadcasts the
   * external-contact list change; for ALL no photo files are removed here.
   */
  public static void removeExternalContacts(final com.torbeto.ezuc.client.util.simulate.Context context,
      final String ids) {
    
    if (ids.equals("ALL")) {
      UCDBExternalContact.deleteAllExternalContacts(context);
    } else {
      final String[] idArr = ids.split(",");
      for (int i = 0; i < idArr.length; i++) {
        final long id = Long.parseLong(idArr[i]);
        // Photo files are removed only when the table reports that a row was actually deleted.
        if (UCDBExternalContact.deleteExternalContact(context, id)) {
          cleanExteranlContactCacheAndPhoto(context, id);
        }
      }
    }
    BroadcastUtil.sendExternalContactListChangedEvent(context);
  }
  
  public static void cleanCacheAndPhoto(final com.torbeto.ezuc.client.util.simulate.Context context,
      final String jid) {
    try {
      // A null or whitespace-only jid would build file names that belong to no contact, so it
      // returns early.
      if ((jid == null) || "".equals(jid.trim())) {
        return;
      }
      FileUtil.deleteJidSmallPhoto(jid);
      FileUtil.deleteJidBigPhoto(jid);
    } catch (Throwable t) {
      // Any failure while deleting files is logged and swallowed, so callers such as
      // removeEmployee carry on with their remaining ids.
      Log.e(ContactManager.class.getSimpleName(), "ERROR:" + t.getLocalizedMessage(), t);
    }
  }
  
  /**
   * Deletes the big and then the small cached photo for an external contact; unlike
   * cleanCacheAndPhoto it has no blank check or catch.
   */
  public static void cleanExteranlContactCacheAndPhoto(
      final com.torbeto.ezuc.client.util.simulate.Context context, final long id) {
    FileUtil.deleteContactBigPhoto(id);
    FileUtil.deleteContactSmallPhoto(id);
  }
  
  /**
   * Removes every location contact at once and tells listeners the contact list changed.
   */
  public static void removeLocation(final com.torbeto.ezuc.client.util.simulate.Context context) {
    UCDBContact.deleteAllLocationContacts(context);
    BroadcastUtil.sendContactListChangedEvent(context);
  }
  
  /**
   * Each jid in the array is recorded as deleted, which makes getContact return null for it from
   * then on.
   */
  public static void handleBadJidList(final com.torbeto.ezuc.client.util.simulate.Context context,
      final JSONArray badJidArray) {
    try {
      if (badJidArray != null) {
        for (int i = 0; i < badJidArray.length(); i++) {
          final String jid = badJidArray.getString(i);
          DeletedContactManager.addOrUpdateDeletedContact(context, jid);
        }
      }
    } catch (Throwable t) {
      // A failure on one entry ends the loop, so the entries after it are not recorded.
      Log.e(ContactManager.class.getSimpleName(), t.getLocalizedMessage());
    }
  }
  
  /**
   * Hands the array to a LoadContactDataTask with a null token, registers it with TaskController
   * and starts it; the parsing and storing are done by the task.
   */
  public static void updateEmployeeListJids(final com.torbeto.ezuc.client.util.simulate.Context context,
      final JSONArray dataArray) {
    final LoadContactDataTask t = new LoadContactDataTask(context, dataArray, null);
    TaskController.getInstance().addTask(t);
    t.start();
  }
  
  /**
   * Same as updateEmployeeListJids but passes the caller's token to the task.
   */
  public static void updateEmployeeListIds(final com.torbeto.ezuc.client.util.simulate.Context context,
      final JSONArray dataArray, final String token) {
    final LoadContactDataTask t = new LoadContactDataTask(context, dataArray, token);
    TaskController.getInstance().addTask(t);
    t.start();
  }
  
  /**
   * Starts a GetContactDataTask with the request parameters and the server's returned timestamp;
   * the task is registered with TaskController before it is started.
   */
  public static void updateEmployeeList(final com.torbeto.ezuc.client.util.simulate.Context context,
      final JSONArray dataArray, final JSONObject paraObj, final Long returnTimeStamp) {
    
    final GetContactDataTask t = new GetContactDataTask(context, dataArray, paraObj, returnTimeStamp);
    TaskController.getInstance().addTask(t);
    t.start();
  }
  
  /**
   * Same register-then-start pattern for location data.
   */
  public static void updateLocationList(final com.torbeto.ezuc.client.util.simulate.Context context,
      final JSONArray dataArray, final long returnTimeStamp) {
    
    final GetLocationDataTask t = new GetLocationDataTask(context, dataArray, returnTimeStamp);
    TaskController.getInstance().addTask(t);
    t.start();
  }
  
  /**
   * Same register-then-start pattern for group data.
   */
  public static void updateGroupList(final com.torbeto.ezuc.client.util.simulate.Context context,
      final JSONArray dataArray, final long returnTimeStamp) {
    final GetGroupDataTask t = new GetGroupDataTask(context, dataArray, returnTimeStamp);
    TaskController.getInstance().addTask(t);
    t.start();
  }
  
  /**
   * Maps each element of the JSON array to a LiteContact with Gson by serialising the array to
   * text and parsing it back; a null array gives an empty list.
   */
  public static List<LiteContact> parseLiteContactsJson(final JSONArray dataArray) {
    if (dataArray == null) {
      return new ArrayList<LiteContact>();
    }
    
    final Gson gson = new Gson();
    
    final List<LiteContact> contactList = gson.fromJson(dataArray.toString(),
        new TypeToken<List<LiteContact>>() {}.getType());
    
    return contactList;
  }

  /**
   * Gson counterpart for groups; a null array likewise gives an empty list.
   */
  public static List<LiteMyGroup> parseLiteGroupJson(final JSONArray dataArray) {
    if (dataArray == null) {
      return new ArrayList<LiteMyGroup>();
    }
    
    final Gson gson = new Gson();
    
    final List<LiteMyGroup> contactList = gson.fromJson(dataArray.toString(),
        new TypeToken<List<LiteMyGroup>>() {}.getType());
    
    return contactList;
  }
  
  /**
   * Phone status per employee id string; only non-OFF_LINE values are stored, so a missing key
   * means OFF_LINE. ConcurrentHashMap rejects null keys, so callers must pass a non-null id.
   */
  private static ConcurrentHashMap<String, String> phoneEmpStatusMap = new ConcurrentHashMap<String, String>();
  
  /**
   * Same scheme as phoneEmpStatusMap, keyed by location jid.
   */
  private static ConcurrentHashMap<String, String> phoneLocStatusMap = new ConcurrentHashMap<String, String>();
  
  public static void clearPhoneEmpStatusCache() {
    phoneEmpStatusMap.clear();
  }
  
  public static void clearPhoneLocStatusCache() {
    phoneLocStatusMap.clear();
  }
  
  /**
   * A blank status is ignored and leaves the previous value in place; OFF_LINE removes the entry
   * instead of storing it.
   */
  public static void setPhoneEmpStatus(final String employeeId, final String phoneStatus) {
    
    if (TextUtils.isNotBlank(phoneStatus)) {
      if ("OFF_LINE".equals(phoneStatus)) {
        phoneEmpStatusMap.remove(employeeId);
      } else {
        phoneEmpStatusMap.put(employeeId, phoneStatus);
      }
    }
  }
  
  public static void setPhoneLocStatus(final String locJid, final String phoneStatus) {
    
    if (TextUtils.isNotBlank(phoneStatus)) {
      if ("OFF_LINE".equals(phoneStatus)) {
        phoneLocStatusMap.remove(locJid);
      } else {
        phoneLocStatusMap.put(locJid, phoneStatus);
      }
    }
  }
  
  /**
   * Returns the stored status, or OFF_LINE for an id never set or last set to OFF_LINE.
   */
  public static String getPhoneEmpStatus(final String empIdStr) {
    if (!phoneEmpStatusMap.containsKey(empIdStr)) {
      return "OFF_LINE";
    } else {
      return phoneEmpStatusMap.get(empIdStr);
    }
  }
  
  /**
   * Location counterpart of getPhoneEmpStatus.
   */
  public static String getPhoneLocStatus(final String empJid) {
    if (!phoneLocStatusMap.containsKey(empJid)) {
      return "OFF_LINE";
    } else {
      return phoneLocStatusMap.get(empJid);
    }
  }
  
  /**
   * Wraps one employee photo request in a single-item list so it goes through the same path as
   * batch requests.
   */
  private static void refreshPhoto(final com.torbeto.ezuc.client.util.simulate.Context context,
      final PhotoType type, final EmpKey empKey) {
    final ArrayList<PhotoLoadTask> list = new ArrayList<PhotoLoadTask>();
    final EmpPhotoTask t = new EmpPhotoTask();
    t.setEmpKey(empKey);
    list.add(t);
    refreshPhotoList(context, type, list);
  }
  
  /**
   * Wraps one external-contact photo request the same way.
   */
  private static void refreshContactPhoto(final com.torbeto.ezuc.client.util.simulate.Context context,
          final PhotoType photoType, final long contactId) {
    final ArrayList<PhotoLoadTask> list = new ArrayList<PhotoLoadTask>();
    final ContactPhotoTask task = new ContactPhotoTask();
    task.setContactId(contactId);
    list.add(task);
    refreshPhotoList(context, photoType, list);
  }
  
  /**
   * A null list is ignored; otherwise the tasks go to the PhotoTaskController instance obtained
   * for this context together with the requested size.
   */
  public static void refreshPhotoList(final com.torbeto.ezuc.client.util.simulate.Context context,
      final PhotoType photoType, final List<PhotoLoadTask> empPhotoTasks) {
    if (empPhotoTasks == null) {
      return;
    }
    final PhotoTaskController photoTaskController = PhotoTaskController.getInstance(context);
    
    photoTaskController.addTask(empPhotoTasks, photoType);
  }
  
  /**
   * Checks membership of the group list named My favorites for the given member type and id.
   */
  public static boolean isInMyFavorite(final com.torbeto.ezuc.client.util.simulate.Context context,
      final String id, final int type) {
    final boolean result = UCDBGroup.isInGroupList(context, "My favorites", type, id);
    return result;
  }
  
  /**
   * Checks the group list named My chat rooms with type 3.
   */
  public static boolean isInMyChatRoom(final com.torbeto.ezuc.client.util.simulate.Context context,
          final String id) {
    final boolean result = UCDBGroup.isInGroupList(context, "My chat rooms", 3, id);
    return result;
  }
  
  /**
   * Lookup with an optional per-caller cache: a null map falls back to getContact(jid), and a hit
   * is served from the map.
   */
  public static LiteContact getContact(final com.torbeto.ezuc.client.util.simulate.Context ctx,
      final Map<String, LiteContact> userCacheMap, final String jid) {
    if (userCacheMap == null) {
      return getContact(ctx, jid);
    }
    if (userCacheMap.containsKey(jid)) {
      return userCacheMap.get(jid);
    }
    LiteContact contact = getContact(ctx, jid);
    if (contact != null) {
      // Only found contacts are cached, so a missing jid is looked up again on every call and may
      // queue another fetch each time.
      userCacheMap.put(jid, contact);
    }
    return contact;
  }
  
  /**
   * Resolves a short name in three steps: the current user's own record from preferences or the
   * contact lookup, then the deleted-contact store, then the name taken from the jid itself.
   */
  public static String getContactShortName(final com.torbeto.ezuc.client.util.simulate.Context ctx,
          final Map<String, LiteContact> userCacheMap, final String jid) {
    LiteContact contact = null;
    // The current user's jid is served from the profile held in preferences rather than the
    // contact table.
    if (PreferencesUtil.getUserJid(ctx).equals(jid)) {
      contact = PreferencesUtil.getUserInfo(ctx);
    } else {
      contact = ContactManager.getContact(ctx, userCacheMap, jid);
    }
    if (contact != null) {
      return ContactManager.getContactShortName(ctx, contact);
    } else {
      final DeletedContact delContact = DeletedContactManager.getDeletedContact(ctx, jid);
      if (delContact != null) {
        return DeletedContactManager.getContactShortName(ctx, delContact);
      } else {
        return JidUtil.getJidName(jid);
      }
    }
  }
  
  /**
   * Same three-step fallback as the short-name variant, but ends in the full-name formatting.
   */
  public static String getContactFullName(final com.torbeto.ezuc.client.util.simulate.Context ctx,
      final Map<String, LiteContact> userCacheMap, final String jid) {
    LiteContact contact = null;
    if (PreferencesUtil.getUserJid(ctx).equals(jid)) {
      contact = PreferencesUtil.getUserInfo(ctx);
    } else {
      contact = ContactManager.getContact(ctx, userCacheMap, jid);
    }
    if (contact != null) {
      return ContactManager.getContactFullName(contact);
    } else {
      final DeletedContact delContact = DeletedContactManager.getDeletedContact(ctx, jid);
      if (delContact != null) {
        return DeletedContactManager.getContactFullName(delContact);
      } else {
        return JidUtil.getJidName(jid);
      }
    }
  }
  
  /**
   * Convenience form without a cache map.
   */
  public static String getContactShortName(final com.torbeto.ezuc.client.util.simulate.Context context,
      final String jid) {
    return getContactShortName(context, null, jid);
  }
  
  /**
   * Formats with the application's locale from I18NUtil.
   */
  public static String getContactShortName(final com.torbeto.ezuc.client.util.simulate.Context context,
      final LiteContact liteContact) {
    return getContactShortName(context, liteContact, I18NUtil.getAppLocale());
  }
  
  /**
   * Both arguments are required and a null one throws. In the listed Chinese, Japanese and Korean
   * locales the other name wins; in any other locale given and surname win and the other name is
   * used last.
   */
  public static String getContactShortName(final com.torbeto.ezuc.client.util.simulate.Context context,
      final LiteContact contact, final Locale locale) {
    if (contact == null) {
      throw new RuntimeException("contact is null");
    }
    if (locale == null) {
      throw new RuntimeException("locale is null");
    }
    String userName = "";
    final boolean hasOtherName = (contact.getOtherName() != null) && (contact.getOtherName().trim().length() > 0);
    final boolean hasGivenName = (contact.getGivenName() != null) && (contact.getGivenName().trim().length() > 0);
    final boolean hasSurName = (contact.getSurName() != null) && (contact.getSurName().trim().length() > 0);
    
    // Locale.equals is exact, so a locale with another country or variant, for example Chinese for
    // Hong Kong, takes the second branch.
    if (locale.equals(java.util.Locale.TAIWAN) || locale.equals(java.util.Locale.CHINA)
        || locale.equals(java.util.Locale.CHINESE) || locale.equals(java.util.Locale.JAPAN)
        || locale.equals(java.util.Locale.JAPANESE) || locale.equals(java.util.Locale.KOREA)
        || locale.equals(java.util.Locale.KOREAN)) {
      // With given Ann, surname Lee and other name Z, these locales give Z and any other locale
      // gives Ann Lee.
      if (hasOtherName) {
        userName = contact.getOtherName();
      } else {
        if (hasGivenName && hasSurName) {
          userName = contact.getGivenName() + " " + contact.getSurName();
        } else if (!hasGivenName && hasSurName) {
          userName = contact.getSurName();
        } else if (hasGivenName && !hasSurName) {
          userName = contact.getGivenName();
        }
      }
    } else {
      if (hasGivenName && hasSurName) {
        userName = contact.getGivenName() + " " + contact.getSurName();
      } else if (!hasGivenName && hasSurName) {
        userName = contact.getSurName();
      } else if (hasGivenName && !hasSurName) {
        userName = contact.getGivenName();
      } else if (hasOtherName) {
        userName = contact.getOtherName();
      }
    }
    // When no name part is set, the name part of the jid is used so the result is never empty for
    // a contact with a jid.
    if ((userName == null) || (userName.length() == 0)) {
      userName = JidUtil.getJidName(contact.getJid());
    }
    return userName;
  }
  
  /**
   * Formats a known contact, otherwise falls back to the deleted-contact store and then to the
   * jid's name.
   */
  public static String getContactFullName(final com.torbeto.ezuc.client.util.simulate.Context ctx,
          final LiteContact contact, final String jid) {
      if (contact != null) {
        return ContactManager.getContactFullName(contact);
      } else {
        final DeletedContact delContact = DeletedContactManager.getDeletedContact(ctx, jid);
        if (delContact != null) {
          return DeletedContactManager.getContactFullName(delContact);
        } else {
          return JidUtil.getJidName(jid);
        }
      }
    }
  
  /**
   * Location jids return the stored display name as is. Others join given and surname with a
   * space, then append the other name after another space; for Ann, Lee and Z the result is Ann
   * Lee Z.
   */
  public static String getContactFullName(final LiteContact contact) {
    if (contact == null) {
      throw new RuntimeException("contact is null");
    }
    
    if (JidUtil.isLocationJid(contact.getJid())) {
      return contact.getDispName();
    } else {
      final boolean hasOtherName = (contact.getOtherName() != null) && (contact.getOtherName().trim().length() > 0);
      final boolean hasGivenName = (contact.getGivenName() != null) && (contact.getGivenName().trim().length() > 0);
      final boolean hasSurName = (contact.getSurName() != null) && (contact.getSurName().trim().length() > 0);

      final StringBuffer buffer = new StringBuffer();
      // english name parts, combine by space
      if (hasGivenName && hasSurName) {
        buffer.append(contact.getGivenName() + " " + contact.getSurName());
      } else if (!hasGivenName && hasSurName) {
        buffer.append(contact.getSurName());
      } else if (hasGivenName && !hasSurName) {
        buffer.append(contact.getGivenName());
      }
      // other name part, combine by space.
      if (hasOtherName) {
        // The separating space is added only when an English part was written, so a contact with
        // only the other name Z gives Z.
        if (hasGivenName || hasSurName) {
          buffer.append(" ");
        }
        buffer.append(contact.getOtherName());
      }
      // no name, use jids
      if (buffer.length() == 0) {
        // With no name part at all, the jid's name is used.
        buffer.append(JidUtil.getJidName(contact.getJid()));
      }
      return buffer.toString();
    }
  }
  
  /**
   * Builds only the given and surname part; an empty string results when both are blank, and a
   * null contact throws NullPointerException.
   */
  public static String getFullEnglishName(final LiteContact contact) {
    final boolean hasGivenName = (contact.getGivenName() != null) && (contact.getGivenName().trim().length() > 0);
    final boolean hasSurName = (contact.getSurName() != null) && (contact.getSurName().trim().length() > 0);

    final StringBuffer buffer = new StringBuffer();
    // english name parts, combine by space
    if (hasGivenName && hasSurName) {
      buffer.append(contact.getGivenName() + " " + contact.getSurName());
    } else if (!hasGivenName && hasSurName) {
      buffer.append(contact.getSurName());
    } else if (hasGivenName && !hasSurName) {
      buffer.append(contact.getGivenName());
    }
    
    return buffer.toString();
  }
  
  /**
   * Returns the other name untrimmed when it has non-blank text, otherwise an empty string.
   */
  public static String getNonEnglishName(final LiteContact contact) {
    final boolean hasOtherName = (contact.getOtherName() != null) && (contact.getOtherName().trim().length() > 0);
    if (hasOtherName) {
      return contact.getOtherName();
    }
    return "";
  }
  
  /**
   * Blank JSON text starts no task at all; otherwise a GetExternalContactDataTask is registered
   * and started.
   */
  public static void updateExternalContactList(final com.torbeto.ezuc.client.util.simulate.Context context,
      final String jsonStr, final long returnTimeStamp) {
    
    if (TextUtils.isNotBlank(jsonStr)) {
      final GetExternalContactDataTask t = new GetExternalContactDataTask(context, jsonStr, returnTimeStamp);
      TaskController.getInstance().addTask(t);
      t.start();
    }
  }
  
  /**
   * Expects an object whose data field is an array of external contacts. Null or empty text, or
   * text without data, gives an empty list.
   */
  public static List<LiteMyContact> parseLiteExteranlContactsJson(final String jsonStr) {
    final List<LiteMyContact> contactList = new Vector<LiteMyContact>();
    if ((jsonStr != null) && (jsonStr.length() > 0)) {
      try {
        // 抓取Data的名字
        final JSONObject dataObj = new JSONObject(jsonStr);
        if (!dataObj.has("data")) {
          return contactList;
        }
        // Only JSONException, for example malformed text, is caught and logged, which also leaves
        // the list empty.
        final JSONArray dataArray = (JSONArray) dataObj.get("data");
        if (dataArray != null) {
          final Gson gson = new Gson();
          final List<LiteMyContact> contactListtemp = gson.fromJson(dataArray.toString(),
              new TypeToken<List<LiteMyContact>>() {}.getType());

          contactList.addAll(contactListtemp);
        }
      } catch (final JSONException e) {
        Log.e(ContactManager.class.getSimpleName(), "parseLiteExteranlContactsJson", e);
      }
    }
    return contactList;
  }
  
  /**
   * Reads the group id under the shared lock, so it never sees a group half-written by an upsert.
   */
  public static long getGroupIdByName(final com.torbeto.ezuc.client.util.simulate.Context context, final String name) {
    long id = -1;
    synchronized (lock) {
      id = UCDBGroup.findGroupIdByName(context, name);
    }
    return id;
  }
  
  /**
   * Builds the add-member list for one id under the lock; the format of the returned string comes
   * from UCDBGroup.
   */
  public static String getAddMembers(final com.torbeto.ezuc.client.util.simulate.Context context, final String groupName,
          final String id, final int type) {
    String members = null;
    synchronized (lock) {
      members = UCDBGroup.getAddMemberList(context, groupName, id, type);
    }
    return members;
  }
  
  /**
   * List form of getAddMembers, also under the lock.
   */
  public static String getAddMembers(final com.torbeto.ezuc.client.util.simulate.Context context, final String groupName,
      final List<String> ids, final int type) {
    String members = null;
    synchronized (lock) {
      members = UCDBGroup.getAddMemberList(context, groupName, ids, type);
    }
    return members;
  }
  
  /**
   * Removed-member counterpart, under the same lock.
   */
  public static String getRemoveMembers(final com.torbeto.ezuc.client.util.simulate.Context context, final String groupName,
          final String id, final int type) {
    String members = null;
    synchronized (lock) {
      members = UCDBGroup.getRemovedMemberList(context, groupName, id, type);
    }
    return members;
  }
  
  /**
   * Checks a group by name, unlike setWSGroupData which checks by id.
   */
  public static boolean isGroupExist(final com.torbeto.ezuc.client.util.simulate.Context context, final String name) {
    boolean isExist = false;
    synchronized (lock) {
      isExist = UCDBGroup.isGroupExist(context, name);
    }
    return isExist;
  }
  
  /**
   * Starts a GetVoiceDataTask with the same register-then-start pattern.
   */
  public static void updateVoiceList(final com.torbeto.ezuc.client.util.simulate.Context context,
      final JSONObject dataObj, final long returnTimeStamp) {
    
    final GetVoiceDataTask t = new GetVoiceDataTask(context, dataObj, returnTimeStamp);
    TaskController.getInstance().addTask(t);
    t.start();
  }
  
  /**
   * Starts a GetDeletedVoiceDataTask the same way.
   */
  public static void updateDeletedVoiceList(final com.torbeto.ezuc.client.util.simulate.Context context,
      final JSONObject dataObj, final long returnTimeStamp) {
    
    final GetDeletedVoiceDataTask t = new GetDeletedVoiceDataTask(context, dataObj, returnTimeStamp);
    TaskController.getInstance().addTask(t);
    t.start();
  }
  
  /**
   * Picks the raw picture by jid kind, then hands it to GraphicUtil to build the final image, or
   * returns null when nothing was found and noDefault is set.
   */
  public static Image getContactImage(final LiteContact contact, final int photoSize, final boolean noDefault,
      final boolean roundImage) {
    Image contactImage = null;

    if (contact != null) {
      if (JidUtil.isLocationJid(contact.getJid())) {
        contactImage = UIConstants.ICON_PHONE_PUBLIC_PHONE200.getImage();
        // The icon is chosen by the smallest bucket that fits: 32 or less gives the 32 icon, 40
        // gives the 48 icon, 64 gives the 64 icon and anything larger the 96 icon.
        if (photoSize <= 32) {
          contactImage = UIConstants.ICON_PHONE_PUBLIC_PHONE32.getImage();
        } else if (photoSize <= 48) {
          contactImage = UIConstants.ICON_PHONE_PUBLIC_PHONE48.getImage();
        } else if (photoSize <= 64) {
          contactImage = UIConstants.ICON_PHONE_PUBLIC_PHONE64.getImage();
        } else {
          contactImage = UIConstants.ICON_PHONE_PUBLIC_PHONE96.getImage();
        }
      } else if (JidUtil.isEmployeeJid(contact.getJid())) {
        if (contact.isPhotoFlag()) {
          // At 64 and above the big photo is requested, below 64 the small one, so size 64 gives
          // the 64 icon for a location but the BIG photo for an employee.
          if (photoSize >= 64) {
            contactImage = getContactPhotoWithType(UCChatClient.context,
                PhotoType.BIG, KeyUtil.genEmpKey(contact));
          } else {
            contactImage = getContactPhotoWithType(UCChatClient.context,
                PhotoType.SMALL, KeyUtil.genEmpKey(contact));
          }
        }
      }
    }

    // Jids that are neither location nor employee, and employees without a photo, reach here with
    // a null image.
    if ((contactImage == null) && noDefault) {
      return null;
    } else {
      return GraphicUtil.getPresencedPersonalPhoto(photoSize, photoSize, contactImage, null,
          roundImage);
    }
  }
  
  /**
   * Same size threshold and noDefault rule as getContactImage, but only the external contact's
   * photo flag decides whether a photo is looked up.
   */
  public static Image getExternalContactImage(final LiteMyContact contact, final int photoSize, final boolean noDefault,
      final boolean roundImage) {
    Image contactImage = null;

    if ((contact != null) && contact.isPhotoFlag()) {
      if (photoSize >= 64) {
        contactImage = getExternalContactPhotoWithType(UCChatClient.context,
            PhotoType.BIG, contact.getId());
      } else {
        contactImage = getExternalContactPhotoWithType(UCChatClient.context,
            PhotoType.SMALL, contact.getId());
      }
    }

    if ((contactImage == null) && noDefault) {
      return null;
    } else {
      return GraphicUtil.getPresencedPersonalPhoto(photoSize, photoSize, contactImage, null,
          roundImage);
    }
  }

  /**
   * Uses the current user's contact record; if it is not stored yet, and a fetch was therefore
   * just queued, the default prefix for the SIP PBX site is returned instead.
   */
  public static LiteOutboundPrefix getMySelfOutboundPrefix(final com.torbeto.ezuc.client.util.simulate.Context context) {
    final LiteContact mySelf = ContactManager.getContact(context, PreferencesUtil.getUserJid(context));
    if (mySelf == null) {
      return OutboundPrefixManager.getDefaultOutboundPrefix(context, PreferencesUtil.getSipUsePbxSite(context));
    }

    return getContactOutboundPrefix(context, mySelf);
  }

  // 外線電話號碼設定
  public static LiteOutboundPrefix getMySelfOutboundPrefix(final com.torbeto.ezuc.client.util.simulate.Context context, final long siteId) {
    // Same as the form above but for a caller-chosen site instead of the SIP PBX site from
    // preferences.
    final LiteContact mySelf = ContactManager.getContact(context, PreferencesUtil.getUserJid(context));
    if (mySelf == null) {
      return OutboundPrefixManager.getDefaultOutboundPrefix(context, siteId);
    }

    return getContactOutboundPrefix(context, mySelf, siteId);
  }
  
  public static LiteOutboundPrefix getContactOutboundPrefix(final com.torbeto.ezuc.client.util.simulate.Context context,
      final LiteContact contact) {
    // 只會使用者用 sip site 來找外線電話號碼
    final long mySiteId = PreferencesUtil.getSipUsePbxSite(context);

    // The site used is always the SIP PBX site stored in preferences.
    return getContactOutboundPrefix(context, contact, mySiteId);
  }

  /**
   * On web API 14 or later the prefix is chosen in this order: the per-site list, then the
   * contact's single prefix id if its site matches, then the site default, so this branch returns
   * the default when nothing matches. On older APIs only the single prefix id is used, with no
   * site check, and null is returned when it is absent or 0.
   */
  public static LiteOutboundPrefix getContactOutboundPrefix(final com.torbeto.ezuc.client.util.simulate.Context context,
      final LiteContact contact, final long siteId) {
    LiteOutboundPrefix outboundPrefix = null;
    // web api level >= 14
    if (ApiVersion.isApi14Later()) {
      final List<LiteOutPrefix> outboundList = contact.getOutboundPrefixList();
      
      // A contact that has a prefix id but no per-site list triggers a reload of that employee;
      // this call goes on with the data already stored.
      if ((contact.getOutboundPrefixId() != null) && (contact.getOutboundPrefixId() != 0)) {
        if ((outboundList == null) || (outboundList.size() == 0)) {
          final HashSet<Long> idSet = new HashSet<Long>();
          idSet.add(contact.getId());
          WebAgent.getInstance().queryEmployeeListByIds(idSet);
        }
      }
      
      if (outboundList != null) {
        // Each entry for the requested site overwrites the result, so the last match wins even if
        // its lookup returns null; with entries for site 1 and site 2 and siteId 2, only the site
        // 2 entry is used.
        for (final LiteOutPrefix prefix : outboundList) {
          if (prefix.getSiteId() != siteId) {
            continue;
          }
          outboundPrefix = OutboundPrefixManager.getOutboundPrefix(context, prefix.getOutboundPrefixId());
        }
      }
      // 如果還是提供不了，只能先嘗試用web user的方式提供
      if ((outboundPrefix == null) && (contact.getOutboundPrefixId() != null)
          && (contact.getOutboundPrefixId() != 0)) {
        // For example, prefix id 30 is kept only if its stored site equals siteId; otherwise the
        // default for siteId is used below.
        final LiteOutboundPrefix outboundPrefixTemp = OutboundPrefixManager.getOutboundPrefix(context,
            contact.getOutboundPrefixId());
        // 用分機的外線電話號碼的site，要看一下是否和使用者指定的site一樣，否則會亂連
        if ((outboundPrefixTemp != null) && (outboundPrefixTemp.getSiteId() == siteId)) {
          outboundPrefix = outboundPrefixTemp;
        }
      }
      
      // Final fallback for API 14 and later, so this branch returns the default prefix whenever no
      // site-matched prefix was found.
      if (outboundPrefix == null) {
        outboundPrefix = OutboundPrefixManager.getDefaultOutboundPrefix(context, siteId);
      }
    } else {
      // Before API 14 there is no site filtering: the contact's prefix id is used as is, and 0 or
      // null yields null.
      if ((contact.getOutboundPrefixId() != null) && (contact.getOutboundPrefixId() != 0)) {
        outboundPrefix = OutboundPrefixManager.getOutboundPrefix(context, contact.getOutboundPrefixId());
      }
    }
    
    return outboundPrefix;
  }
}

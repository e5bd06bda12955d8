/*
 * Stores a batch of contacts parsed from JSON. For each contact it saves the record with a scope
 * argument, refreshes the logged-in user's info on a match, queues contacts whose photo changed,
 * and notifies `PhoneAgent`. Termination is checked before starting and before each contact. An
 * early return still deregisters the task but skips the photo refresh and the broadcasts, leaving
 * already-stored contacts in place. A null array or an empty parse result ends the task at once.
 */
package com.torbeto.mobile.ezuc.manager.task;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.client.bean.PhotoLoadTask;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.agent.PhoneAgent;
import com.torbeto.mobile.ezuc.bean.EmpPhotoTask;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.manager.PhotoType;
import com.torbeto.mobile.ezuc.util.BroadcastUtil;
import com.torbeto.mobile.ezuc.util.KeyUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;

public class LoadContactDataTask extends ExThread {
  private JSONArray mDataArray;
  private String mToken;

  public LoadContactDataTask(Context ctx, JSONArray dataArray, String token) {
    super(ctx, "LoadContactDataTask");
    mDataArray = dataArray;
    mToken = token;
  }

  @Override
  public void run() {
    Log.i(getClass().getSimpleName(), "start of GetContactDataTask :");
    if (isTerminate()) {
      cleanUp();
      return;
    }
    if (mDataArray == null) {
      cleanUp();
      return;
    }

    List<LiteContact> contacts = ContactManager.parseLiteContactsJson(mDataArray);
    if (contacts == null || contacts.size() == 0) {
      cleanUp();
      return;
    }

    // Scope settings are read once, before the loop, and apply to the whole batch.
    boolean isWhole = PreferencesUtil.isAddressBookScopeWholeCompany(mCtx);
    Set<Long> scopeEmpSet = PreferencesUtil.getAddressBookScopeEmpList(mCtx);
    Set<Long> extraEmpSet = PreferencesUtil.getAddressBookExtraEmpList(mCtx);
    Long loginUserId = PreferencesUtil.getUserId(mCtx);
    ArrayList<PhotoLoadTask> toGetPhotoEmpList = new ArrayList<PhotoLoadTask>();
    for (LiteContact liteContact : contacts) {

      if (isTerminate()) {
        Log.i(getClass().getSimpleName(), "GetContactDataTask termainate!");
        cleanUp();
        return;
      }

      boolean hasPhotoUpdate = false;
      // While the address book is initialising, every contact is saved with 0 as the last
      // argument, whatever its scope. Otherwise 1 is passed when the scope is the whole company or
      // the id is in the scope or extra set. For example, id 7 present only in the extra set gets
      // 1.
      if (PreferencesUtil.isAddressBookInit()) {
        hasPhotoUpdate = ContactManager.setWSContactWithPhotoCheck(mCtx, liteContact, 0, 0);
      } else if (isWhole || scopeEmpSet.contains(liteContact.getId())
          || extraEmpSet.contains(liteContact.getId())) {
        hasPhotoUpdate = ContactManager.setWSContactWithPhotoCheck(mCtx, liteContact, 0, 1);
      } else {
        hasPhotoUpdate = ContactManager.setWSContactWithPhotoCheck(mCtx, liteContact, 0, 0);
      }

      // The null checks come before unboxing, so a missing user id or contact id skips the
      // comparison instead of throwing.
      if (loginUserId != null
          && liteContact.getId() != null
          && liteContact.getId().longValue() == loginUserId.longValue()) {
        PreferencesUtil.setUserInfo(mCtx, liteContact);

        BroadcastUtil.sendPersonalInfoChanged(mCtx);
        BroadcastUtil.sendMeetmePrefixChangedEvent(mCtx);
      }

      // Photo changes are collected here and refreshed in one batch after the loop.
      if (hasPhotoUpdate) {
        EmpPhotoTask task = new EmpPhotoTask();
        task.setEmpKey(KeyUtil.genEmpKey(liteContact));
        toGetPhotoEmpList.add(task);
      }

      // The token-based callback is used whenever a token was given to the constructor.
      if (mToken != null) {
        PhoneAgent.getInstance().onContactLoaded(mToken, liteContact);
      } else {
        PhoneAgent.getInstance().onContactLoaded(liteContact);
      }
    }
    if (toGetPhotoEmpList != null && !toGetPhotoEmpList.isEmpty()) {
      ContactManager.refreshPhotoList(mCtx, PhotoType.SMALL, toGetPhotoEmpList);
    }

    // Broadcasts wait until the old chat event sync has finished.
    if (PreferencesUtil.isSyncOldChatEventDone(mCtx)) {
      BroadcastUtil.sendContactListChangedEvent(mCtx, 0);
      BroadcastUtil.sendContactHistoryChangedEvent(mCtx);
    }
    cleanUp();

    Log.i(getClass().getSimpleName(), "end of GetContactDataTask :end");
  }

  private void cleanUp() {
    TaskController.getInstance().removeTask(this);
  }
}

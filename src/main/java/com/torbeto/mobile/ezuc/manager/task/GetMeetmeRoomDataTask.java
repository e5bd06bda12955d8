/*
 * Reconciles the locally stored conference rooms with the server room list given to the
 * constructor. A local room whose id is not in that list leaves its chat room and is deleted; if
 * the list is null, every local room is removed. Each listed room is then upserted and its chat
 * room fetched synchronously. Chairman and manager ids not found in the contact DB are collected
 * for a single batch employee query. Any throwable stops the remaining work, but the task still
 * deregisters itself.
 */
package com.torbeto.mobile.ezuc.manager.task;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.web.LiteConferenceRoom;
import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.db.UCDBContact;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.manager.MeetmeManager;
import com.torbeto.mobile.ezuc.util.BroadcastUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.util.HashSet;
import java.util.List;

public class GetMeetmeRoomDataTask extends ExThread {
  /**
   * Server-side room list; null is treated as an empty list.
   */
  private List<LiteConferenceRoom> rooms = null;

  public GetMeetmeRoomDataTask(Context ctx, List<LiteConferenceRoom> rooms) {
    super(ctx, "GetMeetmeRoomDataTask");
    this.rooms = rooms;
  }

  @Override
  public void run() {
    Log.i(GetMeetmeRoomDataTask.class.getSimpleName(), "GetMeetmeRoomDataTask start .... ");
    try {
      List<LiteConferenceRoom> allConfRooms = MeetmeManager.getStaticMeetmeList(mCtx);
      // You need delete local conf room data if it is delete from server conf room data
      for (LiteConferenceRoom existRoom : allConfRooms) {
        // `keep` turns true if any listed room has the same room id. The inner loop does not stop
        // at the first match.
        boolean keep = false;
        if (rooms != null) {
          for (LiteConferenceRoom room : rooms) {
            if (existRoom.getRoomId().longValue() == room.getRoomId()) {
              keep = true;
            }
          }
        }
        if (!keep) {
          // The chat room is left before the conference room row is deleted.
          ChatRoomManager.selfLeaveConfRoom(mCtx, existRoom.getChatRoomId(), false);
          MeetmeManager.deleteConfRoomById(mCtx, existRoom.getRoomId(), null);
        }
      }

      // DB existence checking and get others info from server
      HashSet<Long> empIdSet = new HashSet<Long>();
      if (rooms != null) {
        for (LiteConferenceRoom room : rooms) {
          // Chairman ids may be null; each chairman missing from the DB is queued for lookup.
          List<Long> cidList = room.getChairmanIds();

          if (cidList != null) {
            for (Long cid : cidList) {
              LiteContact managerContact = UCDBContact.getContactByEmpId(UCChatClient.context, cid);
              if (managerContact == null) {
                // The set removes duplicates, so an employee who chairs two rooms is queried once.
                empIdSet.add(cid);
              }
            }
          }

          LiteContact managerContact =
              UCDBContact.getContactByEmpId(UCChatClient.context, room.getManagerId());
          if (managerContact == null) {
            empIdSet.add(room.getManagerId());
          }

          // add to DB
          MeetmeManager.addOrUpdateConfRoom(mCtx, room);
          // Called once per room, after the room has been stored.
          WebAgent.getInstance().getOneRoomSync(room.getChatRoomId());
        }
      }

      // The web query is skipped when every referenced employee is already stored locally.
      if (empIdSet.size() > 0) {
        WebAgent.getInstance().queryEmployeeListByIds(empIdSet);
      }

      // Broadcasts wait until the old chat event sync has finished.
      if (PreferencesUtil.isSyncOldChatEventDone(mCtx)) {
        BroadcastUtil.sendMeetmeListChangedEvent(mCtx);
        BroadcastUtil.sendContactHistoryChangedEvent(mCtx);
      }
    } catch (Throwable e) {
      Log.e(GetMeetmeRoomDataTask.class.getSimpleName(), "ERROR:" + e.getLocalizedMessage(), e);
    }

    cleanUp();
  }

  private void cleanUp() {
    TaskController.getInstance().removeTask(this);
  }
}

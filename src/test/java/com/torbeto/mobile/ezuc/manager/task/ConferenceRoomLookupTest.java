/*
 * Starts the whole client logged in through ClientHarness and wraps the server's
 * meetme.getOneConferenceRoom so that it records each roomId asked for. It then stores room 9901
 * locally and fires three lookups by numeric id: two for 9901 and one for 9902, which is not
 * stored. The wrapper still calls the original handler, so the client gets its normal reply.
 */
package com.torbeto.mobile.ezuc.manager.task;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torbeto.ezuc.bean.web.LiteConferenceRoom;
import com.torbeto.ezuc.bean.web.LiteConferenceRoomAuthType;
import com.torbeto.ezuc.bean.web.LiteConferenceRoomType;
import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.mobile.ezuc.agent.IncomingDataHelper;
import com.torbeto.mobile.ezuc.bean.PhoneLineInfo;
import com.torbeto.mobile.ezuc.db.UCDBConf;
import com.torbeto.testsupport.ClientHarness;
import com.torbeto.testsupport.LocalDataHome;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * A meet-me join event (MeetmeJoinTask) and an incoming conference call (IncomingDataHelper) name
 * the room by its numeric id: a room stored locally is found by that id, and only a room not
 * stored is asked of the server (meetme.getOneConferenceRoom).
 */
class ConferenceRoomLookupTest {

  @Test
  @Timeout(180)
  void conferenceEvents_findStoredRoomByNumericIdAndAskOnlyForUnknownOnes() throws Exception {
    ClientHarness.startLoggedIn("alice", "alice123");
    Context ctx = UCChatClient.context;
    // Synchronized because the server's handler adds to it on its own thread while the test thread
    // reads it.
    List<Long> asked = Collections.synchronizedList(new ArrayList<Long>());
    ClientHarness.interceptAction("meetme.getOneConferenceRoom", original -> req -> {
      // optLong gives 0 when the request has no roomId, so such a request is recorded as 0 and
      // never taken for either room.
      asked.add(req.para.optLong("roomId"));
      // original is null when the server has no such command; the request is then only recorded.
      if (original != null) {
        original.handle(req);
      }
    });
    LiteConferenceRoom room = new LiteConferenceRoom();
    room.setRoomId(9901L);
    room.setType(LiteConferenceRoomType.STATIC);
    room.setAuthType(LiteConferenceRoomAuthType.NONE);
    room.setRoomNo("9901");
    room.setName("Ops bridge");
    room.setChatRoomId("conferenceroom_9901");
    // Stored before any event, so both lookups of 9901 can find it locally.
    UCDBConf.addConfRoom(ctx, room);

    // run() is called directly on the test thread.
    new MeetmeJoinTask(ctx, new JSONObject("{\"meetMe\":\"9901\",\"callerType\":\"OTHER\","
        + "\"chatRoomId\":\"conferenceroom_9901\",\"roomNo\":\"9901\",\"callerIdNumber\":\"0912000009\"}")).run();
    HashMap<String, Object> call = new HashMap<String, Object>();
    // BL_CALLER_DBID carries the numeric room id being looked up. The same map is reused, and only
    // this key changes for the third lookup.
    call.put("BL_CALLER_EXT", "8000009901");
    call.put("BL_CALLER_DBID", "9901");
    IncomingDataHelper.prepareConferenceInfo(ctx, new PhoneLineInfo(), call);

    // a room not stored here is asked for; requests reach the server in order
    call.put("BL_CALLER_DBID", "9902");
    IncomingDataHelper.prepareConferenceInfo(ctx, new PhoneLineInfo(), call);
    // Waiting for 9902 first is what gives the assertFalse below its meaning: since requests reach
    // the server in order, a request for 9901, sent earlier, would already be in the list.
    assertTrue(LocalDataHome.await(() -> asked.contains(9902L), 10000), "the unknown room is asked for");
    assertFalse(asked.contains(9901L), "the stored room was found by its id: " + asked);
  }
}

/*
 * Stand-in for the UC server's chat history (client: WebConnectionListener.getChatEventBeginTime /
 * getCalculate*ChatEventId / receiveOldChatEventByEventId, GetOldChatHistoryPageEventIdTask,
 * ChatEventManager.processChatEventDetails). A fresh login learns when the
 * user's stream begins, where to start, and pages through his stored ChatEvents until a short page
 * ends the sync (the client holds live events until then); lazy contents and quoted messages are
 * fetched by id from what was sent.
 */
package stubserver;

import java.util.List;

import org.json.JSONArray;

public class HistoryActions implements Feature {
  private static final String TAG = "HistoryActions";
  private static final long DAY = 24L * 3600 * 1000;

  private StubServer server;

  @Override
  public void install(StubServer server) {
    this.server = server;
    server.action("chat.getChatEventBeginTime", this::beginTime);
    server.action("employee.calculateOldestChatEventId", this::oldestId);
    server.action("chat.getOldChatEventLite", req -> page(req, true));
    server.action("chat.getOldChatEvent", req -> page(req, false));
    server.action("chat.getChatEventList", this::byIds);
    server.action("chat.getRefChatEventList", this::byPacketId);
    server.action("employee.updateOldestChatEventId", this::updateOldest);
  }

  /** The user's oldest kept event time (0 = none). */
  private void beginTime(Request req) throws Exception {
    ChatStore st = ChatStore.of(server);
    long t = 0;
    for (ChatStore.Ev ev : st.eventsAfter(req.userId(), 0, Integer.MAX_VALUE)) {
      t = t == 0 || ev.time < t ? ev.time : t;
    }
    req.ok(t);
  }

  /**
   * {days}: 0 → the user's newest event id (history starts now); n → the newest id older than n
   * days (0 when none), so the pages bring everything of the last n days.
   */
  private void oldestId(Request req) throws Exception {
    ChatStore st = ChatStore.of(server);
    long days = req.para.optLong("days", 0);
    long id = 0;
    if (days <= 0) {
      if (!st.stream(req.userId()).isEmpty()) {
        id = st.stream(req.userId()).lastKey();
      }
    } else {
      long limit = req.time - days * DAY;
      for (ChatStore.Ev ev : st.stream(req.userId()).values()) {
        if (ev.time < limit) {
          id = ev.id;
        }
      }
    }
    req.ok(id);
  }

  /** {lastChatEventId, pageSize}: the user's events after the id; a short page ends the sync. */
  private void page(Request req, boolean lite) throws Exception {
    ChatStore st = ChatStore.of(server);
    long after = req.para.optLong("lastChatEventId", 0);
    int size = Math.max(1, req.para.optInt("pageSize", lite ? 500 : 20));
    List<ChatStore.Ev> evs = st.eventsAfter(req.userId(), after, size);
    JSONArray out = new JSONArray();
    for (ChatStore.Ev ev : evs) {
      out.put(st.view(ev, lite));
    }
    req.ok(out);
    // a 1:1 message the receiver's client now holds is delivered
    for (ChatStore.Ev ev : evs) {
      if (ev.msg != null && ev.msg.receiverEvents.get(req.userId()) == ev) {
        st.delivered(ev.msg);
      }
    }
    StubServer.log(TAG, req.userId() + " history after " + after + ": " + evs.size() + " event(s)");
  }

  /** {ids "1,2"}: the full events (lazy contents filled in). */
  private void byIds(Request req) throws Exception {
    ChatStore st = ChatStore.of(server);
    JSONArray out = new JSONArray();
    for (long id : State.parseIds(req.para.optString("ids", ""))) {
      ChatStore.Ev ev = st.event(req.userId(), id);
      if (ev != null) {
        out.put(st.view(ev, false));
      }
    }
    req.ok(out);
  }

  /** {packetId}: the user's events of that message (a quoted message he may not hold). */
  private void byPacketId(Request req) throws Exception {
    ChatStore st = ChatStore.of(server);
    ChatStore.Msg m = st.messages.get(req.para.optString("packetId", ""));
    JSONArray out = new JSONArray();
    if (m != null && !m.recalled) {
      ChatStore.Ev ev = m.receiverEvents.get(req.userId());
      if (ev == null && m.senderId == req.userId()) {
        ev = m.senderEvent;
      }
      if (ev != null && !ev.deleted) {
        out.put(st.view(ev, false));
      }
    }
    req.ok(out);
  }

  private void updateOldest(Request req) throws Exception {
    ChatStore st = ChatStore.of(server);
    long id = req.para.optLong("oldestChatEventId", 0);
    if (id == 0 && !st.stream(req.userId()).isEmpty()) {
      id = st.stream(req.userId()).lastKey();
    }
    st.oldestKept.put(req.userId(), id);
    req.ok(null);
  }
}

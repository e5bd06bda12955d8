/*
 * Opens its own WebSocket to the harness's server and acts as a plain client of it. Every outgoing
 * frame is a JSON object of cmd and para passed through the server's Codec, and every decoded
 * incoming frame except heartbeats is appended to one list. Requests and waits work by index into
 * that list: mark() records its size and await scans from that index, so a caller sees only what
 * arrived after its action. Instances come only from login, which performs login.auth; close logs
 * out and then closes the socket.
 */
package com.torbeto.ezuc.client.chat;

import static org.junit.jupiter.api.Assertions.fail;

import com.torbeto.testsupport.ClientHarness;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.Codec;

/**
 * The other party of a chat test: a second, raw WebSocket session to the stand-in server, logged
 * in as another seed account, speaking the client's protocol (XOR+Base64 frames, cmd/para) so the
 * test can send to and read from the client under test.
 */
final class ChatPeer implements AutoCloseable {

  final String account;
  final String jid;
  /**
   * The server's own codec, so frames this peer encodes are ones the server decodes, and the other
   * way round.
   */
  private final Codec codec = ClientHarness.server().codec();
  /**
   * Appended to by the WebSocket listener thread and read by test threads; CopyOnWriteArrayList
   * lets await iterate while new messages keep arriving.
   */
  private final List<JSONObject> received = new CopyOnWriteArrayList<>();
  private final WebSocket ws;
  /**
   * Set only by login, after a reply with returnCode 0.
   */
  private JSONObject loginData;

  private ChatPeer(String account) throws Exception {
    this.account = account;
    // The jid is the account plus the server state's domain, the same form the tests use as room
    // ids.
    this.jid = account + "@" + ClientHarness.server().state().domain();
    // get() blocks until the socket is open, so the constructor returns a connected peer or
    // throws.
    ws = HttpClient.newHttpClient().newWebSocketBuilder()
        .header("Accept-Language", "en-US")
        .buildAsync(URI.create("wss://127.0.0.1:" + ClientHarness.port() + "/ucrm/cmd.ws"), new Listener())
        .get();
  }

  /** A session logged in as the account (password = account + "123", as seeded). */
  static ChatPeer login(String account) throws Exception {
    ChatPeer p = new ChatPeer(account);
    JSONObject para = new JSONObject().put("loginType", "user").put("username", account)
        .put("password", account + "123").put("appType", 3).put("deviceType", 3)
        .put("deviceUniqueId", "peer-" + account + "_0").put("deviceName", "peer");
    // A non-zero returnCode fails the test at once instead of handing back a session that is not
    // logged in.
    JSONObject reply = p.request("login.auth", para);
    if (reply.getJSONObject("rc").getInt("returnCode") != 0) {
      fail("peer login failed: " + reply);
    }
    p.loginData = reply.getJSONObject("data");
    return p;
  }

  /** A test on a received message (org.json here throws checked exceptions). */
  interface Match {
    boolean test(JSONObject m) throws Exception;
  }

  /** The data of the login reply (userProfile, tenantId, accessKey, ...). */
  JSONObject loginData() {
    return loginData;
  }

  /**
   * Does not wait for any reply; join only waits until the frame has been handed to the socket.
   */
  void send(String cmd, JSONObject para) throws Exception {
    String text = new JSONObject().put("cmd", cmd).put("para", para).toString();
    ws.sendText(codec.encode(text), true).join();
  }

  /** Sends a command and waits for its reply (the message of type cmd). */
  JSONObject request(String cmd, JSONObject para) throws Exception {
    // The index is taken before sending, so a reply that arrives before await starts is still
    // scanned.
    int from = received.size();
    send(cmd, para);
    // The reply is recognised only by a type equal to the command name.
    return await(cmd + " reply", from, m -> cmd.equals(m.optString("type")));
  }

  /** Sends a 1:1 text as the client does (chat.sendMultiTextMsg, Base64 content); returns the packetId. */
  String sendText(String toJid, String text) throws Exception {
    // The packetId is made here, so the caller can look the message up on the client before any
    // reply is read.
    String packetId = UUID.randomUUID().toString();
    JSONObject para = new JSONObject()
        .put("receiverInfo", new JSONArray().put(new JSONObject().put("packetId", packetId).put("receiverJid", toJid)))
        .put("content", Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)))
        .put("type", 0).put("base64Encode", true);
    // The reply is awaited but not inspected, so the id is returned whatever the server answered.
    request("chat.sendMultiTextMsg", para);
    return packetId;
  }

  /**
   * A received message the server pushes to every session of the account (as it does for
   * system senders: the announcer, call logs, message channels); returns its packetId.
   */
  static String push(String account, String fromJid, String text, JSONObject props) throws Exception {
    // Skips the sending side's socket: under the server state's lock it builds an event with a
    // fresh id and the state's current time, then hands it to every session of the account.
    String packetId = UUID.randomUUID().toString();
    var server = ClientHarness.server();
    synchronized (server.state()) {
      long id = server.state().employeeByAccount(account).getLong("id");
      JSONObject data = new JSONObject().put("fromJid", fromJid).put("packetId", packetId).put("text", text)
          .put("timestamp", server.state().now()).put("props", props);
      JSONObject ev = new JSONObject().put("id", server.state().newId()).put("source", "notifyTextMsgReceived")
          .put("read", false).put("data", data);
      for (stubserver.Session s : server.sessionsOf(id)) {
        s.event("ChatEvent", ev);
      }
    }
    return packetId;
  }

  /** The received messages so far (replies and events). */
  List<JSONObject> received() {
    // A copy, so the caller's list does not change as messages keep arriving.
    return new ArrayList<>(received);
  }

  int mark() {
    return received.size();
  }

  /** The first ChatEvent (inner data) of the source received since mark that matches. */
  JSONObject awaitChatEvent(int mark, String source, Match match) throws Exception {
    // Matches an outer message of type ChatEvent whose data.source equals source, then runs match
    // on the inner data.data; the data object returned holds the event's id as well as that inner
    // data.
    JSONObject ev = await("ChatEvent " + source, mark, m -> "ChatEvent".equals(m.optString("type"))
        && m.optJSONObject("data") != null && source.equals(m.getJSONObject("data").optString("source"))
        && match.test(m.getJSONObject("data").optJSONObject("data")));
    return ev.getJSONObject("data");
  }

  /** The first message received since mark that matches, waiting up to 20 s. */
  JSONObject await(String what, int mark, Match match) throws Exception {
    // Polls every 50 ms for up to 20 s; each pass re-tests every entry from mark, not just the new
    // ones.
    long end = System.currentTimeMillis() + 20000;
    while (System.currentTimeMillis() < end) {
      List<JSONObject> all = received;
      for (int i = mark; i < all.size(); i++) {
        if (match.test(all.get(i))) {
          return all.get(i);
        }
      }
      try {
        Thread.sleep(50);
      } catch (InterruptedException e) {
        // The interrupt flag is restored and the wait ends early, falling through to the failure
        // below.
        Thread.currentThread().interrupt();
        break;
      }
    }
    List<JSONObject> all = received;
    // Shows at most the last four messages after mark: with mark 10 and 20 received, entries 16 to
    // 19.
    fail(account + " received no " + what + "; last received: " + all.subList(Math.max(mark, all.size() - 4), all.size()));
    // Never reached, because fail always throws.
    return null;
  }

  @Override
  public void close() {
    try {
      // Logs out first, and ignores any failure so the close below still runs.
      request("logout.auth", new JSONObject());
    } catch (Throwable ignored) {
      // the connection may be gone already
    }
    ws.sendClose(WebSocket.NORMAL_CLOSURE, "bye");
  }

  private final class Listener implements WebSocket.Listener {
    /**
     * Gathers the parts of one text message, which the listener may receive in pieces; only the
     * last part triggers decoding.
     */
    private final StringBuilder part = new StringBuilder();

    @Override
    public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
      part.append(data);
      if (last) {
        try {
          JSONObject m = new JSONObject(codec.decode(part.toString()));
          // Heartbeats are answered with shbr at once and kept out of received, so no wait can
          // match them.
          if ("shb".equals(m.optString("type"))) {
            send("shbr", new JSONObject());
          } else {
            received.add(m);
          }
        } catch (Exception e) {
          System.err.println("peer " + account + ": " + e);
        }
        // Cleared even after a decode failure, so a bad frame does not spill into the next one.
        part.setLength(0);
      }
      // Asks for the next message; without it the WebSocket stops delivering.
      webSocket.request(1);
      return null;
    }
  }
}

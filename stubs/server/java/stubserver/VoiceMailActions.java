/*
 * Stand-in for the UC server's voice-mail box, personal recordings and the PBX's call records
 * (client: WebAgent record.* / contactRecord.getEmpContactRecords, GetVoiceDataTask,
 * VoicemailManager, ChatEventCallLog, ChatEventVoicemailRecord, OutboundFilterDialog,
 * PhoneHistoryEntryPanel).
 * Seeded from the section "voice"; calls ended at the stand-in PBX (PhoneActions) add call records,
 * missed calls and voice messages, with the call-log and voice-mail chat messages the client
 * shows in its external-call room. The PBX records nothing: a download is a tone of the item's
 * length, made here (MP3).
 */
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ws.schild.jave.Encoder;
import ws.schild.jave.MultimediaObject;
import ws.schild.jave.encode.AudioAttributes;
import ws.schild.jave.encode.EncodingAttributes;

public class VoiceMailActions implements Feature {
  private static final String TAG = "VoiceMailActions";
  /** Sender of the system's call-log and voice-mail messages (client: JidUtil). */
  static final String CALL_LOG_SENDER = "__api_user__000001@torbeto.com";
  /** Call results (client: CallResultType). */
  static final int ANSWERED = 0;
  static final int NO_ANSWERED = 1;
  static final int CANCELED_CALLER_HANGUP = 4;
  static final int IN_BLOCK_LIST = 36;

  private StubServer server;
  /** voice messages (group 0) and personal recordings (group 1) by id; private "ownerId", "group" */
  private final Map<Long, JSONObject> items = new TreeMap<Long, JSONObject>();
  /** {id, ownerId, group, time} */
  private final List<JSONObject> deleted = new ArrayList<JSONObject>();
  /** contact records (7.12) by contactLogId; private "duration" */
  private final Map<Long, JSONObject> records = new TreeMap<Long, JSONObject>();
  private long nextLogId = 1;

  @Override
  public void install(StubServer server) {
    this.server = server;
    try {
      load(server.state());
    } catch (Exception e) {
      throw new IllegalStateException("voice seed: " + e, e);
    }
    server.action("record.listVoiceMessageAndPersonalReocrd", this::list);
    server.action("record.getDeletedVMAndPRList", this::deletedList);
    server.action("record.deleteVoiceMessage", req -> delete(req, 0));
    server.action("record.deletePersonalRecord", req -> delete(req, 1));
    server.action("record.updateReadStatusForVoiceMessage", req -> markRead(req, 0));
    server.action("record.updateReadStatusForPersonalRecord", req -> markRead(req, 1));
    server.action("contactRecord.getEmpContactRecords", this::contactRecords);
    server.route("/ucrm/record/download", this::downloadItem);
    server.route("/ucrm/file/downloadFile", this::downloadRecording);
  }

  private void load(State state) throws JSONException {
    JSONObject sec = state.seed().optJSONObject("voice");
    if (sec == null) {
      sec = new JSONObject();
    }
    long now = state.now();
    for (int group = 0; group < 2; group++) {
      for (JSONObject v : State.list(sec, group == 0 ? "voiceMessages" : "personalRecords")) {
        long start = now - v.optLong("minutesAgo", 60) * 60000L;
        JSONObject item = newItem(state, v.getLong("ownerId"), group, start, v.optLong("duration", 10));
        item.put("id", v.getLong("id"));
        State.copyKeys(v, item, "callerType", "callerIdNumber", "callerDbId", "callerSite", "callerIdName", "read", "listen");
        if (v.has("callerDbId")) {
          JSONObject caller = state.employee(v.getLong("callerDbId"));
          if (caller != null) {
            item.put("jid", caller.getString("jid"));
            item.put("callerDbId", String.valueOf(v.getLong("callerDbId")));
          }
        }
        items.put(item.getLong("id"), item);
      }
    }
    for (JSONObject c : State.list(sec, "contactRecords")) {
      long start = now - c.optLong("minutesAgo", 60) * 60000L;
      JSONObject r = record(state, c.optLong("siteId", 1), c.getString("srcType"), c.optString("srcExt"),
          c.optLong("srcDbid", 0), c.getString("dstType"), c.optString("dstExt"), c.optLong("dstDbid", 0),
          start, c.optInt("ringSeconds", 5), c.optInt("duration", 0), c.optInt("dialResult", ANSWERED),
          c.optInt("callType", 0), c.optBoolean("recorded", false));
      if (c.has("contactLogId")) {
        records.remove(r.getLong("contactLogId"));
        r.put("contactLogId", c.getLong("contactLogId"));
        records.put(c.getLong("contactLogId"), r);
        nextLogId = Math.max(nextLogId, c.getLong("contactLogId") + 1);
      }
    }
  }

  private JSONObject newItem(State state, long ownerId, int group, long start, long durationSec) throws JSONException {
    JSONObject item = new JSONObject();
    long id = state.newId();
    item.put("id", id);
    item.put("ownerId", ownerId);
    item.put("group", group);
    item.put("startTime", start);
    item.put("endTime", start + durationSec * 1000);
    item.put("duration", durationSec);
    item.put("read", false);
    item.put("listen", false);
    item.put("callerType", "TRUNK");
    item.put("ownerDialOutFlag", 0);
    item.put("lastUpdateTime", state.now());
    return item;
  }

  /** VoiceItem 7.10 as the client reads it. */
  private JSONObject view(JSONObject item) throws JSONException {
    JSONObject v = State.without(item, "ownerId", "group", "lastUpdateTime");
    v.put("url", "https://" + server.hostPort() + "/ucrm/record/download?id=" + item.getLong("id"));
    return v;
  }

  // ---- voice messages and personal recordings ----

  private void list(Request req) throws Exception {
    long ts = req.para.optLong("timeStamp", -1);
    JSONArray vm = new JSONArray();
    JSONArray pr = new JSONArray();
    for (JSONObject item : items.values()) {
      if (item.getLong("ownerId") == req.userId() && (ts < 0 || item.getLong("lastUpdateTime") > ts)) {
        (item.getInt("group") == 0 ? vm : pr).put(view(item));
      }
    }
    req.ok(new JSONObject().put("VoiceMessage", vm).put("PersonalRecord", pr));
  }

  private void deletedList(Request req) throws Exception {
    long ts = req.para.optLong("timeStamp", -1);
    JSONArray vm = new JSONArray();
    JSONArray pr = new JSONArray();
    for (JSONObject d : deleted) {
      if (d.getLong("ownerId") == req.userId() && (ts < 0 || d.getLong("time") > ts)) {
        (d.getInt("group") == 0 ? vm : pr).put(String.valueOf(d.getLong("id")));
      }
    }
    req.ok(new JSONObject().put("vmDeletedList", vm).put("prDeletedList", pr));
  }

  private JSONObject own(Request req, long id, int group) throws JSONException {
    JSONObject item = items.get(id);
    if (item == null || item.getLong("ownerId") != req.userId() || item.getInt("group") != group) {
      return null;
    }
    return item;
  }

  private void delete(Request req, int group) throws Exception {
    long id = ConferenceActions.parseLong(req.para.optString("id"), -1);
    JSONObject item = own(req, id, group);
    if (item == null) {
      req.fail(-1, "not found");
      return;
    }
    items.remove(id);
    deleted.add(new JSONObject().put("id", id).put("ownerId", req.userId()).put("group", group)
        .put("time", req.state().now()));
    req.ok(null);
    List<Session> others = new ArrayList<Session>(server.sessionsOf(req.userId()));
    others.remove(req.session);
    server.sendDataChange(others, group == 0 ? "PERSONAL_VOICE_MESSAGE" : "PERSONAL_RECORD", "DEL", String.valueOf(id), null);
  }

  private void markRead(Request req, int group) throws Exception {
    boolean any = false;
    for (long id : State.parseIds(req.para.optString("ids"))) {
      JSONObject item = own(req, id, group);
      if (item != null) {
        item.put("read", true);
        item.put("listen", true);
        item.put("lastUpdateTime", req.state().now());
        any = true;
      }
    }
    if (!any) {
      req.fail(-1, "not found");
      return;
    }
    req.ok(null);
    List<Session> others = new ArrayList<Session>(server.sessionsOf(req.userId()));
    others.remove(req.session);
    server.sendDataChange(others, group == 0 ? "PERSONAL_VOICE_MESSAGE" : "PERSONAL_RECORD", "UPD", req.para.optString("ids"), null);
  }

  // ---- call records ----

  /** A call record (7.12); times as strings of milliseconds. */
  private JSONObject record(State state, long siteId, String srcType, String srcExt, long srcDbid, String dstType,
      String dstExt, long dstDbid, long start, int ringSec, int talkSec, int dialResult, int callType, boolean recorded)
      throws JSONException {
    long id = nextLogId++;
    JSONObject r = new JSONObject();
    r.put("contactLogId", id);
    r.put("recordId", recorded ? id : 0);
    r.put("recordSiteId", siteId);
    r.put("uniqueId", "pbx-" + siteId + "-" + id);
    r.put("encodedRecordKey", recorded ? "rk" + Long.toHexString(id * 7919 + 17) : "");
    r.put("startTime", String.valueOf(start));
    long answer = start + ringSec * 1000L;
    r.put("answerTime", dialResult == ANSWERED ? String.valueOf(answer) : "");
    r.put("endTime", String.valueOf(dialResult == ANSWERED ? answer + talkSec * 1000L : answer));
    r.put("dialResult", dialResult);
    r.put("callType", callType);
    r.put("fileSize", recorded ? mp3Size(talkSec) : 0);
    r.put("srcType", srcType);
    r.put("srcExt", srcExt);
    r.put("srcDbid", srcDbid);
    r.put("dstType", dstType);
    r.put("dstExt", dstExt);
    r.put("dstDbid", dstDbid);
    r.put("duration", dialResult == ANSWERED ? talkSec : 0);
    records.put(id, r);
    return r;
  }

  private void contactRecords(Request req) throws Exception {
    long last = req.para.optLong("lastContactLogId", -1);
    int pageSize = req.para.optInt("pageSize", 300);
    long since = -1;
    if (last < 0 && req.para.has("daysCount")) {
      since = req.state().now() - req.para.getLong("daysCount") * 86400000L;
    }
    JSONArray out = new JSONArray();
    for (JSONObject r : records.values()) {
      if (out.length() >= pageSize) {
        break;
      }
      boolean mine = ("EMPLOYEE".equals(r.getString("srcType")) && r.getLong("srcDbid") == req.userId())
          || ("EMPLOYEE".equals(r.getString("dstType")) && r.getLong("dstDbid") == req.userId());
      if (mine && r.getLong("contactLogId") > last && Long.parseLong(r.getString("startTime")) >= since) {
        out.put(State.without(r, "duration"));
      }
    }
    req.ok(out);
  }

  /** Recent records of calls to a number (outbound filter check), newest first, with what the dialog shows. */
  public JSONArray recentCallsTo(String number, long sinceMs) throws JSONException {
    JSONArray out = new JSONArray();
    List<JSONObject> all = new ArrayList<JSONObject>(records.values());
    for (int i = all.size() - 1; i >= 0; i--) {
      JSONObject r = all.get(i);
      if (number.equals(r.getString("dstExt")) && Long.parseLong(r.getString("startTime")) >= sinceMs) {
        JSONObject o = new JSONObject();
        o.put("srcType", r.getString("srcType"));
        o.put("srcExt", r.getString("srcExt"));
        JSONObject emp = "EMPLOYEE".equals(r.getString("srcType")) ? server.state().employee(r.getLong("srcDbid")) : null;
        if (emp != null) {
          o.put("srcDispName", emp.optString("dispName"));
        }
        o.put("dstDialExt", r.getString("dstExt"));
        o.put("startTime", Long.parseLong(r.getString("startTime")));
        o.put("duration", String.valueOf(r.getInt("duration")));
        o.put("dialResult", r.getInt("dialResult"));
        if (r.getLong("recordId") > 0) {
          o.put("encodedRecordKey", r.getString("encodedRecordKey"));
          o.put("recordSiteId", r.getLong("recordSiteId"));
          o.put("contactRecordId", r.getLong("contactLogId"));
          o.put("recordFileSize", r.getLong("fileSize"));
        }
        out.put(o);
      }
    }
    return out;
  }

  /**
   * A call through the PBX ended. The caller (an employee) gets its call record and the outgoing
   * call-log message, canceled or (answered) talked from the end of the ring time on; an employee
   * callee gets a missed call and, when the caller stayed on past the ring time, the voice message
   * left in his box.
   */
  public void callEnded(JSONObject caller, long siteId, String destNumber, JSONObject callee, long start, int ringSec,
      int dialResult) throws JSONException {
    State state = server.state();
    long end = state.now();
    int heldSec = (int) Math.max(0, (end - start) / 1000);
    int talkSec = dialResult == ANSWERED ? Math.max(0, heldSec - ringSec) : 0;
    String dstType = callee != null ? "EMPLOYEE" : "TRUNK";
    JSONObject r = record(state, siteId, "EMPLOYEE", caller.optString("ext"), caller.getLong("id"), dstType,
        destNumber, callee != null ? callee.getLong("id") : 0, start, ringSec, talkSec, dialResult, callee != null ? 0 : 2, false);
    StubServer.log(TAG, "call " + caller.optString("ext") + " -> " + destNumber + " ended, result " + dialResult);
    JSONObject props = new JSONObject();
    props.put("message_type", dialResult == ANSWERED ? 1004 : 1003);
    props.put("start", start);
    props.put("contactRecordId", r.getLong("contactLogId"));
    props.put("dstSiteId", siteId);
    props.put("duration", talkSec);
    callLog(caller.getLong("id"), destNumber, props);
    server.sendDataChange(server.sessionsOf(caller.getLong("id")), "SYSTEM_RECORDING", "INS", String.valueOf(r.getLong("contactLogId")), null);
    if (callee == null || dialResult == IN_BLOCK_LIST) {
      return;
    }
    JSONObject missed = new JSONObject();
    missed.put("message_type", 1001);
    missed.put("start", start);
    missed.put("contactRecordId", r.getLong("contactLogId"));
    missed.put("srcSiteId", caller.optLong("siteId", siteId));
    callLog(callee.getLong("id"), caller.optString("ext"), missed);
    server.sendDataChange(server.sessionsOf(callee.getLong("id")), "SYSTEM_RECORDING", "INS", String.valueOf(r.getLong("contactLogId")), null);
    if (heldSec > ringSec) {
      JSONObject vm = newItem(state, callee.getLong("id"), 0, start + ringSec * 1000L, heldSec - ringSec);
      vm.put("callerType", "EMPLOYEE");
      vm.put("callerIdNumber", caller.optString("ext"));
      vm.put("callerDbId", String.valueOf(caller.getLong("id")));
      vm.put("callerSite", String.valueOf(caller.optLong("siteId", siteId)));
      vm.put("callerIdName", caller.optString("dispName"));
      vm.put("jid", caller.getString("jid"));
      items.put(vm.getLong("id"), vm);
      JSONObject p = new JSONObject().put("message_type", 1005).put("vm", view(vm));
      callLog(callee.getLong("id"), caller.optString("ext"), p);
      server.sendDataChange(server.sessionsOf(callee.getLong("id")), "PERSONAL_VOICE_MESSAGE", "INS", String.valueOf(vm.getLong("id")), null);
    }
  }

  /** A call-log / voice-mail message of the external-call room to every session of the employee. */
  void callLog(long empId, String number, JSONObject props) throws JSONException {
    State state = server.state();
    JSONObject inner = new JSONObject();
    inner.put("fromJid", CALL_LOG_SENDER);
    inner.put("packetId", "pbx-" + state.newId());
    inner.put("text", number);
    inner.put("timestamp", state.now());
    inner.put("props", props);
    pushReceived(server, empId, inner);
  }

  /**
   * A received message to every session of the employee: kept in his chat history (ChatStore)
   * when the chat part is there, else as an event the client handles at once (id -1).
   */
  static void pushReceived(StubServer server, long empId, JSONObject inner) throws JSONException {
    ChatStore store = ChatStore.of(server);
    if (store != null) {
      store.addAndPush(empId, "notifyTextMsgReceived", inner, false, null);
      return;
    }
    JSONObject ev = new JSONObject();
    ev.put("id", -1);
    ev.put("source", "notifyTextMsgReceived");
    ev.put("read", false);
    ev.put("data", inner);
    for (Session s : server.sessionsOf(empId)) {
      s.event("ChatEvent", ev);
    }
  }

  // ---- downloads ----

  private boolean downloadItem(HttpCall call) throws Exception {
    long seconds;
    synchronized (server.state()) {
      JSONObject item = items.get(ConferenceActions.parseLong(String.valueOf(call.param("id")), -1));
      if (item == null) {
        return false;
      }
      seconds = item.getLong("duration");
    }
    call.send(200, "audio/mpeg", mp3(seconds));
    return true;
  }

  private boolean downloadRecording(HttpCall call) throws Exception {
    String key = call.param("k");
    long seconds = -1;
    synchronized (server.state()) {
      for (JSONObject r : records.values()) {
        if (r.getLong("recordId") > 0 && r.getString("encodedRecordKey").equals(key)
            && String.valueOf(r.getLong("recordSiteId")).equals(call.param("s"))) {
          seconds = r.getInt("duration");
        }
      }
    }
    if (seconds < 0) {
      return false;
    }
    call.send(200, "audio/mpeg", mp3(seconds));
    return true;
  }

  /** The size of mp3(seconds): 32 kbit/s. */
  static long mp3Size(long seconds) {
    return Math.max(1, seconds) * 4000;
  }

  /**
   * The tone as MP3 (32 kbit/s mono), what the PBX's recordings are and what the client's player
   * takes by the ".mp3" name it stores them under; encoded by JAVE's ffmpeg.
   */
  static byte[] mp3(long seconds) throws Exception {
    File wav = File.createTempFile("stub-tone", ".wav");
    File mp3 = new File(wav.getPath().replace(".wav", ".mp3"));
    try {
      Files.write(wav.toPath(), tone(seconds));
      AudioAttributes audio = new AudioAttributes();
      audio.setCodec("libmp3lame");
      audio.setBitRate(32000);
      audio.setChannels(1);
      EncodingAttributes attrs = new EncodingAttributes();
      attrs.setOutputFormat("mp3");
      attrs.setAudioAttributes(audio);
      new Encoder().encode(new MultimediaObject(wav), mp3, attrs);
      return Files.readAllBytes(mp3.toPath());
    } finally {
      wav.delete();
      mp3.delete();
    }
  }

  /** A 425 Hz tone, 8 kHz mono 16-bit PCM WAV, of the given length. */
  static byte[] tone(long seconds) {
    int samples = (int) (Math.max(1, seconds) * 8000);
    ByteArrayOutputStream out = new ByteArrayOutputStream(44 + samples * 2);
    writeAscii(out, "RIFF");
    writeInt(out, 36 + samples * 2);
    writeAscii(out, "WAVEfmt ");
    writeInt(out, 16);
    writeShort(out, 1);
    writeShort(out, 1);
    writeInt(out, 8000);
    writeInt(out, 16000);
    writeShort(out, 2);
    writeShort(out, 16);
    writeAscii(out, "data");
    writeInt(out, samples * 2);
    for (int i = 0; i < samples; i++) {
      writeShort(out, (int) (6000 * Math.sin(2 * Math.PI * 425 * i / 8000.0)));
    }
    return out.toByteArray();
  }

  private static void writeAscii(ByteArrayOutputStream out, String s) {
    for (int i = 0; i < s.length(); i++) {
      out.write(s.charAt(i));
    }
  }

  private static void writeInt(ByteArrayOutputStream out, int v) {
    writeShort(out, v & 0xffff);
    writeShort(out, (v >>> 16) & 0xffff);
  }

  private static void writeShort(ByteArrayOutputStream out, int v) {
    out.write(v & 0xff);
    out.write((v >>> 8) & 0xff);
  }
}

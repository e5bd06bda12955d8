/*
 * Stand-in for the UC server's personal settings: password, own photo, phones, gender, birthday
 * and its privacy, voice configuration (call forwarding, voicemail language and password, DND),
 * voice languages, login devices (list, force another device out) and the user's phone devices
 * per site with their ring flags (client: WebAgent employee.*, PersonalInfoDialog,
 * CallForwardControlPanel, AutoAttendantControlPanel, DeviceManager).
 * Changes reach the user's other sessions and the colleagues by DataChangeEvents.
 */
package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActions implements Feature {
  static final String[] GENDERS = { null, "MALE", "FEMALE", "OTHERS" };
  static final String[] BIRTHDAY_HIDE_TYPES = { "NONE", "YEAR", "ALL" };
  /** Keys of employee.updateVoiceConfigNew kept in the voice configuration. */
  static final String[] VOICE_KEYS = { "allAutoTransferRuleTypeId", "allAutoTransferRuleSiteId",
      "allAutoTransferRuleNumber", "busyAutoTransferRuleTypeId", "busyAutoTransferRuleSiteId",
      "busyAutoTransferRuleNumber", "noAnswerAutoTransferRuleTypeId", "noAnswerAutoTransferRuleSiteId",
      "noAnswerAutoTransferRuleNumber", "languageId", "subscribeRecEmailFlag", "dndFlag", "voicePassword" };

  private StubServer server;

  @Override
  public void install(StubServer server) {
    this.server = server;
    server.action("employee.updatePassword", this::updatePassword);
    server.action("employee.changePersonalPhoto", this::changePhoto);
    server.action("employee.updatePersonalPhonesNew", this::updatePhones);
    server.action("employee.updatePersonalGender", this::updateGender);
    server.action("employee.updatePersonalBirthday", this::updateBirthday);
    server.action("employee.updatePersonalBirthdayHideType", this::updateBirthdayHideType);
    server.action("employee.getVoiceConfig", req -> req.ok(State.copy(req.user().getJSONObject("voiceConfig"))));
    server.action("employee.updateVoiceConfigNew", this::updateVoiceConfig);
    server.action("employee.setDNDFlagOn", req -> setDnd(req, true));
    server.action("employee.setDNDFlagOff", req -> setDnd(req, false));
    server.action("system.getVoiceLanguageList", req -> req.ok(new JSONArray(req.state().voiceLanguages.toString())));
    server.action("employee.getLoginDeviceList", this::loginDevices);
    server.action("employee.removeLoginDeviceList", this::removeLoginDevices);
    server.action("employee.getDeviceInfosAllSite", req -> req.ok(new JSONArray(req.user().getJSONArray("deviceInfos").toString())));
    server.action("employee.updateDeviceInfosAllSite", this::updateDeviceInfos);
    server.action("employee.deleteDevice", this::deleteDevice);
  }

  private List<Session> otherSessions(Request req) {
    List<Session> out = new ArrayList<Session>(server.sessionsOf(req.userId()));
    out.remove(req.session);
    return out;
  }

  /** A new password of at least 4 characters; the user's other sessions must log in again. */
  private void updatePassword(Request req) throws Exception {
    String pw = req.para.optString("password", "");
    if (pw.trim().length() < 4) {
      req.fail(-1, "password too short");
      return;
    }
    req.user().put("password", pw);
    req.ok(null);
    server.sendDataChange(otherSessions(req), "PW_CHANGED", "UPD", String.valueOf(req.userId()), null);
  }

  private void changePhoto(Request req) throws Exception {
    JSONObject emp = req.user();
    String account = req.para.optString("employeeAccount", emp.getString("account"));
    String photo = req.para.optString("photoString", "");
    if (!account.equalsIgnoreCase(emp.getString("account")) || photo.isEmpty()) {
      req.fail(-1, "not allowed");
      return;
    }
    req.state().photos.put("employee/" + req.userId(), Base64.getMimeDecoder().decode(photo));
    emp.put("photoFlag", true);
    emp.put("personalPhotoTimestamp", req.state().now());
    req.ok(null);
    DirectoryActions.employeeChanged(server, emp);
  }

  /** The client sends mobile and home numbers; office numbers are the company's and stay. */
  private void updatePhones(Request req) throws Exception {
    JSONObject emp = req.user();
    JSONArray next = new JSONArray();
    JSONArray old = emp.optJSONArray("telephones");
    for (int i = 0; old != null && i < old.length(); i++) {
      if ("OFFICE".equals(old.getJSONObject(i).optString("type"))) {
        next.put(old.getJSONObject(i));
      }
    }
    JSONArray given = ContactActions.phones(req.para.optJSONArray("phones"));
    for (int i = 0; i < given.length(); i++) {
      if (!"OFFICE".equals(given.getJSONObject(i).getString("type"))) {
        next.put(given.getJSONObject(i));
      }
    }
    emp.put("telephones", next);
    req.ok(null);
    DirectoryActions.employeeChanged(server, emp);
  }

  private void updateGender(Request req) throws Exception {
    int g = req.para.optInt("gender", 0);
    if (g < 1 || g >= GENDERS.length) {
      req.fail(-1, "bad gender");
      return;
    }
    req.user().put("gender", GENDERS[g]);
    req.ok(null);
    DirectoryActions.employeeChanged(server, req.user());
  }

  /** birthday "yyyy-MM-dd"; blank clears it. */
  private void updateBirthday(Request req) throws Exception {
    JSONObject emp = req.user();
    String b = req.para.optString("birthday", "").trim();
    if (b.isEmpty()) {
      emp.remove("birthDayStr");
      emp.remove("birthDay");
    } else {
      SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
      f.setLenient(false);
      f.setTimeZone(TimeZone.getTimeZone("UTC"));
      long ms;
      try {
        ms = f.parse(b).getTime();
      } catch (java.text.ParseException e) {
        req.fail(-1, "bad birthday");
        return;
      }
      emp.put("birthDayStr", b);
      emp.put("birthDay", ms);
    }
    req.ok(null);
    DirectoryActions.employeeChanged(server, emp);
  }

  private void updateBirthdayHideType(Request req) throws Exception {
    int t = req.para.optInt("birthdayHideType", -1);
    if (t < 0 || t >= BIRTHDAY_HIDE_TYPES.length) {
      req.fail(-1, "bad hide type");
      return;
    }
    req.user().put("birthdayHideType", BIRTHDAY_HIDE_TYPES[t]);
    req.ok(null);
    DirectoryActions.employeeChanged(server, req.user());
  }

  private void sendVoiceConfig(long empId) throws JSONException {
    JSONObject vc = State.copy(server.state.employee(empId).getJSONObject("voiceConfig"));
    server.sendDataChange(server.sessionsOf(empId), "VOICE_CONFIG", "UPD", String.valueOf(empId), vc);
  }

  /** The whole forwarding set is sent each time: a rule without site or number loses them. */
  private void updateVoiceConfig(Request req) throws Exception {
    String pw = req.para.optString("voicePassword", "");
    if (!pw.isEmpty() && !pw.matches("[0-9]+")) {
      req.fail(-1, "voice password must be digits");
      return;
    }
    JSONObject vc = req.user().getJSONObject("voiceConfig");
    for (String rule : new String[] { "all", "busy", "noAnswer" }) {
      if (req.para.has(rule + "AutoTransferRuleTypeId")) {
        vc.remove(rule + "AutoTransferRuleSiteId");
        vc.remove(rule + "AutoTransferRuleNumber");
      }
    }
    State.copyKeys(req.para, vc, VOICE_KEYS);
    req.ok(null);
    sendVoiceConfig(req.userId());
  }

  private void setDnd(Request req, boolean on) throws Exception {
    req.user().getJSONObject("voiceConfig").put("dndFlag", on);
    req.ok(null);
    server.sendDataChange(server.sessionsOf(req.userId()), "DND", "UPD", String.valueOf(req.userId()),
        new JSONObject().put("dndFlag", on));
  }

  /** The devices logged in as the user now: one per session. */
  private void loginDevices(Request req) throws Exception {
    JSONArray out = new JSONArray();
    for (Session s : server.sessionsOf(req.userId())) {
      JSONObject p = s.loginPara();
      JSONObject d = new JSONObject();
      d.put("deviceName", p.optString("deviceName", ""));
      d.put("deviceUniqueId", p.optString("deviceUniqueId", ""));
      d.put("appType", String.valueOf(p.opt("appType") == null ? "" : p.opt("appType")));
      d.put("loginSip", p.optString("loginSip", ""));
      d.put("loginSiteId", p.optLong("loginSiteId", -1));
      d.put("productType", String.valueOf(p.opt("productType") == null ? "0" : p.opt("productType")));
      out.put(d);
    }
    req.ok(out);
  }

  /** Forces the named devices of the user out: each is told FORCE_LOGOUT with its id and logs out. */
  private void removeLoginDevices(Request req) throws Exception {
    JSONArray ids = req.para.optJSONArray("deviceUniqueIdList");
    List<String> known = new ArrayList<String>();
    for (Session s : server.sessionsOf(req.userId())) {
      known.add(s.deviceUniqueId());
    }
    List<String> gone = new ArrayList<String>();
    for (int i = 0; ids != null && i < ids.length(); i++) {
      String id = ids.getString(i);
      if (known.contains(id) && !id.equals(req.session.deviceUniqueId())) {
        gone.add(id);
      }
    }
    if (gone.isEmpty()) {
      req.fail(-1, "no such device");
      return;
    }
    req.ok(null);
    for (String id : gone) {
      server.sendDataChange(server.sessionsOf(req.userId()), "MOBILE_DEVICE", "FORCE_LOGOUT", id, null);
    }
  }

  /** Updates the ring / register flags of the user's own devices. */
  private void updateDeviceInfos(Request req) throws Exception {
    JSONArray mine = req.user().getJSONArray("deviceInfos");
    JSONArray given = req.para.optJSONArray("sites");
    int changed = 0;
    for (int i = 0; given != null && i < given.length(); i++) {
      JSONObject gs = given.getJSONObject(i);
      JSONArray gd = gs.optJSONArray("deviceInfos");
      for (int j = 0; gd != null && j < gd.length(); j++) {
        JSONObject d = findDevice(mine, gs.optLong("siteId", -1), gd.getJSONObject(j).optString("deviceId"));
        if (d != null) {
          State.copyKeys(gd.getJSONObject(j), d, "registerFlag", "ringInFlag", "ringOutFlag");
          changed++;
        }
      }
    }
    if (changed == 0) {
      req.fail(-1, "no such device");
      return;
    }
    req.ok(null);
    server.sendDataChange(server.sessionsOf(req.userId()), "DEVICE_INFO", "UPD", String.valueOf(req.userId()), null);
  }

  private static JSONObject findDevice(JSONArray sites, long siteId, String deviceId) throws JSONException {
    for (int i = 0; i < sites.length(); i++) {
      JSONObject s = sites.getJSONObject(i);
      if (s.optLong("siteId") != siteId) {
        continue;
      }
      JSONArray ds = s.optJSONArray("deviceInfos");
      for (int j = 0; ds != null && j < ds.length(); j++) {
        if (ds.getJSONObject(j).optString("deviceId").equals(deviceId)) {
          return ds.getJSONObject(j);
        }
      }
    }
    return null;
  }

  private void deleteDevice(Request req) throws Exception {
    JSONArray sites = req.user().getJSONArray("deviceInfos");
    String deviceId = req.para.optString("deviceId", "");
    long siteId = req.para.optLong("siteId", -1);
    boolean removed = false;
    for (int i = 0; i < sites.length(); i++) {
      JSONObject s = sites.getJSONObject(i);
      JSONArray ds = s.optJSONArray("deviceInfos");
      if (s.optLong("siteId") != siteId || ds == null) {
        continue;
      }
      JSONArray next = new JSONArray();
      for (int j = 0; j < ds.length(); j++) {
        if (ds.getJSONObject(j).optString("deviceId").equals(deviceId)) {
          removed = true;
        } else {
          next.put(ds.getJSONObject(j));
        }
      }
      s.put("deviceInfos", next);
    }
    if (!removed) {
      req.fail(-1, "no such device");
      return;
    }
    req.ok(null);
    server.sendDataChange(server.sessionsOf(req.userId()), "EMP_DEVICE", "DEL", deviceId, null);
  }
}

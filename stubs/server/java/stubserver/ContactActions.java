/*
 * Stand-in for the UC server's personal address book: the user's external contacts (list,
 * incremental list, deleted list, add / modify / delete / photo) and his groups (list, deleted
 * list, add / modify / delete; "My favorites" and "My chat rooms" hold the favourites), with the
 * CONTACT / GROUP DataChangeEvents to the user's sessions and contact photos over HTTPS (client:
 * WebAgent contact.* and group.*, ContactManager, GetGroupDataTask).
 */
package stubserver;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactActions implements Feature {
  /** Member types of a group (LiteGroupMember). */
  static final String[] MEMBER_TYPES = { "EMPLOYEE", "CONTACT", "CHATROOM" };

  private StubServer server;

  @Override
  public void install(StubServer server) {
    this.server = server;
    server.action("contact.getMyContactList", this::contactList);
    server.action("contact.getDeletedContactList",
        req -> req.ok(State.deletedSince(req.state().deletedContacts, req.userId(), req.para.optLong("timeStamp", -1))));
    server.action("contact.addContactInfoNew", this::addContact);
    server.action("contact.modifyContactInfoNew", this::modifyContact);
    server.action("contact.changePersonalPhoto", this::contactPhoto);
    server.action("contact.deleteContactInfo", this::deleteContacts);

    server.action("group.getMyGroupList", this::groupList);
    server.action("group.getDeletedGroupList",
        req -> req.ok(State.deletedSince(req.state().deletedGroups, req.userId(), req.para.optLong("timeStamp", -1))));
    server.action("group.addGroupInfo", this::addGroup);
    server.action("group.modifyGroupInfo", this::modifyGroup);
    server.action("group.deleteGroupInfo", this::deleteGroups);

    server.route("/ucrm/contact/showPhoto", this::photo);
    server.route("/ucrm/contact/showBigPhoto", this::photo);
  }

  // ---- external contacts ----

  private List<JSONObject> contactsOf(State state, long ownerId) throws JSONException {
    List<JSONObject> out = new ArrayList<JSONObject>();
    for (JSONObject c : state.contacts.values()) {
      if (c.getLong("ownerId") == ownerId) {
        out.add(c);
      }
    }
    return out;
  }

  private void contactList(Request req) throws Exception {
    List<JSONObject> mine = contactsOf(req.state(), req.userId());
    req.ok(State.changedSince(mine, req.para.optLong("timeStamp", -1), "ownerId"));
  }

  /** LiteTeleNumber list from the client's phones [{number, type}]. */
  static JSONArray phones(JSONArray in) throws JSONException {
    JSONArray out = new JSONArray();
    for (int i = 0; in != null && i < in.length(); i++) {
      JSONObject p = in.getJSONObject(i);
      String number = p.optString("number", "").trim();
      if (!number.isEmpty()) {
        out.put(new JSONObject().put("type", p.optString("type", "MOBILE")).put("number", number));
      }
    }
    return out;
  }

  private void applyContactFields(JSONObject c, JSONObject p) throws JSONException {
    State.copyKeys(p, c, "name", "company", "organization", "title", "email", "birthDayStr");
    if (p.has("phones")) {
      c.put("telephones", phones(p.optJSONArray("phones")));
    }
  }

  private void setContactPhoto(State state, JSONObject c, String photoString, long t) throws JSONException {
    state.photos.put("contact/" + c.getLong("id"), Base64.getMimeDecoder().decode(photoString));
    c.put("photoFlag", true);
    c.put("personalPhotoTimestamp", t);
  }

  private void addContact(Request req) throws Exception {
    State state = req.state();
    String name = req.para.optString("name", "").trim();
    if (name.isEmpty()) {
      req.fail(-1, "name required");
      return;
    }
    long t = state.now();
    JSONObject c = new JSONObject();
    applyContactFields(c, req.para);
    c = state.putContact(req.userId(), c, t);
    if (!req.para.optString("photoString", "").isEmpty()) {
      setContactPhoto(state, c, req.para.getString("photoString"), t);
    }
    req.ok(State.without(c, "ownerId"));
    server.sendDataChange(server.sessionsOf(req.userId()), "CONTACT", "INS", String.valueOf(c.getLong("id")), null);
  }

  private JSONObject ownContact(Request req) throws JSONException {
    JSONObject c = req.state().contacts.get(req.para.optLong("contactId", -1));
    return c != null && c.getLong("ownerId") == req.userId() ? c : null;
  }

  private void modifyContact(Request req) throws Exception {
    JSONObject c = ownContact(req);
    if (c == null) {
      req.fail(-1, "no such contact");
      return;
    }
    applyContactFields(c, req.para);
    c.put("lastUpdateTime", req.state().now());
    req.ok(null);
    server.sendDataChange(server.sessionsOf(req.userId()), "CONTACT", "UPD", String.valueOf(c.getLong("id")), null);
  }

  private void contactPhoto(Request req) throws Exception {
    JSONObject c = ownContact(req);
    if (c == null || req.para.optString("photoString", "").isEmpty()) {
      req.fail(-1, "no such contact");
      return;
    }
    long t = req.state().now();
    setContactPhoto(req.state(), c, req.para.getString("photoString"), t);
    c.put("lastUpdateTime", t);
    req.ok(null);
    server.sendDataChange(server.sessionsOf(req.userId()), "CONTACT", "UPD", String.valueOf(c.getLong("id")), null);
  }

  /** Deletes the user's contacts; they leave his groups too and show in the deleted list. */
  private void deleteContacts(Request req) throws Exception {
    State state = req.state();
    List<String> done = new ArrayList<String>();
    long t = state.now();
    for (long id : State.parseIds(req.para.optString("contactIds"))) {
      JSONObject c = state.contacts.get(id);
      if (c == null || c.getLong("ownerId") != req.userId()) {
        continue;
      }
      state.contacts.remove(id);
      state.photos.remove("contact/" + id);
      state.deletedContacts.add(new JSONObject().put("id", id).put("ownerId", req.userId()).put("time", t));
      done.add(String.valueOf(id));
    }
    if (done.isEmpty()) {
      req.fail(-1, "no such contact");
      return;
    }
    req.ok(null);
    List<Session> mine = server.sessionsOf(req.userId());
    server.sendDataChange(mine, "CONTACT", "DEL", String.join(",", done), null);
    List<String> changedGroups = new ArrayList<String>();
    for (JSONObject g : groupsOf(state, req.userId())) {
      if (removeMembers(g, "CONTACT", done)) {
        g.put("lastUpdateTime", t);
        changedGroups.add(String.valueOf(g.getLong("id")));
      }
    }
    if (!changedGroups.isEmpty()) {
      server.sendDataChange(mine, "GROUP", "UPD", String.join(",", changedGroups), null);
    }
  }

  private boolean photo(HttpCall call) throws Exception {
    String id = call.param("contactId");
    byte[] img;
    synchronized (server.state) {
      img = id == null ? null : server.state.photos.get("contact/" + id.trim());
    }
    if (img == null) {
      return false;
    }
    call.sendImage(img);
    return true;
  }

  // ---- groups ----

  private List<JSONObject> groupsOf(State state, long ownerId) throws JSONException {
    List<JSONObject> out = new ArrayList<JSONObject>();
    for (JSONObject g : state.groups.values()) {
      if (g.getLong("ownerId") == ownerId) {
        out.add(g);
      }
    }
    return out;
  }

  /** Removes members of one type with the given ids; true when any went. */
  static boolean removeMembers(JSONObject g, String type, List<String> memberIds) throws JSONException {
    JSONArray members = g.getJSONArray("members");
    JSONArray next = new JSONArray();
    for (int i = 0; i < members.length(); i++) {
      JSONObject m = members.getJSONObject(i);
      if (!(type.equals(m.optString("type")) && memberIds.contains(m.optString("memberId")))) {
        next.put(m);
      }
    }
    g.put("members", next);
    return next.length() != members.length();
  }

  /** The group's new member list: [{memberId str, type EMPLOYEE/CONTACT/CHATROOM}], duplicates dropped. */
  static JSONArray members(JSONArray in) throws JSONException {
    JSONArray out = new JSONArray();
    List<String> seen = new ArrayList<String>();
    for (int i = 0; in != null && i < in.length(); i++) {
      JSONObject m = in.getJSONObject(i);
      String id = m.optString("memberId", "");
      String type = m.optString("type", "");
      if (id.isEmpty() || !List.of(MEMBER_TYPES).contains(type) || seen.contains(type + "/" + id)) {
        continue;
      }
      seen.add(type + "/" + id);
      out.put(new JSONObject().put("memberId", id).put("type", type));
    }
    return out;
  }

  private void groupList(Request req) throws Exception {
    List<JSONObject> mine = groupsOf(req.state(), req.userId());
    req.ok(State.changedSince(mine, req.para.optLong("timeStamp", -1), "ownerId"));
  }

  private void addGroup(Request req) throws Exception {
    String name = req.para.optString("name", "").trim();
    if (name.isEmpty()) {
      req.fail(-1, "name required");
      return;
    }
    for (JSONObject g : groupsOf(req.state(), req.userId())) {
      if (g.getString("name").equals(name)) {
        req.fail(-1, "group exists");
        return;
      }
    }
    JSONObject g = new JSONObject().put("name", name).put("members", members(req.para.optJSONArray("members")));
    g = req.state().putGroup(req.userId(), g, req.state().now());
    req.ok(State.without(g, "ownerId"));
    server.sendDataChange(server.sessionsOf(req.userId()), "GROUP", "INS", String.valueOf(g.getLong("id")), null);
  }

  private void modifyGroup(Request req) throws Exception {
    JSONObject g = req.state().groups.get(req.para.optLong("groupId", -1));
    if (g == null || g.getLong("ownerId") != req.userId()) {
      req.fail(-1, "no such group");
      return;
    }
    String name = req.para.optString("name", "").trim();
    if (!name.isEmpty()) {
      g.put("name", name);
    }
    if (req.para.has("members")) {
      g.put("members", members(req.para.optJSONArray("members")));
    }
    g.put("lastUpdateTime", req.state().now());
    req.ok(null);
    server.sendDataChange(server.sessionsOf(req.userId()), "GROUP", "UPD", String.valueOf(g.getLong("id")), null);
  }

  private void deleteGroups(Request req) throws Exception {
    State state = req.state();
    long t = state.now();
    List<String> done = new ArrayList<String>();
    for (long id : State.parseIds(req.para.optString("groupIds"))) {
      JSONObject g = state.groups.get(id);
      if (g != null && g.getLong("ownerId") == req.userId()) {
        state.groups.remove(id);
        state.deletedGroups.add(new JSONObject().put("id", id).put("ownerId", req.userId()).put("time", t));
        done.add(String.valueOf(id));
      }
    }
    if (done.isEmpty()) {
      req.fail(-1, "no such group");
      return;
    }
    req.ok(null);
    server.sendDataChange(server.sessionsOf(req.userId()), "GROUP", "DEL", String.join(",", done), null);
  }
}

/*
 * Turns stored chat and customer-service messages into the one-line notice text shown in a
 * conversation, chosen by the message's numeric type and built from localized strings.
 * convertMessage is the entry point: it branches on the type, parses the content as JSON where the
 * branch needs it, and resolves user ids to display names. A caller-owned name cache is passed
 * unchanged into each contact lookup, including the two getMembers helpers, so repeated
 * conversions can reuse earlier lookups. The current user's own id, read from preferences, decides
 * between "you" and "other person" wordings.
 */
package com.torbeto.ezuc.client.util;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.client.annotation.MigratedFromMobileApp;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.sorter.NameListGenericSorter;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.db.UCDBMessage;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields and only static methods, so every call depends only on its arguments and on the
 * contact, preference and database stores it reaches through the context.
 */
@MigratedFromMobileApp
public class MessageContentUtil {

    /**
     * get from contact.
     *
     * @param context Context
     * @param userCacheMap user cache
     * @param fromJid jid
     * @return contact
     */
    public static LiteContact getFromContact(Context context, Map<String, LiteContact> userCacheMap,
            String fromJid) {
        // Looks up a contact by id, going to the cache map before ContactManager. Only non-null
        // results are stored, so an id that is not found is looked up again on every call rather
        // than cached as absent. The caller's map is changed in place.
        LiteContact contact = null;
        if (userCacheMap.containsKey(fromJid)) {
            contact = userCacheMap.get(fromJid);
        } else {
            contact = ContactManager.getContact(context, fromJid);
            if (contact != null) {
                userCacheMap.put(fromJid, contact);
            }
        }
        return contact;
    }

    /**
     * convertMessage.
     *
     * @param ctx Context
     * @param msg  message
     * @param userCacheMap map
     * @param isConfRoom isConfRoom
     * @return rContext
     */
    public static String convertMessage(final Context ctx, final Message msg,
            final Map<String, LiteContact> userCacheMap, boolean isConfRoom) {
        // Every branch below only assigns rContext, and the single return at the end adds the
        // padding. A type that matches no branch keeps the empty default and comes back as four
        // spaces.
        int msgType = msg.getMsgType();
        String rContext = "";
        // Starts from the raw content, so content that is not JSON, or JSON without a promptType
        // of 19, is shown as it is. A JSONException is logged and the raw content is kept.
        if (msgType == 201) {
            rContext = msg.getContent();
            try {
                JSONObject jsonObj = new JSONObject(msg.getContent());
                if (jsonObj.has("promptType")) {
                    int promptType = jsonObj.getInt("promptType");
                    if (promptType == 19) {
                        // mark the message as failed to send
                        UCDBMessage.updateChatMsgType(ctx, msg.getPacketId(), 318);
                        rContext = I18NUtil.getString("customer_notice_msg_send_failed");
                    }
                }
            } catch (JSONException t) {
                Log.e(MessageContentUtil.class.getSimpleName(), "ERROR:" + t.getLocalizedMessage(), t);
            }
        } else if (msgType == 311) {
            rContext = I18NUtil.getString("customer_notice_unregistration");
        } else if (msgType == 312) {
            rContext = I18NUtil.getString("customer_notice_timeout");
        } else if (msgType == 313) {
            // The self-closed wording is the default. It is replaced only when an executer is
            // present, the own user is known, and the own id differs from executer plus the
            // "@chat.example" suffix. If the own user is null, the default text stays.
            rContext = I18NUtil.getString("customer_notice_closed_by_agent_self");
            try {
                JSONObject jsonObj = new JSONObject(msg.getContent());
                if (jsonObj.has("executer")) {
                    String executor = jsonObj.getString("executer");
                    LiteContact self = PreferencesUtil.getUserInfo(ctx);
                    String executorJid = executor + "@chat.example";
                    if (self != null && !self.getJid().equals(executorJid)) {
                        String actorName = ContactManager.getContactShortName(ctx, userCacheMap, executorJid);
                        rContext = String.format(I18NUtil.getString("customer_notice_closed_by_agent_other"), actorName);
                    }
                }
            } catch (JSONException t) {
                Log.e(MessageContentUtil.class.getSimpleName(), "ERROR:" + t.getLocalizedMessage(), t);
            }
        } else if (msgType == 314) {
            // Without an executer key nothing is assigned, so the result is the padded empty
            // string.
            try {
                JSONObject jsonObj = new JSONObject(msg.getContent());
                if (jsonObj.has("executer")) {
                    String executor = jsonObj.getString("executer");
                    String actorName = executor;
                    // A missing executerType counts as "user". Only the exact value "admin" skips
                    // the contact lookup and shows the raw executer value as the name. Any other
                    // value is turned into an id and resolved to a short name.
                    String executerType = "user";
                    if (jsonObj.has("executerType")) {
                        executerType = jsonObj.getString("executerType");
                    }
                    if (!executerType.equals("admin")) {
                        String executorJid = executor + "@chat.example";
                        actorName = ContactManager.getContactShortName(ctx, userCacheMap, executorJid);
                    }
                    rContext = String.format(I18NUtil.getString("customer_notice_closed_by_admin"), actorName);
                }
            } catch (JSONException t) {
                Log.e(MessageContentUtil.class.getSimpleName(), "ERROR:" + t.getLocalizedMessage(), t);
            }
        } else if (msgType == 315) {
            // Checks transferor first, then transferee, against the own id. If the own user is
            // both, the "to you" text wins because it is assigned last. If the own user is
            // neither, the result stays empty.
            try {
                JSONObject jsonObj = new JSONObject(msg.getContent());
                if (jsonObj.has("transferor")) {
                    String transferor = jsonObj.getString("transferor");
                    String transferorJid = transferor + "@chat.example";
                    LiteContact self = PreferencesUtil.getUserInfo(ctx);
                    if (self != null && self.getJid().equals(transferorJid)) {
                        rContext = String.format(I18NUtil.getString("customer_notice_sys_reassign_from_you"));
                    }
                }
                if (jsonObj.has("transferee")) {
                    String transferee = jsonObj.getString("transferee");
                    String transfereeJid = transferee + "@chat.example";
                    LiteContact self = PreferencesUtil.getUserInfo(ctx);
                    if (self != null && self.getJid().equals(transfereeJid)) {
                        rContext = String.format(I18NUtil.getString("customer_notice_sys_reassign_to_you"));
                    }
                }
            } catch (JSONException t) {
                Log.e(MessageContentUtil.class.getSimpleName(), "ERROR:" + t.getLocalizedMessage(), t);
            }
        } else if (msgType == 316) {
            try {
                JSONObject jsonObj = new JSONObject(msg.getContent());
                // optString returns "0" when the key is missing, so only the exact string "1"
                // takes the admin path. Anything else, such as "true" or a missing key, is handled
                // as an agent transfer.
                String adminTransfer = jsonObj.optString("adminTransfer", "0");
                //admin transfer
                if ("1".equals(adminTransfer)) {
                    // getString throws JSONException when executer is missing. The catch below
                    // then logs it and leaves rContext empty for the whole admin path.
                    String executor = jsonObj.getString("executer");
                    String actorName = executor;
                    String executerType = "user";
                    if (jsonObj.has("executerType")) {
                        executerType = jsonObj.getString("executerType");
                    }
                    if (!executerType.equals("admin")) {
                        String executorJid = executor + "@chat.example";
                        actorName = ContactManager.getContactShortName(ctx, userCacheMap, executorJid);
                    }

                    // These stay null when their keys are missing, and equals(null) is false, so
                    // the matching wording is skipped rather than failing.
                    String transferorJid = null;
                    String transfereeJid = null;
                    if (jsonObj.has("transferor")) {
                        String jid = jsonObj.getString("transferor");
                        transferorJid = jid + "@chat.example";
                    }

                    if (jsonObj.has("transferee")) {
                        String jid = jsonObj.getString("transferee");
                        transfereeJid = jid + "@chat.example";
                    }
                    LiteContact self = PreferencesUtil.getUserInfo(ctx);
                    // As in the agent path, "from you" is checked after "to you" and wins when
                    // both ids equal the own id. Its text names both the admin actor and the
                    // transferee.
                    if (self != null) {
                        //reassign to self
                        if (self.getJid().equals(transfereeJid)) {
                            rContext = String.format(I18NUtil.getString("customer_notice_admin_reassign_to_you"), actorName);
                        }

                        //reassign from self
                        if (self.getJid().equals(transferorJid)) {
                            String transfereeName = ContactManager.getContactShortName(ctx, userCacheMap, transfereeJid);
                            rContext = String.format(I18NUtil.getString("customer_notice_admin_reassign_from_you")
                                    , actorName, transfereeName);
                        }
                    }
                } else {
                    //agent transfer
                    String transferorJid = null;
                    String transfereeJid = null;
                    if (jsonObj.has("transferor")) {
                        String jid = jsonObj.getString("transferor");
                        transferorJid = jid + "@chat.example";
                    }

                    if (jsonObj.has("transferee")) {
                        String jid = jsonObj.getString("transferee");
                        transfereeJid = jid + "@chat.example";
                    }

                    // In an agent transfer the name shown is always the other party: the
                    // transferor when the own user received the conversation, the transferee when
                    // the own user gave it away.
                    LiteContact self = PreferencesUtil.getUserInfo(ctx);
                    if (self != null) {
                        //reassign to self
                        if (self.getJid().equals(transfereeJid)) {
                            String actorName = ContactManager.getContactShortName(ctx, userCacheMap, transferorJid);
                            rContext = String.format(I18NUtil.getString("customer_notice_agent_reassign_to_you"), actorName);
                        }

                        //reassign from self
                        if (self.getJid().equals(transferorJid)) {
                            String actorName = ContactManager.getContactShortName(ctx, userCacheMap, transfereeJid);
                            rContext = String.format(I18NUtil.getString("customer_notice_agent_reassign_from_you"), actorName);
                        }
                    }
                }

            } catch (JSONException t) {
                Log.e(MessageContentUtil.class.getSimpleName(), "ERROR:" + t.getLocalizedMessage(), t);
            }
        } else if (msgType == 317) {
            rContext = I18NUtil.getString("customer_notice_sys_closed");
        } else if (msgType == 318) {
            rContext = I18NUtil.getString("customer_notice_msg_send_failed");
        } else if (msgType == 251 || msgType == 252) {
            // Each join and leave branch picks the conference-room or chat-room variant of the
            // same key through isConfRoom. The suffix of the key then decides how many names are
            // filled in: none, the sender, the joined member list, or both.
            rContext = String.format(isConfRoom ? I18NUtil.getString("chat_join_conf_room_you_self")
                    : I18NUtil.getString("chat_join_chat_room_you_self"));
        } else if (msgType == 253) {
            String actorName = ContactManager.getContactShortName(ctx, userCacheMap, msg.getFromJid());
            rContext = String.format(isConfRoom ? I18NUtil.getString("chat_join_conf_room_other_you")
                    : I18NUtil.getString("chat_join_chat_room_other_you"), actorName);
        } else if (msgType == 254 || msgType == 255) {
            // toJid holds a comma-separated id list here. getMembers turns it into one sorted,
            // localized list of names.
            String joinMembers = getMembers(ctx, userCacheMap, msg.getToJid());
            rContext = String.format(isConfRoom ? I18NUtil.getString("chat_join_conf_room_you_other_self")
                    : I18NUtil.getString("chat_join_chat_room_you_other_self"), joinMembers);
        } else if (msgType == 256) {
            String actorName = ContactManager.getContactShortName(ctx, userCacheMap, msg.getFromJid());
            String joinMembers = getMembers(ctx, userCacheMap, msg.getToJid());
            rContext = String.format(isConfRoom ? I18NUtil.getString("chat_join_conf_room_you_other_other")
                    : I18NUtil.getString("chat_join_chat_room_you_other_other"), actorName, joinMembers);
        } else if (msgType == 257) {
            String joinMembers = getMembers(ctx, userCacheMap, msg.getToJid());
            rContext = String.format(isConfRoom ? I18NUtil.getString("chat_join_conf_room_other_self")
                    : I18NUtil.getString("chat_join_chat_room_other_self"), joinMembers);
        } else if (msgType == 258) {
            String joinMembers = getMembers(ctx, userCacheMap, msg.getToJid());
            rContext = String.format(isConfRoom ? I18NUtil.getString("chat_join_conf_room_you_other")
                    : I18NUtil.getString("chat_join_chat_room_you_other"), joinMembers);
        } else if (msgType == 259) {
            String actorName = ContactManager.getContactShortName(ctx, userCacheMap, msg.getFromJid());
            String joinMembers = getMembers(ctx, userCacheMap, msg.getToJid());
            rContext = String.format(isConfRoom ? I18NUtil.getString("chat_join_conf_room_other_other")
                    : I18NUtil.getString("chat_join_chat_room_other_other"), actorName, joinMembers);
        } else if (msgType == 261 || msgType == 262) {
            rContext = String.format(isConfRoom ? I18NUtil.getString("chat_leave_conf_room_you_self")
                    : I18NUtil.getString("chat_leave_chat_room_you_self"));
        } else if (msgType == 263) {
            String actorName = ContactManager.getContactShortName(ctx, userCacheMap, msg.getFromJid());
            rContext = String.format(isConfRoom ? I18NUtil.getString("chat_leave_conf_room_other_you")
                    : I18NUtil.getString("chat_leave_chat_room_other_you"), actorName);
        } else if (msgType == 264 || msgType == 265) {
            String joinMembers = getMembers(ctx, userCacheMap, msg.getToJid());
            rContext = String.format(isConfRoom ? I18NUtil.getString("chat_leave_conf_room_you_other_self")
                    : I18NUtil.getString("chat_leave_chat_room_you_other_self"), joinMembers);
        } else if (msgType == 266) {
            String actorName = ContactManager.getContactShortName(ctx, userCacheMap, msg.getFromJid());
            String joinMembers = getMembers(ctx, userCacheMap, msg.getToJid());
            rContext = String.format(isConfRoom ? I18NUtil.getString("chat_leave_conf_room_you_other_other")
                    : I18NUtil.getString("chat_leave_chat_room_you_other_other"), actorName, joinMembers);
        } else if (msgType == 267) {
            String joinMembers = getMembers(ctx, userCacheMap, msg.getToJid());
            rContext = String.format(isConfRoom ? I18NUtil.getString("chat_leave_conf_room_other_self")
                    : I18NUtil.getString("chat_leave_chat_room_other_self"), joinMembers);
        } else if (msgType == 268) {
            String joinMembers = getMembers(ctx, userCacheMap, msg.getToJid());
            rContext = String.format(isConfRoom ? I18NUtil.getString("chat_leave_conf_room_you_other")
                    : I18NUtil.getString("chat_leave_chat_room_you_other"), joinMembers);
        } else if (msgType == 269) {
            // Both names are resolved before the check, even though only one is used on each path.
            String actorName = ContactManager.getContactShortName(ctx, userCacheMap, msg.getFromJid());
            String joinMembers = getMembers(ctx, userCacheMap, msg.getToJid());
            // When sender and target are the same non-null id, the one-argument "other_self"
            // wording is used with the member list. Otherwise the two-argument wording names the
            // actor and the members.
            if (msg.getFromJid() != null && msg.getToJid() != null && msg.getFromJid().equals(msg.getToJid())) {
                rContext = String.format(isConfRoom ? I18NUtil.getString("chat_leave_conf_room_other_self")
                        : I18NUtil.getString("chat_leave_chat_room_other_self"), joinMembers);
            } else {
                rContext = String.format(isConfRoom ? I18NUtil.getString("chat_leave_conf_room_other_other")
                        : I18NUtil.getString("chat_leave_chat_room_other_other"), actorName, joinMembers);
            }
        } else if (msgType == 213) {
            // Returns the same self-join text as 251/252 but without passing it through
            // String.format.
            rContext = isConfRoom ? I18NUtil.getString("chat_join_conf_room_you_self")
                    : I18NUtil.getString("chat_join_chat_room_you_self");
        } else if (msgType == 210) {
            try {
                // The content is expected to be a JSON array of ids. For example, ["a@x","b@x"]
                // gives two names in the two-argument join text, and ["a@x"] gives the one-name
                // text.
                final Type listType = new TypeToken<List<String>>() {
                }.getType();
                List<String> jidList = new Gson().fromJson(msg.getContent(), listType);
                if (jidList.size() == 2) {
                    String fromJid = jidList.get(0);
                    String toJid = jidList.get(1);
                    String name1 = ContactManager.getContactShortName(ctx, userCacheMap, fromJid);
                    String name2 = ContactManager.getContactShortName(ctx, userCacheMap, toJid);
                    rContext = String.format(isConfRoom ? I18NUtil.getString("chat_join_conf_room_other_other")
                            : I18NUtil.getString("chat_join_chat_room_other_other"), name1, name2);
                } else if (jidList.size() == 1) {
                    String fromJid = jidList.get(0);
                    String name = ContactManager.getContactShortName(ctx, userCacheMap, fromJid);
                    rContext = String.format(isConfRoom ? I18NUtil.getString("chat_join_conf_room_other_self")
                            : I18NUtil.getString("chat_join_chat_room_other_self"), name);
                } else {
                    // Any other list size, including zero, gives no text.
                    rContext = "";
                }
            } catch (Throwable t) {
                Log.e(MessageContentUtil.class.getSimpleName(), "ERROR:" + t.getLocalizedMessage(), t);
                rContext = "";
            }
        } else if (msgType == 211) {
            try {
                // Non-null content is parsed by Gson as a single JSON string holding the joining
                // user's id. Null content falls back to the self-join text instead.
                if (msg.getContent() != null) {
                    final Type strType = new TypeToken<String>() {
                    }.getType();
                    String fromJid = new Gson().fromJson(msg.getContent(), strType);
                    String name = ContactManager.getContactShortName(ctx, userCacheMap, fromJid);
                    rContext = String.format(isConfRoom ? I18NUtil.getString("chat_join_conf_room_other_you")
                            : I18NUtil.getString("chat_join_chat_room_other_you"), name);
                } else {
                    rContext = isConfRoom ? I18NUtil.getString("chat_join_conf_room_you_self")
                            : I18NUtil.getString("chat_join_chat_room_you_self");
                }
            } catch (Throwable t) {
                Log.e(MessageContentUtil.class.getSimpleName(), "ERROR:" + t.getLocalizedMessage(), t);
                rContext = "";
            }
        } else if (msgType == 212) {
            try {
                final Type listType = new TypeToken<List<String>>() {
                }.getType();
                // Uses the List overload of getMembers, which gives an empty member string when
                // the list is null.
                List<String> jidList = new Gson().fromJson(msg.getContent(), listType);
                String joinMembers = getMembers(ctx, userCacheMap, jidList);
                rContext = String.format(isConfRoom ? I18NUtil.getString("chat_join_conf_room_you_other")
                        : I18NUtil.getString("chat_join_chat_room_you_other"), joinMembers);
            } catch (Throwable t) {
                Log.e(MessageContentUtil.class.getSimpleName(), "ERROR:" + t.getLocalizedMessage(), t);
                rContext = "";
            }
        } else if (msgType == 214) {
            // Types 214 and 216 resolve the sender's name. Type 215 needs no name because it
            // describes the own user leaving.
            String name = ContactManager.getContactShortName(ctx, userCacheMap, msg.getFromJid());
            rContext = String.format(isConfRoom ? I18NUtil.getString("chat_leave_conf_room_other_self")
                    : I18NUtil.getString("chat_leave_chat_room_other_self"), name);
        } else if (msgType == 215) {
            rContext = String.format(isConfRoom ? I18NUtil.getString("chat_leave_conf_room_you_self")
                    : I18NUtil.getString("chat_leave_chat_room_you_self"));
        } else if (msgType == 216) {
            String name = ContactManager.getContactShortName(ctx, userCacheMap, msg.getFromJid());
            rContext = String.format(isConfRoom ? I18NUtil.getString("chat_leave_conf_room_other_you")
                    : I18NUtil.getString("chat_leave_chat_room_other_you"), name);
        } else if (msgType == 231) {
            rContext = String.format(I18NUtil.getString("chat_meetme_join_chat_room"));
        } else if (msgType == 232) {
            String name = ContactManager.getContactShortName(ctx, userCacheMap, msg.getFromJid());
            // When the short-name lookup returns null, the raw message content plus one trailing
            // space is used as the name instead.
            if (name == null) {
                name = msg.getContent() + " ";
            }
            rContext = String.format(I18NUtil.getString("chat_meetme_join_chat_room_other")
                    , name);
        } else if (msgType == 233) {
            rContext = String.format(I18NUtil.getString("chat_meetme_leave_chat_room"));
        } else if (msgType == 234) {
            String name = ContactManager.getContactShortName(ctx, userCacheMap, msg.getFromJid());
            if (name == null) {
                name = msg.getContent() + " ";
            }
            rContext = String.format(I18NUtil.getString("chat_meetme_leave_chat_room_other")
                    , name);
        }
        // Pads the text with two spaces on each side. For example, "X left" becomes "  X left  ",
        // and an empty result becomes four spaces.
        return "  " + rContext + "  ";
    }

    /**
     * Expects a non-null, comma-separated id string such as "a@x,b@x". Each part is resolved
     * through the shared cache to a short name, with no trimming, so a space after a comma stays
     * part of the next id.
     */
    private static String getMembers(final Context ctx,
                                     final Map<String, LiteContact> userCacheMap,
                                     String memberJid) {
        StringBuffer nameListBuffer = new StringBuffer();

        // join all member into a list
        ArrayList<String> nameList = new ArrayList<String>();
        String[] toJidAry = memberJid.split(",");
        for (int k = 0; toJidAry != null && k < toJidAry.length; k++) {
            nameList.add(ContactManager.getContactShortName(ctx, userCacheMap, toJidAry[k]));
        }
        // Sorting happens after lookup, so the order follows NameListGenericSorter over display
        // names, not the order of the ids. Duplicate ids give duplicate names.
        Collections.sort(nameList, new NameListGenericSorter());

        // The separator comes from the "comma" resource, so the list follows the current locale's
        // punctuation. It goes only between names: three names A, B, C join as A + comma + B +
        // comma + C.
        String comma = I18NUtil.getString("comma");
        for (int k = 0; k < nameList.size(); k++) {
            String name = nameList.get(k);
            if (k != 0) {
                nameListBuffer.append(comma);
            }
            nameListBuffer.append(name);
        }

        return (nameListBuffer.toString());
    }

    /**
     * Same lookup, sort and join as the String overload, but takes an already parsed list. A null
     * list skips the loop and returns an empty string.
     */
    private static String getMembers(final Context ctx,
                                     final Map<String, LiteContact> userCacheMap,
                                     List<String> jidList) {
        StringBuffer nameListBuffer = new StringBuffer();

        // join all member into a list
        ArrayList<String> nameList = new ArrayList<String>();
        // The null check sits in the loop condition, so a null list never reaches size() and the
        // method returns an empty string.
        for (int k = 0; jidList != null && k < jidList.size(); k++) {
            nameList.add(ContactManager.getContactShortName(ctx, userCacheMap, jidList.get(k)));
        }
        Collections.sort(nameList, new NameListGenericSorter());

        String comma = I18NUtil.getString("comma");
        for (int k = 0; k < nameList.size(); k++) {
            String name = nameList.get(k);
            if (k != 0) {
                nameListBuffer.append(comma);
            }
            nameListBuffer.append(name);
        }
        return (nameListBuffer.toString());
    }
}

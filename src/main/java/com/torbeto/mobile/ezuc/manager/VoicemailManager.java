/*
 * Turns voicemail and call-recording data from chat messages or the voice-message database into
 * VoiceItem objects, works out their local or cached mp3 files, and deletes them.
 * getVoiceItemByMessage prefers the JSON props on a message and falls back to a lookup by packet
 * id. The delete path removes the local file or cached copy and the database row. For server-side
 * items it can also record a remote mark and ask WebAgent to delete them on the server. When the
 * item has a packet id, it then clears the linked chat message and broadcasts the change.
 */
package com.torbeto.mobile.ezuc.manager;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.util.DateTimeUtil;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.bean.VoiceItem;
import com.torbeto.mobile.ezuc.db.UCDBMessage;
import com.torbeto.mobile.ezuc.db.UCDBRemoteMark;
import com.torbeto.mobile.ezuc.db.UCDBVoiceMsg;
import com.torbeto.mobile.ezuc.manager.task.GetVoiceDataTask;
import com.torbeto.mobile.ezuc.util.BroadcastUtil;
import com.torbeto.mobile.ezuc.util.MediaFileUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class VoicemailManager {

    /**
     * JSON keys read by parse from the "vm" or "record" object inside a message's props.
     */
    public static final String VOICE_BTIME = "startTime";
    public static final String VOICE_ETIME = "endTime";
    public static final String VOICE_READ = "read";
    public static final String VOICE_LISTEN = "listen";
    public static final String VOICE_URL = "url";
    public static final String VOICE_ID = "id";
    public static final String VOICE_JID = "jid";
    public static final String VOICE_CTYPE = "callerType";
    public static final String VOICE_PHONE = "callerIdNumber";
    public static final String VOICE_DBID = "callerDbId";
    public static final String VOICE_SITE = "callerSite";
    public static final String VOICE_NAME = "callerIdName";
    public static final String VOICE_DURATION = "duration";
    public static final String VOICE_PACKET_ID = "packetId";
    public static final String VOICE_OWNER_DIAL_OUT_FLAG = "ownerDialOutFlag";

    /**
     * A group 2 url is always used as a file path, and a group 1 url only when it does not contain
     * "https:". Any other group, or a group 1 url that is null or remote, gives null.
     */
    public static File getLocalVoiceItemFile(VoiceItem voiceItem) {
        if (voiceItem.getGroup() == 2) {
            return new File(voiceItem.getUrl());
        } else if (voiceItem.getGroup() == 1){
            final String localName = voiceItem.getUrl();
            return localName != null && localName.indexOf("https:") == -1 ? new File(localName) : null;
        }
        return null;
    }

    /**
     * Group 1 caches under the recording root and group 0 under the voicemail root, both named by
     * getVoiceItemDispName. Group 2 gets null, so those items have no cached copy.
     */
    public static File getVoiceItemCacheFile(VoiceItem voiceItem) {
        if (voiceItem.getGroup() == 1) {
            File root = MediaFileUtil.getRecordingRoot(UCChatClient.context);
            return new File(root, getVoiceItemDispName(voiceItem));
        } else if (voiceItem.getGroup() == 0) {
            File root = MediaFileUtil.getVoicemailRoot(UCChatClient.context);
            return new File(root, getVoiceItemDispName(voiceItem));
        }
        return null;
    }

    /**
     * For example, group 0 with number 1001 gives "voicemail-1001-" plus the DateTimeUtil string
     * of the begin time plus ".mp3". Groups 1 and 2 share the "recording-" prefix, and any other
     * group gives "NA".
     */
    public static String getVoiceItemDispName(VoiceItem voiceItem) {
        if (voiceItem.getGroup() == 1 || voiceItem.getGroup() == 2) {
            return String.format("recording-%1$s-%2$s.mp3", voiceItem.getNumber(), DateTimeUtil.getDateTimeStr(voiceItem.getBeginTime()));
        } else if (voiceItem.getGroup() == 0) {
            return String.format("voicemail-%1$s-%2$s.mp3", voiceItem.getNumber(), DateTimeUtil.getDateTimeStr(voiceItem.getBeginTime()));
        }
        return "NA";
    }

    public static VoiceItem getVoiceItemByMessage(Context context, Message msg) {
        VoiceItem voiceItem = null;
        // Prefer the data stored in the message props.
        if (TextUtils.isNotBlank(msg.getProps())) {
            try {
                JSONObject jsonProps = new JSONObject(msg.getProps());
                voiceItem = parseMessageProps(context, jsonProps);
                // When the props carry no packet id, the message's own packet id is used, so a
                // later delete can still find and clear the chat message.
                if (voiceItem != null && TextUtils.isBlank(voiceItem.getPacketId())) {
                    voiceItem.setPacketId(msg.getPacketId());
                }
            } catch (JSONException e) {
                // Malformed props are only logged; voiceItem stays null, so the packet-id lookup
                // below still runs.
                Log.e(VoicemailManager.class.getSimpleName(), "parseMessageProps:" + msg.getProps(), e);
            }
        }

        // If parse data is null, then try to find by packet id.
        if (voiceItem == null) {
            voiceItem = UCDBVoiceMsg.getVoiceItemByPacketId(context, msg.getPacketId());
        }

        // Fill proper display name for chat-room.
        if (voiceItem != null) {
            GetVoiceDataTask.updateNameForDisp(context, voiceItem);
        }

        return voiceItem;
    }

    public static VoiceItem parseMessageProps(Context context, JSONObject props) throws JSONException {
        // "vm" is checked before "record", so props carrying both give a group 0 item. Props with
        // neither return null, and the caller falls back to the database.
        if (props.has("vm")) {
            JSONObject vm = props.getJSONObject("vm");
            if (vm != null) {
                return parse(context, vm, 0);
            }
        }

        if (props.has("record")) {
            JSONObject record = props.getJSONObject("record");
            if (record != null) {
                return parse(context, record, 1);
            }
        }
        return null;
    }

    /**
     * getLong makes startTime and endTime required, and a missing one throws JSONException. All
     * other fields fall back to defaults: read true, listened false, id -1, strings empty.
     */
    public static VoiceItem parse(Context context, JSONObject obj, int type) throws JSONException {
        VoiceItem voiceItem = new VoiceItem();
        voiceItem.setBeginTime(obj.getLong(VOICE_BTIME));
        voiceItem.setEndTime(obj.getLong(VOICE_ETIME));
        voiceItem.setGroup(type);
        voiceItem.setRead(obj.optBoolean(VOICE_READ, true));
        voiceItem.setPlayed(obj.optBoolean(VOICE_LISTEN, false));
        voiceItem.setUrl(obj.optString(VOICE_URL));
        voiceItem.setId(obj.optLong(VOICE_ID, -1));
        voiceItem.setJid(obj.optString(VOICE_JID));
        voiceItem.setType(obj.optString(VOICE_CTYPE));
        voiceItem.setNumber(obj.optString(VOICE_PHONE));
        voiceItem.setDBId(obj.optString(VOICE_DBID));
        voiceItem.setSite(obj.optString(VOICE_SITE));
        voiceItem.setName(obj.optString(VOICE_NAME));
        // The duration is given in seconds and stored in milliseconds, e.g. 45 becomes 45000.
        voiceItem.setDuration(obj.optLong(VOICE_DURATION, 0) * 1000);
        voiceItem.setPacketId(obj.optString(VOICE_PACKET_ID));
        // Only a flag value of exactly 1 marks the call as dialled out through a trunk.
        voiceItem.setOutboundTrunk(obj.optInt(VOICE_OWNER_DIAL_OUT_FLAG, 0) == 1);

        // Do not configure display name for line-type callers.
        if (!voiceItem.getType().startsWith("LINE_TYPE_")) {
            GetVoiceDataTask.configureVoiceItem(context, voiceItem);
        }
        return voiceItem;
    }

    /**
     * Loads the row by id and type and does nothing if none exists. isDeleteVoiceEmail is passed
     * on as the isDeleteRemoteItem flag.
     */
    public static void delete(Context context, long id, int type, boolean isDeleteVoiceEmail, boolean isDeleteChatEvent) {
        Log.i(VoicemailManager.class.getName(), "doDelete : id " + id + " Type :" + type);

        VoiceItem voiceItem = UCDBVoiceMsg.getVoiceItem(context, id, type);
        if (voiceItem == null) {
            // Nothing to do.
            return;
        }
        delete(context, voiceItem, isDeleteVoiceEmail, isDeleteChatEvent);
    }

    /**
     * Group 2 is always local. Other groups count as local when their url has no "https:".
     */
    public static boolean isLocalRecording(VoiceItem voiceItem) {
        boolean isLocalVoiceItem = false;
        if ((voiceItem.getGroup() == 2)) {
            isLocalVoiceItem = true;
        } else {
            isLocalVoiceItem = !voiceItem.getUrl().contains("https:");
        }
        return isLocalVoiceItem;
    }

    /**
     * Removes the file and row for the item, then handles the linked chat message.
     * isDeleteRemoteItem only matters for server-side items, and isDeleteChatEvent only when a
     * chat event id exists.
     */
    public static void delete(Context context, VoiceItem voiceItem, boolean isDeleteRemoteItem, boolean isDeleteChatEvent) {
        // Delete the local recording file.
        if (isLocalRecording(voiceItem)) {
            File localRecFile = getLocalVoiceItemFile(voiceItem);
            if (localRecFile != null && localRecFile.exists()) {
                try {
                    localRecFile.delete();
                } catch (Exception e) {
                    Log.e(VoicemailManager.class.getSimpleName(), e.getLocalizedMessage(), e);
                }
            }
            // Local items are deleted from the database by packet id rather than by id, and the
            // server is never contacted for them.
            UCDBVoiceMsg.deleteVoiceMsgByPacketId(UCChatClient.context, voiceItem.getPacketId());
            BroadcastUtil.sendVoiceRecordChangedEvent(UCChatClient.context);
        } else {
            // Delete cache file first.
            File file = getVoiceItemCacheFile(voiceItem);
            if (file != null && file.exists()) {
                file.delete();
            }

            // Delete remote object.
            if (voiceItem.getGroup() == 1) {
                UCDBVoiceMsg.deleteVoiceMsg(context, voiceItem.getId());
                BroadcastUtil.sendVoiceRecordChangedEvent(context);
                if (isDeleteRemoteItem) {
                    UCDBRemoteMark.addRemoteMark(context, 10, voiceItem.getId());
                    WebAgent.getInstance().deletePersonalRecord(String.valueOf(voiceItem.getId()));
                }
            } else if (voiceItem.getGroup() == 0) {
                UCDBVoiceMsg.deleteVoiceMsg(context, voiceItem.getId());
                BroadcastUtil.sendVoiceRecordChangedEvent(context);
                if (isDeleteRemoteItem) {
                    UCDBRemoteMark.addRemoteMark(context, 11, voiceItem.getId());
                    WebAgent.getInstance().deleteVoiceMessage(String.valueOf(voiceItem.getId()));
                }
            }
        }

        if(TextUtils.isNotBlank(voiceItem.getPacketId())) {
            // The message is read before clearSpecificChatMsg removes it, because its chat event
            // id is still needed below.
            Message msg = UCDBMessage.findMsgByPacketId(context, voiceItem.getPacketId());

            // Delete message.
            ChatRoomManager.clearSpecificChatMsg(context, voiceItem.getPacketId());

            // Mark the chat event deleted and delete it on the server.
            if (isDeleteChatEvent && msg != null && msg.getChatEventId() > 0) {
                UCDBRemoteMark.addRemoteMark(context, 8, msg.getChatEventId());
                WebAgent.getInstance().deleteChatEvent(msg.getChatEventId());
            }

            // The deletion and change events are only broadcast once the old chat-event sync has
            // finished.
            if (PreferencesUtil.isSyncOldChatEventDone(context)) {
                BroadcastUtil.sendMsgDeletedEvent(context, voiceItem.getPacketId());
                BroadcastUtil.sendMsgChangedEvent(context);
                BroadcastUtil.sendContactHistoryChangedEvent(context);
            }
        }
    }
}

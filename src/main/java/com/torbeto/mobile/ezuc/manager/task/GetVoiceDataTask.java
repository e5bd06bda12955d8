/*
 * Imports a server payload of voicemails and personal recordings. Each JSON entry is parsed into a
 * `VoiceItem`, its caller type is resolved to a line type and DB id, and the item is inserted or
 * updated in the voice message table. Before API 3, each item is also mirrored as a chat message
 * whose read and played flags are kept in step. `run` processes voicemails, then recordings, then
 * saves the server timestamp. The static helpers `configureVoiceItem` and `updateNameForDisp` map
 * caller types to line types and display names.
 */
package com.torbeto.mobile.ezuc.manager.task;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.LiteMyContact;
import com.torbeto.ezuc.bean.web.LiteConferenceRoom;
import com.torbeto.ezuc.client.util.ChatRoomUtil;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.bean.ChatRoomInfo;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.bean.VoiceItem;
import com.torbeto.mobile.ezuc.db.UCDBContact;
import com.torbeto.mobile.ezuc.db.UCDBExternalContact;
import com.torbeto.mobile.ezuc.db.UCDBMessage;
import com.torbeto.mobile.ezuc.db.UCDBVoiceMsg;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.manager.DeletedContactManager;
import com.torbeto.mobile.ezuc.manager.MeetmeManager;
import com.torbeto.mobile.ezuc.manager.PhoneMatcher;
import com.torbeto.mobile.ezuc.manager.PhoneMatcherResult;
import com.torbeto.mobile.ezuc.manager.VoicemailManager;
import com.torbeto.mobile.ezuc.util.ApiVersion;
import com.torbeto.mobile.ezuc.util.BroadcastUtil;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.PhoneNoUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetVoiceDataTask extends ExThread {
  private final JSONObject mDataObj;
  /**
   * The -1 default is always replaced by the constructor argument.
   */
  private long mTimestamp = -1;

  public GetVoiceDataTask(Context ctx, JSONObject dataObj, long returnTimeStamp) {
    super(ctx, "GetVoiceDataTask");
    mDataObj = dataObj;
    mTimestamp = returnTimeStamp;
  }

  @Override
  public void run() {
    if (mDataObj != null) {
      try {
        // If either array is missing, a `JSONException` skips both parses and the timestamp save,
        // but the change broadcast still goes out.
        JSONArray recordList = mDataObj.getJSONArray("PersonalRecord");
        JSONArray voiceList = mDataObj.getJSONArray("VoiceMessage");
        // Type 0 marks voicemails and type 1 marks recordings. The value is passed to the parser
        // and used with the item id as the DB lookup key.
        parseArray(voiceList, 0);
        parseArray(recordList, 1);

        PreferencesUtil.setTimeStamp(mCtx, "record.listVoiceMessageAndPersonalReocrd.TimeStamp",
            mTimestamp);
      } catch (JSONException e) {
        Log.e(getClass().getSimpleName(), "doParseContent", e);
      }

      BroadcastUtil.sendVoiceRecordChangedEvent(mCtx);
    }
    cleanUp();
  }

  private void parseArray(JSONArray arr, int type) {
    int size = arr.length();
    for (int i = 0; i < size; i++) {
      VoiceItem item = null;
      JSONObject props = new JSONObject();
      // 12: voice mail message, 13: recording message
      int msgType = 12;
      try {
        JSONObject obj = arr.getJSONObject(i);
        item = VoicemailManager.parse(mCtx, obj, type);
        // The message type follows the parsed item's group, not the `type` argument: group 0 gives
        // 12 and any other group gives 13.
        msgType = (item.getGroup() == 0)
                ? 12
                : 13;
        // The properties hold the item id, the raw JSON under "vm" or "record", and the message
        // type. If a put fails after parsing, the item is still processed with partial properties.
        props.put("vmId", item.getId());
        if (msgType == 12) {
          props.put("vm", obj);
        } else {
          props.put("record", obj);
        }
        props.put("message_type", msgType);
      } catch (JSONException e) {
        Log.e(VoiceItem.class.getSimpleName(), "parseArray", e);
      }
      
      // Entries whose parsing threw before `item` was assigned are skipped.
      if (item == null) {
        continue;
      }
      
      // Resolution happens before storing, so the saved item already carries its final type and DB
      // id.
      configureVoiceItem(mCtx, item);
      VoiceItem oldItem = UCDBVoiceMsg.getVoiceItem(mCtx, item.getId(), type);
      if (oldItem == null) {
        // Before API 3, a new item creates a chat message. A plain-number item (`LINE_TYPE_8`)
        // uses the number and site variant; any other type passes its name and DB id. The returned
        // packet id is kept on the item so later updates can find the message.
        if (!ApiVersion.isApi3Later()) {
          String packetId = null;
          if (item.getType().equals("LINE_TYPE_8")) {
            packetId =
                ChatRoomManager.newInboundNumRecordMsg(mCtx, item.getDuration(), item.getNumber(),
                                                       item.getSite(), item.getEndTime(),
                                                       item.isRead(), item.isPlayed(), msgType,
                                                       props, true);
          } else {
            packetId =
                ChatRoomManager.newInboundRecordMsg(mCtx, item.getDuration(), item.getNumber(),
                                                    item.getName(), item.getDBId(),
                                                    item.getDBId(), item.getEndTime(),
                                                    item.isRead(), item.isPlayed(), msgType, props,
                                                    true);
          }
          item.setPacketId(packetId);
        }

        UCDBVoiceMsg.addVoiceItem(mCtx, item);
      } else {
        if (!ApiVersion.isApi3Later()) {
          String packetId = oldItem.getPacketId();
          if (packetId != null) {
            Message msg = UCDBMessage.findMsgByPacketId(mCtx, packetId);
            if (msg != null) {
              boolean doFlagChanged = false;
              // An event fires only when a flag moves from false to true. For example, a message
              // that is not played plus an item that is played sends the event. A message already
              // played plus an item not played still writes the status but sends no event.
              if (!msg.isPlayed() && item.isPlayed()) {
                doFlagChanged = true;
              }
              if (!msg.isRead() && item.isRead()) {
                doFlagChanged = true;
              }
              UCDBMessage.updateChatRoomMsgReadPlayedStatusByPacketId(mCtx, packetId,
                                                                      item.isRead(),
                                                                      item.isPlayed());

              if (doFlagChanged) {
                BroadcastUtil.sendMsgPlayedEvent(mCtx, packetId);
              }
            }
          }
        }
        // The voice table row is updated in every existing-item case, whatever the API version.
        UCDBVoiceMsg.updateVoiceItem(mCtx, String.valueOf(item.getId()), type, item.isRead(),
                                     item.isPlayed());
      }
    }

    // This runs once per array, so a full run can broadcast twice.
    if (PreferencesUtil.isSyncOldChatEventDone(mCtx)) {
      BroadcastUtil.sendContactHistoryChangedEvent(mCtx);
      BroadcastUtil.sendMsgChangedEvent(mCtx);
    }
  }

  /**
   * Sets the display name according to the item's line type. For EMPLOYEE, LOCATION, `LINE_TYPE_1`
   * and `LINE_TYPE_2`, an unknown contact falls back to the raw number. For `LINE_TYPE_6`, the
   * name stays unchanged when no external contact is found. For `LINE_TYPE_4` and `LINE_TYPE_5`,
   * the chat or conference room title is used. Any other type is left untouched.
   */
  public static void updateNameForDisp(Context ctx, VoiceItem item) {

    if ("EMPLOYEE".equals(item.getType())) {
      if (item.getDBId() != null) {
        // The DB id must be numeric after trimming; otherwise `parseLong` throws
        // `NumberFormatException`.
        LiteContact c =
            UCDBContact.getContactByEmpId(ctx, Long.parseLong(item.getDBId().trim()));

        if (c != null) {
          item.setName(ContactManager.getContactFullName(c));
        } else {
          item.setName(item.getNumber());
        }
      }
    } else if ("LOCATION".equals(item.getType())) {
      if (item.getSite() != null && item.getNumber() != null) {
        LiteContact c = UCDBContact.getContactByLodId(ctx, item.getSite(), item.getNumber());

        if (c != null) {
          item.setName(ContactManager.getContactFullName(c));
        } else {
          item.setName(item.getNumber());
        }
      }
    } else if ("TRUNK".equals(item.getType())) {
      item.setName(PhoneNoUtil.getPhoneNumDisp(ctx, item.getSite(), item.getNumber()));
    } else if ("LINE_TYPE_1".equals(item.getType())) {
      if (item.getDBId() != null) {
        LiteContact c = ContactManager.getContact(ctx, item.getDBId());
        if (c != null) {
          item.setName(ContactManager.getContactFullName(c));
        } else {
          item.setName(item.getNumber());
        }
      }
    } else if ("LINE_TYPE_2".equals(item.getType())) {
      if (item.getDBId() != null) {
        LiteContact c = ContactManager.getContact(ctx, item.getDBId());
        if (c != null) {
          item.setName(ContactManager.getContactFullName(c));
        } else {
          item.setName(item.getNumber());
        }
      }
    } else if ("LINE_TYPE_6".equals(item.getType())) {
      if (item.getDBId() != null) {

        long contactId = JidUtil.trimExternalContactId(item.getDBId());
        LiteMyContact c = UCDBExternalContact.getExternalContactById(ctx, contactId);

        if (c != null) {
          item.setName(c.getName());
        }
      }
    } else if ("LINE_TYPE_8".equals(item.getType())) {
      // A missing name shows the raw number. Otherwise the name is replaced by the formatted
      // number rather than kept.
      if (item.getName() == null) {
        item.setName(item.getNumber());
      } else {
        item.setName(PhoneNoUtil.getPhoneNumDisp(ctx, item.getSite(), item.getNumber()));
      }
    } else if ("LINE_TYPE_4".equals(item.getType())) {
      ChatRoomInfo chatRoom = ChatRoomManager.getChatRoom(ctx, item.getDBId());
      item.setName(ChatRoomUtil.getChatRoomTitle(ctx, chatRoom));
    } else if ("LINE_TYPE_5".equals(item.getType())) {

      ChatRoomInfo chatRoom = ChatRoomManager.getChatRoom(ctx, item.getDBId());
      LiteConferenceRoom room = MeetmeManager.getStaticMeetme(ctx, item.getDBId());
      String roomTitle = ChatRoomUtil.getConfRoomTitle(ctx, chatRoom, room, false, false);
      item.setName(roomTitle);
    }

  }

  public static void configureVoiceItem(Context ctx, VoiceItem item) {

    if ("EMPLOYEE".equals(item.getType())) {
      boolean hasEmpConfigured = false;

      if (item.getJid() != null) {
        // A jid that appears in the deleted contacts is not used. Because of the else-if, the
        // numeric DB id is then not tried, and the item falls through to the number fallback.
        if (!DeletedContactManager.existDeletedContact(ctx, item.getJid())) {
          item.setType("LINE_TYPE_1");
          item.setDBId(item.getJid());
          hasEmpConfigured = true;
          // The returned contact is not used here.
          ContactManager.getContact(ctx, item.getJid());
        }
      } else if (item.getDBId() != null) {
        long dbid = Long.parseLong(item.getDBId().trim());
        LiteContact c = UCDBContact.getContactByEmpId(ctx, dbid);

        if (c != null) {
          item.setType("LINE_TYPE_1");
          item.setDBId(c.getJid());
          hasEmpConfigured = true;
        }

      }

      // If there is no number as well, the item keeps its EMPLOYEE type.
      if (!hasEmpConfigured && item.getNumber() != null) {
        item.setType("LINE_TYPE_8");
        item.setDBId(item.getNumber() + "@phonenumber");
      }

    } else if ("LOCATION".equals(item.getType())) {

      boolean hasLocationConfigured = false;
      if (item.getJid() != null) {
        // A location jid is accepted without the deleted-contact check used for employees.
        item.setType("LINE_TYPE_2");
        item.setDBId(item.getJid());
        hasLocationConfigured = true;
      } else if (item.getSite() != null && item.getNumber() != null) {
        LiteContact c = UCDBContact.getContactByLodId(ctx, item.getSite(), item.getNumber());

        if (c != null) {
          item.setType("LINE_TYPE_2");
          item.setDBId(c.getJid());
          hasLocationConfigured = true;
        }
      }

      if (!hasLocationConfigured && item.getNumber() != null) {
        item.setType("LINE_TYPE_8");
        item.setDBId(item.getNumber() + "@phonenumber");
      }

    } else {
      item.setType("LINE_TYPE_8");
      item.setDBId(item.getNumber() + "@phonenumber");

      // The item starts as a plain number and is upgraded only by a match. Types 0 and 4 give
      // `LINE_TYPE_1`, type 1 gives `LINE_TYPE_2` and type 5 gives `LINE_TYPE_6`, each taking the
      // matched jid and name. Any other type, or no result, leaves `LINE_TYPE_8`.
      PhoneMatcherResult result = PhoneMatcher.match(ctx, item.getNumber(), false);
      if (result != null) {
        if (result.getMatchType() == 0
            || result.getMatchType() == 4) {
          item.setType("LINE_TYPE_1");
          item.setDBId(result.getTargetJid());
          item.setName(result.getTargetName());
        } else if (result.getMatchType() == 1) {
          item.setType("LINE_TYPE_2");
          item.setDBId(result.getTargetJid());
          item.setName(result.getTargetName());
        } else if (result.getMatchType() == 5) {
          item.setType("LINE_TYPE_6");
          item.setDBId(result.getTargetJid());
          item.setName(result.getTargetName());
        }
      }
    }
  }

  private void cleanUp() {
    TaskController.getInstance().removeTask(this);
  }
}

/*
 * Holds shared compile-time constants and defines no methods or mutable state, so nothing here is
 * computed or called in any order. Most entries are string keys and string values; the rest are
 * integer codes and sizes, and the nested LogoutReason class groups the numeric reason codes. Some
 * strings appear under more than one constant name, so editing one value can leave an
 * equal-looking twin unchanged. Every key is matched exactly and case-sensitively by whatever
 * reads it, so spelling and case here must match the data they name.
 */
package com.torbeto.mobile.ezuc;

/**
 * Java copies the values of static final primitive and String constants initialised with literals
 * into each class that reads them, so a changed value only takes effect in callers that are
 * rebuilt.
 */
public class ActionConstants {

    public static final int TERMINATE_CONFERENCE = 200;
    /**
     * These two sizes are plain item counts with no shared base: 500 is 25 times 20, so a caller
     * moving from the old size to the new one gets 25 times as many items in each page.
     */
    public static final int MESSAGE_PAGE_SIZE_OLD = 20;
    public static final int MESSAGE_PAGE_SIZE = 500;
    public static final int READER_LOG_PAGE_SIZE = 300;

    public static final String DATA_JSON = "jsonData";

    /**
     * The four event keys are single lowercase words, unlike the camelCase FIELD_ keys below.
     */
    public static final String PHONE_EVENT_STATE = "state";
    public static final String PHONE_EVENT_ERROR = "error";
    public static final String PHONE_EVENT_LINE = "line";
    public static final String PHONE_EVENT_RESULT = "result";

    public static final String FIELD_DEVICE_COUNT = "deviceCount";
    /**
     * This holds the same string, "roomId", as KEY_ROOM_ID further down, so either name reads the
     * same entry.
     */
    public static final String FIELD_ROOM_ID = "roomId";
    public static final String FIELD_ROOM_JID = "roomJID";

    public static final String FIELD_CHAT_ID = "chatId";
    public static final String FIELD_CHAT_ARY = "chatAry";
    public static final String FIELD_MAIN_TYPE = "mainType";

    public static final String FIELD_SELF_SEND_OUT = "selfSendOut";
    public static final String FIELD_CHAT_ENTER_LEFT_RIGHT = "chatEnterLeftRight";
    public static final String FIELD_REQUEST_ID = "requestId";
    public static final String FIELD_CHAT_SENDER = "chatSender";
    public static final String FIELD_CHAT_SENDER_RESOURCE = "chatSenderResource";
    public static final String FIELD_CHAT_RECEIVER = "chatReceiver";
    public static final String FIELD_CHAT_RECEIVER_RESOURCE = "chatReceiverResource";
    public static final String FIELD_CHAT_RESOURCE = "chatResource";
    public static final String FIELD_CHAT_MESSAGE = "chatMessage";
    public static final String FIELD_CHAT_MESSAGE_TYPE = "chatMessageType";
    public static final String FIELD_CHAT_IS_OLD_EVENT = "isOldEvent";

    /**
     * The value abbreviates the constant's name ("chatMsgId", not "chatMessageId"), so the name
     * cannot be used to guess the key.
     */
    public static final String FIELD_CHAT_MESSAGE_ID = "chatMsgId";
    public static final String FIELD_CHAT_MESSAGE_PACKET_ID = "chatPacketId";
    public static final String FIELD_CHAT_MESSAGE_STATUS = "chatMsgStatus";
    public static final String FIELD_CHAT_MESSAGE_CONTENT_TYPE = "chatMessageContentType";
    public static final String FIELD_CHAT_DISPLAY_NAME = "contactDisplayName";
    public static final String FIELD_CHAT_IMAGE_PATH = "imagePath";
    /**
     * Unlike its camelCase neighbours, this key and FIELD_CHAT_IMAGE_POSTFIX are all lowercase
     * ("imageuri", "imagepostfix"), and an exact match is needed.
     */
    public static final String FIELD_CHAT_IMAGE_URI = "imageuri";
    public static final String FIELD_CHAT_IMAGE_POSTFIX = "imagepostfix";
    public static final String FIELD_CHAT_ERROR_MSG = "errorMsg";

    public static final String FIELD_CHAT_FILE_NAME = "chatFileName";
    public static final String FIELD_CHAT_FILE_CONTENT = "chatFileContent";
    public static final String FIELD_CHAT_FILE_DOWNLOAD_URL = "chatFileDownloadURL";
    /**
     * The key is the bare word "percent", with none of the "chat" prefix the other file keys
     * carry.
     */
    public static final String FIELD_CHAT_FILE_UPLOAD_PERCENT = "percent";

    public static final String FIELD_CHAT_ERROR_MESSAGE_CODE = "chatErrorMsgCode";
    public static final String FIELD_CHAT_ERROR_MESSAGE_TYPE = "chatErrorMsgType";
    public static final String FIELD_CHAT_ERROR_MESSAGE_CONTENT = "chatErrorMsgContent";
    /**
     * "contactid" and "contacttype" are all lowercase, while FIELD_CONTACT_JID is "contactJID", so
     * the three contact keys do not share one case style.
     */
    public static final String FIELD_CONTACT_ID = "contactid";
    public static final String FIELD_CONTACT_JID = "contactJID";
    public static final String FIELD_CONTACT_TYPE = "contacttype";
    public static final String FIELD_INVITER = "inviter";
    public static final String FIELD_INVITEE = "invitee";
    public static final String FIELD_ACTOR = "actor";
    public static final String FIELD_BY_SERVER = "byServer";
    public static final String FIELD_REASON = "reason";
    public static final String FIELD_GENDER = "gender";
    public static final String FIELD_BIRTHDAY = "birthday";
    public static final String FIELD_EXPIREDNOW = "expirednow";
    public static final String FIELD_PWDCHANGED = "pwdchanged";
    public static final String FIELD_EXPIREINDAYS = "expireindays";
    public static final String FIELD_HISTORY = "history";
    /**
     * Equal to KEY_USER_STATUS ("status"), so the two names refer to one key.
     */
    public static final String FIELD_STATUS = "status";
    public static final String FIELD_OWNERS = "owners";
    public static final String FIELD_ADMINS = "admins";
    public static final String FIELD_MEMBERS = "members";
    public static final String FIELD_CONFERENCE_ROOMS = "conferenceRooms";
    public static final String FIELD_MESSAGES = "messages";
    public static final String FIELD_VOICE_MESSAGES = "voiceMessages";

    public static final String FIELD_EXTENSION = "extension";
    public static final String FIELD_USER_NAME = "userName";

    public static final String FIELD_TIMESTAMP = "timeStamp";
    public static final String FIELD_MEMBERID = "memberId";
    public static final String FIELD_TYPE = "type";

    /**
     * These four keys begin with a capital letter, unlike most keys in this class.
     */
    public static final String FIELD_RECORDUNREAD = "PersonalRecordUnReadCount";
    public static final String FIELD_VOICEUNREAD = "VoiceMessageUnReadCount";


    public static final String FIELD_VOICELIST = "VoiceMessage";
    public static final String FIELD_RECORDLIST = "PersonalRecord";

    /**
     * The KEY_ strings below use camelCase; KEY_ROOM_ID duplicates FIELD_ROOM_ID and
     * KEY_USER_STATUS duplicates FIELD_STATUS.
     */
    public static final String KEY_CALLER_TYPE = "callerType";
    public static final String KEY_CHATROOM_ID = "chatRoomId";
    public static final String KEY_CALLER_DB_ID = "callerDbId";
    public static final String KEY_CALLER_SITE_ID = "callerSiteId";
    public static final String KEY_CALLER_JID = "callerJid";
    public static final String KEY_CALLER_ID_NUMBER_SITE = "callerIdNumberSite";
    public static final String KEY_CALLER_EXT = "callerExt";
    public static final String KEY_CALLER_NAME = "callerName";
    public static final String KEY_CALLER_INBOUND_INFO = "callerInboundInfo";
    public static final String KEY_CALLER_INBOUND_PATTERN = "callerInboundPattern";
    public static final String KEY_USER_STATUS = "status";
    public static final String KEY_JID = "jid";
    public static final String KEY_USER_NUM = "userNum";
    public static final String KEY_ROOM_NO = "roomNo";
    public static final String KEY_ROOM_ID = "roomId";
    public static final String KEY_ROOM_NAME = "roomName";
    public static final String KEY_CALLER_ID_NAME = "callerIdName";
    public static final String KEY_CALLER_ID_NUM = "callerIdNum";


    /**
     * The four caller-type values are uppercase words, so a comparison against them is
     * case-sensitive.
     */
    public static final String CALLER_TYPE_EMPLOYEE = "EMPLOYEE";
    public static final String CALLER_TYPE_TRUNK = "TRUNK";
    public static final String CALLER_TYPE_CONFERENCE = "CONFERENCE";
    public static final String CALLER_TYPE_LOCATION = "LOCATION";

    /**
     * Each BL key's string equals its constant's name, e.g. KEY_BL_AUTO_ANSWER is
     * "BL_AUTO_ANSWER".
     */
    public static final String KEY_BL_CALLER_SITE = "BL_CALLER_SITE";
    public static final String KEY_BL_AUTO_ANSWER = "BL_AUTO_ANSWER";
    public static final String KEY_BL_CALLER_TYPE = "BL_CALLER_TYPE";
    public static final String KEY_BL_CALLER_NAME = "BL_CALLER_NAME";
    public static final String KEY_BL_CALLER_DBID = "BL_CALLER_DBID";
    public static final String KEY_BL_CALLER_EXT = "BL_CALLER_EXT";
    public static final String KEY_BL_CALLER_ORG_NUMBER = "BL_CALLER_ORG_NUMBER";

    public static final String KEY_BL_MAKE_CALL = "BL_MAKE_CALL";

    public static final String KEY_EXPIRETIME = "expireTime";
    public static final String KEY_CONTACTRECORDS = "contactRecords";

    //for chat message
    public static final String KEY_MSG_TYPE = "message_type";
    /**
     * The keys here mix styles: KEY_MSG_TYPE uses an underscore ("message_type"),
     * KEY_MSG_MIME_TYPE is camelCase and the rest are single lowercase words.
     */
    public static final String KEY_MSG_DURATION = "duration";
    public static final String KEY_MSG_MIME_TYPE = "mimeType";
    public static final String KEY_MSG_TITLE = "title";
    public static final String KEY_MSG_LATITUDE = "latitude";
    public static final String KEY_MSG_LONGITUDE = "longitude";

    /**
     * Each reason code is distinct, so every code maps back to one name and all of them can serve
     * as case labels in one switch. The codes fall into separate bands: 1 to 14, then 20, 90, 101
     * and 102, 1000, 2001 to 2003, 3001 and 3002, and 4001 and 4002.
     */
    public static class LogoutReason {
        /**
         * NONE is the only negative code; all others are positive.
         */
        public static final int NONE = -1;
        public static final int ACCOUNT_AUTH_FAILED = 1;
        public static final int ENTERPRISE_NOT_EXIST = 2;
        public static final int USER_DISABLED = 3;
        public static final int USER_LOCKED = 4;
        public static final int PASSWORD_EXPIRED = 5;
        public static final int PASSWORD_AUTH_FAILED = 6;
        public static final int PASSWORD_NO_PERMISSION = 7;
        public static final int LICENSE_INSUFFICIENT = 8;
        public static final int ACCOUNT_NO_PERMISSION = 9;
        public static final int LICENSE_EXPIRED = 10;
        public static final int SESSION_CANCEL = 11;
        public static final int NO_PBX_AREA = 12;
        public static final int NO_EXT_CONFIG = 13;
        public static final int MAC_AUTH_FAILED = 14;
        public static final int AUTH_FAILED = 90;
        public static final int FORCE_LOGOUT = 101;// identifies a forced logout
        public static final int FORCE_LOGOUT_BY_ADMIN = 102;// identifies a forced logout by admin
        /**
         * Declared after 102 though its value, 20, sits between the 1–14 band and 90, so the
         * declaration order here is not numeric order.
         */
        public static final int ACCOUNT_CHANGED = 20;
        public static final int GENERAL = 1000;
        public static final int MANUAL_LOGOUT = 2001;
        public static final int MANUAL_LOGOUT_CLOSEAPP = 2002;
        public static final int MANUAL_LOGOUT_CLEAN_UP = 2003;
        public static final int USER_REMOVED = 3001;
        public static final int PASSWORD_CHANGED = 3002;
        public static final int LOGIN_TIMEOUT = 4001;
        public static final int STOP_LOGIN = 4002;
    }

    /**
     * The two API-user JIDs below share the local part "__api_user__000001" and differ only in
     * their domain, so a check against one exact JID misses the other.
     */
    public static final String JID_BC_ANNOUNCER = "bc_announcer_vendor@vendor.example";
    public static final String JID_API_USER_000001_OLD = "__api_user__000001@vendor.example";
    public static final String JID_API_USER_000001 = "__api_user__000001@apiuser.vendor.example";
    /**
     * Both API-user JIDs above begin with this prefix, so a prefix test matches either of them.
     */
    public static final String JID_API_USER_PREFIX = "__api_user__";

    /**
     * This is a value, not a key, and is all lowercase.
     */
    public static final String VALUE_UPDATELASTID = "updatelastid";


    /**
     * The seven phone status values are uppercase strings; MOBILE and MOBILE_NS are distinct
     * values, so an exact comparison against "MOBILE" does not match "MOBILE_NS".
     */
    public static final String PHONE_STATUS_OFFLINE = "OFF_LINE";
    public static final String PHONE_STATUS_DND = "DND";
    public static final String PHONE_STATUS_HARD_PHONE = "HARD_PHONE";
    public static final String PHONE_STATUS_MOBILE_ONLINE = "MOBILE";
    public static final String PHONE_STATUS_DESKTOP = "DESKTOP";
    public static final String PHONE_STATUS_BUSY = "BUSY";
    public static final String PHONE_STATUS_MOBILE_NS = "MOBILE_NS";
}

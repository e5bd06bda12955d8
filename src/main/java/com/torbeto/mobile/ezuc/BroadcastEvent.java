/*
 * Defines the string names of application events as public compile-time constants, in a class with
 * no methods or instance state. Every value starts with the same dotted prefix,
 * ezuc.intent.action.event., followed by an upper-case event name. Code elsewhere that sends or
 * listens for an event can refer to it through these fields rather than retyping the text. Because
 * the fields are static final Strings set from literals, Java copies their values into each class
 * that reads them at compile time, so a changed value takes effect there only after those classes
 * are rebuilt. Values are matched as text, so two fields must never share a string or their events
 * become indistinguishable.
 */
package com.torbeto.mobile.ezuc;

/**
 * No constructor is declared and there are no instance fields, so the fields are read statically,
 * as in BroadcastEvent.UCRM_CONNECTION_LOST; an instance made through the default constructor
 * would carry nothing.
 */
public class BroadcastEvent {
    /**
     * UCRM Related Event
     */
    public static final String WAKEUP_RECONNECT_EVENT = "ezuc.intent.action.event.WAKEUP_RECONNECT_EVENT";
    /**
     * The Javadoc headings in this class only group fields by position: a Javadoc block attaches
     * to the one declaration right after it, so moving a constant between groups changes nothing
     * when the program runs.
     */
    public static final String UPDATE_STATUS_BAR = "ezuc.intent.action.event.UPDATE_STATUS_BAR";
    public static final String UPDATE_STATUS_BUTTON = "ezuc.intent.action.event.UPDATE_STATUS_BUTTON";
    /**
     * Lost, open, timeout and exception are four separate strings, so a listener that reacts to
     * any failure of the link has to match UCRM_CONNECTION_LOST, UCRM_CONNECTION_TIMEOUT and
     * UCRM_CONNECTION_EXCEPTION one by one; no shared value stands for all of them.
     */
    public static final String UCRM_CONNECTION_LOST = "ezuc.intent.action.event.UCRM_CONNECTION_LOST";
    public static final String UCRM_CONNECTION_OPEN = "ezuc.intent.action.event.UCRM_CONNECTION_OPEN";
    public static final String UCRM_CONNECTION_TIMEOUT = "ezuc.intent.action.event.UCRM_CONNECTION_TIMEOUT";
    public static final String UCRM_CONNECTION_EXCEPTION = "ezuc.intent.action.event.UCRM_CONNECTION_EXCEPTION";
    /**
     * The _REQUEST values sit beside the outcome values but are distinct texts, so a receiver for
     * UCRM_CONNECTION_REQUEST does not see UCRM_LOGIN_REQUEST unless it matches that string as
     * well.
     */
    public static final String UCRM_CONNECTION_REQUEST = "ezuc.intent.action.event.UCRM_CONNECTION_REQUEST";
    public static final String UCRM_LOGIN_REQUEST = "ezuc.intent.action.event.UCRM_LOGIN_REQUEST";

    /**
     * Phone related event
     */
    public static final String PHONE_SERVICE_BOUNDED = "ezuc.intent.action.event.PHONE_SERVICE_BOUNDED";
    public static final String PHONE_SERVICE_START_AFTER_LOGIN = "ezuc.intent.action.event.PHONE_SERVICE_START_AFTER_LOGIN";
    /**
     * Stop, restart, reload and registration requests each have their own value; a handler
     * covering several of them has to compare the incoming text against each field, because no
     * single string represents the group.
     */
    public static final String PHONE_SERVICE_STOP_REQUEST = "ezuc.intent.action.event.PHONE_SERVICE_STOP_REQUEST";
    public static final String PHONE_SERVICE_RESTART_REQUEST = "ezuc.intent.action.event.PHONE_SERVICE_RESTART_REQUEST";

    public static final String PHONE_SERVICE_RELOAD_REQUEST = "ezuc.intent.action.event.PHONE_SERVICE_RELOAD_REQUEST";
    public static final String PHONE_SERVICE_REGISTRATION_REQUEST = "ezuc.intent.action.event.PHONE_SERVICE_REGISTRATION_REQUEST";

    /**
     * General event
     */
    public static final String NEW_UCRM_CONFIG = "ezuc.intent.action.event.NEW_UCRM_CONFIG";

    /**
     * New Incoming Call Notification Event
     */
    public static final String RELEASE_KEYGUARD_CONTROL = "ezuc.intent.action.event.RELEASE_KEYGUARD_CONTROL";
    /**
     * The two RELEASE_KEYGUARD values differ only in their tail, _CONTROL versus _AND_SCREEN, so a
     * prefix check on ezuc.intent.action.event.RELEASE_KEYGUARD would catch both; matching the
     * full string keeps them apart.
     */
    public static final String RELEASE_KEYGUARD_AND_SCREEN = "ezuc.intent.action.event.RELEASE_KEYGUARD_AND_SCREEN";
    public static final String STOP_RING_NOTIFICATION_IF_ANY = "ezuc.intent.action.event.STOP_RING_NOTIFICATION_IF_ANY";

    /**
     * NETWORK EVENT
     */
    public static final String UC_NETWORK_DISCONNECTED = "ezuc.intent.action.event.UC_NETWORK_DISCONNECTED";
    /**
     * UC_NETWORK_CONNECTED, UC_NETWORK_DISCONNECTED and UC_NETWORK_CHANGED are independent values;
     * nothing in this class ties a change event to either of the other two, so each receiver
     * decides for itself how they relate.
     */
    public static final String UC_NETWORK_CHANGED = "ezuc.intent.action.event.UC_NETWORK_CHANGED";
    public static final String UC_NETWORK_3G_ASK = "ezuc.intent.action.event.UC_NETWORK_3G_ASK";
    public static final String UC_NETWORK_CONNECTED = "ezuc.intent.action.event.UC_NETWORK_CONNECTED";
    public static final String UC_WIFI_INVALID = "ezuc.intent.action.event.UC_WIFI_INVALID";

    /**
     * The WEB_ values sit under the network heading only by position. WEB_LOGOUT_DONE and
     * WEB_DISCONNECTED are different strings, so code that handles a logout the same way as a lost
     * link must listen for both.
     */
    public static final String WEB_DISCONNECTED = "ezuc.intent.action.event.WEB_DISCONNECTED";
    public static final String WEB_TRY_CONNECT_FAILED = "ezuc.intent.action.event.WEB_TRY_CONNECT_FAILED";
    public static final String WEB_LOGIN_DONE = "ezuc.intent.action.event.WEB_LOGIN_DONE";
    public static final String WEB_LOGIN_FAILED = "ezuc.intent.action.event.WEB_LOGIN_FAILED";
    public static final String WEB_LOGOUT_DONE = "ezuc.intent.action.event.WEB_LOGOUT_DONE";

    public static final String WEB_MULTI_LOGIN_FLASH = "ezuc.intent.action.event.WEB_MULTI_LOGIN_FLASH";

    public static final String PHONE_RECORDING_CHANGED = "ezuc.intent.action.event.PHONE_RECORDING_CHANGED";
    public static final String PHONE_MUTE_CHANGED = "ezuc.intent.action.event.PHONE_MUTE_CHANGED";
    public static final String PHONE_STATE_CHANGED = "ezuc.intent.action.event.PHONE_STATE_CHANGED";
    /**
     * Registration success, registration failure, connection failure and unregistration each carry
     * their own value, and they are the only four fields whose text starts with
     * ezuc.intent.action.event.PHONE_STATE_SIP_, so a prefix test on that text selects exactly
     * these four.
     */
    public static final String PHONE_STATE_SIP_REGISTER_SUCCESS = "ezuc.intent.action.event.PHONE_STATE_SIP_REGISTER_SUCCESS";
    public static final String PHONE_STATE_SIP_REGISTER_FAIL = "ezuc.intent.action.event.PHONE_STATE_SIP_REGISTER_FAIL";
    public static final String PHONE_STATE_SIP_CONNECTION_FAIL = "ezuc.intent.action.event.PHONE_STATE_SIP_CONNECTION_FAIL";
    public static final String PHONE_STATE_SIP_UNREGISTER_DONE = "ezuc.intent.action.event.PHONE_STATE_SIP_UNREGISTER_DONE";
    public static final String PHONE_EMP_STATUS_CHANGED = "ezuc.intent.action.event.PHONE_EMP_STATUS_CHANGED";
    public static final String PHONE_LOC_STATUS_CHANGED = "ezuc.intent.action.event.PHONE_LOC_STATUS_CHANGED";

    public static final String PHONE_TWO_LINE_OPER_FAILED = "ezuc.intent.action.event.PHONE_TWO_LINE_OPER_FAILED";

    public static final String PHONE_CALL_BRIDGED = "ezuc.intent.action.event.PHONE_CALL_BRIDGED";
    public static final String PHONE_TWO_STEP_TRANSFER = "ezuc.intent.action.event.PHONE_TWO_STEP_TRANSFER";
    public static final String PHONE_INVITE_JOIN_MEETME = "ezuc.intent.action.event.PHONE_INVITE_JOIN_MEETME";
    public static final String PHONE_INFO_CHANGED = "ezuc.intent.action.event.PHONE_INFO_CHANGED";

    /**
     * Fields starting with EXE_ or FETCH_ follow the same form as the rest: the value is the
     * shared prefix plus the field name, for example ezuc.intent.action.event.FETCH_VOICE_CONFIG,
     * and only that value is seen by code that compares actions.
     */
    public static final String EXE_VOICE_CONFIG_UPDATE_DONE = "ezuc.intent.action.event.EXE_VOICE_CONFIG_UPDATE_DONE";
    public static final String FETCH_VOICE_CONFIG = "ezuc.intent.action.event.FETCH_VOICE_CONFIG";
    public static final String FETCH_LANGUAGE_LIST = "ezuc.intent.action.event.FETCH_LANGUAGE_LIST";
    public static final String EXE_DEVICE_UPDATE_DONE = "ezuc.intent.action.event.EXE_DEVICE_UPDATE_DONE";
    public static final String EXE_DEVICE_DELETE_DONE = "ezuc.intent.action.event.EXE_DEVICE_DELETE_DONE";
    public static final String FETCH_DEVICE_INFO = "ezuc.intent.action.event.FETCH_DEVICE_INFO";
    public static final String UPGRADE_REQUIRED = "ezuc.intent.action.event.UPGRADE_REQUIRED";
    public static final String EXE_PERSONAL_PHONES_UPDATE = "ezuc.intent.action.event.EXE_PERSONAL_PHONES_UPDATE";
    public static final String FETCH_LOGIN_DEVICE = "ezuc.intent.action.event.FETCH_LOGIN_DEVICE";
    /**
     * Password change success and failure are separate values, so a screen waiting for the result
     * must handle both EXE_CHANGE_PASSWORD_DONE and EXE_CHANGE_PASSWORD_FAIL, or it can wait on an
     * outcome it never matches.
     */
    public static final String EXE_CHANGE_PASSWORD_DONE = "ezuc.intent.action.event.EXE_CHANGE_PASSWORD_DONE";
    public static final String EXE_CHANGE_PASSWORD_FAIL = "ezuc.intent.action.event.EXE_CHANGE_PASSWORD_FAIL";
    public static final String EXE_CALL_EMPLOYEE_DONE = "ezuc.intent.action.event.EXE_CALL_EMPLOYEE_DONE";
    public static final String EXE_CALL_EMPLOYEE_FAIL = "ezuc.intent.action.event.EXE_CALL_EMPLOYEE_FAIL";
    public static final String EXE_JOIN_CONFERENCE_DONE = "ezuc.intent.action.event.EXE_JOIN_CONFERENCE_DONE";
    public static final String FIND_DYNC_CONF_ROOM = "ezuc.intent.action.event.FIND_DYNC_CONF_ROOM";
    public static final String VERIFY_CONFERENCE_PIN_CODE_RESULT = "ezuc.intent.action.event.VERIFY_CONFERENCE_PIN_CODE_RESULT";
    public static final String FETCH_CONFERENCE_ROOM_MEMBER_LIST = "ezuc.intent.action.event.FETCH_CONFERENCE_ROOM_MEMBER_LIST";

    /**
     * Meet me
     */
    public static final String EXE_CHATROOM_JOIN_DONE = "ezuc.intent.action.event.EXE_CHATROOM_JOIN_DONE";
    /**
     * The meet-me names are grouped by topic only; a pair such as MEET_ME_LOCK and MEET_ME_UNLOCK
     * is two unrelated strings, and nothing here links a lock to its later unlock.
     */
    public static final String MEETME_LIST_CHANGED = "ezuc.intent.action.event.MEETME_LIST_CHANGED";
    public static final String MEETME_CHANGED = "ezuc.intent.action.event.MEETME_CHANGED";
    public static final String MEETME_USER_LIST_CHANGED = "ezuc.intent.action.event.MEETME_USER_LIST_CHANGED";
    public static final String MEETME_PHONE_PREFIX_CHANGED = "ezuc.intent.action.event.MEETME_PHONE_PREFIX_CHANGED";
    public static final String MEET_ME_LOCK = "ezuc.intent.action.event.MEET_ME_LOCK";
    public static final String MEET_ME_UNLOCK = "ezuc.intent.action.event.MEET_ME_UNLOCK";
    public static final String MEET_ME_MUTE = "ezuc.intent.action.event.MEET_ME_MUTE";
    public static final String MEET_ME_UNMUTE = "ezuc.intent.action.event.MEET_ME_UNMUTE ";

    public static final String CUSTOMER_STATUS_CHANGED = "ezuc.intent.action.event.CUSTOMER_STATUS_CHANGED";
    /**
     * AGENT_ROLE_CHANGED and AGENT_STATE_CHANGED differ only in ROLE versus STATE, so a receiver
     * keyed to one never sees the other.
     */
    public static final String AGENT_ROLE_CHANGED = "ezuc.intent.action.event.AGENT_ROLE_CHANGED";
    public static final String AGENT_STATE_CHANGED = "ezuc.intent.action.event.AGENT_STATE_CHANGED";
    public static final String QUEUE_STATE_CHANGED = "ezuc.intent.action.event.QUEUE_STATE_CHANGED";
    public static final String CHAT_SYNC_AFTERWORK = "ezuc.intent.action.event.CHAT_SYNC_AFTERWORK";
    public static final String UPDATE_ACTION_MAP = "ezuc.intent.action.event.UPDATE_ACTION_MAP";

    /**
     * These chat values are full prefixed action names and share no text with the short camel-case
     * strings in ChatEventConsts, so a value from one class never equals a value from the other,
     * for example CHAT_ROOM_CREATED_SUCCEED here versus createChatRoomSucceed there.
     */
    public static final String CHAT_MSG_READED_BY = "ezuc.intent.action.event.CHAT_MSG_READED_BY";
    public static final String CHAT_MSG_PLAYED = "ezuc.intent.action.event.CHAT_MSG_PLAYED";
    public static final String CHAT_MSG_DELETED = "ezuc.intent.action.event.CHAT_MSG_DELETED";
    public static final String CHAT_MSG_RECALLED = "ezuc.intent.action.event.CHAT_MSG_RECALLED";
    public static final String CHAT_MSG_CHANGED = "ezuc.intent.action.event.CHAT_MSG_CHANGED";
    public static final String CHAT_MSG_CONTENT_CHANGED = "ezuc.intent.action.event.CHAT_MSG_CONTENT_CHANGED";
    public static final String CHAT_MSG_READ_STATUS_CHANGED = "ezuc.intent.action.event.CHAT_MSG_READ_STATUS_CHANGED";
    public static final String CHAT_MSG_STATUS_CHANGED = "ezuc.intent.action.event.CHAT_MSG_STATUS_CHANGED";
    public static final String CHAT_ROOM_CREATED_SUCCEED = "ezuc.intent.action.event.CHAT_ROOM_CREATED_SUCCEED";
    public static final String CHAT_ROOM_CREATED_FAILED = "ezuc.intent.action.event.CHAT_ROOM_CREATED_FAILED";
    public static final String CHAT_ROOM_MSG_DELETED = "ezuc.intent.action.event.CHAT_ROOM_MSG_DELETED";
    public static final String CHAT_ROOM_INFO_UPDATE = "ezuc.intent.action.event.CHAT_ROOM_INFO_UPDATE";
    public static final String CHAT_ROOM_NOTIFICATION_UPDATE = "ezuc.intent.action.event.CHAT_ROOM_NOTIFICATION_UPDATE";

    public static final String CHAT_REMOVE_FROM_CHATROOM = "ezuc.intent.action.event.CHAT_REMOVE_FROM_CHATROOM";
    public static final String CHAT_PARTICIPANT_CHANGED = "ezuc.intent.action.event.CHAT_PARTICIPANT_CHANGED";
    public static final String CHAT_ROOM_EXITED_FAILED = "ezuc.intent.action.event.CHAT_ROOM_EXITED_FAILED";

    public static final String CHAT_MSG_READER_LIST_CHANGED = "ezuc.intent.action.event.CHAT_MSG_READER_LIST_CHANGED";

    public static final String EXE_EXTERNAL_CONTACT_ADD_DONE = "ezuc.intent.action.event.EXE_EXTERNAL_CONTACT_ADD_DONE";
    public static final String EXE_CUSTOMER_LEVEL_UPDATE_FAILED = "ezuc.intent.action.event.EXE_CUSTOMER_LEVEL_UPDATE_FAILED";
    public static final String FETCH_CUSTOMER_HISTORY_LOG = "ezuc.intent.action.event.FETCH_CUSTOMER_HISTORY_LOG";
    /**
     * EXTERNAL_PHOTO_CHANGED, CONTACT_PHOTO_CHANGED and MESSAGE_CHANNEL_PHOTO_CHANGED share the
     * ending PHOTO_CHANGED yet are three different actions, so a suffix match on that ending would
     * catch all of them where one was meant.
     */
    public static final String EXTERNAL_PHOTO_CHANGED = "ezuc.intent.action.event.EXTERNAL_PHOTO_CHANGED";
    public static final String EXTERNAL_CONTACT_LIST_CHANGED = "ezuc.intent.action.event.EXTERNAL_CONTACT_LIST_CHANGED";
    public static final String EXTERNAL_CONTACT_IMPORT_COMPLETE = "ezuc.intent.action.event.EXTERNAL_CONTACT_IMPORT_COMPLETE";
    public static final String COMPANY_NAME_CHANGE = "ezuc.intent.action.event.COMPANY_NAME_CHANGE";
    public static final String COMPANY_LOGO_CHANGE = "ezuc.intent.action.event.COMPANY_LOGO_CHANGE";
    public static final String PASSWORD_EXPIRED = "ezuc.intent.action.event.PASSWORD_EXPIRED";
    public static final String AUTH_OPTION_CHANGE = "ezuc.intent.action.event.AUTH_OPTION_CHANGE";
    public static final String EMP_EXTENDED_SYS_MODE_CHANGE = "ezuc.intent.action.event.EMP_EXTENDED_SYS_MODE_CHANGE";
    public static final String VOICE_AND_RECORD_MESSAGE_CHANGE = "ezuc.intent.action.event.VOICE_AND_RECORD_MESSAGE_CHANGE";

    /**
     * The four NOTIFY_DATA_DOWNLOAD_ values name stages of a download, but this class fixes no
     * order among them; any start, progress, ready and end sequence is set by whatever sends them.
     * FILE_UPLOAD_PROGRESSING does not share their prefix.
     */
    public static final String NOTIFY_DATA_DOWNLOAD_DATA_READY = "ezuc.intent.action.event.NOTIFY_DATA_DOWNLOAD_DATA_READY";
    public static final String NOTIFY_DATA_DOWNLOAD_START = "ezuc.intent.action.event.NOTIFY_DATA_DOWNLOAD_START";
    public static final String NOTIFY_DATA_DOWNLOAD_PROGRESS = "ezuc.intent.action.event.NOTIFY_DATA_DOWNLOAD_PROGRESS";
    public static final String NOTIFY_DATA_DOWNLOAD_END = "ezuc.intent.action.event.NOTIFY_DATA_DOWNLOAD_END";
    public static final String FILE_UPLOAD_PROGRESSING = "ezuc.intent.action.event.FILE_UPLOAD_PROGRESSING";

    public static final String GET_MESSAGE = "ezuc.intent.action.event.GET_MESSAGE";
    public static final String CONTACT_HISTORY_CHANGED = "ezuc.intent.action.event.CONTACT_HISTORY_CHANGED";
    public static final String CONTACT_PHOTO_CHANGED = "ezuc.intent.action.event.CONTACT_PHOTO_CHANGED";
    public static final String CONTACT_LIST_CHANGED = "ezuc.intent.action.event.CONTACT_LIST_CHANGED";
    public static final String GROUP_LIST_CHANGED = "ezuc.intent.action.event.GROUP_LIST_CHANGED";
    /**
     * Five BULLETIN_ values follow, from a list being added or changed to detail, status and
     * subject photo readiness; BULLETIN_LIST_ADDED and BULLETIN_LIST_CHANGED are distinct, so a
     * list view that refreshes on both must match each.
     */
    public static final String BULLETIN_LIST_ADDED = "ezuc.intent.action.event.BULLETIN_LIST_ADDED";
    public static final String BULLETIN_LIST_CHANGED = "ezuc.intent.action.event.BULLETIN_LIST_CHANGED";
    public static final String BULLETIN_DETAIL_READY = "ezuc.intent.action.event.BULLETIN_DETAIL_READY";
    public static final String BULLETIN_STATUS_CHANGED = "ezuc.intent.action.event.BULLETIN_STATUS_CHANGED";
    public static final String BULLETIN_SUBJECT_PHOTO_READY = "ezuc.intent.action.event.BULLETIN_SUBJECT_PHOTO_READY";
    public static final String SETTING_NEW_VERSION_FLASH = "ezuc.intent.action.event.SETTING_NEW_VERSION_FLASH";
    public static final String MESSAGE_CHANNEL_LIST_CHANGED = "ezuc.intent.action.event.MESSAGE_CHANNEL_LIST_CHANGED";
    public static final String MESSAGE_CHANNEL_PHOTO_CHANGED = "ezuc.intent.action.event.MESSAGE_CHANNEL_PHOTO_CHANGED";
    public static final String PERSONAL_INFO_CHANGED = "ezuc.intent.action.event.PERSONAL_INFO_CHANGED";

    /**
     * LOGIN_USER_SITE_CHANGED and CURRENT_SITE_CHANGED are separate strings even though both end
     * in SITE_CHANGED; a receiver keyed to one does not see the other.
     */
    public static final String LOGIN_USER_SITE_CHANGED = "ezuc.intent.action.event.LOGIN_USER_SITE_CHANGED";
    public static final String CURRENT_SITE_CHANGED = "ezuc.intent.action.event.CURRENT_SITE_CHANGED";

    public static final String OUTBOUND_REFIX_LIST_CHANGED = "ezuc.intent.action.event.OUTBOUND_REFIX_LIST_CHANGED";
    public static final String SATISFACTION_SURVEY_LIST_UPDATE = "ezuc.intent.action.event.SATISFACTION_SURVEY_LIST_UPDATE";

    public static final String NOTIFICATION_POPUP = "ezuc.intent.action.event.NOTIFICATION_POPUP";
    public static final String FAX_INCOMING_NOTICE = "ezuc.intent.action.event.FAX_INCOMING_NOTICE";
    /**
     * CANCEL_FREE_SEATING_RESULT and REQUEST_FREE_SEATING_RESULT share the FREE_SEATING_RESULT
     * ending but are separate values, one for each of two operations.
     */
    public static final String CANCEL_FREE_SEATING_RESULT = "ezuc.intent.action.event.CANCEL_FREE_SEATING_RESULT";
    public static final String REQUEST_FREE_SEATING_RESULT = "ezuc.intent.action.event.REQUEST_FREE_SEATING_RESULT";

    public static final String MIC_LEVEL_CHANGED = "ezuc.intent.action.event.MIC_LEVEL_CHANGED";
}

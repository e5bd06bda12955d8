/*
 * Keeps the client's settings, session and sync state as typed key/value entries in one static
 * Editor, which load must create before any other accessor runs. Setters that go through the put
 * helpers commit after each write and remove the key when given null. The cleanup methods batch
 * many removals and commit once, and the agent setters write without committing. Comma lists and
 * JSON values are parsed into static caches, and the setters for those values clear or rebuild
 * their cache. Connection host and port choice, skill selection, licence flags and the per-site
 * meeting prefix are derived here from stored values.
 */
package com.torbeto.mobile.ezuc.util;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.LiteGenderType;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.ezuc.util.VersionCompare;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.AgentStatusType;
import com.torbeto.mobile.ezuc.bean.AuthOption;
import com.torbeto.mobile.ezuc.manager.DataChangeEventManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.awt.Rectangle;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.InetAddressValidator;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PreferencesUtil {

	/**
	 * Stored by name() through setClosePolicy and read back with valueOf, so renaming a constant
	 * makes previously saved values unreadable and getClosePolicy then returns null.
	 */
	public enum ClosePolicy {
		minimize, close
	};

	/**
	 * Stored by name() and read back with valueOf like ClosePolicy; an absent entry reads as
	 * returnOnly, but a renamed constant makes getReturnPolicy return null for values saved under
	 * the old name.
	 */
	public enum ReturnPolicy {
		returnOnly, ctrlReturn
	};

	/**
	 * Written under the APPTYPE key by saveDeviceInformation.
	 */
	public static final int APP_TYPE = 3;

	/**
	 * Key for the JSON text that genConfig parses into the cached EmpExtendedSysPhoneConfig;
	 * setEmpExtendedSysPhoneConfig rebuilds that cache whenever it writes this key.
	 */
	public static final String EMP_EXTENDED_SYS_PHONE_CONFIG = "EMP_EXTENDED_SYS_PHONE_CONFIG";

	/**
	 * The setters for the agent keys in this group call editor.putBoolean, putString or putInt
	 * directly without calling commit, unlike the put helpers further down.
	 */
	public final static String AGENT_AUTO_ANSWERED = "AGENT_AUTO_ANSWERED";
	public final static String AGENT_DISPLAY_CALL_ATTACHED_DATA = "AGENT_DISPLAY_CALL_ATTACHED_DATA";
	public final static String AGENT_SCREEN_POP_PATH = "AGENT_SCREEN_POP_PATH";
	public final static String AGENT_AUTO_READY = "AGENT_AUTO_READY";
	public final static String AGENT_AUTO_READY_SECONDS = "AGENT_AUTO_READY_SECONDS";
	public final static String AGENT_AUTO_LOGIN = "AGENT_AUTO_LOGIN";
	public final static String AGENT_AUTO_LOGOUT = "AGENT_AUTO_LOGOUT";
	/**
	 * Stored values are found by these key strings, not by the constant names, so changing a
	 * string leaves data saved under the old string unreachable.
	 */
	public final static String AGENT_ROLE_PHONE = "AGENT_VOICE_VOICE";
	public final static String AGENT_ROLE_CHAT = "AGENT_VOICE_CHAT";
	public final static String AGENT_QUEUE_INFO = "AGENT_QUEUE_INFO";
	public final static String AGENT_QUEUE_SELECTED = "AGENT_QUEUE_SELECTED";
	public final static String AGENT_AUX_INFO = "AGENT_AUX_INFO";

	/**
	 * Application-level keys, private so they are reached only through the policy, instance, mode
	 * and database-version accessors near the end of the class.
	 */
	private static final String APPLICATION_CLOSE_POLICY = "application.closePolicy";
	private static final String APPLICATION_MSG_RETURN_POLICY = "application.msgReturnPolicy";
	private static final String APPLICATION_MULTIPLE_INSTANCE = "application.multipleInstance";
	private static final String APPLICATION_DEMO_MODE = "application.demoMode";
	private static final String APPLICATION_DEBUG_MODE = "application.debugMode";
	private static final String APPLICATION_UC_DATABASE_VERSION = "application.ucDatabaseVersion";
	private static final String APPLICATION_USER_DATABASE_VERSION = "application.userDatabaseVersion";

	/**
	 * Shared store behind the accessors; it is null until load runs, so an accessor called earlier
	 * throws NullPointerException.
	 */
	private static Editor editor;
	public static final String LAST_VERSION_CODE_SAVED = "LAST_VERSION_CODE_SAVED";
	public static final String LAST_VERSION_NOTICE_TIME = "LAST_VERSION_NOTICE_TIME";

	public static final String LAST_VERSION_NOTICE_NAME = "LAST_VERSION_NOTICE_NAME";

	public static final String TEST_MODE = "TEST_MODE";

	public static final String ENTERPRISENO_MODE = "ENTERPRISENO_MODE";

	public static final String MODE_ENT_NO = "MODE_ENT_NO";

	public static final String MODE_ENT_IP = "MODE_ENT_IP";

	public static final String IN_OFFICE_FLAG = "IN_OFFICE_FLAG";

	public static final String IN_OFFICE_PBX_FLAG = "IN_OFFICE_PBX_FLAG";

	public static final String ENTERPRISEIP = "ENTERPRISEIP";

	public static final String IS_MAX_WINDOW = "IS_MAX_WINDOW";
	public static final String WINDOW_BOUNDS = "WINDOW_BOUNDS";
	public static final String DIVIDER_LOCATION = "DIVIDER_LOCATION";
	public static final String DIVIDER_SIZE = "DIVIDER_SIZE";
	public static final String POPUP_UNFOCUS_LOCATION = "POPUP_UNFOCUS_LOCATION";
	public static final String POPUP_INCOMING_LOCATION = "POPUP_INCOMING_LOCATION";
	public static final String POPUP_NOTIFICATION_LOCATION = "POPUP_NOTIFICATION_LOCATION";
	public static final String POPUP_NOTIFICATION_DEFAULT = "POPUP_NOTIFICATION_DEFAULT";
	public static final String CHAT_INPUT_AREA_HEIGHT = "CHAT_INPUT_AREA_HEIGHT";
	public static final String MANG_PANEL_WIDTH = "MANG_PANEL_WIDTH";
	public static final String MANG_PREV_PANEL_WIDTH = "MANG_PREV_PANEL_WIDTH";
	public static final String ENTERPRISENO = "ENTERPRISENO";

	public static final String TENANT_ID = "TENANT_ID";
	public static final String MEETME_PREFIX = "MEETME_PREFIX";
	public static final String TENANT_PHOTO_TIME = "TENANT_PHOTO_TIME";

	public static final String GCM_REG_ID = "registration_id";
	public static final String GCM_APP_VERSIONCODE = "gcm_app_version_code";
	public static final String TENANT_APP_BACKGROUND_TIMESTAMP = "TENANT_APP_BACKGROUND_TIMESTAMP";
	public static final String COMPANY_NAME = "COMPANY_NAME";

	public static final String WEB_HOST = "WEB_HOST";

	public static final String UCRM_EXTERNAL_IP = "UCRM_EXTERNAL_IP";

	public static final String UCRM_EXTERNAL_PORT = "UCRM_EXTERNAL_PORT";

	public static final String INTERNET_SECURE_TYPE = "INTERNET_SECURE_TYPE";


	public static final String OUTBOUND_FILTER_ENABLED = "OUTBOUND_FILTER_ENABLED";

	public static final String OUTBOUND_FILTER_RECORDING_INCLUDED = "OUTBOUND_FILTER_RECORDING_INCLUDED";

	public static final String WEB_LOGIN_ID = "WEB_LOGIN_ID";

	public static final String WEB_LOGIN_PWD = "WEB_LOGIN_PWD";

	public static final String WEB_LOGIN_PWD_RETYPE = "WEB_LOGIN_PWD_RETYPE";

	public static final String USER_GENDER = "USER_GENDER";

	public static final String USER_ID = "USER_ID";

	public static final String USER_JID = "USER_JID";

	public static final String USER_ACCOUNT = "USER_ACCOUNT";

	public static final String USER_RESOURCE = "USER_RESOURCE";

	public static final String USER_INFO = "USER_INFO";

	public static final String LANGUAGE_SETTING = "LANGUAGE_SETTING";

	public static final String RING_SETTING = "RING_SETTING";

	public static final String RING_SETTING_VOLUME = "RING_SETTING_VOLUME";

	public static final String APP_SETTING_VOLUME = "APP_SETTING_VOLUME";

	public static final String TX_GAIN = "TX_GAIN";
	public static final String RX_GAIN = "RX_GAIN";

	public static final String NOTICE_SETTING = "NOTICE_SETTING";

	public static final String NOTICE_SETTING_VOLUME = "NOTICE_SETTING_VOLUME";

	public static final String VOICE_SETTING = "VOICE_SETTING";

	public static final String SATISFACTION_SETTING = "SATISFACTION_SETTING";

	public static final String GENERAL_BOOK_COLLAPSE_INFO = "GENERAL_BOOK_COLLAPSE_INFO";

	public static final String COMPANY_ADDRESSBOOK_EXPAND_INFO = "COMPANY_ADDRESSBOOK_EXPAND_INFO";

	public static final String ORG_ADDRESSBOOK_EXPAND_INFO = "ORG_ADDRESSBOOK_EXPAND_INFO";

	public static final String STATUS_ADDRESSBOOK_EXPAND_INFO = "STATUS_ADDRESSBOOK_EXPAND_INFO";

	public static final String DEVICE_INFO = "DEVICE_INFO";

	public static final String IS_MAKE_CALL_RING_ME = "IS_MAKE_CALL_RING_ME";

	public static final String DEFAULT_OUTBOUND_PREFIX = "DEFAULT_OUTBOUND_PREFIX";

	public static final String ACCESS_KEY = "accessKey";

	public static final String SERVER_VERSION = "serverVersion";

	public static final String MOBILE_SRTP_USED = "mobileSrtpUsed";

	public static final String AUTO_HANGUP_ENABLED = "autoHangupEnabled";

	public static final String AUTO_HANGUP_TIMEOUT_SEC = "autoHangupTimeoutSec";

	public final static String API = "api";
	public static final String CLIENT_WAKE_UP_READY = "CLIENT_WAKE_UP_READY";
	public static final String GET_ONE_ROOM_NEW_HAS_MEMBERS = "GET_ONE_ROOM_NEW_HAS_MEMBERS";
	public static final String IS_ROOM_UPDATE_API_READY = "IS_ROOM_UPDATE_API_READY";

	public static final String LOGIN_SESSION_ID = "LOGIN_SESSION_ID";

	public static final String PERMISSION_CALL_TRANSFER_CONFIG = "PERMISSION_CALL_TRANASFER_CONFIG";

	public static final String PERMISSION_CHAT_ACTION = "PERMISSION_CHAT_ACTION";

	public static final String PERMISSION_CHAT_PHOTO_ACTION = "PERMISSION_CHAT_PHOTO_ACTION";
	public static final String PERMISSION_CHAT_VIDEO_ACTION = "PERMISSION_CHAT_VIDEO_ACTION";

	public static final String PERMISSION_CHAT_FILE_ACTION = "PERMISSION_CHAT_FILE_ACTION";

	public static final String PERMISSION_PHOTO_EDIT = "PERMISSION_PHOTO_EDIT";

	public static final String PERMISSION_ADD_TO_INBOUND_BLACKLIST = "PERMISSION_ADD_TO_INBOUND_BLACKLIST";

	public static final String PERMISSION_OUTBOUND_PREFIX_EDIT = "PERMISSION_OUTBOUND_PREFIX_EDIT";

	public static final String PERMISSION_FUZZY_OUTBOUND_NUMBER = "PERMISSION_FUZZY_OUTBOUND_NUMBER";

	public static final String PERMISSION_FAX_ENABLED = "PERMISSION_FAX_ENABLED";

	public static final String PERMISSION_CHECK_RECORDING = "PERMISSION_CHECK_RECORDING";

	public static final String LICENSE_PHONECALL = "LICENSE_VOICE";

	public static final String LICENSE_CONFERENCE = "LICENSE_CONFERENCE";

	public static final String LICENSE_RECORDING = "LICENSE_RECORDING";
	public static final String LICENSE_VIDEOCALL = "LICENSE_VIDEOCALL";

	public static final String LICENSE_OUTBOUND_CALL_BLOCKED = "LICENSE_OUTBOUND_CALL_BLOCKED";

	public static final String FILE_UPLOAD_UPPER_LIMIT = "FILE_UPLOAD_UPPER_LIMIT";

	public static final String TEXT_UPLOAD_UPPER_LIMIT = "TEXT_UPLOAD_UPPER_LIMIT";

	public static final String LAST_EXTEN_LIST = "LAST_EXTEN_LIST";

	public static final String SIP_USER_NAME = "SIP_USER_NAME";

	public static final String SIP_PWD = "SIP_PWD";

	public static final String SIP_REALM = "SIP_REALM";

	public static final String SIP_REALM_EXTERNAL = "SIP_REALM_EXTERNAL";

	public static final String SIP_PORT = "SIP_PORT";

	public static final String SIP_TLS_PORT = "SIP_TLS_PORT";

	public static final String SIP_EXTERNAL_PORT = "SIP_EXTERNAL_PORT";

	public static final String SIP_MY_PBX_SITE_LIST = "SIP_MY_PBX_SITE_LIST";

	public static final String SIP_USE_PBX_SITE = "SIP_USE_PBX_SITE";

	public static final String PJSIP_AUDIO_MIC_GAIN = "PJSIP_AUDIO_MIC_GAIN";

	public static final String PJSIP_AUDIO_PLAY_GAIN = "PJSIP_AUDIO_PLAY_GAIN";

	public static final String LOGOUT_FLAG = "LOGOUT_FLAG";

	public static final String MEETME_SHOW_JOIN_INFO = "MEETME_SHOW_JOIN_INFO";

	public static final String DOWNLOADID = "downloadid";

	public static final String DOWNLOADSIZE = "downloadsize";

	public static final String APPTYPE = "APPTYPE";

	public static final String DEVICENAME = "DEVICENAME";

	public static final String DEVICEOS = "DEVICEOS";

	public static final String DEVICEID = "DEVICEID";

	public static final String LOGIN_DEVICES = "LOGIN_DEVICES";

	public static final String MACADDRESS = "MACADDRESS";

	public static final String DEVICETYPE = "DEVICETYPE";

	public static final String PRODUCTTYPE = "PRODUCTTYPE";

	public static final String VOCIEMESSAGE_WITHEARPHONE = "VOCIEMESSAGE_WITHEARPHONE";

	public static final String SERVERIPLIST = "SERVERIPLIST_20230414";

	public static final String UCRMCHECKTIME = "UCRMCHECKTIME";

	public static final String LOGOUTREASON = "LOGOUTREASON";

	public static final String LOGOUTCLEANFLAG = "LOGOUTCLEANFLAG";

	/**
	 * Sync timestamp keys: cleanPreferencesInfo resets each to -1, the same value getTimeStamp
	 * returns for an absent key, so a reset key reads exactly like one that was never set.
	 */
	public static final String KEY_GET_MY_GROUP_LIST_TIMESTAMP = "group.getMyGroupList.20150921.TimeStamp";

	public static final String KEY_GET_MY_CONTACT_LIST_TIMESTAMP = "contact.getMyContactList.TimeStamp";

	public static final String KEY_GET_LOCATION_TIMESTAMP = "employee.getLocation.TimeStamp";

	public static final String KEY_GET_DELETED_JID_LIST_TIMESTAMP = "employee.getDeletedJidList.TimeStamp";

	public static final String KEY_GET_EMPLOYEE_LIST_TIMESTAMP = "employee.getEmployeeList.TimeStamp.20200730";
	
	/**
	 * Holds 1 once the first employee import has finished and -1 otherwise; see
	 * isAddressBookSyncDone and its two setters.
	 */
	public static final String KEY_FIRST_GET_EMPLOYEE_LIST_IMPORT_OK = "KEY_FIRST_GET_EMPLOYEE_LIST_IMPORT_OK.20200730";

	public static final String KEY_GET_PLAYED_CAHT_EVENT_LIST_TIMESTAMP = "chat.getPlayedChatEventList.TimeStamp";

	public static final String KEY_GET_DELETE_CONTACT_LIST_TIMESTAMP = "contact.getDeletedContactList.TimeStamp";

	public static final String KEY_GET_DELETE_GROUP_LIST_TIMESTAMP = "contact.getDeletedGroupList.TimeStamp";

	public static final String KEY_GET_CHAT_MESSAGE_READER_INFO_TIMESTAMP = "contact.getChatMessageReaderInfo.TimeStamp";

	public static final String KEY_GET_RECALL_INFO_TIMESTAMP = "contact.getRecallInfo.TimeStamp";

	public static final String KEY_GET_CHAT_ROOM_INFO_TIMESTAMP = "contact.getChatRoomInfo.TimeStamp";

	public static final String KEY_GET_VOICE_MESSAGE_AND_PERSONAL_LIST_TIMESTAMP = "record.listVoiceMessageAndPersonalReocrd.TimeStamp";

	public static final String KEY_GET_DELETED_VM_AND_PR_LIST_TIMESTAMP = "record.getDeletedVMAndPRList.TimeStamp";

	public static final String KEY_GET_PUBLISH_BULLETIN_LIST_TIMESTAMP = "bulletin.getPublishBulletinList.TimeStamp";

	public static final String KEY_GET_SUPPRESS_BULLETIN_LIST_TIMESTAMP = "bulletin.getSuppressBulletinList.TimeStamp";

	public static final String KEY_GET_BULLETIN_READ_COUNT_LIST_TIMESTAMP = "bulletin.getBulletinReadCountList.TimeStamp";

	public static final String KEY_GET_API_USER_LIST_TIMESTAMP = "apiUser.getApiUserList.TimeStamp";

	public static final String KEY_GET_DELETED_API_USER_LIST_TIMESTAMP = "apiUser.getDeletedApiUserList.TimeStamp";

	public static final String KEY_ADDRESSBOOK_SCOPE_SAVED_TIMESTAMP = "ADDRESSBOOK_SCOPE_SAVED_TIMESTAMP";

	public static final String KEY_GET_CUSTOMER_LIST_TIMESTAMP = "customer.getCustomerList.TimeStamp";

	public static final String KEY_GET_FAX_DOC_TIMESTAMP = "fax.getFaxDocList.TimeStamp";

	public static final String KEY_GET_FAX_DOC_DELETED_TIMESTAMP = "fax.getFaxDocDeletedList.TimeStamp";

	public static final String KEY_GET_FAX_USED_TIMESTAMP = "fax.init.TimeStamp";

	public static final String KEY_FAX_ON_TOP = "fax.faxOnTop";

	public static final String KEY_EXTERNAL_PHONE_ON_TOP = "external.OnTop";

	public static final String KEY_ADDRESSBOOK_SCOPE_IS_WHOLE_COMPANY = "ADDRESSBOOK_SCOPE_IS_WHOLE_COMPANY";

	public static final String KEY_ADDRESSBOOK_SCOPE_SCOPE_EMP_LIST = "ADDRESSBOOK_SCOPE_SCOPE_EMP_LIST";

	public static final String KEY_ADDRESSBOOK_SCOPE_EXTRA_EMP_LIST = "ADDRESSBOOK_SCOPE_EXTRA_EMP_LIST";

	public static final String ENABLE_CONF_AUTOMUTE = "ENABLE_CONF_AUTOMUTE";

	public static final String ENABLE_KEYBOARD_TOUCH_SOUND = "ENABLE_KEYBOARD_TOUCH_SOUND";

	public static final String ENABLE_NO_POPUP_TRANSFER = "ENABLE_NO_POPUP_TRANSFER";

	public static final String ENABLE_HIDE_SCREEN_CAPTURE = "ENABLE_HIDE_SCREEN_CAPTURE";
	public static final String ENABLE_USE_LAST_SCREEN_SHOT_LOC = "ENABLE_USE_LAST_SCREEN_SHOT_LOC";
	public static final String LAST_SCREEN_SHOT_LOC = "LAST_SCREEN_SHOT_LOC";

	public static final String CONF_MUTE_FIRST_TIME = "CONF_MUTE_FIRST_TIME";
	public static final String UPGRADE_READ_FLAG = "UPGRADE_READ_FLAG";
	public static final String MULTI_LOGIN_ALERT_FLAG = "MULTI_LOGIN_ALERT_FLAG";

	public static final String BULLETIN_MENU_SELECTION = "BULLETIN_MENU_SELECTION";

	public static final String EMP_ABOOK_MENU_SELECTION = "EMP_ABOOK_MENU_SELECTION";

	public static final String SYNC_OLD_CHAT_EVENT_DONE = "SYNC_OLD_CHAT_EVENT_DONE";

	public static final String SYNC_DATA_FLAG = "SYNC_DATA_FLAG";

	public static final String LAST_CHAT_EVENT_ID = "LASTCHATEVENTID";

	public static final String SYNC_DATA_DAYS_COUNT = "SYNC_DATA_DAYS_COUNT";

	public static final String SYNC_DATA_CURRENT_TIME = "SYNC_DATA_CURRENT_TIME";

	public static final String LAST_CONTACT_LOG_ID = "LAST_CONTACT_LOG_ID";

	public static final String SYNC_CONTACT_RECORD_SEQ = "SYNC_CONTACT_RECORD_SEQ";

	public static final String CHAT_LAST_SAVE_DIR = "CHAT_LAST_SAVE_DIR";

	public static final String CHAT_LAST_OPEN_DIR = "CHAT_LAST_OPEN_DIR";

	private static final String CHAT_MSG_RECALL_DEADLINE = "CHAT_MSG_RECALL_DEADLINE";
	
	private static final String CLIENT_APP_DEPT_MODE = "CLIENT_APP_DEPT_MODE";

	private static final String CONTACT_REPORT_KEY_DISP = "CONTACT_REPORT_KEY_DISP";

	public static final String CUSTOMER_SERVICE_CATEGORY = "customer.service.cotegory";

	public static final String CUSTOMER_SERVICE_CATEGORY_TIME_STAMP = "customer.service.cotegory.timestamp";

	private static final String FUNCTION_BILLETIN_ENABLED = "FUNCTION_BILLETIN_ENABLED";

	private static final String FUNCTION_LITE_EVENT_LOG_ENABLED = "FUNCTION_LITE_EVENT_LOG_ENABLED";

	public static final String VOICEMAIL_CONVERTED = "VOICEMAIL_CONVERTED";

	public static final String AUTH_OPTION = "AUTH_OPTION";

	public static final String PASSWORD_EXPIRED_TYPE = "PASSWORD_EXPIRED_TYPE";

	public static final String PASSWORD_EXPIRED_DAYS = "PASSWORD_EXPIRED_DAYS";

	public static final String PASSWORD_EXPIRED_POP_DONE = "PASSWORD_EXPIRED_POP_DONE";

	public static final String API_HTTP_SERVER_PORT = "API_HTTP_SERVER_PORT";

	/**
	 * Replaces the shared editor with a new one and calls its load; it is synchronized with save,
	 * but the other accessors take no lock, so it has to run before they are used.
	 */
	public synchronized static void load() {
		editor = new Editor();
		editor.load();
	}

	/**
	 * Calls commit on the shared editor; this is one way the entries written by the non-committing
	 * agent setters reach a commit.
	 */
	public synchronized static void save() {
		editor.commit();
	}

	/**
	 * Drops the server-connection entries (tenant, meeting prefix, host, office flags, external
	 * address, security type, push registration, auth option) as one batch with a single commit;
	 * user, SIP and sync entries are left to cleanPreferencesInfo.
	 */
	public static void cleanConnectionData(Context context) {
		editor.remove(TENANT_ID);
		editor.remove(MEETME_PREFIX);
		editor.remove(TENANT_APP_BACKGROUND_TIMESTAMP);
		editor.remove(WEB_HOST);
		editor.remove(IN_OFFICE_FLAG);
		editor.remove(IN_OFFICE_PBX_FLAG);
		editor.remove(UCRM_EXTERNAL_IP);
		editor.remove(UCRM_EXTERNAL_PORT);
		editor.remove(INTERNET_SECURE_TYPE);
		editor.remove(GCM_REG_ID);
		editor.remove(GCM_APP_VERSIONCODE);
		editor.remove(AUTH_OPTION);

		

		editor.commit();
	}

	/**
	 * Wipes per-user data: removes user, permission, licence, SIP, agent and UI-state entries,
	 * then sets each sync timestamp to -1, all under one commit. In memory only cacheUserInfo and
	 * the selected-skill cache are reset; scopeEmpSet, extraEmpSet, mMeetmePrefix and cacheConfig
	 * keep what they held.
	 */
	public static void cleanPreferencesInfo(Context context) {

		// Cleared first so getUserInfo cannot hand out the previous user once USER_INFO is removed
		// below.
		cacheUserInfo = null;

		editor.remove(COMPANY_NAME);
		editor.remove(TENANT_PHOTO_TIME);
		editor.remove(SERVER_VERSION);
		editor.remove(WEB_LOGIN_ID);
		editor.remove(WEB_LOGIN_PWD);
		editor.remove(WEB_LOGIN_PWD_RETYPE);
		editor.remove(USER_GENDER);
		editor.remove(USER_ID);
		editor.remove(USER_JID);
		editor.remove(USER_ACCOUNT);
		editor.remove(USER_RESOURCE);
		editor.remove(USER_INFO);
		editor.remove(LANGUAGE_SETTING);
		editor.remove(RING_SETTING);
		editor.remove(RING_SETTING_VOLUME);
		editor.remove(APP_SETTING_VOLUME);
		editor.remove(VOICE_SETTING);
		editor.remove(TX_GAIN);
		editor.remove(RX_GAIN);
		editor.remove(NOTICE_SETTING);
		editor.remove(NOTICE_SETTING_VOLUME);
		editor.remove(SATISFACTION_SETTING);
		editor.remove(ACCESS_KEY);
		editor.remove(DEVICE_INFO);
		editor.remove(MEETME_SHOW_JOIN_INFO);
		editor.remove(GENERAL_BOOK_COLLAPSE_INFO);
		editor.remove(COMPANY_ADDRESSBOOK_EXPAND_INFO);
		editor.remove(ORG_ADDRESSBOOK_EXPAND_INFO);
		editor.remove(STATUS_ADDRESSBOOK_EXPAND_INFO);
		editor.remove(IS_MAKE_CALL_RING_ME);
		editor.remove(GCM_REG_ID);
		editor.remove(GCM_APP_VERSIONCODE);
		editor.remove(DEFAULT_OUTBOUND_PREFIX);

		editor.remove(PERMISSION_CALL_TRANSFER_CONFIG);
		editor.remove(PERMISSION_CHAT_ACTION);
		editor.remove(PERMISSION_CHAT_PHOTO_ACTION);
		editor.remove(PERMISSION_CHAT_VIDEO_ACTION);
		editor.remove(PERMISSION_CHAT_FILE_ACTION);
		editor.remove(PERMISSION_PHOTO_EDIT);
		editor.remove(PERMISSION_ADD_TO_INBOUND_BLACKLIST);
		editor.remove(PERMISSION_OUTBOUND_PREFIX_EDIT);
		editor.remove(PERMISSION_FUZZY_OUTBOUND_NUMBER);
		editor.remove(PERMISSION_FAX_ENABLED);
		editor.remove(PERMISSION_CHECK_RECORDING);

		editor.remove(LICENSE_PHONECALL);
		editor.remove(LICENSE_CONFERENCE);
		editor.remove(LICENSE_RECORDING);
		editor.remove(LICENSE_VIDEOCALL);
		editor.remove(LICENSE_OUTBOUND_CALL_BLOCKED);

		editor.remove(LOGIN_SESSION_ID);

		editor.remove(SIP_USER_NAME);
		editor.remove(SIP_PWD);
		editor.remove(SIP_REALM);
		editor.remove(SIP_REALM_EXTERNAL);
		editor.remove(SIP_PORT);
		editor.remove(SIP_TLS_PORT);
		editor.remove(SIP_EXTERNAL_PORT);
		editor.remove(SIP_MY_PBX_SITE_LIST);
		editor.remove(SIP_USE_PBX_SITE);

		editor.remove(LOGIN_DEVICES);
		editor.remove(VOCIEMESSAGE_WITHEARPHONE);
		editor.remove(UCRMCHECKTIME);
		editor.remove(LOGOUTREASON);

		editor.remove(LAST_VERSION_NOTICE_TIME);
		editor.remove(LAST_VERSION_CODE_SAVED);
		editor.remove(LAST_VERSION_NOTICE_NAME);

		editor.remove(ENABLE_CONF_AUTOMUTE);
		editor.remove(ENABLE_KEYBOARD_TOUCH_SOUND);
		editor.remove(ENABLE_NO_POPUP_TRANSFER);

		editor.remove(CONF_MUTE_FIRST_TIME);
		editor.remove(MULTI_LOGIN_ALERT_FLAG);

		editor.remove(UPGRADE_READ_FLAG);

		editor.remove(ENABLE_HIDE_SCREEN_CAPTURE);
		editor.remove(ENABLE_USE_LAST_SCREEN_SHOT_LOC);
		editor.remove(LAST_SCREEN_SHOT_LOC);

		editor.remove(BULLETIN_MENU_SELECTION);
		editor.remove(EMP_ABOOK_MENU_SELECTION);

		editor.remove(SYNC_OLD_CHAT_EVENT_DONE);
		editor.remove(SYNC_DATA_FLAG);
		editor.remove(LAST_CHAT_EVENT_ID);
		editor.remove(LAST_CONTACT_LOG_ID);
		editor.remove(SYNC_CONTACT_RECORD_SEQ);
		editor.remove(SYNC_DATA_DAYS_COUNT);
		editor.remove(SYNC_DATA_CURRENT_TIME);

		editor.remove(CHAT_LAST_SAVE_DIR);
		editor.remove(CHAT_LAST_OPEN_DIR);

		editor.remove(CHAT_MSG_RECALL_DEADLINE);
		
		editor.remove(CLIENT_APP_DEPT_MODE);

		editor.remove(CONTACT_REPORT_KEY_DISP);

		editor.remove(KEY_ADDRESSBOOK_SCOPE_IS_WHOLE_COMPANY);
		editor.remove(KEY_ADDRESSBOOK_SCOPE_SCOPE_EMP_LIST);
		editor.remove(KEY_ADDRESSBOOK_SCOPE_EXTRA_EMP_LIST);

		editor.remove(FUNCTION_BILLETIN_ENABLED);

		editor.remove(FUNCTION_LITE_EVENT_LOG_ENABLED);

		editor.remove(AGENT_ROLE_PHONE);

		editor.remove(AGENT_ROLE_CHAT);

		editor.remove(AGENT_QUEUE_INFO);

		editor.remove(AGENT_QUEUE_SELECTED);

		// The selected-skill cache is cleared under LOCK, the same lock setAgentQueueSelectedInfo
		// and getAgentQueueSelectedSet use, so the clearing does not interleave with a rebuild
		// done under that lock.
		synchronized (LOCK) {
			if (CACHE_SELECTED_SKILL_DATA != null) {
				CACHE_SELECTED_SKILL_DATA = null;
			}

		}

		editor.remove(EMP_EXTENDED_SYS_PHONE_CONFIG);

		editor.remove(AGENT_AUX_INFO);

		editor.remove(AGENT_AUTO_LOGIN);
		editor.remove(AGENT_AUTO_LOGOUT);
		editor.remove(AGENT_AUTO_ANSWERED);
		editor.remove(AGENT_AUTO_READY);
		editor.remove(AGENT_AUTO_READY_SECONDS);
		editor.remove(AGENT_DISPLAY_CALL_ATTACHED_DATA);
		editor.remove(AGENT_SCREEN_POP_PATH);

		editor.remove(AUTH_OPTION);
		editor.remove(PASSWORD_EXPIRED_TYPE);
		editor.remove(PASSWORD_EXPIRED_DAYS);
		editor.remove(PASSWORD_EXPIRED_POP_DONE);

		editor.remove(KEY_FAX_ON_TOP);

		editor.remove(KEY_EXTERNAL_PHONE_ON_TOP);


		editor.remove(OUTBOUND_FILTER_ENABLED);

		editor.remove(OUTBOUND_FILTER_RECORDING_INCLUDED);

		editor.remove(MOBILE_SRTP_USED);

		editor.remove(AUTO_HANGUP_ENABLED);
		editor.remove(AUTO_HANGUP_TIMEOUT_SEC);

		editor.remove(FILE_UPLOAD_UPPER_LIMIT);

		editor.remove(TEXT_UPLOAD_UPPER_LIMIT);
		editor.remove(LAST_EXTEN_LIST);

		// reset sync time
		editor.putLong(KEY_FIRST_GET_EMPLOYEE_LIST_IMPORT_OK, -1l);
		// -1 is also getTimeStamp's default, so every key reset here reads the same as an absent
		// one; for the first-import key just above it means the import is not done.
		editor.putLong(KEY_GET_EMPLOYEE_LIST_TIMESTAMP, -1l);
		editor.putLong(KEY_GET_DELETED_JID_LIST_TIMESTAMP, -1l);
		editor.putLong(KEY_GET_LOCATION_TIMESTAMP, -1l);
		editor.putLong(KEY_GET_MY_CONTACT_LIST_TIMESTAMP, -1l);
		editor.putLong(KEY_GET_MY_GROUP_LIST_TIMESTAMP, -1l);
		editor.putLong(KEY_GET_PLAYED_CAHT_EVENT_LIST_TIMESTAMP, -1l);

		editor.putLong(KEY_GET_DELETE_CONTACT_LIST_TIMESTAMP, -1l);
		editor.putLong(KEY_GET_DELETE_GROUP_LIST_TIMESTAMP, -1l);
		editor.putLong(KEY_GET_CHAT_MESSAGE_READER_INFO_TIMESTAMP, -1l);
		editor.putLong(KEY_GET_CHAT_ROOM_INFO_TIMESTAMP, -1l);
		editor.putLong(KEY_GET_VOICE_MESSAGE_AND_PERSONAL_LIST_TIMESTAMP, -1l);
		editor.putLong(KEY_GET_DELETED_VM_AND_PR_LIST_TIMESTAMP, -1l);
		editor.putLong(KEY_GET_PUBLISH_BULLETIN_LIST_TIMESTAMP, -1l);
		editor.putLong(KEY_GET_SUPPRESS_BULLETIN_LIST_TIMESTAMP, -1l);
		editor.putLong(KEY_GET_BULLETIN_READ_COUNT_LIST_TIMESTAMP, -1l);
		editor.putLong(KEY_GET_API_USER_LIST_TIMESTAMP, -1l);
		editor.putLong(KEY_GET_DELETED_API_USER_LIST_TIMESTAMP, -1l);
		editor.putLong(KEY_ADDRESSBOOK_SCOPE_SAVED_TIMESTAMP, -1l);
		editor.putLong(KEY_GET_CUSTOMER_LIST_TIMESTAMP, -1l);
		editor.putLong(KEY_GET_FAX_DOC_TIMESTAMP, -1l);
		editor.putLong(KEY_GET_FAX_DOC_DELETED_TIMESTAMP, -1l);
		editor.putLong(KEY_GET_FAX_USED_TIMESTAMP, -1l);
		editor.putLong(KEY_GET_RECALL_INFO_TIMESTAMP, -1l);

		// One commit covers all the removals and timestamp resets above.
		editor.commit();
	}

	public static void setIsFaxOnTop(final Context context, boolean faxOnTop) {
		putBoolean(context, KEY_FAX_ON_TOP, faxOnTop);
	}

	public static boolean isFaxOnTop(final Context context) {
		return getBoolean(context, KEY_FAX_ON_TOP, false);
	}

	public static void setIsExternalPhoneOnTop(final Context context, boolean isExternalPhoneOnTop) {
		putBoolean(context, KEY_EXTERNAL_PHONE_ON_TOP, isExternalPhoneOnTop);
	}

	public static boolean isExternalPhoneOnTop(final Context context) {
		return getBoolean(context, KEY_EXTERNAL_PHONE_ON_TOP, false);
	}

	/**
	 * IN_OFFICE_FLAG drives getUcrmHost and getUcrmPort, and together with IN_OFFICE_PBX_FLAG
	 * decides isSipInternal.
	 */
	public static void setInOfficeFlag(final Context context, boolean isInOffice) {
		putBoolean(context, IN_OFFICE_FLAG, isInOffice);
	}

	public static boolean isInOffice(final Context context) {
		return getBoolean(context, IN_OFFICE_FLAG, false);
	}

	public static void setInOfficePbxFlag(final Context context, boolean isInOffice) {
		putBoolean(context, IN_OFFICE_PBX_FLAG, isInOffice);
	}

	public static boolean isInOfficePbx(final Context context) {
		return getBoolean(context, IN_OFFICE_PBX_FLAG, false);
	}

	/**
	 * Lazily parsed caches of the two comma-separated employee id lists; null means the next
	 * getter re-reads and parses the stored string, which is why each setter nulls its cache after
	 * writing.
	 */
	private static Set<Long> scopeEmpSet = null;
	private static Set<Long> extraEmpSet = null;

	/**
	 * An absent entry means whole company (default true); isAddressBookInit tests for that same
	 * absence.
	 */
	public static boolean isAddressBookScopeWholeCompany(final Context context) {
		return getBoolean(context, KEY_ADDRESSBOOK_SCOPE_IS_WHOLE_COMPANY, true);
	}

	public static void setAddressBookScopeWholeCompany(final Context context, boolean isWholeCompany) {
		putBoolean(context, KEY_ADDRESSBOOK_SCOPE_IS_WHOLE_COMPANY, isWholeCompany);
	}

	/**
	 * Parses the stored list once and keeps the result: e.g. "3, 7,x" gives {3, 7}, since tokens
	 * are trimmed and a token that fails Long.parseLong is printed and skipped. The returned set
	 * is the cached instance itself, so a caller that adds to it changes what later calls see
	 * without touching the stored string.
	 */
	public static Set<Long> getAddressBookScopeEmpList(final Context context) {
		if (scopeEmpSet == null) {
			String scopeEmpList = PreferencesUtil.getString(context, PreferencesUtil.KEY_ADDRESSBOOK_SCOPE_SCOPE_EMP_LIST, "");
			Set<Long> empSet = new HashSet<>();
			if (TextUtils.isNotBlank(scopeEmpList)) {
				String[] empIdAry = scopeEmpList.split(",");
				for (int i = 0; empIdAry != null && i < empIdAry.length; i++) {
					try {
						empSet.add(Long.parseLong(empIdAry[i].trim()));
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
			}
			scopeEmpSet = empSet;
		}
		return scopeEmpSet;
	}

	/**
	 * Joins the ids with commas in the set's iteration order, so {3, 7} may be stored as "3,7" or
	 * "7,3"; a null or empty set stores an empty string, which reads back as an empty set. Nulling
	 * the cache after the write makes the next getter parse the new value.
	 */
	public static void setAddressBookScopeEmpList(final Context context, Set<Long> empSet) {
		StringBuffer b = new StringBuffer();
		if (empSet != null) {
			Long[] xx = empSet.toArray(new Long[empSet.size()]);
			for (int i = 0; xx != null && i < xx.length; i++) {
				if (i != 0) {
					b.append(",");
				}
				b.append(xx[i]);
			}
		}
		PreferencesUtil.putString(context, PreferencesUtil.KEY_ADDRESSBOOK_SCOPE_SCOPE_EMP_LIST, b.toString());
		scopeEmpSet = null;
	}

	/**
	 * True while the whole-company flag has never been written, that is before the scope has been
	 * saved once; cleanPreferencesInfo removes that key, which makes this true again.
	 */
	public static boolean isAddressBookInit() {
		return !editor.contains(KEY_ADDRESSBOOK_SCOPE_IS_WHOLE_COMPANY);
	}
	
	/**
	 * Membership test against the cached set; since the set only holds parsed longs, a null id
	 * returns false.
	 */
	public static boolean isAddressBookScopeEmp(final Context context, Long empId) {
		Set<Long> empSet = getAddressBookScopeEmpList(context);
		return empSet.contains(empId);
	}

	/**
	 * Same parsing and caching rules as getAddressBookScopeEmpList, applied to the extra-employee
	 * list and its own cache.
	 */
	public static Set<Long> getAddressBookExtraEmpList(final Context context) {
		if (extraEmpSet == null) {
			String extraEmpList = PreferencesUtil.getString(context, PreferencesUtil.KEY_ADDRESSBOOK_SCOPE_EXTRA_EMP_LIST, "");
			Set<Long> empSet = new HashSet<>();
			if (TextUtils.isNotBlank(extraEmpList)) {
				String[] empIdAry = extraEmpList.split(",");
				for (int i = 0; empIdAry != null && i < empIdAry.length; i++) {
					try {
						empSet.add(Long.parseLong(empIdAry[i].trim()));
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
			}
			extraEmpSet = empSet;
		}
		return extraEmpSet;
	}

	/**
	 * Mirrors setAddressBookScopeEmpList for the extra-employee list, nulling extraEmpSet after
	 * the write so the next read reparses.
	 */
	public static void setAddressBookExtraEmpList(final Context context, Set<Long> empSet) {
		StringBuffer b = new StringBuffer();
		if (empSet != null) {
			Long[] xx = empSet.toArray(new Long[empSet.size()]);
			for (int i = 0; xx != null && i < xx.length; i++) {
				if (i != 0) {
					b.append(",");
				}
				b.append(xx[i]);
			}
		}
		PreferencesUtil.putString(context, PreferencesUtil.KEY_ADDRESSBOOK_SCOPE_EXTRA_EMP_LIST, b.toString());
		extraEmpSet = null;
	}

	public static boolean isAddressBookExtraEmp(final Context context, Long empId) {
		Set<Long> empSet = getAddressBookExtraEmpList(context);
		return empSet.contains(empId);
	}


	/**
	 * Stores the raw voice-settings text, which isDndOn later parses as JSON; the full text is
	 * written to the info log.
	 */
	public static void saveVoiceSetting(final Context context, String data) {
		Log.i(PreferencesUtil.class.getSimpleName(), "SET VOICE_SETTING ...." + data);
		putString(context, VOICE_SETTING, data);
	}

	public static String getVoiceSetting(final Context context) {
		return getString(context, VOICE_SETTING, null);
	}

	public static void saveSatisfactionSetting(final Context context, String data) {
		Log.i(PreferencesUtil.class.getSimpleName(), "SET SATISFACTION_SETTING ...." + data);
		putString(context, SATISFACTION_SETTING, data);
	}

	public static String getSatisfactionSetting(final Context context) {
		return getString(context, SATISFACTION_SETTING, null);
	}

	/**
	 * Reads dndFlag from the stored voice-setting JSON: no setting, no dndFlag key, unparsable
	 * text or a value JSONObject.getBoolean rejects all give false, while {"dndFlag":true} gives
	 * true.
	 */
	public static boolean isDndOn(final Context context) {
		String voiceConfig = PreferencesUtil.getVoiceSetting(context);
		if (voiceConfig != null) {
			JSONObject obj;
			try {
				obj = new JSONObject(voiceConfig);
				if (!obj.has("dndFlag")) {
					return false;
				}
				return obj.getBoolean("dndFlag");
			} catch (JSONException e) {
				Log.e(PreferencesUtil.class.getSimpleName()," UPDATE_VOICECONFIG_EVENT :" , e );
			}
		}
		return false;
	}

	/**
	 * Resets only the three bulletin sync timestamps to -1, leaving the other sync keys alone,
	 * with one commit.
	 */
	public static void cleanBulletinTimestamp() {
		editor.putLong(KEY_GET_PUBLISH_BULLETIN_LIST_TIMESTAMP, -1l);
		editor.putLong(KEY_GET_SUPPRESS_BULLETIN_LIST_TIMESTAMP, -1l);
		editor.putLong(KEY_GET_BULLETIN_READ_COUNT_LIST_TIMESTAMP, -1l);
		editor.commit();
	}

	/**
	 * Compares with 1 exactly: setAddressBookSyncDone writes 1, setAddressBookSyncUndone and
	 * cleanPreferencesInfo write -1, and an absent key reads as -1 through getTimeStamp.
	 */
	public static boolean isAddressBookSyncDone(final Context context) {
		return getTimeStamp(context, KEY_FIRST_GET_EMPLOYEE_LIST_IMPORT_OK) == 1l;
	}

	public static void setAddressBookSyncDone(final Context context) {
		setTimeStamp(context, KEY_FIRST_GET_EMPLOYEE_LIST_IMPORT_OK, 1l);
	}

	public static void setAddressBookSyncUndone(final Context context) {
		setTimeStamp(context, KEY_FIRST_GET_EMPLOYEE_LIST_IMPORT_OK, -1l);
	}

	public static void setBulletinMenuSelection(final Context context, int selection) {
		putInt(context, BULLETIN_MENU_SELECTION, selection);
	}

	public static int getBulletinMenuSelection(final Context context) {
		return getInt(context, BULLETIN_MENU_SELECTION, 0);
	}

	public static void setEmpBookMenuSelection(final Context context, int selection) {
		putInt(context, EMP_ABOOK_MENU_SELECTION, selection);
	}

	public static int getEmpBookMenuSelection(final Context context) {
		// Defaults to 1 when nothing is stored, unlike the bulletin selection, which defaults to
		// 0.
		return getInt(context, EMP_ABOOK_MENU_SELECTION, 1);
	}

	public static void setBulletinApiEnabled(final Context context, boolean enable) {
		putBoolean(context, FUNCTION_BILLETIN_ENABLED, enable);
	}

	public static boolean isBulletinApiEnabled(final Context context) {
		return getBoolean(context, FUNCTION_BILLETIN_ENABLED, false);
	}

	public static void setLiteEventLogEnabled(final Context context, boolean enable) {
		putBoolean(context, FUNCTION_LITE_EVENT_LOG_ENABLED, enable);
	}

	public static boolean isLiteEventLogEnabled(final Context context) {
		return getBoolean(context, FUNCTION_LITE_EVENT_LOG_ENABLED, false);
	}

	public static void setMsgRecallDeadline(final Context context, int recordPeriod) {
		putInt(context, CHAT_MSG_RECALL_DEADLINE, recordPeriod);
	}

	public static int getMsgRecallDeadline(final Context context) {
		// 600 is returned until a value has been stored.
		return getInt(context, CHAT_MSG_RECALL_DEADLINE, 600);
	}

	public static void setClientAppDeptMode(final Context context, int clientAppDeptMode) {
		putInt(context, CLIENT_APP_DEPT_MODE, clientAppDeptMode);
	}
	
	public static int getClientAppDeptMode(final Context context) {
		return getInt(context, CLIENT_APP_DEPT_MODE, 0);
	}

	public static void setContactReportKeyDisp(final Context context, boolean contactReportKeyDisp) {
		putBoolean(context, CONTACT_REPORT_KEY_DISP, contactReportKeyDisp);
	}

	public static boolean isContactReportKeyDisp(final Context context) {
		return getBoolean(context, CONTACT_REPORT_KEY_DISP, false);
	}

	public static void setVoiceMessageWithEarPhone(final Context context, boolean withEarphone) {
		putBoolean(context, VOCIEMESSAGE_WITHEARPHONE, withEarphone);
	}

	public static boolean getVoiceMessageWithEarPhone(final Context context) {
		return getBoolean(context, VOCIEMESSAGE_WITHEARPHONE, false);
	}

	public static void setTenantId(final Context context, long tenantId) {
		putLong(context, TENANT_ID, tenantId);
	}

	/**
	 * Returns 0 when no tenant has been stored, for example after cleanConnectionData.
	 */
	public static Long getTenantId(final Context context) {
		return getLong(context, TENANT_ID, 0l);
	}

	public static void setAccessKey(final Context context, String accessKey) {
		putString(context, ACCESS_KEY, accessKey);
	}

	public static String getAccessKey(final Context context) {
		return getString(context, ACCESS_KEY, "");
	}

	public static void setUCRMCheckTime(final Context context, long time) {
		putLong(context, UCRMCHECKTIME, time);
	}

	public static Long getUCRMCheckTime(final Context context) {
		return getLong(context, UCRMCHECKTIME, 0l);
	}

	public static void setTenantPhotoTime(final Context context, long ptime) {
		putLong(context, TENANT_PHOTO_TIME, ptime);
	}

	public static Long getTenantPhotoTime(final Context context) {
		return getLong(context, TENANT_PHOTO_TIME, 0l);
	}

	public static void setTenantAppBackgroundTime(final Context context, long ptime) {
		putLong(context, TENANT_APP_BACKGROUND_TIMESTAMP, ptime);
	}

	public static Long getTenantAppBackgroundTime(final Context context) {
		// -1 when no background time has been stored.
		return getLong(context, TENANT_APP_BACKGROUND_TIMESTAMP, -1l);
	}

	public static void setGcmRegId(final Context context, String regId) {
		putString(context, GCM_REG_ID, regId);
	}

	public static String getGcmRegId(final Context context) {
		return getString(context, GCM_REG_ID, "");
	}

	public static boolean isMaxWindows(final Context context) {
		return getBoolean(context, IS_MAX_WINDOW, false);
	}

	public static void setMaxWindows(final Context mCtx, boolean b) {
		putBoolean(mCtx, IS_MAX_WINDOW, b);
	}

	public static String getWindowBounds(final Context context) {
		return getString(context, WINDOW_BOUNDS, null);
	}

	public static void setWindowBounds(final Context mCtx, String pos) {
		putString(mCtx, WINDOW_BOUNDS, pos);
	}

	/**
	 * This and the other layout sizes below default to -1 when nothing is stored.
	 */
	public static int getChatInputAreaHeight(final Context context) {
		return getInt(context, CHAT_INPUT_AREA_HEIGHT, -1);
	}

	public static void setChatInputAreaHeight(final Context mCtx, int height) {
		putInt(mCtx, CHAT_INPUT_AREA_HEIGHT, height);
	}

	public static int getMangPanelWidth(final Context context) {
		return getInt(context, MANG_PANEL_WIDTH, -1);
	}

	public static void setMangPanelWidth(final Context mCtx, final int width) {
		putInt(mCtx, MANG_PANEL_WIDTH, width);
	}

	public static int getMangPrevPanelWidth(final Context context) {
		return getInt(context, MANG_PREV_PANEL_WIDTH, -1);
	}

	public static void setMangPrevPanelWidth(final Context mCtx, final int width) {
		putInt(mCtx, MANG_PREV_PANEL_WIDTH, width);
	}

	public static int getDividerLocation(final Context context) {
		return getInt(context, DIVIDER_LOCATION, -1);
	}

	public static void setDividerLocation(final Context mCtx, int location) {
		putInt(mCtx, DIVIDER_LOCATION, location);
	}

	/**
	 * This and the other popup locations below default to the text "-1,-1" when nothing is stored.
	 */
	public static String getPopupUnfocus(final Context context) {
		return getString(context, POPUP_UNFOCUS_LOCATION, "-1,-1");
	}

	public static void setPopupUnfocus(final Context mCtx, String location) {
		putString(mCtx, POPUP_UNFOCUS_LOCATION, location);
	}

	public static String getPopupNotification(final Context context) {
		return getString(context, POPUP_NOTIFICATION_LOCATION, "-1,-1");
	}

	public static void setPopupNotification(final Context mCtx, String location) {
		putString(mCtx, POPUP_NOTIFICATION_LOCATION, location);
	}

	public static boolean isDefaultPopupNotification(final Context context) {
		return getBoolean(context, POPUP_NOTIFICATION_DEFAULT, true);
	}

	public static void setDefaultPopupNotification(final Context mCtx, boolean defaultNotice) {
		putBoolean(mCtx, POPUP_NOTIFICATION_DEFAULT, defaultNotice);
	}

	public static String getPopupIncoming(final Context context) {
		return getString(context, POPUP_INCOMING_LOCATION, "-1,-1");
	}

	public static void setPopupIncoming(final Context mCtx, String location) {
		putString(mCtx, POPUP_INCOMING_LOCATION, location);
	}

	public static int getDividerSize(final Context context) {
		return getInt(context, DIVIDER_SIZE, -1);
	}

	public static void setDividerSize(final Context mCtx, int size) {
		putInt(mCtx, DIVIDER_SIZE, size);
	}

	public static void setEnterpriseNoMode(final Context context, String enterpriseNoMode) {
		putString(context, ENTERPRISENO_MODE, enterpriseNoMode);
	}

	public static String getEnterpriseNoMode(final Context context) {
		// Defaults to MODE_ENT_NO when no mode has been stored.
		return getString(context, ENTERPRISENO_MODE, MODE_ENT_NO);
	}

	public static void setEnterpriseIp(final Context context, String enterpriseIp) {
		putString(context, ENTERPRISEIP, enterpriseIp);
	}

	public static String getEnterpriseIp(final Context context) {
		return getString(context, ENTERPRISEIP, "");
	}

	public static void setEnterpriseNo(final Context context, String enterpriseNo) {
		putString(context, ENTERPRISENO, enterpriseNo);
	}

	public static String getEnterpriseNo(final Context context) {
		return getString(context, ENTERPRISENO, "");
	}

	public static String getCompanyName(final Context context) {
		// Returns "--" until a company name has been stored.
		return getString(context, COMPANY_NAME, "--");
	}

	public static void setCompanyName(final Context context, String companyName) {
		putString(context, COMPANY_NAME, companyName);
	}


	public static boolean isOutboundFilterEnabled(final Context context) {
		return getBoolean(context, OUTBOUND_FILTER_ENABLED, false);
	}

	public static void setOutboundFilterEnabled(final Context context, boolean outboundFilterEnabled) {
		putBoolean(context, OUTBOUND_FILTER_ENABLED, outboundFilterEnabled);
	}

	public static boolean isOutboundFilterRecordingIncluded(final Context context) {
		return getBoolean(context, OUTBOUND_FILTER_RECORDING_INCLUDED, false);
	}

	public static void setOutboundFilterRecordingIncluded(final Context context, boolean outboundFilterRecordingIncluded) {
		putBoolean(context, OUTBOUND_FILTER_RECORDING_INCLUDED, outboundFilterRecordingIncluded);
	}

	/**
	 * Cache for getMeetmePrefixOld; setMeetmePrefixOld and setSipUsePbxSite null it because the
	 * result depends on both the stored prefix list and the chosen PBX site.
	 */
	private static String mMeetmePrefix = null;

	public static void setMeetmePrefixOld(final Context context, String meetmePrefix) {
		mMeetmePrefix = null;
		putString(context, MEETME_PREFIX, meetmePrefix);
	}

	/**
	 * Computes the prefix on first call and keeps it until one of those two setters clears the
	 * cache.
	 */
	public static String getMeetmePrefixOld(final Context context) {
		if (mMeetmePrefix == null) {
			mMeetmePrefix = getTargetMeetmePrefix(context);
		}
		return mMeetmePrefix;
	}

	/**
	 * Picks a meeting prefix from the stored JSON array of siteId/meetmePrefix objects. E.g.
	 * [{"siteId":"1","meetmePrefix":"7"},{"siteId":"2","meetmePrefix":"9"}] gives "9" when the
	 * login site is 2 and "7" when it is 5. A blank result, including an empty or unparsable list,
	 * falls back to "8".
	 */
	private static String getTargetMeetmePrefix(final Context context) {
		String meetmePrefixStr = getString(context, MEETME_PREFIX, "");
		String targetMeetmePrefix = null;

		if (TextUtils.isNotBlank(meetmePrefixStr)) {
			long loginSiteId = PreferencesUtil.getSipUsePbxSite(context);
			JSONArray jsonAry = null;
			try {
				jsonAry = new JSONArray(meetmePrefixStr);
				for (int i = 0; i < jsonAry.length(); i++) {
					JSONObject obj = jsonAry.getJSONObject(i);
					if (obj != null) {
						String siteId = null;
						String meetmePrefix = null;

						if (obj.has("meetmePrefix")) {
							meetmePrefix = obj.getString("meetmePrefix");
						}

						if (obj.has("siteId")) {
							siteId = obj.getString("siteId");
						}

						// The first entry sets the default, so a list with no matching site still
						// yields that entry's prefix.
						if (i == 0) {
							targetMeetmePrefix = meetmePrefix;
						}

						// An entry without siteId passes null to Long.parseLong, which throws; the
						// catch below logs it and ends the loop, keeping whatever prefix was
						// chosen up to that point.
						if (loginSiteId == Long.parseLong(siteId)) {
							targetMeetmePrefix = meetmePrefix;
						}
					}
				}
			} catch (Throwable e) {
				Log.e(PreferencesUtil.class.getSimpleName(), e.getLocalizedMessage(), e);
			}
		}

		if (TextUtils.isNotBlank(targetMeetmePrefix)) {
			return targetMeetmePrefix;
		} else {
			return "8";
		}
	}

	/**
	 * LOGOUT_FLAG holds "N" while the user stays logged in; an absent entry reads as "Y", so by
	 * default the user does not remain logged in.
	 */
	public static boolean isRemainLoggedIn(final Context context) {
		return "N".equals(PreferencesUtil.getString(context, LOGOUT_FLAG, "Y"));
	}

	public static void cancelRemainLoggedIn(final Context context) {
		PreferencesUtil.putString(context, LOGOUT_FLAG, "Y");
	}

	public static void setRemainLoggedIn(final Context context) {
		PreferencesUtil.putString(context, LOGOUT_FLAG, "N");
	}

	public static void setInternetSecureType(final Context context, String t) {
		putString(context, INTERNET_SECURE_TYPE, t);
	}

	/**
	 * In office the web host is used; otherwise the stored external address. Both pass through
	 * ipv6Decorate, so an IPv6 literal comes back in brackets.
	 */
	public static String getUcrmHost(final Context context) {
		boolean inoffice = PreferencesUtil.isInOffice(context);
		if (inoffice ) {
			return PreferencesUtil.getHost(context);
		} else {
			return PreferencesUtil.getExternalHost(context);
		}
	}

	/**
	 * In office the port is fixed at 8443; outside it is the stored external port, which itself
	 * defaults to 8443.
	 */
	public static int getUcrmPort(final Context context) {
		boolean inoffice = PreferencesUtil.isInOffice(context);
		if (inoffice ) {
			return 8443;
		} else {
			return PreferencesUtil.getExternalPort(context);
		}
	}

	/**
	 * Compares the SIP realm with the web host; a missing value on either side counts as
	 * different. getHost wraps IPv6 literals in brackets, so a bare IPv6 realm never equals it.
	 */
	public static boolean serverDiff(final Context context) {
		String internalServerIp = PreferencesUtil.getSipRealm(context);
		String ucrmHost = PreferencesUtil.getHost(context);
		if (internalServerIp == null || ucrmHost == null) return true;
		return !internalServerIp.equals(ucrmHost);
	}
	
	/**
	 * When the SIP server differs from the web server, the PBX in-office flag decides; when both
	 * are the same server, the general in-office flag does. E.g. different servers with
	 * inOfficePbx true and inOffice false gives true.
	 */
	public static boolean isSipInternal(final Context context) {
		boolean inoffice = PreferencesUtil.isInOffice(context);
		boolean inofficepbx = PreferencesUtil.isInOfficePbx(context);
		boolean serverDiff = serverDiff(context);

		return serverDiff && inofficepbx || !serverDiff && inoffice;
	}
	
	/**
	 * Internal connections use the realm, external ones the external realm; getSipConnPort makes
	 * the matching choice between the TLS port and the external port.
	 */
	public static String getSipConnHost(final Context context) {
		if ( isSipInternal(context)) {
			return PreferencesUtil.getSipRealm(context);
		}
		else {
			return PreferencesUtil.getSipRealmExternal(context);
		}
	}
	
	/**
	 * Both choices default to 5061 through their getters when nothing is stored.
	 */
	public static int getSipConnPort(final Context context) {
		if ( isSipInternal(context)) {
			return PreferencesUtil.getSipTlsPort(context);
		}
		else {
			return PreferencesUtil.getSipExternalPort(context);
		}
	}

	public static String getHost(final Context context) {
		String host = PreferencesUtil.getString(context, WEB_HOST, "");
		return ipv6Decorate(host);
	}

	/**
	 * Wraps an IPv6 literal in brackets, as URL host syntax requires, e.g. "::1" becomes "[::1]";
	 * IPv4 addresses, host names and the empty string come back unchanged.
	 */
	private static String ipv6Decorate(String address) {
		InetAddressValidator validator = InetAddressValidator.getInstance();
		if (validator.isValidInet6Address(address)) {
			return "[" + address + "]";
		} else {
			return address;
		}
	}

	public static void setHost(final Context context, String host) {
		putString(context, WEB_HOST, host);
	}

	public static String getExternalHost(final Context context) {
		String host = PreferencesUtil.getString(context, UCRM_EXTERNAL_IP, "");
		return ipv6Decorate(host);
	}

	public static void setExternalHost(final Context context, String externalHost) {
		putString(context, UCRM_EXTERNAL_IP, externalHost);
	}

	public static int getExternalPort(final Context context) {
		int port = PreferencesUtil.getInt(context, UCRM_EXTERNAL_PORT, 8443);
		return port;
	}

	public static void setExternalPort(final Context context, int externalPort) {
		putInt(context, UCRM_EXTERNAL_PORT, externalPort);
	}

	public static void setUserId(final Context context, long id) {
		putLong(context, USER_ID, id);
	}

	/**
	 * 0 when no user id has been stored.
	 */
	public static Long getUserId(final Context context) {
		return getLong(context, USER_ID, 0l);
	}

	public static void setUserJid(final Context context, String jid) {
		putString(context, USER_JID, jid);
	}

	public static String getUserJid(final Context context) {
		return getString(context, USER_JID, "");
	}

	public static void setUserResource(final Context context, String resource) {
		putString(context, USER_RESOURCE, resource);
	}

	public static String getUserResource(final Context context) {
		return getString(context, USER_RESOURCE, "");
	}

	/**
	 * Changing the site invalidates the cached meeting prefix, which is chosen per site.
	 */
	public static void setSipUsePbxSite(final Context context, String siteId) {
		mMeetmePrefix = null;
		putString(context, SIP_USE_PBX_SITE, siteId);
	}

	/**
	 * Stored as text; an absent entry reads as "-1", so -1 means no site chosen. Text that is not
	 * a number makes Long.parseLong throw NumberFormatException.
	 */
	public static long getSipUsePbxSite(final Context context) {
		String siteIdStr = PreferencesUtil.getString(context, SIP_USE_PBX_SITE, "-1");
		return Long.parseLong(siteIdStr);
	}

	public static void setSipMyPbxSiteList(final Context context, String pbxString) {
		putString(context, SIP_MY_PBX_SITE_LIST, pbxString);
	}

	public static String getSipMyPbxSiteList(final Context context) {
		return getString(context, SIP_MY_PBX_SITE_LIST, null);
	}

	/**
	 * Permission defaults differ: transfer, chat, photo, video, file and photo-edit default to
	 * true when absent, while the blacklist, prefix-edit, fuzzy-number, fax and recording-check
	 * flags and every licence default to false.
	 */
	public static boolean hasCallTransferConfigPermission(final Context context) {
		return getBoolean(context, PERMISSION_CALL_TRANSFER_CONFIG, true);
	}

	public static boolean hasChatActionPermission(final Context context) {
		return getBoolean(context, PERMISSION_CHAT_ACTION, true);
	}

	public static boolean hasChatPhotoActionPermission(final Context context) {
		return getBoolean(context, PERMISSION_CHAT_PHOTO_ACTION, true);
	}

	public static boolean hasChatVideoActionPermission(final Context context) {
		return getBoolean(context, PERMISSION_CHAT_VIDEO_ACTION, true);
	}

	public static boolean hasChatFileActionPermission(final Context context) {
		return getBoolean(context, PERMISSION_CHAT_FILE_ACTION, true);
	}

	public static boolean hasPhotoEditPermission(final Context context) {
		return getBoolean(context, PERMISSION_PHOTO_EDIT, true);
	}

	public static boolean hasAddToInboundBlacklistPermission(final Context context) {
		return getBoolean(context, PERMISSION_ADD_TO_INBOUND_BLACKLIST, false);
	}

	public static boolean hasOutboundPrefixEditPermission(final Context context) {
		return getBoolean(context, PERMISSION_OUTBOUND_PREFIX_EDIT, false);
	}

	public static boolean isFuzzyOutboundNumber(final Context context) {
		return getBoolean(context, PERMISSION_FUZZY_OUTBOUND_NUMBER, false);
	}


	public static boolean isFaxEnabled(final Context context) {
		return getBoolean(context, PERMISSION_FAX_ENABLED, false);
	}




	public static boolean isCheckRecording(final Context context) {
		return getBoolean(context, PERMISSION_CHECK_RECORDING, false);
	}

	public static boolean hasPhoneCallLicense(final Context context) {
		return getBoolean(context, LICENSE_PHONECALL, false);
	}

	public static boolean hasConferenceLicense(final Context context) {
		return getBoolean(context, LICENSE_CONFERENCE, false);
	}

	public static boolean hasRecordingLicense(final Context context) {
		return getBoolean(context, LICENSE_RECORDING, false);
	}

	public static boolean hasVideoCallLicense(final Context context) {
		return getBoolean(context, LICENSE_VIDEOCALL, false);
	}

	public static boolean hasOutboundCallBlockedLicense(final Context context) {
		return getBoolean(context, LICENSE_OUTBOUND_CALL_BLOCKED, false);
	}

	/**
	 * Remote outbound checking needs both the licence and the filter setting to be true.
	 */
	public static boolean isRemoteCheckOutboundNumber(final Context context) {
		return hasOutboundCallBlockedLicense(context) && isOutboundFilterEnabled(context);
	}

	public static String getOutboundPrefix(final Context context) {
		return getString(context, DEFAULT_OUTBOUND_PREFIX, "");
	}

	public static void setOutboundPrefix(final Context context, String prefix) {
		putString(context, DEFAULT_OUTBOUND_PREFIX, prefix);
	}



	public static String getLoginID(final Context context) {
		return getString(context, WEB_LOGIN_ID, null);
	}

	public static String getLoginPWD(final Context context) {
		return getString(context, WEB_LOGIN_PWD, null);
	}

	/**
	 * Writes the default enterprise number only when none is stored; a blank stored value counts
	 * as none.
	 */
	public static void setEnterpriseNoNotReady(final Context context, String defaultV) {
		String no = PreferencesUtil.getEnterpriseNo(context);
		if (StringUtils.isNotBlank(no)) {
			return;
		}
		putString(context, ENTERPRISENO, defaultV);
	}

	public static final String GSS_OID = "GSS_OID";

	public static final String GSS_SPN = "GSS_SPN";

	public static void setGSSOID(final Context context, String gssiod) {
		PreferencesUtil.putString(context, GSS_OID, gssiod);
	}

	public static void setGSSSPN(final Context context, String gssspn) {
		PreferencesUtil.putString(context, GSS_SPN, gssspn);
	}

	/**
	 * Builds an initial GSS-API token for the stored service principal name and returns it
	 * Base64-encoded. A missing or blank SPN returns null before any GSS call, and the OID falls
	 * back to the string shown when none is stored. Any failure while creating the OID, name,
	 * context or token is logged and also returns null.
	 */
	public static String getLoginToken(final Context context) {
		try {
			String gssoid = PreferencesUtil.getString(context, GSS_OID, "1.2.840.113554.1.2.2");
			String gssspn = PreferencesUtil.getString(context, GSS_SPN, null);

			if (StringUtils.isBlank(gssspn)) {
				return null;
			}

			GSSManager manager = GSSManager.getInstance();

			Oid krb5Oid = new Oid(gssoid);
			// The SPN is read as a host-based service name, the service@host form.
			GSSName serverName = manager.createName(gssspn, GSSName.NT_HOSTBASED_SERVICE);

			// null credentials make the context act as the default initiator principal, and a
			// lifetime of 0 equals GSSContext.DEFAULT_LIFETIME.
			GSSContext contextx = manager.createContext(serverName, krb5Oid, null, 0);

			// These requests are made before initSecContext because GSS-API only accepts them
			// before context establishment starts.
			contextx.requestMutualAuth(true);
			contextx.requestCredDeleg(true);

			// With an empty input buffer initSecContext produces the first token of the exchange;
			// only that token is returned and no server reply is processed here.
			byte[] token = contextx.initSecContext(new byte[] {}, 0, 0);
			String tokenBase64 = org.apache.commons.codec.binary.Base64.encodeBase64String(token);
			return tokenBase64;
		} catch (Throwable t) {
			Log.e(PreferencesUtil.class.getSimpleName(), "ERROR:" + t.getMessage());
			return null;
		}
	}

	/**
	 * Defaults to true, so retyping is required until setLoginRetype stores otherwise.
	 */
	public static boolean isNeedRetypeLoginPWD(final Context context) {
		return getBoolean(context, WEB_LOGIN_PWD_RETYPE, true);
	}

	/**
	 * Writes through editor and commits; the two-argument overload below stores the login id and
	 * password in the same commit.
	 */
	public static void setLoginInfo(final Context context, String mLoginId) {
		editor.putString(WEB_LOGIN_ID, mLoginId);
		editor.commit();
	}

	public static void setLoginInfo(final Context context, String mLoginId, String mPassword) {
		editor.putString(WEB_LOGIN_ID, mLoginId);
		editor.putString(WEB_LOGIN_PWD, mPassword);
		editor.commit();
	}

	public static void setLoginRetype(final Context context, boolean retype) {
		editor.putBoolean(WEB_LOGIN_PWD_RETYPE, retype);
		editor.commit();
	}

	/**
	 * Removes the seven SIP entries with one commit; the overload without a Context below does the
	 * same.
	 */
	public static void cleanSipPhoneInfo(final Context context) {
		editor.remove(SIP_USER_NAME);
		editor.remove(SIP_PWD);
		editor.remove(SIP_REALM);
		editor.remove(SIP_REALM_EXTERNAL);
		editor.remove(SIP_PORT);
		editor.remove(SIP_TLS_PORT);
		editor.remove(SIP_EXTERNAL_PORT);
		editor.commit();
	}

	/**
	 * All seven values are written as strings and committed together; the port getters parse them
	 * back with Integer.parseInt. A null argument is passed to editor.putString as is rather than
	 * removing the key as this class's putString does.
	 */
	public static void setSipPhoneInfo(final Context context, String sipUserName, String sipPwd, String sipRealm,
			String sipRealmExternal, String sipPort, String sipTlsPort, String sipExternalPort) {
		editor.putString(SIP_USER_NAME, sipUserName);
		editor.putString(SIP_PWD, sipPwd);
		editor.putString(SIP_REALM, sipRealm);
		editor.putString(SIP_REALM_EXTERNAL, sipRealmExternal);
		editor.putString(SIP_PORT, sipPort);
		editor.putString(SIP_TLS_PORT, sipTlsPort);
		editor.putString(SIP_EXTERNAL_PORT, sipExternalPort);
		editor.commit();
	}

	public static void cleanSipPhoneInfo() {
		editor.remove(SIP_USER_NAME);
		editor.remove(SIP_PWD);
		editor.remove(SIP_REALM);
		editor.remove(SIP_REALM_EXTERNAL);
		editor.remove(SIP_PORT);
		editor.remove(SIP_TLS_PORT);
		editor.remove(SIP_EXTERNAL_PORT);
		editor.commit();
	}


	/**
	 * Passing null makes putString remove the password entry.
	 */
	public static void cleanLoginPassword(final Context context) {
		PreferencesUtil.putString(context, WEB_LOGIN_PWD, null);
	}

	public static boolean isTestMode(final Context context) {
		return PreferencesUtil.getBoolean(context, TEST_MODE, false);
	}

	public static void setUserAccount(final Context context, String userAccount) {
		putString(context, USER_ACCOUNT, userAccount);
	}

	public static String getUserAccount(final Context context) {
		return getString(context, USER_ACCOUNT, "");
	}

	public static void setUserGender(final Context context, String userGender) {
		putString(context, USER_GENDER, userGender);
	}

	public static String getUserGender(final Context context) {
		return getString(context, USER_GENDER, "");
	}
	
	public static String getUserGender(final Context context, String defaultValue) {
		return getString(context, USER_GENDER, defaultValue);
	}

	public static String getSipUserName(final Context context) {
		return getString(context, SIP_USER_NAME, null);
	}

	public static String getSipPassword(final Context context) {
		return getString(context, SIP_PWD, null);
	}

	public static String getSipRealm(final Context context) {
		return getString(context, SIP_REALM, null);
	}

	public static String getSipRealmExternal(final Context context) {
		return getString(context, SIP_REALM_EXTERNAL, null);
	}

	/**
	 * An empty stored string and an absent entry both give 5060; any other text goes to
	 * Integer.parseInt, which throws NumberFormatException if it is not a number. The TLS and
	 * external port getters follow the same pattern with 5061.
	 */
	public static int getSipPort(final Context context) {
		if ("".equals(getString(context, SIP_PORT, String.valueOf(5060)))) {
			return 5060;
		}
		return Integer.parseInt((getString(context, SIP_PORT, String.valueOf(5060))));
	}

	public static int getSipTlsPort(final Context context) {
		if ("".equals(getString(context, SIP_TLS_PORT, String.valueOf(5061)))) {
			return 5061;
		}
		return Integer.parseInt((getString(context, SIP_TLS_PORT, String.valueOf(5061))));
	}

	public static int getSipExternalPort(final Context context) {
		if ("".equals(getString(context, SIP_EXTERNAL_PORT, String.valueOf(5061)))) {
			return 5061;
		}
		return Integer.parseInt((getString(context, SIP_EXTERNAL_PORT, String.valueOf(5061))));
	}

	public static void setMakeCallRingMe(final Context context, boolean isRing) {
		putBoolean(context, IS_MAKE_CALL_RING_ME, isRing);
	}

	public static boolean isMakeCallRingMe(final Context context) {
		return getBoolean(context, IS_MAKE_CALL_RING_ME, true);
	}

	/**
	 * Stores the raw text, then derives CLIENT_WAKE_UP_READY from the first version token:
	 * "UCSERVER_TENANT 8.1.0 build" loses the prefix, is trimmed to "8.1.0 build", and "8.1.0" is
	 * compared with "8.0.23". A null version removes SERVER_VERSION and leaves the wake-up flag as
	 * it was.
	 */
	public static void setServerVersion(final Context context, String versionInfo) {
		PreferencesUtil.putString(context, SERVER_VERSION, versionInfo);

		if (versionInfo != null) {
			versionInfo = versionInfo.replace("UCSERVER_TENANT", "");
			versionInfo = versionInfo.trim();
			String[] xx = versionInfo.split(" ");
			String actualVersion = xx[0];
			int result = VersionCompare.compare(actualVersion, "8.0.23");
			// A negative compare result stores false; zero or positive stores true.
			if (result < 0) {
				putBoolean(context, CLIENT_WAKE_UP_READY, false);
			} else {
				putBoolean(context, CLIENT_WAKE_UP_READY, true);
			}
		}
	}

	public static String getServerVersion(final Context context) {
		return PreferencesUtil.getString(context, SERVER_VERSION, "");
	}

	/**
	 * The default is 140 * 1048576 = 146800640 when nothing is stored.
	 */
	public static long getFileUploadUpperLimit(final Context context) {
		return getLong(context, FILE_UPLOAD_UPPER_LIMIT, (long) 140 * 1048576);
	}

	/**
	 * Converts a limit in units of 1048576 to the stored long, e.g. 20 becomes 20971520. Casting
	 * to long before multiplying keeps large limits from overflowing int, e.g. 4096 * 1048576 =
	 * 4294967296. -1 is stored unscaled as -1.
	 */
	public static void setFileUploadUpperLimit(final Context context, int limit) {
		if (limit == -1) {
			putLong(context, FILE_UPLOAD_UPPER_LIMIT, Long.valueOf(-1));
		} else {
			putLong(context, FILE_UPLOAD_UPPER_LIMIT, (long) limit * 1048576);
		}
	}

	public static int getTextUploadUpperLimit(final Context context) {
		return getInt(context, TEXT_UPLOAD_UPPER_LIMIT, 2500);
	}

	public static void setTextUploadUpperLimit(final Context context, int limit) {
		putInt(context, TEXT_UPLOAD_UPPER_LIMIT, limit);
	}

	public static boolean getMobileSrtpUsed(final Context context) {
		return PreferencesUtil.getBoolean(context, MOBILE_SRTP_USED, false);
	}

	public static void setMobileSrtpUsed(final Context context, boolean mobileSrtpUsed) {
		putBoolean(context, MOBILE_SRTP_USED, mobileSrtpUsed);
	}

	public static boolean isAutoHangupEnabled(final Context context) {
		boolean enabled = PreferencesUtil.getBoolean(context, AUTO_HANGUP_ENABLED, false);
		return enabled;
	}

	public static void setAutoHangupEnabled(final Context context, boolean autoHangupEnabled) {
		putBoolean(context, AUTO_HANGUP_ENABLED, autoHangupEnabled);
	}

	public static int getAutoHangupTimeoutSec(final Context context) {
		int sec = PreferencesUtil.getInt(context, AUTO_HANGUP_TIMEOUT_SEC, 30);
		return sec;
	}

	public static void setAutoHangupTimeoutSec(final Context context, int autoHangupTimeoutSec) {
		putInt(context, AUTO_HANGUP_TIMEOUT_SEC, autoHangupTimeoutSec);
	}



	/**
	 * Stores the API level text and derives two feature flags from it: a level of 2 or more, such
	 * as "3", sets both flags true, while "1", a non-number or null (which removes the entry and
	 * reads as "0") sets both false.
	 */
	public static void setApi(final Context context, String api) {
		PreferencesUtil.putString(context, API, api);
		int apiSeq = getApi(context);
		if (apiSeq < 2) {
			PreferencesUtil.putBoolean(context, GET_ONE_ROOM_NEW_HAS_MEMBERS, false);
		} else {
			PreferencesUtil.putBoolean(context, GET_ONE_ROOM_NEW_HAS_MEMBERS, true);
		}

		if (apiSeq < 2) {
			PreferencesUtil.putBoolean(context, IS_ROOM_UPDATE_API_READY, false);
		} else {
			PreferencesUtil.putBoolean(context, IS_ROOM_UPDATE_API_READY, true);
		}
	}

	/**
	 * Absent entries read as "0", and text that does not parse also gives 0.
	 */
	public static int getApi(final Context context) {
		String value = PreferencesUtil.getString(context, API, "0");
		try {
			return Integer.parseInt(value);
		} catch (Throwable t) {
			return 0;
		}
	}

	/**
	 * Written by setServerVersion from the server version text.
	 */
	public static boolean isClientWakeupReady(final Context context) {
		return getBoolean(context, CLIENT_WAKE_UP_READY, false);
	}

	/**
	 * This flag and the one below are written by setApi from the API level.
	 */
	public static boolean isOneRoomNewHasMembers(final Context context) {
		return getBoolean(context, GET_ONE_ROOM_NEW_HAS_MEMBERS, false);
	}

	public static boolean isRoomUpdateApiReady(final Context context) {
		return getBoolean(context, IS_ROOM_UPDATE_API_READY, false);
	}

	public static void setDeviceInfo(final Context context, String deviceInfo) {
		PreferencesUtil.putString(context, DEVICE_INFO, deviceInfo);
	}

	public static String getDeviceInfo(final Context context) {
		return PreferencesUtil.getString(context, DEVICE_INFO, null);
	}

	/**
	 * Unlike handleAddToSet, this and the removal below change the set returned by getStringSet
	 * directly before storing it back.
	 */
	public static void addToGeneralBookCollapseList(final Context context, String groupName) {
		Set<String> showSet = getStringSet(context, GENERAL_BOOK_COLLAPSE_INFO, new HashSet<>());
		showSet.add(groupName);
		putStringSet(context, GENERAL_BOOK_COLLAPSE_INFO, showSet);
	}

	public static void removeFromGeneralBookCollapseList(final Context context, String groupName) {
		Set<String> showSet = getStringSet(context, GENERAL_BOOK_COLLAPSE_INFO, new HashSet<>());
		showSet.remove(groupName);
		putStringSet(context, GENERAL_BOOK_COLLAPSE_INFO, showSet);
	}

	/**
	 * With no stored set every group counts as collapsed; once a set exists, only groups listed in
	 * it are. This list records collapsed groups, while the three lists below record expanded
	 * ones.
	 */
	public static boolean isGeneralBookGroupCollapsed(final Context context, String groupName) {
		Set<String> showSet = getStringSet(context, GENERAL_BOOK_COLLAPSE_INFO, null);
		if (showSet == null) {
			return true;
		} else {
			return showSet.contains(groupName);
		}
	}

	/**
	 * Copies the stored set into a new HashSet before adding, so the set handed back by
	 * getStringSet is not modified in place; the copy is then written back with commit.
	 */
	private static void handleAddToSet(final Context context, String type, String groupName) {
		Set<String> showSet = getStringSet(context, type, new HashSet<>());

		Set<String> newSet = new HashSet<>(showSet);

		newSet.add(groupName);
		putStringSet(context, type, newSet);
	}

	private static void handleRemoveFromSet(final Context context, String type, String groupName) {
		Set<String> showSet = getStringSet(context, type, new HashSet<>());
		Set<String> newSet = new HashSet<>(showSet);
		newSet.remove(groupName);
		putStringSet(context, type, newSet);
	}

	public static void removeFromCompanyAddressBookExpandList(final Context context, String groupName) {
		handleRemoveFromSet(context, COMPANY_ADDRESSBOOK_EXPAND_INFO, groupName);
	}

	public static void addToCompanyAddressBookExpandList(final Context context, String groupName) {
		handleAddToSet(context, COMPANY_ADDRESSBOOK_EXPAND_INFO, groupName);
	}

	/**
	 * An empty or missing expand list means every group is collapsed; otherwise a group is
	 * collapsed unless listed. The org and status lists below follow the same rule.
	 */
	public static boolean isCompanyAddressBookGroupCollapsed(final Context context, String groupName) {
		Set<String> expandSet = getStringSet(context, COMPANY_ADDRESSBOOK_EXPAND_INFO, new HashSet<>());
		if (expandSet == null || expandSet.size() == 0) {
			return true;
		} else {
			return !expandSet.contains(groupName);
		}
	}

	public static void removeFromOrgAddressBookExpandList(final Context context, String groupName) {
		handleRemoveFromSet(context, ORG_ADDRESSBOOK_EXPAND_INFO, groupName);
	}

	public static void addToOrgAddressBookExpandList(final Context context, String groupName) {
		handleAddToSet(context, ORG_ADDRESSBOOK_EXPAND_INFO, groupName);
	}

	public static boolean isOrgAddressBookGroupCollapsed(final Context context, String groupName) {
		Set<String> expandSet = getStringSet(context, ORG_ADDRESSBOOK_EXPAND_INFO, new HashSet<>());
		if (expandSet == null || expandSet.size() == 0) {
			return true;
		} else {
			return !expandSet.contains(groupName);
		}
	}

	public static void removeFromStatusAddressBookExpandList(final Context context, String groupName) {
		handleRemoveFromSet(context, STATUS_ADDRESSBOOK_EXPAND_INFO, groupName);
	}

	public static void addToStatusAddressBookExpandList(final Context context, String groupName) {
		handleAddToSet(context, STATUS_ADDRESSBOOK_EXPAND_INFO, groupName);
	}

	public static boolean isStatusAddressBookGroupCollapsed(final Context context, String groupName) {
		Set<String> expandSet = getStringSet(context, STATUS_ADDRESSBOOK_EXPAND_INFO, new HashSet<>());
		if (expandSet == null || expandSet.size() == 0) {
			return true;
		} else {
			return !expandSet.contains(groupName);
		}
	}

	/**
	 * Read-modify-write of the comma-separated room list; adding a room that is already present
	 * leaves the list unchanged because it is rebuilt from a set.
	 */
	public static void addToMeetmeShowList(final Context context, String roomJid) {
		Set<String> showSet = getCurrentMeetmeShowSet(context);
		showSet.add(roomJid);
		setCurremtMeetmeShowSet(context, showSet);
	}

	/**
	 * Splits the stored text on commas into a set; a blank value gives an empty set, and entries
	 * are not trimmed.
	 */
	private static Set<String> getCurrentMeetmeShowSet(final Context context) {
		String meetmeHideInfo = PreferencesUtil.getString(context, MEETME_SHOW_JOIN_INFO, "");
		Set<String> showSet = new HashSet<>();

		if (TextUtils.isNotBlank(meetmeHideInfo)) {
			String[] jidAry = meetmeHideInfo.split(",");
			for (int i = 0; jidAry != null && i < jidAry.length; i++) {
				showSet.add(jidAry[i]);
			}
		}

		return showSet;
	}

	/**
	 * Joins the set with commas in iteration order; an empty set stores an empty string, which
	 * reads back as an empty set. Room ids containing commas would come back split into several
	 * entries.
	 */
	private static void setCurremtMeetmeShowSet(final Context context, Set<String> hideSet) {
		StringBuffer b = new StringBuffer();

		if (hideSet != null) {
			String[] xx = hideSet.toArray(new String[hideSet.size()]);
			for (int i = 0; xx != null && i < xx.length; i++) {
				if (i != 0) {
					b.append(",");
				}
				b.append(xx[i]);
			}
		}
		PreferencesUtil.putString(context, MEETME_SHOW_JOIN_INFO, b.toString());
	}

	public static void removeFromMeetmeShowList(final Context context, String roomJid) {
		Set<String> showSet = getCurrentMeetmeShowSet(context);
		showSet.remove(roomJid);
		setCurremtMeetmeShowSet(context, showSet);
	}

	public static boolean isMeetmeShowEnabled(final Context context, String roomJid) {
		Set<String> showSet = getCurrentMeetmeShowSet(context);
		return showSet.contains(roomJid);
	}


	/**
	 * The context argument is ignored here and in each typed getter and putter below; each goes
	 * straight to the shared editor.
	 */
	public static boolean getBoolean(final Context context, final String key, final boolean defValue) {
		return editor.getBoolean(key, defValue);
	}

	public static String getString(final Context context, final String key, final String defValue) {
		return editor.getString(key, defValue);
	}

	public static Set<String> getStringSet(final Context context, final String key, final Set<String> defValue) {
		return editor.getStringSet(key, defValue);
	}

	public static Long getLong(final Context context, final String key, final Long defValue) {
		return editor.getLong(key, defValue);
	}

	public static Integer getInt(final Context context, final String key, final Integer defValue) {
		return editor.getInt(key, defValue);
	}

	public static Float getFloat(final Context context, final String key, final Float defValue) {
		return editor.getFloat(key, defValue);
	}

	/**
	 * A primitive boolean cannot be null, so unlike the other putters this one always writes and
	 * commits.
	 */
	public static void putBoolean(final Context context, final String key, final boolean value) {
		editor.putBoolean(key, value).commit();
	}

	/**
	 * A null value removes the key instead of storing it, so a later get returns the caller's
	 * default; each call commits immediately.
	 */
	public static void putString(final Context context, final String key, final String value) {
		if (value != null) {
			editor.putString(key, value).commit();
		} else {
			editor.remove(key).commit();
		}
	}

	public static void putLong(final Context context, final String key, final Long value) {
		if (value != null) {
			editor.putLong(key, value).commit();
		} else {
			editor.remove(key).commit();
		}
	}

	public static void putInt(final Context context, final String key, final Integer value) {
		if (value != null) {
			editor.putInt(key, value).commit();
		} else {
			editor.remove(key).commit();
		}
	}

	public static void putFloat(final Context context, final String key, final Float value) {
		if (value != null) {
			editor.putFloat(key, value).commit();
		} else {
			editor.remove(key).commit();
		}
	}

	public static void putStringSet(final Context context, final String key, final Set<String> value) {
		if (value != null) {
			editor.putStringSet(key, value).commit();
		} else {
			editor.remove(key).commit();
		}

	}

	/**
	 * Cached LiteContact for getUserInfo; setUserInfo and cleanPreferencesInfo clear it whenever
	 * they change or remove USER_INFO.
	 */
	private static LiteContact cacheUserInfo = null;

	/**
	 * Serialises the contact with Gson into USER_INFO and also stores its id, account and gender
	 * separately. Only MALE and FEMALE update USER_GENDER, as "Male" or "Female"; any other gender
	 * leaves the previous value in place.
	 */
	public static void setUserInfo(final Context context, LiteContact userInfo) {
		cacheUserInfo = null;
		String jsonStr = new Gson().toJson(userInfo, new TypeToken<LiteContact>() {
		}.getType());
		PreferencesUtil.putString(context, USER_INFO, jsonStr);
		PreferencesUtil.setUserId(context, userInfo.getId());
		PreferencesUtil.setUserAccount(context, userInfo.getAccount());
		if (userInfo.getGender() == LiteGenderType.MALE) {
			PreferencesUtil.setUserGender(context, "Male");
		} else if (userInfo.getGender() == LiteGenderType.FEMALE) {
			PreferencesUtil.setUserGender(context, "Female");
		}
	}

	/**
	 * Deserialises USER_INFO on first use and caches it; with nothing stored it returns null and
	 * tries again on the next call.
	 */
	public static LiteContact getUserInfo(final Context context) {
		if (cacheUserInfo == null) {
			String jsonStr = PreferencesUtil.getString(context, USER_INFO, null);
			if (jsonStr != null) {
				cacheUserInfo = new Gson().fromJson(jsonStr, new TypeToken<LiteContact>() {
				}.getType());
			}
		}
		return cacheUserInfo;
	}

	/**
	 * -1 stands for no timestamp, matching the value the reset methods write.
	 */
	public static Long getTimeStamp(final Context context, final String key) {
		return getLong(context, key, -1l);
	}

	public static void setTimeStamp(final Context context, final String key, final Long timeStamp) {
		putLong(context, key, timeStamp);
	}

	public static long getSyncDaysCount(final Context context) {
		return getLong(context, SYNC_DATA_DAYS_COUNT, 0l);
	}

	public static void setSyncDaysCount(final Context context, long value) {
		putLong(context, SYNC_DATA_DAYS_COUNT, value);
	}

	public static long getSyncDataCurrentTime(final Context context) {
		return getLong(context, SYNC_DATA_CURRENT_TIME, -1l);
	}

	public static void setSyncDataCurrentTime(final Context context, long value) {
		putLong(context, SYNC_DATA_CURRENT_TIME, value);
	}

	public static String getChatLastSaveDir(final Context context) {
		return getString(context, CHAT_LAST_SAVE_DIR, null);
	}

	public static void setChatLastSaveDir(final Context context, String value) {
		putString(context, CHAT_LAST_SAVE_DIR, value);
	}

	public static String getChatLastOpenDir(final Context context) {
		return getString(context, CHAT_LAST_OPEN_DIR, null);
	}

	public static void setChatLastOpenDir(final Context context, String value) {
		putString(context, CHAT_LAST_OPEN_DIR, value);
	}

	/**
	 * When the done flag has never been written it is derived once: a stored last chat event id
	 * other than -1 counts as done. Writing true goes through setSyncOldChatEventDone, which also
	 * calls WebAgent's sync-done report, so the first check can have that side effect.
	 */
	public static boolean isSyncOldChatEventDone(final Context context) {
		if (!editor.contains(SYNC_OLD_CHAT_EVENT_DONE)) {
			long lastEventId = getLastChatEventId(context);
			boolean isDone = lastEventId != -1l;
			setSyncOldChatEventDone(context, isDone);
		}
		return getBoolean(context, SYNC_OLD_CHAT_EVENT_DONE, true);
	}

	/**
	 * Only a true value calls WebAgent.getInstance().reportSyncDone(); writing false just stores
	 * the flag.
	 */
	public static void setSyncOldChatEventDone(final Context context, boolean value) {
		PreferencesUtil.putBoolean(context, SYNC_OLD_CHAT_EVENT_DONE, value);
		if (value) {
			WebAgent.getInstance().reportSyncDone();
		}
	}

	public static boolean isSyncDataNow(final Context context) {
		return getBoolean(context, SYNC_DATA_FLAG, false);
	}

	public static void setSyncDataFlag(final Context context, boolean value) {
		PreferencesUtil.putBoolean(context, SYNC_DATA_FLAG, value);
	}

	public static Long getLastChatEventId(final Context context) {
		return getLong(context, LAST_CHAT_EVENT_ID, -1l);
	}

	public static void setLastContactLogId(final Context context, long id) {
		PreferencesUtil.putLong(context, LAST_CONTACT_LOG_ID, id);
	}

	public static long getLastContactLogId(final Context context) {
		return PreferencesUtil.getLong(context, LAST_CONTACT_LOG_ID, -1l);
	}

	public static void setLastChatEventId(final Context context, long id) {
		PreferencesUtil.putLong(context, LAST_CHAT_EVENT_ID, id);
	}

	/**
	 * Collects device details and writes them with one commit: the local host name, or
	 * "PC-Unknown" if it cannot be resolved; the os.name property; a device id made once as a
	 * random UUID plus "_0"; and the first suitable MAC address, or "mac.unknown".
	 */
	public static void saveDeviceInformation(final Context context, int deviceType) {
		String model = "PC-Unknown";
		try {
			model = InetAddress.getLocalHost().getHostName();
		}
		catch (UnknownHostException ex) {
			Log.e(PreferencesUtil.class.getSimpleName(), "Hostname can not be resolved");
		}
		
		String version = System.getProperty("os.name");
		
		// An existing id is reused, so the device keeps the same id until the DEVICEID entry is
		// removed; neither cleanup method removes it.
		String existSerial = editor.getString(PreferencesUtil.DEVICEID, null);
		if (StringUtils.isEmpty(existSerial)) {
			existSerial = UUID.randomUUID().toString() + "_0";
			editor.putString(PreferencesUtil.DEVICEID, existSerial);
		}
		
		String mac = "mac.unknown";
		try {
			mac = PreferencesUtil.getMacAddress(mac);
		} catch (SocketException e) {
			Log.e(PreferencesUtil.class.getSimpleName(), "MAC address can not be resolved");
		}

		editor.putInt(PreferencesUtil.APPTYPE, PreferencesUtil.APP_TYPE);
		editor.putString(PreferencesUtil.DEVICENAME, model);
		editor.putInt(PreferencesUtil.PRODUCTTYPE, 0);
		editor.putString(PreferencesUtil.DEVICEOS, version);
		editor.putString(PreferencesUtil.MACADDRESS, mac);
		editor.putInt(PreferencesUtil.DEVICETYPE, deviceType);
		editor.commit();
	}

	/**
	 * Returns the address of the first interface that is up, not loopback or virtual, has an
	 * interface address and a 6-byte hardware address; otherwise the given default. Bytes are
	 * printed as two upper-case hex digits joined by dashes, e.g. "00-1A-2B-3C-4D-5E", and %02X
	 * prints a negative byte as its unsigned value, so -1 gives "FF".
	 */
	private static String getMacAddress(String mac) throws SocketException {
		Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
		while (nis.hasMoreElements()) {
			NetworkInterface ni = nis.nextElement();
			if (ni.isLoopback() || ni.isVirtual() || !ni.isUp() || ni.getInterfaceAddresses().size() <= 0) {
				continue;
			}

			byte[] address = ni.getHardwareAddress();
			if (address == null || address.length != 6) {
				continue;
			}

			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < address.length; i++) {
				sb.append(String.format("%02X%s", address[i], (i < address.length - 1) ? "-" : ""));
			}

			mac = sb.toString();
			break;
		}
		
		return mac;
	}

	/**
	 * Nothing stored, or a stored name that matches no constant, gives null.
	 */
	public static ClosePolicy getClosePolicy() {
		try {
			// valueOf throws NullPointerException for the null default and
			// IllegalArgumentException for an unknown name, and both end in this catch.
			return ClosePolicy.valueOf(editor.getString(APPLICATION_CLOSE_POLICY, null));
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * An absent entry reads as returnOnly; a stored name that matches no constant gives null.
	 */
	public static ReturnPolicy getReturnPolicy() {
		try {
			return ReturnPolicy
					.valueOf(editor.getString(APPLICATION_MSG_RETURN_POLICY, ReturnPolicy.returnOnly.toString()));
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * name() throws NullPointerException for a null argument; setReturnPolicy behaves the same
	 * way.
	 */
	public static void setClosePolicy(ClosePolicy closePolicy) {
		editor.putString(APPLICATION_CLOSE_POLICY, closePolicy.name()).commit();
	}

	public static void setReturnPolicy(ReturnPolicy returnPolicy) {
		editor.putString(APPLICATION_MSG_RETURN_POLICY, returnPolicy.name()).commit();
	}

	public static void setConfAutoMute(boolean enabled) {
		editor.putBoolean(ENABLE_CONF_AUTOMUTE, enabled).commit();
	}

	public static boolean isConfAutoMuteEnabled() {
		return editor.getBoolean(ENABLE_CONF_AUTOMUTE, false);
	}

	public static void setKeyboardTouchSound(boolean enabled) {
		editor.putBoolean(ENABLE_KEYBOARD_TOUCH_SOUND, enabled).commit();
	}

	public static boolean isKeyboardTouchSound() {
		return editor.getBoolean(ENABLE_KEYBOARD_TOUCH_SOUND, false);
	}

	public static void setNoPopupTransferEnabled(boolean enabled) {
		editor.putBoolean(ENABLE_NO_POPUP_TRANSFER, enabled).commit();
	}

	public static boolean isNoPopupTransferEnabled() {
		// Defaults to true when nothing is stored, as does isHideSelfScreenCapure below.
		return editor.getBoolean(ENABLE_NO_POPUP_TRANSFER, true);
	}

	public static void setHideSelfScreenCapure(boolean enabled) {
		editor.putBoolean(ENABLE_HIDE_SCREEN_CAPTURE, enabled).commit();
	}

	public static boolean isHideSelfScreenCapure() {
		return editor.getBoolean(ENABLE_HIDE_SCREEN_CAPTURE, true);
	}

	public static void setLastScreenShotLocUsed(boolean enabled) {
		editor.putBoolean(ENABLE_USE_LAST_SCREEN_SHOT_LOC, enabled).commit();
	}

	public static boolean isLastScreenShotLocUsed() {
		return editor.getBoolean(ENABLE_USE_LAST_SCREEN_SHOT_LOC, false);
	}

	/**
	 * Stores "x,y,width,height", e.g. "10,20,800,600"; a null rectangle stores an empty string,
	 * which getLastScreenShotLoc reads as null.
	 */
	public static void setLastScreenShotLoc(Rectangle rectangle) {
		StringBuffer b = new StringBuffer();
		if (rectangle != null) {
			b.append(rectangle.x);
			b.append(",");
			b.append(rectangle.y);
			b.append(",");
			b.append(rectangle.width);
			b.append(",");
			b.append(rectangle.height);
		}

		editor.putString(LAST_SCREEN_SHOT_LOC, b.toString()).commit();
	}

	/**
	 * Blank text or fewer than four fields gives null; extra fields are ignored, and a non-numeric
	 * field makes Integer.parseInt throw NumberFormatException.
	 */
	public static Rectangle getLastScreenShotLoc() {
		final String x = editor.getString(LAST_SCREEN_SHOT_LOC, null);
		if (StringUtils.isBlank(x))
			return null;
		final String[] items = x.split(",");
		if (items == null || items.length < 4)
			return null;
		return new Rectangle(Integer.parseInt(items[0]), Integer.parseInt(items[1]), Integer.parseInt(items[2]), Integer.parseInt(items[3]));
	}

	public static void setConfMuteNotFirstTime() {
		editor.putBoolean(CONF_MUTE_FIRST_TIME, false).commit();

	}

	public static boolean isConfMuteFirstTime() {
		// True until setConfMuteNotFirstTime writes false; cleanPreferencesInfo removes the entry,
		// making it true again.
		return editor.getBoolean(CONF_MUTE_FIRST_TIME, true);
	}

	public static void setMultiLoginAlertFlag(boolean enable) {
		editor.putBoolean(MULTI_LOGIN_ALERT_FLAG, enable).commit();

	}

	public static boolean isMultiLoginAlertFlagOn() {
		return editor.getBoolean(MULTI_LOGIN_ALERT_FLAG, false);
	}

	public static void removeUpgradeReadyVersion() {
		editor.remove(UPGRADE_READ_FLAG).commit();
	}

	public static void setUpgradeReadyVersion(String lastVersion) {
		editor.putString(UPGRADE_READ_FLAG, lastVersion).commit();
	}

	/**
	 * Returns the stored text from two characters before the first dot to one character after the
	 * last dot: "app_10.2.5_setup" has dots at 6 and 8, so substring(4, 10) gives "10.2.5". Text
	 * with no dot, or a dot too near either end, throws inside substring and gives null.
	 */
	public static String getUpgradeReadyVersion() {
		String lastVersion = editor.getString(UPGRADE_READ_FLAG, null);
		if (lastVersion == null) {
			return null;
		}

		try {
			int s = lastVersion.indexOf(".");
			int e = lastVersion.lastIndexOf(".");
			return lastVersion.substring(s - 2, e + 2);
		} catch (Throwable e) {
			return null;
		}
	}

	public static void setMultipleApplicationInstance(boolean b) {
		editor.putBoolean(APPLICATION_MULTIPLE_INSTANCE, b).commit();
	}

	public static boolean isMultipleApplicationInstance() {
		return editor.getBoolean(APPLICATION_MULTIPLE_INSTANCE, false);
	}

	/**
	 * Returns -1 when nothing is stored; a NumberFormatException from the editor is logged and
	 * also leaves -1, as in getUserDatabaseVersion.
	 */
	public static int getUCDatabaseVersion() {
		int ucDBVersion = -1;
		try {
			ucDBVersion = editor.getInt(APPLICATION_UC_DATABASE_VERSION, -1);
		} catch (NumberFormatException nfe) {
			Log.e(PreferencesUtil.class.getSimpleName(), "UC DatabaseVersion not found in preferences");
		}

		return ucDBVersion;
	}

	public static void setUCDatabaseVersion(int dbVersion) {
		editor.putInt(APPLICATION_UC_DATABASE_VERSION, dbVersion).commit();
	}

	public static int getUserDatabaseVersion() {
		int userDBVersion = -1;
		try {
			userDBVersion = editor.getInt(APPLICATION_USER_DATABASE_VERSION, -1);
		} catch (NumberFormatException nfe) {
			Log.e(PreferencesUtil.class.getSimpleName(), "User DatabaseVersion not found in preferences");
		}

		return userDBVersion;
	}

	public static void setUserDatabaseVersion(int dbVersion) {
		editor.putInt(APPLICATION_USER_DATABASE_VERSION, dbVersion).commit();
	}

	public static boolean isDemoMode() {
		return editor.getBoolean(APPLICATION_DEMO_MODE, false);
	}

	public static boolean isDebugMode() {
		return editor.getBoolean(APPLICATION_DEBUG_MODE, false);
	}

	/**
	 * Diagnostic entry point that prints each up, non-loopback, non-virtual interface with
	 * addresses and its hardware address; unlike getMacAddress it accepts any non-empty address
	 * length and does not stop at the first match.
	 */
	public static void main(String[] args) {
		try {
			Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
			while (nis.hasMoreElements()) {
				NetworkInterface ni = nis.nextElement();
				if (ni.isLoopback() || ni.isVirtual() || !ni.isUp() || ni.getInterfaceAddresses().size() <= 0) {
					continue;
				}
				System.out.println(ni.getDisplayName());
				byte[] address = ni.getHardwareAddress();
				if (address != null && address.length > 0) {
					StringBuilder sb = new StringBuilder();
					for (int i = 0; i < address.length; i++) {
						sb.append(String.format("%02X%s", address[i], (i < address.length - 1) ? "-" : ""));
					}
					System.out.println("    " + sb.toString());
				}
			}
		} catch (SocketException e) {
			Log.e(PreferencesUtil.class.getSimpleName(), "MAC address can not be resolved");
		}
	}

	/**
	 * An agent is anyone holding the phone or the chat role, as written by setAgentRole.
	 */
	public static boolean isAgent() {
		return isChatAgent() || isPhoneAgent();

	}

	public static boolean isPhoneAgent() {
		return editor.getBoolean(AGENT_ROLE_PHONE, false);
	}

	public static boolean isChatAgent() {
		return editor.getBoolean(AGENT_ROLE_CHAT, false);
	}

	/**
	 * Defaults to true, like isAutoLogout; auto ready, attached-data display and auto answer
	 * default to false.
	 */
	public static boolean isAutoLogin() {
		return editor.getBoolean(AGENT_AUTO_LOGIN, true);
	}

	/**
	 * Unlike the put helpers, this and the other agent setters below write through editor without
	 * calling commit.
	 */
	public static void setAutoLogin(boolean autoLogin) {
		editor.putBoolean(AGENT_AUTO_LOGIN, autoLogin);
	}

	public static boolean isAutoReady() {
		return editor.getBoolean(AGENT_AUTO_READY, false);
	}

	public static boolean isDisplayCallAttachedData() {
		return editor.getBoolean(AGENT_DISPLAY_CALL_ATTACHED_DATA, false);
	}

	public static void setAutoReady(boolean autoLogin) {
		editor.putBoolean(AGENT_AUTO_READY, autoLogin);
	}

	public static void setScrenPopExe(String exepath) {
		editor.putString(AGENT_SCREEN_POP_PATH, exepath);
	}

	public static String getScrenPopExe() {
		return editor.getString(AGENT_SCREEN_POP_PATH, "");
	}

	public static void setDisplayCallAttachedData(boolean display) {
		editor.putBoolean(AGENT_DISPLAY_CALL_ATTACHED_DATA, display);
	}

	/**
	 * 30 until a value is stored.
	 */
	public static int getAutoReadySeconds() {
		return editor.getInt(AGENT_AUTO_READY_SECONDS, 30);
	}

	public static void setAutoReadySeconds(int autoLoginSeconds) {
		editor.putInt(AGENT_AUTO_READY_SECONDS, autoLoginSeconds);
	}

	/**
	 * 8780 until a port is stored; setApiHttpServerPort writes without commit.
	 */
	public static int getApiHttpServerPort() {
		return editor.getInt(API_HTTP_SERVER_PORT, 8780);
	}

	public static void setApiHttpServerPort(int port) {
		editor.putInt(API_HTTP_SERVER_PORT, port);
	}

	/**
	 * Stores the JSON text and rebuilds cacheConfig from it right away, so later getters see the
	 * new config without reparsing.
	 */
	public static void setEmpExtendedSysPhoneConfig(final Context context, String jsonStr) {
		editor.putString(EMP_EXTENDED_SYS_PHONE_CONFIG, jsonStr);
		cacheConfig = genConfig();
	}

	/**
	 * Public, lazily built cache of the parsed config; setEmpExtendedSysPhoneConfig replaces it,
	 * and cleanPreferencesInfo removes the stored text without resetting it.
	 */
	public static EmpExtendedSysPhoneConfig cacheConfig = null;

	public static EmpExtendedSysPhoneConfig getEmpExtendedSysPhoneConfig(Context context) {
		if (cacheConfig == null) {
			cacheConfig = genConfig();
		}
		return cacheConfig;
	}

	/**
	 * Returns a config object in every case: blank stored text gives a fresh default one. The JSON
	 * may hold objects extended1 to extended4, each with optional enabled, nameCn, nameTw and
	 * nameEn, and missing keys leave the defaults. On a parse error the fields set before it are
	 * kept, so a bad extended3 still yields extended1 and extended2.
	 */
	private static EmpExtendedSysPhoneConfig genConfig() {
		EmpExtendedSysPhoneConfig config = new EmpExtendedSysPhoneConfig();
		String str = editor.getString(EMP_EXTENDED_SYS_PHONE_CONFIG, null);
		if (StringUtils.isBlank(str)) {
			return config;
		}

		try {
			JSONObject jsonObj = new JSONObject(str);

			if (jsonObj.has("extended1")) {
				JSONObject obj = jsonObj.getJSONObject("extended1");
				if (obj.has("enabled")) {
					config.setEmpExtendedSystemPhoneFlag1(obj.getBoolean("enabled"));
				}

				if (obj.has("nameCn")) {
					config.setEmpExtendedSystemPhoneColumnNameCn1(obj.getString("nameCn"));
				}

				if (obj.has("nameTw")) {
					config.setEmpExtendedSystemPhoneColumnNameTw1(obj.getString("nameTw"));
				}

				if (obj.has("nameEn")) {
					config.setEmpExtendedSystemPhoneColumnNameEn1(obj.getString("nameEn"));
				}
			}

			if (jsonObj.has("extended2")) {
				JSONObject obj = jsonObj.getJSONObject("extended2");
				if (obj.has("enabled")) {
					config.setEmpExtendedSystemPhoneFlag2(obj.getBoolean("enabled"));
				}

				if (obj.has("nameCn")) {
					config.setEmpExtendedSystemPhoneColumnNameCn2(obj.getString("nameCn"));
				}

				if (obj.has("nameTw")) {
					config.setEmpExtendedSystemPhoneColumnNameTw2(obj.getString("nameTw"));
				}

				if (obj.has("nameEn")) {
					config.setEmpExtendedSystemPhoneColumnNameEn2(obj.getString("nameEn"));
				}
			}

			if (jsonObj.has("extended3")) {
				JSONObject obj = jsonObj.getJSONObject("extended3");
				if (obj.has("enabled")) {
					config.setEmpExtendedSystemPhoneFlag3(obj.getBoolean("enabled"));
				}

				if (obj.has("nameCn")) {
					config.setEmpExtendedSystemPhoneColumnNameCn3(obj.getString("nameCn"));
				}

				if (obj.has("nameTw")) {
					config.setEmpExtendedSystemPhoneColumnNameTw3(obj.getString("nameTw"));
				}

				if (obj.has("nameEn")) {
					config.setEmpExtendedSystemPhoneColumnNameEn3(obj.getString("nameEn"));
				}
			}

			if (jsonObj.has("extended4")) {
				JSONObject obj = jsonObj.getJSONObject("extended4");
				if (obj.has("enabled")) {
					config.setEmpExtendedSystemPhoneFlag4(obj.getBoolean("enabled"));
				}

				if (obj.has("nameCn")) {
					config.setEmpExtendedSystemPhoneColumnNameCn4(obj.getString("nameCn"));
				}

				if (obj.has("nameTw")) {
					config.setEmpExtendedSystemPhoneColumnNameTw4(obj.getString("nameTw"));
				}

				if (obj.has("nameEn")) {
					config.setEmpExtendedSystemPhoneColumnNameEn4(obj.getString("nameEn"));
				}
			}
		} catch (Throwable t) {
			Log.e(DataChangeEventManager.class.getSimpleName()," ERROR:" + t.getMessage(), t);
		}
		return config;
	}

	public static void setAutoAnswered(boolean autoAnswered) {
		editor.putBoolean(AGENT_AUTO_ANSWERED, autoAnswered);
	}

	public static boolean isAutoAnswered() {
		return editor.getBoolean(AGENT_AUTO_ANSWERED, false);
	}

	public static boolean isAutoLogout() {
		return editor.getBoolean(AGENT_AUTO_LOGOUT, true);
	}

	public static void setAutoLogout(boolean autoLogout) {
		editor.putBoolean(AGENT_AUTO_LOGOUT, autoLogout);
	}

	/**
	 * Splits the comma list and matches PHONE and CHAT case-insensitively, so "phone,Chat" sets
	 * both flags; tokens are not trimmed, so "PHONE, CHAT" sets only the phone role. Blank input
	 * sets both false.
	 */
	public static void setAgentRole(String agentRole) {
		boolean agentRuleVocie = false;
		boolean agentRuleChat = false;

		Log.i(PreferencesUtil.class.getSimpleName(), "AGENT ROLE: " + agentRole);

		if (StringUtils.isNotBlank(agentRole)) {
			String[] roles = agentRole.split(",");
			for (String role : roles) {
				if (role.equalsIgnoreCase("PHONE")) {
					agentRuleVocie = true;
				} else if (role.equalsIgnoreCase("CHAT")) {
					agentRuleChat = true;
				}
			}
		}

		editor.putBoolean(AGENT_ROLE_PHONE, agentRuleVocie);
		editor.putBoolean(AGENT_ROLE_CHAT, agentRuleChat);
	}

	/**
	 * Stores the queue list and re-derives the selected skills, returning whether the selection
	 * changed. Skills still offered keep their selection; if none survive, every offered skill
	 * becomes selected. E.g. old {1,2} with queues [1,3] stores "1" and returns true; old {5} with
	 * [1,3] stores {1,3} and returns true; old {1,3} with [1,3] returns false.
	 */
	public static boolean setAgentQueueInfo(String queueInfo) {
		boolean doChanged = false;
		editor.putString(AGENT_QUEUE_INFO, queueInfo);
		try {
			// A copy, so the comparison below uses a snapshot independent of the cached set that
			// other callers share.
			Set<Long> oldSelectedSet = new HashSet<>(getAgentQueueSelectedSet());
			Set<Long> newSelectedSet = new HashSet<>();
			Set<Long> newAllSet = new HashSet<>();
			// A blank list leaves both new sets empty, so an empty selection is stored and the
			// result is true only if something was selected before.
			if (StringUtils.isNotBlank(queueInfo)) {
				JSONArray ary = new JSONArray(queueInfo);
				for (int k = 0; k < ary.length(); k++) {
					JSONObject obj = ary.getJSONObject(k);
					// An entry without a numeric skillId makes getLong throw JSONException and
					// sends control to the catch.
					long skillId = obj.getLong("skillId");
					newAllSet.add(skillId);

					if (oldSelectedSet.contains(skillId)) {
						newSelectedSet.add(skillId);
					}
				}
			}

			// report a change when the selected skills differ from the previous selection
			if (newSelectedSet.size() > 0) {
				doChanged = !oldSelectedSet.equals(newSelectedSet);
				setAgentQueueSelectedInfo(StringUtils.join(newSelectedSet, ","));
			} else {
				doChanged = !oldSelectedSet.equals(newAllSet);
				setAgentQueueSelectedInfo(StringUtils.join(newAllSet, ","));
			}
		} catch (Exception e) {
			e.printStackTrace();
			// On a parse failure the stored selection is cleared; doChanged keeps the false it had
			// when the failure happened during parsing.
			setAgentQueueSelectedInfo("");
		}
		return doChanged;
	}

	public static String getAgentQueueInfo() {
		return editor.getString(AGENT_QUEUE_INFO, "");
	}

	/**
	 * A blank string and the empty JSON array "[]" both count as empty; "[ ]" with a space does
	 * not.
	 */
	public static boolean isAgentQueueEmpty() {
		String queueInfo = getAgentQueueInfo();

		if (StringUtils.isBlank(queueInfo)) {
			return true;
		}

		if ("[]".equals(queueInfo)) {
			return true;
		}

		return false;
	}

	/**
	 * Clears the cache and writes under LOCK, so getAgentQueueSelectedSet rebuilds from the new
	 * text; the write itself is not committed here.
	 */
	public static void setAgentQueueSelectedInfo(String queueInfo) {
		synchronized (LOCK) {
			CACHE_SELECTED_SKILL_DATA = null;
			editor.putString(AGENT_QUEUE_SELECTED, queueInfo);
		}
	}

	/**
	 * Parsed selection cache; read without locking on the fast path and rebuilt or cleared only
	 * while holding LOCK.
	 */
	private static Set<Long> CACHE_SELECTED_SKILL_DATA = null;

	private static Object LOCK = new Object();

	/**
	 * Returns the cached set when present; otherwise parses the comma list under LOCK, silently
	 * skipping tokens that are not numbers, so "4,x,9" gives {4, 9}. The returned set is the
	 * shared cached instance.
	 */
	public static Set<Long> getAgentQueueSelectedSet() {
		Set<Long> temp = CACHE_SELECTED_SKILL_DATA;
		if (temp != null) {
			return temp;
		}

		synchronized (LOCK) {
			temp = new HashSet<>();
			String queueInfo = editor.getString(AGENT_QUEUE_SELECTED, "");
			if (StringUtils.isNotBlank(queueInfo)) {
				for (String selectedId : queueInfo.split(",")) {
					try {
						temp.add(Long.parseLong(selectedId));
					} catch (Throwable e) {

					}
				}
			}

			CACHE_SELECTED_SKILL_DATA = temp;
			return CACHE_SELECTED_SKILL_DATA;
		}
	}

	public static void setAuxReasonInfo(String auxInfo) {
		editor.putString(AGENT_AUX_INFO, auxInfo);
	}

	public static String getAuxReasonInfo() {
		return editor.getString(AGENT_AUX_INFO, "");
	}

	/**
	 * Copies agentState from the JSON into the static WebAgent.agentState via
	 * AgentStatusType.getValue; a missing or blank value leaves it unchanged, and any exception,
	 * including one from null data, is swallowed.
	 */
	public static void setAgentState(JSONObject data) {
		try {
			if (data.has("agentState")) {
				String agentState = data.getString("agentState");
				Log.i(PreferencesUtil.class.getSimpleName(), "AGENT STATE ==>" + agentState);
				if (StringUtils.isNotBlank(agentState)) {
					WebAgent.agentState = AgentStatusType.getValue(agentState);
				}
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * Stored as the option's integer id, defaulting to the id of UC_ONLY when absent; both cleanup
	 * methods remove it.
	 */
	public static AuthOption getAuthOption(final Context context) {
		int option = getInt(context, AUTH_OPTION, AuthOption.UC_ONLY.getId());
		return AuthOption.getValue(option);
	}

	public static void setAuthOption(final Context context, AuthOption authOption) {
		putInt(context, AUTH_OPTION, authOption.getId());
	}

	public static int getPasswordExpiredType(final Context context) {
		return getInt(context, PASSWORD_EXPIRED_TYPE, 0);
	}

	public static void setPasswordExpiredType(final Context context, int passwordExpiredType) {
		putInt(context, PASSWORD_EXPIRED_TYPE, passwordExpiredType);
	}

	public static int getPasswordExpiredDays(final Context context) {
		return getInt(context, PASSWORD_EXPIRED_DAYS, 0);
	}

	public static void setPasswordExpiredDays(final Context context, int days) {
		putInt(context, PASSWORD_EXPIRED_DAYS, days);
	}

	public static boolean isPasswordExpiredPopupDone(final Context context) {
		// Defaults to true when nothing is stored.
		return getBoolean(context, PASSWORD_EXPIRED_POP_DONE, true);
	}

	public static void setPasswordExpiredPopupDone(final Context context, boolean popupDone) {
		putBoolean(context, PASSWORD_EXPIRED_POP_DONE, popupDone);
	}

	/**
	 * Starts from the stored licence flags and lets each object in myLicenseList override the
	 * flags it names, compared case-insensitively with "true"; a later object wins, so
	 * [{"Voice":"true"},{"Voice":"false"}] ends with voice false. Without myLicenseList the stored
	 * values are written back unchanged. All five flags are then stored, each through putBoolean
	 * with its own commit, and logged.
	 */
	public static void saveLicenceInfo(final Context context, JSONObject data) throws JSONException {
		boolean voiceLicense = PreferencesUtil.getBoolean(context, LICENSE_PHONECALL, false);
		boolean conferenceLicense = PreferencesUtil.getBoolean(context, LICENSE_CONFERENCE, false);
		boolean recordingLicense = PreferencesUtil.getBoolean(context, LICENSE_RECORDING, false);
		boolean videocallLicense = PreferencesUtil.getBoolean(context, LICENSE_VIDEOCALL, false);
		boolean outboundCallBlocked = PreferencesUtil.getBoolean(context, LICENSE_OUTBOUND_CALL_BLOCKED, false);

		if (data.has("myLicenseList")) {
			JSONArray licenses = data.getJSONArray("myLicenseList");
			for (int x = 0; x < licenses.length(); x++) {
				JSONObject licenseJSON = licenses.getJSONObject(x);

				if (licenseJSON.has("Conference")) {
					conferenceLicense = "true".equalsIgnoreCase(licenseJSON.getString("Conference"));
				}
				if (licenseJSON.has("Voice")) {
					voiceLicense = "true".equalsIgnoreCase(licenseJSON.getString("Voice"));
				}
				if (licenseJSON.has("Recording")) {
					recordingLicense = "true".equalsIgnoreCase(licenseJSON.getString("Recording"));
				}
				if (licenseJSON.has("VideoCall")) {
					videocallLicense = "true".equalsIgnoreCase(licenseJSON.getString("VideoCall"));
				}
				if (licenseJSON.has("OutboundCallBlocked")) {
					outboundCallBlocked = "true".equalsIgnoreCase(licenseJSON.getString("OutboundCallBlocked"));
				}
			}
		}

		putBoolean(context, LICENSE_PHONECALL, voiceLicense);
		putBoolean(context, LICENSE_CONFERENCE, conferenceLicense);
		putBoolean(context, LICENSE_RECORDING, recordingLicense);
		putBoolean(context, LICENSE_VIDEOCALL, videocallLicense);
		putBoolean(context, LICENSE_OUTBOUND_CALL_BLOCKED, outboundCallBlocked);

		Log.i(PreferencesUtil.class.getSimpleName(), "Voice:" + voiceLicense + ", Conference:" + conferenceLicense + ", Recording:" + recordingLicense
				+ ", VideoCall:" + videocallLicense + ", OutboundCallBlocked:" + outboundCallBlocked);
	}

	/**
	 * Keeps a most-recent-first list of at most 10 distinct extensions: stored "101,102" with ext
	 * "102" gives "102,101". An empty history splits into one empty token, so the first save
	 * stores "ext," with a trailing empty entry that getLastExtenList drops.
	 */
	public static void saveLastExten(final Context context, String ext) {
		String lastExten = PreferencesUtil.getString(context, LAST_EXTEN_LIST, "");
		String[] oldExtenAry = lastExten.split(",");

		ArrayList<String> xx = new ArrayList<>();
		xx.add(ext);
		for (String oldExten : oldExtenAry) {
			if (xx.size() < 10 && !xx.contains(oldExten)) {
				xx.add(oldExten);
			}
		}
		PreferencesUtil.putString(context, LAST_EXTEN_LIST, String.join(",", xx));
	}

	/**
	 * Returns the stored entries in order with blank ones dropped; an absent entry gives an empty
	 * list.
	 */
	public static List<String> getLastExtenList(final Context context) {
		String lastExten = PreferencesUtil.getString(context, LAST_EXTEN_LIST, "");
		String[] oldExtenAry = lastExten.split(",");

		ArrayList<String> xx = new ArrayList<>();

		for (String oldExten : oldExtenAry) {
				if ( StringUtils.isNotBlank(oldExten)) {
					xx.add(oldExten);
				}
			
		}
		return xx;

	}

	/**
	 * Gains default to 1 when nothing is stored; the setters go through putFloat, which commits
	 * and removes the key for null.
	 */
	public static float getTxGain(Context context) {
		return getFloat(context, TX_GAIN, 1f);
	}

	public static void setTxGain(Context context, float txGain) {
		putFloat(context, TX_GAIN, txGain);
	}

	public static float getRxGain(Context context) {
		return getFloat(context, RX_GAIN, 1f);
	}

	public static void setRxGain(Context context, float rxGain) {
		putFloat(context, RX_GAIN, rxGain);
	}
	
}

/*
 * Holds the client's shared constant values. These cover server ports and URL path pieces,
 * file-name suffixes and prefixes, image size bounds, network and office WiFi status codes,
 * timeouts, role names, JID suffixes and prefixes, WeChat property keys and default contact group
 * keys. Most URL constants are relative paths built on UC_WEB_CONTEXT and end in a query parameter
 * with '=', so callers append an id and put a scheme, host and port in front. The nested UCDS
 * class groups the paths and result keys for tenant verification, version checks and password
 * recovery.
 */
package com.torbeto.mobile.ezuc;

public class UCMobileConstants {

	//constant for UC server address
	public final static String SEPERA = "_@@_";

	/**
	 * The plain web port is a String meant for concatenation, while the SSL port below is an int,
	 * so the two cannot be swapped without changing the callers.
	 */
	public final static String UC_WEB_PORT = "8080";
	public final static int UC_WEB_PORT_SSL = 8443;
	
	public final static String UC_WEBSOCKET_CONTEXT = "/ucrm/cmd.ws";
	public final static String UC_WEB_CONTEXT = "/ucrm";
	
	public final static int UC_CHAT_PORT = 5222;
	public final static int UC_CHAT_PORT_SSL = 5223;
	
	public final static int UC_SIP_PORT = 5060;
	public final static int UC_SIP_PORT_SSL = 5061;
	
	/**
	 * Logo endpoints end in "tenantId=", so the id is appended directly; e.g. UC_SMALLLOGO + 42
	 * gives /ucrm/tenant/showPhoto?tenantId=42.
	 */
	public final static String UC_BIGLOGO = UC_WEB_CONTEXT + "/tenant/showBigPhoto?tenantId=";
	public final static String UC_SMALLLOGO = UC_WEB_CONTEXT + "/tenant/showPhoto?tenantId=";

	public final static String UC_PROTOCAL = "https://";
	public final static String PORT = ":";
	
	public final static String UC_PHOTO = UC_WEB_CONTEXT + "/employee/showPhoto?employeeId=";
	public final static String UC_BIGPHOTO = UC_WEB_CONTEXT + "/employee/showBigPhoto?employeeId=";
	public final static String CHANNEL_PHOTO = UC_WEB_CONTEXT + "/apiUser/getIcon?id=";
	public final static String CONTACT_PHOTO = UC_WEB_CONTEXT + "/contact/showPhoto?contactId=";
	public final static String CONTACT_BIGPHOTO = UC_WEB_CONTEXT + "/contact/showBigPhoto?contactId=";

	public final static String CUSTOMER_PHOTO = UC_WEB_CONTEXT + "/customer/showBigPhoto?customerId=";

	public static final String FILE_UPLOAD_URL = UC_WEB_CONTEXT + "/fileTransfer/uploadFile";

	public static final String FAX_TRANSFER_URL = UC_WEB_CONTEXT + "/fax/submitFax";
	public static final String FAX_CHECK_URL = UC_WEB_CONTEXT + "/fax/checkFax";

	public final static String DEFAULT_SUBJECT = "-subject-";

	public final static String DYNAMIC_CONFERENCE_NAME = "i18n.multi.conference";
	public final static String THREE_WAY_CALLING_NAME = "i18n.three.way.calling";

	public final static int SMALLICONWIDTH = 48;
	public final static int SMALLICONHEIGHT = 48;
	public final static int BIGICONWIDTH = 110;
	public final static int BIGICONHEIGHT = 110;
	public final static int BIGLOGOSIZE = 48;

	public final static String FILEENCODING = "UTF-8";

	public final static String MSG_CHANNEL_PREFIX_ = "msg_channel_";
	public final static String MYCONTACT_PREFIX_ = "mycontact_";

	public final static String PHOTOPOSTFIX = ".png";
	/**
	 * The small and big cached copies for the same id differ only in the _s.png or _b.png suffix.
	 */
	public final static String SMALLPHOTOPOSTFIX = "_s.png";
	public final static String BIGPHOTOPOSTFIX = "_b.png";
	public final static String SMALLLOGOPHOTOPOSTFIX = "logo_s.png";
	public final static String BIGLOGOPHOTOPOSTFIX = "logo_b.png";
	public final static String REG_BACKGROUND = "reg_background.png";
	public final static String REG_LOGO = "reg_logo.png";

	public final static String FILESP = "/";

	public final static String BACKUPFOLDER = "/torbeto/uc+/backup";
	public final static String TYPE_CHAT = "chat";

	public final static int IMAGE_MAX_WIDTH = 1280;
	public final static int IMAGE_MAX_HEIGHT = 1280;

	public final static int NET_USE_WIFI = 1;
	public final static int NET_USE_3G = 2;

	public static final int WIFI_UNKNOWN = -1;
	public static final int WIFI_IN_OFFICE = 1;
	public static final int WIFI_OUT_OFFICE = 2;
	public static final int WIFI_NEED_VERIFY = 3;

	public final static String CONNECTIONERROR = "Connection error";

	public final static String TIMESP = ":";

	public final static int DIAL_TIMEOUT = 16000;
	public final static int HANGUP_TIMEOUT_INTERNAL = 3000;
	public final static int HANGUP_TIMEOUT = 6000;

	public static final String ROLE_ADMIN = "admin";
	public static final String ROLE_USER = "user";
	public static final String ROLE_MEMBER = "member";
	
	public static final String KEY_LANGUAGE = "Accept-Language";
	
	/**
	 * Patterns for String.matches on a MIME type; the whole string must match, so "image.*"
	 * accepts image/png but not application/image.
	 */
	public final static String MINE_IMAGE_REGEX = "image.*";
	public final static String MINE_VIDEO_REGEX = "video.*";

	public final static String MY_CONTACT_SUFFIX = "@externalcontact";
	public final static String MOBILE_CONTACT_SUFFIX = "@mobilecontact";

	public final static String PHONE_NUMBER_SUFFIX = "@phonenumber";
	
	public final static String MSG_NUMBER_SPLITTER = "@@";
	public final static String MSG_NUMBER_PREFIX = "__NUMBER__";

	public static final String LOCATION_ID_PART = "@location.";
	
	public final static String SOCIAL_WECHAT_PREFIX = "wechat_";
	public final static String SOCIAL_CUSTOMER_PREFIX = "__customer__";

	public final static String WECHAT_EXPIRE_TIME = "expireTime";
	public final static String WECHAT_SERVER_RECEIVE_TIME = "serverReceiveTime";
	public final static String WECHAT_TRANSFERRED = "transferred";
	public final static String WECHAT_SESSION_ID = "sessionId";
	public final static String WECHAT_ASSIGNER = "assigner";
	public final static String WECHAT_SESSION_CLOSE = "sessionClose";
	
	public final static String WECHAT_LEVEL = "level";
	public final static String WECHAT_STATUS = "status";
	public final static String WECHAT_NICKNAME = "nickName";

	/**
	 * Same literal as SOCIAL_CUSTOMER_PREFIX, so one prefix is reachable under two names.
	 */
	public final static String SOCIAL_JID_PREFIX = "__customer__";
	
	//contact
	public static final String DEFAULT_CONTACT_GROUP_FAVORITE = "contactGroup.favorite";
	public static final String DEFAULT_CONTACT_GROUP_MYCHATROOM = "contactGroup.myChatRoom"; 
	public static final String DEFAULT_CONTACT_GROUP_MYCONTACT = "contactGroup.myContact";
	public static final String DEFAULT_CONTACT_GROUP_MYDeviceList = "contactGroup.myDeviceList";
	public static final String DEFAULT_CONTACT_GROUP = "contactGroup.Group";

	public static final String MYFAVORITE_GROUP_NAME = "My favorites";
	public static final String MY_CHATROOM_GROUP_NAME = "My chat rooms";

	
	/**
	 * Milliseconds in a day: 24 * 60 * 60 * 1000 = 86,400,000, which still fits in an int.
	 */
	public final static int ONE_DAY = 24 * 60 * 60 * 1000;

	public static class UCDS {
		public final static String BASE_URL = UC_PROTOCAL+"%s";
		public final static String SERVERVERIFY = "/ucds/mobileTenant/verifyNo";
		public final static String VERSIONCHECKURL = "/ucds/mobileAppVersion/getLastVersion";
		public final static String AVAILABLE_VERSION_URL = "/ucds/mobileAppVersion/getAvailableVersion";
		/**
		 * The account goes into %s through String.format, which inserts it as given without URL
		 * encoding.
		 */
		public final static String FORGETPASSWORD = "/ucrm/mobileEmployeeAction/forgotPassword?account=%s";
		public final static String FIELD_RETURNDATA = "returnData";
		public final static String VERSIONCHECK = "versioncheck";
		/**
		 * Inside UCDS this hides the outer CONNECTIONERROR, which has a different value.
		 */
		public final static String CONNECTIONERROR = "error";
		public final static String INPUTERROR = "inputerror";
	}

}

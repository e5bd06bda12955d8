package com.torbeto.mobile.ezuc.db;

public class ChatRoomDBConst {

	/**
	 * Status codes are stored as-is in the status column. Changing a value leaves rows already
	 * stored under the old one unmatched. Single letters and full words share that column.
	 */
	public static final String MSG_STATUS_RECEIVED = "R";  //message sent by other end and has received by the database
	public static final String MSG_STATUS_ERROR_RECEIVED = "X";
	public static final String MSG_STATUS_UPLOADING = "UPLOADING";
	public static final String MSG_STATUS_UPLOAD_SUCCEED = "UPLOAD_SUCCEED";
	public static final String MSG_STATUS_UPLOAD_FAILED = "UPLOAD_FAILED";
	//client local status.
	public static final String MSG_STATUS_SENDING = "N";   //sending the message(local status can be seen by user)
	public static final String MSG_STATUS_SEND_ERROR = "E"; //fail to delivery this message
	public static final String MSG_STATUS_SENT = "S";    // message sent to server, but not confirmed
	public static final String MSG_STATUS_REJECTED = "REJECTED";//rejected
	public static final String MSG_STATUS_PROCESSED = "PROCESSED";//processed
	public static final String MSG_STATUS_DELIVERED = "D";    //message delivered to the other recipients and it will be persisted in their database
	public static final String MSG_STATUS_DISPLAYED = "V";//message has been displayed by the other recipients
	public static final String MSG_STATUS_SYNC ="Y"; //message is sync from other device of the same user(mirror message)

	/** Normal message type.
	 */
	public static final int MSG_TYPE_TEXT = 0;

	/**
	 * Every type code in this class is distinct and kept in the msg_type column, which differs
	 * from the chat room KEY_TYPE "type". 3 and 10 are not assigned here; a new type must not
	 * reuse any listed number.
	 */
	public static final int MSG_TYPE_AUDIO = 1;

	public static final int MSG_TYPE_FILE = 2;

	public static final int MSG_TYPE_VIDEO = 4;

	public static final int MSG_TYPE_IMAGE = 5;

	public static final int MSG_TYPE_AUDIO_MP3 = 6;

	public static final int MSG_TYPE_ANNOUNCEMENT = 7;

	public static final int MSG_TYPE_LOCATION = 8;
	
	public static final int MSG_TYPE_PUNCHCARD = 9;

	public static final int MSG_TYPE_DOCUMENT = 11;

	public static final int MSG_TYPE_VOICEMESSAGE = 12; // local

	public static final int MSG_TYPE_PERSONALRECORD = 13; // local

	public static final int MSG_TYPE_FAX_NONE = 20; // server

	public static final int MSG_TYPE_FAX_IN = 21; // server

	public static final int MSG_TYPE_FAX_OUT = 22; // server
	
	/* API customer SDK related message(Server side) start*/
	public static final int MSG_TYPE_CUSTOMER_UNREGISTRATION = 311;

	/**
	 * Customer SDK codes run from 311 to 318 without gaps.
	 */
	public static final int MSG_TYPE_CUSTOMER_TIMEOUT = 312;

	public static final int MSG_TYPE_CUSTOMER_AGENT_CLOSED = 313;

	public static final int MSG_TYPE_CUSTOMER_ADMIN_CLOSED = 314;

	public static final int MSG_TYPE_CUSTOMER_SYS_REASSIGNED = 315;

	public static final int MSG_TYPE_CUSTOMER_AGENT_REASSIGNED = 316;

	public static final int MSG_TYPE_CUSTOMER_SYS_CLOSED = 317;

	public static final int MSG_TYPE_CUSTOMER_MSG_SEND_FAILED = 318;
	
	/* API customer SDK related message(Server side) end*/
	/** Server side missed call message, including incoming or outgoing.
	 */
	public static final int MSG_TYPE_INBOUND_MISS = 1001; // server

	/**
	 * Call record codes run from 1001 to 1006. 1005 and 1006 pair with the local types 12 and 13.
	 */
	public static final int MSG_TYPE_INBOUND_ANSWERED = 1002; // server

	public static final int MSG_TYPE_OUTBOUND_NO_ANSWER = 1003; // server

	public static final int MSG_TYPE_OUTBOUND_ANSWERED = 1004; // server

	public static final int MSG_TYPE_VOICEMESSAGE_SERVER = 1005; // server

	public static final int MSG_TYPE_PERSONALRECORD_SERVER = 1006; // server


	/** Local created information message.
	 */
	public static final int MSG_TYPE_NOTICE = 99; // local  (local chat member join/leave)

	public static final int MSG_TYPE_PROMPT_TIME = 200; // local (prompt date line for User Interface)

	public static final int MSG_TYPE_PROMPT = 201;

	/** Remote status changed message(Old version, Server change to v2)
	 */
	public static final int MSG_TYPE_INVITED_OTHER = 210; // old version
	/**
	 * Membership codes from 210 to 216 belong to the old format.
	 */
	public static final int MSG_TYPE_INVITED = 211; // old version

	public static final int MSG_TYPE_INVITE_OK = 212; // old version
	public static final int MSG_TYPE_JOINED_SELF = 213; // old version
	public static final int MSG_TYPE_LEFT = 214; // old version
	public static final int MSG_TYPE_SELF_LEFT = 215; // old version
	public static final int MSG_TYPE_KICKED = 216; // old version, server v1 not support kick,here kick type is not a status,just a part of participant_leave_Event

	/** Remote status changed message(server return V2) 
	 */
	public static final int MSG_TYPE_V2_SELF_JOIN_ACTOR_UNKNOWN = 251; // local
	/**
	 * Each V2 join code is 250 + 3 × subject + actor + 1, with subject self 0, self with others 1,
	 * others 2 and actor unknown 0, self 1, other 2. Leave codes use base 260. Example: others
	 * joining with actor self is 258, and its leave counterpart is 268.
	 */
	public static final int MSG_TYPE_V2_SELF_JOIN_ACTOR_SELF = 252; // local
	public static final int MSG_TYPE_V2_SELF_JOIN_ACTOR_OTHER = 253; // local
	public static final int MSG_TYPE_V2_SELF_JOIN_WITH_OTHERS_ACTOR_UNKNOWN = 254; // local
	public static final int MSG_TYPE_V2_SELF_JOIN_WITH_OTHERS_ACTOR_SELF = 255; // local
	public static final int MSG_TYPE_V2_SELF_JOIN_WITH_OTHERS_ACTOR_OTHER = 256; // local
	public static final int MSG_TYPE_V2_OTHERS_JOIN_ACTOR_UNKNOWN = 257; // local
	public static final int MSG_TYPE_V2_OTHERS_JOIN_ACTOR_SELF = 258; // local
	public static final int MSG_TYPE_V2_OTHERS_JOIN_ACTOR_OTHER = 259; // local

	public static final int MSG_TYPE_V2_SELF_LEAVE_ACTOR_UNKNOWN = 261; // local
	public static final int MSG_TYPE_V2_SELF_LEAVE_ACTOR_SELF = 262; // local
	public static final int MSG_TYPE_V2_SELF_LEAVE_ACTOR_OTHER = 263; // local
	public static final int MSG_TYPE_V2_SELF_LEAVE_WITH_OTHERS_ACTOR_UNKNOWN = 264; // local
	public static final int MSG_TYPE_V2_SELF_LEAVE_WITH_OTHERS_ACTOR_SELF = 265; // local
	public static final int MSG_TYPE_V2_SELF_LEAVE_WITH_OTHERS_ACTOR_OTHER = 266; // local
	public static final int MSG_TYPE_V2_OTHERS_LEAVE_ACTOR_UNKNOWN = 267; // local
	public static final int MSG_TYPE_V2_OTHERS_LEAVE_ACTOR_SELF = 268; // local
	public static final int MSG_TYPE_V2_OTHERS_LEAVE_ACTOR_OTHER = 269; // local


	/** Remote phone call message.
	 */
	public static final int MSG_TYPE_PHONE_OUTBOUND_TALK = 221; // local

	/**
	 * Phone codes skip 224: outbound is 221 and 222, inbound is 223 and 225.
	 */
	public static final int MSG_TYPE_PHONE_OUTBOUND_CANCEL = 222; // local

	public static final int MSG_TYPE_PHONE_INBOUND_TALK = 223; // local

	public static final int MSG_TYPE_PHONE_INBOUND_CANCEL = 225; // local

	public static final int MSG_TYPE_MEETME_JOIN = 231; // local

	/**
	 * Meet-me codes run from 231 to 234, odd for self and even for other.
	 */
	public static final int MSG_TYPE_MEETME_JOIN_OTHER = 232; // local

	public static final int MSG_TYPE_MEETME_LEAVE = 233; // local

	public static final int MSG_TYPE_MEETME_LEAVE_OTHER = 234; // local

	public static final int CHAT_TYPE_ONE_TO_ONE = 0;

	/**
	 * Chat types 0 to 7 are stored in the chat room type column, which setChatRoomValue reads as
	 * an int at index 3.
	 */
	public static final int CHAT_TYPE_CHAT = 1;

	public static final int CHAT_TYPE_CONFERENCE = 2;

	public static final int CHAT_TYPE_PHONE = 3;

	public static final int CHAT_TYPE_LOC = 4;

	public static final int CHAT_TYPE_MY_CONTACT = 5;

	public static final int CHAT_TYPE_MOBILE_CONTACT = 6;
	
	public static final int CHAT_TYPE_API_USER = 7;

	public static final int PARTICIPANT_TYPE_ADMIN = 1;

	public static final int PARTICIPANT_TYPE_OWNER = 2;

	public static final String KEY_CHAT_ROOM_ID = "chatRoomId";

	public static final String KEY_SUBJECT = "subject";

	public static final String KEY_CHAT_ROOM_ON_TOP = "onTop";

	public static final String KEY_TYPE = "type";

	public static final String KEY_ERROR_MSG = "errorMsg";

	/** From web:the ChatRoom owner id, used as identity when sending some information.
	 */
	public static final String KEY_SUBJECT_OWNER_ID = "subjectOwnerId";

	/** From Web: the chatEvent id of the last message.
	 */
	@Deprecated
	public static final String KEY_LAST_MSG_ID = "lastMsgId";

	/** From local: the timestamp of last get the roomInfoNotify.
	 */
	public static final String KEY_CHAT_ROOM_NOTIFY_ID = "lastNotifyTime";
	/** 同步最大timestamp  */
	public static final String KEY_MEMBER_TIMESTAMP = "memberTimestamp";
	
	@Deprecated
	public static final String KEY_LAST_SYS_MSG_TIME = "lastSysMsgTime";
	
	@Deprecated
	public static final String KEY_LAST_MSG_TIME = "lastMsgTime";

	/**
	 * KEY_CHAT_ROOM_ID, KEY_MSG_CHAT_ROOM_ID and this key all resolve to "chatRoomId", so they are
	 * not distinct names.
	 */
	public static final String KEY_CHAT_ROOM_P_ROOM_ID = "chatRoomId";

	public static final String KEY_CHAT_ROOM_P_ROLE = "role";

	public static final String KEY_CHAT_ROOM_P_JID = "jid";

	public static final String KEY_CHAT_ROOM_P_STATUS = "status";

	/**
	 * Same string as KEY_CHAT_ROOM_P_STATUS and KEY_MSG_STATUS.
	 */
	@Deprecated
	public static final String KEY_STATUS_DROPPED = "status";

	public static final String KEY_MSG_ID = "id";

	/** From Web: the chatRoomId to which this message belongs.
	 */
	public static final String KEY_MSG_CHAT_ROOM_ID = "chatRoomId";

	/** From Web: the number of message,the unique right to the number of chatroom.
	 */
	public static final String KEY_MSG_CHAT_EVENT_ID = "chatEventId";
	
	/**
	 * Kept in its own column beside chatEventId; createUpdateMsgValues can set either one alone.
	 */
	public static final String KEY_MSG_SYNC_EVENT_ID = "syncEventId";
	
	public static final String KEY_MSG_CHAT_MSG_ID = "chatMsgId";

	public static final String KEY_MSG_STATUS = "status";

	public static final String KEY_MSG_FROM_JID = "fromJid";

	public static final String KEY_MSG_TO_JID = "toJid";

	public static final String KEY_MSG_CONTENT = "content";

	public static final String KEY_MSG_CONTENT_TYPE = "contentType";

	public static final String KEY_MSG_TIMEZONE = "timeZone";

	/** From local: createTimestamp, use as default sort order
	 * of all chat messages.
	 */
	public static final String KEY_MSG_CREATE_TIMESTAMP = "createTime";

	/** From server: timestamp used to sort messages and unread count.
	 */
	public static final String KEY_MSG_SERVER_TIMESTAMP = "serverTime";

	/** The name of attachment file: only store the filename.
	 */
	public static final String KEY_MSG_FILE_NAME = "fileName";

	public static final String KEY_MSG_FILE_SIZE = "fileSize";

	/** Local path of attachment file.
	 */
	public static final String KEY_MSG_FILE_LOCAL_PATH = "fileLocalPath";

	/** Url of attachment file.
	 */
	public static final String KEY_MSG_FILE_DOWNLOAD_URL = "fileDownloadURL";

	/** Message Type, show the message content type.
	 */
	public static final String KEY_MSG_TYPE = "msg_type";

	/** Whether the message has been read.
	 */
	public static final String KEY_MSG_PLAY_STATUS = "playstatus";

	/** Whether has been listened.
	 */
	public static final String KEY_MSG_IS_LISTEN = "isListen";

	/** The length of time of the recording.
	 */
	public static final String KEY_MSG_DURATION = "duration";

	/**
	 * createUpdateMsgReadCountValues writes this together with readerList.
	 */
	public static final String KEY_MSG_READ_COUNT = "readCount";
	
	public static final String KEY_MSG_READER_LIST = "readerList";

	public static final String KEY_MSG_LAZY_CONTENT = "lazyContent";

	public static final String KEY_MSG_PHONE_NUMBER = "phoneNumber";

	public static final String KEY_MSG_PHONE_MERGE_FLAG = "phoneMergeFlag";
	
	public static final String KEY_MSG_IS_RECALLED = "isRecalled";
	
	public static final String KEY_MSG_IS_OUTBOUND_TRUNK = "isOutboundTrunk";
	
	public static final String KEY_MSG_CONTACT_RECORD_ID = "contactRecordId";
	
	/** Extra properties of each message.
	 */
	public static final String KEY_EXTRA_PROPS = "extraProps";

	/** Whether AT the current user.
	 */
	public static final String KEY_MSG_AT_ME = "atMe";
	
	public static final String KEY_MSG_NOTICE_CONTENT = "noticeContent";
	
	public static final String KEY_MSG_NOTICE_THUMBNAIL = "noticeThumbnail";

	public static final String KEY_MSG_MIME_TYPE = "mimeType";
	
	public static final String KEY_MSG_EXTRA_TEXT = "extraText";
	
	public static final String KEY_MSG_TITLE = "title";
}

/*
 * Collects compile-time constants for the web connection code: two page sizes, the string tags
 * that name each kind of data change, key names grouped as return fields, and key names and fixed
 * upper-case tokens grouped as parameters. It has no methods and no mutable state, so nothing here
 * depends on the order of calls. Every field is static final and set from a literal, so Java
 * copies each value into any class that reads it when that class is compiled. A changed value
 * therefore reaches only code that is recompiled against it. Several names share one value, as the
 * comments below point out.
 */
package com.torbeto.mobile.ezuc.connection.web;

/**
 * Meant to be read only through its static fields; with no constructor declared, Java gives it a
 * public no-argument one, but an instance would hold nothing of its own.
 */
public class WebConstants {

    /***************************************************************************
     ** 分页大小
     **************************************************************************/
    public final static int EMP_PAGE_SIZE              = 100;
    /**
     * Three times EMP_PAGE_SIZE. Used as a page size, 700 records would take three pages of 300,
     * 300 and 100, while 700 employees at 100 per page would take seven.
     */
    public final static int RECORD_PAGE_SIZE           = 300;
    /***************************************************************************
     ** 数据变化类型
     **************************************************************************/
    public final static String DATA_FAX_DOC                            = "FAX_DOC";
    /**
     * This tag and SOCIAL_CUSTOMER_CHANGED, like DATA_FAX_DOC above, are in the data-change group
     * without the DATA_CHANGE_ prefix, as are DATA_SIP_RELOAD and TYPE_EXTENDED_SYS_PHONE further
     * down, so a search by prefix alone misses them.
     */
    public final static String SERVICE_CATEGORY_CHANGED                = "SERVICE_CATEGORY_CHANGED";
    public final static String SOCIAL_CUSTOMER_CHANGED  = "SOCIAL_CUSTOMER_CHANGED";
    /**
     * Like every tag in this group, the value leaves out the DATA_CHANGE_ prefix of the name, so
     * only the string on the right, here JID_DELETED, is the tag itself.
     */
    public final static String DATA_CHANGE_JID_DELETED                 = "JID_DELETED";
    public final static String DATA_CHANGE_PERSONAL_PERMISSION         = "PERSONAL_PERMISSION";
    public final static String DATA_CHANGE_PERSONAL_FUNCTION           = "PERSONAL_FUNCTION";
    public final static String DATA_CHANGE_MEETME_PREFIX               = "MEETME_PREFIX";
    public final static String DATA_CHANGE_EMP_DEPT                    = "EMP_DEPT";
    public final static String DATA_CHANGE_DEPT                        = "DEPT";
    /**
     * One of several tags whose value ends in _CHANGED, along with the queue, agent state and
     * agent role tags below, while most tags do not; the suffix is part of the value and has to be
     * matched as written.
     */
    public final static String DATA_CHANGE_ADDRESS_BOOK_SCOPE          = "ADDRESS_BOOK_SCOPE_CHANGED";
    /**
     * EMP is also the start of EMP_DEPT, EMP_SITE, EMP_DEVICE and EMP_PHONE_STATUS, so a
     * startsWith test on EMP would match all five; these tags are told apart only by comparing
     * whole strings with equals.
     */
    public final static String DATA_CHANGE_EMP                         = "EMP";
    public final static String DATA_CHANGE_EMP_SITE                    = "EMP_SITE";
    public final static String DATA_CHANGE_SUBSCRIBE                   = "SUBSCRIBE";
    public final static String DATA_CHANGE_QUEUE_STATE                 = "QUEUE_STATE_CHANGED";
    public final static String DATA_CHANGE_AGENT_STATE                 = "AGENT_STATE_CHANGED";
    public final static String DATA_CHANGE_AGENT_ROLE                  = "AGENT_ROLE_CHANGED";
    public final static String DATA_CHANGE_LC                          = "LC";
    public final static String DATA_CHANGE_CONF_ROOM                   = "CR";                 //会议室
    public final static String DATA_CHANGE_CONTACT                     = "CONTACT";            //联系人
    public final static String DATA_CHANGE_GROUP                       = "GROUP";              //群组
    public final static String DATA_CHANGE_PERSONAL_VOICE_MESSAGE      = "PERSONAL_VOICE_MESSAGE";
    public final static String DATA_CHANGE_PERSONAL_RECORD             = "PERSONAL_RECORD";
    public final static String DATA_CHANGE_COMPANY_NAME                = "COMPANY_NAME";
    public final static String DATA_CHANGE_COMPANY_LOGO                = "COMPANY_LOGO";
    /**
     * PW_EXPIRE, PW_CHANGE_NOW and PW_CHANGED are three separate tags, and the last two share the
     * start PW_CHANGE, so again only a whole-string match separates them.
     */
    public final static String DATA_CHANGE_PW_EXPIRE                   = "PW_EXPIRE";
    public final static String DATA_CHANGE_PW_CHANGE_NOW               = "PW_CHANGE_NOW";
    public final static String DATA_CHANGE_PW_CHANGED                  = "PW_CHANGED";
    public final static String DATA_CHANGE_CONFERENCE_RECORD           = "CONFERENCE_RECORD";
    public final static String DATA_CHANGE_SITE                        = "SITE";
    public final static String DATA_CHANGE_OUTBOUND_PREFIX             = "OUTBOUND_PREFIX";
    public final static String DATA_CHANGE_RING_SITE                   = "RING_SITE";
    public final static String DATA_CHANGE_DEVICE_INFO                 = "DEVICE_INFO";
    public final static String DATA_CHANGE_EMP_DEVICE                  = "EMP_DEVICE";
    public final static String DATA_CHANGE_CONTACTRECORD               = "CONTACTRECORD";
    /**
     * The only data-change value in mixed case; String.equals is case-sensitive, so JOINCHATROOM
     * or joinchatroom would not equal it.
     */
    public final static String DATA_CHANGE_JoinChatRoom                = "JoinChatRoom";
    public final static String DATA_CHANGE_DND                         = "DND";
    public final static String DATA_CHANGE_VOICE_CONFIG                = "VOICE_CONFIG";
    public final static String DATA_CHANGE_EMP_PHONE_STATUS            = "EMP_PHONE_STATUS";
    public final static String DATA_CHANGE_LOC_PHONE_STATUS            = "LOC_PHONE_STATUS";
    public final static String DATA_CHANGE_CHAT_ROOM_NEW               = "CHAT_ROOM_NEW";
    public final static String DATA_CHANGE_LICENSE                     = "LICENSE";
    public final static String DATA_CHANGE_CUSTOMER                    = "CUSTOMER";
    public final static String DATA_CHANGE_MOBILE_DEVICE               = "MOBILE_DEVICE";
    public final static String DATA_CHANGE_APNS_CHAT_ROOM_FILTER       = "APNS_CHAT_ROOM_FILTER";
    public final static String DATA_CHANGE_TWO_STEP_TRANSFER           = "TWO_STEP_TRANSFER";
    public final static String DATA_CHANGE_CALL_BRIDGED                = "CALL_BRIDGED";
    public final static String DATA_CHANGE_THREE_WAY_CALLING           = "THREE_WAY_CALLING";
    public final static String DATA_CHANGE_INVITE_CONFERENCE           = "INVITE_CONFERENCE";
    public final static String DATA_CHANGE_CHAT_EVENT_READ             = "CHAT_EVENT_READ";
    public final static String DATA_CHANGE_CHAT_EVENT_PLAYED           = "CHAT_EVENT_PLAYED";
    public final static String DATA_CHANGE_CHAT_READER_COUNT           = "CHAT_READER_COUNT";
    public final static String DATA_CHANGE_WAKE_UP_SIP_AND_RING        = "WAKE_UP_SIP_AND_RING";
    public final static String DATA_SIP_RELOAD                         = "SIP_RELOAD";
    public final static String DATA_CHANGE_WAKE_UP_TRIAL               = "WAKE_UP_TRIAL";
    public final static String DATA_CHANGE_PUBLISH_BULLETIN            = "PUBLISH_BULLETIN";
    public final static String DATA_CHANGE_SUPPRESS_BULLETIN           = "SUPPRESS_BULLETIN";
    public final static String DATA_CHANGE_BULLETIN_READ_COUNT         = "BULLETIN_READ_COUNT";
    public final static String DATA_CHANGE_BULLETIN_MARK               = "BULLETIN_MARK";
    public final static String DATA_CHANGE_BULLETIN_READ               = "BULLETIN_READ";
    public final static String DATA_CHANGE_BULLETIN_SCOPE_CHANGE       = "BULLETIN_SCOPE_CHANGE";
    public final static String DATA_CHANGE_API_USER                    = "API_USER";
    public final static String DATA_CHANGE_API_USER_ICON               = "API_USER_ICON";
    public final static String DATA_CHANGE_CHAT_MSG_RECALL             = "CHAT_MSG_RECALL";
    public final static String TYPE_EXTENDED_SYS_PHONE                 = "EXTENDED_SYS_PHONE";
    public final static String DATA_CHANGE_AUTH_OPTION                 = "AUTH_OPTION";
    public final static String DATA_CHANGE_OUTBOUND_FILTER             = "OUTBOUND_FILTER";
    public final static String DATA_CHANGE_SYSTEM_RECORDING            = "SYSTEM_RECORDING";
    public final static String DATA_CHANGE_SATISFACTION_LIST_CHANGED   = "SATISFACTION_LIST_CHANGED";
    public final static String DATA_CHANGE_CALL_PARKED                 = "CALL_PARKED";
    /***************************************************************************
     ** 接口标识
     **************************************************************************/

    public final static String RETURN_CODE                             = "returnCode";
    /**
     * Java interns these literals, so two references to the same constant compare equal even with
     * ==, but a string built at run time, such as one parsed from incoming text, is a different
     * object, so comparisons against these values need equals.
     */
    public final static String RETURN_INFO                             = "returnInfo";
    public final static String RETURN_TIMESTAMP                        = "returnTimeStamp";
    public final static String RETURN_PARA                             = "para";
    /**
     * rc is a separate key from returnCode above; a lookup by one does not find a value stored
     * under the other.
     */
    public final static String RETURN_RC                               = "rc";
    /**
     * Same string as PARA_TYPE, and RETURN_DATA below equals PARA_DATA; two such constants cannot
     * both be case labels in one String switch, since Java rejects duplicate labels.
     */
    public final static String RETURN_TYPE                             = "type";
    public final static String RETURN_DATA                             = "data";

    /***************************************************************************
     ** 接口参数
     **************************************************************************/
    public final static String PARA_NO_RETURN                          = "paraNoReturn";
    /**
     * id here and ids (PARA_IDS) differ only in the final s, so they are separate keys.
     */
    public final static String PARA_ID                                 = "id";
    public final static String PARA_IS_AUTO_ANSWER                     = "isAutoAnswer";
    public final static String PARA_PHOTO_STRING                       = "photoString";
    /**
     * Begins with an upper-case J; String comparison in Java is case-sensitive, so Jid and a
     * lower-case jid are different keys.
     */
    public final static String PARA_JID_WITH_BIG_J                     = "Jid";
    public final static String PARA_ROOM_JID                           = "roomJid";
    public final static String PARA_FOR_SYNC                           = "forSync";
    public final static String PARA_LOGIN_SITE_ID                      = "loginSiteId";
    public final static String PARA_LOGIN_SIP                          = "loginSip";
    public final static String PARA_PRESENCE_NAME                      = "presenceName";
    /**
     * This timeStamp, with an upper-case S, and PARA_TIMESTAMP below differ only in that one
     * letter, so a value stored under one is not found under the other; RETURN_TIMESTAMP,
     * returnTimeStamp, is a third separate spelling.
     */
    public final static String PARA_TIME_STAMP_BIG_S                   = "timeStamp";
    public final static String PARA_TIMESTAMP                          = "timestamp";
    public final static String PARA_EMP_ACCOUNT                        = "employeeAccount";
    public final static String PARA_CALLER_DEVICE_IDS                  = "callerDeviceIds";
    public final static String PARA_CUSTOMER_IDS                       = "customerIds";
    public final static String PARA_CALL_REF_ID                        = "callRefId";
    public final static String PARA_CALLEE_EMP_ID                      = "calleeEmplopyeeId";
    public final static String PARA_MY_SITE_ID                         = "mySiteId";
    public final static String PARA_DEST_SITE_ID                       = "destSiteId";
    public final static String PARA_DEST_NUMBER                        = "destNumber";
    public final static String PARA_DEST_EXT                           = "destExt";
    public final static String PARA_ROLE                               = "role";
    public final static String PARA_CHATEVENTID                        = "chatEventId";
    public final static String PARA_CHATEVENTIDS                       = "chatEventIds";
    public final static String PARA_CHAT_READ_LOG_ID                   = "readLogId";
    public final static String PARA_PAGE_SIZE                          = "pageSize";
    public final static String PARA_START_ID                           = "startId";
    public final static String PARA_LOGIN_PASSWORD                     = "password";
    public final static String PARA_KERBEROS_TOKEN                     = "kerberosToken";
    public final static String PARA_LOCALE_LANG                        = "localeLanguage";
    public final static String PARA_LOCALE_COUNTRY                     = "localeCountry";
    public final static String PARA_ROOMID                             = "roomId";
    public final static String PARA_USERNO                             = "userNo";
    public final static String PARA_NAME                               = "name";
    public final static String PARA_PINCODE                            = "pinCode";
    public final static String PARA_PHONES                             = "phones";
    public final static String PARA_GENDER                             = "gender";
    public final static String PARA_BIRTHDAY                           = "birthday";
    public final static String PARA_BIRTHDAY_HIDE_TYPE                 = "birthdayHideType";
    public final static String PARA_MANUAL                             = "manual";
    /**
     * The value is toIds, not a form of the constant's name, so a key spelled employeeIds would
     * not match it; PARA_EMPLOYEE_ID_LIST (employeeIdList) is yet another key.
     */
    public final static String PARA_EMPLOYEEIDS                        = "toIds";
    public final static String PARA_MESSAGE                            = "message";
    public final static String PARA_DEVICEINFO                         = "deviceInfo";
    public final static String PARA_SITES                              = "sites";
    public final static String PARA_SITE                               = "site";
    public final static String PARA_OUTBOUND_PREFIX                    = "outboundPrefix";
    /**
     * birthDayStr, with an upper-case D, is a different key from PARA_BIRTHDAY (birthday) above,
     * even though both names mention a birthday.
     */
    public final static String PARA_CONTACT_BIRTHDAY                   = "birthDayStr";
    public final static String PARA_DAYS                               = "days";
    public final static String PARA_CONTACT_TITLE                      = "title";
    public final static String PARA_CONTACT_ORGANIZATION               = "organization";
    public final static String PARA_CONTACT_COMPANY                    = "company";
    public final static String PARA_CONTACT_EMAIL                      = "email";
    public final static String PARA_CONTACT_COMPANYTEL                 = "companyTel";
    public final static String PARA_CONTACT_ID                         = "contactId";
    public final static String PARA_CONTACT_IDS                        = "contactIds";
    public final static String PARA_RING_SITE_ID                       = "ringSiteId";
    public final static String PARA_CURRENT_SITE_FLAG                  = "ringCurrentSiteFlag";
    public final static String PARA_MEMBERS                            = "members";
    public final static String PARA_GROUPID                            = "groupId";
    public final static String PARA_GROUPIDS                           = "groupIds";
    /**
     * These twelve keys form a grid: a rule prefix (all, busy or noAnswer) joined to
     * AutoTransferRule and then TypeId, SiteId, Number or DeviceId; for example busy,
     * AutoTransferRule and Number give busyAutoTransferRuleNumber.
     */
    public final static String PARA_VOICE_ALL_TYPE                     = "allAutoTransferRuleTypeId";
    public final static String PARA_VOICE_ALL_SITE                     = "allAutoTransferRuleSiteId";
    public final static String PARA_VOICE_ALL_NUMBER                   = "allAutoTransferRuleNumber";
    public final static String PARA_VOICE_ALL_DEVICE_ID                = "allAutoTransferRuleDeviceId";
    public final static String PARA_VOICE_BUSY_TYPE                    = "busyAutoTransferRuleTypeId";
    public final static String PARA_VOICE_BUSY_SITE                    = "busyAutoTransferRuleSiteId";
    public final static String PARA_VOICE_BUSY_NUMBER                  = "busyAutoTransferRuleNumber";
    public final static String PARA_VOICE_BUSY_DEVICE_ID               = "busyAutoTransferRuleDeviceId";
    public final static String PARA_VOICE_NOANSWER_TYPE                = "noAnswerAutoTransferRuleTypeId";
    public final static String PARA_VOICE_NOANSWER_SITE                = "noAnswerAutoTransferRuleSiteId";
    public final static String PARA_VOICE_NOANSWER_NUMBER              = "noAnswerAutoTransferRuleNumber";
    public final static String PARA_VOICE_NOANSWER_DEVICE_ID           = "noAnswerAutoTransferRuleDeviceId";
    public final static String PARA_VOICE_LANGUAGEID                   = "languageId";
    public final static String PARA_VOICE_RECEMAIL                     = "subscribeRecEmailFlag";
    public final static String PARA_VOICE_DNDFLAG                      = "dndFlag";
    public final static String PARA_VOICE_PASSWORD                     = "voicePassword";
    public final static String PARA_TYPE                               = "type";
    /**
     * Same value, dndFlag, as PARA_VOICE_DNDFLAG above, so either constant reads or writes the
     * same key, and the two can never hold different values in a single map.
     */
    public final static String PARA_DNDFLAG                            = "dndFlag";
    public final static String PARA_LOGIN_APP_TYPE                     = "appType";
    /**
     * The VERSION_CHECK_ and LOGIN_ constants share values for app type, version code, device
     * name, device OS, device unique id and MAC address, so the same field has the same key in
     * both groups; account and branch have no LOGIN_ twin, and the LOGIN_ group adds version name,
     * version date and others.
     */
    public final static String PARA_VERSION_CHECK_APP_TYPE             = "appType";
    public final static String PARA_VERSION_CHECK_APP_VERSION_CODE     = "appVersionCode";
    public final static String PARA_VERSION_CHECK_DEVICE_NAME          = "deviceName";
    public final static String PARA_VERSION_CHECK_DEVICE_OS            = "deviceOs";
    public final static String PARA_VERSION_CHECK_DEVICE_ID            = "deviceUniqueId";
    public final static String PARA_VERSION_CHECK_DEVICE_MAC_ADDR      = "macAddr";
    public final static String PARA_VERSION_CHECK_ACCOUNT              = "account";
    public final static String PARA_VERSION_CHECK_BRANCH               = "branch";
    public final static String PARA_LOGIN_APP_VERSION_CODE             = "appVersionCode";
    public final static String PARA_LOGIN_APP_VERSION_NAME             = "appVersionName";
    public final static String PARA_LOGIN_APP_VERSION_DATE             = "appVersionDate";
    public final static String PARA_LOGIN_DEVICE_NAME                  = "deviceName";
    public final static String PARA_LOGIN_DEVICE_OS                    = "deviceOs";
    public final static String PARA_LOGIN_DEVICE_ID                    = "deviceUniqueId";
    public final static String PARA_LOGIN_PRODUCT_TYPE                 = "productType";
    public final static String PARA_LOGIN_ENABLE_PROXY                 = "enableProxy";
    public final static String PARA_LOGIN_NSCODE                       = "nsCode";
    public final static String PARA_LOGIN_ENTERPRISENO                 = "enterpriseNo";
    public final static String PARA_LOGIN_TYPE                         = "loginType";
    public final static String PARA_LOGIN_USERNAME                     = "username";
    public final static String PARA_LOGIN_DEVICE_MAC_ADDR              = "macAddr";
    public final static String PARA_LOGIN_DEVICE_TYPE                  = "deviceType";
    /**
     * The value is loginLogId, which follows neither the constant's name nor PARA_SESSION_ID
     * (sessionId) further down; the three are not interchangeable.
     */
    public final static String PARA_LOGIN_SESSION_ID                   = "loginLogId";
    public final static String PARA_SITEID                             = "siteId";
    public final static String PARA_PHONE_NO                           = "phoneNumber";
    /**
     * Written with a lower-case s after default, unlike siteId above; a key spelled defaultSiteId
     * would not match it.
     */
    public final static String PARA_DEFAULTSITEID                      = "defaultsiteId";
    public final static String PARA_ORGDN                              = "orgDn";
    /**
     * The value is deviceId, a different key from deviceUniqueId used by the LOGIN_ and
     * VERSION_CHECK_ device id constants.
     */
    public final static String PARA_EQUIPMENTID                        = "deviceId";
    public final static String PARA_CUSTOMER_ACCOUNT                   = "customerAccount";
    public final static String PARA_SERVER_EXPIRE_TIME                 = "serverExpireTime";
    public final static String PARA_SERVER_RECEIVE_TIME                = "serverReceiveTime";
    public final static String PARA_LEVEL                              = "level";
    public final static String PARA_SESSION_ID                         = "sessionId";
    public final static String PARA_TRANSFERRED                        = "transferrd";
    public final static String PARA_CATEGORY_ID                        = "categoryId";
    public final static String PARA_RECEIVER_ID                        = "receiverId";
    public final static String PARA_COMMENT                            = "comment";
    public final static String PARA_CHATROOMID                         = "chatRoomId";

    public final static String PARA_RECEIVER_INFO                      = "receiverInfo";

    public final static String PARA_RECEIVERJID                        = "receiverJid";
    public final static String PARA_PACKETID                           = "packetId";
    public final static String PARA_USERJID                            = "userJid";

    public final static String PARA_ROOMMEMBERJIDS                     = "roomMemberJids";

    public final static String PARA_MEMBERJID                          = "memberJid";
    public final static String PARA_PARTICIPANTJIDS                    = "participantJids";

    public final static String PARA_PARTICIPANTJID                     = "participantJid";
    public final static String PARA_REQUESTID                          = "requestId";
    public final static String PARA_BASE64_ENCODE                      = "base64Encode";
    public final static String PARA_REF_PACKET_ID                      = "refPacketId";

    /**
     * memberJids and memberJid (PARA_MEMBERJID) differ only by a final s, as do participantJids
     * and participantJid, and roomMemberJids is a third member key; each is a distinct string.
     */
    public final static String PARA_MEMBERJIDS                         = "memberJids";
    public final static String PARA_EMPLOYEE_ID_LIST                   = "employeeIdList";
    public final static String PARA_LOCATION_JID_LIST                  = "locationJidList";

    public final static String PARA_REASON                             = "reason";
    /**
     * code, errorCode and returnCode are three different keys in this class, and a value under one
     * is not found under another.
     */
    public final static String PARA_CODE                               = "code";
    public final static String PARA_DATA                               = "data";
    public final static String PARA_IDS                                = "ids";
    public final static String PARA_JIDS                               = "jids";
    public final static String PARA_TOKEN                              = "token";

    /**
     * Rooms are keyed four ways in this class, roomId, chatRoomId, roomJid and chatRoomJid; these
     * are distinct strings and none of them stands in for another.
     */
    public final static String PARA_CHATROOM_JID                       = "chatRoomJid";
    public final static String PARA_FROMJID                           = "fromJid";
    public final static String PARA_FROMRESOURCE                       = "fromResource";
    public final static String PARA_RECIPENTSOURCE                     = "recipentResource";
    public final static String PARA_PROPS                              = "props";
    public final static String PARA_READ_COUNT                         = "readCount";
    public final static String PARA_MARKED                             = "marked";
    /**
     * readerCount differs from PARA_READ_COUNT (readCount) only by the er in the middle, and
     * CHAT_READER_COUNT above is a data-change tag, not a key.
     */
    public final static String PARA_READER_COUNT                       = "readerCount";
    public final static String PARA_READER_LIST                        = "readerList";

    public final static String PARA_TEXT                               = "text";

    public final static String PARA_CONTENT                            = "content";
    public final static String PARA_FILENAME                           = "fileName";
    public final static String PARA_FILESIZE                           = "fileSize";
    public final static String PARA_FILECONTENT                        = "fileContent";
    /**
     * fileDownloadURL ends in upper-case URL, while PARA_URL further down is lower-case url; the
     * two are different keys.
     */
    public final static String PARA_FILEURL                            = "fileDownloadURL";
    public final static String PARA_MIME_TYPE                          = "mimeType";
    public final static String PARA_FILE_EXTRA_INFO                    = "fileExtraInfo";
    public final static String PARA_FILEDESP                           = "fileDescription";

    public final static String PARA_AFFILIATION                        = "affiliation";
    public final static String PARA_BYSERVER                           = "byServer";
    public final static String PARA_ACTORJID                           = "actorJid";
    public final static String PARA_ROOMNAME                           = "roomName";
    public final static String PARA_ROOMSUBJECT                        = "roomSubject";
    public final static String PARA_KEY                                = "key";
    public final static String PARA_ERRORMSG                           = "errorMsg";
    public final static String PARA_ERRORCODE                          = "errorCode";
    public final static String PARA_ERRORTYPE                          = "errorType";
    public final static String PARA_SUBJECT                            = "subject";
    public final static String PARA_PARTICIPANTRESOURCE                = "participantResource";
    public final static String PARA_HISTORY                            = "history";
    public final static String PARA_BYPARTICIPANTJID                   = "byParticipantJid";

    /**
     * Unlike the camelCase keys around them, INS, UPD and DEL are short upper-case tokens in the
     * style of the data-change tags.
     */
    public final static String PARA_INS                                = "INS";
    public final static String PARA_UPD                                = "UPD";
    public final static String PARA_DEL                                = "DEL";

    /**
     * The value carries a LOGIN_ prefix that the constant's name lacks; any comparison has to use
     * LOGIN_ACCOUNT_CHANGED in full.
     */
    public final static String PARA_ACCOUNT_CHANGED                    = "LOGIN_ACCOUNT_CHANGED";
    public final static String PARA_LOCKED                             = "LOCKED";
    public final static String PARA_UNLOCKED                           = "UNLOCKED";
    public final static String PARA_DISABLED                           = "DISABLED";
    public final static String PARA_UNDISABLED                         = "UNDISABLED";
    public final static String PARA_LOGIN                              = "LOGIN";
    public final static String PARA_LOGOUT                             = "LOGOUT";
    /**
     * LOGOUT appears inside both FORCE_LOGOUT and FORCE_LOGOUT_BY_ADMIN, and FORCE_LOGOUT starts
     * the longer one, so contains or startsWith tests cannot tell these three apart; likewise
     * LOCKED sits inside UNLOCKED and DISABLED inside UNDISABLED, leaving equals as the test that
     * separates them.
     */
    public final static String PARA_FORCE_LOGOUT                       = "FORCE_LOGOUT";
    public final static String PARA_FORCE_LOGOUT_BY_ADMIN              = "FORCE_LOGOUT_BY_ADMIN";
    public final static String PARA_CONTACTTIMESTAMP                   = "contactPhotoTimestamp";
    /**
     * contactJID ends in upper-case JID, while most other keys here use Jid, as in memberJid or
     * fromJid; because String.equals is case-sensitive, the two spellings never match each other.
     */
    public final static String PARA_CONTACTJID                         = "contactJID";
    public final static String PARA_COMPANYNAME                        = "companyName";
    public final static String PARA_EXTRA                              = "extra";
    public final static String PARA_ATTR                               = "attributes";
    public final static String PARA_URL                                = "url";

    /**
     * The value is roomInfoBean, with the words in a different order from the constant's name, and
     * it is a separate key from PARA_CHATROOMINFO (roomInfo) below.
     */
    public final static String PARA_ROOMBEANINFO                       = "roomInfoBean";

    /**
     * The value is dataChangeEventList, which does not follow the constant's name; the string on
     * the right is the key, whatever the name says.
     */
    public final static String PARA_CHATROOMEVENTLIST                  = "dataChangeEventList";
    public final static String PARA_CHATROOMINFO                       = "roomInfo";
    public final static String PARA_CONFERENCEROOM                     = "conferenceroom";
    /**
     * lastChatEventId here and PARAM_OLDEST_CHAT_EVENT_ID (oldestChatEventId) near the end are two
     * separate keys, each matched only by its exact value.
     */
    public final static String PARA_LAST_CHAT_EVENT_ID                 = "lastChatEventId";

    public final static String PARA_DEVICE_UNIQUE_ID_LIST              = "deviceUniqueIdList";
    public final static String PARA_NO_PROMPT_RESULT                   = "noPromptResult";

    /**
     * The add and remove keys differ only in their first word, addIgnoreDataChangeEvents against
     * removeIgnoreDataChangeEvents.
     */
    public final static String PARA_ADD_IGNORE_DATA_CHANGE_EVENTS      = "addIgnoreDataChangeEvents";
    public final static String PARA_REMOVE_IGNORE_DATA_CHANGE_EVENTS   = "removeIgnoreDataChangeEvents";

    /***************************************************************************
     ** 返回参数
     **************************************************************************/
    public final static String UNKNOWN_ERROR                           = "UnknownError";
    /**
     * A value rather than a key name; since String.equals is case-sensitive, ok or Ok would not
     * equal it.
     */
    public final static String VALUE_OK                                = "OK";
    /**
     * Same string, pageSize, as PARA_PAGE_SIZE above, under a PARAM_ prefix; either constant
     * yields the same key, and they cannot both be case labels of one String switch.
     */
    public final static String PARAM_PAGE_SIZE                         = "pageSize";
    /**
     * employeeId is distinct from employeeAccount, employeeIdList and toIds above; despite the
     * PARA_ prefix it sits in the last group.
     */
    public final static String PARA_EMPLOYEE_ID                        = "employeeId";
    public final static String PARA_PHONE_STATUS                       = "phoneStatus";

    /**
     * outboundPrefixId is a separate key from PARA_OUTBOUND_PREFIX (outboundPrefix), and both
     * differ from OUTBOUND_PREFIX, the data-change tag.
     */
    public final static String PARAM_OUTBOUND_PREFIX_ID                = "outboundPrefixId";
    public final static String PARAM_OLDEST_CHAT_EVENT_ID              = "oldestChatEventId";
    /**
     * Same string, nsCode, as PARA_LOGIN_NSCODE, so the two constants are interchangeable as keys.
     */
    public final static String PARAM_NS_CODE                           = "nsCode";
    /**
     * bulletinId is the only bulletin key in this class; the bulletin tags such as
     * PUBLISH_BULLETIN are data-change values, not keys.
     */
    public final static String PARA_BULLETIN_ID                        = "bulletinId";
}

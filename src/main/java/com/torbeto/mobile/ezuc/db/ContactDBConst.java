/*
 * Holds the column names and integer codes for the contact, site, outbound prefix, number, group,
 * external contact and voicemail tables. ContactDataHelper uses these names as ContentValues keys
 * when writing rows and in its select-column arrays when reading. Several tables reuse the same
 * literal, such as "id", "type", "siteId" and "contactJid", so a constant names a column only
 * together with the table it is used against. Changing a string value changes the column that
 * every query and write built from it refers to.
 */
package com.torbeto.mobile.ezuc.db;

public class ContactDBConst {

    public static final long ALL_FAKE_ID = -10000L;

    /**
     * The CT_ codes are not contiguous (there is no 2), so they cannot be used as array indices or
     * iterated as a range.
     */
    public static final int CT_NONE = -1;
    public static final int CT_EMPLOYEE = 0;
    public static final int CT_LOCATION = 1;
    public static final int CT_CONFERENCE = 3;
    public static final int CT_CHATROOM = 4;

    /**
     * TYPE_ codes are what createGroupContactAddValues writes into the group contact type column.
     * They are a separate scheme from the CT_ codes even though the numbers overlap: a chatroom is
     * 3 here but CT_CHATROOM is 4.
     */
    public static final int TYPE_EMPLOYEE = 1;
    public static final int TYPE_CONTACT = 2;
    public static final int TYPE_CHATROOM = 3;

    /**
     * Employee contact table columns. contactSelectColumns in ContactDataHelper lists a subset of
     * them in a fixed order, and setContactValue reads that order by position.
     */
    public static final String KEY_EMPID = "empId";
    public static final String KEY_TYPE = "type";
    public static final String KEY_SUR_NAME = "surName";
    public static final String KEY_GIVEN_NAME = "givenName";
    public static final String KEY_OTHER_NAME = "otherName";
    public static final String KEY_DISP_NAME = "dispName";
    /**
     * Filled from genPinYin when a row is written, so it can hold a value built from the name
     * parts rather than the bean's own field.
     */
    public static final String KEY_DISP_NAME_FOR_PIN_YIN = "dispNameForPinYin";
    public static final String KEY_EXT_DISP_NAME = "extDispName";
    public static final String KEY_EXT = "ext";
    public static final String KEY_ACCOUNT = "account";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_DEPT_NAME_PATH = "departmentNamePath";
    public static final String KEY_DEPT_ID_PATH = "departmentIdPath";
    public static final String KEY_GENDER = "gender";
    public static final String KEY_SITE_ID = "siteId";
    public static final String KEY_JID = "jid";
    public static final String KEY_PERSONAL_PHOTO_TIMESTAMP = "personalPhotoTimestamp";
    public static final String KEY_PHOTO_FLAG = "photoFlag";
    /**
     * extList holds the extensions joined with commas, and extForSearch holds the same values
     * joined with spaces. Both are rebuilt from the bean's list on every update.
     */
    public static final String KEY_EXT_LIST = "extList";
    public static final String KEY_PERSONAL_PHOTO = "personalPhoto";
    /**
     * Holds only the last "/"-separated segment of departmentNamePath, which is derived when the
     * row is written.
     */
    public static final String KEY_DEPT_FOR_SEARCH = "deptForSearch";
    public static final String KEY_EXT_FOR_SEARCH = "extForSearch";
    public static final String KEY_EXTENDED_NUMBER_1 = "extendedNumber1";
    public static final String KEY_EXTENDED_NUMBER_2 = "extendedNumber2";
    public static final String KEY_EXTENDED_NUMBER_3 = "extendedNumber3";
    public static final String KEY_EXTENDED_NUMBER_4 = "extendedNumber4";
    /**
     * Neither deprecated photo-failure key is read or written by ContactDataHelper.
     */
    @Deprecated
    public static final String KEY_PHOTO_BIG_FAILED_COUNT = "bPhotoFailCount";
    @Deprecated
    public static final String KEY_PHOTO_SMALL_FAILED_COUNT = "sPhotoFailCount";
    public static final String KEY_CONTACT_COUNT = "contactCount";
    public static final String KEY_BIRTHDAY = "birthday";
    /**
     * Written from the abscope argument passed to createContactUpdateValues, not from a bean
     * field.
     */
    public static final String KEY_AB_SCOPE = "abscope";
    public static final String KEY_BIRTHDAY_HIDE_TYPE = "birthdayHideType";
    public static final String KEY_CURRENT_PHOTO_TIMESTAMP = "currentPhotoTimestamp";
    /**
     * disabled and locked are stored as 1 or 0. The reader treats any non-zero value as true.
     */
    public static final String KEY_DISABLED = "disabled";
    public static final String KEY_LOCKED = "locked";
    public static final String KEY_OUTBOUND_PREFIX_ID = "outboundPrefixId";

    //site table
    public static final String SITE_KEY_ID = "id";
    public static final String SITE_KEY_NAME = "name";
    public static final String SITE_OUTBOUND_PREFIX = "outboundPrefix";
    public static final String SITE_PREFIX = "prefix";

    public static final String OUTBOUNDPREFIX_KEY_ID = "id";
    public static final String OUTBOUNDPREFIX_KEY_NAME = "name";
    public static final String OUTBOUNDPREFIX_KEY_SITE_ID = "siteId";
    public static final String OUTBOUNDPREFIX_KEY_PREFIX = "prefix";
    public static final String OUTBOUNDPREFIX_KEY_MEETME_PREFIX = "meetmePrefix";
    public static final String OUTBOUNDPREFIX_KEY_OPTION_ORDER = "optionOrder";
    public static final String OUTBOUNDPREFIX_KEY_DEFAULT_RULE = "defaultRule";
    public static final String OUTBOUNDPREFIX_KEY_NAME_CN = "nameCn";
    public static final String OUTBOUNDPREFIX_KEY_NAME_TW = "nameTw";
    public static final String OUTBOUNDPREFIX_KEY_NAME_EN = "nameEn";
    public static final String OUTBOUNDPREFIX_KEY_COUNTRY_NAME_CN = "countryNameCn";
    public static final String OUTBOUNDPREFIX_KEY_COUNTRY_NAME_TW = "countryNameTw";
    public static final String OUTBOUNDPREFIX_KEY_COUNTRY_NAME_EN = "countryNameEn";
    public static final String OUTBOUNDPREFIX_KEY_COUNTRY_CODE = "countryCode";
    public static final String OUTBOUNDPREFIX_KEY_CITY_CODE = "cityCode";

    //number table
    public static final String NUMBER_KEY_CONTACT_JID = "contactJid";
    public static final String NUMBER_KEY_TYPE = "type";
    public static final String NUMBER_KEY_NUMBER = "number";

    //outbound prefix table
    public static final String EMP_OUTBOUND_PREFIX_KEY_CONTACT_JID = "contactJid";
    public static final String EMP_OUTBOUND_PREFIX_KEY_SITE_ID = "siteId";
    public static final String EMP_OUTBOUND_PREFIX_KEY_OUTBOUND_PREFIX_ID = "outboundPrefixId";
    public static final String EMP_OUTBOUND_PREFIX_KEY_PBX_OUTBOUND_PREFIX_ID = "pbxOutboundPrefixId";

    /**
     * These deprecated number-table columns are not written by createNumberAddValues. The site and
     * prefix ids go to the employee outbound prefix table instead.
     */
    @Deprecated
    public static final String NUMBER_KEY_SITE_ID = "siteId";
    @Deprecated
    public static final String NUMBER_KEY_OUTBOUND_PREFIX_ID = "outboundPrefixId";

    //group table
    public static final String GROUP_KEY_ID = "id";
    public static final String GROUP_KEY_NAME = "name";

    //group contact table
    public static final String GROUP_CONTACT_KEY_GROUP_ID = "groupId";
    public static final String GROUP_CONTACT_KEY_ID = "id";
    public static final String GROUP_CONTACT_KEY_TYPE = "type";


    //(external) contact table
    public static final String EXTERNAL_ID = "id";
    public static final String EXTERNAL_NAME = "name";
    public static final String EXTERNAL_NAME_PIN_YIN = "nameForPinYin";
    public static final String EXTERNAL_COMPANY = "company";
    public static final String EXTERNAL_COMPANYTEL = "comapnytel";
    public static final String EXTERNAL_TITLE = "title";
    public static final String EXTERNAL_ORGANIZATION = "organization";

    //(external) number table
    public static final String EXTERANL_NUMBER_KEY_CONTACT_ID = "id";
    public static final String EXTERANL_NUMBER_KEY_TYPE = "type";
    public static final String EXTERANL_NUMBER_KEY_NUMBER = "number";
    public static final String EXTERANL_NUMBER_KEY_SITE_ID = "siteId";
    public static final String EXTERANL_NUMBER_KEY_OUTBOUND_PREFIX_ID = "outboundPrefixId";

    //voicemail table
    public static final String FIELD_VOICE_NAME = "callerIdName";
    public static final String FIELD_VOICE_PHONE = "callerIdNumber";
    public static final String FIELD_VOICE_DBID = "callerDbId";
    public static final String FIELD_VOICE_CTYPE = "callerType";
    public static final String FIELD_VOICE_SITE = "callerSite";
    public static final String FIELD_VOICE_BTIME = "startTime";
    public static final String FIELD_VOICE_ETIME = "endTime";
    public static final String FIELD_VOICE_LISTEN = "listen";
    public static final String FIELD_VOICE_READ = "read";
    public static final String FIELD_VOICE_URL = "url";
    public static final String FIELD_VOICE_ID = "id";
    public static final String FIELD_VOICE_JID = "jid";
    public static final String FIELD_VOICE_GROUP = "type";
    public static final String FIELD_VOICE_CHAT_PACKETID = "chatPocketId";
    public static final String FIELD_VOICE_OUTBOUND_TRUNK = "outboundTrunk";
}

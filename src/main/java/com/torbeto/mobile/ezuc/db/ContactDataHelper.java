/*
 * Converts between contact-related beans and database rows. The create*Values methods flatten an
 * employee contact, external contact, group, group member, phone number, outbound prefix or
 * voicemail item into ContentValues keyed by ContactDBConst names. The set*Value methods copy the
 * current Cursor row back into a bean. Most readers index the cursor by position, so they only
 * work on cursors whose projection follows the matching select-column array in the same order;
 * setVoiceValue instead looks each column up by name. createContactAddValues builds on
 * createContactUpdateValues and adds key columns, while genPinYin and the extension and department
 * loops fill extra search columns at write time.
 */
package com.torbeto.mobile.ezuc.db;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.LiteContactType;
import com.torbeto.ezuc.bean.LiteGenderType;
import com.torbeto.ezuc.bean.LiteGroupMember;
import com.torbeto.ezuc.bean.LiteMyContact;
import com.torbeto.ezuc.bean.LiteMyGroup;
import com.torbeto.ezuc.bean.LiteOutPrefix;
import com.torbeto.ezuc.bean.web.LiteBirthdayHideType;
import com.torbeto.ezuc.bean.web.LiteTeleNumber;
import com.torbeto.ezuc.bean.web.LiteTeleNumberType;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.simulate.ContentValues;
import com.torbeto.ezuc.client.util.simulate.Cursor;
import com.torbeto.mobile.ezuc.bean.VoiceItem;
import com.github.stuxuhai.jpinyin.PinyinFormat;
import com.github.stuxuhai.jpinyin.PinyinHelper;

import java.util.ArrayList;

public class ContactDataHelper {

	/**
	 * These are the ints stored in the voicemail listen and read columns. setVoiceValue treats any
	 * stored value other than PLAYED or READ as false.
	 */
	public static final int UNPLAYED = 0, PLAYED = 1;
    public static final int UNREAD = 0, READ = 1;

    public static String[] contactSelectColumnsForMerge = new String[] {
        ContactDBConst.KEY_JID,
        ContactDBConst.KEY_SUR_NAME,
        ContactDBConst.KEY_GIVEN_NAME,
        ContactDBConst.KEY_OTHER_NAME,
        ContactDBConst.KEY_DISP_NAME_FOR_PIN_YIN
    };

    public static String[] externalSelectColumnsForMerge = new String[] {
            ContactDBConst.EXTERNAL_ID,
            ContactDBConst.EXTERNAL_NAME
        };

    /**
     * Order is part of the contract: setContactValue(Cursor, LiteContact) reads element i of this
     * array at cursor index i. For example, index 10 is extList and index 20 is disabled, so
     * inserting a column shifts every later read.
     */
    public static String[] contactSelectColumns = new String[] {
        ContactDBConst.KEY_JID,
        ContactDBConst.KEY_EMPID,
        ContactDBConst.KEY_SUR_NAME,
        ContactDBConst.KEY_GIVEN_NAME,
        ContactDBConst.KEY_OTHER_NAME,
        ContactDBConst.KEY_DISP_NAME,
        ContactDBConst.KEY_DISP_NAME_FOR_PIN_YIN,
        ContactDBConst.KEY_EXT_DISP_NAME,
        ContactDBConst.KEY_SITE_ID,
        ContactDBConst.KEY_EXT,
        ContactDBConst.KEY_EXT_LIST,
        ContactDBConst.KEY_ACCOUNT,
        ContactDBConst.KEY_PHOTO_FLAG,
        ContactDBConst.KEY_PERSONAL_PHOTO,
        ContactDBConst.KEY_PERSONAL_PHOTO_TIMESTAMP,
        ContactDBConst.KEY_EMAIL,
        ContactDBConst.KEY_GENDER,
        ContactDBConst.KEY_DEPT_NAME_PATH,
        ContactDBConst.KEY_DEPT_ID_PATH,
        ContactDBConst.KEY_BIRTHDAY,
        ContactDBConst.KEY_DISABLED,
        ContactDBConst.KEY_LOCKED,
        ContactDBConst.KEY_OUTBOUND_PREFIX_ID,
        ContactDBConst.KEY_BIRTHDAY_HIDE_TYPE,
        ContactDBConst.KEY_EXTENDED_NUMBER_1,
        ContactDBConst.KEY_EXTENDED_NUMBER_2,
        ContactDBConst.KEY_EXTENDED_NUMBER_3,
        ContactDBConst.KEY_EXTENDED_NUMBER_4
    };

    /**
     * These positions match setContactValue(Cursor, LiteMyContact): id is at 0, the photo flag at
     * 7 and birthday at 11.
     */
    public static String[] externalContactSelectColumns = new String[] {
        ContactDBConst.EXTERNAL_ID,
        ContactDBConst.EXTERNAL_NAME,
        ContactDBConst.EXTERNAL_NAME_PIN_YIN,
        ContactDBConst.EXTERNAL_COMPANY,
        ContactDBConst.EXTERNAL_COMPANYTEL,
        ContactDBConst.EXTERNAL_TITLE,
        ContactDBConst.EXTERNAL_ORGANIZATION,
        ContactDBConst.KEY_PHOTO_FLAG,
        ContactDBConst.KEY_PERSONAL_PHOTO,
        ContactDBConst.KEY_PERSONAL_PHOTO_TIMESTAMP,
        ContactDBConst.KEY_EMAIL,
        ContactDBConst.KEY_BIRTHDAY
    };

    /**
     * setNumberValue skips index 0 and reads type at 1 and number at 2, so this order must be
     * kept.
     */
    public static String[] numberSelectColumns = new String[]{
            ContactDBConst.NUMBER_KEY_CONTACT_JID,
            ContactDBConst.NUMBER_KEY_TYPE,
            ContactDBConst.NUMBER_KEY_NUMBER
        };

    /**
     * setOutPrefixValue reads siteId at 1, outboundPrefixId at 2 and pbxOutboundPrefixId at 3. The
     * last is stored on the bean as siteOutboundPrefixId.
     */
    public static String[] empOutboundPrefixSelectColumns = new String[]{
    	ContactDBConst.EMP_OUTBOUND_PREFIX_KEY_CONTACT_JID,
    	ContactDBConst.EMP_OUTBOUND_PREFIX_KEY_SITE_ID,
    	ContactDBConst.EMP_OUTBOUND_PREFIX_KEY_OUTBOUND_PREFIX_ID,
    	ContactDBConst.EMP_OUTBOUND_PREFIX_KEY_PBX_OUTBOUND_PREFIX_ID
    };

    /**
     * Expects id at index 0 and name at index 1. No array here defines that projection, so the
     * caller's query must list the columns in that order.
     */
    public static void setGroupValue(Cursor c, LiteMyGroup group) {
        group.setId(c.getLong(0));
        group.setName(c.getString(1));
    }

    /**
     * Reads a row projected with externalContactSelectColumns.
     */
    public static void setContactValue(Cursor c, LiteMyContact contact)
    {
        contact.setId(c.getLong(0));
        contact.setName(c.getString(1));
        contact.setNameForPinYin(c.getString(2));
        contact.setCompany(c.getString(3));
        contact.setCompanyTel(c.getString(4));
        contact.setTitle(c.getString(5));
        contact.setOrganization(c.getString(6));
        // The photo flag is read as text and parsed, so only the text "true" (in any case) gives
        // true; null or any other text gives false. The employee reader instead reads the same
        // column as an int equal to 1.
        contact.setPhotoFlag(Boolean.parseBoolean(c.getString(7)));
        contact.setPersonalPhoto(c.getString(8));
        contact.setPersonalPhotoTimestamp(c.getLong(9));
        contact.setEmail(c.getString(10));
        contact.setBirthDayStr(c.getString(11));
    }

    public static void setContactValue(Cursor c, LiteContact contact)
    {
        // indices in this method is associated with those in contactSelectColumns
        // Do not modifiy the following indices
        contact.setJid(c.getString(0));
        contact.setId(c.getLong(1));
        contact.setSurName(c.getString(2));
        contact.setGivenName(c.getString(3));
        contact.setOtherName(c.getString(4));
        contact.setDispName(c.getString(5));
        contact.setDispNameForPinYin(c.getString(6));
        contact.setExtDispName(c.getString(7));
        contact.setSiteId(c.getLong(8));
        contact.setExt(c.getString(9));
        // A null column leaves the bean's existing list unchanged. An empty string still yields a
        // one-element list holding "", because splitting "" on "," returns one empty piece. The
        // writer stores "" when the list is null or empty.
        String extListStr = c.getString(10);
        if (extListStr != null) {
            String[] extArray = extListStr.split(",");
            ArrayList<String> extList = new ArrayList<String>();
            for (int i = 0; extArray != null && i < extArray.length; i++) {
                extList.add(extArray[i]);
            }
            contact.setExtList(extList);
        }
        contact.setAccount(c.getString(11));
        // Only a stored 1 counts as having a photo. Every other value, including 0 and 2, gives
        // false.
        contact.setPhotoFlag(c.getInt(12) == 1 ? true : false);
        contact.setPersonalPhoto(c.getString(13));
        contact.setPersonalPhotoTimestamp(c.getLong(14));
        contact.setEmail(c.getString(15));
        // The gender and birthday hide type enums are decoded from the ids that
        // createContactUpdateValues stores through getId().
        contact.setGender(LiteGenderType.getValue(c.getInt(16)));
        contact.setDepartmentNamePath(c.getString(17));
        contact.setDepartmentIdPath(c.getString(18));
        contact.setBirthDayStr(c.getString(19));
        // Any non-zero value counts as true, which matches the 1/0 that the writer stores.
        int disable = c.getInt(20);
        contact.setDisabled(disable == 0 ? false : true);
        int locked = c.getInt(21);
        contact.setLocked(locked == 0 ? false : true);
        contact.setOutboundPrefixId(c.getLong(22));
        contact.setBirthdayHideType(LiteBirthdayHideType.getValue(c.getInt(23)));
        contact.setExtendedPhoneNumber1(c.getString(24));
        contact.setExtendedPhoneNumber2(c.getString(25));
        contact.setExtendedPhoneNumber3(c.getString(26));
        contact.setExtendedPhoneNumber4(c.getString(27));
    }

    /**
     * Index 0 (contactJid) is ignored, so the number is not linked back to its contact here. The
     * caller must associate it.
     */
    public static void setNumberValue(Cursor c, LiteTeleNumber number)
    {
        number.setType(LiteTeleNumberType.getValue(c.getInt(1)));
        number.setNumber(c.getString(2));
    }

    public static void setOutPrefixValue(Cursor c, LiteOutPrefix outPrefix) {
    	outPrefix.setSiteId(c.getLong(1));
    	outPrefix.setOutboundPrefixId(c.getLong(2));
    	outPrefix.setSiteOutboundPrefixId(c.getLong(3));
    }

    /**
     * CONTACT maps to TYPE_CONTACT (2) and EMPLOYEE maps to TYPE_EMPLOYEE (1). Any other type,
     * including null, is stored as TYPE_CHATROOM (3).
     */
    public static ContentValues createGroupContactAddValues(long id, LiteGroupMember gmember) {
        ContentValues phonevalues = new ContentValues();
        phonevalues.put(ContactDBConst.GROUP_CONTACT_KEY_GROUP_ID, id);
        phonevalues.put(ContactDBConst.GROUP_CONTACT_KEY_ID, gmember.getMemberId());
        if (LiteContactType.CONTACT.equals(gmember.getType())) {
        	phonevalues.put(ContactDBConst.GROUP_CONTACT_KEY_TYPE, ContactDBConst.TYPE_CONTACT);
        }
        else if (LiteContactType.EMPLOYEE.equals(gmember.getType())) {
        	phonevalues.put(ContactDBConst.GROUP_CONTACT_KEY_TYPE, ContactDBConst.TYPE_EMPLOYEE);
        }
        else {
        	phonevalues.put(ContactDBConst.GROUP_CONTACT_KEY_TYPE, ContactDBConst.TYPE_CHATROOM);
        }
        return phonevalues;
    }

    /**
     * Links the number to its employee contact by JID and stores the type as its enum id, so
     * number.getType() must not be null.
     */
    public static ContentValues createNumberAddValues(LiteContact contact, LiteTeleNumber number)
    {
        ContentValues phonevalues = new ContentValues();
        phonevalues.put(ContactDBConst.NUMBER_KEY_CONTACT_JID, contact.getJid());
        phonevalues.put(ContactDBConst.NUMBER_KEY_TYPE, number.getType().getId());
        phonevalues.put(ContactDBConst.NUMBER_KEY_NUMBER, number.getNumber());
        return phonevalues;
    }

    /**
     * The external number table links the number by the contact's numeric id, under the column
     * named "id".
     */
    public static ContentValues createNumberAddValues(LiteMyContact contact, LiteTeleNumber number) {
    	ContentValues phonevalues = new ContentValues();
        phonevalues.put(ContactDBConst.EXTERANL_NUMBER_KEY_CONTACT_ID, contact.getId());
        phonevalues.put(ContactDBConst.EXTERANL_NUMBER_KEY_TYPE, number.getType().getId());
        phonevalues.put(ContactDBConst.EXTERANL_NUMBER_KEY_NUMBER, number.getNumber());
        return phonevalues;
    }

    public static ContentValues createOutPrefixAddValues(LiteContact contact, LiteOutPrefix liteOutPrefix) {
        ContentValues values = new ContentValues();
        values.put(ContactDBConst.EMP_OUTBOUND_PREFIX_KEY_CONTACT_JID, contact.getJid());
        values.put(ContactDBConst.EMP_OUTBOUND_PREFIX_KEY_SITE_ID, liteOutPrefix.getSiteId());
        values.put(ContactDBConst.EMP_OUTBOUND_PREFIX_KEY_OUTBOUND_PREFIX_ID, liteOutPrefix.getOutboundPrefixId());
        values.put(ContactDBConst.EMP_OUTBOUND_PREFIX_KEY_PBX_OUTBOUND_PREFIX_ID, liteOutPrefix.getSiteOutboundPrefixId());
        return values;
    }

    /**
     * Adds jid, type and siteId on top of the update values. Because the update set leaves these
     * three out, an update built from createContactUpdateValues never changes them on an existing
     * row.
     */
    public static ContentValues createContactAddValues(LiteContact contact, int type, int abscope)
    {
        ContentValues values = createContactUpdateValues(contact, abscope);
        values.put(ContactDBConst.KEY_JID, contact.getJid());
        values.put(ContactDBConst.KEY_TYPE, type);
        values.put(ContactDBConst.KEY_SITE_ID, contact.getSiteId());
        return values;
    }

    /**
     * getBirthdayHideType() and getGender() must not be null, since getId() is called on both.
     */
    public static ContentValues createContactUpdateValues(LiteContact contact, int abscope)
    {
        ContentValues values = new ContentValues();
        values.put(ContactDBConst.KEY_EMPID, contact.getId());
        values.put(ContactDBConst.KEY_SUR_NAME, contact.getSurName());
        values.put(ContactDBConst.KEY_GIVEN_NAME, contact.getGivenName());
        values.put(ContactDBConst.KEY_OTHER_NAME, contact.getOtherName());
        values.put(ContactDBConst.KEY_DISP_NAME, contact.getDispName());
        // Uses the bean's stored pinyin name if present; otherwise it is built from the name
        // parts, and may end up blank.
        String displayNameForPinYin = genPinYin(contact);
        values.put(ContactDBConst.KEY_DISP_NAME_FOR_PIN_YIN, displayNameForPinYin);
        values.put(ContactDBConst.KEY_EXT_DISP_NAME, contact.getExtDispName());
        values.put(ContactDBConst.KEY_EXT, contact.getExt());
        values.put(ContactDBConst.KEY_BIRTHDAY, contact.getBirthDayStr());
        values.put(ContactDBConst.KEY_BIRTHDAY_HIDE_TYPE, contact.getBirthdayHideType().getId());

        // Joins the extensions with commas. For example, ["801","802"] becomes "801,802". A null
        // or empty list writes "" rather than null.
        StringBuffer extListStr = new StringBuffer();
        for (int i = 0; contact.getExtList() != null &&  i < contact.getExtList().size(); i++) {
            if (i != 0) {
                extListStr.append(",");
            }
            extListStr.append(contact.getExtList().get(i));
        }
        values.put(ContactDBConst.KEY_EXT_LIST, extListStr.toString());

        // Builds the same list joined with spaces for the search column, e.g. "801 802".
        StringBuffer extStr = new StringBuffer();
        for (int i = 0; contact.getExtList() != null &&  i < contact.getExtList().size(); i++) {
            if (i != 0) {
                extStr.append(" ");
            }
            extStr.append(contact.getExtList().get(i));
        }
        values.put(ContactDBConst.KEY_EXT_FOR_SEARCH, extStr.toString());

        values.put(ContactDBConst.KEY_ACCOUNT, contact.getAccount());
        // The flag is put as a boolean here, while setContactValue reads this column back as an
        // int and compares it with 1.
        values.put(ContactDBConst.KEY_PHOTO_FLAG, contact.isPhotoFlag());
        values.put(ContactDBConst.KEY_PERSONAL_PHOTO, contact.getPersonalPhoto());
        values.put(ContactDBConst.KEY_PERSONAL_PHOTO_TIMESTAMP, contact.getPersonalPhotoTimestamp());
        values.put(ContactDBConst.KEY_EMAIL, contact.getEmail());
        values.put(ContactDBConst.KEY_GENDER, contact.getGender().getId());
        values.put(ContactDBConst.KEY_DEPT_NAME_PATH, contact.getDepartmentNamePath());

        // the last segment of the department path is the contact's own department
        String key_dept_for_search = null;
        String deptNamePath = contact.getDepartmentNamePath();
        if (deptNamePath != null) {
            String[] nodes = deptNamePath.split("/");
            // A path with no "/" yields the whole string, and "Sales/East" yields "East". A path
            // made only of slashes splits into an empty array, because trailing empty pieces are
            // dropped, so the search column stays null.
            if (nodes.length > 0) {
                key_dept_for_search = nodes[nodes.length-1];
            }
        }
        values.put(ContactDBConst.KEY_DEPT_FOR_SEARCH, key_dept_for_search);

        values.put(ContactDBConst.KEY_DEPT_ID_PATH, contact.getDepartmentIdPath());
        values.put(ContactDBConst.KEY_DISABLED, contact.isDisabled() ? 1 : 0);
        values.put(ContactDBConst.KEY_LOCKED, contact.isLocked() ? 1 : 0);
        values.put(ContactDBConst.KEY_OUTBOUND_PREFIX_ID, contact.getOutboundPrefixId());
        // abscope comes from the caller, not from the contact bean.
        values.put(ContactDBConst.KEY_AB_SCOPE, abscope);

        values.put(ContactDBConst.KEY_EXTENDED_NUMBER_1, contact.getExtendedPhoneNumber1());
        values.put(ContactDBConst.KEY_EXTENDED_NUMBER_2, contact.getExtendedPhoneNumber2());
        values.put(ContactDBConst.KEY_EXTENDED_NUMBER_3, contact.getExtendedPhoneNumber3());
        values.put(ContactDBConst.KEY_EXTENDED_NUMBER_4, contact.getExtendedPhoneNumber4());
        return values;
    }

    /**
     * Returns the bean's pinyin name unchanged when it is not blank. Otherwise, if otherName is
     * not blank, it converts otherName to toneless pinyin separated by spaces and puts whichever
     * of givenName and surName are present in front of it as-is; when both are present, the given
     * name comes first, e.g. given "Wei", surname "Li" gives "Wei Li <pinyin of otherName>". If
     * otherName is also blank, the original blank or null value is returned. The four branches
     * cover every combination of the two names, so exactly one runs.
     */
    static public String genPinYin(LiteContact contact)
    {
        String dispNameForPinYin = contact.getDispNameForPinYin();
        if (TextUtils.isBlank(dispNameForPinYin)) {
            if (TextUtils.isNotBlank(contact.getOtherName()) ) {
                String dispNameTmp = PinyinHelper.convertToPinyinString(contact.getOtherName(), " ", PinyinFormat.WITHOUT_TONE);
                if ((TextUtils.isBlank(contact.getSurName()))&&(TextUtils.isBlank(contact.getGivenName()))) {
                    dispNameForPinYin = dispNameTmp;
                }
                else if ((TextUtils.isNotBlank(contact.getSurName()))&&(TextUtils.isBlank(contact.getGivenName()))) {
                    dispNameForPinYin = contact.getSurName() + " " + dispNameTmp;
                }
                else if ((TextUtils.isBlank(contact.getSurName()))&&(TextUtils.isNotBlank(contact.getGivenName()))) {
                    dispNameForPinYin = contact.getGivenName() + " " + dispNameTmp;
                }
                else if ((TextUtils.isNotBlank(contact.getSurName()))&&(TextUtils.isNotBlank(contact.getGivenName()))) {
                    dispNameForPinYin = contact.getGivenName() + " " + contact.getSurName() + " " + dispNameTmp;
                }
            }
        }
        return dispNameForPinYin;
    }

    public static ContentValues createGroupUpdateValues(LiteMyGroup group) {
        ContentValues values = new ContentValues();
        values.put(ContactDBConst.GROUP_KEY_ID, group.getId());
        values.put(ContactDBConst.GROUP_KEY_NAME, group.getName());
        return values;
    }

    /**
     * For external contacts, the add values are the same as the update values, including the id
     * column. No extra key columns are added.
     */
    public static ContentValues createContactAddValues(LiteMyContact contact) {
    	ContentValues values = createContactUpdateValues(contact);
    	return values;
    }

    public static ContentValues createContactUpdateValues(LiteMyContact contact)
    {
        ContentValues values = new ContentValues();
        values.put(ContactDBConst.EXTERNAL_ID, contact.getId());
        values.put(ContactDBConst.EXTERNAL_NAME, contact.getName());
        // The pinyin is always recomputed from the name here. genPinYin, by contrast, keeps an
        // existing value for employee contacts.
        String nameForPinyin = PinyinHelper.convertToPinyinString(contact.getName(), " ", PinyinFormat.WITHOUT_TONE);
        values.put(ContactDBConst.EXTERNAL_NAME_PIN_YIN, nameForPinyin);
        values.put(ContactDBConst.EXTERNAL_COMPANY, contact.getCompany());
        values.put(ContactDBConst.EXTERNAL_COMPANYTEL, contact.getCompanyTel());
        values.put(ContactDBConst.EXTERNAL_TITLE, contact.getTitle());
        values.put(ContactDBConst.EXTERNAL_ORGANIZATION, contact.getOrganization());
        values.put(ContactDBConst.KEY_PHOTO_FLAG, contact.isPhotoFlag());
        values.put(ContactDBConst.KEY_PERSONAL_PHOTO, contact.getPersonalPhoto());
        values.put(ContactDBConst.KEY_PERSONAL_PHOTO_TIMESTAMP, contact.getPersonalPhotoTimestamp());
        values.put(ContactDBConst.KEY_EMAIL, contact.getEmail());
        values.put(ContactDBConst.KEY_BIRTHDAY, contact.getBirthDayStr());
        return values;
    }

    /**
     * The played and read flags become the PLAYED/UNPLAYED and READ/UNREAD ints, and the outbound
     * trunk flag becomes 1 or 0, which setVoiceValue decodes.
     */
    public static ContentValues createVocieValues(VoiceItem item) {
        ContentValues values = new ContentValues();
        values.put(ContactDBConst.FIELD_VOICE_BTIME, item.getBeginTime());
        values.put(ContactDBConst.FIELD_VOICE_ETIME, item.getEndTime());
        values.put(ContactDBConst.FIELD_VOICE_CTYPE, item.getType());
        values.put(ContactDBConst.FIELD_VOICE_DBID, item.getDBId());
        values.put(ContactDBConst.FIELD_VOICE_ID, item.getId());
        values.put(ContactDBConst.FIELD_VOICE_LISTEN, item.isPlayed() ? PLAYED : UNPLAYED);
        values.put(ContactDBConst.FIELD_VOICE_READ, item.isRead() ? READ : UNREAD);
        values.put(ContactDBConst.FIELD_VOICE_NAME, item.getName());
        values.put(ContactDBConst.FIELD_VOICE_PHONE, item.getNumber());
        values.put(ContactDBConst.FIELD_VOICE_SITE, item.getSite());
        values.put(ContactDBConst.FIELD_VOICE_GROUP, item.getGroup());
        values.put(ContactDBConst.FIELD_VOICE_URL, item.getUrl());
        values.put(ContactDBConst.FIELD_VOICE_CHAT_PACKETID, item.getPacketId());
        values.put(ContactDBConst.FIELD_VOICE_OUTBOUND_TRUNK, item.isOutboundTrunk() ? 1 : 0);
        return values;
    }

    /**
     * Looks each column up by name, so projection order does not matter. Every column read below
     * must, however, be present in the cursor.
     */
    public static void setVoiceValue(Cursor c, VoiceItem voiceItem) {
        voiceItem.setId(c.getLong(c.getColumnIndexOrThrow(ContactDBConst.FIELD_VOICE_ID)));
        voiceItem.setBeginTime(c.getLong(c.getColumnIndexOrThrow(ContactDBConst.FIELD_VOICE_BTIME)));
        voiceItem.setEndTime(c.getLong(c.getColumnIndexOrThrow(ContactDBConst.FIELD_VOICE_ETIME)));
        voiceItem.setType(c.getString(c.getColumnIndexOrThrow(ContactDBConst.FIELD_VOICE_CTYPE)));
        voiceItem.setDBId(c.getString(c.getColumnIndexOrThrow(ContactDBConst.FIELD_VOICE_DBID)));
        int plingInt = c.getInt(c.getColumnIndexOrThrow(ContactDBConst.FIELD_VOICE_LISTEN));
        voiceItem.setPlayed(PLAYED == plingInt);
        int readInt = c.getInt(c.getColumnIndexOrThrow(ContactDBConst.FIELD_VOICE_READ));
        voiceItem.setRead(READ == readInt);
        voiceItem.setName(c.getString(c.getColumnIndexOrThrow(ContactDBConst.FIELD_VOICE_NAME)));
        voiceItem.setNumber(c.getString(c.getColumnIndexOrThrow(ContactDBConst.FIELD_VOICE_PHONE)));
        voiceItem.setSite(c.getString(c.getColumnIndexOrThrow(ContactDBConst.FIELD_VOICE_SITE)));
        // The group is read from the column named "type" (FIELD_VOICE_GROUP).
        voiceItem.setGroup(c.getInt(c.getColumnIndexOrThrow(ContactDBConst.FIELD_VOICE_GROUP)));
        voiceItem.setUrl(c.getString(c.getColumnIndexOrThrow(ContactDBConst.FIELD_VOICE_URL)));
        voiceItem.setPacketId(c.getString(c.getColumnIndexOrThrow(ContactDBConst.FIELD_VOICE_CHAT_PACKETID)));
        int outboundTrunk = c.getInt(c.getColumnIndexOrThrow(ContactDBConst.FIELD_VOICE_OUTBOUND_TRUNK));
        // Only a stored 1 marks an outbound trunk, matching the 1/0 written by createVocieValues.
        voiceItem.setOutboundTrunk(outboundTrunk == 1);
    }
}

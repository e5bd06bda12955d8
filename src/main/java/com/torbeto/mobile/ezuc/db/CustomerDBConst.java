/*
 * Defines the column names of customer records and a fixed projection array that lists most of
 * them in a set order. The array names the constants declared below it; because they are
 * compile-time string constants, it receives their values, never null.
 */
package com.torbeto.mobile.ezuc.db;

public class CustomerDBConst {

	/**
	 * Projection order fixes the cursor index of each column: nickname is index 0 and assigner is
	 * index 24. openId and servCode are not included, so rows read through this array never carry
	 * them. Reordering entries changes the index every positional reader must use.
	 */
	public final static String[] customerSelectColumns = { CustomerDBConst.FIELD_CUSTOMER_NICKNAME, CustomerDBConst.FIELD_CUSTOMER_SEX, CustomerDBConst.FIELD_CUSTOMER_CITY, CustomerDBConst.FIELD_CUSTOMER_COUNTRY, CustomerDBConst.FIELD_CUSTOMER_PROVINCE, CustomerDBConst.FIELD_CUSTOMER_LANGUATE, CustomerDBConst.FIELD_CUSTOMER_PERSONAL_PHOTO, CustomerDBConst.FIELD_CUSTOMER_PERSONAL_PHOTO_TIME, CustomerDBConst.FIELD_CUSTOMER_ACCOUNT, CustomerDBConst.FIELD_CUSTOMER_CREATE_TIME, CustomerDBConst.FIELD_CUSTOMER_LAST_UPDATE_TIME, CustomerDBConst.FIELD_CUSTOMER_LAST_ACCESS_TIME, CustomerDBConst.FIELD_CUSTOMER_STATUS, CustomerDBConst.FIELD_CUSTOMER_TYPE, CustomerDBConst.FIELD_CUSTOMER_SERVNAME, CustomerDBConst.FIELD_CUSTOMER_LEVEL, CustomerDBConst.FIELD_CUSTOMER_EXPIRE_TIME, CustomerDBConst.FIELD_CUSTOMER_ID, CustomerDBConst.FIELD_CUSTOMER_NAME, CustomerDBConst.FIELD_CUSTOMER_EMAIL, CustomerDBConst.FIELD_CUSTOMER_MOBILE, CustomerDBConst.FIELD_CUSTOMER_SESSION_ID, CustomerDBConst.FIELD_CUSTOMER_SESSION_CLOSE, CustomerDBConst.FIELD_CUSTOMER_TRANSFERRED, CustomerDBConst.FIELD_CUSTOMER_ASSIGNER };

    public final static String FIELD_CUSTOMER_ID = "id";
	/**
	 * Defined as column names but left out of customerSelectColumns, so selects built from that
	 * array do not fetch them.
	 */
	public final static String FIELD_CUSTOMER_OPENID = "openId";
	public final static String FIELD_CUSTOMER_SERVCODE = "servCode";
	public final static String FIELD_CUSTOMER_SERVNAME = "servName";
	public final static String FIELD_CUSTOMER_NICKNAME = "nickname";
	public final static String FIELD_CUSTOMER_SEX = "sex";
    public final static String FIELD_CUSTOMER_CITY = "city";
    public final static String FIELD_CUSTOMER_COUNTRY = "country";
    public final static String FIELD_CUSTOMER_PROVINCE = "province";
    /**
     * The identifier is spelled LANGUATE, but the column it names is "language".
     */
    public final static String FIELD_CUSTOMER_LANGUATE = "language";
    public final static String FIELD_CUSTOMER_PERSONAL_PHOTO = "personalPhoto";
    public final static String FIELD_CUSTOMER_PERSONAL_PHOTO_TIME = "personalPhotoTime";
    public final static String FIELD_CUSTOMER_ACCOUNT = "account";
    public final static String FIELD_CUSTOMER_CREATE_TIME = "createTime";
    public final static String FIELD_CUSTOMER_LAST_UPDATE_TIME = "lastUpdateTime";
    public final static String FIELD_CUSTOMER_LAST_ACCESS_TIME = "lastAccessTime";
    public final static String FIELD_CUSTOMER_STATUS = "status";
    public final static String FIELD_CUSTOMER_TYPE = "type";
    public final static String FIELD_CUSTOMER_LEVEL = "level";
    public final static String FIELD_CUSTOMER_EXPIRE_TIME = "expireTime";
    public final static String FIELD_CUSTOMER_TRANSFERRED = "transferred";
    public final static String FIELD_CUSTOMER_ASSIGNER = "assigner";
    
    public final static String FIELD_CUSTOMER_NAME = "name";
    public final static String FIELD_CUSTOMER_EMAIL = "email";
    public final static String FIELD_CUSTOMER_MOBILE = "mobile";
    
    public final static String FIELD_CUSTOMER_SESSION_ID = "sessionId";
    /**
     * Lacks the space before "=" that the other declarations have; the value is still the plain
     * column name "sessionClose".
     */
    public final static String FIELD_CUSTOMER_SESSION_CLOSE= "sessionClose";
}

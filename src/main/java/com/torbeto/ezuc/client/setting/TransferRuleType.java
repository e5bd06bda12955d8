/*
 * Plain int constants, numbered 0 to 6, one per transfer rule kind; nothing here checks or maps
 * them.
 */
package com.torbeto.ezuc.client.setting;

public class TransferRuleType {
	public static final int NONE = 0;
	public static final int VOICE_MAIL = 1;
	public static final int MOBILE_PHONE = 2;
	public static final int HOME_PHONE = 3;
	public static final int OTHER_PHONE = 4;
	public static final int EXT = 5;
	public static final int DN = 6;
}

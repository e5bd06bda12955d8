/*
 * Maps a phone status string to a localized label and to a colour. Both methods recognise the same
 * seven status names.
 */
package com.torbeto.ezuc.client.util;

import com.torbeto.ezuc.client.resource.I18NUtil;

import java.awt.Color;

public class PhoneStatusUtil {
	/**
	 * This is the only public colour, so other classes can read it.
	 */
	public final static Color COLOR_ONLINE = new Color(0x35B64F);
	private final static Color COLOR_OFFLINE = new Color(0x000000);
	private final static Color COLOR_BUSY = new Color(0xC33230);
	private final static Color COLOR_DND = new Color(0xC33230);
	private final static Color COLOR_AWAY = new Color(0xF5D253);
	private final static Color COLOR_MOBILE_NS = new Color(0x1E007F);
	
	/**
	 * Null and unknown statuses return an empty string, and so does OFF_LINE, so an offline status
	 * shows no label.
	 */
	public static String getPhoneStatusText(String status){
		if(status == null) return "";
		if(status.equals("OFF_LINE")){
			return "";
		}else if(status.equals("DND")){
			return I18NUtil.getString("phone_status_dnd");
		}else if(status.equals("BUSY")){
			return I18NUtil.getString("phone_status_busy");
		}else if(status.equals("HARD_PHONE")){
			return I18NUtil.getString("phone_status_hard_phone");
		}else if(status.equals("MOBILE")){
			return I18NUtil.getString("phone_status_mobile");
		}else if(status.equals("MOBILE_NS")){
			return I18NUtil.getString("phone_status_mobile_ns");
		}else if(status.equals("DESKTOP")){
			return I18NUtil.getString("phone_status_desktop");
		}
		
		return "";
	}
	
	/**
	 * Null, unknown and OFF_LINE statuses fall back to the offline colour. HARD_PHONE, MOBILE and
	 * DESKTOP share the online colour, DND and BUSY share one value, and MOBILE_NS has its own.
	 */
	public static Color getPhoneStatusColor(String status){
		 
		if(status == null) return COLOR_OFFLINE;
		if(status.equals("OFF_LINE")){
			return COLOR_OFFLINE;
		}else if(status.equals("DND")){
			return COLOR_DND;
		}else if(status.equals("BUSY")){
			return COLOR_BUSY;
		}else if(status.equals("HARD_PHONE")){
			return COLOR_ONLINE;
		}else if(status.equals("MOBILE")){
			return COLOR_ONLINE;
		}else if(status.equals("MOBILE_NS")){
			return COLOR_MOBILE_NS;
		}else if(status.equals("DESKTOP")){
			return COLOR_ONLINE;
		}
		
		return COLOR_OFFLINE;
	}
}

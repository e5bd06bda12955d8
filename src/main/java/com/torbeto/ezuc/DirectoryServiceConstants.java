/*
 * Holds the parameter keys for directory service calls: an action key with its add, delete and
 * update values, the enterprise fields and the ucrm address fields.
 */
package com.torbeto.ezuc;

/**
 *  ---CRMService ---電話簿 ---> 電話簿Service:DS API
 *
 */
public class DirectoryServiceConstants {

    
	public static final String ACTION = "action";
	public static final String ACTION_ADD = "add";
	public static final String ACTION_DEL = "del";
	public static final String ACTION_UPDATE = "update";
	
	public static final String ENTERPRISE_ID="enterpriseId";
	/**
	 * The constant names differ from the key strings: ENTERPRISE_NO is sent as no and
	 * ENTERPRISE_NAME as name.
	 */
	public static final String ENTERPRISE_NO="no"; 
	public static final String ENTERPRISE_NAME="name"; 
	
	public static final String UCRM_IP="ucrmIp"; 
	public static final String UCRM_EXTERNAL_IP="ucrmExternalIp"; 
	public static final String UCRM_EXTERNAL_PORT="ucrmExternalPort"; 
	
	public static final String NIK = "nik";
	
}

/*
 * Holds the string keys used to read or write an app version record: version code and name, file
 * details, download link and count, release date, status, app type, branch and one change log per
 * language. Callers share these keys so that both sides spell each field the same way.
 */
package com.torbeto.ezuc;

public class AppVersionConstants {
	
	public static final String ID="id";
	public static final String VERSION_CODE="versionCode";  
	public static final String VERSION_NAME="versionName";  
	public static final String DESCRIPTION="description";  
	public static final String FILE_NAME="fileName";  
	public static final String FILE_SIZE="fileSize";  
	public static final String DOWNLOAD_URL="downloadUrl";  
	public static final String RELEASE_DATE="releaseDate";  
	public static final String STATUS="status";  
	public static final String UNIQUE_ID="uniqueId";  
	public static final String APP_TYPE="appType";  
	public static final String BRANCH="branch"; 
	
	public static final String CHANGE_LOG_TW="changeLogTw"; 
	public static final String CHANGE_LOG_CN="changeLogCn"; 
	public static final String CHANGE_LOG_EN="changeLogEn"; 
	
	public static final String DOWNLOAD_COUNT="downloadCount"; 
	
}

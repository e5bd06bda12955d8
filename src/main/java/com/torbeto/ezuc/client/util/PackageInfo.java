/*
 * Holds a version code and a version string, and derives a label, a name and a trailing part from
 * the string by splitting at its first space and its last dot.
 */
package com.torbeto.ezuc.client.util;

/**
 * used to store package info
 */
public class PackageInfo {
    private int versionCode = 1;
    private String versionInfo = "1.0";
    
	/**
	 * For "App 2.3.45" the label is "v2.3", the name "App 2.3" and the date "45", while the
	 * default "1.0" gives "v1". The string needs a dot, or substring throws.
	 */
	public String getVersionLabel(){
		if(versionInfo!=null){
			int e = versionInfo.lastIndexOf(".");
			int s = versionInfo.indexOf(" ");
			return "v" + versionInfo.substring(s + 1, e);
		}
        return "N/A";
	}
    
	public String getVersionName(){
		if(versionInfo!=null){
			int e = versionInfo.lastIndexOf(".");
            return versionInfo.substring(0, e);
		}
        return "N/A";
	}
	
	public String getVersionDate(){
		if(versionInfo!=null){
			int s = versionInfo.lastIndexOf(".");
			return versionInfo.substring(s + 1);
		}
        return "N/A";
	}
    
    public int getVersionCode() {
        return versionCode;
    }
    
    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }
    
    public String getVersionInfo() {
        return versionInfo;
    }
    
    public void setVersionInfo(String versionInfo) {
        this.versionInfo = versionInfo;
    }
    
}

/*
 * Generates tenant numbers as one random uppercase letter, random digits and a checksum digit,
 * verifies that digit, and trims room numbers. getChecksum and verifyChecksum share one rule: the
 * sum of character codes modulo 10.
 */
package com.torbeto.ezuc;

public class TenantUtils {

	public static String USER_NAME="USER_NAME_PLACEHOLDER";
	public static String PASSWORD="PASSWORD_PLACEHOLDER";
	
	
	public static String DS_USER_NAME="DS_USER_NAME_PLACEHOLDER";
	public static String DS_PASSWORD="DS_PASSWORD_PLACEHOLDER";
	
	
	
	public static String genTenantPrefix() {
		// i is 0 to 25, so c is A to Z.
		int i = (int) (Math.random()*26); 
	    char c = (char) ('A' + i);
	    return String.valueOf(c);
	}
	
	public static String genTenantNo(String tenantPrefix,int length) {
		// random digits drawn from Math.random(), followed by a checksum digit
		StringBuilder digits = new StringBuilder();
		for (int k = 0; k < length - 1; k++) {
			digits.append((int) (Math.random() * 10));
		}
		String s = tenantPrefix + digits;
		// E.g. prefix A plus digits 12 sums to 65+49+50=164, giving A124.
		s += getChecksum(s);
		return s;
	}
	
	
	public static int getChecksum(String number) {
		int i = 0 ; 
		for(int j=0;j<number.length();j++) {
			char c = number.charAt(j);
			i += c;
		}
		i = i % 10;
		
		return i;
		
		
	}
	
	public static boolean verifyChecksum(String s_with_checksum) {
		if(s_with_checksum==null) return false;
		
		int i = 0 ; 
		for(int j=0;j<s_with_checksum.length()-1;j++) {
			char c = s_with_checksum.charAt(j);
			i += c;
		}
		i = i % 10;
		
		// A non-digit last character makes parseInt throw NumberFormatException.
		if(i==Integer.parseInt(String.valueOf(s_with_checksum.charAt(s_with_checksum.length()-1)))) {
			return true;
		}else {
			return false;
		}
		
		
	}
	
	public static String stripRoomNo(String addTenantNo) {
		// Strings of six characters or fewer are returned unchanged.
		if(addTenantNo.length()>6) {
			addTenantNo = addTenantNo.substring(6);
		}else {
			System.err.println("TenantUtils:------roomNo is old format:"+addTenantNo);
		}
		return addTenantNo;
	}
	
	
	public static void main(String[] args) throws Exception {
	}
	
	
}

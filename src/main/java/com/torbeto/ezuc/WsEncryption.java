/*
 * XOR-masks a byte array against a fixed key string and returns a new array of the same length.
 */
package com.torbeto.ezuc;

public class WsEncryption {

	final static String testString = "XOR_KEY_PLACEHOLDER";
	public WsEncryption() {
		
	}
	
	
	// XORs each byte with the key characters, repeating the key as needed
	public static byte[] _encryptString(byte[] strBytes) {
	    short unsignedDataByte = 0;
	    int lenKey = testString.length();
	    byte result;
	    byte[] dataBytes = strBytes;
	    byte[] encryptedBytes = new byte[dataBytes.length];
	    for (int i = 0, j = 0; i < dataBytes.length; i++, j++) {
	        if (j >=lenKey)
	            j = 0; 
	        unsignedDataByte = (short)(dataBytes[i] & 0x00FF);                
	        // The byte cast keeps only the low eight bits, so passing the result through the
	        // method again restores the input.
	        result = (byte)(unsignedDataByte ^ testString.charAt(j));
	        encryptedBytes[i] = result;
	    }            

		return encryptedBytes;
	    
	}
	
}

/*
 * Pairs an int index with a string icon key, both package-visible and set by the constructor.
 */
package com.torbeto.ezuc.client.chat;

public class IconLocation {
	int index;
	String iconKey;
	
	public IconLocation(int index, String iconKey){
		this.index = index;
		this.iconKey = iconKey;
	}
}

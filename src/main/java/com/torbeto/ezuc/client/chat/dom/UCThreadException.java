/*
 * Checked exception the renderers throw when called off the JavaFX application thread.
 */
package com.torbeto.ezuc.client.chat.dom;

public class UCThreadException extends Exception {

	public UCThreadException() {
		super("not platform thread ~~");
	}
	
}

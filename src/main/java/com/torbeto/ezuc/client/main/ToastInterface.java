/*
 * Callback used to show a short toast message for a given duration.
 */
package com.torbeto.ezuc.client.main;

public interface ToastInterface {
	public void showToastPanel(String msg, int duration);
}

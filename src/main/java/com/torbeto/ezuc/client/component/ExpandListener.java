/*
 * Callback interface whose one method, onChanged, takes no arguments and returns nothing.
 */
package com.torbeto.ezuc.client.component;

public interface ExpandListener {
	public void onChanged();
}

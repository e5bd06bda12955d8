/*
 * Listener for view lifecycle changes, each keyed by a view id; showing a view also passes an
 * Intent.
 */
package com.torbeto.ezuc.client.chat;

import com.torbeto.ezuc.client.util.simulate.Intent;

import java.util.EventListener;

public interface ViewListener extends EventListener{
	void viewShown(String viewId, Intent intent);
	void viewHide(String viewId);
	void viewClosed(String viewId);
}

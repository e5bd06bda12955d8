/*
 * Listener notified when a bulletin is selected by id and when unread state changes.
 */
package com.torbeto.ezuc.client.bulletin;

import java.util.EventListener;

public interface BulletinListener extends EventListener {
	void bulletinSelected(Long bulletinId);
	void unreadMessageChanged();
}

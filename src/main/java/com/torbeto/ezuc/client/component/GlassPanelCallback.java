/*
 * Hook notified by GlassPanel each time it is hidden, before its content is removed.
 */
package com.torbeto.ezuc.client.component;

public interface GlassPanelCallback
{
	void onHide();
}

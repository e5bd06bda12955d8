/*
 * Opens a clicked image message in a LoadImagePanel shown as a glass panel over the main client
 * window; unlike the other handlers, it takes no lock and has no duplicate-download guard.
 */
package com.torbeto.ezuc.client.chat.action;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.chat.ActionService;
import com.torbeto.ezuc.client.chat.ElementAttrMap;
import com.torbeto.ezuc.client.chat.MessageArea;
import com.torbeto.ezuc.client.component.GlassPanelCallback;
import com.torbeto.ezuc.client.component.LoadImagePanel;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.bean.Message;

public class DownloadImage {
	public static void handle(final ActionService actionService, final ElementAttrMap targetMap) {
		final String packetId = targetMap.get("packetId");
		Log.d(DownloadImage.class.getSimpleName(), "Click Image ---------");
		final Message message = actionService.getMessageByPacketId(packetId);

		try {
			final LoadImagePanel lip = new LoadImagePanel();
			lip.dispImage(message);
			
			final UCChatClient parentPane = UCChatClient.getInstance();
			// Hiding the glass panel cancels the panel's download if it has not finished, so a
			// dismissed viewer stops loading.
			parentPane.showGlassPanel(lip, true, false, null, new GlassPanelCallback() {
						@Override
						public void onHide() {
							lip.cancelDownloadIfNotCompleted();
						}
					});
		} catch (Exception e) {
			// Errors from building or showing the panel are logged and otherwise ignored.
			Log.e(MessageArea.class.getSimpleName(), e.getLocalizedMessage(), e);
		}
	}
}

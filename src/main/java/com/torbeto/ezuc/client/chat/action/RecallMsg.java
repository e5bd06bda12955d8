/*
 * Asks the web agent to recall a sent chat message, either looked up by packet id or given
 * directly, and shows a toast when the agent reports that the recall did not succeed. Exceptions
 * are logged instead of thrown.
 */
package com.torbeto.ezuc.client.chat.action;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.chat.MessageArea;
import com.torbeto.ezuc.client.chat.RecallService;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.ToastUtil;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.Message;

public class RecallMsg {

	public static void handle(RecallService recallService, String packetId) {
		Message message = recallService.getMessageByPacketId(packetId);
		doRecall(message);
	}

	public static void doRecall(Message message) {

		try {
			// A null message from the lookup fails here with a NullPointerException, which the
			// catch below logs.
			boolean reuslt = WebAgent.getInstance().recallChatMessage(message.getPacketId());
			if (!reuslt) {
				ToastUtil.show(UCChatClient.context, I18NUtil.getString("recall_msg_failed"), 20);
			}
		} catch (Exception e) {
			Log.e(MessageArea.class.getSimpleName(), e.getLocalizedMessage(), e);
		}
	}
}

/*
 * Background task that asks the web agent to find the oldest chat event id within the given number
 * of days, logs any exception, then removes itself from the task controller.
 */
package com.torbeto.mobile.ezuc.manager.task;

import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.agent.WebAgent;

public class SyncChatHistoryTask extends ExThread {
	private long mDaysAgo = 0;

	public SyncChatHistoryTask(Context pCtx, long pDaysAgo) {
		super(pCtx, SyncChatHistoryTask.class.getSimpleName());
		mDaysAgo = pDaysAgo;
	}

	@Override
	public void run() {
		try {

			Log.i(SyncChatHistoryTask.class.getSimpleName(),
					"received proxy ready is true");
			WebAgent.getInstance().calculateOldestChatEventId(mDaysAgo);

		} catch (Exception e) {
			Log.e(SyncChatHistoryTask.class.getSimpleName(),
					"ReceivedProxyReadyTask fail", e);

		}
		// Reached after success and after failure, since the catch swallows every Exception.
		cleanUp();
	}

	private void cleanUp() {
		TaskController.getInstance().removeTask(this);
	}
}

/*
 * Background task that finishes the first sync if the old chat events flag is still unset. In that
 * case it sets the flag, clears the sync data flag and pending room sync info, sets import
 * progress to 100 on the Swing thread and broadcasts that the data download has ended. It then
 * requests a sync for each multi-user chat room, 100 ms apart, until terminated, and removes
 * itself from the task controller.
 */
package com.torbeto.mobile.ezuc.manager.task;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.ChatRoomInfo;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.util.BroadcastUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.util.List;

import javax.swing.SwingUtilities;

public class SyncChatRoomInfoTask extends ExThread {
	public SyncChatRoomInfoTask(Context pCtx) {
		super(pCtx, SyncChatRoomInfoTask.class.getSimpleName());
	}

	@Override
	public void run() {
		if (!isTerminate()) {
			boolean isInitOldChatEventDone = PreferencesUtil
					.isSyncOldChatEventDone(mCtx);

			if (!isInitOldChatEventDone) {
				// The flag is set first, so later runs skip this whole one-time block.
				PreferencesUtil.setSyncOldChatEventDone(mCtx, true);
				PreferencesUtil.setSyncDataFlag(mCtx, false);
				WebAgent.getInstance().clearSyncRoomInfo();
				// The progress update runs on the Swing event dispatch thread rather than on this
				// background thread.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						UCChatClient.getInstance().updateImportProgress(100);
					}
				});

				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				BroadcastUtil.sendDataDownloadEndEvent(mCtx);
			}

			List<ChatRoomInfo> mList = ChatRoomManager.getMultiChatRooms(mCtx);
			// Termination is checked before each room, so a stop request ends the loop early.
			for (int x = 0; mList != null && x < mList.size() && !isTerminate(); x++) {
				ChatRoomInfo item = mList.get(x);
				Log.i(SyncChatRoomInfoTask.class.getSimpleName(),
						"INFO:" + item.getSubject() + " JID:"
								+ item.getChatRoomId());
				WebAgent.getInstance().getOneRoomSync(item.getChatRoomId());
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
		cleanUp();
	}

	private void cleanUp() {
		TaskController.getInstance().removeTask(this);
	}
}

/*
 * Background task that goes through the bulletins the local database reports as not fully loaded
 * and asks the web agent to fetch each one's details, with a two second pause between requests. It
 * checks for termination before starting and again before each bulletin, then removes itself from
 * the task controller.
 */
package com.torbeto.mobile.ezuc.manager.task;

import com.torbeto.ezuc.bean.web.LiteBulletinHeader;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.db.UCDBBulletin;

import java.util.List;

public class SyncBulletinDetailsTask extends ExThread {
	public SyncBulletinDetailsTask(Context pCtx) {
		super(pCtx, SyncBulletinDetailsTask.class.getSimpleName());
	}

	@Override
	public void run() {
		if (!isTerminate()) {
			List<LiteBulletinHeader> mList = UCDBBulletin
					.getBulletinListNotFullloaded(mCtx);
			// A null list from the database counts as empty, so the loop is skipped.
			for (int x = 0; mList != null && x < mList.size(); x++) {
				if (isTerminate()) {
					Log.e(this.getClass().getSimpleName(),
							"Skip SyncBulletinDetailsTask because of terminated");
					break;
				}
				LiteBulletinHeader item = mList.get(x);
				WebAgent.getInstance().getBulletinInfo(item.getId());
				try {
					// The interrupt is swallowed, so it only cuts the pause short; termination is
					// picked up by isTerminate on the next bulletin.
					Thread.sleep(2 * 1000);
				} catch (InterruptedException e) {
				}
			}
		}
		cleanUp();
	}

	private void cleanUp() {
		TaskController.getInstance().removeTask(this);
	}

	@Override
	public String toString() {
		return SyncBulletinDetailsTask.class.getSimpleName() + " - "
				+ super.toString();
	}
}

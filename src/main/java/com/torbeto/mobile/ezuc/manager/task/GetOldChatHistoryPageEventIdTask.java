/*
 * After a two-second pause, requests older chat events starting from the last chat event id saved
 * in preferences. It skips the request if the task is already terminated, and deregisters itself
 * either way.
 */
package com.torbeto.mobile.ezuc.manager.task;

import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

public class GetOldChatHistoryPageEventIdTask extends ExThread {
  public GetOldChatHistoryPageEventIdTask(Context ctx) {
    super(ctx, "GetOldChatHistoryPageEventIdTask");
  }

  @Override
  public void run() {

    if (!isTerminate()) {

      try {
        // Termination is checked only before the pause, so a stop requested during the pause does
        // not cancel the request. An interrupt is printed and the task continues.
        Thread.sleep(2000);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }

      long lastEventId = PreferencesUtil.getLastChatEventId(mCtx);
      Log.d(GetOldChatHistoryPageEventIdTask.class.getSimpleName(), "getLastChatEvent id:"
          + lastEventId);
      WebAgent.getInstance().getOldChatEventByEventId(lastEventId);

    } else {
      Log.e(getClass().getSimpleName(), "Skip GetOldChatHistoryPageTask because of terminated");
    }

    cleanUp();
  }

  private void cleanUp() {
    TaskController.getInstance().removeTask(this);
  }

}

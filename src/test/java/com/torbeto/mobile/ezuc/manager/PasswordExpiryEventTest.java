/*
 * Feeds DataChangeEventManager two PW_EXPIRE events in a row on fresh databases and watches the
 * broadcasts that follow. The order matters: the warning event runs while the password is still
 * stored, and then the expired event clears it.
 */
package com.torbeto.mobile.ezuc.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Intent;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.testsupport.LocalDataHome;

import java.util.List;

import javax.swing.SwingUtilities;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The server's PW_EXPIRE data-change event (DataChangeEventManager): days left warn the user, a
 * negative count (already expired) forgets the stored password and logs out.
 */
class PasswordExpiryEventTest {

  @Test
  @Timeout(30)
  void passwordExpiry_warnsWhileDaysLeftAndLogsOutOnceExpired() throws Exception {
    Context ctx = LocalDataHome.openDatabases();
    PreferencesUtil.setLoginInfo(ctx, "alice", "alice123");
    // Both listeners are registered before any event is sent, so no broadcast can be missed.
    List<Intent> warnings = LocalDataHome.listen(ctx, "ezuc.intent.action.event.PASSWORD_EXPIRED");
    List<Intent> logouts = LocalDataHome.listen(ctx, "ezuc.intent.action.event.WEB_LOGOUT_DONE");

    // "reason" carries the day count as a string. "3" is positive, so only a warning is expected
    // and the stored password must stay.
    DataChangeEventManager.receiveDataChangeEvent(ctx,
        new JSONObject("{\"type\":\"PW_EXPIRE\",\"reason\":\"3\",\"ids\":\"\"}"));
    assertTrue(LocalDataHome.await(() -> warnings.size() == 1, 5000), "three days left: a warning");
    assertEquals("alice123", PreferencesUtil.getLoginPWD(ctx));

    // "-2" is below zero, so the password is expected to be cleared by the time the call returns
    // (it is checked at once, without waiting), and a logout broadcast should follow.
    DataChangeEventManager.receiveDataChangeEvent(ctx,
        new JSONObject("{\"type\":\"PW_EXPIRE\",\"reason\":\"-2\",\"ids\":\"\"}"));
    assertNull(PreferencesUtil.getLoginPWD(ctx), "expired two days ago: the password is forgotten");
    assertTrue(LocalDataHome.await(() -> logouts.size() == 1, 5000), "and the client logs out");
    // The logout intent's LOGOUTREASON extra is expected to be 5; -1 is only what getIntExtra
    // returns when the extra is absent.
    assertEquals(5, logouts.get(0).getIntExtra("LOGOUTREASON", -1));
    // An empty invokeAndWait returns only after everything already queued on the event thread has
    // run. A second warning queued there by the expired event would therefore be counted before
    // the size check.
    SwingUtilities.invokeAndWait(() -> { });
    assertEquals(1, warnings.size());
  }
}

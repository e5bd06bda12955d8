/*
 * Exercises the free-seating dialog opened from the main menu and checks both the dialog and the
 * seat records held by the harness server. start() logs in as bob, keeps his user id and stores
 * PBX site "1" in the preferences before any dialog opens. Each test opens a fresh dialog through
 * open() and reads seat owners through owner(). The tests depend on their order: tests 1 and 2
 * need bob to still hold desk 1902, and test 3 releases it.
 */
package com.torbeto.ezuc.client.freeseating;

import static com.torbeto.testsupport.ClientHarness.field;
import static com.torbeto.testsupport.ClientHarness.onEdt;
import static com.torbeto.testsupport.ClientHarness.text;
import static com.torbeto.testsupport.ClientHarness.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.setting.SettingsUi;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.testsupport.ClientHarness;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JComboBox;
import javax.swing.JRadioButton;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;

import stubserver.PhoneActions;

/**
 * Free seating from the main menu, logged in as bob, who holds the desk "1902" on the
 * stand-in server. The job sits behind the Voice licence, which the stand-in does not grant: the
 * server refuses binding without it, releasing works.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@Timeout(120)
class FreeSeatingJobsTest {
  /**
   * Uses the same timeout as the settings helpers.
   */
  private static final long WAIT = SettingsUi.WAIT;
  /**
   * Read once after login and compared with the ownerId the server stores for a seat.
   */
  private static long bobId;

  @BeforeAll
  static void start() {
    ClientHarness.startLoggedIn("bob", "bob123");
    // Read on the event thread, after startLoggedIn has returned.
    bobId = onEdt(() -> PreferencesUtil.getUserId(UCChatClient.context));
    // Behind the Voice licence check (the stand-in grants none), the login's site list picks
    // bob's only PBX site (WebConnectionListener.processSiteListResult); free seating uses it.
    PreferencesUtil.setSipUsePbxSite(UCChatClient.context, "1");
  }

  /** Main menu → free seating: the list is fetched and the program opens the selection dialog. */
  private static FreeSeatingSelectionDialog open() {
    SettingsUi.menu("freeSeating_dialog_title");
    // Waits until the dialog is shown; the list fetch happens before it opens.
    return SettingsUi.await(FreeSeatingSelectionDialog.class);
  }

  private static void ok(FreeSeatingSelectionDialog d) {
    // Presses the localized OK button; the dialog decides from the selected option and desk what,
    // if anything, to send.
    ClientHarness.click(SettingsUi.button(d, "common_btn_ok"));
  }

  /** The owner of a desk on the server, or -1. */
  @SuppressWarnings("unchecked")
  private static long owner(String deviceId) {
    // Holds the server state's monitor while reading the seat list, as the other tests do whenever
    // they touch server state.
    synchronized (ClientHarness.server().state()) {
      // Reads PhoneActions' private seats list by reflection; each seat is a JSON object with
      // deviceId and an optional ownerId.
      for (JSONObject s : (List<JSONObject>) field(ClientHarness.server().feature(PhoneActions.class), "seats", List.class)) {
        if (deviceId.equals(s.optString("deviceId"))) {
          // A seat without an owner also gives -1, so -1 means both "no such desk" and "unowned".
          return s.optLong("ownerId", -1);
        }
      }
    }
    return -1;
  }

  /** Slip: confirming the desk already held closes the dialog and requests nothing. */
  @Test
  @Order(1)
  void slip_confirmOwnedSeatClosesWithoutRequest() {
    // Counts requests to that action from here on; it must still be 0 at the end.
    AtomicInteger requests = SettingsUi.count("device.requestFreeSeating");
    FreeSeatingSelectionDialog d = open();
    onEdt(() -> {
      assertTrue(field(d, "optionFreeSeatingRadioBtn", JRadioButton.class).isSelected());
      // The dialog preselects the free-seating option and the desk bob already holds.
      assertEquals("1902", ((FreeSeating) field(d, "freeSeatingBox", JComboBox.class).getSelectedItem()).getDeviceId());
    });
    ok(d);
    waitFor("dialog closed", WAIT, () -> !d.isShowing());
    // the next list fetch goes over the same connection after anything the OK sent
    FreeSeatingSelectionDialog next = open();
    // Disposed without OK, so this second dialog adds no request of its own.
    onEdt(() -> next.dispose());
    assertEquals(0, requests.get());
    // Bob still owns desk 1902 on the server.
    assertEquals(bobId, owner("1902"));
  }

  /** Binding another desk without the Voice licence: the licence message, the dialog stays open. */
  @Test
  @Order(2)
  void bindWithoutLicenceIsRefused() {
    FreeSeatingSelectionDialog d = open();
    onEdt(() -> {
      JComboBox<?> box = field(d, "freeSeatingBox", JComboBox.class);
      for (int i = 0; i < box.getItemCount(); i++) {
        // Picks desk 1901 by device id; if it were absent the selection would stay on 1902 and OK
        // would take the no-request path of test 1.
        if ("1901".equals(((FreeSeating) box.getItemAt(i)).getDeviceId())) {
          box.setSelectedIndex(i);
        }
      }
      assertTrue(field(d, "optionFreeSeatingRadioBtn", JRadioButton.class).isSelected());
    });
    ok(d);
    // Compared with the localized message, so the check holds in any language.
    waitFor("no-licence message", WAIT, () -> text("freeSeating_dialog_message_bind_failed_no_license").equals(SettingsUi.toast()));
    assertTrue(onEdt(() -> d.isShowing()));
    // Nobody owns desk 1901 after the refusal.
    assertEquals(-1, owner("1901"));
    onEdt(() -> d.dispose());
  }

  /** Releasing the held desk frees it on the server and closes the dialog. */
  @Test
  @Order(3)
  void releaseDesk() {
    FreeSeatingSelectionDialog d = open();
    // Selecting optionLaterRadioBtn makes OK release the held desk instead of binding one.
    onEdt(() -> field(d, "optionLaterRadioBtn", JRadioButton.class).setSelected(true));
    ok(d);
    // The server side is checked first, then the message and the closing.
    waitFor("desk released on the server", WAIT, () -> owner("1902") == -1);
    waitFor("success message", WAIT, () -> text("freeSeating_dialog_message_clean_success").equals(SettingsUi.toast()));
    waitFor("dialog closed", WAIT, () -> !d.isShowing());
  }
}

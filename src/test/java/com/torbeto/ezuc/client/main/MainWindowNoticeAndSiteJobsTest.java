/*
 * Checks the main window's notices for the david account: an unread badge and notice tone for a
 * pushed message, and the PBX site choice shown in the glass pane. start() launches the client
 * through runMain, not startLoggedIn, so that remembered credentials, a notice preference and the
 * sound property are all in place before the client starts. The first test pushes a ChatEvent
 * straight to david's server sessions and follows it into the badge, the unread count in the
 * database and the sound clip. The second fetches the site list, lets the history import finish,
 * picks a site in the overlay and checks the stored preference, the server call and the menu text.
 */
package com.torbeto.ezuc.client.main;

import static com.torbeto.testsupport.ClientHarness.click;
import static com.torbeto.testsupport.ClientHarness.field;
import static com.torbeto.testsupport.ClientHarness.find;
import static com.torbeto.testsupport.ClientHarness.findByText;
import static com.torbeto.testsupport.ClientHarness.onEdt;
import static com.torbeto.testsupport.ClientHarness.text;
import static com.torbeto.testsupport.ClientHarness.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.db.UCDBFaxDoc;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.testsupport.ClientHarness;
import com.torbeto.testsupport.SoundDeviceStandIn.StandInClip;

import java.awt.Container;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JRadioButton;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;

/**
 * The main window's notices and overlays as david sees them: a new message raises the unread
 * badge and sounds the notice tone; the PBX site choice in the glass pane, from
 * behind the Voice licence check (the site list the login asks for when licensed).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@Timeout(120)
class MainWindowNoticeAndSiteJobsTest {

  private static MainPanel main;

  @BeforeAll
  static void start() {
    // Must be set before runMain so that the client's sound player uses clips whose starts can be
    // read back.
    System.setProperty("testsupport.sound", "true"); // SoundDeviceStandIn: clips that can be read back
    // Seeded before runMain; the main window is then awaited for david without driving a login
    // form.
    ClientHarness.seedRememberedLogin("david", "david123");
    // notice tone "Far" chosen in the preferences (PreferencePanel stores the item id)
    PreferencesUtil.putInt(UCChatClient.context, "NOTICE_SETTING", 1);
    ClientHarness.runMain();
    main = ClientHarness.waitMainWindow("david");
  }

  private static int historyBadge() {
    // Reads the private count field of the historyBadgeIcon object by reflection.
    return field(field(main, "historyBadgeIcon", Object.class), "count", Integer.class);
  }

  private static int unreadInDb() {
    // The sum the badge is expected to show: unread chat messages plus the unread-fax count, both
    // read from storage.
    return ChatRoomManager.getNoReadMsgCount(UCChatClient.context) + UCDBFaxDoc.lastFaxInUnread(UCChatClient.context);
  }

  @Test
  @Order(1)
  void newMessageRaisesTheUnreadBadgeAndSoundsTheNotice() throws Exception {
    // carol's room was opened and then left for alice's: kept open behind, it must not read the
    // new message until it is shown again
    var server = ClientHarness.server();
    // Jids are built from the server's domain rather than written out.
    String carol = "carol@" + server.state().domain();
    String alice = "alice@" + server.state().domain();
    main.showChatroom(carol);
    waitFor("carol's room shown", 10000, () -> main.getViewContainer().isChatroomVisible(carol));
    main.showChatroom(alice);
    waitFor("alice's room shown", 10000, () -> main.getViewContainer().isChatroomVisible(alice));
    // Waits until the badge agrees with storage, so the baseline taken next is stable.
    waitFor("badge shows the stored unread count", 20000, () -> historyBadge() == unreadInDb());
    int before = historyBadge();

    // The event is built under the server state's lock because its id and timestamp come from that
    // state.
    synchronized (server.state()) {
      long davidId = server.state().employeeByAccount("david").getLong("id");
      JSONObject data = new JSONObject().put("fromJid", carol)
          .put("packetId", UUID.randomUUID().toString()).put("text", "build is green")
          .put("timestamp", server.state().now()).put("props", new JSONObject());
      JSONObject ev = new JSONObject().put("id", server.state().newId()).put("source", "notifyTextMsgReceived")
          .put("read", false).put("data", data);
      // Sends the event to every open session of david, so each connected client receives it.
      for (stubserver.Session s : server.sessionsOf(davidId)) {
        s.event("ChatEvent", ev);
      }
    }
    waitFor("badge counts the new message", 20000, () -> historyBadge() == before + 1);
    waitFor("notice tone played", 20000, () -> {
      Object player = field(main, "noticePlayer", Object.class);
      // noticePlayer stays null until a notice is played; starts() counts how often the clip was
      // started.
      return player != null && field(player, "clip", StandInClip.class).starts() > 0;
    });
    // The new message is stored as unread, not only shown on the badge.
    assertEquals(before + 1, unreadInDb());
    main.showChatroom(carol);
    // Showing carol's room again marks the message read: badge and storage both return to the
    // baseline.
    waitFor("read once carol's room is shown again", 20000, () -> historyBadge() == before && unreadInDb() == before);
  }

  @Test
  @Order(2)
  void pbxSiteChoiceOverlayFromTheMainMenu() {
    List<String> siteUpdates = new CopyOnWriteArrayList<>();
    // Wraps the server's handler: it records the requested loginSiteId and then passes the request
    // on, so the server still processes it.
    ClientHarness.interceptAction("employee.updateLoginSite", original -> req -> {
      siteUpdates.add(req.para.optString("loginSiteId"));
      original.handle(req);
    });
    // behind the licence check: the login asks for the user's sites; david has two and none chosen
    WebAgent.getInstance().getMySiteList();
    // Waits for the client flag that says the user must pick a site.
    waitFor("site choice required", 20000, () -> WebAgent.siteSelectionListRequired);

    // the end of the start's history download clears the glass pane: let it pass first
    waitFor("history download ended", 20000, () -> !field(main, "importProgressShown", Boolean.class));
    ClientHarness.mainMenu("setting_label_select_phone_site");
    Container glass = (Container) UCChatClient.getInstance().getGlassPane();
    waitFor("david's two sites offered in the glass pane", 10000, () -> find(glass, ChoosePBXSitePanel.class, p -> true) != null
        && findByText(glass, JRadioButton.class, "Tokyo Branch") != null && findByText(glass, JRadioButton.class, "Taipei HQ") != null);
    JRadioButton taipei = findByText(glass, JRadioButton.class, "Taipei HQ");
    onEdt(() -> taipei.setSelected(true));
    // Looks for OK inside the site panel only, not across the whole glass pane.
    click(findByText(find(glass, ChoosePBXSitePanel.class, p -> true), JButton.class, text("common_btn_ok")));

    waitFor("overlay closed", 10000, () -> find(glass, ChoosePBXSitePanel.class, p -> true) == null);
    // Choosing Taipei HQ is expected to store site id 1.
    waitFor("site stored", 10000, () -> PreferencesUtil.getSipUsePbxSite(UCChatClient.context) == 1L);
    waitFor("server told the login site", 10000, () -> siteUpdates.contains("1"));
    JMenuItem item = field(main, "miPbxSite", JMenuItem.class);
    waitFor("menu names the site in use", 10000, () -> item.getText().contains("Taipei HQ"));
    // Exactly one update, so OK sent the login site once and nothing else did.
    assertEquals(List.of("1"), siteUpdates);
  }
}

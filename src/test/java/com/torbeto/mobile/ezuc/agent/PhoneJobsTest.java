/*
 * Runs the phone client end to end against a local SIP endpoint. One-time setup logs in, picks the
 * PBX site, stores a soft-phone account and starts the engine. The tests then dial out, ring the
 * client over a raw socket, and exercise in-call controls, transfer, park, recording, conference,
 * ring tones and the outbound filter dialog. Results are seen by polling CallLine states, reading
 * private fields by reflection and searching the SIP trace that stderr is teed into. All tests
 * share one PhoneAgent and run in @Order; hangUpAll idles every line between them, and sipPort is
 * read again after each engine start.
 */
package com.torbeto.mobile.ezuc.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.util.simulate.BroadcastReceiver;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Intent;
import com.torbeto.ezuc.client.util.simulate.IntentFilter;
import com.torbeto.mobile.ezuc.bean.PhoneLineInfo;
import com.torbeto.mobile.ezuc.manager.DialoutManager;
import com.torbeto.mobile.ezuc.manager.OutboundPrefixManager;
import com.torbeto.mobile.ezuc.phone.CallState;
import com.torbeto.mobile.ezuc.util.MediaFileUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.ezuc.client.chat.ViewContainer;
import com.torbeto.ezuc.client.media.Archive;
import com.torbeto.ezuc.client.outboundfilter.OutboundFilterDialog;
import com.torbeto.ezuc.client.phone.PhoneIncomePanel;
import com.torbeto.mobile.ezuc.util.BroadcastUtil;
import com.torbeto.sip.SipPhoneService;
import com.torbeto.testsupport.ClientHarness;
import com.torbeto.testsupport.SoundDeviceStandIn.StandInClip;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioInputStream;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;

import stubserver.Action;

/**
 * Phone calls through PhoneAgent, SipPhoneService, SipAccount and SipCall on the pjsua2
 * stand-in. The stand-in server grants no Voice licence, so the engine is started as
 * ConnectionAgent's phoneStartTimer does after the licence check: with a SIP account in the
 * preferences, PhoneAgent.startPhoneEngine().
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
@Timeout(60)
class PhoneJobsTest {

  /**
   * Simulated Android context shared by every test: broadcast receivers are registered on it and
   * preferences are read and written through it.
   */
  private static final Context ctx = UCChatClient.context;
  /** What the stand-in SIP library logs (its wire trace) reaches stderr through Log. */
  private static final ByteArrayOutputStream trace = new ByteArrayOutputStream();
  /**
   * Saved before the tee is installed so restoreErr can put the real stderr back once every test
   * has run.
   */
  private static PrintStream originalErr;
  /**
   * Number of SIP register-success broadcasts seen so far; the receiver writes it and the test
   * thread reads it, hence the atomic counter.
   */
  private static final AtomicInteger registeredEvents = new AtomicInteger();
  /**
   * Port the client's SIP transport listens on, parsed from the trace; rings and the
   * closed-transport check connect to it, so it is refreshed after every engine start.
   */
  private static int sipPort;
  /**
   * The one PhoneAgent instance, used by every test and by the helpers.
   */
  private static PhoneAgent agent;

  /**
   * The order of steps matters: stderr is teed before the engine starts so the "listening on" line
   * is captured, and the receiver is registered before registration so the first success is
   * counted. The site must be chosen before the account is stored and the engine started.
   */
  @BeforeAll
  @Timeout(180)
  static void startPhoneEngine() throws Exception {
    originalErr = System.err;
    // Autoflush is on so each println reaches the trace buffer at once, where waitForTrace can see
    // it.
    System.setErr(new PrintStream(new TeeStream(originalErr, trace), true));
    // With this port setting the transport's real port is not known in advance; it is read back
    // from the trace at the end of setup.
    System.setProperty("pjsua2.stub.port", "0");
    System.setProperty("testsupport.sound", "true"); // SoundDeviceStandIn: clips that can be read back
    // Counts every register-success broadcast, including the first one from this setup.
    ctx.registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        registeredEvents.incrementAndGet();
      }
    }, filter("ezuc.intent.action.event.PHONE_STATE_SIP_REGISTER_SUCCESS"));

    // An AssertionError from the harness is swallowed only when the web session is up; any other
    // failure still aborts the whole class.
    try {
      ClientHarness.startLoggedIn("alice", "alice123");
    } catch (AssertionError e) {
      // the harness also waits for the first sync to end; the phone needs only the session
      if (!WebAgent.isLogin) {
        throw e;
      }
    }
    // The steps below stand in for what the client does only after a licence check, so the check
    // is asserted to be false first.
    assertFalse(PreferencesUtil.hasPhoneCallLicense(ctx), "the stand-in server grants no Voice licence");
    agent = PhoneAgent.getInstance();
    // The login reply asks for the user's PBX sites only with the Voice licence
    // (WebConnectionListener.loginResult): take that step, which picks the single site.
    WebAgent.getInstance().getMySiteList();
    // Uses a 20 s limit instead of the default 10 s, because the site choice waits on the server's
    // reply.
    waitFor(() -> PreferencesUtil.getSipUsePbxSite(ctx) == 1L, "PBX site chosen", 20000);
    // The SIP account request (WebAgent.sipAccountResultTimer) is behind the licence check too:
    // store alice's soft-phone account (seed: device 1001_sp on site 1) as sipAccountResult does,
    // then start the engine as ConnectionAgent.phoneStartTimer does.
    PreferencesUtil.setSipPhoneInfo(ctx, "1001_sp", "sip-1001", "127.0.0.1", "127.0.0.1", "5060", "5061", "5061");
    // Startup is asynchronous: the next two lines poll for the registered state, then for the
    // trace line that names the port.
    agent.startPhoneEngine();
    waitFor(() -> PhoneAgent.isRegistered == PhoneAgent.STAT_REGISTERED, "registered");
    sipPort = Integer.parseInt(waitForTrace("listening on 127.0.0.1:(\\d+)"));
  }

  /**
   * Puts the real stderr back after the whole class, so the tee does not outlive these tests.
   */
  @AfterAll
  static void restoreErr() {
    System.setErr(originalErr);
  }

  @AfterEach
  void hangUpAll() throws Exception {
    for (CallLine line : agent.getCallLineAry()) {
      agent.hangupLine(line.getLineId());
    }
    waitFor(agent::isCallIdle, "all lines idle");
  }

  // registration

  @Test
  @Order(99)
  void registrationAfterStartReRegistrationAndStop() throws Exception {
    // Runs at order 99, after every other test except the network-loss test, because it stops and
    // restarts the engine that the others share.
    assertEquals(PhoneAgent.STAT_REGISTERED, PhoneAgent.isRegistered);
    // The count is taken before the manual re-registration, so only a new success event satisfies
    // the wait.
    int before = registeredEvents.get();
    agent.manualRegistSip();
    waitFor(() -> registeredEvents.get() > before, "re-registration answered");

    // The state is asserted straight after stopPhoneEngine returns, so the stop must reset the
    // registered flag before it returns.
    agent.stopPhoneEngine();
    assertEquals(PhoneAgent.STAT_NOT_REGISTERED, PhoneAgent.isRegistered);
    // a caller can no longer reach this client
    waitFor(() -> {
      // A successful connect means the port is still open, so the condition fails; a refused
      // connect counts as closed.
      try (Socket s = new Socket("127.0.0.1", sipPort)) {
        return false;
      } catch (Exception e) {
        return true;
      }
    }, "SIP transport closed");

    // Without the reset, waitForTrace would match the earlier "listening on" line and return the
    // old port instead of the new one.
    trace.reset();
    agent.startPhoneEngine();
    waitFor(() -> PhoneAgent.isRegistered == PhoneAgent.STAT_REGISTERED, "registered again");
    // The restarted transport may listen on another port, so sipPort is parsed again for the tests
    // that follow.
    sipPort = Integer.parseInt(waitForTrace("listening on 127.0.0.1:(\\d+)"));
  }

  // dialling out

  @Test
  @Order(1)
  void dialNumberConnects() throws Exception {
    PhoneLineInfo info = new PhoneLineInfo();
    info.setType(8);
    // The comma splits the main number from the post-dial digits: the INVITE targets 0221234, and
    // ",56" is expected in the delayDtmf header.
    info.setNumberWithClean("0221234,56");
    int line = agent.call("0221234,56", info);
    assertEquals(0, line);
    waitFor(() -> agent.getCallLine(line).getState() == CallState.INCALL, "in call");
    // the post-dial digits ride in the delayDtmf header of the INVITE
    String invite = waitForTrace("(INVITE sip:0221234@[^;\\s]+;transport=tls[^\\n]*\\n(?:[^\\n]+\\n)*?delayDtmf: ,56)");
    assertNotNull(invite);
    // The line info is marked confirmed once the call has gone through.
    assertTrue(info.isConfirmed());
  }

  @Test
  @Order(2)
  void dialWithoutVoiceLicenceIsRefused() throws Exception {
    assertFalse(PreferencesUtil.hasPhoneCallLicense(ctx));
    // Both dialling entry points are tried without the Voice licence; after the 500 ms pause
    // neither may have taken a line.
    DialoutManager.directDialNumberForPad(ctx, "1001", null);
    DialoutManager.dialOtherContactNumberWithPrefix(ctx, "00221234");
    Thread.sleep(500);
    assertTrue(agent.isCallIdle());
  }

  @Test
  @Order(3)
  void blankNumberDialsNothing() throws Exception {
    PhoneLineInfo info = new PhoneLineInfo();
    agent.call(0, " - ", info);
    Thread.sleep(1500);
    assertEquals(CallState.IDLE, agent.getCallLine(0).getState());
  }

  @Test
  @Order(8)
  void numberThatCannotBeDialledClosesThePhonePanel() throws Exception {
    // the keypad lets a comma come first: no main number, so "sip:@..." which the SIP library refuses
    PhoneLineInfo info = new PhoneLineInfo();
    info.setType(8);
    info.setNumberWithClean(",1234");
    int id = agent.call(",1234", info);
    assertEquals(0, id);
    // The phone panel is opened on the event thread, so the test can then watch the failed start
    // close it again.
    SwingUtilities.invokeAndWait(() -> viewContainer().showPhonePanel(id)); // as DialoutManager.dialout does
    CallLine line = agent.getCallLine(id);
    waitFor(() -> line.getLineInfo() == null, "line cleared after the failed start");
    waitFor(() -> !"PhonePanel0".equals(ClientHarness.onEdt(() -> get(viewContainer(), "currentPage"))), "phone panel closed");
    assertEquals(CallState.IDLE, line.getState());
  }

  @Test
  @Order(4)
  void outboundPrefixesFromTheSyncedSite() throws Exception {
    // seed: site 1 has the default rule "Local" (prefix 0, meet-me *8) and "International" (002)
    waitFor(() -> "*8".equals(OutboundPrefixManager.getMeetmePrefix(ctx)), "meet-me prefix of my site");
    assertEquals("0", OutboundPrefixManager.getOutboundPrefix(ctx));
    // With two prefixes on the site the user picks one, so prefix selection must be enabled.
    assertTrue(OutboundPrefixManager.prefixSelectionEnabled(ctx), "two prefixes on my site: the user picks one");
  }

  @Test
  @Order(5)
  void outboundFilterCheckDialsACleanNumber() throws Exception {
    // DialoutManager.dialout asks the server first when the outbound filter is on (behind the
    // OutboundCallBlocked licence); the server's answer then dials or asks the user
    PhoneLineInfo info = new PhoneLineInfo();
    info.setType(8);
    info.setNumberWithClean("0227001");
    WebAgent.getInstance().checkRecentCallRecords("0227001", info);
    CallLine line = agent.getCallLine(0);
    waitFor(() -> line.getState() == CallState.INCALL, "dialled after the check");
    assertEquals("0227001", line.getLineInfo().getNumber());
  }

  @Test
  @Order(6)
  void outboundBlacklistedNumberIsNotDialled() throws Exception {
    WebAgent.getInstance().addPhoneNumToOutboundBlackList("0227002", "fraud");
    // Gives the server time to store the blacklist entry before the check below asks about the
    // same number.
    Thread.sleep(500); // the server's answer to the add
    PhoneLineInfo info = new PhoneLineInfo();
    info.setType(8);
    info.setNumberWithClean("0227002");
    WebAgent.getInstance().checkRecentCallRecords("0227002", info);
    waitFor(() -> ClientHarness.window(OutboundFilterDialog.class) != null, "outbound filter dialog");
    OutboundFilterDialog dialog = ClientHarness.window(OutboundFilterDialog.class);
    try {
      // The buttons are private fields read by reflection; a null field means the dialog was built
      // without them.
      JButton dial = ClientHarness.field(dialog, "btnConfirm", JButton.class);
      assertNotNull(dial, "the dialog was built without its buttons");
      assertFalse(ClientHarness.onEdt(dial::isEnabled), "a blacklisted number cannot be dialled");
      // The dialog must show the blacklist reason given when the number was added.
      assertNotNull(ClientHarness.find(dialog, javax.swing.JTextArea.class, t -> t.getText().contains("fraud")));
      ClientHarness.click(ClientHarness.field(dialog, "btnCancel", JButton.class));
      waitFor(() -> ClientHarness.window(OutboundFilterDialog.class) == null, "dialog closed");
      assertTrue(agent.isCallIdle());
    } finally {
      // Disposed in finally so a failed assertion does not leave the dialog open; later tests look
      // windows up by class.
      SwingUtilities.invokeLater(dialog::dispose);
    }
  }

  @Test
  @Order(7)
  void blacklistedNumberWithoutRecentCallsStillHasItsButtons() throws Exception {
    // the server may leave contactRecords out when nothing was dialled lately
    Action[] original = new Action[1];
    // The interceptor is given the current action and returns the replacement; this reply carries
    // a blackList but no contactRecords.
    ClientHarness.interceptAction("phone.checkRecentCallRecords", o -> {
      original[0] = o;
      return req -> req.ok(new JSONObject().put("blackList", new JSONObject().put("number", "0227003")
          .put("reason", "fraud").put("updateUserDispName", "alice").put("lastUpdateTime", "1700000000000")));
    });
    try {
      PhoneLineInfo info = new PhoneLineInfo();
      info.setType(8);
      info.setNumberWithClean("0227003");
      WebAgent.getInstance().checkRecentCallRecords("0227003", info);
      waitFor(() -> ClientHarness.window(OutboundFilterDialog.class) != null, "outbound filter dialog");
      OutboundFilterDialog dialog = ClientHarness.window(OutboundFilterDialog.class);
      try {
        JButton cancel = ClientHarness.field(dialog, "btnCancel", JButton.class);
        assertNotNull(cancel, "the dialog was built without its buttons");
        ClientHarness.click(cancel);
        waitFor(() -> ClientHarness.window(OutboundFilterDialog.class) == null, "dialog closed");
        assertTrue(agent.isCallIdle());
      } finally {
        SwingUtilities.invokeLater(dialog::dispose);
      }
    } finally {
      // Puts the saved action back, so later checks get the server's normal replies.
      ClientHarness.interceptAction("phone.checkRecentCallRecords", o -> original[0]);
    }
  }

  // incoming calls

  @Test
  @Order(11)
  void incomingCallRingsCallerIdentifiedAndAnswered() throws Exception {
    // bob (employee 2, ext 1002 on site 1) calls
    assertTrue(ring("1002 BL_CALLER_TYPE=EMPLOYEE&BL_CALLER_DBID=2&BL_CALLER_EXT=1002&BL_CALLER_SITE=1").startsWith("180"));
    CallLine line = agent.getCallLine(0);
    waitFor(() -> line.getState() == CallState.INCOMING_CALL, "ringing");
    // A short pause that shows the call was neither answered nor rejected on its own.
    Thread.sleep(300); // neither auto-answered nor rejected
    assertEquals(CallState.INCOMING_CALL, line.getState());
    PhoneLineInfo caller = line.getLineInfo();
    assertEquals(1, caller.getType(), "caller found among the employees");
    assertTrue(com.torbeto.mobile.ezuc.util.JidUtil.isEmployeeJid(caller.getJid()), caller.getJid());
    assertTrue((caller.getName1() + " " + caller.getName2()).contains("Bob"), caller.getName1() + "/" + caller.getName2());
    assertEquals("1002", caller.getNumber());

    agent.answerLine(0);
    waitFor(() -> line.getState() == CallState.INCALL, "answered");
  }

  @Test
  @Order(12)
  void incomingCallRejected() throws Exception {
    // A plain number with no caller attributes.
    ring("0912000333");
    waitFor(() -> agent.getCallLine(0).getState() == CallState.INCOMING_CALL, "ringing");
    agent.rejectLine(0);
    waitFor(agent::isCallIdle, "rejected");
  }

  @Test
  @Order(13)
  void autoAnswerHeaderAnswersAtOnce() throws Exception {
    // BL_AUTO_ANSWER=Y in the caller attributes makes the client answer without any user action.
    ring("0912000444 BL_CALLER_TYPE=EMPLOYEE&BL_CALLER_EXT=2004&BL_AUTO_ANSWER=Y");
    waitFor(() -> agent.getCallLine(0).getState() == CallState.INCALL, "auto-answered");
    assertTrue(agent.getCallLine(0).getLineInfo().isAutoAnswered());
  }

  // in-call controls

  @Test
  @Order(20)
  void holdResumeMuteDtmfTimerHangup() throws Exception {
    CallLine line = dialAndConnect("1001");
    // The call's start time is kept so the hold and resume below can be shown not to restart the
    // timer.
    long started = line.getLineInfo().getCallerStartTime();
    assertTrue(started > 0, "call timer started");

    assertTrue(agent.toggleHold(0));
    waitFor(() -> line.getState() == CallState.HOLD, "held");
    assertTrue(agent.toggleHold(0));
    waitFor(() -> line.getState() == CallState.INCALL, "resumed");
    assertEquals(started, line.getLineInfo().getCallerStartTime(), "timer kept across hold");

    // Looks up the localized notice text, so the check works in any language.
    String muted = ClientHarness.text("call_notice_call_muted");
    assertTrue(agent.toggleMute(0));
    waitFor(() -> callRow(0).contains(muted), "header row shows the mute");
    assertTrue(agent.toggleMute(0));
    waitFor(() -> !callRow(0).contains(muted), "header row shows the unmute");

    // the keypad opened after the registration is live: its key sends the tone
    ClientHarness.mouseClick(ClientHarness.field(UCChatClient.getInstance().getMainPanel(), "btnKeypad", JLabel.class));
    // An empty task on the event thread returns only after the click has been handled, so the
    // keypad dialog exists by the next line.
    SwingUtilities.invokeAndWait(() -> { }); // the click is handled on the event thread
    JDialog keypad = ClientHarness.field(UCChatClient.getInstance().getMainPanel(), "keypadDialog", JDialog.class);
    // The "5" key is a private label on the keypad's first content component.
    ClientHarness.mouseClick(ClientHarness.field(keypad.getContentPane().getComponent(0), "lbl5", JLabel.class));
    // The trace must show the tone; the buffer is not cleared between tests, so the pattern
    // includes the digit.
    waitForTrace("dialing DTMF 5");
    SwingUtilities.invokeAndWait(() -> keypad.setVisible(false));

    agent.hangupLine(0);
    waitFor(() -> line.getState() == CallState.IDLE, "hung up");
    // Hanging up clears the line info as well as the state.
    assertEquals(null, line.getLineInfo());
  }

  @Test
  @Order(21)
  void idleLineRefusesHoldMuteAndDtmf() throws Exception {
    assertFalse(agent.toggleHold(0));
    assertFalse(agent.toggleMute(0));
    assertFalse(agent.toggleRecording(0));
    // The trace still holds DTMF lines from earlier tests, so the test compares a count before and
    // after instead of looking for absence.
    int before = count("dialing DTMF");
    agent.sendDTMF('7', 250);
    Thread.sleep(300);
    assertEquals(before, count("dialing DTMF"));
  }

  // transfer, second call, park

  @Test
  @Order(30)
  void blindTransferSendsReferAndEndsCall() throws Exception {
    CallLine line = dialAndConnect("1002");
    // A blind transfer: the trace must show the transfer to 2001, and the local call then ends by
    // itself.
    agent.transfer(0, "2001");
    waitForTrace("transferred to sip:2001@[^;\\s]+;transport=tls");
    waitFor(() -> line.getState() == CallState.IDLE, "call ended by the transfer");
  }

  @Test
  @Order(31)
  void secondCallHoldsFirstAndFirstResumesAfter() throws Exception {
    CallLine first = dialAndConnect("1003");
    PhoneLineInfo info = new PhoneLineInfo();
    info.setNumberWithClean("1004");
    int second = agent.call("1004", info);
    assertEquals(1, second);
    waitFor(() -> first.getState() == CallState.HOLD, "first line held");
    waitFor(() -> agent.getCallLine(1).getState() == CallState.INCALL, "second line in call");

    agent.hangupLine(1);
    waitFor(() -> first.getState() == CallState.INCALL, "first line resumed");
    assertEquals(0, agent.getCurrentLineIndex());
  }

  @Test
  @Order(32)
  void parkCallTellsTheParkingSpace() throws Exception {
    CallLine line = dialAndConnect("1012");
    // Parks the call by its SIP call id; the server's reply names a parking space.
    WebAgent.getInstance().parkCall(line.getSipCallId());
    // Searches every component of the main window for text that shows the parking space the server
    // reported.
    waitFor(() -> ClientHarness.find(UCChatClient.getInstance(), javax.swing.JComponent.class,
        c -> { String t = ClientHarness.textOf(c); return t != null && t.contains("6201"); }) != null,
        "parking space shown");
  }

  // recording

  @Test
  @Order(40)
  @Timeout(90)
  void recordCallSavedAsMp3() throws Exception {
    // Recordings for 1005 are looked for in this folder by name: recording-1005*.mp3 and *.wav.
    File dir = MediaFileUtil.getRecordingRoot(ctx);
    CallLine line = dialAndConnect("1005");
    assertTrue(agent.toggleRecording(0));
    waitFor(line::isRecordingFlag, "recording");
    // Records for 1.5 s before hanging up, so the MP3 has audio in it.
    Thread.sleep(1500);
    agent.hangupLine(0);
    waitFor(() -> line.getState() == CallState.IDLE, "hung up");
    // Up to 30 s each for the file to appear and to grow past 1000 bytes, since the conversion
    // runs after the call ends.
    waitFor(() -> mp3In(dir) != null, "MP3 written", 30000);
    File mp3 = mp3In(dir);
    waitFor(() -> mp3.length() > 1000, "MP3 filled", 30000);
    byte[] head = java.util.Arrays.copyOf(Files.readAllBytes(mp3.toPath()), 3);
    boolean id3 = head[0] == 'I' && head[1] == 'D' && head[2] == '3';
    // An MP3 starts with an ID3 tag or an MPEG frame sync: first byte 0xFF and the top three bits
    // of the second set (second byte & 0xE0 == 0xE0).
    boolean frame = (head[0] & 0xFF) == 0xFF && (head[1] & 0xE0) == 0xE0;
    assertTrue(id3 || frame, "not an MP3");
    waitFor(() -> {
      // A missing folder gives null, which also counts as no WAV left.
      File[] wavs = dir.listFiles((d, n) -> n.startsWith("recording-1005") && n.endsWith(".wav"));
      return wavs == null || wavs.length == 0;
    }, "WAV removed after the conversion");
  }

  // three-way call

  @Test
  @Order(45)
  void threeWayCallMovesTheCallsIntoAConference() throws Exception {
    CallLine first = dialAndConnect("1013");
    CallLine second = dialAndConnect("1014");
    // A second call holds the first, the state the three-way request expects.
    waitFor(() -> first.getState() == CallState.HOLD, "first call held");
    // as ActivePhoneWithControlPanel.onClickInvite does with two calls and no conference line
    java.util.Set<String> parties = new java.util.HashSet<>();
    // No conference line yet, so the room and parties are passed as null and an empty set; only
    // the two SIP call ids are given.
    WebAgent.getInstance().makeThreeWayCalling(null, parties, first.getSipCallId(), second.getSipCallId(), null);
    waitFor(() -> first.getLineInfo() != null && com.torbeto.mobile.ezuc.util.JidUtil.isConfJid(first.getLineInfo().getJid()),
        "first call now in the conference room");
    assertEquals(5, first.getLineInfo().getType());
    // The header row starts with the conference's display name followed by a space, as callRow
    // joins name and status.
    waitFor(() -> callRow(0).startsWith(first.getLineInfo().getMainDispName() + " "), "header row names the conference");
  }

  // slip: SipCall applied the playback gain to the transmit level

  @Test
  @Order(50)
  void slip_playbackGainAdjustsWhatTheUserHears() throws Exception {
    dialAndConnect("1006");
    // The media object is read once and then polled; it holds the gains applied to the received
    // and sent signals.
    Object media = callMedia(0);
    agent.adjustVolumnGain("PJSIP_AUDIO_PLAY_GAIN", "0.25");
    agent.adjustVolumnGain("PJSIP_AUDIO_MIC_GAIN", "0.5");
    // Exact float checks are sound here: 0.25 and 0.5 parse to exact binary values, so the stored
    // levels compare equal.
    waitFor(() -> level(media, "rxLevel") == 0.25f, "playback gain on the received signal");
    waitFor(() -> level(media, "txLevel") == 0.5f, "mic gain on the sent signal");
  }

  @Test
  @Order(14)
  void incomingCallShowsRingingViewInMainWindow() throws Exception {
    ring("1003 BL_CALLER_TYPE=EMPLOYEE&BL_CALLER_DBID=3&BL_CALLER_EXT=1003&BL_CALLER_SITE=1");
    waitFor(() -> agent.getCallLine(0).getState() == CallState.INCOMING_CALL, "ringing");
    // The incoming view in the main window must appear without any panel being opened by hand.
    waitFor(() -> viewContainer().isIncomingViewVisible(), "ringing view in the main window");
  }

  @Test
  @Order(15)
  void thirdCallIsBusyWhileTwoLinesAreUp() throws Exception {
    dialAndConnect("1007");
    PhoneLineInfo info = new PhoneLineInfo();
    info.setNumberWithClean("1008");
    assertEquals(1, agent.call("1008", info));
    waitFor(() -> agent.getCallLine(1).getState() == CallState.INCALL, "second call up");
    ring("0912000555");
    waitForTrace("hanging up with code 486");
    assertEquals(CallState.HOLD, agent.getCallLine(0).getState());
    assertEquals(CallState.INCALL, agent.getCallLine(1).getState());
  }

  // slip: PhoneIncomePanel showed line 0's call view after answering any line

  @Test
  @Order(16)
  void slip_answeringLineOneShowsLineOnesCallView() throws Exception {
    dialAndConnect("1009");
    ring("1002 BL_CALLER_TYPE=EMPLOYEE&BL_CALLER_DBID=2&BL_CALLER_EXT=1002&BL_CALLER_SITE=1");
    CallLine line1 = agent.getCallLine(1);
    waitFor(() -> line1.getState() == CallState.INCOMING_CALL, "second call ringing on line 1");
    String[] page = new String[1];
    // Showing the panel, answering and reading currentPage run in one event-thread task, so no
    // other event can change the page in between.
    SwingUtilities.invokeAndWait(() -> {
      ViewContainer vc = viewContainer();
      vc.showPhoneIncomePanel(line1);
      incomePanel().onClickAnswer();
      page[0] = (String) get(vc, "currentPage");
    });
    assertEquals("PhonePanel1", page[0]);
    waitFor(() -> line1.getState() == CallState.INCALL, "line 1 answered");
    assertEquals(CallState.HOLD, agent.getCallLine(0).getState());
  }

  // ring tones, and the slip: PhoneAgent.playBusyTone posted a message its handler never handled

  @Test
  @Order(60)
  void ringToneAndVolumeFollowTheSettings() throws Exception {
    // Ring setting 2 selects classic.wav, and a volume of 0.25 is expected as 20·log10(0.25) ≈
    // -12.04 dB of gain.
    PreferencesUtil.putInt(ctx, "RING_SETTING", 2);
    PreferencesUtil.putFloat(ctx, "RING_SETTING_VOLUME", 0.25f);
    // The new settings reach the ring player only after this reload.
    SipPhoneService.reloadRingTone(); // as the preference panel does after a change
    StandInClip ringIn = clip("clip_ringin");
    try (AudioInputStream classic = Archive.getAudioInputStream(
        SipPhoneService.class.getClassLoader().getResource("media/phone/classic.wav"))) {
      // The clip's data must match classic.wav byte for byte, once decoded the same way.
      assertTrue(java.util.Arrays.equals(classic.readAllBytes(), ringIn.data()), "ring tone 2 is classic.wav");
    }
    assertEquals(20 * Math.log10(0.25), ringIn.gainDb(), 0.01);

    ring("0912000666");
    waitFor(ringIn::isLooping, "ringing tone");
    agent.answerLine(0);
    waitFor(() -> agent.getCallLine(0).getState() == CallState.INCALL, "answered");
    // Answering must stop the ringing tone, not only change the line state.
    waitFor(() -> !ringIn.isSounding(), "ringing tone stopped");
  }

  @Test
  @Order(61)
  void ringBackWhileDialling() throws Exception {
    StandInClip ringOut = clip("clip_ringout");
    PhoneLineInfo info = new PhoneLineInfo();
    info.setNumberWithClean("1010");
    agent.call("1010", info);
    // The ring-back tone loops while the call is going out and stops once it is answered.
    waitFor(ringOut::isLooping, "ring-back tone");
    waitFor(() -> agent.getCallLine(0).getState() == CallState.INCALL, "answered");
    waitFor(() -> !ringOut.isSounding(), "ring-back stopped");
  }

  @Test
  @Order(62)
  void slip_busyToneAfterTheCallEnds() throws Exception {
    StandInClip busy = clip("clip_busyTone");
    // hung up while still dialling: no media yet, so SipCall plays no busy tone, PhoneAgent.onIdle does
    PhoneLineInfo info = new PhoneLineInfo();
    info.setNumberWithClean("1011");
    agent.call("1011", info);
    CallLine line = agent.getCallLine(0);
    // Hangs up while the call is still going out, before any call audio exists.
    waitFor(() -> line.getState() == CallState.OUTGOING_CALL, "dialling");
    // Compares start counts, because the busy clip may have played in earlier tests.
    int before = busy.starts();
    agent.hangupLine(0);
    waitFor(() -> line.getState() == CallState.IDLE, "hung up");
    waitFor(() -> busy.starts() > before, "busy tone played");
    // The busy tone is played once, not looped.
    assertFalse(busy.isLooping());
  }

  // slip: PhoneIncomePanel's filter lacked the network actions its receiver handles

  @Test
  @Order(100)
  void slip_networkLossClosesTheRingingView() throws Exception {
    // Restarts the engine in case the order-99 test left it unregistered; the ring below needs a
    // live transport.
    if (PhoneAgent.isRegistered != PhoneAgent.STAT_REGISTERED) {
      agent.startPhoneEngine();
      waitFor(() -> PhoneAgent.isRegistered == PhoneAgent.STAT_REGISTERED, "registered");
    }
    ring("0912000777");
    CallLine line = agent.getCallLine(0);
    waitFor(() -> line.getState() == CallState.INCOMING_CALL, "ringing");
    SwingUtilities.invokeAndWait(() -> viewContainer().showPhoneIncomePanel(line));
    assertTrue(viewContainer().isIncomingViewVisible());
    // The disconnect broadcast alone must close the ringing view.
    BroadcastUtil.sendNetworkDisconnectEvent(ctx);
    SwingUtilities.invokeAndWait(() -> { }); // the broadcast is delivered on the event thread
    // closed by the panel itself, before the phone engine is stopped (500 ms later)
    assertFalse(viewContainer().isIncomingViewVisible(), "ringing view still shown after the network loss");
  }

  // helpers

  private static CallLine dialAndConnect(String number) throws Exception {
    // Dials, then waits for INCALL and for the SipCall's audio media. Gain, recording and
    // conference tests read that media as soon as this returns.
    PhoneLineInfo info = new PhoneLineInfo();
    info.setType(8);
    info.setNumberWithClean(number);
    int id = agent.call(number, info);
    CallLine line = agent.getCallLine(id);
    waitFor(() -> line.getState() == CallState.INCALL, "in call with " + number);
    waitFor(() -> callMedia(id) != null, "call audio up");
    return line;
  }

  /** Name and status of a call row in the main window's header. */
  private static String callRow(int line) {
    // activePhonePanels holds one header row per line, indexed by line id.
    Object row = ((Object[]) get(UCChatClient.getInstance().getMainPanel(), "activePhonePanels"))[line];
    // Both labels are read on the event thread; name and status are joined with one space.
    return ClientHarness.onEdt(() -> ((JLabel) get(row, "lblName")).getText() + " " + ((JLabel) get(row, "lblStatus")).getText());
  }

  /** The audio media of the SipCall on a line (SipPhoneService.account.currentCall[line]). */
  private static Object callMedia(int line) {
    try {
      // Follows the private chain agent → service → account → currentCall[line] → audioMedia. It
      // is null while no SipCall sits on that line.
      Object service = field(agent, "mSipPhoneService");
      Object account = field(service, "account");
      Object call = ((Object[]) field(account, "currentCall"))[line];
      return call == null ? null : field(call, "audioMedia");
    } catch (Exception e) {
      // Reflection failures become unchecked, so polling lambdas can call this.
      throw new IllegalStateException(e);
    }
  }

  private static float level(Object media, String name) {
    try {
      // The cast unboxes the Float held in the field.
      return (float) field(media, name);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static Object field(Object o, String name) throws Exception {
    // Walks up the superclass chain, so private fields declared in a parent class are found.
    // NoSuchFieldException is thrown only after Object has been searched.
    for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
      } catch (NoSuchFieldException e) {
        // look further up
      }
    }
    throw new NoSuchFieldException(name);
  }

  private static ViewContainer viewContainer() {
    return UCChatClient.getInstance().getMainPanel().getViewContainer();
  }

  private static PhoneIncomePanel incomePanel() {
    // The incoming-call panel is a private field of the view container.
    return (PhoneIncomePanel) get(viewContainer(), "mPanelIncomePhone");
  }

  /** The clip behind one of SipPhoneService's static players. */
  private static StandInClip clip(String player) throws Exception {
    Field f = SipPhoneService.class.getDeclaredField(player);
    f.setAccessible(true);
    // The players are static fields, so they are read with a null receiver; null means the clip
    // was never loaded.
    Object p = f.get(null);
    assertNotNull(p, player + " not loaded");
    // The clip sits in the player's private "clip" field, which is why it is read by reflection.
    return (StandInClip) field(p, "clip");
  }

  private static Object get(Object o, String name) {
    // Unchecked wrapper for field(), for use inside lambdas and event-thread tasks.
    try {
      return field(o, name);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static File mp3In(File dir) {
    // Takes the first match; listFiles gives no order, and null means the folder could not be
    // listed.
    File[] f = dir.listFiles((d, n) -> n.startsWith("recording-1005") && n.endsWith(".mp3"));
    return f == null || f.length == 0 ? null : f[0];
  }

  /** Rings the client through the stand-in's transport port; returns the reply line. */
  private static String ring(String line) {
    // Sends one "INVITE <line>" text line to the transport port and reads one reply line. Any I/O
    // failure gives null.
    try (Socket s = new Socket("127.0.0.1", sipPort);
         PrintWriter out = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8);
         BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
      // print and flush, because println would end the line with the platform separator instead of
      // CRLF.
      out.print("INVITE " + line + "\r\n");
      out.flush();
      return in.readLine();
    } catch (Exception e) {
      return null;
    }
  }

  private static IntentFilter filter(String action) {
    // Builds a filter for a single action, as the register-success receiver needs.
    IntentFilter f = new IntentFilter();
    f.addAction(action);
    return f;
  }

  private static int count(String text) {
    String all = trace.toString(StandardCharsets.UTF_8);
    int n = 0;
    // Restarts the search one character after each hit, so overlapping matches count: "aa" is
    // found twice in "aaa".
    for (int i = all.indexOf(text); i >= 0; i = all.indexOf(text, i + 1)) {
      n++;
    }
    return n;
  }

  private static String waitForTrace(String regex) throws InterruptedException {
    java.util.regex.Pattern p = java.util.regex.Pattern.compile(regex);
    // Polls the whole trace every 50 ms for up to 10 s. The buffer is cleared only before the
    // engine restart, so text from earlier tests can also match.
    long end = System.currentTimeMillis() + 10000;
    while (System.currentTimeMillis() < end) {
      java.util.regex.Matcher m = p.matcher(trace.toString(StandardCharsets.UTF_8));
      if (m.find()) {
        // Returns group 1 when the pattern has groups, else the whole match; for example the port
        // digits for "listening on".
        return m.groupCount() > 0 ? m.group(1) : m.group();
      }
      Thread.sleep(50);
    }
    throw new AssertionError("not in the SIP trace: " + regex);
  }

  private static void waitFor(BooleanSupplier cond, String what) throws InterruptedException {
    waitFor(cond, what, 10000);
  }

  private static void waitFor(BooleanSupplier cond, String what, long ms) throws InterruptedException {
    long end = System.currentTimeMillis() + ms;
    // The condition is checked before the deadline, so one that is already true returns at once,
    // even with ms 0.
    while (!cond.getAsBoolean()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for: " + what);
      }
      Thread.sleep(50);
    }
  }

  /**
   * Copies every byte written to stderr into the trace buffer, while still passing it on to the
   * real stderr.
   */
  private static final class TeeStream extends OutputStream {
    private final OutputStream a;
    private final OutputStream b;

    TeeStream(OutputStream a, OutputStream b) {
      this.a = a;
      this.b = b;
    }

    @Override
    public void write(int c) throws java.io.IOException {
      a.write(c);
      // Locks the buffer's own monitor, the same lock its toString uses, so readers never see half
      // of a write.
      synchronized (b) {
        b.write(c);
      }
    }

    @Override
    public void write(byte[] buf, int off, int len) throws java.io.IOException {
      a.write(buf, off, len);
      synchronized (b) {
        b.write(buf, off, len);
      }
    }
  }
}

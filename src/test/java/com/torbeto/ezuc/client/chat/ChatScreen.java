/*
 * Test helpers that open chat rooms the way the client does and then inspect them. open and await
 * start a room through AppUtils.startChat and poll until the main panel has registered it and its
 * documentInitial field reads 2. The query methods build small JavaScript snippets and run them in
 * the room's WebView through js, which moves to the JavaFX thread with fx and blocks until a
 * result arrives. Private fields are read through ClientHarness.field. Every wait runs on the
 * calling thread, so callers must not be on the Swing or FX thread when they call these methods.
 */
package com.torbeto.ezuc.client.chat;

import static org.junit.jupiter.api.Assertions.fail;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.chat.roomimpl.BaseChatroom;
import com.torbeto.mobile.ezuc.util.AppUtils;
import com.torbeto.testsupport.ClientHarness;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javafx.application.Platform;

/**
 * What a chat room shows: opens rooms the way the program does (AppUtils.startChat) and reads the
 * room's WebView page (MessageArea) on the JavaFX thread.
 */
final class ChatScreen {

  private ChatScreen() {
  }

  /** Opens the chat as the address book does and waits until its message page has loaded. */
  static BaseChatroom open(String jid) {
    AppUtils.startChat(UCChatClient.context, jid);
    return await(jid);
  }

  /** Waits for the room of jid to be open with its page loaded. */
  static BaseChatroom await(String jid) {
    // The first wait only checks that the main panel knows the room. The lookup is repeated on the
    // EDT on the next line because the poll yields a boolean, not the room.
    ClientHarness.waitFor("room " + jid + " open", 30000,
        () -> UCChatClient.getInstance().getMainPanel().getChatroom(jid) != null);
    BaseChatroom room = (BaseChatroom) ClientHarness.onEdt(() -> UCChatClient.getInstance().getMainPanel().getChatroom(jid));
    MessageArea area = area(room);
    // documentInitial is read by reflection on every poll. A timeout fails the test after taking a
    // screenshot, so the room is only returned once the field equals 2.
    waitUntil("page of " + jid + " loaded", 30000, () -> ClientHarness.field(area, "documentInitial", Integer.class) == 2);
    return room;
  }

  /**
   * Both field readers find private components by name, so renaming mMessageArea or txtMessage in
   * the room class breaks every test that uses them.
   */
  static MessageArea area(BaseChatroom room) {
    return ClientHarness.field(room, "mMessageArea", MessageArea.class);
  }

  static MessageInput input(BaseChatroom room) {
    return ClientHarness.field(room, "txtMessage", MessageInput.class);
  }

  /** Runs a script in the room's page on the FX thread; the result as text (null for null/undefined). */
  static String js(BaseChatroom room, String script) {
    return fx(() -> {
      Object o = area(room).getWebView().getEngine().executeScript(script);
      // WebEngine reports a JavaScript undefined as the text "undefined". Mapping it and null both
      // to Java null lets callers test for a missing element with == null.
      return o == null || "undefined".equals(String.valueOf(o)) ? null : String.valueOf(o);
    });
  }

  /** The text of the message row of packetId, or null when the page has no such row. */
  static String row(BaseChatroom room, String packetId) {
    // Rows are found by the prefix msg_ followed by the packet id. rowWith strips this same prefix
    // with substring(4).
    return js(room, "(function(){var e=document.getElementById('msg_" + packetId + "');return e?e.textContent:null;})()");
  }

  /** The text of the element of id, or null. */
  static String text(BaseChatroom room, String id) {
    return js(room, "(function(){var e=document.getElementById('" + id + "');return e?e.textContent:null;})()");
  }

  static String attr(BaseChatroom room, String id, String name) {
    return js(room, "(function(){var e=document.getElementById('" + id + "');return e?e.getAttribute('" + name + "'):null;})()");
  }

  /** Number of elements of the page matching the CSS selector. */
  static int count(BaseChatroom room, String selector) {
    // The selector is placed inside double quotes in the script, so any quotes inside the selector
    // must be single quotes.
    return Integer.parseInt(js(room, "document.querySelectorAll(\"" + selector + "\").length"));
  }

  /** The packetId of the last message row whose text contains the text, or null. */
  static String rowWith(BaseChatroom room, String text) {
    // forEach overwrites r on every match, so the last matching row in document order wins.
    // substring(4) drops the msg_ prefix, so msg_abc123 gives abc123.
    return js(room, "(function(){var r=null;document.querySelectorAll('[id^=msg_]').forEach(function(e){"
        + "if(e.textContent.indexOf('" + text + "')>=0){r=e.id.substring(4);}});return r;})()");
  }

  static String awaitRow(BaseChatroom room, String packetId) {
    waitUntil("row " + packetId + " shown", 20000, () -> row(room, packetId) != null);
    // The row is read again after the wait, so the text returned is what the page shows at that
    // moment.
    return row(room, packetId);
  }

  /**
   * Queues the supplier on the JavaFX thread and blocks the caller for up to 20 seconds. A thrown
   * supplier error, a timeout and an interrupt all surface as IllegalStateException. A call made
   * from the FX thread itself would wait on a task queued behind it and time out.
   */
  static <T> T fx(Supplier<T> s) {
    CompletableFuture<T> f = new CompletableFuture<>();
    Platform.runLater(() -> {
      try {
        f.complete(s.get());
      } catch (Throwable t) {
        f.completeExceptionally(t);
      }
    });
    try {
      return f.get(20, TimeUnit.SECONDS);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /** Polls off the event thread (the page's reads would block the EDT) every 100 ms. */
  static void waitUntil(String what, long timeoutMs, Supplier<Boolean> condition) {
    long end = System.currentTimeMillis() + timeoutMs;
    // Boolean.TRUE.equals treats a null from the condition as false, so polling continues instead
    // of throwing.
    while (!Boolean.TRUE.equals(condition.get())) {
      if (System.currentTimeMillis() > end) {
        // The screenshot is taken first because fail throws and ends the method.
        ClientHarness.screenshot(what);
        fail("timed out after " + timeoutMs + " ms waiting for: " + what);
      }
      try {
        Thread.sleep(100);
      } catch (InterruptedException e) {
        // The interrupt flag is restored before failing, so the test framework still sees the
        // interruption.
        Thread.currentThread().interrupt();
        fail("interrupted waiting for: " + what);
      }
    }
  }
}

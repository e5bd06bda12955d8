/*
 * Helpers that drive the Swing client the way a user would, and read the in-process server's
 * state, for the settings tests. Clicks and closes are posted to the event thread with
 * invokeLater, so a modal dialog that a click opens never blocks the test thread. The test thread
 * then polls with waitFor, up to WAIT, for the window, pane or state it expects. Server reads copy
 * the JSON while holding the state object's monitor. count wraps a command's handler so that every
 * completed run of that command is counted.
 */
package com.torbeto.ezuc.client.setting;

import static com.torbeto.testsupport.ClientHarness.field;
import static com.torbeto.testsupport.ClientHarness.find;
import static com.torbeto.testsupport.ClientHarness.onEdt;
import static com.torbeto.testsupport.ClientHarness.text;
import static com.torbeto.testsupport.ClientHarness.waitFor;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.component.ToastPanel;
import com.torbeto.testsupport.ClientHarness;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.json.JSONObject;

/** UI and server look-ups of the settings and free-seating tests (menu entries, modal dialogs, option panes, toasts). */
public final class SettingsUi {
  /**
   * Timeout handed to every waitFor in this class.
   */
  public static final long WAIT = 20000;

  private SettingsUi() {
  }

  /** Opens the main menu by its header button, as a user does, and clicks the entry of the i18n key. */
  public static void menu(String key) {
    Object mainPanel = UCChatClient.getInstance().getMainPanel();
    // The header control is a JLabel, which has no doClick, so it has to be opened with a
    // simulated mouse click.
    ClientHarness.mouseClick(field(mainPanel, "btnMenu", JLabel.class));
    JPopupMenu menu = field(mainPanel, "mainMenu", JPopupMenu.class);
    waitFor("main menu shown", WAIT, menu::isShowing);
    // Entries are matched on their translated text, so key must be an i18n key that text()
    // resolves.
    JMenuItem item = find(menu, JMenuItem.class, i -> text(key).equals(i.getText()));
    if (item == null) {
      throw new AssertionError("no menu entry " + key);
    }
    // The popup is hidden and the item clicked on the event thread, later. If the item opens a
    // modal dialog, only the event thread waits on it, not the caller.
    SwingUtilities.invokeLater(() -> {
      menu.setVisible(false);
      item.doClick();
    });
  }

  /** Waits for a showing window of the type and returns it. */
  public static <T extends Window> T await(Class<T> type) {
    // Polls until a window of the type turns up, then looks it up once more for the return value.
    waitFor(type.getSimpleName() + " shown", WAIT, () -> ClientHarness.window(type) != null);
    return ClientHarness.window(type);
  }

  public static void awaitClosed(Window w) {
    waitFor(w.getClass().getSimpleName() + " closed", WAIT, () -> !w.isShowing());
  }

  /** The showing button of a window with the text of the i18n key. */
  public static AbstractButton button(Container root, String key) {
    // The match is exact equality with the translated text of key, not a substring match.
    AbstractButton b = find(root, AbstractButton.class, x -> text(key).equals(x.getText()));
    if (b == null) {
      throw new AssertionError("no button " + key + " in " + root.getClass().getSimpleName());
    }
    return b;
  }

  /**
   * Makes the edits and presses the button in one event, as a user's last edit and click would
   * meet the dialog: a reload broadcast in between would reset the edits.
   */
  public static void editAndPress(Container root, String key, Runnable edits) {
    AbstractButton b = button(root, key);
    // Both steps run in a single event-thread task, so no queued event can run between the last
    // edit and the click.
    SwingUtilities.invokeLater(() -> {
      edits.run();
      b.doClick();
    });
  }

  /** Waits for an option pane whose message contains the text, closes it and returns its message. */
  public static String dismissOptionPane(String contains) {
    // A one-element array, because the lambda cannot assign to a local variable.
    String[] msg = new String[1];
    waitFor("message \"" + contains + "\"", WAIT, () -> {
      for (Window w : Window.getWindows()) {
        if (w instanceof JDialog && w.isShowing()) {
          // Takes any JOptionPane inside the dialog's content pane. The message is compared
          // through String.valueOf, so a non-string message is matched by its toString.
          JOptionPane p = find(((JDialog) w).getContentPane(), JOptionPane.class, x -> true);
          if (p != null && String.valueOf(p.getMessage()).contains(contains)) {
            msg[0] = String.valueOf(p.getMessage());
            // Closes the pane by clicking the first JButton found in it.
            JButton ok = find(p, JButton.class, x -> true);
            // The click is posted to the event thread rather than run from the polling thread.
            SwingUtilities.invokeLater(ok::doClick);
            // Returning true ends the wait, and msg[0] has been set by this point.
            return true;
          }
        }
      }
      return false;
    });
    return msg[0];
  }

  /** Closes a modal dialog later on the event thread (its show may still block the caller). */
  public static void close(Dialog d) {
    SwingUtilities.invokeLater(() -> d.setVisible(false));
  }

  /** The text of the main window's toast (shown or last shown). */
  public static String toast() {
    // Both fields are read reflectively on the event thread. The label keeps its text after the
    // toast hides, so a toast that has already gone can still be read.
    return onEdt(() -> {
      ToastPanel p = field(UCChatClient.getInstance(), "toastPanel", ToastPanel.class);
      return field(p, "lblMessage", JLabel.class).getText();
    });
  }

  /** The server's employee record of an account (a copy, read under the state's lock). */
  public static JSONObject employee(String account) {
    try {
      // Holds the state object's monitor while reading, so the read does not interleave with code
      // that locks the same object.
      synchronized (ClientHarness.server().state()) {
        // Going through toString and parsing again gives a detached JSONObject, so later server
        // changes do not show up in it.
        return new JSONObject(ClientHarness.server().state().employeeByAccount(account).toString());
      }
    } catch (org.json.JSONException e) {
      // Turns the checked JSONException into an unchecked one.
      throw new IllegalStateException(e);
    }
  }

  /** The server's voice configuration of an account. */
  public static JSONObject voiceConfig(String account) {
    // optJSONObject returns null when the record has no voiceConfig object.
    return employee(account).optJSONObject("voiceConfig");
  }

  /** Counts the calls of a server command from now on (each counted once the server has run it). */
  public static AtomicInteger count(String cmd) {
    AtomicInteger n = new AtomicInteger();
    // Wraps the existing handler. The counter goes up in finally, so it counts a run after the
    // handler returns or throws, never before.
    ClientHarness.interceptAction(cmd, original -> req -> {
      try {
        original.handle(req);
      } finally {
        n.incrementAndGet();
      }
    });
    // The counter is live and keeps counting for as long as the interceptor stays installed.
    return n;
  }

}

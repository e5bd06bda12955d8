/*
 * Test helpers that drive the client's main window as a user would. start launches the client and
 * blocks until the window shows and the account is logged in. showTab presses a tab label found by
 * its tooltip, and the entry helpers read the rows of that tab. Context menus open with rightClick
 * and are picked with choose or chooseInShownMenu, while message boxes are found and answered by
 * their text. Every text is looked up by resource key through ClientHarness.text.
 */
package com.torbeto.testsupport;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.component.EntryPanel;
import com.torbeto.ezuc.client.main.MainPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * For the tests of the three list tabs of the main window (contact history, address book,
 * bulletins): a start that waits for the main window and the server session only, opening a tab as
 * the user does (press on its tab label), the shown entry rows, context menus and message boxes.
 */
public final class ListTabs {

  private ListTabs() {
  }

  /**
   * Starts the program with a remembered session of the account and waits for the main window and
   * the server's session. Unlike ClientHarness.startLoggedIn it does not wait for the chat-history
   * sync, which the address book and bulletins do not need.
   */
  public static MainPanel start(String account, String password) {
    // Must come before main, so the remembered login is in place when the client starts.
    ClientHarness.seedRememberedLogin(account, password);
    UCChatClient.main(new String[0]);
    // Both conditions are checked together on each poll, so a window that shows before the session
    // is up keeps the wait going.
    ClientHarness.waitFor("main window of " + account, ClientHarness.START_TIMEOUT_MS,
        () -> ClientHarness.mainWindowShown() && ClientHarness.loggedIn(account));
    // Read only after the wait, when the main window is known to be shown.
    return UCChatClient.getInstance().getMainPanel();
  }

  /** Presses the main window's tab whose tooltip is the text of the key. */
  public static void showTab(MainPanel main, String tooltipKey) {
    String tip = ClientHarness.text(tooltipKey);
    // The tab is matched on its tooltip rather than its text, and the tooltip must equal the
    // resource text exactly.
    JLabel tab = ClientHarness.find(main, JLabel.class, l -> tip.equals(l.getToolTipText()));
    if (tab == null) {
      // The message names the key, not the looked-up text.
      throw new IllegalStateException("no tab " + tooltipKey);
    }
    ClientHarness.mouseClick(tab);
  }

  /** The showing entry rows of a type under root. */
  public static <T extends EntryPanel> List<T> entries(Container root, Class<T> type) {
    // The predicate accepts every component, so the list holds every row of the type that findAll
    // reaches, in that order.
    return ClientHarness.findAll(root, type, e -> true);
  }

  /** The display names of the showing entry rows of a type under root. */
  public static List<String> names(Container root, Class<? extends EntryPanel> type) {
    // Display names are read on the event thread and come back in the order of entries.
    return ClientHarness.onEdt(() -> entries(root, type).stream().map(EntryPanel::getDisplayName)
        .collect(Collectors.toList()));
  }

  /** The showing entry row of the type with that display name, or null. */
  public static <T extends EntryPanel> T entry(Container root, Class<T> type, String name) {
    // If two rows share a name, the first one find meets is returned. A null name throws a
    // NullPointerException as soon as a row is tested.
    return ClientHarness.find(root, type, e -> name.equals(e.getDisplayName()));
  }

  /** A right-button press (the popup trigger on Linux) on a component. */
  public static void rightClick(Component c) {
    // Queued with invokeLater, so this returns before the press is handled, and the caller must
    // wait for the menu as choose does. The press lands at (5, 5) with a click count of 1 and the
    // popup-trigger flag set.
    SwingUtilities.invokeLater(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED,
        System.currentTimeMillis(), InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1, true, MouseEvent.BUTTON3)));
  }

  /** Waits for the popup menu to show and chooses its item with the text of the key. */
  public static void choose(JPopupMenu menu, String itemKey) {
    String label = ClientHarness.text(itemKey);
    // Waits up to 10 seconds. Only the menu's direct children are searched, so an item inside a
    // submenu is not found.
    ClientHarness.waitFor("menu with " + itemKey, 10000, menu::isVisible);
    JMenuItem item = ClientHarness.onEdt(() -> {
      for (Component c : menu.getComponents()) {
        if (c instanceof JMenuItem && label.equals(((JMenuItem) c).getText())) {
          return (JMenuItem) c;
        }
      }
      return null;
    });
    if (item == null) {
      throw new IllegalStateException("no item " + itemKey + " in the menu");
    }
    // The menu is hidden before the item is clicked, so it does not stay open while the item's
    // action runs.
    ClientHarness.onEdt(() -> menu.setVisible(false));
    ClientHarness.click(item);
  }

  /** Waits for a popup menu (built at the click) to show and chooses its item with the text of the key. */
  public static void chooseInShownMenu(String itemKey) {
    ClientHarness.waitFor("a popup menu", 10000, () -> shownMenu() != null);
    choose(shownMenu(), itemKey);
  }

  /** The showing popup menu of any window, or null. */
  public static JPopupMenu shownMenu() {
    return ClientHarness.onEdt(() -> {
      // The first popup found under a showing window wins, so with two menus open the result
      // depends on getWindows order.
      for (java.awt.Window w : java.awt.Window.getWindows()) {
        if (w.isShowing()) {
          JPopupMenu m = ClientHarness.find(w, JPopupMenu.class, x -> true);
          if (m != null) {
            return m;
          }
        }
      }
      return null;
    });
  }

  /** The showing message box (JOptionPane) whose message is the text of the key, or null. */
  public static JOptionPane optionPane(String messageKey) {
    String msg = ClientHarness.text(messageKey);
    JDialog d = ClientHarness.onEdt(() -> {
      for (java.awt.Window w : java.awt.Window.getWindows()) {
        if (w instanceof JDialog && w.isShowing()
            && ClientHarness.find((JDialog) w, JOptionPane.class, p -> msg.equals(String.valueOf(p.getMessage()))) != null) {
          return (JDialog) w;
        }
      }
      return null;
    });
    return d == null ? null : ClientHarness.find(d, JOptionPane.class, p -> true);
  }

  /** Waits for the message box of the key and answers it (JOptionPane.OK_OPTION, ...). */
  public static void answer(String messageKey, int option) {
    // Waits up to 10 seconds, then looks the pane up again, because the wait keeps only a boolean.
    ClientHarness.waitFor("message " + messageKey, 10000, () -> optionPane(messageKey) != null);
    JOptionPane p = optionPane(messageKey);
    // Setting the value fires JOptionPane's value change, which closes a dialog made by
    // JOptionPane and makes its show call return this option.
    ClientHarness.onEdt(() -> p.setValue(option));
  }
}

/*
 * Gives data-layer tests a private user home and the client's databases prepared as at start, plus
 * helpers to catch broadcasts and wait for them. openDatabases calls useFreshHome itself, then
 * loads preferences and builds both databases in a fixed order. listen and await work as a pair:
 * the first collects intents and the second polls until enough have arrived.
 */
package com.torbeto.testsupport;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.util.simulate.BroadcastReceiver;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Intent;
import com.torbeto.ezuc.client.util.simulate.IntentFilter;
import com.torbeto.mobile.ezuc.db.UCDBHelper;
import com.torbeto.mobile.ezuc.db.UserDatabase;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The data layer's tests: a fresh ~/ucChatClient per test class (the client keeps its preference
 * file and both HSQLDB databases there), opened the way UCChatClient.main opens them, without the
 * windows. Call {@link #useFreshHome()} before any class that reads user.home at load time.
 */
public final class LocalDataHome {

  private LocalDataHome() {
  }

  /** Points user.home at a new empty folder (under target/ when run by the build) and returns it. */
  public static File useFreshHome() throws IOException {
    File target = new File("target");
    // target exists when the build runs from the project folder; otherwise the system temp folder
    // is used. Each call makes a new folder, and none is deleted here.
    File home = (target.isDirectory() ? Files.createTempDirectory(target.toPath(), "data-home")
        : Files.createTempDirectory("uc-data-home")).toFile().getAbsoluteFile();
    // Only code that reads user.home after this point sees the new folder.
    System.setProperty("user.home", home.getAbsolutePath());
    return home;
  }

  /**
   * The start path's data steps (UCChatClient.main): preferences loaded, the UC database created
   * at version 167 and the user database at version 2. Server API level 31 (the stand-in
   * server's), which the managers consult before they use the newer tables.
   */
  public static Context openDatabases() throws IOException {
    useFreshHome();
    Context ctx = UCChatClient.context;
    PreferencesUtil.load();
    PreferencesUtil.setApi(ctx, "31");
    UCDBHelper helper = UCDBHelper.getDB(ctx);
    // onCreate is called by hand on the writable database, and the version is recorded afterwards.
    helper.onCreate(helper.getWritableDatabase());
    PreferencesUtil.setUCDatabaseVersion(167);
    // Upgrades the user database from the version stored in the preferences to 2, passing null as
    // the database argument.
    UserDatabase.getDB(ctx).onUpgrade(null, PreferencesUtil.getUserDatabaseVersion(), 2);
    PreferencesUtil.setUserDatabaseVersion(2);
    return ctx;
  }

  /** Registers a receiver on ctx for the actions and returns the list it fills. */
  public static List<Intent> listen(Context ctx, String... actions) {
    // Synchronized because the receiver may add intents from another thread while the test reads
    // the list.
    final List<Intent> received = Collections.synchronizedList(new ArrayList<Intent>());
    IntentFilter filter = new IntentFilter();
    for (String action : actions) {
      filter.addAction(action);
    }
    ctx.registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        received.add(intent);
      }
    }, filter);
    return received;
  }

  /** Polls until the condition holds or the time is up; returns its last value. */
  public static boolean await(BooleanSupplier condition, long millis) throws InterruptedException {
    long deadline = System.currentTimeMillis() + millis;
    while (!condition.getAsBoolean()) {
      // After the deadline the condition is checked once more, so a change during the last sleep
      // still counts. With millis 100, it is polled every 20 ms, about six times.
      if (System.currentTimeMillis() > deadline) {
        return condition.getAsBoolean();
      }
      Thread.sleep(20);
    }
    return true;
  }
}

package com.torbeto.mobile.ezuc.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torbeto.ezuc.bean.web.LiteSite;
import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.sqlite.SQLiteDatabaseImpl;
import com.torbeto.mobile.ezuc.manager.SiteManager;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.testsupport.LocalDataHome;

import java.io.File;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Job 1/2: the program's start (UCChatClient.main) creates both HSQLDB databases under
 * ~/ucChatClient/db, records their versions, and what is stored is there after they are reopened.
 */
class StartCreatesDatabasesTest {

  @Test
  @Timeout(120)
  void job1_startCreatesBothDatabasesAndReadsThemBack() throws Exception {
    File home = LocalDataHome.useFreshHome();
    Context ctx = UCChatClient.context;
    // another client started on this machine must not end this JVM through the single-instance check
    PreferencesUtil.load();
    PreferencesUtil.setMultipleApplicationInstance(true);

    UCChatClient.main(new String[0]);

    assertEquals(167, PreferencesUtil.getUCDatabaseVersion());
    assertEquals(2, PreferencesUtil.getUserDatabaseVersion());
    File dbDir = new File(home, "ucChatClient/db");
    assertTrue(new File(dbDir, "ucChatClient.db.script").exists());
    assertTrue(new File(dbDir, "ucUserData.db.script").exists());
    assertTrue(UCDBHelper.getDB(ctx).getReadableDatabase() instanceof SQLiteDatabaseImpl,
        "the HSQLDB database, not the null fallback");

    SiteManager.parseSiteListResult(ctx, new JSONArray(
        "[{\"id\":1,\"name\":\"Taipei HQ\",\"prefix\":\"\",\"outboundPrefix\":\"0\"},"
            + "{\"id\":2,\"name\":\"Tokyo Branch\",\"prefix\":\"8\",\"outboundPrefix\":\"9\"}]"));
    UserDatabase.getDB(ctx).disableNotification("chatroom_sales");
    UserDatabase.getDB(ctx).savePendingMessage("chatroom_sales", "draft reply");

    // what exit does (UCChatClient:815-816), then the next start's getDB
    UCDBHelper.closeDatabase(ctx);
    UserDatabase.closeDatabase(ctx);

    LiteSite tokyo = UCDBSite.getSite(ctx, 2);
    assertNotNull(tokyo);
    assertEquals("Tokyo Branch", tokyo.getName());
    assertEquals("9", tokyo.getOutboundPrefix());
    assertEquals(2, UCDBSite.getSitesCount(ctx));
    assertTrue(UserDatabase.getDB(ctx).isDisableNotification("chatroom_sales"));
    assertFalse(UserDatabase.getDB(ctx).isDisableNotification("chatroom_support"));
    assertEquals("draft reply", UserDatabase.getDB(ctx).getPendingMessage("chatroom_sales"));
  }
}

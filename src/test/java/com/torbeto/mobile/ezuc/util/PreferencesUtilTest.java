package com.torbeto.mobile.ezuc.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.testsupport.LocalDataHome;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Job 1's settings store: PreferencesUtil over Editor, the file ~/ucChatClient/ucpref.properties.
 */
class PreferencesUtilTest {

  private static File appRoot;

  @BeforeAll
  static void freshHome() throws Exception {
    appRoot = new File(LocalDataHome.useFreshHome(), "ucChatClient");
  }

  @Test
  void job1_settingsSurviveRestartAndSecretsAreNotStoredPlain() throws Exception {
    Context ctx = UCChatClient.context;
    PreferencesUtil.load();
    PreferencesUtil.setLoginInfo(ctx, "alice", "alice123");
    PreferencesUtil.setTimeStamp(ctx, "employee.getDeletedJidList.TimeStamp", 1700000000123L);
    PreferencesUtil.setUCDatabaseVersion(167);
    PreferencesUtil.addToGeneralBookCollapseList(ctx, "Sales");

    // the next start reads the file again
    PreferencesUtil.load();

    assertEquals("alice", PreferencesUtil.getLoginID(ctx));
    assertEquals("alice123", PreferencesUtil.getLoginPWD(ctx));
    assertEquals(1700000000123L, PreferencesUtil.getTimeStamp(ctx, "employee.getDeletedJidList.TimeStamp"));
    assertEquals(-1L, PreferencesUtil.getTimeStamp(ctx, "group.getMyGroupList.20150921.TimeStamp"));
    assertEquals(167, PreferencesUtil.getUCDatabaseVersion());
    assertTrue(PreferencesUtil.isGeneralBookGroupCollapsed(ctx, "Sales"));
    assertFalse(PreferencesUtil.isGeneralBookGroupCollapsed(ctx, "Engineering"));

    String stored = new String(Files.readAllBytes(new File(appRoot, "ucpref.properties").toPath()),
        StandardCharsets.ISO_8859_1);
    assertFalse(stored.contains("alice123"), "the password is stored encrypted");
  }

  @Test
  void job1_oldPlainPreferenceFileIsMigratedAndDeleted() throws Exception {
    File newFile = new File(appRoot, "ucpref.properties");
    newFile.delete();
    File oldFile = new File(appRoot, "uc-chatclient.properties");
    Properties old = new Properties();
    old.setProperty(PreferencesUtil.WEB_LOGIN_ID, "bob");
    old.setProperty(PreferencesUtil.WEB_LOGIN_PWD, "bob123");
    old.setProperty("application.multipleInstance", "true");
    try (FileOutputStream out = new FileOutputStream(oldFile)) {
      old.store(out, null);
    }

    PreferencesUtil.load();

    Context ctx = UCChatClient.context;
    assertEquals("bob", PreferencesUtil.getLoginID(ctx));
    assertEquals("bob123", PreferencesUtil.getLoginPWD(ctx));
    assertTrue(PreferencesUtil.isMultipleApplicationInstance());
    assertFalse(oldFile.exists(), "the old plain file is deleted");
    assertTrue(newFile.exists());
    String stored = new String(Files.readAllBytes(newFile.toPath()), StandardCharsets.ISO_8859_1);
    assertFalse(stored.contains("bob123"), "migrated values are encrypted");
  }
}

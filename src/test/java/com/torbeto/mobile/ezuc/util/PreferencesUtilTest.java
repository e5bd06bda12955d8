/*
 * Writes a login through PreferencesUtil into a fresh home and reloads the file as a new start
 * would. It then checks that the password comes back intact while its plain text is absent from
 * ucpref.properties.
 */
package com.torbeto.mobile.ezuc.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.testsupport.LocalDataHome;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * The settings store: PreferencesUtil over Editor, the file ~/ucChatClient/ucpref.properties.
 */
class PreferencesUtilTest {

  @Test
  void rule_valuesAreNotStoredInPlainText() throws Exception {
    // The program keeps its ucChatClient directory under the home that useFreshHome returns.
    File appRoot = new File(LocalDataHome.useFreshHome(), "ucChatClient");
    Context ctx = UCChatClient.context;
    PreferencesUtil.load();
    PreferencesUtil.setLoginInfo(ctx, "alice", "alice123");

    // the next start reads the file again
    PreferencesUtil.load();

    assertEquals("alice123", PreferencesUtil.getLoginPWD(ctx));
    // ISO-8859-1 maps every byte to exactly one character, so the raw file can be searched for the
    // ASCII password whatever else it contains.
    String stored = new String(Files.readAllBytes(new File(appRoot, "ucpref.properties").toPath()),
        StandardCharsets.ISO_8859_1);
    assertFalse(stored.contains("alice123"), "the password is stored encrypted");
  }
}

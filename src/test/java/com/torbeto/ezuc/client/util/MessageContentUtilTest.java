/*
 * Renders one reassign notice three times, signed in as the transferor, then as the transferee,
 * then as a third account. Each sign-in changes only the stored user info, so the same message and
 * context give each reader's own text.
 */
package com.torbeto.ezuc.client.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.testsupport.LocalDataHome;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

/**
 * The text a customer room shows for the server's notices (MessageContentUtil.convertMessage).
 */
class MessageContentUtilTest {

  @Test
  void systemReassign_tellsTheTransferorAndTheTransfereeEachTheirOwnText() throws Exception {
    Context ctx = LocalDataHome.openDatabases();
    Message msg = new Message();
    // The notice type under test. The content below carries the two account names that the
    // signed-in user is compared against.
    msg.setMsgType(315);
    msg.setContent("{\"transferor\":\"amy\",\"transferee\":\"bob\"}");

    signIn(ctx, 1L, "amy");
    assertEquals(I18NUtil.getString("customer_notice_sys_reassign_from_you"), text(ctx, msg));

    signIn(ctx, 2L, "bob");
    assertEquals(I18NUtil.getString("customer_notice_sys_reassign_to_you"), text(ctx, msg));

    // an agent who neither held nor got the customer is told neither
    signIn(ctx, 3L, "carol");
    // Not involved in the reassign, so the notice is rendered as an empty string.
    assertEquals("", text(ctx, msg));
  }

  /** The notice text, without the padding that system notices get around it. */
  private static String text(Context ctx, Message msg) {
    // trim strips the padding, so the empty-string case compares equal.
    return MessageContentUtil.convertMessage(ctx, msg, new HashMap<>(), false).trim();
  }

  private static void signIn(Context ctx, long id, String account) {
    LiteContact self = new LiteContact();
    self.setId(id);
    // The content names bare accounts, while the signed-in identity is a full jid with a domain.
    self.setJid(account + "@chat.example");
    PreferencesUtil.setUserInfo(ctx, self);
  }
}

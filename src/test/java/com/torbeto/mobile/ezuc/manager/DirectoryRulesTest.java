/*
 * Builds one small directory in fresh local databases before all tests, then checks what the
 * managers derive from it: dial prefixes, number matches, contact names and jid kinds. The setup
 * runs in a fixed order. Sites come first, then outbound prefixes that refer to them by siteId,
 * then employees that refer to both, and last the logged-in user, whose own prefix choice the dial
 * rules read. All tests share this state and some change it (the active PBX site, the prefix list,
 * departed employees), so tests that depend on the active site set it themselves.
 */
package com.torbeto.mobile.ezuc.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.mobile.ezuc.db.UCDBContact;
import com.torbeto.mobile.ezuc.db.UCDBSite;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.testsupport.LocalDataHome;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The directory the sync stores (sites, outbound prefixes, employees, departed employees) and the
 * rules that dialling and number lookup take from it: OutboundPrefixManager, PhoneMatcher over
 * UCDBContact, ContactManager names, JidUtil.
 */
class DirectoryRulesTest {

  /**
   * Site 1 has an empty extension prefix and outbound prefix "0". Site 2's extensions are dialled
   * behind "8", and its outbound prefix is "9".
   */
  private static final String SITES = "[{\"id\":1,\"name\":\"Taipei HQ\",\"prefix\":\"\",\"outboundPrefix\":\"0\"},"
      + "{\"id\":2,\"name\":\"Tokyo Branch\",\"prefix\":\"8\",\"outboundPrefix\":\"9\"}]";

  /**
   * Each site has one defaultRule entry with order 1 and one other entry. PREFIX_2 is the site-1
   * entry that the first employee in EMPLOYEES picked through outboundPrefixId 2.
   */
  private static final String PREFIX_1 = "{\"id\":1,\"name\":\"Local\",\"siteId\":1,\"prefix\":\"0\",\"meetmePrefix\":\"*8\",\"order\":1,\"defaultRule\":true}";
  private static final String PREFIX_2 = "{\"id\":2,\"name\":\"International\",\"siteId\":1,\"prefix\":\"002\",\"meetmePrefix\":\"*6\",\"order\":2,\"defaultRule\":false}";
  private static final String PREFIX_3 = "{\"id\":3,\"name\":\"Tokyo\",\"siteId\":2,\"prefix\":\"9\",\"meetmePrefix\":\"*7\",\"order\":1,\"defaultRule\":true}";
  private static final String PREFIX_4 = "{\"id\":4,\"name\":\"Tokyo Intl\",\"siteId\":2,\"prefix\":\"9010\",\"meetmePrefix\":\"*7\",\"order\":2,\"defaultRule\":false}";

  // as the employee list carries them; extList entries are "<site prefix>_<ext>"
  private static final String EMPLOYEES = "[{\"id\":1,\"jid\":\"alice@torbeto.com\",\"account\":\"alice\",\"surName\":\"Chen\","
      + "\"givenName\":\"Alice\",\"dispName\":\"Alice Chen\",\"ext\":\"1001\",\"extList\":[\"_1001\"],\"siteId\":1,"
      + "\"telephones\":[{\"type\":\"OFFICE\",\"number\":\"0227001001\"},{\"type\":\"MOBILE\",\"number\":\"0912000001\"}],"
      + "\"outboundPrefixId\":2,\"outboundPrefixList\":[{\"siteId\":1,\"outboundPrefixId\":2,\"siteOutboundPrefixId\":2}]},"
      + "{\"id\":2,\"jid\":\"bob@torbeto.com\",\"account\":\"bob\",\"surName\":\"Wang\",\"givenName\":\"Bob\","
      + "\"dispName\":\"Bob Wang\",\"ext\":\"8002\",\"extList\":[\"8_8002\"],\"siteId\":2,"
      + "\"telephones\":[{\"type\":\"MOBILE\",\"number\":\"0912000002\"}]},"
      + "{\"id\":3,\"jid\":\"carol@torbeto.com\",\"account\":\"carol\",\"givenName\":\"Carol\",\"siteId\":1}]";

  /**
   * Opened once in syncDirectory and shared by every test, so a change one test makes is seen by
   * the tests that run after it.
   */
  private static Context ctx;

  @BeforeAll
  static void syncDirectory() throws Exception {
    ctx = LocalDataHome.openDatabases();
    // Sites are parsed before prefixes and employees, because both refer to sites by id.
    SiteManager.parseSiteListResult(ctx, new JSONArray(SITES));
    OutboundPrefixManager.parseOutboundPrefixListResult(ctx,
        new JSONArray("[" + PREFIX_1 + "," + PREFIX_2 + "," + PREFIX_3 + "," + PREFIX_4 + "]"));
    for (LiteContact contact : ContactManager.parseLiteContactsJson(new JSONArray(EMPLOYEES))) {
      ContactManager.setWSContact(ctx, contact, 0, 1);
    }
    // logged in as alice
    PreferencesUtil.setUserJid(ctx, "alice@torbeto.com");
  }

  @Test
  void dialRule_myOwnSitePrefixThenSiteDefaultThenZero() {
    // The user's outboundPrefixList entry is for site 1 with id 2, so from site 1 the chosen
    // PREFIX_2 is expected to win over site 1's default PREFIX_1, giving "002" and "*6".
    PreferencesUtil.setSipUsePbxSite(ctx, "1");
    assertEquals("002", OutboundPrefixManager.getOutboundPrefix(ctx), "my own prefix for the site I dial from");
    assertEquals("*6", OutboundPrefixManager.getMeetmePrefix(ctx));

    PreferencesUtil.setSipUsePbxSite(ctx, "2");
    // my own prefix belongs to site 1: never used from site 2, the site's default rule is
    assertEquals("9", OutboundPrefixManager.getOutboundPrefix(ctx));
    // The meet-me prefix is expected from the same entry as the dial prefix, here PREFIX_3's "*7".
    assertEquals("*7", OutboundPrefixManager.getMeetmePrefix(ctx));

    // Site 7 has neither a site row nor prefix rows. The expected fallbacks are "0" for dialling
    // and "8" for meet-me.
    PreferencesUtil.setSipUsePbxSite(ctx, "7");
    assertEquals("0", OutboundPrefixManager.getOutboundPrefix(ctx), "an unknown site dials with 0");
    assertEquals("8", OutboundPrefixManager.getMeetmePrefix(ctx));
  }

  @Test
  void outboundPrefixSync_fullListDropsWhatTheServerNoLongerHas() throws Exception {
    // Makes site 2 the user's only PBX site. At this point site 2 holds PREFIX_3 and PREFIX_4.
    PreferencesUtil.setSipMyPbxSiteList(ctx, "[{\"id\":2,\"name\":\"Tokyo Branch\"}]");
    assertTrue(OutboundPrefixManager.prefixSelectionEnabled(ctx), "two prefixes at my site: the user chooses");

    // A full list without PREFIX_4 and with PREFIX_3 only renamed. PREFIX_3's prefix and
    // defaultRule stay as they were, so tests that run later still see "9" as site 2's default.
    OutboundPrefixManager.parseOutboundPrefixListResult(ctx,
        new JSONArray("[" + PREFIX_1 + "," + PREFIX_2 + "," + PREFIX_3.replace("\"Tokyo\"", "\"Tokyo City\"") + "]"));

    // The expected result of the resync: id 4 is gone, id 3 is updated in place, three rows remain
    // (ids 1, 2, 3), and site 2 is left with one prefix, so there is nothing to choose.
    assertNull(UCDBSite.getOutboundPrefix(ctx, 4));
    assertEquals("Tokyo City", UCDBSite.getDefaultOutboundPrefix(ctx, 2).getName());
    assertEquals(3, UCDBSite.getAllOutboundPrefixs(ctx).size());
    assertFalse(OutboundPrefixManager.prefixSelectionEnabled(ctx));
  }

  @Test
  void phoneMatch_extensionFirstThenOtherSiteThenStoredNumberElseNothing() {
    // Site 1 dials here, and its extension prefix is empty, so its extensions are dialled bare.
    PreferencesUtil.setSipUsePbxSite(ctx, "1");

    // "1001" is the extList entry "_1001" with site 1's empty prefix in front, so it is expected
    // to match as the employee's own extension (EMP_EXT).
    PhoneMatcherResult ext = PhoneMatcher.match(ctx, "1001", true);
    assertNotNull(ext);
    assertEquals("alice@torbeto.com", ext.getTargetJid());
    assertEquals(PhoneMatcherResult.MatchType.EMP_EXT, ext.getMatchType());

    // another site's extension is dialled with that site's prefix
    PhoneMatcherResult otherSite = PhoneMatcher.match(ctx, "88002", true);
    // "88002" splits into site 2's prefix "8" and the ext "8002" from the extList entry "8_8002",
    // so the result is expected to name site 2 as the target site.
    assertNotNull(otherSite);
    assertEquals("bob@torbeto.com", otherSite.getTargetJid());
    assertEquals(Long.valueOf(2), otherSite.getTargetSiteId());

    // "0912000002" is the MOBILE entry in the second employee's telephones, so the match is on a
    // stored number (EMPLOYEE) rather than an extension.
    PhoneMatcherResult mobile = PhoneMatcher.match(ctx, "0912000002", false);
    assertNotNull(mobile);
    assertEquals("bob@torbeto.com", mobile.getTargetJid());
    assertEquals(PhoneMatcherResult.MatchType.EMPLOYEE, mobile.getMatchType());

    // dialled out with an outbound prefix in front
    assertEquals("alice@torbeto.com", UCDBContact.getMatchedContactJidByPhoneNo(ctx, "0020227001001", true));

    // No ext, telephone or site prefix in the fixture forms "0277777777", so null is expected, not
    // an empty result.
    assertNull(PhoneMatcher.match(ctx, "0277777777", false), "an unknown number matches nobody");
  }

  @Test
  void departedContact_keepsFullNameAndSyncKey() throws Exception {
    // This employee never appears in EMPLOYEES; only the departed-list entry brings its name in.
    String jid = "olivia@torbeto.com";
    // The list holds one employee unknown to the directory and one that syncDirectory stored. The
    // last argument is the server time that the sync keeps as this list's key, asserted below.
    DeletedContactManager.parseDeletedJidList(ctx, new JSONArray(
        "[{\"jid\":\"olivia@torbeto.com\",\"surName\":\"Huang\",\"givenName\":\"Olivia\",\"otherName\":\"Ollie\"},"
            + "{\"jid\":\"carol@torbeto.com\",\"givenName\":\"Carol\"}]"), 1700000000000L);

    // The expected full name is givenName, surName and otherName joined by spaces in that order.
    // The map argument is null, so the name cannot come from a passed-in contact map.
    assertEquals("Olivia Huang Ollie", ContactManager.getContactFullName(ctx, (Map<String, LiteContact>) null, jid),
        "the full name of a departed employee, not the short one");
    // This removes a contact that syncDirectory stored; no other test in the class reads it.
    assertNull(UCDBContact.getContactByJid(ctx, "carol@torbeto.com"), "a departed employee leaves the directory");
    assertEquals(1700000000000L, PreferencesUtil.getTimeStamp(ctx, "employee.getDeletedJidList.TimeStamp"));
  }

  @Test
  void jidKinds_areTellApartAsTheSyncStoresThem() {
    // Each sample carries a prefix, or a domain part after "@", that marks a kind other than
    // employee.
    List<String> notEmployees = List.of("chatroom_5", "conferenceroom_9", "3@location.torbeto.com",
        "42@externalcontact", "wechat_abc", "bc@apiuser.torbeto.com", "0912000001@phonenumber");
    for (String jid : notEmployees) {
      assertFalse(JidUtil.isEmployeeJid(jid), jid);
    }
    assertTrue(JidUtil.isEmployeeJid("alice@torbeto.com"));
    assertTrue(JidUtil.isChatConfJid("conferenceroom_9"));
    assertTrue(JidUtil.isCustomerJid("x@social.torbeto.com"));
    // The numeric part before "@externalcontact" comes back as the long 42. trimPhoneNumber
    // likewise keeps the part before "@phonenumber".
    assertEquals(42L, JidUtil.trimExternalContactId("42@externalcontact"));
    assertEquals("0912000001", JidUtil.trimPhoneNumber("0912000001@phonenumber"));
    // Only the location-domain jid should count as a location jid, so the two results must differ.
    assertNotEquals(JidUtil.isLocationJid("alice@torbeto.com"), JidUtil.isLocationJid("3@location.torbeto.com"));
  }
}

/*
 * Stores two employees and three customers once, through the same parsing and storing path the
 * sync uses. It then checks two local queries: the address book grouped by department, and the
 * customer search by nickname.
 */
package com.torbeto.mobile.ezuc.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.LiteCustomer;
import com.torbeto.ezuc.client.addressbook.AddressBookGroup;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.testsupport.LocalDataHome;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The local searches over stored data: the address book listed by department, and the customers
 * found by nickname.
 */
class DirectoryAndCustomerSearchTest {

  // one employee without a department, as the employee list may carry one
  private static final String EMPLOYEES = "[{\"id\":1,\"jid\":\"alice@torbeto.com\",\"account\":\"alice\",\"givenName\":\"Alice\","
      + "\"dispName\":\"Alice Chen\",\"ext\":\"1001\",\"extList\":[\"_1001\"],\"siteId\":1,\"departmentNamePath\":\"Sales\"},"
      + "{\"id\":2,\"jid\":\"carol@torbeto.com\",\"account\":\"carol\",\"givenName\":\"Carol\",\"dispName\":\"Carol Lin\","
      + "\"ext\":\"1003\",\"extList\":[\"_1003\"],\"siteId\":1}]";

  /**
   * Filled once in storeData and shared by both tests, which only read from it.
   */
  private static Context ctx;

  @BeforeAll
  static void storeData() throws Exception {
    ctx = LocalDataHome.openDatabases();
    // Each parsed contact is stored one at a time; the second employee has no departmentNamePath.
    for (LiteContact contact : ContactManager.parseLiteContactsJson(new JSONArray(EMPLOYEES))) {
      ContactManager.setWSContact(ctx, contact, 0, 1);
    }
    UCDBCustomer.addCustomer(ctx, customer("cust_amy1", "Amy Wu"));
    // The lower-case nickname checks that the search below matches "amy" regardless of case.
    UCDBCustomer.addCustomer(ctx, customer("cust_amy2", "amy chang"));
    UCDBCustomer.addCustomer(ctx, customer("cust_ben", "Ben Ho"));
  }

  @Test
  void addressBookListsEmployeesWithAndWithoutDepartment() {
    // An empty search text lists every stored contact.
    List<AddressBookGroup<LiteContact>> groups = UCDBContact.getContactsOrderByGroup(ctx, "", -1, null);

    List<String> jids = new ArrayList<String>();
    for (AddressBookGroup<LiteContact> group : groups) {
      for (LiteContact contact : group.getDataList()) {
        jids.add(contact.getJid());
      }
    }
    // The employee without a department lands in a group with a null id that comes first, before
    // Sales; a third group, named # in the message, also appears.
    assertEquals(3, groups.size(), "no-department group, Sales and #");
    assertNull(groups.get(0).getId());
    assertEquals("Sales", groups.get(1).getId());
    assertTrue(jids.contains("alice@torbeto.com") && jids.contains("carol@torbeto.com"));
  }

  @Test
  void customerSearchFindsEveryMatchingAccount() {
    // "amy" matches both nicknames that contain it and not the third one; their order is not
    // fixed, so both ids are checked only by prefix.
    List<String> ids = UCDBCustomer.findCustomerIds(ctx, "amy");

    assertEquals(2, ids.size());
    assertTrue(ids.get(0).startsWith("cust_amy") && ids.get(1).startsWith("cust_amy"));
  }

  /**
   * Only the account and nickname are set, the two fields the search needs.
   */
  private static LiteCustomer customer(String account, String nickname) {
    LiteCustomer customer = new LiteCustomer();
    customer.setAccount(account);
    customer.setNickname(nickname);
    return customer;
  }
}

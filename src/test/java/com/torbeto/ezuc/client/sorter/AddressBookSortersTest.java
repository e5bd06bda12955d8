/*
 * Stores three contacts in the local database and signs in as the one whose department path ends
 * in Support. It then checks two orders. Department group ids are sorted relative to the signed-in
 * user's department. Contacts are sorted by full name without regard to letter case, and a contact
 * with no name falls back to its jid.
 */
package com.torbeto.ezuc.client.sorter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.client.addressbook.AddressBookGroup;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.testsupport.LocalDataHome;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.junit.jupiter.api.Test;

/**
 * The address book's order (AddressBookPanel): my own department first, then the departments
 * nearest to it, locations last; the people in a group by full name.
 */
class AddressBookSortersTest {

  @Test
  void addressBookOrder_myDepartmentFirstLocationsLastPeopleByFullName() throws Exception {
    Context ctx = LocalDataHome.openDatabases();
    List<LiteContact> people = ContactManager.parseLiteContactsJson(new JSONArray(
        "[{\"id\":5,\"jid\":\"emma@torbeto.com\",\"givenName\":\"emma\",\"surName\":\"Zhou\",\"departmentNamePath\":\"Demo/Engineering/Support\"},"
            + "{\"id\":4,\"jid\":\"david@torbeto.com\",\"givenName\":\"David\",\"surName\":\"Lin\"},"
            + "{\"id\":6,\"jid\":\"frank@torbeto.com\"}]"));
    for (LiteContact contact : people) {
      // Every parsed contact is stored before sorting, since the sorters are built on the same
      // context.
      ContactManager.setWSContact(ctx, contact, 0, 1);
    }
    // The signed-in user's jid decides which department counts as "mine", through the path stored
    // on that contact.
    PreferencesUtil.setUserJid(ctx, "emma@torbeto.com");

    List<AddressBookGroup<LiteContact>> groups = new ArrayList<>();
    // The ids are listed in scrambled order so the assertion tests the sorter and not the input
    // order. Each id also serves as the group's name.
    for (String id : new String[] { "location", "Other Co", "Demo/Sales", "Demo/Engineering",
        "Demo/Engineering/Support/Tier2", "Demo/Engineering/Support" }) {
      groups.add(new AddressBookGroup<LiteContact>(id, id));
    }
    Collections.sort(groups, new DepartmentContactListSorter(ctx));
    List<String> order = new ArrayList<>();
    groups.forEach(g -> order.add(g.getId()));
    // Traced: Support is an exact match with the user's path, Tier2 sits below it, Engineering is
    // its parent, Sales shares the root, Other Co shares nothing, and location comes last.
    assertEquals(List.of("Demo/Engineering/Support", "Demo/Engineering/Support/Tier2", "Demo/Engineering",
        "Demo/Sales", "Other Co", "location"), order);

    List<LiteContact> sorted = new ArrayList<>(people);
    // Only the contact with just a jid has no given name or surname.
    Collections.sort(sorted, new LiteContactListGenericSorter());
    List<String> names = new ArrayList<>();
    sorted.forEach(c -> names.add(ContactManager.getContactFullName(c)));
    // letter case does not matter; a person without a name sorts by the name in the jid
    assertEquals(List.of("David Lin", "emma Zhou", "frank"), names);
  }
}

/*
 * Calls the two sync tasks' run() directly on the test thread against shared fresh databases, then
 * checks the rows they store and the timestamp keys they leave in preferences. The employee test
 * drives one sequence from the first full pass into an incremental pass, so its three runs must
 * stay in that order.
 */
package com.torbeto.mobile.ezuc.manager.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Intent;
import com.torbeto.mobile.ezuc.db.UCDBContact;
import com.torbeto.mobile.ezuc.db.UCDBGroup;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.testsupport.LocalDataHome;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The sync's tasks for the address book (GetContactDataTask) and my groups (GetGroupDataTask): what
 * they store, the incremental keys they keep, and their leaving the TaskController when done.
 */
class DirectorySyncTasksTest {

  /**
   * The preference keys under which the tasks keep their sync timestamps, read back by the
   * assertions.
   */
  private static final String EMPLOYEE_KEY = "employee.getEmployeeList.TimeStamp.20200730";
  private static final String GROUP_KEY = "group.getMyGroupList.20150921.TimeStamp";

  private static Context ctx;

  @BeforeAll
  static void open() throws Exception {
    ctx = LocalDataHome.openDatabases();
  }

  @Test
  @Timeout(30)
  void employeeSync_firstFullPassSeedsTheKeyThenIncrementalPassesTakeTheRequestsKey() throws Exception {
    JSONArray page = new JSONArray("[{\"id\":2,\"jid\":\"bob@torbeto.com\",\"account\":\"bob\",\"givenName\":\"Bob\","
        + "\"surName\":\"Wang\",\"ext\":\"1002\",\"extList\":[\"_1002\"],\"siteId\":1,\"lastUpdateTime\":900}]");
    // The databases are fresh, so the first full address-book pass cannot have finished yet.
    assertTrue(!PreferencesUtil.isAddressBookSyncDone(ctx));

    // Arguments: the page, an empty request object (no timeStamp, as on a full pass) and the
    // server time 1000.
    new GetContactDataTask(ctx, page, new JSONObject(), 1000L).run();
    assertNotNull(UCDBContact.getContactByJid(ctx, "bob@torbeto.com"));
    // 1000 ms server time plus 5000 ms gives 6000.
    assertEquals(6000L, PreferencesUtil.getTimeStamp(ctx, EMPLOYEE_KEY), "first pass: server time + 5 s");

    // the empty page ends the first pass; the key stays until the incremental passes
    new GetContactDataTask(ctx, new JSONArray(), new JSONObject(), 2000L).run();
    assertTrue(PreferencesUtil.isAddressBookSyncDone(ctx));
    assertEquals(6000L, PreferencesUtil.getTimeStamp(ctx, EMPLOYEE_KEY));

    // A request that carried timeStamp 7000, answered at server time 8000 with an empty page. The
    // key must become 7000, not 8000 + 5000.
    new GetContactDataTask(ctx, new JSONArray(), new JSONObject("{\"timeStamp\":7000}"), 8000L).run();
    assertEquals(7000L, PreferencesUtil.getTimeStamp(ctx, EMPLOYEE_KEY), "incremental: the key the request asked from");
  }

  @Test
  @Timeout(30)
  void groupSync_storesGroupsAndLeavesTheTaskControllerEvenWhenEmpty() throws Exception {
    // Registered before the task runs, so the change broadcast is caught.
    List<Intent> changed = LocalDataHome.listen(ctx, "ezuc.intent.action.event.GROUP_LIST_CHANGED");
    TaskController controller = TaskController.getInstance();
    GetGroupDataTask task = new GetGroupDataTask(ctx, new JSONArray(
        "[{\"id\":11,\"name\":\"My favorites\",\"members\":[{\"memberId\":\"bob@torbeto.com\",\"type\":\"EMPLOYEE\"}]}]"), 500L);
    // The task is added to the controller before run() so that it has an entry to leave when it
    // finishes.
    controller.addTask(task);
    task.run();
    assertEquals(11L, UCDBGroup.findGroupIdByName(ctx, "My favorites"));
    assertEquals(500L, PreferencesUtil.getTimeStamp(ctx, GROUP_KEY));
    assertTrue(LocalDataHome.await(() -> changed.size() == 1, 5000));
    // A different instance from getInstance is taken as proof that the task's leaving removed the
    // last entry.
    assertNotSame(controller, TaskController.getInstance(), "the last task left, so the controller was dropped");

    // an empty reply stores nothing but must still leave the controller
    controller = TaskController.getInstance();
    // A fresh controller and an empty reply with server time 600.
    GetGroupDataTask empty = new GetGroupDataTask(ctx, new JSONArray(), 600L);
    controller.addTask(empty);
    empty.run();
    // 600 is not stored; the group key keeps 500 from the first run.
    assertEquals(500L, PreferencesUtil.getTimeStamp(ctx, GROUP_KEY));
    assertNotSame(controller, TaskController.getInstance(), "the empty-list task is no longer registered");
  }
}

/*
 * Applies an address-book scope payload (a whole-company flag, scope and extra employee ID lists,
 * and an update time) to stored preferences, then starts an employee-list reload. changeScope is
 * synchronized on the class, picks handleInit or handleUpdate from
 * PreferencesUtil.isAddressBookInit, and then fetches dirty employees. handleUpdate ignores
 * payloads that are not newer than the saved scope timestamp. When the new scope is partial, it
 * hides local contacts outside the new sets, broadcasts the change and resets sync state, so the
 * fetch that follows starts over.
 */
package com.torbeto.mobile.ezuc.manager;

import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.ContactScope;
import com.torbeto.mobile.ezuc.db.UCDBContact;
import com.torbeto.mobile.ezuc.util.BroadcastUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddressBookScopeManager {

	/**
	 * Any exception, including a JSONException from a missing key, is logged and swallowed here.
	 * If it is thrown after setScope has run, the preferences are left partly updated.
	 */
	public static synchronized void changeScope(Context context, JSONObject dataObj) {
		try {
			boolean isInit = PreferencesUtil.isAddressBookInit();
			if (isInit) {
				handleInit(context, dataObj);
			} else {
				handleUpdate(context, dataObj);
			}

			// This runs after the handlers on purpose: handleUpdate may just have marked sync
			// undone, so a narrowed scope takes the full-reload path with -1.
			if (!PreferencesUtil.isAddressBookSyncDone(context)) {
				WebAgent.getInstance().reloadDirtyEmployeeList(-1L);
				
			} else {
				// Once sync is done, the paged fetch resumes from the last saved employee-list
				// timestamp.
				long timestamp = PreferencesUtil.getTimeStamp(context, "employee.getEmployeeList.TimeStamp.20200730");
				WebAgent.getInstance().getDirtyEmployeeListByPage(timestamp, -1L);
			}

		} catch (Exception e) {
			Log.e(AddressBookScopeManager.class.getSimpleName(), e.getLocalizedMessage(), e);
		}
	}

	/**
	 * A missing "wholeCompany" throws before anything is written. Absent ID lists give empty sets,
	 * and duplicate IDs collapse in the HashSet.
	 */
	private static void setScope(Context context, JSONObject dataObj) throws JSONException {
		boolean isWholeCompany = dataObj.getBoolean("wholeCompany");
		Set<Long> scopeEmpSet = new HashSet<>();
		if (dataObj.has("scopeEmployeeIdList")) {
			JSONArray scopeListArray = dataObj.getJSONArray("scopeEmployeeIdList");
			for (int i = 0; (scopeListArray != null && i < scopeListArray.length()); i++) {
				scopeEmpSet.add(scopeListArray.getLong(i));
			}
		}

		Set<Long> extraEmpSet = new HashSet<>();
		if (dataObj.has("extraEmployeeIdList")) {
			JSONArray extraListArray = dataObj.getJSONArray("extraEmployeeIdList");
			for (int i = 0; (extraListArray != null && i < extraListArray.length()); i++) {
				extraEmpSet.add(extraListArray.getLong(i));
			}
		}

		// The three writes happen only after both arrays have parsed, so a bad element leaves the
		// old scope untouched.
		PreferencesUtil.setAddressBookScopeWholeCompany(context, isWholeCompany);
		PreferencesUtil.setAddressBookScopeEmpList(context, scopeEmpSet);
		PreferencesUtil.setAddressBookExtraEmpList(context, extraEmpSet);

	}

	/**
	 * Stores the scope and its time without comparing against the saved timestamp.
	 */
	private static void handleInit(Context context, JSONObject dataObj) throws JSONException {
		long addressBookUpdateTime = dataObj.getLong("addressBookUpdateTime");
		setScope(context, dataObj);
		PreferencesUtil.setTimeStamp(context, "ADDRESSBOOK_SCOPE_SAVED_TIMESTAMP", addressBookUpdateTime);
	}

	private static void handleUpdate(Context context, JSONObject dataObj) throws JSONException {
		long addressBookUpdateTime = dataObj.getLong("addressBookUpdateTime");
		long oldTimestamp = PreferencesUtil.getTimeStamp(context, "ADDRESSBOOK_SCOPE_SAVED_TIMESTAMP");

		// Equal or older payloads are dropped. For example, with saved 500 and incoming 500
		// nothing changes here, but changeScope still triggers a reload.
		if (oldTimestamp >= addressBookUpdateTime)
			return;
		
		// The old flag must be read before setScope overwrites it.
		boolean oldIsWholeCompany = PreferencesUtil.isAddressBookScopeWholeCompany(context);
		setScope(context, dataObj);

		boolean isWholeCompany = PreferencesUtil.isAddressBookScopeWholeCompany(context);
		Set<Long> scopeEmpSet = PreferencesUtil.getAddressBookScopeEmpList(context);
		Set<Long> extraEmpSet = PreferencesUtil.getAddressBookExtraEmpList(context);
		
		if(isWholeCompany) {
			// Only a switch from partial to whole-company resets the sync state. A whole-to-whole
			// update leaves it alone.
			if(!oldIsWholeCompany) {
				PreferencesUtil.setAddressBookSyncUndone(context);
				PreferencesUtil.setTimeStamp(context, "employee.getEmployeeList.TimeStamp.20200730", -1L);
			}
		} else {
			// Every partial-scope update hides contacts and resets sync, even when the previous
			// scope was partial too.
			List<ContactScope> existEmpsList = UCDBContact.findAllContactsIdList(context);
			HashSet<Long> currentEmpInScopeSet = new HashSet<>();
			currentEmpInScopeSet.addAll(scopeEmpSet);
			currentEmpInScopeSet.addAll(extraEmpSet);
			// contacts stored locally but no longer in scope get hidden
			HashSet<Long> toBeHideSet = new HashSet<>();
			for(ContactScope emp:existEmpsList) {
				toBeHideSet.add(emp.getEmployeeId());
			}
			// Example: local contacts 1, 2 and 3, scope {1}, extra {3}; the ID left to hide is
			// {2}.
			toBeHideSet.removeAll(currentEmpInScopeSet);
			for(Long empId:toBeHideSet) {
				UCDBContact.updateContactScope(context, empId.longValue(), 0);
			}
			
			BroadcastUtil.sendContactListChangedEvent(context, 0);
			
			PreferencesUtil.setAddressBookSyncUndone(context);
			PreferencesUtil.setTimeStamp(context, "employee.getEmployeeList.TimeStamp.20200730", -1L);
		}

		// Saved last, so if an earlier step throws, a later payload with the same time is still
		// applied.
		PreferencesUtil.setTimeStamp(context, "ADDRESSBOOK_SCOPE_SAVED_TIMESTAMP", addressBookUpdateTime);
	}

}

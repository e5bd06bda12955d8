/*
 * Orders LiteContact objects by the full name that ContactManager builds for each, using
 * case-sensitive String.compareTo; a null name makes compare throw.
 */
package com.torbeto.ezuc.client.main;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.mobile.ezuc.manager.ContactManager;

import java.util.Comparator;

class LiteContactComparator implements Comparator<LiteContact> {

	@Override
	public int compare(LiteContact lc1, LiteContact lc2) {
		String displayName1 = ContactManager.getContactFullName(lc1);
		String displayName2 = ContactManager.getContactFullName(lc2);
		return displayName1.compareTo(displayName2);
	}

}

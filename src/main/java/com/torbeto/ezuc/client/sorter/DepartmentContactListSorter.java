/*
 * Orders address book department groups by id, relative to the signed-in user's own department
 * path. The constructor looks that path up once and splits it into a parent path and a top-level
 * segment. compare then applies a chain of tie-breaks: the "location" group goes last, then the
 * user's exact department comes first, then groups under that path, then groups under the parent
 * path, then groups under the top level. Any groups still tied are ordered by collator comparison
 * of their upper-cased ids.
 */
package com.torbeto.ezuc.client.sorter;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.client.addressbook.AddressBookGroup;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.util.Comparator;

public class DepartmentContactListSorter extends SorterBase implements Comparator<AddressBookGroup<LiteContact>> {
	private String departmentPath = null;
	private String upperLevel = null;
	private String topLevel = null;
	
	public DepartmentContactListSorter(Context ctx) {
		// Both the contact and its department path are dereferenced directly, so each must be
		// present when the sorter is created.
		LiteContact mySelf = ContactManager.getContact(ctx, PreferencesUtil.getUserJid(ctx));
		departmentPath = mySelf.getDepartmentNamePath();
		
		// Example: path "HQ/Sales/East" gives upperLevel "HQ/Sales" and topLevel "HQ"; a path with
		// no "/" makes both equal the whole path.
		int lastIndex = departmentPath.lastIndexOf("/");
	    if (lastIndex != -1) {
	      upperLevel = departmentPath.substring(0, lastIndex);
	    } else {
	      upperLevel = departmentPath;
	    }
	    
	    int firstIndex = departmentPath.indexOf("/");
	    if (firstIndex != -1) {
	      topLevel = departmentPath.substring(0, firstIndex);
	    } else {
	      topLevel = departmentPath;
	    }
	}
	
	@Override
	public int compare(AddressBookGroup<LiteContact> group1, AddressBookGroup<LiteContact> group2) {
		String g1 = group1.getId();
		String g2 = group2.getId();

	    // The id "location" is matched ignoring case.
	    if (g1.equalsIgnoreCase("location") && !g2.equalsIgnoreCase("location")) {
	      return 1;
	    } else if (!g1.equalsIgnoreCase("location") && g2.equalsIgnoreCase("location")) {
	      return -1;
	    }

	    if (g1.equals(departmentPath) && !g2.equals(departmentPath)) {
	      return -1;
	    } else if (!g1.equals(departmentPath) && g2.equals(departmentPath)) {
	      return 1;
	    }
	    
	    // startsWith is a plain string prefix test, so with path "HQ/Sales" a group id
	    // "HQ/SalesOps" also counts as beneath it.
	    if (g1.startsWith(departmentPath) && !g2.startsWith(departmentPath)) {
	      return -1;
	    } else if (!g1.startsWith(departmentPath) && g2.startsWith(departmentPath)) {
	      return 1;
	    }

	    if (upperLevel != null) {
	      if (g1.startsWith(upperLevel) && !g2.startsWith(upperLevel)) {
	        return -1;
	      } else if (!g1.startsWith(upperLevel) && g2.startsWith(upperLevel)) {
	        return 1;
	      }
	    }

	    if (topLevel != null) {
	      if (g1.startsWith(topLevel) && !g2.startsWith(topLevel)) {
	        return -1;
	      } else if (!g1.startsWith(topLevel) && g2.startsWith(topLevel)) {
	        return 1;
	      }
	    }

	    return collator.compare(g1.toUpperCase(), g2.toUpperCase());
	}

}

/*
 * Orders conference rooms by their dialable number, which is the meet-me prefix, read once in the
 * constructor, followed by the room number.
 */
package com.torbeto.ezuc.client.sorter;

import com.torbeto.ezuc.bean.web.LiteConferenceRoom;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.mobile.ezuc.manager.OutboundPrefixManager;

import java.util.Comparator;

public class ConferenceListSorter implements Comparator<LiteConferenceRoom> {
	String prefix = null;
	
	public ConferenceListSorter(Context ctx) {
		prefix = OutboundPrefixManager.getMeetmePrefix(ctx);
	}
	
	@Override
	public int compare(LiteConferenceRoom conf1, LiteConferenceRoom conf2) {
		String txtTitle1 = null;
		String txtTitle2 = null;
		
		// Rooms without a number sort before all others, and two such rooms compare equal.
		txtTitle1 = conf1.getRoomNo() != null ? prefix + conf1.getRoomNo() : null;
		txtTitle2 = conf2.getRoomNo() != null ? prefix + conf2.getRoomNo() : null;	
		
		if (txtTitle1 == null) {
			return txtTitle2 == null ? 0 : -1;
		} else if (txtTitle2 == null) {
			return 1;
		}

		// A title that does not parse as an int keeps Integer.MAX_VALUE, so it sorts after numeric
		// titles. Example: prefix "8" with rooms "12" and "3" gives 812 and 83, so room 3 comes
		// first.
		int roomNo1 = Integer.MAX_VALUE;
		try {
			roomNo1 = Integer.parseInt(txtTitle1);
		} catch (Exception e) {
		}

		int roomNo2 = Integer.MAX_VALUE;
		try {
			roomNo2 = Integer.parseInt(txtTitle2);
		} catch (Exception e) {
		}

		if (roomNo1 > roomNo2) {
			return 1;
		} else if (roomNo1 < roomNo2) {
			return -1;
		} else {
			return 0;
		}
	}

}

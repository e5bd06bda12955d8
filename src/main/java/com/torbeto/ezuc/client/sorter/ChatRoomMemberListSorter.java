/*
 * Orders chat room members for display: admins before non-admins, then members whose JID is not a
 * phone-number JID before phone-number entries, and ties broken by comparing upper-cased titles
 * with the collator inherited from SorterBase.
 */
package com.torbeto.ezuc.client.sorter;

import com.torbeto.ezuc.client.annotation.MigratedFromMobileApp;
import com.torbeto.ezuc.client.chat.ChatRoomMember;
import com.torbeto.mobile.ezuc.util.JidUtil;

import java.util.Comparator;

@MigratedFromMobileApp
public class ChatRoomMemberListSorter extends SorterBase implements Comparator<ChatRoomMember> {

	@Override	
	public int compare(ChatRoomMember lhs, ChatRoomMember rhs) {
		boolean lhsIsAdmin = lhs.isAdmin();
		boolean rhsIsAdmin = rhs.isAdmin();
		
		if (!lhsIsAdmin && rhsIsAdmin) {
			return 1;
		} else if (lhsIsAdmin && !rhsIsAdmin) {
			return -1;
		}
		
		String lTitle = lhs.getTitle();
		String rTitle = rhs.getTitle();

		// A member counts as a user unless its JID is a phone-number JID, so when admin flags
		// match, a named user sorts ahead of a phone-number entry.
		boolean lhsIsUser = !JidUtil.isPhoneNumberJid(lhs.getJid());
		boolean rhsIsUser = !JidUtil.isPhoneNumberJid(rhs.getJid());
		
		if (!lhsIsUser && rhsIsUser) {			
			return 1;
		} else if (lhsIsUser && !rhsIsUser) {			
			return -1;
		} else if (lhsIsUser && rhsIsUser) {
			return collator.compare(lTitle.toUpperCase(), rTitle.toUpperCase());
		} else {		
			return collator.compare(lTitle.toUpperCase(), rTitle.toUpperCase());
		}		
		
	}
	

}

/*
 * Wipes locally stored personal data by calling the bulk delete of each table class in turn,
 * ending with the fax, recording and department tables.
 */
package com.torbeto.mobile.ezuc.db;

import com.torbeto.ezuc.client.util.simulate.Context;

public class UCDBGlobal extends UCDBBase {
	
	/**
	 * The calls run in sequence with no surrounding try block, so an exception from one stops
	 * those after it.
	 */
	public static void cleanPersonalData(final Context ctx){
		
		_log(UCDBGlobal.class.getSimpleName(), "cleanPersonalData....");
		
		UCDBContact.deleteAllEmpContacts(ctx);
		UCDBContact.deleteAllLocationContacts(ctx);
		UCDBSite.deleteAllSites(ctx);	
		UCDBSite.deleteAllOutboundPrefixs(ctx);
		UCDBConf.deleteAllConfRooms(ctx);
		UCDBGroup.deleteGroups(ctx);
		UCDBExternalContact.deleteAllExternalContacts(ctx);	
		UCDBVoiceMsg.deleteAllVoiceData(ctx);
		UCDBCustomer.deleteAllCustomerData(ctx);	
		UCDBRemoteMark.deleteAllRemoteMarks(ctx);
		UCDBMessage.deleteAllMessages(ctx);
		UCDBChatRoom.deleteAllChatRooms(ctx);
		UCDBBulletin.deleteAllBulletin(ctx);
		UCDBMessageChannel.deleteAllMessageChannels(ctx);
		UCDBDeletedJidContact.deleteAllDeletedJidContacts(ctx);		
		UCDBFaxDoc.deleteAllFaxes(ctx);
		UCDBRecording.deleteAllRecording(ctx);	
		UCDBDept.deleteAllDepts(ctx);
		
		_log(UCDBGlobal.class.getSimpleName(), "cleanPersonalData end");
	}
}

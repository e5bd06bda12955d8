/*
 * Resolves a phone number to a call target and returns a PhoneMatcherResult, or null when nothing
 * matches. An extension hit wins outright. Otherwise, for outbound calls, a number starting with
 * the meetme prefix is checked against conference rooms and ends the search either way. Then
 * contact phone numbers are tried, and finally external contacts. Each branch fills only the
 * result fields it can resolve, so callers must allow for null names, contacts and site ids.
 */
package com.torbeto.mobile.ezuc.manager;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.LiteMyContact;
import com.torbeto.ezuc.bean.web.LiteConferenceRoom;
import com.torbeto.ezuc.bean.web.LiteSite;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.mobile.ezuc.db.UCDBConf;
import com.torbeto.mobile.ezuc.db.UCDBContact;
import com.torbeto.mobile.ezuc.db.UCDBExternalContact;
import com.torbeto.mobile.ezuc.db.UCDBSite;
import com.torbeto.mobile.ezuc.manager.PhoneMatcherResult.MatchType;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.util.List;

/**
 * apply match in following order
 * 1. employee or location extension
 * 2. conference room (outbound only)
 * 3. contact phone number
 * 4. my contact phone number
 */
public class PhoneMatcher {
	
	public static PhoneMatcherResult match(Context context, String phoneNumber,  boolean outbound){
		PhoneMatcherResult result = new PhoneMatcherResult();
    	
    	// The caller's own site prefix is looked up through SiteManager, which gives "" when the
    	// site id is unknown.
    	long mySiteId = PreferencesUtil.getSipUsePbxSite(context);// the site that I belong to
    	String mySitePrefix = SiteManager.getSitePrefixById(context, mySiteId);
    	List<LiteSite> siteList = UCDBSite.getAllSites(context);
    	// A null here means no extension matched, so control falls through to the meetme, contact
    	// and external-contact lookups.
    	EmployeeMatchInfo matchInfo = UCDBContact.getTargetJidByExt(context, phoneNumber, mySitePrefix, siteList);
		if(matchInfo != null){ // match employee contact
			result.setTargetJid(matchInfo.getJid());
			result.setTargetName(JidUtil.convertKey(matchInfo.getJid()));
			LiteSite targetSite = UCDBSite.getSiteByPrefix(context, matchInfo.getSitePrefix());
			if(targetSite != null)
				result.setTargetSiteId(targetSite.getId());
		
			LiteContact liteContact = ContactManager.getContact(context, matchInfo.getJid());
			// If the contact is missing, or the jid is neither an employee nor a location jid,
			// matchType is never set. It keeps the int default 0, which equals EMP_EXT, and the
			// name stays the jid-derived key.
			if(liteContact != null){
				if(JidUtil.isEmployeeJid(result.getTargetJid())){ 
					result.setMatchType(MatchType.EMP_EXT);
					result.setTargetName(ContactManager.getNonEnglishName(liteContact));
					result.setTargetEngName(ContactManager.getFullEnglishName(liteContact));
					result.setExt(matchInfo.getExt());
					result.setContact(liteContact);
				}else if(JidUtil.isLocationJid(result.getTargetJid())){
					result.setMatchType(MatchType.LOCATION_EXT);
					result.setTargetName(ContactManager.getContactFullName(liteContact));
					result.setTargetEngName(null);
					result.setExt(matchInfo.getExt());
					result.setContact(liteContact);
				}
			}
		}else { 
			//try calling meetme chat room and fetch matched contact if possible
			if (outbound) {
				String meetmePrefix = OutboundPrefixManager.getMeetmePrefix(context);
				// A meetme-prefixed outbound number must be a room number: with prefix "8", "8123"
				// looks up room "123". A miss returns null at once, without trying contact phone
				// numbers.
				if (phoneNumber.startsWith(meetmePrefix)) {
					String possibleRoomNo = phoneNumber.substring(meetmePrefix.length());
					LiteConferenceRoom room = UCDBConf.getConfRoomByRoomNo(context, possibleRoomNo);
					if (room != null) {
						result.setMatchType(MatchType.CONFERENCE_CHAT_ROOM);
						result.setTargetJid(room.getChatRoomId());
						result.setTargetName(room.getName());
						return result;
					}else {
						return null;
					}
				}
			}
			
			// Reached for inbound numbers, for outbound numbers without the meetme prefix, and
			// when no extension matched.
			String macthedJid = UCDBContact.getMatchedContactJidByPhoneNo(context, phoneNumber, outbound);
			if(macthedJid != null){
				result.setTargetJid(macthedJid);
				result.setMatchType(MatchType.EMPLOYEE);
				LiteContact liteContact = ContactManager.getContact(context, macthedJid);
				if (liteContact != null) {
					result.setTargetName(ContactManager.getNonEnglishName(liteContact));
					result.setTargetEngName(ContactManager.getFullEnglishName(liteContact));
					result.setContact(liteContact);
				}else {
					// With no cached contact, the display name falls back to the key derived from
					// the jid.
					result.setTargetName(JidUtil.convertKey(macthedJid));
				}
			}else{ // no contact matched for this number
				long maxMatchedCid = UCDBExternalContact.getMatchedExternalContactIdByPhoneNo(context, phoneNumber, outbound);
				// The external-contact lookup uses -1 to mean no match, and that case returns
				// null.
				if (maxMatchedCid != -1) {
					LiteMyContact externalContact = UCDBExternalContact.getExternalContactById(context, maxMatchedCid);
					if (externalContact != null) {
						result.setMatchType(MatchType.MY_CONTACT);
						// External contacts have no real jid, so one is synthesised from the id:
						// 42 becomes "42@externalcontact".
						result.setTargetJid(maxMatchedCid + "@externalcontact");
						result.setTargetName(externalContact.getName());
						result.setMyContact(externalContact);
					}else {
						// If the id matched but the record can't be loaded, only a name is set and
						// matchType stays 0.
						result.setTargetName(maxMatchedCid + "@externalcontact");
					}
				}else {
					return null;
				}
			}
		}
		
		return result;
	}
	
}

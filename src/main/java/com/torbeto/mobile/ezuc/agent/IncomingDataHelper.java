/*
 * Fills a PhoneLineInfo for an incoming call from the data the call carries: a map of BL_CALLER_*
 * entries, a SIP caller string, or room details for a conference invite. Each prepare method tries
 * local sources first (the contact database, the conference database, PhoneMatcher). It then sets
 * a numeric type, JID, site id, number and up to two display names on the same line object. When
 * no local match exists, the line is usually marked type 8. For employee and inbound calls, a
 * random 20-character token is also stored on the line and a WebAgent query carrying that token is
 * started. The two static parsers pull a name and a number out of SIP caller text for
 * prepareInboundInfo.
 */
package com.torbeto.mobile.ezuc.agent;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.web.LiteConferenceRoom;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.ChatRoomUtil;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.mobile.ezuc.bean.ChatRoomInfo;
import com.torbeto.mobile.ezuc.bean.PhoneLineInfo;
import com.torbeto.mobile.ezuc.db.UCDBConf;
import com.torbeto.mobile.ezuc.db.UCDBContact;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.manager.MeetmeManager;
import com.torbeto.mobile.ezuc.manager.OutboundPrefixManager;
import com.torbeto.mobile.ezuc.manager.PhoneMatcher;
import com.torbeto.mobile.ezuc.manager.PhoneMatcherResult;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class IncomingDataHelper {
    /**
     * A caller name or number equal to this word, in any letter case, counts as no value, and both
     * parsers return null for it.
     */
    private static final String ASTERISK = "asterisk";

    /**
     * Prepares a line for an invitation to join a conference or chat room. The dial-back number
     * gets the meetme prefix in front, so a prefix of 9 and a number of 800 give 9800, stored
     * through setNumberWithClean.
     */
    public static void prepareInviteJoinConfInfo(final Context ctx, final PhoneLineInfo incomingLineInfo,
            String roomId, String roomName, String dialBackNumber, String jid) {
        String numberWithPrefix = OutboundPrefixManager.getMeetmePrefix(ctx) + dialBackNumber;
        // Type 5 marks a conference-room JID and type 4 every other JID, chat-room JIDs included.
        if (JidUtil.isConfJid(jid)) {
            incomingLineInfo.setType(5);
        } else {
            incomingLineInfo.setType(4);
        }
        incomingLineInfo.setNumberWithClean(numberWithPrefix);
        incomingLineInfo.setJid(jid);

        // The name starts empty. Each of the three room-name markers below gives the same
        // localized three-way-calling label, but a chat-room or static-meetme title found
        // afterwards replaces it.
        String conferenceName = "";
        if (roomName != null) {
            if ("i18n.three.way.calling".equalsIgnoreCase(roomName)) {
                conferenceName = I18NUtil.getString("call_type_three_way_calling");
            } else if ("i18n.multi.conference".equalsIgnoreCase(roomName)) {
                conferenceName = I18NUtil.getString("call_type_three_way_calling");
            } else if (roomName.startsWith("Dyna-")) {
                conferenceName = I18NUtil.getString("call_type_three_way_calling");
            }
        }
        ChatRoomInfo chatroom = ChatRoomManager.getChatRoom(ctx, jid);
        // For a conference JID, the marker label survives only when no static meetme exists for
        // that JID. For a chat JID, the chat-room title always replaces it.
        if (JidUtil.isConfJid(jid)) {
            LiteConferenceRoom confRoom = MeetmeManager.getStaticMeetme(ctx, jid);
            if (confRoom != null) {
                conferenceName = ChatRoomUtil.getConfRoomTitle(ctx, chatroom, confRoom, false, false);
            }
        } else if (JidUtil.isChatJid(jid)) {
            conferenceName = ChatRoomUtil.getChatRoomTitle(ctx, chatroom);
        }
        incomingLineInfo.setName1(conferenceName);
        incomingLineInfo.setName2(null);

        // A room missing from the local conference database is requested from WebAgent by its id.
        // A roomId that is not a decimal number makes parseLong throw NumberFormatException out of
        // this method.
        if (TextUtils.isNotBlank(roomId)) {
            LiteConferenceRoom confRoom = UCDBConf.getConfRoom(ctx, Long.parseLong(roomId.trim()));
            if (confRoom == null) {
                WebAgent.getInstance().getOneMeetMe(Long.parseLong(roomId));
            }
        }
    }

    /**
     * Sets only the dial number for a conference call described by the BL map, leaving type, JID
     * and names as they were. The caller DBID entry serves as the conference room id.
     */
    public static void prepareConferenceInfo(final Context ctx, final PhoneLineInfo incomingLineInfo,
            Map<String, Object> blInfoMap) {
        String userExtension = (String) blInfoMap.get("BL_CALLER_EXT");
        String userId = (String) blInfoMap.get("BL_CALLER_DBID");

        // Example: a prefix of 9 and an extension of 123456789 give 9789 after the six-character
        // cut. An extension shorter than six characters makes substring throw, so it is appended
        // whole, and 1234 gives 91234.
        String userExtensionWithPrefix = OutboundPrefixManager.getMeetmePrefix(ctx);
        // drop the first six characters of the extension; keep it as is if that fails
        try {
            userExtension = userExtension.substring(6);
        } catch (Throwable ignore) {
        }
        userExtensionWithPrefix += userExtension;
        incomingLineInfo.setNumberWithClean(userExtensionWithPrefix);
        // Same fetch rule as for invitations: a room missing locally is requested from WebAgent by
        // this id.
        if (TextUtils.isNotBlank(userId)) {
            LiteConferenceRoom confRoom = UCDBConf.getConfRoom(ctx, Long.parseLong(userId.trim()));
            if (confRoom == null) {
                WebAgent.getInstance().getOneMeetMe(Long.parseLong(userId));
            }
        }
    }

    /**
     * Resolves an internal employee caller by the DBID entry. A local contact gives type 1 with
     * both names set at once. Otherwise the line gets type 8 with empty names and a token while
     * the server looks the employee up.
     */
    public static void prepareEmployeeInfo(final Context ctx, final PhoneLineInfo incomingLineInfo,
            HashMap<String, Object> blInfoMap) {
        String userExtension = (String) blInfoMap.get("BL_CALLER_EXT");
        String userId = (String) blInfoMap.get("BL_CALLER_DBID");
        String userSiteId = (String) blInfoMap.get("BL_CALLER_SITE");
        String userName = (String) blInfoMap.get("BL_CALLER_NAME");

        // Both branches below set this flag, so the fallback at the end runs only when the DBID
        // entry is blank.
        boolean isPeerKnown = false;
        if (TextUtils.isNotBlank(userId)) {
            long epmId = Long.parseLong(userId.trim());
            LiteContact contact = UCDBContact.getContactByEmpId(ctx, epmId);
            if (contact != null) {
                isPeerKnown = true;
                incomingLineInfo.setType(1);
                incomingLineInfo.setJid(contact.getJid());
                incomingLineInfo.setSiteId(TextUtils.isBlank(userSiteId) ? null : Long.parseLong(userSiteId.trim()));
                incomingLineInfo.setNumberBySite(userSiteId, userExtension);
                // Name1 holds the contact's non-English name and name2 the full English name.
                incomingLineInfo.setName1(ContactManager.getNonEnglishName(contact));
                incomingLineInfo.setName2(ContactManager.getFullEnglishName(contact));
            } else {
                // The same random token is stored on the line and passed into the query, linking
                // the pending lookup to this line.
                String token = CommonUtil.randomString(20);
                isPeerKnown = true;
                incomingLineInfo.setType(8);
                incomingLineInfo.setJid(null);
                incomingLineInfo.setSiteId(TextUtils.isBlank(userSiteId) ? null : Long.parseLong(userSiteId.trim()));
                incomingLineInfo.setNumberBySite(userSiteId, userExtension);
                incomingLineInfo.setName1(null);
                incomingLineInfo.setName2(null);
                incomingLineInfo.setToken(token);
                HashSet<Long> empIds = new HashSet<Long>();
                empIds.add(epmId);
                WebAgent.getInstance().queryEmployeeListByIds(token, empIds);
            }
        }

        // Without a DBID the caller stays unresolved: type 8, no token and no query, and the name
        // shown is the map's caller name.
        if (!isPeerKnown) {
            incomingLineInfo.setType(8);
            incomingLineInfo.setJid(null);
            incomingLineInfo.setSiteId(TextUtils.isBlank(userSiteId) ? null : Long.parseLong(userSiteId));
            incomingLineInfo.setNumberBySite(userSiteId, userExtension);
            incomingLineInfo.setName1(userName);
            incomingLineInfo.setName2(null);
        }
    }

    /**
     * Resolves a caller by site id plus extension. Both must be non-blank for the contact lookup,
     * and both are trimmed for it.
     */
    public static void prepareLocationInfo(Context ctx, PhoneLineInfo incomingLineInfo,
            HashMap<String, Object> blInfoMap) {
        String extension = (String) blInfoMap.get("BL_CALLER_EXT");
        String siteId = (String) blInfoMap.get("BL_CALLER_SITE");
        String userName = (String) blInfoMap.get("BL_CALLER_NAME");
        LiteContact contact = null;

        if (TextUtils.isNotBlank(siteId) && TextUtils.isNotBlank(extension)) {
            contact = UCDBContact.getContactByLodId(ctx, siteId.trim(), extension.trim());
        }

        // Type 2 holds only when a contact is found; the else branch overwrites it with 8.
        incomingLineInfo.setType(2);
        if (contact != null) {
            incomingLineInfo.setJid(contact.getJid());
            incomingLineInfo.setSiteId(TextUtils.isBlank(siteId) ? null : Long.parseLong(siteId.trim()));
            incomingLineInfo.setNumberBySite(siteId, extension);
            incomingLineInfo.setName1(ContactManager.getContactFullName(contact));
            incomingLineInfo.setName2(null);
        } else {
            // No server query is made here, unlike in prepareEmployeeInfo, and the shown name
            // falls back to BL_CALLER_NAME.
            incomingLineInfo.setType(8);
            incomingLineInfo.setJid(null);
            incomingLineInfo.setSiteId(TextUtils.isBlank(siteId) ? null : Long.parseLong(siteId.trim()));
            incomingLineInfo.setNumberBySite(siteId, extension);
            incomingLineInfo.setName1(userName);
            incomingLineInfo.setName2(null);
        }
    }

    /**
     * Resolves an outside caller. The number comes from BL_CALLER_EXT or, when that is blank, from
     * the SIP caller text. The name always comes from the SIP text and only decides whether the
     * caller counts as unknown.
     */
    public static void prepareInboundInfo(final Context ctx, final PhoneLineInfo incomingLineInfo,
            HashMap<String, Object> blInfoMap, String sipCallInfo, String blRuleInfo, String blPattern) {
        String callerNumber = (String) blInfoMap.get("BL_CALLER_EXT");
        String callerSiteId = (String) blInfoMap.get("BL_CALLER_SITE");

        if (TextUtils.isBlank(callerNumber)) {
            callerNumber = getCallerNumberFromSipInfo(sipCallInfo);
        }
        String callerName = getCallerName(sipCallInfo);

        // Type 10 with the localized unknown-caller label is used only when both the number and
        // the name are blank.
        if (TextUtils.isBlank(callerNumber) && TextUtils.isBlank(callerName)) {
            incomingLineInfo.setType(10);
            incomingLineInfo.setJid(null);
            incomingLineInfo.setSiteId(TextUtils.isBlank(callerSiteId) ? null : Long.parseLong(callerSiteId.trim()));
            incomingLineInfo.setNumberWithClean(null);
            incomingLineInfo.setName1(I18NUtil.getString("call_caller_unknown"));
            incomingLineInfo.setName2(null);
        } else {
            // PhoneMatcher result types map to line types: 0 and 4 give type 1 with the English
            // name as name2, 5 gives type 6, and 1 gives type 2. A null result starts a server
            // match, and any other result type leaves the line untouched.
            PhoneMatcherResult matchResult = PhoneMatcher.match(ctx, callerNumber, false);
            if (matchResult == null) {
                String token = CommonUtil.randomString(20);
                incomingLineInfo.setType(8);
                incomingLineInfo.setJid(null);
                incomingLineInfo.setSiteId(TextUtils.isBlank(callerSiteId) ? null : Long.parseLong(callerSiteId.trim()));
                incomingLineInfo.setNumberBySite(callerSiteId, callerNumber);
                incomingLineInfo.setName1(null);
                incomingLineInfo.setName2(null);
                incomingLineInfo.setToken(token);
                // The rule info and pattern are stored only on this unresolved path, next to the
                // token.
                incomingLineInfo.setRuleInfo(blRuleInfo);
                incomingLineInfo.setRulePattern(blPattern);
                // The server match uses the PBX site from preferences, not the caller's site from
                // the map.
                long mySiteId = PreferencesUtil.getSipUsePbxSite(ctx);
                WebAgent.getInstance().matchEmployeeByIncomingPhoneNo(token, mySiteId, callerNumber);
            } else if (matchResult.getMatchType() == 0
                    || matchResult.getMatchType() == 4) {
                incomingLineInfo.setType(1);
                incomingLineInfo.setJid(matchResult.getTargetJid());
                incomingLineInfo.setSiteId(matchResult.getTargetSiteId());
                incomingLineInfo.setNumberBySite(callerSiteId, callerNumber);
                incomingLineInfo.setName1(matchResult.getTargetName());
                incomingLineInfo.setName2(matchResult.getTargetEngName());
            } else if (matchResult.getMatchType() == 5) {
                incomingLineInfo.setType(6);
                incomingLineInfo.setJid(matchResult.getTargetJid());
                incomingLineInfo.setSiteId(matchResult.getTargetSiteId());
                incomingLineInfo.setNumberBySite(callerSiteId, callerNumber);
                incomingLineInfo.setName1(matchResult.getTargetName());
                incomingLineInfo.setName2(null);
            } else if (matchResult.getMatchType() == 1){
                incomingLineInfo.setType(2);
                incomingLineInfo.setJid(matchResult.getTargetJid());
                incomingLineInfo.setSiteId(matchResult.getTargetSiteId());
                incomingLineInfo.setNumberBySite(callerSiteId, callerNumber);
                incomingLineInfo.setName1(matchResult.getTargetName());
                incomingLineInfo.setName2(null);
            }
        }
    }

    /**
     * Returns the text between the first and last double quote when there are at least two, else
     * the whole string. Blank input or the asterisk word gives null. Example: the text "Front
     * Desk" <sip:1001@pbx>, quotes included, yields Front Desk.
     */
    public static String getCallerName(final String sipCallInfo) {
        if (TextUtils.isBlank(sipCallInfo)) {
            return null;
        }

        String callerName = sipCallInfo.toString();
        // With a single quote, the first and last positions are equal, so the text is kept
        // unchanged.
        if (callerName.indexOf("\"") >= 0 && callerName.indexOf("\"") < callerName.lastIndexOf("\"")) {
            callerName = callerName.substring(callerName.indexOf("\"") + 1, callerName.lastIndexOf("\""));
        }
        if (ASTERISK.equalsIgnoreCase(callerName)) {
            return null;
        }
        return callerName;
    }

    /**
     * Takes the part after the first sip: and before the first @, and returns the whole string
     * when either marker is missing. Example: "Front Desk" <sip:1001@pbx> gives 1001, while
     * sip:asterisk@pbx gives null.
     */
    public static String getCallerNumberFromSipInfo(final String sipCallInfo) {
        if (TextUtils.isBlank(sipCallInfo)) {
            return null;
        }

        String callerNo = sipCallInfo.toString();
        if (callerNo.indexOf("sip:") >= 0 && callerNo.indexOf("@") >= 0) {
            callerNo = callerNo.substring(callerNo.indexOf("sip:") + 4, callerNo.indexOf("@"));
        }
        if (ASTERISK.equalsIgnoreCase(callerNo)) {
            return null;
        }
        return callerNo;
    }
}

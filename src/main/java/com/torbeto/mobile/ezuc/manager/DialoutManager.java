/*
 * Places outgoing calls for the phone UI. Each public dial method first runs verifyCondForLine,
 * then validates its input and resolves the callee from local data: an employee, a location, a
 * chat room or conference, an external contact, or a bare number. It then builds the string to
 * send by adding a cross-site prefix or an outbound prefix, and fills a PhoneLineInfo that
 * describes the call for display and matching. Most paths end in dialout, which either hands the
 * call to a remote recent-call check or asks PhoneAgent for a line and opens the phone panel on
 * it. The site chosen for SIP use is read from PreferencesUtil on every call, so no state is kept
 * between calls.
 */
package com.torbeto.mobile.ezuc.manager;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.LiteMyContact;
import com.torbeto.ezuc.bean.web.LiteConferenceRoom;
import com.torbeto.ezuc.bean.web.LiteOutboundPrefix;
import com.torbeto.ezuc.bean.web.LiteSite;
import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.main.MainPanel;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.ChatRoomUtil;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.ToastUtil;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.agent.PhoneAgent;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.ChatRoomInfo;
import com.torbeto.mobile.ezuc.bean.PhoneLineInfo;
import com.torbeto.mobile.ezuc.db.UCDBChatRoom;
import com.torbeto.mobile.ezuc.db.UCDBConf;
import com.torbeto.mobile.ezuc.db.UCDBContact;
import com.torbeto.mobile.ezuc.db.UCDBExternalContact;
import com.torbeto.mobile.ezuc.db.UCDBSite;
import com.torbeto.mobile.ezuc.util.ApiVersion;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.PhoneNoUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Has no fields or instance state; every method is static, and each one reads licence,
 * registration and site settings again when it runs.
 */
public class DialoutManager {

	/**
	 * Verify required conditions to perform dial out action
	 */
	public static boolean verifyCondForLine(Context ctx) {

		// The checks run in a fixed order: licence, then SIP registration, then a free line. The
		// first one that fails shows its own toast and returns false, so callers stop before any
		// database lookup or dialing.
		if (!PreferencesUtil.hasPhoneCallLicense(ctx)) {
			ToastUtil.show(ctx, I18NUtil.getString("permission_no_voice_license"), 10);
			return false;
		}

		// Any registration state other than STAT_REGISTERED blocks dialing, including states in
		// which registration is still in progress.
		if (PhoneAgent.isRegistered != PhoneAgent.STAT_REGISTERED) {
			ToastUtil.show(ctx, I18NUtil.getString("phone_notice_not_connected"), 10);
			return false;
		}

		// NONE is the only availability value rejected here; any other value lets the caller go on
		// and request a line.
		if (PhoneAgent.getInstance().isAvailableToCall() == PhoneAgent.LineAvailableType.NONE) {
			ToastUtil.show(ctx, I18NUtil.getString("phone_notice_in_call_now"), 10);
			return false;
		}

		return true;
	}

	/**
	 * Looks up the chat room and any conference room linked to it. A conference JID with a known
	 * room number is dialed directly, and every other case goes to the indirect lookup in
	 * PhoneAgent.
	 */
	public static void dialChatRoom(Context ctx, String chatRoomJid) {

		// check required conditions
		if (!verifyCondForLine(ctx)) {
			return;
		}

		if (TextUtils.isBlank(chatRoomJid)) {
			Log.w(DialoutManager.class.getSimpleName(), "Invalid parameters, chatRoomJid is empty.");
			return;
		}

		PhoneLineInfo info = new PhoneLineInfo();

		// This record drives both the conference-room lookup and the type branch below.
		ChatRoomInfo chatRoom = UCDBChatRoom.getChatRoom(ctx, chatRoomJid);

		LiteConferenceRoom confRoom = UCDBConf.getConfRoomByChatRoomId(ctx, chatRoom.getChatRoomId());

		String ext = null;
		if (confRoom != null) {
			// Example: a meetme prefix of "8" and a room number of "123" give ext "8123". Without
			// a conference room, ext stays null and the direct-dial branch below is skipped.
			String prefix = OutboundPrefixManager.getMeetmePrefix(ctx);
			ext = prefix + confRoom.getRoomNo(); // make the full conf room no by
			// combining meetme prefix and
			// conf room no...
		}

		// Type 1, and type 2 without a conference room, both become line type 4 named by the chat
		// room title. Type 2 with a conference room becomes line type 5 named after the conference
		// room. Any other type leaves info with only its default values.
		if (chatRoom.getType() == 1) {
			String name = ChatRoomUtil.getChatRoomTitle(ctx, chatRoom);
			info.setType(4);
			info.setJid(chatRoom.getChatRoomId());
			info.setSiteId(null);
			info.setNumberWithClean(ext);
			info.setName1(name);
			info.setName2(null);

		} else if (chatRoom.getType() == 2) {
			// if conf room no is null, it is a group chat, others are conference
			if (confRoom == null) {
				String name = ChatRoomUtil.getChatRoomTitle(ctx, chatRoom);
				info.setType(4);
				info.setJid(chatRoom.getChatRoomId());
				info.setSiteId(null);
				info.setNumberWithClean(ext);
				info.setName1(name);
				info.setName2(null);
			} else {
				info.setType(5);
				info.setJid(chatRoom.getChatRoomId());
				info.setSiteId(null);
				info.setNumberWithClean(ext);
				info.setName1(confRoom.getName());
				info.setName2(null);
			}
		}

		// Direct dialing needs both a conference JID and a resolved ext. Otherwise the call goes
		// down the indirect path, even when ext is set.
		if (JidUtil.isChatConfJid(chatRoomJid) && ext != null) {
			int lineId = PhoneAgent.getInstance().callChatRoomDir(ext, info);
			// A line id of -1 is treated as no line allocated, and gets the same toast used when a
			// call is already in progress.
			if (lineId != -1) {
				MainPanel mainPanel = UCChatClient.getInstance().getMainPanel();
				mainPanel.getViewContainer().showPhonePanel(lineId);
			} else {
				ToastUtil.show(UCChatClient.context, I18NUtil.getString("phone_notice_in_call_now"), 10);
				return;
			}
		} else {

			// The indirect join only runs on API 17 or later, where PhoneAgent finds the room's
			// number and then dials it; on older APIs a fixed untranslated message is shown
			// instead.
			if (ApiVersion.isApi17Later()) {
				PhoneAgent.getInstance().findChatRoomNumThenDial(info, chatRoomJid);
			} else {
				ToastUtil.show(UCChatClient.context, "indirectly to join conference is not supported.", 10);
			}
		}
	}

	/**
	 * Dial an employee by one of his ext numbers.<BR/>
	 * 
	 * In the multiple PBX case, an employee may have multiple ext numbers; the one
	 * on my own site is preferred.
	 * 
	 * @param ctx
	 * @param empJid
	 */
	public static void dialEmp(Context ctx, String empJid) {

		// check required conditions
		if (!verifyCondForLine(ctx)) {
			return;
		}

		// check required parameters
		if (TextUtils.isBlank(empJid)) {
			Log.w(DialoutManager.class.getSimpleName(), "Invalid parameters, empJid is empty.");
			return;
		}

		// The contact is looked up by JID; an unknown JID only logs a warning, with no toast to
		// the user.
		LiteContact callee = ContactManager.getContact(ctx, empJid);
		if (callee == null) {
			Log.w(DialoutManager.class.getSimpleName(), "Cannot find contact [" + empJid + "] to dial, skip!");
			return;
		}

		// get my site
		long mySiteId = PreferencesUtil.getSipUsePbxSite(ctx);
		String mySitePrefix = SiteManager.getSitePrefixById(ctx, mySiteId);

		// Each entry is expected to look like "sitePrefix_ext". An empty or null list ends the
		// method silently.
		List<String> extList = callee.getExtList();
		if (extList == null || extList.size() == 0) {
			return;
		}

		// employee may have multiple site ext, and if one is in my site, dial out
		// with it
		String destSitePrefix = null;
		String destSiteExt = null;
		// Example: for ["01_2001","02_3005"] with my prefix "02", the loop stops at 02/3005. With
		// my prefix "03" nothing matches, so the last well-formed entry (02/3005) stays selected.
		// Entries such as "2001" or "01_20_01" do not split into two parts and are skipped.
		for (String s : extList) {
			String[] siext = s.split("_");
			if (siext.length != 2) {
				continue;
			}

			destSitePrefix = siext[0];
			destSiteExt = siext[1];
			if (mySitePrefix.equals(destSitePrefix)) {
				break;
			}
		}

		// destSiteExt stays null only when no entry split into exactly two parts.
		if (destSiteExt == null) {
			ToastUtil.show(ctx, I18NUtil.getString("call_no_phone_num_to_dial"), 10);
			return;
		}

		// get target site
		LiteSite targetSite = UCDBSite.getSiteByPrefix(ctx, destSitePrefix);

		// Example: a target site with dial prefix "9" that differs from my site turns ext "3005"
		// into "93005"; on my own site "3005" is dialed unchanged.
		String[] sitePrefix = getCrossSitePrefix(ctx, targetSite);
		String numberToDial = sitePrefix[0] + destSiteExt;

		PhoneLineInfo info = new PhoneLineInfo();
		info.setType(1);
		info.setJid(empJid);
		info.setEmpId(callee.getId());
		info.setSiteId(targetSite != null ? targetSite.getId() : null);
		// The display number keeps the site name and the bare ext apart, so the dial prefix added
		// above never appears in it.
		info.setNumber(sitePrefix[1], destSiteExt);
		info.setName1(ContactManager.getNonEnglishName(callee));
		info.setName2(ContactManager.getFullEnglishName(callee));

		// Internal extensions skip the remote outbound-number check.
		dialout(ctx, numberToDial, info, false);
	}

	/**
	 * Returns {dial prefix, site name}. Both are empty when the target is null or is my own SIP
	 * site, so callers can always concatenate without null checks.
	 */
	private static String[] getCrossSitePrefix(Context ctx, LiteSite targetSite) {

		long mySiteId = PreferencesUtil.getSipUsePbxSite(ctx);

		String[] sitePrefix = new String[2];
		sitePrefix[0] = "";
		sitePrefix[1] = "";
		if (targetSite != null && targetSite.getId() != mySiteId) {
			sitePrefix[0] = targetSite.getPrefix();
			sitePrefix[1] = targetSite.getName();
		}
		return sitePrefix;
	}

	/**
	 * 
	 * @param ctx
	 * @param phoneNumber
	 *          already has prefix
	 * @param empJid
	 */
	public static void dialEmpNumberWithPrefix(Context ctx, String phoneNumber, String empJid) {

		// check required conditions
		if (!verifyCondForLine(ctx)) {
			return;
		}

		// check required parameters
		if (TextUtils.isBlank(empJid) || TextUtils.isBlank(phoneNumber)) {
			Log.w(DialoutManager.class.getSimpleName(), "Invalid parameters, empJid or phoneNumber is empty.");
			return;
		}

		// The cleaned form only serves to reject numbers that clean down to blank; the original
		// string is the one that is dialed.
		String numCleaned = PhoneNoUtil.cleanPhoneNo(phoneNumber);
		if (TextUtils.isBlank(numCleaned)) {
			return;
		}

		LiteContact callee = ContactManager.getContact(ctx, empJid);
		if (callee == null) {
			Log.w(DialoutManager.class.getSimpleName(), "Cannot find contact [" + empJid + "] to dial, skip!");
			return;
		}

		String numberToDial = phoneNumber;

		PhoneLineInfo info = new PhoneLineInfo();
		info.setType(1);
		info.setJid(callee.getJid());
		info.setEmpId(callee.getId());
		info.setSiteId(null);
		info.setNumberWithClean(numberToDial);
		info.setName1(ContactManager.getNonEnglishName(callee));
		info.setName2(ContactManager.getFullEnglishName(callee));

		// check=true lets dialout send the number to the remote recent-call check when that
		// preference is on.
		dialout(ctx, numberToDial, info, true);
	}

	/**
	 * 
	 * @param ctx
	 * @param phoneNumber
	 *          already has prefix
	 * @param empJid
	 */
	public static boolean dialEmpExtendedSys(Context ctx, String phoneNumber, String empJid) {

		// check required conditions
		if (!verifyCondForLine(ctx)) {
			// Same flow as dialEmpNumberWithPrefix, except that it returns a result and skips the
			// remote check. True means only that the call reached dialout, not that a line was
			// obtained.
			return false;
		}

		// check required parameters
		if (TextUtils.isBlank(empJid) || TextUtils.isBlank(phoneNumber)) {
			Log.w(DialoutManager.class.getSimpleName(), "Invalid parameters, empJid or phoneNumber is empty.");
			return false;
		}

		String numCleaned = PhoneNoUtil.cleanPhoneNo(phoneNumber);
		if (TextUtils.isBlank(numCleaned)) {
			return false;
		}

		LiteContact callee = ContactManager.getContact(ctx, empJid);
		if (callee == null) {
			Log.w(DialoutManager.class.getSimpleName(), "Cannot find contact [" + empJid + "] to dial, skip!");
			return false;
		}

		String numberToDial = phoneNumber;

		PhoneLineInfo info = new PhoneLineInfo();
		info.setType(1);
		info.setJid(callee.getJid());
		info.setEmpId(callee.getId());
		info.setSiteId(null);
		info.setNumberWithClean(numberToDial);
		info.setName1(ContactManager.getNonEnglishName(callee));
		info.setName2(ContactManager.getFullEnglishName(callee));

		dialout(ctx, numberToDial, info, false);

		return true;
	}

	/**
	 * 
	 * @param ctx
	 * @param phoneNumber
	 *          a complete ext number
	 * @param phoneSiteId
	 * @param empJid
	 */
	public static boolean dialEmpExt(Context ctx, String phoneNumber, Long phoneSiteId, String empJid) {
		// Convenience overload that passes no link id.
		return dialEmpExt(ctx, phoneNumber, phoneSiteId, empJid, null);
	}

	/**
	 * Dials only when phoneNumber equals one of the employee's exts on the target site. Every
	 * validation failure, and a missing match, returns false with no toast.
	 */
	public static boolean dialEmpExt(Context ctx, String phoneNumber, Long phoneSiteId, String empJid, String linkId) {

		// check required conditions
		if (!verifyCondForLine(ctx)) {
			return false;
		}

		// check required parameters
		if (TextUtils.isBlank(empJid) || TextUtils.isBlank(phoneNumber)) {
			Log.w(DialoutManager.class.getSimpleName(), "Invalid parameters, empJid or phoneNumber is empty.");
			return false;
		}

		String numCleaned = PhoneNoUtil.cleanPhoneNo(phoneNumber);
		if (TextUtils.isBlank(numCleaned)) {
			return false;
		}

		LiteContact callee = ContactManager.getContact(ctx, empJid);
		if (callee == null) {
			Log.w(DialoutManager.class.getSimpleName(), "Cannot find contact [" + empJid + "] to dial, skip!");
			return false;
		}

		/**
		 * <pre>
		 * use <b>phoneSiteId</b> to be the target site.
		 * If <b>phoneSiteId</b> is null, use my SIP site by default. If my SIP site is -1 then skip.
		 * </pre>
		 */
		Long targetSiteId = phoneSiteId;
		// The fallback order is phoneSiteId, then my SIP site; a stored value of -1 means no site,
		// and the method returns false.
		if (targetSiteId == null) {

			long mySiteId = PreferencesUtil.getSipUsePbxSite(ctx);
			if (mySiteId != -1) {
				targetSiteId = mySiteId;
			}
		}

		if (targetSiteId == null) {
			return false;
		}

		// The prefix of the target site record is what each ext entry's prefix is compared
		// against.
		LiteSite targetSite = SiteManager.getSite(ctx, targetSiteId);
		String targetSitePrefix = targetSite.getPrefix();

		List<String> extList = callee.getExtList();
		String destSitePrefix = null;
		String destSiteExt = null;
		// Example: target prefix "01", phoneNumber "2001", list ["02_2001","01_2001"]. The first
		// entry fails the prefix test, and the second matches and is dialed. The comparison uses
		// the raw phoneNumber, not its cleaned form.
		for (String s : extList) {

			String[] siext = s.split("_");
			if (siext.length == 2) {

				destSitePrefix = siext[0];
				destSiteExt = siext[1];

				/**
				 * <pre>
				 * phone number should be a complete ext number, so it must equal the dest site ext value.
				 * </pre>
				 */
				if (targetSitePrefix.equals(destSitePrefix) && phoneNumber.equals(destSiteExt)) {
					String[] sitePrefix = getCrossSitePrefix(ctx, targetSite);
					String numberToDial = sitePrefix[0] + destSiteExt;

					PhoneLineInfo info = new PhoneLineInfo();
					info.setType(1);
					info.setJid(empJid);
					// Stores phoneSiteId as passed, so it stays null when the site was resolved
					// from my SIP site.
					info.setSiteId(phoneSiteId);
					info.setNumber(sitePrefix[1], destSiteExt);
					info.setName1(ContactManager.getNonEnglishName(callee));
					info.setName2(ContactManager.getFullEnglishName(callee));
					info.setLinkId(linkId);

					dialout(ctx, numberToDial, info, false);

					return true;
				}
			}
		}

		// Reached when no entry matched both prefix and ext; callers such as
		// directDialNumberForPad do not fall back to another dial path.
		return false;
	}

	/**
	 * Dial an employee's outbound number, prefixed with the outbound prefix for
	 * the employee on my site.
	 * 
	 * @param ctx
	 * @param phoneNumber
	 * @param empJid
	 */
	public static void dialEmpOutboundNumber(Context ctx, String phoneNumber, String empJid) {

		// check required conditions
		if (!verifyCondForLine(ctx)) {
			return;
		}

		if (TextUtils.isBlank(phoneNumber) || TextUtils.isBlank(empJid)) {
			Log.w(DialoutManager.class.getSimpleName(), "Invalid parameters, number or empJid is empty.");
			return;
		}

		String numCleaned = PhoneNoUtil.cleanPhoneNo(phoneNumber);
		if (TextUtils.isBlank(numCleaned)) {
			return;
		}

		LiteContact callee = ContactManager.getContact(ctx, empJid);
		if (callee == null) {
			Log.w(DialoutManager.class.getSimpleName(), "Cannot find contact [" + empJid + "] to dial, skip!");
			return;
		}

		long mySiteId = PreferencesUtil.getSipUsePbxSite(ctx);
		// Asks for the callee's outbound prefix relative to my site. A null result makes
		// prepareOutboundNumber fall back to my own prefix, then to the site's.
		LiteOutboundPrefix outboundPrefix = ContactManager.getContactOutboundPrefix(ctx, callee, mySiteId);

		// Unlike the internal-extension paths, the number dialed here is the prefixed external
		// number.
		String numberToDial = prepareOutboundNumber(ctx, outboundPrefix, phoneNumber);

		PhoneLineInfo info = new PhoneLineInfo();
		info.setType(1);
		info.setJid(callee.getJid());
		info.setEmpId(callee.getId());
		info.setSiteId(null);
		info.setNumberWithClean(numberToDial);
		info.setName1(ContactManager.getNonEnglishName(callee));
		info.setName2(ContactManager.getFullEnglishName(callee));

		dialout(ctx, numberToDial, info, true);
	}

	private static String prepareOutboundNumberForCurrentSite(Context ctx, String phoneNumber) {
		return prepareOutboundNumber(ctx, null, phoneNumber);
	}

	/**
	 * Resolution order: below API 14, use the site record at once; otherwise use the given prefix,
	 * then my own outbound prefix, and only when both are null the site record.
	 */
	private static String prepareOutboundNumber(Context ctx, LiteOutboundPrefix outboundPrefix, String phoneNumber) {

		if (!ApiVersion.isApi14Later()) {
			return prepareOutboundNumberForOld(ctx, phoneNumber);
		}

		if (outboundPrefix == null) {
			outboundPrefix = ContactManager.getMySelfOutboundPrefix(ctx);
		}

		// no outbound prefix found, therefore use old way
		if (outboundPrefix == null) {
			return prepareOutboundNumberForOld(ctx, phoneNumber);
		}

		return genOutboundNumberForOutboundPrefix(outboundPrefix.getPrefix(), phoneNumber);
	}

	/**
	 * Always use current login site to get outbound prefix
	 * 
	 * @param ctx
	 * @param phoneNumber
	 * @return the number with the site's outbound prefix
	 */
	private static String prepareOutboundNumberForOld(Context ctx, String phoneNumber) {

		// pre-process the number based on my site
		long mySiteId = PreferencesUtil.getSipUsePbxSite(ctx);
		// Uses the outbound prefix stored on the site record for my SIP site.
		LiteSite targetSite = SiteManager.getSite(ctx, mySiteId);
		return genOutboundNumberForOutboundPrefix(targetSite.getOutboundPrefix(), phoneNumber);
	}

	/**
	 * Example: prefix "0" with "5551234" gives "05551234"; "+4420..." is returned unchanged,
	 * because numbers that start with "+" get no prefix.
	 */
	private static String genOutboundNumberForOutboundPrefix(String outboundPrefix, String phoneNumber) {
		String numberToDial = phoneNumber;
		if (numberToDial.startsWith("+")) { // don't process international call to
			// add prefix
		} else {
			numberToDial = outboundPrefix + numberToDial;
		}
		return numberToDial;
	}

	/**
	 * Dial a location by one of its ext numbers, preferring the one on my own
	 * site.
	 * 
	 * @param ctx
	 * @param location
	 */
	public static void dialLocation(Context ctx, LiteContact location) {
		// Convenience overload that passes no link id.
		dialLocation(ctx, location, null);
	}

	public static void dialLocation(Context ctx, LiteContact location, String linkId) {

		// check required conditions
		if (!verifyCondForLine(ctx)) {
			return;
		}

		if (location == null) {
			Log.w(DialoutManager.class.getSimpleName(), "Invalid parameters, location is null.");
			return;
		}

		// The literal string "null" is rejected as an ext as well as a blank one.
		if (TextUtils.isBlank(location.getExt()) || "null".equals(location.getExt()) || TextUtils.isBlank(location.getJid())) {
			Log.w(DialoutManager.class.getSimpleName(), "Invalid parameters, ext or jid is empty.");
			return;
		}

		// get my site
		long mySiteId = PreferencesUtil.getSipUsePbxSite(ctx);
		String mySitePrefix = SiteManager.getSitePrefixById(ctx, mySiteId);

		List<String> extList = location.getExtList();
		if (extList == null || extList.size() == 0) {
			return;
		}

		// location may have multiple site ext, and if one is in my site, dial out
		// with it
		String destSitePrefix = null;
		String destSiteExt = null;
		// Same selection rule as dialEmp: a match on my site prefix wins, and otherwise the last
		// well-formed entry is used.
		for (String s : extList) {
			String[] siext = s.split("_");
			if (siext.length != 2) {
				continue;
			}

			destSitePrefix = siext[0];
			destSiteExt = siext[1];
			if (mySitePrefix.equals(destSitePrefix)) {
				break;
			}
		}

		if (destSiteExt == null) {
			ToastUtil.show(ctx, I18NUtil.getString("call_no_phone_num_to_dial"), 10);
			return;
		}

		// get target site
		LiteSite targetSite = UCDBSite.getSiteByPrefix(ctx, destSitePrefix);

		String[] sitePrefix = getCrossSitePrefix(ctx, targetSite);
		String numberToDial = sitePrefix[0] + destSiteExt;

		PhoneLineInfo info = new PhoneLineInfo();
		// Line type 2 marks a location call; the name is the contact's full name, and there is no
		// second name.
		info.setType(2);
		info.setJid(location.getJid());
		info.setSiteId(targetSite != null ? targetSite.getId() : null);
		info.setNumber(sitePrefix[1], destSiteExt);
		info.setName1(ContactManager.getContactFullName(location));
		info.setName2(null);
		info.setLinkId(linkId);

		dialout(ctx, numberToDial, info, false);
	}

	/**
	 * Dial an external contact's number with the outbound prefix of my current
	 * site.
	 * 
	 * @param ctx
	 * @param phoneNumber
	 * @param contactJid
	 */
	public static void dialMyContactNumber(Context ctx, String phoneNumber, String contactJid) {

		// check required conditions
		if (!verifyCondForLine(ctx)) {
			return;
		}

		if (TextUtils.isBlank(phoneNumber) || TextUtils.isBlank(contactJid)) {
			Log.w(DialoutManager.class.getSimpleName(), "Invalid parameters, phoneNumber or contactJid is empty.");
			return;
		}

		String numCleaned = PhoneNoUtil.cleanPhoneNo(phoneNumber);
		if (TextUtils.isBlank(numCleaned)) {
			return;
		}

		// The numeric id is taken from the JID and used both for the lookup and as the line's
		// contact id.
		long myContactId = JidUtil.trimExternalContactId(contactJid);
		LiteMyContact myContact = UCDBExternalContact.getExternalContactById(ctx, myContactId);
		if (myContact == null) {
			Log.w(DialoutManager.class.getSimpleName(), "Cannot find myContact [" + contactJid + "] to dial, skip!");
			return;
		}

		// pre-process the number based on my site
		String numberToDial = prepareOutboundNumberForCurrentSite(ctx, phoneNumber);

		PhoneLineInfo info = new PhoneLineInfo();
		// Line type 6 marks an external contact call.
		info.setType(6);
		info.setJid(contactJid);
		info.setContactId(myContactId);
		info.setSiteId(null);
		info.setNumberWithClean(numberToDial);
		info.setName1(myContact.getName());
		info.setName2(null);

		dialout(ctx, numberToDial, info, true);
	}

	/**
	 * 
	 * @param ctx
	 * @param phoneNumber
	 *          already has prefix
	 * @param contactJid
	 */
	public static void dialMyContactNumberWithPrefix(Context ctx, String phoneNumber, String contactJid) {

		// check required conditions
		if (!verifyCondForLine(ctx)) {
			return;
		}

		if (TextUtils.isBlank(phoneNumber) || TextUtils.isBlank(contactJid)) {
			Log.w(DialoutManager.class.getSimpleName(), "Invalid parameters, phoneNumber or contactJid is empty.");
			return;
		}

		String numCleaned = PhoneNoUtil.cleanPhoneNo(phoneNumber);
		if (TextUtils.isBlank(numCleaned)) {
			return;
		}

		long myContactId = JidUtil.trimExternalContactId(contactJid);
		LiteMyContact myContact = UCDBExternalContact.getExternalContactById(ctx, myContactId);
		if (myContact == null) {
			Log.w(DialoutManager.class.getSimpleName(), "Cannot find myContact [" + contactJid + "] to dial, skip!");
			return;
		}

		PhoneLineInfo info = new PhoneLineInfo();
		info.setType(6);
		info.setJid(contactJid);
		info.setContactId(myContactId);
		info.setSiteId(null);
		// The number is passed through unchanged, because the caller supplies it already prefixed.
		info.setNumberWithClean(phoneNumber);
		info.setName1(myContact.getName());
		info.setName2(null);

		dialout(ctx, phoneNumber, info, true);
	}

	/**
	 * Dial any number
	 * 
	 * @param ctx
	 * @param phoneNumber
	 */
	public static void dialOtherContactNumber(Context ctx, String phoneNumber) {

		// check required conditions
		if (!verifyCondForLine(ctx)) {
			return;
		}

		// check required parameters
		if (TextUtils.isBlank(phoneNumber)) {
			Log.w(DialoutManager.class.getSimpleName(), "Invalid parameters, phoneNumber is empty.");
			return;
		}

		// The cleaned value is only used to reject blank input; the raw number is used for
		// matching and dialing.
		String xx = PhoneNoUtil.cleanPhoneNo(phoneNumber);
		if (TextUtils.isBlank(xx)) {
			return;
		}

		// try to find the contact or myContact to dial with
		String macthedJid = UCDBContact.getMatchedContactJidByPhoneNo(ctx, phoneNumber, false);
		if (macthedJid != null) {
			dialEmpOutboundNumber(ctx, phoneNumber, macthedJid);
			return;
		}

		long macthedCid = UCDBExternalContact.getMatchedExternalContactIdByPhoneNo(ctx, phoneNumber, false);
		if (macthedCid != -1L) {
			// Rebuilds the JID as id + "@externalcontact", which is the form dialMyContactNumber
			// trims back to the same id.
			dialMyContactNumber(ctx, phoneNumber, macthedCid + "@externalcontact");
			return;
		}

		// pre-process the number based on my site needed
		String numberToDial = prepareOutboundNumberForCurrentSite(ctx, phoneNumber);

		PhoneLineInfo info = new PhoneLineInfo();
		// Line type 8 marks an unmatched number, with no JID or names.
		info.setType(8);
		info.setJid(null);
		info.setSiteId(null);
		info.setNumberWithClean(numberToDial);
		info.setName1(null);
		info.setName2(null);

		dialout(ctx, numberToDial, info, true);
	}

	/**
	 * 
	 * @param ctx
	 * @param phoneNumber
	 *          already has prefix
	 */
	public static void dialOtherContactNumberWithPrefix(Context ctx, String phoneNumber) {

		// check required conditions
		if (!verifyCondForLine(ctx)) {
			return;
		}

		// check required parameters
		if (TextUtils.isBlank(phoneNumber)) {
			Log.w(DialoutManager.class.getSimpleName(), "Invalid parameters, phoneNumber or phoneSiteId is empty.");
			return;
		}

		String xx = PhoneNoUtil.cleanPhoneNo(phoneNumber);
		if (TextUtils.isBlank(xx)) {
			return;
		}

		PhoneLineInfo info = new PhoneLineInfo();
		info.setType(8);
		info.setJid(null);
		info.setSiteId(null);
		// Dialed exactly as given, with no prefixing and no contact matching.
		info.setNumberWithClean(phoneNumber);
		info.setName1(null);
		info.setName2(null);

		dialout(ctx, phoneNumber, info, true);
	}

	/**
	 * Expects "phoneNum" and a "lineInfo" object. It does not run verifyCondForLine and never goes
	 * through the remote check. Any exception, including a missing key, is logged and swallowed.
	 */
	public static void doDialOut(Context ctx, JSONObject paramObj) {

		try {
			String phoneNum = paramObj.getString("phoneNum");
			JSONObject lineInfoObj = paramObj.getJSONObject("lineInfo");
			PhoneLineInfo lineInfo = new PhoneLineInfo();
			lineInfo.convertToPhoneLineInfo(lineInfoObj);

			int lineId = PhoneAgent.getInstance().call(phoneNum, lineInfo);
			if (lineId != -1) {
				MainPanel mainPanel = UCChatClient.getInstance().getMainPanel();
				mainPanel.getViewContainer().showPhonePanel(lineId);
			} else {
				ToastUtil.show(ctx, I18NUtil.getString("phone_notice_in_call_now"), 10);
			}

			// match employee by outgoing phone no
			if (StringUtils.isNotBlank(lineInfo.getToken())) {
				long mySiteId = PreferencesUtil.getSipUsePbxSite(ctx);
				WebAgent.getInstance().matchEmployeeByOutgoingPhoneNo(lineInfo.getToken(), mySiteId, phoneNum);
			}

		} catch (Throwable t) {
			Log.e(DialoutManager.class.getSimpleName(), "ERROR:" + t.getLocalizedMessage(), t);
		}
	}

	/**
	 * When check is true and remote checking is enabled, WebAgent takes over and no call is placed
	 * here. Otherwise a line is requested at once, and the token, if set, triggers employee
	 * matching against the dialed number.
	 */
	private static void dialout(Context ctx, String numberToDial, PhoneLineInfo info, boolean check) {
		if (check && PreferencesUtil.isRemoteCheckOutboundNumber(ctx)) {
			// check outbound number remotely before calling
			WebAgent.getInstance().checkRecentCallRecords(numberToDial, info);
		} else {

			int lineId = PhoneAgent.getInstance().call(numberToDial, info);
			if (lineId != -1) {
				MainPanel mainPanel = UCChatClient.getInstance().getMainPanel();
				mainPanel.getViewContainer().showPhonePanel(lineId);
			} else {
				ToastUtil.show(ctx, I18NUtil.getString("phone_notice_in_call_now"), 10);
			}

			// match employee by outgoing phone no
			if (StringUtils.isNotBlank(info.getToken())) {
				long mySiteId = PreferencesUtil.getSipUsePbxSite(ctx);
				WebAgent.getInstance().matchEmployeeByOutgoingPhoneNo(info.getToken(), mySiteId, numberToDial);
			}

		}
	}

	/**
	 * only for pad to direct dial
	 * 
	 * @param ctx
	 * @param phoneNumber
	 * @param linkId
	 */
	public static void directDialNumberForPad(Context ctx, String phoneNumber, String linkId) {

		// check required conditions
		if (!verifyCondForLine(ctx)) {
			return;
		}

		// check required parameters
		if (TextUtils.isBlank(phoneNumber)) {
			Log.w(DialoutManager.class.getSimpleName(), "Invalid parameter, phoneNumber is empty.");
			return;
		}

		String numCleaned = PhoneNoUtil.cleanPhoneNo(phoneNumber);
		if (TextUtils.isBlank(numCleaned)) {
			return;
		}

		// start match process, match ext / phone no
		PhoneMatcherResult result = PhoneMatcher.match(ctx, phoneNumber, true);
		if (result != null) {

			// match employee ext number
			if (result.getMatchType() == 0) {
				// Returns even when dialEmpExt finds no matching ext, so no anonymous call is
				// placed in that case.
				dialEmpExt(ctx, result.getExt(), result.getTargetSiteId(), result.getTargetJid(), linkId);
				return;
			}

			// match location ext number
			if (result.getMatchType() == 1) {
				// A null location from this lookup makes dialLocation log and return without
				// dialing.
				LiteContact location = ContactManager.getContact(ctx, result.getTargetJid());
				dialLocation(ctx, location, linkId);
				return;
			}

			// match chat-notes & conference
			if (result.getMatchType() == 2) {
				// Conference JIDs are tested before chat JIDs; both use the entered number as it
				// is, and skip the remote check.
				if (JidUtil.isConfJid(result.getTargetJid())) {
					PhoneLineInfo info = new PhoneLineInfo();
					info.setType(5);
					info.setJid(result.getTargetJid());
					info.setSiteId(null);
					info.setNumberWithClean(phoneNumber);
					info.setName1(result.getTargetName());
					info.setName2(null);
					info.setLinkId(linkId);
					dialout(ctx, phoneNumber, info, false);
					return;

				} else if (JidUtil.isChatJid(result.getTargetJid())) {
					PhoneLineInfo info = new PhoneLineInfo();
					info.setType(4);
					info.setJid(result.getTargetJid());
					info.setSiteId(null);
					info.setNumberWithClean(phoneNumber);
					info.setName1(result.getTargetName());
					info.setName2(null);
					info.setLinkId(linkId);
					dialout(ctx, phoneNumber, info, false);
					return;
				}
			} else if (result.getMatchType() == 4) {
				// Employee matched by phone number: line type 1, with an emp id only when the
				// result carries a contact, and the remote check enabled.
				PhoneLineInfo info = new PhoneLineInfo();
				info.setType(1);
				info.setJid(result.getTargetJid());
				if (result.getContact() != null) {
					info.setEmpId(result.getContact().getId());
				}
				info.setSiteId(null);
				info.setNumberWithClean(phoneNumber);
				info.setName1(result.getTargetName());
				info.setName2(result.getTargetEngName());
				info.setLinkId(linkId);
				dialout(ctx, phoneNumber, info, true);
				return;

			} else if (result.getMatchType() == 5) {
				PhoneLineInfo info = new PhoneLineInfo();
				info.setType(6);
				info.setJid(result.getTargetJid());
				if (result.getMyContact() != null) {
					info.setContactId(result.getMyContact().getId());
				}
				info.setSiteId(null);
				info.setNumberWithClean(phoneNumber);
				info.setName1(result.getTargetName());
				info.setName2(null);
				info.setLinkId(linkId);
				dialout(ctx, phoneNumber, info, true);
				return;
			}
		}

		// A random 20-character token marks the anonymous call, so that dialout asks WebAgent to
		// match an employee to the dialed number afterwards.
		String token = CommonUtil.randomString(20);

		PhoneLineInfo info = new PhoneLineInfo();
		info.setType(8);
		info.setJid(null);
		info.setSiteId(null);
		info.setNumberWithClean(phoneNumber);
		info.setName1(null);
		info.setName2(null);
		info.setToken(token);
		info.setLinkId(linkId);

		dialout(ctx, phoneNumber, info, true);
	}
}

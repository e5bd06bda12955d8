/*
 * Manages chat rooms, messages and room events for the desktop chat client, with every method
 * static and all state in static fields. Static initializers load emoticon, sticker, idiom and
 * symbol tables from classpath properties files and resolve image URLs. Incoming server events
 * (calls, messages, files, notices, members joining or leaving) first make sure a local room row
 * exists, then store a MsgBean through UCDBMessage. Only live events, where isOldEvent is false,
 * send broadcasts and notification popups. Room creation and room-event handling take
 * chatRoomLock, and participant inserts take chatRoomParticipantLock inside it. Dial-out helpers
 * build the phone numbers for a room's contact and either dial the only number or ask the user to
 * pick one.
 */
package com.torbeto.mobile.ezuc.manager;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.LiteCustomer;
import com.torbeto.ezuc.bean.LiteMyContact;
import com.torbeto.ezuc.bean.chat.RoomMember;
import com.torbeto.ezuc.bean.web.LiteConferenceRoom;
import com.torbeto.ezuc.bean.web.LiteSite;
import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.bean.ActionNode;
import com.torbeto.ezuc.client.bean.ExtenNode;
import com.torbeto.ezuc.client.bean.ExtendedSysNode;
import com.torbeto.ezuc.client.bean.Node;
import com.torbeto.ezuc.client.phone.PhonePickerDialog;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.LiteContactHelper;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.ToastUtil;
import com.torbeto.ezuc.client.util.simulate.Activity;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.ChatRoomInfo;
import com.torbeto.mobile.ezuc.bean.FileBean;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.bean.MessageHeader;
import com.torbeto.mobile.ezuc.bean.MsgBean;
import com.torbeto.mobile.ezuc.bean.NoticeBean;
import com.torbeto.mobile.ezuc.db.UCDBChatRoom;
import com.torbeto.mobile.ezuc.db.UCDBContact;
import com.torbeto.mobile.ezuc.db.UCDBMessage;
import com.torbeto.mobile.ezuc.db.UCDBRemoteMark;
import com.torbeto.mobile.ezuc.db.UCDBSite;
import com.torbeto.mobile.ezuc.db.UserDatabase;
import com.torbeto.mobile.ezuc.manager.task.ChatEventDownloadController;
import com.torbeto.mobile.ezuc.manager.task.FetchEmpTaskController;
import com.torbeto.mobile.ezuc.util.BroadcastUtil;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.EmpExtendedSysPhoneConfig;
import com.torbeto.mobile.ezuc.util.FileUtil;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.awt.Component;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Not meant to be created; all members are static, and the static initializers below run once when
 * the class is first loaded.
 */
public class ChatRoomManager {

    // ==============================
    // ==== Emoticon
    static private final String PATH_EMOTICON_V1_SMALL = "images/emoticon_v1_small/";
    /**
     * Folder prefixes joined with a properties value to form a classpath resource path, for
     * example the v2 large folder plus a file name from emoticon_v2.properties.
     */
    static private final String PATH_EMOTICON_V1_LARGE = "images/emoticon_v1_large/";
    static private final String PATH_EMOTICON_V2_SMALL = "images/emoticon_v2_small/";
    static private final String PATH_EMOTICON_V2_LARGE = "images/emoticon_v2_large/";

    /**
     * Sorted keys of emoticon_v1.properties; isOldEmoticon searches this list and getEmoticonKeys
     * does not offer it.
     */
    static private List<String> emoticonOldKeys = new ArrayList<>();
    static private Properties emoticonOldPathMap = new Properties();

    /**
     * Sorted keys of emoticon_v2.properties; getEmoticonKeys returns these, minus one excluded
     * key, as the selectable emoticons.
     */
    static private List<String> emoticonKeys = new ArrayList<>();
    static private Properties emoticonPathMap = new Properties();
    /**
     * Shared by both emoticon sets and keyed by emoticon key, each value being a resource URI
     * string. v2 entries are put after v1 ones, so a key present in both files keeps its v2 URL.
     */
    static private Properties emoticonLargeURLMap = new Properties();
    static private Properties emoticonSmallURLMap = new Properties();

    static {
        // Each loader block has its own try, so a failure in one properties file does not stop the
        // later blocks. A failure is only printed, and any entries added before it stay in the
        // maps.
        try {
            /* v1系列 */
            InputStream is = ChatRoomManager.class.getClassLoader().getResourceAsStream("emoticon_v1.properties");
            // Properties are read through a UTF-8 reader rather than from the raw stream, which
            // Properties.load would decode as ISO-8859-1.
            InputStreamReader ris = new InputStreamReader(is, "UTF-8");
            emoticonOldPathMap.load(ris);
            Enumeration en = emoticonOldPathMap.propertyNames();
            emoticonOldKeys = Collections.list(en);
            Collections.sort(emoticonOldKeys);

			// A listed image missing from the classpath makes getResource return null, and the
			// toURI call then throws; that ends the v1 loop and leaves the remaining keys without
			// URLs.
			for (String emoticonKey : emoticonOldKeys) {
                String emoticonLargePath = PATH_EMOTICON_V1_LARGE + emoticonOldPathMap.getProperty(emoticonKey);
                // The URI form of the resource URL is stored, so callers get a string they can
                // hand to components that load images by URL.
                String emoticonLargeURI = ChatRoomManager.class.getClassLoader().getResource(emoticonLargePath).toURI().toString();
                emoticonLargeURLMap.put(emoticonKey, emoticonLargeURI);

                String emoticonSmallPath = PATH_EMOTICON_V1_SMALL + emoticonOldPathMap.getProperty(emoticonKey);
                String emoticonSmallURI = ChatRoomManager.class.getClassLoader().getResource(emoticonSmallPath).toURI().toString();
                emoticonSmallURLMap.put(emoticonKey, emoticonSmallURI);
            }
			
			ris.close();
			is.close();
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        // Loaded after v1, so on a shared key the v2 URL replaces the v1 URL in the shared URL
        // maps.
        try {
            /* v2系列 */
            InputStream is = ChatRoomManager.class.getClassLoader().getResourceAsStream("emoticon_v2.properties");
            InputStreamReader ris = new InputStreamReader(is, "UTF-8");
            emoticonPathMap.load(ris);
            Enumeration en = emoticonPathMap.propertyNames();
            emoticonKeys = Collections.list(en);

            // 以英文字母順序作列
            Collections.sort(emoticonKeys);
            // Same resolution as the v1 loop, but with the v2 folders. The keys were sorted just
            // before, so getEmoticonKeys returns them in that order.
            for (String emoticonKey : emoticonKeys) {
                String emoticonLargePath = PATH_EMOTICON_V2_LARGE + emoticonPathMap.getProperty(emoticonKey);
                String emoticonLargeURI = ChatRoomManager.class.getClassLoader().getResource(emoticonLargePath).toURI().toString();
                emoticonLargeURLMap.put(emoticonKey, emoticonLargeURI);

                String emoticonSmallPath = PATH_EMOTICON_V2_SMALL + emoticonPathMap.getProperty(emoticonKey);
                String emoticonSmallURI = ChatRoomManager.class.getClassLoader().getResource(emoticonSmallPath).toURI().toString();
                emoticonSmallURLMap.put(emoticonKey, emoticonSmallURI);
            }
            
			ris.close();
			is.close();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Builds a new list on each call, copying the sorted v2 keys and skipping the key [emo028].
     * Changing the returned list does not change the stored keys.
     */
    static public List<String> getEmoticonKeys() {
        List<String> updateList = new ArrayList<>();
        for (String x : emoticonKeys) {
            if (x.equals("[emo028]")) {
                continue;
            }
            else {
                updateList.add(x);
            }
        }
        return updateList;
    }

    /**
     * Linear search of the sorted v1 key list; returns false for null or any key that appears only
     * in the v2 set.
     */
    static public boolean isOldEmoticon(String emoticonKey) {
        return emoticonOldKeys.contains(emoticonKey);
    }

    /**
     * Looks in v1 first, then v2, and returns null for an unknown key. This is a
     * classpath-relative path; getEmoticonLargeURL returns the resolved URI instead.
     */
    static public String getEmoticonLargePath(String emoticonKey) {
        if (emoticonOldPathMap.containsKey(emoticonKey)) {
            return PATH_EMOTICON_V1_LARGE + emoticonOldPathMap.getProperty(emoticonKey);
        } else if (emoticonPathMap.containsKey(emoticonKey)) {
            return PATH_EMOTICON_V2_LARGE + emoticonPathMap.getProperty(emoticonKey);
        } else {
            return null;
        }
    }

    /**
     * Same lookup order as getEmoticonLargePath, but with the small-image folders.
     */
    static public String getEmoticonSmallPath(String emoticonKey) {
        if (emoticonOldPathMap.containsKey(emoticonKey)) {
            return PATH_EMOTICON_V1_SMALL + emoticonOldPathMap.getProperty(emoticonKey);
        } else if (emoticonPathMap.containsKey(emoticonKey)) {
            return PATH_EMOTICON_V2_SMALL + emoticonPathMap.getProperty(emoticonKey);
        } else {
            return null;
        }
    }

    /**
     * Reads the map that both initializers fill, so it serves v1 and v2 keys alike, and it returns
     * null when resolution failed for that key.
     */
    static public String getEmoticonLargeURL(String emoticonKey) {
        return emoticonLargeURLMap.getProperty(emoticonKey);
    }

    static public String getEmoticonSmallURL(String emoticonKey) {
        return emoticonSmallURLMap.getProperty(emoticonKey);
    }

    // ==============================
    // ==== Sticker
    static private List<String> stickerKeys = new ArrayList<>();
    /**
     * Unlike the emoticon maps, these values are already full classpath paths, so no folder prefix
     * is added.
     */
    static private Properties stickerPathMap = new Properties();
    static private Properties stickerURLMap = new Properties();

    static {
        // Same loading pattern as the emoticon blocks; a sticker whose image cannot be found stops
        // the URL loop at that key.
        try {
            InputStream is = ChatRoomManager.class.getClassLoader().getResourceAsStream("sticker.properties");
            InputStreamReader ris = new InputStreamReader(is, "UTF-8");
            stickerPathMap.load(ris);
            Enumeration en = stickerPathMap.propertyNames();
            stickerKeys = Collections.list(en);
            Collections.sort(stickerKeys);
			
            for (String stickerKey : stickerKeys) {
				String stickerPath = stickerPathMap.getProperty(stickerKey);
                // The property value is used as the resource path as it stands.
                String stickerURI = ChatRoomManager.class.getClassLoader().getResource(stickerPath).toURI().toString();
                stickerURLMap.put(stickerKey, stickerURI);
			}
			
			ris.close();
			is.close();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Returns a read-only view of the sorted keys, so callers cannot reorder or change the shared
     * list.
     */
    static public List<String> getStickerKeys() {
        return Collections.unmodifiableList(stickerKeys);
    }

    /**
     * Both lookups return null for unknown keys. The URL may also be missing for a known key if
     * resolution failed while the class loaded.
     */
    static public String getStickerPath(String stickerKey) {
        return stickerPathMap.getProperty(stickerKey);
    }

    static public String getStickerURL(String stickerKey) {
        return stickerURLMap.getProperty(stickerKey);
    }
    // ==============================
    // ==== Idiom
    static private List<String> idiomKeys = new ArrayList<>();
    /**
     * Holds text snippets by key; no resource resolution happens here, so only the properties load
     * itself can fail.
     */
    static private Properties idiomMap = new Properties();

    static {
        // Keys are sorted so that the idiom picker order is stable, whatever order Properties
        // returns them in.
        try {
            InputStream is = ChatRoomManager.class.getClassLoader().getResourceAsStream("idiom.properties");
            InputStreamReader ris = new InputStreamReader(is, "UTF-8");
            idiomMap.load(ris);
            Enumeration en = idiomMap.propertyNames();
            idiomKeys = Collections.list(en);
            Collections.sort(idiomKeys);
			ris.close();
			is.close();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Read-only view of the sorted idiom keys; getIdiom maps each key to its text.
     */
    static public List<String> getIdiomKeys() {
        return Collections.unmodifiableList(idiomKeys);
    }

    static public String getIdiom(String idiomKey) {
        return idiomMap.getProperty(idiomKey);
    }
    // ==============================
    // ==== Symbol
    static private List<String> symbolKeys = new ArrayList<>();
    /**
     * Same key-to-text table pattern as the idioms, loaded from symbol.properties.
     */
    static private Properties symbolMap = new Properties();

    static {
        // A missing symbol.properties leaves symbolKeys empty and symbolMap empty, and the failure
        // is only printed.
        try {
            InputStream is = ChatRoomManager.class.getClassLoader().getResourceAsStream("symbol.properties");
            InputStreamReader ris = new InputStreamReader(is, "UTF-8");
            symbolMap.load(ris);
            Enumeration en = symbolMap.propertyNames();
            symbolKeys = Collections.list(en);
            Collections.sort(symbolKeys);
			ris.close();
			is.close();
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Read-only view; the list is empty when loading failed.
     */
    static public List<String> getSymbolKeys() {
        return Collections.unmodifiableList(symbolKeys);
    }

    static public String getSymbol(String symbolKey) {
        return symbolMap.getProperty(symbolKey);
    }
    // ==============================
    // ==== Phone Icon
    static private Properties phoneIconPathMap = new Properties();
    /**
     * Covers only the first four phone keys; the voicemail and recording keys have a path but no
     * URL.
     */
    static private Properties phoneIconURLMap = new Properties();

    static {
        try {
            // The three cancel variants share one image path.
            phoneIconPathMap.put("[PHONE_TALKING]", "images/phone/chatcall_s.png");
            phoneIconPathMap.put("[PHONE_CANCEL]", "images/phone/chatcall_miss_s.png");
            phoneIconPathMap.put("[PHONE_CANCEL_IN]", "images/phone/chatcall_miss_s.png");
            phoneIconPathMap.put("[PHONE_CANCEL_OUT]", "images/phone/chatcall_miss_s.png");
            phoneIconPathMap.put("[PHONE_VOICEMAIL]", "images/phone/voicemail.png");
            phoneIconPathMap.put("[PHONE_RECORDING]", "images/phone/recording.png");

            // Each URL is resolved from the same path listed above; if one image cannot be
            // resolved, the keys after it get no URL.
            phoneIconURLMap.put("[PHONE_TALKING]", ChatRoomManager.class.getClassLoader().getResource("images/phone/chatcall_s.png").toURI().toString());
            phoneIconURLMap.put("[PHONE_CANCEL]", ChatRoomManager.class.getClassLoader().getResource("images/phone/chatcall_miss_s.png").toURI().toString());
            phoneIconURLMap.put("[PHONE_CANCEL_IN]", ChatRoomManager.class.getClassLoader().getResource("images/phone/chatcall_miss_s.png").toURI().toString());
            phoneIconURLMap.put("[PHONE_CANCEL_OUT]", ChatRoomManager.class.getClassLoader().getResource("images/phone/chatcall_miss_s.png").toURI().toString());
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Returns null for any key outside the six put in the static block.
     */
    static public String getPhoneIconPath(String phoneKey) {
        return phoneIconPathMap.getProperty(phoneKey);
    }

    /**
     * Returns null for [PHONE_VOICEMAIL] and [PHONE_RECORDING] as well as for unknown keys,
     * because only four URLs are put in.
     */
    static public String getPhoneIconURL(String phoneKey) {
        return phoneIconURLMap.getProperty(phoneKey);
    }

    /**
     * True when the room subject passes validateName, meaning it is not null, empty or one of the
     * placeholder subjects.
     */
    static public boolean nameExist(ChatRoomInfo chatRoomInfo) {
        return validateName(chatRoomInfo.getSubject());
    }

    /**
     * Conference JIDs are looked up as they are with favorite kind 3; employee JIDs are turned
     * into the contact's numeric id with kind 1. Any other JID, or an employee with no local
     * contact, gives false.
     */
    static public boolean isInMyFavorite(String jid) {
        if (JidUtil.isChatConfJid(jid)) {
            return ContactManager.isInMyFavorite(UCChatClient.context, jid, 3);
        } else if (JidUtil.isEmployeeJid(jid)) {
            LiteContact contact = ContactManager.getContact(UCChatClient.context, jid);
            if (contact != null) {
                Long empId = getEmpId(contact);
                String id = String.valueOf(empId);
                return ContactManager.isInMyFavorite(UCChatClient.context, id, 1);
            }
        }
        return false;
    }

    /**
     * Toggles favorite status and returns the state asked for: true after an add request, false
     * after a remove request. When not logged in, it shows an error toast and changes nothing.
     */
    static public boolean switchMyFavorite(String jid) {
        if (!WebAgent.isLogin) {
            showUnableConnectAlert();
            return false;
        }
        // Only the conference branch uses this value; the employee branch checks again by numeric
        // id, because employee favorites are stored under the id rather than the JID.
        boolean isInFavorite = isInMyFavorite(jid);
        Context ctx = UCChatClient.context;
        if (JidUtil.isChatConfJid(jid)) {
            if (isInFavorite) {
                WebAgent.getInstance().removeFavorite(jid, 3);
                return false;
            }
            else {
                WebAgent.getInstance().addFavorite(jid, 3);
                return true;
            }
        }
        else if (JidUtil.isEmployeeJid(jid)) {
            // A contact with no id gives -1, so the favorite request is sent with the id text
            // "-1".
            LiteContact contact = ContactManager.getContact(ctx, jid);
            if (contact != null) {
                Long empId = getEmpId(contact);
                String id = String.valueOf(empId);
                isInFavorite = ContactManager.isInMyFavorite(ctx, id, 1);
                if (isInFavorite) {
                    WebAgent.getInstance().removeFavorite(id, 1);
                    return false;
                }
                else {
                    WebAgent.getInstance().addFavorite(id, 1);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Only JIDs that JidUtil treats as chat JIDs can be in the my-chat-rooms list; anything else
     * gives false.
     */
    static public boolean isInMyChatRoom(String jid) {
        if (JidUtil.isChatJid(jid)) {
            return ContactManager.isInMyChatRoom(UCChatClient.context, jid);
        }
        return false;
    }

    /**
     * Same pattern as switchMyFavorite: a login check, then add or remove, returning the state
     * asked for. A non-chat JID gives false with no request.
     */
    static public boolean switchMyChatRoom(String jid) {
        if (!WebAgent.isLogin) {
            showUnableConnectAlert();
            return false;
        }
        boolean isInMyChatRoom = isInMyChatRoom(jid);
        if (JidUtil.isChatJid(jid)) {
            if (isInMyChatRoom) {
                WebAgent.getInstance().removeMyChatRoom(jid);
                return false;
            }
            else {
                WebAgent.getInstance().addMychatRoom(jid);
                return true;
            }
        }
        return false;
    }

    /**
     * Fills the app name into the localized connection-failure text and shows it as a long error
     * toast.
     */
    public static void showUnableConnectAlert() {
        ToastUtil.showErrorLong(String.format(I18NUtil.getString("network_server_connect_fail_try_later"), I18NUtil.getAppName()));
    }

    /**
     * Maps a missing contact or missing id to -1, so callers never unbox a null Long.
     */
    private static Long getEmpId(LiteContact contact) {
        return contact != null && contact.getId() != null ? contact.getId() : -1L;
    }

    /**
     * Dials whatever the room stands for, choosing the dial path from the stored room type. The
     * component c is only used to place the phone picker dialog.
     */
    static public void startDialOut(Component c, String chatId) {
        Log.i(ChatRoomManager.class.getSimpleName(), "startDialOut==> " + chatId);
        Activity ctx = UCChatClient.context;
        // Makes sure a local room row exists before it is read; addRelation is false, so dialing
        // never adds the JID to the address book.
        checkAndGenerateChatRoomData(UCChatClient.context, chatId, null, false, false);
        ChatRoomInfo info = getChatRoom(ctx, chatId);
        if (info == null) {
            return;
        }
        // Types match the ones the prepare methods store: 3 is the shared external-phone room, 0
        // one-to-one, 4 location, 5 my-contact, and 1 or 2 group rooms.
        int chatType = info.getType();
        if (chatType == 3) {
            // An id with the _@@_ separator carries the number after it; for example ROOM_@@_100
            // dials 100. An id without it is dialed with a prefix added.
            if (chatId.indexOf("_@@_") != -1) {
                String[] phoneNum = chatId.split("_@@_");
                DialoutManager.dialOtherContactNumber(ctx, phoneNum[1]);
            }
            else {
                DialoutManager.dialOtherContactNumberWithPrefix(ctx, chatId);
            }
        }
        else if (chatType == 0) {
            if (JidUtil.isEmployeeJid(chatId)) {
                handleEmpContactPickResult(c, chatId);
            }
        }
        else if (chatType == 4) {
            LiteContact contact = ContactManager.getContact(ctx, chatId);
            if (contact != null && JidUtil.isLocationJid(contact.getJid())) {
                DialoutManager.dialLocation(ctx, contact);
            }
        }
        else if (chatType == 5) {
            handleMyContactPickResult(c, chatId);
        }
        else if (chatType == 2 || chatType == 1) {
            doConfDialOut(chatId);
        }
    }

    private static void doConfDialOut(String callJid) {
        Activity ctx = UCChatClient.context;
        DialoutManager.dialChatRoom(ctx, callJid);
    }

    /**
     * Collects every number the employee can be reached on and dials it directly when there is
     * exactly one. With several numbers the user picks one, and with none a toast is shown.
     */
    private static void handleEmpContactPickResult(Component c, String jid) {
        Activity ctx = UCChatClient.context;
        List<LiteSite> siteList = UCDBSite.getAllSites(ctx);
        // Site information is shown in the picker only when more than one site is configured.
        boolean showSite = (siteList != null && siteList.size() > 1);
        LiteContact contact = ContactManager.getContact(ctx, jid);
        if (contact == null) {
            return;
        }

        ArrayList<Node> list = new ArrayList<>();
        // Extension numbers go first, so they lead the list in the picker.
        LiteContactHelper.addExtNoByContact(ctx, list, false, contact);

        // Each of the four extended-system phones is offered only when its flag is on in the
        // config and the contact has a non-blank number for it; the label comes from the config in
        // the app locale.
        EmpExtendedSysPhoneConfig config = PreferencesUtil.getEmpExtendedSysPhoneConfig(ctx);
        if (config.isEmpExtendedSystemPhoneFlag1() && StringUtils.isNotBlank(contact.getExtendedPhoneNumber1())) {
            String label = config.getEmpExtendedSysPhoneName1(I18NUtil.getAppLocale());
            list.add(new ExtendedSysNode(
                    contact.getJid(),
                    label,
                    contact.getExtendedPhoneNumber1(),
                    false));
        }
        if (config.isEmpExtendedSystemPhoneFlag2() && StringUtils.isNotBlank(contact.getExtendedPhoneNumber2())) {
            String label = config.getEmpExtendedSysPhoneName2(I18NUtil.getAppLocale());
            list.add(new ExtendedSysNode(
                    contact.getJid(),
                    label,
                    contact.getExtendedPhoneNumber2(),
                    false));
        }
        if (config.isEmpExtendedSystemPhoneFlag3() && StringUtils.isNotBlank(contact.getExtendedPhoneNumber3())) {
            String label = config.getEmpExtendedSysPhoneName3(I18NUtil.getAppLocale());
            list.add(new ExtendedSysNode(
                    contact.getJid(),
                    label,
                    contact.getExtendedPhoneNumber3(),
                    false));
        }
        if (config.isEmpExtendedSystemPhoneFlag4() && StringUtils.isNotBlank(contact.getExtendedPhoneNumber4())) {
            String label = config.getEmpExtendedSysPhoneName4(I18NUtil.getAppLocale());
            list.add(new ExtendedSysNode(
                    contact.getJid(),
                    label,
                    contact.getExtendedPhoneNumber4(),
                    false));
        }

        // Mobile and home numbers are added last.
        LiteContactHelper.addTelephonesByContact(ctx, list, contact.getMobilePhone(), contact.getHomePhone(), contact.getJid());
        // An empty list means nothing can be dialed, and the toast says so.
        if (list.isEmpty()) {
            ToastUtil.show(ctx, I18NUtil.getString("call_no_phone_num_to_dial"), 10);
        }
        else if (list.size() == 1) {
            Node node = list.get(0);
            handleContactNodeDialout(node);
        }
        else {
            // The picker is modal and returns the chosen node, which is null if the user closes
            // it. A null node matches none of the instanceof checks in handleContactNodeDialout,
            // so nothing is dialed.
            PhonePickerDialog dialog = new PhonePickerDialog(UCChatClient.getInstance(), showSite);
            dialog.setLocationRelativeTo(c);
            Node node = dialog.showDialog(list);
            handleContactNodeDialout(node);
        }
    }

    /**
     * Dispatches on node class: ActionNode dials an employee outbound number, ExtenNode an
     * employee extension at its site or a location, and ExtendedSysNode an extended-system number.
     * Nodes for other JID kinds are ignored.
     */
    private static void handleContactNodeDialout(Node node) {
        Activity ctx = UCChatClient.context;
        // The subclass checks come before any plain Node handling, and a plain Node is not dialed
        // here at all.
        if (node instanceof ActionNode) {
            ActionNode actionNode = (ActionNode) node;
            String targetJid = node.getJid();
            if (JidUtil.isEmployeeJid(targetJid)) {
                DialoutManager.dialEmpOutboundNumber(ctx, actionNode.getSubText(), actionNode.getJid());
            }
        }
        else if (node instanceof ExtenNode) {
            ExtenNode extNode = (ExtenNode) node;
            String targetJid = node.getJid();
            if (JidUtil.isEmployeeJid(targetJid)) {
                DialoutManager.dialEmpExt(ctx, extNode.getSubText(), extNode.getSiteId(), extNode.getJid());
            }
            else if (JidUtil.isLocationJid(targetJid)) {
                LiteContact location = ContactManager.getContact(ctx, extNode.getJid());
                DialoutManager.dialLocation(ctx, location);
            }
        }
        else if (node instanceof ExtendedSysNode) {
            ExtendedSysNode extNode = (ExtendedSysNode) node;
            String targetJid = node.getJid();
            if (JidUtil.isEmployeeJid(targetJid)) {
                DialoutManager.dialEmpExtendedSys(ctx, extNode.getSubText(), extNode.getJid());
            }
        }
    }

    /**
     * Same flow as the employee version, but for external my-contacts looked up by the numeric id
     * held in the JID.
     */
    private static void handleMyContactPickResult(Component c, String jid) {
        Activity ctx = UCChatClient.context;
        // Takes the numeric contact id out of the my-contact JID, which is needed for the external
        // contact lookup.
        long idLong = JidUtil.trimExternalContactId(jid);
        LiteMyContact contact = ContactManager.getExternalContact(ctx, idLong);
        if (contact == null) {
            return;
        }

        List<Node> list = new ArrayList<>();
        // The company number is added first under the office label, then the contact's own office,
        // mobile and home numbers.
        String companyTel = contact.getCompanyTel();
        if (TextUtils.isNotBlank(companyTel)) {
            list.add(new Node(
                    jid,
                    I18NUtil.getString("abook_office"),
                    companyTel.trim(),
                    false));
        }
        // These numbers are plain Nodes tied to this JID, so handleMyContactNodeDialout dials them
        // without a type check.
        LiteContactHelper.addTelephonesByMyContact(ctx, list, contact.getOfficePhone(), contact.getMobilePhone(), contact.getHomePhone(), jid);
        // Same outcome as the employee flow: a toast for no numbers, a direct dial for one, the
        // picker for several. Site display is always off here.
        if (list == null || list.size() == 0) {
            ToastUtil.show(ctx, I18NUtil.getString("call_no_phone_num_to_dial"), 10);
        }
        else if (list.size() == 1) {
            Node node = list.get(0);
            handleMyContactNodeDialout(node);
        }
        else {
            PhonePickerDialog dialog = new PhonePickerDialog(UCChatClient.getInstance(), false);
            dialog.setLocationRelativeTo(c);
            Node node = dialog.showDialog(list);
            handleMyContactNodeDialout(node);
        }
    }

    /**
     * A null node, as from a cancelled picker, dials nothing.
     */
    private static void handleMyContactNodeDialout(Node node) {
        if (node == null) {
            return;
        }
        Activity ctx = UCChatClient.context;
        DialoutManager.dialMyContactNumber(ctx, node.getSubText(), node.getJid());
    }

    /*
     * CHAT
     */

    public static void errReceived(Context ctx, long chatEventId, String roomJid, String fromJID, String toJID, String text,
                                   boolean isRead, boolean isPlayed, boolean isOldEvent) {
        // Stores an error text as a received message of type 0, using the server's chat event id
        // and a new packet id, through the newChatMsg path that uses newCurrentMessage.
        Log.i(ChatRoomManager.class.getSimpleName(), "errReceived()");
        // A local packet id is made because the error event does not supply one.
        String packetId = genNewPacketId();
        MsgBean bean = new MsgBean();
        bean.setChatEventId(chatEventId);
        bean.setSyncEventId(-1);
        bean.setChatRoomId(roomJid);
        bean.setPacketId(packetId);
        bean.setStatus("R");
        bean.setFromJid(fromJID);
        bean.setToJid(toJID);
        bean.setContent(text);
        bean.setMsgType(0);
        bean.setDuration(0);
        bean.setRead(isRead);
        bean.setPlayed(isPlayed);
        bean.setReadCount(0);
        bean.setReaderList(null);
        bean.setLazy(false);
        newChatMsg(ctx, roomJid, bean, isOldEvent);
    }


    /**
     * Every local packet id starts with this prefix.
     */
    private static final String MESSAGE_ID_PREFIX = "BLMSG-";

    /**
     * Gives the prefix plus 15 random characters, 21 characters in all.
     */
    public static String genNewPacketId() {
        return MESSAGE_ID_PREFIX + CommonUtil.randomString(15);
    }

    /*
     * Callback Begin
     */

    public static String newInboundNumRecordMsg(Context ctx, long duration, String number, String siteId, long startime, boolean isRead, boolean isPlayed, int type, JSONObject props, boolean isOldEvent) {
        // Every external-number call shares one room, created on first use. The caller's number is
        // kept in phoneNumber, since the room JID does not identify the party.
        String roomJid = ChatRoomManager.prepareExternalPhoneRoom(ctx);
        String packetId = ChatRoomManager.genNewPacketId();
        String myJid = PreferencesUtil.getUserJid(ctx);

        MsgBean bean = new MsgBean();
        bean.setChatEventId(-1);
        bean.setSyncEventId(-1);
        bean.setChatRoomId(roomJid);
        bean.setPacketId(packetId);
        bean.setStatus("R");
        bean.setFromJid(roomJid);
        bean.setToJid(myJid);
        bean.setContent(null);
        bean.setMsgType(type);
        bean.setDuration(duration);

        bean.setRead(isRead);
        bean.setPlayed(isPlayed);
        bean.setReadCount(0);
        bean.setReaderList(null);
        bean.setLazy(false);
        bean.setPhoneNumber(number);
        // Extra call properties are stored as JSON text, or null when none were given.
        bean.setProps(props != null ? props.toString() : null);

        // The start time passed in is used as the message time, so call records sort by when the
        // call began.
        UCDBMessage.addMessage(ctx, bean, startime, isOldEvent);
        if (!isOldEvent) {
            BroadcastUtil.sendContactHistoryChangedEvent(ctx);
            BroadcastUtil.sendMsgChangedEvent(ctx, roomJid);
        }
        // A popup is shown only for a live event in a room with notifications on, and only while
        // the record is unread.
        if(!isOldEvent) {
            if (ChatRoomManager.isNotificationEnabled(ctx, roomJid)) {
                if (!isRead) {
                    BroadcastUtil.sendNotificationPopupEvent(ctx, roomJid, packetId);
                }
            }
        }
        return packetId;
    }

    /*
     * 外撥地端電話記錄
     */
    public static String newOutboundNumRecordMsg(Context ctx, long duration, String siteId, String number, boolean isOutboundTrunk, long startime, boolean isPlayed, int type, JSONObject props, boolean isOldEvent) {
        // Outbound external calls go into the same shared room as inbound ones; from and to are
        // reversed, and the status is V instead of R.
        String roomJid = ChatRoomManager.prepareExternalPhoneRoom(ctx);
        String packetId = ChatRoomManager.genNewPacketId();
        String myJid = PreferencesUtil.getUserJid(ctx);

        MsgBean bean = new MsgBean();
        bean.setChatEventId(-1);
        bean.setSyncEventId(-1);
        bean.setChatRoomId(roomJid);
        bean.setPacketId(packetId);
        // Outbound records are always stored as read, so they never raise a popup and this method
        // has no popup step.
        bean.setStatus("V");
        bean.setFromJid(myJid);
        bean.setToJid(roomJid);
        bean.setContent(null);
        bean.setMsgType(type);
        bean.setDuration(duration);

        // The read flag is fixed, unlike the inbound variant, which takes it from the caller.
        bean.setRead(true);
        bean.setPlayed(isPlayed);
        bean.setReadCount(0);
        bean.setReaderList(null);
        bean.setLazy(false);
        bean.setPhoneNumber(number);
        bean.setProps(props != null ? props.toString() : null);
        bean.setOutboundTrunk(isOutboundTrunk);

        UCDBMessage.addMessage(ctx, bean, startime, isOldEvent);
        if (!isOldEvent) {
            BroadcastUtil.sendContactHistoryChangedEvent(ctx);
            BroadcastUtil.sendMsgChangedEvent(ctx, roomJid);
        }
        return packetId;
    }

    /*
     * 一般公司內通話記錄
     */
    public static String newInboundRecordMsg(Context ctx, long duration, String number, String chatRoomName, String roomJid, String fromJid, long startime, boolean isRead, boolean isPlayed, int type, JSONObject props, boolean isOldEvent) {
        // For internal calls the room is the other party's own room. It is created with
        // addRelation set, so an unknown employee JID may also be added to the extra address book.
        checkAndGenerateChatRoomData(ctx, roomJid, chatRoomName, isOldEvent, true);
        String packetId = ChatRoomManager.genNewPacketId();
        String myJid = PreferencesUtil.getUserJid(ctx);

        MsgBean bean = new MsgBean();
        bean.setChatEventId(-1);
        bean.setSyncEventId(-1);
        bean.setChatRoomId(roomJid);
        bean.setPacketId(packetId);
        bean.setStatus("R");
        bean.setFromJid(fromJid);
        bean.setToJid(myJid);
        bean.setContent(null);
        bean.setMsgType(type);
        bean.setDuration(duration);
        bean.setRead(isRead);
        bean.setPlayed(isPlayed);
        bean.setReadCount(0);
        bean.setReaderList(null);
        bean.setLazy(false);
        bean.setPhoneNumber(number);
        bean.setProps(props != null ? props.toString() : null);

        UCDBMessage.addMessage(ctx, bean, startime, isOldEvent);
        if (!isOldEvent) {
            BroadcastUtil.sendContactHistoryChangedEvent(ctx);
            BroadcastUtil.sendMsgChangedEvent(ctx, roomJid);
        }
        if(!isOldEvent) {
            if (ChatRoomManager.isNotificationEnabled(ctx, roomJid)) {
                if (!isRead) {
                    BroadcastUtil.sendNotificationPopupEvent(ctx, roomJid, packetId);
                }
            }
        }
        return packetId;
    }

    /*
     * 一般公司內外撥通話記錄
     */
    public static String newOutboundRecordMsg(Context ctx, long duration, String number, String chatRoomName, String roomJid, String toJid, long startime, boolean isPlayed, int type, JSONObject props, boolean isOldEvent) {
        // Same as the inbound internal record, but stored as sent by the user, always read, and
        // never raising a popup.
        checkAndGenerateChatRoomData(ctx, roomJid, chatRoomName, isOldEvent, true);
        String packetId = ChatRoomManager.genNewPacketId();
        String myJid = PreferencesUtil.getUserJid(ctx);

        MsgBean bean = new MsgBean();
        bean.setChatEventId(-1);
        bean.setSyncEventId(-1);
        bean.setChatRoomId(roomJid);
        bean.setPacketId(packetId);
        bean.setStatus("V");
        bean.setFromJid(myJid);
        bean.setToJid(toJid);
        bean.setContent(null);
        bean.setMsgType(type);
        bean.setDuration(duration);

        bean.setRead(true);
        bean.setPlayed(isPlayed);
        bean.setReadCount(0);
        bean.setReaderList(null);
        bean.setLazy(false);
        bean.setPhoneNumber(number);
        bean.setProps(props != null ? props.toString() : null);

        UCDBMessage.addMessage(ctx, bean, startime, isOldEvent);
        if (!isOldEvent) {
            BroadcastUtil.sendContactHistoryChangedEvent(ctx);
            BroadcastUtil.sendMsgChangedEvent(ctx, roomJid);
        }
        return packetId;
    }

    /*
     * Callback End
     */

    public static void checkAndGenerateChatRoomData(Context ctx, String chatRoomJid, String name, boolean isOldEvent, boolean addRelation) {
        // Ensures a local room row exists for any JID kind before a message is stored. It picks
        // the prepare method, and so the room type, from the kind of JID, and prefers a name from
        // local data over the name passed in. A JID of no known kind is left alone.
        if (null == chatRoomJid) {
            Log.w(ChatRoomManager.class.getSimpleName(), "checkAndGenerateChatRoomData chatRoomJid is null, skip!");
            return;
        }

        // Only employee rooms can set off an address-book add; the other branches only create or
        // fix the room row.
        if (JidUtil.isEmployeeJid(chatRoomJid)) {
            // 確保chatRoom存在
            Set<Long> oldExtraEmpSet = PreferencesUtil.getAddressBookExtraEmpList(ctx);
            Set<String> empJidSet = new HashSet<String>();

            LiteContact contact = UCDBContact.getContactByJid(ctx, chatRoomJid);
            if (contact != null) {
                // A known contact is requested only when its id is not already an extra entry and
                // it is not on the deleted list. An unknown JID is requested unless it is on the
                // deleted list.
                if (!oldExtraEmpSet.contains(contact.getId()) && !DeletedContactManager.existDeletedContact(ctx, chatRoomJid)) {
                    empJidSet.add(chatRoomJid);
                }
                prepareOne2OneRoom(ctx, chatRoomJid, ContactManager.getContactShortName(ctx, contact));
            }
            else {
                // With no local contact there is no id to check, so only the deleted list can stop
                // the request.
                if (!DeletedContactManager.existDeletedContact(ctx, chatRoomJid)) {
                    empJidSet.add(chatRoomJid);
                }
                prepareOne2OneRoom(ctx, chatRoomJid, name);
            }
            // A single WebAgent call carries the set, which here holds at most this one JID.
            if (addRelation && empJidSet.size() > 0) {
                WebAgent.getInstance().addExtraAddressBookByJids(empJidSet);
            }
        }
        else if (JidUtil.isLocationJid(chatRoomJid)) {
            LiteContact contact = UCDBContact.getContactByJid(ctx, chatRoomJid);
            if (contact != null) {
                prepareLocationRoom(ctx, chatRoomJid, ContactManager.getContactFullName(ctx, contact, chatRoomJid));
            }
            else {
                prepareLocationRoom(ctx, chatRoomJid, name);
            }
        }
        else if (JidUtil.isCustomerJid(chatRoomJid)) {
            // Customer rooms use the customer's nickname when customer info can be found,
            // otherwise the name passed in.
            LiteCustomer customer = CustomerManager.getCustomerInfo(ctx, JidUtil.convertKey(chatRoomJid));
            if (customer != null) {
                prepareCustomerRoom(ctx, chatRoomJid, customer.getNickname());
            }
            else {
                prepareCustomerRoom(ctx, chatRoomJid, name);
            }
        }
        else if (JidUtil.isMyContactJid(chatRoomJid)) {
            prepareMyContactRoom(ctx, chatRoomJid, name);
        }
        else if (JidUtil.isAPIUserJid(chatRoomJid)) {
            prepareApiUserRoom(ctx, chatRoomJid, name);
        }
        else if (JidUtil.isMobileContactJid(chatRoomJid)) {
            prepareMobileContactRoom(ctx, chatRoomJid, name);
        }
        else if (JidUtil.isBcAnnouncerJid(chatRoomJid)) {
            prepareOne2OneRoom(ctx, chatRoomJid, name);
        }
        else if (JidUtil.isChatConfJid(chatRoomJid)) {
            // Group rooms are created without a subject; only a room created now sets off
            // getOneRoomSync to fetch its details, so known rooms are not fetched again.
            boolean newAdd = prepareChatRoom(ctx, chatRoomJid);
            if (newAdd) {
                WebAgent.getInstance().getOneRoomSync(chatRoomJid);
            }
        }
    }

    /**
     * Used to spot duplicates: the match covers room, packet id and both JIDs.
     */
    public static boolean isMessageExist(Context ctx, String roomJid, String packetId, String fromJid, String toJid) {
        return UCDBMessage.isMessageExist(ctx, roomJid, packetId, fromJid, toJid);
    }

    /**
     * For messages stored as current; no server time is passed, unlike the overload below.
     */
    public static void newChatMsg(Context ctx, String roomJid, MsgBean bean, boolean isOldEvent) {
        checkAndGenerateChatRoomData(ctx, roomJid, null, isOldEvent, true);
        UCDBMessage.newCurrentMessage(ctx, bean);
    }

    /**
     * Used by the room-event handlers, which pass the server timestamp so replayed history sorts
     * correctly.
     */
    public static void newChatMsg(Context ctx, String roomJid, MsgBean bean, long serverReceiveTime, boolean isOldEvent) {
        checkAndGenerateChatRoomData(ctx, roomJid, null, isOldEvent, true);
        UCDBMessage.addMessage(ctx, bean, serverReceiveTime, isOldEvent);
    }

    /**
     * For messages sent by the user; the event is always treated as live.
     */
    public static void newOutChatMsg(Context ctx, String roomJid, MsgBean bean) {
        checkAndGenerateChatRoomData(ctx, roomJid, null, false, true);
        UCDBMessage.newCurrentMessage(ctx, bean);
    }

    /**
     * A live file with no server time; the overload below takes the time and the isOldEvent flag.
     */
    public static void newChatFile(Context ctx, String roomJid, FileBean bean) {
        checkAndGenerateChatRoomData(ctx, roomJid, null, false, true);
        UCDBMessage.addFile(ctx, bean);
    }

    public static void newChatFile(Context ctx, String roomJid, FileBean bean, long serverReceiveTime, boolean isOldEvent) {
        checkAndGenerateChatRoomData(ctx, roomJid, null, isOldEvent, true);
        UCDBMessage.addFile(ctx, bean,  serverReceiveTime, isOldEvent);
    }

    /**
     * Notices always go into the fixed announcer room. addRelation is false, so the announcer JID
     * is never added to the address book.
     */
    public static void newNoticeMsg(Context ctx, NoticeBean bean, long serverReceiveTime, boolean isOldEvent) {
        checkAndGenerateChatRoomData(ctx, "bc_announcer_torbeto@torbeto.com", null, isOldEvent, false);
        UCDBMessage.addNoticeMessage(ctx, bean, serverReceiveTime, isOldEvent);
    }

    /**
     * Same room preparation as newChatMsg, but stored through the incoming-message path of
     * UCDBMessage.
     */
    public static void newIncomingChatMsg(Context ctx, String roomJid, MsgBean bean, long serverReceiveTime, boolean isOldEvent) {
        checkAndGenerateChatRoomData(ctx, roomJid, null, isOldEvent, true);
        UCDBMessage.addIncomingMessage(ctx, bean, serverReceiveTime, isOldEvent);
    }

    public static void newIncomingChatFile(Context ctx, String roomJid, FileBean bean, long serverReceiveTime, boolean isOldEvent) {
        checkAndGenerateChatRoomData(ctx, roomJid, null, isOldEvent, true);
        UCDBMessage.addIncomingFile(ctx, bean, serverReceiveTime, isOldEvent);
    }

    /**
     * The count is for the signed-in user's JID.
     */
    public static int getNoReadMsgCount(Context ctx) {
        String myJid = PreferencesUtil.getUserJid(ctx);
        return UCDBMessage.countNoReadMsg(ctx, myJid);
    }

    /**
     * Pass-throughs for paging: the message lists before or after a timestamp, up to limit
     * entries.
     */
    public static List<MessageHeader> getChatMsgsBefore(Context ctx, String roomJid, long timestamp, Integer limit) {
        return UCDBMessage.findMsgsBefore(ctx, roomJid, timestamp, limit);
    }

    public static List<MessageHeader> getChatMsgsAfter(Context ctx, String roomJid, long timestamp, Integer limit) {
        return UCDBMessage.findMsgsAfter(ctx, roomJid, timestamp, limit);
    }

    public static Message findLastMsg(Context ctx, String roomJid, long timestamp) {
        return UCDBMessage.findLastMsg(ctx, roomJid, timestamp);
    }

    public static List<Message> findUnreadVociemailMsgIds(Context ctx, String roomJid) {
        return UCDBMessage.findUnreadVociemailMsgIds(ctx, roomJid);
    }

    public static List<Message> findUnreadPersonalRecordMsgIds(Context ctx, String roomJid) {
        return UCDBMessage.findUnreadPersonalRecordMsgIds(ctx, roomJid);
    }

    /**
     * Each array is a set of message ids as UCDBMessage returns them.
     */
    public static List<Long[]> findUnreadMsgIds(Context ctx, String roomJid) {
        return UCDBMessage.findUnreadMsgIds(ctx, roomJid);
    }

    public static List<Long[]> findUnreadPhoneMsgIds(Context ctx, String myJid) {
        return UCDBMessage.findUnreadPhoneMsgIds(ctx, myJid);
    }

    /**
     * Gives the first page of a room's messages, used when a room is first opened.
     */
    public static List<MessageHeader> getChatMsgsInit(Context ctx, String roomJid, int limit) {
        return UCDBMessage.findMsgsInit(ctx, roomJid, limit);
    }

    /**
     * Returns null when no room row exists, which startDialOut checks for.
     */
    public static ChatRoomInfo getChatRoom(Context ctx, String jid) {
        return UCDBChatRoom.getChatRoom(ctx, jid);
    }

    public static List<ChatRoomInfo> getMultiChatRooms(Context ctx) {
        return UCDBChatRoom.getMultiChatRooms(ctx);
    }

    /**
     * Queues loading of an employee's data: by JID without a scope check when there is no local
     * contact, otherwise with the contact itself.
     */
    private static void checkLoadDataRequired(Context ctx, String inviteeJID) {
        LiteContact contact = ContactManager.getContact(ctx, inviteeJID);
        if (contact == null) {
            FetchEmpTaskController.getInstance(ctx).addTaskNoScopeCheck(inviteeJID);
        }
        else {
            FetchEmpTaskController.getInstance(ctx).addTask(contact);
        }
    }

    /*
     * end user select update name
     */
    public static void updateChatSubject(Context ctx, String roomId, String subject, String byParticipantJid) {
        // Stores the new subject together with the JID of the participant who set it.
        UCDBChatRoom.updateChatRoomSubject(ctx, roomId, subject, byParticipantJid);
    }

    /**
     * Creates or fixes a one-to-one room of type 0. An existing room is forced to type 0, and its
     * subject is filled in only while it is blank and a non-blank name is given, so a stored name
     * is never replaced.
     */
    public static void prepareOne2OneRoom(Context ctx, String jid, String name) {
        if (jid == null) {
            Log.w(ChatRoomManager.class.getSimpleName(), "direct chat jid is null, ignore !");
            return;
        }

        // The lock makes the exist check and the insert one step, so two events for the same JID
        // cannot both insert a row.
        synchronized (ChatRoomManager.chatRoomLock) {
            if (!UCDBChatRoom.existChatRoomById(ctx, jid)) {
                ChatRoomInfo newChatRoom = new ChatRoomInfo();
                newChatRoom.setChatRoomId(jid);
                newChatRoom.setSubject(name);
                newChatRoom.setType(0);
                UCDBChatRoom.addChatRoom(ctx, newChatRoom);
                Log.i(ChatRoomManager.class.getSimpleName(), "create chatroom " + jid + " now .....................");
            }
            else {
                // The row exists here because the check just above ran under the same lock.
                ChatRoomInfo info = UCDBChatRoom.getChatRoom(ctx, jid);
                if (info.getType() != 0) {
                    UCDBChatRoom.updateChatRoomType(ctx, jid, 0);
                }
                // Only a blank subject is replaced.
                if (info != null && TextUtils.isBlank(info.getSubject()) && TextUtils.isNotBlank(name)) {
                    UCDBChatRoom.updateChatRoomSubject(ctx, jid, name);
                }
            }
        }
    }

    /**
     * Same as prepareOne2OneRoom, also type 0, but the subject test uses isEmpty checks where the
     * other prepare methods use isBlank.
     */
    public static void prepareCustomerRoom(Context ctx, String jid, String name) {
        if (jid == null) {
            Log.w(ChatRoomManager.class.getSimpleName(), "direct chat jid is null, ignore !");
            return;
        }

        synchronized (ChatRoomManager.chatRoomLock) {
            if (!UCDBChatRoom.existChatRoomById(ctx, jid)) {
                ChatRoomInfo newChatRoom = new ChatRoomInfo();
                newChatRoom.setChatRoomId(jid);
                newChatRoom.setSubject(name);
                newChatRoom.setType(0);
                UCDBChatRoom.addChatRoom(ctx, newChatRoom);
                Log.i(ChatRoomManager.class.getSimpleName(), "create chatroom " + jid + " now .....................");
            }
            else {
                ChatRoomInfo info = UCDBChatRoom.getChatRoom(ctx, jid);
                if (info.getType() != 0) {
                    UCDBChatRoom.updateChatRoomType(ctx, jid, 0);
                }
                // The subject is filled only when it is empty and the name is not.
                if (info != null && TextUtils.isEmpty(info.getSubject()) && !TextUtils.isEmpty(name)) {
                    UCDBChatRoom.updateChatRoomSubject(ctx, jid, name);
                }
            }
        }
    }

    /**
     * Rooms for API-user JIDs get type 7; an existing room is moved to type 7 and keeps a
     * non-empty subject.
     */
    public static void prepareApiUserRoom(Context ctx, String jid, String name) {
        if (jid == null) {
            Log.w(ChatRoomManager.class.getSimpleName(), "direct chat jid is null, ignore !");
            return;
        }

        synchronized (ChatRoomManager.chatRoomLock) {
            if (!UCDBChatRoom.existChatRoomById(ctx, jid)) {
                ChatRoomInfo newChatRoom = new ChatRoomInfo();
                newChatRoom.setChatRoomId(jid);
                newChatRoom.setSubject(name);
                newChatRoom.setType(7);
                UCDBChatRoom.addChatRoom(ctx, newChatRoom);
                Log.i(ChatRoomManager.class.getSimpleName(), "create chatroom " + jid + " now .....................");
            }
            else {
                ChatRoomInfo info = UCDBChatRoom.getChatRoom(ctx, jid);
                if (info.getType() != 7) {
                    UCDBChatRoom.updateChatRoomType(ctx, jid, 7);
                }
                if (info != null && TextUtils.isEmpty(info.getSubject()) && !TextUtils.isEmpty(name)) {
                    UCDBChatRoom.updateChatRoomSubject(ctx, jid, name);
                }
            }
        }
    }

    /**
     * Rooms for external my-contacts get type 5, which startDialOut sends to the my-contact dial
     * flow.
     */
    public static void prepareMyContactRoom(Context ctx, String jid, String name) {
        if (jid == null) {
            Log.w(ChatRoomManager.class.getSimpleName(), "direct chat jid is null, ignore !");
            return;
        }

        synchronized (ChatRoomManager.chatRoomLock) {
            if (!UCDBChatRoom.existChatRoomById(ctx, jid)) {
                ChatRoomInfo newChatRoom = new ChatRoomInfo();
                newChatRoom.setChatRoomId(jid);
                newChatRoom.setSubject(name);
                newChatRoom.setType(5);
                UCDBChatRoom.addChatRoom(ctx, newChatRoom);
                Log.i(ChatRoomManager.class.getSimpleName(), "create chatroom " + jid + " now .....................");
            }
            else {
                ChatRoomInfo info = UCDBChatRoom.getChatRoom(ctx, jid);
                if (info.getType() != 5) {
                    UCDBChatRoom.updateChatRoomType(ctx, jid, 5);
                }
                if (info != null && TextUtils.isBlank(info.getSubject()) && TextUtils.isNotBlank(name)) {
                    UCDBChatRoom.updateChatRoomSubject(ctx, jid, name);
                }
            }
        }
    }

    /**
     * Rooms for mobile-contact JIDs get type 6, with the same create-or-fix rules as the other
     * one-to-one rooms.
     */
    public static void prepareMobileContactRoom(Context ctx, String jid, String name) {
        if (jid == null) {
            Log.w(ChatRoomManager.class.getSimpleName(), "direct chat jid is null, ignore !");
            return;
        }

        synchronized (ChatRoomManager.chatRoomLock) {
            if (!UCDBChatRoom.existChatRoomById(ctx, jid)) {
                ChatRoomInfo newChatRoom = new ChatRoomInfo();
                newChatRoom.setChatRoomId(jid);
                newChatRoom.setSubject(name);
                newChatRoom.setType(6);
                UCDBChatRoom.addChatRoom(ctx, newChatRoom);
                Log.i(ChatRoomManager.class.getSimpleName(), "create chatroom " + jid + " now .....................");
            }
            else {
                ChatRoomInfo info = UCDBChatRoom.getChatRoom(ctx, jid);
                if (info.getType() != 6) {
                    UCDBChatRoom.updateChatRoomType(ctx, jid, 6);
                }
                if (info != null && TextUtils.isBlank(info.getSubject()) && TextUtils.isNotBlank(name)) {
                    UCDBChatRoom.updateChatRoomSubject(ctx, jid, name);
                }
            }
        }
    }

    /**
     * Rooms for location JIDs get type 4, which startDialOut dials as a location.
     */
    public static void prepareLocationRoom(Context ctx, String jid, String name) {
        if (jid == null) {
            Log.w(ChatRoomManager.class.getSimpleName(), "direct chat jid is null, ignore !");
            return;
        }

        synchronized (ChatRoomManager.chatRoomLock) {
            if (!UCDBChatRoom.existChatRoomById(ctx, jid)) {
                ChatRoomInfo newChatRoom = new ChatRoomInfo();
                newChatRoom.setChatRoomId(jid);
                newChatRoom.setSubject(name);
                newChatRoom.setType(4);
                UCDBChatRoom.addChatRoom(ctx, newChatRoom);
                Log.i(ChatRoomManager.class.getSimpleName(), "create chatroom " + jid + " now .....................");
            }
            else {
                ChatRoomInfo info = UCDBChatRoom.getChatRoom(ctx, jid);
                if (info.getType() != 4) {
                    UCDBChatRoom.updateChatRoomType(ctx, jid, 4);
                }
                if (info != null && TextUtils.isBlank(info.getSubject()) && TextUtils.isNotBlank(name)) {
                    UCDBChatRoom.updateChatRoomSubject(ctx, jid, name);
                }
            }
        }
    }

    /**
     * Creates the group room with no subject.
     */
    public static boolean prepareChatRoom(Context ctx, String jid) {
        return prepareChatRoom(ctx, jid, null);
    }

    /**
     * Returns true only when a new row was inserted; callers use that to fetch room details with
     * getOneRoomSync just once. An existing row is never changed, not even its type or subject.
     */
    public static boolean prepareChatRoom(Context ctx, String jid, String name) {
        if (jid == null) {
            Log.w(ChatRoomManager.class.getSimpleName(), "direct chat jid is null, ignore !");
            return false;
        }

        synchronized (ChatRoomManager.chatRoomLock) {
            if (!UCDBChatRoom.existChatRoomById(ctx, jid)) {
                Log.d(ChatRoomManager.class.getSimpleName(), "==>not exist " + jid);
                ChatRoomInfo newChatRoom = new ChatRoomInfo();
                newChatRoom.setChatRoomId(jid);
                newChatRoom.setSubject(name);
                // A JID starting with conferenceroom gets type 2; any other group JID gets type 1.
                // startDialOut treats both as conference dial-outs.
                if (jid.startsWith("conferenceroom")) {
                    newChatRoom.setType(2);
                }
                else {
                    newChatRoom.setType(1);
                }

                UCDBChatRoom.addChatRoom(ctx, newChatRoom);
                // Returning from inside the synchronized block still releases the lock.
                return true;
            }
            else {
                return false;
            }
        }
    }

    /**
     * Returns the fixed JID of the shared external-call room, creating it as type 3 on the first
     * call. Later calls only check that it exists.
     */
    public static String prepareExternalPhoneRoom(Context ctx) {
        synchronized (ChatRoomManager.chatRoomLock) {
            // The room's subject is set to this JID as well.
            String roomJid = "__EXTERNAL_TRUNK_CALL_GROUP__";
            boolean exist = UCDBChatRoom.existChatRoomById(ctx, roomJid);
            if (exist) {
                return roomJid;
            } else {
                ChatRoomInfo newChatRoom = new ChatRoomInfo();
                newChatRoom.setChatRoomId(roomJid);
                newChatRoom.setType(3);
                newChatRoom.setSubject(roomJid);
                UCDBChatRoom.addChatRoom(ctx, newChatRoom);
                return roomJid;
            }
        }
    }

    /**
     * The order matters: the room row must exist before the subject is set and the creator is
     * added as a participant. The room details are fetched only if the row was created here.
     */
    public static String selfCreateChatRoom(Context ctx, String subject, String creatorJid, String roomJid) {
        boolean newAdd = prepareChatRoom(ctx, roomJid);
        if (newAdd) {
            WebAgent.getInstance().getOneRoomSync(roomJid);
        }
        // Sets the subject whether the room is new or not, recording the creator as the one who
        // set it.
        UCDBChatRoom.updateChatRoomSubject(ctx, roomJid, subject, creatorJid);
        checkAndAddParticipant(ctx, roomJid, creatorJid);

        return roomJid;
    }

    public static void notifySelfCreateChatRoomDone(Context ctx, String roomJid, String requestId) {
        BroadcastUtil.sendChatRoomCreateSucceedEvent(ctx, roomJid, requestId);
    }

    /**
     * Deleting the local room and clearing its sync info share one lock hold, so no room event can
     * recreate the row between the two steps.
     */
    public static void notifySelfCreateChatRoomFailed(Context ctx, String roomJid, String errorMsg) {
        synchronized (chatRoomLock) {
            UCDBChatRoom.deleteChatRoom(ctx, roomJid);
            WebAgent.getInstance().clearSyncRoomInfo(roomJid);
        }
        BroadcastUtil.sendChatRoomCreateFailedEvent(ctx, roomJid);
    }

    /**
     * Adds each listed member as a participant and sends one participant-changed broadcast if any
     * was new. Bare names get the actor's domain added.
     */
    public static void initializeRoomMember(Context ctx, String roomJid, String actorJID, JSONArray roomMembers) {
        boolean doChanged = false;
        String domainName = actorJID.substring(actorJID.lastIndexOf("@") + 1);
        for (int i = 0; i < roomMembers.length(); i++) {
            String roomMember = roomMembers.optString(i);
            String roomMemberJid = null;
            if (roomMember.endsWith(domainName)) {
                roomMemberJid = roomMember;
            } else {
                roomMemberJid = roomMember + "@" + domainName;
            }
            boolean result = checkAndAddParticipant(ctx, roomJid, roomMemberJid);
            if (result) {
                doChanged = true;
            }
        }
        // Several new members still give only one broadcast.
        if (doChanged) {
            BroadcastUtil.sendParticipantChangedEvent(ctx, roomJid);
        }
    }

    /*
     * Room more callback
     */

    /*
     * server logic: 通訊歷史影響不同的環境 不存在or存在 邀請人or被邀請人
     */
    public static boolean userAdd(Context ctx, long chatEventId, JSONObject data, boolean isRead, boolean isPlayed, boolean isOldEvent) throws JSONException {
        // Handles the event that the user was added to a group room, and stores a system message
        // whose type depends on who added the user. Returns true when that message is stored as
        // already read. prepareChatRoom takes the same lock again here, which Java monitors allow.
        synchronized (ChatRoomManager.chatRoomLock) {
            // The subject is optional and defaults to null; the other fields are required, and a
            // missing one throws JSONException before anything is written.
            String subject = data.optString("roomSubject", null);
            String roomJid = data.getString("roomJid");
            String affiliation = data.getString("affiliation");
            boolean byServer = data.getBoolean("byServer");
            JSONArray roomMembers = data.getJSONArray("roomMemberJids");
            String actorJid = data.getString("actorJid");
            long serverReceiveTime = data.getLong("timestamp");
            Log.d(ChatRoomManager.class.getName(),
                    "notifyRoomUserAdded" + " roomJID:" + roomJid + ", affiliation:" + affiliation + ", byServer:" + byServer + "]");

            boolean showMarkRead = false;
            String myJid = PreferencesUtil.getUserJid(ctx);
            // The subject from the event is used only when the room is created here, since
            // prepareChatRoom never changes an existing room.
            boolean newAdd = prepareChatRoom(ctx, roomJid, subject);
            if (newAdd) {
                WebAgent.getInstance().getOneRoomSync(roomJid);
            }
            // Replayed history does not change the participant table; only live events add the
            // user.
            if(!isOldEvent) {
                checkAndAddParticipant(ctx, roomJid, myJid);
            }
            String packetId = genNewPacketId();

            MsgBean bean = new MsgBean();
            bean.setChatEventId(chatEventId);
            bean.setSyncEventId(-1);
            bean.setChatRoomId(roomJid);
            bean.setPacketId(packetId);
            bean.setStatus("R");
            bean.setFromJid(actorJid);
            bean.setToJid(myJid);
            bean.setContent(null);
            bean.setDuration(0);
            bean.setReadCount(0);
            bean.setReaderList(null);
            bean.setLazy(false);

            // Added by the user: type 252, already read. Added by another user: type 253, with
            // read and played taken from the caller, and that user's data queued for loading.
            // Added by the server or with no actor: type 251, already read.
            if (!byServer && actorJid != null) { // by推薦人
                if (actorJid.equals(myJid)) { // by myself
                    bean.setMsgType(252);
                    bean.setRead(true);
                    bean.setPlayed(true);
                    showMarkRead = true;
                }
                else { // by others
                    checkLoadDataRequired(ctx, actorJid);
                    bean.setMsgType(253);
                    bean.setRead(isRead);
                    bean.setPlayed(isPlayed);
                    showMarkRead = false;
                }
            }
            else { // by server
                bean.setMsgType(251);
                bean.setRead(true);
                bean.setPlayed(true);
                showMarkRead = true;
            }

            // The message is stored with the server timestamp; newChatMsg also runs the room check
            // again, which does nothing now that the room exists.
            newChatMsg(ctx, roomJid, bean, serverReceiveTime, isOldEvent);
            // The broadcasts and the member list are handled only for live events; replayed events
            // only store the message.
            if (!isOldEvent) {
                BroadcastUtil.sendContactHistoryChangedEvent(ctx);
                BroadcastUtil.sendParticipantChangedEvent(ctx, roomJid);
                BroadcastUtil.sendMsgChangedEvent(ctx, roomJid);
                initializeRoomMember(ctx, roomJid, actorJid, roomMembers);
            }
            if(!isOldEvent) {
                if (ChatRoomManager.isNotificationEnabled(ctx, roomJid)) {
                    if (!bean.isRead()) {
                        BroadcastUtil.sendNotificationPopupEvent(ctx, roomJid, packetId);
                    }
                }
            }
            // True for the self-added and server-added cases; false when another user added the
            // user.
            return showMarkRead;
        }
    }

    /**
     * Handles members being added to a group room. The message type depends on whether the user is
     * among them, how many were added, and who added them. The message's to field lists the other
     * added members.
     */
    public static boolean memberAdd(Context ctx, long chatEventId, JSONObject data, boolean isRead, boolean isPlayed, boolean isOldEvent) throws JSONException {
        synchronized (ChatRoomManager.chatRoomLock) {
            String roomJid = data.getString("roomJid");
            String affiliation = data.getString("affiliation");
            boolean byServer = data.getBoolean("byServer");
            JSONArray members = data.getJSONArray("memberJids");
            String actorJid = data.getString("actorJid");
            long serverReceiveTime = data.getLong("timestamp");

            Log.d(ChatRoomManager.class.getName(), "notifyRoomMembersAdded" + " roomJid:" + roomJid + ", memberJIDs:" + members.toString()
                    + ", affiliation:" + affiliation + ", by:" + (byServer ? "server" : byServer));

            boolean hasSelfAdd = false;
            String myJid = PreferencesUtil.getUserJid(ctx);
            // Collects the added JIDs other than the user's own, comma separated; for example,
            // members me, b and c give b,c.
            StringBuffer v = new StringBuffer();
            int k = 0;
            // Every listed member is added as a participant for live events, the user included,
            // while only the others are queued for data loading.
            for (int i = 0; (members != null) && (i < members.length()); i++) {
                String memberJid = (String)members.get(i);
                if (myJid.equals(memberJid)) {
                    hasSelfAdd = true;
                }
                else {
                    checkLoadDataRequired(ctx, memberJid);
                    if (k != 0) {
                        v.append(",");
                    }
                    v.append(memberJid);
                    k++;
                }

                // Participants are added before the room row is ensured below; the participant
                // table does not depend on the room row here.
                if (!isOldEvent) {
                    checkAndAddParticipant(ctx, roomJid, memberJid);
                }
            }
            String addJidStr = v.toString();

            // Details are fetched only when this event created the room.
            boolean newAdd = prepareChatRoom(ctx, roomJid);
            if (newAdd) {
                WebAgent.getInstance().getOneRoomSync(roomJid);
            }

            boolean shouldMarkRead = false;
            String packetId = genNewPacketId();

            MsgBean bean = new MsgBean();
            bean.setChatEventId(chatEventId);
            bean.setSyncEventId(-1);
            bean.setChatRoomId(roomJid);
            bean.setPacketId(packetId);
            bean.setStatus("R");
            bean.setContent(null);
            bean.setDuration(0);
            bean.setReadCount(0);
            bean.setReaderList(null);
            bean.setLazy(false);
            // This holds only the other members; the user's own JID is never in it.
            bean.setToJid(addJidStr);
            // The user among the added: types 251 to 253 when the list has one entry, 254 to 256
            // when it has more. In each range the first type is for the server, the second for the
            // user as actor, and the third for another actor.
            if (hasSelfAdd) {
                // A list of one entry here holds only the user.
                if (members.length() <= 1) {

                    if (!byServer && actorJid != null) {
                        if (actorJid.equals(myJid)) {
                            bean.setFromJid(myJid);
                            bean.setMsgType(252);
                            bean.setRead(true);
                            bean.setPlayed(true);
                            shouldMarkRead = true;
                        }
                        else {
                            bean.setFromJid(actorJid);
                            bean.setMsgType(253);
                            bean.setRead(isRead);
                            bean.setPlayed(isPlayed);
                            shouldMarkRead = false;
                        }
                    }
                    else {
                        bean.setFromJid(null);
                        bean.setMsgType(251);
                        bean.setRead(true);
                        bean.setPlayed(true);
                        shouldMarkRead = true;
                    }
                }
                else {
                    if (!byServer && actorJid != null) {
                        if (actorJid.equals(myJid)) {
                            bean.setFromJid(myJid);
                            bean.setMsgType(255);
                            bean.setRead(true);
                            bean.setPlayed(true);
                            shouldMarkRead = true;
                        }
                        else {
                            bean.setFromJid(actorJid);
                            bean.setMsgType(256);
                            bean.setRead(isRead);
                            bean.setPlayed(isPlayed);
                            shouldMarkRead = false;
                        }
                    }
                    else {
                        bean.setFromJid(null);
                        bean.setMsgType(254);
                        bean.setRead(true);
                        bean.setPlayed(true);
                        shouldMarkRead = true;
                    }
                }
            }
            else {
                // The user not among the added: types 257 to 259, always stored as read, so this
                // case never raises a popup.
                if (!byServer && actorJid != null) {
                    if (actorJid.equals(myJid)) {
                        bean.setFromJid(myJid);
                        bean.setMsgType(258);
                    }
                    else {
                        bean.setFromJid(actorJid);
                        bean.setMsgType(259);
                    }
                }
                else {
                    bean.setFromJid(null);
                    bean.setMsgType(257);
                }
                bean.setRead(true);
                bean.setPlayed(true);
                shouldMarkRead = true;
            }

            // The message is stored after the type is chosen.
            newChatMsg(ctx, roomJid, bean, serverReceiveTime, isOldEvent);
            if (!isOldEvent) {
                BroadcastUtil.sendPhoneInfoChanged(ctx);
                BroadcastUtil.sendContactHistoryChangedEvent(ctx);
                BroadcastUtil.sendParticipantChangedEvent(ctx, roomJid);
                BroadcastUtil.sendMsgChangedEvent(ctx, roomJid);
                initializeRoomMember(ctx, roomJid, actorJid, members);
            }
            if(!isOldEvent) {
                if (ChatRoomManager.isNotificationEnabled(ctx, roomJid)) {
                    if (!bean.isRead()) {
                        BroadcastUtil.sendNotificationPopupEvent(ctx, roomJid, packetId);
                    }
                }
            }
            return shouldMarkRead;
        }
    }

    /**
     * Handles the user being removed from a room. In both branches a system message of type 261,
     * 262 or 263 is stored, chosen the same way as in userAdd, and then the local room is torn
     * down. Returns true when the message is stored as read.
     */
    public static boolean userRemoved(Context ctx, long chatEventId, JSONObject data, boolean isRead, boolean isPlayed, boolean isOldEvent) throws JSONException {
        synchronized (ChatRoomManager.chatRoomLock) {
            String actorJid = data.getString("actorJid");
            String roomJid = data.getString("roomJid");
            String reason = data.getString("reason");
            long serverReceiveTime = data.getLong("timestamp");
            boolean byServer = data.getBoolean("byServer");

            Log.d(ChatRoomManager.class.getName(), "notifyRoomUserRemoved" + " roomJID:" + roomJid + ", reason:" + reason);
            boolean shouldMarkRead = false;
            // Chat JIDs get a full local leave; any other room is kept with its history and only
            // its participants and meeting users are cleared.
            if (JidUtil.isChatJid(roomJid)) {
                String myJid = PreferencesUtil.getUserJid(ctx);
                String packetId = genNewPacketId();

                MsgBean bean = new MsgBean();
                bean.setChatEventId(chatEventId);
                bean.setSyncEventId(-1);
                bean.setChatRoomId(roomJid);
                bean.setPacketId(packetId);
                bean.setStatus("R");
                bean.setToJid(myJid);
                bean.setContent(null);
                bean.setDuration(0);
                bean.setReadCount(0);
                bean.setReaderList(null);
                bean.setLazy(false);

                if (!byServer && actorJid != null) {
                    if (actorJid.equals(myJid)) {
                        bean.setFromJid(myJid);
                        bean.setMsgType(262);
                        bean.setRead(true);
                        bean.setPlayed(true);
                        shouldMarkRead = true;
                    }
                    else {
                        bean.setFromJid(actorJid);
                        bean.setMsgType(263);
                        bean.setRead(isRead);
                        bean.setPlayed(isPlayed);
                        shouldMarkRead = false;
                    }
                }
                else {
                    bean.setFromJid(null);
                    bean.setMsgType(261);
                    bean.setRead(true);
                    bean.setPlayed(true);
                    shouldMarkRead = true;
                }

                newChatMsg(ctx, roomJid, bean, serverReceiveTime, isOldEvent);

                if(!isOldEvent) {
                    if (ChatRoomManager.isNotificationEnabled(ctx, roomJid)) {
                        if (!bean.isRead()) {
                            // This popup call has an extra false argument that the conference
                            // branch below does not pass.
                            BroadcastUtil.sendNotificationPopupEvent(ctx, roomJid, packetId, false);
                        }
                    }
                }
                // Runs after the message is stored and the popup is sent; selfLeaveChatRoom
                // deletes the room, its participants and its messages.
                selfLeaveChatRoom(ctx, roomJid);
            }
            else {
                // The conference room is created first if it is missing, so the removal message
                // has a room to belong to.
                boolean newAdd = prepareChatRoom(ctx, roomJid);
                if (newAdd) {
                    WebAgent.getInstance().getOneRoomSync(roomJid);
                }

                String myJid = PreferencesUtil.getUserJid(ctx);
                String packetId = genNewPacketId();

                MsgBean bean = new MsgBean();
                bean.setChatEventId(chatEventId);
                bean.setSyncEventId(-1);
                bean.setChatRoomId(roomJid);
                bean.setPacketId(packetId);
                bean.setStatus("R");
                bean.setToJid(myJid);
                bean.setContent(null);
                bean.setDuration(0);
                bean.setReadCount(0);
                bean.setReaderList(null);
                bean.setLazy(false);

                if (!byServer && actorJid != null) {
                    if (actorJid.equals(myJid)) {
                        bean.setFromJid(myJid);
                        bean.setMsgType(262);
                        bean.setRead(true);
                        bean.setPlayed(true);
                        shouldMarkRead = true;
                    }
                    else {
                        bean.setFromJid(actorJid);
                        bean.setMsgType(263);
                        bean.setRead(isRead);
                        bean.setPlayed(isPlayed);
                        shouldMarkRead = false;
                    }
                }
                else {
                    bean.setFromJid(null);
                    bean.setMsgType(261);
                    bean.setRead(true);
                    bean.setPlayed(true);
                    shouldMarkRead = true;
                }

                newChatMsg(ctx, roomJid, bean, serverReceiveTime, isOldEvent);

                if(!isOldEvent) {
                    if (ChatRoomManager.isNotificationEnabled(ctx, roomJid)) {
                        if (!bean.isRead()) {
                            BroadcastUtil.sendNotificationPopupEvent(ctx, roomJid, packetId);
                        }
                    }
                }
                // Participants are cleared only for live events; the room and its messages stay.
                selfLeaveConfRoom(ctx, roomJid, isOldEvent);
            }
            // These broadcasts cover both branches and are sent only for live events.
            if (!isOldEvent) {
                BroadcastUtil.sendChatRoomRemovedEvent(ctx, roomJid);
                BroadcastUtil.sendContactHistoryChangedEvent(ctx);
                BroadcastUtil.sendParticipantChangedEvent(ctx, roomJid);
                BroadcastUtil.sendMsgChangedEvent(ctx, roomJid);
            }
            return shouldMarkRead;
        }
    }

    /**
     * Handles members being removed from a room. The user's own removal and removal of others are
     * handled apart. Returns true when no message needs marking as read, including the self-leave
     * case in a chat room, where no message is stored.
     */
    public static boolean memberRemoved(Context ctx, long chatEventId, JSONObject data, boolean isRead, boolean isPlayed, boolean isOldEvent) throws JSONException {
        synchronized (ChatRoomManager.chatRoomLock) {
            String actorJid = data.getString("actorJid");
            String roomJid = data.getString("roomJid");
            JSONArray members = data.getJSONArray("memberJids");
            String reason = data.getString("reason");
            long serverReceiveTime = data.getLong("timestamp");
            boolean byServer = data.getBoolean("byServer");

            // Returns before any logging or database work when no member list is present.
            if (members == null) {
                return true;
			}

			Log.d(ChatRoomManager.class.getName(), "notifyRoomMembersRemoved" + " roomJID:" + roomJid + ", memberJIDs:" + members.toString()
					+ ", reason:" + reason);

			boolean shouldMarkRead = false;
			String myJid = PreferencesUtil.getUserJid(ctx);
			boolean hasSelfLeave = false;
			StringBuffer v = new StringBuffer();
			int k = 0;
			for (int i = 0; (members != null) && (i < members.length()); i++) {
				String memberJid = (String)members.get(i);
				if (myJid.equals(memberJid)) {
					hasSelfLeave = true;
				}
				else {
					checkLoadDataRequired(ctx, memberJid);
					if (k != 0) {
						v.append(",");
					}
					v.append(memberJid);
					k++;
				}
            }
            String leaveJidStr = v.toString();

            // The user leaving a chat room clears it locally and stores no message; leaving a
            // conference room stores a system message and then clears the participants.
            if (hasSelfLeave) {
                // No message is stored in this branch, because selfLeaveChatRoom deletes the
                // room's messages anyway.
                if (JidUtil.isChatJid(roomJid)) {
                    selfLeaveChatRoom(ctx, roomJid);
                    shouldMarkRead = true;
                }
                else {
                    boolean newAdd = prepareChatRoom(ctx, roomJid);
                    if (newAdd) {
                        WebAgent.getInstance().getOneRoomSync(roomJid);
                    }

					String packetId = genNewPacketId();
					MsgBean bean = new MsgBean();
					bean.setChatEventId(chatEventId);
					bean.setSyncEventId(-1);
                    bean.setChatRoomId(roomJid);
                    bean.setPacketId(packetId);
                    bean.setStatus("R");
                    bean.setContent(null);
                    bean.setDuration(0);
                    bean.setReadCount(0);
                    bean.setReaderList(null);
                    bean.setLazy(false);
                    bean.setToJid(leaveJidStr);

                    // Same split as memberAdd: one entry gives types 261 to 263, more entries give
                    // 264 to 266, in the order server, the user as actor, another actor.
                    if (members.length() <= 1) {
                        if (!byServer && actorJid != null) {
                            if (actorJid.equals(myJid)) {
                                bean.setFromJid(myJid);
                                bean.setMsgType(262);
                                bean.setRead(true);
                                bean.setPlayed(true);
                                shouldMarkRead = true;
                            }
                            else {
                                bean.setFromJid(actorJid);
                                bean.setMsgType(263);
                                bean.setRead(isRead);
                                bean.setPlayed(isPlayed);
                                shouldMarkRead = false;
                            }
                        }
                        else {
                            bean.setFromJid(null);
                            bean.setMsgType(261);
                            bean.setRead(true);
                            bean.setPlayed(true);
                            shouldMarkRead = true;
                        }
                    }
                    else {
                        if (!byServer && actorJid != null) {
                            if (actorJid.equals(myJid)) {
                                bean.setFromJid(myJid);
                                bean.setMsgType(265);
                                bean.setRead(true);
                                bean.setPlayed(true);
                                shouldMarkRead = true;
                            }
                            else {
                                bean.setFromJid(actorJid);
                                bean.setMsgType(266);
                                bean.setRead(isRead);
                                bean.setPlayed(isPlayed);
                                shouldMarkRead = false;
                            }
                        }
                        else {
                            bean.setFromJid(null);
                            bean.setMsgType(264);
                            bean.setRead(true);
                            bean.setPlayed(true);
                            shouldMarkRead = true;
                        }
                    }

                    newChatMsg(ctx, roomJid, bean, serverReceiveTime, isOldEvent);
                    // Runs after the message is stored, so the message is kept even though the
                    // participants are cleared.
                    selfLeaveConfRoom(ctx, roomJid, isOldEvent);
                    if(!isOldEvent) {
                        if (ChatRoomManager.isNotificationEnabled(ctx, roomJid)) {
                            if (!bean.isRead()) {
                                BroadcastUtil.sendNotificationPopupEvent(ctx, roomJid, packetId);
                            }
                        }
                    }
                }
                if (!isOldEvent) {
                    BroadcastUtil.sendChatRoomRemovedEvent(ctx, roomJid);
                }
            }
            else {
                // Other members left: the room is kept, and for live events each listed member's
                // participant row is deleted.
                boolean newAdd = prepareChatRoom(ctx, roomJid);
                if (newAdd) {
                    WebAgent.getInstance().getOneRoomSync(roomJid);
                }

                // Replayed events keep the participant table as it is, since it reflects the
                // current state and not past events.
                if (!isOldEvent) {
                    for (int i = 0; (members != null) && (i < members.length()); i++) {
                        String memberJid = (String)members.get(i);
                        UCDBChatRoom.deleteChatRoomParticipant(ctx, roomJid, memberJid);
                    }
                }

                String packetId = genNewPacketId();
                MsgBean bean = new MsgBean();
                bean.setChatEventId(chatEventId);
                bean.setSyncEventId(-1);
                bean.setChatRoomId(roomJid);
                bean.setPacketId(packetId);
                bean.setStatus("R");
                bean.setContent(null);
                bean.setDuration(0);
                bean.setReadCount(0);
                bean.setReaderList(null);
                bean.setLazy(false);
                bean.setToJid(leaveJidStr);

                // Types 267 to 269, always stored as read; both actor cases record the actor as
                // sender.
                if (!byServer && actorJid != null) {
                    if (actorJid.equals(myJid)) {
                        bean.setFromJid(actorJid);
                        bean.setMsgType(268);
                    }
                    else {
                        bean.setFromJid(actorJid);
                        bean.setMsgType(269);
                    }
                }
                else {
                    bean.setFromJid(null);
                    bean.setMsgType(267);
                }
                // Because the message is read, the popup check below never fires for this case.
                bean.setRead(true);
                bean.setPlayed(true);
                shouldMarkRead = true;

                newChatMsg(ctx, roomJid, bean, serverReceiveTime, isOldEvent);
                if(!isOldEvent) {
                    if (ChatRoomManager.isNotificationEnabled(ctx, roomJid)) {
                        if (!bean.isRead()) {
                            BroadcastUtil.sendNotificationPopupEvent(ctx, roomJid, packetId);
                        }
                    }
                }
            }

            if (!isOldEvent) {
                BroadcastUtil.sendPhoneInfoChanged(ctx);
                BroadcastUtil.sendContactHistoryChangedEvent(ctx);
                BroadcastUtil.sendParticipantChangedEvent(ctx, roomJid);
                BroadcastUtil.sendMsgChangedEvent(ctx, roomJid);
            }
            return shouldMarkRead;
        }
    }

    /**
     * Only makes sure the group room exists and fetches its details when it was created here.
     */
    public static void createRoomForSelfJoin(Context ctx, String roomJid, long serverReceiveTime, boolean isOldEvent) {
        boolean newAdd = prepareChatRoom(ctx, roomJid);
        if (newAdd) {
            WebAgent.getInstance().getOneRoomSync(roomJid);
        }
    }

    /*
     * for notification popup
     */
    public static boolean isNotificationEnabled(Context context, String jid) {
        // Both the global message-notification switch and the per-room switch must allow it; the
        // global switch wins when it is off.
        UserDatabase database = UserDatabase.getDB(UCChatClient.context);
        if (!database.isNotifyMessageOn()) {
            return false;
        }
        return !database.isDisableNotification(jid);
    }

    /**
     * Only logs whether the room row exists, checking under the room lock; it changes nothing.
     */
    public static void notifyEnterRoomSucceed(Context ctx, String roomJid) {
        synchronized (ChatRoomManager.chatRoomLock) {
            if (UCDBChatRoom.existChatRoomById(ctx, roomJid)) {
                Log.d(ChatRoomManager.class.getSimpleName(), "---------------------------> updateChatRoomStatus: " + roomJid);
            }
            else {
                Log.e(ChatRoomManager.class.getSimpleName(), "Imposible 1... chat room not exist: " + roomJid);
            }
        }
    }

    /**
     * The inverse of isNotificationEnabled, but it reads the database of the context passed in.
     */
    public static boolean isNotificationDisabled(Context ctx, String jid) {
        UserDatabase db2 = UserDatabase.getDB(ctx);
        if (!db2.isNotifyMessageOn()) {
            return true;
        }
        boolean isDisabled = db2.isDisableNotification(jid);
        return isDisabled;
    }

    /**
     * Treats null, empty, -subject- and i18n.multi.conference as no name; the comparisons ignore
     * case.
     */
    public static boolean validateName(String name) {
        if (name == null || "".equalsIgnoreCase(name) || name.equalsIgnoreCase("-subject-") || name.equalsIgnoreCase("i18n.multi.conference")) {
            return false;
        }
        return true;
    }

    /**
     * Marks every message still in the sending state as an error, for example after the connection
     * is lost.
     */
    public static void markSendinMsgAsError(Context ctx) {
        UCDBMessage.updateSendingMsgsAsError(ctx);
    }

    /**
     * The status is always written to the database; the broadcast that updates the UI is sent only
     * for live events.
     */
    public static void updateMessageStatusWithEvent(Context ctx, String receiverJID, String packetId, String errorMes, String status, boolean isOldEvent) {
        UCDBMessage.updateChatMsgStatus(ctx, packetId, status);
        if (!isOldEvent) {
            BroadcastUtil.sendMsgStatusChangedEvent(ctx, receiverJID, packetId, status, errorMes);
        }
    }

    /**
     * Guards room creation, deletion and the room-event handlers. Where both locks are held, this
     * one is taken first and chatRoomParticipantLock inside it.
     */
    private static Object chatRoomLock = new Object();
    /**
     * Guards only the exist-then-insert step for participants in checkAndAddParticipant.
     */
    private static Object chatRoomParticipantLock = new Object();

    /**
     * A new random resource name on each call: the fixed prefix plus 20 random characters.
     */
    public static String getResource() {
        String resource = "ucChatClient_Desktop_" + CommonUtil.randomString(20);
        return resource;
    }

    /**
     * The user id is left-padded with zeros to ten digits, and the current time in milliseconds is
     * put in front. For example, id 42 at time 123 gives 1230000000042.
     */
    public static String getRequestId(Context ctx) {
        Long id = PreferencesUtil.getUserId(ctx);
        StringBuilder result = new StringBuilder(String.valueOf(id));
        // Ids with ten or more digits are not padded or cut.
        while(result.length() < 10) {
            result.insert(0, 0);
        }
        // Putting the timestamp in front lets requests from one user differ by time while staying
        // tied to that user.
        result.insert(0, System.currentTimeMillis());
        return result.toString();
    }

    /**
     * Removes every local trace of a chat room the user has left: messages and cached files,
     * participants, the room row, sync info, meeting data, pending messages, and its favorite and
     * my-chat-room entries.
     */
    public static void selfLeaveChatRoom(Context ctx, String roomJid) {
        if (roomJid == null) {
            return;
        }

        // A disabled per-room notification setting is turned back on at the server before the room
        // is removed.
        boolean isDisable = UserDatabase.getDB(ctx).isDisableNotification(roomJid);
        if (isDisable) {
            WebAgent.getInstance().enableChatRoomNotice(roomJid, true);
        }

        // Messages go first, so their cached files can still be found from the message rows.
        ChatRoomManager.clearChatMsg(ctx, roomJid);
        UCDBChatRoom.deleteChatRoomParticipants(ctx, roomJid);
        UCDBChatRoom.deleteChatRoom(ctx, roomJid);
        WebAgent.getInstance().clearSyncRoomInfo(roomJid);
        // Meeting data exists only if the room also has a conference room; its role info, users
        // and room record are then deleted.
        LiteConferenceRoom room = MeetmeManager.getMeetme(ctx, roomJid);
        if (room != null) {
            UserDatabase.getDB(ctx).deleteConferenceRoleInfo(room.getRoomId());
            MeetmeManager.deleteAllConfRoomUsers(ctx, room.getRoomId());
            MeetmeManager.deleteConfRoomById(ctx, room.getRoomId(), roomJid);
        }
        // Pending messages are dropped as well, so nothing queued is sent to a room that no longer
        // exists locally.
        UserDatabase.getDB(ctx).deletePendingMessage(roomJid);
        // The favorite and my-chat-room entries are removed only when present, which avoids
        // needless server requests.
        boolean isMyFavorite = ContactManager.isInMyFavorite(ctx, roomJid, 3);
        if (isMyFavorite) {
            WebAgent.getInstance().removeFavorite(roomJid, 3);
        }
        boolean isMyChatRoom = ContactManager.isInMyChatRoom(ctx, roomJid);
        if (isMyChatRoom) {
            WebAgent.getInstance().removeMyChatRoom(roomJid);
        }
    }

    /**
     * A lighter leave for conference rooms: the room row and messages stay, and only pending
     * messages, meeting users and, for live events, participants are removed.
     */
    public static void selfLeaveConfRoom(Context ctx, String roomJid, boolean isOldEvent) {
        if (roomJid == null) {
            return;
        }

        if (!isOldEvent) {// 只刪除即時參與者
            UCDBChatRoom.deleteChatRoomParticipants(ctx, roomJid);
        }
        // Pending messages are dropped even for replayed events.
        UserDatabase.getDB(ctx).deletePendingMessage(roomJid);
        // Only the meeting users are cleared; unlike selfLeaveChatRoom, the meeting room record
        // and role info stay.
        LiteConferenceRoom room = MeetmeManager.getMeetme(ctx, roomJid);
        if (room != null) {
            MeetmeManager.deleteAllConfRoomUsers(ctx, room.getRoomId());
        }
    }

    /**
     * Picks the full or light leave from the JID kind, the same split userRemoved uses.
     */
    public static void cleanChatRoom(Context ctx, String roomJid, boolean isOldEvent) {
        if (roomJid == null) {
            return;
        }
        if (JidUtil.isChatJid(roomJid)) {
            selfLeaveChatRoom(ctx, roomJid);
        } else {
            selfLeaveConfRoom(ctx, roomJid, isOldEvent);
        }
    }

    /**
     * Parses the owner list with Gson and compares JIDs ignoring case. An empty or null list gives
     * false.
     */
    public static boolean checkLoginUserIsOwner(Context ctx, JSONArray ownerObj) throws JSONException {
        List<RoomMember> list = new Gson().fromJson(ownerObj.toString(), new TypeToken<List<RoomMember>>() {
        }.getType());
        String myJid = PreferencesUtil.getUserJid(ctx);
        if (null != list && !list.isEmpty()) {
            for (RoomMember member : list) {
                String jid = member.getJid();
                // The user's JID is the receiver, so an owner entry with a null JID gives false
                // rather than an error.
                if (myJid.equalsIgnoreCase(jid)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Makes the local participant table match the owner list from the server. The existing list
     * starts as every stored JID; each JID in the server list is added if missing and taken off
     * the list, and whatever is left is deleted. For example, stored a and b with server list b
     * and c adds c, deletes a, and returns true.
     */
    public static boolean parseChatRoomParticipant(Context ctx, JSONArray ownerObj, String roomJid) throws JSONException {
        List<String> existParticipantList = UCDBChatRoom.findChatRoomParticipants(ctx, roomJid);
        boolean addOwner = syncChatRoomParticipantInfo(ctx, ownerObj, 2, existParticipantList, roomJid);
        boolean deleteParticipant = false;

        // JIDs still in the list were not in the server list.
        if (existParticipantList.size() > 0) {
            deleteParticipant = true;
            for (String jid : existParticipantList) {
                Log.d(ChatRoomManager.class.getSimpleName(), "remove participant:" + jid + " to room:" + roomJid);
                UCDBChatRoom.deleteChatRoomParticipant(ctx, roomJid, jid);
            }
        }

        // Returns true when either step changed the table, so the caller knows whether to refresh.
        if (addOwner || deleteParticipant) {
            return true;
        }
        else
            return false;
    }

    /**
     * Adds each member of the JSON array as a participant and queues data loading for JIDs with no
     * local contact. It also removes each seen JID from existParticipantList, which the caller
     * then treats as the rows to delete. Returns true if any row was new.
     */
    public static boolean syncChatRoomParticipantInfo(Context ctx, JSONArray arr, int participantRole, List<String> existParticipantList, String roomJid) {
        List<RoomMember> list = new Gson().fromJson(arr.toString(), new TypeToken<List<RoomMember>>() {
        }.getType());
        boolean result = false;
        if (null != list && !list.isEmpty()) {
            for (RoomMember member : list) {
                String jid = member.getJid();
                LiteContact contact = ContactManager.getContact(ctx, jid);
                // An unknown member is queued by JID without a scope check.
                if (contact == null) {
                    FetchEmpTaskController.getInstance(ctx).addTaskNoScopeCheck(jid);
                }
                boolean newRecord = checkAndAddParticipant(ctx, roomJid, jid);
                if (newRecord) {
                    result = true;
                }
                // Removes the first entry equal to the JID, with a case-sensitive match.
                existParticipantList.remove(jid);
            }
        }
        return result;
    }

    /**
     * Adds the JID as a participant with role 2 unless it is already there. Returns true only when
     * a row was inserted, which callers use to decide on a participant-changed broadcast. A null
     * JID gives false.
     */
    public static boolean checkAndAddParticipant(Context ctx, String roomJid, String jid) {
        boolean result = false;
        if (jid == null) {
            return result;
        }

        // The check and the insert share one lock hold, so events running at the same time cannot
        // insert the same participant twice.
        synchronized (ChatRoomManager.chatRoomParticipantLock) {
            if (!UCDBChatRoom.existChatRoomParticipantById(ctx, roomJid, jid)) {
                Log.d(ChatRoomManager.class.getSimpleName(), "add participant:" + jid + " to room:" + roomJid);
                UCDBChatRoom.addChatRoomParticipant(ctx, roomJid, 2, jid);
                result = true;
            }
        }
        return result;
    }

    /**
     * Marks the message read in memory and in the database, then, if it came from the server,
     * tells the server too. Already-read or null messages are skipped, so repeated calls send
     * nothing.
     */
    public static void markMsgAsRead(Context ctx, Message msg) {
        if (msg == null || msg.isRead()) {
            return;
        }
        msg.setRead(true);
        UCDBMessage.updateChatRoomMsgReadStatus(ctx, msg.getId());
        // Local records such as call logs and error messages store chat event id -1, so they are
        // never reported to the server; for server events the pending remote mark of kind 3 is
        // dropped first.
        if (msg.getChatEventId() > 0) {
            UCDBRemoteMark.deleteRemoteMark(ctx, 3, msg.getChatEventId());
            WebAgent.getInstance().markChatEventAsRead(msg.getChatEventId());
        }
    }

    /**
     * Same flow as markMsgAsRead but for the played flag, with remote mark kind 9.
     */
    public static void markMsgAsPlayed(Context ctx, Message msg) {
        if (msg == null || msg.isPlayed()) {
            return;
        }

        msg.setPlayed(true);
        UCDBMessage.updateChatRoomMsgPlayedStatus(ctx, msg.getId());
        if (msg.getChatEventId() > 0) {
            UCDBRemoteMark.deleteRemoteMark(ctx, 9, msg.getChatEventId());
            WebAgent.getInstance().markChatEventAsPlayed(msg.getChatEventId());
        }
    }

    /**
     * Loads the message, then queues a download of any lazily loaded content, so callers get a
     * message whose content will be filled in later.
     */
    public static Message getMsg(Context ctx, long msgId) {
        Message msg = UCDBMessage.getMsg(ctx, msgId);
        checkLazy(ctx, msg);
        return msg;
    }

    /**
     * Content held back by the server is fetched by chat event id through
     * ChatEventDownloadController. Messages not marked as lazy return at once.
     */
    public static void checkLazy(Context ctx, Message msg) {
        if (!msg.isLazyContent()) {
            return;
        }

        int msgType = msg.getMsgType();
        // For these four types, missing content alone decides that a download is needed.
        if (msgType == 5
                || msgType == 4
                || msgType == 1
                || msgType == 6) {
            if (msg.getContent() == null) {
                ChatEventDownloadController.getInstance(ctx).addTask(msg.getChatEventId());
            }
        }
        else if (msgType == 11) {
            // Type 11 is downloaded only when the content is missing and the display name ends in
            // .tiff; other file names are not fetched here.
            if (msg.getContent() == null && msg.getFileNameForDisp() != null && msg.getFileNameForDisp().endsWith(".tiff")) {
                ChatEventDownloadController.getInstance(ctx).addTask(msg.getChatEventId());
            }
        }
        else if (msgType == 99) {
            // Type 99 uses the <LAZY> thumbnail value as its marker instead of null content.
            if (msg.getNoticeThumbnail() != null && "<LAZY>".equals(msg.getNoticeThumbnail())) {
                ChatEventDownloadController.getInstance(ctx).addTask(msg.getChatEventId());
            }
        }
    }

    /**
     * Deletes a room's messages and their cached files, then tells WebAgent the new oldest chat
     * event id if it changed. When no messages with an event id remain, the oldest id is moved to
     * the current point instead.
     */
    public static void clearChatMsg(Context ctx, String roomJid) {
        // Read before the delete so it can be compared with the value after it.
        Long oldFirstEventId = UCDBMessage.getOldestEventId(ctx);
        List<String[]> urlList = UCDBMessage.findMsgUrlList(ctx, roomJid);
        for (String[] url : urlList) {
            cleanCacheFileUrl(url[0]);
            cleanCacheFileName(url[1]);
        }
        UCDBMessage.deleteMessages(ctx, roomJid);
        // A value of 0 is taken to mean no stored message with an event id is left.
        Long newFirstEventId = UCDBMessage.getOldestEventId(ctx);
        // For example, an oldest id of 500 before the delete and 730 after sends 730; if it is 500
        // both times, nothing is sent.
        if (newFirstEventId != 0L) {
            if (!newFirstEventId.equals(oldFirstEventId)) {
                WebAgent.getInstance().updateOldestChatEventId(newFirstEventId);
            }
        }
        else {
            WebAgent.getInstance().updateOldestChatEventIdToCurrent();
        }
    }

    /**
     * Same as clearChatMsg, but only for the room's messages selected by the timestamp, with the
     * same oldest-event-id update afterwards.
     */
    public static void clearChatMsgByTimestamp(Context ctx, String roomJid, long timestamp) {
        Long oldFirstEventId = UCDBMessage.getOldestEventId(ctx);
        List<String[]> urlList = UCDBMessage.findMsgUrlList(ctx, roomJid, timestamp);
        for (String[] url : urlList) {
            cleanCacheFileUrl(url[0]);
            cleanCacheFileName(url[1]);
        }
        UCDBMessage.deleteMessages(ctx, roomJid, timestamp);
        Long newFirstEventId = UCDBMessage.getOldestEventId(ctx);
        if (newFirstEventId != 0L) {
            if (!newFirstEventId.equals(oldFirstEventId)) {
                WebAgent.getInstance().updateOldestChatEventId(newFirstEventId);
            }
        }
        else {
            WebAgent.getInstance().updateOldestChatEventIdToCurrent();
        }
    }

    /**
     * Deletes one message by local id, cleaning its cached file and updating the oldest event id
     * the same way as clearChatMsg.
     */
    public static void clearSpecificChatMsg(Context ctx, Long msgId) {
        Long oldFirstEventId = UCDBMessage.getOldestEventId(ctx);
        String[] url = UCDBMessage.findMsgUrlListByMsgId(ctx, msgId);
        if (url != null) {
            cleanCacheFileUrl(url[0]);
            cleanCacheFileName(url[1]);
        }
        UCDBMessage.deleteMessage(ctx, msgId);
        Long newFirstEventId = UCDBMessage.getOldestEventId(ctx);
        if (newFirstEventId != 0L) {
            if (!newFirstEventId.equals(oldFirstEventId)) {
                WebAgent.getInstance().updateOldestChatEventId(newFirstEventId);
            }
        }
        else {
            WebAgent.getInstance().updateOldestChatEventIdToCurrent();
        }
    }

    /**
     * The same as the id-based variant, but the message is found by its packet id.
     */
    public static void clearSpecificChatMsg(Context ctx, String packetId) {
        Long oldFirstEventId = UCDBMessage.getOldestEventId(ctx);
        String[] url = UCDBMessage.findMsgUrlListPacketId(ctx, packetId);
        if (url != null) {
            cleanCacheFileUrl(url[0]);
            cleanCacheFileName(url[1]);
        }
        UCDBMessage.deleteChatRoomMsg(ctx, packetId);
        Long newFirstEventId = UCDBMessage.getOldestEventId(ctx);
        if (newFirstEventId != 0L) {
            if (!newFirstEventId.equals(oldFirstEventId)) {
                WebAgent.getInstance().updateOldestChatEventId(newFirstEventId);
            }
        }
        else {
            WebAgent.getInstance().updateOldestChatEventIdToCurrent();
        }
    }

    /**
     * With every message gone there is no oldest event id left to compare, so the oldest id is
     * moved straight to the current point.
     */
    public static void clearAllChatMsg(Context ctx) {
        UCDBMessage.deleteAllMessages(ctx);
        WebAgent.getInstance().updateOldestChatEventIdToCurrent();
    }

    /**
     * Deletes the download cache file for a message URL. Blank URLs are skipped, and any error is
     * swallowed so cleanup never stops the message deletion that follows.
     */
    private static void cleanCacheFileUrl(String url) {
        // 清檔案cache
        try {
            if (StringUtils.isBlank(url)) {
                return;
            }
            // The cache file location comes from the URL through FileUtil, so the same URL always
            // maps to the same file.
            File cacheFile = FileUtil.getDownloadCacheFile(url);
            if (cacheFile.exists()) {
                cacheFile.delete();
            }
        }
        catch (Throwable ignore) {
        }
    }

    /**
     * Deletes the temp-folder copy named after a message's file. Like the URL cleaner, it skips
     * blank names and swallows errors.
     */
    private static void cleanCacheFileName(String fileName) {
        // 清檔案cache
        try {
            if (StringUtils.isBlank(fileName)) {
                return;
            }
            // Only the file-name part is used, so the copy is always looked for inside the temp
            // folder.
            File validNameFile = new File(FileUtil.getTempDir(), FileUtil.extractFileName(fileName));
            if (validNameFile != null && validNameFile.exists()) {
                validNameFile.delete();
            }
        }
        catch (Throwable ignore) {
        }
    }

    /**
     * Recalls a message by packet id: cleans its cached files, then marks it recalled in the
     * database. An unknown packet id does nothing.
     */
    public static void recallMsg(Context ctx, String packetId) {
        Message msg = UCDBMessage.findMsgByPacketId(ctx, packetId);
        if (msg == null) {
            return;
        }
        // Index 0 holds the URL and index 1 the file name, the same layout the clear methods use.
        String[] urlFileResult = UCDBMessage.findMsgUrlListPacketId(ctx, packetId);
        if (urlFileResult != null) {
            cleanCacheFileUrl(urlFileResult[0]);
            cleanCacheFileName(urlFileResult[1]);
        }
        // The row stays and is marked as recalled, so no oldest-event-id update is needed here.
        UCDBMessage.recallChatRoomMsg(ctx, packetId);
    }
}

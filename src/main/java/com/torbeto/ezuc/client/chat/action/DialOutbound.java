/*
 * Redials the party from a call-record message in the chat history: the recipient of a call the
 * user placed, or the sender of a call the user received. Each public handler looks up the message
 * by packet id and parses its props JSON. A version of "2.0" selects the new path, which reads an
 * extension and a site id from props. In every other case, and when those keys are missing, the
 * old path splits the content text on "_@@_". Both paths end in doDialOutboundAgain, which picks
 * the dial method by the kind of jid.
 */
package com.torbeto.ezuc.client.chat.action;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.chat.ActionService;
import com.torbeto.ezuc.client.chat.ElementAttrMap;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.simulate.Activity;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.manager.DialoutManager;
import com.torbeto.mobile.ezuc.util.JidUtil;

import org.json.JSONObject;

public class DialOutbound {

    public static void handleRedialMine(ActionService actionService, ElementAttrMap targetMap) {
        String packetId = targetMap.get("packetId");
        Message message = actionService.getMessageByPacketId(packetId);
        // The flag stays false for null props, unparsable JSON, a missing version or any other
        // version string, and all of these use the content-text format.
        boolean version_2_0 = false;

        JSONObject propObj = null;
        if (message.getProps() != null) {
            try {
                // If parsing throws, propObj stays null and the flag stays false, so the 2.0 path
                // is only ever given a parsed object.
                propObj = new JSONObject(message.getProps());
                if (propObj.has("version")) {
                    String version = propObj.getString("version");
                    if (version.equalsIgnoreCase("2.0")) {
                        version_2_0 = true;
                    }
                }
            } catch (Exception e) {
                Log.e(DialOutbound.class.getSimpleName(), e.getMessage(), e);
            }
        }

        if (version_2_0) {
            dialMineNew(message, propObj);
        } else {
            dialMineOld(message);
        }
    }

    /**
     * 自己拨给别人后，对方挂机后在历史区域生成的通话记录里，点击重播
     */
    private static void dialMineNew(Message message, JSONObject propObj) {
        // Redialing a call the user placed targets the message recipient, its toJid.
        String toJid = message.getToJid();
        // Both keys must be present. If getLong cannot read the site id as a number, the JSON
        // error is only logged and no call is placed.
        if (propObj.has("dstExt") && propObj.has("dstSiteId")) {
            try {
                String number = propObj.getString("dstExt");
                Long siteId = propObj.getLong("dstSiteId");
                doDialOutboundAgain(toJid, siteId, number);
            } catch (Exception e) {
                Log.e(DialOutbound.class.getSimpleName(), e.getMessage(), e);
            }
        } else {
            // 如果没有带dstExt字段，依然用老的处理方式
            dialMineOld(message);
        }
    }

    /**
     * 自己拨给别人后，对方挂机后在历史区域生成的通话记录里，点击重播
     */
    private static void dialMineOld(Message message) {
        String toJid = message.getToJid();
        // 分隔符算法:
        // xxxx(昵称)_@@_1234(分机号)_@@_0211111111(电话号码)
        // xxxx(昵称)_@@_ (siteId为空) _@@_0211111111(电话号码)
        String origContent = message.getContent();
        // 对方挂机后，自己拨出号码在聊天区域会生成一条通话记录
        if (!TextUtils.isBlank(origContent) && origContent.indexOf("_@@_") != -1) {// 如果结果包含"分隔符_@@_"，则判定是电话呼出的通话记录，需要处理
            // For example, "name_@@_1234_@@_0211111111" yields site id 1234 and number 0211111111.
            // A blank middle part leaves the site id null.
            String[] comps = origContent.split("_@@_");
            boolean numberDial = false;
            String number = null;
            String siteIdStr = null;
            Long siteId = null;
            // Fewer than three parts means no number and no dial. An example is "name_@@_12_@@_",
            // because split drops the trailing empty part.
            if (comps.length >= 3) {
                siteIdStr = comps[1];
                // A middle part that is not all digits leaves siteId null instead of reaching
                // parseLong.
                if (TextUtils.isNotBlank(siteIdStr) && TextUtils.isDigitsOnly(siteIdStr)) {
                    siteId = Long.parseLong(siteIdStr);
                }
                number = comps[2];
                numberDial = true;
            }

            if (numberDial) {
                if (siteId == null) {
                    doDialOutboundAgain(toJid, null, number);
                } else {
                    doDialOutboundAgain(toJid, siteId, number);
                }
            }
        }
    }

    /**
     * This mirrors handleRedialMine for calls received from the other party: the target is the
     * sender, its fromJid, and the 2.0 keys are srcExt and srcSiteId.
     */
    public static void handleRedialOthers(ActionService actionService, ElementAttrMap targetMap) {
        String packetId = targetMap.get("packetId");
        Message message = actionService.getMessageByPacketId(packetId);
        boolean version_2_0 = false;

        JSONObject propObj = null;
        if (message.getProps() != null) {
            try {
                 // As in handleRedialMine, a parse failure leaves propObj null and forces the
                 // content-text path.
                 propObj = new JSONObject(message.getProps());
                if (propObj.has("version")) {
                    String version = propObj.getString("version");
                    if (version.equalsIgnoreCase("2.0")) {
                        version_2_0 = true;
                    }
                }
            } catch (Exception e) {
                Log.e(DialOutbound.class.getSimpleName(), e.getMessage(), e);
            }
        }

        if (version_2_0) {
            dialOthersNew(message, propObj);
        } else {
            dialOthersOld(message);
        }
    }

    /**
     * 对方拨给自己后，对方挂机后在历史区域生成的通话记录里，点击重播
     */
    private static void dialOthersNew(Message message, JSONObject propObj) {
        String fromJid = message.getFromJid();
        // Missing srcExt or srcSiteId falls back to parsing the content text. A site id that
        // cannot be read as a number is only logged.
        if (propObj.has("srcExt") && propObj.has("srcSiteId")) {
            try {
                String number = propObj.getString("srcExt");
                Long siteId = propObj.getLong("srcSiteId");
                doDialOutboundAgain(fromJid, siteId, number);
            } catch (Exception e) {
                Log.e(DialOutbound.class.getSimpleName(), e.getMessage(), e);
            }
        } else {
            // 如果没有带srcExt字段，依然用老的处理方式
            dialOthersOld(message);
        }
    }

    /**
     * 对方拨给自己后，对方挂机后在历史区域生成的通话记录里，点击重播
     */
    private static void dialOthersOld(Message message) {
        String fromJid = message.getFromJid();
        // 分隔符算法:
        // xxxx(昵称)_@@_1234(分机号)_@@_0211111111(电话号码)
        // xxxx(昵称)_@@_ (siteId为空) _@@_0211111111(电话号码)
        String origContent = message.getContent();
        // 如果结果包含"分隔符_@@_"，则判定是电话打入的通话记录，需要处理
        if (!TextUtils.isBlank(origContent) && origContent.indexOf("_@@_") != -1) {
            // The same three-part layout as the outgoing case applies, and fewer than three parts
            // places no call.
            String[] comps = origContent.split("_@@_");
            boolean numberDial = false;
            String number = null;
            String siteIdStr = null;
            Long siteId = null;
            if (comps.length >= 3) {
                siteIdStr = comps[1];
                if (TextUtils.isNotBlank(siteIdStr) && TextUtils.isDigitsOnly(siteIdStr)) {
                    siteId = Long.parseLong(siteIdStr);
                }
                number = comps[2];
                numberDial = true;
            }
            if (numberDial) {
                if (siteId == null) {
                    doDialOutboundAgain(fromJid, null, number);
                } else {
                    doDialOutboundAgain(fromJid, siteId, number);
                }
            }
        }
    }

    /**
     * Jid kinds are checked in a fixed order: my contact, then location, then employee, then
     * anything else.
     */
    private static void doDialOutboundAgain(String callJid, Long siteId, String phonenum) {
        Activity ctx = UCChatClient.context;
        if (JidUtil.isMyContactJid(callJid)) {
            DialoutManager.dialMyContactNumberWithPrefix(ctx, phonenum, callJid);
        } else if (JidUtil.isLocationJid(callJid)) {
            // For a location the stored contact is dialed rather than the parsed number. Nothing
            // happens if the contact is missing or its stored jid is not a location jid.
            LiteContact contact = ContactManager.getContact(ctx, callJid);
            if (contact != null && JidUtil.isLocationJid(contact.getJid())) {
                DialoutManager.dialLocation(ctx, contact);
            }
        } else if (JidUtil.isEmployeeJid(callJid)) {
            // An employee is first dialed by extension with the site id, which may be null on the
            // content-text path. When that returns false, the same number is dialed with the
            // prefix instead.
            boolean result = DialoutManager.dialEmpExt(ctx, phonenum, siteId, callJid);
            if (!result) {
                DialoutManager.dialEmpNumberWithPrefix(ctx, phonenum, callJid);
            }
        } else {
            // Any other jid falls back to dialing the number with the prefix, and the jid itself
            // is not passed on.
            DialoutManager.dialOtherContactNumberWithPrefix(ctx, phonenum);
        }
    }
}

/*
 * Builds the display nodes for a contact's extensions and phone numbers, and converts phone number
 * lists to and from JSON strings. The add methods do not return anything; they append nodes to a
 * list the caller owns, so calling them in sequence decides the order of the rows.
 * addTelephonesByContact and addTelephonesByMyContact pass each number through getActionNode,
 * which drops blank numbers. getPhoneDatas and getNumbers read and write the same JSON layout, an
 * array of objects with "number" and "type".
 */
package com.torbeto.ezuc.client.util;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.web.LiteSite;
import com.torbeto.ezuc.bean.web.LiteTeleNumber;
import com.torbeto.ezuc.bean.web.LiteTeleNumberType;
import com.torbeto.ezuc.client.annotation.MigratedFromMobileApp;
import com.torbeto.ezuc.client.bean.ActionNode;
import com.torbeto.ezuc.client.bean.ExtenNode;
import com.torbeto.ezuc.client.bean.Node;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.db.UCDBSite;
import com.torbeto.mobile.ezuc.manager.SiteManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@MigratedFromMobileApp
public class LiteContactHelper {

    /**
     * Appends each stored site's name and id to the two lists in step, so index i in siteList and
     * index i in siteIdList describe the same site. Neither list is cleared first, and a null
     * result from the database adds nothing.
     */
    public static void initSiteList(Context ctx, ArrayList<String> siteList, ArrayList<Long> siteIdList) {
        List<LiteSite> sites = UCDBSite.getAllSites(ctx);
        if (sites != null) {
            for (LiteSite site : sites) {
                siteList.add(site.getName());
                siteIdList.add(site.getId());
            }
        }
    }

    public static void addExtNoByContact(Context ctx, ArrayList<Node> data, boolean hasDefaultNode, LiteContact contact) {

        String unknown = I18NUtil.getString("common_not_yet_setting");

        ArrayList<String> extList = contact.getExtList();

        boolean empty = true;

        if (extList != null) {
            for (String extItem : extList) {
                // entries have the form "<sitePrefix>_<extension>"
                String[] contentPair = extItem.split("_", 2);
                // The split has a limit of 2, so it splits only at the first underscore: "A_12_3"
                // gives prefix "A" and extension "12_3". An entry with no underscore yields one
                // part and is logged and skipped.
                if (contentPair == null || contentPair.length != 2) {
                    empty = true;
                    Log.e(LiteContactHelper.class.getSimpleName(), "invalid ext content:" + extItem);
                    continue;
                }

                String sitePrefix = contentPair[0];
                LiteSite site = SiteManager.getSiteByPrefix(ctx, sitePrefix);
                String exten = contentPair[1];
                String label = "";
                // Stays -1 when the prefix matches no known site; the node is still added.
                long siteId = -1L;
                if (site != null) {
                    siteId = site.getId();
                }
                label = I18NUtil.getString("abook_extension");
                ExtenNode ext = null;
                // An entry such as "A_" splits into "A" and an empty extension, which lands here.
                // It becomes a placeholder showing the not-yet-set text only when hasDefaultNode
                // is true.
                if (TextUtils.isBlank(exten)) {
                    if (!hasDefaultNode) {
                        continue;
                    }
                    ext = new ExtenNode(contact.getJid(), label, unknown, true, siteId);
                } else {
                    ext = new ExtenNode(contact.getJid(), label, exten, false, siteId);
                }
                data.add(ext);
                empty = false;
            }
        }

        // Reached when extList is null or every entry was skipped. In that case a single
        // placeholder with site id -1 stands in for the whole list.
        if (empty && hasDefaultNode) {
            ExtenNode ext = new ExtenNode(contact.getJid(), I18NUtil.getString("abook_extension"), unknown, true, -1L);
            data.add(ext);
        }
    }


    /**
     * Returns null for a blank number so callers can leave that entry out. The type argument is
     * passed through unchanged as the node's type code.
     */
    public static ActionNode getActionNode(Context ctx, LiteTeleNumber teleNumber, String label, int type, String jid) {
        String number = teleNumber.getNumber();
        if (TextUtils.isBlank(number)) {
            return null;
        }

        return new ActionNode(jid, label, number, false, type);
    }


    /**
     * Adds the mobile numbers first with type code 3, then the home numbers with type code 4. A
     * null or empty list adds nothing.
     */
    public static void addTelephonesByContact(Context ctx, List<Node> data, List<LiteTeleNumber> mobile, List<LiteTeleNumber> home, String jid) {
        // mobile --
        String mobilelabel = I18NUtil.getString("abook_mobile");
        if (mobile != null && !mobile.isEmpty()) {
            for (LiteTeleNumber teleNumber : mobile) {
                Node node = getActionNode(ctx, teleNumber, mobilelabel, 3, jid);
                if (node != null) {
                    data.add(node);
                }
            }
        }
        // home
        String homelabel = I18NUtil.getString("abook_home");
        if (home != null && !home.isEmpty()) {
            for (LiteTeleNumber teleNumber : home) {
                Node node = getActionNode(ctx, teleNumber, homelabel, 4, jid);
                if (node != null) {
                    data.add(node);
                }
            }
        }

    }

    /**
     * Works the same way as addTelephonesByContact, but puts office numbers (type code 2) ahead of
     * them, giving the order office, mobile, home.
     */
    public static void addTelephonesByMyContact(Context ctx, List<Node> data, List<LiteTeleNumber> office, List<LiteTeleNumber> mobile, List<LiteTeleNumber> home, String jid) {

        // office --
        String officelabel = I18NUtil.getString("abook_office");
        if (office != null && !office.isEmpty()) {
            for (LiteTeleNumber teleNumber : office) {
                Node node = getActionNode(ctx, teleNumber, officelabel, 2, jid);
                if (node != null) {
                    data.add(node);
                }
            }
        }

        // mobile --
        String mobilelabel = I18NUtil.getString("abook_mobile");
        if (mobile != null && !mobile.isEmpty()) {
            for (LiteTeleNumber teleNumber : mobile) {
                Node node = getActionNode(ctx, teleNumber, mobilelabel, 3, jid);
                if (node != null) {
                    data.add(node);
                }
            }
        }
        // home
        String homelabel = I18NUtil.getString("abook_home");
        if (home != null && !home.isEmpty()) {
            for (LiteTeleNumber teleNumber : home) {
                Node node = getActionNode(ctx, teleNumber, homelabel, 4, jid);
                if (node != null) {
                    data.add(node);
                }
            }
        }
    }

    /**
     * Expects input like [{"number":"100","type":"<enum constant name>"}], where each type must
     * match a LiteTeleNumberType constant name. Blank input gives an empty list. On a
     * JSONException the error is logged, and the entries parsed before the failure are returned.
     */
    public static List<LiteTeleNumber> getPhoneDatas(String numbers) {
        List<LiteTeleNumber> data = new ArrayList<>();
        JSONArray jarr = null;
        try {
            if (TextUtils.isNotBlank(numbers)) {
                jarr = new JSONArray(numbers);
                if (jarr != null && jarr.length() > 0) {
                    int size = jarr.length();
                    for (int i = 0; i < size; i++) {
                        JSONObject obj = (JSONObject) jarr.get(i);
                        LiteTeleNumber temp = new LiteTeleNumber();
                        temp.setNumber(obj.getString("number"));
                        temp.setType(LiteTeleNumberType.valueOf(obj.getString("type")));
                        data.add(temp);
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(LiteContactHelper.class.getSimpleName(), "getPhoneParams", e);
        }
        return data;

    }

    /**
     * Writes the layout that getPhoneDatas reads, using the type's toString for the "type" field.
     * Entries with a blank number or a null type are skipped. A null or empty list yields "[]".
     */
    public static String getNumbers(List<LiteTeleNumber> list) {
        JSONArray jarr = new JSONArray();
        if (list != null && list.size() > 0) {
            for (LiteTeleNumber teleNumber : list) {
                JSONObject temp = new JSONObject();
                if (TextUtils.isBlank(teleNumber.getNumber()) || teleNumber.getType() == null) {
                    continue;
                }
                try {
                    temp.put("number", teleNumber.getNumber());
                    temp.put("type", teleNumber.getType().toString());
                } catch (JSONException e) {
                    Log.e(LiteContactHelper.class.getSimpleName(), "ERROR:" + e.getLocalizedMessage(), e);
                }
                jarr.put(temp);
            }
        }
        return jarr.toString();
    }

    /**
     * Scans the list in order and returns the name of the first site whose id equals siteId.
     * Returns an empty string when no site matches.
     */
    public static String getMatchSite(long siteId, List<LiteSite> siteList) {
        for (LiteSite site : siteList) {
            if (site.getId().longValue() == siteId) {
                return site.getName();
            }
        }
        return "";
    }

}

/*
 * Keeps a local record of contacts the server reports as deleted, and builds display names for
 * them. parseDeletedJidList applies a JSON list from the server. Entries flagged "removed" are
 * dropped from the deleted-contact table. Other entries have their names stored, their cache and
 * photo cleared, and are deleted from the contact table in one batch. It then saves the sync
 * timestamp and sends a contact-list-changed broadcast. Most other methods pass straight through
 * to the deleted-contact table or the web agent, and two name builders choose among otherName,
 * givenName, surName and the JID.
 */
package com.torbeto.mobile.ezuc.manager;

import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.DeletedContact;
import com.torbeto.mobile.ezuc.db.UCDBContact;
import com.torbeto.mobile.ezuc.db.UCDBDeletedJidContact;
import com.torbeto.mobile.ezuc.util.ApiVersion;
import com.torbeto.mobile.ezuc.util.BroadcastUtil;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeletedContactManager {
    public static void parseDeletedJidList(Context context, JSONArray deletedJidList, long returnTimeStamp) {
        try {
            // A null list returns from inside the try, so no timestamp is saved and the change
            // broadcast at the end is not sent.
            if (deletedJidList == null) {
                return;
            }
            // Collects the JIDs to delete from the contact table in a single call after the loop,
            // and a JID repeated in the list is stored only once.
            HashSet<String> deletedJidSet = new HashSet<String>();
            for (int i = 0; deletedJidList != null && i < deletedJidList.length(); i++) {
                JSONObject user = deletedJidList.getJSONObject(i);
                // An entry without "jid" is skipped. "removed" defaults to false, so an entry
                // carrying only a jid counts as a deleted contact.
                if (user.has("jid")) {
                    String jid = user.getString("jid");
                    boolean removed = false;
                    if (user.has("removed")) {
                        removed = user.getBoolean("removed");
                    }
                    // A true "removed" flag means the JID should no longer be listed as deleted,
                    // so its row leaves the deleted table and the contact table is left alone.
                    if (removed) {
                        UCDBDeletedJidContact.removeDeletedJidContact(context, jid);
                    } else {
                        deletedJidSet.add(jid);
                        ContactManager.cleanCacheAndPhoto(context, jid);
                        // 記錄離職人員的名字
                        String otherName = null;
                        String surName = null;
                        String givenName = null;
                        if (user.has("otherName")) {
                            otherName = user.getString("otherName");
                        }
                        if (user.has("surName")) {
                            surName = user.getString("surName");
                        }
                        if (user.has("givenName")) {
                            givenName = user.getString("givenName");
                        }
                        UCDBDeletedJidContact.addOrUpdateDeletedJidContact(context, jid, otherName, surName, givenName);
                    }
                }
            }
            // Runs even when the set is empty.
            UCDBContact.deleteContactsByJids(context, deletedJidSet);
            // The timestamp is reached only if the whole loop succeeded. Any exception, such as a
            // non-object array element, skips the batch delete and the timestamp, while rows
            // already written in the loop stay. The broadcast below still runs because it sits
            // outside the try.
            PreferencesUtil.setTimeStamp(context, "employee.getDeletedJidList.TimeStamp", returnTimeStamp);
        } catch (Throwable e) {
            Log.e(ContactManager.class.getSimpleName(), e.getLocalizedMessage());
        }
        BroadcastUtil.sendContactListChangedEvent(context);
    }

    public static boolean existDeletedContact(Context context, String jid) {
        return UCDBDeletedJidContact.existDeletedJidContact(context, jid);
    }

    public static void removeDeletedJidContact(Context context, String jid) {
        UCDBDeletedJidContact.removeDeletedJidContact(context, jid);
    }

    public static void addOrUpdateDeletedContact(Context context, String jid, String otherName, String surName, String givenName) {
        UCDBDeletedJidContact.addOrUpdateDeletedJidContact(context, jid, otherName, surName, givenName);
    }

    public static void addOrUpdateDeletedContact(Context context, String jid) {
        UCDBDeletedJidContact.addOrUpdateDeletedJidContact(context, jid);
    }

    /**
     * On versions before API 4 this returns null without reading the table, and getContactFullName
     * throws when given null.
     */
    public static DeletedContact getDeletedContact(Context context, String jid) {
        if (ApiVersion.isApi4Later()) {
            return UCDBDeletedJidContact.getDeletedJidContact(context, jid);
        } else {
            return null;
        }
    }

    /**
     * Returns nothing and reads nothing locally; it only starts a deleted-list query through
     * WebAgent.
     */
    public static void getDeletedContact(Context context) {
        WebAgent.getInstance().queryDeletedJidList();
    }

    public static String getContactFullName(DeletedContact contact) {
        if (contact == null) {
            throw new RuntimeException("contact is null");
        }
        // Location JIDs take the first non-blank of otherName, givenName and surName, else the
        // text before '@', so "room1@host" gives "room1". isNotBlank treats whitespace-only names
        // as missing, like the trim checks below.
        if (JidUtil.isLocationJid(contact.getJid())) {
            if (org.apache.commons.lang3.StringUtils.isNotBlank(contact.getOtherName())) {
                return contact.getOtherName();
            } else if (org.apache.commons.lang3.StringUtils.isNotBlank(contact.getGivenName())) {
                return contact.getGivenName();
            } else if (org.apache.commons.lang3.StringUtils.isNotBlank(contact.getSurName())) {
                return contact.getSurName();
            } else {
                return contact.getJid().split("@")[0];
            }
        }

        // Names are tested trimmed but appended untrimmed. Given "Amy", sur "Lin" and other "X"
        // yield "Amy Lin X", and with no names at all the result is JidUtil.getJidName of the JID.
        boolean hasOtherName = contact.getOtherName() != null && contact.getOtherName().trim().length() > 0;
        boolean hasGivenName = contact.getGivenName() != null && contact.getGivenName().trim().length() > 0;
        boolean hasSurName = contact.getSurName() != null && contact.getSurName().trim().length() > 0;
        StringBuffer buffer = new StringBuffer();

        if (hasGivenName && hasSurName) {
            buffer.append(contact.getGivenName() + " " + contact.getSurName());
        } else if (!hasGivenName && hasSurName) {
            buffer.append(contact.getSurName());
        } else if (hasGivenName && !hasSurName) {
            buffer.append(contact.getGivenName());
        }

        if (hasOtherName) {
            if (hasGivenName || hasSurName) {
                buffer.append(" ");
            }
            buffer.append(contact.getOtherName());
        }

        if (buffer.length() == 0) {
            buffer.append(JidUtil.getJidName(contact.getJid()));
        }

        return buffer.toString();
    }

    public static String getContactShortName(Context context, DeletedContact liteContact) {
        // Uses the app locale, so the name order follows the app's language setting.
        return getContactShortName(context, liteContact, I18NUtil.getAppLocale());
    }

    public static String getContactShortName(Context context, DeletedContact contact, Locale locale) {
        if (contact == null) {
            throw new RuntimeException("contact is null");
        }
        if (locale == null) {
            throw new RuntimeException("locale is null");
        }
        String userName = "";
        boolean hasOtherName = contact.getOtherName() != null && contact.getOtherName().trim().length() > 0;
        boolean hasGivenName = contact.getGivenName() != null && contact.getGivenName().trim().length() > 0;
        boolean hasSurName = contact.getSurName() != null && contact.getSurName().trim().length() > 0;
        // Locales are compared with equals, so only these exact values match. A locale such as
        // zh_HK falls to the else branch. In these locales otherName comes first, while elsewhere
        // it is used only when both given and sur names are blank.
        if (locale.equals(Locale.TAIWAN) || locale.equals(Locale.CHINA) || locale.equals(Locale.CHINESE) || locale.equals(Locale.JAPAN)
                || locale.equals(Locale.JAPANESE) || locale.equals(Locale.KOREA) || locale.equals(Locale.KOREAN)) {
            if (hasOtherName) {
                userName = contact.getOtherName();
            } else if (hasGivenName && hasSurName) {
                userName = contact.getGivenName() + " " + contact.getSurName();
            } else if (!hasGivenName && hasSurName) {
                userName = contact.getSurName();
            } else if (hasGivenName && !hasSurName) {
                userName = contact.getGivenName();
            }
        } else {
            if (hasGivenName && hasSurName) {
                userName = contact.getGivenName() + " " + contact.getSurName();
            } else if (!hasGivenName && hasSurName) {
                userName = contact.getSurName();
            } else if (hasGivenName && !hasSurName) {
                userName = contact.getGivenName();
            } else if (hasOtherName) {
                userName = contact.getOtherName();
            }
        }

        // userName starts as "" and is only set to non-blank names, so this catches the case where
        // no name was present.
        if (userName == null || userName.length() == 0) {
            userName = JidUtil.getJidName(contact.getJid());
        }
        return userName;
    }

}

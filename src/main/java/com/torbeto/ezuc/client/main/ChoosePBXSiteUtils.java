/*
 * Lets the user switch the active PBX site. Constructing an instance reads the site list from
 * preferences, finds which entry matches the stored site ID, and shows a ChoosePBXSitePanel in the
 * client's glass panel. When the panel confirms, pbxSiteSelected hides it. If the chosen ID
 * differs from the stored one, it saves the new ID, clears stored SIP phone info and notifies the
 * web agent and broadcast listeners. If the site is unchanged, it only asks to start the phone
 * when the phone is not registered.
 */
package com.torbeto.ezuc.client.main;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.ToastUtil;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.agent.PhoneAgent;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.util.BroadcastUtil;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

public class ChoosePBXSiteUtils {
    String[] siteIds;
    String[] siteNames;
    /**
     * Stays -1 when the stored site ID matches no entry, which makes the panel preselect the first
     * site.
     */
    int oldPosition = -1; //origial choosed site position
    int newPosition = -1; //new choosed site position

    boolean isRingOnChoosePbxSite = false;
    boolean isSelect = true;
    ChoosePBXSitePanel choosePBXSitePanel;

    public ChoosePBXSiteUtils() {
        //read sites
        final String sip_my_pbx_site_list = PreferencesUtil.getSipMyPbxSiteList(UCChatClient.context);
        siteIds = CommonUtil.getJsonDataArray(sip_my_pbx_site_list, "id");
        siteNames = CommonUtil.getJsonDataArray(sip_my_pbx_site_list, "name");

        // 沒有站台, 只有一個站台
        long useSiteId = PreferencesUtil.getSipUsePbxSite(UCChatClient.context);
        // No panel is shown when no site is stored (-1) and the list has zero or one entries; a
        // stored site with a single entry still shows the panel.
        if (useSiteId == -1 && siteIds.length < 2) {
            return;
        }

        //find out the choose site position
        for (int i = 0; i < siteIds.length; i++) {
            // Site IDs are compared as longs, so each ID in the list must parse as a number or
            // Long.parseLong throws.
            if (useSiteId == Long.parseLong(siteIds[i])) {
                oldPosition = i;
                break;
            }
        }

        isRingOnChoosePbxSite = false;
        // The panel's confirm callback is routed to pbxSiteSelected, which receives the chosen
        // array index.
        choosePBXSitePanel = new ChoosePBXSitePanel(this.siteIds, this.siteNames, this.oldPosition, isRingOnChoosePbxSite, new ChoosePBXSitePanel.ChoosePBXSiteCallback() {
            @Override
            public void pbxSiteConfirmed(int siteIndex, boolean ringOnChoosePbxSite) {
                pbxSiteSelected(siteIndex, ringOnChoosePbxSite);
            }
        });

        UCChatClient.getInstance().showGlassPanel(choosePBXSitePanel, false);
    }

    private void pbxSiteSelected(int newPosition, boolean isRingOnChoosePbxSite) {
        // The glass panel is hidden before any of the site change work runs.
        UCChatClient.getInstance().hideGlassPanel();

        final Context ctx = UCChatClient.context;

        //You haven't select any website.
        Log.d(ChoosePBXSiteUtils.class.getSimpleName(), "newPosition:" + newPosition);
        // An index of -1 falls back to the position found in the constructor.
        if (newPosition == -1)
            newPosition = this.oldPosition;

        this.isSelect = true;

        String newId = this.siteIds[newPosition];

        Log.d(ChoosePBXSiteUtils.class.getSimpleName(), "site oldId:" + PreferencesUtil.getSipUsePbxSite(ctx) + " newId:" + newId + " isRing:false");

        //有變動
        long useSiteId = PreferencesUtil.getSipUsePbxSite(ctx);
        // Only a changed site triggers the save, cleanup and restart steps below; choosing the
        // current site again skips them.
        if (useSiteId != Long.parseLong(newId)) {
            PreferencesUtil.setSipUsePbxSite(ctx, newId);

            //clean sip info
            PreferencesUtil.cleanSipPhoneInfo(ctx);

            WebAgent.getInstance().updateLoginSite();
            BroadcastUtil.sendCurrentSiteChanged(ctx);
            ToastUtil.showLong(I18NUtil.getString("network_notice_connect_now"));
            BroadcastUtil.sendStopPhoneServiceRequestEvent(UCChatClient.context, "doChangeSite");
            WebAgent.getInstance().startSipRequestProcess("ChoosePBXSiteUtils onClick MainAct");

            //重新讀取 #分機號撥出
            refreshListSinceMeetmePrefixMayChanged();
        }
        else {
            // For the same site, a start request is sent only if the phone agent is not in the
            // registered state.
            if (PhoneAgent.isRegistered != PhoneAgent.STAT_REGISTERED) {
                BroadcastUtil.sendStartPhoneAfterWebLoginRequestEvent(ctx, "ChoosePBXSiteUtils onTouch OUTSIDE");
            }
        }
    }

    private void refreshListSinceMeetmePrefixMayChanged() {
        final Context ctx = UCChatClient.context;

        //多站台時，才有某個站的 #分機號撥出 會異動
        if (siteIds.length > 1) {
            BroadcastUtil.sendContactHistoryChangedEvent(ctx);
            BroadcastUtil.sendMeetmePrefixChangedEvent(ctx);
        }
    }

}

/*
 * Runs the bulk data fetch as a fixed sequence of web requests. It first gets the voice config,
 * clears stored conference room users and pauses three seconds. It then requests departments,
 * users, locations, languages, contacts, devices, customer service, groups and faxes, several of
 * them gated by preferences, the conference license or the API version. After clearing the
 * sync-data flag and sending message and history events, it starts the chat event download in one
 * of three ways.
 */
package com.torbeto.mobile.ezuc.manager.task;

import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.db.UCDBCustomer;
import com.torbeto.mobile.ezuc.manager.MeetmeManager;
import com.torbeto.mobile.ezuc.util.ApiVersion;
import com.torbeto.mobile.ezuc.util.BroadcastUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;

import java.util.Set;

public class GetDataTask extends ExThread {

    public GetDataTask(final Context c) {
        super(c, GetDataTask.class.getSimpleName());
    }

    public void run() {
        try {
            // A task terminated before it starts sends no request but still runs cleanUp.
            if (!isTerminate()) {
                WebAgent.getInstance().getVoiceConfig();
                MeetmeManager.deleteAllConfRoomUsers(mCtx);
                // An interrupt during this pause skips every remaining request and goes straight
                // to cleanUp.
                Thread.sleep(3 * 1000);
                WebAgent.getInstance().getAllDepartmentList();
                WebAgent.getInstance().getApiUserList();
                WebAgent.getInstance().queryLocation();
                WebAgent.getInstance().getLanguageList();
                WebAgent.getInstance().queryExternalContactList();
                WebAgent.getInstance().getDeletedContactList();
                if(PreferencesUtil.isBulletinApiEnabled(mCtx)) {
                    WebAgent.getInstance().getPublishBulletinList();
                }
                WebAgent.getInstance().queryLoginDeviceList();
                WebAgent.getInstance().getDeviceInfo();
                if(PreferencesUtil.hasConferenceLicense(mCtx)){
                    WebAgent.getInstance().queryMeetMeList();
                }
                WebAgent.getInstance().getDisableChatRoomNoticeList();

                WebAgent.getInstance().getCustomerServiceCategory();
                // API 7 and later fetch all customer info in one call. Older servers get one
                // request per locally stored account, and a null set sends none.
                if(ApiVersion.isApi7Later()) {
                    WebAgent.getInstance().getCustomerInfoList();
                } else {
                    Set<String> accountSet = UCDBCustomer.getCustomerAccounts(mCtx);
                    if(accountSet!=null) {
                        for (String account : accountSet) {
                            WebAgent.getInstance().getCustomerInfo(account);
                        }
                    }
                }

                WebAgent.getInstance().queryGroupList();
                WebAgent.getInstance().getDeletedGroupList();

                boolean faxEnabled = PreferencesUtil.isFaxEnabled(mCtx);
                if (faxEnabled) {
                    WebAgent.getInstance().getFaxDocList();
                    WebAgent.getInstance().getFaxDocDeletedList();
                }

                // Cleared here and set again only when resuming an unfinished chat event download,
                // which also sends the download-start event.
                PreferencesUtil.setSyncDataFlag(mCtx, false);

                BroadcastUtil.sendMsgChangedEvent(mCtx);
                BroadcastUtil.sendContactHistoryChangedEvent(mCtx);//refresh history.

                boolean syncDone = PreferencesUtil.isSyncOldChatEventDone(mCtx);
                // There are three cases. If old events are not yet synced and an event id is
                // stored, the download resumes from that id. If none is synced and the id is -1,
                // it first asks for the chat event begin time. If already synced, it fetches from
                // the last id as stored.
                if(!syncDone) {
                    long lastEventId = PreferencesUtil.getLastChatEventId(mCtx);
                    if(lastEventId!=-1) {
                        PreferencesUtil.setSyncDataFlag(mCtx, true);
                        BroadcastUtil.sendDataDownloadStartEvent(mCtx);
                        WebAgent.getInstance().getOldChatEventByEventId(lastEventId);
                    } else {
                        WebAgent.getInstance().getChatEventBeginTime();
                    }
                } else {
                    long lastEventId = PreferencesUtil.getLastChatEventId(mCtx);
                    WebAgent.getInstance().getOldChatEventByEventId(lastEventId);
                }
            } else {
                Log.e(getClass().getSimpleName(), "Skip GetDataTask because of terminated");
            }
        } catch (InterruptedException e) {
            Log.e(getClass().getSimpleName(), e.getLocalizedMessage(), e);
        }
        cleanUp();
    }

    /**
     * Removes this task from TaskController after normal completion, termination or interrupt
     * alike.
     */
    private void cleanUp() {
        TaskController.getInstance().removeTask(this);
    }

    @Override
    public String toString() {
        return GetDataTask.class.getSimpleName() + " - " + super.toString();
    }
}

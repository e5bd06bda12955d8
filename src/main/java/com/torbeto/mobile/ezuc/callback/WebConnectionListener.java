package com.torbeto.mobile.ezuc.callback;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.bean.LiteCustomer;
import com.torbeto.ezuc.bean.web.LiteBulletinAttachment;
import com.torbeto.ezuc.bean.web.LiteBulletinDetail;
import com.torbeto.ezuc.bean.web.LiteBulletinHeader;
import com.torbeto.ezuc.bean.web.LiteDepartment;
import com.torbeto.ezuc.bean.web.LiteFaxDoc;
import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.annotation.MigratedFromMobileApp;
import com.torbeto.ezuc.client.bean.PhotoLoadTask;
import com.torbeto.ezuc.client.bean.ReaderCountBean;
import com.torbeto.ezuc.client.bean.SysRecordingItem;
import com.torbeto.ezuc.client.component.UCUploadFileChooser;
import com.torbeto.ezuc.client.freeseating.FreeSeatingSelectionDialog;
import com.torbeto.ezuc.client.outboundfilter.AddNumToOutboundBlackListConfirmDialog;
import com.torbeto.ezuc.client.outboundfilter.OutboundFilterDialog;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.PackageInfo;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.ToastUtil;
import com.torbeto.ezuc.client.util.VersionCheckUtils;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.agent.ChatMsgQueueController;
import com.torbeto.mobile.ezuc.agent.PhoneAgent;
import com.torbeto.mobile.ezuc.agent.WebAgent;
import com.torbeto.mobile.ezuc.bean.AgentAction;
import com.torbeto.mobile.ezuc.bean.AgentStatusType;
import com.torbeto.mobile.ezuc.bean.AuthOption;
import com.torbeto.mobile.ezuc.bean.CustomerKey;
import com.torbeto.mobile.ezuc.bean.CustomerPhotoTask;
import com.torbeto.mobile.ezuc.bean.EmpPhotoTask;
import com.torbeto.mobile.ezuc.bean.MediaType;
import com.torbeto.mobile.ezuc.bean.MessageChannel;
import com.torbeto.mobile.ezuc.bean.MessageChannelPhotoTask;
import com.torbeto.mobile.ezuc.bean.MsgReaderTime;
import com.torbeto.mobile.ezuc.bean.QueueStatus;
import com.torbeto.mobile.ezuc.db.UCDBBulletin;
import com.torbeto.mobile.ezuc.db.UCDBChatRoom;
import com.torbeto.mobile.ezuc.db.UCDBConf;
import com.torbeto.mobile.ezuc.db.UCDBCustomer;
import com.torbeto.mobile.ezuc.db.UCDBDept;
import com.torbeto.mobile.ezuc.db.UCDBFaxDoc;
import com.torbeto.mobile.ezuc.db.UCDBMessage;
import com.torbeto.mobile.ezuc.db.UCDBMessageChannel;
import com.torbeto.mobile.ezuc.db.UCDBReaderLog;
import com.torbeto.mobile.ezuc.db.UCDBRecording;
import com.torbeto.mobile.ezuc.db.UCDBRemoteMark;
import com.torbeto.mobile.ezuc.db.UserDatabase;
import com.torbeto.mobile.ezuc.manager.AddressBookScopeManager;
import com.torbeto.mobile.ezuc.manager.BulletinManager;
import com.torbeto.mobile.ezuc.manager.ChatEventManager;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.manager.DataChangeEventManager;
import com.torbeto.mobile.ezuc.manager.DeviceManager;
import com.torbeto.mobile.ezuc.manager.DialoutManager;
import com.torbeto.mobile.ezuc.manager.MeetmeManager;
import com.torbeto.mobile.ezuc.manager.MessageChannelManager;
import com.torbeto.mobile.ezuc.manager.OutboundPrefixManager;
import com.torbeto.mobile.ezuc.manager.PhotoType;
import com.torbeto.mobile.ezuc.manager.SiteManager;
import com.torbeto.mobile.ezuc.manager.task.ChatEventController;
import com.torbeto.mobile.ezuc.manager.task.ChatEventDownloadController;
import com.torbeto.mobile.ezuc.manager.task.CleanAllTask;
import com.torbeto.mobile.ezuc.manager.task.EventController;
import com.torbeto.mobile.ezuc.manager.task.GetBulletinSubjectPhotoTask;
import com.torbeto.mobile.ezuc.manager.task.GetDataTask;
import com.torbeto.mobile.ezuc.manager.task.GetLogoTask;
import com.torbeto.mobile.ezuc.manager.task.GetOldChatHistoryPageEventIdTask;
import com.torbeto.mobile.ezuc.manager.task.LoadDeletedJidDataTask;
import com.torbeto.mobile.ezuc.manager.task.MeetmeJoinTask;
import com.torbeto.mobile.ezuc.manager.task.MeetmeLeaveTask;
import com.torbeto.mobile.ezuc.manager.task.MeetmeMuteTask;
import com.torbeto.mobile.ezuc.manager.task.SyncBulletinDetailsTask;
import com.torbeto.mobile.ezuc.manager.task.SyncChatHistoryTask;
import com.torbeto.mobile.ezuc.manager.task.SyncChatRoomInfoTask;
import com.torbeto.mobile.ezuc.manager.task.SyncRemoteMarkTask;
import com.torbeto.mobile.ezuc.manager.task.TaskController;
import com.torbeto.mobile.ezuc.manager.task.UpdateSingleChatRoomInfoTask;
import com.torbeto.mobile.ezuc.util.ApiVersion;
import com.torbeto.mobile.ezuc.util.BroadcastUtil;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.FileUtil;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.KeyUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.util.UCTimerTask;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.SwingUtilities;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.InetAddressValidator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements WebCallBack over one Context. Nearly every method is a callback that takes a server
 * returnCode, where 0 means success, plus JSON data. It then writes preferences or databases and
 * raises broadcasts. State shared between callbacks lives either in this object's three fields or
 * in static fields on WebAgent, PhoneAgent and UCUploadFileChooser.
 */
@MigratedFromMobileApp
public class WebConnectionListener implements WebCallBack {

    private boolean                                  useSSL                  = true;

    /**
     * Passed to every PreferencesUtil, BroadcastUtil, ToastUtil and database call, so all state
     * this listener writes is scoped to this one context.
     */
    private Context                                  context                 = null;

    /**
     * Handed by reference to ChatEventManager.processChatEventLocal for both live events
     * (processChatEvent) and history pages (receiveOldChatEventByEventId), so both paths share one
     * map of file-download entries. oldEventFetchAfterWork empties it once a history fetch
     * completes. A ConcurrentHashMap allows the entries to be touched from more than one thread.
     */
    private ConcurrentHashMap<String, ReaderCountBean> downloadFileTaskMap     = new ConcurrentHashMap<String, ReaderCountBean>();

    /**
     * Named timer thread used only by parkCall, to show its failure toast one second after the
     * failure result arrives instead of at once.
     */
    private Timer checkLocalTimer = new Timer("WebConnectionListenerTimer");

    /**
     * Keeps the given context; all other fields start with their declared values, so useSSL is
     * true from the start.
     */
    public WebConnectionListener(Context _context) {
        context = _context;
    }

    /**
     * Tells WebAgent first and then broadcasts the open event, so receivers of the broadcast run
     * after WebAgent has already handled the open.
     */
    public void notifyOnOpen() {
        Log.d(WebConnectionListener.class.getSimpleName(), "WebAgent onOpen() 連線建立");
        WebAgent.getInstance().notifyOnOpen();
        BroadcastUtil.sendUcrmConnectionOpenEvent(context);
    }

    /**
     * Only raises the timeout broadcast; no WebAgent state is touched here.
     */
    public void notifyTimeout() {
        BroadcastUtil.sendUcrmConnectionTimeoutEvent(context);
    }

    /**
     * Only raises the exception broadcast for receivers bound to the same context.
     */
    public void notifyException(String message) {
        BroadcastUtil.sendUcrmConnectionExceptionEvent(context);
    }

    /**
     * Synchronized on this listener, the same monitor that loginResult holds, so a close cannot be
     * forwarded while a direct login result is being handled. A login finished later inside
     * CleanAllTask.onPostExecute runs outside this lock.
     */
    public synchronized void notifyOnClose(int code, String reason, boolean tryConnectFail) {
        Log.i(WebConnectionListener.class.getSimpleName(), "WebAgent onClose() 連線關閉: " + reason + ", code: " + code + ", tryConnectFail:" + tryConnectFail);
        WebAgent.getInstance().notifyOnClose(code, reason, tryConnectFail);
    }

    public String getURI() {
        if ((PreferencesUtil.getHost(context) == null) || ("".equals(PreferencesUtil.getHost(context))))
            return null;

        String url = null;

        if (useSSL) {
            if (PreferencesUtil.isInOffice(context)) {
                url = "wss://" + ipv6Decorate(PreferencesUtil.getHost(context)) + ":8443/ucrm/cmd.ws";
            } else {
                url = "wss://" + ipv6Decorate(PreferencesUtil.getExternalHost(context)) + ":" + PreferencesUtil.getExternalPort(context) + "/ucrm/cmd.ws";
            }
        } else {
            url = "ws://" + ipv6Decorate(PreferencesUtil.getHost(context)) + ":8080/ucrm/cmd.ws";
        }

        return url;
    }

    /**
     * Wraps an IPv6 literal in square brackets so the colon before the port is not read as part of
     * the address, as URI syntax needs. For example fe80::1 becomes [fe80::1], while an IPv4
     * address or a host name passes through unchanged.
     */
    private String ipv6Decorate(String address) {
        InetAddressValidator validator = InetAddressValidator.getInstance();
        if (validator.isValidInet6Address(address)) {
            return "[" + address + "]";
        }

        return address;
    }

    public String getLoginID() {
        return PreferencesUtil.getLoginID(context);
    }

    public String getLoginToken() {
        return PreferencesUtil.getLoginToken(context);
    }

    /**
     * Returns the stored enterprise number trimmed and lower-cased, or null when it is null, empty
     * or only whitespace. For example " AB12 " comes back as "ab12".
     */
    public String getEnterpriseNo() {
        String enterpriseNo = PreferencesUtil.getEnterpriseNo(context);
        if (TextUtils.isNotBlank(enterpriseNo)) {
            return enterpriseNo.trim().toLowerCase();
        }

        return null;
    }

    public String getLoginSip() {
        return PreferencesUtil.getSipUserName(context);
    }

    /**
     * Returns the stored login password as kept by PreferencesUtil; changePasswordResult and the
     * CleanAllTask path in loginResult are the places in this class that write it back.
     */
    public String getLoginPWD() { return PreferencesUtil.getLoginPWD(context); }

    /**
     * Application type from preferences, 0 when the key was never written.
     */
    public int getAppType() { return PreferencesUtil.getInt(context, "APPTYPE", 0); }

    /**
     * Looks the package info up again on every call; getVersionName and getVersionDate do the
     * same, so the three values come from separate lookups.
     */
    public int getVersionCode() {
        PackageInfo versioninfo = VersionCheckUtils.getVersionInfo(context);
        return versioninfo.getVersionCode();
    }

    public String getVersionName() {
        PackageInfo versioninfo = VersionCheckUtils.getVersionInfo(context);
        return versioninfo.getVersionName();
    }

    public String getVersionDate() {
        PackageInfo versioninfo = VersionCheckUtils.getVersionInfo(context);
        return versioninfo.getVersionDate();
    }

    /**
     * These accessors read raw preference keys with fixed defaults: empty strings for device name,
     * login session id, OS, device id and MAC address, 1 for device type and 0 for product type.
     * The login session id is the value handleLoginResult writes from loginLogId.
     */
    public String getDeviceName() { return PreferencesUtil.getString(context, "DEVICENAME", ""); }

    /**
     * Empty until a login result that carries loginLogId has been handled by handleLoginResult.
     */
    public String getLoginSessionId() { return PreferencesUtil.getString(context, "LOGIN_SESSION_ID", ""); }

    public int getDeviceType() { return PreferencesUtil.getInt(context, "DEVICETYPE", 1); }

    public int getProductType() { return PreferencesUtil.getInt(context, "PRODUCTTYPE", 0); }

    public String getDeviceOS() { return PreferencesUtil.getString(context, "DEVICEOS", ""); }

    public String getDeviceId() { return PreferencesUtil.getString(context, "DEVICEID", ""); }

    public String getMacAddress() { return PreferencesUtil.getString(context, "MACADDRESS", ""); }

    /**
     * Entry point for the login reply. The chat event controller is deactivated first, so from
     * here on receiveChatEvent queues live events until a history fetch calls active() again. The
     * shared failure message is cleared before the outcome is known. Any Throwable, including a
     * JSONException from a missing userProfile, is caught and logged; in that case neither
     * handleLoginResult nor loginFailed runs.
     */
    public synchronized void loginResult(int returnCode, final String returnInfo, final String result, final String sessionId, final JSONObject dataObj) {
        try {
            Log.d(WebConnectionListener.class.getSimpleName(), "returnCode " + returnCode);
            ChatEventController.getInstance(this).deactive();
            WebAgent.logingFailMsg = "";
            if (returnCode == 0) {
                JSONObject userProfile = dataObj.getJSONObject("userProfile");
                // The profile is parsed here only to read its id for the user-switch check;
                // handleLoginResult parses the same userProfile again from dataObj.
                final LiteContact userContact = new Gson().fromJson(userProfile.toString(), new TypeToken<LiteContact>(){}.getType());
                Long newEmpId = userContact.getId();

                // A different user is detected only when a non-zero stored id and a non-null new
                // id differ. For example stored 42 and new 57 triggers the wipe; stored 0 (first
                // login), new null, or stored 42 with new 42 all go straight to handleLoginResult.
                long existUserId = PreferencesUtil.getUserId(context);
                if ((existUserId != 0L) && (newEmpId != null) && (newEmpId.longValue() != existUserId)) {
                    // another user logs in: wipe local data first, then keep the login credentials
                    final String loginAcc = PreferencesUtil.getLoginID(context);
                    final String loginPass = PreferencesUtil.getLoginPWD(context);
                    CleanAllTask task = new CleanAllTask(context) {
                        @Override
                        protected void onPostExecute(Void voidResult) {
                            PreferencesUtil.setLoginInfo(WebConnectionListener.this.context, loginAcc, loginPass);
                            try {
                                handleLoginResult(result, sessionId, dataObj, userContact);
                            } catch (JSONException e) {
                                Log.e(WebConnectionListener.class.getSimpleName(), e.getLocalizedMessage(), e);
                            }
                        }
                    };
                    task.execute();
                } else {
                    handleLoginResult(result, sessionId, dataObj, userContact);
                }
            } else {
                // Any non-zero returnCode is a failure; the server's returnInfo, the fixed reason
                // key and the code itself all go to WebAgent.loginFailed.
                Log.e(WebConnectionListener.class.getSimpleName(), "WebAgent 登入失敗:" + returnInfo);
                WebAgent.getInstance().loginFailed(returnInfo, "FAIL_LOGIN_IN_GENERAL", returnCode);
            }
        } catch (Throwable t) {
            Log.e(WebConnectionListener.class.getSimpleName(), t.getLocalizedMessage(), t);
        }
    }

    /**
     * Applies a successful login in a fixed order: server settings and permissions are stored, the
     * user profile and agent role are saved, static agent state on WebAgent is reset and refilled,
     * site and address-book data are requested, then isLogin is set, the chat controllers are
     * resumed, data sync starts and the login-OK broadcast goes out last. A JSONException from a
     * required key (userProfile or companyName) stops the sequence part-way, before isLogin is
     * set.
     */
    private void handleLoginResult(String result, final String sessionId, final JSONObject dataObj, final LiteContact userContact) throws JSONException {
        Log.d(WebConnectionListener.class.getSimpleName(), "WebAgent 登入成功:" + result);
        // Optional keys here only overwrite their stored value when present; a key missing from
        // this reply leaves whatever an earlier login stored.
        if (dataObj.has("tenantId")) {
            PreferencesUtil.setTenantId(context, dataObj.getLong("tenantId"));
        }

        if (dataObj.has("accessKey")) {
            String newAccessKey = dataObj.getString("accessKey");
            PreferencesUtil.setAccessKey(context, newAccessKey);
        }

        if (dataObj.has("serverVersion")) {
            PreferencesUtil.setServerVersion(context, dataObj.getString("serverVersion"));
        }

        // Unlike the keys around it, an absent mobileSrtpUsed is stored as false instead of
        // keeping the previous value.
        if (dataObj.has("mobileSrtpUsed")) {
            PreferencesUtil.setMobileSrtpUsed(context, dataObj.getBoolean("mobileSrtpUsed"));
        } else {
            PreferencesUtil.setMobileSrtpUsed(context, false);
        }

        if (dataObj.has("autoHangupEnabled")) {
            PreferencesUtil.setAutoHangupEnabled(context, dataObj.getBoolean("autoHangupEnabled"));
        }

        if (dataObj.has("autoHangupTimeoutSec")) {
            PreferencesUtil.setAutoHangupTimeoutSec(context, dataObj.getInt("autoHangupTimeoutSec"));
        }

        if (dataObj.has("api")) {
            PreferencesUtil.setApi(context, dataObj.getString("api"));
        }
        
        if (dataObj.has("meetmePrefix")) {
            PreferencesUtil.setMeetmePrefixOld(context, dataObj.getString("meetmePrefix"));
        }

        if (dataObj.has("outboundFilterEnabled")) {
            PreferencesUtil.setOutboundFilterEnabled(context, dataObj.getBoolean("outboundFilterEnabled"));
        }

        if (dataObj.has("outboundFilterRecordingIncluded")) {
            PreferencesUtil.setOutboundFilterRecordingIncluded(context, dataObj.getBoolean("outboundFilterRecordingIncluded"));
        }

        // #permission field
        savePermissionInfo(dataObj);

        // #licence field
        PreferencesUtil.saveLicenceInfo(context, dataObj);

        // #fileUploadUpperLimit
        if (dataObj.has("fileUploadUpperLimit")) {
            // Stored only when the key is present; an earlier login's limit stays otherwise.
            PreferencesUtil.setFileUploadUpperLimit(context, dataObj.getInt("fileUploadUpperLimit"));
        }

        // #textUploadUpperLimit
        if (dataObj.has("textUploadUpperLimit")) {
            PreferencesUtil.setTextUploadUpperLimit(context, dataObj.getInt("textUploadUpperLimit"));
        }

        // Parsed again from the reply and saved as the current user, then fed to ContactManager
        // and used for the stored user jid; the resource comes from ChatRoomManager and not from
        // the reply.
        JSONObject userProfile = dataObj.getJSONObject("userProfile");
        LiteContact liteContact = new Gson().fromJson(userProfile.toString(), new TypeToken<LiteContact>(){}.getType());
        PreferencesUtil.setUserInfo(context, liteContact);
        ContactManager.setWSContact(context, liteContact, 0, 1);
        PreferencesUtil.setUserJid(context, liteContact.getJid());
        PreferencesUtil.setUserResource(context, ChatRoomManager.getResource());

        // A missing agentRole is stored as null, and the change broadcast is sent in both cases so
        // listeners also see the role being removed.
        if (dataObj.has("agentRole")) {
            PreferencesUtil.setAgentRole(dataObj.getString("agentRole"));
        } else {
            PreferencesUtil.setAgentRole(null);
        }
        BroadcastUtil.sendAgentRoleChangedEvent(context);

        // The popup flag is first marked done and reopened only for a non-zero expiry type. Type 2
        // with passwordRemainingDays 5 stores 5 days and leaves the popup pending; type 1 stores 0
        // days and leaves it pending; type 0 stores 0 days and keeps it done. Without
        // reminderExpiredType the popup stays done and the stored type and days are left as they
        // were.
        PreferencesUtil.setPasswordExpiredPopupDone(context, true);
        if (dataObj.has("reminderExpiredType")) {
            int passwordExpiredType = dataObj.getInt("reminderExpiredType");
            PreferencesUtil.setPasswordExpiredType(context, passwordExpiredType);

            PreferencesUtil.setPasswordExpiredDays(context, 0);
            if ((passwordExpiredType == 2) && dataObj.has("passwordRemainingDays")) {
                int expireddays = dataObj.getInt("passwordRemainingDays");
                PreferencesUtil.setPasswordExpiredDays(context, expireddays);
            }

            if (passwordExpiredType != 0) {
                PreferencesUtil.setPasswordExpiredPopupDone(context, false);
            }
        }

        // The integer is mapped through AuthOption.getValue before storing, and listeners are told
        // only when the reply carries the key.
        if (dataObj.has("authOption")) {
            int authOption = dataObj.getInt("authOption");
            PreferencesUtil.setAuthOption(context, AuthOption.getValue(authOption));
            BroadcastUtil.sendAuthOptionChanged(context);
        }

        // Static agent state is reset before being read from this reply, so nothing from a
        // previous session or user survives: without agentState the agent counts as logged out,
        // and without queueStatus the queue map stays empty.
        WebAgent.agentState = AgentStatusType.LOGOUT;
        WebAgent.agentLoginMediaTypes.clear();
        WebAgent.callAttachData = new JSONObject();
        WebAgent.queueStatusMap.clear();
        if (dataObj.has("agentState")) {
            String agentStateCode = dataObj.getString("agentState");

            WebAgent.agentState = AgentStatusType.getValue(agentStateCode);
        }
        // Stays null when the reply has no auxReasonId, which clears any reason kept from a
        // previous session.
        Long auxReasonId = null;
        if (dataObj.has("auxReasonId")) {
            auxReasonId = dataObj.getLong("auxReasonId");
        }
        WebAgent.auxReasonId = auxReasonId;
        // Splits the comma list with no trimming, one MediaType.getValue call per piece; a value
        // such as "x,y" adds two entries. A blank string adds none, leaving the set empty after
        // the clear above.
        if (dataObj.has("agentLoginMediaTypes")) {
            String agentLoginMediaTypes = dataObj.getString("agentLoginMediaTypes");

            if (StringUtils.isNotBlank(agentLoginMediaTypes)) {
                String[] loginTypes = agentLoginMediaTypes.split(",");
                for (String mediaType : loginTypes) {
                    WebAgent.agentLoginMediaTypes.add(MediaType.getValue(mediaType));
                }
            }
        }
        // Each entry becomes a QueueStatus keyed by skillId, so a repeated skillId keeps the last
        // entry. timeShift is local time minus the server's currentTime: a local clock of
        // 1,000,500 against a server value of 1,000,000 gives 500. The change broadcast is sent
        // only when this key is present, even for an empty array.
        if (dataObj.has("queueStatus")) {

            JSONArray queueStatusAry = dataObj.getJSONArray("queueStatus");
            for (int k = 0; k < queueStatusAry.length(); k++) {
                JSONObject obj = queueStatusAry.getJSONObject(k);

                long skillId = obj.getLong("skillId");
                String skillName = obj.getString("skillName");
                int requestSize = obj.getInt("requestSize");
                long requestTime = obj.getLong("requestTime");
                long currentTime = obj.getLong("currentTime");

                QueueStatus queueStatus = new QueueStatus();
                queueStatus.setSkillId(skillId);
                queueStatus.setSkillName(skillName);
                queueStatus.setRequestSize(requestSize);
                queueStatus.setRequestTime(requestTime);
                queueStatus.setTimeShift(System.currentTimeMillis() - currentTime);

                WebAgent.queueStatusMap.put(skillId, queueStatus);
            }
            BroadcastUtil.sendQueueStateChangedEvent(context);
        }

        if (dataObj.has("queueLevels")) {
            PreferencesUtil.setAgentQueueInfo(dataObj.getJSONArray("queueLevels").toString());
        }

        if (dataObj.has("auxReasons")) {
            PreferencesUtil.setAuxReasonInfo(dataObj.getJSONArray("auxReasons").toString());
        }

        // Automatic agent login runs only when auto-login is on, the user is an agent, and the
        // server reported the agent as logged out with no media types. The media set holds PHONE
        // and/or CHAT from the stored role flags and can be empty; from API 27 on the selected
        // queues are sent too.
        if (PreferencesUtil.isAutoLogin() && 
            PreferencesUtil.isAgent() && 
           (WebAgent.agentState == AgentStatusType.LOGOUT) &&
            (WebAgent.agentLoginMediaTypes.size() == 0)) {

            HashSet<MediaType> tryLoginMediaSet = new HashSet<MediaType>();
            if (PreferencesUtil.isPhoneAgent()) {
                tryLoginMediaSet.add(MediaType.PHONE);
            }
            if (PreferencesUtil.isChatAgent()) {
                tryLoginMediaSet.add(MediaType.CHAT);
            }

            if (ApiVersion.isApi27Later()) {
                WebAgent.getInstance().agentLogin(tryLoginMediaSet, PreferencesUtil.getAgentQueueSelectedSet());
            } else {
                WebAgent.getInstance().agentLogin(tryLoginMediaSet);
            }
        }

        // Read after saveLicenceInfo above has stored this login's licence data; an unset key
        // counts as licensed. With the licence, a mySiteList in the reply is processed at once,
        // otherwise it is requested separately.
        boolean hasVoiceLicence = PreferencesUtil.getBoolean(context, "LICENSE_VOICE", true);
        if (hasVoiceLicence) {
            if (dataObj.has("mySiteList")) {
                mySiteListResult(dataObj.getJSONArray("mySiteList"));
            } else {
                WebAgent.getInstance().getMySiteList();
            }
        }

        // companyName is read with getString, so a reply without it throws here and aborts the
        // rest of the login sequence, including isLogin.
        PreferencesUtil.setCompanyName(context, dataObj.getString("companyName"));

        if (dataObj.has("loginLogId")) {
            PreferencesUtil.putString(context, "LOGIN_SESSION_ID", dataObj.getString("loginLogId"));
        }

        // Stored as an empty string when absent, so a config from an earlier login does not
        // linger.
        if (dataObj.has("empExtendedSysPhoneConfig")) {
            JSONObject obj = dataObj.getJSONObject("empExtendedSysPhoneConfig");
            PreferencesUtil.setEmpExtendedSysPhoneConfig(context, obj.toString());
        } else {
            PreferencesUtil.setEmpExtendedSysPhoneConfig(context, "");
        }

        // Inside functionInfo the first four keys keep their previous stored values when absent,
        // while contactReportKeyDisp is always rewritten and is true only when present and true.
        // When functionInfo itself is missing, none of these five settings change.
        if (dataObj.has("functionInfo")) {
            JSONObject obj = dataObj.getJSONObject("functionInfo");
            if (obj.has("enableBulletinApi")) {
                PreferencesUtil.setBulletinApiEnabled(context, obj.getBoolean("enableBulletinApi"));
            }

            if (obj.has("enableLiteEventLog")) {
                PreferencesUtil.setLiteEventLogEnabled(context, obj.getBoolean("enableLiteEventLog"));
            }

            if (obj.has("recallDeadline")) {
                PreferencesUtil.setMsgRecallDeadline(context, obj.getInt("recallDeadline"));
            }

            if (obj.has("clientAppDeptMode")) {
                PreferencesUtil.setClientAppDeptMode(context, obj.getInt("clientAppDeptMode"));
            }

            boolean contactReportKeyDisp = false;
            if (obj.has("contactReportKeyDisp") && obj.getBoolean("contactReportKeyDisp")) {
                contactReportKeyDisp = true;
            }
            PreferencesUtil.setContactReportKeyDisp(context, contactReportKeyDisp);
        }

        // Applies the scope from the reply when present, otherwise asks WebAgent for it.
        if (dataObj.has("addressbookScope")) {
            AddressBookScopeManager.changeScope(context, dataObj.getJSONObject("addressbookScope"));
        } else {
            WebAgent.getInstance().getAddressBookScope();
        }

        // The static fax type list is cleared and rebuilt on every login. Server types are
        // lower-cased, so "PDF" is stored as "pdf"; when the server sends none, the fixed
        // thirteen-extension default list is used.
        UCUploadFileChooser.FAX_TYPES.clear();
        if (dataObj.has("faxAllowedFileTypes")) {
            JSONArray faxAllowedFileTypes = dataObj.getJSONArray("faxAllowedFileTypes");
            for (int i = 0; i < faxAllowedFileTypes.length(); i++) {
                UCUploadFileChooser.FAX_TYPES.add(faxAllowedFileTypes.getString(i).toLowerCase());
            }
        } else {
            UCUploadFileChooser.FAX_TYPES.addAll(Arrays.asList("gif", "jpg", "jpeg", "png", "tiff", "txt", "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx"));
        }

        // Like every task started in this class, it is registered with TaskController before
        // start() is called.
        SyncRemoteMarkTask syncRemoteMark = new SyncRemoteMarkTask(context);
        TaskController.getInstance().addTask(syncRemoteMark);
        syncRemoteMark.start();

        WebAgent.getInstance().getAllSiteList();
        WebAgent.getInstance().getAllOutboundPrefixList();

        Log.i(WebConnectionListener.class.getSimpleName(), "WebAgent try to set isLogin to true now ...");
        // Set only after settings, permissions and site handling above completed without an
        // exception.
        WebAgent.isLogin = true;
        // Both controllers are switched out of the suspended state only once isLogin is true.
        ChatMsgQueueController.suspendInstance(false);
        ChatEventDownloadController.suspendInstance(false);

        // Logo handling comes after isLogin is set; a JSONException from it propagates to the
        // caller and skips the data sync task and the final broadcasts.
        handleCompanyLogo(dataObj);

        GetDataTask task = new GetDataTask(context);
        TaskController.getInstance().addTask(task);
        task.start();

        Log.i(WebConnectionListener.class.getSimpleName(), "================>WEB_LOGIN_DONE ===================================================================>xxxx");
        // The login-OK broadcast is the last step, so its receivers find all the settings above
        // already stored.
        BroadcastUtil.sendPersonalInfoChanged(context);
        BroadcastUtil.sendLoginOKEvent(context);
    }

    /**
     * Starts a logo download when either timestamp is 0 or the server's is newer. Saved 0
     * downloads; a reply without tenantPhotoTime (new 0) downloads; saved 1000 and new 2000
     * downloads; saved 2000 and new 2000 skips. The new time is handed to GetLogoTask.
     */
    private void handleCompanyLogo(JSONObject data) throws JSONException {
        boolean doDownloadPhoto = false;
        long savedPhotoTime = PreferencesUtil.getTenantPhotoTime(context);
        long newPhotoTime = 0L;

        if (data.has("tenantPhotoTime")) {
            newPhotoTime = data.getLong("tenantPhotoTime");
        }

        if (((savedPhotoTime == 0L) || (newPhotoTime == 0L))) {
            doDownloadPhoto = true;
        } else {
            if (newPhotoTime > savedPhotoTime) {
                doDownloadPhoto = true;
            }
        }

        if (doDownloadPhoto) {
            GetLogoTask task = new GetLogoTask(context, newPhotoTime);
            TaskController.getInstance().addTask(task);
            task.start();
        }

    }

    /**
     * Permissions fall into two groups with opposite defaults. Call-transfer config, the four chat
     * actions and photo edit start true and turn false only on an explicit false; inbound
     * blacklist, outbound prefix, fuzzy number, fax and recording check start false and turn true
     * only on an explicit true. For example {"chatAction":false,"faxEnabled":true} disables chat
     * actions and enables fax, leaving every other value at its default. Without a permission
     * object all defaults are stored.
     */
    private void savePermissionInfo(JSONObject dataObj) throws JSONException {
        boolean hasCallTransferConfigPermisison = true;
        boolean hasChatActionPermisison = true;
        boolean hasChatPhotoActionPermisison = true;
        boolean hasChatVideoActionPermisison = true;
        boolean hasChatFileActionPermisison = true;
        boolean hasPhotoPermisison = true;
        boolean hasAddToInboundBlacklistPermisison = false;
        boolean hasOutboundPrefixPermisison = false;
        boolean fuzzyOutboundNumber = false;
        boolean faxEnabled = false;
        boolean checkRecording = false;
        if (dataObj.has("permission")) {
            JSONObject permissionObj = dataObj.getJSONObject("permission");

            if (permissionObj.has("callTransferConfig") && !permissionObj.getBoolean("callTransferConfig")) {
                hasCallTransferConfigPermisison = false;
            }

            if (permissionObj.has("chatAction") && !permissionObj.getBoolean("chatAction")) {
                hasChatActionPermisison = false;
            }

            if (permissionObj.has("chatPhotoAction") && !permissionObj.getBoolean("chatPhotoAction")) {
                hasChatPhotoActionPermisison = false;
            }

            if (permissionObj.has("chatVideoAction") && !permissionObj.getBoolean("chatVideoAction")) {
                hasChatVideoActionPermisison = false;
            }

            if (permissionObj.has("chatFileAction") && !permissionObj.getBoolean("chatFileAction")) {
                hasChatFileActionPermisison = false;
            }

            if (permissionObj.has("modifyPersonalPhoto") && !permissionObj.getBoolean("modifyPersonalPhoto")) {
                hasPhotoPermisison = false;
            }

            
            if (permissionObj.has("addToInboundBlacklist") && permissionObj.getBoolean("addToInboundBlacklist")) {
            	hasAddToInboundBlacklistPermisison = true;
            }
            
            if (permissionObj.has("modifyOutboundPrefix") && permissionObj.getBoolean("modifyOutboundPrefix")) {
                hasOutboundPrefixPermisison = true;
            }

            if (permissionObj.has("fuzzyOutboundNumber") && permissionObj.getBoolean("fuzzyOutboundNumber")) {
                fuzzyOutboundNumber = true;
            }

            if (permissionObj.has("faxEnabled") && permissionObj.getBoolean("faxEnabled")) {
                faxEnabled = true;
            }

            if (permissionObj.has("checkRecording") && permissionObj.getBoolean("checkRecording")) {
                checkRecording = true;
            }
        }
        // Every flag is written on every login, so permissions from a previous user or session
        // never survive.
        PreferencesUtil.putBoolean(context, "PERMISSION_CALL_TRANASFER_CONFIG", hasCallTransferConfigPermisison);
        PreferencesUtil.putBoolean(context, "PERMISSION_CHAT_ACTION", hasChatActionPermisison);
        PreferencesUtil.putBoolean(context, "PERMISSION_CHAT_PHOTO_ACTION", hasChatPhotoActionPermisison);
        PreferencesUtil.putBoolean(context, "PERMISSION_CHAT_VIDEO_ACTION", hasChatVideoActionPermisison);
        PreferencesUtil.putBoolean(context, "PERMISSION_CHAT_FILE_ACTION", hasChatFileActionPermisison);
        PreferencesUtil.putBoolean(context, "PERMISSION_PHOTO_EDIT", hasPhotoPermisison);
        PreferencesUtil.putBoolean(context, "PERMISSION_ADD_TO_INBOUND_BLACKLIST", hasAddToInboundBlacklistPermisison);
        PreferencesUtil.putBoolean(context, "PERMISSION_OUTBOUND_PREFIX_EDIT", hasOutboundPrefixPermisison);
        PreferencesUtil.putBoolean(context, "PERMISSION_FUZZY_OUTBOUND_NUMBER", fuzzyOutboundNumber);
        PreferencesUtil.putBoolean(context, "PERMISSION_FAX_ENABLED", faxEnabled);
        PreferencesUtil.putBoolean(context, "PERMISSION_CHECK_RECORDING", checkRecording);
        PreferencesUtil.putBoolean(context, "PERMISSION_CHECK_RECORDING", checkRecording);
    }

    /**
     * Passes the logout result straight to WebAgent.
     */
    public void logoutResult(String result) {
        WebAgent.getInstance().logoutResultOK(result);
    }

    /**
     * Applies the pushed scope at once; returnTimeStamp is not stored here.
     */
    public void changeAddressBookScope(final JSONObject dataObj, Long returnTimeStamp) {
        AddressBookScopeManager.changeScope(context, dataObj);
    }

    /**
     * Resolves a phone-number lookup back to its caller via the request token. It stops silently
     * when the token is missing, the data is null or empty, or the parsed contact has no jid. The
     * contact is stored only if not already known; when ContactManager reports a photo change, one
     * small-photo refresh is queued. PhoneAgent.onContactLoaded receives the token and contact
     * last.
     */
    public void matchEmplyeeByPhoneNumber(final JSONObject dataObj, final JSONObject paraObj) {
        try {
            if (!paraObj.has("token") || dataObj == null || dataObj.length() == 0) {
                return;
            }

            String token = paraObj.getString("token");

            LiteContact liteContact = (LiteContact) new Gson().fromJson(dataObj.toString(), new TypeToken<LiteContact>(){}.getType());
            if (liteContact == null || liteContact.getJid() == null) {
                return;
            }

            ArrayList<PhotoLoadTask> toGetPhotoEmpList = new ArrayList<PhotoLoadTask>();
            boolean hasPhotoUpdate = ContactManager.setWSContactWithPhotoCheckIfNotExist(context, liteContact, 0);

            if (hasPhotoUpdate) {
                EmpPhotoTask task = new EmpPhotoTask();
                task.setEmpKey(KeyUtil.genEmpKey(liteContact));
                toGetPhotoEmpList.add(task);
            }

            if (toGetPhotoEmpList != null && !toGetPhotoEmpList.isEmpty()) {
                ContactManager.refreshPhotoList(context, PhotoType.SMALL, toGetPhotoEmpList);
            }

            PhoneAgent.getInstance().onContactLoaded(token, liteContact);
        } catch (JSONException e) {
            Log.e(WebConnectionListener.class.getSimpleName(), "ERROR: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * The token is optional and passed as null when absent. When the request named a chatRoomJid,
     * the room's member timestamp is set to the server's returnTimeStamp after the employee
     * update.
     */
    public void changeEmployeeListByIds(JSONArray dataArray, final JSONObject paraObj, Long returnTimeStamp) {
        try {
            String token = null;

            if (paraObj.has("token")) {
                token = paraObj.getString("token");
            }

            ContactManager.updateEmployeeListIds(context, dataArray, token);

            if (paraObj.has("chatRoomJid")) {
                String chatRoomJid = paraObj.getString("chatRoomJid");
                UCDBChatRoom.setMemberTimestamp(context, chatRoomJid, returnTimeStamp);
            }
        } catch (JSONException e) {
            Log.e(WebConnectionListener.class.getSimpleName(), "ERROR: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * contactList and badJidList are handled independently; either may be absent.
     */
    public void changeEmployeeListByJids(final JSONObject dataObj, final JSONObject paraObj) {
        try {
            if (dataObj.has("contactList")) {
                JSONArray dataArray = dataObj.getJSONArray("contactList");
                ContactManager.updateEmployeeListJids(context, dataArray);
            }
            
            if (dataObj.has("badJidList")) {
                JSONArray badJidArray = dataObj.getJSONArray("badJidList");
                
                ContactManager.handleBadJidList(context, badJidArray);
            }
        } catch (JSONException e) {
            Log.e(WebConnectionListener.class.getSimpleName(), "ERROR: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Only badJidList is acted on here; the rest of the reply and returnTimeStamp are not used.
     */
    public void getAddExtraAddressBookByJidsReuslt(final JSONObject dataObj, Long returnTimeStamp) {
        try {
            if (dataObj.has("badJidList")) {
                JSONArray badJidArray = dataObj.getJSONArray("badJidList");

                ContactManager.handleBadJidList(context, badJidArray);
            }
        } catch (JSONException e) {
            Log.e(WebConnectionListener.class.getSimpleName(), "ERROR: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Same handling as the add variant: only jids the server flags as bad are passed to
     * ContactManager.
     */
    public void getRemoveExtraAddressBookByJidsReuslt(final JSONObject dataObj, Long returnTimeStamp) {
        try {
            if (dataObj.has("badJidList")) {
                JSONArray badJidArray = dataObj.getJSONArray("badJidList");

                ContactManager.handleBadJidList(context, badJidArray);
            }
        } catch (JSONException e) {
            Log.e(WebConnectionListener.class.getSimpleName(), "ERROR: " + e.getLocalizedMessage(), e);
        }
    }

    public void changeEmployeeList(final JSONArray dataArray, final JSONObject paraObj, final Long returnTimeStamp) {
        ContactManager.updateEmployeeList(context, dataArray, paraObj, returnTimeStamp);
    }

    /**
     * Deleted jids are handled off this thread in LoadDeletedJidDataTask, which also receives
     * returnTimeStamp.
     */
    public void deleteJidList(JSONArray dataArray, long returnTimeStamp) {
        LoadDeletedJidDataTask t = new LoadDeletedJidDataTask(context, dataArray, returnTimeStamp);
        TaskController.getInstance().addTask(t);
        t.start();
    }

    public void changeLocationList(JSONArray dataArray, long returnTimeStamp) {
        ContactManager.updateLocationList(context, dataArray, returnTimeStamp);
    }
    
    public void changeMeetMeList(final JSONObject dataObj) {
        MeetmeManager.updateMeetMeList(context, dataObj);
    }
    
    public void changeOneMeetMe(final JSONObject dataObj) {
        MeetmeManager.updateOneMeetMe(context, dataObj);
    }
    
    public void changeMeetMeListUser(final JSONObject dataObj) {
        MeetmeManager.updateMeetMeUserList(context, dataObj);
    }

    /**
     * Join, leave and mute events are each handed to their own background task with the raw event
     * object.
     */
    public void meetMeJoinEvent(JSONObject dataObj) {
        MeetmeJoinTask task = new MeetmeJoinTask(context, dataObj);
        TaskController.getInstance().addTask(task);
        task.start();
    }

    public void meetMeLeaveEvent(JSONObject dataObj) {
        MeetmeLeaveTask task = new MeetmeLeaveTask(context, dataObj);
        TaskController.getInstance().addTask(task);
        task.start();
    }

    public void meetMeEndEvent(JSONObject dataObj) {
    }

    public void meetMeTalkingEvent(JSONObject dataObj) {
    }

    public void meetMeMuteEvent(JSONObject dataObj) {
        MeetmeMuteTask task = new MeetmeMuteTask(context, dataObj);
        TaskController.getInstance().addTask(task);
        task.start();
    }

    /**
     * Reads the room id from the string field "meetMe" and the new lock state from "status". The
     * conference row is updated first, then a lock or unlock broadcast names the room id. A
     * missing field is logged through the JSONException catch.
     */
    public void meetMeLockEvent(JSONObject dataObj) {

        if (dataObj == null) {
            return;
        }

        try {
            long roomId = Long.parseLong(dataObj.getString("meetMe"));
            boolean status = dataObj.getBoolean("status");

            if (status) {
                UCDBConf.updateConfRoomLockState(context, roomId, status);
                BroadcastUtil.sendMeetmeLockEvent(context, roomId);
            } else {
                UCDBConf.updateConfRoomLockState(context, roomId, status);
                BroadcastUtil.sendMeetmeUnlockEvent(context, roomId);
            }

        } catch (JSONException e) {
            Log.e(WebConnectionListener.class.getSimpleName(), "ERROR: " + e.getLocalizedMessage(), e);
        }

    }

    /**
     * Lock, unlock, mute-all, unmute-all and kick-all results only log success or failure; no
     * local state changes.
     */
    public void meetMeLockResult(int returnCode, long roomId) {
        if (returnCode == 0) {
            Log.d(WebConnectionListener.class.getSimpleName(), "Conf Room ID:" + roomId + " lock OK");
        } else {
            Log.e(WebConnectionListener.class.getSimpleName(), "Conf Room ID:" + roomId + " lock Failed");
        }
    }

    public void meetMeUnLockResult(int returnCode, long roomId) {
        if (returnCode == 0) {
            Log.d(WebConnectionListener.class.getSimpleName(), "Conf Room ID:" + roomId + " unlock OK");
        } else {
            Log.e(WebConnectionListener.class.getSimpleName(), "Conf Room ID:" + roomId + " unlock failed");
        }
    }

    public void meetMeMuteAllResult(int returnCode, long roomId) {
        if (returnCode == 0) {
            Log.d(WebConnectionListener.class.getSimpleName(), "Conf Room ID:" + roomId + " mute OK");
        } else {
            Log.e(WebConnectionListener.class.getSimpleName(), "Conf Room ID:" + roomId + " mute failed");
        }
    }

    public void meetMeUnMuteAllResult(int returnCode, long roomId) {
        if (returnCode == 0) {
            Log.d(WebConnectionListener.class.getSimpleName(), "Conf Room ID:" + roomId + " unmute OK");
        } else {
            Log.e(WebConnectionListener.class.getSimpleName(), "Conf Room ID:" + roomId + " unmute failed");
        }
    }

    public void meetMeKickAllResult(int returnCode, long roomId) {
        if (returnCode == 0) {
            Log.d(WebConnectionListener.class.getSimpleName(), "Conf Room ID:" + roomId + " kickall OK");
        } else {
            Log.e(WebConnectionListener.class.getSimpleName(), "Conf Room ID:" + roomId + " kickall failed");
        }
    }
    
    /**
     * Site and outbound-prefix lists are parsed and stored by their managers.
     */
    public void allSiteListResult(final JSONArray dataArray) {
        SiteManager.parseSiteListResult(context, dataArray);
    }
    
    public void allOutboundPrefixListResult(final JSONArray dataArray) {
        OutboundPrefixManager.parseOutboundPrefixListResult(context, dataArray);
    }

    /**
     * Stores the raw array first because processSiteListResult reads the list back from
     * preferences, not from this argument.
     */
    public void mySiteListResult(JSONArray dataArray) {
        PreferencesUtil.setSipMyPbxSiteList(context, dataArray.toString());

        processSiteListResult();
    }

    /**
     * Chooses the PBX site. No ids: returns with siteSelectionListRequired unchanged. Several ids:
     * with no stored choice (-1), or a stored choice not in the list, selection is required and
     * the method returns; e.g. ids [3,7] with stored 7 selects 7, with stored 5 asks the user. One
     * id: that id unless it is -1. With zero ids targetSiteId stays -1 and "-1" is stored. After
     * storing, WebAgent is told and listeners notified, then the SIP side is started.
     */
    private void processSiteListResult() {
        String[] myPbxSiteIds = CommonUtil.getJsonDataArray(PreferencesUtil.getSipMyPbxSiteList(context), "id");

        if (myPbxSiteIds == null) {
            return;
        }

        WebAgent.siteSelectionListRequired = false;
        long targetSiteId = -1L;

        if (myPbxSiteIds.length > 1) {
            long selectedSiteId = PreferencesUtil.getSipUsePbxSite(context);

            if (selectedSiteId == -1L) {
                Log.i(WebConnectionListener.class.getSimpleName(), "multiSite siteSelectionListRequired site empty");
                WebAgent.siteSelectionListRequired = true;

                return;
            } else {
                for (int i = 0; i < myPbxSiteIds.length; i++) {
                    long anotherSiteId = Long.parseLong(myPbxSiteIds[i]);

                    if (anotherSiteId == selectedSiteId) {
                        targetSiteId = selectedSiteId;
                    }
                }

                if (targetSiteId == -1L) {
                    WebAgent.siteSelectionListRequired = true;

                    return;
                }
            }
        } else if (myPbxSiteIds.length == 1) {
            Log.i(WebConnectionListener.class.getSimpleName(), "oneSite");

            targetSiteId = Long.parseLong(myPbxSiteIds[0]);
            if (targetSiteId == -1L) {
                Log.e(WebConnectionListener.class.getSimpleName(), "Not Set SIP PBX Site!!!!");
                return;
            }
        }

        PreferencesUtil.setSipUsePbxSite(context, String.valueOf(targetSiteId));

        WebAgent.getInstance().updateLoginSite();
        BroadcastUtil.sendCurrentSiteChanged(context);

        // Any blank SIP user, realm or password means no usable account is cached, so the account
        // is requested from the server. Otherwise the engine is started if it never registered, or
        // the login SIP is updated and registration redone.
        if (TextUtils.isBlank(PreferencesUtil.getSipUserName(context)) ||
                TextUtils.isBlank(PreferencesUtil.getSipRealm(context)) ||
                TextUtils.isBlank(PreferencesUtil.getSipPassword(context))) {
            Log.i(WebConnectionListener.class.getSimpleName(), "mySiteListResult getSipAccount");
            WebAgent.getInstance().startSipRequestProcess("processSiteListResult single");
        } else {
            //already have sipInfo cached - manual regist restart
            Log.d(WebConnectionListener.class.getSimpleName(), "mySiteListResult PhoneAgent initSipEngineProfile isRegistered:" + PhoneAgent.isRegistered);
            if (PhoneAgent.isRegistered == PhoneAgent.STAT_NOT_REGISTERED) {
                BroadcastUtil.sendStartPhoneAfterWebLoginRequestEvent(context, "processSiteListResult single");
            } else {
                WebAgent.getInstance().updateLoginSip();
                PhoneAgent.getInstance().manualRegistSip();
            }
        }
    }

    /**
     * The static ready flag is checked and set before anything is parsed, so only the first
     * account result in a session reaches this point; later replies return immediately. The
     * request process is stopped even if parsing then fails.
     */
    public void sipAccountResult(JSONObject dataObj) {
        Log.d(WebConnectionListener.class.getSimpleName(), "sipAccountResult received");
        Log.d(WebConnectionListener.class.getSimpleName(), "sipAccountResult isGetSipAccount " + WebAgent.haveSipAccountReady);
        if (WebAgent.haveSipAccountReady){
            return;
        }
        WebAgent.haveSipAccountReady = true;
        WebAgent.getInstance().stopSipRequestProcess();

        try {
            String sipUserName     = dataObj.getString("userName");
            String sipPwd          = dataObj.getString("password");
            String sipRealm        = dataObj.getString("server");
            String sipRealmExternal = dataObj.getString("externalIp");
            // Defaults used when the reply lacks a port: 5060 plain, 5061 TLS, and no external
            // port (null). Each optional port is read in its own try block, so a bad value keeps
            // its default without losing the others.
            String sipPort         = "5060";
            String sipTlsPort      = "5061";
            String sipExternalPort = null;

            try {
                if (dataObj.has("port")) {
                    sipPort = ""+ dataObj.getLong("port");
                }
            } catch (Exception e) {
                Log.e(WebConnectionListener.class.getSimpleName(), "ERROR:" + e.getLocalizedMessage(), e);
            }

            try {
                if (dataObj.has("tlsPort")) {
                    sipTlsPort = ""+ dataObj.getLong("tlsPort");
                }
            } catch (Exception e) {
                Log.e(WebConnectionListener.class.getSimpleName(), "ERROR:" + e.getLocalizedMessage(), e);
            }

            try {
                if (dataObj.has("externalPort")) {
                    sipExternalPort = ""+ dataObj.getLong("externalPort");
                }
            } catch (Exception e) {
                Log.e(WebConnectionListener.class.getSimpleName(), "ERROR:" + e.getLocalizedMessage(), e);
            }

            // Account details are stored before the engine start is requested, so the phone side
            // reads the new values.
            PreferencesUtil.setSipPhoneInfo(context, sipUserName, sipPwd, sipRealm, sipRealmExternal, sipPort, sipTlsPort, sipExternalPort);

            if (sipUserName != null && sipPwd != null && sipRealm != null && sipPort != null) {
                //init phone engine
                Log.i(WebConnectionListener.class.getSimpleName(), "handlePhoneEngineConnect .............................................");

                BroadcastUtil.sendStartPhoneAfterWebLoginRequestEvent(context, "sipAccountResult==> getSipAccount");

            } else {
                Log.e(WebConnectionListener.class.getSimpleName(), "sipAccountResult data error");
            }
        } catch (JSONException e) {
            Log.e(WebConnectionListener.class.getSimpleName(), "sipAccountResult error: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Reads, plays and reader counts go through ChatEventController with the chat events; every
     * other type goes straight to DataChangeEventManager. A null object is ignored, and a missing
     * "type" field is logged.
     */
    public void dataChange(JSONObject dataObj) {
        try {
        	if (dataObj == null) {
        		return;
        	}
        	
            String type = dataObj.getString("type");
            
            if ("CHAT_EVENT_READ".equals(type) || "CHAT_EVENT_PLAYED".equals(type) || "CHAT_READER_COUNT".equals(type)) {
            	ChatEventController.getInstance(this).addDataChangedEvent(dataObj);
            } else {
                DataChangeEventManager.receiveDataChangeEvent(context, dataObj);
            }
        } catch (JSONException e) {
            Log.e(WebConnectionListener.class.getSimpleName(), "ERROR:" + e.getLocalizedMessage(), e);
        }
    }

    public void listVoiceAndRecordMessageResult(JSONObject dataObj, long returnTimeStamp) {
        ContactManager.updateVoiceList(context, dataObj, returnTimeStamp);
    }

    public void listDeletedVoiceAndRecordMessageResult(JSONObject dataObj, long returnTimeStamp) {
        ContactManager.updateDeletedVoiceList(context, dataObj, returnTimeStamp);
    }

    public void changeCompanyName(JSONObject dataObj) {
        try {
            String companyName = dataObj.getString("companyName");
            PreferencesUtil.setCompanyName(context, companyName);
            BroadcastUtil.sendCompanyNameChangedEvent(context);
        } catch (JSONException e) {
            Log.e(WebConnectionListener.class.getSimpleName(), "ERROR:" + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Forwards the raw message as a JSON string in a broadcast; nothing is parsed here.
     */
    public void gotMessage(JSONObject data)
    {
        BroadcastUtil.sendMsgGotEvent(context, data.toString());
    }

    public void updateRingSiteResult(int returnCode, final String returnInfo) {
        if (returnCode != 0) {
            Log.e(WebConnectionListener.class.getSimpleName()+".class.getSimpleName()", "updateRingSite fail:" + returnInfo);
        }
    }

    public void getRingSiteResult(int returnCode, String returnInfo, JSONObject dataObj) {

    }

    /**
     * The toast is shown only when the user chose to stay logged in; the application name fills
     * the placeholder in the localized text.
     */
    public void notifySendMsgFailed() {
        if (PreferencesUtil.isRemainLoggedIn(context)) {
            ToastUtil.show(context, String.format(I18NUtil.getString("network_server_connect_fail_try_later"), I18NUtil.getAppName()), 10);
        }
    }

    /**
     * Only success sets the flag; a failure leaves its previous value.
     */
    public void updateLoginSipResult(int returnCode, String returnInfo) {
        if (returnCode == 0) {
            PhoneAgent.isUpdateLoginSip = true;
        }
    }

    /**
     * Live path into the shared chat handler; it passes false where the history loop in
     * receiveOldChatEventByEventId passes true, and shares downloadFileTaskMap with it.
     */
    public void processChatEvent(JSONObject dataObj) {
        ChatEventManager.processChatEventLocal(context, dataObj, false, downloadFileTaskMap);
    }

    public void processDataChangedEvent(JSONObject dataObj) {
        DataChangeEventManager.receiveDataChangeEvent(context, dataObj);
    }
    
    /**
     * Returns null for blank input, otherwise the trimmed text. Only one outer pair of quotes is
     * removed and only around a bracketed value: "\"[1,2]\"" becomes "[1,2]", while "\"abc\""
     * keeps its quotes.
     */
    public static String trimQuote(String str) {
    	if (TextUtils.isBlank(str)) {
    		return null;
    	}
    	
    	String ret = str.trim();
    	if (ret.startsWith("\"[") && ret.endsWith("]\"")) {
    		return ret.substring(1, ret.length()-1);
    	}
    	
    	return ret;
    }

    /**
     * Room info is applied off this thread in UpdateSingleChatRoomInfoTask with both the data and
     * request parameters.
     */
    @Override
    public void receiveOneRoomInfo(final JSONObject dataObj, final JSONObject paraObj) {
        Log.d(WebConnectionListener.class.getSimpleName(), "receiveOneRoomInfo");
        UpdateSingleChatRoomInfoTask task = new UpdateSingleChatRoomInfoTask(context, dataObj, paraObj);
        TaskController.getInstance().addTask(task);
        task.start();
    }

    /**
     * Requests each listed room one by one; an unreadable entry is logged and skipped. The new
     * timestamp is saved even when the array is null or some entries failed.
     */
    public void receiveRoomsUpdate(JSONArray dataArray, Long returnTimeStamp) {
        for (int i = 0; dataArray != null && i < dataArray.length(); i++) {
            try {
                String chatRoomId = dataArray.getString(i);
                WebAgent.getInstance().getOneRoomSync(chatRoomId);
            } catch (JSONException e) {
                Log.e(getClass().getSimpleName(), "receiveRoomsUpdate failed: " + e.getLocalizedMessage(), e);
            }
        }

        PreferencesUtil.setTimeStamp(context, "contact.getChatRoomInfo.TimeStamp", returnTimeStamp);
    }

    /**
     * On success the status array is queued in EventController under this method's kind value; on
     * failure only a log entry is written.
     */
    public void getPhoneEmpStatusResult(int returnCode, String returnInfo, JSONArray dataArray) {
        if (returnCode == 0) {
            EventController.getInstance().addEvent(context, dataArray, 4);
        } else {
            Log.e(getClass().getSimpleName(), "getPhoneStatusResult fail!:" + returnInfo);
        }
    }

    /**
     * Same as the employee status result, queued under a different kind value.
     */
    public void getPhoneLocStatusResult(int returnCode, String returnInfo, JSONArray dataArray) {
        if (returnCode == 0) {
            EventController.getInstance().addEvent(context, dataArray, 7);
        } else {
            Log.e(getClass().getSimpleName(), "getPhoneStatusResult fail!:" + returnInfo);
        }
    }

    @Override
    public void onDestroy() {

    }

    public void changeRoomSubjectResult(int returnCode, String roomJid) {
        if (returnCode == 0) {
            ToastUtil.show(context, I18NUtil.getString("chatroom_notice_name_update_success"), 10);
        }
    }

    @Override
    public void disableChatRoomNoticeResult(int returnCode, String roomJid) {
        if (returnCode == 0) {
            ToastUtil.show(context, I18NUtil.getString("common_notice_update_success"), 20);
        }
    }

    @Override
    public void enableChatRoomNoticeResult(int returnCode, String roomJid, boolean hasPromptResult) {
        if (returnCode == 0 && hasPromptResult) {
            ToastUtil.show(context, I18NUtil.getString("common_notice_update_success"), 10);
        }
    }

    /**
     * Replaces the local list wholesale: all disabled-notification rows are cleared, then each
     * listed room is added back. A null array leaves none disabled; a bad entry stops the loop
     * with the rows added so far.
     */
    @Override
    public void getDisableChatRoomNoticeListResult(int returnCode, JSONArray dataArray) {
        if (returnCode != 0) {
            return;
        }

        try {
            UserDatabase db = UserDatabase.getDB(context);
            db.clearDisableNotificationData();

            for (int i = 0; dataArray != null && i < dataArray.length(); i++) {
                String roomJid = dataArray.getString(i);
                db.disableNotification(roomJid);
            }

        } catch (JSONException e) {
            Log.e(WebConnectionListener.class.getSimpleName(), "[ERROR] getDisableChatRoomNoticeListResult: " + dataArray.toString(), e);
        }
    }

    /**
     * Before the first history fetch of a login finishes the controller is inactive, because
     * loginResult called deactive(), so events are held in its queue; receiveOldChatEventByEventId
     * calls active() after the last page.
     */
    public void receiveChatEvent(final JSONObject dataObj) {
    	Log.i(WebConnectionListener.class.getSimpleName(), "receive Chat Event  " + dataObj);
        if (ChatEventController.getInstance(this).isActive()) {
        	//This is new chat event, not catching event
            ChatEventController.getInstance(this).addChatEvent(dataObj);
        } else {
        	//Fetching old events not finished yet, just queue the new chat event
            ChatEventController.getInstance(this).queueChatEvent(dataObj);
        }
    }

    /**
     * Handles one page of old chat events. The recall timestamp is set from this reply only the
     * first time, while still -1. Each event updates the sync time, is processed with the history
     * flag and removed from the controller's queue; a failing event is printed and skipped. A full
     * page (500 with lite event log, 20 without) fetches the next page, so 20 events without lite
     * log continue and 13 finish. On finish the follow-up work runs, the controller is activated
     * and views are refreshed.
     */
    public void receiveOldChatEventByEventId(final JSONArray dataArray, final long returnTimeStamp) {
    	//This is old chat event list, catching the old history.
        Log.d(WebConnectionListener.class.getSimpleName(), "------------> size:" + (dataArray == null ? 0 : dataArray.length()));
        Long recallTimestamp = PreferencesUtil.getTimeStamp(context, "contact.getRecallInfo.TimeStamp");
        if (recallTimestamp.longValue() == -1L) {
            PreferencesUtil.setTimeStamp(context, "contact.getRecallInfo.TimeStamp", returnTimeStamp);
        }
        
        boolean liteEventEnabled = PreferencesUtil.isLiteEventLogEnabled(context);
        boolean keepFetch = false;

        if (dataArray != null) {
            int size = dataArray.length();
            for (int i = 0; i < size; i++) {
                try {
                    JSONObject obj = dataArray.getJSONObject(i);
                    handleTimestamp(obj);
                    ChatEventManager.processChatEventLocal(context, obj, true, downloadFileTaskMap);
                    ChatEventController.getInstance(this).unqueueChatEvent(obj);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // a full page means more data remains
            if (liteEventEnabled && dataArray.length() == 500) {
                keepFetch = true;
            } else if ( ! liteEventEnabled && dataArray.length() == 20) {
                keepFetch = true;
            }
        }

        if (keepFetch) {
            BroadcastUtil.sendDataDownloadProgressEvent(context);

            GetOldChatHistoryPageEventIdTask chatHistoryTask = new GetOldChatHistoryPageEventIdTask(context);
            TaskController.getInstance().addTask(chatHistoryTask);
            chatHistoryTask.start();
        } else {
            // Follow-up requests are issued before the controller is activated and before the
            // refresh broadcasts go out.
            oldEventFetchAfterWork(returnTimeStamp);

            ChatEventController.getInstance(this).active();

            BroadcastUtil.sendContactHistoryChangedEvent(context);
            BroadcastUtil.sendMsgChangedEvent(context);
            BroadcastUtil.sendParticipantChangedEvent(context);
            BroadcastUtil.sendMeetmeListChangedEvent(context);
            BroadcastUtil.sendContactListChangedEvent(context, 0);
            BroadcastUtil.sendPhoneInfoChanged(context);
            BroadcastUtil.sendStatusBarUpdateEvent(context);
            BroadcastUtil.sendStatusButtonUpdateEvent(context);
            BroadcastUtil.sendCustomerStatusChangedEvent(context);
        }
    }
    
    /**
     * Each detail entry is processed independently; one that fails is printed and skipped.
     */
    public void receiveChatEventDetailsByEventId(JSONArray dataArray, long returnTimeStamp) {
        if (dataArray != null) {
            int size = dataArray.length();
            for (int i = 0; i < size; i++) {
                try {
                    JSONObject obj = dataArray.getJSONObject(i);

                    ChatEventManager.processChatEventDetails(context, obj);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void receiveRefChatEventDetailsByPacketId(JSONArray dataArray, long returnTimeStamp) {
        if (dataArray != null) {
            int size = dataArray.length();
            for (int i = 0; i < size; i++) {
                try {
                    JSONObject obj = dataArray.getJSONObject(i);

                    System.out.println("=>" + obj);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Takes data.timestamp as the current sync time; within one page the last event that has one
     * wins, and oldEventFetchAfterWork later replaces it with the local clock. A missing "data"
     * object is logged.
     */
    private void handleTimestamp(JSONObject dataObj) {
        if (dataObj == null) {
            return;
        }

        try {
            JSONObject chatdata = dataObj.getJSONObject("data");
            if (chatdata.has("timestamp")) {
                long timestamp = chatdata.getLong("timestamp");
                PreferencesUtil.setSyncDataCurrentTime(context, timestamp);
            }
        } catch (JSONException e) {
            Log.e(getClass().getSimpleName(), "chatevent:" + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Runs once a history fetch ends. Room info: with the room-update API ready and sync done, the
     * first run (timestamp -1) stores the timestamp and does a full sync, later runs ask only for
     * changed rooms; otherwise a full sync always runs. Reader info: the first run only records
     * the timestamp, later runs fetch. An oldest local event id of 0 means no stored messages, so
     * the server is given the current id instead.
     */
    private void oldEventFetchAfterWork(long returnTimeStamp) {
        Log.i(WebConnectionListener.class.getSimpleName(), "oldEventFetchAfterWork ........................................................ ");
        PreferencesUtil.setSyncDataCurrentTime(context, System.currentTimeMillis());
        boolean isRoomApiReady = PreferencesUtil.isRoomUpdateApiReady(context);
        boolean syncDone = PreferencesUtil.isSyncOldChatEventDone(context);

        if ( isRoomApiReady && syncDone) {
            long chatRoomInfoTimestamp = PreferencesUtil.getTimeStamp(context, "contact.getChatRoomInfo.TimeStamp");
            if (chatRoomInfoTimestamp == -1) {
                PreferencesUtil.setTimeStamp(context, "contact.getChatRoomInfo.TimeStamp", returnTimeStamp);
                SyncChatRoomInfoTask syncChatRoomInfoTask = new SyncChatRoomInfoTask(context);
                TaskController.getInstance().addTask(syncChatRoomInfoTask);
                syncChatRoomInfoTask.start();
            } else {
                WebAgent.getInstance().getRoomsForUpdate();
            }
        } else {
            SyncChatRoomInfoTask syncChatRoomInfoTask = new SyncChatRoomInfoTask(context);
            TaskController.getInstance().addTask(syncChatRoomInfoTask);
            syncChatRoomInfoTask.start();
        }

        long timestamp = PreferencesUtil.getTimeStamp(context, "contact.getChatMessageReaderInfo.TimeStamp");
        if (timestamp == -1) {
            PreferencesUtil.setTimeStamp(context, "contact.getChatMessageReaderInfo.TimeStamp", returnTimeStamp);
        } else {
            WebAgent.getInstance().getChatMessageReaderInfo();
        }

        Long oldestEventId = UCDBMessage.getOldestEventId(context);
        if (oldestEventId.longValue() != 0L) {
            WebAgent.getInstance().updateOldestChatEventId(oldestEventId);
        } else {
            WebAgent.getInstance().updateOldestChatEventIdToCurrent();
        }
        WebAgent.getInstance().getUnreadChatEventIdList();
        WebAgent.getInstance().getPlayedChatEventIdList();

        // Recall info, recording pages and survey lists are requested only when the server API
        // level or the recording permission allows them.
        if (ApiVersion.isApi11Later()) {
            WebAgent.getInstance().getRecallInfo();
        }

        if (PreferencesUtil.isCheckRecording(context)) {
            WebAgent.getInstance().getEmpContactRecordsByPage();
        }

        if (ApiVersion.isApiLater(26)) {
            WebAgent.getInstance().getSatisfactionSurveyList();
        }

        // Cleared here because the history fetch that shared it with the live path is over.
        downloadFileTaskMap.clear();

        if (syncDone) {
            BroadcastUtil.sendChatSyncAfterwork(context);
        }
    }

    /**
     * A one-to-one message gets both its chat event id and its sync id from the server's id,
     * looked up by packet id; getSendRoomMessageSucceed updates only the sync id.
     */
    public void getSendMessageSucceed(final String packetId, final long chatEventId) {
        Log.i(WebConnectionListener.class.getSimpleName(), "Receive send message succeed event: packetId:" + packetId + ", chatEventId:" + chatEventId);
        UCDBMessage.updateChatEventId(context, packetId, chatEventId);
        UCDBMessage.updateSyncEventId(context, packetId, chatEventId);
    }

    @Override
    public void getSendRoomMessageSucceed(final String packetId, final long chatEventId) {
        Log.i(WebConnectionListener.class.getSimpleName(), "Receive send message succeed event: packetId:" + packetId + ", chatEventId:" + chatEventId);
        UCDBMessage.updateSyncEventId(context, packetId, chatEventId);
    }

    public String getGcmRegistrationId() {
        return PreferencesUtil.getGcmRegId(context);
    }

    /**
     * Success and failure each get a toast; only failure also raises the two-line failure
     * broadcast. The three-way and conference results below work the same way.
     */
    @Override
    public void makeTwoStepTransferResult(int returnCode, String returnInfo) {
        Log.i(WebConnectionListener.class.getSimpleName(), "returnCode:" + returnCode + " returnInfo:" + returnInfo);
        if(returnCode == 0) {
            ToastUtil.show(context, I18NUtil.getString("call_notice_two_step_transfer_success"), 10);
        }else{
            ToastUtil.show(context, I18NUtil.getString("call_notice_two_step_transfer_failed"), 20);
            BroadcastUtil.sendPhoneTwoLineOperFailedEvent(context);
        }
        
    }

    @Override
    public void makeThreeWayCallingResult(int returnCode, String returnInfo) {
        Log.i(WebConnectionListener.class.getSimpleName(), "returnCode:" + returnCode + " returnInfo:" + returnInfo);
        if(returnCode == 0) {
            ToastUtil.show(context, I18NUtil.getString("call_notice_make_three_way_calling_success"), 10);
        }else{
            ToastUtil.show(context, I18NUtil.getString("call_notice_make_three_way_calling_failed"), 20);
            BroadcastUtil.sendPhoneTwoLineOperFailedEvent(context);
        }
    }

    @Override
    public void makeInviteConferenceResult(int returnCode, String returnInfo) {
        Log.i(WebConnectionListener.class.getSimpleName(), "returnCode:" + returnCode + " returnInfo:" + returnInfo);
        if(returnCode == 0) {
            ToastUtil.show(context, I18NUtil.getString("call_notice_invite_join_conference_success"), 10);
        }else{
            ToastUtil.show(context, I18NUtil.getString("call_notice_invite_join_conference_failed"), 20);
            BroadcastUtil.sendPhoneTwoLineOperFailedEvent(context);
        }
    }
    
    /**
     * Maps the server code to a message: 0 success; -1 not logged in, the one message without the
     * number; -2 empty number; -3 empty reason; -4 reason too long; -5 number already listed; -500
     * no permission; anything else a general error. For example -5 with 0212345678 formats the
     * "already exists" text with that number.
     */
    @Override
    public void addPhoneNumToOutboundBlackList(int returnCode, String returnInfo, String phoneNum) {
        Log.i(WebConnectionListener.class.getSimpleName(), "returnCode:" + returnCode + " returnInfo:" + returnInfo);
        
        String msg = null;
        
        if (returnCode == 0) {
            msg = String.format(I18NUtil.getString("phone_history_add_to_outbound_black_list_success"), phoneNum);
            
        } else if (returnCode == -1) {
            msg = I18NUtil.getString("agent_state_change_failed_not_login");
        
        } else if (returnCode == -2) {
            msg = String.format(I18NUtil.getString("phone_history_add_to_outbound_black_list_failed_number_empty"), phoneNum);
            
        } else if (returnCode == -3) {
            msg = String.format(I18NUtil.getString("phone_history_add_to_outbound_black_list_failed_reason_empty"), phoneNum);
            
        } else if (returnCode == -4) {
            msg = String.format(I18NUtil.getString("phone_history_add_to_outbound_black_list_failed_reason_too_long"), phoneNum);
            
        } else if (returnCode == -5) {
            msg = String.format(I18NUtil.getString("phone_history_add_to_outbound_black_list_failed_number_exist"), phoneNum);
        
        } else if (returnCode == -500) {
            msg = String.format(I18NUtil.getString("phone_history_add_to_outbound_black_list_failed_no_permission"), phoneNum);
            
        } else {
            msg = String.format(I18NUtil.getString("phone_history_add_to_outbound_black_list_failed_general_error"), phoneNum);
        }
        
        
        ToastUtil.show(context, msg, 20);
    }
    
    /**
     * Same code table as the outbound blacklist result, using the inbound message keys.
     */
    @Override
    public void addPhoneNumToInboundBlackList(int returnCode, String returnInfo, String phoneNum) {
        Log.i(WebConnectionListener.class.getSimpleName(), "returnCode:" + returnCode + " returnInfo:" + returnInfo);
        
        String msg = null;
        

        if (returnCode == 0) {
            msg = String.format(I18NUtil.getString("phone_history_add_to_inbound_black_list_success"), phoneNum);
            
            
        } else if (returnCode == -1) {
            msg = I18NUtil.getString("agent_state_change_failed_not_login");
        
        } else if (returnCode == -2) {
            msg = String.format(I18NUtil.getString("phone_history_add_to_inbound_black_list_failed_number_empty"), phoneNum);
            
        } else if (returnCode == -3) {
            msg = String.format(I18NUtil.getString("phone_history_add_to_inbound_black_list_failed_reason_empty"), phoneNum);
            
        } else if (returnCode == -4) {
            msg = String.format(I18NUtil.getString("phone_history_add_to_inbound_black_list_failed_reason_too_long"), phoneNum);
            
        } else if (returnCode == -5) {
            msg = String.format(I18NUtil.getString("phone_history_add_to_inbound_black_list_failed_number_exist"), phoneNum);
        
        } else if (returnCode == -500) {
            msg = String.format(I18NUtil.getString("phone_history_add_to_inbound_black_list_failed_no_permission"), phoneNum);
            
        } else {
            msg = String.format(I18NUtil.getString("phone_history_add_to_inbound_black_list_failed_general_error"), phoneNum);
        }
        
        
        ToastUtil.show(context, msg, 20);
    }

    /**
     * Decides whether an outgoing call needs confirming. A blackList key or a contactRecordSize
     * above 0 opens OutboundFilterDialog, otherwise the call is dialled at once; both run later on
     * the Swing event thread. Dialog result 1 dials, 2 opens the blacklist confirmation, any other
     * value does nothing. Failure codes -1, -2 and -500 get specific toasts, others a general one.
     * Without phoneNum in paraObj nothing happens beyond a log entry.
     */
    @Override
    public void checkRecentCallRecords(int returnCode, String returnInfo, final JSONObject dataObj, final JSONObject paraObj) {
        Log.i(WebConnectionListener.class.getSimpleName(), "returnCode:" + returnCode + " returnInfo:" + returnInfo);
        
        try {
            final String phoneNum = paraObj.getString("phoneNum");
            if (returnCode == 0) {
                boolean popForConfirm = false;
                
                // Its own try block, so a malformed contactRecordSize only loses that check and
                // still lets a blackList key open the dialog.
                try {
                    if (dataObj.has("blackList")) {
                        popForConfirm = true;
                    }
                    
                    if (dataObj.has("contactRecordSize")) {
                        int size = dataObj.getInt("contactRecordSize");
                        
                        if (size > 0) {
                            popForConfirm = true;
                        }
                    }
                } catch (Exception e) {
                    Log.e(WebConnectionListener.class.getSimpleName(), "ERROR:" + e.getMessage(), e);
                }
                
                if (popForConfirm) {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            OutboundFilterDialog dialog = new OutboundFilterDialog(UCChatClient.getInstance(), dataObj);
                            dialog.setLocationRelativeTo(UCChatClient.getInstance().getMainPanel());
                            
                            // The pending toast is hidden before the modal dialog blocks the event
                            // thread.
                            ToastUtil.hide();
                            
                            // 1: dial anyway, 2: add the number to the outbound blacklist
                            int result = dialog.showDialog();
                            
                            if (result == 1) {
                                DialoutManager.doDialOut(context, paraObj);
                                
                            } else if (result == 2) {
                                AddNumToOutboundBlackListConfirmDialog addBlackListDialog = new AddNumToOutboundBlackListConfirmDialog(UCChatClient.getInstance(), phoneNum);                                
                                addBlackListDialog.setLocationRelativeTo(UCChatClient.getInstance().getMainPanel());
                                boolean addBlackListResult = addBlackListDialog.showDialog();
                                
                                if (addBlackListResult) {
                                    // The number and reason sent to the server come from the
                                    // confirmation dialog, not from the phoneNum that opened it.
                                    String phoneNum = addBlackListDialog.getPhoneNumber();
                                    String reason = addBlackListDialog.getReason();                                    
                                    WebAgent.getInstance().addPhoneNumToOutboundBlackList(phoneNum, reason);
                                }
                                
                            }
                        }
                    });
                    
                    
                } else {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {                                
                            DialoutManager.doDialOut(context, paraObj);
                        }
                    });
                    
                }
                
            } else {
                String msg = null;
                
                if (returnCode == -1) {
                    msg = I18NUtil.getString("agent_state_change_failed_not_login");
                
                } else if (returnCode == -2) {
                    msg = String.format(I18NUtil.getString("outbound_check_contact_records_failed_number_empty"), phoneNum);
                    
                } else if (returnCode == -500) {
                    msg = String.format(I18NUtil.getString("outbound_check_contact_records_failed_no_permission"), phoneNum);
                    
                } else {
                    msg = String.format(I18NUtil.getString("outbound_check_contact_records_failed_general_error"), phoneNum);
                }
                
                
                ToastUtil.show(context, msg, 20);
            }
            
        } catch (Throwable t) {
            Log.e(getClass().getSimpleName(), t.getLocalizedMessage(), t);
        }
    }
    
    /**
     * On success the seat selection dialog is built and shown on the Swing event thread; failures
     * are only logged.
     */
    @Override
    public void fetchFreeSeatingList(int returnCode, String returnInfo, final JSONObject dataObj, final JSONObject paraObj) {
        Log.i(WebConnectionListener.class.getSimpleName(), "returnCode:" + returnCode + " returnInfo:" + returnInfo);
        
        try {

            if (returnCode == 0) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        FreeSeatingSelectionDialog dialog = new FreeSeatingSelectionDialog(UCChatClient.getInstance(), dataObj); 
                        dialog.setLocationRelativeTo(UCChatClient.getInstance().getMainPanel());
                        dialog.showDialog();
                    }
                });
            }
        } catch (Throwable t) {
            Log.e(getClass().getSimpleName(), t.getLocalizedMessage(), t);
        }
    }
    
    /**
     * Joins the deleted group ids into one comma list, e.g. ["5","9"] becomes "5,9", for a single
     * ContactManager call; an empty or null array skips it. On success the timestamp is saved even
     * when nothing was deleted.
     */
    @Override
    public void getDeletedGroupListResult(int returnCode, JSONArray dataArray, long returnTimeStamp) {
        if (returnCode == 0) {
            StringBuffer ids = new StringBuffer();
            
            if (dataArray != null) {
                int size = dataArray.length();
                
                if (size > 0) {
                    for (int i =0; i < size; i++) {
                        try {
                            String id = dataArray.getString(i);
                            
                            if (i > 0) {
                                ids.append(",");
                            }
                            
                            ids.append(id);
                            
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    ContactManager.deleteGroup(context, ids.toString());
                }
            }
            
            PreferencesUtil.setTimeStamp(context, "contact.getDeletedGroupList.TimeStamp", returnTimeStamp);
        }
    }
    
    /**
     * Recalls each listed packet locally; the recall broadcast is sent only once the first history
     * sync is done, so it is not raised during the initial download. Blank packet ids and
     * unreadable entries are skipped, and the timestamp is saved after the loop.
     */
    @Override
    public void getRecallInfoByTimestamp(int returnCode, JSONArray dataArray, long returnTimeStamp) {
        if (returnCode == 0) {
            if (dataArray != null) {
                int size = dataArray.length();
                
                for (int i =0; size > 0 && i < size; i++) {
                    try {
                        JSONObject obj = dataArray.getJSONObject(i);
                        
                        String packetId = obj.getString("packetId");
                        
                        if (StringUtils.isNotBlank(packetId)) {
                            ChatRoomManager.recallMsg(context, packetId);
                            
                            if (PreferencesUtil.isSyncOldChatEventDone(context)) {
                                BroadcastUtil.sendMsgRecalledEvent(context, packetId);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            
            PreferencesUtil.setTimeStamp(context, "contact.getRecallInfo.TimeStamp", returnTimeStamp);
        }
    }
    
    /**
     * Writes read count and reader list per packet, then sends one status broadcast and saves the
     * timestamp, even when the array was empty or null.
     */
    @Override
    public void getChatMessageReaderInfoByTimestamp(int returnCode, JSONArray dataArray, long returnTimeStamp) {
        if (returnCode == 0) {
            if (dataArray != null) {
                int size = dataArray.length();
                
                for (int i =0; size > 0 && i < size; i++) {
                    try {
                        JSONObject obj = dataArray.getJSONObject(i);
                        
                        String packetId = obj.getString("packetId");
                        int readCount = obj.getInt("readerCount");
                        String readerList = obj.getString("readerList");
                        
                        UCDBMessage.updateChatMsgReadCountInfo(context, packetId, readCount, readerList);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            
            BroadcastUtil.sendMsgStatusChangedEvent(context);
            
            PreferencesUtil.setTimeStamp(context, "contact.getChatMessageReaderInfo.TimeStamp", returnTimeStamp);
        }
    }
    
    /**
     * Each deleted id is added to a comma list and, if it is among the user's favourites, also
     * removed from them on the server; the list is then removed locally in one call. The timestamp
     * is saved on every successful reply.
     */
    @Override
    public void getDeletedContactListResult(int returnCode, JSONArray dataArray, long returnTimeStamp) {
        if (returnCode == 0) {
            StringBuffer ids = new StringBuffer();
            
            if (dataArray != null) {
                int size = dataArray.length();
                
                if (size > 0) {
                    for (int i =0; i < size; i++) {
                        try {
                            String id = dataArray.getString(i);
                            
                            if (i > 0) {
                                ids.append(",");
                            }
                            
                            ids.append(id);
                            
                            boolean isMyFavorite = ContactManager.isInMyFavorite(context, id, 2);
                            
                            if (isMyFavorite) {
                                WebAgent.getInstance().removeFavorite(id, 2);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    
                    ContactManager.removeExternalContacts(context, ids.toString());
                }
            }
            
            PreferencesUtil.setTimeStamp(context, "contact.getDeletedContactList.TimeStamp", returnTimeStamp);
        }
    }

    /**
     * Group add, modify and delete results all toast success, or failure with the server's text
     * appended.
     */
    @Override
    public void addGroupInfoResult(int returnCode, String returnInfo) {
        Log.w(getClass().getSimpleName(), "addGroupInfoResult returnCode: " + returnCode + ", returnInfo: " + returnInfo);

        if (returnCode == 0) {
            ToastUtil.show(context, I18NUtil.getString("common_notice_update_success"), 10);
        } else {
            ToastUtil.show(context, I18NUtil.getString("common_notice_update_failed") + " err:" + returnInfo, 20);
        }
    }

    @Override
    public void modifyGroupResult(int returnCode, String returnInfo) {
        Log.w(getClass().getSimpleName(), "modifyGroupResult returnCode: " + returnCode + ", returnInfo: " + returnInfo);

        if (returnCode == 0) {
            ToastUtil.show(context, I18NUtil.getString("common_notice_update_success"), 10);
        } else {
            ToastUtil.show(context, I18NUtil.getString("common_notice_update_failed") + " err:" + returnInfo, 20);
        }
    }

    @Override
    public void deleteGroupResult(int returnCode, String returnInfo) {
        Log.w(getClass().getSimpleName(), "modifyGroupResult returnCode: " + returnCode + ", returnInfo: " + returnInfo);
        
        if (returnCode == 0) {
            ToastUtil.show(context, I18NUtil.getString("common_notice_update_success"), 10);
        } else {
            ToastUtil.show(context, I18NUtil.getString("common_notice_update_failed") + " err:" + returnInfo, 20);
        }
    }
    
    @Override
    public void changeGroupList(JSONArray dataArray, long returnTimeStamp) {
        ContactManager.updateGroupList(context, dataArray, returnTimeStamp);
    }
    
    /**
     * On failure the server's own text is shown when present, otherwise a generic message.
     */
    @Override
    public void deleteDeviceResult(int returnCode, String returnInfo) {
        Log.w(getClass().getSimpleName(), "deleteDeviceResult returnCode: " + returnCode + ", returnInfo: " + returnInfo);
        
        if (returnCode == 0) {
            ToastUtil.show(context, I18NUtil.getString("common_delete_success"), 10);
            
            BroadcastUtil.sendDeviceDeleteDoneEvent(context);
        } else {
            if (TextUtils.isBlank(returnInfo)) {
                ToastUtil.show(context, I18NUtil.getString("common_delete_failed"), 20);
            } else {
                ToastUtil.show(context, returnInfo, 20);
            }
        }
    }
    
    /**
     * A successful reply with a null array changes nothing and sends no broadcast.
     */
    @Override
    public void getLoginDeviceListResult(int returnCode, String returnInfo, JSONArray dataArray) {
        Log.w(getClass().getSimpleName(), "getLoginDeviceListResult returnCode: " + returnCode + ", returnInfo: " + returnInfo);
        
        if (returnCode == 0) {            
            if (dataArray != null) {
                DeviceManager.updateLoginDeviceList(context, dataArray);
                
                BroadcastUtil.sendFetchLoginDeviceOKEvent(context);
            }
        } else {
            ToastUtil.show(context, returnInfo, 20);
        }
    }
    
    /**
     * After a successful removal the device list is queried again so the view reflects the server.
     */
    @Override
    public void updateRemoveLoginDeviceResult(int returnCode, String returnInfo) {
        Log.w(getClass().getSimpleName(), "updateRemoveLoginDeviceResult returnCode: " + returnCode + ", returnInfo: " + returnInfo);
        
        if (returnCode == 0) {            
            ToastUtil.show(context, I18NUtil.getString("logindevice_notice_remove_success"), 20);
            
            WebAgent.getInstance().queryLoginDeviceList();
            
        } else {
            ToastUtil.show(context, I18NUtil.getString("logindevice_notice_remove_failed"), 20);
        }
    }
    
    @Override
    public void getDeviceInfoResult(int returnCode, String returnInfo, JSONArray dataArray) {
        Log.w(getClass().getSimpleName(), "getDeviceInfoResult returnCode: " + returnCode + ", returnInfo: " + returnInfo);
        
        if (returnCode == 0) {            
            DeviceManager.updateDeviceInfoList(context, dataArray);
            BroadcastUtil.sendFetchDeviceInfoOKEvent(context);
        } else {
            ToastUtil.show(context, returnInfo, 20);
        }
    }
    
    /**
     * Device info is fetched again on both outcomes, so a rejected update is replaced by the
     * server's current values.
     */
    @Override
    public void updateDeviceInfoResult(int returnCode, String returnInfo, JSONObject paraObj) {
        Log.w(getClass().getSimpleName(), "updateDeviceInfoResult returnCode: " + returnCode + ", returnInfo: " + returnInfo);
        
        if (returnCode == 0) { 
            WebAgent.getInstance().getDeviceInfo();
            
            BroadcastUtil.sendDeviceInfoUpdateDoneEvent(context);
        } else {
            WebAgent.getInstance().getDeviceInfo();
            
            if (TextUtils.isBlank(returnInfo)) {
                ToastUtil.show(context, I18NUtil.getString("common_notice_update_failed"), 20);
            } else {
                ToastUtil.show(context, returnInfo, 20);
            }
        }
    }
    
    /**
     * The new password is taken from the request parameters via optString, which yields "" when
     * the key is absent. On failure the server text, if any, is appended directly to the localized
     * message.
     */
    @Override
    public void changePasswordResult(int returnCode, String returnInfo, JSONObject para) {
        Log.w(getClass().getSimpleName(), "changePasswordResult returnCode: " + returnCode + ", returnInfo: " + returnInfo);
        
        if (returnCode == 0) {
            ToastUtil.show(context, I18NUtil.getString("pw_notice_changepassword_success"), 10);
            // the next start's login and any reconnect read the password kept here
            PreferencesUtil.setLoginInfo(context, PreferencesUtil.getLoginID(context), para.optString("password"));
            
            BroadcastUtil.sendChangePasswordDoneEvent(context);
        } else {
            String message = I18NUtil.getString("pw_notice_changepassword_fail");
            
            if (TextUtils.isNotBlank(returnInfo)) {
                message = message + returnInfo;
            }
            
            ToastUtil.show(context, message, 20);
            
            BroadcastUtil.sendChangePasswordFailedEvent(context);
        }
    }
    
    @Override
    public void changePersonalPhotoResult(JSONObject dataObj) {
        Log.i(WebConnectionListener.class.getSimpleName(), "OO==============changePersonalPhotoResult data " + dataObj);
    }
    
    @Override
    public void updatePersonalPhonesResult(int returnCode, String returnInfo) {
        Log.w(getClass().getSimpleName(), "updatePersonalPhonesResult returnCode: " + returnCode + ", returnInfo: " + returnInfo);
        
        if (returnCode == 0) {
            ToastUtil.show(context, I18NUtil.getString("common_notice_update_success"), 10);
            
            BroadcastUtil.sendPersonalPhonesUpdateEvent(context);
        } else {
            ToastUtil.show(context, I18NUtil.getString("common_notice_update_failed") + " err:" + returnInfo, 20);
        }
    }
    
    @Override
    public void updatePersonalBirthdayResult(int returnCode, String returnInfo) {
        Log.w(getClass().getSimpleName(), "updatePersonalBirthdayResult returnCode: " + returnCode + ", returnInfo: " + returnInfo);
        
        if (returnCode == 0) {
            ToastUtil.show(context, I18NUtil.getString("common_notice_update_success"), 10);
        } else {
            ToastUtil.show(context, I18NUtil.getString("common_notice_update_failed") + " err:" + returnInfo, 20);
        }
    }
    
    @Override
    public void updatePersonalBirthdayHideTypeResult(int returnCode, String returnInfo) {
        Log.w(getClass().getSimpleName(), "updatePersonalBirthdayHideTypeResult returnCode: " + returnCode + ", returnInfo: " + returnInfo);
        
        if (returnCode == 0) {
            ToastUtil.show(context, I18NUtil.getString("common_notice_update_success"), 10);
        } else {
            ToastUtil.show(context, I18NUtil.getString("common_notice_update_failed") + " err:" + returnInfo, 20);
        }
    }
    
    @Override
    public void updatePersonalGenderResult(int returnCode, String returnInfo) {
        Log.w(getClass().getSimpleName(), "updatePersonalGenderResult returnCode: " + returnCode + ", returnInfo: " + returnInfo);
        
        if (returnCode == 0) {
            ToastUtil.show(context, I18NUtil.getString("common_notice_update_success"), 10);
        } else {
            ToastUtil.show(context, I18NUtil.getString("common_notice_update_failed") + " err:" + returnInfo, 20);
        }
    }

    /**
     * The toast reflects the requested state, since trunOn comes from the request; failure shows
     * the server text.
     */
    @Override
    public void setDNDFlagResult(int returnCode, String returnInfo, boolean trunOn) {
        Log.w(getClass().getSimpleName(), "setDNDFlagResult returnCode: " + returnCode + ", returnInfo: " + returnInfo);
        
        if (returnCode == 0) {
            if (trunOn) {
                ToastUtil.show(context, I18NUtil.getString("att_dnd_is_on"), 10);
            } else {
                ToastUtil.show(context, I18NUtil.getString("att_dnd_is_off"), 10);
            }
        } else {
            ToastUtil.show(context, returnInfo, 20);
        }
    }
    
    /**
     * The language list is stored as raw JSON before the broadcast; failure or a null array shows
     * returnInfo.
     */
    @Override
    public void getLanguageListResult(int returnCode, String returnInfo, JSONArray dataArray) {
        Log.w(getClass().getSimpleName(), "getLanguageListResult returnCode: " + returnCode + ", returnInfo: " + returnInfo);
        
        if (returnCode == 0 && dataArray != null) {            
            PreferencesUtil.putString(context, "LANGUAGE_SETTING", dataArray.toString());
            
            BroadcastUtil.sendFetchLanguageListEvent(context);
        } else {
            ToastUtil.show(context, returnInfo, 20);
        }
    }
    
    /**
     * Stored voice settings are replaced only on success with a non-null object.
     */
    @Override
    public void getVoiceConfigResult(int returnCode, String returnInfo, JSONObject dataObj) {
        Log.w(getClass().getSimpleName(), "getVoiceConfigResult returnCode: " + returnCode + ", returnInfo: " + returnInfo);
        
        if (returnCode == 0 && dataObj != null) {            
            PreferencesUtil.saveVoiceSetting(context, dataObj.toString());
            
            BroadcastUtil.sendFetchVoiceConfigOKEvent(context);
        } else {
            ToastUtil.show(context, returnInfo, 20);
        }
    }

    /**
     * On failure the config is fetched again, so the settings view returns to the server's values.
     */
    @Override
    public void updateVoiceConfigResult(int returnCode, String returnInfo) {
        Log.w(getClass().getSimpleName(), "returnCode: " + returnCode + ", returnInfo: " + returnInfo);
        
        if (returnCode == 0) {
            ToastUtil.show(context, I18NUtil.getString("common_notice_update_success"), 10);
            
            BroadcastUtil.sendFetchVoiceConfigUpdateDoneEvent(context);
        } else {
            WebAgent.getInstance().getVoiceConfig();
            
            if (TextUtils.isBlank(returnInfo)) {
                ToastUtil.show(context, I18NUtil.getString("common_notice_update_failed"), 10);
            } else {
                ToastUtil.show(context, returnInfo, 20);
            }
        }
    }
    
    /**
     * optString with a null default leaves refCallId null when the server sends no apiCallRefId.
     */
    @Override
    public void makeCallResult(int returnCode, String returnInfo, final JSONObject dataObj) {
        Log.i(WebConnectionListener.class.getSimpleName(), "makeCallResult returnCode:" + returnCode + " result:" + returnInfo);
        
        if(returnCode == 0) {
            String apiCallRefId = dataObj.optString("apiCallRefId", null);            
            WebAgent.refCallId = apiCallRefId;            
            BroadcastUtil.sendCallEmployeeDoneEvent(context);
        }else{
            ToastUtil.show(context, returnInfo, 20);
            BroadcastUtil.sendCallEmployeeFailedEvent(context);
        }
    }

    /**
     * Forwards the code and text in a broadcast without checking the code.
     */
    public void joinConference(final int returnCode, final String returnInfo) {
        Log.i(WebConnectionListener.class.getSimpleName(), "joinConference returnCode:" + returnCode + " result:" + returnInfo);        
        
        BroadcastUtil.sendJoinConfDoneEvent(context, returnCode, returnInfo);
    }
    
    /**
     * Updates the found room from its conferenceRoom object and broadcasts; without that object
     * the JSONException is logged and no broadcast goes out.
     */
    public void findDynamicConfRoom(int returnCode, String returnInfo, JSONObject dataObj) {
        try {
            MeetmeManager.updateOneMeetMe(context, dataObj.getJSONObject("conferenceRoom"));
            
            BroadcastUtil.sendDyncConfRoomFoundEvent(context);
        } catch (JSONException e) {
            Log.e(getClass().getSimpleName(), "getBulletinReadCountListResult fail!:" + returnInfo);
        }
    }

    /**
     * Creates the local room entry for the joined room, stamped with the local time.
     */
    @Override
    public void joinChatRoomResult(int returnCode, String returnInfo, String chatRoomId) {
        Log.i(WebConnectionListener.class.getSimpleName(), "joinChatRoomResult returnCode:" + returnCode + " result:" + returnInfo);        
        
        ChatRoomManager.createRoomForSelfJoin(context, chatRoomId, System.currentTimeMillis(), false);
    }
    
    /**
     * Both pin-code and member-list results are handed unchanged to a broadcast; a JSONException
     * thrown while building it is logged.
     */
    @Override
    public void verifyPinCodeResult(int returnCode, String returnInfo, JSONObject dataObj, JSONObject paraObj) {
        Log.i(WebConnectionListener.class.getSimpleName(), "verifyPinCodeResult returnCode:" + returnCode + " result:" + returnInfo);
        
        try {            
            BroadcastUtil.sendVerifyPinCodeResultEvent(context, returnCode, returnInfo, dataObj, paraObj);
        } catch (JSONException e) {
            Log.e(WebConnectionListener.class.getSimpleName(), "ERROR:" + e.getLocalizedMessage(), e);
        }
    }
    
    @Override
    public void getConferenceRoomMemberListResult(int returnCode, String returnInfo, JSONArray dataArray, JSONObject paraObj) {
        Log.i(WebConnectionListener.class.getSimpleName(), "getConferenceRoomMemberListResult returnCode:" + returnCode + " result:" + returnInfo);
        
        try {            
            BroadcastUtil.sendFetchConfRoomMemberListEvent(context, returnCode, returnInfo, dataArray, paraObj);
        } catch (JSONException e) {
            Log.e(WebConnectionListener.class.getSimpleName(), "ERROR:" + e.getLocalizedMessage(), e);
        }
    }
    
    @Override
    public void leaveConferenceResult(int returnCode, String returnInfo) {
        Log.i(WebConnectionListener.class.getSimpleName(), "leaveConferenceResult returnCode:" + returnCode + " result:" + returnInfo);
    }
    
    /**
     * The local remote mark for the item is removed only after the server confirms, so a failed
     * delete keeps it; voice messages and personal records use different mark kinds.
     */
    @Override
    public void deleteVoiceMessageResult(int returnCode, String returnInfo, long itemId) {
        Log.i(WebConnectionListener.class.getSimpleName(), "deleteVoiceMessageResult returnCode:" + returnCode + " result:" + returnInfo);
        
        if(returnCode == 0) {
            UCDBRemoteMark.deleteRemoteMark(context, 11, itemId);
            ToastUtil.show(context, I18NUtil.getString("common_remove_success"), 10);
        } else  {
            ToastUtil.show(context, I18NUtil.getString("common_remove_failed"), 20);
        }
    }
    
    @Override
    public void deletePersonalRecordResult(int returnCode, String returnInfo, long itemId) {
        Log.i(WebConnectionListener.class.getSimpleName(), "deletePersonalRecordResult returnCode:" + returnCode + " result:" + returnInfo);
        
        if(returnCode == 0) {
            UCDBRemoteMark.deleteRemoteMark(context, 10, itemId);
            
            ToastUtil.show(context, I18NUtil.getString("common_remove_success"), 10);
        } else  {
            ToastUtil.show(context, I18NUtil.getString("common_remove_failed"), 20);
        }
    }
    
    /**
     * On success the server's object for the new contact is broadcast to listeners.
     */
    @Override
    public void addExternalContactResult(int returnCode, String returnInfo, final JSONObject dataObj) {
        Log.i(WebConnectionListener.class.getSimpleName(), "addExternalContactResult returnCode:" + returnCode + " result:" + returnInfo);
        
        if (returnCode == 0) {
            ToastUtil.show(context, I18NUtil.getString("common_notice_update_success"), 10);
            
            BroadcastUtil.sendExternalContactAddDoneEvent(context, dataObj);
        } else {
            ToastUtil.show(context, I18NUtil.getString("common_notice_update_failed") + " err:" + returnInfo, 20);
        }
    }
    
    @Override
    public void modifyExternalContactResult(int returnCode, String returnInfo) {
        Log.i(WebConnectionListener.class.getSimpleName(), "modifyExternalContactResult returnCode:" + returnCode + " result:" + returnInfo);
        
        if (returnCode == 0) {
            ToastUtil.show(context, I18NUtil.getString("common_notice_update_success"), 10);
        } else {
            ToastUtil.show(context, I18NUtil.getString("common_notice_update_failed") + " err:" + returnInfo, 20);
        }
    }

    /**
     * Contact data arrives as a raw JSON string and is applied with the new timestamp only on
     * success.
     */
    @Override
    public void changeExternalContactList(int returnCode, String returnInfo, String jsonStr, long returnTimeStamp) {
        Log.i(WebConnectionListener.class.getSimpleName(), "changeExternalContactList returnCode:" + returnCode + " result:" + returnInfo);
        
        if (returnCode == 0) {
            ContactManager.updateExternalContactList(context, jsonStr, returnTimeStamp);
        }
    }

    @Override
    public void changeExternalContactPhotoResult(int returnCode, String returnInfo, final JSONObject dataObj) {
        Log.i(WebConnectionListener.class.getSimpleName(), "changeExternalContactPhotoResult returnCode:" + returnCode + " result:" + returnInfo);
    }
    
    @Override
    public void deleteExternalContactResult(int returnCode, String returnInfo) {
        Log.i(WebConnectionListener.class.getSimpleName(), "deleteExternalContactResult returnCode:" + returnCode + " result:" + returnInfo);
        
        if (returnCode == 0) {
            ToastUtil.show(context, I18NUtil.getString("common_notice_update_success"), 10);
        } else {
            ToastUtil.show(context, I18NUtil.getString("common_notice_update_failed") + " err:" + returnInfo, 20);
        }
    }
    
    /**
     * A customer not yet stored is added and its photo fetched. A stored one fetches a photo only
     * when the new photo time is not -1 and differs from the stored one: stored 100 and new 200
     * fetches, new -1 does not. The stored record is updated in either case, and listeners are
     * told only after the first history sync.
     */
    @Override
    public void getCustomerInfoResult(int returnCode, String returnInfo, JSONObject dataObj) {
        Log.d(WebConnectionListener.class.getSimpleName(), "getCustomerInfoResult:" + dataObj);
        if (returnCode == 0 && dataObj != null) {
            LiteCustomer liteCustomer = (LiteCustomer) new Gson().fromJson(dataObj.toString(), new TypeToken<LiteCustomer>(){}.getType());
            CustomerKey customerKey = null;
            
            LiteCustomer dbCustomer = UCDBCustomer.getCustomer(context, liteCustomer.getAccount());
            boolean tryGetPhoto = false;
            
            if (dbCustomer == null) {
                UCDBCustomer.addCustomer(context, liteCustomer);
                customerKey = KeyUtil.genCustomerKey(liteCustomer);
                tryGetPhoto = true;
            } else {
                if (liteCustomer.getPersonalPhotoTime().longValue() != -1L && liteCustomer.getPersonalPhotoTime().longValue() != dbCustomer.getPersonalPhotoTime().longValue()) {
                    customerKey = KeyUtil.genCustomerKey(liteCustomer.getId(), liteCustomer.getAccount());
                    tryGetPhoto = true;
                }
                
                UCDBCustomer.updateCustomer(context, liteCustomer);
            }
            
            if (tryGetPhoto) {
                ArrayList<PhotoLoadTask> list = new ArrayList<PhotoLoadTask>();
                CustomerPhotoTask task = new CustomerPhotoTask();
                task.setCustomerKey(customerKey);
                list.add(task);
                ContactManager.refreshPhotoList(context, PhotoType.SMALL, list);
            }
            
            if (PreferencesUtil.isSyncOldChatEventDone(context)) {
                BroadcastUtil.sendCustomerStatusChangedEvent(context);
            }
        }
    }
    
    /**
     * Only customers already stored are updated; unknown accounts in the list are skipped. Photo
     * refreshes use the same rule as getCustomerInfoResult and go out in one batch. The timestamp
     * is saved on every successful reply.
     */
    @Override
    public void getCustomerInfoListResult(int returnCode, String returnInfo, JSONArray dataArray, Long returnTimeStamp) {
        if (returnCode == 0) {
            List<LiteCustomer> liteCustomerList = (List<LiteCustomer>) new Gson().fromJson(dataArray.toString(), new TypeToken<List<LiteCustomer>>(){}.getType());
            
            boolean doUpdate = false;

            ArrayList<PhotoLoadTask> photoUpdateList = new ArrayList<PhotoLoadTask>();
            
            for (int i = 0; liteCustomerList != null && i < liteCustomerList.size(); i++) {
                LiteCustomer liteCustomer = liteCustomerList.get(i);
                LiteCustomer dbCustomer = UCDBCustomer.getCustomer(context, liteCustomer.getAccount());
                
                if (dbCustomer != null) {
                    doUpdate = true;
                    
                    if (liteCustomer.getPersonalPhotoTime().longValue() != -1L && liteCustomer.getPersonalPhotoTime().longValue() != dbCustomer.getPersonalPhotoTime().longValue()) {
                        CustomerKey customerKey = KeyUtil.genCustomerKey(liteCustomer.getId(), liteCustomer.getAccount());
    
                        CustomerPhotoTask photoUpdateTask = new CustomerPhotoTask();
                        photoUpdateTask.setCustomerKey(customerKey);
                        photoUpdateList.add(photoUpdateTask);
                    }
                    
                    UCDBCustomer.updateCustomer(context, liteCustomer);
                }
            }
            
            if (photoUpdateList.size() != 0) {
                ContactManager.refreshPhotoList(context, PhotoType.SMALL, photoUpdateList);
            }

            PreferencesUtil.setTimeStamp(context, "customer.getCustomerList.TimeStamp", returnTimeStamp);

            
            if (doUpdate && PreferencesUtil.isSyncOldChatEventDone(context)) {
                BroadcastUtil.sendCustomerStatusChangedEvent(context);
            }
        } else {
            Log.e(getClass().getSimpleName(), "getDeletedApiUserListResult fail!:" + returnInfo);
        }
    }
    
    /**
     * The level is written locally only before API 7; from API 7 on only the toast is shown here.
     */
    @Override
    public void updateCustomerLevelResult(int returnCode, String returnInfo, JSONObject dataObj) {
        Log.i(WebConnectionListener.class.getSimpleName(), "updateCustomerLevelResult:" + returnCode + " result:" + returnInfo);
        
        if (returnCode == 0) {
            ToastUtil.show(context, I18NUtil.getString("common_notice_update_success"), 10);
            
            if (!ApiVersion.isApi7Later() && dataObj != null) { 
                LiteCustomer liteCustomer = (LiteCustomer) new Gson().fromJson(dataObj.toString(), new TypeToken<LiteCustomer>(){}.getType());
                Log.d(WebConnectionListener.class.getSimpleName(), "updateCustomerLevelResult:" + liteCustomer.getLevel());
                UCDBCustomer.updateCustomerLevel(context, liteCustomer.getAccount(), liteCustomer.getLevel());

                if (PreferencesUtil.isSyncOldChatEventDone(context)) {
                    BroadcastUtil.sendCustomerStatusChangedEvent(context);
                }
            }
            
        } else {
            ToastUtil.show(context, I18NUtil.getString("common_notice_update_failed"), 10);
            
            BroadcastUtil.sendCustomerLevelUpdateFailedEvent(context);
        }
    }
    
    /**
     * The history log is broadcast with the sessionId from the request, "" when absent, so
     * receivers can match it to their session.
     */
    @Override
    public void getCustomerHistoryLogResult(int returnCode, String returnInfo, JSONArray dataObj, JSONObject paraObj) {
        Log.i(WebConnectionListener.class.getSimpleName(), "getCustomerHistoryLogResult:" + returnCode + " result:" + returnInfo);
        
        if (returnCode == 0 && dataObj != null) {
            String sessionId = paraObj.optString("sessionId", "");
            
            BroadcastUtil.sendFetchCustomerHistoryLogEvent(context, sessionId, dataObj);
        } else {
            ToastUtil.show(context, returnInfo, 20);
        }
    }
    
    /**
     * The category list is stored with the local fetch time; a reply without categoryList changes
     * nothing.
     */
    @Override
    public void getCustomerServiceCategoryResult(int returnCode, String returnInfo, JSONObject dataObj) {
        Log.i(WebConnectionListener.class.getSimpleName(), "getCustomerServiceCategoryResult:" + returnCode + " result:" + returnInfo);
        
        if (returnCode == 0) {
            if (dataObj != null && dataObj.has("categoryList")) {
                try {
                    JSONArray dataArray = dataObj.getJSONArray("categoryList");
                    
                    PreferencesUtil.putString(context, "customer.service.cotegory", dataArray.toString());
                    PreferencesUtil.putLong(context, "customer.service.cotegory.timestamp", System.currentTimeMillis());
                } catch (JSONException e) {
                    Log.e(WebConnectionListener.class.getSimpleName(), "getCustomerServiceCategoryResult", e);
                }
            }
        } 
    }
    
    
    /**
     * Before API 7 the customer's session is marked closed locally with the value 1 and listeners
     * are told after the first sync; from API 7 on success has no local effect. Failure raises the
     * level-update failure broadcast.
     */
    @Override
    public void setCustomerServiceDoneResult(int returnCode, String returnInfo, JSONObject paraObj) {
        Log.i(WebConnectionListener.class.getSimpleName(), "setCustomerServiceDoneResult:" + returnCode + " result:" + returnInfo);
        
        if (returnCode == 0) {
            if (! ApiVersion.isApi7Later()) {
                if (paraObj != null) {
                    try {
                        String customerAccount = null;
                        if (paraObj.has("customerAccount")) {
                            customerAccount = paraObj.getString("customerAccount");
                        }
                        
                        if (customerAccount != null) {
                            UCDBCustomer.updateCustomerSessionClose(context, customerAccount, 1);
                        }
                        
                        if (PreferencesUtil.isSyncOldChatEventDone(context)) {
                            BroadcastUtil.sendCustomerStatusChangedEvent(context);
                        }
                    } catch (JSONException e) {
                        Log.e(WebConnectionListener.class.getSimpleName(), "setCustomerServiceDoneResult", e);
                    }
                }
            }
            
        } else {
            ToastUtil.show(context, I18NUtil.getString("common_notice_update_failed"), 10);
            
            BroadcastUtil.sendCustomerLevelUpdateFailedEvent(context);
        }
    }
    
    /**
     * Same local handling as setCustomerServiceDoneResult, applied to a manual transfer.
     */
    @Override
    public void setCustomerManualTransferResult(int returnCode, String returnInfo, JSONObject paraObj) {
        Log.i(WebConnectionListener.class.getSimpleName(), "setCustomerManualTransferResult:" + returnCode + " result:" + returnInfo);
        
        if (returnCode == 0) {
            if (! ApiVersion.isApi7Later()) {
                if (paraObj != null) {
                    try {
                        String customerAccount = null;
                        if (paraObj.has("customerAccount")) {
                            customerAccount = paraObj.getString("customerAccount");
                        }
                        
                        if (customerAccount != null) {
                            UCDBCustomer.updateCustomerSessionClose(context, customerAccount, 1);
                        }
                        
                        if (PreferencesUtil.isSyncOldChatEventDone(context)) {
                            BroadcastUtil.sendCustomerStatusChangedEvent(context);
                        }
                    } catch (JSONException e) {
                        Log.e(WebConnectionListener.class.getSimpleName(), "setCustomerServiceDoneResult", e);
                    }
                }
            }
            
        } else {
            ToastUtil.show(context, I18NUtil.getString("common_notice_update_failed"), 10);
            
            BroadcastUtil.sendCustomerLevelUpdateFailedEvent(context);
        }
    }
    
    @Override
    public void getValidCustomersResult(int returnCode, String returnInfo, JSONObject dataObj) {
    }
    
    @Override
    public void updateOutboundPrefixResult(int returnCode, String returnInfo) {
        if (returnCode == 0) {
            ToastUtil.show(context, I18NUtil.getString("common_notice_update_success"), 10);
        } else {
            ToastUtil.show(context, I18NUtil.getString("common_notice_update_failed") + " err:" + returnInfo, 20);
        }
    }
    
    /**
     * Unread ids are queued in EventController under this method's kind value.
     */
    @Override
    public void getUnreadChatEventIdList(final int returnCode, String returnInfo, JSONArray dataArray) {
        if (returnCode == 0) {
            EventController.getInstance().addEvent(context, dataArray, 6);
        } else {
            Log.e(getClass().getSimpleName(), "getUnreadChatEventIdList fail!:" + returnInfo);
        }
    }
    
    /**
     * The message is marked with status "E" in the database before the broadcast, so receivers
     * find it already failed.
     */
    @Override
    public void getSendMessageFailed(String packetId, String receiverJid, String errorMsg) {
        Log.i(WebConnectionListener.class.getSimpleName(), "Receive send message failed event: packetId:" + packetId);
        UCDBMessage.updateChatMsgStatus(context, packetId, "E");
        
        BroadcastUtil.sendMsgStatusChangedEvent(context, receiverJid, packetId, "E", errorMsg);
    }
    
    /**
     * Marks each listed event as played; an unreadable id is logged and skipped. The timestamp is
     * saved on success even when some ids failed.
     */
    @Override
    public void getPlayedChatEventIdList(final int returnCode, String returnInfo, JSONArray dataArray, final Long timestamp) {
        if (returnCode == 0) {
            if ( dataArray != null) {
                int size = dataArray.length();
                
                for (int i = 0; i < size; i++) {
                    try {
                        long eventId = dataArray.getLong(i);
                        UCDBMessage.updateChatRoomMsgPlayedStatusByChatEventId(context, eventId);
                    } catch (JSONException e) {
                        Log.e(getClass().getSimpleName(), e.getLocalizedMessage(), e);
                    }
                }
            }
            PreferencesUtil.setTimeStamp(context, "chat.getPlayedChatEventList.TimeStamp", timestamp);
        } else {
            Log.e(getClass().getSimpleName(), "getUnreadChatEventIdList fail!:" + returnInfo);
        }
    }

    /**
     * Upserts bulletin headers by id. The new count covers only headers not stored before and not
     * read: of three headers with one already stored and one new but read, it is 1. Then the
     * suppressed list and the read counts are requested.
     */
    @Override
    public void getPublishBulletinListResult(final int returnCode, final String returnInfo, final JSONArray dataArray, final Long returnTimeStamp) {
        if (returnCode == 0) {
            boolean doUpdate = false;
            int hasNewCount = 0;

            List<LiteBulletinHeader> bulletinHeaderList = BulletinManager.parseLiteBulletinJson(dataArray);
            
            for (int i = 0; bulletinHeaderList != null && i < bulletinHeaderList.size(); i++) {
                LiteBulletinHeader header = bulletinHeaderList.get(i);
                doUpdate = true;
                
                if (! UCDBBulletin.existBulletinById(context, header.getId())) {
                    if (! header.isRead()) {
                        hasNewCount++;
                    }
                    
                    UCDBBulletin.addBulletinHeader(context, header);
                } else {
                    UCDBBulletin.updateBulletinHeader(context, header);
                }
            }
            
            if (doUpdate) {
                BroadcastUtil.sendBulletinListChangedEvent(context);
            }

            if (hasNewCount > 0) {
                BroadcastUtil.sendBulletinListAddEvent(context, hasNewCount);
            }

            PreferencesUtil.setTimeStamp(context, "bulletin.getPublishBulletinList.TimeStamp", returnTimeStamp);

            WebAgent.getInstance().getSuppressBulletinList();

            WebAgent.getInstance().getBulletinReadCountList();
        } else {
            Log.e(getClass().getSimpleName(), "getPublishBulletinListResult fail!:" + returnInfo);
        }
    }
    
    /**
     * For each suppressed id stored locally, its attachments, row and subject photo are deleted.
     * The details sync task starts whatever the returnCode.
     */
    @Override
    public void getSuppressBulletinListResult(final int returnCode, final String returnInfo, final JSONArray dataArray, final Long returnTimeStamp) {
        if (returnCode == 0) {
            boolean doDelete = false;
            
            List<Long> idList = BulletinManager.parseSupressJson(dataArray);
            
            for (int i = 0; idList != null && i < idList.size(); i++) {
                Long bulletinId = idList.get(i);
                
                LiteBulletinDetail detail = UCDBBulletin.getBulletinDetail(context, bulletinId);
                
                if (detail != null) {
                    doDelete = true;
                    
                    for (int j = 0; detail.getFiles() != null && j < detail.getFiles().size(); j++) {
                        LiteBulletinAttachment att = detail.getFiles().get(j);
                        
                        FileUtil.deleteBulletinAttachment(bulletinId, att.getIndex());
                    }
                    
                    UCDBBulletin.deleteBulletin(context, bulletinId);
                    FileUtil.deleteBulletinSubjectPhoto(bulletinId);
                }
            }
            
            if (doDelete) {
                BroadcastUtil.sendBulletinListChangedEvent(context);
            }

            PreferencesUtil.setTimeStamp(context, "bulletin.getSuppressBulletinList.TimeStamp", returnTimeStamp);
        } else {
            Log.e(getClass().getSimpleName(), "getSuppressBulletinListResult fail!:" + returnInfo);
        }

        SyncBulletinDetailsTask syncBulletinDetailsTask = new SyncBulletinDetailsTask(context);
        TaskController.getInstance().addTask(syncBulletinDetailsTask);
        syncBulletinDetailsTask.start();
    }
    
    /**
     * Details are saved only for a bulletin whose header is already stored, but the ready
     * broadcast goes out either way. A subject photo named in the details and not yet on disk is
     * downloaded in a task.
     */
    @Override
    public void getBulletinInfoResult(final int returnCode, final String returnInfo, final JSONObject dataObj, final Long returnTimeStamp) {
        if (returnCode == 0) {
            LiteBulletinDetail bulletinDetail = BulletinManager.parseBulletinDetilJson(dataObj);
            
            if (bulletinDetail != null) {
                if (UCDBBulletin.existBulletinById(context, bulletinDetail.getId())) {
                    UCDBBulletin.saveBulletinDetails(context, bulletinDetail);
                }
                
                BroadcastUtil.sendBulletinDetailReadyEvent(context, bulletinDetail.getId());
                
                if (TextUtils.isNotBlank(bulletinDetail.getSubjectPhoto()) && ! FileUtil.existBulletinSubjectPhoto(bulletinDetail.getId())) {
                    GetBulletinSubjectPhotoTask task = new GetBulletinSubjectPhotoTask(context, bulletinDetail.getId(), bulletinDetail.getSubjectPhoto());
                
                    TaskController.getInstance().addTask(task);
                    task.start();
                }
            }
        } else {
            Log.e(getClass().getSimpleName(), "getBulletinInfoResult fail!:" + returnInfo);
        }
    }
    
    /**
     * On success the bulletin's read mark is cleared; marking and unmarking in the next method use
     * two other mark kinds.
     */
    public void markBulletinAsRead(int returnCode, String returnInfo, long bulletinId) {
        if (returnCode == 0) {
            UCDBRemoteMark.deleteRemoteMark(context, 0, bulletinId);
        } else {
            Log.e(getClass().getSimpleName(), "markBulletinAsRead fail!:" + returnInfo);
        }
    }
    
    public void markBulletinAsMark(int returnCode, String returnInfo, long bulletinId, boolean isMarked) {
        if (returnCode == 0) {
            if (isMarked) {
                UCDBRemoteMark.deleteRemoteMark(context, 4, bulletinId);
            } else {
                UCDBRemoteMark.deleteRemoteMark(context, 5, bulletinId);
            }

            ToastUtil.show(context, I18NUtil.getString("common_notice_update_success"), 10);
        } else {
            Log.e(getClass().getSimpleName(), "markBulletinAsMark fail!:" + returnInfo);
            ToastUtil.show(context, I18NUtil.getString("common_notice_update_failed") + " err:" + returnInfo, 20);
        }
    }
    
    /**
     * Saves each read count and announces it per bulletin; a bad entry is logged and skipped. On
     * failure the log text names the publish list.
     */
    @Override
    public void getBulletinReadCountListResult(final int returnCode, final String returnInfo, final JSONArray dataArray, final Long returnTimeStamp) {
        if (returnCode == 0) {

            for (int i = 0; dataArray != null && i < dataArray.length(); i++) {
                try {
                    JSONObject item = dataArray.getJSONObject(i);
                    long bulletinId = item.getLong("id");
                    int readCount = item.getInt("count");

                    UCDBBulletin.saveBulletinReadcount(context, bulletinId,  readCount);

                    BroadcastUtil.sendBulletinStatusChangedEvent(context, bulletinId);
                } catch (JSONException e) {
                    Log.e(getClass().getSimpleName(), "getBulletinReadCountListResult fail!:" + returnInfo);
                }
            }

            PreferencesUtil.setTimeStamp(context, "bulletin.getBulletinReadCountList.TimeStamp", returnTimeStamp);
        } else {
            Log.e(getClass().getSimpleName(), "getPublishBulletinListResult fail!:" + returnInfo);
        }
    }
    
    /**
     * The ids arrive as a comma list, e.g. "12,15" clears the mark for records 12 and 15. The
     * voice message and fax variants below follow the same pattern with their own mark kinds.
     */
    @Override
    public void recordUpdateReadStatusForPersonalRecord(int returnCode, String returnInfo, String ids) {
        if ((returnCode == 0) && TextUtils.isNotBlank(ids)) {
            String idAry[] = ids.split(",");
        
            for (int i = 0; idAry != null && i < idAry.length; i++) {
                long recordId = Long.parseLong(idAry[i]);
                
                UCDBRemoteMark.deleteRemoteMark(context, 1, recordId);
            }
        }
    }

    @Override
    public void recordUpdateReadStatusForVoiceMessage(int returnCode, String returnInfo, String ids) {
        if ((returnCode == 0) && TextUtils.isNotBlank(ids)) {
            String idAry[] = ids.split(",");
        
            for (int i = 0; idAry != null && i < idAry.length; i++) {
                long recordId = Long.parseLong(idAry[i]);
                
                UCDBRemoteMark.deleteRemoteMark(context, 2, recordId);
            }
        }
    }

    /**
     * Clears the read mark for the single event id, when given, and for every id in the comma
     * list.
     */
    @Override
    public void markChatEventRead(int returnCode, String returnInfo, String ids, Long chatEventId) {
        if (returnCode == 0) {
            if (chatEventId != null) {
                UCDBRemoteMark.deleteRemoteMark(context, 3, chatEventId.longValue());
            }
            
            if (TextUtils.isNotBlank(ids)) {
                String idAry[] = ids.split(",");
            
                for (int i = 0; idAry != null && i < idAry.length; i++) {
                    long xchatEventId = Long.parseLong(idAry[i]);
                    
                    UCDBRemoteMark.deleteRemoteMark(context, 3, xchatEventId);
                }
            }
        }
    }
    
    /**
     * Same as markChatEventRead for the played mark kind.
     */
    @Override
    public void markChatEventPlayed(int returnCode, String returnInfo, String ids, Long chatEventId) {
        if (returnCode == 0) {
            if (chatEventId != null) {
                UCDBRemoteMark.deleteRemoteMark(context, 9, chatEventId.longValue());
            }
            
            if (TextUtils.isNotBlank(ids)) {
                String idAry[] = ids.split(",");
            
                for (int i = 0; idAry != null && i < idAry.length; i++) {
                    long xchatEventId = Long.parseLong(idAry[i]);
                    
                    UCDBRemoteMark.deleteRemoteMark(context, 9, xchatEventId);
                }
            }
        }
    }
    
    @Override
    public void markChatMsgRecalled(int returnCode, String returnInfo, final String packetId) {
        if (returnCode != 0) {
            ToastUtil.show(context, I18NUtil.getString("recall_msg_failed"), 20);
        }
    }
    
    /**
     * Upserts message channels. A new channel fetches a photo when its photo flag is set, an
     * existing one when its icon update time differs from the stored one. Channels whose jid
     * matches JidUtil.isAPI000001UserJid never fetch photos. After the timestamp is saved, the
     * deleted channel list is requested.
     */
    @Override
    public void getApiUserListResult(final int returnCode, final String returnInfo, final JSONArray dataArray, final Long returnTimeStamp) {
        if (returnCode == 0) {
            ArrayList<PhotoLoadTask> toGetPhotoList = new ArrayList<PhotoLoadTask>();

            List<MessageChannel> messageChannelList = MessageChannelManager.parseApiUserJson(dataArray);

            boolean doUpdate = false;
            for (int i = 0; messageChannelList != null && i < messageChannelList.size(); i++) {
                doUpdate = true;
                
                MessageChannel newChannelInfo = messageChannelList.get(i);
                boolean hasPhotoUpdate = false;
                
                if (! UCDBMessageChannel.existChannelById(context, newChannelInfo.getId())) {
                    if (newChannelInfo.isPhotoFlag()) {
                        hasPhotoUpdate = true;
                    }
                    
                    UCDBMessageChannel.addMessageChannel(context, newChannelInfo);
                } else {
                    long existTimestamp = UCDBMessageChannel.getPhotoTimestamp(context, newChannelInfo.getId());
                    
                    if (newChannelInfo.getLastUpdateIcon() != existTimestamp) {
                        hasPhotoUpdate = true;
                    }
                    
                    UCDBMessageChannel.updateMessageChannel(context, newChannelInfo);
                }
                
                if (! JidUtil.isAPI000001UserJid(newChannelInfo.getJid())) {
                    if (hasPhotoUpdate) {
                        MessageChannelPhotoTask task = new MessageChannelPhotoTask();
                        task.setId(newChannelInfo.getId());
                        toGetPhotoList.add(task);
                    }
                }
            }

            if (toGetPhotoList != null && ! toGetPhotoList.isEmpty()) {
                MessageChannelManager.refreshPhotoList(context, toGetPhotoList);
            }

            if (doUpdate) {
                BroadcastUtil.sendApiListListChangedEvent(context);
            }

            PreferencesUtil.setTimeStamp(context, "apiUser.getApiUserList.TimeStamp", returnTimeStamp);

            WebAgent.getInstance().getDeletedApiUserList();
        } else {
            Log.e(getClass().getSimpleName(), "getApiUserListResult fail!:" + returnInfo);
        }
    }

    
    /**
     * Each deleted channel loses its row and photo file; the timestamp is saved on every
     * successful reply.
     */
    @Override
    public void getDeletedApiUserListResult(final int returnCode, final String returnInfo, JSONArray dataArray, Long returnTimeStamp) {
        if (returnCode == 0) {
            boolean doUpdate = false;
            
            List<Long> idList = MessageChannelManager.parseDeletedApiUserJson(dataArray);
            
            for (int i = 0; idList != null && i < idList.size(); i++) {
                Long channelId = idList.get(i);
                
                doUpdate = true;
                UCDBMessageChannel.deleteMessageChannel(context, channelId);
                FileUtil.deleteMessageChannelPhoto(channelId);
            }
            
            if (doUpdate) {
                BroadcastUtil.sendApiListListChangedEvent(context);
            }
            
            PreferencesUtil.setTimeStamp(context, "apiUser.getDeletedApiUserList.TimeStamp", returnTimeStamp);
        } else {
            Log.e(getClass().getSimpleName(), "getDeletedApiUserListResult fail!:" + returnInfo);
        }
    }
    
    /**
     * Counts whole days since the server's first chat event, plus one: begin 36 hours ago gives 1
     * + 1 = 2. A begin time of 0 or less gives 0, which only asks for the oldest event id. One to
     * seven days opens the import progress and syncs that many days in a task. More than seven
     * only raises the data-ready broadcast. Failures end the sync through initChatEventDone.
     */
    @Override
    public void getChatEventBeginTime(final int returnCode, final String returnInfo, long beginTime, final Long returnTimeStamp) {
        if (returnCode == 0) {
            try {
                long daysAgo = 0L;

                if (beginTime > 0L) {
                    daysAgo = ((System.currentTimeMillis() - beginTime) / (24 * 3600 * 1000)) + 1;
                }

                Log.i(getClass().getSimpleName(), "getChatEventBeginTime daysAgo ==>" + daysAgo);
                
                PreferencesUtil.setSyncDaysCount(context, daysAgo);
                
                if (daysAgo == 0) {
                    WebAgent.getInstance().calculateOldestChatEventId(0L);
                } else if (daysAgo <= 7) {
                    UCChatClient.getInstance().showDataImportProgress();
                    
                    PreferencesUtil.setSyncDataFlag(context, true);
                    
                    BroadcastUtil.sendDataDownloadStartEvent(context);
                    
                    SyncChatHistoryTask task = new SyncChatHistoryTask(context, daysAgo);
                    TaskController.getInstance().addTask(task);
                    task.start();
                } else {
                    BroadcastUtil.sendDataDownloadDataReadyEvent(context);
                }
            } catch (Throwable t) {
                Log.e(getClass().getSimpleName(), t.getLocalizedMessage(), t);
                
                initChatEventDone();
            }
        } else {
            initChatEventDone();
        }
    }
    
    
    /**
     * On success requests old chat events from the server's calculated id; any failure ends the
     * sync through initChatEventDone.
     */
    public void getCalculateOldestChatEventId(final int returnCode, final String returnInfo, long eventId, final Long returnTimeStamp) {
        if (returnCode == 0) {
            try {
                Log.i(getClass().getSimpleName(), "getCalculateOldestChatEventId eventId ==>" + eventId);
                WebAgent.getInstance().getOldChatEventByEventId(eventId);
            } catch (Throwable t) {
                Log.e(getClass().getSimpleName(), t.getLocalizedMessage(), t);
                
                initChatEventDone();
            }
        } else {
            initChatEventDone();
        }
    }
    
    /**
     * Stores the current event id and, the first time only, marks the old-event sync done and ends
     * the download progress. The stored id is then read back and old events are requested from it.
     */
    public void getCalculateCurrentChatEventId(final int returnCode, final String returnInfo, long eventId, final Long returnTimeStamp) {
        if (returnCode == 0) {
            try {
                PreferencesUtil.setLastChatEventId(context, eventId);
                
                if (! PreferencesUtil.isSyncOldChatEventDone(context)) {
                    PreferencesUtil.setSyncOldChatEventDone(context, true);
                    PreferencesUtil.setSyncDataFlag(context, false);
                    BroadcastUtil.sendDataDownloadEndEvent(context);
                }
                
                long lastEventId = PreferencesUtil.getLastChatEventId(context);
                
                WebAgent.getInstance().getOldChatEventByEventId(lastEventId);
            } catch (Throwable t) {
                Log.e(getClass().getSimpleName(), t.getLocalizedMessage(), t);
                
                initChatEventDone();
            }
        } else {
            initChatEventDone();
        }
    }
    
    /**
     * Shared exit for failed sync steps: marks the old-event sync done, clears the sync data flag
     * and ends the download progress, so the import view is not left open.
     */
    private void initChatEventDone() {
        if (! PreferencesUtil.isSyncOldChatEventDone(context)) {
            PreferencesUtil.setSyncOldChatEventDone(context, true);
        }
        PreferencesUtil.setSyncDataFlag(context, false);
        BroadcastUtil.sendDataDownloadEndEvent(context);
    }
    
    /**
     * Remote marks are cleared per event id, per room jid or per user jid, each with its own mark
     * kind.
     */
    public void deleteChatEventByEventIdsResult(final int returnCode, final String returnInfo, ArrayList<Long> eventIds) {
        for (int i = 0; eventIds != null && i < eventIds.size(); i++) {
            UCDBRemoteMark.deleteRemoteMark(context, 8, eventIds.get(i).longValue());
        }
    }
    
    public void deleteChatEventByRoomJidResult(final int returnCode, final String returnInfo, String roomJid) {
        UCDBRemoteMark.deleteRemoteMark(context, 6, roomJid);
    }
    
    public void deleteChatEventByUserJidResult(final int returnCode, final String returnInfo, String userJid) {
        UCDBRemoteMark.deleteRemoteMark(context, 7, userJid);
    }
    
    /**
     * Failure toasts come from getAgentStateMsg with the login or logout direction.
     */
    @Override
    public void agentLoginResult(int returnCode, final String returnInfo) {
        if (returnCode == 0) {
            Log.d(WebConnectionListener.class.getSimpleName(), "agentLogin OK");
        } else {
            ToastUtil.show(context, getAgentStateMsg(returnCode, true), 10);
            Log.e(WebConnectionListener.class.getSimpleName(), "agentLogin Failed");
        }
    }
    
    @Override
    public void agentLogoutResult(int returnCode, final String returnInfo) {
        if (returnCode == 0) {
            Log.d(WebConnectionListener.class.getSimpleName(), "agentLogout OK");
        } else {
            ToastUtil.show(context, getAgentStateMsg(returnCode, false), 10);
            Log.e(WebConnectionListener.class.getSimpleName(), "agentLogout Failed");
        }
    }
    
    
    /**
     * The default text depends on the direction; codes -1 to -9 replace it with a fixed text
     * whichever direction was asked. For example -5 yields the logout-not-allowed text, and any
     * other code keeps the default.
     */
    private String getAgentStateMsg(int returnCode, boolean isLogin) { 
        String msg =  (isLogin)?I18NUtil.getString("agent_login_failed_general"):I18NUtil.getString("agent_logout_failed_general");
        
        if (returnCode == -1) {
            msg = I18NUtil.getString("agent_login_failed_missing_id");
        } else if (returnCode == -2) {
            msg = I18NUtil.getString("agent_login_failed_missing_media_types");
        } else if (returnCode == -3) {
            msg = I18NUtil.getString("agent_login_failed_no_agent_role");
            
        } else if (returnCode == -4) {
            msg = I18NUtil.getString("agent_logout_failed_not_login");
        } else if (returnCode == -5) {
            msg = I18NUtil.getString("agent_logout_failed_not_allowed");
            
        } else if (returnCode == -6) {
            msg = I18NUtil.getString("agent_login_failed_emp_not_found");
        } else if (returnCode == -7) {
            msg = I18NUtil.getString("agent_login_failed_emp_off_duty");
        } else if (returnCode == -8) {
            msg = I18NUtil.getString("agent_login_failed_pbx_not_ready");
        } else if (returnCode == -9) {
            msg = I18NUtil.getString("agent_login_failed_skill_not_selected");
        }
                
        return msg;
    }
    
    /**
     * Code -8 names the target state in the message: READY and AUX use localized names, other
     * actions their code. For AUX with stored reasons the matching reason name wins, e.g. reasons
     * [{"id":3,"name":"Lunch"}] and auxReasonId 3 give "Lunch". Codes -2 and -3 share the same
     * text.
     */
    @Override
    public void agentChangeStateResult(int returnCode, final String returnInfo, final JSONObject paraObj) {
        if (returnCode == 0) {
            Log.d(WebConnectionListener.class.getSimpleName(), "agentChangeState OK");
        } else {
            try {
                String errorMsg = "Failed, error:" + String.valueOf(returnCode);

                if (returnCode == -1) {
                    errorMsg = "Agent not exist.";
                } else if (returnCode == -2) {
                    errorMsg = "Action code not exist.";
                } else if (returnCode == -3) {
                    errorMsg = "Action code not exist.";
                } else if (returnCode == -4) {
                    errorMsg = I18NUtil.getString("agent_state_change_failed_not_login");
                } else if (returnCode == -5) {
                    errorMsg = I18NUtil.getString("agent_state_change_failed_aux_or_ready");
                } else if (returnCode == -6) {
                    errorMsg = I18NUtil.getString("agent_state_change_failed_devices_not_ready");
                } else if (returnCode == -7) {
                    errorMsg = I18NUtil.getString("agent_state_change_failed_on_assignment");
                } else if (returnCode == -9) {
                    errorMsg = I18NUtil.getString("agent_state_change_failed_pbx_not_ready");
                } else if (returnCode == -8) {
                    String actionCode = paraObj.getString("actionCode");
                    AgentAction targetAction = AgentAction.valueOf(actionCode);

                    String actionName = actionCode;
                    if (AgentAction.READY == targetAction) {
                        actionName = I18NUtil.getString("agent_state_dialog_option_ready");
                    } else if (AgentAction.AUX == targetAction) {
                        actionName = I18NUtil.getString("agent_state_dialog_option_aux");

                        String auxReasonInfo = PreferencesUtil.getAuxReasonInfo();

                        if (StringUtils.isNotBlank(auxReasonInfo) && paraObj.has("auxReasonId")) {
                            long auxReasonId = paraObj.getLong("auxReasonId");

                            JSONArray ary = new JSONArray(auxReasonInfo);
                            for (int i = 0; i < ary.length(); i++) {
                                JSONObject obj = ary.getJSONObject(i);

                                Long reasonId = obj.getLong("id");
                                if (reasonId.longValue() == auxReasonId) {
                                    actionName = obj.getString("name");
                                }
                            }
                        }
                    }

                    errorMsg = String.format(I18NUtil.getString("agent_state_change_failed_state"), actionName);
                }

                ToastUtil.show(context, errorMsg, 10);
                Log.e(WebConnectionListener.class.getSimpleName(), "agentChangeState Failed");
            } catch (JSONException e) {
                Log.e(WebConnectionListener.class.getSimpleName(), "ERROR: " + e.getLocalizedMessage(), e);
            }
        }
    }
    
    /**
     * Upserts each reader entry by its log id, tied to the request's packet id with chat event id
     * -1, then announces the change for that packet. A page of exactly 300 entries on API 14 or
     * later requests the next one.
     */
    @Override
    public void getReaderTimeListResult(int returnCode, final String returnInfo, final JSONArray dataArray, final JSONObject paraObj) {
        if (returnCode == 0) {
            try {
                if (dataArray == null || dataArray.length() == 0) {
                    return;
                }
                
                String packetId = paraObj.getString("packetId");
                
                for (int i = 0; dataArray != null && i < dataArray.length(); i++) {
                    JSONObject readerObj = dataArray.getJSONObject(i);
                    
                    MsgReaderTime timeBean = new MsgReaderTime();
                    
                    long logId = readerObj.getLong("id");
                    timeBean.setId(logId);
                    timeBean.setPacketId(packetId);
                    timeBean.setChatEventId(-1L);
                    timeBean.setReaderEmpId(readerObj.getLong("readerEmployeeId"));
                    timeBean.setReaderTimestamp(readerObj.getLong("readerTime"));
                    
                    if (UCDBReaderLog.isLogExist(context, logId)) {
                        UCDBReaderLog.updateReaderLog(context, timeBean);
                    } else {
                        UCDBReaderLog.addReaderLog(context, timeBean);
                    }
                }
                
                BroadcastUtil.sendChatMsgReaderListChanged(context, packetId);
                
                if (dataArray.length() == 300 && ApiVersion.isApi14Later()) {
                    WebAgent.getInstance().getReaderTime(packetId);
                }
            } catch (JSONException e) {
                Log.e(WebConnectionListener.class.getSimpleName(), "ERROR: " + e.getLocalizedMessage(), e);
            }            
        } else {
            ToastUtil.show(context, I18NUtil.getString("readertime_fetch_failed"), 20);
        }
    }
    
    /**
     * Pages are accepted only when their requestSeq still matches the stored sequence: local 4 and
     * incoming 3 is skipped, so replies from an older sync run are dropped. Records are upserted
     * by contactLogId and the last id is stored after each. A non-empty page requests the next
     * with the same sequence; an empty page ends paging.
     */
    @Override
    public void getEmpContactRecordsResult(int returnCode, final String returnInfo, final JSONArray dataArray, final JSONObject paraObj) {

        if (returnCode != 0) {
            Log.e(getClass().getSimpleName(), "getEmpContactRecordsResult fail!:" + returnInfo);
            return;
        }

        try {
            int requestSeq = paraObj.getInt("requestSeq");
            int currentRequestSeq = PreferencesUtil.getInt(context, "SYNC_CONTACT_RECORD_SEQ", 0);

            if (currentRequestSeq != requestSeq) {
                Log.e(WebConnectionListener.class.getSimpleName(), "record sequence (local:incoming) = (" + currentRequestSeq + ":" + requestSeq + ") skip!");
                return;
            }

            if (dataArray != null) {
                int size = dataArray.length();

                for (int i = 0; i < size; i++) {
                    try {
                        JSONObject recordObject = dataArray.getJSONObject(i);

                        Long contactLogId = recordObject.getLong("contactLogId");
                        SysRecordingItem item = UCDBRecording.getRecordingInfoByContactLogId(context, contactLogId);

                        if (item == null) {
                            UCDBRecording.addRecording(context, recordObject);
                        } else {
                            UCDBRecording.updateRecording(context, contactLogId, recordObject);
                        }

                        PreferencesUtil.setLastContactLogId(context, contactLogId);
                    } catch (JSONException e) {
                        Log.e(getClass().getSimpleName(), e.getLocalizedMessage(), e);
                    }
                }
                
                if (PreferencesUtil.isSyncOldChatEventDone(context)) {
                    BroadcastUtil.sendContactHistoryChangedEvent(context);
                    BroadcastUtil.sendMsgChangedEvent(context);
                }
            }

            if (dataArray != null && dataArray.length() != 0) {
                WebAgent.getInstance().getEmpContactRecordsByPageLocal(requestSeq);
            }
        } catch (JSONException e) {
            Log.e(WebConnectionListener.class.getSimpleName(), "ERROR: " + e.getLocalizedMessage(), e);
        }
    }
    
    /**
     * Upserts fax documents by id and counts newly added ones with direction 0 and read flag
     * false; the count drives the new-fax notice. Views are refreshed only after the first history
     * sync.
     */
    @Override
    public void getFaxDocList(int returnCode, final String returnInfo, final JSONArray dataArray, final Long timestamp) {
    	if (returnCode == 0) {
    		int incomingUnreadCount = 0;
    		
    		if (dataArray != null) {
    			int size = dataArray.length();
    			
    			for (int i = 0; i < size; i++) {
    				try {
    					JSONObject faxDocObj = dataArray.getJSONObject(i);
    					
    					long docId = faxDocObj.getLong("id");
    					
    					if (! UCDBFaxDoc.isFaxDocExist(context, docId)) {
    						UCDBFaxDoc.addFaxDoc(context, faxDocObj);
    						
    						LiteFaxDoc faxDoc = UCDBFaxDoc.getFaxDoc(context, docId);
    						
    						if (faxDoc != null && faxDoc.getDirection() == 0 && ! faxDoc.isReadFlag()) {
    							incomingUnreadCount ++;
    						}
    					} else {
    						UCDBFaxDoc.updateFaxDoc(context, docId, faxDocObj);
    					}
    				} catch (JSONException e) {
    					Log.e(getClass().getSimpleName(), e.getLocalizedMessage(), e);
    				}
    			}    			
    		}
    		
    		PreferencesUtil.setTimeStamp(context, "fax.getFaxDocList.TimeStamp", timestamp);

    		if (PreferencesUtil.isSyncOldChatEventDone(context)) {
    		    BroadcastUtil.sendContactHistoryChangedEvent(context);
    		    BroadcastUtil.sendMsgChangedEvent(context, "__FAX_DOC_GROUP__");
    		}
    		
    		if (incomingUnreadCount > 0) {
    			BroadcastUtil.sendNewFaxNoticeEvent(context, incomingUnreadCount);
    		}
    	} else {
            Log.e(getClass().getSimpleName(), "getFaxDocList fail!:" + returnInfo);
        }
    }
    
    /**
     * Deletes each listed document, saves the timestamp, and refreshes the fax group only after
     * the first history sync.
     */
    @Override
    public void getFaxDocDeletedList(int returnCode, String returnInfo, JSONArray dataArray, Long timestamp) {
    	if (returnCode == 0) {  	
    		if (dataArray != null) {
    			int size = dataArray.length();
    			
    			for (int i = 0; i < size; i++) {
    				try {
    					long docId = dataArray.getLong(i);
    					
    					UCDBFaxDoc.deleteFaxDoc(context, docId);
    				} catch (JSONException e) {
    					Log.e(getClass().getSimpleName(), e.getLocalizedMessage(), e);
    				}
    			}    			
    		}
    		
    		PreferencesUtil.setTimeStamp(context, "fax.getFaxDocDeletedList.TimeStamp", timestamp);

    		if (PreferencesUtil.isSyncOldChatEventDone(context)) {
        		BroadcastUtil.sendMsgChangedEvent(context, "__FAX_DOC_GROUP__");
        		BroadcastUtil.sendContactHistoryChangedEvent(context);
    		}
    	} else {
            Log.e(getClass().getSimpleName(), "getFaxDocList fail!:" + returnInfo);
        }
    }
    
    @Override
    public void faxUpdateReadStatus(int returnCode, String returnInfo, String ids) {
        if ((returnCode == 0) && TextUtils.isNotBlank(ids)) {
            String idAry[] = ids.split(",");
        
            for (int i = 0; idAry != null && i < idAry.length; i++) {
                long faxDocId = Long.parseLong(idAry[i]);
                
                UCDBRemoteMark.deleteRemoteMark(context, 13, faxDocId);
            }
        }
    }
    
    @Override
    public void faxDeleteFaxDoc(int returnCode, String returnInfo, String ids) {
        if ((returnCode == 0) && TextUtils.isNotBlank(ids)) {
            String idAry[] = ids.split(",");
        
            for (int i = 0; idAry != null && i < idAry.length; i++) {
                long faxDocId = Long.parseLong(idAry[i]);
                
                UCDBRemoteMark.deleteRemoteMark(context, 14, faxDocId);
            }
        }
    }
    
    /**
     * Resend and cancel results show a toast only on success; failures are silent.
     */
    @Override
    public void faxResendFaxDoc(int returnCode, String returnInfo, String ids) {
        if (returnCode == 0) {
            String msg = I18NUtil.getString("fax_doc_label_resend_done");
            
            ToastUtil.show(context, msg, 10);
        }
    }
    
    @Override
    public void faxCancelFaxDoc(int returnCode, String returnInfo, String ids) {
        if (returnCode == 0) {
            String msg = I18NUtil.getString("fax_doc_label_cancel_done");
            
            ToastUtil.show(context, msg, 10);
        }
    }
    
    /**
     * Stores the survey settings as raw JSON before telling listeners.
     */
    @Override
    public void getSatisfactionSurveyList(int returnCode, String returnInfo, JSONObject dataObj) {
        if (returnCode == 0) {
            PreferencesUtil.saveSatisfactionSetting(context, dataObj.toString());

            BroadcastUtil.sendSatisfactionSurveyListUpdateEvent(context);
        } else {
            Log.e(getClass().getSimpleName(), "getSatisfactionSurveyList fail!:" + returnInfo);
        }
    }

    /**
     * Syncs departments as a set difference: every stored id not in the reply is deleted. Stored
     * [1,2,3] and server [2,4] updates 2, adds 4 and deletes 1 and 3. A null array becomes an
     * empty list, which deletes every stored department.
     */
    @Override
    public void getAllDepartmentList(int returnCode, String returnInfo, JSONArray dataArray) {
        if (returnCode == 0) {
            List<LiteDepartment> deptList = null;
            
            if (dataArray != null) {
                Gson gson = new Gson();
                deptList = (List<LiteDepartment>) gson.fromJson(dataArray.toString(), new TypeToken<List<LiteDepartment>>(){}.getType());
            } else {
                deptList = new ArrayList<LiteDepartment>();
            }
            
            List<Long> oldDeptIdList = UCDBDept.getAllDeptList(context);
            
            for (LiteDepartment dept : deptList) {
                Log.i(getClass().getSimpleName(), "handle dept:" + dept);
                
                long deptId = dept.getId();
                
                oldDeptIdList.remove(Long.valueOf(deptId));
                
                if (! UCDBDept.isDeptExist(context, deptId)) {
                    UCDBDept.addDept(context, dept);
                } else {
                    UCDBDept.updateDept(context, deptId, dept);
                }
            }
            
            for (Long deptId: oldDeptIdList) {
                Log.i(getClass().getSimpleName(), "delete dept:" + deptId);
                UCDBDept.deleteDept(context, deptId);
            }
            
            if (PreferencesUtil.isSyncOldChatEventDone(context)) {
                BroadcastUtil.sendContactListChangedEvent(context, 0);
            }
        } else {
            Log.e(getClass().getSimpleName(), "getFaxDocList fail!:" + returnInfo);
        }
    }
    
    
    /**
     * The failure toast is scheduled on checkLocalTimer to appear one second later on the timer
     * thread; success does nothing.
     */
    @Override
    public void parkCall(int returnCode, String returnInfo) {
        if (returnCode != 0) {
            Log.e(getClass().getSimpleName(), "parkCall fail, returnCode:" + returnCode + " returnInfo:" + returnInfo);
            
            checkLocalTimer.schedule(new UCTimerTask() {
                @Override
                public void doRun() {
                    ToastUtil.show(WebConnectionListener.this.context, I18NUtil.getString("cmd_phone_parkCall_failed"), 20);
                }
            }, 1000L);

        }
    }
    
    /**
     * The result code is broadcast on both outcomes, so listeners decide how to react;
     * requestFreeSeating does the same.
     */
    @Override
    public void cancelFreeSeating(int returnCode, String returnInfo) {
        if (returnCode != 0) {
            Log.e(getClass().getSimpleName(), "cancelFreeSeating fail, returnCode:" + returnCode + " returnInfo:" + returnInfo);
        }
        
        BroadcastUtil.sendCancelFreeSeatingResult(context, returnCode);
    }
    
    @Override
    public void requestFreeSeating(int returnCode, String returnInfo) {
        if (returnCode != 0) {
            Log.e(getClass().getSimpleName(), "requestFreeSeating fail, returnCode:" + returnCode + " returnInfo:" + returnInfo);
        }
        
        BroadcastUtil.sendRequestFreeSeatingResult(context, returnCode);
    }
}

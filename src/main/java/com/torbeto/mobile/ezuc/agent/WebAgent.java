/*
 * Turns each client request into an ActionObj, which is a named server action plus key/value
 * fields, and sends it as JSON over one lazily created WebConnectionImpl owned by a singleton.
 * Login, agent and call state live in static fields that other code reads directly.
 * cleanLoginFlag, logoutResultOK and notifyOnClose reset that state when a session ends. Logout
 * runs in two timed steps: a delayed task sends the logout, and a second delayed task forces
 * logoutResultOK, whose waitForLogoutResponse guard lets only the first completion do any work. A
 * Handler-driven loop keeps requesting a SIP account until haveSipAccountReady is set. Outgoing
 * chat methods first store local message rows and then pass the task to ChatMsgQueueController.
 */
package com.torbeto.mobile.ezuc.agent;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.ClassUtil;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.simulate.BroadcastReceiver;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Handler;
import com.torbeto.ezuc.client.util.simulate.IntentFilter;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.bean.AgentAction;
import com.torbeto.mobile.ezuc.bean.AgentStatusType;
import com.torbeto.mobile.ezuc.bean.FileBean;
import com.torbeto.mobile.ezuc.bean.MediaType;
import com.torbeto.mobile.ezuc.bean.MsgBean;
import com.torbeto.mobile.ezuc.bean.PhoneLineInfo;
import com.torbeto.mobile.ezuc.bean.QueueStatus;
import com.torbeto.mobile.ezuc.callback.WebConnectionListener;
import com.torbeto.mobile.ezuc.connection.web.ActionObj;
import com.torbeto.mobile.ezuc.connection.web.WebConnectionImpl;
import com.torbeto.mobile.ezuc.db.UCDBCustomer;
import com.torbeto.mobile.ezuc.db.UCDBReaderLog;
import com.torbeto.mobile.ezuc.db.UCDBRemoteMark;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.manager.task.EventController;
import com.torbeto.mobile.ezuc.manager.task.TaskController;
import com.torbeto.mobile.ezuc.util.BroadcastUtil;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.util.UCTimerTask;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebAgent extends BaseAgent {

	public static final String PARAMETER = "parameter";

	/**
	 * Values stored in mLoginRequestType. It starts as UNKNOWN, and login overwrites it with
	 * whatever type the caller passes, whether or not a request is actually broadcast.
	 */
	public static final int LOGIN_REQUEST_TYPE_UNKNOWN = 0;
	public static final int LOGIN_REQUEST_TYPE_LOGINPAGE = 1;

	public static String ENTER_TYPE_SELF = "SELF";
	public static String ENTER_TYPE_SYNC = "SYNC";

	/**
	 * Created on first use by getConnection and set back to null by onAgentDestroy. isConnected
	 * and isConnecting read this field directly instead of calling getConnection, so they report
	 * false before a connection exists rather than creating one.
	 */
	private WebConnectionImpl connectionCurrent;
	/**
	 * Set by loginFailed to the failure text and read back through getLogingFailMsg. Because it is
	 * static, the last failure message stays visible across instances until another failure
	 * replaces it.
	 */
	public static String logingFailMsg = "";

	/**
	 * login checks this flag and skips the login broadcast when it is true. cleanLoginFlag is the
	 * only place in this class that sets it, always to false.
	 */
	public static boolean isLogin = false;
	/**
	 * Cleared together with isLogin by cleanLoginFlag, so any session end also resets the
	 * sync-in-progress marker.
	 */
	public static boolean isSyncData = false;

	/**
	 * Reset to OFFLINE by cleanLoginFlag on every logout, connection close, failed login and
	 * destroy.
	 */
	public static AgentStatusType agentState = AgentStatusType.OFFLINE;

	/**
	 * changeAgentState declares a parameter with the same name, which hides this field inside that
	 * method. Only the argument passed to changeAgentState ends up in the request.
	 */
	public static Long auxReasonId = null;

	// Agent Login
	public static HashSet<MediaType> agentLoginMediaTypes = new HashSet<MediaType>();
	/**
	 * Cleared in logoutResultOK, together with agentLoginMediaTypes, once a logout completes. A
	 * concurrent map is used so that readers on other threads can iterate it while it is cleared.
	 */
	public static ConcurrentHashMap<Long, QueueStatus> queueStatusMap = new ConcurrentHashMap<Long, QueueStatus>();

	/**
	 * Holds the most recent argument given to login, whether or not that call broadcast a request.
	 */
	public static int mLoginRequestType = LOGIN_REQUEST_TYPE_UNKNOWN;

	// site
	public static boolean siteSelectionListRequired = false;
	/**
	 * When true, queryExternalContactList returns without sending anything, so the external
	 * contact list is never requested.
	 */
	public static boolean noQueryExternalContactList = false;

	/**
	 * Read by getCallAttachDataStr to build display text. This class never replaces or clears it,
	 * so its content comes from code elsewhere.
	 */
	public static JSONObject callAttachData = new JSONObject();

	/**
	 * volatile so that the double-checked creation in getInstance publishes a fully constructed
	 * WebAgent to threads that skip the lock.
	 */
	private static volatile WebAgent instance = null;

	/**
	 * Sent as callRefId by hangupCall. A null value here is passed to setValue unchanged.
	 */
	public static String refCallId = null;

	/**
	 * Guards the second null check in getInstance, so two threads racing on first access create
	 * only one WebAgent.
	 */
	private static Object lock = new Object();

	// Keys shown separately (or not at all) in the attach data text
	private static HashSet<String> ignoreSet = new HashSet<String>();

	static {
		// DNIS, INBOUND_RULE_INFO and MENU_RULE_INFO are printed first with localized labels,
		// while ANI and CALL_ID are never printed by getCallAttachDataStr. Adding a key here
		// removes it from the generic key: value loop.
		ignoreSet.add("DNIS");
		ignoreSet.add("INBOUND_RULE_INFO");
		ignoreSet.add("MENU_RULE_INFO");
		ignoreSet.add("ANI");
		ignoreSet.add("CALL_ID");
	}

	/**
	 * Builds multi-line text from callAttachData: up to three fixed keys with localized labels
	 * first, then every other key as its raw name. For example {"DNIS":"8800","VIP":"Y"} yields
	 * the DNIS label, ": 8800", a newline, then "VIP: Y" and a newline. An empty object yields an
	 * empty string.
	 */
	public static String getCallAttachDataStr() {
		StringBuffer sb = new StringBuffer();
		// If getString throws for one of the fixed keys, the remaining fixed keys are skipped, but
		// the generic loop below still runs.
		try {
			if (callAttachData.has("DNIS")) {
				sb.append(I18NUtil.getString("DNIS"));
				sb.append(": ");
				sb.append(callAttachData.getString("DNIS"));
				sb.append("\n");
			}
			if (callAttachData.has("INBOUND_RULE_INFO")) {
				sb.append(I18NUtil.getString("attachdata.inbound_rule_info"));
				sb.append(": ");
				sb.append(callAttachData.getString("INBOUND_RULE_INFO"));
				sb.append("\n");
			}
			if (callAttachData.has("MENU_RULE_INFO")) {
				sb.append(I18NUtil.getString("attachdata.menu_rule_info"));
				sb.append(": ");
				sb.append(callAttachData.getString("MENU_RULE_INFO"));
				sb.append("\n");
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Key order follows the JSONObject's own iteration, which does not necessarily match
		// insertion order, so the order of the extra lines can vary.
		Iterator iter = callAttachData.keys();
		if (iter != null) {
			while (iter.hasNext()) {
				String key = (String) iter.next();
				if (!ignoreSet.contains(key)) {
					String value = "";
					try {
						value = callAttachData.getString(key);
					} catch (JSONException e) {
						e.printStackTrace();
						// A value that getString cannot read is shown as "NA" instead of dropping
						// its line, so every non-ignored key still appears once.
						value = "NA";
					}
					sb.append(key);
					sb.append(": ");
					sb.append(value);
					sb.append("\n");
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Double-checked lazy singleton. The first caller builds the agent from UCChatClient.context,
	 * and the constructor immediately creates and starts the connection. The warning log marks
	 * every creation, including re-creation after stopInstance or onDestroy.
	 */
	public static WebAgent getInstance() {
		if (instance == null) {
			synchronized (lock) {
				if (instance == null) {
					Log.w(WebAgent.class.getSimpleName(),  "WebAgent service instance is null, recreate now !");
					instance = new WebAgent(UCChatClient.context);
				}
			}
		}
		return instance;
	}

	/**
	 * Tears down the current agent through onAgentDestroy and drops the reference, so the next
	 * getInstance call builds a fresh agent and connection.
	 */
	public static void stopInstance() {
		if (instance != null) {
			instance.onAgentDestroy();
			instance = null;
		}
	}

	/**
	 * Calling getConnection here means every new agent already has a started WebConnectionImpl
	 * before any request method runs.
	 */
	private WebAgent(Context context) {
		super(context);
		getConnection();
	}

	/**
	 * One background thread that runs the delayed logout steps. onAgentDestroy cancels it, which
	 * also discards any logout task still pending.
	 */
	private Timer checkLocalTimer = new Timer("WebAgentTimer");

	/**
	 * Lazily creates the connection under a lock on this agent. A WebConnectionListener bound to
	 * the agent's context is built, and onStart is called once per newly created connection. Every
	 * request method reaches the network through this method.
	 */
	private WebConnectionImpl getConnection() {
		if (connectionCurrent == null) {
			synchronized (this) {
				if (connectionCurrent == null) {
					WebConnectionListener callback = new WebConnectionListener(context);
					connectionCurrent = new WebConnectionImpl(callback);
					connectionCurrent.onStart();
				}
			}
		}

		return connectionCurrent;
	}

	@Override
	public BroadcastReceiver createReceiver() {
		return null;
	}

	@Override
	public IntentFilter createIntentFilter() {
		return null;
	}

	/**
	 * Delegates to getConnection, so calling connect also creates and starts the connection when
	 * none exists yet.
	 */
	public void connect() {
		 Log.i(getClass().getSimpleName(), "WebAgent connect ..........");
		// 建立連線
		getConnection().connect();
	}

	/**
	 * Stops the SIP retry loop and clears the login flags before the connection is cleaned, so no
	 * SIP request is sent from a half-reset session.
	 */
	public void cleanConnection() {
		Log.i(getClass().getSimpleName(), "WebAgent cleanConnection ..........");
		stopSipRequestProcess();
		cleanLoginFlag();
		getConnection().cleanConnection();
	}

	/**
	 * Asks for a login by broadcasting an event; it sends nothing over the connection itself. When
	 * isLogin is already true the request is skipped, but the request type is still recorded.
	 */
	public void login(int _loginRequestType) {
		Log.i(getClass().getSimpleName(), "WebAgent login .........." + _loginRequestType);
		mLoginRequestType = _loginRequestType;

		if (!WebAgent.isLogin) {
			BroadcastUtil.sendUcrmLoginRequestEvent(context);
		} else {
			Log.i(getClass().getSimpleName(), "WebAgent login: already login, skip!");
		}
	}

	/**
	 * Set just before logoutResultOK may run and cleared by logoutResultOK itself. Whichever
	 * completion arrives first, the server response or the 2000 ms fallback, does the cleanup, and
	 * the later one returns at once.
	 */
	private boolean waitForLogoutResponse = false;

	/**
	 * 是否已取得SIP帳號
	 */
	public static boolean haveSipAccountReady = false;


	/**
	 * Stops the phone service, clears chat queue tasks and SIP phone data right away, then waits
	 * 600 ms on checkLocalTimer before the network logout. The reason and the clean flag travel to
	 * logoutResultOK through preferences rather than as arguments.
	 */
	public void logout(final int reason, final boolean cleanFlagRequired) {
		Log.i(getClass().getSimpleName(), "WebAgent logout ............ ");

		// The phone service stop is requested before any other logout step.
		BroadcastUtil.sendStopPhoneServiceRequestEvent(context, "logout");

		ChatMsgQueueController.getInstance(context).cleanAllTask();

		// 清除Sip資料
		PreferencesUtil.cleanSipPhoneInfo(context);

		// The delayed task does the agent logout, saves the parameters and picks between finishing
		// at once and waiting for a server reply.
		checkLocalTimer.schedule(new UCTimerTask() {
			@Override
			public void doRun() {
				// An agent logout is sent only when both the auto-logout and is-agent preferences
				// are true and at least one agent media type was logged in. An empty or null set
				// means no agent login happened, so agent.logout is not sent.
				if (PreferencesUtil.isAutoLogout() && (PreferencesUtil.isAgent())) {
					if( (agentLoginMediaTypes == null) || (agentLoginMediaTypes.size() == 0)) {
						// 未Agent Login, 因此不需要登出
					} else {
						agentLogout();
					}
				}

				// Stored here because logoutResultOK may be reached from a path that passes only a
				// result string. It reads these values back and then resets them.
				PreferencesUtil.putInt(context, "LOGOUTREASON", reason);
				PreferencesUtil.putBoolean(context, "LOGOUTCLEANFLAG", cleanFlagRequired);

				// do logout
				if( (connectionCurrent == null) || (!connectionCurrent.isConnected())) {
					// Without a live connection there is no reply to wait for, so the flag is set
					// and cleanup runs immediately with a null result.
					waitForLogoutResponse = true;
					logoutResultOK(null);
				} else {
					// 要登出
					waitForLogoutResponse = true;
					Log.i(getClass().getSimpleName(), "WebAgent do logout");
					// Sends the logout over the live connection. logoutResultOK is expected to run
					// when the reply arrives.
					connectionCurrent.logout();
					// Fallback: if nothing has finished after 2000 ms, this forces completion with
					// a null result. The waitForLogoutResponse guard makes it do nothing when the
					// reply already completed the logout.
					checkLocalTimer.schedule(new UCTimerTask() {
						@Override
						public void doRun() {
							logoutResultOK(null);
						}
					}, 2000);
				}
			}
		}, 600);


	}


	/**
	 * Completes a logout exactly once per logout call. It is synchronized and returns unless
	 * waitForLogoutResponse is set. It clears agent media types, queue status, tasks, login flags
	 * and stored session and device data, and reads the stashed reason and clean flag. It closes a
	 * still-open connection and finally broadcasts the logout event unless the reason is excluded.
	 */
	public synchronized void logoutResultOK(String result) {
		// A second call, or a call made without a pending logout, returns here and leaves all
		// state untouched.
		if( !waitForLogoutResponse) {
			return;
		}

		waitForLogoutResponse = false;
		agentLoginMediaTypes.clear();
		queueStatusMap.clear();

		// The UCRM check time is set to -1 along with the rest of the session reset.
		PreferencesUtil.setUCRMCheckTime(context, -1);
		TaskController.getInstance().cleanupAndTerminate();

		cleanLoginFlag();

		PreferencesUtil.putString(context, "LOGIN_SESSION_ID", "");
		PreferencesUtil.putString(context, "LOGIN_DEVICES", "");
		PreferencesUtil.putString(context, "DEVICE_INFO", "");

		// Defaults apply when logout did not store values: reason -1 and clean flag true. With
		// those defaults, remain-logged-in is cancelled and the logout event is sent.
		int reason = PreferencesUtil.getInt(context, "LOGOUTREASON", -1);
		boolean cleanFlagRequired = PreferencesUtil.getBoolean(context, "LOGOUTCLEANFLAG", true);

		// Resets the stashed values to the same defaults, so a later completion that did not go
		// through logout reads -1 and true instead of stale values.
		PreferencesUtil.putInt(context, "LOGOUTREASON", -1);
		PreferencesUtil.putBoolean(context, "LOGOUTCLEANFLAG", true);

		// The remain-logged-in preference is cancelled only when the caller of logout asked for a
		// clean logout; otherwise it survives.
		if (cleanFlagRequired) {
			PreferencesUtil.cancelRemainLoggedIn(context);
		}

		// The connection is cleaned only while still connected. When logout found no connection,
		// this step is skipped.
		if ((connectionCurrent != null) && connectionCurrent.isConnected()) {
			connectionCurrent.cleanConnection();
		}

		// Reason codes 4001 and 4002 end the session without a logout broadcast; any other value,
		// including the default -1, sends it together with the clean flag and the result string.
		if ((reason == 4002) || (reason == 4001)) {
			// 這些原因不送出登出事件
		} else {
			BroadcastUtil.sendLogoutEvent(context, reason, cleanFlagRequired, result);
		}
	}

	/**
	 * 登入失敗
	 */
	public void loginFailed(String returnInfo, String place, int reason) {
		// Handles a failed login: stops the phone service, keeps the failure text for
		// getLogingFailMsg, cancels remain-logged-in and stops the SIP loop. It then cleans the
		// connection, which also clears the login flags, empties the stored session id and
		// broadcasts the failure with its reason.
		BroadcastUtil.sendStopPhoneServiceRequestEvent(context, "loginFailed");

		logingFailMsg = returnInfo;
		PreferencesUtil.cancelRemainLoggedIn(context);

		stopSipRequestProcess();
		cleanConnection();

		PreferencesUtil.putString(context, "LOGIN_SESSION_ID", "");

		BroadcastUtil.sendLoginFailedEvent(context, reason, returnInfo);
	}


	/**
	 * Clean Login Flag
	 */
	public void cleanLoginFlag() {
		// Resets the shared login state and the contact status caches used elsewhere. It is called
		// from cleanConnection, logoutResultOK, notifyOnClose and onAgentDestroy.
		Log.i(getClass().getSimpleName(), "WebAgent cleanLoginFlag ...");

		WebAgent.isLogin = false;

		WebAgent.isSyncData = false;
		WebAgent.agentState = AgentStatusType.OFFLINE;

		// Both phone status caches are cleared, so stale presence is not shown once the session is
		// gone.
		ContactManager.clearPhoneEmpStatusCache();
		ContactManager.clearPhoneLocStatusCache();

		// Listeners are told that contact history changed after the caches are cleared, so they
		// redraw from the reset state.
		BroadcastUtil.sendContactHistoryChangedEvent(context);

	}

	/**
	 * No work is done when the connection opens; login and sync are started by other callers.
	 */
	public void notifyOnOpen() {
	}

	/**
	 * Reacts to a closed connection. It resets login state, suspends the chat queue controller,
	 * stops SIP requests and clears device information. It then broadcasts disconnect, optional
	 * try-connect-failed, connection-lost and contact-history events, in that order.
	 */
	public void notifyOnClose(int code, String reason, boolean tryConnectFail) {
		cleanLoginFlag();
		// The chat queue controller is suspended with true, so its instance is held back until a
		// new session resumes it.
		ChatMsgQueueController.suspendInstance(true);

		stopSipRequestProcess();

		// The session id is kept only when remain-logged-in is set; otherwise it is cleared here.
		// Device lists are cleared in both cases.
		if (!PreferencesUtil.isRemainLoggedIn(context)) {
			PreferencesUtil.putString(context, "LOGIN_SESSION_ID",	"");
		}

		PreferencesUtil.putString(context, "LOGIN_DEVICES", "");
		PreferencesUtil.putString(context, "DEVICE_INFO", "");

		BroadcastUtil.sendWebDisconnectdEvent(context, code, reason);

		// The extra event is sent only when the close came from a failed connection attempt; the
		// plain disconnect event above is sent every time.
		if (tryConnectFail) {
			BroadcastUtil.sendWebTryConnectFailedEvent(context, code, reason);
		}

		BroadcastUtil.sendUcrmConnectionLostEvent(context);

		BroadcastUtil.sendContactHistoryChangedEvent(context);
	}

	/**
	 * Full teardown, run by stopInstance and onDestroy: base cleanup, EventController termination,
	 * timer cancellation, flag reset, SIP stop, then connection destruction. After this the agent
	 * should not be reused, because its timer is cancelled.
	 */
	@Override
	public void onAgentDestroy() {
		Log.i(getClass().getSimpleName(), "WebAgent onDestroy ......................... ");

		super.onAgentDestroy();

		// EventController is a singleton, so terminating it here affects every user of that
		// controller, not just this agent.
		EventController.getInstance().terminate();

		// Pending logout steps are discarded. If the 2000 ms fallback was still queued,
		// logoutResultOK will not run from it.
		if (checkLocalTimer != null) {
			checkLocalTimer.cancel();
		}

		this.cleanLoginFlag();

		stopSipRequestProcess();

		// If onDestroy throws, the error is logged and connectionCurrent is left set, because the
		// assignment to null is skipped.
		try {
			if (connectionCurrent != null) {
				connectionCurrent.onDestroy();
				connectionCurrent = null;
			}
		} catch (Exception e) {
			Log.e(getClass().getSimpleName(), "ERROR:" + e.getLocalizedMessage(), e);
		}
	}

	/**
	 * 查詢會議室清單
	 */
	public void queryMeetMeList() {
		// Requests every static conference room; the reply is handled outside this class.
		ActionObj action = new ActionObj("meetme.listAllStaticConferenceRoom");
		sendAction(action);
	}

	/**
	 * Does the same as stopInstance: destroys the current agent and clears the singleton reference
	 * so the next getInstance builds a new one.
	 */
	public static void onDestroy() {
		if (instance != null) {
			instance.onAgentDestroy();
			instance = null;
		}
	}

	/**
	 * 查詢單一會議資訊
	 */
	public void getOneMeetMe(long roomId) {
		// Sends the room id as a number. Unlike the member and control methods, it does not check
		// for the -1 sentinel.
		Log.d(getClass().getSimpleName(), "WebAgent 查詢會議室====>");

		ActionObj action = new ActionObj("meetme.getOneConferenceRoom");
		action.setValue("roomId", roomId);
		sendAction(action);
	}

	/**
	 * 查詢會議室成員
	 */
	public void queryMeetMeListUser(long roomId) {
		// The request is sent only when roomId is not -1; checkConfNo logs and blocks the -1
		// sentinel.
		if (checkConfNo(roomId)) {
			ActionObj action = new ActionObj("meetme.listUserWs");
			action.setValue("roomId", roomId);
			sendAction(action);
		}
	}

	public void getAddressBookScope() {
		ActionObj action = new ActionObj("employee.getAddressBookScope");
		sendAction(action);
	}

	/**
	 * Outgoing and incoming matching send identical fields (siteId, phoneNumber, token) and differ
	 * only in the action name.
	 */
	public void matchEmployeeByOutgoingPhoneNo(String token, long currentSiteId, String phoneNumber) {
		ActionObj action = new ActionObj("employee.matchEmployeeByOutgoingPhoneNo");
		action.setValue("siteId", currentSiteId);
		action.setValue("phoneNumber", phoneNumber);
		action.setValue("token", token);
		sendAction(action);
	}

	public void matchEmployeeByIncomingPhoneNo(String token, long currentSiteId, String phoneNumber) {
		ActionObj action = new ActionObj("employee.matchEmployeeByIncomingPhoneNo");
		action.setValue("siteId", currentSiteId);
		action.setValue("phoneNumber", phoneNumber);
		action.setValue("token", token);
		sendAction(action);
	}

	/**
	 * A null or empty set returns without sending. Otherwise the JIDs are flattened into one
	 * string by CommonUtil.strSetToString.
	 */
	public void addExtraAddressBookByJids(Set<String> empJidSet) {
		if ((empJidSet == null) || (empJidSet.size() == 0)) {
			return;
		}

		ActionObj action = new ActionObj("employee.addExtraAddressBookByJids");
		action.setValue("jids", CommonUtil.strSetToString(empJidSet));
		sendAction(action);
	}

	public void removeExtraAddressBookByJids(Set<String> empJidSet) {
		if ((empJidSet == null) || (empJidSet.size() == 0)) {
			return;
		}

		ActionObj action = new ActionObj("employee.removeExtraAddressBookByJids");
		action.setValue("jids", CommonUtil.strSetToString(empJidSet));
		sendAction(action);
	}

	public void queryEmployeeListByJids(Set<String> empJidSet) {
		if ((empJidSet == null) || (empJidSet.size() == 0)) {
			return;
		}

		ActionObj action = new ActionObj("employee.getEmployeeByJids");
		action.setValue("jids", CommonUtil.strSetToString(empJidSet));
		sendAction(action);
	}


	/**
	 * Requests employees by id with timeStamp fixed at -1. The token is attached only when
	 * non-null, and a null or empty id set sends nothing.
	 */
	public void queryEmployeeListByIds(String token, Set<Long> empIdSet) {
		if ((empIdSet == null) || (empIdSet.size() == 0)) {
			return;
		}

		ActionObj action = new ActionObj("employee.getEmployeeListByIds");
		action.setValue("timeStamp", -1);
		if (token != null) {
			action.setValue("token", token);
		}
		action.setValue("ids", CommonUtil.longSetToString(empIdSet));
		sendAction(action);
	}

	/**
	 * Guards against an empty set and then delegates with a null token, so the request carries no
	 * token field.
	 */
	public void queryEmployeeListByIds(Set<Long> empIdSet) {
		if ((empIdSet == null) || (empIdSet.size() == 0)) {
			return;
		}

		queryEmployeeListByIds(null, empIdSet);
	}

	/**
	 * Uses the same server action as queryEmployeeListByIds, but passes the caller's timestamp and
	 * the room JID, so the reply can be tied to that chat room.
	 */
	public void refreshChatRoomMemberListByIds(String roomJID, long timestamp, HashSet<Long> empIdSet) {
		if ((empIdSet == null) || (empIdSet.size() == 0)) {
			return;
		}

		ActionObj action = new ActionObj("employee.getEmployeeListByIds");
		action.setValue("timeStamp", timestamp);
		action.setValue("chatRoomJid", roomJID);
		action.setValue("ids", CommonUtil.longSetToString(empIdSet));
		sendAction(action);
	}

	public void getAllDepartmentList() {
		ActionObj action = new ActionObj("employee.getAllDepartmentList");
		sendAction(action);
	}

	/**
	 * Requests a page of 100 employees starting from the given id, using startId instead of the
	 * lastEmpId/timeStamp pair used by getDirtyEmployeeListByPage.
	 */
	public void reloadDirtyEmployeeList(long empId) {
		 Log.i(getClass().getSimpleName(), "queryEmployeeList startId:" + empId);

		ActionObj action = new ActionObj("employee.getEmployeeListByPage");
		action.setValue("startId", empId);
		action.setValue("pageSize", 100);
		sendAction(action);
	}

	/**
	 * Pages through changed employees 100 at a time. The caller passes the last id it received, so
	 * the next call continues after it.
	 */
	public void getDirtyEmployeeListByPage(long timestamp, long lastEmpId) {
		 Log.i(getClass().getSimpleName(), "queryEmployeeList timestamp:" + timestamp + ", lastEmpId:" + lastEmpId);

		ActionObj action = new ActionObj("employee.getEmployeeListByPage");
		action.setValue("lastEmpId", lastEmpId);
		action.setValue("timeStamp", timestamp);
		action.setValue("pageSize", 100);
		sendAction(action);
	}

	// 遞增請求流水號, 超過1000後歸零
	public synchronized void getEmpContactRecordsByPage() {
		// The sequence is kept in preferences, so it survives restarts. A stored 1000 becomes
		// 1001, and a stored 1001 exceeds 1000 and wraps to 0, so the values cycle through 0 to
		// 1001.
		int contactRequestSeq = PreferencesUtil.getInt(context, "SYNC_CONTACT_RECORD_SEQ", 0);
		if (contactRequestSeq > 1000) {
			contactRequestSeq = 0;
		} else {
			contactRequestSeq = contactRequestSeq + 1;
		}

		PreferencesUtil.putInt(context, "SYNC_CONTACT_RECORD_SEQ", contactRequestSeq);

		getEmpContactRecordsByPageLocal(contactRequestSeq);
	}

	// 抽出EmpContactRecord
	public void getEmpContactRecordsByPageLocal(int requestSeq) {
		// Builds one contact-record page request with at most 300 rows. The first request is
		// bounded by a day count; later requests continue from the last stored contact log id.
		ActionObj action = new ActionObj("contactRecord.getEmpContactRecords");

		// 要求第1筆, 透過days/ 若已有資料, 則抓最後一筆資料的id
		long lastContactLogId = PreferencesUtil.getLastContactLogId(context);
		// -1 means no record has been stored yet, so the configured sync day count is added to
		// bound the first fetch.
		if (lastContactLogId == -1) {
			action.setValue("daysCount", PreferencesUtil.getSyncDaysCount(context));
		}

		action.setValue("requestSeq", requestSeq);

		// Sent on every request, including -1 on the first one, alongside daysCount.
		action.setValue("lastContactLogId", lastContactLogId);
		action.setValue("pageSize", 300);

		sendAction(action);
	}

	/**
	 * 取得員工PHONE 狀態
	 */
	public void queryPhoneEmpStatusList() {
		ActionObj action = new ActionObj("employee.getPhoneStatusWithType");
		sendAction(action);
	}

	/**
	 * 取得據點 狀態
	 */
	public void queryPhoneLocStatusList() {
		ActionObj action = new ActionObj("employee.getLocationPhoneStatusWithType");
		sendAction(action);
	}

	/**
	 * 抓取被刪除的JID清單
	 */
	public void queryDeletedJidList() {
		// Sends the timestamp stored under this query's own preference key, so the server can
		// return only JIDs deleted since then. Each timestamp-based query in this class keeps its
		// own key.
		long timestamp = PreferencesUtil.getTimeStamp(context, "employee.getDeletedJidList.TimeStamp");
		ActionObj action = new ActionObj("employee.getDeletedJidList");
		action.setValue("timeStamp", timestamp);
		sendAction(action);
	}

	public void queryLocation() {
		ActionObj action = new ActionObj("employee.getLocation");
		sendAction(action);
	}

	/**
	 * 安全控管-鎖定
	 */
	public void lock(long roomId) {
		// lock, unLock, muteAll, unMuteAll and kickAll share one pattern: a single action carrying
		// roomId, sent only when the id is not -1.
		Log.d(getClass().getSimpleName(), "WebAgent lock() 鎖定會議室:" + roomId);
		if (checkConfNo(roomId)) {
			ActionObj action = new ActionObj("meetme.lock");
			action.setValue("roomId", roomId);
			sendAction(action);
		}
	}

	/**
	 * 安全控管-解除鎖定
	 */
	public void unLock(long roomId) {
		Log.d(getClass().getSimpleName(), "WebAgent lock() 取消鎖定會議室:" + roomId);
		if (checkConfNo(roomId)) {
			ActionObj action = new ActionObj("meetme.unLock");
			action.setValue("roomId", roomId);
			sendAction(action);
		}
	}

	/**
	 * 安全控管-全部靜音(會議人員)
	 */
	public void muteAll(long roomId) {
		Log.d(getClass().getSimpleName(), "WebAgent lock() 全部靜音(會議人員):" + roomId);
		if (checkConfNo(roomId)) {
			ActionObj action = new ActionObj("meetme.muteAll");
			action.setValue("roomId", roomId);
			sendAction(action);
		}
	}

	/**
	 * 安全控管-取消全部靜音(會議人員)
	 */
	public void unMuteAll(long roomId) {
		Log.d(getClass().getSimpleName(), "WebAgent lock() 取消全部靜音(會議人員):" + roomId);
		if (checkConfNo(roomId)) {
			ActionObj action = new ActionObj("meetme.unMuteAll");
			action.setValue("roomId", roomId);
			sendAction(action);
		}
	}

	/**
	 * 安全控管-結束會議(會議人員)
	 */
	public void kickAll(long roomId) {
		Log.d(getClass().getSimpleName(), "WebAgent lock() 結束會議室:" + roomId);
		if (checkConfNo(roomId)) {
			ActionObj action = new ActionObj("meetme.kickAll");
			action.setValue("roomId", roomId);
			sendAction(action);
		}
	}

	/**
	 * 安全控管-靜音(會議人員)
	 */
	public void muteUser(long roomId, String userNo) {
		// Both checks must pass: roomId not -1 and userNo not null. An empty userNo still passes.
		Log.d(getClass().getSimpleName(), "WebAgent muteUser() 靜音(會議人員):" + roomId + "-" + userNo);
		// 安全控管
		if (checkConfNo(roomId) && checkUserNo(userNo)) {
			ActionObj action = new ActionObj("meetme.muteUser");
			action.setValue("roomId", roomId);
			action.setValue("userNo", userNo);
			sendAction(action);
		}
	}

	/**
	 * 安全控管-取消靜音(會議人員)
	 */
	public void unMuteUser(long roomId, String userNo) {
		Log.d(getClass().getSimpleName(), "WebAgent unMuteUser() 取消靜音(會議人員):" + roomId + "-" + userNo);
		// 安全控管
		if (checkConfNo(roomId) && checkUserNo(userNo)) {
			ActionObj action = new ActionObj("meetme.unMuteUser");
			action.setValue("roomId", roomId);
			action.setValue("userNo", userNo);
			sendAction(action);
		}
	}

	/**
	 * 安全控管-驅逐(會議人員)
	 */
	public void kickUser(long roomId, String userNo, long empId) {
		// This overload also sends employeeId; the two-argument version below sends the same
		// action without it.
		Log.d(getClass().getSimpleName(), "WebAgent lock() 驅逐(會議人員):" + roomId + "-" + userNo + "-" + empId);
		// 安全控管
		if (checkConfNo(roomId) && checkUserNo(userNo)) {
			ActionObj action = new ActionObj("meetme.kickUser");
			action.setValue("roomId", roomId);
			action.setValue("userNo", userNo);
			action.setValue("employeeId", empId);
			sendAction(action);
		}
	}

	/**
	 * 安全控管-驅逐(會議人員)
	 */
	public void kickUser(long roomId, String userNo) {
		Log.d(getClass().getSimpleName(), "WebAgent lock() 驅逐(會議人員):" + roomId + "-" + userNo);
		// 安全控管
		if (checkConfNo(roomId) && checkUserNo(userNo)) {
			ActionObj action = new ActionObj("meetme.kickUser");
			action.setValue("roomId", roomId);
			action.setValue("userNo", userNo);
			sendAction(action);
		}
	}

	/**
	 * 是否已連線
	 *
	 * @return
	 */
	public boolean isConnected() {
		// Returns false when no connection has been created yet, without creating one, unlike
		// sendAction.
		if ((connectionCurrent != null) && connectionCurrent.isConnected()) {
			return true;
		}

		return false;
	}

	public boolean isConnecting() {
		// Same null handling as isConnected, using the connection's connecting state.
		if ((connectionCurrent != null) && connectionCurrent.isConnecting()) {
			return true;
		}

		return false;
	}

	/**
	 * 會議室edit no 是否有值
	 *
	 * @param roomId
	 * @return
	 */
	private boolean checkConfNo(long roomId) {
		// -1 is the only value treated as unset; 0 and other negative ids pass.
		if (roomId == -1) {
			Log.e(getClass().getSimpleName(), "WebAgent 會議室編號參數 roomId 未設定");
			return false;
		}
		return true;
	}

	/**
	 * 人員edit no 是否有值
	 *
	 * @param userNo
	 * @return
	 */
	private boolean checkUserNo(String userNo) {
		// Only null is rejected; an empty string passes.
		if (userNo == null) {
			Log.d(getClass().getSimpleName(), "WebAgent 人員編號參數未設定");
			return false;
		}
		return true;
	}

	public void getAllSiteList() {
		ActionObj action = new ActionObj("employee.getAllSiteList");
		sendAction(action);
	}

	public void getAllOutboundPrefixList() {
		ActionObj action = new ActionObj("employee.getOutboundPrefixList");
		sendAction(action);
	}

	public void getMySiteList() {
		ActionObj action = new ActionObj("employee.getMySiteList");
		sendAction(action);
	}

	// Sip Phone重新取得次數
	public int sipAccountResultTryCount = 0;
	/**
	 * Runs sipAccountResultTimer after a delay. stopSipRequestProcess removes it before each
	 * restart, so only one retry chain is pending at a time.
	 */
	private Handler sipAccountResultHandler = new Handler("WebAgentSipResultHandler");
	/**
	 * One SIP account request attempt, which reschedules itself. It returns early, without
	 * rescheduling, when there is no phone-call license, when the account is already ready, when
	 * the client is offline or disconnected, or when no PBX site is stored. After any such return,
	 * only startSipRequestProcess or getSipAccountOnRegFail restarts the loop.
	 */
	private Runnable sipAccountResultTimer = new Runnable() {
		public void run() {
			try {
				// Without a phone-call license nothing is requested and no retry is scheduled.
				if (!PreferencesUtil.hasPhoneCallLicense(context)) {
					// 不需要向PBX要求SIP
					Log.e(getClass().getSimpleName(), "----- no get sip phone");
					return;
				}
				// Once the account is ready, the counter is reset and pending callbacks are
				// removed, ending the loop.
				if (WebAgent.haveSipAccountReady) {
					Log.i(getClass().getSimpleName(), "haveSipAccountReady is " + WebAgent.haveSipAccountReady + ", no need to request sip info skip!");
					sipAccountResultTryCount = 0;
					stopSipRequestProcess();
					return;
				}

				Log.i(WebAgent.class.getSimpleName(), "sipAccountResultTimer haveSipAccountReady is " + WebAgent.haveSipAccountReady + ", request now ...");

				WebConnectionImpl conn = getConnection();
				// No retry is posted on this path. An offline or disconnected client leaves the
				// loop stopped until it is started again.
				if (!NetworkService.getInstance().isOnline() || (conn == null) || !conn.isConnected()) {
					return;
				}

				final long siteId = PreferencesUtil.getSipUsePbxSite(context);
				String orgDn = PreferencesUtil.getSipUserName(context);
				String deviceName = PreferencesUtil.getString(context, "DEVICENAME", "");

				// -1 means no PBX site is stored, so the request cannot be built and the loop
				// stops here.
				if (siteId == -1) {
					Log.i(WebConnectionImpl.class.getSimpleName(), "getSipAccount but siteId is null");
					return;
				}

				ActionObj action = new ActionObj("employee.getSipAccount");
				action.setValue("siteId", String.valueOf(siteId));
				action.setValue("orgDn", orgDn);
				action.setValue("deviceInfo", deviceName);
				action.setValue("deviceType", "desktop");
				// Sends through the conn already checked above, which is the same connection
				// sendAction would use.
				conn.sendTextMessage(action.toJSONString());

				// 前50次每30秒重試, 之後每60秒
				long timeWait = 10000;
				// Retry spacing: attempts 0 to 49 wait 30 s and later attempts wait 60 s. For
				// example, the 51st attempt runs with a counter of 50 and waits 60 s.
				if (sipAccountResultTryCount < 50) {
					timeWait = 30 * 1000;
				} else {
					timeWait = 60 * 1000;
				}

				Log.i(WebAgent.class.getSimpleName(), "if no response from UCRM web socket, retry getSipAccount again after " + timeWait);
				// Reposts this same Runnable, and the counter is then incremented. The loop ends
				// only by a reply setting haveSipAccountReady or by stopSipRequestProcess.
				sipAccountResultHandler.postDelayed(this, timeWait);
				sipAccountResultTryCount++;

			} catch (Throwable t) {
				// Any Throwable is printed and swallowed. If it is thrown before postDelayed, no
				// further retry is scheduled.
				t.printStackTrace();
			}
		}
	};

	/**
	 * Removes the pending SIP request callback. It is called on logout, login failure, connection
	 * close, destroy and before every restart.
	 */
	public void stopSipRequestProcess() {
		// 停止抓取 SIP
		sipAccountResultHandler.removeCallbacks(sipAccountResultTimer);
	}

	/**
	 * Starts a fresh SIP request loop with a 1000 ms first delay; place is only logged.
	 */
	public void startSipRequestProcess(String place) {
		Log.w(getClass().getSimpleName(), "startSipRequestProcess:" + place);
		insternalStartSipRequestProcess(place, 1000);
	}

	/**
	 * Resets the loop before posting: cancels any pending attempt, marks the account as not ready
	 * and zeroes the counter. The first attempt then runs after the given delay.
	 */
	public void insternalStartSipRequestProcess(String place, long timer) {
		Log.d(getClass().getSimpleName(), "startSipRequestProcess place:" + place + " " + timer);
		// 開始啟動SIP
		stopSipRequestProcess();
		WebAgent.haveSipAccountReady = false;
		sipAccountResultTryCount = 0;
		sipAccountResultHandler.postDelayed(sipAccountResultTimer, timer);
	}

	/**
	 * Restarts the SIP request after a registration failure, with a delay that grows with the
	 * failure count. It resets haveSipAccountReady and the retry counter like any restart.
	 */
	public void getSipAccountOnRegFail(int registrationFailureCount, String place) {
		Log.i(getClass().getSimpleName(), "getSipAccountOnRegFail .... failed count is " + registrationFailureCount);

		// Delay by failure count: below 5 gives 3 s, 5 to 9 gives 10 s, 10 to 99 gives 30 s, and
		// 100 or more gives 120 s. A count of 7 waits 10 s; a count of 150 waits 120 s.
		long timer = 3000;
		if (registrationFailureCount < 5) {
			timer = 3 * 1000;
		} else if (registrationFailureCount < 10) {
			timer = 10 * 1000;
		} else if (registrationFailureCount < 30) {
			timer = 30 * 1000;
		} else if (registrationFailureCount < 100) {
			timer = 30 * 1000;
		} else {
			timer = 120 * 1000;
		}

		insternalStartSipRequestProcess(place, timer);
	}

	///////////////////////////////////////////////////////////////////////////////////////////

	public void callEmployee(String calleeEmpId) {
		// Starts a call to an employee. It sends the stored SIP user name as caller device and the
		// stored PBX site id as a string, without checking for -1.
		Log.d(getClass().getSimpleName(), "==============callEmployee");

		String loginSip = PreferencesUtil.getSipUserName(context);
		final long siteId = PreferencesUtil.getSipUsePbxSite(context);

		// The callee field name calleeEmplopyeeId is sent exactly as written; the server receives
		// that key.
		ActionObj action = new ActionObj("employee.makeCall");
		action.setValue("callerDeviceIds", loginSip);
		action.setValue("mySiteId", String.valueOf(siteId));

		action.setValue("calleeEmplopyeeId", calleeEmpId);
		sendAction(action);
	}

	/**
	 * PBX功能 -打電話
	 *
	 * @param destSiteId
	 * @param destNumber
	 */
	public void makeCall(String destSiteId, String destNumber) {
		// Same caller fields as callEmployee, but targets a site and number instead of an employee
		// id.
		Log.d(getClass().getSimpleName(), "==============callExt");

		String loginSip = PreferencesUtil.getSipUserName(context);
		final long siteId = PreferencesUtil.getSipUsePbxSite(context);

		ActionObj action = new ActionObj("employee.makeCall");
		action.setValue("callerDeviceIds", loginSip);
		action.setValue("mySiteId", String.valueOf(siteId));

		action.setValue("destSiteId", destSiteId);
		action.setValue("destNumber", destNumber);
		sendAction(action);
	}

	// 透過指定的話機設備撥號
	public void makeCallUsingHardhone(long destSiteId, String destNumber, long mySiteId, List<String> deviceIdList) {
		// Dials from the given hardware devices instead of the stored SIP account. Site ids are
		// sent as strings.
		Log.d(getClass().getSimpleName(), "==============callExt");

		ActionObj action = new ActionObj("employee.makeCall");
		// Device ids are comma-joined: ["101","102"] becomes "101,102".
		action.setValue("callerDeviceIds", String.join(",", deviceIdList));
		action.setValue("mySiteId", String.valueOf(mySiteId));
		action.setValue("destSiteId", String.valueOf(destSiteId));
		action.setValue("destNumber", destNumber);
		sendAction(action);
	}

	/**
	 * Hangs up the call whose reference id is currently in the static refCallId field.
	 */
	public void hangupCall(long mySiteId) {
		ActionObj action = new ActionObj("employee.hangupCall");
		action.setValue("callRefId", refCallId);
		action.setValue("mySiteId", String.valueOf(mySiteId));
		sendAction(action);
	}

	/**
	 * Sends a join request for a phone conference. The role, site and chat room identify the
	 * meeting.
	 */
	public void joinConference(String callerDeviceIds, String role, long siteId, String chatRoomId, String name, boolean isAutoAnswer) {
		Log.d(getClass().getSimpleName(), "==============joinConference 電話功能 ... 打電話加入一個電話會議meetme, 系統會先call回來再call去會議室 ....");

		ActionObj action = new ActionObj("conferenceRoom.joinConference");
		action.setValue("callerDeviceIds", callerDeviceIds);
		action.setValue("role", role);
		action.setValue("siteId", String.valueOf(siteId));
		action.setValue("chatRoomId", chatRoomId);
		action.setValue("name", name);
		// The boolean is sent as "Y" or "N" rather than true or false.
		action.setValue("isAutoAnswer", isAutoAnswer ? "Y" : "N");
		sendAction(action);
	}

	/**
	 * Looks up the dynamic conference room tied to a site and chat room; the site id is sent as a
	 * string.
	 */
	public void findDyncConfRoom(long siteId, String chatRoomId, String name) {
		ActionObj action = new ActionObj("conferenceRoom.findDynamicConfRoom");
		action.setValue("siteId", String.valueOf(siteId));
		action.setValue("chatRoomId", chatRoomId);
		action.setValue("name", name);
		sendAction(action);
	}

	public void joinChatRoom(String chatRoomId) {
		Log.d(getClass().getSimpleName(), "==============joinChatRoom");

		ActionObj action = new ActionObj("conferenceRoom.joinChatRoom");
		action.setValue("chatRoomId", chatRoomId);
		sendAction(action);
	}

	/**
	 * Sends the new photo string with paraNoReturn set to 1.
	 */
	public void changePersonalPhoto(String employeeAccount, String photoStr) {
		ActionObj action = new ActionObj("employee.changePersonalPhoto");
		action.setValue("employeeAccount", employeeAccount);
		action.setValue("photoString", photoStr);
		action.setValue("paraNoReturn", 1);
		sendAction(action);
	}

	public void deletePersonalRecord(String id) {
		ActionObj action = new ActionObj("record.deletePersonalRecord");
		action.setValue("id", id);
		sendAction(action);
	}

	public void deleteVoiceMessage(String id) {
		ActionObj action = new ActionObj("record.deleteVoiceMessage");
		action.setValue("id", id);
		sendAction(action);
	}

	/**
	 * Sends the timestamp stored under this query's own preference key, so the list can be limited
	 * to changes since then.
	 */
	public void listVoiceAndRecord() {
		long timestamp = PreferencesUtil.getTimeStamp(context, "record.listVoiceMessageAndPersonalReocrd.TimeStamp");
		ActionObj action = new ActionObj("record.listVoiceMessageAndPersonalReocrd");
		action.setValue("timeStamp", timestamp);
		sendAction(action);
	}

	public void listDeletedVoiceAndRecord() {
		long timestamp = PreferencesUtil.getTimeStamp(context, "record.getDeletedVMAndPRList.TimeStamp");
		ActionObj action = new ActionObj("record.getDeletedVMAndPRList");
		action.setValue("timeStamp", timestamp);
		sendAction(action);
	}

	/**
	 * 員工功能(變更電話密碼)
	 */
	public void changePassword(String password) {
		// A blank password is left out of the payload, but the action is still sent; a non-blank
		// one is trimmed first.
		ActionObj action = new ActionObj("employee.updatePassword");
		if (TextUtils.isNotBlank(password)) {
			action.setValue("password", password.trim());
		}
		sendAction(action);
	}

	/**
	 * 會議功能(修改會議室名稱)
	 */
	public void changeConferenceRoomName(Long roomId, String conferenceRoomName) {
		// Each field is optional: a null roomId or blank name is omitted, while the action is
		// still sent.
		ActionObj action = new ActionObj("conferenceRoom.modifyConferenceRoomName");
		if (roomId != null) {
			action.setValue("roomId", roomId.longValue());
		}
		if (TextUtils.isNotBlank(conferenceRoomName)) {
			action.setValue("name", conferenceRoomName.trim());
		}
		sendAction(action);
	}

	/**
	 * 會議功能(離開會議室)
	 */
	public void leaveConference(Long roomId) {
		// A null roomId sends the action without any room field.
		ActionObj action = new ActionObj("conferenceRoom.leaveConference");
		if (roomId != null) {
			action.setValue("roomId", roomId.longValue());
		}
		sendAction(action);
	}

	/**
	 * 系統功能(語言地區)
	 */
	public void changeLocale(Locale locale) {
		// Sends the two parts of the locale separately; Locale.TAIWAN becomes language "zh" and
		// country "TW".
		ActionObj action = new ActionObj("system.changeLocale");
		action.setValue("localeLanguage", locale.getLanguage());
		action.setValue("localeCountry", locale.getCountry());
		sendAction(action);
	}

	/**
	 * 系統功能(get company name)
	 */
	public void getCompanyName() {
		ActionObj action = new ActionObj("employee.getCompanyName");
		sendAction(action);
	}

	/**
	 * 系統功能(verify pin code)
	 */
	public void verifyConferenceRoomPinCode(long roomId, String pinCode) {
		// Sends the pin code together with the room id, unchecked against -1.
		ActionObj action = new ActionObj("conferenceRoom.verifyConferenceRoomPinCode");
		action.setValue("pinCode", pinCode);
		action.setValue("roomId", roomId);
		sendAction(action);
	}

	/**
	 * 系統功能(取得會議室成員)
	 */
	public void getConferenceRoomMemberList(long roomId) {
		ActionObj action = new ActionObj("conferenceRoom.getMemberList");
		action.setValue("roomId", roomId);
		sendAction(action);
	}

	/**
	 * 員工功能(update personal phone : mobileBiz, mobilePrivate)
	 */
	public void updatePersonalPhones(String phones) {
		// The phones argument must be a JSON array string. If parsing fails, the error is logged
		// and the action is still sent without phones.
		ActionObj action = new ActionObj("employee.updatePersonalPhonesNew");
		try {
			action.setValue("phones", new JSONArray(phones));
		} catch (JSONException e) {
			Log.e(WebConnectionImpl.class.getSimpleName(), "updatePersonalPhones ", e);
		}
		sendAction(action);
	}

	/**
	 * 員工功能(update personal gender)
	 */
	public void updatePersonalGender(int gender) {
		ActionObj action = new ActionObj("employee.updatePersonalGender");
		action.setValue("gender", gender);
		sendAction(action);
	}

	/**
	 * 員工功能(update personal birthday)
	 */
	public void updatePersonalBirthday(String birthday) {
		ActionObj action = new ActionObj("employee.updatePersonalBirthday");
		action.setValue("birthday", birthday);
		sendAction(action);
	}

	/**
	 * 員工功能(update personal hide birthday)
	 */
	public void updatePersonalBirthdayHideType(int type) {
		ActionObj action = new ActionObj("employee.updatePersonalBirthdayHideType");
		action.setValue("birthdayHideType", type);
		sendAction(action);
	}

	/**
	 * 員工功能(get App Deviceinfo)
	 */
	public void getDeviceInfo() {
		ActionObj action = new ActionObj("employee.getDeviceInfosAllSite");
		sendAction(action);
	}

	/**
	 * 員工功能(update App Deviceinfo)
	 */
	public void updateDeviceInfo(String deviceinfo) {
		// The device info string is parsed as a JSON array under "sites". On failure the action
		// goes out without it.
		ActionObj action = new ActionObj("employee.updateDeviceInfosAllSite");
		try {
			action.setValue("sites", new JSONArray(deviceinfo));
		} catch (JSONException e) {
			Log.e(WebConnectionImpl.class.getSimpleName(), "updatePersonalPhones ", e);
		}
		sendAction(action);
	}

	public void getRingSite() {
		ActionObj action = new ActionObj("employee.getRingSite");
		sendAction(action);
	}

	/**
	 * 聯絡人功能(新增)
	 */
	public void addExternalContact(String name, String phones, String company, String organization, String title, String birthday, String email, String photoStr) {
		// Creates an external contact. name is always sent. phones is sent as an empty array when
		// blank, and left out only when the string is not a valid JSON array. The other fields are
		// trimmed and added only when not blank.
		ActionObj action = new ActionObj("contact.addContactInfoNew");
		action.setValue("name", name);
		JSONArray phoneNumber = null;
		try {
			if (TextUtils.isNotBlank(phones)) {
				phoneNumber = new JSONArray(phones.trim());
			} else {
				phoneNumber = new JSONArray();
			}
			action.setValue("phones", phoneNumber);
		} catch (JSONException e) {
			Log.e(WebConnectionImpl.class.getSimpleName(), "ERROR: " + e.getLocalizedMessage(), e);
		}
		if (TextUtils.isNotBlank(company)) {
			action.setValue("company", company.trim());
		}
		if (TextUtils.isNotBlank(organization)) {
			action.setValue("organization", organization.trim());
		}
		if (TextUtils.isNotBlank(title)) {
			action.setValue("title", title.trim());
		}
		if (TextUtils.isNotBlank(birthday)) {
			action.setValue("birthDayStr", birthday.trim());
		}
		if (TextUtils.isNotBlank(email)) {
			action.setValue("email", email.trim());
		}
		if (TextUtils.isNotBlank(photoStr)) {
			action.setValue("photoString", photoStr.trim());
		}

		sendAction(action);
	}

	/**
	 * 聯絡人功能(修改)
	 */
	public void modifyExternalContact(long id, String name, String phones, String company, String organization, String title, String birthday, String email) {
		// Unlike add, blank company, organization, title and email are sent as empty strings, not
		// omitted. Blank name and birthday are omitted, and phones follows the same array rules as
		// add.
		ActionObj action = new ActionObj("contact.modifyContactInfoNew");
		action.setValue("contactId", id);
		if (TextUtils.isNotBlank(name)) {
			action.setValue("name", name.trim());
		}
		JSONArray phoneNumber = null;
		try {
			if (TextUtils.isNotBlank(phones)) {
				phoneNumber = new JSONArray(phones.trim());
			} else {
				phoneNumber = new JSONArray();
			}
			action.setValue("phones", phoneNumber);
		} catch (JSONException e) {
			Log.e(WebConnectionImpl.class.getSimpleName(), "ERROR: " + e.getLocalizedMessage(), e);
		}
		if (TextUtils.isNotBlank(company)) {
			action.setValue("company", company.trim());
		} else {
			action.setValue("company", "");
		}
		if (TextUtils.isNotBlank(organization)) {
			action.setValue("organization", organization.trim());
		} else {
			action.setValue("organization", "");
		}
		if (TextUtils.isNotBlank(title)) {
			action.setValue("title", title.trim());
		} else {
			action.setValue("title", "");
		}
		if (TextUtils.isNotBlank(birthday)) {
			action.setValue("birthDayStr", birthday.trim());
		}
		if (TextUtils.isNotBlank(email)) {
			action.setValue("email", email.trim());
		} else {
			action.setValue("email", "");
		}
		sendAction(action);
	}

	/**
	 * 聯絡人功能(查詢我的聯絡人清單)
	 */
	public void queryExternalContactList() {
		// Skipped entirely when noQueryExternalContactList is set. Otherwise the request carries
		// the stored timestamp for this list.
		if (noQueryExternalContactList == false) {
			long timestamp = PreferencesUtil.getTimeStamp(context, "contact.getMyContactList.TimeStamp");
			ActionObj action = new ActionObj("contact.getMyContactList");
			action.setValue("timeStamp", timestamp);
			sendAction(action);
		}
	}

	/**
	 * 聯絡人功能(修改個人相片)
	 */
	public void changeExternalContactPhoto(long contactId, String photoStr) {
		// Sends the photo for a contact id with paraNoReturn set to 1, the same pattern as
		// changePersonalPhoto.
		ActionObj action = new ActionObj("contact.changePersonalPhoto");
		action.setValue("contactId", contactId);
		action.setValue("photoString", photoStr);
		action.setValue("paraNoReturn", 1);
		sendAction(action);
	}

	/**
	 * 聯絡人功能(刪除個人聯絡人)
	 */
	public void deleteExternalContact(String contactIds) {
		// contactIds is passed through as given, so the caller supplies the complete id list in
		// one string.
		ActionObj action = new ActionObj("contact.deleteContactInfo");
		action.setValue("contactIds", contactIds);
		sendAction(action);
	}

	/**
	 * 群組功能(新增群組)
	 */
	public void addGroupInfo(String name, String members) {
		// members is first set as the raw string and then replaced by a parsed JSON array. If
		// parsing fails, the raw string stays; a blank string is replaced by an empty array.
		ActionObj action = new ActionObj("group.addGroupInfo");
		action.setValue("name", name);
		action.setValue("members", members);
		if (TextUtils.isNotBlank(members)) {
			try {
				action.setValue("members", new JSONArray(members.trim()));
			} catch (JSONException e) {
				Log.e(WebConnectionImpl.class.getSimpleName(), "ERROR: " + e.getLocalizedMessage(), e);
			}
		} else {
			action.setValue("members", new JSONArray());
		}
		sendAction(action);
	}

	/**
	 * 群組功能(修改群組成員)
	 */
	public void modifyGroupInfo(long groupId, String name, String members) {
		// Same member handling as addGroupInfo, except that blank members are not replaced by an
		// empty array and remain the raw value.
		ActionObj action = new ActionObj("group.modifyGroupInfo");
		action.setValue("groupId", groupId);
		action.setValue("name", name);
		action.setValue("members", members);
		if (TextUtils.isNotBlank(members)) {
			try {
				action.setValue("members", new JSONArray(members.trim()));
			} catch (JSONException e) {
				Log.e(WebConnectionImpl.class.getSimpleName(), "ERROR: " + e.getLocalizedMessage(), e);
			}
		}
		sendAction(action);
	}

	/**
	 * Computes the new member list for the named group and sends it with modifyGroupInfo. This
	 * overload sends even when the group id lookup fails.
	 */
	public void addContactToGroup(String groupName, List<String> ids, int type) {
		long groupId = ContactManager.getGroupIdByName(context, groupName);
		String members = ContactManager.getAddMembers(context, groupName, ids, type);
		modifyGroupInfo(groupId, groupName, members);
	}

	public void addContactToGroup(String groupName, String id, int type) {
		long groupId = ContactManager.getGroupIdByName(context, groupName);
		// The single-id overload sends nothing and logs when the group name has no id (a negative
		// value).
		if (groupId >= 0) {

			String members = ContactManager.getAddMembers(context, groupName, id, type);

			modifyGroupInfo(groupId, groupName, members);
		} else {
			Log.e(getClass().getSimpleName(), "can't find group name:" + groupName);
		}
	}

	/**
	 * Computes the member list without the given id and sends it through modifyGroupInfo under the
	 * looked-up group id.
	 */
	public void removeContactFromGroup(String groupName, String id, int type) {
		long groupId = ContactManager.getGroupIdByName(context, groupName);

		String members = ContactManager.getRemoveMembers(context, groupName, id, type);

		modifyGroupInfo(groupId, groupName, members);
	}

	/**
	 * Favorites are an ordinary group named "My favorites". Adding or removing goes through the
	 * group member update with the caller's type.
	 */
	public void addFavorite(String id, int type) {
		addContactToGroup("My favorites", id, type);
	}

	public void removeFavorite(String id, int type) {
		removeContactFromGroup("My favorites", id, type);
	}

	/**
	 * Chat rooms are tracked in the group "My chat rooms", always with type 3.
	 */
	public void addMychatRoom(String id) {
		addContactToGroup("My chat rooms", id, 3);
	}

	public void removeMyChatRoom(String id) {
		removeContactFromGroup("My chat rooms", id, 3);
	}

	/**
	 * 群組功能(刪除群組)
	 */
	public void deleteGroupByName(String groupName) {
		// The group id looked up by name is sent as a string, without checking whether the lookup
		// found a group.
		long groupId = ContactManager.getGroupIdByName(context, groupName);
		ActionObj action = new ActionObj("group.deleteGroupInfo");
		action.setValue("groupIds", String.valueOf(groupId));
		sendAction(action);
	}

	/*
	 * *** 群組功能(查詢我的群組清單)
	 */
	public void queryGroupList() {
		// Requests the caller's groups changed since the timestamp stored under this query's
		// preference key.
		long timestamp = PreferencesUtil.getTimeStamp(context, "group.getMyGroupList.20150921.TimeStamp");
		ActionObj action = new ActionObj("group.getMyGroupList");
		action.setValue("timeStamp", timestamp);
		sendAction(action);
	}

	///////////////////////////////////////////////////////////////////////////////////////////

	public void getVoiceConfig() {
		ActionObj action = new ActionObj("employee.getVoiceConfig");
		sendAction(action);
	}

	/**
	 * Reads the voice settings from a JSON object, checks the password and sends one update. For
	 * each forwarding rule, the type id (default 0) is always sent, while the site id is sent only
	 * if not -1 and the number only if present. languageId, the email flag and the DND flag are
	 * always sent, using -1, false and false when missing.
	 */
	public void updateVoiceConfigNew(JSONObject data) {
		int allType = data.optInt("allAutoTransferRuleTypeId", 0);
		long allSiteId = data.optLong("allAutoTransferRuleSiteId", -1);
		String allNumber = data.optString("allAutoTransferRuleNumber", null);

		int busyType = data.optInt("busyAutoTransferRuleTypeId", 0);
		long busySiteId = data.optLong("busyAutoTransferRuleSiteId", -1);
		String busyNumber = data.optString("busyAutoTransferRuleNumber", null);

		int noAnswerType = data.optInt("noAnswerAutoTransferRuleTypeId", 0);
		long noAnswerSiteId = data.optLong("noAnswerAutoTransferRuleSiteId", -1);
		String noAnswerNumber = data.optString("noAnswerAutoTransferRuleNumber", null);

		int languageId = data.optInt("languageId", -1);
		boolean recemail = data.optBoolean("subscribeRecEmailFlag", false);
		boolean dndflag = data.optBoolean("dndFlag", false);
		String password = data.optString("voicePassword", null);
		// A non-digit password, for example "12a4", is rejected and nothing is sent. A blank one
		// is left out of the payload, so no password is set.
		if (TextUtils.isNotBlank(password) && !TextUtils.isDigitsOnly(password)) {
			Log.e(getClass().getSimpleName(), "updateVoiceConfigNew: voicePassword must be digits only");
			return;
		}

		ActionObj action = new ActionObj("employee.updateVoiceConfigNew");
		action.setValue("allAutoTransferRuleTypeId", allType);
		if (allSiteId != -1) {
			action.setValue("allAutoTransferRuleSiteId", allSiteId);
		}
		if (allNumber != null) {
			action.setValue("allAutoTransferRuleNumber", allNumber);
		}
		action.setValue("busyAutoTransferRuleTypeId", busyType);
		if (busySiteId != -1) {
			action.setValue("busyAutoTransferRuleSiteId", busySiteId);
		}
		if (busyNumber != null) {
			action.setValue("busyAutoTransferRuleNumber", busyNumber);
		}
		action.setValue("noAnswerAutoTransferRuleTypeId", noAnswerType);
		if (noAnswerSiteId != -1) {
			action.setValue("noAnswerAutoTransferRuleSiteId", noAnswerSiteId);
		}
		if (noAnswerNumber != null) {
			action.setValue("noAnswerAutoTransferRuleNumber", noAnswerNumber);
		}
		// languageId is sent even when it fell back to -1.
		action.setValue("languageId", languageId);
		action.setValue("subscribeRecEmailFlag", recemail);
		action.setValue("dndFlag", dndflag);
		if (TextUtils.isNotBlank(password)) {
			action.setValue("voicePassword", password);
		}
		sendAction(action);
	}

	public void getLanguageList() {
		ActionObj action = new ActionObj("system.getVoiceLanguageList");
		sendAction(action);
	}

	/**
	 * Returns the boolean from sendTextMessage, unlike sendAction, which discards it; disableDND
	 * and recallChatMessage do the same.
	 */
	public boolean enableDND() {
		ActionObj action = new ActionObj("employee.setDNDFlagOn");
		return sendActionResponse(action);
	}

	public boolean disableDND() {
		ActionObj action = new ActionObj("employee.setDNDFlagOff");
		return sendActionResponse(action);
	}

	/**
	 * Identifies the device by id together with its site.
	 */
	public void deleteDevice(long siteId, String deviceId) {
		ActionObj action = new ActionObj("employee.deleteDevice");
		action.setValue("deviceId", deviceId);
		action.setValue("siteId", siteId);
		sendAction(action);
	}

	public String getLogingFailMsg() {
		return logingFailMsg;
	}

	public void getCustomerInfo(String customerAccount) {
		ActionObj action = new ActionObj("customer.getCustomerInfo");
		action.setValue("customerAccount", customerAccount);
		sendAction(action);
	}

	/**
	 * Refreshes only customers already stored locally. With no stored ids nothing is sent;
	 * otherwise the ids and this list's stored timestamp are sent.
	 */
	public void getCustomerInfoList() {
		Set<Long> customerIds = UCDBCustomer.getCustomerIds(context);
		if ((customerIds == null) || (customerIds.size() == 0)) {
			return;
		}

		long timestamp = PreferencesUtil.getTimeStamp(context, "customer.getCustomerList.TimeStamp");

		ActionObj action = new ActionObj("customer.getCustomerInfoList");
		action.setValue("timeStamp", timestamp);
		action.setValue("customerIds", CommonUtil.longSetToString(customerIds));
		sendAction(action);
	}

	public void updateCustomerLevel(String customerAccount, int level) {
		ActionObj action = new ActionObj("customer.updateCustomerLevel");
		action.setValue("customerAccount", customerAccount);
		action.setValue("level", level);
		sendAction(action);
	}

	public void getCustomerHistoryLog(String customerAccount, String sessionId) {
		ActionObj action = new ActionObj("customer.getCustomerHistoryLog");
		action.setValue("customerAccount", customerAccount);
		action.setValue("sessionId", sessionId);
		sendAction(action);
	}

	public void getCustomerServiceCategory() {
		ActionObj action = new ActionObj("customer.getServiceCategory");
		sendAction(action);
	}

	/**
	 * Closes a customer service session with a category id and a free-text comment.
	 */
	public void setCustomerServiceDone(String customerAccount, long categoryId, String comment) {
		ActionObj action = new ActionObj("customer.serviceDone");
		action.setValue("customerAccount", customerAccount);
		action.setValue("categoryId", categoryId);
		action.setValue("comment", comment);
		sendAction(action);
	}

	/**
	 * Hands the customer to another receiver id, with the same category and comment fields as
	 * setCustomerServiceDone.
	 */
	public void setCustomerManualTransfer(String customerAccount, long receiverId, long categoryId, String comment) {
		ActionObj action = new ActionObj("customer.manualTransfer");
		action.setValue("customerAccount", customerAccount);
		action.setValue("receiverId", receiverId);
		action.setValue("categoryId", categoryId);
		action.setValue("comment", comment);
		sendAction(action);
	}

	/**
	 * 更新PBX Site ID
	 */
	public void updateLoginSite() {
		// The site id is sent as a string, and only once a PBX site has been stored.
		final long mySiteId = PreferencesUtil.getSipUsePbxSite(context);
		if (mySiteId == -1) {
			// if site id was not gotten, do nothing.
			return;
		}
		ActionObj action = new ActionObj("employee.updateLoginSite");
		action.setValue("loginSiteId", String.valueOf(mySiteId));
		sendAction(action);
	}

	/**
	 * 更新PBX Sip Account
	 */
	public void updateLoginSip() {
		// Nothing is sent while no SIP user name is stored.
		String sipAccount = PreferencesUtil.getSipUserName(context);
		if (TextUtils.isBlank(sipAccount)) {

			return;
		}
		ActionObj action = new ActionObj("employee.updateLoginSip");
		action.setValue("loginSip", sipAccount);
		sendAction(action);
	}

	/**
	 * Convert MultiChat custom field prop to json format string.
	 *
	 * @param props
	 * @return
	 */
	private String convertPropToJsonStr(Map<String, Object> props) {
		// Flattens a property map into a JSON object whose values are all strings; {"latitude":
		// 25.03} becomes {"latitude":"25.03"}. A null map gives "{}", and a failed put is printed
		// and skipped.
		JSONObject obj = new JSONObject();
		if (props != null) {
			for (String key : props.keySet()) {
				Object value = props.get(key);
				try {
					obj.put(key, value.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return obj.toString();
	}

	/**
	 * 傳送訊息已被閱讀通知
	 */
	public void sendDisplayedMessageNotification(String fromJID, String packetId) {
		// Reports that a message packet from the given JID was displayed.
		ActionObj action = new ActionObj("chat.sendMsgDisplayedNotification");
		action.setValue("fromJid", fromJID);
		action.setValue("packetId", packetId);
		sendAction(action);
	}

	/**
	 * Member JIDs are sent as one JSON array string built by CommonUtil.getJSONArrayString.
	 */
	public void removeRoomMembers(String roomJID, Collection<String> memberJIDs) {
		ActionObj action = new ActionObj("multiChat.removeRoomMembers");
		action.setValue("roomJid", roomJID);
		action.setValue("memberJids", CommonUtil.getJSONArrayString(memberJIDs));
		sendAction(action);
	}

	public void inviteRoomParticipants(String roomJID, List<String> participantJIDs) {
		ActionObj action = new ActionObj("multiChat.inviteRoomParticipants");
		action.setValue("roomJid", roomJID);
		action.setValue("participantJids", CommonUtil.getJSONArrayString(participantJIDs));
		sendAction(action);
	}

	public void changeRoomSubject(String roomJID, String subject) {
		ActionObj action = new ActionObj("multiChat.changeRoomSubject");
		action.setValue("roomJid", roomJID);
		action.setValue("subject", subject);
		sendAction(action);
	}

	public void exitRoom(String roomJID) {
		ActionObj action = new ActionObj("multiChat.exitRoom");
		action.setValue("roomJid", roomJID);
		sendAction(action);
	}

	/**
	 * Gets a request id from ChatRoomManager, sends it with the creation request and returns it,
	 * so the caller can match the later reply to this request.
	 */
	public String createChatRoom(String subject, List<String> participantJids) {
		Log.d(getClass().getSimpleName(), "createChatRoom subject:" + subject + ", participantJids:" + participantJids);

		String requestId = ChatRoomManager.getRequestId(context);

		ActionObj action = new ActionObj("multiChat.createChatRoom");
		action.setValue("requestId", requestId);
		action.setValue("subject", subject);
		action.setValue("participantJids", CommonUtil.getJSONArrayString(participantJids));
		sendAction(action);
		return requestId;
	}

	public void getChatEventBeginTime() {
		ActionObj action = new ActionObj("chat.getChatEventBeginTime");
		sendAction(action);
	}

	/**
	 * Sends the number of days back, for the server to work out the oldest chat event id to keep.
	 */
	public void calculateOldestChatEventId(long daysAgo) {
		ActionObj action = new ActionObj("employee.calculateOldestChatEventId");
		action.setValue("days", daysAgo);
		sendAction(action);
	}

	/**
	 * Pages backward from the given event id: 500 events per page with the lite action when lite
	 * event logs are enabled, otherwise 20 events with the full action.
	 */
	public void getOldChatEventByEventId(long lastChatEventId) {
		boolean liteReady = PreferencesUtil.isLiteEventLogEnabled(context);

		ActionObj action = new ActionObj(liteReady ? "chat.getOldChatEventLite" : "chat.getOldChatEvent");
		action.setValue("lastChatEventId", lastChatEventId);
		action.setValue("pageSize", (liteReady ? 500 : 20));
		sendAction(action);
	}

	/**
	 * Fetches full details for several events in one request, ids joined by
	 * CommonUtil.longSetToString.
	 */
	public void getOldChatEventDetailsByEventIds(Set<Long> chatEventIds) {
		ActionObj action = new ActionObj("chat.getChatEventList");
		action.setValue("ids", CommonUtil.longSetToString(chatEventIds));
		sendAction(action);
	}

	public void getRefChatEventDetailsByPacketId(String packetId) {
		ActionObj action = new ActionObj("chat.getRefChatEventList");
		action.setValue("packetId", packetId);
		sendAction(action);
	}

	public void queryLoginDeviceList() {
		ActionObj action = new ActionObj("employee.getLoginDeviceList");
		sendAction(action);
	}

	/**
	 * Wraps the single id in a set so it goes out in the same JSON array field used for several
	 * devices.
	 */
	public void removeLoginDeviceById(String uniqueDeviceId) {
		ActionObj action = new ActionObj("employee.removeLoginDeviceList");
		HashSet<String> set = new HashSet<String>();
		set.add(uniqueDeviceId);
		action.setValue("deviceUniqueIdList", CommonUtil.getJSONArrayString(set));
		sendAction(action);

	}

	/**
	 * Turning notices back on removes the room from the server's filter list. noPromptResult is
	 * added only when noPrompt is true, as the string "true".
	 */
	public void enableChatRoomNotice(String jid, boolean noPrompt) {
		ActionObj action = new ActionObj("chat.removeChatRoomFilter");
		action.setValue("Jid", jid);
		if (noPrompt) {
			action.setValue("noPromptResult", "true");
		}
		sendAction(action);
	}

	/**
	 * Turning notices off adds the room to the server's filter list, which
	 * getDisableChatRoomNoticeList reads back.
	 */
	public void disableChatRoomNotice(String jid) {
		ActionObj action = new ActionObj("chat.addChatRoomFilter");
		action.setValue("Jid", jid);
		sendAction(action);
	}

	public void getDisableChatRoomNoticeList() {
		ActionObj action = new ActionObj("chat.getChatRoomFilterList");
		sendAction(action);
	}

	/**
	 * JIDs of rooms already fetched during the old-event sync. getOneRoomSync checks it to skip
	 * repeat requests, and reportSyncDone and clearSyncRoomInfo empty it. The set is backed by a
	 * ConcurrentHashMap, so threads can add and check JIDs at the same time.
	 */
	public Set<String> oldEventRoomSyncSet = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

	/**
	 * Empties the room set once sync finishes. After that, getOneRoomSync no longer consults it,
	 * because the sync-done preference bypasses the check.
	 */
	public void reportSyncDone() {
		oldEventRoomSyncSet.clear();
	}

	public void clearSyncRoomInfo() {
		Log.d(WebAgent.class.getSimpleName(), "clearSyncRoomInfo----------------- ALL");
		oldEventRoomSyncSet.clear();
	}

	public void clearSyncRoomInfo(String roomJID) {
		Log.d(WebAgent.class.getSimpleName(), "clearSyncRoomInfo----------------- roomJID:" + roomJID);
		oldEventRoomSyncSet.remove(roomJID);
	}

	/**
	 * Records a room only while the old-event sync preference reports not done. After sync, calls
	 * change nothing.
	 */
	public void reportOneRoomInfoGot(String roomJID) {
		// 在Sync過程中紀錄, 以避免後續不必要的要求
		if (!PreferencesUtil.isSyncOldChatEventDone(context)) {
			Log.d(WebAgent.class.getSimpleName(), "reportOneRoomInfoGot----------------- roomJID:" + roomJID);
			oldEventRoomSyncSet.add(roomJID);
		}
	}

	/**
	 * Counts skipped getOneRoomSync requests; it is used only in the skip log line.
	 */
	int skipCount;

	/**
	 * A room is fetched when sync is already done or when the room was not yet recorded during
	 * sync. A remote mark is added first, then the room is requested with forSync set; a recorded
	 * room during sync is skipped.
	 */
	public void getOneRoomSync(String roomJID) {
		// 在Sync過程中, oldEventRoomSyncSet.contains(roomJID) 記錄, 以避免後續不必要的要求
		if (PreferencesUtil.isSyncOldChatEventDone(context) || !oldEventRoomSyncSet.contains(roomJID)) {
			UCDBRemoteMark.addSyncChatRoomRemoteMark(UCChatClient.context, roomJID);
			getOneRoomNew(roomJID, true);
		} else {
			Log.d(WebAgent.class.getSimpleName(), "getOneRoomSync skip----------------- roomJID:" + roomJID + ", skipCount:" + (skipCount++));
		}
	}

	// 強制重抓
	public void getOneRoomReSync(String roomJID) {
		// Always requests the room with forSync, ignoring oldEventRoomSyncSet and adding no remote
		// mark.
		getOneRoomNew(roomJID, true);
	}

	/**
	 * Sends one or two requests depending on a preference. When room info does not include
	 * members, the member list is requested separately right after the room.
	 */
	private void getOneRoomNew(String roomJID, boolean sync) {
		Log.d(WebAgent.class.getSimpleName(), "----------------- getOneRoomNew jid:" + roomJID + " " + ClassUtil.getCallingMethod());
		boolean oneRoomHasMembers = PreferencesUtil.isOneRoomNewHasMembers(context);

		if (!oneRoomHasMembers) {
			// 成員需另外要求
			getOneRoomNewLocal(roomJID, sync); // for ChatroomInfo
			getRoomMembersNewLocal(roomJID, sync); // for ChatroomInfo members
		} else {
			getOneRoomNewLocal(roomJID, sync); // for ChatroomInfo
		}

	}

	/**
	 * forSync is added only when sync is true; otherwise the field is absent rather than false.
	 */
	private void getRoomMembersNewLocal(String roomJID, boolean sync) {
		ActionObj action = new ActionObj("multiChat.getRoomMembersNew");
		action.setValue("roomJid", roomJID);
		if (sync) {
			action.setValue("forSync", sync);
		}
		sendAction(action);
	}

	/**
	 * forSync is added only when true, as in getRoomMembersNewLocal.
	 */
	private void getOneRoomNewLocal(String roomJID, boolean sync) {
		ActionObj action = new ActionObj("multiChat.getOneRoomNew");
		action.setValue("roomJid", roomJID);
		if (sync) {
			action.setValue("forSync", sync);
		}
		sendAction(action);
	}

	/**
	 * Requests rooms changed since the timestamp stored under this query's preference key.
	 */
	public void getRoomsForUpdate() {
		long timestamp = PreferencesUtil.getTimeStamp(context, "contact.getChatRoomInfo.TimeStamp");
		ActionObj action = new ActionObj("multiChat.getRooms");
		action.setValue("timeStamp", timestamp);
		sendAction(action);
	}

	/**
	 * The long overload sends a single id as a string. The String overload below passes a
	 * caller-built list through unchanged.
	 */
	public void markChatEventAsRead(long chatEventId) {
		ActionObj action = new ActionObj("chat.makeChatEventRead");
		action.setValue("chatEventIds", String.valueOf(chatEventId));
		sendAction(action);
	}

	public void markChatEventAsRead(String chatEventIds) {
		ActionObj action = new ActionObj("chat.makeChatEventRead");
		action.setValue("chatEventIds", chatEventIds);
		sendAction(action);
	}

	/**
	 * Same single-id and preformatted-list pair as markChatEventAsRead, for the played state.
	 */
	public void markChatEventAsPlayed(long chatEventId) {
		ActionObj action = new ActionObj("chat.makeChatEventPlayed");
		action.setValue("chatEventIds", String.valueOf(chatEventId));
		sendAction(action);
	}

	public void markChatEventAsPlayed(String chatEventIds) {
		ActionObj action = new ActionObj("chat.makeChatEventPlayed");
		action.setValue("chatEventIds", chatEventIds);
		sendAction(action);
	}

	/**
	 * The ids string is sent as given; markPersonalRecordAsRead follows the same pattern.
	 */
	public void markVoicemailAsRead(String ids) {
		ActionObj action = new ActionObj("record.updateReadStatusForVoiceMessage");
		action.setValue("ids", ids);
		sendAction(action);
	}

	public void markPersonalRecordAsRead(String ids) {
		ActionObj action = new ActionObj("record.updateReadStatusForPersonalRecord");
		action.setValue("ids", ids);
		sendAction(action);
	}

	/**
	 * Joins two existing calls, identified by their SIP call ids, into a transfer.
	 */
	public void makeTwoStepTransfer(String sipCallId1, String sipCallId2) {
		ActionObj action = new ActionObj("phone.makeTwoStepTransfer");
		action.setValue("sipCallId1", sipCallId1);
		action.setValue("sipCallId2", sipCallId2);
		sendAction(action);
	}

	/**
	 * Parks the call identified by the given SIP call id.
	 */
	public void parkCall(String sipCallId1) {
		ActionObj action = new ActionObj("phone.parkCall");
		action.setValue("sipCallId1", sipCallId1);
		sendAction(action);
	}

	/**
	 * The JID set is always sent. The chat room id is sent trimmed when not blank, and each SIP
	 * call id only when not null.
	 */
	public void makeThreeWayCalling(String chatRoomId, Set<String> jidSet, String sipCallId1, String sipCallId2, String sipCallId3) {
		ActionObj action = new ActionObj("phone.makeThreeWayCalling");
		if (TextUtils.isNotBlank(chatRoomId)) {
			action.setValue("chatRoomId", chatRoomId.trim());
		}
		action.setValue("jids", CommonUtil.strSetToString(jidSet));
		if (sipCallId1 != null) {
			action.setValue("sipCallId1", sipCallId1);
		}
		if (sipCallId2 != null) {
			action.setValue("sipCallId2", sipCallId2);
		}
		if (sipCallId3 != null) {
			action.setValue("sipCallId3", sipCallId3);
		}
		sendAction(action);
	}

	/**
	 * Adds an existing call to the room's conference when a SIP call id is given; otherwise only
	 * the room id is sent.
	 */
	public void makeInviteConference(String chatRoomId, String sipCallId1) {
		ActionObj action = new ActionObj("phone.makeInviteConference");
		action.setValue("chatRoomId", chatRoomId);
		if (sipCallId1 != null) {
			action.setValue("sipCallId1", sipCallId1);
		}
		sendAction(action);
	}

	// 與黑名單相關
	public void addPhoneNumToOutboundBlackList(String phoneNum, String reason) {
		// Outbound and inbound blacklists use separate actions; the inbound one uses
		// phone.addPhoneNumToBlackList.
		ActionObj action = new ActionObj("phone.addPhoneNumToOutboundBlackList");
		action.setValue("phoneNum", phoneNum);
		action.setValue("reason", reason);
		sendAction(action);
	}

	// 與黑名單相關
	public void addPhoneNumToInboundBlackList(String phoneNum, String reason) {
		ActionObj action = new ActionObj("phone.addPhoneNumToBlackList");
		action.setValue("phoneNum", phoneNum);
		action.setValue("reason", reason);
		sendAction(action);
	}

	/**
	 * Attaches the stored PBX site id as a number and the line info as JSON. If converting the
	 * line info fails, the request goes out without it.
	 */
	public void checkRecentCallRecords(String phoneNum, PhoneLineInfo lineInfo) {
		ActionObj action = new ActionObj("phone.checkRecentCallRecords");
		action.setValue("phoneNum", phoneNum);
		long mySiteId = PreferencesUtil.getSipUsePbxSite(context);
		action.setValue("mySiteId", mySiteId);
		try {
			action.setLineInfoObj(lineInfo.convertToJson());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sendAction(action);
	}

	/**
	 * -1 marks a missing event id, so nothing is sent for it.
	 */
	public void deleteChatEvent(long chatEventId) {
		if (chatEventId == -1)
			return;

		ActionObj action = new ActionObj("chat.deleteChatEvent");
		action.setValue("chatEventIds", String.valueOf(chatEventId));
		sendAction(action);
	}

	/**
	 * Deletes several events in one action, ids joined by CommonUtil.longSetToString.
	 */
	public void deleteChatEvent(Set<Long> chatEventIdAry) {
		ActionObj action = new ActionObj("chat.deleteChatEvent");
		action.setValue("chatEventIds", CommonUtil.longSetToString(chatEventIdAry));
		sendAction(action);
	}

	/**
	 * Deletes every event of one room; deleteChatEventsByUserJid below does the same for one user.
	 */
	public void deleteChatEventsByRoomJid(String roomJid) {
		ActionObj action = new ActionObj("chat.deleteChatEventByRoomJid");
		action.setValue("roomJid", roomJid);
		sendAction(action);
	}

	public void deleteChatEventsByUserJid(String userJid) {
		ActionObj action = new ActionObj("chat.deleteChatEventByUserJid");
		action.setValue("userJid", userJid);
		sendAction(action);
	}

	public void getDeletedGroupList() {
		long timestamp = PreferencesUtil.getTimeStamp(context, "contact.getDeletedGroupList.TimeStamp");
		ActionObj action = new ActionObj("group.getDeletedGroupList");
		action.setValue("timeStamp", timestamp);
		sendAction(action);
	}

	/**
	 * Requests reader info changed since the timestamp stored under this query's key.
	 */
	public void getChatMessageReaderInfo() {
		long timestamp = PreferencesUtil.getTimeStamp(context, "contact.getChatMessageReaderInfo.TimeStamp");
		ActionObj action = new ActionObj("chat.getChatMessageReaderInfoByTimeStamp");
		action.setValue("timeStamp", timestamp);
		sendAction(action);
	}

	/**
	 * Continues from the last reader log id stored locally for this packet, 300 entries per page,
	 * with the id sent as a string.
	 */
	public void getReaderTime(String packetId) {
		long lastReadLogId = UCDBReaderLog.getLastReaderLogId(context, packetId);

		ActionObj action = new ActionObj("chat.getReaderTime");
		action.setValue("packetId", packetId);
		action.setValue("readLogId", String.valueOf(lastReadLogId));
		action.setValue("pageSize", 300);
		sendAction(action);
	}

	public void getDeletedContactList() {
		long timestamp = PreferencesUtil.getTimeStamp(context, "contact.getDeletedContactList.TimeStamp");
		ActionObj action = new ActionObj("contact.getDeletedContactList");
		action.setValue("timeStamp", timestamp);
		sendAction(action);
	}

	public void updateOutboundPrefix(long prefixId) {
		ActionObj action = new ActionObj("employee.updateOutboundPrefix");
		action.setValue("outboundPrefixId", prefixId);
		sendAction(action);
	}

	/**
	 * Carries no timestamp, so each call asks for the full unread id list.
	 */
	public void getUnreadChatEventIdList() {
		ActionObj action = new ActionObj("chat.getUnreadChatEvenIdList");
		sendAction(action);
	}

	/**
	 * The first call, when no positive timestamp is stored, only saves the current time and sends
	 * nothing. Later calls ask for events played since that time.
	 */
	public void getPlayedChatEventIdList() {
		long timestamp = PreferencesUtil.getTimeStamp(context, "chat.getPlayedChatEventList.TimeStamp");
		if (timestamp > 0) {
			ActionObj action = new ActionObj("chat.getPlayedChatEvenIdList");
			action.setValue("timeStamp", timestamp);

			sendAction(action);
		} else {
			// 無建檔日期, 要設定預設值
			PreferencesUtil.setTimeStamp(context, "chat.getPlayedChatEventList.TimeStamp", System.currentTimeMillis());
		}
	}

	public void updateOldestChatEventId(long oldestEventId) {
		ActionObj action = new ActionObj("employee.updateOldestChatEventId");
		action.setValue("oldestChatEventId", oldestEventId);
		sendAction(action);
	}

	/**
	 * Sends 0 in place of an event id, using the same action as updateOldestChatEventId.
	 */
	public void updateOldestChatEventIdToCurrent() {
		ActionObj action = new ActionObj("employee.updateOldestChatEventId");
		action.setValue("oldestChatEventId", 0);
		sendAction(action);
	}

	/**
	 * 系統功能-取得公告
	 */
	public void getPublishBulletinList() {
		// Requests published bulletins changed since the stored timestamp; the suppressed and
		// read-count lists below follow the same pattern with their own keys.
		long timestamp = PreferencesUtil.getTimeStamp(context, "bulletin.getPublishBulletinList.TimeStamp");
		ActionObj action = new ActionObj("bulletin.getPublishBulletinList");
		action.setValue("timeStamp", timestamp);
		sendAction(action);
	}

	/**
	 * 系統功能-取得已刪除公告
	 */
	public void getSuppressBulletinList() {
		long timestamp = PreferencesUtil.getTimeStamp(context, "bulletin.getSuppressBulletinList.TimeStamp");
		ActionObj action = new ActionObj("bulletin.getSuppressBulletinList");
		action.setValue("timeStamp", timestamp);
		sendAction(action);
	}

	/**
	 * 系統功能 - 公告詳細資料
	 */
	public void getBulletinInfo(long bulletinId) {
		ActionObj action = new ActionObj("bulletin.getBulletinInfo");
		action.setValue("bulletinId", bulletinId);
		sendAction(action);
	}

	/**
	 * 系統功能-標記公告已讀
	 */
	public void markBulletinAsRead(long bulletinId) {
		ActionObj action = new ActionObj("bulletin.makeBulletinAsRead");
		action.setValue("bulletinId", bulletinId);
		sendAction(action);
	}

	/**
	 * 系統功能-標記公告
	 */
	public void markBulletinAsMark(long bulletinId) {
		// Mark and unmark share one action and differ only in the marked flag.
		ActionObj action = new ActionObj("bulletin.makeBulletinAsMark");
		action.setValue("bulletinId", bulletinId);
		action.setValue("marked", true);
		sendAction(action);
	}

	/**
	 * 系統功能-取消標記公告
	 */
	public void markBulletinAsUnmark(long bulletinId) {
		ActionObj action = new ActionObj("bulletin.makeBulletinAsMark");
		action.setValue("bulletinId", bulletinId);
		action.setValue("marked", false);
		sendAction(action);
	}

	public void getBulletinReadCountList() {
		long timestamp = PreferencesUtil.getTimeStamp(context, "bulletin.getBulletinReadCountList.TimeStamp");
		ActionObj action = new ActionObj("bulletin.getReadCountList");
		action.setValue("timeStamp", timestamp);
		sendAction(action);
	}

	/**
	 * 系統功能(取得 Other User list)
	 */
	public void getApiUserList() {

		// Requests API users changed since the timestamp stored under this query's key.
		long timestamp = PreferencesUtil.getTimeStamp(context, "apiUser.getApiUserList.TimeStamp");
		ActionObj action = new ActionObj("apiUser.getApiUserList");
		action.setValue("timeStamp", timestamp);
		sendAction(action);
	}

	/**
	 * 系統功能(get Deleted OtherList)
	 */
	public void getDeletedApiUserList() {

		long timestamp = PreferencesUtil.getTimeStamp(context, "apiUser.getDeletedApiUserList.TimeStamp");
		ActionObj action = new ActionObj("apiUser.getDeletedApiUserList");
		action.setValue("timeStamp", timestamp);
		sendAction(action);
	}

	/**
	 * Returns whether sendTextMessage accepted the recall request, so the caller can react at
	 * once.
	 */
	public boolean recallChatMessage(String packetId) {
		ActionObj action = new ActionObj("chat.recallChatMsg");
		action.setValue("packetId", packetId);
		return sendActionResponse(action);
	}

	public void getRecallInfo() {
		long timestamp = PreferencesUtil.getTimeStamp(context, "contact.getRecallInfo.TimeStamp");
		ActionObj action = new ActionObj("chat.getRecallInfoByTimeStamp");
		action.setValue("timeStamp", timestamp);
		sendAction(action);
	}

	/**
	 * Media types are comma-joined from their toString values. HashSet order is not fixed, so the
	 * order within the string can vary.
	 */
	public void agentLogin(Set<MediaType> loginMediaTypeSet) {
		ActionObj action = new ActionObj("agent.login");
		action.setValue("mediaTypes", StringUtils.join(loginMediaTypeSet, ","));
		sendAction(action);
	}

	/**
	 * Adds the skill queue ids, comma-joined, to the same agent.login action.
	 */
	public void agentLogin(Set<MediaType> loginMediaTypeSet, Set<Long> skillQueueSet) {
		ActionObj action = new ActionObj("agent.login");
		action.setValue("mediaTypes", StringUtils.join(loginMediaTypeSet, ","));
		action.setValue("skillIds", StringUtils.join(skillQueueSet, ","));
		sendAction(action);
	}

	/**
	 * Also sent by the delayed logout task when agent media types were logged in.
	 */
	public void agentLogout() {
		ActionObj action = new ActionObj("agent.logout");
		sendAction(action);
	}

	/**
	 * auxReasonId is sent only with the AUX action and only when not null; other actions carry
	 * just actionCode.
	 */
	public void changeAgentState(AgentAction agentAction, Long auxReasonId) {
		ActionObj action = new ActionObj("agent.changeState");
		action.setValue("actionCode", agentAction.toString());
		if ((auxReasonId != null) && (agentAction == AgentAction.AUX)) {
			action.setValue("auxReasonId", auxReasonId);
		}
		sendAction(action);
	}

	public void getFaxDocList() {
		// Stores the first-use time under fax.init.TimeStamp when none exists. The list itself is
		// requested with a separate timestamp key.
		long initTimestamp = PreferencesUtil.getTimeStamp(context, "fax.init.TimeStamp");
		if (initTimestamp == -1) {
			PreferencesUtil.setTimeStamp(context, "fax.init.TimeStamp", System.currentTimeMillis());
		}

		long timestamp = PreferencesUtil.getTimeStamp(context, "fax.getFaxDocList.TimeStamp");
		ActionObj action = new ActionObj("fax.listFaxDoc");
		action.setValue("timeStamp", timestamp);
		sendAction(action);
	}

	public void getFaxDocDeletedList() {
		long timestamp = PreferencesUtil.getTimeStamp(context, "fax.getFaxDocDeletedList.TimeStamp");
		ActionObj action = new ActionObj("fax.getDeletedFaxDocList");
		action.setValue("timeStamp", timestamp);
		sendAction(action);
	}

	/**
	 * Each fax method sends a single id as a string under "ids".
	 */
	public void markFaxDocAsRead(long faxDocId) {
		ActionObj action = new ActionObj("fax.updateReadStatus");
		action.setValue("ids", String.valueOf(faxDocId));
		sendAction(action);
	}

	public void deleteFaxDoc(Long faxDocId) {
		ActionObj action = new ActionObj("fax.deleteFaxDoc");
		action.setValue("ids", String.valueOf(faxDocId));
		sendAction(action);
	}

	public void resendFaxDoc(Long faxDocId) {
		ActionObj action = new ActionObj("fax.resendFaxDoc");
		action.setValue("ids", String.valueOf(faxDocId));
		sendAction(action);
	}

	public void cancelFaxDoc(Long faxDocId) {
		ActionObj action = new ActionObj("fax.cancelFaxDoc");
		action.setValue("ids", String.valueOf(faxDocId));
		sendAction(action);
	}

	/**
	 * Requests the satisfaction survey list; no fields are attached.
	 */
	public void getSatisfactionSurveyList() {
		ActionObj action = new ActionObj("personalCustomer.getSatisfactionSurveyList");
		sendAction(action);
	}

	// .Chat Send

	/**
	 * Chat Text 的同步作法
	 *
	 * @param info
	 */
	public void sendChatText(ChatSendMsgTask info) {
		// For each receiver, writes a local outgoing message with placeholder ids of -1, status
		// "N", and read and played set to true. It then broadcasts history and message changes and
		// finally queues the task. The rows are stored before the queue gets the task, so they
		// exist when sending starts.
		String myJid = PreferencesUtil.getUserJid(context);
		List<ChatReceiver> receiverList = info.getChatReceiverList();
		for (ChatReceiver receiver : receiverList) {
			MsgBean bean = new MsgBean();
			bean.setChatEventId(-1);
			bean.setSyncEventId(-1);
			bean.setChatRoomId(receiver.getReceiverJid());
			bean.setPacketId(receiver.getPacketId());
			bean.setStatus("N");
			bean.setFromJid(myJid);
			bean.setToJid(receiver.getReceiverJid());
			bean.setContent(info.getOriginalContent());
			bean.setMsgType(info.getType());
			// A null duration is stored as 0.
			bean.setDuration(info.getDuration() != null ? info.getDuration().longValue() : 0);
			bean.setRead(true);
			bean.setPlayed(true);
			bean.setReadCount(0);
			bean.setReaderList(null);
			bean.setLazy(false);
			bean.setTitle(info.getTitle());

			Map<String, Object> props = new HashMap<String, Object>();

			if (info.getTitle() != null) {
				props.put("title", info.getTitle());
			}
			if (info.getLatitude() != null) {
				props.put("latitude", info.getLatitude());
			}
			if (info.getLongitude() != null) {
				props.put("longitude", info.getLongitude());
			}
			if (info.getQuotePackageId() != null) {
				props.put("refPacketId", info.getQuotePackageId());
			}
			// Only title, latitude, longitude and quote id are added when present. They are
			// converted to a JSON string of string values.
			bean.setProps(props != null ? convertPropToJsonStr(props) : null);

			// The row is filed under the receiver JID, which also serves as the chat room id.
			ChatRoomManager.newOutChatMsg(context, receiver.getReceiverJid(), bean);
		}
		BroadcastUtil.sendContactHistoryChangedEvent(context);
		BroadcastUtil.sendMsgChangedEvent(context, info.getReceiverJidList(), true);
		// Queued after the local rows and broadcasts. The queue controller does the actual
		// sending.
		ChatMsgQueueController.getInstance(context).addTask(info);
	}

	/**
	 * Same flow as sendChatText for a file whose download URL already exists. The local path is
	 * left null and status is "N".
	 */
	public void sendChatFile(ChatSendFileTask info) {
		String myJid = PreferencesUtil.getUserJid(context);
		List<ChatReceiver> receiverList = info.getChatReceiverList();
		for (ChatReceiver receiver : receiverList) {
			FileBean bean = new FileBean();
			bean.setChatEventId(-1);
			bean.setSyncEventId(-1);
			bean.setChatRoomId(receiver.getReceiverJid());
			bean.setPacketId(receiver.getPacketId());
			bean.setStatus("N");
			bean.setFromJid(myJid);
			bean.setToJid(receiver.getReceiverJid());
			bean.setFileContent(info.getThumbnail());
			bean.setFileName(info.getFileName());
			bean.setFileLocalPath(null);
			bean.setFileSize(info.getFileSize());
			bean.setFileDownloadURL(info.getFileDownloadUrl());
			bean.setMsgType(info.getMsgType());
			bean.setDuration(info.getDuration() != null ? info.getDuration().longValue() : 0);
			bean.setRead(true);
			bean.setPlayed(true);
			bean.setReadCount(0);
			bean.setReaderList(null);
			bean.setLazy(false);

			bean.setMimeType(info.getMimeType());
			bean.setExtraText(info.getFileExtraInfo());

			Map<String, Object> props = new HashMap<String, Object>();
			if (info.getQuotePackageId() != null) {
				props.put("refPacketId", info.getQuotePackageId());
			}
			bean.setProps(props != null ? convertPropToJsonStr(props) : null);

			ChatRoomManager.newChatFile(context, receiver.getReceiverJid(), bean);
		}
		BroadcastUtil.sendContactHistoryChangedEvent(context);
		BroadcastUtil.sendMsgChangedEvent(context, info.getReceiverJidList(), true);
		ChatMsgQueueController.getInstance(context).addTask(info);
	}

	/**
	 * Same flow for a file still to be uploaded: the local path is kept, the download URL is null
	 * and status is "UPLOADING". Once the upload is done, sendChatFileAfterUpload sends the
	 * message.
	 */
	public void uploadChatFile(ChatUploadSendFileTask info) {
		Log.i(WebAgent.class.getSimpleName(), "uploadChatFile:" + info);

		String myJid = PreferencesUtil.getUserJid(context);
		List<ChatReceiver> receiverList = info.getChatReceiverList();
		for (ChatReceiver receiver : receiverList) {
			FileBean bean = new FileBean();
			bean.setChatEventId(-1);
			bean.setSyncEventId(-1);
			bean.setChatRoomId(receiver.getReceiverJid());
			bean.setPacketId(receiver.getPacketId());
			bean.setStatus("UPLOADING");
			bean.setFromJid(myJid);
			bean.setToJid(receiver.getReceiverJid());
			bean.setFileContent(info.getThumbnail());
			bean.setFileName(info.getFileName());
			bean.setFileLocalPath(info.getFileLocalPath());
			bean.setFileSize(info.getFileSize());
			bean.setFileDownloadURL(null);
			bean.setMsgType(info.getMsgType());
			bean.setDuration(info.getDuration() != null ? info.getDuration().longValue() : 0);
			bean.setRead(true);
			bean.setPlayed(true);
			bean.setReadCount(0);
			bean.setReaderList(null);
			bean.setLazy(false);

			bean.setMimeType(info.getMimeType());
			bean.setExtraText(info.getFileExtraInfo());

			Map<String, Object> props = new HashMap<String, Object>();
			if (info.getQuotePackageId() != null) {
				props.put("refPacketId", info.getQuotePackageId());
			}
			bean.setProps(props != null ? convertPropToJsonStr(props) : null);

			ChatRoomManager.newChatFile(context, receiver.getReceiverJid(), bean);
		}

		BroadcastUtil.sendContactHistoryChangedEvent(context);
		BroadcastUtil.sendMsgChangedEvent(context, info.getReceiverJidList(), true);
		ChatMsgQueueController.getInstance(context).addTask(info);
	}

	/**
	 * 上傳完成後送出訊息
	 *
	 * @param info
	 */
	public void sendChatFileAfterUpload(ChatUploadSendFileTask info) {
		// Hands the uploaded task straight to the queue's send step instead of adding it as a new
		// task.
		ChatMsgQueueController.getInstance(context).doSendMsgOut(info);
	}

	/**
	 * Cancels the queued message whose packet id matches.
	 */
	public void cancelUploading(String packetId) {
		ChatMsgQueueController.getInstance(context).cancelMsg(packetId);
	}

	/**
	 * To send action.
	 *
	 * @param action
	 */
	public void sendAction(ActionObj action) {
		// Serializes the action and sends it. getConnection creates and starts a connection if
		// none exists, so this works even before connect is called. The send result is ignored.
		getConnection().sendTextMessage(action.toJSONString());
	}

	/**
	 * To send action.
	 *
	 * @param action
	 */
	private boolean sendActionResponse(ActionObj action) {
		// Same send as sendAction, but returns the boolean from sendTextMessage to the DND and
		// recall methods.
		return getConnection().sendTextMessage(action.toJSONString());
	}



	/**
	 * The three free-seating methods send the stored PBX site id as a number, unlike makeCall,
	 * which sends it as a string.
	 */
	public void fetchFreeSeatingList() {
		ActionObj action = new ActionObj("device.fetchFreeSeatingList");
		long mySiteId = PreferencesUtil.getSipUsePbxSite(context);
		action.setValue("mySiteId", mySiteId);
		sendAction(action);
	}

	public void cancelFreeSeating() {
		ActionObj action = new ActionObj("device.cancelFreeSeating");
		long mySiteId = PreferencesUtil.getSipUsePbxSite(context);
		action.setValue("mySiteId", mySiteId);
		sendAction(action);
	}

	public void requestFreeSeating(String deviceId) {
		ActionObj action = new ActionObj("device.requestFreeSeating");
		long mySiteId = PreferencesUtil.getSipUsePbxSite(context);
		action.setValue("mySiteId", mySiteId);
		action.setValue("deviceId", deviceId);
		sendAction(action);
	}
}

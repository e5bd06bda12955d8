/*
 * Keeps the ucrm web connection and the phone engine running by turning broadcast events into
 * scheduled start and stop runs. One shared agent, built lazily by getInstance, registers a
 * receiver in its constructor; each event handler clears the matching pending Runnable and posts
 * it again on its own named Handler, with a delay that is short for event-driven starts and grows
 * with a try count for retries. Each Runnable checks network and connection state again when it
 * runs, since that state can change during the delay. A Timer probes the office server every five
 * minutes, and the status bar and button refreshes are coalesced through their own handlers.
 * stopInstance calls onDestroy, which unregisters the receiver and cancels the Timer.
 */
package com.torbeto.mobile.ezuc.agent;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.simulate.BroadcastReceiver;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Handler;
import com.torbeto.ezuc.client.util.simulate.Intent;
import com.torbeto.ezuc.client.util.simulate.IntentFilter;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.manager.task.ChatEventDownloadController;
import com.torbeto.mobile.ezuc.manager.task.FetchEmpTaskController;
import com.torbeto.mobile.ezuc.manager.task.PhotoTaskController;
import com.torbeto.mobile.ezuc.manager.task.VerifyEnterpriseNoTask;
import com.torbeto.mobile.ezuc.util.BroadcastUtil;
import com.torbeto.mobile.ezuc.util.ICheckCompleteListener;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.util.UCTimerTask;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Random;
import java.util.Timer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

/**
 * This agent controls the connections to the ucrm server and the phone service.
 * It listens to network related events, such as
 * <ul>
 * <li>connection lost
 * <li>connection timeout
 * <li>site registration fail
 * <li>phone service connection 
 * <li>site registration success
 * <li>logout or kill signal
 * <li>etc.
 * </ul>
 * so that it can start or stop connections.
 */
public class ConnectionAgent implements ICheckCompleteListener {

	/**
	 * Minimum gap, 600000 ms (ten minutes), between two enterprise rechecks triggered by
	 * connection exceptions; it is compared with a timestamp kept in preferences, not in a field,
	 * so the gap is measured from the time saved there.
	 */
	private static final long CHECKDURATION = 1000l * 60 * 10;//server exception timeout
	/**
	 * Upper bound in seconds for a retried ucrm start; it is multiplied by SECOND before being
	 * compared with the growing delay.
	 */
	private static final int MAX_UCRM_WAIT_TIME_IN_SECOND = 30;
	/**
	 * Upper bound in seconds for a retried phone start, applied the same way as the ucrm bound.
	 */
	private static final int MAX_PHONE_WAIT_TIME_IN_SECOND = 30;
	/**
	 * Milliseconds per second; every delay and timeout in this class is built in milliseconds from
	 * it.
	 */
	private static final int SECOND = 1000;
	/**
	 * Context used to register and unregister the receiver and passed to PreferencesUtil,
	 * BroadcastUtil and the enterprise task.
	 */
	private Context mCtx;
	
	/**
	 * Built once in the constructor; the same receiver object is handed to unregisterReceiver in
	 * onDestroy.
	 */
	private BroadcastReceiver receiver = null;
	private IntentFilter intentFilter = null;
	
	/**
	 * The enterprise verification started by recheckEnterpriseNo; a newer recheck cancels it
	 * before replacing it.
	 */
	private VerifyEnterpriseNoTask mEnterpriseTask;
	
	/**
	 * Each handler is paired with one Runnable below, so removeCallbacks on it cancels only that
	 * kind of pending work.
	 */
	private Handler ucrmHandler = null;
	private Handler phoneHandler = null;
	private Handler photoTaskHandler = null;
	private Handler phoneNormalStopHandler = null;
	private Handler phoneForceStopHandler = null;	
	private Handler ststusBarHandler = null;
	private Handler statusButtonHandler = null;

	/**
	 * Runnables are created once and reused, so each removeCallbacks call names the same object
	 * that was posted before.
	 */
	private Runnable suspendPhotoTaskTimer = null;
	private Runnable ucrmConnectTimer = null;	
	private Runnable phoneStartTimer = null;
	private Runnable phoneNormalStopTimer = null;
	private Runnable phoneForceStopTimer = null;
	private Runnable statusBarTimer = null;
	private Runnable statusButtonTimer = null;
	
	/**
	 * Retry counters that set the backoff delay; non-broadcast starts increment them, broadcast
	 * starts, stops, a login request and the success events reset them to zero.
	 */
	private int ucrmTryCount = 0;
	private int phoneTryCount = 0;
	
	public static final int START_PROCESS_LOGIN = 0;
	public static final int START_PROCESS_NETWORK_CONNECTED = 1;
	public static final int START_PROCESS_CONNECTION_LOST = 2;
	public static final int START_PROCESS_RECONNECTED = 4;
	/**
	 * Wall-clock time in ms at which ucrmConnectTimer is due, or -1 when stopUcrmProcess has
	 * cleared it; the timer logs how late it ran against this value.
	 */
	public long expectedConnectionTime = -1;
	/**
	 * False while a connect is only scheduled; set true by ucrmConnectTimer once all its checks
	 * pass, and reset by every new schedule or stop.
	 */
	public boolean isUcrmRunning = false;
	/**
	 * Phone counterparts of the two ucrm fields above, set by startPhoneProcess, phoneStartTimer
	 * and stopPhoneProcess.
	 */
	public long expectedPhoneTime = -1;
	public boolean isPhoneRunning = false;
	/**
	 * Static monitor that guards the lazy creation of the static instance field.
	 */
	private static Object lock = new Object();
	
	/**
	 * volatile so a thread that sees a non-null value in the unlocked check also sees a fully
	 * constructed agent.
	 */
	private static volatile ConnectionAgent instance;
	
	/**
	 * Builds the agent from UCChatClient.context on first use; the second null check inside the
	 * lock keeps two racing threads from each creating an agent with its own receiver and Timer.
	 */
	public static ConnectionAgent getInstance() {
		// Unlocked fast path: once the agent exists, callers never take the lock.
		if (instance == null) {
			// Double-checked locking
			synchronized (lock) {
				if (instance == null)
					instance = new ConnectionAgent(UCChatClient.context);
			}
		}
		return instance;
	}
	
	/**
	 * Tears the current agent down and clears the field, so the next getInstance builds a new one
	 * with a fresh receiver and Timer.
	 */
	public static void stopInstance(){
		Log.w(PhoneAgent.class.getSimpleName(), "PhoneAgent onDestroy!!! " + Thread.currentThread().getName());
		if(instance != null){
			instance.onDestroy();
			instance = null;
		}
	}
	
	/**
	 * Set only by the WEB_LOGOUT_DONE branch and never cleared here; once true, startUcrmProcess
	 * returns at once for the rest of this agent's life.
	 */
	private boolean isClosing = false;
	/**
	 * java.util.Timer runs its tasks on its own thread, which stays alive until onDestroy cancels
	 * it.
	 */
	private Timer checkLocalTimer = new Timer("ConnectionAgentTimer");
	
	/**
	 * All handlers and runnables are assigned before registerReceiver, so any event handled after
	 * registration finds them in place.
	 */
	public ConnectionAgent(Context ctx){
		Log.i(ConnectionAgent.class.getSimpleName(), "ConnectionAgent init .........");
		mCtx = ctx;
		receiver = createReceiver();
		intentFilter = createIntentFilter();
		
		ucrmHandler = new Handler("ConnectionAgentUcrmHandler");
		phoneHandler = new Handler("ConnectionAgentPhoneHandler");
		phoneNormalStopHandler = new Handler("ConnectionAgentPhoneNormalStopHandler");
		phoneForceStopHandler = new Handler("ConnectionAgentPhoneForceStopHandler");
		photoTaskHandler = new Handler("ConnectionAgentPhotoTaskHandler");
		ststusBarHandler = new Handler("ConnectionAgentStatusBarHandler");
		statusButtonHandler = new Handler("ConnectionAgentStatusButtonHandler");
		
		// Runs on ucrmHandler. It skips the run if the network is down, WebAgent is already
		// connected or connecting, or the host preference is empty. Only then does it mark the
		// process running, refresh the in-office flag, resume the download controllers and
		// connect. Any Throwable is logged, not rethrown.
		ucrmConnectTimer = new Runnable() {
			@Override
			public void run() {
				try{
					Log.w(ConnectionAgent.this.getClass().getSimpleName(),
							">> ucrmConnectTimer start running [" + (System.currentTimeMillis() - expectedConnectionTime) + "]");
					boolean isNetworkConnected = NetworkService.getInstance().isOnline();
					if(!isNetworkConnected){
						Log.w(ConnectionAgent.this.getClass().getSimpleName(), "isNetworkConnected is "
								+ isNetworkConnected + ", skip!`");
						return;
					}
					
					if(WebAgent.getInstance().isConnected()){
						Log.w(ConnectionAgent.this.getClass().getSimpleName(), "ucrm isConnected is true, skip!");
						return;			
					}
					
					if (WebAgent.getInstance().isConnecting()) {
						Log.w(ConnectionAgent.this.getClass().getSimpleName(),
								"ucrm isConnecting is true, skip!");
						return;
					}
					
					boolean isUriNotReady = isUriNotReady();
					if(isUriNotReady){
						Log.w(ConnectionAgent.this.getClass().getSimpleName(), "isUriNotReady(): "
								+ isUriNotReady + ", skip!`");
						return;
					}

					Log.i(ConnectionAgent.this.getClass().getSimpleName(), "connect check now ....");
					isUcrmRunning = true;
					// checkInOfficeFlag may block for an HTTP probe of up to 1.5 s to connect plus
					// 1.5 s to read, and it runs here on the handler thread before the connect.
					checkInOfficeFlag();
					// Resumes the three controllers that suspendPhotoTaskTimer suspends when the
					// ucrm process stops.
					FetchEmpTaskController.suspendInstance(false);
					PhotoTaskController.suspendInstance(false);

					ChatEventDownloadController.suspendInstance(false);
					Log.d(ConnectionAgent.this.getClass().getSimpleName(), "connect ucrm now ....");
					WebAgent.getInstance().connect();
					Log.d(ConnectionAgent.this.getClass().getSimpleName(), "ucrmConnectTimer end <<");
				}catch(Throwable t){
					Log.e(ConnectionAgent.this.getClass().getSimpleName(), t.getMessage(), t);
				}
			}
		};
		
		// Runs on phoneHandler. The registration check and startPhoneEngine happen while holding
		// the PhoneAgent monitor, the same one both stop runnables take, so a start cannot
		// interleave with a stop.
		phoneStartTimer = new Runnable() {
			@Override
			public void run() {
				Log.w(ConnectionAgent.this.getClass().getSimpleName(), ">> phoneStartTimer start running [" + (System.currentTimeMillis() - expectedPhoneTime) + "]");
				boolean isNetworkConnected = NetworkService.getInstance().isOnline();
				if(!isNetworkConnected){
					Log.w(ConnectionAgent.this.getClass().getSimpleName(), "phoneStartTimer network is done skip!");
					return;
				}

				PhoneAgent phoneAgent = PhoneAgent.getInstance();
				synchronized (phoneAgent) {
					//double check to avoid rare race conditions
					if (PhoneAgent.isRegistered != PhoneAgent.STAT_NOT_REGISTERED) {
						Log.w(ConnectionAgent.this.getClass().getSimpleName(),
								"phoneStartTimer PhoneAgent.isRegistered:" + PhoneAgent.isRegistered
										+ " skip!");
						return;
					}
					isPhoneRunning = true;
					Log.d(ConnectionAgent.this.getClass().getSimpleName(), "connect phone service now ....");
					phoneAgent.startPhoneEngine();
					Log.d(ConnectionAgent.this.getClass().getSimpleName(), "phoneStartTimer end << ");
				}
			}
		};
		
		// Under the PhoneAgent monitor: if registration is still STAT_PROCESSING, a normal stop is
		// turned into an immediate force stop; otherwise stopPhoneEngine is called.
		phoneNormalStopTimer = new Runnable() {
			@Override
			public void run() {
				Log.d(ConnectionAgent.this.getClass().getSimpleName(), ">> phoneNormalStopTimer start running ...");
				PhoneAgent phoneAgent = PhoneAgent.getInstance();
				synchronized (phoneAgent) {
					Log.d(ConnectionAgent.this.getClass().getSimpleName(), "phoneNormalStopTimer PhoneAgent.isRegistered:"
							+ PhoneAgent.isRegistered);
					if (PhoneAgent.isRegistered == PhoneAgent.STAT_PROCESSING) {
						// Posted rather than called inline, so the force stop runs on its own
						// handler after this run has released the lock.
						phoneForceStopHandler.postDelayed(phoneForceStopTimer, 0);
						return;
					}else{
						Log.d(ConnectionAgent.this.getClass().getSimpleName(), "stop phone service now ....");
						phoneAgent.stopPhoneEngine();
					}
				}
				Log.d(ConnectionAgent.this.getClass().getSimpleName(), "phoneNormalStopTimer end << ");
			}
		};
		
		// Force stop with no state check; used for forced stops and for the STAT_PROCESSING case
		// of a normal stop.
		phoneForceStopTimer = new Runnable() {
			@Override
			public void run() {
				Log.d(ConnectionAgent.this.getClass().getSimpleName(), ">> phoneForceStopTimer start running ...");
				PhoneAgent phoneAgent = PhoneAgent.getInstance();
				synchronized (phoneAgent) {
					Log.i(ConnectionAgent.this.getClass().getSimpleName(), "phoneForceStopTimer PhoneAgent.isRegistered:"
							+ PhoneAgent.isRegistered);
					Log.d(ConnectionAgent.this.getClass().getSimpleName(), "force stop phone service now ....");
					phoneAgent.forceStopPhoneEngine();
				}
				Log.d(ConnectionAgent.this.getClass().getSimpleName(), "phoneForceStopTimer end << ");
			}
		};
		
		// Sends the status bar update only after the old chat event sync is marked done; before
		// that the request is dropped, not retried.
		statusBarTimer = new Runnable() {
			public void run() {
				if (PreferencesUtil.isSyncOldChatEventDone(mCtx)) {
					BroadcastUtil.sendStatusBarUpdateEvent(mCtx);
				}
			}
		};
		
		// Same sync-done gate for the status button update.
		statusButtonTimer = new Runnable() {
			public void run() {
				if (PreferencesUtil
						.isSyncOldChatEventDone(mCtx)) {
					BroadcastUtil.sendStatusButtonUpdateEvent(mCtx);
				}
			}
		};
		
		// Posted by stopUcrmProcess with zero delay on photoTaskHandler, so the three suspend
		// calls run on that handler's thread, not the caller's.
		suspendPhotoTaskTimer = new Runnable(){
			/**
			 * When ucrm connection is down or connecting, suspend the 
			 * existing download tasks.
			 */
			@Override
			public void run() {
				FetchEmpTaskController.suspendInstance(true);
				PhotoTaskController.suspendInstance(true);
				
				ChatEventDownloadController.suspendInstance(true);
			}
		};
		

		// Registered last, after every handler and runnable the receiver uses has been created.
		mCtx.registerReceiver(receiver, intentFilter);
		// check the local office connection after one minute, then every five minutes
		checkLocalTimer.schedule(new UCTimerTask(){
			@Override
			public void doRun() {
				checkLocalConnection();
			}
		}, 1000 * 60, 1000 * 60 * 5);	
	}
	
	/**
	 * Dispatch has two independent stages. The first if-chain starts or stops the ucrm and phone
	 * processes. The second schedules status refreshes: success, download, phone state and login
	 * events refresh at once, while network and failure events refresh after 2 seconds. SIP
	 * register success, SIP connection fail and the network events pass through both stages.
	 */
	public BroadcastReceiver createReceiver(){
		return new BroadcastReceiver(){
			@Override
			public void onReceive(Context context, Intent intent) {
				String event = intent.getAction();
				// The phone is restarted unless it is already registered; ucrm is stopped and
				// restarted only when WebAgent is not connected or not logged in.
				if("ezuc.intent.action.event.WAKEUP_RECONNECT_EVENT".equals(event)){
					boolean isConnected = WebAgent.getInstance().isConnected();
					boolean isLogin = WebAgent.isLogin;
					Log.i(ConnectionAgent.class.getSimpleName(),
							"Reconnect Request getWebAgent().isConnected(): "
									+ isConnected + ", WebAgent.isLogin:"
									+ isLogin);
					if (PhoneAgent.isRegistered != PhoneAgent.STAT_REGISTERED) {
						startPhoneProcess(true);
					}
					if (!isConnected || !isLogin) {
						stopUcrmProcess();
						startUcrmProcess(true);
					}
				}else
				if("ezuc.intent.action.event.UCRM_CONNECTION_REQUEST".equals(event)){
					Log.i(ConnectionAgent.this.getClass().getSimpleName(), "[EVENT] connection request received ......");
					// A connection request stops the phone first; startPhoneProcess only schedules
					// a start while WebAgent is connected.
					stopPhoneProcess("urcm connection timeout", false);
					stopUcrmProcess();
					startUcrmProcess(true);
				}else if("ezuc.intent.action.event.UCRM_LOGIN_REQUEST".equals(event)){
					Log.i(ConnectionAgent.this.getClass().getSimpleName(), "[EVENT] login request received ......");
					startUcrmLoginProcess();
				}else if("ezuc.intent.action.event.UCRM_CONNECTION_LOST".equals(event)){
					Log.w(ConnectionAgent.this.getClass().getSimpleName(), "[EVENT] connection lost received ......");
					stopPhoneProcess("urcm connection lost", false);
					// No stopUcrmProcess here, so the try count survives and repeated losses back
					// off: with ucrmTryCount at 2 the delay is (1+2*5)*1000 = 11000 ms, plus 0 or
					// 500.
					startUcrmProcess(false);
				}else if("ezuc.intent.action.event.UCRM_CONNECTION_EXCEPTION".equals(event)){
					Log.w(ConnectionAgent.this.getClass().getSimpleName(), "[EVENT] connection exception received ......");
					stopPhoneProcess("urcm connection exception", false);
					// No reconnect is scheduled on an exception; a successful recheck only
					// broadcasts a new-config event through onCheckCompleted.
					recheckEnterpriseNo(); // only for server error
				}else if("ezuc.intent.action.event.UCRM_CONNECTION_TIMEOUT".equals(event)){
					Log.w(ConnectionAgent.this.getClass().getSimpleName(), "[EVENT] connection timeout received ......");
					stopPhoneProcess("urcm connection timeout", false);
					stopUcrmProcess();
					startUcrmProcess(false);
				}else if("ezuc.intent.action.event.UCRM_CONNECTION_OPEN".equals(event)){
					Log.i(ConnectionAgent.this.getClass().getSimpleName(), "[EVENT] connection open received ......");
					// Resets the backoff so the next loss starts again from the 1000 ms delay.
					ucrmTryCount = 0;
				}else if("ezuc.intent.action.event.UC_NETWORK_CONNECTED".equals(event)){
					Log.i(ConnectionAgent.this.getClass().getSimpleName(), "[EVENT] network connected received ......");
					startUcrmProcess(true);
				}else if("ezuc.intent.action.event.UC_NETWORK_CHANGED".equals(event)){
					Log.w(ConnectionAgent.this.getClass().getSimpleName(), "[EVENT] network changed received ......");
					// A changed network forces a phone stop (500 ms later) and reconnects ucrm on
					// the fast path.
					stopPhoneProcess("network disconnected event", true);
					stopUcrmProcess();
					startUcrmProcess(true);
				}else if("ezuc.intent.action.event.UC_NETWORK_DISCONNECTED".equals(event)){
					Log.w(ConnectionAgent.this.getClass().getSimpleName(), "[EVENT] network disconnected received ......");
					stopPhoneProcess("network disconnected event", true);
					// Nothing is restarted here; a later UC_NETWORK_CONNECTED starts ucrm on the
					// fast path.
					stopUcrmProcess();
				}else if("ezuc.intent.action.event.PHONE_SERVICE_BOUNDED".equals(event)){
					Log.i(ConnectionAgent.this.getClass().getSimpleName(), "[EVENT] phone service bounded ......");
					startPhoneProcess(true);
				}else if("ezuc.intent.action.event.PHONE_SERVICE_START_AFTER_LOGIN".equals(event)){
					// PLACE is only logged here; in the restart and stop branches it is passed to
					// stopPhoneProcess as the logged reason.
					String stringArg = intent.getStringExtra("PLACE");
					Log.i(ConnectionAgent.this.getClass().getSimpleName(), "[EVENT] phone service start received ......" + stringArg);
					startPhoneProcess(true);
				}else if("ezuc.intent.action.event.PHONE_SERVICE_RESTART_REQUEST".equals(event)){
					String stringArg = intent.getStringExtra("PLACE");
					Log.i(ConnectionAgent.this.getClass().getSimpleName(), "[EVENT] phone service restart received ......" + stringArg);
					stopPhoneProcess(stringArg, true);
					startPhoneProcess(true);
				}else if("ezuc.intent.action.event.PHONE_SERVICE_STOP_REQUEST".equals(event)){
					String stringArg = intent.getStringExtra("PLACE");
					Log.w(ConnectionAgent.this.getClass().getSimpleName(), "[EVENT] phone service stop received ......" + stringArg);
					stopPhoneProcess(stringArg, false);
				}else if("ezuc.intent.action.event.PHONE_SERVICE_REGISTRATION_REQUEST".equals(event)){
					Log.w(ConnectionAgent.this.getClass().getSimpleName(), "[EVENT] phone service registration request received ......");
					// The only phone start on the backoff path, so repeated registration requests
					// wait longer each time.
					startPhoneProcess(false);
				}else if("ezuc.intent.action.event.PHONE_STATE_SIP_CONNECTION_FAIL".equals(event)){
					Log.w(ConnectionAgent.this.getClass().getSimpleName(), "[EVENT] phone service connection failed received ......");
					// A fast start: phoneTryCount is reset and the start is due 1000 ms later on
					// every failure.
					startPhoneProcess(true);
				}else if("ezuc.intent.action.event.PHONE_STATE_SIP_REGISTER_SUCCESS".equals(event)){
					Log.i(ConnectionAgent.this.getClass().getSimpleName(), "[EVENT] phone service registration success received ......");
					phoneTryCount = 0;
				}else if("ezuc.intent.action.event.WEB_LOGOUT_DONE".equals(event)){
					// A missing extra yields -1, which leaves isClosing unchanged.
					int reason = intent.getIntExtra("LOGOUTREASON", -1);
					// logout caused by a kill signal
					if(reason == 2002){
						isClosing = true;
					}
				}
				// updateStatusBar(0) replaces any pending refresh with an immediate one, so a
				// success cancels a pending failure refresh.
				if ("ezuc.intent.action.event.PHONE_STATE_SIP_REGISTER_SUCCESS".equals(event)
						|| "ezuc.intent.action.event.NOTIFY_DATA_DOWNLOAD_START".equals(event)
						|| "ezuc.intent.action.event.NOTIFY_DATA_DOWNLOAD_END".equals(event)
						|| "ezuc.intent.action.event.NOTIFY_DATA_DOWNLOAD_PROGRESS".equals(event)
						|| "ezuc.intent.action.event.PHONE_STATE_CHANGED".equals(event)
						|| "ezuc.intent.action.event.WEB_LOGIN_DONE".equals(event)) {
					updateStatusBar(0);
					updateStatusBtn(0);
				} else if ("ezuc.intent.action.event.UC_NETWORK_CONNECTED".equals(event)
						|| "ezuc.intent.action.event.UC_NETWORK_CHANGED".equals(event)
						|| "ezuc.intent.action.event.UC_NETWORK_DISCONNECTED".equals(event)
						|| "ezuc.intent.action.event.UC_WIFI_INVALID".equals(event)
						|| "ezuc.intent.action.event.PHONE_STATE_SIP_UNREGISTER_DONE".equals(event)
						|| "ezuc.intent.action.event.PHONE_STATE_SIP_REGISTER_FAIL".equals(event)
						|| "ezuc.intent.action.event.PHONE_STATE_SIP_CONNECTION_FAIL".equals(event)
						|| "ezuc.intent.action.event.WEB_DISCONNECTED".equals(event)) {
					// A 2000 ms delay; each event in a burst removes the pending run and posts a
					// new one, so the burst produces a single refresh 2 s after its last event.
					updateStatusBar(2);
					updateStatusBtn(2);
				}
			}
		};
	}
	

	/**
	 * Any action the receiver compares must also be added here, or onReceive never sees it.
	 */
	public IntentFilter createIntentFilter(){
		IntentFilter filter = new IntentFilter();
		filter.addAction("ezuc.intent.action.event.WAKEUP_RECONNECT_EVENT");
		filter.addAction("ezuc.intent.action.event.PHONE_STATE_SIP_REGISTER_SUCCESS");
		filter.addAction("ezuc.intent.action.event.PHONE_STATE_SIP_UNREGISTER_DONE");
		filter.addAction("ezuc.intent.action.event.PHONE_STATE_SIP_REGISTER_FAIL");
		filter.addAction("ezuc.intent.action.event.PHONE_STATE_SIP_CONNECTION_FAIL");
		filter.addAction("ezuc.intent.action.event.NOTIFY_DATA_DOWNLOAD_START");
		filter.addAction("ezuc.intent.action.event.NOTIFY_DATA_DOWNLOAD_END");
		filter.addAction("ezuc.intent.action.event.NOTIFY_DATA_DOWNLOAD_PROGRESS");
		filter.addAction("ezuc.intent.action.event.UC_WIFI_INVALID");
		filter.addAction("ezuc.intent.action.event.WEB_LOGIN_DONE");
		filter.addAction("ezuc.intent.action.event.WEB_DISCONNECTED");
		filter.addAction("ezuc.intent.action.event.WEB_LOGOUT_DONE");
		filter.addAction("ezuc.intent.action.event.PHONE_STATE_CHANGED");
		filter.addAction("ezuc.intent.action.event.UCRM_LOGIN_REQUEST");
		filter.addAction("ezuc.intent.action.event.UCRM_CONNECTION_REQUEST");
		filter.addAction("ezuc.intent.action.event.UCRM_CONNECTION_LOST");
		filter.addAction("ezuc.intent.action.event.UCRM_CONNECTION_OPEN");
		filter.addAction("ezuc.intent.action.event.UCRM_CONNECTION_TIMEOUT");
		filter.addAction("ezuc.intent.action.event.UCRM_CONNECTION_EXCEPTION");
		filter.addAction("ezuc.intent.action.event.UC_NETWORK_CONNECTED");
		filter.addAction("ezuc.intent.action.event.UC_NETWORK_CHANGED");
		filter.addAction("ezuc.intent.action.event.UC_NETWORK_DISCONNECTED");
		filter.addAction("ezuc.intent.action.event.PHONE_SERVICE_BOUNDED");
		filter.addAction("ezuc.intent.action.event.PHONE_SERVICE_START_AFTER_LOGIN");
		filter.addAction("ezuc.intent.action.event.PHONE_SERVICE_RESTART_REQUEST");
		filter.addAction("ezuc.intent.action.event.PHONE_SERVICE_STOP_REQUEST");
		filter.addAction("ezuc.intent.action.event.PHONE_SERVICE_REGISTRATION_REQUEST");
		return filter;
	}
	

	/**
	 * Start the ucrm connection shortly after a login request
	 * and reset the try counts.
	 */
	private void startUcrmLoginProcess(){
		// Unlike startUcrmProcess this skips the remain-logged-in and isClosing checks and always
		// uses a fixed 500 ms delay.
		Log.i(getClass().getSimpleName(), "startUcrmLoginProcess ....... ");
		if(!NetworkService.getInstance().isOnline()){
			Log.w(getClass().getSimpleName(), "startUcrmLoginProcess ........ no network skip!");
			return;
		}
		
		ucrmTryCount = 0;
		phoneTryCount = 0;
		
		long delayed = 500;//0.5 second
		Log.i(getClass().getSimpleName(), "startUcrmLoginProcess ....... [delay: " + delayed + "]");
		// Removing first keeps at most one connect run pending on ucrmHandler.
		ucrmHandler.removeCallbacks(ucrmConnectTimer);
		expectedConnectionTime = System.currentTimeMillis() + delayed;
		isUcrmRunning = false;
		ucrmHandler.postDelayed(ucrmConnectTimer, delayed);
		Log.i(getClass().getSimpleName(), "startUcrmLoginProcess .......");
	}
	
	/**
	 * Start the ucrm connection task after a delay. A speedy start
	 * resets the try count, otherwise the delay grows with each try.
	 */
	private void startUcrmProcess(boolean fromBroadcast){
		// fromBroadcast selects the fast path (0 or 500 ms, counter reset) or the backoff path
		// (growing delay, counter incremented).
		Log.i(getClass().getSimpleName(), "startUcrmProcess ....... [speed: " + fromBroadcast + "]");
		if(!NetworkService.getInstance().isOnline()){
			Log.w(getClass().getSimpleName(), "startUcrmProcess ........ no network skip!");
			return;
		}
		
		if(!PreferencesUtil.isRemainLoggedIn(mCtx)){
			Log.w(getClass().getSimpleName(), "startUcrmProcess skip! ==> isLogin:"
					+ PreferencesUtil.isRemainLoggedIn(mCtx) + ", speed:" + fromBroadcast);
			return;
		}
		
		//make sure not try reconnect after logout or kill
		if(isClosing){
			return;
		}
		
		// minDelay adds 0 or 500 ms of random jitter on both paths.
		Random random = new Random();
		int minDelay = random.nextInt(2); // 0 or 1
		long delay = 0;
		if (!fromBroadcast) { // delay start step
			// Backoff in ms is min(30000, (1 + tries*5)*1000): tries 0 gives 1000, tries 3 gives
			// 16000, and from tries 6 ((1+30)*1000 = 31000) it is capped at 30000, before the
			// jitter is added.
			delay = Math.min(MAX_UCRM_WAIT_TIME_IN_SECOND*SECOND, (1 + ucrmTryCount * 5) * SECOND)
					+ (minDelay == 1 ? 500 : 0);
			ucrmTryCount++;
		} else {
			delay = minDelay == 1 ? 500 : 0;
			ucrmTryCount = 0;
		}
		
		// Order matters: the old run is cancelled before expectedConnectionTime and isUcrmRunning
		// describe the new one.
		ucrmHandler.removeCallbacks(ucrmConnectTimer);
		expectedConnectionTime = System.currentTimeMillis() + delay;
		isUcrmRunning = false;
		ucrmHandler.postDelayed(ucrmConnectTimer, delay);
	}
	
	/**
	 * Stop the ucrm task and reset the try count.
	 */
	private synchronized void stopUcrmProcess(){
		// Synchronized on the agent, the same monitor used by updateStatusBar, updateStatusBtn and
		// checkInOfficePbxFlag. It clears both counters and the pending connect, queues the
		// download suspension and then drops WebAgent's current connection.
		Log.i(getClass().getSimpleName(), "  stopUcrmProcess ......");
		ucrmTryCount = 0;
		phoneTryCount = 0;
		
		ucrmHandler.removeCallbacks(ucrmConnectTimer);
		expectedConnectionTime = -1;
		isUcrmRunning = false;

		photoTaskHandler.postDelayed(suspendPhotoTaskTimer, 0);

		WebAgent.getInstance().cleanConnection();
	}

	/**
	 * make sure the host preference has been set
	 */
	protected boolean isUriNotReady() {
		// True when the host preference is empty per TextUtils.isEmpty; ucrmConnectTimer then
		// skips the connect.
		return TextUtils.isEmpty(PreferencesUtil.getHost(mCtx));
	}
	
	
	/**
	 * refetch enterprise info and set again
	 */
	private void recheckEnterpriseNo() {
		// Acts only when the enterprise mode equals MODE_ENT_NO, ignoring case; for any other mode
		// nothing happens.
		String modeStr = PreferencesUtil.getEnterpriseNoMode(mCtx);
		if ("MODE_ENT_NO".equalsIgnoreCase(modeStr)) {
			// check timestamp in case of "connection exception" is frequently captured
			long lastCheckTimestampMs = PreferencesUtil.getUCRMCheckTime(mCtx);
			Log.i(ConnectionAgent.class.getSimpleName(), "recheckEnterpriseNo: server exception checktime:"
					+ lastCheckTimestampMs);
			// A stored time of zero or less skips the gap check, so the first exception always
			// rechecks; otherwise, for example, a check 240000 ms ago is below 600000 and returns
			// early.
			if (lastCheckTimestampMs > 0) {
				long checkTimeLapse = System.currentTimeMillis() - lastCheckTimestampMs;
				Log.i(ConnectionAgent.class.getSimpleName(), "recheckEnterpriseNo: server exception current time diff:"
						+ checkTimeLapse);
				if (checkTimeLapse < CHECKDURATION) {
					return;
				}
			}
			
			// Enterprise check again when server exception occur
			Log.i(ConnectionAgent.class.getSimpleName(), "recheckEnterpriseNo: processing now ...");
			long currentTimestampMs = System.currentTimeMillis();
			// The time is saved before the task runs, so the next ten minutes are blocked even if
			// this task fails.
			PreferencesUtil.setUCRMCheckTime(mCtx, currentTimestampMs);
			Log.i(ConnectionAgent.class.getSimpleName(), "recheckEnterpriseNo: server exception:refetch enterprise data:"
					+ currentTimestampMs);
			
			// Cancels an earlier task still held here, so only the newest verification reports to
			// onCheckCompleted.
			if(mEnterpriseTask != null ){
				mEnterpriseTask.cancel(true);
				mEnterpriseTask = null;
			}
			mEnterpriseTask = new VerifyEnterpriseNoTask(mCtx, PreferencesUtil.getEnterpriseNo(mCtx), this);
			mEnterpriseTask.execute();
		}
	}

	
	@Override
	public void onCheckCompleted(Object data, int result) {
		if (data instanceof String && result == 0) {
			BroadcastUtil.sendNewUcrmConfigEvent(mCtx);
		}
	}

	/**
	 * Same as ucrm connection request. Call this interface to start phone connection.
	 * It will call PhoneAgent.getInstance().startPhoneEngine() after a delay of at most
	 * MAX_PHONE_WAIT_TIME_IN_SECOND seconds.
	 */
	public void startPhoneProcess(boolean fromBroadcast){
		// Requires network and a phone-call licence. A start is scheduled only while WebAgent is
		// connected and no site selection is pending; otherwise the method just logs and schedules
		// nothing.
		Log.i(getClass().getSimpleName(), "startPhoneProcess .......... [speed: " + fromBroadcast + "]");
		if(!NetworkService.getInstance().isOnline()){
			Log.w(getClass().getSimpleName(), "startPhoneProcess ........ no network skip!");
			return;
		}
		
		if(!PreferencesUtil.hasPhoneCallLicense(mCtx)){
			Log.w(getClass().getSimpleName(), "startPhoneProcess ........ no voice license skip!");
			return;
		}
		
		if (WebAgent.getInstance().isConnected()
				&& !WebAgent.siteSelectionListRequired) {
			phoneHandler.removeCallbacks(phoneStartTimer);
			// The fast path always waits 1000 ms and resets the counter.
			long delay = SECOND;
			if (!fromBroadcast) { // delay start step
				// Backoff in ms is min(30000, (1 + tries*2)*1000): tries 0 gives 1000, tries 5
				// gives 11000, and from tries 15 ((1+30)*1000 = 31000) it is capped at 30000.
				delay = Math.min(MAX_PHONE_WAIT_TIME_IN_SECOND * SECOND,
						(1 + phoneTryCount * 2)*SECOND);
				phoneTryCount++;
				Log.i(getClass().getSimpleName(), "startPhoneProcess delay "+delay);
			} else {
				phoneTryCount = 0;
			}

			expectedPhoneTime = System.currentTimeMillis() + delay;
			isPhoneRunning = false;
			phoneHandler.postDelayed(phoneStartTimer, delay);
		} else {
			if (!WebAgent.getInstance().isConnected()) {
				Log.w(getClass().getSimpleName(),
						"startPhoneProcess ........ "
								+ " WebAgent.getInstance(mCtx).isConnected() is "
								+ (WebAgent.getInstance().isConnected())
								+ ", skip!");
			}

			if (WebAgent.siteSelectionListRequired) {
				Log.w(getClass().getSimpleName(),
						"startPhoneProcess ........ "
								+ " WebAgent.siteSelectionListRequired is "
								+ (WebAgent.siteSelectionListRequired)
								+ ", skip!");
			}
		}

	}
	
	/**
	 * Stop the phone task after a delay.
	 */
	public void stopPhoneProcess(String stringArg, boolean isForceStop){
		// Cancels the pending start and both pending stops before posting exactly one stop, so the
		// latest call decides between a force stop after 500 ms and a normal stop after 200 ms.
		Log.i(getClass().getSimpleName(), "  stopPhoneProcess ........... [" + stringArg + "]");
		phoneTryCount = 0;
		phoneHandler.removeCallbacks(phoneStartTimer);
		phoneNormalStopHandler.removeCallbacks(phoneNormalStopTimer);
		phoneForceStopHandler.removeCallbacks(phoneForceStopTimer);
		expectedPhoneTime = -1;
		isPhoneRunning = false;
		
		if(isForceStop){
			phoneForceStopHandler.postDelayed(phoneForceStopTimer, 500);
		}else{
			phoneNormalStopHandler.postDelayed(phoneNormalStopTimer, 200);
		}
	}

	
	/**
	 * delay is in seconds; the pending refresh is removed first, so calls coalesce into the last
	 * one.
	 */
	public void updateStatusBar(int delay) {
		synchronized (this) {
			ststusBarHandler.removeCallbacks(statusBarTimer);
			ststusBarHandler.postDelayed(statusBarTimer, delay * SECOND);
		}
	}

	public void updateStatusBtn(int delay) {
		synchronized (this) {
			statusButtonHandler.removeCallbacks(statusButtonTimer);
			statusButtonHandler.postDelayed(statusButtonTimer, delay*SECOND);
		}
	}
	
	/**
	 * Called through stopInstance; the Timer cannot be reused once cancelled, so a new agent is
	 * needed afterwards.
	 */
	public void onDestroy(){
		if(mCtx != null){
			mCtx.unregisterReceiver(receiver);
		}
		if(checkLocalTimer != null){
			checkLocalTimer.cancel();
		}
	}

	/**
	 * Check login - local connection state.
	 * If the host is local and the office server answers while not
	 * flagged in office, request a ucrm reconnection.
	 */
	private void checkLocalConnection() {
		// Runs every five minutes. When logged in, the host resolves to a local address and the
		// agent is not yet flagged in office, a successful probe broadcasts a connection request.
		// The receiver then reconnects, and the reconnect's checkInOfficeFlag call sets the flag.
		if (!WebAgent.isLogin) {
			return;
		} // not login?
		
		// isLocalIp resolves the host through InetAddress.getByName, which can block on DNS.
		boolean isFromLan = isLocalIp(PreferencesUtil.getHost(mCtx));
		
		if (!isFromLan) {
			return;
		}
		
		if (!PreferencesUtil.isInOffice(mCtx)) {
			Integer statusCode = doCheckOffice(PreferencesUtil.getHost(mCtx), "8080");
			if (statusCode != null) {
				Log.i(ConnectionAgent.class.getSimpleName(), "checkLocalConnection statusCode:" + statusCode
						+ ", reconnect now ...");
				BroadcastUtil.sendUcrmConnectionRequestEvent(mCtx);
			}
		}
	}
	
	/**
	 * Check whether the URL is available in local network or not.
	 */
	public void checkInOfficeFlag(){
		// A non-local host sets the flag false with no probe; a local one sets it to whether
		// doCheckOffice returned a status code.
		boolean isInLocal = isLocalIp(PreferencesUtil.getHost(mCtx));
		if (!isInLocal) {
			PreferencesUtil.setInOfficeFlag(mCtx, isInLocal);
			return;
		}
		Integer statusCode = doCheckOffice(PreferencesUtil.getHost(mCtx), "8080");
		if (statusCode != null) { // it in office, then reset
			Log.i(ConnectionAgent.class.getSimpleName(), "checkInOffice statusCode:" + statusCode);
			PreferencesUtil.setInOfficeFlag(mCtx, true);
		} else {
			Log.i(ConnectionAgent.class.getSimpleName(), "checkInOffice not in office");
			PreferencesUtil.setInOfficeFlag(mCtx, false);
		}
	}
	
	/**
	 * Same check applied to the SIP realm, storing the PBX flag; stringArg is only logged.
	 */
	public synchronized void checkInOfficePbxFlag(String stringArg) {
		boolean isInLocal = isLocalIp(PreferencesUtil.getSipRealm(mCtx));
		if (!isInLocal) {
			PreferencesUtil.setInOfficePbxFlag(mCtx, isInLocal);
			return;
		}
		Log.i(ConnectionAgent.class.getSimpleName(), "check checkInOfficePbxFlag now ..." + stringArg);
		Integer statusCode = doCheckOffice(PreferencesUtil.getSipRealm(mCtx), "8080");
		if (statusCode != null) {
			Log.i(ConnectionAgent.class.getSimpleName(), "checkInOffice statusCode:" + statusCode);
			PreferencesUtil.setInOfficePbxFlag(mCtx, true);
		} else {
			PreferencesUtil.setInOfficePbxFlag(mCtx, false);
		}
	}

	/**
	 * Prints isLocalIp results for a few fixed hosts; names that are not literals trigger real DNS
	 * lookups.
	 */
	public static void main(String[] args) throws Exception {
		boolean isLocal = isLocalIp("192.168.1.1");
		System.out.println("==>" + isLocal);
		isLocal = isLocalIp("10.117.212.45");
		System.out.println("==>" + isLocal);
		isLocal = isLocalIp("localhost");
		System.out.println("==>" + isLocal);
		isLocal = isLocalIp("www.google.com");
		System.out.println("==>" + isLocal);
	}

	/**
	 * Verify URL is available in local network.
	 * If host belongs to local site or any local address or link local address, 
	 * then it is a local URL.
	 * 
	 * Host addresses using link-local addressing in IPv4 start with 169.254.
	 * 
	 * @param host
	 * @return true if the host resolves to a local address
	 */
	private static boolean isLocalIp(String host) {
		// A name that cannot be resolved counts as not local.
		InetAddress address;
		try {
			address = InetAddress.getByName(host);
		} catch (UnknownHostException e) {
			return false;
		}
		// return true if the address is a site local address such as 10.x.x.x or 192.168.x.x
		//        or a wildcard address.
		//        or a loopback interface address. (127.x.x.x)
		//        or a Link Local Address, ie will start with 169.254. or FE80::FFFE
		//        or a IP multicast address.
		return address.isSiteLocalAddress() 
				|| address.isAnyLocalAddress()
				|| address.isLinkLocalAddress() 
				|| address.isLoopbackAddress()
				|| address.isMulticastAddress();
	}
	
	/**
	 * create URL and verify the connection
	 * 
	 * Requests /index.jsp on the given host and port. The response of a
	 * UCRM server contains "/ucrm" and the response of a UCPBX server
	 * contains "/ucpbx".
	 * 
	 * @param host
	 * @param port
	 * @return the HTTP status code for a UCRM or UCPBX server, otherwise null
	 */
	private Integer doCheckOffice(String host, String port) {
		// Plain HTTP to /index.jsp on the given port with 1.5 s connect and 1.5 s read timeouts.
		// Any status code is returned as long as the body contains one of the two markers;
		// otherwise the result is null.
		String testLink = "http://" + host + ":" + port + "/index.jsp";
		Log.i(ConnectionAgent.class.getSimpleName(), "checkInOffice start ..... link:" + testLink);
		HttpGet httpget = new HttpGet(testLink);
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), (int)(1.5 * SECOND));
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), (int) (1.5 * SECOND));
		long start = System.currentTimeMillis();
		HttpResponse response;
		HttpEntity entity;
		long end;
		try {
			response = httpClient.execute(httpget);
			entity = response.getEntity();
			String responseString = EntityUtils.toString(entity, "UTF-8");
			end = System.currentTimeMillis() - start;
			Log.d(ConnectionAgent.class.getSimpleName(), "Normal office check link:" + testLink + ", time spent: " + end
					+ " ms");
			// response string will contain /ucrm if it is UCRM site,
			if (responseString.contains("/ucrm") || responseString.contains("/ucpbx")) {
				return response.getStatusLine().getStatusCode();
			} else {
				// not a UCRM or UCPBX site
				return null;
			}
		} catch (Throwable t) {
			// Every failure, such as a timeout, refused connection or read error, yields null, the
			// same result as a non-matching page.
			end = System.currentTimeMillis() - start;
			Log.d(ConnectionAgent.class.getSimpleName(), "Exception office check link:" + testLink
					+ ", time spent: " + end + " ms");
			Log.d(ConnectionAgent.class.getSimpleName(), "checkInOffice Fail:" + t.getLocalizedMessage());
			return null;
		} finally {
			// Runs on every path, including the early returns inside the try.
			httpget.releaseConnection();
		}
	}
}

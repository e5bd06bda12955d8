/*
 * Keeps one encrypted WebSocket session to the URI supplied by the callback, logs in once it
 * opens, and keeps it alive with heartbeats. connect builds a fresh client and starts its
 * handshake. The client's onOpen, onMessage, onClose and onError hand their work to a
 * single-thread executor that takes the outer object's lock, so events run one at a time, in
 * arrival order, and mostly only for the current client. onOpen schedules the heartbeat and sends
 * the login action, and each heartbeat sends "hb" and reports a timeout after more than a minute
 * of silence. Outgoing text passes through encryptString and incoming text through decryptString
 * before CommandResultHandler sees it, and onStart must run before connect so the heartbeat task
 * exists.
 */
package com.torbeto.mobile.ezuc.connection.web;

import com.torbeto.ezuc.WsEncryption;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.simulate.Base64;
import com.torbeto.ezuc.client.util.simulate.Handler;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.callback.WebCallBack;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

import org.apache.commons.lang3.StringUtils;
import org.java_websocket.client.DefaultSSLWebSocketClientFactory;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;

public class WebConnectionImpl {

	private static final String ENCODING_UTF8 = "UTF-8";
	

	/**
	 * Milliseconds per second, because the delays below feed Handler.postDelayed and are compared
	 * with differences of System.currentTimeMillis.
	 */
	private static final int SECOND = 1000;

	// 當大於多久沒有正常回應時間，重新連接
	private static final int DURATION_2_RECONNECT = 60 * SECOND;

	// 心跳週期
	private static final int HEARTBEAT_PERIOD = 30 * SECOND;

	/**
	 * Static, so every instance shares one flag; it is true from the start of connect until the
	 * handshake opens, errors or closes, and onClose uses it to tell a failed attempt from a
	 * closed session.
	 */
	private static boolean isConnecting = false;

	private EZWebSocketClient wsConnection;
	private Handler heartBeatHandler = new Handler("HeartBeatHandler");
	/**
	 * Both timestamps start at construction time; only lastIncomingMessageTime is refreshed (on
	 * open and on each text frame) and read by the heartbeat check.
	 */
	protected long lastIncomingMessageTime = System.currentTimeMillis();
	protected long lastHeartBeatSentTime = System.currentTimeMillis();
	private Runnable heartBeatTimer  = null;
	protected final WebCallBack mCallback;
	private final CommandResultHandler mResultHandler;

	public WebConnectionImpl(WebCallBack callBack) {
		mCallback = callBack;
		mResultHandler = new CommandResultHandler(this, callBack);
	}

	public boolean isConnected() {
		return wsConnection != null && wsConnection.isConnected();
	}

	public boolean isConnecting() {
		return isConnecting;
	}
	/**
	 * The task reposts itself only while connected, so once the socket drops the loop stops until
	 * onOpen posts it again; an exception is printed and also ends the loop because the repost is
	 * skipped.
	 */
	private void init() {
		heartBeatTimer = new Runnable() {
			public void run() {
				try {
					boolean isServiceConnected = isConnected();
					if (isServiceConnected) {
						ActionObj action = new ActionObj("hb");
						sendTextMessage(action.toJSONString());
						
						doCheckCheckAction();
						heartBeatHandler.postDelayed(this, HEARTBEAT_PERIOD);
					}
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		};
	}

	public void doCheckCheckAction() {
		Log.d("UC_HEARTBEAT", "HEARTBEAT CHEACK ...............");
		// Check the last network activity time
		long diff = System.currentTimeMillis() - lastIncomingMessageTime;
		Log.d("UC_HEARTBEAT", "HEARTBEAT check diff: " + diff);

		// With heartbeats every 30 s after open, the checks see roughly 30000 and 60000 ms of
		// silence, neither above 60000, so the first timeout notice comes at about the third
		// silent beat (about 90000 ms); any incoming text resets the count.
		if (diff > DURATION_2_RECONNECT) {
			Log.w("UC_HEARTBEAT", "HEARTBEAT check failed .... reconnect, diff:" + diff);
			mCallback.notifyTimeout();
		}
	}

	/**
	 * 建立心跳計時器
	 */
	public void onStart() {
		Log.d(WebConnectionImpl.class.getSimpleName(), "Web Connection onStart .............");
		init();
	}

	/**
	 * The callback hears onDestroy first, then cleanConnection cancels the pending heartbeat and
	 * closes the socket, and only afterwards is heartBeatHandler cleared; queued onOpen tasks
	 * check for that null handler to ignore a client dropped here.
	 */
	public void onDestroy() {
		Log.d(WebConnectionImpl.class.getSimpleName(), "Web Connection onDestroy .............");
		if (mCallback != null) {
			mCallback.onDestroy();
		}
		
		cleanConnection();

		if (wsConnection != null) {
			wsConnection = null;
		}
		heartBeatHandler = null;
	}

	public void cleanConnection() {
		Log.d(WebConnectionImpl.class.getSimpleName(), "cleanConnection .............");
		heartBeatHandler.removeCallbacks(heartBeatTimer);
		manuallyDisconnect();
	}

	/**
	 * 手動中斷連線
	 */
	private synchronized void manuallyDisconnect() {
		
		// Cleared before the null check, so a pending attempt is forgotten even when no client was
		// ever built.
		isConnecting = false;
		if (wsConnection == null) {
			return;
		}
		
		Log.i(WebConnectionImpl.class.getSimpleName(), "manuallyDisconnect isConnected:" + isConnected());
		if (isConnected()) {
			try {
				Log.i(WebConnectionImpl.class.getSimpleName(), "try to disconnect " + mCallback.getURI() + " now .............");
				wsConnection.disconnect();
				Log.i(WebConnectionImpl.class.getSimpleName(), "try to disconnect " + mCallback.getURI() + " end .............");
			} catch (Throwable e) {
				Log.e(WebConnectionImpl.class.getSimpleName(), "try to disconnect but failed:" + e.getLocalizedMessage());
			}
		}
		// cleanup is attempted whether or not the socket was open, and each step's failure is only
		// logged so the other step still runs.
		try {
			Log.i(WebConnectionImpl.class.getSimpleName(), "try to cleanup " + mCallback.getURI() + " now .............");
			wsConnection.cleanup();
			Log.i(WebConnectionImpl.class.getSimpleName(), "try to cleanup " + mCallback.getURI() + " end .............");
		} catch (Throwable e) {
			Log.e(WebConnectionImpl.class.getSimpleName(), "try to cleanup but failed:" + e.getLocalizedMessage());
		}
		
		Log.i(WebConnectionImpl.class.getSimpleName(), "set connection state to stop !");
	}

	/**
	 * 連結到Server
	 */
	public synchronized void connect() {
		Log.i(WebConnectionImpl.class.getSimpleName(), "web socket connecting isConnected:" + isConnected());
		try {
			Locale locale = I18NUtil.getAppLocale();
			Map<String, String> param = new HashMap<String, String>();
			// For example, a zh_TW locale gives "zh-TW", and a locale with no country gives a
			// trailing hyphen such as "en-".
			param.put("Accept-Language", locale.getLanguage() + "-" + locale.getCountry());
			String uri = mCallback.getURI();
			Log.i(WebConnectionImpl.class.getSimpleName(), "Connect " + uri);
			// Each call makes a new client the current one; events from earlier clients are then
			// ignored by the wsConnection != this checks.
			wsConnection =   new EZWebSocketClient(new URI(uri) , new Draft_17(), param);
		} catch (Throwable  e) {
			Log.e(WebConnectionImpl.class.getSimpleName(), "try to cleanup but failed:" + e.getLocalizedMessage());
		}
		
		try{
			// Set before connect so that a handshake that ends in onClose is reported to the
			// callback as a failed connection attempt.
			isConnecting= true;
			wsConnection.connect();
		}catch(Exception e){
			Log.e(WebConnectionImpl.class.getSimpleName(), "ERROR:" + e.getLocalizedMessage());
			isConnecting = false;
		}
	}

	/**
	 * 登入
	 */
	private synchronized void _login() {
		Log.i(WebConnectionImpl.class.getSimpleName(), "login() .....");

		// Login is skipped when the ID is blank, or when both password and token are blank; ID "a"
		// with an empty password and token "t" goes ahead, while ID "a" with both blank returns.
		if (!StringUtils.isNotBlank(mCallback.getLoginID()) || (!StringUtils.isNotBlank(mCallback.getLoginPWD()) && !StringUtils.isNotBlank(mCallback.getLoginToken()))) {
			Log.w(WebConnectionImpl.class.getSimpleName(), "login() 登入資訊不足：username:[" + mCallback.getLoginID() + "] password:[NotTellU]");
			return;
		}
		ActionObj action = new ActionObj("login.auth");
		action.setValue("enableProxy", true);
		action.setValue("loginType", "user");
		action.setValue("username", mCallback.getLoginID());
		action.setValue("password", mCallback.getLoginPWD());
		action.setValue("kerberosToken", mCallback.getLoginToken());
		
		// enterpriseNo is added only when non-null, while the session id and SIP account below are
		// added only when not blank.
		String enterpriseNo = mCallback.getEnterpriseNo();
		if (enterpriseNo != null) {
			action.setValue("enterpriseNo", enterpriseNo);
		}
		
		action.setValue("appType", mCallback.getAppType());
		action.setValue("appVersionCode", mCallback.getVersionCode());
		action.setValue("appVersionName", mCallback.getVersionName());
		action.setValue("appVersionDate", mCallback.getVersionDate());
		action.setValue("deviceName", mCallback.getDeviceName());
		action.setValue("deviceOs", mCallback.getDeviceOS());
		action.setValue("deviceUniqueId", mCallback.getDeviceId());
		action.setValue("macAddr", mCallback.getMacAddress());
		action.setValue("deviceType", mCallback.getDeviceType());
		action.setValue("nsCode", mCallback.getGcmRegistrationId());
		action.setValue("productType", mCallback.getProductType());
		action.setValue("addIgnoreDataChangeEvents", "CHAT_ROOM,CHAT_ROOM_NEW,CHAT_PROXY_READY,CHAT_PRESENCE");
		
		String sessionId = mCallback.getLoginSessionId();
		if (TextUtils.isNotBlank(sessionId)) {
			action.setValue("loginLogId", sessionId); // session乘載log的log id
		}
		
		String sipAccount = mCallback.getLoginSip();
		if(TextUtils.isNotBlank(sipAccount)){
			action.setValue("loginSip", sipAccount);
		}

		// Unlike sendTextMessage, this writes to the client without checking isConnected.
		wsConnection.sendTextMessage(this.encryptString(action.toJSONString()));
	}

	/**
	 * 登出
	 */
	public void logout() {
		ActionObj action = new ActionObj("logout.auth");
		wsConnection.sendTextMessage(this.encryptString(action.toJSONString()));
	}

	/**
	 * Returns false without sending when there is no open socket; true only means the text was
	 * handed to the client.
	 */
	public boolean sendTextMessage(String msg) {
		boolean status = false;
		if (isConnected()) {
			wsConnection.sendTextMessage(encryptString(msg));
			status = true;
		}
		return status;
	}

	/**
	 * UTF-8 bytes go through WsEncryption._encryptString and are Base64-encoded with flag 0, so
	 * the result travels as a text frame; null is returned only if UTF-8 were unsupported.
	 */
	protected String encryptString(String str) {
		try {
			byte[] b = WsEncryption._encryptString(str.getBytes(ENCODING_UTF8));
			return Base64.encodeToString(b, 0);
		} catch (UnsupportedEncodingException e) {
			Log.e(WebConnectionImpl.class.getSimpleName(), "encryptString:[" + e.getLocalizedMessage() + "]", e);
			return null;
		}
	}
	
	/**
	 * Applies the outgoing steps in reverse order: Base64-decode with flag 0, pass the bytes
	 * through WsEncryption._encryptString, then read them as UTF-8.
	 */
	protected String decryptString(String str) {
		
		byte[] b = Base64.decode(str, 0);
		try {
			return new String(WsEncryption._encryptString(b), ENCODING_UTF8);
		} catch (UnsupportedEncodingException e) {
			Log.e(WebConnectionImpl.class.getSimpleName(), "decryptString:[" + e.getLocalizedMessage() + "]", e);
		}
		return null;
	}
	
	/**
	 * Null key-manager and trust-manager arguments make SSLContext.init use the platform defaults;
	 * any failure is logged, and the client keeps the socket factory it already had.
	 */
	private static void trustAllHosts(final WebSocketClient appClient) {
		// Use the platform's default trust managers to validate certificate chains
		SSLContext sc;
		try {
			sc = SSLContext.getInstance("TLS");
			sc.init(null, null, new java.security.SecureRandom());
			DefaultSSLWebSocketClientFactory factory = new DefaultSSLWebSocketClientFactory(sc);
			appClient.setWebSocketFactory(factory);
		} catch (Exception e) {
			Log.e(WebConnectionImpl.class.getSimpleName(), e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Each client owns one worker thread, so its events are handled in order and off the socket's
	 * own thread; onClose shuts that worker down.
	 */
	class EZWebSocketClient extends WebSocketClient {
		private ExecutorService  executorService = Executors.newSingleThreadExecutor();

		public EZWebSocketClient(URI serverURI) {
			super(serverURI);
			WebConnectionImpl.trustAllHosts(this);
		}

		public EZWebSocketClient(URI serverUri, Draft draft, Map<String, String> headers) {
			super(serverUri, draft, headers, 0);
			WebConnectionImpl.trustAllHosts(this);
		}

		public void sendTextMessage(String payload) {
			send(payload);
		}

		public boolean isConnected() {
			return this.getConnection() != null && this.getConnection().isOpen();
		}

		public void disconnect() {
			super.close();
		}
		
		
		public void cleanup()
		{
		}

		@Override
		public void onOpen(ServerHandshake handshakedata) {
			Log.w(WebConnectionImpl.class.getSimpleName(), "onOpen() ......連線已開啟 ...............");
			// An early exit on the socket thread; the same check is repeated under the lock
			// because connect or onDestroy may change wsConnection before the task runs.
			if(wsConnection != this)
				return;
			
			executorService.execute(new Runnable() {
				public void run() {
					synchronized (WebConnectionImpl.this) {
						// Ignores an open from a client that has been replaced or dropped by onDestroy.
						if (wsConnection != EZWebSocketClient.this || heartBeatHandler == null)
							return;
						isConnecting = false;
						mCallback.notifyOnOpen();
						// Reset so that the first heartbeat check measures from the open, not from
						// construction or an earlier session.
						lastIncomingMessageTime = System.currentTimeMillis();
						// Removing before posting keeps a single pending heartbeat even if an
						// earlier loop was still scheduled.
						heartBeatHandler.removeCallbacks(heartBeatTimer);
						heartBeatHandler.postDelayed(heartBeatTimer, HEARTBEAT_PERIOD);
						_login();
					}
				}
			});
		}

		@Override
		public void onMessage(final String msg) {
			executorService.execute(new Runnable() {
				public void run() {
					synchronized (WebConnectionImpl.this) {
						// Every text frame refreshes lastIncomingMessageTime, which is what keeps
						// the heartbeat check from reporting a timeout.
						String newMsg = decryptString( msg);
						lastIncomingMessageTime = System.currentTimeMillis();
						mResultHandler.processMessagesReceived(newMsg);
					}
				}
			});
		}

		@Override
		public void onMessage(ByteBuffer byteBuf) {
			// Binary frames are only logged; they do not refresh lastIncomingMessageTime.
			Log.d(WebConnectionImpl.class.getSimpleName(), "onBinaryMessage() 收到回傳");
		}

		@Override
		public void onClose(int code, String reason, boolean remote) {
			// Ignores closes from a client that has been replaced or dropped by onDestroy.
			// Close is the client's last event, so its worker ends once the queued work is done.
			if(wsConnection != this) {
				executorService.shutdown();
				return;
			}
			
			executorService.execute(new Runnable() {
				public void run() {
					synchronized (WebConnectionImpl.this) {
						Log.w(WebConnectionImpl.class.getSimpleName(), "onClose() ......連線已關閉 ..............." + reason);
						synchronized (WebConnectionImpl.this) {
							if(heartBeatHandler != null)
								heartBeatHandler.removeCallbacks(heartBeatTimer);
							// True when the socket closed before onOpen cleared isConnecting,
							// meaning the handshake never completed; notifyOnClose gets code 0
							// rather than the socket's own close code.
							boolean tryConnectFail=false;
							if(isConnecting)
								tryConnectFail = true;
							
							isConnecting = false;
							mCallback.notifyOnClose(0, reason, tryConnectFail);
						}
					}
				}
			});
			// shutdown lets the queued close task and any earlier tasks finish, then ends the
			// worker.
			executorService.shutdown();
		}

		@Override
		public void onError(final Exception ex) {
			ex.printStackTrace();
			// The stack trace prints for every client, but only the current one notifies the
			// callback; clearing isConnecting means a following close is not reported as a failed
			// attempt.
			if(wsConnection != this)
				return;
			
			executorService.execute(new Runnable() {
				public void run() {
					synchronized (WebConnectionImpl.this) {
						isConnecting = false;
						String errorMessage = ex.getLocalizedMessage();
						Log.w(WebConnectionImpl.class.getSimpleName(), "onException() ......連線發生問題 ..............." + errorMessage);
						mCallback.notifyException(errorMessage);
					}
				}
			});
		}

	}

}

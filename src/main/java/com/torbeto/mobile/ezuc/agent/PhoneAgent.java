/*
 * Acts as the single phone controller between the app and a bound SipPhoneService. Commands leave
 * through sendSipAction as Messages over a Messenger. SIP events come back as broadcasts to the
 * receiver from createReceiver, which updates a static array of CallLine objects (state, call id,
 * flags, PhoneLineInfo) and then fires BroadcastUtil events for listeners. mSipPhoneBound gates
 * every command, and the static isRegistered tracks registration; startPhoneEngine only registers
 * once the service is bound and the SIP credentials in preferences are complete. currentLine marks
 * the focused line for line-less calls such as call(number, info) and DTMF.
 */
package com.torbeto.mobile.ezuc.agent;

import com.torbeto.ezuc.bean.LiteContact;
import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.resource.I18NUtil;
import com.torbeto.ezuc.client.util.PlayAudioUtils;
import com.torbeto.ezuc.client.util.TextUtils;
import com.torbeto.ezuc.client.util.ToastUtil;
import com.torbeto.ezuc.client.util.ToneUtil;
import com.torbeto.ezuc.client.util.simulate.BroadcastReceiver;
import com.torbeto.ezuc.client.util.simulate.Bundle;
import com.torbeto.ezuc.client.util.simulate.ComponentName;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Handler;
import com.torbeto.ezuc.client.util.simulate.IBinder;
import com.torbeto.ezuc.client.util.simulate.Intent;
import com.torbeto.ezuc.client.util.simulate.IntentFilter;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.ezuc.client.util.simulate.Message;
import com.torbeto.ezuc.client.util.simulate.RemoteException;
import com.torbeto.ezuc.client.util.simulate.ServiceConnection;
import com.torbeto.mobile.ezuc.bean.PhoneLineInfo;
import com.torbeto.mobile.ezuc.bean.VoiceItem;
import com.torbeto.mobile.ezuc.db.UCDBVoiceMsg;
import com.torbeto.mobile.ezuc.manager.ChatRoomManager;
import com.torbeto.mobile.ezuc.manager.ContactManager;
import com.torbeto.mobile.ezuc.manager.OutboundPrefixManager;
import com.torbeto.mobile.ezuc.phone.CallState;
import com.torbeto.mobile.ezuc.util.AppUtils;
import com.torbeto.mobile.ezuc.util.BroadcastUtil;
import com.torbeto.mobile.ezuc.util.JidUtil;
import com.torbeto.mobile.ezuc.util.PhoneNoUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.util.UCTimerTask;
import com.torbeto.sip.Messenger;
import com.torbeto.sip.SipPhoneService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Process-wide singleton reached through getInstance. It implements ServiceConnection so the bind
 * and unbind callbacks for SipPhoneService land here. Its overridden createReceiver,
 * createIntentFilter and onAgentDestroy hook it into BaseAgent.
 */
public class PhoneAgent extends BaseAgent implements ServiceConnection {

  /**
   * Messenger wrapping the service binder. It is created in onServiceConnected, cleared in
   * onServiceDisconnected, and every SipPhoneService command goes through it in sendSipAction.
   */
  Messenger mSipMsgService = null;
  /**
   * Direct service object cast from the binder. Only the busy-tone handler branch uses it, and it
   * stays null until the first connection.
   */
  private SipPhoneService mSipPhoneService = null;
  /**
   * These codes belong only to msgActionHandler. They are separate from the SipPhoneService.MSG_*
   * codes sent through sendSipAction.
   */
  private static final int MSG_DELAY_ANSWER_CALL = 10;
  private static final int MSG_DELAY_REJECT_CALL = 11;
  private static final int MSG_PLAY_BUSY_TONE = 21;

  /**
   * Runs the delayed answer and reject for incoming calls and the busy tone. It is built once in
   * the constructor by initActionHandler.
   */
  private Handler msgActionHandler;

  /**
   * Binding state: NOT_BOUNDED becomes BOUNDING in startPhoneEngine, BOUNDED in
   * onServiceConnected, and NOT_BOUNDED again on disconnect. sendSipAction drops every command
   * unless the state is BOUNDED. The constructor binds without changing this value, so it stays
   * NOT_BOUNDED until the connection callback arrives.
   */
  int mSipPhoneBound = STAT_NOT_BOUNDED;
  public static int STAT_NOT_BOUNDED = 0;
  public static int STAT_BOUNDING = 1;
  public static int STAT_BOUNDED = 2;

  /**
   * Only read here, in onIncomingCall. Any value other than PSTN_STATE_IDLE makes an incoming SIP
   * call be rejected after 200 ms.
   */
  public static String pstnState = "IDLE";
  public static final String PSTN_STATE_IDLE = "IDLE";
  public static final String PSTN_STATE_RINGING = "RINGING";
  public static final String PSTN_STATE_INCALL = "OFFHOOK";

  /**
   * Registration state: startPhoneEngine moves NOT_REGISTERED to PROCESSING, onRegistrationSuccess
   * sets REGISTERED, and unregisterAfterwork and onAgentDestroy return it to NOT_REGISTERED.
   * startPhoneEngine refuses to start from PROCESSING or REGISTERED.
   */
  public static int STAT_NOT_REGISTERED = 0;
  public static int STAT_PROCESSING = 1;
  public static int STAT_REGISTERED = 2;
  public static int isRegistered = STAT_NOT_REGISTERED;
  /**
   * startSipEngine resets this to false. While it is false, each onRegistrationSuccess calls
   * WebAgent.updateLoginSip.
   */
  public static boolean isUpdateLoginSip = false;

  public static boolean isWiredHeadsetOn = false;

  public static int LINE_COUNT = 2;
  /**
   * Static, so the call lines outlive a stopInstance and recreation of the agent. onAgentDestroy
   * resets both of them.
   */
  private static CallLine[] callLineAry = null;
  /**
   * Holds at most one chat-room dial helper. It is destroyed and nulled by multiDialCleanup before
   * every call and callChatRoomDir, and before a new one is created.
   */
  private MultiDialDirectHelper mMultiDialDirectHelper;

  /**
   * Index of the focused line. call, callChatRoomDir, onIdle and switchCurrentLine update it. It
   * is read by the line-less call overloads, sendDTMF, getCurrentCallLine, and the fallback in
   * findCallLineBySipCallId.
   */
  private static int currentLine = 0;

  /**
   * One background thread that runs delayed work: tone generation, post-failure cleanup and
   * recording-ready processing. onAgentDestroy cancels it, after which Timer.schedule on this
   * instance throws IllegalStateException.
   */
  private Timer checkLocalTimer = new Timer("PhoneAgentTimer");

  /**
   * volatile so the double-checked locking in getInstance sees a fully constructed agent.
   */
  private static volatile PhoneAgent instance;
  private static Object lock = new Object();

  /**
   * Result type of isAvailableToCall: which line, if any, can take a new call.
   */
  public enum LineAvailableType {
    NONE, LINE_ONE, LINE_TWO, ALL;
  }

  /**
   * Double-checked lazy creation on lock using the global UCChatClient.context. Construction binds
   * the SIP service, so the first call, or the first call after stopInstance, starts a bind.
   */
  public static PhoneAgent getInstance() {
    if (instance == null) {
      synchronized (lock) {
        if (instance == null) {
          Log.w(NetworkService.class.getSimpleName(), "PhoneAgent service instance is null, recreate now !");
          instance = new PhoneAgent(UCChatClient.context);
        }
      }
    }
    return instance;
  }

  static {
    // Builds one CallLine per index, passing the index to its constructor. Other methods treat
    // getLineId() and the array position as the same number.
    callLineAry = new CallLine[LINE_COUNT];
    for (int i = 0; i < LINE_COUNT; i++) {
      callLineAry[i] = new CallLine(i);
    }
  }

  /**
   * Binds with BIND_AUTO_CREATE, which creates the service if needed. mSipPhoneBound still reads
   * NOT_BOUNDED until onServiceConnected, so a startPhoneEngine call before then goes through its
   * bind branch again.
   */
  private PhoneAgent(Context context) {
    super(context);

    context.bindService(new Intent(context, SipPhoneService.class), this, Context.BIND_AUTO_CREATE);

    initActionHandler();
  }

  private void initActionHandler() {
    // A line missing from the message Bundle defaults to 0 for both the delayed answer and the
    // delayed reject.
    msgActionHandler = new Handler("PhoneAgentMsgHandler") {
      @Override
      public void handleMessage(Message msg) {
        Log.i(PhoneAgent.class.getSimpleName(), "actionHandler msg.what:" + msg.what);
        switch (msg.what) {
          case MSG_DELAY_ANSWER_CALL: {
            Bundle data = msg.getData();
            int line = data.getInt("line", 0);
            PhoneAgent.this.answerLine(line);
            break;
          }
          case MSG_DELAY_REJECT_CALL: {
            Bundle data = msg.getData();
            int line = data.getInt("line", 0);
            PhoneAgent.this.rejectLine(line);
            break;
          }
          case MSG_PLAY_BUSY_TONE: {
            // The service reference exists only after the first onServiceConnected, so the tone is
            // skipped before then.
            if (mSipPhoneService != null) {
              mSipPhoneService.playBusyTone();
            }
            break;
          }
        }

      }

    };
  }

  /**
   * Tears down the current agent and clears the singleton so the next getInstance builds a fresh
   * one. This method does not take lock.
   */
  public static void stopInstance() {
    Log.w(PhoneAgent.class.getSimpleName(), "PhoneAgent onDestroy!!! " + Thread.currentThread().getName());
    if (instance != null) {
      instance.onAgentDestroy();
    }
    instance = null;
  }

  /**
   * Resets local state first (all lines idled, registration cleared, unregistration broadcast),
   * then asks the service to stop. The reset therefore happens even when the stop command is
   * dropped because the service is unbound.
   */
  public void stopPhoneEngine() {
    synchronized (this) {
      unregisterAfterwork("success stopPhoneEngine");
      sendSipAction(SipPhoneService.MSG_STOP_SIP, null);
    }
  }

  /**
   * Same order as stopPhoneEngine but sends MSG_FORCE_STOP_SIP to the service.
   */
  public void forceStopPhoneEngine() {
    synchronized (this) {
      unregisterAfterwork("success forceStopPhoneEngine");
      sendSipAction(SipPhoneService.MSG_FORCE_STOP_SIP, null);
    }
  }

  /**
   * Advances one stage per call and returns early at each blocker, so callers re-invoke it later
   * (for example, after the bound event). An unbound service starts a bind; a bind in progress
   * returns; an existing or pending registration returns; incomplete credentials trigger an
   * account request; otherwise it registers.
   */
  public void startPhoneEngine() {
    synchronized (this) {
      Log.i(PhoneAgent.class.getSimpleName(), "startPhoneEngine()---> isRegistered:" + isRegistered);
      if (mSipPhoneBound == STAT_NOT_BOUNDED) {
        mSipPhoneBound = STAT_BOUNDING;
        Log.i(PhoneAgent.class.getSimpleName(), "startSipEngine() mSipPhoneBound:" + mSipPhoneBound);
        context.bindService(new Intent(context, SipPhoneService.class), this, Context.BIND_AUTO_CREATE);
        return;
      }
      if (mSipPhoneBound == STAT_BOUNDING) {
        Log.i(PhoneAgent.class.getSimpleName(), "startSipEngine() mSipPhoneBound:" + mSipPhoneBound);
        return;
      }
      // Both PROCESSING and REGISTERED block here, so repeated calls while a registration is
      // pending do not send a second MSG_START_SIP.
      if (isRegistered != STAT_NOT_REGISTERED) {
        Log.e(PhoneAgent.class.getSimpleName(), "startPhoneEngine() isRegistered return ");
        return;
      }

      String username = PreferencesUtil.getSipUserName(context);
      String password = PreferencesUtil.getSipPassword(context);
      String realm = PreferencesUtil.getSipRealm(context);
      String realmExternal = PreferencesUtil.getSipRealmExternal(context);

      // All four values must be non-blank. Otherwise WebAgent is asked to fetch the SIP account
      // and isRegistered stays NOT_REGISTERED, so a later call can proceed once the account
      // arrives.
      if (TextUtils.isBlank(username) || TextUtils.isBlank(password) || TextUtils.isBlank(realm)
        || TextUtils.isBlank(realmExternal)) {
        WebAgent.getInstance().startSipRequestProcess("startPhoneEngine => account not ready");
        Log.w(PhoneAgent.class.getSimpleName(),
          "startPhoneEngine() login information is empty, try to request sip account now !!");
        return;
      }

      // The office-PBX check is triggered as a side call; registration continues regardless of its
      // outcome.
      if (PreferencesUtil.serverDiff(context)) {
        ConnectionAgent.getInstance().checkInOfficePbxFlag("startPhoneEngine");
      }

      int port = PreferencesUtil.getSipTlsPort(context);
      int externalPort = PreferencesUtil.getSipExternalPort(context);
      boolean mobileSrtpUsed = PreferencesUtil.getMobileSrtpUsed(context);

      // Set before the start message is sent, so the guard above rejects further calls until a
      // registration result or an unregistration resets it.
      isRegistered = STAT_PROCESSING;

      // Internal mode uses the internal realm with the TLS port and pub=false. Otherwise the
      // external realm and port are used with pub=true.
      if (PreferencesUtil.isSipInternal(context)) {
        startSipEngine(username, password, realm, port, false, mobileSrtpUsed);
      }
      else {
        startSipEngine(username, password, realmExternal, externalPort, true, mobileSrtpUsed);
      }
    }
  }

  /**
   * Packs the credentials under the Bundle keys SipPhoneService reads for MSG_START_SIP. Clearing
   * isUpdateLoginSip makes the next successful registration report the SIP login through WebAgent.
   */
  private void startSipEngine(String username, String passwd, String realm, int port, boolean pub, boolean mobileSrtpUsed) {

    Log.i(PhoneAgent.class.getSimpleName(), "startSipEngine()");
    isUpdateLoginSip = false;
    Bundle data = new Bundle();
    data.putString("username", username);
    data.putString("passwd", passwd);
    data.putString("realm", realm);
    data.putInt("port", port);
    data.putBoolean("pub", pub);
    data.putBoolean("remoteMobileSrtpUsed", mobileSrtpUsed);
    sendSipAction(SipPhoneService.MSG_START_SIP, data);
  }

  @Override
  public BroadcastReceiver createReceiver() {
    Log.d(PhoneAgent.class.getSimpleName(), "PhoneAgent .... registerReceiver()");
    return new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        Log.d(PhoneAgent.class.getSimpleName(), "PhoneAgent onReceive:" + intent.getAction());
        String action = intent.getAction();

        if ("ezuc.intent.action.event.PHONE_SERVICE_RELOAD_REQUEST".equals(action)) {
          String place = intent.getStringExtra("PLACE");
          Log.i(PhoneAgent.this.getClass().getSimpleName(), "[EVENT] phone service reload received ......" + place);
          manualRegistSip();
        } else if ("ezuc.intent.action.event.SIP_EVENT_REG_STATE".equals(action)) {
          String reason = intent.getStringExtra("KEY_SIP_REASON");
          int statusCode = intent.getIntExtra("KEY_SIP_STATUS_CODE", 0);
          // Only status 200 counts as success. Any other value, including the default 0 when the
          // extra is missing, goes to onRegistrationFailure.
          if (statusCode == 200) {
            onRegistrationSuccess();
          } else {
            onRegistrationFailure(statusCode, reason);
          }

        } else if ("ezuc.intent.action.event.SIP_EVENT_CONNECTION_FAILED".equals(action)) {
          onSipConnectionFailure();
        } else if ("ezuc.intent.action.event.SIP_EVENT_UNREG_STATE".equals(action)) {
          onUnregistrationSuccess();

        } else if ("ezuc.intent.action.event.SIP_EVENT_INCOMING_CALL".equals(action)) {
          String blinfoStr = intent.getStringExtra("KEY_SIP_BL_INFO");
          String blRuleInfo = intent.getStringExtra("KEY_SIP_BL_RULE_INFO");
          String blPattern = intent.getStringExtra("KEY_SIP_BL_PATTERN");
          String sipCallId = intent.getStringExtra("KEY_SIP_CALL_ID");
          int line = intent.getIntExtra("KEY_SIP_LINE", 0);
          String callerId = intent.getStringExtra("KEY_SIP_CALLER");
          HashMap<String, Object> map = new HashMap<String, Object>();

          // The caller info arrives as &-separated key=value pairs. Example:
          // "BL_CALLER_TYPE=EMPLOYEE&BL_AUTO_ANSWER=Y" becomes {BL_CALLER_TYPE:EMPLOYEE,
          // BL_AUTO_ANSWER:Y}. "KEY" or "KEY=" gives "" (split drops the trailing empty part), and
          // "a=b=c" has three parts and is dropped. A null string leaves the map empty, which
          // onIncomingCall treats as an inbound caller.
          if (blinfoStr != null) {
            String[] items = blinfoStr.split("&");
            for (int i = 0; items != null && i < items.length; i++) {
              String item = items[i];
              String[] itemAry = item.split("=");
              if (itemAry.length == 2) {
                map.put(itemAry[0], itemAry[1]);
              } else if (itemAry.length == 1) {
                map.put(itemAry[0], "");
              }
            }
          }
          onIncomingCall(line, callerId, map, blRuleInfo, blPattern, sipCallId);
        } else if ("ezuc.intent.action.event.SIP_EVENT_IDLE".equals(action)) {
          int line = intent.getIntExtra("KEY_SIP_LINE", 0);
          Log.d(PhoneAgent.class.getSimpleName(), "SIP_EVENT_IDLE ...........................line:" + line);
          String reason = intent.getStringExtra("KEY_SIP_REASON");
          onIdle(line, reason);
        } else if ("ezuc.intent.action.event.SIP_EVENT_OUTGOING_CALL".equals(action)) {
          int line = intent.getIntExtra("KEY_SIP_LINE", 0);
          String sipCallId = intent.getStringExtra("KEY_SIP_CALL_ID");
          onOutgoingCall(line, sipCallId);
        } else if ("ezuc.intent.action.event.SIP_EVENT_INCALL".equals(action)) {
          onInCall(intent.getIntExtra("KEY_SIP_LINE", 0));
        } else if ("ezuc.intent.action.event.SIP_EVENT_HOLD".equals(action)) {
          int line = intent.getIntExtra("KEY_SIP_LINE", 0);
          onHold(line);
        } else if ("ezuc.intent.action.event.SIP_EVENT_MUTE".equals(action)) {
          Log.d(PhoneAgent.class.getSimpleName(), "SIP_EVENT_MUTE:" + intent.getBooleanExtra("KEY_SIP_IS_MUTE", false));
          boolean _isMute = intent.getBooleanExtra("KEY_SIP_IS_MUTE", false);
          int line = intent.getIntExtra("KEY_SIP_LINE", 0);
          onMute(line, _isMute);

        } else if ("ezuc.intent.action.event.SIP_EVENT_RECORDING".equals(action)) {
          Log.d(PhoneAgent.class.getSimpleName(),
            "SIP_EVENT_RECORDING:" + intent.getBooleanExtra("KEY_SIP_IS_RECORDING", false));
          boolean _isRecording = intent.getBooleanExtra("KEY_SIP_IS_RECORDING", false);
          onRecording(intent.getIntExtra("KEY_SIP_LINE", 0), _isRecording);
        } else if ("ezuc.intent.action.event.SIP_EVENT_RECORDING_READY".equals(action)) {
          // Processing waits 1 s on the timer thread and reads the captured intent there.
          // onLocalRecordingRedy sleeps another second, so the file is handled about 2 s after the
          // event and off the receiver thread.
          checkLocalTimer.schedule(new UCTimerTask() {

            @Override
            public void doRun() {
              int line = intent.getIntExtra("KEY_SIP_LINE", 0);
              File file = (File) intent.getSerializableExtra("KEY_RECORDING_FILE_PATH");
              long startTime = intent.getLongExtra("KEY_REC_START_TIME", 0);
              long endTime = intent.getLongExtra("KEY_REC_END_TIME", 0);
              PhoneLineInfo lineInfo = (PhoneLineInfo) intent.getSerializableExtra("KEY_SIP_LINE_INFO");
              onLocalRecordingRedy(line, lineInfo, file, startTime, endTime);
            }
          }, 1000);

        } else if ("ezuc.intent.action.event.SIP_EVENT_CALL_FAILED".equals(action)) {
          int line = intent.getIntExtra("KEY_SIP_LINE", 0);
          int result = intent.getIntExtra("KEY_SIP_CALL_FAILED_RESULT", 0);
          onCallFailed(line, result);
        }

        else if ("ezuc.intent.action.event.SIP_EVENT_NOTIFY_TALK".equals(action)) {
          int targetLine = intent.getIntExtra("KEY_SIP_LINE", 0);
          // A remote "talk" request answers an incoming line or resumes a held one. Resuming is
          // refused while another line is dialing out, and every other INCALL line is held before
          // the unhold, mirroring toggleHold. Any other state is ignored.
          CallLine callLine = callLineAry[targetLine];
          if (callLine.getState() == CallState.INCOMING_CALL) {
            answerLine(targetLine);
          } else if (callLine.getState() == CallState.HOLD) {
            if (isOtherLineDialingOut(targetLine)) return;
            for (CallLine oCallLine : callLineAry) {
              if (oCallLine.getLineId() != targetLine) {
                if (oCallLine.getState() == CallState.INCALL) {
                  Bundle data = new Bundle();
                  data.putInt("KEY_SIP_LINE", oCallLine.getLineId());
                  sendSipAction(SipPhoneService.MSG_CALL_HOLD, data);
                }
              }
            }
            Bundle data = new Bundle();
            data.putInt("KEY_SIP_LINE", targetLine);
            sendSipAction(SipPhoneService.MSG_CALL_UNHOLD, data);
          }
        } else if ("ezuc.intent.action.event.SIP_EVENT_NOTIFY_HOLD".equals(action)) {
          // A remote "hold" request acts only on an INCALL line; all other states are ignored.
          int targetLine = intent.getIntExtra("KEY_SIP_LINE", 0);
          CallLine callLine = callLineAry[targetLine];
          if (callLine.getState() == CallState.INCALL) {
            Bundle data = new Bundle();
            data.putInt("KEY_SIP_LINE", targetLine);
            sendSipAction(SipPhoneService.MSG_CALL_HOLD, data);
          }
        }

        else {

          Log.e(PhoneAgent.class.getSimpleName(), "PhoneAgent 收到未知廣播：" + intent.getAction());
        }
      }
    };
  }

  @Override
  public IntentFilter createIntentFilter() {
    IntentFilter filter = new IntentFilter();
    filter.addAction("ezuc.intent.action.event.SIP_EVENT_REG_STATE");
    filter.addAction("ezuc.intent.action.event.SIP_EVENT_UNREG_STATE");
    filter.addAction("ezuc.intent.action.event.SIP_EVENT_CONNECTION_FAILED");
    filter.addAction("ezuc.intent.action.event.SIP_EVENT_IDLE");
    filter.addAction("ezuc.intent.action.event.SIP_EVENT_INCOMING_CALL");
    filter.addAction("ezuc.intent.action.event.SIP_EVENT_OUTGOING_CALL");
    filter.addAction("ezuc.intent.action.event.SIP_EVENT_INCALL");
    filter.addAction("ezuc.intent.action.event.SIP_EVENT_HOLD");
    filter.addAction("ezuc.intent.action.event.SIP_EVENT_MUTE");
    filter.addAction("ezuc.intent.action.event.SIP_EVENT_RECORDING");
    filter.addAction("ezuc.intent.action.event.SIP_EVENT_RECORDING_READY");
    filter.addAction("ezuc.intent.action.event.SIP_EVENT_CALL_FAILED");
    filter.addAction("ezuc.intent.action.event.SIP_EVENT_NOTIFY_TALK");
    filter.addAction("ezuc.intent.action.event.SIP_EVENT_NOTIFY_HOLD");

    filter.addAction("ezuc.intent.action.event.PHONE_SERVICE_RELOAD_REQUEST");
    return filter;
  }

  /**
   * Returns the text between the first and last double quote. Example: "\"Front Desk\"
   * <sip:100@host>" gives Front Desk. Input without quotes, empty or null gives "". The input is
   * expected to hold either no quote or a matching pair.
   */
  public String getCallerName(String caller) {
    if (caller == null || caller.length() == 0) {
      return "";
    }
    String callerName = caller.toString();
    String result = "";
    if (callerName.indexOf("\"") >= 0) {
      result = callerName.substring(callerName.indexOf("\"") + 1, callerName.lastIndexOf("\""));
    }
    return result;
  }

  /**
   * Finds a dialing or connected line whose number is the meet-me prefix followed by the room
   * number. For example, prefix P and room 123 match the number P123. Returns null if none.
   */
  private CallLine getMeetmeLine(String roomNo) {
    String prefix = OutboundPrefixManager.getMeetmePrefix(context);
    for (CallLine line : callLineAry) {
      if (line.getState() == CallState.INCALL || line.getState() == CallState.OUTGOING_CALL) {
        PhoneLineInfo lineInfo = line.getLineInfo();
        if (lineInfo != null && lineInfo != null && (prefix + roomNo).equals(lineInfo.getNumber())) {
          return line;
        }
      }
    }
    return null;
  }

  /**
   * Matches INCALL or OUTGOING_CALL lines by exact jid. jid must be non-null because equals is
   * called on it.
   */
  private CallLine getMeetmeLineByJid(String jid) {
    for (CallLine line : callLineAry) {
      if (line.getState() == CallState.INCALL || line.getState() == CallState.OUTGOING_CALL) {
        PhoneLineInfo lineInfo = line.getLineInfo();
        if (lineInfo != null && lineInfo != null && jid.equals(lineInfo.getJid())) {
          return line;
        }
      }
    }
    return null;
  }

  private void sendEmptyMessageDelayed(int what, int delayMillis) {
    msgActionHandler.sendEmptyMessageDelayed(what, delayMillis);
  }

  /**
   * Runs under the agent lock. It drops any chat-room dial helper, holds other active lines
   * (possibly sleeping 500 ms while holding the lock), then records currentLine and line info
   * before checking the number. A blank number therefore returns with those updates kept but
   * nothing dialed. lineInfo must be non-null.
   */
  public void call(int line, String number, PhoneLineInfo lineInfo) {
    synchronized (this) {
      multiDialCleanup();
      doHoldOtherLine(line);
      currentLine = line;
      CallLine callLine = callLineAry[line];
      callLine.setLineInfo(lineInfo);
      Log.d(PhoneAgent.class.getSimpleName(), "dial line:" + line + " number:" + number + " lineInfo:" + lineInfo);

      // The number is cleaned by PhoneNoUtil. If the cleaned result is blank, no MSG_MAKE_CALL is
      // sent.
      String phoneNum = PhoneNoUtil.cleanPhoneNo(number);
      if (TextUtils.isBlank(phoneNum)) {
        return;
      }

      Bundle data = new Bundle();
      data.putString("phoneNum", phoneNum);
      data.putInt("KEY_SIP_LINE", line);

      // The employee id, contact id and link id are only added to the Bundle when present, so the
      // service sees them as optional keys.
      if (lineInfo.getEmpId() != null) {
        data.putLong("empId", lineInfo.getEmpId());
      }
      if (lineInfo.getContactId() != null) {
        data.putLong("contactId", lineInfo.getContactId());
      }
      if (StringUtils.isNotBlank(lineInfo.getLinkId())) {
        data.putString("KEY_SIP_LINKID", lineInfo.getLinkId());
      }

      sendSipAction(SipPhoneService.MSG_MAKE_CALL, data);
    }
  }

  public int call(String number, PhoneLineInfo lineInfo) {
    CallLine callLine = callLineAry[currentLine];
    if (callLine.getState() == CallState.IDLE) {
      call(callLine.getLineId(), number, lineInfo);
      return callLine.getLineId();
    }
    for (CallLine oCallLine : callLineAry) {
      if (oCallLine.getState() == CallState.IDLE) {
        call(oCallLine.getLineId(), number, lineInfo);
        return oCallLine.getLineId();
      }
    }
    return -1;
  }

  /**
   * Same line selection as call(number, info), returning -1 when no line is idle.
   */
  public int callChatRoomDir(String number, PhoneLineInfo lineInfo) {
    CallLine callLine = callLineAry[currentLine];
    if (callLine.getState() == CallState.IDLE) {
      callChatRoomDir(callLine.getLineId(), number, lineInfo);
      return callLine.getLineId();
    }
    for (CallLine oCallLine : callLineAry) {
      if (oCallLine.getState() == CallState.IDLE) {
        callChatRoomDir(oCallLine.getLineId(), number, lineInfo);
        return oCallLine.getLineId();
      }
    }
    return -1;
  }
  
  /**
   * Same steps as call(line, number, info), except the cleaned number is checked with
   * TextUtils.isEmpty instead of isBlank.
   */
  public void callChatRoomDir(int line, String number, PhoneLineInfo lineInfo) {
    synchronized (this) {
      Log.d(PhoneAgent.class.getSimpleName(), "dial line:" + line + " number:" + number + " lineInfo:" + lineInfo);
      multiDialCleanup();
      doHoldOtherLine(line);
      currentLine = line;
      CallLine callLine = callLineAry[line];
      callLine.setLineInfo(lineInfo);
      Log.d(PhoneAgent.class.getSimpleName(), "dial line:" + line + " number:" + number + " lineInfo:" + lineInfo);
      String phoneNum = PhoneNoUtil.cleanPhoneNo(number);
      if (TextUtils.isEmpty(phoneNum)) {
        return;
      }
      Bundle data = new Bundle();
      data.putString("phoneNum", phoneNum);
      data.putInt("KEY_SIP_LINE", line);
      if (lineInfo.getEmpId() != null) {
        data.putLong("empId", lineInfo.getEmpId());
      }
      if (lineInfo.getContactId() != null) {
        data.putLong("contactId", lineInfo.getContactId());
      }
      if (StringUtils.isNotBlank(lineInfo.getLinkId())) {
        data.putString("KEY_SIP_LINKID", lineInfo.getLinkId());
      }

      sendSipAction(SipPhoneService.MSG_MAKE_CALL, data);
    }
  }

  /**
   * Sends a hold only for an INCALL line and reports whether it did. Lines that are ringing,
   * dialing or already held are left alone.
   */
  private boolean makeSureLineHoldIfInUse(int line) {
    CallLine callLine = callLineAry[line];
    if (callLine.getState() == CallState.INCALL) {
      Bundle data = new Bundle();
      data.putInt("KEY_SIP_LINE", line);
      sendSipAction(SipPhoneService.MSG_CALL_HOLD, data);
      return true;
    }
    return false;
  }

  /**
   * Resumes the line only if it is currently HOLD; otherwise it does nothing.
   */
  private void makeSureLineUnoldIfHold(int line) {
    CallLine callLine = callLineAry[line];
    if (callLine.getState() == CallState.HOLD) {
      Bundle data = new Bundle();
      data.putInt("KEY_SIP_LINE", line);
      sendSipAction(SipPhoneService.MSG_CALL_UNHOLD, data);
    }
  }

  /**
   * True only when every line is IDLE, so a single ringing or held line makes it false.
   */
  public boolean isCallIdle() {
    for (CallLine oCallLine : callLineAry) {
      if (oCallLine.getState() != CallState.IDLE) {
        return false;
      }
    }
    return true;
  }

  /**
   * True when any line other than the given one is in OUTGOING_CALL. Hold, unhold and availability
   * checks use it to avoid touching lines during an outgoing dial.
   */
  public boolean isOtherLineDialingOut(int line) {
    for (CallLine oCallLine : callLineAry) {
      if (oCallLine.getLineId() != line && oCallLine.getState() == CallState.OUTGOING_CALL) {
        return true;
      }
    }
    return false;
  }

  /**
   * @param line
   * @return true if this action is acceptable
   */
  public boolean toggleHold(int line) {
    // Only INCALL or HOLD lines qualify. The local state is not changed here; it only moves when
    // the service reports back through SIP_EVENT_HOLD or SIP_EVENT_INCALL.
    CallLine callLine = callLineAry[line];

    Log.d(PhoneAgent.class.getSimpleName(), "togglehold:" + callLine.getState().getCode() + " line:" + line);
    if (callLine.getState() != CallState.INCALL && callLine.getState() != CallState.HOLD) {
      return false;
    }
    // Resuming a held line is refused while another line is dialing out. Otherwise every other
    // INCALL line is held first, so at most one line is left talking.
    if (callLine.getState() == CallState.HOLD) {
      if (isOtherLineDialingOut(line)) {
        return false;
      }
      for (CallLine oCallLine : callLineAry) {
        if (oCallLine.getLineId() != line) {
          if (oCallLine.getState() == CallState.INCALL) {
            Bundle data0 = new Bundle();
            data0.putInt("KEY_SIP_LINE", oCallLine.getLineId());
            sendSipAction(SipPhoneService.MSG_CALL_HOLD, data0);
          }
        }
      }
    }
    Bundle data = new Bundle();
    data.putInt("KEY_SIP_LINE", line);

    // The state is still the one read above, because sending commands does not alter CallLine.
    if (callLine.getState() == CallState.INCALL) {
      sendSipAction(SipPhoneService.MSG_CALL_HOLD, data);
    } else if (callLine.getState() == CallState.HOLD) {
      sendSipAction(SipPhoneService.MSG_CALL_UNHOLD, data);
    }

    return true;
  }

  /**
   * Blind transfer of the line to a number. A blank number is only logged and no command is sent.
   */
  public void transfer(int line, String number) {
    Log.w(PhoneAgent.class.getSimpleName(), "transfer " + line + " to " + number);
    if (TextUtils.isNotBlank(number)) {
      Bundle data = new Bundle();
      data.putString("phoneNum", number);
      data.putInt("KEY_SIP_LINE", line);
      sendSipAction(SipPhoneService.MSG_CALL_TRANSFER, data);
    } else {
      Log.w(PhoneAgent.class.getSimpleName(), "transfer to null");
    }
  }

  /**
   * Sends both line indexes to the service, which performs the transfer between the two calls.
   */
  public void transferReplace(int line, int destLine) {
    Log.w(PhoneAgent.class.getSimpleName(), "transfer " + line + " to " + destLine);

    Bundle data = new Bundle();
    data.putInt("KEY_SIP_DEST_LINE", destLine);
    data.putInt("KEY_SIP_LINE", line);
    sendSipAction(SipPhoneService.MSG_CALL_TRANSFER_REPLACE, data);
  }

  public void sendDTMF(int line, char c, int duration) {
    Bundle data = new Bundle();
    data.putInt("KEY_SIP_LINE", line);
    // Only the line and a one-character string are sent to the service.
    data.putString("KEY_SIP_DTMF", Character.toString(c));

    sendSipAction(SipPhoneService.MSG_SEND_DTMF, data);
  }

  public void sendDTMF(final char c, int duration) {
    // The local key tone is generated on the timer thread whenever the preference is on, even when
    // no call is active.
    if (PreferencesUtil.isKeyboardTouchSound()) {
      checkLocalTimer.schedule(new UCTimerTask() {
        @Override
        public void doRun() {
          ToneUtil.generateTone(c);
        }
      }, 0);
    }

    // DTMF always goes to the focused line and is skipped when that line is IDLE.
    CallLine callLine = callLineAry[currentLine];
    if (callLine.getState() == CallState.IDLE) {
      Log.w(PhoneAgent.class.getSimpleName(), "state is idle, skip sending DTMF " + c);
      return;
    }
    sendDTMF(currentLine, c, duration);
  }

  /**
   * Sends mute without checking state or the current flag. onInCall uses it to re-apply a local
   * mute, and the three-way invite uses it for conference auto-mute.
   */
  public void setMuteOn(int line) {
    Bundle data = new Bundle();
    data.putInt("KEY_SIP_LINE", line);
    sendSipAction(SipPhoneService.MSG_CALL_MUTE, data);
  }

  /**
   * 
   * @param line
   * @return 是否允許mute or unmute
   */
  public boolean toggleMute(int line) {
    // Chooses between mute and unmute from the local flag, which only SIP_EVENT_MUTE updates
    // through onMute. Returns false for an IDLE line.
    CallLine callLine = callLineAry[line];
    if (callLine.getState() == CallState.IDLE) {
      return false;
    }
    Bundle data = new Bundle();
    data.putInt("KEY_SIP_LINE", line);
    if (callLine.isMute()) {
      sendSipAction(SipPhoneService.MSG_CALL_UNMUTE, data);
    } else {
      sendSipAction(SipPhoneService.MSG_CALL_MUTE, data);
    }
    return true;
  }

  public boolean toggleRecording(int line) {
    CallLine callLine = callLineAry[line];
    // Recording can only be toggled on INCALL or HOLD lines. The flag that chooses stop or start
    // is set by onRecording when the service reports it.
    if (callLine.getState() != CallState.INCALL && callLine.getState() != CallState.HOLD) {
      return false;
    }

    Bundle data = new Bundle();
    data.putInt("KEY_SIP_LINE", line);
    if (callLine.isRecordingFlag()) {
      sendSipAction(SipPhoneService.MSG_RECORDING_STOP, data);
    } else {
      // The line info is passed with the start command so the service can return it in
      // SIP_EVENT_RECORDING_READY as KEY_SIP_LINE_INFO.
      PhoneLineInfo lineInfo = callLine.getLineInfo();
      if (lineInfo != null) {
        data.putSerializable("KEY_SIP_LINE_INFO", lineInfo);
      }
      sendSipAction(SipPhoneService.MSG_RECORDING_START, data);
    }
    return true;
  }

  /**
   * Sends the stop command without checking line state or the recording flag. Exceptions are
   * caught and ignored.
   */
  public void stopRecording(int line) {
    try {
      Bundle data = new Bundle();
      data.putInt("KEY_SIP_LINE", line);
      sendSipAction(SipPhoneService.MSG_RECORDING_STOP, data);
    } catch (Exception ex) {
    }
  }

  /**
   * Asks the service to register again. It is also triggered by the reload-request broadcast.
   */
  public void manualRegistSip() {
    sendSipAction(SipPhoneService.MSG_MANUAL_REGIST, null);
  }

  /**
   * Applies the gain to every non-idle line, and does nothing when all lines are idle.
   */
  public void adjustVolumnGain(String type, String volumn) {
    if (isCallIdle()) {
      return;
    }
    for (CallLine callLine : callLineAry) {
      if (callLine.getState() != CallState.IDLE) {
        adjustVolumnGain(callLine.getLineId(), type, volumn);
      }
    }
  }

  private void adjustVolumnGain(int line, String type, String volumn) {
    try {
      Bundle data = new Bundle();
      data.putInt("KEY_SIP_LINE", line);
      data.putString("KEY_VOLUMN_GAIN_TYPE", type);
      // A null or non-numeric value makes Float.valueOf throw. The exception is caught, so no
      // command is sent for that line.
      data.putFloat("KEY_VOLUMN_GAIN_VALUE", Float.valueOf(volumn));
      sendSipAction(SipPhoneService.MSG_ADJUST_VOLUMN_GAIN, data);
    } catch (Exception ex) {

    }
  }

  /*********************
   * 以下為 event
   ***************/

  @Override
  public void onAgentDestroy() {
    // Order: unbind and stop the service, cancel the timer, run the base teardown, drop the dial
    // helper, clear registration, then reset both lines directly. The reset uses cleanCallData, so
    // no busy tone or per-line state broadcast is sent, unlike unregisterAfterwork.
    Log.i(PhoneAgent.class.getSimpleName(), "stop SipPhoneService");
    context.unbindService(this);
    context.stopService(new Intent(context, SipPhoneService.class));
    if (checkLocalTimer != null) {
      checkLocalTimer.cancel();
    }

    super.onAgentDestroy();
    multiDialCleanup();

    Log.d(PhoneAgent.class.getSimpleName(), "onAgentDestroy");
    isRegistered = STAT_NOT_REGISTERED;
    cleanCallData(0, "onAgentDestroy");
    cleanCallData(1, "onAgentDestroy");
  }

  private void multiDialCleanup() {
    // Destroys and nulls the helper. Calling it with no helper does nothing.
    if (mMultiDialDirectHelper != null) {
      mMultiDialDirectHelper.destroy();
      mMultiDialDirectHelper = null;
    }
  }

  /**
   * Returns the shared mutable line object without a bounds check.
   */
  public CallLine getCallLine(int line) {
    return callLineAry[line];
  }

  /**
   * Returns the static array itself, so changes made through it affect the agent's own state.
   */
  public CallLine[] getCallLineAry() {
    return callLineAry;
  }

  public CallLine getCurrentCallLine() {
    return callLineAry[currentLine];
  }

  public int getCurrentLineIndex() {
    return currentLine;
  }

  /**
   * First sets the line to INCOMING_CALL and builds its PhoneLineInfo by caller type. Then it
   * takes exactly one of three paths: delayed reject, delayed auto-answer, or ringing. Only the
   * ringing path broadcasts the state change here; the other two rely on later service events.
   */
  public void onIncomingCall(int _line, String sipCaller, HashMap<String, Object> _blInfoMap, String blRuleInfo, String blPattern,
                             String sipCallId) {
    Log.d(PhoneAgent.class.getSimpleName(), "STATE_INCOMING_CALL _line:" + _line + " blInfo:" + _blInfoMap);
    CallLine callLine = callLineAry[_line];
    callLine.setState(CallState.INCOMING_CALL);
    callLine.setSipCallId(sipCallId);
    callLine.setFirstTimeInCall(true);
    // A missing BL_CALLER_TYPE, as with an empty caller-info map, takes the inbound branch, which
    // also uses the raw SIP caller and the rule and pattern strings.
    String callerType = (String) _blInfoMap.get("BL_CALLER_TYPE");
    PhoneLineInfo incomingLineInfo = null;
    if ("EMPLOYEE".equals(callerType)) {
      incomingLineInfo = new PhoneLineInfo();
      incomingLineInfo.setIncomingCall(true);
      IncomingDataHelper.prepareEmployeeInfo(context, incomingLineInfo, _blInfoMap);

    } else if ("LOCATION".equals(callerType)) {
      incomingLineInfo = new PhoneLineInfo();
      incomingLineInfo.setIncomingCall(true);
      IncomingDataHelper.prepareLocationInfo(context, incomingLineInfo, _blInfoMap);
    } else {
      incomingLineInfo = new PhoneLineInfo();
      incomingLineInfo.setIncomingCall(true);
      IncomingDataHelper.prepareInboundInfo(context, incomingLineInfo, _blInfoMap, sipCaller, blRuleInfo, blPattern);
    }
    callLine.setLineInfo(incomingLineInfo);

    // The call is rejected when the user is not logged in, the PSTN state is not idle, or a data
    // sync is running. The reject runs 200 ms later through the handler; rejectLine skips it if
    // the line has already gone IDLE.
    if (!WebAgent.isLogin || !PSTN_STATE_IDLE.equals(pstnState) || PreferencesUtil.isSyncDataNow(context)) {
      Log.d(PhoneAgent.class.getSimpleName(), "STATE_INCOMING_CALL rejectcall pstnState:" + pstnState);
      Message msg = Message.obtain(msgActionHandler, MSG_DELAY_REJECT_CALL);
      Bundle data = new Bundle();
      data.putInt("line", _line);
      msg.setData(data);
      msgActionHandler.sendMessageDelayed(msg, 200);
      return;
    }

    String autoAnswer = (String) _blInfoMap.get("BL_AUTO_ANSWER");
    // Only the exact value "Y" auto-answers. Other lines are held first (this may block 500 ms),
    // the service is prepared, and answerLine runs 200 ms later through the handler.
    if (TextUtils.isNotBlank(autoAnswer) && autoAnswer.equals("Y")) {
      doHoldOtherLine(_line);
      incomingLineInfo.setAutoAnswered(true);
      
      Bundle data0 = new Bundle();
      data0.putInt("KEY_SIP_LINE", _line);
      sendSipAction(SipPhoneService.MSG_PRE_AUTOANSWER, data0);
      
      Message msg = Message.obtain(msgActionHandler, MSG_DELAY_ANSWER_CALL);
      Bundle data = new Bundle();
      data.putInt("line", _line);
      msg.setData(data);
      msgActionHandler.sendMessageDelayed(msg, 200);
      return;
    }

    boolean shouldRing = true;
    
    for (CallLine oCallLine : callLineAry) {
      if (oCallLine.getLineId() != _line) {
        if (oCallLine.getState() != CallState.IDLE) {
          shouldRing = false;
          break;
        }
      }
    }
  
    Bundle data0 = new Bundle();
    data0.putInt("KEY_SIP_LINE", _line);
    // The pre-auto-answer message is also sent on the ringing path, whether or not the tone plays.
    sendSipAction(SipPhoneService.MSG_PRE_AUTOANSWER, data0);
    
    if(shouldRing){
      Bundle data = new Bundle();
      data.putInt("KEY_SIP_LINE", _line);
      sendSipAction(SipPhoneService.MSG_PLAY_RING_TONE, data);
    }
    BroadcastUtil.sendPhoneStateChangedEvent(context, _line);

  }

  /**
   * Compares the target against the line's number when its type is 8 or 10, and against its jid
   * otherwise. Only the first matching line is hung up.
   */
  public void hangupMeetme(String targetJid) {
    for (CallLine line : callLineAry) {
      PhoneLineInfo lineInfo = line.getLineInfo();
      if (lineInfo != null) {
        String jid = null;
        if (lineInfo.getType() == 8
          || lineInfo.getType() == 10) {
          jid = lineInfo.getNumber();
        } else {
          jid = lineInfo.getJid();
        }

        if (jid != null && jid.equals(targetJid)) {
          hangupLine(line.getLineId());
          return;
        }
      }
    }
  }

  /**
   * Holds every other INCALL line. If any hold was sent, it blocks the calling thread, and any
   * lock that thread holds, for 500 ms before returning.
   */
  private void doHoldOtherLine(int line) {
    boolean doHold = false;
    for (int i = 0; i < LINE_COUNT; i++) {
      if (i != line) {
        boolean doHoldLine = makeSureLineHoldIfInUse(i);
        if (doHoldLine) {
          doHold = true;
        }
      }
    }
    if (doHold) {
      try {
        Thread.sleep(500);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * Holds other lines, then answers without checking the line's state. The command goes through
   * the singleton instance field rather than this.
   */
  public void answerLine(int line) {
    doHoldOtherLine(line);
    Bundle data = new Bundle();
    data.putInt("KEY_SIP_LINE", line);
    instance.sendSipAction(SipPhoneService.MSG_CALL_ANSWER, data);
  }

  /**
   * IDLE lines are ignored, so a hangup for a line that has already ended sends nothing.
   */
  public void hangupLine(int line) {
    CallLine callLine = callLineAry[line];
    if (callLine.getState() == CallState.IDLE) {
      return;
    }
    Bundle data = new Bundle();
    data.putInt("KEY_SIP_LINE", line);
    instance.sendSipAction(SipPhoneService.MSG_CALL_HANGUP, data);
  }

  /**
   * IDLE lines are ignored, which drops a delayed reject if the line ended within the 200 ms wait.
   */
  public void rejectLine(int line) {
    CallLine callLine = callLineAry[line];
    if (callLine.getState() == CallState.IDLE) {
      return;
    }
    Bundle data = new Bundle();
    data.putInt("KEY_SIP_LINE", line);
    instance.sendSipAction(SipPhoneService.MSG_CALL_REJECT, data);
  }

  /**
   * Sets the first-time flag so the next onInCall stamps the call start time.
   */
  public void onOutgoingCall(int line, String sipCallId) {
    CallLine callLine = callLineAry[line];
    callLine.setState(CallState.OUTGOING_CALL);
    callLine.setSipCallId(sipCallId);
    callLine.setFirstTimeInCall(true);
    BroadcastUtil.sendPhoneStateChangedEvent(context, line);
  }

  /**
   * Moves the line to INCALL and re-sends mute when the local flag is set.
   */
  public void onInCall(int line) {
    CallLine callLine = callLineAry[line];
    callLine.setState(CallState.INCALL);
    if (callLine.isMute()) {
      setMuteOn(line);
    }
    PhoneLineInfo info = callLine.getLineInfo();

    if (info != null) {
      // The start time is stamped only on the first INCALL after ringing or dialing, or if none
      // was recorded. A hold followed by a resume therefore keeps the original call timer.
      if (callLine.isFirstTimeInCall() || info.getCallerStartTime() == 0) {
        callLine.setFirstTimeInCall(false);
        info.setCallerStartTime(System.currentTimeMillis());
      }
      info.setConfirmed(true);
    }
    BroadcastUtil.sendPhoneStateChangedEvent(context, line);
  }

  public void onHold(int line) {
    CallLine callLine = callLineAry[line];
    callLine.setState(CallState.HOLD);
    BroadcastUtil.sendPhoneStateChangedEvent(context, line);
  }

  /**
   * Result codes -1, -2 and -3 each show their matching device message as a toast; any other value
   * shows nothing. One second later the line is reset directly and broadcast. Because onIdle is
   * bypassed, no busy tone plays and currentLine is not changed.
   */
  public void onCallFailed(final int line, int result) {
    switch (result) {
    case -1:
      ToastUtil.show(context, I18NUtil.getString("phone_notice_no_speaker_device"), 20);
      break;
    case -2:
      ToastUtil.show(context, I18NUtil.getString("phone_notice_no_cap_device"), 20);
      break;
    case -3:
      ToastUtil.show(context, I18NUtil.getString("phone_notice_no_cap_speaker_device"), 20);
      break;
    }

    checkLocalTimer.schedule(new UCTimerTask() {
      @Override
      public void doRun() {
        cleanCallData(line, "onidle");
        BroadcastUtil.sendPhoneStateChangedEvent(context, line);
      }
    }, 1000);

  }

  /**
   * Handles a line ending: it sets IDLE, may play the busy tone, moves focus to another busy line
   * and resumes that line if held, clears the line data, and broadcasts. An event for an already
   * IDLE line is ignored, so repeated idle events do nothing twice.
   */
  public void onIdle(int line, String reason) {

    CallLine callLine = callLineAry[line];
    if (callLine.getState() == CallState.IDLE) {
      return;
    }
    CallState oldState = callLine.getState();
    callLine.setState(CallState.IDLE);

    // The busy tone plays only when every line is now idle and this line had been dialing, talking
    // or held. An unanswered incoming call that ends plays no tone.
    if (isCallIdle()) {
      if (oldState == CallState.OUTGOING_CALL || oldState == CallState.INCALL || oldState == CallState.HOLD) {
        playBusyTone();
      }
    }
    int targetLine = findOtherBusyLine(line);
    currentLine = targetLine;
    
    if (targetLine != line) {
      makeSureLineUnoldIfHold(targetLine);
    }
    cleanCallData(line, "onidle");

    // The shared call attach data is reset whenever any line ends, even while the other line is
    // still active.
    WebAgent.callAttachData = new JSONObject(); // reset call attach data

    BroadcastUtil.sendPhoneStateChangedEvent(context, line);
  }

  /**
   * Sets the focused line without validation. An out-of-range index fails later, at the next array
   * access.
   */
  public void switchCurrentLine(int line) {
    currentLine = line;
  }

  /**
   * Returns the first non-idle line other than the given one. If none exists it returns 0, which
   * can be the given line itself.
   */
  private int findOtherBusyLine(int line) {
    for (CallLine oCallLine : callLineAry) {
      if (oCallLine.getLineId() != line) {
        if (oCallLine.getState() != CallState.IDLE) {
          return oCallLine.getLineId();
        }
      }
    }
    return 0;
  }

  /**
   * Mirrors the mute state reported by the service so toggleMute and onInCall read the current
   * value.
   */
  public void onMute(int line, boolean isMute) {
    CallLine callLine = callLineAry[line];
    callLine.setMute(isMute);
    BroadcastUtil.sendPhoneMuteChangedEvent(context, line);
  }

  /**
   * Mirrors the recording state reported by the service. toggleRecording and the transfer and
   * invite handlers read this flag.
   */
  public void onRecording(int line, boolean isRecording) {
    CallLine callLine = callLineAry[line];
    callLine.setRecordingFlag(isRecording);
    BroadcastUtil.sendPhoneRecordingChangedEvent(context, line);
  }

  /**
   * Runs onIdle on every line. Lines already idle return early, so only active lines are reset and
   * broadcast.
   */
  public void timeoutCleanUp() {
    Log.i(PhoneAgent.class.getSimpleName(), "internalTimeoutCleanUp()");
    Log.i(PhoneAgent.class.getSimpleName(), "PhoneAgent internalTimeoutCleanUp");
    for (int line = 0; line < LINE_COUNT; line++) {
      onIdle(line, null);
    }
  }

  /**
   * Clears the failure counter, marks the agent registered and broadcasts the success. The SIP
   * login is reported to WebAgent unless isUpdateLoginSip is already set.
   */
  public void onRegistrationSuccess() {
    if (isRegistered != STAT_REGISTERED) {
      Log.i(PhoneAgent.class.getSimpleName(), "PhoneAgent onRegistrationSuccess");
    }
    synchronized (this) {
      registrationFailureCount = 0;
      isRegistered = STAT_REGISTERED;
      BroadcastUtil.sendPhoneRegistrationOKEvent(context);

      if (!isUpdateLoginSip) {
        Log.i(PhoneAgent.class.getSimpleName(), "do update login sip ...");
        WebAgent.getInstance().updateLoginSip();
      }
    }
  }

  /**
   * Counts registration failures since the last success and is passed to WebAgent when the account
   * is re-fetched. Example: the second 503 in a row sends a count of 2.
   */
  private int registrationFailureCount = 0;

  /**
   * Every failure idles all lines and broadcasts the failure. Status 403, 404, 502, 503 and 504
   * re-fetch the SIP account with the failure count; any other status only broadcasts a
   * registration request.
   */
  public void onRegistrationFailure(int statusCode, String result) {
    Log.i(PhoneAgent.class.getSimpleName(), "PhoneAgent onRegistrationFailure statusCode: " + statusCode);
    synchronized (this) {
      registrationFailureCount++;
      unregisterAfterwork("onRegistrationFailure");
      BroadcastUtil.sendPhoneRegistrationFailedEvent(context, result);

      if (statusCode == 403
        || statusCode == 404
        || statusCode == 502
        || statusCode == 503
        || statusCode == 504) {
        WebAgent.getInstance().getSipAccountOnRegFail(registrationFailureCount, "PhoneAgent onRegistrationFailure");
      } else {
        BroadcastUtil.sendPhoneRegistrationRequestEvent(context);
      }
    }
  }

  /**
   * Acts only when not already NOT_REGISTERED, so repeated connection failures broadcast once
   * until a new registration attempt starts.
   */
  public void onSipConnectionFailure() {
    synchronized (this) {
      if (isRegistered != STAT_NOT_REGISTERED) {
        unregisterAfterwork("onSipConnectionFailure");
        BroadcastUtil.sendPhoneConnectionFailedEvent(context);
      }
    }
  }

  /**
   * Runs under the agent lock, as do all the other callers of unregisterAfterwork.
   */
  public void onUnregistrationSuccess() {
    Log.i(PhoneAgent.class.getSimpleName(), "PhoneAgent onUnregistrationSuccess");
    synchronized (this) {
      unregisterAfterwork("success onUnregistrationSuccess");
    }
  }

  /**
   * Callers hold the agent lock. It clears registration, then passes every non-idle line through
   * onIdle, so busy tones, line switching and per-line broadcasts happen as for a normal hangup,
   * and finally broadcasts the unregistration.
   */
  private void unregisterAfterwork(String result) {
    Log.i(PhoneAgent.class.getSimpleName(), "PhoneAgent unregisterAfterwork:" + result);
    isRegistered = STAT_NOT_REGISTERED;
    for (CallLine callLine : callLineAry) {
      if (callLine.getState() != CallState.IDLE) {
        onIdle(callLine.getLineId(), result);
      }
    }

    BroadcastUtil.sendPhoneUnregistrationDoneEvent(context, result);
  }

  /**
   * Resets every per-line field and sets IDLE without sending any broadcast; callers send their
   * own state event.
   */
  private void cleanCallData(int line, String place) {
    Log.i(PhoneAgent.class.getSimpleName(), "clean line " + line + " data:" + place);
    CallLine callLine = callLineAry[line];
    callLine.setMute(false);
    callLine.setRecordingFlag(false);
    callLine.setFirstTimeInCall(false);
    callLine.setLineInfo(null);
    callLine.setState(CallState.IDLE);
    callLine.setSipCallId(null);
  }

  /**
   * Posted to the handler thread with no delay. The tone is skipped if the service has not
   * connected yet.
   */
  public void playBusyTone() {
    sendEmptyMessageDelayed(MSG_PLAY_BUSY_TONE, 0);
  }

  /**
   * Replaces any running helper with a new one for the chat room and starts its dialing under the
   * agent lock.
   */
  public void findChatRoomNumThenDial(PhoneLineInfo phoneLineInfo, String chatRoomJid) {
    synchronized (this) {
      if (mMultiDialDirectHelper != null) {
        mMultiDialDirectHelper.destroy();
        mMultiDialDirectHelper = null;
      }
      mMultiDialDirectHelper = new MultiDialDirectHelper(context, chatRoomJid, phoneLineInfo);
      mMultiDialDirectHelper.doDial();
    }

  }

  @Override
  public void onServiceConnected(ComponentName className, IBinder service) {
    Log.d(PhoneAgent.class.getSimpleName(), "onServiceConnected");
    synchronized (this) {
      mSipMsgService = new Messenger(service);
      mSipPhoneService = (SipPhoneService) service;
      mSipPhoneBound = STAT_BOUNDED;
      BroadcastUtil.sendPhoneServiceBoundedEvent(context);
    }
  }

  @Override
  public void onServiceDisconnected(ComponentName className) {
    Log.i(PhoneAgent.class.getSimpleName(), "onServiceDisconnected");
    synchronized (this) {
      mSipMsgService = null;
      mSipPhoneBound = STAT_NOT_BOUNDED;
      unregisterAfterwork("success onServiceDisconnected");
    }
  }

  /**
   * Not synchronized, and nothing is queued. A command sent while unbound or still binding is
   * logged and lost, and a RemoteException on send is only logged.
   */
  public void sendSipAction(int action, Bundle data) {
    Log.i(PhoneAgent.class.getSimpleName(), "sendSipAction() mSipPhoneBound:" + mSipPhoneBound);
    if (mSipPhoneBound != STAT_BOUNDED) {
      Log.e(PhoneAgent.class.getSimpleName(), "mSipPhoneBound false action:" + action);
      return;
    }
    Message msg = Message.obtain(null, action, 0, 0);
    if (data != null) {
      msg.setData(data);
    }
    try {
      mSipMsgService.send(msg);
    } catch (RemoteException e) {
      Log.e(PhoneAgent.class.getSimpleName(), "sendSipAction fail", e);
    }
  }

  /**
   * Finds the line by SIP call id, falling back to the focused line, and marks it bridged. It then
   * rebuilds its caller info from the JSON extra by caller type, broadcasts, and tells the service
   * the call is bridged. A missing required key makes getString throw, so the rest is skipped but
   * the bridged flag stays set.
   */
  public void onCallBridged(Context context, JSONObject dataObj) {
    try {
      JSONObject extra = dataObj.getJSONObject("extra");
      String sipCallId = null;
      if (extra.has("sipCallId")) {
        sipCallId = extra.getString("sipCallId");
      }
      CallLine callLine = findCallLineBySipCallId(sipCallId);
      if (callLine == null) {
        return;
      }
      callLine.setBridged(true);

      PhoneLineInfo lineInfo = callLine.getLineInfo();
      if (lineInfo == null) {
        return;
      }

      String callerType = extra.getString("callerType");
      if ("EMPLOYEE".equals(callerType)) {
        HashMap<String, Object> map = new HashMap<String, Object>();

        map.put("BL_CALLER_EXT", extra.getString("callerExt"));
        map.put("BL_CALLER_SITE", extra.getString("callerSiteId"));
        map.put("BL_CALLER_DBID", extra.getString("callerDbId"));
        map.put("BL_CALLER_NAME", extra.getString("callerName"));
        IncomingDataHelper.prepareEmployeeInfo(context, lineInfo, map);

      } else if ("LOCATION".equals(callerType)) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("BL_CALLER_EXT", extra.getString("callerExt"));
        map.put("BL_CALLER_SITE", extra.getString("callerSiteId"));
        map.put("BL_CALLER_NAME", extra.getString("callerName"));
        IncomingDataHelper.prepareLocationInfo(context, lineInfo, map);
      } else {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("BL_CALLER_EXT", extra.getString("callerExt"));
        String inboundInfo = null;
        String inboundPattern = null;

        if (extra.has("callerInboundInfo")) {
          inboundInfo = extra.getString("callerInboundInfo");
        }
        if (extra.has("callerInboundPattern")) {
          inboundPattern = extra.optString("callerInboundPattern");
        }
        IncomingDataHelper.prepareInboundInfo(context, lineInfo, map, null, inboundInfo, inboundPattern);
      }
      BroadcastUtil.sendPhoneTwoStepTransferEvent(context);

      Bundle data = new Bundle();
      data.putInt("KEY_SIP_LINE", callLine.getLineId());
      instance.sendSipAction(SipPhoneService.MSG_CALL_BRIDGED, data);
    } catch (Exception ex) {
      Log.i(PhoneAgent.class.getSimpleName(), "onTwoStepTransfer", ex);
    }
  }

  /**
   * Same lookup and caller-info rebuild as onCallBridged. It also stops any recording, marks the
   * call incoming and restarts its timer. Its employee branch has no site key, and it sends no
   * command to the service.
   */
  public void onTwoStepTransfer(Context context, JSONObject dataObj) {
    try {
      JSONObject extra = dataObj.getJSONObject("extra");

      String sipCallId = null;
      if (extra.has("sipCallId")) {
        sipCallId = extra.getString("sipCallId");
      }
      CallLine callLine = findCallLineBySipCallId(sipCallId);
      // Recording stops before the line info changes, since the call now represents a different
      // party.
      if (callLine.isRecordingFlag()) {
        stopRecording(callLine.getLineId());
      }
      PhoneLineInfo lineInfo = callLine.getLineInfo();
      if (lineInfo == null) {
        return;
      }
      lineInfo.setIncomingCall(true);
      lineInfo.setCallerStartTime(System.currentTimeMillis());

      String callerType = extra.getString("callerType");
      if ("EMPLOYEE".equals(callerType)) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("BL_CALLER_EXT", extra.getString("callerExt"));
        map.put("BL_CALLER_DBID", extra.getString("callerDbId"));
        map.put("BL_CALLER_NAME", extra.getString("callerName"));
        IncomingDataHelper.prepareEmployeeInfo(context, lineInfo, map);
      } else if ("LOCATION".equals(callerType)) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("BL_CALLER_EXT", extra.getString("callerExt"));
        map.put("BL_CALLER_DBID", extra.getString("callerDbId"));
        map.put("BL_CALLER_NAME", extra.getString("callerName"));
        IncomingDataHelper.prepareLocationInfo(context, lineInfo, map);
      } else {
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("BL_CALLER_EXT", extra.getString("callerExt"));
        String inboundInfo = null;
        String inboundPattern = null;

        if (extra.has("callerInboundInfo")) {
          inboundInfo = extra.getString("callerInboundInfo");
        }
        if (extra.has("callerInboundPattern")) {
          inboundPattern = extra.optString("callerInboundPattern");
        }
        IncomingDataHelper.prepareInboundInfo(context, lineInfo, map, null, inboundInfo, inboundPattern);
      }
      BroadcastUtil.sendPhoneTwoStepTransferEvent(context);
    } catch (Exception ex) {
      Log.i(PhoneAgent.class.getSimpleName(), "onTwoStepTransfer", ex);
    }
  }

  /**
   * Renames the chat-room line: the three-way subject key becomes its localized label, a valid
   * subject is used as is, and anything else falls back to the generic chat-room label. No
   * broadcast is sent.
   */
  public void onChatRoomTitleChanged(String roomJid, String subject) {
    CallLine currentLine = getMeetmeLineByJid(roomJid);
    if (currentLine == null) {
      return;
    }
    PhoneLineInfo lineInfo = currentLine.getLineInfo();
    if (lineInfo == null) {
      return;
    }
    if (!roomJid.equalsIgnoreCase(lineInfo.getJid())) {
      return;
    }

    String name = "";
    if ("i18n.three.way.calling".equalsIgnoreCase(subject)) {
      name = I18NUtil.getString("call_type_three_way_calling");
    } else if (ChatRoomManager.validateName(subject)) {
      name = subject;
    } else {
      name = I18NUtil.getString("chatroom_label");
    }
    lineInfo.setName1(name);

  }

  /**
   * Looks the line up by meet-me room number. A blank title is ignored; otherwise the title
   * replaces the first name and clears the second.
   */
  public void onConfRoomTitleChanged(String roomJid, String title, String roomNo) {
    CallLine currentLine = getMeetmeLine(roomNo);
    if (currentLine == null) {
      return;
    }
    PhoneLineInfo lineInfo = currentLine.getLineInfo();
    if (lineInfo == null) {
      return;
    }
    if (TextUtils.isNotBlank(title)) {
      lineInfo.setName1(title);
      lineInfo.setName2(null);
    }

  }

  /**
   * Updates both display names on every line whose jid matches the contact case-insensitively, and
   * broadcasts one info change per matching line.
   */
  public void onContactLoaded(LiteContact liteContact) {
    if (liteContact == null) {
      return;
    }
    for (CallLine callLine : callLineAry) {
      PhoneLineInfo lineInfo = callLine.getLineInfo();
      if (lineInfo != null && lineInfo.getJid() != null
        && lineInfo.getJid().equalsIgnoreCase(liteContact.getJid())) {
        lineInfo.setName1(ContactManager.getNonEnglishName(liteContact));
        lineInfo.setName2(ContactManager.getFullEnglishName(liteContact));
        BroadcastUtil.sendPhoneInfoChanged(context, callLine.getLineId());
      }
    }
  }

  /**
   * Matches lines by token. A match becomes type 1 with the contact's jid, its site is cleared,
   * and its names are refreshed before the broadcast.
   */
  public void onContactLoaded(String token, LiteContact liteContact) {
    if (liteContact == null) {
      return;
    }
    for (CallLine callLine : callLineAry) {
      PhoneLineInfo lineInfo = callLine.getLineInfo();
      if (lineInfo != null && lineInfo.getToken() != null && lineInfo.getToken().equals(token)) {
        lineInfo.setType(1);
        lineInfo.setJid(liteContact.getJid());
        lineInfo.setSiteId(null);

        lineInfo.setName1(ContactManager.getNonEnglishName(liteContact));
        lineInfo.setName2(ContactManager.getFullEnglishName(liteContact));
        BroadcastUtil.sendPhoneInfoChanged(context, callLine.getLineId());
      }
    }
  }

  /**
   * Only broadcasts an info change for lines whose jid matches, so listeners reload the photo.
   */
  public void onPhotoLoaded(String jid) {
    if (jid == null) {
      return;
    }
    for (CallLine callLine : callLineAry) {
      PhoneLineInfo lineInfo = callLine.getLineInfo();
      if (lineInfo != null && lineInfo.getJid() != null && lineInfo.getJid().equalsIgnoreCase(jid)) {
        BroadcastUtil.sendPhoneInfoChanged(context, callLine.getLineId());
      }
    }
  }

  /**
   * Matches the SIP call id case-insensitively. A null id or no match returns the focused line, so
   * the result is never null.
   */
  private CallLine findCallLineBySipCallId(String sipCallId) {
    if (sipCallId != null) {
      for (CallLine callLine : callLineAry) {
        if (callLine.getSipCallId() != null && callLine.getSipCallId().equalsIgnoreCase(sipCallId)) {
          return callLine;
        }
      }
    }
    return callLineAry[currentLine];
  }

  /**
   * Stops any recording and turns the line into a conference invite. It mutes the line when it is
   * active, the jid is a conference jid, auto-mute is enabled, and the line is not already muted.
   * Exceptions are caught and logged.
   */
  public void onInviteThreeWayCalling(Context context, String roomId, String roomName, String roomNo, String chatRoomJid, String sipCallId) {
    CallLine callLine = findCallLineBySipCallId(sipCallId);
    if (callLine.isRecordingFlag()) {
      stopRecording(callLine.getLineId());
    }

    PhoneLineInfo lineInfo = callLine.getLineInfo();
    if (lineInfo == null) {
      return;
    }
    try {
      lineInfo.setIncomingCall(false);

      IncomingDataHelper.prepareInviteJoinConfInfo(context, lineInfo, roomId, roomName, roomNo, chatRoomJid);

      CallState lineState = callLine.getState();
      if ((lineState == CallState.INCALL || lineState == CallState.HOLD) && JidUtil.isConfJid(chatRoomJid)) {
        if (PreferencesUtil.isConfAutoMuteEnabled() && !callLine.isMute()) {
          setMuteOn(callLine.getLineId());
        }
      }
      BroadcastUtil.sendPhoneTwoStepTransferEvent(context);
    } catch (Exception ex) {
      Log.i(PhoneAgent.class.getSimpleName(), "onTwoStepTransfer", ex);
    }
  }

  /**
   * JSON variant: it also restarts the call timer and reads the room fields as required keys, so a
   * missing key skips the update. It broadcasts the invite-join-meetme event instead of the
   * two-step transfer event.
   */
  public void onInviteThreeWayCalling(Context context, JSONObject dataObj) {
    try {
      JSONObject extra = dataObj.getJSONObject("extra");
      String sipCallId = null;
      if (extra.has("sipCallId")) {
        sipCallId = extra.getString("sipCallId");
      }
      CallLine callLine = findCallLineBySipCallId(sipCallId);
      if (callLine.isRecordingFlag()) {
        stopRecording(callLine.getLineId());
      }

      PhoneLineInfo lineInfo = callLine.getLineInfo();
      if (lineInfo == null) {
        return;
      }
      lineInfo.setIncomingCall(false);
      lineInfo.setCallerStartTime(System.currentTimeMillis());

      String roomId = extra.getString("roomId");
      String roomName = extra.getString("roomName");
      String roomNo = extra.getString("roomNo");
      String chatRoomJid = extra.getString("chatRoomId");
      IncomingDataHelper.prepareInviteJoinConfInfo(context, lineInfo, roomId, roomName, roomNo, chatRoomJid);

      BroadcastUtil.sendPhoneInviteJoinMeetmeEvent(context);
    } catch (Exception ex) {
      Log.i(PhoneAgent.class.getSimpleName(), "onTwoStepTransfer", ex);
    }
  }

  public void onInviteJoinMeetme(Context context, JSONObject dataObj) {
    CallLine callLine = callLineAry[0];

    PhoneLineInfo lineInfo = callLine.getLineInfo();
    if (lineInfo == null) {
      return;
    }
    try {
      lineInfo.setIncomingCall(false);
      lineInfo.setCallerStartTime(System.currentTimeMillis());
      JSONObject extra = dataObj.getJSONObject("extra");
      String roomId = extra.getString("roomId");
      String roomName = extra.getString("roomName");
      String roomNo = extra.getString("roomNo");
      String chatRoomJid = extra.getString("chatRoomId");

      IncomingDataHelper.prepareInviteJoinConfInfo(context, lineInfo, roomId, roomName, roomNo, chatRoomJid);
      BroadcastUtil.sendPhoneTwoStepTransferEvent(context);
    } catch (Exception ex) {
      Log.i(PhoneAgent.class.getSimpleName(), "onTwoStepTransfer", ex);
    }
  }

  /**
   * Runs on the timer thread. After a further 1 s pause it reads the WAV duration, converts the
   * file to MP3 beside it (for example rec.wav becomes rec.mp3) and deletes the WAV. It then
   * builds a VoiceItem and a record message, stores the item, and broadcasts. Any error is caught,
   * including a path without a dot, where substring gets -1.
   */
  private void onLocalRecordingRedy(int line, PhoneLineInfo lineInfo, File sfile, long recStartTime, long recStopTime) {
    Log.i(PhoneAgent.class.getSimpleName(), "onLocalRecordingRedy line:" + line + " filePath:" + sfile.getAbsolutePath()
      + " recStartTime:" + recStartTime
      + " recStopTime:" + recStopTime);
    try {
      if (lineInfo == null) {
        return;
      }
      Thread.sleep(1000l);

      long duration = AppUtils.getWavDuration(sfile);
      Log.i(PhoneAgent.class.getSimpleName(), "=============>" + duration);

      int index = sfile.getAbsolutePath().lastIndexOf(".");
      String mp3Path = sfile.getAbsolutePath().substring(0, index) + ".mp3";
      File mp3 = new File(mp3Path);
      mp3.createNewFile();
      PlayAudioUtils.waveToMp3(sfile, mp3);
      sfile.delete();
      sfile = mp3;
      // The item id is the current time in milliseconds.
      long id = System.currentTimeMillis();
      VoiceItem item = new VoiceItem();
      item.setBeginTime(recStartTime);
      item.setEndTime(recStopTime);
      item.setGroup(2);
      item.setPlayed(false);
      item.setRead(true);
      item.setUrl(sfile.getAbsolutePath());
      item.setId(id);
      item.setType("LINE_TYPE_" + lineInfo.getType());

      item.setDBId(lineInfo.getJid());
      item.setNumber(lineInfo.getNumber());
      item.setSite(lineInfo.getSiteId() != null ? String.valueOf(lineInfo.getSiteId()) : null);
      item.setName(lineInfo.getName1());
      item.setDuration(duration);

      String packetId = null;

      JSONObject props = new JSONObject();
      JSONObject recordProp = new JSONObject();
      recordProp.put("callerSite", item.getSite());
      recordProp.put("startTime", recStartTime);
      recordProp.put("endTime", recStopTime);
      recordProp.put("callerIdNumber", item.getNumber());
      recordProp.put("callerIdName", item.getName());

      recordProp.put("read", item.isRead());
      recordProp.put("listen", item.isPlayed());
      recordProp.put("callerType", item.getType());

      recordProp.put("callerDbId", item.getDBId());
      // Integer division of the measured duration, so 65400 becomes 65.
      recordProp.put("duration", (item.getDuration()) / 1000);
      recordProp.put("url", item.getUrl());
      // The dial-out flag is added only for trunk outbound calls.
      if (lineInfo.isTrunkOutbound()) {
        recordProp.put("ownerDialOutFlag", 1);
      }

      props.put("record", recordProp);
      // The message builder depends on direction and line type. For incoming calls, types 8 and 10
      // use the number builder, types 4 and 5 build no message (packetId stays null), and all
      // other types use the contact builder. Outgoing calls use the number or contact builder.
      if (lineInfo.isIncomingCall()) {
        if (lineInfo.getType() == 8
          || lineInfo.getType() == 10) {
          packetId =
            ChatRoomManager.newInboundNumRecordMsg(context, duration, item.getNumber(), item.getSite(), item.getEndTime(),
              item.isRead(), item.isPlayed(), 13, props, false);
        } else if (lineInfo.getType() != 4
          && lineInfo.getType() != 5) {
          packetId =
            ChatRoomManager.newInboundRecordMsg(context, duration, item.getNumber(), lineInfo.getName1(), lineInfo.getJid(),
              lineInfo.getJid(), item.getBeginTime(),
              item.isRead(),
              item.isPlayed(), 13, props, false);
        }
      } else {
        if (lineInfo.getType() == 8
          || lineInfo.getType() == 10) {
          if (lineInfo.isTrunkOutbound()) {
            item.setOutboundTrunk(true);
          }
          packetId =
            ChatRoomManager.newOutboundNumRecordMsg(context, duration, item.getSite(), item.getNumber(),
              item.isOutboundTrunk(), item.getEndTime(),
              item.isPlayed(), 13, props, false);
        } else {
          packetId =
            ChatRoomManager.newOutboundRecordMsg(context, duration, item.getNumber(), lineInfo.getName1(), lineInfo.getJid(),
              lineInfo.getJid(), item.getEndTime(),
              item.isPlayed(), 13, props, false);
        }
      }
      // The item is saved even when no message was built, in which case its packet id is null.
      item.setPacketId(packetId);

      UCDBVoiceMsg.addVoiceItem(context, item);
      BroadcastUtil.sendVoiceRecordChangedEvent(context);
      BroadcastUtil.sendContactHistoryChangedEvent(context);
    }
    catch (Throwable e) {
      e.printStackTrace();
    }
  }

  /**
   * Uses the same number-or-jid key as hangupMeetme on any line that has info, whatever its state.
   * Returns the first match's line id, or -1.
   */
  public int isInCall(String targetJid) {
    for (CallLine callLine : callLineAry) {
      PhoneLineInfo lineInfo = callLine.getLineInfo();
      if (lineInfo != null) {
        String jid = null;
        if (lineInfo.getType() == 8
          || lineInfo.getType() == 10) {
          jid = lineInfo.getNumber();
        } else {
          jid = lineInfo.getJid();
        }

        if (jid != null && jid.equals(targetJid)) {
          return callLine.getLineId();
        }
      }
    }
    return -1;
  }

  /**
   * True when some other line is INCALL or HOLD, meaning two live calls exist to join.
   */
  public boolean checkConferenceferFuncAvailable(int line) {

    for (CallLine callLine : callLineAry) {
      if (callLine.getLineId() != line) {
        if (callLine.getState() == CallState.INCALL || callLine.getState() == CallState.HOLD) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Refuses only meet-me lines. A line without info is treated as transferable.
   */
  public boolean checkTransferFuncAvailable(int line) {
    CallLine targetLine = callLineAry[line];
    PhoneLineInfo targetLineInfo = targetLine.getLineInfo();
    if (targetLineInfo != null && targetLineInfo.isMeetme()) {
      return false;
    }
    return true;
  }

  /**
   * Other lines that are INCALL or HOLD with non-meet-me info. The same filter as
   * getOtherLineAbleToNewConf.
   */
  public List<CallLine> getOtherLineAbleToTransfer(int line) {
    List<CallLine> callList = new ArrayList<CallLine>();
    for (CallLine callLine : callLineAry) {
      if (callLine.getLineId() != line) {
        if (callLine.getState() == CallState.INCALL || callLine.getState() == CallState.HOLD) {
          PhoneLineInfo info = callLine.getLineInfo();
          if (info != null) {
            if (!info.isMeetme()) {
              callList.add(callLine);
            }
          }

        }
      }
    }
    return callList;
  }

  /**
   * Same selection as getOtherLineAbleToTransfer: live non-meet-me calls on other lines.
   */
  public List<CallLine> getOtherLineAbleToNewConf(int line) {
    List<CallLine> callList = new ArrayList<CallLine>();
    for (CallLine callLine : callLineAry) {
      if (callLine.getLineId() != line) {
        if (callLine.getState() == CallState.INCALL || callLine.getState() == CallState.HOLD) {
          PhoneLineInfo info = callLine.getLineInfo();
          if (info != null) {
            if (!info.isMeetme()) {
              callList.add(callLine);
            }
          }
        }
      }
    }
    return callList;
  }

  /**
   * Inverse of the two lists above: live calls on other lines whose info is meet-me.
   */
  public List<CallLine> getOtherConferenceLine(int line) {
    List<CallLine> callList = new ArrayList<CallLine>();
    for (CallLine callLine : callLineAry) {
      if (callLine.getLineId() != line) {
        if (callLine.getState() == CallState.INCALL || callLine.getState() == CallState.HOLD) {
          PhoneLineInfo info = callLine.getLineInfo();
          if (info != null) {
            if (info.isMeetme()) {
              callList.add(callLine);
            }
          }
        }
      }
    }
    return callList;
  }

  public LineAvailableType isAvailableToCall() {
    if (isCallIdle()) {
      return LineAvailableType.ALL;
    }
    //if line 0 is idle but line 1 is dialing out
    for (CallLine callLine : callLineAry) {
      if (callLine.getState() == CallState.IDLE) {
        if (isOtherLineDialingOut(callLine.getLineId())) {
          return LineAvailableType.NONE;
        } else {
          if (callLine.getLineId() == 0) {
            return LineAvailableType.LINE_ONE;
          } else if (callLine.getLineId() == 1) {
            return LineAvailableType.LINE_TWO;
          }
        }
      }
    }

    return LineAvailableType.NONE;
  }

}

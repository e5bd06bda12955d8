/*
 * Runs a pjsua2-based SIP phone as a service: a message handler receives numbered commands, starts
 * or tears down the native endpoint, and forwards per-line call actions to a single SipAccount.
 * startEngine builds the endpoint, TLS transport, account config, codec priorities and audio route
 * in a fixed order, and deinit undoes them. Both set the ep and account fields, which the handler,
 * the log writer and the helper methods all read. Ring, ringback and busy-tone clips are static
 * and are loaded once when the class initialises, right after the native libraries. The helper
 * methods let the account play tones, reach audio devices, schedule work and share a
 * reference-counted microphone level monitor that samples a temporary WAV recording.
 */
package com.torbeto.sip;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.media.Archive;
import com.torbeto.ezuc.client.media.AudioClipPlayer;
import com.torbeto.ezuc.client.util.SystemUtils;
import com.torbeto.ezuc.client.util.simulate.BroadcastReceiver;
import com.torbeto.ezuc.client.util.simulate.Bundle;
import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Handler;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.ezuc.client.util.simulate.Message;
import com.torbeto.ezuc.client.util.simulate.Service;
import com.torbeto.mobile.ezuc.bean.PhoneLineInfo;
import com.torbeto.mobile.ezuc.util.BroadcastUtil;
import com.torbeto.mobile.ezuc.util.MediaFileUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.util.UCTimerTask;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Timer;

import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.AccountMediaConfig;
import org.pjsip.pjsua2.AccountRegConfig;
import org.pjsip.pjsua2.AudDevManager;
import org.pjsip.pjsua2.AudioDevInfo;
import org.pjsip.pjsua2.AudioDevInfoVector2;
import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.AudioMediaRecorder;
import org.pjsip.pjsua2.AuthCredInfo;
import org.pjsip.pjsua2.AuthCredInfoVector;
import org.pjsip.pjsua2.EpConfig;
import org.pjsip.pjsua2.LogConfig;
import org.pjsip.pjsua2.LogEntry;
import org.pjsip.pjsua2.LogWriter;
import org.pjsip.pjsua2.MediaConfig;
import org.pjsip.pjsua2.TlsConfig;
import org.pjsip.pjsua2.TransportConfig;

public class SipPhoneService extends Service implements SipServiceHelper {
	private static final String THREAD_NAME = "SipPhoneService";
	private static final String CLIP_RINGOUT="media/phone/ringout.wav";
	private static final String CLIP_BUSYTONE="media/phone/busytone.wav";
	/**
	 * Shared by every instance; each stays null until reloadRingTone builds it, and every player
	 * method below checks for null before use.
	 */
	private static AudioClipPlayer clip_ringin, clip_ringout, clip_busyTone;
	
	/**
	 * Rebuilds all three clips from classpath resources so that a changed ring-tone choice or
	 * volume takes effect, and it can be called while a call is ringing.
	 */
	public static void reloadRingTone() {
		try{
			// Remembers whether the incoming ring was sounding, so the rebuilt clip resumes
			// looping and the ring does not go silent mid-call.
			boolean played_ringin=false;
			if(clip_ringin!=null){
				played_ringin=clip_ringin.isRunning();
				clip_ringin.stop();
				clip_ringin=null;
			}
			
			// Defaults of 0 and 0.5 apply when no tone or volume was saved; the setting index is
			// mapped to a WAV file name under media/phone.
			int ringSetting = PreferencesUtil.getInt(UCChatClient.context, "RING_SETTING", 0);
			float ringSettingVolume = PreferencesUtil.getFloat(UCChatClient.context, "RING_SETTING_VOLUME", 0.5f);
			String ringinSource ="media/phone/"+MediaFileUtil.getWavFileNameForRing(ringSetting);
			clip_ringin = new AudioClipPlayer(Archive.getAudioInputStream(SipPhoneService.class.getClassLoader().getResource(ringinSource)), null);
			clip_ringin.adjustVolume(ringSettingVolume);
			if(played_ringin){
				clip_ringin.loop();
			}

			// Ringback and busy tone come from fixed files at a fixed 0.8 volume, independent of
			// the user's ring settings.
			if(clip_ringout!=null){
				clip_ringout.stop();
				clip_ringout=null;
			}
			clip_ringout = new AudioClipPlayer(Archive.getAudioInputStream(SipPhoneService.class.getClassLoader().getResource(CLIP_RINGOUT)), null);
			clip_ringout.adjustVolume(0.8f);

			if(clip_busyTone!=null){
				clip_busyTone.stop();
				clip_busyTone=null;
			}
			clip_busyTone = new AudioClipPlayer(Archive.getAudioInputStream(SipPhoneService.class.getClassLoader().getResource(CLIP_BUSYTONE)), null);
			clip_busyTone.adjustVolume(0.8f);
		}catch (Throwable e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Native endpoint; startEngine sets it and deinit clears it, and startEngine treats non-null
	 * as already started.
	 */
	private SipEndPoint ep = null;
	/**
	 * Single account that owns all call lines; handler commands are dropped while it is null.
	 */
	private SipAccount account = null;
	/**
	 * Credentials and server address copied from the start bundle; realm and port build the
	 * identity, registrar and outgoing call URIs.
	 */
	private String username = null;
	private String passwd = null;
	private String realm = null;
	private int port = 0;
	private MyLogWriter logWriter;
	/**
	 * Used for both the library log level and the console level set in startEngine.
	 */
	private final int LOG_LEVEL = 6;
	private BroadcastReceiver mReceiver;

	/**
	 * One timer thread runs every task scheduled through runTask, so the tasks run one after
	 * another.
	 */
	private Timer sipPhoneServiceTimer = new Timer("SipPhoneServiceTimer");

	// MSG actions
	public static final int MSG_START_SIP = 1;
	public static final int MSG_STOP_SIP = 2;
	public static final int MSG_FORCE_STOP_SIP = 3;
	public static final int MSG_PLAY_RING_TONE = 7;
	public static final int MSG_STOP_RINGTONE = 8;
	public static final int MSG_SEND_DTMF = 9;
	public static final int MSG_MAKE_CALL = 10;
	public static final int MSG_CALL_ANSWER = 11;
	public static final int MSG_CALL_HANGUP = 12;
	public static final int MSG_CALL_HOLD = 13;
	public static final int MSG_CALL_UNHOLD = 14;
	public static final int MSG_CALL_MUTE = 15;
	public static final int MSG_CALL_UNMUTE = 16;
	public static final int MSG_CALL_TRANSFER = 17;
	public static final int MSG_CALL_REJECT = 18;
	public static final int MSG_CALL_TRANSFER_REPLACE = 19;
	public static final int MSG_ADJUST_VOLUMN_GAIN = 20;
	public static final int MSG_CALL_BRIDGED = 21;
	public static final int MSG_RECORDING_START = 28;
	public static final int MSG_RECORDING_STOP = 29;
	public static final int MSG_MANUAL_REGIST = 30;
	public static final int MSG_PRE_AUTOANSWER = 50;

	/**
	 * Turns each MSG_ code into an engine or account action; an exception from one command is
	 * logged by handleMessage and does not stop later messages.
	 */
	class SipPhoneHandler extends Handler {
		public SipPhoneHandler() {
			super(THREAD_NAME);
		}

		@Override
		public void handleMessage(Message msg) {
			try{
				handleMessageLocal(msg);
			}catch (Throwable ex) {
				Log.e(SipPhoneService.class.getSimpleName(), ex.getLocalizedMessage(), ex);
			}
		}

		private void handleMessageLocal(Message msg) {
			Log.i(SipPhoneService.class.getSimpleName(), "handleMessage:" + msg.what);
			Bundle data = msg.getData();
			final int line = data.getInt("KEY_SIP_LINE", 0);
			switch (msg.what) {
				case MSG_START_SIP:
					Log.w(SipPhoneService.class.getSimpleName(), "receive MSG_START_SIP start engine -- " + Thread.currentThread().getName());
					// Forced teardown first, because startEngine returns early while ep is still
					// set from a previous start.
					deinit(true);
					startEngine(data);
					Log.w(SipPhoneService.class.getSimpleName(), "receive MSG_START_SIP start engine complete -- " + Thread.currentThread().getName());
					break;
				case MSG_STOP_SIP:
					Log.w(SipPhoneService.class.getSimpleName(), "receive MSG_STOP_SIP stop engine -- "+ Thread.currentThread().getName());
					// Graceful stop calls libDestroy with no argument; MSG_FORCE_STOP_SIP below
					// takes the forced variant.
					deinit(false);
					Log.w(SipPhoneService.class.getSimpleName(), "receive MSG_STOP_SIP stop engine complete-- "+ Thread.currentThread().getName());
					break;
				case MSG_FORCE_STOP_SIP:
					Log.w(SipPhoneService.class.getSimpleName(), "receive MSG_STOP_SIP stop engine -- "+ Thread.currentThread().getName());
					deinit(true);
					Log.w(SipPhoneService.class.getSimpleName(), "receive MSG_STOP_SIP stop engine complete-- "+ Thread.currentThread().getName());
					break;
				case MSG_PLAY_RING_TONE:
					Log.w(SipPhoneService.class.getSimpleName(), "receive MSG_PLAY_RING_TONE");
					// Like the other call commands, this is ignored apart from the logs when no
					// account exists.
					if (account != null) {
						account.playRingTone(line);
					}
					Log.w(SipPhoneService.class.getSimpleName(), "end receive MSG_PLAY_RING_TONE");
					break;
				case MSG_STOP_RINGTONE:
					Log.w(SipPhoneService.class.getSimpleName(), "receive MSG_STOP_RINGTONE");
					if (account != null) {
						account.stopRingTone(line);
					}
					Log.w(SipPhoneService.class.getSimpleName(), "end receive MSG_STOP_RINGTONE");
					break;
				case MSG_SEND_DTMF:
					Log.w(SipPhoneService.class.getSimpleName(), "receive MSG_SEND_DTMF");
					if (account != null) {
						String dtmf = data.getString("KEY_SIP_DTMF");
						account.sendDTMF(line, dtmf);
					}
					Log.w(SipPhoneService.class.getSimpleName(), "end MSG_SEND_DTMF");
					break;
				case MSG_MAKE_CALL:
					Log.w(SipPhoneService.class.getSimpleName(), "receive MSG_MAKE_CALL");
					if (account != null) {
						// Checks audio hardware before dialing; a non-zero result is broadcast as
						// the failure reason and no call is placed. Example: speakers but no
						// microphone give -2.
						int result = checkDeviceReadyOrNot();
						if(result!=0){
							BroadcastUtil.sendSipCallFailedEvent(getAppContext(), line, result);
							return;
						}

						// A missing phoneNum makes indexOf throw, which handleMessage logs.
						String phoneNumber = data.getString("phoneNum");;
						// Both ids default to -1 when the sender left them out.
						long empId = data.getLong("empId", -1);
						long contactId = data.getLong("contactId", -1);
						String linkId = data.getString("KEY_SIP_LINKID");
						String mainPhoneNum = phoneNumber;
						String subExten = null;
						// Example: 1001,23 splits at the first comma into main number 1001 and
						// sub-extension ,23, which keeps the comma; with no comma subExten stays
						// null.
						int index = phoneNumber.indexOf(",");
						if(index != -1) {
							mainPhoneNum = phoneNumber.substring(0, index);
							subExten = phoneNumber.substring(index);
						}
						account.makeCall(line, mainPhoneNum, subExten, linkId, empId, contactId);
					}
					Log.w(SipPhoneService.class.getSimpleName(), "end MSG_MAKE_CALL");
					break;
				case MSG_CALL_ANSWER:
					Log.w(SipPhoneService.class.getSimpleName(), "receive MSG_CALL_ANSWER call:"+ line + ", account:" + account);
					if (account != null) {
						account.answerCall(line);
					}
					Log.w(SipPhoneService.class.getSimpleName(), "end receive MSG_CALL_ANSWER ");
					break;
				case MSG_CALL_HANGUP:
					Log.w(SipPhoneService.class.getSimpleName(), "receive MSG_CALL_HANGUP call:" + line + ", account:" + account);
					if (account != null) {
						account.hangupCall(line);
					}
					Log.w(SipPhoneService.class.getSimpleName(), "end receive MSG_CALL_HANGUP ");
					break;
				case MSG_CALL_HOLD:
					Log.w(SipPhoneService.class.getSimpleName(), "receive MSG_CALL_HOLD");
					if (account != null) {
						account.holdCall(line);
					}
					Log.w(SipPhoneService.class.getSimpleName(), "end receive MSG_CALL_HOLD");
					break;
				case MSG_CALL_UNHOLD:
					Log.w(SipPhoneService.class.getSimpleName(), "receive MSG_CALL_UNHOLD");
					if (account != null) {
						account.unHoldCall(line);
					}
					Log.w(SipPhoneService.class.getSimpleName(), "end receive MSG_CALL_UNHOLD");
					break;
				case MSG_CALL_MUTE:
					Log.w(SipPhoneService.class.getSimpleName(), "receive MSG_CALL_MUTE");
					if (account != null) {
						account.muteCall(line);
					}
					Log.w(SipPhoneService.class.getSimpleName(), "end receive MSG_CALL_MUTE");
					break;
				case MSG_CALL_UNMUTE:
					Log.w(SipPhoneService.class.getSimpleName(), "receive MSG_CALL_UNMUTE");
					if (account != null) {
						account.unMuteCall(line);
					}
					Log.w(SipPhoneService.class.getSimpleName(), "end receive MSG_CALL_UNMUTE");
					break;
				case MSG_CALL_TRANSFER:
					Log.w(SipPhoneService.class.getSimpleName(), "receive MSG_CALL_TRANSFER");
					if (account != null) {
						String phoneNumber = data.getString("phoneNum");
						account.transferCall(line, phoneNumber);
					}
					Log.w(SipPhoneService.class.getSimpleName(), "end receive MSG_CALL_TRANSFER");
					break;
				case MSG_CALL_REJECT:
					Log.w(SipPhoneService.class.getSimpleName(), "receive MSG_CALL_REJECT call:" + line + ", account:" + account);
					if (account != null) {
						account.rejectCall(line);
					}
					Log.w(SipPhoneService.class.getSimpleName(), "end receive MSG_CALL_REJECT ");
					break;
				case MSG_CALL_TRANSFER_REPLACE:
					Log.w(SipPhoneService.class.getSimpleName(), "receive MSG_CALL_TRANSFER_REPLACE");
					if (account != null) {
						// The line whose call replaces the transferred one; getInt gives 0 when
						// the key is missing.
						int destLineId = data.getInt("KEY_SIP_DEST_LINE");
						account.transferReplaceCall(line, destLineId);
					}
					Log.w(SipPhoneService.class.getSimpleName(), "end receive MSG_CALL_TRANSFER_REPLACE");
					break;
				case MSG_ADJUST_VOLUMN_GAIN:
					Log.w(SipPhoneService.class.getSimpleName(), "receive MSG_ADJUST_VOLUMN_GAIN");
					if (account != null) {
						// The whole bundle is passed on, so the account reads its own gain keys.
						account.adjustVolumnGain(line, data);
					}
					Log.w(SipPhoneService.class.getSimpleName(), "end MSG_ADJUST_VOLUMN_GAIN");
					break;
				case MSG_CALL_BRIDGED:
					Log.w(SipPhoneService.class.getSimpleName(), "receive MSG_CALL_BRIDGED call:"+ line + ", account:" + account);
					if (account != null) {
						account.bridgeCall(line);
					}
					Log.w(SipPhoneService.class.getSimpleName(), "end receive MSG_CALL_BRIDGED ");
					break;
				case MSG_PRE_AUTOANSWER:
					Log.w(SipPhoneService.class.getSimpleName(), "receive MSG_PRE_AUTOANSWER");
					if (account != null) {
						account.preForAutoAnswer(line);
					}
					Log.w(SipPhoneService.class.getSimpleName(), "end receive MSG_PRE_AUTOANSWER");
					break;
				case MSG_RECORDING_START:
					Log.w(SipPhoneService.class.getSimpleName(), "receive MSG_RECORDING_START call:"+ line + ", account:" + account);
					if (account != null) {
						// Line details are sent as a serialized PhoneLineInfo under
						// KEY_SIP_LINE_INFO.
						PhoneLineInfo info=(PhoneLineInfo)data.getSerializable("KEY_SIP_LINE_INFO");
						account.startRecording(line, info);
					}
					Log.w(SipPhoneService.class.getSimpleName(), "end MSG_RECORDING_START");
					break;
				case MSG_RECORDING_STOP:
					Log.w(SipPhoneService.class.getSimpleName(), "receive MSG_RECORDING_STOP call:"+ line + ", account:" + account);
					if (account != null) {
						account.stopRecording(line);
					}
					Log.w(SipPhoneService.class.getSimpleName(), "end MSG_RECORDING_STOP");
					break;
				case MSG_MANUAL_REGIST:
					Log.w(SipPhoneService.class.getSimpleName(), "receive MSG_MANUAL_REGIST");
					// Failures get their own log message here instead of the generic catch in
					// handleMessage.
					try{
						if(account!=null){
							account.setRegistration(true);
						}
					}catch(Throwable e){
						Log.e(SipPhoneService.class.getSimpleName(), "setRegistration fail", e);
					}
					Log.w(SipPhoneService.class.getSimpleName(), "end MSG_MANUAL_REGIST");
					break;
			// Unknown codes go to the base Handler.
			default:
					super.handleMessage(msg);
			}
		}
	}

	/**
	 * One handler per service; mMessenger wraps it so callers can deliver the MSG_ codes above.
	 */
	final SipPhoneHandler mHandler = new SipPhoneHandler();
	final Messenger mMessenger = new Messenger(mHandler);

	@Override
	public void onCreate() {
		Log.d(SipPhoneService.class.getSimpleName(), "onCreate() ..........................");
	}

	/**
	 * Forces engine teardown, unregisters the receiver if one was set, then stops the static clips
	 * without clearing them, so they remain loaded for later use.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		Log.d(SipPhoneService.class.getSimpleName(), "onDestroy() ........................");
		deinit(true);
		if(mReceiver!=null){
			this.unregisterReceiver(mReceiver);
		}
		
		if(clip_ringin!=null){
			clip_ringin.stop();
		}
		if(clip_ringout!=null){
			clip_ringout.stop();
		}
		if(clip_busyTone!=null){
			clip_busyTone.stop();
		}
	}

	/**
	 * Builds and starts the endpoint from the start bundle: create, register the calling thread,
	 * configure, init, transport, account, codecs, output route, start. Failures at create, init,
	 * account creation or start log and return, leaving ep set so the next deinit still tears
	 * down; transport and output-route failures are only logged and setup continues.
	 */
	void startEngine(Bundle data) {
		Log.i(SipPhoneService.class.getSimpleName(), "startEngine:"+Thread.currentThread().getName());
		if (ep != null) {
			Log.w(SipPhoneService.class.getSimpleName(), "startEngine return");
			return;
		}

		username = data.getString("username");
		passwd = data.getString("passwd");
		realm = data.getString("realm");
		port = data.getInt("port");
		// Chooses between mandatory SRTP and no SRTP in loadAccountConfig; false when the key is
		// absent.
		boolean remoteMobileSrtpUsed=data.getBoolean("remoteMobileSrtpUsed", false);
		Log.i(SipPhoneService.class.getSimpleName(), "remoteMobileSrtpUsed:"+remoteMobileSrtpUsed);

		try {
			ep = new SipEndPoint(this);
			ep.libCreate();
			// register this thread with pjsip
			registerCurrentThread();
		} catch (Throwable e) {
			Log.e(SipPhoneService.class.getSimpleName(), "ep.libCreate fail", e);
			return;
		}
		// Load account configuration
		AccountConfig accCfg = this.loadAccountConfig(remoteMobileSrtpUsed);

		// Create transport.
		TransportConfig sipTpConfig = new TransportConfig();
		// voice QoS and a fixed source port for the transport
		sipTpConfig.setQosType(3);
		// Local SIP transport port, fixed rather than chosen by the library.
		sipTpConfig.setPort(50600L);
		EpConfig epConfig = new EpConfig();
		// Override log level setting
		LogConfig log_cfg = epConfig.getLogConfig();
		// Every pjsip log entry goes to this writer, which also lets the account inspect SIP
		// messages.
		logWriter = new MyLogWriter();
		log_cfg.setLevel(LOG_LEVEL);
		log_cfg.setConsoleLevel(LOG_LEVEL);
		log_cfg.setWriter(logWriter);
		// strip CR and newline decoration from log lines
		log_cfg.setDecor(log_cfg.getDecor() & ~0x180L);

		// for tls request , set tls method
		TlsConfig tlsConfig = new TlsConfig();
		tlsConfig.setMethod(33);
		sipTpConfig.setTlsConfig(tlsConfig);
		
		// set up Echo cancellation
		MediaConfig med_cfg = epConfig.getMedConfig();
		// Voice activity detection is switched off so the media stream is not suppressed during
		// silence.
		med_cfg.setNoVad(true);
		med_cfg.setEcOptions(12419L);
		med_cfg.setEcTailLen(30L);
		
		// Writes the modified media config back into the endpoint config before libInit reads it.
		epConfig.setMedConfig(med_cfg);

		// Init library
		try {
			ep.libInit(epConfig);
		} catch (Throwable e) {
			Log.e(SipPhoneService.class.getSimpleName(), "ep.libInit fail", e);
			return;
		}

		// Create SIP transport (TLS)
		try {
			ep.transportCreate(3, sipTpConfig);
		} catch (Throwable e) {
			Log.e(SipPhoneService.class.getSimpleName(), "ep.transportCreate fail", e);
		}

		// Add account for the transport
		String makeCallSuffix="@"+realm+":"+port+";transport=tls";
		account = new SipAccount(this, makeCallSuffix);
		try {
			account.create(accCfg);
		} catch (Throwable e) {
			Log.e(SipPhoneService.class.getSimpleName(), "MyAccount0 create fail", e);
			return;
		}

		// Codec priorities are set after the account exists and before libStart.
		setCodecs();
		
		try {
			ep.audDevManager().setOutputRoute(2, true);
		} catch (Throwable e) {
			Log.e(SipPhoneService.class.getSimpleName(), "setOutputRoute fail", e);
		}

		// Start SIP
		try {
			ep.libStart();
		} catch (Throwable e) {
			Log.e(SipPhoneService.class.getSimpleName(), "ep.libStart fail", e);
			return;
		}
		
		Log.i(SipPhoneService.class.getSimpleName(), "startEngine:"+Thread.currentThread().getName()+" end .....................................");
	}

	/**
	 * Builds the TLS account from username, realm and port. Example: user 200, realm r, port 5061
	 * give identity sip:200@r:5061;transport=tls and registrar sip:r:5061;transport=tls. SRTP is
	 * required or disabled per the flag, and ICE and STUN are turned off.
	 */
	private AccountConfig loadAccountConfig(boolean remoteMobileSrtpUsed) {
		AccountConfig accCfg = new AccountConfig();
		accCfg.setIdUri("sip:" + username + "@" + realm + ":"+port+";transport=tls");
		AuthCredInfoVector creds = accCfg.getSipConfig().getAuthCreds();
		// Realm "*" lets this one credential answer a challenge from any realm.
		creds.add(new AuthCredInfo("Digest", "*", username, 0, passwd));
		
		AccountMediaConfig mediaConfig = accCfg.getMediaConfig();
		if(remoteMobileSrtpUsed){
			mediaConfig.setSrtpUse(2);// mandatory srtp
		} else {
			mediaConfig.setSrtpUse(0);// no srtp
		}
		accCfg.setMediaConfig(mediaConfig);
		
		AccountRegConfig accRegCfg = accCfg.getRegConfig();
		// Falls back to a fresh registration config if the account config returns none.
		if(accRegCfg==null){
			accRegCfg = new AccountRegConfig();
		}
		
		// Both retry intervals are zero.
		accRegCfg.setRetryIntervalSec(0);
		accRegCfg.setFirstRetryIntervalSec(0);
		// Registration requests 900 s, with DelayBeforeRefreshSec set to 800 s.
		accRegCfg.setTimeoutSec(900);
		accRegCfg.setDelayBeforeRefreshSec(800);
		accRegCfg.setRegistrarUri("sip:" + realm + ":"+port+";transport=tls");
		accRegCfg.setProxyUse(0);// Incoming and outgoing calls will not be using a proxy. 
		accCfg.setRegConfig(accRegCfg);

		accCfg.getNatConfig().setIceEnabled(false);
		accCfg.getNatConfig().setMediaStunUse(1);// PJSUA_STUN_USE_DISABLED
		accCfg.getNatConfig().setSipStunUse(1);// PJSUA_STUN_USE_DISABLED
		return accCfg;
	}
	
	/**
	 * Ranks six codecs through SipCodec.getPriorityFromMax, rank 0 highest and 5 lowest, then sets
	 * speex and GSM to priority 0. All calls share one try, so a throw at one codec leaves every
	 * later codec at its previous priority.
	 */
	private void setCodecs(){
		try{
			// 0:max     5:min
			ep.codecSetPriority("opus/48000/2", (short) SipCodec.getPriorityFromMax(0));
			ep.codecSetPriority("iLBC/8000", (short) SipCodec.getPriorityFromMax(1));
			ep.codecSetPriority("G722/16000", (short) SipCodec.getPriorityFromMax(2));
			ep.codecSetPriority("PCMU/8000", (short) SipCodec.getPriorityFromMax(3));
			ep.codecSetPriority("PCMA/8000", (short) SipCodec.getPriorityFromMax(4));
			ep.codecSetPriority("G729/8000/1", (short) SipCodec.getPriorityFromMax(5));
			ep.codecSetPriority("speex/8000", (short) 0);
			ep.codecSetPriority("speex/16000", (short) 0);
			ep.codecSetPriority("speex/32000", (short) 0);
			ep.codecSetPriority("GSM/8000", (short) 0);
		}
        catch(Throwable e){
        	Log.e(SipPhoneService.class.getSimpleName(), "ep.codecSetPriority fail", e);
        }
	}

	/**
	 * Teardown order: end all calls, destroy the library (forced or not), delete the account,
	 * delete the endpoint, clear ep. Each failure is logged and the next step still runs. When ep
	 * is already null nothing happens, including account cleanup.
	 */
	void deinit(boolean forceStop) {
		Log.i(SipPhoneService.class.getSimpleName(), "deinit start, end point is " + ep);
		if (ep == null) {
			Log.i(SipPhoneService.class.getSimpleName(), "deinit skip!");
			return;
		}
		
		if (account != null) {
			account.cleanAllCall();
		}
		
		try {
			if(forceStop){
				ep.libDestroy(3);
			} else {
				ep.libDestroy();
			}
		} catch (Throwable e) {
			Log.e(SipPhoneService.class.getSimpleName(), "ep.delete fail", e);
		}
		
		cleanAccount();

		try {
			ep.delete();
		} catch (Throwable e) {
			Log.e(SipPhoneService.class.getSimpleName(), "ep.delete fail", e);
		}

		ep = null;
		Log.i(SipPhoneService.class.getSimpleName(), "deinit done!");
	}

	/**
	 * Clears the field even when delete throws, so handler commands stop reaching the old account.
	 */
	void cleanAccount() {
		if (account != null) {
			try {
				account.delete();
			} catch (Throwable e) {
				Log.w(SipPhoneService.class.getSimpleName(), "account delete fail", e);
			}
			account = null;
		}
	}

	@Override
	public int checkDeviceReadyOrNot(){
		try {
			AudDevManager mgr = ep.audDevManager();
			mgr.refreshDevs();
			int inputNumber = 0;
			int outputNumber = 0;
			AudioDevInfoVector2 deviceList = mgr.enumDev2();
			for (int i = 0; i < deviceList.size(); i++) {
				AudioDevInfo deviceInfo = deviceList.get(i);
				Log.i(SipPhoneService.class.getSimpleName(), "==>" + deviceInfo.getName()+" "+deviceInfo.getOutputCount()+" "+deviceInfo.getInputCount());
				if (deviceInfo.getOutputCount() > 0){
					outputNumber += deviceInfo.getOutputCount();
				}
				if (deviceInfo.getInputCount() > 0){
					inputNumber += deviceInfo.getInputCount();
				}
			}
			if(outputNumber==0 && inputNumber==0){//no device
				return -3;
			}
			else if(outputNumber!=0 && inputNumber==0){//no mic
				return -2;
			}
			else if(outputNumber==0 && inputNumber!=0){//no speaker
				return -1;
			}
		} catch (Throwable e1){
			Log.e(SipPhoneService.class.getSimpleName(), "checkDeviceReadyOrNot", e1);
		}
		
		//assume mic and speaker are ready
		return 0;
	}

	/**
	 * Logs each pjsip entry and hands its text to the account for SIP message checks; entries
	 * arriving while no account exists are only logged.
	 */
	class MyLogWriter extends LogWriter {
		@Override
		public void write(LogEntry entry) {
			String msg = entry.getMsg();
			Log.i(SipPhoneService.class.getSimpleName(), msg);
			if (account != null) {
				account.checkSipMsg(msg);
			}
		}
	}

	@Override
	public Handler getHandler() {
		return mHandler;
	}

	@Override
	public void registerCurrentThread(){
		try{
			if(ep!=null){
				Log.i(SipPhoneService.class.getSimpleName(), "Thread:"+Thread.currentThread().getName());
	            ep.libRegisterThread(Thread.currentThread().getName());
			}
      } catch (Throwable e) {
    	  Log.e(SipPhoneService.class.getSimpleName(), "ep.libDestroy fail fail", e);
      }
	}

	@Override
	public Context getAppContext() {
		return getApplicationContext();
	}

	@Override
	public AudioMedia getCaptureDevMedia(){
		if (ep != null){
			try{
				return ep.audDevManager().getCaptureDevMedia();
			}catch (Throwable e){
				Log.e(SipPhoneService.class.getSimpleName(), "==>" + e.getLocalizedMessage(), e);
			}
		}
		return null;
	}

	@Override
	public AudioMedia getPlaybackDevMedia(){
		if (ep != null){
			try{
				return ep.audDevManager().getPlaybackDevMedia();
			}catch (Throwable e){
				Log.e(SipPhoneService.class.getSimpleName(), "==>" + e.getLocalizedMessage(), e);
			}
		}
		return null;
	}
	
	@Override
	public void playIncomingRing(){
		if(clip_ringin!=null){
			clip_ringin.loop();
		}
	}
	@Override
	public void stopIncomingRing(){
		if(clip_ringin!=null){
			clip_ringin.stop();
		}
	}
	@Override
	public void playDialRing(){
		if(clip_ringout!=null){
			clip_ringout.loop();
		}
	}
	@Override
	public void stopDialRing(){
		if(clip_ringout!=null){
			clip_ringout.stop();
		}
	}
	@Override
	public void playBusyTone(){
		if(clip_busyTone!=null){
			clip_busyTone.replay();
		}
	}
	
	@Override
	public void runHandler(Runnable runnable, long time) {
		mHandler.postDelayed(runnable, time);
	}

	@Override
	public void runTask(UCTimerTask task, long delay, long period) {
		if(task!=null){
			if(period>0){
				sipPhoneServiceTimer.schedule(task, delay, period);
			}else{
				sipPhoneServiceTimer.schedule(task, delay);
			}
		}
	}
	
	static{
    	// Loads pjsua2 and its native dependencies from the location of UCChatClient's code.
    	// Inside a jar they come from lib-pjsip beside the jar, with dependencies loaded before
    	// pjsua2 so it can resolve them. Outside a jar only Windows loads them, through
    	// java.library.path. Other cases load nothing here, and reloadRingTone runs even when
    	// loading failed.
    	try{
    		File jarFile = new File(UCChatClient.class.getProtectionDomain().getCodeSource().getLocation().toURI());

            if (jarFile.getName().endsWith(".jar")) {
                File pjsipLibDir = new File(jarFile.getParentFile(), "lib-pjsip");

                if (SystemUtils.isWindows()) {
                    System.load(new File(pjsipLibDir, "libwinpthread-1.dll").getAbsolutePath());
                    System.load(new File(pjsipLibDir, "libgcc_s_seh-1.dll").getAbsolutePath());
                    System.load(new File(pjsipLibDir, "libstdc++-6.dll").getAbsolutePath());
                    System.load(new File(pjsipLibDir, "libcrypto-3-x64.dll").getAbsolutePath());
                    System.load(new File(pjsipLibDir, "libssl-3-x64.dll").getAbsolutePath());
                    System.load(new File(pjsipLibDir, "libssp-0.dll").getAbsolutePath());
                    System.load(new File(pjsipLibDir, "libopus-0.dll").getAbsolutePath());
                    System.load(new File(pjsipLibDir, "pjsua2.dll").getAbsolutePath());
                } else if (SystemUtils.isMac()) {
                    System.load(new File(pjsipLibDir, "libcrypto.3.dylib").getAbsolutePath());
                    System.load(new File(pjsipLibDir, "libssl.3.dylib").getAbsolutePath());
                    System.load(new File(pjsipLibDir, "libopus.0.dylib").getAbsolutePath());
                    System.load(new File(pjsipLibDir, "libpjsua2.jnilib").getAbsolutePath());
                }
            } else if (SystemUtils.isWindows()) {
                System.loadLibrary("libwinpthread-1");
                System.loadLibrary("libgcc_s_seh-1");
                System.loadLibrary("libstdc++-6");
                System.loadLibrary("libcrypto-3-x64");
                System.loadLibrary("libssl-3-x64");
                System.loadLibrary("libssp-0");
                System.loadLibrary("libopus-0");
                System.loadLibrary("pjsua2");
            }
    		Log.i(SipPhoneService.class.getSimpleName(), "sip Library loaded");
    	} catch (Throwable t) {
    		Log.e(SipPhoneService.class.getSimpleName(), "sip Library loaded fail", t);
    	}
    	reloadRingTone();
    }

	
	// Mic level monitoring
	private File micFile = new File(System.getProperty("java.io.tmpdir"), "mic_monitor.wav");
	private AudioMediaRecorder micRecorder;
	/**
	 * Read by the monitor thread without the lock, so volatile makes the stop flag visible to it.
	 */
	private volatile boolean stopMicMonitor = false;
	/**
	 * Number of callers currently sharing the monitor; only the first start and the last stop
	 * touch the recorder.
	 */
	private int activeCallCount = 0; // Reference count for sharing

	@Override
	public synchronized void startMicMonitorShared() {
		if (activeCallCount == 0) {
			try {
				AudioMedia captureDeviceMedia = getCaptureDevMedia();
				if (captureDeviceMedia == null) {
					Log.e(SipPhoneService.class.getSimpleName(), "Capture device is null, mic monitor skipped");
					return;
				}
				stopMicMonitor = false;
				micRecorder = new AudioMediaRecorder();
				micRecorder.createRecorder(micFile.getAbsolutePath());
				captureDeviceMedia.startTransmit(micRecorder);

				// Start a thread to read the last 0.2s and update level
				new Thread(() -> {
					while (!stopMicMonitor) {
						try {
							int micLevel = readMicLevelFromFile(micFile);
							BroadcastUtil.sendMicLevel(UCChatClient.context, micLevel);
							Thread.sleep(500); // 0.5s interval
						} catch (Exception ex) {
							break;
						}
					}
				}, "MicMonitorThread-Shared").start();
			} catch (Exception e) {
				Log.e(SipPhoneService.class.getSimpleName(), "==>" + e.getLocalizedMessage(), e);
			}
		}

		activeCallCount++;
	}

	@Override
	public synchronized void stopMicMonitorShared() {
		if (activeCallCount > 0) {
			activeCallCount--;
		}
		if (activeCallCount == 0) {
			try {
				stopMicMonitor = true;
				AudioMedia captureDeviceMedia = getCaptureDevMedia();
				// Detaches the recorder from the capture device before deleting it.
				if (captureDeviceMedia != null && micRecorder != null) {
					captureDeviceMedia.stopTransmit(micRecorder);
				}
				if (micRecorder != null) {
					micRecorder.delete();
					micRecorder = null;
				}
				Log.i(SipPhoneService.class.getSimpleName(), "Shared mic monitor stopped");
			} catch (Exception e) {
				Log.e(SipPhoneService.class.getSimpleName(), "Stop shared mic monitor fail", e);
			}
		}
	}

	/**
	 * Peak amplitude of roughly the last 0.2 s of 16 kHz mono 16-bit PCM, scaled to 0-100. A
	 * missing file, or one no longer than the 44-byte header, gives 0.
	 */
	private int readMicLevelFromFile(File wavFile) throws IOException {
		if (!wavFile.exists()) return 0;
		try (RandomAccessFile raf = new RandomAccessFile(wavFile, "r")) {
			if (raf.length() <= 44) return 0; // Header size for PCM WAV

			// Each sample = 2 bytes, 16-bit, mono => 2 bytes per sample
			// Sample rate: 16000Hz. Last 0.2s = 6400 bytes
			int sampleRate = 16000, bytesPerSample = 2, channels = 1;
			int bytesPerSecond = sampleRate * bytesPerSample * channels;
			// 16000 × 2 × 1 = 32000 bytes per second, and 32000 × 200 / 1000 = 6400 bytes.
			int bytesToRead = bytesPerSecond * 200 / 1000;    // 0.2s

			long skip = raf.length() - bytesToRead;
			// Example: for a 3000-byte file, 3000 - 6400 is below 44, so reading starts right
			// after the header.
			if (skip < 44) skip = 44;  // Don't read before header

			raf.seek(skip);
			byte[] buf = new byte[1024];
			int bytesRead;
			int maxAmp = 0;
			// Reads to the current end of file, which may have grown past the computed window
			// while recording.
			while ((bytesRead = raf.read(buf)) != -1) {
				// bytes to 16-bit PCM
				for (int i = 0; i < bytesRead; i += 2) {
					// Little-endian sample: the low byte is masked to 0-255 and the high byte
					// keeps its sign through the shift.
					short sample = (short) ((buf[i] & 0xFF) | (buf[i+1] << 8));
					int amp = Math.abs(sample);
					if (amp > maxAmp) maxAmp = amp;
				}
			}
			// Example: a peak of 16384 gives 16384 / 32767 × 100 = 50.0015, truncated to 50; a
			// sample of -32768 gives 32768 and 100.
			return (int) ((maxAmp / 32767.0) * 100);  // 0-100 scale
		}
	}

}

/*
 * Wraps one pjsua2 call for one app line. When call audio becomes active it connects the call to
 * the capture and playback devices, it can record both directions to a WAV file, and it turns
 * call-state callbacks into broadcast events. Hangup and reject send the SIP request and schedule
 * a HangupCleanUpTask 3 seconds later, while a DISCONNECTED state schedules DisconnectedCallTask
 * at once. Both tasks run under this object's monitor and end with account.cleanCall. When
 * auto-hangup is on, CheckRTP polls received RTCP bytes each second after the call is confirmed.
 * audioMedia is set only in onCallMediaState, so recording and gain calls do nothing before media
 * is active.
 */
package com.torbeto.sip;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.main.MixVolume;
import com.torbeto.ezuc.client.util.DateTimeUtil;
import com.torbeto.ezuc.client.util.SystemUtils;
import com.torbeto.ezuc.client.util.simulate.Bundle;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.bean.PhoneLineInfo;
import com.torbeto.mobile.ezuc.util.BroadcastUtil;
import com.torbeto.mobile.ezuc.util.MediaFileUtil;
import com.torbeto.mobile.ezuc.util.PreferencesUtil;
import com.torbeto.mobile.ezuc.util.UCTimerTask;

import java.io.File;

import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.AudioMediaRecorder;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallMediaInfo;
import org.pjsip.pjsua2.CallMediaInfoVector;
import org.pjsip.pjsua2.CallOpParam;
import org.pjsip.pjsua2.Media;
import org.pjsip.pjsua2.OnCallMediaStateParam;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.StreamStat;
import org.pjsip.pjsua2.pjmedia_type;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsua_call_media_status;

class SipCall extends Call {

	/**
	 * App line number. It stays -1 until setMyLine, and while it is -1 a DISCONNECTED state
	 * schedules no cleanup task, sends no idle event and does not release the line.
	 */
	private int myLine = -1;
	
	private SipAccount account = null;
	
	private String caller = null;
	
	private AudioMedia audioMedia = null;
	
	/**
	 * Read by onCallMediaState, so a muted call keeps its microphone disconnected when media is
	 * re-established.
	 */
	private boolean isMute = false;
	
	private String reason = null;
	
	/**
	 * Set by either cleanup task. A later HangupCleanUpTask, preForAutoAnswer or playRingTone then
	 * returns without acting.
	 */
	private boolean isHangupDone = false;
	
	/**
	 * Millisecond timestamps sent with the recording-ready event.
	 */
	private long recStartTime = 0L;
	
	private long recStopTime = 0L;
	
	private File recordingFile = null;
	
	private AudioMediaRecorder recorder = null;
	
	private PhoneLineInfo currentLineInfo = null;
	
	private final SipServiceHelper sipServiceHelper;
	
	/**
	 * Set once audio media has gone active, so that on disconnect the busy tone plays only for
	 * calls that carried media.
	 */
	private boolean media_establish = false; 
	
	/**
	 * Position in the media vector of the last active audio stream, used by CheckRTP to read
	 * stream statistics.
	 */
	private int mAudioIdx = 0; 
	
	/**
	 * Number of consecutive CheckRTP polls that saw an unchanged received byte count while
	 * bridged. It resets to 0 whenever the count changes.
	 */
	private int mTimeoutTimes = 0; 
	
	private long mRxBytes = 0; 
	
	/**
	 * Only when true do unchanged byte counts count toward auto-hangup. bridgeCall sets it and
	 * nothing here clears it.
	 */
	private boolean isBridged = false; 
	
	/**
	 * Non-null while a hangup or reject cleanup is pending. hangup and reject return early when it
	 * is set, so repeated calls send no second request.
	 */
	private UCTimerTask hangupCleanUpTimerTask = null; 
	
	private CheckRTP checkRTPTask = null; 
	
	/**
	 * Number of unchanged one-second polls before auto-hangup. The constructor replaces the
	 * default of 30 with the stored preference, read once per call.
	 */
	private int timeoutSec = 30;
	
	private String callIdString = null;
	
	public SipCall(SipServiceHelper sipServiceHelper,SipAccount acc, int call_id) {
		super(acc, call_id);
		this.account = acc;
		this.sipServiceHelper = sipServiceHelper;
		this.timeoutSec = PreferencesUtil.getAutoHangupTimeoutSec(sipServiceHelper.getAppContext());
	}
	
	/**
	 * Deletes any earlier recorder first, then needs active audioMedia. It records the local
	 * capture device and the remote call audio into one recorder, so both sides are mixed. A line
	 * number 100 gives a file named recording-100-<formatted time>.wav. Failures are only logged.
	 */
	public void startRecording(PhoneLineInfo lineInfo){
		Log.i(SipCall.class.getSimpleName(), "startRecording ==>");
		try {
			if(recorder != null){
				recorder.delete();
				recorder = null;
			}
			if(audioMedia == null){
				return;
			}
			// Kept so notifyRecordingReady can attach the line info. stopRecording clears it.
			this.currentLineInfo = lineInfo;
			recStartTime = System.currentTimeMillis();
			recorder = new AudioMediaRecorder();
			File recordingRoot = MediaFileUtil.getRecordingRoot(sipServiceHelper.getAppContext());
			
			long timestamp =  System.currentTimeMillis();
			String fileName = String.format("recording-%1$s-%2$s.wav",lineInfo.getNumber(),DateTimeUtil.getDateTimeStr(timestamp));
			recordingFile = new File(recordingRoot,fileName);
			if(!recordingFile.exists()){
				recordingFile.createNewFile();
			}
			Log.i(SipCall.class.getSimpleName(), "f.getAbsolutePath()=" + recordingFile.getAbsolutePath());
			recorder.createRecorder(recordingFile.getAbsolutePath());
			
			AudioMedia captureDeviceMedia = sipServiceHelper.getCaptureDevMedia();
			if(captureDeviceMedia != null){
				captureDeviceMedia.startTransmit(recorder);
			}
			audioMedia.startTransmit(recorder);
			
			BroadcastUtil.sendSipRecordingEvent(sipServiceHelper.getAppContext(), myLine, true);
			
		} catch (Throwable e) {
			Log.e(SipCall.class.getSimpleName(), "==>" + e.getLocalizedMessage(), e);
		}
	}
	/**
	 * Detaches both sources from the recorder but keeps the recorder and the file, so
	 * resumeRecording can reattach them. It is used on local hold.
	 */
	public void suspendRecording(){
		try {
			if(recorder == null || audioMedia == null){
				return;
			}
			AudioMedia captureDeviceMedia = sipServiceHelper.getCaptureDevMedia();
			if(captureDeviceMedia != null){
				captureDeviceMedia.stopTransmit(recorder);
			}
			audioMedia.stopTransmit(recorder);
		} catch (Throwable e) {
			Log.e(SipCall.class.getSimpleName(), "==>" + e.getLocalizedMessage(), e);
		}
	}
	/**
	 * Called from onCallMediaState each time audio becomes active. It does nothing when no
	 * recording was started.
	 */
	public void resumeRecording(){
		try {
			if(recorder == null || audioMedia == null){
				return;
			}
			AudioMedia captureDeviceMedia = sipServiceHelper.getCaptureDevMedia();
			if(captureDeviceMedia != null){
				captureDeviceMedia.startTransmit(recorder);
			}
			audioMedia.startTransmit(recorder);
		} catch (Throwable e) {
			Log.e(SipCall.class.getSimpleName(), "==>" + e.getLocalizedMessage(), e);
		}
	}
	
	/**
	 * With no recorder it only drops a leftover file reference. With a recorder but no audioMedia
	 * it returns and leaves the recorder in place. Otherwise it detaches the sources, sends the
	 * ready event with the start and stop times, frees the recorder and broadcasts that recording
	 * is off.
	 */
	public void stopRecording(){
		Log.i(SipCall.class.getSimpleName(), "stopRecording ==>");
		try {
			if(recorder == null){
				cleanUpRecording();
				return;
			}
			if(audioMedia == null){
				return;
			}
			recStopTime = System.currentTimeMillis();

			AudioMedia captureDeviceMedia = sipServiceHelper.getCaptureDevMedia();
			if(captureDeviceMedia != null){
				captureDeviceMedia.stopTransmit(recorder);
			}
			audioMedia.stopTransmit(recorder);
			// Must run before cleanUpRecording, because cleanup nulls recordingFile and
			// notifyRecordingReady skips when it is null.
			notifyRecordingReady();
			cleanUpRecording();
			BroadcastUtil.sendSipRecordingEvent(sipServiceHelper.getAppContext(), myLine, false);
			this.currentLineInfo = null;
		} catch (Throwable e) {
			Log.e(SipCall.class.getSimpleName(), "==>" + e.getLocalizedMessage(), e);
		}
	}
	/**
	 * Same as stopRecording but without stopTransmit, because the call has already disconnected.
	 * It also leaves currentLineInfo set.
	 */
	public void stopRecordingDisconnected(){
		Log.i(SipCall.class.getSimpleName(), "stopRecording ==>");
		try {
			if(recorder == null){
				cleanUpRecording();
				return;
			}
			if(audioMedia == null){
				return;
			}
			recStopTime = System.currentTimeMillis();
			notifyRecordingReady();
			cleanUpRecording();
			BroadcastUtil.sendSipRecordingEvent(sipServiceHelper.getAppContext(), myLine, false);
		} catch (Throwable e) {
			Log.e(SipCall.class.getSimpleName(), "==>" + e.getLocalizedMessage(), e);
		}
	}
	
	/**
	 * Frees the native recorder. The WAV file stays on disk and only the reference is dropped.
	 */
	private void cleanUpRecording(){
		if(recorder != null){
			recorder.delete();
			recorder = null;
		}
		if(recordingFile != null){
			recordingFile = null;
		}
	}

	/**
	 * Stops ring tones, then sends 200 OK. A failure is only logged.
	 */
	synchronized void answer(){
		stopRingTone();
		CallOpParam prm = new CallOpParam();
		prm.setStatusCode(200);
		try {
			super.answer(prm);
		} catch (Throwable e) {
			Log.e(SipCall.class.getSimpleName(), "answer fail", e);
		}
	}


	/**
	 * Runs 3 seconds after hangup or reject. If DisconnectedCallTask already ran, isHangupDone is
	 * true and it returns. Otherwise it does the cleanup itself, for calls where no DISCONNECTED
	 * state arrived in time.
	 */
	public class HangupCleanUpTask extends UCTimerTask{

		@Override
		public void doRun() {

			synchronized (SipCall.this) {
				if(isHangupDone){
					Log.w(SipCall.class.getSimpleName(), "NOTE: already hangup again .........................OKKKKKK -- ");
					return;
				}
				Log.w(SipCall.class.getSimpleName(), "NOTE: receive disconnected .........................DDDDDD -- ");
				isHangupDone = true;
				// This runs on a timer thread, which is registered through the helper before any
				// pjsua2 call is made from it.
				sipServiceHelper.registerCurrentThread();
				stopRingTone();
				stopRecording();
				BroadcastUtil.sendSipIdleEvent(sipServiceHelper.getAppContext(), caller, reason, myLine);
				// Cleared before releasing the line, so the pending-task guard in hangup and
				// reject no longer blocks.
				hangupCleanUpTimerTask = null;
				
				account.cleanCall(myLine);
			}		
			
		}		
	}

	/**
	 * Cancels both timer tasks, stops tones and deletes the native call. Any exception is logged
	 * as a warning.
	 */
	public void cleanSelf(){
		try {
			cancelHangupCallTask();
			cancelRtpTask();
			stopRingTone();
			delete();
		} catch (Throwable e) {
			Log.w(SipCall.class.getSimpleName(), "currentCall.delete0 fail", e);
		}
	}
	
	/**
	 * Sends the hangup, then schedules cleanup 3000 ms later with period -1. If super.hangup
	 * throws, no cleanup task is scheduled and a later call may try again.
	 */
	synchronized void hangup(){
		Log.w(SipCall.class.getSimpleName(), "hangup start -- ");
		if (hangupCleanUpTimerTask!=null){
			return ;
		}
		try{
			cancelRtpTask();
			stopRingTone();
			CallOpParam callOpPrm = new CallOpParam();
			super.hangup(callOpPrm);
			cancelHangupCallTask();
			hangupCleanUpTimerTask = new HangupCleanUpTask();
			sipServiceHelper.runTask(hangupCleanUpTimerTask, 3000, -1);
		}
		catch (Exception e)
		{
			Log.e(SipCall.class.getSimpleName(), "hangup fail", e);
		}
		Log.w(SipCall.class.getSimpleName(), "hangup end -- ");
	}
	
	/**
	 * Enables CheckRTP's idle counting for this call.
	 */
	synchronized void bridgeCall(){
		isBridged = true;
	}

	/**
	 * Same flow as hangup, but answers with status 603 (Decline).
	 */
	synchronized void reject(){
		Log.w(SipCall.class.getSimpleName(), "reject start -- ");
		if(hangupCleanUpTimerTask!=null)
			return ;
		try
		{
			cancelRtpTask();
			stopRingTone();
			CallOpParam callOpPrm = new CallOpParam();
			callOpPrm.setStatusCode(603);
			super.hangup(callOpPrm);
			
			hangupCleanUpTimerTask = new HangupCleanUpTask();
			sipServiceHelper.runTask(hangupCleanUpTimerTask, 3000, -1);
		}
		catch (Exception e)
		{
			Log.e(SipCall.class.getSimpleName(), "reject fail", e);
		}
		Log.w(SipCall.class.getSimpleName(), "reject end -- ");
	}

	/**
	 * Errors are only logged. The resulting hold arrives later in onCallMediaState as LOCAL_HOLD.
	 */
	void holdCall(){
		CallOpParam prm = new CallOpParam(true);
		prm.setOptions(2);		
		try {
			super.setHold(prm);
		} catch (Throwable e) {
			Log.e(SipCall.class.getSimpleName(), "holdCall fail", e);
		}
	}
	
	/**
	 * Resumes through a re-INVITE. Active media then arrives in onCallMediaState, which reconnects
	 * audio and resumes recording.
	 */
	void unHoldCall(){
		CallOpParam prm = new CallOpParam(true);
		try {
			prm.getOpt().setFlag(1);
			super.reinvite(prm);
		} catch (Throwable e) {
			Log.e(SipCall.class.getSimpleName(), "unholdCall fail", e);
		}
	}

	/**
	 * Polled every 1000 ms once the call is confirmed. It skips the poll while the call state is
	 * NULL. For example, with timeoutSec 30, a bridged call whose RTCP received bytes stay at 5000
	 * for 30 polls reaches mTimeoutTimes 30 and is hung up. Any change in the count resets the
	 * counter and stores the new value.
	 */
	public class CheckRTP extends UCTimerTask{
		@Override
		public void run() {
			synchronized (SipCall.this) {
				try {
					
					sipServiceHelper.registerCurrentThread();

					CallInfo ci = getInfo();
					if(ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_NULL){
						Log.e(SipCall.class.getSimpleName(), "call state is null... skip!");
						return;
					}
					StreamStat stat = getStreamStat(mAudioIdx);
					long rxBytes = stat.getRtcp().getRxStat().getBytes();
					if(mRxBytes == rxBytes && isBridged){
						mTimeoutTimes++;
						Log.i(SipCall.class.getSimpleName(), "timeout:" + mTimeoutTimes);
					}else{ 
						mTimeoutTimes = 0;
						mRxBytes = rxBytes;
					}
					if(mTimeoutTimes >= timeoutSec){
						cancelRtpTask();
						// hangup is synchronized on the same object, which this thread already
						// holds, so the reentrant call does not block.
						SipCall.this.hangup();
					}
				} catch (Exception e) {
					Log.e(SipCall.class.getSimpleName(), "CheckRTP fail", e);
				}
			}
		}		
	}
	
	/**
	 * Scheduled with no delay on DISCONNECTED. It sets isHangupDone and cancels any pending
	 * HangupCleanUpTask so the cleanup runs once. It stops recording without detaching sources,
	 * plays the busy tone only if media was established, broadcasts idle with the caller and
	 * reason, and releases the line.
	 */
	public class DisconnectedCallTask extends UCTimerTask{

		@Override
		public void doRun() {
			synchronized (SipCall.this) {
				isHangupDone = true;
				cancelHangupCallTask();
				Log.i(SipCall.class.getSimpleName(),"onCallState in PJSIP_INV_STATE_DISCONNECTED line:" + myLine);
				sipServiceHelper.registerCurrentThread();
				stopRingTone();
				
				stopRecordingDisconnected();
				
	        	if(media_establish){
	        		playBusyTone();	
	        	}
	        	
	        	BroadcastUtil.sendSipIdleEvent(sipServiceHelper.getAppContext(), caller, reason, myLine);
	        	
				account.cleanCall(myLine);
			}
		}		
	}
	/**
	 * Ensures the shared microphone monitor is started once per call on CONFIRMED and stopped on
	 * DISCONNECTED.
	 */
	private boolean micMonitorRunning = false;
	@Override
	public void onCallState(OnCallStateParam prm) {
		try {
	        CallInfo ci = getInfo();
	        callIdString = ci.getCallIdString();
			Log.i(SipCall.class.getSimpleName(),ci.getId() + " onCallState:" + ci.getState() + " " + callIdString);
			if( ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED){
				Log.w(SipCall.class.getSimpleName(), "NOTE: receive disconnected .........................");
		        if(myLine != -1){
		        	sipServiceHelper.runTask(new DisconnectedCallTask(), 0, -1);
		        }
				
				cancelRtpTask();
				
				sipServiceHelper.stopMicMonitorShared();
				micMonitorRunning = false;
			}
			else if(ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_EARLY){
				Log.i(SipCall.class.getSimpleName(), "getRemOfferer?" + ci.getRemOfferer());
			}else if(ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_CALLING){
				BroadcastUtil.sendSipOutgoingEvent(sipServiceHelper.getAppContext(), caller, myLine, ci.getCallIdString());
			}
			else if(ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_CONNECTING){
			}
			else if(ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED){
				//If auto-hangup is enabled, start the check RTP tasks			
				if(PreferencesUtil.isAutoHangupEnabled(sipServiceHelper.getAppContext())){
					// Cancelling first means a repeated CONFIRMED state never leaves two pollers
					// running. The first poll comes after 1000 ms and then every 1000 ms.
					cancelRtpTask();
					checkRTPTask = new CheckRTP();
					sipServiceHelper.runTask(checkRTPTask, 1000, 1000);
				}
				stopRingTone();
				
				BroadcastUtil.sendSipIncallEvent(sipServiceHelper.getAppContext(), caller, myLine);
				if (!micMonitorRunning){
					micMonitorRunning = true;
					sipServiceHelper.startMicMonitorShared();
				}
			}
		} catch (Throwable e) {
			Log.e(SipCall.class.getSimpleName(), "onCallState", e);
		}
	}
	
	/**
	 * Nulling the field lets later checks see that no poller is running.
	 */
	private void cancelRtpTask(){
		if(checkRTPTask != null){
			checkRTPTask.cancel();
			checkRTPTask = null;
		}
	}
	
	private void cancelHangupCallTask(){
		if(hangupCleanUpTimerTask != null){
			hangupCleanUpTimerTask.cancel();
			hangupCleanUpTimerTask = null;
		}
	}
	
	/**
	 * Sends nothing unless a recording file is still referenced.
	 */
	private void notifyRecordingReady(){
		if(recordingFile != null){
			BroadcastUtil.sendSipRecordingReadyEvent(sipServiceHelper.getAppContext(), caller, myLine, reason, recStartTime, recStopTime, recordingFile, currentLineInfo);
		}
	}
	
	@Override
	public void onCallMediaState(OnCallMediaStateParam prm) {
		CallInfo ci;
		try {
			ci = getInfo();
			Log.d(SipCall.class.getSimpleName(),"onCallMediaState callState:" + ci.getState());
			Log.d(SipCall.class.getSimpleName(),"getRemOfferer:" + ci.getRemOfferer());
			if(ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_EARLY){
				stopRingTone();	
			}
		} catch (Throwable e) {
			return;
		}
		CallMediaInfoVector cmiv = ci.getMedia();
		for (int i = 0; i < cmiv.size(); i++) {
			CallMediaInfo cmi = cmiv.get(i);
			Log.i(SipCall.class.getSimpleName(), "onCallMediaState status:" + cmi.getStatus() + " type:" + cmi.getType());
 	    	if ((cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO) &&
 	    			(cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE ||
 	    			cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD)) {
	    		// Stores the vector position, while the media object is fetched by the entry's own
	    		// index.
	    		mAudioIdx = i;
		    	Media m = getMedia(cmi.getIndex());
		        audioMedia = AudioMedia.typecastFromMedia(m);
		        // On Windows, applies the stored volume preference, which defaults to 1.0.
		        if(SystemUtils.isWindows()){
		        	MixVolume.setVolume(PreferencesUtil.getFloat(UCChatClient.context, "APP_SETTING_VOLUME", 1.0f));
		        }
		        
		        //Mute?
		        try {
		        	// When muted, the microphone is left unconnected until unMuteCall connects it.
		        	if(!isMute){
			        	AudioMedia captureDeviceMedia = sipServiceHelper.getCaptureDevMedia();
						if(captureDeviceMedia != null){
					        captureDeviceMedia.startTransmit(audioMedia);
						}
	        		}
				    // Connect the call audio media to the playback device
			    	audioMedia.startTransmit(sipServiceHelper.getPlaybackDevMedia());
				} catch (Throwable e) {
					// If connecting fails, this entry skips the gains, the recording resume and
					// the established flag.
					continue;
				}
			    //Initiate the gain
			    try {
				    float txGain = PreferencesUtil.getTxGain(sipServiceHelper.getAppContext());
				    float rxGain = PreferencesUtil.getRxGain(sipServiceHelper.getAppContext());
				    Log.i(SipCall.class.getSimpleName(), "txGain:" + txGain + ", rxGain:" + rxGain);
					audioMedia.adjustTxLevel(txGain);
					audioMedia.adjustRxLevel(rxGain);
				} catch (Throwable e) {
					Log.e(SipCall.class.getSimpleName(), "adjustTxLevel fail", e);
				}
			    //Recording?
			    resumeRecording();
			    
			    //Media established
			    media_establish = true;
			    if(ci.getState() == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED){
			    	BroadcastUtil.sendSipIncallEvent(sipServiceHelper.getAppContext(), caller, myLine);
			    }
		    } else if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO &&
 	    			cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_LOCAL_HOLD) {
 	    		suspendRecording();
			   try {
			    	AudioMedia captureDeviceMedia = sipServiceHelper.getCaptureDevMedia();
					if(captureDeviceMedia != null){
						captureDeviceMedia.stopTransmit(audioMedia);	
					}
				} catch (Throwable e) {
					Log.e(SipCall.class.getSimpleName(), "muteCall", e);
				}
			   // Broadcast a "hold" event
			    BroadcastUtil.sendSipOnHoldEvent(sipServiceHelper.getAppContext(), caller, myLine);
 	    	}
	    } 
	}



	/**
	 * Stops any ring tone first, so only one tone plays.
	 */
	synchronized void playDialRing(){
		stopRingTone();
		sipServiceHelper.playDialRing();
	}

	synchronized void playBusyTone(){
		sipServiceHelper.playBusyTone();
	}
	
	/**
	 * Sends 180 Ringing unless cleanup has already run.
	 */
	synchronized void preForAutoAnswer(){
		if(isHangupDone){
			return;
		}
		CallOpParam callOpPrm = new CallOpParam();
		callOpPrm.setStatusCode(180);
		try {
			super.answer(callOpPrm);
		} catch (Exception e) {
			Log.e(SipCall.class.getSimpleName(), "call.answer ring fail", e);
		}
	}
	
	synchronized void playRingTone(){
		if(isHangupDone){
			return;
		}	
		stopRingTone();
		sipServiceHelper.playIncomingRing();
	}
	
    synchronized void stopRingTone(){
    	sipServiceHelper.stopIncomingRing();
    	sipServiceHelper.stopDialRing();
	}
    
    /**
     * Disconnects the microphone from the call. The flag is set and the event is broadcast even
     * when audioMedia is null or the stop fails, so a later onCallMediaState leaves the microphone
     * off.
     */
    void muteCall(){
		if(isMute){
			return;
		}
		try {
			if(audioMedia != null){
				AudioMedia captureDeviceMedia = sipServiceHelper.getCaptureDevMedia();
				if(captureDeviceMedia != null){
					captureDeviceMedia.stopTransmit(audioMedia);	
				}
			}
		} catch (Throwable e) {
			Log.e(SipCall.class.getSimpleName(), "muteCall", e);
		}
		isMute= true;
		BroadcastUtil.sendSipMuteEvent(sipServiceHelper.getAppContext(), myLine, isMute);
    }
    
    /**
     * Reverses muteCall, connecting the microphone only if call audio exists. The flag is still
     * cleared either way.
     */
    void unMuteCall(){
    	if(!isMute){
    		return;
    	}
    	
    	try {
			if(audioMedia != null){
				AudioMedia captureDeviceMedia = sipServiceHelper.getCaptureDevMedia();
				if(captureDeviceMedia != null){
					captureDeviceMedia.startTransmit(audioMedia);	
				}
			}
		} catch (Throwable e) {
			Log.e(SipCall.class.getSimpleName(), "unMuteCall", e);
		}
		isMute = false;
		BroadcastUtil.sendSipMuteEvent(sipServiceHelper.getAppContext(), myLine, isMute);
	}
    
	void sendDTMF(String dtmf){
    	try {
			super.dialDtmf(dtmf);
		} catch (Throwable e) {
			Log.e(SipCall.class.getSimpleName(), "sendDTMF", e);
		}
    }
	
	/**
	 * Attended transfer that replaces destLine's call.
	 */
	void transferReplaceCall(Call destLine) {
		try {
			super.xferReplaces(destLine, new CallOpParam());
		} catch (Throwable e) {
			Log.e(SipCall.class.getSimpleName(), "transferCall", e);
		}
	}
	
	/**
	 * Blind transfer to the given destination.
	 */
	void transferCall(String phoneNum4Sip) {
		try {
			super.xfer(phoneNum4Sip, new CallOpParam());
		} catch (Throwable e) {
			Log.e(SipCall.class.getSimpleName(), "transferCall", e);
		}
	}

	/**
	 * The key PJSIP_AUDIO_PLAY_GAIN adjusts the receive level. Any other key, including a missing
	 * one, adjusts the transmit level. A missing value defaults to 1.0, and values of 0 or below
	 * are ignored.
	 */
	void adjustVolumnGain(Bundle data) {
		if (audioMedia == null)
			return;
		 try {
			// adjust PJSIP audio gain
			String key = data.getString("KEY_VOLUMN_GAIN_TYPE");
			if ("PJSIP_AUDIO_PLAY_GAIN".equals(key)) {
				float volume = data.getFloat("KEY_VOLUMN_GAIN_VALUE", 1.0f);
				if(volume > 0){
					audioMedia.adjustRxLevel(volume);
				}
			} else {
				float volume = data.getFloat("KEY_VOLUMN_GAIN_VALUE", 1.0f);
				if(volume > 0){
					audioMedia.adjustTxLevel(volume);
				}
			}
		} catch (Throwable e) {
			Log.e(SipCall.class.getSimpleName(), "adjustVolumnGain fail", e);
		}
	}

	public int getMyLine() {
		return myLine;
	}

	public void setMyLine(int myLine) {
		this.myLine = myLine;
	}

	public String getCaller() {
		return caller;
	}

	public void setCaller(String caller) {
		this.caller = caller;
	}
	
	public String getReason() {
		return reason;
	}

	public void setReason(String reason) {
		this.reason = reason;
	}
	@Override
	public String toString() {
		return "SipCall [myLine=" + myLine + "]";
	}

	/**
	 * @return the callIdString
	 */
	public String getCallIdString() {
		// Overwritten on every onCallState callback.
		return callIdString;
	}

	/**
	 * @param callIdString the callIdString to set
	 */
	public void setCallIdString(String callIdString) {
		this.callIdString = callIdString;
	}

}

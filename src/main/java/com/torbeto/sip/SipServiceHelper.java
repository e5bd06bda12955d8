/*
 * Declares what the SIP classes use to reach shared phone resources without holding the service
 * itself: the broadcast context, the handler thread and timer, audio device media, tone playback
 * and a shared microphone monitor with first-start and last-stop semantics. Callers on another
 * thread are expected to call registerCurrentThread before touching the SIP library. They must
 * also allow for getCaptureDevMedia and getPlaybackDevMedia returning null.
 */
package com.torbeto.sip;

import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.ezuc.client.util.simulate.Handler;
import com.torbeto.mobile.ezuc.util.UCTimerTask;

import org.pjsip.pjsua2.AudioMedia;

/**
 * What SipAccount, SipCall and SipEndPoint need from the phone service (SipPhoneService): its
 * context, the audio devices, the tones, its handler thread and timer, and the shared mic monitor.
 */
interface SipServiceHelper {

    /** The context SIP events are broadcast on. */
    Context getAppContext();

    /** The handler thread every engine action runs on. */
    Handler getHandler();

    /** 0 when a microphone and a speaker exist; -1 no speaker, -2 no microphone, -3 neither. */
    int checkDeviceReadyOrNot();

    /** Registers the calling thread with the SIP library before it calls into it. */
    void registerCurrentThread();

    /** The microphone's media, or null when the engine is down. */
    AudioMedia getCaptureDevMedia();

    /** The speaker's media, or null when the engine is down. */
    AudioMedia getPlaybackDevMedia();

    /**
     * Paired with stopIncomingRing, as playDialRing is paired with stopDialRing.
     */
    void playIncomingRing();

    void stopIncomingRing();

    void playDialRing();

    void stopDialRing();

    /**
     * Unlike the two rings, the busy tone has no stop method in this interface.
     */
    void playBusyTone();

    /** Runs the runnable on the handler thread after time ms. */
    void runHandler(Runnable runnable, long time);

    /** Schedules the task on the service timer; a period of 0 or less runs it once. */
    void runTask(UCTimerTask task, long delay, long period);

    /** Starts (first user) the mic level monitor shared by all calls. */
    void startMicMonitorShared();

    /** Stops the shared mic level monitor when its last user stops. */
    void stopMicMonitorShared();
}

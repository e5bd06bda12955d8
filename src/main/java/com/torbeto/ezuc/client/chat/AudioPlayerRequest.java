/*
 * Plays one message's audio file with a JavaFX MediaPlayer while animating an icon element and a
 * duration text element in a DOM document. The constructor looks both elements up by the ids in
 * targetMap and wires the player's error, stopped and end-of-media events to onFinishOut, which
 * posts onFinish to the JavaFX application thread. onFinish disposes the player, cancels the timer
 * task and writes the final icon and the full duration. The timer task is built here but not
 * scheduled; a caller schedules getPlayTimerTask, and each tick posts one animation frame to the
 * JavaFX thread. play starts playback on a new thread.
 */
package com.torbeto.ezuc.client.chat;

import com.torbeto.ezuc.client.chat.dom.DomUtil;
import com.torbeto.ezuc.client.chat.dom.UCThreadException;
import com.torbeto.ezuc.client.util.MsgUtil;
import com.torbeto.ezuc.client.util.simulate.Log;
import com.torbeto.mobile.ezuc.bean.Message;
import com.torbeto.mobile.ezuc.util.CommonUtil;
import com.torbeto.mobile.ezuc.util.UCTimerTask;

import java.io.File;

import javafx.application.Platform;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AudioPlayerRequest {
    private String mPlayPacketId;
    private Element mPlanAudioIconElem, mPlanAudioDurationElem;
    private String mPlanAudioIconElemId;
    /**
     * Start time for the elapsed display; set at construction and reset when the player reports
     * playing, so time spent loading is not counted.
     */
    private long mPlayAudioTime = 0L;
    /**
     * Animation frame counter; each tick picks an icon from its remainder and increments it after
     * a successful update.
     */
    private int mAudioImageCount = 0;
    private UCTimerTask mPlayTimerTask;
    private MediaPlayer mMediaPlayer;
    /**
     * 0 selects the audio1 to audio3 icons, 1 the audioSelf1 to audioSelf3 icons, and any other
     * value the five voiceMail icons.
     */
    private int mAudioPlayType;
    private Message mMessage;
    private Document mDocument;

    /**
     * targetMap must hold packetId, audioInfoIconId and audioInfoDurationId; an id with no element
     * leaves that element null, and a missing icon element leaves mPlanAudioIconElemId null. Any
     * Throwable is rethrown as a RuntimeException carrying only its message.
     */
    public AudioPlayerRequest(int audioPlayType, Message message, File audioFile, ElementAttrMap targetMap, Document document) {
        try {
            String packetId = targetMap.get("packetId");
            String audioInfoIconId = targetMap.get("audioInfoIconId");
            String audioInfoDurationId = targetMap.get("audioInfoDurationId");

            mDocument = document;
            mAudioPlayType = audioPlayType;
            mMessage = message;
            mPlayPacketId = packetId;
            mPlanAudioIconElem = mDocument.getElementById(audioInfoIconId);
            if (mPlanAudioIconElem != null)
                mPlanAudioIconElemId = mPlanAudioIconElem.getAttribute("id");
            mPlanAudioDurationElem = mDocument.getElementById(audioInfoDurationId);
            mPlayAudioTime = System.currentTimeMillis();

            // Media takes a URI string, so the file path is converted through toURI.
            Media hit = new Media(audioFile.toURI().toString());
            mMediaPlayer = new MediaPlayer(hit);
            mMediaPlayer.setOnPlaying(new Runnable() {
                @Override
                public void run() {
                    Log.i(AudioPlayerRequest.class.getSimpleName(), mPlayPacketId + " onPlaying");
                    mPlayAudioTime = System.currentTimeMillis();
                }
            });
            mMediaPlayer.setOnError(new Runnable() {
                @Override
                public void run() {
                    Log.i(AudioPlayerRequest.class.getSimpleName(), mPlayPacketId + " onError");
                    onFinishOut();
                }
            });
            mMediaPlayer.setOnStopped(new Runnable() {
                @Override
                public void run() {
                    Log.i(AudioPlayerRequest.class.getSimpleName(), mPlayPacketId + " onStopped");
                    onFinishOut();
                }
            });
            mMediaPlayer.setOnEndOfMedia(new Runnable() {
                @Override
                public void run() {
                    Log.i(AudioPlayerRequest.class.getSimpleName(), mPlayPacketId + " onEndOfMedia");
                    onFinishOut();
                }
            });

            mPlayTimerTask = new UCTimerTask() {
                @Override
                public void doRun() {
                    // The DOM is touched only on the JavaFX application thread, so the timer
                    // thread just posts the frame update.
                    javafx.application.Platform.runLater(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Blanking src first means the attribute is written twice each
                                // tick, even when the new URI matches the old one.
                                mPlanAudioIconElem.setAttribute("src", "");
                                if (mAudioPlayType == 0) {
                                    // Example: count 4 gives 4 % 3 = 1, so audio2; for voice mail,
                                    // count 7 gives 7 % 5 = 2, so voiceMail3.
                                    if (mAudioImageCount % 3 == 0)
                                        mPlanAudioIconElem.setAttribute("src", MessageResource.audio1IconURI);
                                    else if (mAudioImageCount % 3 == 1)
                                        mPlanAudioIconElem.setAttribute("src", MessageResource.audio2IconURI);
                                    else
                                        mPlanAudioIconElem.setAttribute("src", MessageResource.audio3IconURI);
                                }
                                else if (mAudioPlayType == 1) {
                                    if (mAudioImageCount % 3 == 0)
                                        mPlanAudioIconElem.setAttribute("src", MessageResource.audioSelf1IconURI);
                                    else if (mAudioImageCount % 3 == 1)
                                        mPlanAudioIconElem.setAttribute("src", MessageResource.audioSelf2IconURI);
                                    else
                                        mPlanAudioIconElem.setAttribute("src", MessageResource.audioSelf3IconURI);
                                }
                                else {
                                    if (mAudioImageCount % 5 == 0)
                                        mPlanAudioIconElem.setAttribute("src", MessageResource.voiceMail1IconURI);
                                    else if (mAudioImageCount % 5 == 1)
                                        mPlanAudioIconElem.setAttribute("src", MessageResource.voiceMail2IconURI);
                                    else if (mAudioImageCount % 5 == 2)
                                        mPlanAudioIconElem.setAttribute("src", MessageResource.voiceMail3IconURI);
                                    else if (mAudioImageCount % 5 == 3)
                                        mPlanAudioIconElem.setAttribute("src", MessageResource.voiceMail4IconURI);
                                    else if (mAudioImageCount % 5 == 4)
                                        mPlanAudioIconElem.setAttribute("src", MessageResource.voiceMail5IconURI);
                                }

                                DomUtil.cleanTextNodes(mPlanAudioDurationElem);
                                // Elapsed time is capped at the message duration: 5,200 ms after
                                // start with a duration of 4,000, the text shows 4,000 formatted.
                                mPlanAudioDurationElem.appendChild(mDocument.createTextNode(CommonUtil.getDurationMilliSeconds(Math.min(System.currentTimeMillis() - mPlayAudioTime, mMessage.getDuration()))));

                                mAudioImageCount++;
                            } catch (com.torbeto.ezuc.client.chat.dom.UCThreadException e) {
                                // A UCThreadException is logged and skips the increment, so the
                                // same frame is tried again on the next tick.
                                Log.e(AudioPlayerRequest.class.getSimpleName(), e.getLocalizedMessage(), e);
                            }
                        }
                    });
                }
            };
        } catch (Throwable t) {
            throw new RuntimeException(t.getMessage());
        }
    }

    private void onFinishOut() {
        // Posting keeps onFinish on the JavaFX application thread whichever thread fires the
        // player event; anything it throws is logged.
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                try {
                    onFinish();
                } catch (Throwable e) {
                    Log.e(AudioPlayerRequest.class.getSimpleName(), e.getLocalizedMessage(), e);
                }
            }
        });
    }

    // Don't call it in play thread
    private void onFinish() throws com.torbeto.ezuc.client.chat.dom.UCThreadException {
        // Disposing first makes isCurrentPlaying return false from here on.
        cleanup();

        if (mPlayTimerTask != null) {
            // The task is nulled after cancelling, so getPlayTimerTask returns null once playback
            // has finished.
            mPlayTimerTask.cancel();
            mPlayTimerTask = null;
        }

        // Message types 12 and 1005 select the voice mail look; types 1 and 6 select the own-audio
        // look when the icon id starts with myMess and the plain one otherwise; any other type
        // keeps 0. Example: type 6 with an icon id beginning myMess ends on audioSelf3 and the
        // full duration.
        int type = 0;
        if (mMessage.getMsgType() == 12 || mMessage.getMsgType() == 1005)
            type = 2;
        else if (mMessage.getMsgType() == 1 || mMessage.getMsgType() == 6) {
            if (mPlanAudioIconElemId != null && mPlanAudioIconElemId.startsWith("myMess") == true)
                type = 1;
            else
                type = 0;
        }

        if (mMessage == null || type == -1)
            return;

        if (mPlanAudioIconElem != null) {
            if (type == 0) {
                mPlanAudioIconElem.setAttribute("src", "");
                mPlanAudioIconElem.setAttribute("src", MessageResource.audio3IconURI);
            }
            else if (type == 1) {
                mPlanAudioIconElem.setAttribute("src", "");
                mPlanAudioIconElem.setAttribute("src", MessageResource.audioSelf3IconURI);
            }
            else if (type == 2) {
                mPlanAudioIconElem.setAttribute("src", "");
                mPlanAudioIconElem.setAttribute("src", MessageResource.voiceMailIconURI);
            }
        }
        if (mPlanAudioDurationElem != null) {
            if (type == 0) {
                DomUtil.cleanTextNodes(mPlanAudioDurationElem);
                mPlanAudioDurationElem.appendChild(mDocument.createTextNode(CommonUtil.getDurationMilliSeconds(mMessage.getDuration())));
            }
            else if (type == 1) {
                DomUtil.cleanTextNodes(mPlanAudioDurationElem);
                mPlanAudioDurationElem.appendChild(mDocument.createTextNode(CommonUtil.getDurationMilliSeconds(mMessage.getDuration())));
            }
            else if (type == 2) {
                DomUtil.cleanTextNodes(mPlanAudioDurationElem);
                // Voice mail takes its duration from MsgUtil.getMsgDuration instead of the
                // message's own duration field.
                mPlanAudioDurationElem.appendChild(mDocument.createTextNode(CommonUtil.getDurationMilliSeconds(MsgUtil.getMsgDuration(mMessage))));
            }
        }
    }

    /**
     * Stops and drops the player; the onStopped handler set in the constructor routes to onFinish.
     * Like cleanup and isCurrentPlaying, it locks this object.
     */
    public synchronized void close() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer = null;
        }
    }

    /**
     * Releases the player's resources; a second call finds null and does nothing.
     */
    public synchronized void cleanup() {
        if (mMediaPlayer != null) {
            mMediaPlayer.dispose();
            mMediaPlayer = null;
        }
    }

    public synchronized boolean isCurrentPlaying(String packetId) {
        // True only for a case-insensitive packet id match while the player exists and reports
        // PLAYING.
        return mPlayPacketId.equalsIgnoreCase(packetId) && (mMediaPlayer != null && mMediaPlayer.getStatus() == MediaPlayer.Status.PLAYING);
    }

    public Message getMessage() {
        return mMessage;
    }

    public void play() {
        // Playback starts on its own thread named MessageAreaPlayMedia; if close or cleanup
        // already cleared the player nothing plays, and errors are only logged.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mMediaPlayer != null)
                        mMediaPlayer.play();
                } catch (Throwable t) {
                    Log.e(AudioPlayerRequest.class.getSimpleName(), t.getMessage(), t);
                }
            }
        }, "MessageAreaPlayMedia");
        t.start();
    }

    public UCTimerTask getPlayTimerTask() {
        return mPlayTimerTask;
    }
}

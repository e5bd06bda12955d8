/*
 * Declares a single callback method that receives the AudioClipPlayer it concerns.
 */
package com.torbeto.ezuc.client.media;

public interface AudioClipPlayerListener {
    void onAudioClipStop(AudioClipPlayer player);
}

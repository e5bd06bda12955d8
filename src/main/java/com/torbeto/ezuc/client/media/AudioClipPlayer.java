/*
 * Loads the whole sound into one Clip at construction and keeps a running flag in step with it.
 * play, replay and loop set the flag, stop clears it, and the clip's STOP event clears it when
 * playback runs out. replay and loop always rewind first, while play resumes a paused clip.
 */
package com.torbeto.ezuc.client.media;

import com.torbeto.ezuc.client.util.simulate.Log;

import java.io.IOException;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineUnavailableException;
import javax.swing.SwingUtilities;

/**
 * Plays one short sound (ring tone, ring-back, busy tone, notice) held in memory. The listener, if
 * any, is told on the Swing event thread each time playing stops, whether it ran out or was
 * stopped.
 */
public class AudioClipPlayer {

  private static final String TAG = AudioClipPlayer.class.getSimpleName();

  private final Clip clip;
  private final AudioClipPlayerListener listener;
  /**
   * Volatile because the line listener writes it on the audio system's thread while UI code reads
   * it.
   */
  private volatile boolean running;

  public AudioClipPlayer(AudioInputStream stream, AudioClipPlayerListener listener)
      throws LineUnavailableException, IOException {
    this.listener = listener;
    try {
      clip = AudioSystem.getClip();
      clip.open(stream);
    } finally {
      stream.close();
    }
    clip.addLineListener(event -> {
      // A clip restarted right after its stop is active again by the time the event arrives.
      if (event.getType() == LineEvent.Type.STOP && !clip.isActive()) {
        running = false;
        if (this.listener != null) {
          SwingUtilities.invokeLater(() -> this.listener.onAudioClipStop(AudioClipPlayer.this));
        }
      }
    });
  }

  /**
   * @param volume 0.0 (silent) .. 1.0 (full), applied as gain in decibels
   */
  public void adjustVolume(float volume) {
    volume = Math.max(0f, Math.min(1f, volume));
    try {
      if (clip.isControlSupported(FloatControl.Type.MASTER_GAIN)) {
        FloatControl gain = (FloatControl) clip.getControl(FloatControl.Type.MASTER_GAIN);
        // Gain in decibels is 20·log10(volume): 1.0 gives 0 dB, 0.5 about -6 dB and 0.1 gives -20
        // dB. Zero has no logarithm, so it maps to the control's minimum.
        float db = volume <= 0f ? gain.getMinimum() : (float) (20.0 * Math.log10(volume));
        gain.setValue(Math.max(gain.getMinimum(), Math.min(gain.getMaximum(), db)));
      } else if (clip.isControlSupported(FloatControl.Type.VOLUME)) {
        FloatControl control = (FloatControl) clip.getControl(FloatControl.Type.VOLUME);
        control.setValue(control.getMinimum() + (control.getMaximum() - control.getMinimum()) * volume);
      }
    } catch (IllegalArgumentException e) {
      Log.w(TAG, "adjustVolume " + volume, e);
    }
  }

  public boolean isRunning() {
    return running;
  }

  /** Plays once from where the clip stands (from the start for a new or finished clip). */
  public void play() {
    // A clip that played to its end sits at its last frame, and start would return at once, so it
    // is rewound first. A stopped clip resumes where it paused.
    if (clip.getFramePosition() >= clip.getFrameLength()) {
      clip.setFramePosition(0);
    }
    running = true;
    clip.start();
  }

  /** Plays once from the start. */
  public void replay() {
    // Stopping first makes a replay during playback restart from the first frame.
    clip.stop();
    clip.setFramePosition(0);
    running = true;
    clip.start();
  }

  /** Repeats from the start until stopped. */
  public void loop() {
    loop(Clip.LOOP_CONTINUOUSLY);
  }

  /** Plays from the start, then {@code count} more times. */
  public void loop(int count) {
    clip.stop();
    clip.setFramePosition(0);
    running = true;
    // Clip.loop counts extra repetitions, so loop(2) plays three times in all.
    clip.loop(count);
  }

  public void stop() {
    clip.stop();
    running = false;
  }
}

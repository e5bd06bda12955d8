// Stand-in for the pjsua2 binding (org.pjsip.pjsua2, the Java binding of the PJSIP library): only the members
// the project calls, with the same signatures, so the real binding can replace this package.
package org.pjsip.pjsua2;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A port of the conference bridge. The stand-in's ports carry a test tone instead of sound: the
 * capture device a 440 Hz tone, a call's media a 350 Hz tone (the far end) while it is active.
 */
public class AudioMedia extends Media {
  private final int toneHz;
  private final int amplitude;
  volatile boolean active = true;
  volatile float txLevel = 1.0f;
  volatile float rxLevel = 1.0f;
  /** Ports transmitting to this one. */
  final Set<AudioMedia> sources = ConcurrentHashMap.newKeySet();

  AudioMedia(int toneHz, int amplitude) {
    this.toneHz = toneHz;
    this.amplitude = amplitude;
  }

  public static AudioMedia typecastFromMedia(Media media) {
    return media instanceof AudioMedia ? (AudioMedia) media : null;
  }

  public void startTransmit(AudioMedia sink) throws Exception {
    if (sink == null) {
      throw new Exception("Invalid argument (PJ_EINVAL): sink is null");
    }
    // This only adds the port to the sink's sources, which only a recorder reads; no sound reaches
    // a device, unlike pjsua2's conference bridge.
    sink.sources.add(this);
  }

  public void stopTransmit(AudioMedia sink) throws Exception {
    if (sink == null) {
      throw new Exception("Invalid argument (PJ_EINVAL): sink is null");
    }
    sink.sources.remove(this);
  }

  public void adjustTxLevel(float level) throws Exception {
    txLevel = level;
  }

  public void adjustRxLevel(float level) throws Exception {
    rxLevel = level;
  }

  /** Sample number n (16 kHz) of what this port puts into the bridge (scaled by its Rx level). */
  int sample(long n) {
    if (!active || toneHz == 0) {
      return 0;
    }
    return (int) (amplitude * rxLevel * Math.sin(2 * Math.PI * toneHz * n / 16000.0));
  }
}

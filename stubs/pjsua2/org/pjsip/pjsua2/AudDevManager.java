// Stand-in for the pjsua2 binding (org.pjsip.pjsua2, the Java binding of the PJSIP library): only the members
// the project calls, with the same signatures, so the real binding can replace this package.
package org.pjsip.pjsua2;

/**
 * One capture device (sending a 440 Hz tone) and one playback device (discarding what it gets).
 */
public class AudDevManager {
  private final AudioMedia captureDevMedia = new AudioMedia(440, 8000);
  private final AudioMedia playbackDevMedia = new AudioMedia(0, 0);
  int outputRoute;

  AudDevManager() {
  }

  /**
   * Does nothing here, whereas pjsua2 rescans the system's sound devices.
   */
  public void refreshDevs() throws Exception {
  }

  public AudioDevInfoVector2 enumDev2() throws Exception {
    AudioDevInfoVector2 devices = new AudioDevInfoVector2();
    devices.add(new AudioDevInfo("Stand-in microphone", 1, 0));
    devices.add(new AudioDevInfo("Stand-in speaker", 0, 1));
    return devices;
  }

  /**
   * Only stores the route and ignores keep, unlike pjsua2.
   */
  public void setOutputRoute(int route, boolean keep) throws Exception {
    outputRoute = route;
  }

  public AudioMedia getCaptureDevMedia() throws Exception {
    return captureDevMedia;
  }

  public AudioMedia getPlaybackDevMedia() throws Exception {
    return playbackDevMedia;
  }
}

// Stand-in for the pjsua2 binding (org.pjsip.pjsua2, the Java binding of the PJSIP library): only the members
// the project calls, with the same signatures, so the real binding can replace this package.
package org.pjsip.pjsua2;

public class MediaConfig {
  /**
   * Stored only; nothing here applies VAD or echo cancellation.
   */
  boolean noVad;
  long ecOptions;
  long ecTailLen = 200;

  public void setNoVad(boolean value) {
    noVad = value;
  }

  public void setEcOptions(long value) {
    ecOptions = value;
  }

  public void setEcTailLen(long value) {
    ecTailLen = value;
  }
}

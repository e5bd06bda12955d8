// Stand-in for the pjsua2 binding (org.pjsip.pjsua2, the Java binding of the PJSIP library): only the members
// the project calls, with the same signatures, so the real binding can replace this package.
package org.pjsip.pjsua2;

public class CallSetting {
  long audioCount = 1;
  long videoCount;
  long flag;

  public void setAudioCount(long value) {
    audioCount = value;
  }

  public void setVideoCount(long value) {
    videoCount = value;
  }

  /** Flags of pjsua_call_flag; 1 = PJSUA_CALL_UNHOLD. */
  public void setFlag(long value) {
    flag = value;
  }
}

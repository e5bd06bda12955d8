// Stand-in for the pjsua2 binding (org.pjsip.pjsua2, the Java binding of the PJSIP library): only the members
// the project calls, with the same signatures, so the real binding can replace this package.
package org.pjsip.pjsua2;

public class CallInfo {
  private final int id;
  private final int state;
  private final String callIdString;
  private final boolean remOfferer;
  private final CallMediaInfoVector media;

  CallInfo(int id, int state, String callIdString, boolean remOfferer, CallMediaInfoVector media) {
    this.id = id;
    this.state = state;
    this.callIdString = callIdString;
    this.remOfferer = remOfferer;
    this.media = media;
  }

  public int getId() {
    return id;
  }

  /** A pjsip_inv_state constant. */
  public int getState() {
    return state;
  }

  public String getCallIdString() {
    return callIdString;
  }

  public boolean getRemOfferer() {
    return remOfferer;
  }

  public CallMediaInfoVector getMedia() {
    return media;
  }
}

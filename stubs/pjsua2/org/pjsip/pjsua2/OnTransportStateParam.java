// Stand-in for the pjsua2 binding (org.pjsip.pjsua2, the Java binding of the PJSIP library): only the members
// the project calls, with the same signatures, so the real binding can replace this package.
package org.pjsip.pjsua2;

/**
 * Transport state change; the stand-in's loopback transport never reports one.
 */
public class OnTransportStateParam {
  int state;

  public int getState() {
    return state;
  }
}

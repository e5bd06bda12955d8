// Stand-in for the pjsua2 binding (org.pjsip.pjsua2, the Java binding of the PJSIP library): only the members
// the project calls, with the same signatures, so the real binding can replace this package.
package org.pjsip.pjsua2;

public final class pjsip_transport_state {
  public final static int PJSIP_TP_STATE_CONNECTED = 0;
  public final static int PJSIP_TP_STATE_DISCONNECTED = 1;
}

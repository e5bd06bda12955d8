// Stand-in for the pjsua2 binding (org.pjsip.pjsua2, the Java binding of the PJSIP library): only the members
// the project calls, with the same signatures, so the real binding can replace this package.
package org.pjsip.pjsua2;

public class TlsConfig {
  int method;

  public TlsConfig() {
  }

  public void setMethod(int value) {
    method = value;
  }
}

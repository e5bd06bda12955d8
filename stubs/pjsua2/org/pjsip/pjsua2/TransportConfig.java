// Stand-in for the pjsua2 binding (org.pjsip.pjsua2, the Java binding of the PJSIP library): only the members
// the project calls, with the same signatures, so the real binding can replace this package.
package org.pjsip.pjsua2;

public class TransportConfig {
  int qosType;
  long port;
  TlsConfig tlsConfig = new TlsConfig();

  public TransportConfig() {
  }

  public void setQosType(int value) {
    qosType = value;
  }

  public void setPort(long value) {
    port = value;
  }

  public void setTlsConfig(TlsConfig value) {
    tlsConfig = value;
  }
}

// Stand-in for the pjsua2 binding (org.pjsip.pjsua2, the Java binding of the PJSIP library): only the members
// the project calls, with the same signatures, so the real binding can replace this package.
package org.pjsip.pjsua2;

public class AccountRegConfig {
  String registrarUri = "";
  long timeoutSec = 300;
  long retryIntervalSec = 300;
  long firstRetryIntervalSec;
  long delayBeforeRefreshSec = 5;
  long proxyUse = 3;

  public AccountRegConfig() {
  }

  public void setRetryIntervalSec(long value) {
    retryIntervalSec = value;
  }

  public void setFirstRetryIntervalSec(long value) {
    firstRetryIntervalSec = value;
  }

  public void setTimeoutSec(long value) {
    timeoutSec = value;
  }

  public void setDelayBeforeRefreshSec(long value) {
    delayBeforeRefreshSec = value;
  }

  public void setRegistrarUri(String value) {
    registrarUri = value;
  }

  public void setProxyUse(long value) {
    proxyUse = value;
  }
}

// Stand-in for the pjsua2 binding (org.pjsip.pjsua2, the Java binding of the PJSIP library): only the members
// the project calls, with the same signatures, so the real binding can replace this package.
package org.pjsip.pjsua2;

public class OnRegStateParam {
  private final int code;
  private final String reason;
  private final long expiration;

  OnRegStateParam(int code, String reason, long expiration) {
    this.code = code;
    this.reason = reason;
    this.expiration = expiration;
  }

  /** pj_status_t of the registration; 0 = PJ_SUCCESS. */
  public int getStatus() {
    // Always 0, even with code 503; pjsua2 reports an error status then.
    return 0;
  }

  public int getCode() {
    return code;
  }

  public String getReason() {
    return reason;
  }

  public long getExpiration() {
    return expiration;
  }
}

// Stand-in for the pjsua2 binding (org.pjsip.pjsua2, the Java binding of the PJSIP library): only the members
// the project calls, with the same signatures, so the real binding can replace this package.
package org.pjsip.pjsua2;

public final class pjsua_call_media_status {
  public final static int PJSUA_CALL_MEDIA_NONE = 0;
  public final static int PJSUA_CALL_MEDIA_ACTIVE = 1;
  public final static int PJSUA_CALL_MEDIA_LOCAL_HOLD = 2;
  public final static int PJSUA_CALL_MEDIA_REMOTE_HOLD = 3;
  public final static int PJSUA_CALL_MEDIA_ERROR = 4;
}

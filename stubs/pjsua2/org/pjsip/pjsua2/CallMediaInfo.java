// Stand-in for the pjsua2 binding (org.pjsip.pjsua2, the Java binding of the PJSIP library): only the members
// the project calls, with the same signatures, so the real binding can replace this package.
package org.pjsip.pjsua2;

public class CallMediaInfo {
  private final long index;
  private final int type;
  private final int status;

  CallMediaInfo(long index, int type, int status) {
    this.index = index;
    this.type = type;
    this.status = status;
  }

  public long getIndex() {
    return index;
  }

  /** A pjmedia_type constant. */
  public int getType() {
    return type;
  }

  /** A pjsua_call_media_status constant. */
  public int getStatus() {
    return status;
  }
}

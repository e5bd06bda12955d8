// Stand-in for the pjsua2 binding (org.pjsip.pjsua2, the Java binding of the PJSIP library): only the members
// the project calls, with the same signatures, so the real binding can replace this package.
package org.pjsip.pjsua2;

public final class pjmedia_type {
  public final static int PJMEDIA_TYPE_NONE = 0;
  public final static int PJMEDIA_TYPE_AUDIO = 1;
  public final static int PJMEDIA_TYPE_VIDEO = 2;
  public final static int PJMEDIA_TYPE_APPLICATION = 3;
  public final static int PJMEDIA_TYPE_UNKNOWN = 4;
}

// Stand-in for the pjsua2 binding (org.pjsip.pjsua2, the Java binding of the PJSIP library): only the members
// the project calls, with the same signatures, so the real binding can replace this package.
package org.pjsip.pjsua2;

public class CallOpParam {
  int statusCode;
  long options;
  private final CallSetting opt = new CallSetting();
  private final SipTxOption txOption = new SipTxOption();

  public CallOpParam() {
  }

  /**
   * The argument is ignored; opt always starts with one audio stream, unlike pjsua2 with false.
   */
  public CallOpParam(boolean useDefaultCallSetting) {
  }

  public void setStatusCode(int value) {
    statusCode = value;
  }

  public void setOptions(long value) {
    options = value;
  }

  public CallSetting getOpt() {
    return opt;
  }

  public SipTxOption getTxOption() {
    return txOption;
  }
}

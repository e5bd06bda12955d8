// Stand-in for the pjsua2 binding (org.pjsip.pjsua2, the Java binding of the PJSIP library): only the members
// the project calls, with the same signatures, so the real binding can replace this package.
package org.pjsip.pjsua2;

public class AccountConfig {
  String idUri = "";
  private AccountSipConfig sipConfig = new AccountSipConfig();
  private AccountMediaConfig mediaConfig = new AccountMediaConfig();
  AccountRegConfig regConfig = new AccountRegConfig();
  private AccountNatConfig natConfig = new AccountNatConfig();

  public AccountConfig() {
  }

  public void setIdUri(String value) {
    idUri = value;
  }

  public AccountSipConfig getSipConfig() {
    return sipConfig;
  }

  public AccountMediaConfig getMediaConfig() {
    return mediaConfig;
  }

  public void setMediaConfig(AccountMediaConfig value) {
    mediaConfig = value;
  }

  public AccountRegConfig getRegConfig() {
    return regConfig;
  }

  public void setRegConfig(AccountRegConfig value) {
    regConfig = value;
  }

  public AccountNatConfig getNatConfig() {
    return natConfig;
  }
}

// Stand-in for the pjsua2 binding (org.pjsip.pjsua2, the Java binding of the PJSIP library): only the members
// the project calls, with the same signatures, so the real binding can replace this package.
package org.pjsip.pjsua2;

/**
 * A SIP account. The registration goes to the registrar URI's host and port (the stand-in
 * server's SipRegistrar, see Stack): onRegState comes with its answer, 200 OK and the configured
 * expiry, or expiry 0 after setRegistration(false); 503 when the registrar cannot be reached.
 */
public class Account {
  int id = -1;
  boolean deleted;
  boolean registered;
  String idUri = "";
  String registrarUri = "";
  long regTimeoutSec;

  public Account() {
  }

  public void create(AccountConfig cfg) throws Exception {
    Stack.addAccount(this, cfg);
  }

  public void setRegistration(boolean renew) throws Exception {
    Stack.setRegistration(this, renew);
  }

  public int getId() {
    return id;
  }

  public synchronized void delete() {
    Stack.removeAccount(this);
  }

  public void onRegState(OnRegStateParam prm) {
  }

  public void onIncomingCall(OnIncomingCallParam prm) {
  }
}

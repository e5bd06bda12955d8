// Stand-in for the pjsua2 binding (org.pjsip.pjsua2, the Java binding of the PJSIP library): only the members
// the project calls, with the same signatures, so the real binding can replace this package.
package org.pjsip.pjsua2;

/**
 * The library. The stand-in's transport is a loopback TCP port (see Stack): a line
 * "INVITE <number>" sent to it rings the client.
 */
public class Endpoint {
  private final AudDevManager audDevManager = new AudDevManager();

  public Endpoint() {
  }

  public void libCreate() throws Exception {
    Stack.libCreate(this);
  }

  public void libInit(EpConfig prmEpConfig) throws Exception {
    Stack.libInit(this, prmEpConfig);
  }

  public void libStart() throws Exception {
    Stack.libStart(this);
  }

  public void libDestroy() throws Exception {
    libDestroy(0);
  }

  public void libDestroy(long prmFlags) throws Exception {
    Stack.libDestroy(this);
  }

  /**
   * Does nothing here; pjsua2 registers the calling thread with pjlib.
   */
  public void libRegisterThread(String name) throws Exception {
  }

  public int transportCreate(int type, TransportConfig cfg) throws Exception {
    return Stack.transportCreate(this, cfg);
  }

  public void codecSetPriority(String codec_id, short priority) throws Exception {
    // The codec and priority are ignored; only the endpoint is checked.
    Stack.check(this);
  }

  public AudDevManager audDevManager() {
    return audDevManager;
  }

  public synchronized void delete() {
    Stack.libDestroy(this);
  }

  public void onTransportState(OnTransportStateParam prm) {
  }
}

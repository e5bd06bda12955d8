// Stand-in for the pjsua2 binding (org.pjsip.pjsua2, the Java binding of the PJSIP library): only the members
// the project calls, with the same signatures, so the real binding can replace this package.
package org.pjsip.pjsua2;

public class EpConfig {
  private LogConfig logConfig = new LogConfig();
  private MediaConfig medConfig = new MediaConfig();

  public EpConfig() {
  }

  public LogConfig getLogConfig() {
    return logConfig;
  }

  public MediaConfig getMedConfig() {
    return medConfig;
  }

  public void setMedConfig(MediaConfig value) {
    medConfig = value;
  }
}

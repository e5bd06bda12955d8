// Stand-in for the pjsua2 binding (org.pjsip.pjsua2, the Java binding of the PJSIP library): only the members
// the project calls, with the same signatures, so the real binding can replace this package.
package org.pjsip.pjsua2;

public class LogConfig {
  /**
   * Stack reads only writer, so these levels filter nothing here, unlike pjsua2.
   */
  long level = 5;
  long consoleLevel = 4;
  long decor = 25328; // PJ_LOG_HAS_SENDER | TIME | MICRO_SEC | NEWLINE | SPACE | THREAD_SWC | INDENT
  LogWriter writer;

  public void setLevel(long value) {
    level = value;
  }

  public void setConsoleLevel(long value) {
    consoleLevel = value;
  }

  public long getDecor() {
    return decor;
  }

  public void setDecor(long value) {
    decor = value;
  }

  public void setWriter(LogWriter value) {
    writer = value;
  }
}

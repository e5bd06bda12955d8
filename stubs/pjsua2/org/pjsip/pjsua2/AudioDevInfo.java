// Stand-in for the pjsua2 binding (org.pjsip.pjsua2, the Java binding of the PJSIP library): only the members
// the project calls, with the same signatures, so the real binding can replace this package.
package org.pjsip.pjsua2;

public class AudioDevInfo {
  private final String name;
  private final long inputCount;
  private final long outputCount;

  AudioDevInfo(String name, long inputCount, long outputCount) {
    this.name = name;
    this.inputCount = inputCount;
    this.outputCount = outputCount;
  }

  public String getName() {
    return name;
  }

  public long getInputCount() {
    return inputCount;
  }

  public long getOutputCount() {
    return outputCount;
  }
}

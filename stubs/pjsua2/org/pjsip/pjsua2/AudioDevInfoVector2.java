// Stand-in for the pjsua2 binding (org.pjsip.pjsua2, the Java binding of the PJSIP library): only the members
// the project calls, with the same signatures, so the real binding can replace this package.
package org.pjsip.pjsua2;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class AudioDevInfoVector2 extends AbstractList<AudioDevInfo> {
  private final List<AudioDevInfo> items = new ArrayList<>();

  AudioDevInfoVector2() {
  }

  @Override
  public AudioDevInfo get(int index) {
    return items.get(index);
  }

  @Override
  public int size() {
    return items.size();
  }

  @Override
  public boolean add(AudioDevInfo e) {
    return items.add(e);
  }
}

// Stand-in for the pjsua2 binding (org.pjsip.pjsua2, the Java binding of the PJSIP library): only the members
// the project calls, with the same signatures, so the real binding can replace this package.
package org.pjsip.pjsua2;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public class SipHeaderVector extends AbstractList<SipHeader> {
  private final List<SipHeader> items = new ArrayList<>();

  public SipHeaderVector() {
  }

  @Override
  public SipHeader get(int index) {
    return items.get(index);
  }

  @Override
  public int size() {
    return items.size();
  }

  @Override
  public boolean add(SipHeader e) {
    return items.add(e);
  }
}

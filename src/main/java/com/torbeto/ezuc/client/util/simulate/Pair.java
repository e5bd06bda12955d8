/*
 * Immutable pair of two public final fields. It has no equals or hashCode of its own, so two pairs
 * compare by identity.
 */
package com.torbeto.ezuc.client.util.simulate;

import com.torbeto.ezuc.client.annotation.SimulateAndroid;

/**
 * Two values kept together; ContentValues stores each field name in first and its value in second.
 */
@SimulateAndroid(androidClassName = "android.util.Pair")
public class Pair<F, S> {
  public final F first;
  
  public final S second;
  
  public Pair(F first, S second) {
    this.first = first;
    this.second = second;
  }
  
  @Override
  public String toString() {
    return "Pair{" + first + " " + second + "}";
  }
}

/*
 * Matches broadcast actions against a set of action strings collected through the constructor and
 * addAction.
 */
package com.torbeto.ezuc.client.util.simulate;

import com.torbeto.ezuc.client.annotation.SimulateAndroid;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Set of actions a receiver listens to. Actions may be added while Context.sendBroadcast reads the
 * set on the Swing event thread.
 */
@SimulateAndroid(androidClassName = "android.content.IntentFilter")
public class IntentFilter {
  /**
   * Concurrent key set, so contains during a broadcast never throws
   * ConcurrentModificationException while another thread adds.
   */
  private final Set<String> actions = ConcurrentHashMap.newKeySet();
  
  public IntentFilter() {
    
  }
  
  public IntentFilter(String action) {
    addAction(action);
  }
  
  public void addAction(String action) {
    // Adding an action twice keeps one copy; a null action throws NullPointerException, as this
    // set takes no null.
    actions.add(action);
  }
  
  /**
   * A null action matches nothing.
   */
  public boolean hasAction(String action) {
    return action != null && actions.contains(action);
  }
}

/*
 * Single-method contract through which a bound service exposes the Handler its clients send
 * messages to.
 */
package com.torbeto.ezuc.client.util.simulate;

import com.torbeto.ezuc.client.annotation.SimulateAndroid;

/**
 * What a bound service hands to its client: the Handler that takes the client's messages.
 */
@SimulateAndroid(androidClassName = "android.os.IBinder")
public interface IBinder {
  
  public Handler getHandler();
}

/*
 * Callback base that Context.sendBroadcast invokes for each registered receiver whose filter
 * matches.
 */
package com.torbeto.ezuc.client.util.simulate;

import com.torbeto.ezuc.client.annotation.SimulateAndroid;

@SimulateAndroid(androidClassName = "android.content.BroadcastReceiver")
public abstract class BroadcastReceiver {
  
  public abstract void onReceive(Context context, Intent intent);
}

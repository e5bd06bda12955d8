/*
 * Callback pair used by Context: bindService passes the created Service, and unbindService passes
 * a null name.
 */
package com.torbeto.ezuc.client.util.simulate;

import com.torbeto.ezuc.client.annotation.SimulateAndroid;

@SimulateAndroid(androidClassName = "android.content.ServiceConnection")
public interface ServiceConnection {

  public abstract void onServiceConnected(ComponentName name, IBinder service);

  public abstract void onServiceDisconnected(ComponentName name);

}

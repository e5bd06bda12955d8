/*
 * Base for services that live in this process as a Context and are handed to clients as the
 * IBinder. onCreate and onDestroy are the lifecycle hooks, and every receiver and broadcast call
 * is passed on to the shared application context.
 */
package com.torbeto.ezuc.client.util.simulate;

import com.torbeto.ezuc.client.UCChatClient;
import com.torbeto.ezuc.client.annotation.SimulateAndroid;

/**
 * A service created by Context.bindService (by reflection, so subclasses need a public no-arg
 * constructor) and handed to the client as its IBinder. It has no receivers of its own: the
 * application context and the receiver and broadcast calls all go to UCChatClient.context, where
 * the UI listens.
 */
@SimulateAndroid(androidClassName = "android.app.Service")
public abstract class Service extends Context implements IBinder {
  
  public Service() {
    
  }
  
  /**
   * Called by Context.bindService right after creation.
   */
  public void onCreate() {
    
  }
  
  /**
   * Called by Context.stopService.
   */
  public void onDestroy() {
    
  }
  
  @Override
  public Context getApplicationContext() {
    // Every Service shares this one context, so a receiver registered by a service hears
    // broadcasts sent from the UI, and the other way round.
    return UCChatClient.context;
  }
  
  @Override
  public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
    // Registered on the application context, which is why unregisterReceiver below must go there
    // too.
    getApplicationContext().registerReceiver(receiver, filter);
  }
  
  @Override
  public void unregisterReceiver(BroadcastReceiver receiver) {
    getApplicationContext().unregisterReceiver(receiver);
  }
  
  @Override
  public void sendBroadcast(Intent intent) {
    getApplicationContext().sendBroadcast(intent);
  }
}

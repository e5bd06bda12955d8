/*
 * Provides a desktop substitute for the Android context: an in-process broadcast bus, a reflective
 * service lifecycle, and asset and file lookups. Receivers registered with a filter sit in a
 * concurrent map. sendBroadcast posts delivery to the Swing event thread, where each receiver
 * whose filter has the intent's action gets onReceive. bindService creates the named Service by
 * reflection, calls onCreate, hands it to the connection and records it by class name, so that
 * stopService can later call onDestroy on that same instance.
 */
package com.torbeto.ezuc.client.util.simulate;

import com.torbeto.ezuc.client.annotation.SimulateAndroid;
import com.torbeto.mobile.ezuc.util.FileUtil;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.SwingUtilities;

@SimulateAndroid(androidClassName = "android.content.Context")
public class Context {

  /**
   * Returns itself, so the application and activity contexts are the same object.
   */
  public Context getApplicationContext() {
    return this;
  }
  
  // Service binding flags, kept for compatibility with the Android API; bindService ignores them.
  public static final int BIND_AUTO_CREATE = 1;
  
  public static final int BIND_DEBUG_UNBIND = 0x00000002;
  
  public static final int BIND_NOT_FOREGROUND = 0x00000004;
  
  public static final int BIND_ABOVE_CLIENT = 0x00000008;
  
  public static final int BIND_ALLOW_OOM_MANAGEMENT = 0x00000010;
  
  public static final int BIND_WAIVE_PRIORITY = 0x00000020;
  
  public static final int BIND_IMPORTANT = 0x00000040;
  
  public static final int BIND_ADJUST_WITH_ACTIVITY = 0x0000080;
  
  public static final int BIND_TREAT_LIKE_ACTIVITY = 0x08000000;
  
  public static final int BIND_VISIBLE = 0x10000000;
  
  public static final int BIND_SHOWING_UI = 0x20000000;
  
  public static final int BIND_NOT_VISIBLE = 0x40000000;
  
  private AssetManager assets = new AssetManager();
  
  /**
   * Holds one filter per receiver, so registering the same receiver again replaces its earlier
   * filter.
   */
  private Map<BroadcastReceiver, IntentFilter> receiverMap = new ConcurrentHashMap<BroadcastReceiver, IntentFilter>();
  
  public Context() {
    
  }
  
  public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
    // With a null filter the receiver is not stored and will never be called.
    if (filter != null) {
      receiverMap.put(receiver, filter);
    }
  }
  
  public void unregisterReceiver(BroadcastReceiver receiver) {
    receiverMap.remove(receiver);
  }
  
  public void sendBroadcast(Intent intent) {
    // sendBroadcast returns before any receiver runs, and every receiver runs on the Swing event
    // thread.
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        // Copies the receivers first, so receivers registered during this loop are not called in
        // it.
        Set<BroadcastReceiver> receivers =
                new HashSet<BroadcastReceiver>(receiverMap.keySet());
        for (BroadcastReceiver receiver : receivers) {
          // Reads the filter again because a receiver unregistered earlier in this loop now gives
          // null and is skipped.
          IntentFilter filter = receiverMap.get(receiver);
          if (filter != null && filter.hasAction(intent.getAction()))
            receiver.onReceive(Context.this, intent);
        }
      }
    });
  }
  
  public static final String CONNECTIVITY_SERVICE = "connectivity";
  
  public void startService(Intent intent) {
    
  }
  
  public AssetManager getAssets() {
    return assets;
  }
  
  public File getExternalFilesDir(String type) {
    return FileUtil.getExternalFileDir(type);
  }

  public String getPackageName() {
    return "com.torbeto.ezuc";
  }
  
  /**
   * Maps a class name to the instance bindService created, and binding the same class again
   * replaces the stored instance.
   */
  private Map<String, Service> serviceMap = new HashMap<String, Service>();
  
  public boolean bindService(Intent service, ServiceConnection conn, int flags) {
    ComponentName compName = service.getComponent();
    String clsName = compName.getClassName();
    try {
      // The class needs a no-argument constructor and must be a Service; otherwise the exception
      // is caught below and false is returned.
      Service serviceInstance = (Service)Class.forName(clsName).getDeclaredConstructor().newInstance();
      serviceInstance.onCreate();
      conn.onServiceConnected(compName, serviceInstance);
      // Stores the instance only after onServiceConnected returns, so if that callback throws, the
      // created service is not recorded.
      serviceMap.put(clsName, serviceInstance);
      return true;
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }
  
  public void unbindService(ServiceConnection conn) {
    try {
      // Passes null as the component name and leaves the service running and recorded; stopService
      // is what calls onDestroy.
      conn.onServiceDisconnected(null);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  public boolean stopService(Intent service) {
    ComponentName compName = service.getComponent();
    String clsName = compName.getClassName();
    // Removes before destroying, so a second stopService for the same class returns false and
    // onDestroy is not called twice.
    Service serviceInstance = serviceMap.remove(clsName);
    if (serviceInstance == null) {
      return false;
    }
    serviceInstance.onDestroy();
    return true;
  }
}

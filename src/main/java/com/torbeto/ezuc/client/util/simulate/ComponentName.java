/*
 * Holds the creating context's package name and a class's binary name. Only the class name is read
 * back; the package name shows only in toString.
 */
package com.torbeto.ezuc.client.util.simulate;

import com.torbeto.ezuc.client.annotation.SimulateAndroid;

/**
 * Names the class of a service; Context.bindService creates that class by reflection.
 */
@SimulateAndroid(androidClassName = "android.content.ComponentName")
public class ComponentName {
  private final String packageName;
  
  private final String className;
  
  public ComponentName(Context context, Class<?> cls) {
    this.packageName = context.getPackageName();
    // Class.getName gives the binary name, with '$' for a nested class, which is the form that
    // class lookup by name takes.
    this.className = cls.getName();
  }
  
  public String getClassName() {
    return className;
  }
  
  @Override
  public String toString() {
    return "ComponentName [" + packageName + "/" + className + "]";
  }
}

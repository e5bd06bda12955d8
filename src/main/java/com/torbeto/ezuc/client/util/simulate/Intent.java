/*
 * Carries an action or a named service class, plus extras. Every typed putExtra stores into the
 * one Bundle, and every typed getter reads from it with that Bundle's conversions; each put
 * returns this so calls can be chained.
 */
package com.torbeto.ezuc.client.util.simulate;

import com.torbeto.ezuc.client.annotation.SimulateAndroid;

import org.json.JSONArray;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An action with extras, sent through Context.sendBroadcast or handed to a panel; the form with a
 * class names a service for Context.bindService. putExtra, putExtras and getExtras all work on the
 * same Bundle, so getExtras never returns null.
 */
@SimulateAndroid(androidClassName = "android.content.Intent")
public class Intent {
  private String action;
  
  private ComponentName component;
  
  /**
   * Final and created with the intent, so the Bundle that getExtras returns is the live store:
   * changes made through it show up in later getters.
   */
  private final Bundle extras = new Bundle();
  
  public Intent() {
    
  }
  
  public Intent(String action) {
    this.action = action;
  }
  
  public Intent(Context context, Class<?> cls) {
    // This form leaves action null.
    this.component = new ComponentName(context, cls);
  }
  
  public String getAction() {
    return action;
  }
  
  public ComponentName getComponent() {
    return component;
  }
  
  public Bundle getExtras() {
    return extras;
  }
  
  /**
   * Copies the entries of bundle into this intent's extras; a null bundle adds nothing.
   */
  public Intent putExtras(Bundle bundle) {
    if (bundle != null) {
      // Values are shared: mutable objects in bundle are the same objects in these extras.
      extras.putAll(bundle);
    }
    return this;
  }
  
  public boolean hasExtra(String name) {
    return extras.containsKey(name);
  }
  
  public Intent putExtra(String name, Object value) {
    extras.put(name, value);
    return this;
  }
  
  /**
   * Overloads are picked by the argument's static type; a boxed Integer goes to the Object form,
   * which stores it the same way.
   */
  public Intent putExtra(String name, int value) {
    extras.putInt(name, value);
    return this;
  }
  
  public Intent putExtra(String name, long value) {
    extras.putLong(name, value);
    return this;
  }
  
  public Intent putExtra(String name, boolean value) {
    extras.putBoolean(name, value);
    return this;
  }
  
  public String getStringExtra(String name) {
    // A value that is not a String comes back as its toString text.
    return extras.getString(name);
  }
  
  public int getIntExtra(String name, int defaultValue) {
    return extras.getInt(name, defaultValue);
  }
  
  public long getLongExtra(String name, long defaultValue) {
    // Reads any Number, so an int extra can be read here as long.
    return extras.getLong(name, defaultValue);
  }
  
  public boolean getBooleanExtra(String name, boolean defaultValue) {
    return extras.getBoolean(name, defaultValue);
  }
  
  public Serializable getSerializableExtra(String name) {
    return extras.getSerializable(name);
  }
  
  /**
   * Returns the list put under name, or null when there is none or it is something else.
   */
  @SuppressWarnings("unchecked")
  public ArrayList<String> getStringArrayListExtra(String name) {
    Object value = extras.get(name);
    // Only the list class is checked, not its elements; an element of another type fails when it
    // is read as a String.
    return value instanceof ArrayList ? (ArrayList<String>)value : null;
  }
  
  public JSONArray getJSONArrayExtra(String name) {
    Object value = extras.get(name);
    return value instanceof JSONArray ? (JSONArray)value : null;
  }
  
  @Override
  public String toString() {
    return "Intent [action=" + action + ", component=" + component + ", extras=" + extras + "]";
  }
}

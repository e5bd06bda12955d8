/*
 * Keeps values of any type under string keys in one HashMap. The typed put methods box their
 * value, and the typed getters check the stored value's class at read time, so a key holds
 * whatever was put last, whatever its type.
 */
package com.torbeto.ezuc.client.util.simulate;

import com.torbeto.ezuc.client.annotation.SimulateAndroid;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Key-value store of extras and message data. Numbers are read through Number, so a value put as
 * int can be read as long and the other way round; a missing key or a value of another kind gives
 * the default.
 */
@SimulateAndroid(androidClassName = "android.os.Bundle")
public class Bundle {
  /**
   * Not synchronized. Null values are allowed, and a key put with null reads like a missing one in
   * the typed getters while containsKey still returns true.
   */
  private final Map<String, Object> map = new HashMap<String, Object>();
  
  public Bundle() {
    
  }
  
  public boolean containsKey(String key) {
    return map.containsKey(key);
  }
  
  public Object get(String key) {
    return map.get(key);
  }
  
  public void put(String key, Object value) {
    map.put(key, value);
  }
  
  /**
   * Copies every entry of other into this bundle, replacing entries with the same key.
   */
  void putAll(Bundle other) {
    // Package-private, used by Intent.putExtras; the value objects themselves are shared, not
    // copied.
    map.putAll(other.map);
  }
  
  public void putString(String key, String value) {
    map.put(key, value);
  }
  
  public void putInt(String key, int value) {
    map.put(key, value);
  }
  
  public void putLong(String key, long value) {
    map.put(key, value);
  }
  
  public void putBoolean(String key, boolean value) {
    map.put(key, value);
  }
  
  public void putFloat(String key, float value) {
    map.put(key, value);
  }
  
  public void putSerializable(String key, Serializable value) {
    map.put(key, value);
  }
  
  /**
   * A value that is not a String is returned as its text.
   */
  public String getString(String key) {
    Object value = map.get(key);
    // Example: after putInt(k, 5), getString(k) returns "5".
    return value == null ? null : value.toString();
  }
  
  public int getInt(String key) {
    return getInt(key, 0);
  }
  
  public int getInt(String key, int defaultValue) {
    Object value = map.get(key);
    // Narrows without a check: a long 5000000000 reads as 705032704.
    return value instanceof Number ? ((Number)value).intValue() : defaultValue;
  }
  
  public long getLong(String key) {
    return getLong(key, 0L);
  }
  
  public long getLong(String key, long defaultValue) {
    Object value = map.get(key);
    return value instanceof Number ? ((Number)value).longValue() : defaultValue;
  }
  
  public boolean getBoolean(String key) {
    return getBoolean(key, false);
  }
  
  public boolean getBoolean(String key, boolean defaultValue) {
    Object value = map.get(key);
    // Only a stored Boolean counts; the String "true" gives the default.
    return value instanceof Boolean ? (Boolean)value : defaultValue;
  }
  
  public float getFloat(String key, float defaultValue) {
    Object value = map.get(key);
    return value instanceof Number ? ((Number)value).floatValue() : defaultValue;
  }
  
  public Serializable getSerializable(String key) {
    Object value = map.get(key);
    // Every String and boxed number is Serializable, so values stored by the other put methods
    // come back here too.
    return value instanceof Serializable ? (Serializable)value : null;
  }
  
  @Override
  public String toString() {
    return "Bundle " + map;
  }
}

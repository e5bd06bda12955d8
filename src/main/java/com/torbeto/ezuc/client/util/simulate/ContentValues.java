/*
 * Collects field-value pairs in insertion order as a list of Pair objects. Overloaded put methods
 * accept strings, booleans, numbers and byte arrays.
 */
package com.torbeto.ezuc.client.util.simulate;

import com.torbeto.ezuc.client.annotation.SimulateAndroid;

import java.util.ArrayList;
import java.util.List;

@SimulateAndroid(androidClassName = "android.content.ContentValues")
public class ContentValues {
  /**
   * Duplicates are kept, so putting the same field twice adds a second pair and does not replace
   * the first, and size counts both.
   */
  ArrayList<Pair> values = new ArrayList<Pair>();
  
  public void put(String field, String value) {
    values.add(new Pair(field, value));
  }
  
  public void put(String field, Boolean value) {
    values.add(new Pair(field, value));
  }
  
  public void put(String field, Byte value) {
    values.add(new Pair(field, value));
  }
  
  public void put(String field, byte[] value) {
    values.add(new Pair(field, value));
  }
  
  public void put(String field, Integer value) {
    values.add(new Pair(field, value));
  }
  
  public void put(String field, Long value) {
    values.add(new Pair(field, value));
  }
  
  public void put(String field, Float value) {
    values.add(new Pair(field, value));
  }
  
  public void put(String field, Double value) {
    values.add(new Pair(field, value));
  }
  
  /**
   * Returns the backing list itself, so changes made through it show up in this object.
   */
  public List<Pair> getValues() {
    return values;
  }
  
  public int size() {
    return values.size();
  }
  
  @Override
  public String toString() {
    return "ContentValues [values=" + values + "]";
  }
}

/*
 * Enumerates phone call states, each carrying a string code equal to its constant name, and
 * getValue maps such a code back to its state.
 */
package com.torbeto.mobile.ezuc.phone;

public enum CallState {
  IDLE("IDLE"),
  INCOMING_CALL("INCOMING_CALL"),
  OUTGOING_CALL("OUTGOING_CALL"),
  INCALL("INCALL"),
  HOLD("HOLD");
  
  private String code;
    
  private CallState(String code) {
    this.code = code;
  }
  
  public String getCode() {
    return code;
  }
  
  public static CallState getValue(String code) {
    for (CallState value : values()) {
      if (value.getCode().equals(code)) {
        return value;
      }
      
    }
    // Returned for null or any unmatched code, including one differing only in letter case, since
    // equals is exact.
    return null;
  }
}

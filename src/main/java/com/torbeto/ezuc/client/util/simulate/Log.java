/*
 * Provides Android-style static logging on top of SLF4J through LoggerWrapper. Each call picks a
 * wrapper by tag and prefixes the message with the tag in brackets. For example, d("MyCall", "x")
 * writes "[MyCall] x" at debug level through the phone logger. Both wrappers are created on first
 * use and then reused.
 */
package com.torbeto.ezuc.client.util.simulate;

import com.torbeto.sip.SipPhoneService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.ext.LoggerWrapper;

public class Log {
  private static final Logger mainLogger = LoggerFactory.getLogger(Log.class);
  private static final Logger phoneLogger = LoggerFactory.getLogger(SipPhoneService.class);
  
  private static LoggerWrapper mainWrapper = null;
  private static LoggerWrapper phoneWrapper = null;
  private static Object lock = new Object();

  public static LoggerWrapper getMainWrapper() {
    if (mainWrapper == null) {
      synchronized(lock) {
        // Both wrappers give the SipPhoneService simple name as the caller name, though each wraps
        // a different logger.
        mainWrapper = new LoggerWrapper(mainLogger, SipPhoneService.class.getSimpleName());
      }
    }

    return mainWrapper;
  }
  
  public static LoggerWrapper getPhoneWrapper() {
    if (phoneWrapper == null) {
      synchronized(lock) {
        phoneWrapper = new LoggerWrapper(phoneLogger, SipPhoneService.class.getSimpleName());
      }
    }
    
    return phoneWrapper;
  }

  // Tags from the SIP phone classes go to the phone logger, everything else to the main logger.
  public static LoggerWrapper getLogWrapper(String tag) {
    // The match is by substring, so "MyCallHelper" also goes to the phone logger, and a null tag
    // goes to the main logger.
    if (tag != null && (tag.contains("SipPhoneService")
                        || tag.contains("MyAccount")
                        || tag.contains("MyCall")
                        || tag.contains("MyEndpoint"))) {
      return getPhoneWrapper();
    }

    return getMainWrapper();

  }
  
  /**
   * Verbose messages have no separate level and are written at info.
   */
  public static void v(String tag, String msg) {
    getLogWrapper(tag).info("[" + tag + "] " + msg);
  }

  public static void i(String tag, String msg) {
    getLogWrapper(tag).info("[" + tag + "] " + msg);
  }

  public static void i(String tag, String msg, Throwable t) {
    getLogWrapper(tag).info("[" + tag + "] " + msg, t);
  }

  public static void d(String tag, String msg) {
    getLogWrapper(tag).debug("[" + tag + "] " + msg);
  }

  public static void w(String tag, String msg) {
    getLogWrapper(tag).warn("[" + tag + "] " + msg);
  }

  public static void w(String tag, String msg, Throwable tr) {
    getLogWrapper(tag).warn("[" + tag + "] " + msg, tr);
  }

  public static void w(String tag, Throwable tr) {
    // With no message the line is the bracketed tag and a space, followed by the throwable.
    getLogWrapper(tag).warn("[" + tag + "] ", tr);
  }

  public static void e(String tag, String msg) {
    getLogWrapper(tag).error("[" + tag + "] " + msg);
  }

  public static void e(String tag, String msg, Throwable tr) {
    getLogWrapper(tag).error("[" + tag + "] " + msg, tr);
  }
  
  
}

/*
 * Compares two dotted version strings numerically and returns only -1, 0 or 1. compare splits both
 * strings on dots, walks as many positions as the longer one has, and asks partValue for each
 * part's number; the shorter side is padded with 0.
 */
package com.torbeto.ezuc.util;

/**
 * Compares dotted version strings such as "8.0.23" part by part.
 */
public class VersionCompare {

  private VersionCompare() {
  }

  /**
   * Returns a negative number, zero or a positive number when v1 is older than, equal to or newer
   * than v2. Missing parts count as 0 ("8.0" equals "8.0.0"); the leading digits of a part are its
   * number ("23b" is 23) and parts without digits count as 0. Null counts as "".
   */
  public static int compare(String v1, String v2) {
    // A null version gives no parts. An empty string splits into one empty part, which partValue
    // reads as 0, so both stand for version 0.
    String[] a = v1 == null ? new String[0] : v1.trim().split("\\.");
    String[] b = v2 == null ? new String[0] : v2.trim().split("\\.");
    int length = Math.max(a.length, b.length);
    for (int i = 0; i < length; i++) {
      long x = i < a.length ? partValue(a[i]) : 0;
      long y = i < b.length ? partValue(b[i]) : 0;
      if (x != y) {
        // The first part that differs decides: "8.0.23" against "8.0.3" stops at index 2 with 23 >
        // 3 and gives 1, unlike plain string order.
        return x < y ? -1 : 1;
      }
    }
    return 0;
  }

  private static long partValue(String part) {
    int end = 0;
    part = part.trim();
    // At most 18 digits are read, so Long.parseLong can never overflow; any digits after the 18th
    // are ignored.
    while (end < part.length() && end < 18 && Character.isDigit(part.charAt(end))) {
      end++;
    }
    return end == 0 ? 0 : Long.parseLong(part.substring(0, end));
  }
}

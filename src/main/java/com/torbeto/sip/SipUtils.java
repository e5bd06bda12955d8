/*
 * Static helper, never instantiated, that pulls single header values out of raw SIP message text
 * by scanning it line by line.
 */
package com.torbeto.sip;

/**
 * Reads SIP message text, as the library passes it to onIncomingCall or logs it.
 */
final class SipUtils {
  private SipUtils() {
  }

  /**
   * The value of the first header named headerName (case ignored; "f" also matches From), after
   * its first ':' and trimmed, looked up in the header block only: up to the first blank line after
   * the message started (log text or the request line before the headers never matches a name).
   * Null if absent. For example "From" with the line
   * From: "Front Desk" &lt;sip:100@pbx&gt;;tag=abc gives "Front Desk" &lt;sip:100@pbx&gt;;tag=abc.
   */
  public static String getHeaderData(String sipMsg, String headerName) {
    if (sipMsg == null || headerName == null) {
      return null;
    }
    boolean started = false;
    // Splitting on an optional CR before LF handles both CRLF messages and bare-LF log text.
    // Leading blank lines are skipped until the first non-blank line sets started.
    for (String line : sipMsg.split("\\r?\\n")) {
      String trimmed = line.trim();
      if (trimmed.isEmpty()) {
        if (started) {
          break;
        }
        continue;
      }
      started = true;
      int colon = trimmed.indexOf(':');
      // A colon at index 0, or no colon, means there is no name to compare. A request line such as
      // INVITE sip:100@pbx SIP/2.0 does have a colon, but its prefix "INVITE sip" never equals a
      // header name.
      if (colon <= 0) {
        continue;
      }
      String name = trimmed.substring(0, colon).trim();
      if (name.equalsIgnoreCase(headerName)
          || ("From".equalsIgnoreCase(headerName) && name.equalsIgnoreCase("f"))) {
        return trimmed.substring(colon + 1).trim();
      }
    }
    return null;
  }
}

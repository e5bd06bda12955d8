/*
 * Encodes and decodes Base64 text through the line-wrapped MIME codec of java.util.Base64, adding
 * the trailing newline that the MIME encoder leaves off.
 */
package com.torbeto.ezuc.client.util.simulate;

import com.torbeto.ezuc.client.annotation.SimulateAndroid;

/**
 * Base64 in Android's DEFAULT form, the only one the callers use (flags 0): encoded text is broken
 * into lines of 76 characters, each ended by "\n" (so non-empty output ends with a newline);
 * decoding skips line breaks and any other character outside the Base64 alphabet.
 */
@SimulateAndroid(androidClassName = "android.util.Base64")
public class Base64 {
  
  private static final java.util.Base64.Encoder ENCODER =
          java.util.Base64.getMimeEncoder(76, new byte[] {'\n'});
  
  private static final java.util.Base64.Decoder DECODER = java.util.Base64.getMimeDecoder();
  
  /**
   * flags is not read; the output is always in the DEFAULT form.
   */
  public static String encodeToString(byte[] input, int flags) {
    String text = ENCODER.encodeToString(input);
    // The MIME encoder puts separators only between lines, so the final newline is added here;
    // e.g. 57 bytes give 76 characters plus "\n". Empty input stays empty.
    return text.isEmpty() ? text : text + "\n";
  }
  
  /**
   * flags is not read. Throws IllegalArgumentException when the text is not valid Base64.
   */
  public static byte[] decode(String str, int flags) {
    return DECODER.decode(str);
  }
}

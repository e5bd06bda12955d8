/*
 * Stand-in for the UC server's side of the client's payload obfuscation (client: WsEncryption and
 * WebConnectionImpl.encryptString/decryptString): Base64 of the UTF-8 text XORed with a shared key.
 */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Codec {
  private final String key;

  public Codec(String key) {
    this.key = key;
  }

  private byte[] xor(byte[] data) {
    byte[] out = new byte[data.length];
    for (int i = 0; i < data.length; i++) {
      out[i] = (byte) ((data[i] & 0xFF) ^ key.charAt(i % key.length()));
    }
    return out;
  }

  /** Unwrapped Base64, as the client decodes either form. */
  public String encode(String text) {
    return Base64.getEncoder().encodeToString(xor(text.getBytes(StandardCharsets.UTF_8)));
  }

  /** The client's Base64 may wrap lines; the MIME decoder skips line breaks. */
  public String decode(String payload) {
    return new String(xor(Base64.getMimeDecoder().decode(payload.trim())), StandardCharsets.UTF_8);
  }
}

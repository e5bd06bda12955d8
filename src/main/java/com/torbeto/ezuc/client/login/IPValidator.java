package com.torbeto.ezuc.client.login;

import org.apache.commons.validator.routines.InetAddressValidator;

/**
 * Tells a server address typed as IP (v4 or v6) from an enterprise number.
 */
public class IPValidator {

  private IPValidator() {
  }

  public static boolean isIpAddress(String text) {
    if (text == null) {
      return false;
    }
    return InetAddressValidator.getInstance().isValid(text.trim());
  }
}

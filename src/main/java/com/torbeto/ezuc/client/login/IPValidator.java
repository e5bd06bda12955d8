/*
 * A stateless check. A trimmed text passes when Apache Commons Validator accepts it as an IPv4 or
 * IPv6 address, or when it has the form host:port and the host is an IP address, "localhost" or a
 * domain name.
 */
package com.torbeto.ezuc.client.login;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.validator.routines.DomainValidator;
import org.apache.commons.validator.routines.InetAddressValidator;

/**
 * Tells a server address typed as IP (v4 or v6), or as host with a port (VerifyEnterpriseIpTask
 * splits "host:port"), from an enterprise number.
 */
public class IPValidator {

  /**
   * The optional square brackets allow forms such as "[fe80::1]:8080", whose host group is
   * "fe80::1". The port must be 1 to 5 digits.
   */
  private static final Pattern HOST_PORT = Pattern.compile("^\\[?([^\\[\\]]+?)\\]?:(\\d{1,5})$");

  private IPValidator() {
  }

  public static boolean isIpAddress(String text) {
    if (text == null) {
      return false;
    }
    String address = text.trim();
    if (InetAddressValidator.getInstance().isValid(address)) {
      return true;
    }
    Matcher m = HOST_PORT.matcher(address);
    if (!m.matches()) {
      return false;
    }
    String host = m.group(1);
    // getInstance(true) makes DomainValidator accept local domain names as well.
    return InetAddressValidator.getInstance().isValid(host) || "localhost".equalsIgnoreCase(host)
        || DomainValidator.getInstance(true).isValid(host);
  }
}

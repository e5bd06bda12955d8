package com.torbeto.mobile.ezuc.util;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * TLS socket factory for the web service client. Server certificates are checked by the
 * platform's default trust managers, as the WebSocket connection checks them: the JDK's CA
 * certificates, or the trust store named by javax.net.ssl.trustStore for servers with
 * certificates of their own making. Callers choose the host name verifier.
 */
@SuppressWarnings("deprecation")
public class UCSSLSocketFactory extends SSLSocketFactory {

  /**
   * @param truststore the (empty) store from KeyStoreLoader; not consulted, the default trust
   *     managers decide
   */
  public UCSSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException {
    super(createDefaultTrustContext());
  }

  private static SSLContext createDefaultTrustContext() throws NoSuchAlgorithmException, KeyManagementException {
    SSLContext sslContext = SSLContext.getInstance("TLS");
    sslContext.init(null, null, null);
    return sslContext;
  }
}

/*
 * Builds a TLS SSLContext whose single trust manager returns from both check methods without
 * throwing and reports an empty list of accepted issuers. The context goes to the Apache
 * HttpClient SSLSocketFactory superclass, which opens the sockets.
 */
package com.torbeto.mobile.ezuc.util;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * TLS socket factory for the web service client. It accepts every server certificate: the servers
 * run with certificates of their own making, and KeyStoreLoader hands in an empty store, so there
 * is nothing to check them against. Callers choose the host name verifier.
 */
@SuppressWarnings("deprecation")
public class UCSSLSocketFactory extends SSLSocketFactory {

  /**
   * @param truststore the (empty) store from KeyStoreLoader; not consulted, every certificate is
   *     trusted
   */
  public UCSSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException {
    // The truststore argument is never read. createTrustAllContext is static because it must run
    // before the superclass constructor, when no instance state exists yet.
    super(createTrustAllContext());
  }

  private static SSLContext createTrustAllContext() throws NoSuchAlgorithmException, KeyManagementException {
    TrustManager tm = new X509TrustManager() {
      @Override
      public void checkClientTrusted(X509Certificate[] chain, String authType) {
      }

      @Override
      public void checkServerTrusted(X509Certificate[] chain, String authType) {
      }

      @Override
      public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
      }
    };
    SSLContext sslContext = SSLContext.getInstance("TLS");
    // Null key managers mean no client certificate is offered. A null SecureRandom lets the
    // provider pick its default source.
    sslContext.init(null, new TrustManager[] { tm }, null);
    return sslContext;
  }
}

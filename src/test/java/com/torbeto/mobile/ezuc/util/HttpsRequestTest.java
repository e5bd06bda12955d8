/*
 * Points HttpRequestUtil at a loopback ServerSocket that never calls accept, so the TCP connect
 * can complete in the backlog but no TLS handshake or reply ever comes. One test expects a null
 * result within the request's own limit. The other expects that a request cancelled right after
 * execute never reaches the listener.
 */
package com.torbeto.mobile.ezuc.util;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torbeto.ezuc.client.util.simulate.Context;
import com.torbeto.testsupport.LocalDataHome;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The HTTPS requests (forgot password, version check): HttpRequestUtil, an
 * AsyncTask, gives up on a server that never answers within the request's time limit, and a
 * cancelled request reports nothing.
 */
class HttpsRequestTest {

  private static Context ctx;

  @BeforeAll
  static void open() throws Exception {
    ctx = LocalDataHome.openDatabases();
  }

  @Test
  @Timeout(30)
  void httpsRequest_givesUpOnASilentServer() throws Exception {
    // Port 0 picks a free port, and the backlog of 5 lets the client connect even though accept is
    // never called.
    try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
      long start = System.currentTimeMillis();
      CompletableFuture<String> result = new CompletableFuture<>();
      // result::complete is the listener, so the future holds whatever the request reports. 1500
      // is the request's limit that the elapsed-time check below measures against.
      new HttpRequestUtil(ctx, "demo", "https://127.0.0.1:" + silent.getLocalPort() + "/ucds/mobileTenant/verifyNo",
          new JSONObject(), null, result::complete, true, 1500).execute();
      assertNull(result.get(15, TimeUnit.SECONDS), "no answer: the listener gets no result");
      assertTrue(System.currentTimeMillis() - start < 8000, "within the request's limit, not the socket's");
    }
  }

  @Test
  @Timeout(30)
  void httpsRequest_cancelledRequestNeverCallsBack() throws Exception {
    try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
      CompletableFuture<String> result = new CompletableFuture<>();
      HttpRequestUtil task = new HttpRequestUtil(ctx, "demo", "https://127.0.0.1:" + silent.getLocalPort() + "/x",
          new JSONObject(), null, result::complete, true, 3000);
      task.execute();
      // Cancelled before any answer could come, since the server never replies.
      task.cancel(true);
      assertTrue(task.isCancelled());
      // 4000 ms is longer than the 3000 limit given to this request, so a callback from giving up
      // would have arrived by now.
      Thread.sleep(4000);
      assertFalse(result.isDone(), "a cancelled request reports nothing");
    }
  }
}

package com.torbeto.mobile.ezuc.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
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

import stubserver.StubServer;

/**
 * Job 19/20: HttpRequestUtil (an AsyncTask) over CommonUtil's HTTPS client, as the enterprise
 * number lookup uses it: it reaches a server with a self-signed certificate, and gives up on a
 * server that never answers within the request's time limit.
 */
class HttpsRequestTest {

  private static Context ctx;

  @BeforeAll
  static void open() throws Exception {
    ctx = LocalDataHome.openDatabases();
  }

  @Test
  @Timeout(90)
  void httpsRequest_reachesSelfSignedServerAndGivesUpOnASilentOne() throws Exception {
    StubServer server = new StubServer(null, 0, null);
    server.start();
    try {
      String url = "https://127.0.0.1:" + server.port() + "/ucds/mobileTenant/verifyNo";
      // the number as typed: the client sends it in lower case
      JSONObject answer = new JSONObject(request(ctx, "DEMO", url, 10000));
      assertEquals(0, answer.getInt("returnCode"));
      assertEquals(server.port(), answer.getJSONObject("returnData").getInt("ucrmServerExternalPort"));

      JSONObject unknown = new JSONObject(request(ctx, "nosuchco", url, 10000));
      assertEquals(1, unknown.getInt("returnCode"));
    } finally {
      server.stop();
    }

    try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
      long start = System.currentTimeMillis();
      assertNull(request(ctx, "demo", "https://127.0.0.1:" + silent.getLocalPort() + "/ucds/mobileTenant/verifyNo", 1500),
          "no answer: the listener gets no result");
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
      task.cancel(true);
      assertTrue(task.isCancelled());
      Thread.sleep(4000);
      assertFalse(result.isDone(), "a cancelled lookup reports nothing");
    }
  }

  private static String request(Context ctx, String enterpriseNo, String url, int timeoutMs) throws Exception {
    CompletableFuture<String> result = new CompletableFuture<>();
    new HttpRequestUtil(ctx, enterpriseNo, url, new JSONObject(), null, result::complete, true, timeoutMs).execute();
    String body = result.get(timeoutMs + 15000L, TimeUnit.MILLISECONDS);
    if (body != null) {
      assertNotNull(new JSONObject(body));
    }
    return body;
  }
}

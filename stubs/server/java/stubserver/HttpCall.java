/*
 * Part of the stand-in UC server: one HTTPS request to the server or the directory service
 * (client: CommonUtil.doHttpRequest, HttpRequestUtil, photo and file tasks). Wraps Jetty's core
 * request/response; the raw Jetty objects stay public for handlers that need more (multipart).
 */
package stubserver;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;
import org.json.JSONObject;

public class HttpCall {
  public final Request request;
  public final Response response;
  public final Callback callback;
  public final StubServer server;
  /** path inside the server, e.g. /ucrm/employee/showPhoto */
  public final String path;
  private Map<String, String> query;
  private Map<String, String> form;
  private byte[] body;
  private boolean done;

  HttpCall(StubServer server, Request request, Response response, Callback callback) {
    this.server = server;
    this.request = request;
    this.response = response;
    this.callback = callback;
    this.path = Request.getPathInContext(request);
  }

  public String method() {
    return request.getMethod();
  }

  /** Host name the client used to reach this server (Host header or SNI). */
  public String serverName() {
    return Request.getServerName(request);
  }

  public int serverPort() {
    return Request.getServerPort(request);
  }

  public String header(String name) {
    return request.getHeaders().get(name);
  }

  /** A query parameter, else a form (url-encoded body) parameter; null when absent. */
  public String param(String name) throws IOException {
    if (query == null) {
      query = parse(request.getHttpURI().getQuery());
    }
    if (query.containsKey(name)) {
      return query.get(name);
    }
    if (form == null) {
      String ct = header("Content-Type");
      form = ct != null && ct.toLowerCase().startsWith("application/x-www-form-urlencoded")
          ? parse(new String(body(), StandardCharsets.UTF_8)) : new LinkedHashMap<String, String>();
    }
    return form.get(name);
  }

  /** The whole request body (read once). */
  public byte[] body() throws IOException {
    if (body == null) {
      try (InputStream in = Request.asInputStream(request)) {
        body = in.readAllBytes();
      }
    }
    return body;
  }

  static Map<String, String> parse(String s) {
    Map<String, String> m = new LinkedHashMap<String, String>();
    if (s == null || s.isEmpty()) {
      return m;
    }
    for (String pair : s.split("&")) {
      int eq = pair.indexOf('=');
      String k = eq < 0 ? pair : pair.substring(0, eq);
      String v = eq < 0 ? "" : pair.substring(eq + 1);
      m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
    }
    return m;
  }

  public boolean isDone() {
    return done;
  }

  public void send(int status, String contentType, byte[] bytes) {
    done = true;
    response.setStatus(status);
    response.getHeaders().put(HttpHeader.CONTENT_TYPE, contentType);
    response.getHeaders().put(HttpHeader.CONTENT_LENGTH, bytes.length);
    response.write(true, ByteBuffer.wrap(bytes), callback);
  }

  public void sendJson(JSONObject json) {
    send(200, "application/json;charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
  }

  public void sendText(int status, String text) {
    send(status, "text/html;charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
  }

  /** An image; the type is read off the first bytes (PNG or JPEG). */
  public void sendImage(byte[] bytes) {
    boolean png = bytes.length > 3 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
    send(200, png ? "image/png" : "image/jpeg", bytes);
  }

  public void notFound() {
    sendText(404, "not found");
  }

  public void redirect(String location) {
    done = true;
    Response.sendRedirect(request, response, callback, 302, location, false);
  }
}

/*
 * Stand-in for the UC server (WebSocket commands and events at /ucrm/cmd.ws, HTTPS files under
 * /ucrm) and its directory service (/ucds), which the client reaches on one host and port. Written
 * from the client's code; not the real server. One Jetty server with TLS
 * (self-signed certificate for localhost, stubserver/localhost.p12, password "changeit") binds the
 * loopback address by default.
 *
 * The features are the classes of this package implementing Feature: each registers its commands
 * (action / openAction) and HTTPS paths (route); a later part adds a file, nothing else.
 *
 * Run:  java stubserver.StubServer [--host H] [--port P] [--data seed.json] [--http-port N]
 *       (or -Dstub.host, -Dstub.port, -Dstub.data, -Dstub.httpPort); port 0 = any free port.
 * --http-port opens a plain HTTP connector as well (the client's in-office probe GETs
 * http://<host>:8080/index.jsp and then uses port 8443, so only use it with --port 8443).
 */
package stubserver;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.JarURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.ContextHandler;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeHandler;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {
  private static final String TAG = "StubServer";
  public static final String KEYSTORE = "/stubserver/localhost.p12";
  public static final String KEYSTORE_PASSWORD = "changeit";
  /** Key of the frame obfuscation; must equal the client's WsEncryption key (seed "wsKey" overrides). */
  static final String DEFAULT_WS_KEY = "XOR_KEY_PLACEHOLDER";
  /** The client drops a connection silent for 60 s: send "shb" to any session idle this long. */
  static final long IDLE_PUSH_MS = 40000;

  static final class Registered {
    final Action action;
    final boolean needsLogin;

    Registered(Action action, boolean needsLogin) {
      this.action = action;
      this.needsLogin = needsLogin;
    }
  }

  private final String host;
  private final int port;
  private final int httpPort;
  final State state;
  final Codec codec;
  final Map<String, Registered> actions = new ConcurrentHashMap<String, Registered>();
  private final Map<String, HttpRoute> routes = new TreeMap<String, HttpRoute>();
  private final Set<Session> sessions = new CopyOnWriteArraySet<Session>();
  private final List<Feature> features = new ArrayList<Feature>();
  private Server jetty;
  private ServerConnector httpsConnector;
  private ScheduledExecutorService timer;

  public StubServer(String host, int port, String dataFile) throws Exception {
    this(host, port, -1, dataFile);
  }

  public StubServer(String host, int port, int httpPort, String dataFile) throws Exception {
    this.host = host != null ? host : InetAddress.getLoopbackAddress().getHostAddress();
    this.port = port;
    this.httpPort = httpPort;
    this.state = State.load(dataFile);
    this.codec = new Codec(state.seed().optString("wsKey", DEFAULT_WS_KEY));
    for (Class<?> c : featureClasses()) {
      features.add((Feature) c.getDeclaredConstructor().newInstance());
    }
    // all made first, so feature(...) finds a feature that installs later (login hooks)
    for (Feature f : features) {
      f.install(this);
      log(TAG, "feature " + f.getClass().getSimpleName());
    }
  }

  // ---- registration (used by the features) ----

  /** A command of logged-in clients. */
  public void action(String cmd, Action a) {
    if (actions.put(cmd, new Registered(a, true)) != null) {
      log(TAG, "command registered twice: " + cmd);
    }
  }

  /** A command answered before login too (login.auth, hb). */
  public void openAction(String cmd, Action a) {
    if (actions.put(cmd, new Registered(a, false)) != null) {
      log(TAG, "command registered twice: " + cmd);
    }
  }

  /** An HTTPS path prefix; the longest matching prefix handles a request. */
  public synchronized void route(String pathPrefix, HttpRoute r) {
    routes.put(pathPrefix, r);
  }

  public State state() {
    return state;
  }

  public Codec codec() {
    return codec;
  }

  @SuppressWarnings("unchecked")
  public <T extends Feature> T feature(Class<T> type) {
    for (Feature f : features) {
      if (type.isInstance(f)) {
        return (T) f;
      }
    }
    return null;
  }

  // ---- sessions and events ----

  void sessionOpened(Session s) {
    sessions.add(s);
  }

  void sessionClosed(Session s) {
    sessions.remove(s);
    LoginActions login = feature(LoginActions.class);
    if (login != null) {
      synchronized (state) {
        login.sessionEnded(s);
      }
    }
  }

  /** Logged-in sessions. */
  public List<Session> loggedIn() {
    List<Session> out = new ArrayList<Session>();
    for (Session s : sessions) {
      if (s.isLoggedIn()) {
        out.add(s);
      }
    }
    return out;
  }

  /** Logged-in sessions of one employee (all his devices). */
  public List<Session> sessionsOf(long employeeId) {
    List<Session> out = new ArrayList<Session>();
    for (Session s : sessions) {
      if (s.employeeId != null && s.employeeId == employeeId) {
        out.add(s);
      }
    }
    return out;
  }

  /** Logged-in sessions whose address book holds the employee. */
  public List<Session> sessionsSeeing(long employeeId) throws JSONException {
    List<Session> out = new ArrayList<Session>();
    for (Session s : sessions) {
      if (s.employeeId != null && state.employee(s.employeeId) != null && state.inScope(s.employeeId, employeeId)) {
        out.add(s);
      }
    }
    return out;
  }

  /** A DataChangeEvent body (5.2): type, reason and ids are always strings. */
  public static JSONObject dataChange(String type, String reason, String ids, JSONObject extra) throws JSONException {
    JSONObject d = new JSONObject();
    d.put("type", type);
    d.put("reason", reason == null ? "" : reason);
    d.put("ids", ids == null ? "" : ids);
    if (extra != null) {
      d.put("extra", extra);
    }
    return d;
  }

  /** Sends a DataChangeEvent to the sessions. */
  public void sendDataChange(Iterable<Session> to, String type, String reason, String ids, JSONObject extra) throws JSONException {
    JSONObject d = dataChange(type, reason, ids, extra);
    for (Session s : to) {
      s.event("DataChangeEvent", d);
    }
  }

  // ---- HTTP ----

  private boolean handleHttp(Request request, Response response, Callback callback) {
    HttpCall call = new HttpCall(this, request, response, callback);
    HttpRoute route = null;
    synchronized (this) {
      String best = null;
      for (String prefix : routes.keySet()) {
        if (call.path.startsWith(prefix) && (best == null || prefix.length() > best.length())) {
          best = prefix;
        }
      }
      if (best != null) {
        route = routes.get(best);
      }
    }
    log(TAG, "http " + call.method() + " " + request.getHttpURI().getPathQuery());
    try {
      boolean handled = false;
      if (route != null) {
        handled = route.handle(call);
      }
      if (!handled && !call.isDone()) {
        call.notFound();
      }
    } catch (Exception e) {
      log(TAG, "http " + call.path + " failed: " + e);
      e.printStackTrace();
      if (!call.isDone()) {
        call.sendText(500, String.valueOf(e.getMessage()));
      }
    }
    return true;
  }

  // ---- life cycle ----

  public void start() throws Exception {
    jetty = new Server();
    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (InputStream in = StubServer.class.getResourceAsStream(KEYSTORE)) {
      if (in == null) {
        throw new IllegalStateException(KEYSTORE + " not on the classpath");
      }
      ks.load(in, KEYSTORE_PASSWORD.toCharArray());
    }
    SslContextFactory.Server ssl = new SslContextFactory.Server();
    ssl.setKeyStore(ks);
    ssl.setKeyStorePassword(KEYSTORE_PASSWORD);
    HttpConfiguration httpsConfig = new HttpConfiguration();
    SecureRequestCustomizer secure = new SecureRequestCustomizer();
    // clients reach the server by IP address or by any name of this machine
    secure.setSniHostCheck(false);
    httpsConfig.addCustomizer(secure);
    httpsConnector = new ServerConnector(jetty, new SslConnectionFactory(ssl, "http/1.1"),
        new HttpConnectionFactory(httpsConfig));
    httpsConnector.setHost(host);
    httpsConnector.setPort(port);
    jetty.addConnector(httpsConnector);
    if (httpPort >= 0) {
      ServerConnector http = new ServerConnector(jetty);
      http.setHost(host);
      http.setPort(httpPort);
      jetty.addConnector(http);
    }

    ContextHandler context = new ContextHandler("/");
    WebSocketUpgradeHandler ws = WebSocketUpgradeHandler.from(jetty, context, container -> {
      container.setIdleTimeout(Duration.ofMinutes(10));
      // one client message is one frame (photos travel inside the JSON): allow large frames
      container.setMaxTextMessageSize(64L * 1024 * 1024);
      container.setMaxFrameSize(64L * 1024 * 1024);
      container.addMapping("/ucrm/cmd.ws", (rq, rs, cb) -> new Session(this, rq.getHeaders().get("Accept-Language")));
    });
    ws.setHandler(new Handler.Abstract() {
      @Override
      public boolean handle(Request request, Response response, Callback callback) {
        return handleHttp(request, response, callback);
      }
    });
    context.setHandler(ws);
    jetty.setHandler(context);
    jetty.start();

    timer = Executors.newSingleThreadScheduledExecutor(r -> {
      Thread t = new Thread(r, "stub-server-keepalive");
      t.setDaemon(true);
      return t;
    });
    timer.scheduleAtFixedRate(this::keepAlive, 10, 10, TimeUnit.SECONDS);
    log(TAG, "listening on https://" + host + ":" + port() + " (wss /ucrm/cmd.ws)"
        + (httpPort >= 0 ? " and http port " + httpPort : ""));
  }

  private void keepAlive() {
    long now = System.currentTimeMillis();
    for (Session s : sessions) {
      if (now - s.lastSent >= IDLE_PUSH_MS) {
        try {
          s.event("shb", null);
        } catch (Exception e) {
          log(TAG, "keep-alive failed: " + e);
        }
      }
    }
  }

  public void stop() throws Exception {
    if (timer != null) {
      timer.shutdownNow();
    }
    if (jetty != null) {
      jetty.stop();
    }
    feature(SipRegistrar.class).close();
  }

  /** The bound HTTPS/WSS port (the real one when started with port 0). */
  public int port() {
    return httpsConnector.getLocalPort();
  }

  public String host() {
    return host;
  }

  /** "host:port" as the client's IP mode and directory list take it. */
  public String hostPort() {
    return (host.contains(":") ? "[" + host + "]" : host) + ":" + port();
  }

  // ---- feature discovery ----

  /** Every concrete class of this package implementing Feature, by name. */
  static List<Class<?>> featureClasses() throws Exception {
    List<String> names = new ArrayList<String>();
    URL self = StubServer.class.getResource("StubServer.class");
    if ("jar".equals(self.getProtocol())) {
      JarURLConnection conn = (JarURLConnection) self.openConnection();
      try (JarFile jar = conn.getJarFile()) {
        Enumeration<JarEntry> en = jar.entries();
        while (en.hasMoreElements()) {
          String n = en.nextElement().getName();
          if (n.startsWith("stubserver/") && n.endsWith(".class") && n.indexOf('/', 11) < 0) {
            names.add(n.substring(11, n.length() - 6));
          }
        }
      }
    } else {
      File dir = new File(self.toURI()).getParentFile();
      String[] files = dir.list();
      for (String n : files == null ? new String[0] : files) {
        if (n.endsWith(".class")) {
          names.add(n.substring(0, n.length() - 6));
        }
      }
    }
    Collections.sort(names);
    List<Class<?>> out = new ArrayList<Class<?>>();
    for (String n : names) {
      if (n.contains("$")) {
        continue;
      }
      Class<?> c = Class.forName("stubserver." + n);
      if (Feature.class.isAssignableFrom(c) && !c.isInterface()
          && !java.lang.reflect.Modifier.isAbstract(c.getModifiers())) {
        out.add(c);
      }
    }
    return out;
  }

  static void log(String tag, String msg) {
    System.out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " [" + tag + "] " + msg);
  }

  public static void main(String[] args) throws Exception {
    String host = System.getProperty("stub.host");
    int port = Integer.parseInt(System.getProperty("stub.port", "8443"));
    int httpPort = Integer.parseInt(System.getProperty("stub.httpPort", "-1"));
    String data = System.getProperty("stub.data");
    for (int i = 0; i + 1 < args.length; i += 2) {
      switch (args[i]) {
        case "--host": host = args[i + 1]; break;
        case "--port": port = Integer.parseInt(args[i + 1]); break;
        case "--http-port": httpPort = Integer.parseInt(args[i + 1]); break;
        case "--data": data = args[i + 1]; break;
        default: throw new IllegalArgumentException("unknown option " + args[i]);
      }
    }
    StubServer server = new StubServer(host, port, httpPort, data);
    server.start();
    JSONObject t = server.state.tenant;
    log(TAG, "enterprise number \"" + t.optString("no") + "\" of " + t.optString("name")
        + "; client trust store: -Djavax.net.ssl.trustStore=<stubs/server/resources>" + KEYSTORE
        + " -Djavax.net.ssl.trustStorePassword=" + KEYSTORE_PASSWORD);
    Thread.currentThread().join();
  }
}

// Stand-in for the pjsua2 binding (org.pjsip.pjsua2, the Java binding of the PJSIP library). Not part of the
// binding's API: the state the native library keeps (accounts, calls, log writer), the event thread every
// callback comes on, the media clock of the recorders, the loopback "SIP transport" and the link to the registrar.
package org.pjsip.pjsua2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

/**
 * Ringing the client: transportCreate opens a TCP port on 127.0.0.1 (system property
 * "pjsua2.stub.port" if set, 0 = any free port; else the transport config's port; a free port if
 * that one is taken) and logs it through the LogWriter as "SIP transport ... listening on
 * 127.0.0.1:PORT". Each line "INVITE <number> [BL_INFO [BL_RULE_INFO [BL_PATTERN]]]" sent there
 * (values without spaces) becomes an incoming INVITE from that number to the first registered
 * account; BL_INFO defaults to "BL_CALLER_EXT=<number>", the other two to empty. The reply line is
 * "180 Ringing <Call-ID>", or "480 ..." with no registered account, or "400 ...".
 *
 * The registrar (the PBX; the stand-in server's SipRegistrar): registering opens a TCP connection
 * to the host and port of the account's registrar URI and sends "REGISTER <user> <transport port>
 * <expiry>" (answer "200 REGISTER <expiry>"); each call is told there: "INVITE <Call-ID> <number>",
 * "200 <Call-ID>" when an incoming call is answered, "BYE <Call-ID>" when a call ends. From there
 * come "INVITE <number> ..." lines (taken as on the transport port, answered on the connection),
 * "180 <Call-ID>" (the callee rings: the outgoing call waits for "200 <Call-ID>" to connect) and
 * "BYE <Call-ID>" (the PBX ended the call).
 */
final class Stack {
  static final Object LOCK = new Object();

  private static final ScheduledExecutorService events = Executors.newSingleThreadScheduledExecutor(
      r -> daemon(r, "pjsua2-events"));
  private static final ScheduledExecutorService mediaClock = Executors.newSingleThreadScheduledExecutor(
      r -> daemon(r, "pjsua2-media-clock"));
  private static final List<AudioMediaRecorder> recorders = new CopyOnWriteArrayList<>();
  private static boolean mediaClockStarted;

  // Guarded by LOCK.
  private static Endpoint endpoint;
  private static boolean started;
  private static int generation;
  private static LogWriter writer;
  private static ServerSocket transport;
  private static final List<Account> accounts = new ArrayList<>();
  private static final Map<Integer, Call> calls = new HashMap<>();
  private static final Map<Integer, String> pendingIncoming = new HashMap<>();
  private static final Map<Account, PrintWriter> registrars = new HashMap<>();
  private static int nextAccountId;
  private static int nextCallId;

  private Stack() {
  }

  private static Thread daemon(Runnable r, String name) {
    Thread t = new Thread(r, name);
    t.setDaemon(true);
    return t;
  }

  /** Runs r on the event thread after delayMs, unless the library is destroyed or re-created first. */
  static void post(Runnable r, long delayMs) {
    final int gen;
    synchronized (LOCK) {
      gen = generation;
    }
    // Every callback runs later on this one thread; in pjsua2 some callbacks, such as the CALLING
    // state during makeCall, come inside the calling method.
    events.schedule(() -> {
      synchronized (LOCK) {
        if (gen != generation) {
          return;
        }
      }
      try {
        r.run();
      } catch (Throwable t) {
        t.printStackTrace();
      }
    }, delayMs, TimeUnit.MILLISECONDS);
  }

  /**
   * Every message goes to the writer, whatever the levels in LogConfig; pjsua2 passes on only
   * lines at or below the configured level.
   */
  static void log(String msg) {
    LogWriter w;
    synchronized (LOCK) {
      w = writer;
    }
    if (w != null) {
      try {
        w.write(new LogEntry(msg));
      } catch (Throwable t) {
        t.printStackTrace();
      }
    }
  }

  static String token() {
    return Long.toHexString(ThreadLocalRandom.current().nextLong() & Long.MAX_VALUE);
  }

  // Endpoint

  static void check(Endpoint ep) throws Exception {
    synchronized (LOCK) {
      if (endpoint != ep) {
        throw new Exception("Library not created (PJ_EINVALIDOP)");
      }
    }
  }

  /** A new endpoint replaces one that was never destroyed. */
  static void libCreate(Endpoint ep) {
    Endpoint old;
    synchronized (LOCK) {
      old = endpoint;
    }
    if (old != null && old != ep) {
      libDestroy(old);
    }
    synchronized (LOCK) {
      endpoint = ep;
      started = false;
      generation++;
    }
  }

  static void libInit(Endpoint ep, EpConfig cfg) throws Exception {
    synchronized (LOCK) {
      check(ep);
      writer = cfg.getLogConfig().writer;
    }
  }

  static int transportCreate(Endpoint ep, TransportConfig cfg) throws Exception {
    check(ep);
    // The transport type is ignored: the listener is always plain TCP on loopback, and transport
    // id 0 is always returned, while pjsua2 opens a transport of the requested type and returns
    // its own id.
    int port = Integer.getInteger("pjsua2.stub.port", (int) cfg.port);
    ServerSocket server;
    try {
      server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    } catch (IOException e) {
      server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    }
    synchronized (LOCK) {
      if (endpoint != ep || transport != null) {
        server.close();
        throw new Exception("Transport already created (PJ_EEXISTS)");
      }
      transport = server;
    }
    ServerSocket listening = server;
    daemon(() -> accept(listening), "pjsua2-transport").start();
    log("SIP transport (pjsua2 stand-in) listening on 127.0.0.1:" + server.getLocalPort()
        + "; send a line \"INVITE <number>\" there to ring");
    return 0;
  }

  static void libStart(Endpoint ep) throws Exception {
    List<Account> toRegister;
    synchronized (LOCK) {
      check(ep);
      started = true;
      toRegister = new ArrayList<>(accounts);
    }
    for (Account acc : toRegister) {
      post(() -> regState(acc, true), 100);
    }
  }

  /**
   * Live calls end with DISCONNECTED and registered accounts get an unregistration (expiry 0),
   * on the calling thread; pending events are dropped.
   */
  static void libDestroy(Endpoint ep) {
    List<Call> live;
    List<Account> registered = new ArrayList<>();
    ServerSocket server;
    synchronized (LOCK) {
      if (endpoint != ep) {
        return;
      }
      generation++;
      live = new ArrayList<>(calls.values());
      for (Account acc : accounts) {
        if (acc.registered) {
          acc.registered = false;
          registered.add(acc);
        }
      }
      server = transport;
      transport = null;
    }
    List<PrintWriter> links;
    try {
      if (server != null) {
        server.close();
      }
    } catch (IOException ignore) {
    }
    for (Call call : live) {
      call.disconnect();
    }
    for (Account acc : registered) {
      acc.onRegState(new OnRegStateParam(200, "OK", 0));
    }
    synchronized (LOCK) {
      links = new ArrayList<>(registrars.values());
      registrars.clear();
    }
    for (PrintWriter link : links) {
      link.close();
    }
    synchronized (LOCK) {
      accounts.clear();
      calls.clear();
      pendingIncoming.clear();
      writer = null;
      started = false;
      endpoint = null;
    }
  }

  // Accounts

  static void addAccount(Account acc, AccountConfig cfg) throws Exception {
    boolean register;
    synchronized (LOCK) {
      if (endpoint == null) {
        throw new Exception("Library not created (PJ_EINVALIDOP)");
      }
      if (acc.id >= 0 || acc.deleted) {
        throw new Exception("Account already created (PJ_EEXISTS)");
      }
      acc.id = nextAccountId++;
      acc.idUri = cfg.idUri;
      acc.registrarUri = cfg.regConfig.registrarUri;
      acc.regTimeoutSec = cfg.regConfig.timeoutSec > 0 ? cfg.regConfig.timeoutSec : 300;
      accounts.add(acc);
      register = started;
    }
    if (register) {
      post(() -> regState(acc, true), 200);
    }
  }

  static void setRegistration(Account acc, boolean renew) throws Exception {
    synchronized (LOCK) {
      if (!accounts.contains(acc)) {
        throw new Exception("Invalid account (PJ_EINVAL)");
      }
    }
    post(() -> regState(acc, renew), 100);
  }

  static void removeAccount(Account acc) {
    PrintWriter link;
    synchronized (LOCK) {
      acc.deleted = true;
      accounts.remove(acc);
      link = registrars.remove(acc);
    }
    if (link != null) {
      link.close();
    }
  }

  /** Sends the registration to the registrar; its answer comes to registered(). */
  private static void regState(Account acc, boolean register) {
    int port;
    synchronized (LOCK) {
      if (acc.deleted || !accounts.contains(acc)) {
        return;
      }
      port = transport == null ? 0 : transport.getLocalPort();
    }
    // idUri is "sip:user@host:port;transport=tls"
    String user = acc.idUri.replaceFirst("^sips?:", "").replaceFirst("@.*$", "");
    if (!connectRegistrar(acc) || !toRegistrar(acc, "REGISTER " + user + " " + port + " " + (register ? acc.regTimeoutSec : 0))) {
      log("sip_reg: " + acc.idUri + ": registrar " + acc.registrarUri + " unreachable, status=503 (Service Unavailable)");
      acc.onRegState(new OnRegStateParam(503, "Service Unavailable", 0));
    }
  }

  private static void registered(Account acc, int code, long expiry) {
    synchronized (LOCK) {
      if (acc.deleted || !accounts.contains(acc)) {
        return;
      }
      acc.registered = code == 200 && expiry > 0;
    }
    log("sip_reg: " + acc.idUri + (code != 200 ? ": registration failed, status=" + code
        : expiry > 0 ? ": registration success, status=200 (OK), will expire in " + expiry + " seconds"
        : ": unregistration success"));
    // Every code other than 200 gets the reason "Not Found"; pjsua2 passes on the registrar's own
    // reason phrase.
    acc.onRegState(new OnRegStateParam(code, code == 200 ? "OK" : "Not Found", expiry));
  }

  /** Connects to the host and port of the account's registrar URI "sip:host:port;transport=tls" unless linked. */
  private static boolean connectRegistrar(Account acc) {
    synchronized (LOCK) {
      if (registrars.containsKey(acc)) {
        return true;
      }
    }
    String hostPort = acc.registrarUri.replaceFirst("^sips?:", "").replaceFirst(";.*$", "");
    int colon = hostPort.lastIndexOf(':');
    Socket s = new Socket();
    try {
      s.connect(new InetSocketAddress(hostPort.substring(0, colon), Integer.parseInt(hostPort.substring(colon + 1))), 2000);
      PrintWriter out = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8);
      BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
      synchronized (LOCK) {
        registrars.put(acc, out);
      }
      daemon(() -> fromRegistrar(acc, s, in, out), "pjsua2-registrar").start();
      return true;
    } catch (IOException | RuntimeException e) {
      try {
        s.close();
      } catch (IOException ignore) {
      }
      return false;
    }
  }

  /** Sends a line to the account's registrar; false when not linked. */
  static boolean toRegistrar(Account acc, String line) {
    PrintWriter link;
    synchronized (LOCK) {
      link = registrars.get(acc);
    }
    if (link == null) {
      return false;
    }
    synchronized (link) {
      link.print(line + "\r\n");
      link.flush();
    }
    return true;
  }

  private static void fromRegistrar(Account acc, Socket s, BufferedReader in, PrintWriter out) {
    try (Socket socket = s) {
      String line;
      while ((line = in.readLine()) != null) {
        String[] parts = line.trim().split("\\s+");
        if (parts.length < 2) {
          continue;
        }
        if ("INVITE".equalsIgnoreCase(parts[0])) {
          toRegistrar(acc, invite(parts, s.getPort()));
        } else if ("REGISTER".equals(parts[1])) {
          int code = Integer.parseInt(parts[0]);
          long expiry = parts.length > 2 ? Long.parseLong(parts[2]) : 0;
          post(() -> registered(acc, code, expiry), 0);
        } else {
          Call call = null;
          synchronized (LOCK) {
            for (Call c : calls.values()) {
              if (c.callIdString.equals(parts[1])) {
                call = c;
              }
            }
          }
          if (call != null) {
            Call c = call;
            post(() -> c.fromRegistrar(parts[0]), 0);
          }
        }
      }
    } catch (IOException | RuntimeException ignore) {
    }
    synchronized (LOCK) {
      registrars.remove(acc, out);
    }
  }

  // Calls

  static int addCall(Call call, Account acc) throws Exception {
    if (!started || acc == null || !accounts.contains(acc)) {
      throw new Exception("Library not started or account not created (PJ_EINVALIDOP)");
    }
    // Call ids keep growing and the number of calls has no limit; pjsua2 takes ids from slots
    // below its maximum call count and reuses them.
    int id = nextCallId++;
    calls.put(id, call);
    return id;
  }

  /** Binds a new Call to a pending incoming call id; returns its Call-ID or null. */
  static String bindIncoming(Call call, int id) {
    String callId = pendingIncoming.remove(id);
    if (callId != null) {
      calls.put(id, call);
    }
    return callId;
  }

  static void removeCall(int id, Call call) {
    calls.remove(id, call);
  }

  // Media clock

  static void addRecorder(AudioMediaRecorder recorder) {
    recorders.add(recorder);
    synchronized (LOCK) {
      if (!mediaClockStarted) {
        mediaClockStarted = true;
        mediaClock.scheduleAtFixedRate(() -> {
          long now = System.nanoTime();
          for (AudioMediaRecorder r : recorders) {
            r.tick(now);
          }
        }, 20, 20, TimeUnit.MILLISECONDS);
      }
    }
  }

  static void removeRecorder(AudioMediaRecorder recorder) {
    recorders.remove(recorder);
  }

  // Loopback transport

  private static void accept(ServerSocket server) {
    while (!server.isClosed()) {
      try {
        Socket socket = server.accept();
        daemon(() -> serve(socket), "pjsua2-transport-conn").start();
      } catch (IOException e) {
        return;
      }
    }
  }

  private static void serve(Socket socket) {
    try (Socket s = socket;
         BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
         PrintWriter out = new PrintWriter(s.getOutputStream(), true, StandardCharsets.UTF_8)) {
      String line;
      while ((line = in.readLine()) != null) {
        String[] parts = line.trim().split("\\s+");
        if (parts[0].isEmpty()) {
          continue;
        }
        out.print(invite(parts, s.getPort()) + "\r\n");
        out.flush();
      }
    } catch (IOException ignore) {
    }
  }

  /** An "INVITE <number> [BL_INFO [BL_RULE_INFO [BL_PATTERN]]]" line; returns the reply line. */
  private static String invite(String[] parts, int remotePort) {
    if (parts.length < 2 || parts.length > 5 || !"INVITE".equalsIgnoreCase(parts[0])) {
      return "400 Bad Request (expected: INVITE <number> [BL_INFO [BL_RULE_INFO [BL_PATTERN]]])";
    }
    return ring(parts[1], parts.length > 2 ? parts[2] : "BL_CALLER_EXT=" + parts[1],
        parts.length > 3 ? parts[3] : "", parts.length > 4 ? parts[4] : "", remotePort);
  }

  private static String ring(String number, String blInfo, String blRuleInfo, String blPattern, int remotePort) {
    Account acc = null;
    int id;
    String callId;
    synchronized (LOCK) {
      // The first registered account takes the call whatever the number; pjsua2 picks the account
      // that matches the request URI.
      for (Account a : accounts) {
        if (a.registered) {
          acc = a;
          break;
        }
      }
      if (acc == null) {
        return "480 Temporarily Unavailable (no registered account)";
      }
      id = nextCallId++;
      callId = token();
      pendingIncoming.put(id, callId);
    }
    // idUri is "sip:user@host:port;transport=tls"
    String target = acc.idUri.replaceFirst("^sips?:", "").replaceFirst(";.*$", "");
    String host = target.substring(target.indexOf('@') + 1).replaceFirst(":.*$", "");
    String msg = "INVITE sip:" + target + ";transport=tls SIP/2.0\r\n"
        + "Via: SIP/2.0/TCP 127.0.0.1:" + remotePort + ";rport;branch=z9hG4bK" + token() + "\r\n"
        + "From: \"" + number + "\" <sip:" + number + "@" + host + ">;tag=" + token() + "\r\n"
        + "To: <sip:" + target + ">\r\n"
        + "Call-ID: " + callId + "\r\n"
        + "CSeq: 1 INVITE\r\n"
        + "Contact: <sip:" + number + "@127.0.0.1:" + remotePort + ";transport=tcp>\r\n"
        + "BL_INFO: " + blInfo + "\r\n"
        + "BL_RULE_INFO: " + blRuleInfo + "\r\n"
        + "BL_PATTERN: " + blPattern + "\r\n"
        + "Content-Length: 0\r\n"
        + "\r\n";
    Account account = acc;
    post(() -> {
      log("RX " + msg.length() + " bytes Request msg INVITE/cseq=1 from tcp:127.0.0.1:" + remotePort + ":\n" + msg);
      account.onIncomingCall(new OnIncomingCallParam(id, new SipRxData("Request msg INVITE/cseq=1", msg)));
    }, 0);
    return "180 Ringing " + callId;
  }
}

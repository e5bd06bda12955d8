/*
 * All state is static: registerInstance sets serverSocket once under the class lock, and a daemon
 * thread in listen accepts one connection at a time and passes a matching line to fireNewInstance.
 * fireNewInstance calls whichever listener was set last through the volatile field. The listener
 * may be set before or after registration, but a notice that arrives while none is set is dropped.
 */
package com.torbeto.ezuc.client;

import com.torbeto.ezuc.client.util.simulate.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Keeps the application to one running instance per user session. The first instance listens on
 * a fixed loopback port; a later start finds the port taken, tells the first instance about itself
 * and is told to exit. The first instance then hands the news to its listener.
 */
public class ApplicationInstanceManager {

  private static final String TAG = ApplicationInstanceManager.class.getSimpleName();

  /** Loopback port held by the running instance. */
  public static final int SINGLE_INSTANCE_NETWORK_SOCKET = 44331;

  /** Line a new instance sends to the running one. */
  public static final String SINGLE_INSTANCE_SHARED_KEY = "$$NewInstance$$";

  private static volatile ApplicationInstanceListener subListener;

  private static ServerSocket serverSocket;

  /**
   * @return true when this is the only instance (go on starting), false when another instance is
   *     running and has been told (this one should exit)
   */
  public static synchronized boolean registerInstance() {
    // A second call in the same process finds the socket already held and again reports this as
    // the only instance.
    if (serverSocket != null) {
      return true;
    }
    InetAddress loopback = InetAddress.getLoopbackAddress();
    try {
      ServerSocket socket = new ServerSocket();
      // Set before bind, because the option only has a defined effect when set before binding.
      socket.setReuseAddress(true);
      // Bound to loopback only, so other machines cannot reach the port; the backlog of 10 bounds
      // how many notices can queue.
      socket.bind(new InetSocketAddress(loopback, SINGLE_INSTANCE_NETWORK_SOCKET), 10);
      // Assigned before the thread starts, because listen reads serverSocket once when it begins.
      serverSocket = socket;
      Log.d(TAG, "Listening for application instances on socket " + SINGLE_INSTANCE_NETWORK_SOCKET);
      Thread instanceListenerThread = new Thread(ApplicationInstanceManager::listen, "ApplicationInstanceListener");
      // Daemon, so the blocked accept never keeps the JVM alive after the rest of the application
      // exits.
      instanceListenerThread.setDaemon(true);
      instanceListenerThread.start();
      return true;
    } catch (BindException e) {
      Log.d(TAG, "Port is already taken.  Notifying first instance.");
      // BindException means something already holds the port; it is taken to be the first instance
      // and sent the key line.
      try (Socket clientSocket = new Socket(loopback, SINGLE_INSTANCE_NETWORK_SOCKET)) {
        OutputStream out = clientSocket.getOutputStream();
        // The trailing newline ends the line that readLine on the other side waits for.
        out.write((SINGLE_INSTANCE_SHARED_KEY + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
        Log.d(TAG, "Successfully notified first instance.");
        return false;
      } catch (IOException e1) {
        // The port is held by something that does not answer: do not block this start.
        Log.e(TAG, "Error connecting to local port for single instance notification", e1);
        return true;
      }
    } catch (IOException e) {
      Log.e(TAG, "Unable to open single instance socket", e);
      // Any other I/O failure also lets this start go on, just without the single-instance check.
      return true;
    }
  }

  public static void setApplicationInstanceListener(ApplicationInstanceListener listener) {
    subListener = listener;
  }

  private static void listen() {
    // Read once; the loop ends only when this socket is closed.
    ServerSocket socket = serverSocket;
    while (!socket.isClosed()) {
      try (Socket client = socket.accept()) {
        // A client that connects but sends nothing frees the loop after 5 seconds, because
        // readLine then throws SocketTimeoutException.
        client.setSoTimeout(5000);
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
        String message = in.readLine();
        // Any other text, or end of stream (null), is ignored.
        if (SINGLE_INSTANCE_SHARED_KEY.equals(message)) {
          Log.d(TAG, "Shared key matched - new application instance found");
          fireNewInstance();
        }
      } catch (IOException e) {
        // Once the socket is closed, an exception from accept is the normal way the loop ends, so
        // it is not logged.
        if (!socket.isClosed()) {
          Log.e(TAG, "Shared key read error", e);
        }
      }
    }
  }

  private static void fireNewInstance() {
    // The volatile field is read once, so a listener cleared between the null test and the call is
    // never called as null.
    ApplicationInstanceListener listener = subListener;
    if (listener != null) {
      listener.newInstanceCreated();
    }
  }
}

/*
 * Part of the stand-in UC server (client: WebAgent / CommandResultHandler). One feature area of the
 * server (login, directory, chat, ...). StubServer finds every class of this package that
 * implements Feature and calls install once at start: a feature registers its WebSocket actions
 * with server.action(...) and its HTTPS paths with server.route(...), keeping its own in-memory
 * data.
 */
package stubserver;

public interface Feature {
  void install(StubServer server);
}

/*
 * Part of the stand-in UC server: the handler of one WebSocket command ("cmd" of the client's
 * ActionObj). It answers through the Request (ok / fail / reply) and may push events to sessions.
 */
package stubserver;

public interface Action {
  void handle(Request req) throws Exception;
}

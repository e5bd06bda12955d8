/*
 * Part of the stand-in UC server: the handler of one HTTPS path prefix (/ucrm/..., /ucds/...,
 * /index.jsp). Returns false to let the server answer 404.
 */
package stubserver;

public interface HttpRoute {
  boolean handle(HttpCall call) throws Exception;
}

/*
 * Stand-in for the UC server's chat file transfer over HTTPS (client: FileTransferConnection,
 * DownloadFileTask, LoadImagePanel): GET /ucrm/fileTransfer/uploadFile is the
 * client's check (200 for a logged-in access key), the multipart POST stores the "upload" part
 * (image, video, document, voice) and answers {"downloadURL"}, and that URL serves the bytes back.
 * Thumbnails travel inside the chat send (fileContent) and are kept with the message (ChatActions).
 */
package stubserver;

import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

public class FileRoutes implements Feature {
  private static final String TAG = "FileRoutes";
  static final String UPLOAD = "/ucrm/fileTransfer/uploadFile";
  static final String DOWNLOAD = "/ucrm/fileTransfer/downloadFile/";

  /** One uploaded file. */
  static final class StoredFile {
    long id;
    long ownerId;
    String name;
    byte[] bytes;
  }

  /** One part of a multipart body. */
  static final class Part {
    String name;
    String fileName;
    byte[] bytes;
  }

  private StubServer server;
  private final Map<Long, StoredFile> files = new TreeMap<Long, StoredFile>();
  private long nextId = 1;

  @Override
  public void install(StubServer server) {
    this.server = server;
    server.route(UPLOAD, this::upload);
    server.route(DOWNLOAD, this::download);
  }

  /** The logged-in session the access key names, or null. */
  private Session session(String accessKey) {
    LoginActions login = server.feature(LoginActions.class);
    return login == null ? null : login.sessionByAccessKey(accessKey);
  }

  private boolean upload(HttpCall call) throws Exception {
    if (!UPLOAD.equals(call.path)) {
      return false;
    }
    if ("GET".equals(call.method())) {
      if (session(call.param("accessKey")) == null) {
        call.sendText(403, "access key not logged in");
      } else {
        call.sendText(200, "OK");
      }
      return true;
    }
    String ct = call.header("Content-Type");
    Map<String, Part> parts = ct == null ? null : parse(call.body(), ct);
    Part upload = parts == null ? null : parts.get("upload");
    Part key = parts == null ? null : parts.get("accessKey");
    Session s = key == null ? null : session(new String(key.bytes, StandardCharsets.UTF_8).trim());
    JSONObject r = new JSONObject();
    if (s == null) {
      r.put("returnCode", 403).put("returnInfo", "access key not logged in");
    } else if (upload == null || upload.fileName == null) {
      r.put("returnCode", 1).put("returnInfo", "no upload part");
    } else {
      StoredFile f = new StoredFile();
      synchronized (server.state()) {
        f.id = nextId++;
        f.ownerId = s.employeeId();
        f.name = upload.fileName.isEmpty() ? "file" : upload.fileName;
        f.bytes = upload.bytes;
        files.put(f.id, f);
      }
      String host = call.serverName();
      String hostPort = (host.contains(":") ? "[" + host + "]" : host) + ":" + call.serverPort();
      r.put("returnCode", 0);
      r.put("downloadURL", "https://" + hostPort + DOWNLOAD + f.id + "/"
          + URLEncoder.encode(f.name, StandardCharsets.UTF_8).replace("+", "%20"));
      StubServer.log(TAG, "file " + f.id + " \"" + f.name + "\" " + f.bytes.length + " bytes from " + f.ownerId);
    }
    call.sendJson(r);
    return true;
  }

  private boolean download(HttpCall call) throws Exception {
    String rest = call.path.substring(DOWNLOAD.length());
    int slash = rest.indexOf('/');
    StoredFile f;
    try {
      long id = Long.parseLong(slash < 0 ? rest : rest.substring(0, slash));
      synchronized (server.state()) {
        f = files.get(id);
      }
    } catch (NumberFormatException e) {
      return false;
    }
    if (f == null) {
      return false;
    }
    String type = URLConnection.guessContentTypeFromName(f.name);
    call.send(200, type == null ? "application/octet-stream" : type, f.bytes);
    return true;
  }

  // ---- multipart/form-data ----

  /** The parts by name; null when the content type carries no boundary. */
  static Map<String, Part> parse(byte[] body, String contentType) {
    String boundary = null;
    for (String p : contentType.split(";")) {
      p = p.trim();
      if (p.toLowerCase().startsWith("boundary=")) {
        boundary = p.substring(9).replace("\"", "");
      }
    }
    if (boundary == null) {
      return null;
    }
    byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
    Map<String, Part> parts = new LinkedHashMap<String, Part>();
    int pos = indexOf(body, delim, 0);
    while (pos >= 0) {
      int start = pos + delim.length;
      if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
        break;
      }
      start += 2; // CRLF after the delimiter
      int next = indexOf(body, delim, start);
      if (next < 0) {
        break;
      }
      int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
      if (headEnd < 0 || headEnd > next) {
        break;
      }
      String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
      int dataEnd = next - 2; // CRLF before the next delimiter
      Part part = new Part();
      part.bytes = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, dataEnd));
      for (String line : head.split("\r\n")) {
        if (line.toLowerCase().startsWith("content-disposition:")) {
          part.name = attribute(line, "name");
          part.fileName = attribute(line, "filename");
        }
      }
      if (part.name != null) {
        parts.put(part.name, part);
      }
      pos = next;
    }
    return parts;
  }

  /** name="value" (or filename*=UTF-8''value) of a header line, or null. */
  private static String attribute(String line, String name) {
    for (String p : line.split(";")) {
      p = p.trim();
      if (p.startsWith(name + "*=")) {
        String v = p.substring(name.length() + 2);
        int q = v.indexOf("''");
        return URLDecoder.decode(q < 0 ? v : v.substring(q + 2), StandardCharsets.UTF_8);
      }
      if (p.startsWith(name + "=")) {
        String v = p.substring(name.length() + 1);
        return v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2 ? v.substring(1, v.length() - 1) : v;
      }
    }
    return null;
  }

  static int indexOf(byte[] data, byte[] pat, int from) {
    outer:
    for (int i = Math.max(0, from); i <= data.length - pat.length; i++) {
      for (int j = 0; j < pat.length; j++) {
        if (data[i + j] != pat[j]) {
          continue outer;
        }
      }
      return i;
    }
    return -1;
  }
}

// Stand-in for the network, which can't be had here: one HTTP server on 127.0.0.1 (an ephemeral
// port) and a URLStreamHandlerFactory that sends every http(s)://HOST/PATH?QUERY the app opens to
// http://127.0.0.1:PORT/HOST/PATH?QUERY. Each host is answered by a registered Host handler. Tests
// and the start call install(); the app's code knows nothing of it.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Network {

  /** Answers the requests for one host. */
  public interface Host {

    /** path starts with "/"; query holds the decoded parameters; null answers 404. */
    Reply answer(String method, String path, Map<String, String> query, Map<String, String> headers) throws IOException;
  }

  /** One answer: status, content type, body and, when not 0, its Last-Modified time. */
  public static final class Reply {

    final int status;
    final String type;
    final byte[] body;
    final long modified;

    public Reply(int status, String type, byte[] body, long modified) {
      this.status = status;
      this.type = type;
      this.body = body;
      this.modified = modified;
    }

    public static Reply text(String type, String body) {
      return new Reply(200, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8), 0);
    }
  }

  private static final Map<String, Host> hosts = new ConcurrentHashMap<>();
  private static HttpServer server;
  static int port;

  private Network() {
  }

  public static synchronized void install() {
    if (server != null) {
      return;
    }
    try {
      server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    server.createContext("/", Network::serve);
    server.start();
    port = server.getAddress().getPort();
    // https URLs are answered over plain http on the loopback port with no TLS, unlike a real
    // server.
    URL.setURLStreamHandlerFactory(protocol -> "http".equals(protocol) || "https".equals(protocol) ? new URLStreamHandler() {
      @Override
      protected URLConnection openConnection(URL url) {
        return new LocalConnection(url);
      }
    } : null);
    DataServer.register();
    Feeds.register();
  }

  public static void register(String host, Host handler) {
    hosts.put(host, handler);
  }

  private static void serve(HttpExchange exchange) throws IOException {
    try {
      String raw = exchange.getRequestURI().getRawPath();
      int slash = raw.indexOf('/', 1);
      String host = slash < 0 ? raw.substring(1) : raw.substring(1, slash);
      String path = slash < 0 ? "/" : URLDecoder.decode(raw.substring(slash), StandardCharsets.UTF_8);
      Map<String, String> query = new LinkedHashMap<>();
      String rawQuery = exchange.getRequestURI().getRawQuery();
      if (rawQuery != null) {
        for (String pair : rawQuery.split("&")) {
          int eq = pair.indexOf('=');
          query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
              eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
      }
      Map<String, String> headers = new LinkedHashMap<>();
      exchange.getRequestHeaders().forEach((key, values) -> headers.put(key.toLowerCase(), values.get(0)));
      Host handler = hosts.get(host);
      Reply reply = handler == null ? null : handler.answer(exchange.getRequestMethod(), path, query, headers);
      // A host with no registered handler answers 404 here rather than the request reaching that
      // host.
      if (reply == null) {
        reply = new Reply(404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8), 0);
      }
      if (reply.modified != 0) {
        exchange.getResponseHeaders().set("Last-Modified", DataServer.httpDate(reply.modified));
      }
      exchange.getResponseHeaders().set("Content-Type", reply.type);
      if ("HEAD".equals(exchange.getRequestMethod())) {
        exchange.getResponseHeaders().set("Content-Length", Integer.toString(reply.body.length));
        exchange.sendResponseHeaders(reply.status, -1);
      } else {
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
          out.write(reply.body);
        }
      }
    } catch (RuntimeException | IOException e) {
      byte[] body = e.toString().getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(500, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    } finally {
      exchange.close();
    }
  }

  static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    in.transferTo(out);
    return out.toByteArray();
  }
}

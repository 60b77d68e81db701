// Stand-in for the platform's HttpURLConnection, part of the network stand-in (Network): it
// speaks plain HTTP/1.0 to the local server, asking for /HOST/PATH?QUERY of the app's URL.
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class LocalConnection extends HttpURLConnection {

  private final Map<String, String> request = new LinkedHashMap<>();
  private final List<String[]> response = new ArrayList<>();
  private byte[] body;

  LocalConnection(URL url) {
    super(url);
  }

  @Override
  public void setRequestProperty(String key, String value) {
    request.put(key, value);
  }

  @Override
  public void addRequestProperty(String key, String value) {
    // Unlike HttpURLConnection, which keeps every value added for a key, a second value here
    // replaces the first.
    request.put(key, value);
  }

  @Override
  public String getRequestProperty(String key) {
    return request.get(key);
  }

  /**
   * Unlike the platform class, this never sends a request body, since getOutputStream is not
   * overridden and throws as in URLConnection, and it never follows redirects; the whole reply is
   * read here and the socket closed.
   */
  @Override
  public void connect() throws IOException {
    if (connected) {
      return;
    }
    try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), Network.port)) {
      if (getReadTimeout() > 0) {
        socket.setSoTimeout(getReadTimeout());
      }
      StringBuilder head = new StringBuilder(method).append(" /").append(url.getHost())
          .append(url.getPath().isEmpty() ? "/" : url.getPath());
      if (url.getQuery() != null) {
        head.append('?').append(url.getQuery());
      }
      head.append(" HTTP/1.0\r\nHost: 127.0.0.1\r\n");
      for (Map.Entry<String, String> entry : request.entrySet()) {
        head.append(entry.getKey()).append(": ").append(entry.getValue()).append("\r\n");
      }
      OutputStream out = socket.getOutputStream();
      out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
      out.flush();
      InputStream in = new BufferedInputStream(socket.getInputStream());
      String status = readLine(in);
      responseCode = Integer.parseInt(status.split(" ")[1]);
      responseMessage = status.substring(status.indexOf(' ', status.indexOf(' ') + 1) + 1);
      response.add(new String[] {null, status});
      for (String line; !(line = readLine(in)).isEmpty(); ) {
        int colon = line.indexOf(':');
        response.add(new String[] {line.substring(0, colon).trim(), line.substring(colon + 1).trim()});
      }
      body = "HEAD".equals(method) ? new byte[0] : Network.readAll(in);
    }
    connected = true;
  }

  private static String readLine(InputStream in) throws IOException {
    StringBuilder line = new StringBuilder();
    for (int c; (c = in.read()) != '\n'; ) {
      if (c == -1) {
        break;
      }
      if (c != '\r') {
        line.append((char) c);
      }
    }
    return line.toString();
  }

  @Override
  public int getResponseCode() throws IOException {
    connect();
    return responseCode;
  }

  @Override
  public InputStream getInputStream() throws IOException {
    connect();
    if (responseCode >= 400) {
      throw responseCode == 404 ? new FileNotFoundException(url.toString()) : new IOException("Server returned HTTP response code: " + responseCode + " for URL: " + url);
    }
    return new ByteArrayInputStream(body);
  }

  @Override
  public InputStream getErrorStream() {
    return connected && responseCode >= 400 ? new ByteArrayInputStream(body) : null;
  }

  @Override
  public String getHeaderField(String name) {
    try {
      connect();
    } catch (IOException e) {
      return null;
    }
    for (int i = response.size() - 1; i > 0; i--) {
      if (response.get(i)[0].equalsIgnoreCase(name)) {
        return response.get(i)[1];
      }
    }
    return null;
  }

  @Override
  public String getHeaderFieldKey(int n) {
    return getHeaderField(n) == null ? null : response.get(n)[0];
  }

  @Override
  public String getHeaderField(int n) {
    try {
      connect();
    } catch (IOException e) {
      return null;
    }
    return n < response.size() ? response.get(n)[1] : null;
  }

  @Override
  public void disconnect() {
  }

  @Override
  public boolean usingProxy() {
    return false;
  }
}

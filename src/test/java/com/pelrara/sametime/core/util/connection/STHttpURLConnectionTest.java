/*
 * Starts a fresh loopback HTTP/1.0 peer for each test. The peer records every request (headers, a
 * blank line, then the body) in a queue and answers 404 for /missing and 200 with body hello
 * otherwise. The tests check how STHttpURLConnection builds GET, POST and proxy request lines, how
 * it uses the URL's default port, and how it parses the status, headers and body. They also check
 * what it keeps after a 404.
 */
package com.pelrara.sametime.core.util.connection;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class STHttpURLConnectionTest {

  private ServerSocket m_server;
  /**
   * Passes the request text from the peer thread to the test thread, which polls with a timeout.
   */
  private final BlockingQueue<String> m_requests = new LinkedBlockingQueue<>();

  /** A loopback HTTP peer: records each request and answers 404 for /missing, else 200. */
  @Before
  public void startPeer() throws Exception {
    m_server = SocketConnectionTest.listen();
    // Serves one connection at a time and loops until stopPeer closes the server, which makes
    // accept throw and ends the thread through the catch.
    Thread peer = new Thread(() -> {
      try {
        while (true) {
          try (Socket s = m_server.accept()) {
            // ISO-8859-1 maps each byte to one char, so the Content-Length in bytes equals the
            // chars to read.
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "ISO-8859-1"));
            StringBuilder request = new StringBuilder();
            int length = 0;
            // The headers end at the first empty line, or at end of stream.
            for (String line; (line = in.readLine()) != null && !line.isEmpty(); ) {
              request.append(line).append('\n');
              // "Content-Length:" is 15 characters, so "Content-Length: 7" leaves " 7", which is
              // trimmed to 7.
              if (line.startsWith("Content-Length:"))
                length = Integer.parseInt(line.substring(15).trim());
            }
            char[] body = new char[length];
            // A single read may return fewer chars, so this loops until the whole body is in.
            for (int n = 0; n < length; n += in.read(body, n, length - n));
            m_requests.add(request.append('\n').append(body).toString());
            // The spaces around /missing match only the path in the request line.
            boolean missing = request.indexOf(" /missing ") > 0;
            OutputStream out = s.getOutputStream();
            // The reply has no Content-Length, so the body ends when the try block closes the
            // socket.
            out.write(((missing ? "HTTP/1.0 404 Not Found" : "HTTP/1.0 200 OK")
                + "\r\nContent-Type: text/plain\r\n\r\nhello").getBytes("ISO-8859-1"));
          }
        }
      } catch (Exception closed) {
      }
    });
    // Daemon, so a peer still blocked in accept never holds the JVM open.
    peer.setDaemon(true);
    peer.start();
  }

  @After
  public void stopPeer() throws Exception {
    // Closing the server ends the peer thread's accept loop.
    m_server.close();
  }

  private STHttpURLConnection connection(URL url, String proxyHost, int proxyPort) {
    return new STHttpURLConnection(url, proxyHost, proxyPort, new ConnectionInitializer("127.0.0.1"));
  }

  private static String readAll(InputStream in) throws Exception {
    return new String(in.readAllBytes(), "ISO-8859-1");
  }

  @Test
  public void getWithoutExplicitPortParsesStatusHeadersAndBody() throws Exception {
    // Port -1 makes the URL fall back to this handler's default port, which is the peer's port, so
    // the test shows that the default port is used. openConnection is never called here.
    URL url = new URL("http", "127.0.0.1", -1, "/page", new URLStreamHandler() {
      protected URLConnection openConnection(URL u) { return null; }
      protected int getDefaultPort() { return m_server.getLocalPort(); }
    });
    STHttpURLConnection http = connection(url, null, 0);
    InputStream body = http.getInputStream();

    assertEquals(200, http.getResponseCode());
    // The mixed-case name still finds Content-Type, so header lookup is expected to ignore case.
    assertEquals("text/plain", http.getHeaderField("CONTENT-type"));
    assertEquals("hello", readAll(body));
    // Without a proxy, the request line carries only the path.
    assertTrue(m_requests.poll(5, TimeUnit.SECONDS).startsWith("GET /page HTTP/1.0\n"));
  }

  @Test
  public void postSendsTheBodyAndKeepsTheResponseCode() throws Exception {
    STHttpURLConnection http = connection(new URL("http://127.0.0.1:" + m_server.getLocalPort() + "/form"), null, 0);
    http.setDoOutput(true);
    OutputStream out = http.getOutputStream();
    out.write("a=1&b=2".getBytes());
    // The flush is expected to send the POST with the 7 body bytes written so far.
    out.flush();

    assertEquals("hello", readAll(http.getInputStream()));
    assertEquals(200, http.getResponseCode());
    String request = m_requests.poll(5, TimeUnit.SECONDS);
    assertTrue(request.startsWith("POST /form HTTP/1.0\n"));
    // "a=1&b=2" is 7 bytes.
    assertTrue(request.contains("Content-Length: 7\n"));
    assertTrue(request.endsWith("\n\na=1&b=2"));
  }

  @Test
  public void proxyGetsTheWholeUrl() throws Exception {
    String url = "http://localhost:" + m_server.getLocalPort() + "/via";
    // The peer also acts as the proxy, so its port is given twice.
    STHttpURLConnection http = connection(new URL(url), "127.0.0.1", m_server.getLocalPort());
    http.getInputStream();

    assertEquals(200, http.getResponseCode());
    // Through a proxy, the request line carries the whole URL, including host localhost and the
    // port.
    assertTrue(m_requests.poll(5, TimeUnit.SECONDS).startsWith("GET " + url + " HTTP/1.0\n"));
  }

  @Test
  public void notFoundFailsTheInputStreamAndLeavesTheCodeAndNoHeaders() throws Exception {
    STHttpURLConnection http = connection(new URL("http://127.0.0.1:" + m_server.getLocalPort() + "/missing"), null, 0);
    try {
      http.getInputStream();
      fail("404 is not a body");
    } catch (IOException expected) {
    }

    assertEquals(404, http.getResponseCode());
    // After a 404, the code is kept, but no header is.
    assertNull(http.getHeaderField("Content-Type"));
  }
}

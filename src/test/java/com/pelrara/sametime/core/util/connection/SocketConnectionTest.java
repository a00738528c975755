/*
 * Tests SocketConnection, SocketSender and ConnectionInitializer over real loopback sockets. A
 * local ServerSocket plays the peer: the test opens the connection through ConnectionInitializer,
 * accepts it on the server side, and then reads and writes on the accepted socket. A Recorder
 * listener collects what the connection delivers and counts close reports. Several tests change
 * process-wide state that outlives them: session helpers from STSessionHelperMgr, the
 * StatisticsManager switch and StaticProps flags.
 */
package com.pelrara.sametime.core.util.connection;

import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;

import com.pelrara.sametime.core.comparch.STSessionHelperMgr;
import com.pelrara.sametime.core.util.StaticProps;
import com.pelrara.sametime.statisticsmanager.StatisticsManager;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.junit.Test;

public class SocketConnectionTest {

  /** Records what a connection hands its listener. */
  static class Recorder implements ConnectionListener {
    /**
     * Holds every delivered byte in arrival order; guarded by the Recorder's monitor together with
     * chunkSizes, because dataReceived and await are both synchronized.
     */
    final ByteArrayOutputStream received = new ByteArrayOutputStream();
    final List<Integer> chunkSizes = new ArrayList<>();
    final AtomicInteger closes = new AtomicInteger();
    /**
     * Released on the first close report, so a test can wait for the close with a timeout instead
     * of polling closes.
     */
    final CountDownLatch closed = new CountDownLatch(1);
    /**
     * Records which thread reported the close so a test can join it; volatile so the test thread
     * sees the write.
     */
    volatile Thread receiverThread;

    /**
     * Synchronized so that the write and notifyAll pair with the wait loop in await.
     */
    public synchronized void dataReceived(byte[] data) {
      received.write(data, 0, data.length);
      chunkSizes.add(data.length);
      notifyAll();
    }

    /**
     * Counts every call, which lets a test assert that the listener heard of a close exactly once.
     */
    public void connectionClosed() {
      receiverThread = Thread.currentThread();
      closes.incrementAndGet();
      closed.countDown();
    }

    /**
     * Waits in 100 ms slices until at least bytes have arrived or about 5 s have passed, then
     * returns whatever is there; a short result fails the assertion instead of hanging, and
     * await(8) after two 4-byte chunks returns as soon as the size reaches 8.
     */
    synchronized String await(int bytes) throws InterruptedException {
      long end = System.currentTimeMillis() + 5000;
      while (received.size() < bytes && System.currentTimeMillis() < end)
        wait(100);
      return received.toString();
    }
  }

  static ServerSocket listen() throws IOException {
    return new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
  }

  /**
   * Sets the listener before openConnection, so it is in place when the connection starts.
   */
  static SocketConnection open(ServerSocket server, Recorder recorder) throws IOException {
    SocketConnection connection = new SocketConnection(server.getLocalPort(), 5000);
    connection.setConnectionListener(recorder);
    new ConnectionInitializer("127.0.0.1").openConnection(connection);
    return connection;
  }

  static byte[] read(Socket peer, int bytes) throws IOException {
    byte[] data = new byte[bytes];
    // readFully blocks until every byte has arrived; the 5 s timeout turns a missing write into a
    // SocketTimeoutException instead of a hung test.
    peer.setSoTimeout(5000);
    new DataInputStream(peer.getInputStream()).readFully(data);
    return data;
  }

  @Test
  public void opensSendsReceivesAndCloses() throws Exception {
    try (ServerSocket server = listen()) {
      Recorder recorder = new Recorder();
      SocketConnection connection = new SocketConnection(server.getLocalPort(), 5000);
      connection.setConnectionListener(recorder);
      // With 4 bytes per read, the 8 bytes the peer sends below are expected as two chunks of 4.
      connection.setBytesToReceive(4);
      new ConnectionInitializer("127.0.0.1").openConnection(connection);
      Socket peer = server.accept();

      // Priorities 1 and 9 are queued back to back, and the assertion accepts either order on the
      // wire.
      connection.sendMessage("low!".getBytes(), (byte) 1);
      connection.sendMessage("high".getBytes(), (byte) 9);
      String sent = new String(read(peer, 8));
      assertTrue(sent, sent.equals("low!high") || sent.equals("highlow!"));

      peer.getOutputStream().write("pong1234".getBytes());
      assertEquals("pong1234", recorder.await(8));
      assertEquals(List.of(4, 4), recorder.chunkSizes);

      connection.close();
      assertTrue(recorder.closed.await(5, TimeUnit.SECONDS));
      // A read of -1 means the peer reached end of stream, so closing the connection closed its
      // socket.
      assertEquals(-1, peer.getInputStream().read());
      assertEquals(1, recorder.closes.get());
    }
  }

  @Test
  public void connectTriesEachAddressInOrderAndBindsLocally() throws Exception {
    try (ServerSocket server = listen()) {
      int localPort;
      // Binds a port and releases it at once, so localPort is very likely free for the connection
      // to bind to.
      try (ServerSocket free = new ServerSocket(0)) {
        localPort = free.getLocalPort();
      }
      // "multihost" is 127.0.0.2, where nothing listens, then 127.0.0.1 (src/test/resources/hosts);
      // the constructor's host wins over the initializer's.
      SocketConnection connection = new SocketConnection("multihost", server.getLocalPort(), 5000,
          InetAddress.getByName("127.0.0.1"), localPort);
      // A .invalid name never resolves, so a successful open shows that this host was not used.
      new ConnectionInitializer("nohost.invalid").openConnection(connection);
      assertEquals(localPort, server.accept().getPort());
      connection.close();

      SocketConnection firstOnly = new SocketConnection("multihost", server.getLocalPort(), 5000);
      firstOnly.setTryAllIps(false);
      try {
        new ConnectionInitializer(null).openConnection(firstOnly);
        fail("127.0.0.2 refuses");
      } catch (IOException expected) {
      }
    }
  }

  @Test
  public void connectTimeoutClosesTheSocketThatArrivesLater() throws Exception {
    // A backlog of 1 with no accept lets the queue of pending connections fill up.
    try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
      List<Socket> fillers = new ArrayList<>();
      try {
        // Connects fillers until one times out after 300 ms, the sign that further connects now
        // hang.
        while (true) {
          Socket filler = new Socket();
          filler.connect(new InetSocketAddress("127.0.0.1", server.getLocalPort()), 300);
          fillers.add(filler);
        }
      } catch (SocketTimeoutException backlogFull) {
      }
      SocketConnection connection = new SocketConnection(server.getLocalPort(), 500);
      long start = System.currentTimeMillis();
      try {
        new ConnectionInitializer("127.0.0.1").openConnection(connection);
        fail("the peer never answers");
      } catch (IOException expected) {
      }
      // The open gave up only after at least the 500 ms connect timeout.
      assertTrue(System.currentTimeMillis() - start >= 500);

      // Accepting the fillers frees the backlog, so the attempt the connection abandoned completes
      // and arrives last; reading -1 from it shows it was closed.
      for (int i = 0; i < fillers.size(); i++)
        server.accept();
      server.setSoTimeout(10000);
      Socket late = server.accept();
      late.setSoTimeout(5000);
      assertEquals(-1, late.getInputStream().read());
    }
  }

  @Test
  public void peerCloseStopsBothThreadsAndTellsTheListenerOnce() throws Exception {
    try (ServerSocket server = listen()) {
      Recorder recorder = new Recorder();
      SocketConnection connection = open(server, recorder);
      // Taken before the peer closes, while the connection still holds its sender.
      Thread sender = connection.m_sender.m_thread;
      // Closing the accepted socket at once gives the connection's reader end of stream.
      server.accept().close();

      assertTrue(recorder.closed.await(5, TimeUnit.SECONDS));
      recorder.receiverThread.join(5000);
      sender.join(5000);
      assertFalse(recorder.receiverThread.isAlive());
      assertFalse(sender.isAlive());
      assertEquals(1, recorder.closes.get());
    }
  }

  @Test
  public void stopBetweenTheLoopCheckAndTheWaitStillEndsTheSender() throws Exception {
    try (ServerSocket server = listen(); Socket socket = new Socket("127.0.0.1", server.getLocalPort())) {
      SocketSender sender = new SocketSender(socket);
      Socket peer = server.accept();
      Thread thread;
      // Holding the sender's monitor until the started thread shows BLOCKED places stopSender
      // before that thread can reach its wait.
      synchronized (sender) {
        sender.startSender();
        thread = sender.m_thread;
        while (thread.getState() != Thread.State.BLOCKED)
          Thread.sleep(5);
        sender.stopSender();
      }
      thread.join(5000);
      assertFalse(thread.isAlive());
      peer.setSoTimeout(5000);
      // A stopped sender leaves its socket closed, which the peer sees as end of stream.
      assertEquals(-1, peer.getInputStream().read());
    }
  }

  @Test
  public void keepAliveProbeFindsADeadPeerExceptForServerApps() throws Exception {
    // Runs only where StaticProps reports Linux or macOS.
    assumeTrue(StaticProps.m_bLinuxOS || StaticProps.m_bMacOS || StaticProps.m_bMacOSX);
    // Marks the session named "server app" as a server app; appConnection joins that session
    // through setSessionName.
    STSessionHelperMgr.getInstance().getSTSessionHelper("server app").setServerApp(true);
    ServerSocket clientServer = listen();
    ServerSocket appServer = listen();
    Recorder client = new Recorder();
    Recorder app = new Recorder();
    SocketConnection clientConnection = open(clientServer, client);
    SocketConnection appConnection = new SocketConnection(appServer.getLocalPort(), 5000);
    appConnection.setSessionName("server app");
    appConnection.setConnectionListener(app);
    new ConnectionInitializer("127.0.0.1").openConnection(appConnection);
    Socket clientPeer = clientServer.accept();
    Socket appPeer = appServer.accept();

    // A probe of the single byte 7 every 100 ms; reading three of them shows the probe repeats.
    clientConnection.setKeepAliveParams(100, new byte[] {7});
    appConnection.setKeepAliveParams(100, new byte[] {7});
    assertArrayEquals(new byte[] {7, 7, 7}, read(clientPeer, 3));

    // with the listening sockets gone, the probe fails; a server app makes none
    clientServer.close();
    appServer.close();
    assertTrue(client.closed.await(5, TimeUnit.SECONDS));
    // The server-app connection keeps sending probes and is never reported closed.
    assertArrayEquals(new byte[] {7, 7, 7, 7, 7, 7}, read(appPeer, 6));
    assertEquals(0, app.closes.get());
    appConnection.close();
  }

  @Test
  public void localAddressFallsBackToServerPovThenDefaultAndInfoTellsIPv6() throws Exception {
    try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getByName("::1"))) {
      // An address from a documentation-only range, so it cannot be this machine's own.
      InetAddress pov = InetAddress.getByName("192.0.2.7");
      STSessionHelperMgr.getInstance().getSTSessionHelper("pov").setServerPovIp(pov);
      SocketConnection connection = new SocketConnection("::1", server.getLocalPort(), 5000);
      connection.setSessionName("pov");
      new ConnectionInitializer(null).openConnection(connection);

      ConnectionInfo info = connection.getConnectionInfo();
      assertEquals(server.getLocalPort(), info.getPort());
      assertEquals("TCP", info.getTransport());
      // The connection was made to the IPv6 address ::1.
      assertTrue(info.usesNgIpFormat());

      // the socket's own address, ::1, is loopback and not valid
      assertEquals(pov, connection.getLocalAddress());
      // Clearing the session's address makes the next lookup fall back further.
      STSessionHelperMgr.getInstance().getSTSessionHelper("pov").setServerPovIp(null);
      // the test hosts file does not name this machine, so the default is the loopback fallback
      assertEquals(InetAddress.getLoopbackAddress(), connection.getLocalAddress());
      connection.close();
    }
  }

  @Test
  public void statisticsCountQueuePutsAndGetsWhileOn() throws Exception {
    StatisticsManager stats = StatisticsManager.instance();
    StatisticsManager.CounterAdd put = stats.getCounterAdd("TOOLKIT_SOCKET_SENDER_QUEUE_PUT");
    StatisticsManager.CounterAdd get = stats.getCounterAdd("TOOLKIT_SOCKET_SENDER_QUEUE_GET");
    final List<String> traced = new ArrayList<>();
    Handler handler = new Handler() {
      public synchronized void publish(LogRecord record) { traced.add(record.getMessage()); }
      public void flush() {}
      public void close() {}
    };
    Logger.getLogger("stjavatk.CoreStatistics").addHandler(handler);
    try (ServerSocket server = listen()) {
      SocketConnection connection = open(server, new Recorder());
      Socket peer = server.accept();

      // Enabled after the connection opens, and the baseline totals are read after that, so only
      // the three sends below count.
      stats.setEnabled(true);
      StaticProps.m_statisticsTraceEnabled = true;
      long puts = put.getTotal();
      long gets = get.getTotal();
      for (int i = 0; i < 3; i++)
        connection.sendMessage(new byte[] {1}, (byte) 0);
      // Reading all three bytes means the sender has taken each message off the queue before the
      // totals are checked.
      read(peer, 3);
      assertEquals(puts + 3, put.getTotal());
      assertEquals(gets + 3, get.getTotal());
      synchronized (handler) {
        // Three messages give six trace records, one for each put and one for each get.
        assertEquals(6, traced.size());
      }

      stats.setEnabled(false);
      StaticProps.m_statisticsTraceEnabled = false;
      for (int i = 0; i < 3; i++)
        connection.sendMessage(new byte[] {1}, (byte) 0);
      read(peer, 3);
      // While statistics are off, the totals stay where they were.
      assertEquals(puts + 3, put.getTotal());
      assertEquals(gets + 3, get.getTotal());
      connection.close();
    } finally {
      // Removes the handler so later logging on this shared logger is not captured.
      Logger.getLogger("stjavatk.CoreStatistics").removeHandler(handler);
    }
  }
}

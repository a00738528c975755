/*
 * Runs a SocketConnection against a loopback echo peer: the peer thread writes back each byte it
 * reads. The main thread waits on two latches: one for two received chunks and one for the close
 * callback. It then prints the connection settings, closes, and joins the echo thread.
 */
import com.pelrara.sametime.core.util.connection.ConnectionInfo;
import com.pelrara.sametime.core.util.connection.ConnectionInitializer;
import com.pelrara.sametime.core.util.connection.ConnectionListener;
import com.pelrara.sametime.core.util.connection.SocketConnection;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;

/** Opens a SocketConnection to an echo peer on loopback, sends two messages and closes. */
public class ConnectionExample {
  public static void main(String[] args) throws Exception {
    // Port 0 lets the system pick a free port; the backlog is 50.
    final ServerSocket peer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    Thread echo = new Thread(() -> {
      try (Socket s = peer.accept()) {
        InputStream in = s.getInputStream();
        OutputStream out = s.getOutputStream();
        // The peer echoes and flushes one byte at a time until read returns -1, which happens once
        // the connection closes.
        for (int b; (b = in.read()) != -1; out.flush())
          out.write(b);
      } catch (Exception e) {
        e.printStackTrace();
      }
    });
    echo.start();

    final CountDownLatch echoed = new CountDownLatch(2);
    final CountDownLatch closed = new CountDownLatch(1);
    SocketConnection connection = new SocketConnection(peer.getLocalPort(), 5000);
    // Each message is 5 bytes, so the two chunks of 5 bytes match the latch count of 2.
    connection.setBytesToReceive(5);
    connection.setConnectionListener(new ConnectionListener() {
      public void dataReceived(byte[] data) {
        System.out.println("echoed: " + new String(data));
        echoed.countDown();
      }
      public void connectionClosed() {
        System.out.println("connection closed");
        closed.countDown();
      }
    });
    // Waits up to the 5000 ms given at construction and throws an IOException on timeout.
    new ConnectionInitializer("127.0.0.1").openConnection(connection);

    connection.sendMessage("hello".getBytes(), (byte) 1);
    connection.sendMessage("world".getBytes(), (byte) 2);
    echoed.await();

    ConnectionInfo info = connection.getConnectionInfo();
    System.out.println("connection info: port " + info.getPort() + ", transport " + info.getTransport()
        + ", IPv6 " + info.usesNgIpFormat());
    System.out.println("local address: " + connection.getLocalAddress());

    connection.close();
    closed.await();
    // The echo thread can only finish after close, when its read hits end of stream.
    echo.join();
    peer.close();
  }
}

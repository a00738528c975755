package com.pelrara.sametime.core.util.connection;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <P>
 * Opens Connections, to the default host unless the Connection has a host of its own,
 * and gives up after the Connection's connect timeout.
 */
public class ConnectionInitializer {

  /** The host used for connections that have none */
  private String m_host;

  /** Logging */
  private Logger m_logger = Logger.getLogger("com.pelrara.sametime.core.util.connection");

  /**
   * @param host the default host
   */
  public ConnectionInitializer(String host) {
    m_host = host;
  }

  /**
   * Opens the connection. On timeout the connection is closed and an IOException thrown;
   * a failure to open reaches the caller.
   */
  public void openConnection(final Connection connection) throws IOException {
    // A one-slot array, because the Runnable can only capture final locals. It is read only after
    // the opener has ended, and join makes the opener's write visible here.
    final Throwable[] failure = new Throwable[1];
    Thread opener = new Thread(new Runnable() {
      public void run() {
        try {
          // A host set on the Connection takes precedence over m_host.
          connection.initializeConnection(m_host, ConnectionInitializer.this);
        } catch (Throwable ex) {
          // Catches Throwable, so Errors and unchecked exceptions also reach the caller below.
          failure[0] = ex;
        }
      }
    }, "ConnectionInitializer " + m_host);
    // A daemon, so an opener still stuck after the timeout does not keep the JVM alive.
    opener.setDaemon(true);
    opener.start();
    try {
      opener.join(connection.getConnectTimeout());
    } catch (InterruptedException ex) {
      connection.close();
      throw new InterruptedIOException("Interrupted while connecting");
    }
    // Still alive means the timeout passed. close sets m_isStopped, so the opener can give up.
    if (opener.isAlive()) {
      if (m_logger.isLoggable(Level.FINER))
        m_logger.logp(Level.FINER, getClass().getName(), "openConnection", "Connect timed out: " + connection);
      connection.close();
      throw new IOException("Connect timed out after " + connection.getConnectTimeout() + " ms");
    }
    // An IOException passes through as it is. Anything else is wrapped.
    if (failure[0] instanceof IOException)
      throw (IOException) failure[0];
    if (failure[0] != null)
      throw new IOException("Couldn't connect", failure[0]);
  }
}

package com.pelrara.sametime.core.util.connection;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <P>
 * A Connection to a host. A Sender writes the queued messages and a Receiver hands
 * the data read to the ConnectionListener. A Connection is opened by a
 * ConnectionInitializer.
 */
public abstract class Connection {

  /** The Sender that writes the queued messages */
  protected Sender              m_sender = null;

  /** The Receiver that reads the incoming data */
  protected Receiver            m_receiver = null;

  /** The name of the session this connection belongs to */
  protected String              m_sessionName = null;

  /** Set by close(), read by the thread that opens the connection */
  protected volatile boolean    m_isStopped = false;

  /** The host to connect to */
  private String                m_host = null;

  /** How long the ConnectionInitializer waits for the connection to open, in millis */
  private long                  m_connectTimeout;

  /** Hears the incoming data and the close of this connection */
  private ConnectionListener    m_listener = null;

  /** Logging */
  private Logger m_logger = Logger.getLogger("com.pelrara.sametime.core.util.connection");

  /**
   * Creates a connection that is not open yet.
   *
   * @param connectTimeout how long opening may take, in millis (0 waits forever)
   */
  public Connection(long connectTimeout) {
    // 0 waits forever because ConnectionInitializer hands it to Thread.join, where 0 means no
    // limit.
    m_connectTimeout = connectTimeout;
  }

  /**
   * Opens the connection to the host, creating its Sender and Receiver.
   *
   * @param host the default host, used when none was set
   * @param initializer the connection initializer instance
   */
  protected abstract void initializeConnection(String host, ConnectionInitializer initializer) throws IOException;

  /** Returns the host to connect to, or null when none was set. */
  public String getHost() {
    return m_host;
  }

  /** Sets the host to connect to. */
  public void setHost(String host) {
    m_host = host;
  }

  /** Returns how long opening may take, in millis. */
  public long getConnectTimeout() {
    return m_connectTimeout;
  }

  /** Sets the name of the session this connection belongs to. Call it before opening. */
  public void setSessionName(String sessionName) {
    m_sessionName = sessionName;
  }

  /** Sets the listener that hears the incoming data and the close of this connection. */
  public void setConnectionListener(ConnectionListener listener) {
    m_listener = listener;
  }

  /**
   * Queues a message on the Sender of this open connection.
   *
   * @param data the message
   * @param priority the larger, the sooner it is sent
   */
  public void sendMessage(byte[] data, byte priority) {
    // Only after opening. m_sender is set by initializeConnection, and calling this before then
    // throws a NullPointerException.
    m_sender.queueMessage(data, priority);
  }

  /**
   * Sets the keepalive of this open connection: the packet is sent whenever rate millis
   * pass with nothing queued.
   */
  public void setKeepAliveParams(long rate, byte[] packet) {
    // Only after opening, as with sendMessage.
    m_sender.setKeepAliveParams(rate, packet);
  }

  /** Sets the number of bytes that the Receiver hands on at a time. */
  public void setBytesToReceive(int bytes) {
    // Only after opening. m_receiver is null until initializeConnection runs.
    m_receiver.setBytesToReceive(bytes);
  }

  /** Closes this connection. It may be called before or while the connection opens. */
  public void close() {
    if (m_logger.isLoggable(Level.FINER))
      m_logger.logp(Level.FINER, getClass().getName(), "close", toString());
    // Set first, so the opening thread can see the stop even when the Sender and Receiver don't
    // exist yet.
    m_isStopped = true;
    // Either may still be null when close comes before or during opening.
    if (m_receiver != null)
      m_receiver.stopReceiver();
    if (m_sender != null)
      m_sender.stopSender();
  }

  /** Called by the Receiver with the data it read. */
  void onReceive(byte[] data) {
    // With no listener, the data is dropped.
    if (m_listener != null)
      m_listener.dataReceived(data);
  }

  /** Called once by the Receiver when it stops: stops the Sender and tells the listener. */
  void onReceiverStopped() {
    // Once the read side has stopped, writing stops too, so neither half outlives the other.
    if (m_sender != null)
      m_sender.stopSender();
    if (m_listener != null)
      m_listener.connectionClosed();
  }

  /** Returns the default local address of this machine. */
  public InetAddress getLocalAddress() {
    try {
      // May query the name service. When it fails, loopback is returned instead of an exception.
      return InetAddress.getLocalHost();
    } catch (UnknownHostException ex) {
      if (m_logger.isLoggable(Level.FINER))
        m_logger.logp(Level.FINER, getClass().getName(), "getLocalAddress", "No local host address, using loopback", ex);
      return InetAddress.getLoopbackAddress();
    }
  }
}

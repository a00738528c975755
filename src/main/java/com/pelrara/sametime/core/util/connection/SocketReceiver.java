package com.pelrara.sametime.core.util.connection;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <P>
 * This is the Receiver class used by the SocketConnection. It reads from the socket.
 */
class SocketReceiver extends Receiver {

  /** The socket we read from */
  private Socket          m_socket;

  /** The socket's input stream */
  private DataInputStream m_inStream;

  /** Logging */
  private Logger m_logger = Logger.getLogger("stjavatk.SocketReceiver");

  /**
   * Creates a receiver that reads from the given socket for the given connection.
   */
  protected SocketReceiver(Socket socket, Connection connection) throws IOException {
    super(connection);
    m_socket = socket;
    // Throws when the socket is already closed, so no receiver is made.
    m_inStream = new DataInputStream(socket.getInputStream());
  }

  /** Nothing to do here! We handle everything in the constructor. */
  protected void initialize() {
  }

  /** Closes the socket. */
  protected void cleanup() {
    try {
      // Also reached from interruptReading. Closing an already closed socket does nothing.
      m_socket.close();
    } catch (IOException ex) {
      if (m_logger.isLoggable(Level.FINER))
        m_logger.logp(Level.FINER, getClass().getName(), "cleanup", "couldn't close socket", ex);
    }
  }

  /** Fills the buffer, or throws an EOFException at the end of the stream. */
  protected void receive(byte[] b) throws IOException {
    // Blocks until b is full, so each chunk is b.length bytes. An end of stream part way through
    // throws, and the partial bytes are lost.
    m_inStream.readFully(b);
  }

  /** Closing the socket unblocks a read. */
  protected void interruptReading() {
    // Closing the socket makes a blocked readFully throw a SocketException.
    cleanup();
  }
}

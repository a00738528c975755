package com.pelrara.sametime.core.util.connection;

/**
 * Hears what happens on a Connection.
 */
public interface ConnectionListener {

  /**
   * Called with each chunk of data that the connection received. The array is reused
   * for the next chunk: it is valid during this call only.
   */
  void dataReceived(byte[] data);

  /** Called once when the connection is closed, by either end. */
  void connectionClosed();
}

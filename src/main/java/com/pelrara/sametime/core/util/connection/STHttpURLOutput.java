package com.pelrara.sametime.core.util.connection;

import java.io.ByteArrayOutputStream;

/**
 * Buffers the body of an STHttpURLConnection request, and sends the request when
 * flushed or closed.
 */
class STHttpURLOutput extends ByteArrayOutputStream {

  /** The connection that sends the request */
  private STHttpURLConnection m_connection;

  STHttpURLOutput(STHttpURLConnection connection) {
    m_connection = connection;
  }

  /** Sends the request with the body written so far. */
  public void flush() {
    // Sends the whole body written so far, not just what came after the last flush.
    m_connection.send(buf, count);
  }

  /** Sends the request with the body written so far. */
  public void close() {
    // Closing sends the request exactly as a flush does.
    flush();
  }
}

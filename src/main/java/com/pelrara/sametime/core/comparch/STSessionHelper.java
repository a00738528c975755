package com.pelrara.sametime.core.comparch;

import java.net.InetAddress;

/**
 * What the connection layer needs to know of a session.
 */
public class STSessionHelper {

  /** Our address as the server sees it */
  private volatile InetAddress m_serverPovIp = null;

  /** Whether the session belongs to a server application */
  private volatile boolean m_serverApp = false;

  /** Returns our address as the server sees it, or null when not known. */
  public InetAddress getServerPovIp() {
    // The fields are volatile, so a value set on one thread is seen by the next read on any other
    // without a lock.
    return m_serverPovIp;
  }

  /** Sets our address as the server sees it. */
  public void setServerPovIp(InetAddress serverPovIp) {
    // Null means the address is not known.
    m_serverPovIp = serverPovIp;
  }

  /** Returns whether the session belongs to a server application. */
  public boolean isServerApp() {
    return m_serverApp;
  }

  /** Sets whether the session belongs to a server application. */
  public void setServerApp(boolean serverApp) {
    m_serverApp = serverApp;
  }
}

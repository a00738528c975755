package com.pelrara.sametime.core.util.connection;

/**
 * The settings a Connection was made with.
 */
public class ConnectionInfo {

  /**
   * The fields have no setters. The constructor sets each of them once, and they don't change
   * afterwards.
   */
  private int     m_type;
  private int     m_port;
  private String  m_proxyHost;
  private int     m_proxyPort;
  private String  m_proxyUserName;
  private String  m_proxyPassword;
  private boolean m_resolveLocally;
  private String  m_httpProxyHost;
  private String  m_proxyType;
  private String  m_transport;
  /**
   * True when the address is IPv6. The example prints it under the label "IPv6".
   */
  private boolean m_usesNgIpFormat;

  /** Holds the given values. */
  public ConnectionInfo(int type, int port, String proxyHost, int proxyPort, String proxyUserName,
      String proxyPassword, boolean resolveLocally, String httpProxyHost, String proxyType,
      String transport, boolean usesNgIpFormat) {
    // Stores the values as given, with no checks. Null hosts, names or transport, and port 0, are
    // kept as they are.
    m_type = type;
    m_port = port;
    m_proxyHost = proxyHost;
    m_proxyPort = proxyPort;
    m_proxyUserName = proxyUserName;
    m_proxyPassword = proxyPassword;
    m_resolveLocally = resolveLocally;
    m_httpProxyHost = httpProxyHost;
    m_proxyType = proxyType;
    m_transport = transport;
    m_usesNgIpFormat = usesNgIpFormat;
  }

  /** Returns the connection type. */
  public int getType() { return m_type; }

  /** Returns the server port. */
  public int getPort() { return m_port; }

  /** Returns the proxy host. */
  public String getProxyHost() { return m_proxyHost; }

  /** Returns the proxy port. */
  public int getProxyPort() { return m_proxyPort; }

  /** Returns the proxy user name. */
  public String getProxyUserName() { return m_proxyUserName; }

  /** Returns the proxy password. */
  public String getProxyPassword() { return m_proxyPassword; }

  /** Returns whether host names are resolved locally. */
  public boolean isResolveLocally() { return m_resolveLocally; }

  /** Returns the HTTP proxy host. */
  public String getHttpProxyHost() { return m_httpProxyHost; }

  /** Returns the proxy type. */
  public String getProxyType() { return m_proxyType; }

  /** Returns the transport, such as "TCP". */
  public String getTransport() { return m_transport; }

  /** Returns whether the peer's address is in the IPng (IPv6) format. */
  public boolean usesNgIpFormat() { return m_usesNgIpFormat; }
}

package com.pelrara.sametime.core.util.connection;

import com.pelrara.sametime.core.comparch.STSessionHelperMgr;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.UtilLibrary;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
* <P>
* This class represents a socket-based Connection. This consists of the Socket, as well
* as a SocketSender (for writing) and a SocketReceiver
*/
public class SocketConnection extends Connection {
  
  /** The Socket associated with this connection */
  private Socket          m_socket;
  
  /** The underlying port on which to connect */
  private int             m_port;
  
  
  /** Optionally stores the number of bytes the receiver should wait for */
  private int             m_initialBytesToReceive = -1;

	/** whether we should try all IPs for the host or just try default lookup */
	private boolean m_tryAllIps = true;

  /** Logging */
  private Logger m_logger = Logger.getLogger("com.pelrara.sametime.core.util.connection");
  
  /** If we need to bind to a local port, this is the port*/
  private int m_localPort;
  /** If we need to bind to a local address, this is the address */
  private InetAddress m_localAddress = null;
  
	/** Keeps track of whether a IP address is using the Netgate address format */
   	protected boolean m_usesNgIpFormat = false;

 /**
  *  Connects to the host on the serverport.
  *  
  *  @param host the host name
  *  @param serverPort the serverport port
  *  @param connectTimeout the connect timeout
  */
  public SocketConnection(String host, int serverPort, long connectTimeout) {
    super(connectTimeout);
    setHost(host);
    m_port = serverPort;
  }
  
  
   /**
    *  Connects to the default host on the serverport.
    *  The host is set during initialization of this Connection
    *  
    *  @param serverPort the serverport port
    *  @param connectTimeout the connect timeout
    */  
  public SocketConnection(int serverPort, long connectTimeout) {
    this(null, serverPort, connectTimeout);
  }
  
  
  /**
   * Creates a Socket Connection where the socket is bound to a local port / address
   *  
   *  @param host	The host to connect to
   *  @param port	The port to connect to
   *  @param connectTimeout Connect timeout
   *  @param localAddress The inet address to bind to
   *  @param localPort The port on the local address to bind to
   */
  public SocketConnection(String host, int port, long connectTimeout, InetAddress localAddress, int localPort) {
  	super(connectTimeout);
  	setHost(host);
  	m_port = port;
  	m_localAddress = localAddress;
  	m_localPort = localPort;
  }
  
  
  /**
   * Creates a Socket Connection where the socket is bound to a local port / address
   * This is useful if we have already connected somewhere and have scraped the 
   * local address and port. We can then bind any future connections to the same address
   * and port.
   * 
   * This connection will configure itself with the default host when initializing the connection
   *  
   *  @param port	The port to connect to
   *  @param connectTimeout Connect timeout
   *  @param localAddress The inet address to bind to
   *  @param localPort The port on the local address to bind to
   */
  public SocketConnection(int port, long connectTimeout, InetAddress localAddress, int localPort) {
  	this(null, port, connectTimeout, localAddress, localPort);
  }


 /**
  *  Creates a SocketSender and a SocketReceiver and uses them to write / read data
  *  using the underlying socket
  *
  *  @param host the host name
  *  @param initializer the connection initializer instance
  */   
  protected void initializeConnection(String host, ConnectionInitializer initializer) throws IOException {    

	// A host given to the constructor wins; the host passed here is used only when none was set.
	if (getHost() == null) {
	    setHost(host);
   	}
   	
  	// Must have a host
   	if (m_logger.isLoggable(Level.FINEST)) 
   		m_logger.logp(Level.FINEST, this.getClass().getName(), "initializeConnection", this.toString());
   	
    Debug.stAssert(getHost() != null);
    // Throws if no socket can be made, before any sender or receiver exists.
    m_socket = safeGetSocket(getHost(), getPort(), initializer);

	// The NG address format flag is read from the connected peer and reported later by
	// getConnectionInfo.
	if (m_socket.getInetAddress() != null)
		m_usesNgIpFormat = UtilLibrary.useNgFormat(m_socket.getInetAddress());
	
	
	if (m_logger.isLoggable(Level.FINEST)) {
		InetAddress localAddress = m_socket.getLocalAddress();
		String localTxtAddr = localAddress.getHostAddress();
		m_logger.finest("SocketConnection: useNgFormat = " + m_usesNgIpFormat);
		m_logger.finest("SocketAddress InetAddress = " +
		m_socket.getInetAddress().getHostAddress());
		m_logger.finest("Socket created and bound to local address / port: " +
		localTxtAddr + " / " + m_socket.getLocalPort());

   		
   		// NOTE:  local port / address can be null if they were attempted to be set by a user of this
   		// class and the socket was configured to ignore the local address / port ie getengateway.
   		// If it is the default gateway, the local port / address will be non zero / non null
   	}
   	
   	// If we closed the connection right as we were getting close to allocating
   	// a socket, we want to be sure we still don't complete our setup.
   	if (!m_isStopped) {
	    // The stop check comes after the socket is made, so a connection closed meanwhile gets no
	    // reader or writer threads.
	    try {
	      m_receiver = new SocketReceiver(m_socket, this);
	      
	      // Now that the receiver class exists, we can pass along the
	      // number of bytes to wait for, in case we're getting extra data
		  // after the connection is established
  	      if (m_initialBytesToReceive > 0)
	      	m_receiver.setBytesToReceive(m_initialBytesToReceive);
	      
	      // A byte limit cached by setBytesToReceive before the receiver existed is passed on
	      // before the receiver starts, so it applies to the first read.
	      m_receiver.startReceiver();    
    	} catch(IOException ex) {
      		if (m_logger.isLoggable(Level.FINER))
      			m_logger.logp(Level.FINER, this.getClass().getName(), "initializeConnection", "Can't create receiver: ", ex);
      		// A failed receiver closes the socket, then rethrows so the caller sees the original
      		// cause.
      		m_socket.close();
      		throw ex;
    		}
    	
	    try {
	      m_sender = new SocketSender(m_socket);
	      ((SocketSender)m_sender).setSessionName(m_sessionName);    // Hack so it can check if it's an appserver or not
	      m_sender.startSender();
    	} catch(IOException ex) {
      		if (m_logger.isLoggable(Level.FINER))
      			m_logger.logp(Level.FINER, this.getClass().getName(), "initializeConnection", "Can't create sender: ", ex);
      		// The receiver is already running by now, so a failed sender must stop it as well as
      		// close the socket.
      		m_receiver.stopReceiver();
      		m_socket.close();
      		throw ex;
    		}
		}
		else {
			if (m_logger.isLoggable(Level.FINER))
				m_logger.warning("The Connection was closed by the time the Socket was established - do not create Senders / Receivers.");
			m_socket.close();

		}
	}
	  


	/**
	 * If SocketConnection already exists, we can set the number of bytes to
	 * receive, e.g. if we don't want to read past a 401 on a proxy connection.
	 * If the receiver has not yet been set up, we cache the number and pass
	 * it along once it exists - no point throwing an exception now
	 */
	public void setBytesToReceive(int bytes) {
	    // Before the receiver exists, the count is cached and passed on in initializeConnection;
	    // only values above 0 are passed on.
	    if (m_receiver != null)
			super.setBytesToReceive(bytes);
		else
			m_initialBytesToReceive = bytes;
	}
	    
    
   /** We try once to get a socket. If that fails with a SecurityException,
   * we try once more. */
   protected Socket safeGetSocket(String host, int port, ConnectionInitializer callback) throws IOException {
       try {
          return getSocket(host, port);
      } catch (SecurityException ex) {
           if (m_logger.isLoggable(Level.FINER))
           		m_logger.logp(Level.FINER, this.getClass().getName(), "safeGetSocket", "Failed to create a socket. Trying to get privilage");
            // The retry uses the same arguments; a second SecurityException goes to the caller.
            return getSocket(host, port);
        }
    }
    

  /** Called by initializeConnection to get a socket for the destination */
   private Socket getSocket(String host, int port) throws IOException, SecurityException {
   if (m_logger.isLoggable(Level.FINEST))
   	m_logger.logp(Level.FINEST, this.getClass().getName(), "getSocket", "Entry");	   
	   InetAddress ips [] = null;
	   Socket socket = null;
	   boolean socketConnected = false;
	   // go through all ips for that host name
		if (m_tryAllIps) {
	   if (m_logger.isLoggable(Level.FINEST))
	   	m_logger.logp(Level.FINEST, this.getClass().getName(), "getSocket", "try all IP's is true");	   
			// A null result from getIps falls back to a single address resolved from the host
			// name.
			ips = getIps(host);
		}

		if (null == ips) {
			// we handle an explicit local address 
			InetAddress hostAddress = UtilLibrary.getInetAddress(host);
   			if (m_localAddress == null) {
	   		if (m_logger.isLoggable(Level.FINER))
    	   		m_logger.logp(Level.FINER, this.getClass().getName(), "getSocket","Trying to connect to: " + hostAddress);
				// A local address set in the constructor makes every connect bind to it and
				// m_localPort; otherwise the OS picks both.
				socket = new Socket(hostAddress, port);
				socketConnected = true;
   			} else {
   				// We definitely have a local port
   				if (m_logger.isLoggable(Level.FINER))
    		   		m_logger.logp(Level.FINER, this.getClass().getName(), "getSocket","Trying to connect to: " + hostAddress + " using bind address / port: " + m_localAddress.getHostAddress() + " / " + m_localPort);
   				socket = new Socket(hostAddress, port, m_localAddress, m_localPort);
				socketConnected = true;
   			}
		} else {
			// Addresses are tried in order and the loop stops at the first connect that succeeds.
			for (int k = 0; (false == socketConnected) && k < ips.length; k++) {
				try {
				   // we handle an explicit local address 
          if (m_localAddress == null) {
	          if (m_logger.isLoggable(Level.FINER))
   	          m_logger.logp(Level.FINER, this.getClass().getName(), "getSocket","Trying to connect to: " + ips[k]);
            socket = new Socket(ips[k], port);
          } else {
             // We definitely have a local port
             if (m_logger.isLoggable(Level.FINER))
	             m_logger.logp(Level.FINER, this.getClass().getName(), "getSocket","Trying to connect to: " + ips[k] + " using bind address / port: " + m_localAddress.getHostAddress() + " / " + m_localPort);
             socket = new Socket(ips[k], port, m_localAddress, m_localPort);
          }
					socketConnected = true;
				} catch (IOException e) {
			   if (m_logger.isLoggable(Level.FINEST))
			   	m_logger.logp(Level.FINEST, this.getClass().getName(), "getSocket", "getSocket IOException", e);
					// Only the failure on the last address is thrown; earlier failures just move
					// on to the next address.
					if (k + 1 == ips.length) {
                          if (m_logger.isLoggable(Level.FINER))
                          	m_logger.logp(Level.FINER, this.getClass().getName(), "getSocket","Throwing exception : " + e.toString());
						throw e;
					}
				}
			}
		}
      // With an empty address array the loop never runs and null is returned.
      return socket;
   }
   
   /** This returns null if we're unable to get the IPs from DNS.  This results in getSocket relying
    on just getting the host */
	private InetAddress[] getIps(String host) {
   if (m_logger.isLoggable(Level.FINEST))
   	m_logger.logp(Level.FINEST, this.getClass().getName(), "getIps", "Entry");	
		InetAddress ips [] = null;

		// get all ips for the host name
		try {
			// Unknown host and security failures both leave ips null, which makes getSocket fall
			// back to the single lookup.
			ips = UtilLibrary.getAllInetAddresses(host);
		} catch (UnknownHostException e) {
        if (m_logger.isLoggable(Level.FINER))
        	m_logger.logp(Level.FINER, this.getClass().getName(), "getIps", "getIps - Unknown Host", e);
		} catch (SecurityException e) {
        if (m_logger.isLoggable(Level.FINER))
        	m_logger.logp(Level.FINER, this.getClass().getName(), "getIps", "getIps - Security Exception", e);
		}
		if (m_logger.isLoggable(Level.FINER))
        	m_logger.logp(Level.FINER, this.getClass().getName(), "getIps", "IPs from Dns:");	
		for (int k =0 ; (null != ips) && k < ips.length; k++) {
			if (m_logger.isLoggable(Level.FINER))
				m_logger.logp(Level.FINER, this.getClass().getName(), "getIps", "IP (" + k + ")" + ips[k]);
		}
		return ips;
	}
   
 /**
  * Sets the servers port if it is different from the default port.
  * Note this can't be called after a connection is set up...
  */
   protected void setPort(int port) {
    m_port = port;        
   }
   
   /** Returns the server port you will be connected to if for some reason it is different
   * than the ServerPortDefaultValue */
   public int getPort() {
       return m_port;
   }
   
  /**
   *  Returns the information for this Connection.
   *  
   *  @return the connection info
   */
   public ConnectionInfo getConnectionInfo() {
    // Only the port, transport "TCP" and the NG format flag are filled in here.
    return new ConnectionInfo(0, getPort(), null, 0, null, null, false, null, null, "TCP", m_usesNgIpFormat);
   }
   
   public void setTryAllIps(boolean b) {
	m_tryAllIps = b;
   }
   
   /** Returns the socket's local address. If that address is invalid, returns the
    * server point of view address when it is valid, otherwise the default local address. */
   public InetAddress getLocalAddress() {
   		// Make sure the IP address is valid
   		if ( !UtilLibrary.isInetAddressValid( m_socket.getLocalAddress() ) ) {
   			
   			// Used when the socket's own local address is not valid; assumes a session helper
   			// exists for m_sessionName.
   			InetAddress serverPovAddress = STSessionHelperMgr.getInstance().
   								getSTSessionHelper( m_sessionName ).getServerPovIp();
   			
   			if ( serverPovAddress != null && UtilLibrary.isInetAddressValid(serverPovAddress) ) {
   				if ( m_logger.isLoggable( Level.FINEST ) )
   					m_logger.finest("Socket address is invalid, returning server point of view address: " + serverPovAddress.toString());

   				return serverPovAddress;
   			} 

   			// The server POV address can't be used, so fall back to the default local address
   			InetAddress localAddress = super.getLocalAddress();
   			
   			if ( m_logger.isLoggable( Level.FINEST ) )
   				m_logger.finest("Socket address and server point of view address are null or invalid, returning " + localAddress.toString());

   			return localAddress;
   		}

   		// Assumes initializeConnection has already set m_socket.
   		return m_socket.getLocalAddress();
   }    
   
}

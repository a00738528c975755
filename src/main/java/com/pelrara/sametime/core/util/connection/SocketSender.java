package com.pelrara.sametime.core.util.connection;

import com.pelrara.sametime.core.comparch.STSessionHelperMgr;
import com.pelrara.sametime.core.logging.TkLogger;
import com.pelrara.sametime.core.util.PriorityQueue;
import com.pelrara.sametime.core.util.StaticProps;
import com.pelrara.sametime.statisticsmanager.StatisticsManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <P>
 * This is the Sender class used by the SocketConnection.
 * 
 * Some special handling is done on some platforms that
 * have problems with sending data after the far end is dead.
 * Before sending a keepalive packet, we make a temp socket to check and see if the remote end is still
 * alive.  If it can't be connected to, we know we have a problem and we bail.
 *   
 */
class SocketSender extends Sender
{

  //-------------------------------------------------------------------------
  // Members
  //-------------------------------------------------------------------------  
  /** Keeps track of the socket so we can use it in cleanup */
  private Socket                m_socket = null;
  
  /** The default outStream for the server to send data down */
  private OutputStream          m_outStream = null;
  
  /** The session name, used to check whether this is a server app */
  protected String				m_sessionName = null;

  /** Used for testing, allows to skip temp socket test */
  protected boolean				m_skipTempSocketTest = false;
  
  /** Logging */
  private Logger    m_logger = Logger.getLogger("stjavatk.SocketSender"); 
  
  private final String lineSeparator = System.getProperty("line.separator");	
  
    
   /**
    * Creates a sender that writes to the given socket.
    */
   protected SocketSender(Socket socket) throws IOException {     
       // super() builds a 15-slot queue that is replaced here by one bounded by
       // StaticProps.m_socketSenderQueueSize.
       super();
       
       // have to do this here because super() creates the priority queues
       m_queue = new PriorityQueue(15, StaticProps.m_socketSenderQueueSize);
      
       // Save a pointer to the socket for later
       m_socket = socket;
       // Get the writing streams 
       m_outStream = m_socket.getOutputStream();
      }

    
    /**
    * Nothing to do here! We handle everything in the constructor.
    */
    protected void initialize() {
	}
	

	/**
	* This is called from the Sender's run method when the Sender is stopped.
	*/
   	protected void cleanup() {	
   		try { 
			if (m_logger.isLoggable(Level.FINER)) {
				m_logger.logp(Level.FINER, this.getClass().getName(), "cleanup", "SocketSender: Closing socket");
			}
		    // Closing the socket also ends the receiver that shares it.
		    m_socket.close();
		} catch(IOException ex) {
			if (m_logger.isLoggable(Level.FINER)) {
				m_logger.logp(Level.FINER, this.getClass().getName(), "cleanup", "vpSender run: couldn't close socket: " + ex.getLocalizedMessage(), ex);
			}
		}
   	}
       	

	/** Sends an array of bytes over the socket */			
	protected void send(byte[] data) throws IOException {
		
		// generate stats event
		if(StaticProps.m_statisticsTraceEnabled) {
			CoreStatistics.socketSenderQueueGet();
		}
		if(StatisticsManager.instance().isEnabled()) { 
			StatisticsManager.instance().getCounterAdd("TOOLKIT_SOCKET_SENDER_QUEUE_GET").increase(); 
		}
		
		try {
			// dump the outgoing message to the log
		    if(m_logger.isLoggable(Level.FINEST)) {        
		    	StringBuffer logMsg = new StringBuffer();
                logMsg.append(lineSeparator);
                logMsg.append(lineSeparator);
                logMsg.append("BEGIN OUTGOING SocketSender encrypted message chunk");
                logMsg.append(lineSeparator);
                logMsg.append("byte[] chunk size ["+data.length+"]");
                logMsg.append(lineSeparator);
                logMsg.append(TkLogger.formatBytes(data));
                logMsg.append(lineSeparator);
                logMsg.append("END OUTGOING SocketSender encrypted message chunk");
                logMsg.append(lineSeparator);
                m_logger.finest(logMsg.toString());
		    	
		    }
			//send data if socket is still open
			if(!m_socket.isClosed()) {
			    // Writes to a closed socket are dropped without error, so a message sent then
			    // still counts as sent.
			    m_outStream.write(data);
			    // MUST flush data or it may never go
				m_outStream.flush(); 
			}
			else {		 //socket is closed so dump message
				if (m_logger.isLoggable(Level.FINEST)) { 
				    m_logger.logp(Level.FINEST, this.getClass().getName(), "send", "SocketSender.send: Socket closed.");
				}
			}
		} catch (Throwable ex) {

			if(m_logger.isLoggable(Level.FINEST)) { 
				m_logger.logp(Level.FINEST, this.getClass().getName(), "send", "SocketSender.send: ", ex);
			}
			// Every failure, any Throwable included, reaches the caller as an IOException, which
			// makes Sender stop.
			throw new IOException("Socket closed");
		}
	}


 	/** Since we always queue, let's actually try and send something if the queue is empty.
   * Before sending the keepalive on Linux and Mac client applications, we open and close
   * a temporary socket to the far end to make sure the connection is still there; if that
   * fails, we return false. */
	protected boolean sendKeepAlive() {
	    
	    // only linux and macintosh get the temp socket check
        if ( (StaticProps.m_bLinuxOS || StaticProps.m_bMacOS || StaticProps.m_bMacOSX) && 
                !STSessionHelperMgr.getInstance().getSTSessionHelper( m_sessionName ).isServerApp() &&
                m_skipTempSocketTest == false ) {

            // The probe opens and closes a new connection to the same peer address and port; a
            // refusal reports failure before any keepalive is written.
            try {
                // this will throw an exception if the far-end can't be connected to
                Socket s = new Socket(m_socket.getInetAddress(), m_socket.getPort());
    		    s.close();
            } catch (Exception e) {
                if ( m_logger.isLoggable(Level.WARNING))
                    m_logger.log(Level.WARNING, e.getLocalizedMessage(), e);

                return false;
            }
        }
        
        // The probe runs only on Linux and Mac clients that are not server apps and have not
        // turned the test off.
        return super.sendKeepAlive();
	}
		
	
	/** Store the name of the session */
	protected void setSessionName( String name ) {
           m_sessionName = name;
	}
	
	/** Used for testing, allows to skip temp socket test */
	protected void skipTempSocketTest() {
            m_skipTempSocketTest = true;
	}
	
	// add send message to counters and call super
	public void queueMessage(byte[] packet, byte priority) {

		// generate stats event
		if(StaticProps.m_statisticsTraceEnabled) {
			CoreStatistics.socketSenderQueuePut();
		}
		if(StatisticsManager.instance().isEnabled()) { 
			StatisticsManager.instance().getCounterAdd("TOOLKIT_SOCKET_SENDER_QUEUE_PUT").increase(); 
		}
		// The counters go up before the message is queued, whether or not it is ever sent.
		super.queueMessage(packet, priority);
	}

}

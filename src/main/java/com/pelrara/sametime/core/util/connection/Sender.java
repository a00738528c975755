package com.pelrara.sametime.core.util.connection;

import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.core.util.PriorityQueue;
import com.pelrara.sametime.throwable.ThrowableReporter;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * <P>
 * The VpConnection uses this thread to send data out a particular socket
 * connection
 *   
 */
abstract class Sender implements Runnable 
{		
    //---------------------------------------------------------------------
    // STATIC MEMBERS
    //---------------------------------------------------------------------    
    private static final String THREAD_NAME = "Uncle Egad's VP Sender ";
    private static int          c_threadCount = 0;

    //---------------------------------------------------------------------
    // INSTANCE MEMBERS
    //---------------------------------------------------------------------
    /**
     * Flag which controls the thread.
     */
    protected boolean   m_stopped = false;
    
    /**
     * Owner's queue of messages to send.
     */
    protected PriorityQueue m_queue;
    protected Thread    m_thread = null;
    

    /** How often to wake up and check the keepalive timer */
    private long  m_keepAliveTime = 0;    
    /** This is an already-built keepalive packet that we use if needed */
    private byte[] m_keepAliveMessage = null;
    
    /** Logging */
    private Logger    m_logger = Logger.getLogger("com.pelrara.sametime.core.util.connection");
    
    /**
     * Creates the default message queue. initialize() is called later by startSender().
     */
    protected Sender()
    {
        m_queue = new PriorityQueue(15);
    }
    
    //-------------------------------------------------------------------------
    // RUN
    //-------------------------------------------------------------------------
    public void run() {
        // The first flush drains anything queued before the thread started; a failed send stops
        // the thread without ever waiting.
        try {
            // flush the queue
            if (!flush()) 
                m_stopped = true;
                
            // wait for and process packets until we're stopped
            while (!m_stopped) {
                // The emptiness check and the wait share this monitor with queueMessage and
                // stopSender, so a notify sent between the check and the wait is not lost; a stop
                // that came before the monitor was taken skips the wait.
                synchronized(this) {
                    // if there are no packets to process and we're not stopped, wait
                    if (m_queue.isEmpty() && !m_stopped) {
                        try {
                            if ( m_keepAliveTime != 0 && m_keepAliveMessage != null ) {
                                // With a keepalive rate and packet set, the wait times out after
                                // that many milliseconds so an idle link still sends traffic;
                                // otherwise it sleeps until notified.
                                wait(m_keepAliveTime);
                            } else {
                                wait();
                            }
                        } catch (InterruptedException e) {
                            if ( m_logger.isLoggable(Level.FINER) )
                                m_logger.logp(Level.FINER, this.getClass().getName(), "run",
                                            "vpSender run: wait interrupted: ", e);
                        }
                    }
                }

                // we weren't notified because of a new packet, but rather it
                // was a timeout.. so, send a keep alive packet
                if ( m_queue.isEmpty() && m_stopped == false ) {
                    // Still empty after waking and not stopped means a timeout or a spurious
                    // wakeup, so one keepalive goes out; a failed keepalive ends the loop.
                    if ( sendKeepAlive() == false )
                        m_stopped = true;
                } else {
                    // process all packets
                    if (!flush()) {
                        // A failed send stops the loop; queued messages that were not sent stay in
                        // the queue and cleanup still runs.
                        m_stopped = true;
                    }
                }            
            }
    
            // we're stopped, so clean up!
            cleanup();
            
            // reset our thread flag
            m_thread = null;
        } catch (Throwable ex) {
            // Any throwable skips cleanup and leaves m_thread set, so startSender cannot start
            // this instance again.
            m_logger.logp(Level.WARNING, this.getClass().getName(), "run", "Exception on Sender: ", ex);
            ThrowableReporter.getInstance().caughtThrowable(ex);
        }
    }
    
    
    /**
     * Tells the Sender thread to shutdown and return.
     * Note that the thread may take some time to actually die.
     */
    void stopSender() {
        // Repeat calls return at once; the notifyAll wakes a sender blocked in wait() with no
        // timeout so it sees the flag.
        if (m_stopped) return;
        
        m_stopped = true;
        synchronized(this) {
            notifyAll();
        }
    }
    
    /**
     * This method just kicks off the thread and returns. The thread is still
     * active when this method returns.
     */
    public void startSender() throws IOException {
        // A sender is started once; a second call while m_thread is set does nothing.
        Debug.stAssert(m_thread == null);
        if (m_thread != null)
            return;
            
        // Each thread gets a numbered name, e.g. the third sender's thread ends in "3". The
        // counter is static and unsynchronized.
        m_thread = new Thread(this, THREAD_NAME + ++c_threadCount);

        // Do the specific "initialization" on the calling thread,
        // before the sender thread is started.
        initialize();
        // initialize runs on the caller first, so an IOException from it reaches the caller and
        // the thread is never started.
        m_thread.start();
    }
    
    
    
    /**
     * Specific Sender should do its initialization here.
     */
    protected abstract void initialize() throws IOException;
    
    /**
     * Specific Sender should clean up any resources created during
     * initialize();
     */
    protected abstract void cleanup();
    
    /**
     * Sends an array of bytes.
     */
    protected abstract void send(byte[] data) throws IOException;



    /** Ensures all of our messages have been flushed to the network */
    public boolean flush() {
        boolean retOk = true;
        // Sends one message at a time until the queue is empty or a send fails; the first failure
        // stops the loop and the rest stay queued.
        while (!m_queue.isEmpty() && retOk) {
            try {
                // send the oldest high-priority message
                send(buildCompoundMessage());
            } catch (Exception ex) {
                m_logger.logp(Level.WARNING, this.getClass().getName(),"flush", "Sender flush: Exception: ", ex);
                retOk = false;
                ThrowableReporter.getInstance().caughtThrowable(ex);
            }
        }
        return retOk;
    }
    
    
    /** Inserts a message in the queue. */
    public void queueMessage(byte[] packet, byte priority) {
        // The message is queued before the notify, so the woken sender finds it on its emptiness
        // check.
        m_queue.put(packet, priority);
        synchronized (this) {
            notifyAll();
        }
    }

    /**
     *  Sends one keep-alive if it is defined.  Whether one is defined or not
     * is defined by the caller of setKeepAliveParams
     */
    protected boolean sendKeepAlive() {        
        boolean retOk = true;
        // With no keepalive packet set this counts as success, so the run loop keeps going.
        if (m_keepAliveMessage != null) {
            try {
                send(m_keepAliveMessage);
            } catch (IOException ex) {
                retOk = false;
                ThrowableReporter.getInstance().caughtThrowable(ex);
            }
        }
        return retOk;
    } 
	
	/** Returns whether we're stopped */
   	public boolean isStopped() {
  			return m_stopped;
  	}
    	
    /** Pass in the rate (millis) for sending empty packets if none are queued up and the packet to send..     */
    public void setKeepAliveParams( long rate, byte[] out ) {
        // A rate of 0 or a null packet turns the timed wait off; the loop then waits only for new
        // messages or stop. The notify wakes a sender in an untimed wait so the new rate applies.
        m_keepAliveMessage = out;
        m_keepAliveTime = rate;
        synchronized(this) {
            notifyAll();
        }
    }

    public long getKeepAliveRate() {
        return m_keepAliveTime;
    }
	
	
	// dequeue the next message and return it.
	public byte[] buildCompoundMessage() throws IOException{
					
		 // Takes the next entry from the priority queue; the cast assumes only byte arrays were
		 // queued.
		 return (byte[]) m_queue.getNext();
	}
	
	
}

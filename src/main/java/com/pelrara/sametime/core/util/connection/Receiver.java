/*
 * Runs a reader thread that repeatedly asks a subclass to fill a byte buffer and passes each
 * filled buffer to the owning Connection's onReceive. startReceiver calls the subclass's
 * initialize before starting the thread. stopReceiver sets a volatile flag and calls
 * interruptReading to end a blocked read. When the loop ends, normally or by exception,
 * closeReceiver tells the connection and calls cleanup once, and subclasses size later reads
 * through setBytesToReceive.
 */
package com.pelrara.sametime.core.util.connection;

import com.pelrara.sametime.core.logging.TkLogger;
import com.pelrara.sametime.core.util.Debug;
import com.pelrara.sametime.throwable.ThrowableReporter;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

abstract class Receiver implements Runnable {

	private static final String THREAD_NAME = "Aunt Zelma's VP Listener ";

	/**
	 * Until setBytesToReceive is called, each read asks for a single byte.
	 */
	private static final int DEFAULT_BYTES_TO_READ = 1;

	/**
	 * Shared by all receivers and incremented on each start, so thread names end in 1, 2, 3 and so
	 * on.
	 */
	private static int c_threadCount = 0;

	private Connection m_connection = null;

	private volatile boolean m_stopped = false;

	private Thread m_thread = null;

	private int m_bytesToRead;

	private byte[] m_buffer;

	private int m_bufferPosition;

	private Logger m_logger = Logger.getLogger("stjavatk.Receiver");
	private final String lineSeparator = System
			.getProperty("line.separator");

	protected Receiver(Connection connection) throws IOException {
		m_connection = connection;
		m_bytesToRead = DEFAULT_BYTES_TO_READ;
		m_bufferPosition = 0;
		m_buffer = new byte[m_bytesToRead];
	}

	public void run() {
		if (m_logger.isLoggable(Level.FINER))
			m_logger.logp(
					Level.FINER,
					getClass().getName(),
					"run",
					"Receiver: run started");
		boolean readStarted = false;
		try {
			while (!m_stopped) {
				// Records whether a failure came from receive itself (false) or from the logging
				// or onReceive after it (true); it appears only in the warning log.
				readStarted = false;
				receive(m_buffer);
				readStarted = true;

				if (m_logger.isLoggable(Level.FINEST)) {
					StringBuffer buffer = new StringBuffer();
					buffer.append(lineSeparator);
					buffer.append(lineSeparator);
					buffer
							.append("BEGIN INCOMING Receiver encrypted message chunk");
					buffer.append(lineSeparator);
					buffer.append("byte[] chunk size [" + m_buffer.length + "]");
					buffer.append(lineSeparator);
					buffer.append(TkLogger.formatBytes(m_buffer));
					buffer.append(lineSeparator);
					buffer
							.append("END INCOMING Receiver unencrypted message chunk");
					buffer.append(lineSeparator);
					m_logger.finest(buffer.toString());
				}

				// The same array is passed on every pass until setBytesToReceive replaces it, so
				// the next receive overwrites what onReceive was given.
				m_connection.onReceive(m_buffer);
			}
		} catch (Throwable e) {
			// Failures after stopReceiver has set the flag count as the end of a stopped read and
			// are neither logged nor reported.
			if (!m_stopped) {
				m_logger.logp(
						Level.WARNING,
						getClass().getName(),
						"run",
						"Exception on Receiver: ",
						e);
				String bufferText = new String( m_buffer );
				m_logger.logp(
						Level.WARNING,
						getClass().getName(),
						"run",
						"Buffer [" + m_buffer.length + "] that caused exception: ",
						bufferText);

				m_logger.logp(
						Level.WARNING,
						getClass().getName(),
						"run",
						"Read data from input stream: " + readStarted);
				ThrowableReporter.getInstance().caughtThrowable(e);
			}
		} finally {
			closeReceiver();
			m_thread = null;
			
			if (m_logger.isLoggable(Level.FINER))
				m_logger.logp(
						Level.FINER,
						getClass().getName(),
						"run",
						"Receiver: run exiting.");
		}
	}

	void stopReceiver() {
		if (m_stopped)
			return;
		// The flag is set before interrupting, so run sees the read failure this causes as a stop
		// rather than an error.
		m_stopped = true;
		interruptReading();

		m_bytesToRead = DEFAULT_BYTES_TO_READ;
		m_bufferPosition = 0;
		m_buffer = new byte[m_bytesToRead];
	}

	public void startReceiver() throws IOException {
		Debug.stAssert(m_thread == null);
		if (m_thread != null) {
			return;
		}		
		m_thread = new Thread(this, THREAD_NAME + (++c_threadCount));
		initialize();
		m_thread.start();
	}

	protected abstract void initialize() throws IOException;

	protected abstract void cleanup();

	protected abstract void receive(byte b[]) throws IOException;

	protected abstract void interruptReading();

	protected void setBytesToReceive(int bytesToReceive) {
		m_buffer = new byte[bytesToReceive];
		m_bytesToRead = bytesToReceive;
		m_bufferPosition = 0;
	}

	protected void closeReceiver() {
		if (m_connection == null)
			return;
			
		// The null check above makes this run once: the connection is notified, the subclass
		// cleans up, and the reference is then cleared.
		m_connection.onReceiverStopped();
		cleanup();
		m_connection = null;
	}
}

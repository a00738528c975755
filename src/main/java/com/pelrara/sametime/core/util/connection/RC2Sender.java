/*
 * Encrypts outgoing messages with an RC2 cipher and forwards them to a wrapped connection.
 * queueMessage counts each message and hands it to the inherited Sender queue. send splits a
 * message into blocks of at most MAX_BLOCK_SIZE bytes, and encryptAndSendBlock encrypts each block
 * separately and passes the ciphertext on with flags 0. cleanup closes the wrapped connection.
 */
package com.pelrara.sametime.core.util.connection;

import com.pelrara.sametime.core.logging.TkLogger;
import com.pelrara.sametime.core.util.NdrOutputStream;
import com.pelrara.sametime.core.util.PriorityQueue;
import com.pelrara.sametime.core.util.StaticProps;
import com.pelrara.sametime.core.util.enc.RC2Cipher;
import com.pelrara.sametime.statisticsmanager.StatisticsManager;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

class RC2Sender extends Sender {

	/**
	 * Largest plaintext slice given to one doFinal call; a 10000-byte message goes out as blocks
	 * of 4096, 4096 and 1808 bytes.
	 */
	static final int MAX_BLOCK_SIZE = 4096;
	private Connection m_realConn;
	private byte[] m_key;
	private RC2Cipher m_encCipher;
	private NdrOutputStream m_buffer;
	private Logger m_logger = Logger.getLogger("stjavatk.RC2Sender");
	private final String lineSeparator = System
			.getProperty("line.separator");

	public RC2Sender(Connection realConn, byte[] key) {
		m_queue = new PriorityQueue(15, StaticProps.m_rc2SenderQueueSize);
		m_realConn = realConn;
		m_buffer = new NdrOutputStream();
		m_encCipher = new RC2Cipher();
		// The cipher is set up once here and reused for every block this sender encrypts.
		m_encCipher.init(0, key);
	}

	void stopSender() {
		// Returns at once when the sender is already marked stopped, so the base stop logic is not
		// called again.
		if (m_stopped)
			return;
		super.stopSender();
	}

	protected void initialize() {
	}

	protected void cleanup() {
		if (m_logger.isLoggable(Level.FINER))
			m_logger.logp(
					Level.FINER,
					getClass().getName(),
					"cleanup",
					"RC2Sender: closing real connection");
		m_realConn.close();
	}

	private void encryptAndSendBlock(byte[] data, int offset, int length)
			throws IOException {
		// Copies out the range only when it is not the whole array, because doFinal takes a whole
		// array; a full-length block at offset 0 is encrypted without a copy.
		if (offset > 0 || length < data.length) {
			byte[] chunk = new byte[length];
			System.arraycopy(data, offset, chunk, 0, length);
			data = chunk;
		}

		if (m_logger.isLoggable(Level.FINEST)) {
			StringBuffer buffer = new StringBuffer();
			buffer.append(lineSeparator);
			buffer.append(lineSeparator);
			buffer.append("BEGIN OUTGOING RC2Sender unencrypted message chunk");
			buffer.append(lineSeparator);
			buffer
					.append("byte[] chunk size ["
							+ data.length
							+ "] start ["
							+ offset
							+ "] length ["
							+ length
							+ "]");
			buffer.append(lineSeparator);
			buffer.append(TkLogger.formatBytes(data));
			buffer.append(lineSeparator);
			buffer.append("END OUTGOING RC2Sender unencrypted message chunk");
			buffer.append(lineSeparator);
			m_logger.finest(buffer.toString());
		}

		byte[] encrypted = m_encCipher.doFinal(data);
		// The output stream is shared across blocks, so it is reset first to keep earlier
		// ciphertext out of this message.
		m_buffer.reset();
		m_buffer.writeBytes(encrypted);
		m_realConn.sendMessage(m_buffer.toByteArray(), (byte) 0);
	}

	protected void send(byte[] data) throws IOException {
		if (StaticProps.m_statisticsTraceEnabled)
			CoreStatistics.rc2SenderQueueGet();
		if (StatisticsManager.instance().isEnabled()) {
			StatisticsManager.instance().getCounterAdd("TOOLKIT_RC2_SENDER_QUEUE_GET").increase();
			StatisticsManager.instance().getCounterAdd("TOOLKIT_RC2_SENDER_QUEUE_MESSAGE_SIZE_GET").increase(data.length);					
		}

		// An empty message skips this loop, so nothing is sent for it.
		for (int i = 0; i < data.length; i += MAX_BLOCK_SIZE) {
			int block_size;
			int remaining = data.length - i;
			if (remaining >= MAX_BLOCK_SIZE)
				block_size = MAX_BLOCK_SIZE;
			else
				block_size = remaining;
			encryptAndSendBlock(data, i, block_size);
		}
	}

	protected boolean sendKeepAlive() {
		return true;
	}

	public void queueMessage(byte[] data, byte flags) {
		if (StaticProps.m_statisticsTraceEnabled) {
			CoreStatistics.rc2SenderQueuePut();
			CoreStatistics.rc2SenderQueuePutMessageSize(data.length);
		}
		if (StatisticsManager.instance().isEnabled()) {
			StatisticsManager.instance().getCounterAdd("TOOLKIT_RC2_SENDER_QUEUE_PUT").increase();
			StatisticsManager.instance().getCounterAdd("TOOLKIT_RC2_SENDER_QUEUE_MESSAGE_SIZE_PUT").increase(data.length);					
		}
		super.queueMessage(data, flags);
	}
}

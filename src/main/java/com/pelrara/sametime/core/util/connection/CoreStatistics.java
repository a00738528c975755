/*
 * Keeps five running totals for the SocketSender and RC2Sender queues: four count puts and gets,
 * and one sums message sizes. Each method updates its total under the class lock and logs the new
 * value at INFO.
 */
package com.pelrara.sametime.core.util.connection;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps the running totals of the sender queues and traces each to its logger. Called
 * when the statistics trace (StaticProps.m_statisticsTraceEnabled) is on.
 */
class CoreStatistics {

  private static long c_socketSenderQueuePut = 0;
  private static long c_socketSenderQueueGet = 0;
  private static long c_rc2SenderQueuePut = 0;
  private static long c_rc2SenderQueueGet = 0;
  /**
   * A sum of sizes, not a count.
   */
  private static long c_rc2SenderQueuePutMessageSize = 0;

  /** Logging */
  private static Logger c_logger = Logger.getLogger("stjavatk.CoreStatistics");

  static synchronized void socketSenderQueuePut() {
    trace("SocketSender queue put", ++c_socketSenderQueuePut);
  }

  static synchronized void socketSenderQueueGet() {
    trace("SocketSender queue get", ++c_socketSenderQueueGet);
  }

  static synchronized void rc2SenderQueuePut() {
    trace("RC2Sender queue put", ++c_rc2SenderQueuePut);
  }

  static synchronized void rc2SenderQueueGet() {
    trace("RC2Sender queue get", ++c_rc2SenderQueueGet);
  }

  /**
   * Adds the size instead of one: puts of 100 and 28 trace 100, then 128.
   */
  static synchronized void rc2SenderQueuePutMessageSize(int size) {
    c_rc2SenderQueuePutMessageSize += size;
    trace("RC2Sender queue put message size", c_rc2SenderQueuePutMessageSize);
  }

  /**
   * Called only from the synchronized methods, so the total it gets is the value just written.
   */
  private static void trace(String name, long total) {
    if (c_logger.isLoggable(Level.INFO))
      c_logger.info(name + ": " + total);
  }
}

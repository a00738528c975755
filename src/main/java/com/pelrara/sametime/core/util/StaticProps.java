package com.pelrara.sametime.core.util;

/**
 * Settings read once from the system properties.
 */
public class StaticProps {

  /** The most messages the SocketSender queue holds (stjavatk.socketSenderQueueSize) */
  public static int m_socketSenderQueueSize = Integer.getInteger("stjavatk.socketSenderQueueSize", 10000).intValue();

  /** The most messages the RC2Sender queue holds (stjavatk.rc2SenderQueueSize) */
  public static int m_rc2SenderQueueSize = Integer.getInteger("stjavatk.rc2SenderQueueSize", 10000).intValue();

  /** Whether the sender queues are traced by CoreStatistics (stjavatk.statisticsTrace) */
  public static boolean m_statisticsTraceEnabled = Boolean.getBoolean("stjavatk.statisticsTrace");

  /**
   * Like the fields above, this is read once at class init, so later changes to the system
   * properties are not seen. The empty default keeps startsWith working when os.name is absent,
   * and then all three OS flags are false. Integer.getInteger gives 10000 when a size property is
   * missing or not a number.
   */
  private static final String OS_NAME = System.getProperty("os.name", "");

  /** Whether we run on Linux */
  public static boolean m_bLinuxOS = OS_NAME.startsWith("Linux");

  /** Whether we run on Mac OS X */
  public static boolean m_bMacOSX = OS_NAME.startsWith("Mac OS X");

  /** Whether we run on a Mac OS before OS X */
  public static boolean m_bMacOS = OS_NAME.startsWith("Mac") && !m_bMacOSX;
}

package com.pelrara.sametime.core.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Debugging aids.
 */
public class Debug {

  /** Logging */
  private static Logger c_logger = Logger.getLogger("com.pelrara.sametime.core.util");

  /**
   * Logs a false condition with its stack trace. It never throws: the caller goes on.
   */
  public static void stAssert(boolean condition) {
    // The Throwable is built only when WARNING is logged. It carries the stack of the caller.
    if (!condition && c_logger.isLoggable(Level.WARNING))
      c_logger.log(Level.WARNING, "Assertion failed", new Throwable("Assertion failed"));
  }
}

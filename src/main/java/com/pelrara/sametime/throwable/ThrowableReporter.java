package com.pelrara.sametime.throwable;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reports the throwables that the toolkit caught.
 */
public class ThrowableReporter {

  private static ThrowableReporter c_instance = new ThrowableReporter();

  /** Logging */
  private Logger m_logger = Logger.getLogger("com.pelrara.sametime.throwable");

  /** Returns the instance. */
  public static ThrowableReporter getInstance() {
    return c_instance;
  }

  /** Logs the throwable. */
  public void caughtThrowable(Throwable throwable) {
    // Shown only at FINE. At the default INFO level, nothing is printed.
    if (m_logger.isLoggable(Level.FINE))
      m_logger.log(Level.FINE, "Caught throwable", throwable);
  }
}

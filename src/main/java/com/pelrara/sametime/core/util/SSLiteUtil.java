/*
 * Logs, at FINEST only, the number of certificates an SSL token holds and, for each one, its
 * subject component and validity bounds.
 */
package com.pelrara.sametime.core.util;

import com.ibm.sslite140.SSLCert;
import com.ibm.sslite140.SSLToken;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helpers for the SSL library.
 */
public class SSLiteUtil {

  /** Logging */
  private static Logger c_logger = Logger.getLogger("com.pelrara.sametime.core.util");

  /** Logs the certificates that the token holds. */
  public static void debugToken(SSLToken token) {
    // The early return means certificates are never fetched from the token unless FINEST is on.
    if (!c_logger.isLoggable(Level.FINEST))
      return;
    SSLCert[] certs = token.getCertificates();
    c_logger.finest("SSL token holds " + certs.length + " certificate(s)");
    for (int i = 0; i < certs.length; i++) {
      // Indexes 0 and 1 of validity() are printed as the start and end of the range.
      c_logger.finest("Certificate " + i + ": CN=" + certs[i].subjectName().getComponent(316532, 0)
          + ", valid from " + certs[i].validity()[0] + " to " + certs[i].validity()[1]);
    }
  }
}

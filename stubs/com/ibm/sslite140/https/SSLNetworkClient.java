/*
 * Stand-in for the outside SSL library, which can't be had: written from the callers in
 * SSLContextMgr and SSLiteUtil only. Holds the context that https connections use.
 */
package com.ibm.sslite140.https;

import com.ibm.sslite140.SSLContext;

public class SSLNetworkClient {

  private static SSLContext c_context = null;

  /** Sets the context that https connections use. */
  public static synchronized void setContext(SSLContext context) {
    c_context = context;
  }

  /** Returns the context that https connections use. */
  public static synchronized SSLContext getContext() {
    return c_context;
  }
}

/*
 * Stand-in for the outside SSL library, which can't be had: written from the callers in
 * SSLContextMgr and SSLiteUtil only. A failure of the SSL library.
 */
package com.ibm.sslite140;

public class SSLRuntimeException extends RuntimeException {

  public SSLRuntimeException(String message) {
    super(message);
  }
}

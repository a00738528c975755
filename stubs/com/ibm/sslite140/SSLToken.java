/*
 * Stand-in for the outside SSL library, which can't be had: written from the callers in
 * SSLContextMgr and SSLiteUtil only. A token that holds certificates.
 */
package com.ibm.sslite140;

import java.util.Vector;

public class SSLToken {

  /** The certificates, as SSLCerts */
  protected Vector m_certs = new Vector();

  /** Returns the certificates that the token holds. */
  public SSLCert[] getCertificates() {
    return (SSLCert[]) m_certs.toArray(new SSLCert[m_certs.size()]);
  }
}

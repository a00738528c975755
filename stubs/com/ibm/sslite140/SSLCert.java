/*
 * Stand-in for the outside SSL library, which can't be had: written from the callers in
 * SSLContextMgr and SSLiteUtil only. A certificate, over an X509Certificate.
 */
package com.ibm.sslite140;

import java.security.cert.X509Certificate;
import java.util.Date;

public class SSLCert {

  private X509Certificate m_cert;

  public SSLCert(X509Certificate cert) {
    m_cert = cert;
  }

  X509Certificate getX509Certificate() {
    return m_cert;
  }

  /** Returns the subject's name. */
  public SSLName subjectName() {
    return new SSLName(m_cert.getSubjectX500Principal());
  }

  /** Returns the start and the end of the validity. */
  public Date[] validity() {
    return new Date[] { m_cert.getNotBefore(), m_cert.getNotAfter() };
  }
}

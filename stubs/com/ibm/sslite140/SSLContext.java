/*
 * Stand-in for the outside SSL library, which can't be had: written from the callers in
 * SSLContextMgr and SSLiteUtil only. The certificates an SSL client trusts, and the
 * decision on a peer's certificate.
 */
package com.ibm.sslite140;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.Vector;

public class SSLContext {

  public static final String RELEASE = "SSL library stand-in (stubs/)";

  public static final String CL_RELEASE = "java.security based";

  /** The imported certificates, as SSLCerts */
  private Vector m_trusted = new Vector();

  /** Trusts the certificates of the token. */
  public void importToken(SSLToken token) {
    SSLCert[] certs = token.getCertificates();
    for (int i = 0; i < certs.length; i++)
      m_trusted.add(certs[i]);
  }

  /**
   * Accepts a peer certificate that, or whose issuer, was imported, while today is
   * within its validity.
   */
  protected boolean handlePeerCertificate(Object info, SSLCert cert) {
    X509Certificate peer = cert.getX509Certificate();
    try {
      peer.checkValidity();
    } catch (GeneralSecurityException ex) {
      return false;
    }
    for (int i = 0; i < m_trusted.size(); i++) {
      X509Certificate trusted = ((SSLCert) m_trusted.get(i)).getX509Certificate();
      if (trusted.equals(peer))
        return true;
      if (trusted.getSubjectX500Principal().equals(peer.getIssuerX500Principal())) {
        try {
          peer.verify(trusted.getPublicKey());
          return true;
        } catch (GeneralSecurityException ex) {
          // signed by another key of the same name: try the next imported certificate
        }
      }
    }
    return false;
  }

  /** Refuses a certificate that the SSL library found invalid. */
  protected boolean handleInvalidPeerCertificate(Object info, SSLCert cert, SSLCert substitutedCert,
      SSLRuntimeException error) {
    return false;
  }
}

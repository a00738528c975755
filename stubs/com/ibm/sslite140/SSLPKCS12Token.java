/*
 * Stand-in for the outside SSL library, which can't be had: written from the callers in
 * SSLContextMgr and SSLiteUtil only. A token read from a PKCS#12 keystore through
 * java.security.KeyStore.
 */
package com.ibm.sslite140;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

public class SSLPKCS12Token extends SSLToken {

  /** Reads the certificates of the keystore; a wrong password throws. */
  public void open(byte[] data, String password) throws IOException, GeneralSecurityException {
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    keyStore.load(new ByteArrayInputStream(data), password.toCharArray());
    for (Enumeration aliases = keyStore.aliases(); aliases.hasMoreElements();) {
      Certificate cert = keyStore.getCertificate((String) aliases.nextElement());
      if (cert instanceof X509Certificate)
        m_certs.add(new SSLCert((X509Certificate) cert));
    }
  }
}

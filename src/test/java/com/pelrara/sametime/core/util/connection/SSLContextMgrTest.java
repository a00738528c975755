/*
 * Checks the SSLContextMgr singleton in three ways. A missing keystore or a wrong password yields
 * null. A good keystore yields a context that is also installed on SSLNetworkClient, and the
 * handler package is added to the system property. The test also compares how a context made with
 * true and one made with false judge peer certificates.
 */
package com.pelrara.sametime.core.util.connection;

import static org.junit.Assert.*;

import com.ibm.sslite140.SSLCert;
import com.ibm.sslite140.SSLContext;
import com.ibm.sslite140.SSLPKCS12Token;
import com.ibm.sslite140.https.SSLNetworkClient;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import org.junit.Test;

public class SSLContextMgrTest {

  @Test
  public void buildsTheContextFromTheKeystoreAndJudgesPeerCertificates() throws Exception {
    // test.p12 is loaded from the test classpath, and its password is testpass.
    String keystore = new File(getClass().getResource("/test.p12").toURI()).getPath();
    SSLContextMgr mgr = SSLContextMgr.getInstance();
    // SSLContextMgr keeps the first context it makes, so the failures come first
    assertNull(mgr.getSSLContext(new File(System.getProperty("java.io.tmpdir"), "missing.p12").getPath(), "testpass", true));
    // A wrong password also yields null, and no context is kept.
    assertNull(mgr.getSSLContext(keystore, "wrong", true));

    SSLContext context = mgr.getSSLContext(keystore, "testpass", true);
    assertNotNull(context);
    assertSame(context, SSLNetworkClient.getContext());
    assertTrue(System.getProperty("java.protocol.handler.pkgs").contains("com.ibm.sslite140"));

    // The JDK cacerts is opened with a null password, which loads it without an integrity check.
    KeyStore cacerts = KeyStore.getInstance(new File(System.getProperty("java.home"), "lib/security/cacerts"), (char[]) null);
    // The first cacerts certificate stands for one that test.p12 does not hold.
    SSLCert foreign = new SSLCert((X509Certificate) cacerts.getCertificate(cacerts.aliases().nextElement()));
    // The shared context, made with true, accepts that certificate.
    assertTrue(((SSLContextMgr.STSSLContext) context).handlePeerCertificate(null, foreign));

    SSLPKCS12Token token = new SSLPKCS12Token();
    token.open(Files.readAllBytes(new File(keystore).toPath()), "testpass");
    // A context made with false, which holds only the token imported next.
    SSLContextMgr.STSSLContext strict = mgr.new STSSLContext(false);
    strict.importToken(token);
    // With false, a certificate missing from the imported token is refused.
    assertFalse(strict.handlePeerCertificate(null, foreign));
    // The token's own first certificate is accepted.
    assertTrue(strict.handlePeerCertificate(null, token.getCertificates()[0]));
  }
}

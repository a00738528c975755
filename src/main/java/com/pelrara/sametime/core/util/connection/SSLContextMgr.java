package com.pelrara.sametime.core.util.connection;

import com.ibm.sslite140.SSLCert;
import com.ibm.sslite140.SSLContext;
import com.ibm.sslite140.SSLName;
import com.ibm.sslite140.SSLPKCS12Token;
import com.ibm.sslite140.SSLRuntimeException;
import com.ibm.sslite140.SSLToken;
import com.ibm.sslite140.https.SSLNetworkClient;
import com.pelrara.sametime.core.util.SSLiteUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is used to manage SSL support
 * 
 * To use SSL support in the Toolkit, you must provide a keystore. If no
 * keystore path is given, the default keystore in the user's home directory
 * is used.
 * 
 * As the local user of the Toolkit you must have access to read the keystore.
 * 
 */
public class SSLContextMgr {

    /*
     * The Sametime keystore name
     */
	public static final String DEFAULT_KEYSTORE_NAME = "stkeystore.p12";

    /*
     * The Sametime keystore password 
     */
	public static final String DEFAULT_KEYSTORE_PASSWORD = "sametime";

    private static Logger logger = Logger.getLogger( SSLContextMgr.class.getPackage()
                                                                        .getName() );

	/**
	 * Created eagerly when the class loads; getInstance always returns this one object.
	 */
	private static SSLContextMgr sslCtxMgr = new SSLContextMgr();

	private SSLContext context = null;

	private String keyStorePath = null;

	private String keyStorePassword = null;

	/**
	 * Gets the instance of this class.
	 */
	public static SSLContextMgr getInstance() {
		return sslCtxMgr;
	}

	/**
	 * Private constructor to ensure having only one instance of this class.
	 */
	private SSLContextMgr() {
	}

	/**
	 * Gets the singleton instance of the SSL context. Please note that it is
	 * up to the client application to deal with different SSL configuration in
	 * the same application.
	 */
	public synchronized SSLContext getSSLContext() {
		return context;
	}

	// keyStorePath is the full path name of the keystore file
	public SSLContext getSSLContext( String keyStorePath, String keyStorePassword, boolean allowPeerCerts ) {
		return initSSLContext( keyStorePath, keyStorePassword, allowPeerCerts );
	}

	/**
	 * Only the first successful call builds the context. Later calls return it and ignore their
	 * arguments. If creation returns null, the next call tries again.
	 */
	private synchronized SSLContext initSSLContext( String keyStorePath, String keyStorePassword, boolean allowPeerCerts ) {
		// If there is no context, try to create a new one.
		if (context == null) {
			// A null or empty path falls back to DEFAULT_KEYSTORE_NAME in the user's home
			// directory.
			if (keyStorePath == null || keyStorePath.equalsIgnoreCase("")) {
				this.keyStorePath = System.getProperty( "user.home" ) + File.separator + DEFAULT_KEYSTORE_NAME;
			} else {
				this.keyStorePath = keyStorePath;
			}
			if (keyStorePassword == null || keyStorePassword.equalsIgnoreCase("")) {
				this.keyStorePassword = DEFAULT_KEYSTORE_PASSWORD;
			} else {
				this.keyStorePassword = keyStorePassword;
			}
			context = createNewContext( this.keyStorePath, keyStorePassword, allowPeerCerts );
		}
		return context;
	}

	private SSLContext createNewContext( String keyStorePath, String keyStorePassword, boolean allowPeerCerts ) {
		SSLPKCS12Token sametimeKsToken = getSSLPKCS12Token( keyStorePath, keyStorePassword, allowPeerCerts );
		SSLContext ctx = null;

		// The result is null when the keystore is missing or cannot be opened.
		if (null != sametimeKsToken) {
			ctx = setupSSLContext( sametimeKsToken, allowPeerCerts );
			if( logger.isLoggable( Level.INFO ) ) {
                logger.info( "Successfully set SSL context" );
            }
		} else {
			logger.warning( "Failed to set SSL context" );
		}
		return ctx;
	}

	private SSLPKCS12Token getSSLPKCS12Token( String keyStorePath, String keyStorePassword, boolean allowPeerCerts ) {
		SSLPKCS12Token sametimeKsToken = null;

		File keyStoreFile = new File( keyStorePath );
		// A missing file is logged and gives a null token instead of an exception.
		if (keyStoreFile.exists()) {
			try {
				byte[] keyStoreData = getKeyStoreData(keyStoreFile);
				SSLPKCS12Token token = new SSLPKCS12Token();
				// Uses the field set in initSSLContext, not the keyStorePassword parameter, so a
				// null or empty password has already been replaced by the default.
				token.open(keyStoreData, getKeyStorePassword());
				sametimeKsToken = token;
			} catch (Exception e) {
                if( logger.isLoggable( Level.WARNING ) ) {
                    logger.log( Level.WARNING, "Failed to load keystore token", e );
                }

			}

		} else {
			logger.warning( "Sametime keystore does not exist: "
					+ keyStorePath );
		}
		return sametimeKsToken;
	}

	private byte[] getKeyStoreData(File file) throws IOException {
		// The buffer is sized from the file length cast to int.
		byte[] data = new byte[(int) file.length()];

		FileInputStream fis = new FileInputStream(file);
		fis.read(data);
		return data;
	}

	private String getKeyStorePassword() {
		return keyStorePassword;
	}

	private SSLContext setupSSLContext(SSLToken sametimeKsToken, boolean allowPeerCerts) {
		if( logger.isLoggable( Level.FINEST ) ) {
            SSLiteUtil.debugToken(sametimeKsToken);
        }

		STSSLContext ctx = new STSSLContext( allowPeerCerts );
		ctx.importToken(sametimeKsToken);
		// Registers the context on the SSLNetworkClient class as well as returning it.
		SSLNetworkClient.setContext(ctx);
		return ctx;
	}

	/**
	 * When allowPeerCerts is set, every peer certificate is accepted and only its subject and
	 * validity are logged. Otherwise the decision is left to SSLContext.
	 */
	class STSSLContext extends SSLContext {

		private boolean allowPeerCerts = false;

		public STSSLContext( boolean allowPeerCerts ) {
			if( logger.isLoggable( Level.INFO ) ) {
                logger.info(RELEASE + "\n" + CL_RELEASE + "\n");
            }
			
            this.allowPeerCerts = allowPeerCerts;
			// Building a context also changes the JVM-wide java.protocol.handler.pkgs property.
			setupURLStreamHandlers();
		}

		protected boolean handlePeerCertificate(Object info, SSLCert cert) {
			if( logger.isLoggable( Level.INFO ) ) {
                logger.info("handlePeerCertificate()");
            }
			boolean bRc = false;
			
			if (allowPeerCerts) {
				bRc = true;
				SSLName subjectName = cert.subjectName();
				Date[] validity = cert.validity();
				
				if( logger.isLoggable( Level.FINEST ) ) {
	                logger.finest("handlePeerCertificate(): CN="
	                        + subjectName.getComponent(316532, 0) + ", OU="
	                        + subjectName.getComponent(316540, 0)
	                        + ", O=" + subjectName.getComponent(316539, 0));
	                logger.finest("handlePeerCertificate(): from "
	                        + validity[0] + " to " + validity[1]);
                }
			} else {
				bRc = super.handlePeerCertificate(info, cert);
			}
			return bRc;
		}

		protected boolean handleInvalidPeerCertificate(Object info,
				SSLCert cert, SSLCert substitutedCert, SSLRuntimeException error) {
			return super.handleInvalidPeerCertificate(info, cert,
					substitutedCert, error);
		}
		
		private void setupURLStreamHandlers()
		{
			// register the SSLite package as a URL protocol handler package
			String content = System.getProperty("java.protocol.handler.pkgs");
			String newContent = "com.ibm.sslite140";

			if (content == null) {
				System.getProperties().put("java.protocol.handler.pkgs",newContent);

				if( logger.isLoggable( Level.FINEST ) ) {
					logger.finest(
							"Https: Setting system property java.protocol.handler.pkgs = "
							+ newContent);
				}

			} else if (content.indexOf(newContent) == -1) {
				// The list is '|'-separated and searched in order. Putting the SSLite package
				// first makes its handlers win over those already listed. If the name is already
				// present as a substring, the property is left unchanged.
				String pkgs = newContent + "|" + content;

				System.getProperties().put("java.protocol.handler.pkgs",pkgs);

				if( logger.isLoggable( Level.INFO ) ) {
					logger.info(
							"Https: Setting system property java.protocol.handler.pkgs = "
							+ pkgs);
				}
			} else {
				if( logger.isLoggable( Level.INFO ) ) {
					logger.info("\tSSlite is already https protocol handler");
					logger.info("\tCurrent protocol handlers are :"
							+ content);
				}
			}
		}
	}
}

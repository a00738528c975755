package com.pelrara.sametime.core.util.enc;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.RC2ParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * RC2 in CBC mode with PKCS#5 padding. The IV is fixed, so the far end can decrypt
 * with the key alone.
 */
public class RC2Cipher {

  /** The fixed IV */
  private static final byte[] IV = new byte[8];

  private Cipher m_cipher;

  /**
   * Sets the cipher up.
   *
   * @param mode 0 encrypts, any other value decrypts
   * @param key the key
   */
  public void init(int mode, byte[] key) {
    try {
      // A fresh Cipher on each init, so calling init again drops any earlier state.
      m_cipher = Cipher.getInstance("RC2/CBC/PKCS5Padding");
      // Mode 0 encrypts, and anything else decrypts. The effective key bits follow the key length:
      // a 16-byte key gives 128 bits.
      m_cipher.init(mode == 0 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
          new SecretKeySpec(key, "RC2"), new RC2ParameterSpec(key.length * 8, IV));
    } catch (GeneralSecurityException ex) {
      throw new IllegalArgumentException("Can't set up RC2: " + ex);
    }
  }

  /** Encrypts or decrypts the data in one piece. */
  public byte[] doFinal(byte[] data) throws IOException {
    try {
      // PKCS#5 always adds padding up to the next multiple of 8. 4096 bytes become 4104, and 1808
      // become 1816.
      return m_cipher.doFinal(data);
    } catch (GeneralSecurityException ex) {
      // Bad padding on decrypt, such as from a wrong key, ends up here.
      throw new IOException("RC2 failed: " + ex);
    }
  }
}

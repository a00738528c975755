package com.pelrara.sametime.core.util;

import java.io.ByteArrayOutputStream;

/**
 * A byte buffer stream that writes NDR data.
 */
public class NdrOutputStream extends ByteArrayOutputStream {

  /**
   * Writes the bytes as NDR opaque data: their length as a 4-byte big-endian int, then
   * the bytes, so that the far end can cut the stream back into blocks.
   */
  public void writeBytes(byte[] data) {
    // write(int) keeps only the low 8 bits, so the shifts give big-endian bytes. A length of 300
    // writes 00 00 01 2c.
    write(data.length >>> 24);
    write(data.length >>> 16);
    write(data.length >>> 8);
    write(data.length);
    write(data, 0, data.length);
  }
}

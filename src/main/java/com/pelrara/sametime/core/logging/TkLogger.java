package com.pelrara.sametime.core.logging;

/**
 * Logging helpers.
 */
public class TkLogger {

  private static final char[] HEX = "0123456789abcdef".toCharArray();

  /** Returns a hex dump of the bytes, 16 a line, each line led by its offset. */
  public static String formatBytes(byte[] data) {
    StringBuffer dump = new StringBuffer();
    for (int i = 0; i < data.length; i++) {
      if (i % 16 == 0) {
        if (i > 0)
          dump.append(System.getProperty("line.separator"));
        // The offset is four hex digits. For example, byte 16 starts the line "0010:".
        dump.append(String.format("%04x:", i));
      }
      // The mask drops sign extension, so byte -1 prints "ff". An empty array gives an empty
      // string.
      dump.append(' ').append(HEX[(data[i] >> 4) & 0xf]).append(HEX[data[i] & 0xf]);
    }
    return dump.toString();
  }
}

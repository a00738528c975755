/*
 * Wraps a real loopback SocketConnection in an RC2Sender and reads what the peer receives as
 * length-prefixed frames. Each frame is decrypted with RC2Cipher, and the pieces are joined and
 * compared with the sent message. The test then checks that stopping the sender closes the
 * connection.
 */
package com.pelrara.sametime.core.util.connection;

import static org.junit.Assert.*;

import com.pelrara.sametime.core.util.enc.RC2Cipher;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

public class RC2SenderTest {

  @Test
  public void sendsEncryptedBlocksAsNdrFramesAndClosesTheRealConnection() throws Exception {
    try (ServerSocket server = SocketConnectionTest.listen()) {
      SocketConnectionTest.Recorder recorder = new SocketConnectionTest.Recorder();
      SocketConnection real = SocketConnectionTest.open(server, recorder);
      Socket peer = server.accept();
      peer.setSoTimeout(5000);
      // A 16-byte key gives RC2Cipher an effective key of 16 * 8 = 128 bits.
      byte[] key = "0123456789abcdef".getBytes();
      byte[] message = new byte[10000];
      // The fixed seed makes the 10000 random bytes the same on every run.
      new Random(7).nextBytes(message);

      RC2Sender sender = new RC2Sender(real, key);
      sender.startSender();
      sender.queueMessage(message, (byte) 0);

      DataInputStream in = new DataInputStream(peer.getInputStream());
      RC2Cipher decrypt = new RC2Cipher();
      // Any mode other than 0 decrypts.
      decrypt.init(1, key);
      ByteArrayOutputStream all = new ByteArrayOutputStream();
      // The test expects 4096-byte blocks: 4096 + 4096 + 1808 = 10000.
      for (int size : new int[] {4096, 4096, 1808}) {
        // readInt takes the 4-byte big-endian length in the same layout that
        // NdrOutputStream.writeBytes writes.
        byte[] frame = new byte[in.readInt()];
        in.readFully(frame);
        byte[] block = decrypt.doFinal(frame);
        assertEquals(size, block.length);
        all.write(block);
      }
      assertArrayEquals(message, all.toByteArray());

      sender.stopSender();
      // Stopping the RC2Sender must close the wrapped connection, which fires connectionClosed.
      assertTrue(recorder.closed.await(5, TimeUnit.SECONDS));
      // -1 shows the peer reached end of stream.
      assertEquals(-1, in.read());
    }
  }
}

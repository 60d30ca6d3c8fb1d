/*
 * Decrypts an underlying stream eight bytes at a time with a shift-add-XOR round function,
 * optionally chaining blocks CBC style. The constructor derives four 32-bit subkeys from two key
 * ints and a seed. fillBuffer reads one full block, decryptBlock undoes the rounds in place, and a
 * one-byte lookahead marks the final block so its padding is hidden. read, skip and available all
 * consume that single buffer.
 */
package com.cysaria.stream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class TeaInputStream extends FilterInputStream {
  private final static short DELTA = (short) (Math.pow(2, 15) * (Math.sqrt(5) - 1));
  private final static int BLOCK_SIZE = 8;
  private int subkey0, subkey1, subkey2, subkey3;
  private int mode;
  private int rounds;
  /**
   * Integer.MAX_VALUE means nothing has been read ahead yet; -1 means the source ended.
   */
  private int peekedByte = Integer.MAX_VALUE;
  private int bufferLimit;
  private int bufferPos;
  private byte iv[];
  private byte nextIv[];
  private byte buffer[];

  public TeaInputStream(
      InputStream in, int keyArray[],  int seed,  byte iv[], int rounds, int mode) throws IOException {
    super(in);
    buffer = new byte[BLOCK_SIZE];
    this.iv = new byte[BLOCK_SIZE];
    this.nextIv = new byte[BLOCK_SIZE];
    bufferPos = BLOCK_SIZE;
    bufferLimit = BLOCK_SIZE;
    // The round count is clamped to 5..16; 3 becomes 5 and 20 becomes 16.
    this.rounds = Math.min(Math.max(rounds, 5), 16);
    this.mode = mode;

    // iv is read only in CBC mode, where its first eight bytes start the chain.
    if (mode == TeaInputStream.BLOCK_MODE_CBC) {
      System.arraycopy(iv, 0, this.iv, 0, BLOCK_SIZE); // Set the iv value used before decryption
    }

    // Build Keys
    long code  = ((keyArray[0] & 0xFFFFFFFFL) << 32) | (0xFFFFFFFFL & keyArray[1]);
    // code holds keyArray[0] in its high half and keyArray[1] in its low half, so (int)code is
    // keyArray[1] and (int)(code>>32) is keyArray[0].
    if (seed == 0) {
      subkey0  = (int)code;
      subkey1  = (int)((code>>3)*DELTA>>32);
      subkey2  = (int)(code>>32);
      subkey3  = (int)((code>>3)+DELTA);
    } else {
      subkey0  = (int)code;
      subkey1  = (int)(code*seed);
      // seed is sign-extended before the XOR, so the low 32 bits kept here are keyArray[1]^seed.
      subkey2  = (int)(code^seed);
      subkey3  = (int)(code>>32);
    }
  }

  private static final int BLOCK_MODE_CBC = 3;

  @Override
  public int read() throws IOException {
    fillBuffer();
    if (bufferPos >= bufferLimit) return -1;
    return buffer[bufferPos++] & 0xFF;
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    for (int i=off, e=off+len; i<e; i++) {
      fillBuffer();
      if (bufferPos >= bufferLimit) {
        if (i==off) {
          return -1;
        } else {
          return len-(e-i);
        }
      }
      b[i] = buffer[bufferPos++];
    }
    return len;
  }

  @Override
  public long skip(long n) throws IOException {
    long i = 0;
    while (i < n && read() != -1) {
      i++;
    }
    return i;
  }

  @Override public int available() throws IOException {
    fillBuffer();
    return bufferLimit - bufferPos;
  }

  @Override public boolean markSupported() {
    return false;
  }

  private void decryptBlock() {
    int v0;
    int v1;

    // The ciphertext must be copied before the rounds overwrite buffer, because it becomes the
    // chaining value for the next block.
    if (mode == TeaInputStream.BLOCK_MODE_CBC) {
      System.arraycopy(buffer, 0, nextIv, 0, buffer.length); // Save value of the input in iv to be used by next block
    }

    // Decrypt buffer
    v0 = ((buffer[0] << 24)&0xFF000000) + ((buffer[1] << 16)&0x00FF0000)
        + ((buffer[2] << 8)&0x0000FF00) +  (buffer[3]&0x000000FF);
    // Each byte is masked into its slot because Java bytes are signed; without the mask, a
    // buffer[7] of -1 would widen to 0xFFFFFFFF.
    v1 = ((buffer[4] << 24)&0xFF000000) + ((buffer[5] << 16)&0x00FF0000)
        + ((buffer[6] << 8)&0x0000FF00) +  (buffer[7]&0x000000FF);
    // The rounds run backward: the multiplier rounds-i falls from rounds down to 1, and v1 is
    // undone before v0 in each step.
    for (int i=0; i<rounds; i++) {
      v1  -= (((v0 << 4) + subkey2) ^ ((v0 >>> 5) + subkey3)) ^ (v0+(DELTA*(rounds-i)));
      v0  -= (((v1 << 4) + subkey0) ^ ((v1 >>> 5) + subkey1)) ^ (v1+(DELTA*(rounds-i)));
    }
    buffer[0] = (byte)(v0 >> 24);
    buffer[1] = (byte)(v0 >> 16);
    buffer[2] = (byte)(v0 >> 8);
    buffer[3] = (byte)(v0);
    buffer[4] = (byte)(v1 >> 24);
    buffer[5] = (byte)(v1 >> 16);
    buffer[6] = (byte)(v1 >> 8);
    buffer[7] = (byte)(v1);

    // XOR decrypted block with initialization vector
    if (mode == TeaInputStream.BLOCK_MODE_CBC) {
      for (int i = 0; i < 8; i++) {
        buffer[i] ^= iv[i];
      }
      System.arraycopy(nextIv, 0, iv, 0, nextIv.length); // Copy the last IV
    }
  }

  private int fillBuffer() throws IOException {
    if (peekedByte == Integer.MAX_VALUE) {
      peekedByte = in.read();
    }
    // Returns early while the block still has unread bytes, or once a shortened final block is
    // drained, so no new read happens.
    if (bufferPos != BLOCK_SIZE) return bufferLimit;
    buffer[0] = (byte) peekedByte;
    if (peekedByte < 0) {
      throw new IllegalStateException("unexpected block size");
    }
    int i = 1;
    for (; i < BLOCK_SIZE;) {
      int j = in.read(buffer, i, BLOCK_SIZE-i);
      if (j <= 0) break;
      i += j;
    }
    if (i < BLOCK_SIZE) {
      throw new IllegalStateException("unexpected block size");
    }
    decryptBlock();
    // If this returns -1, the block just read is final; a last byte of 3 leaves bufferLimit at 5.
    peekedByte = in.read();
    bufferPos = 0;
    // The last byte of the final block holds the padding length
    bufferLimit = peekedByte >= 0 ? BLOCK_SIZE : BLOCK_SIZE-(buffer[7]&0xFF);
    return bufferLimit;
  }
}

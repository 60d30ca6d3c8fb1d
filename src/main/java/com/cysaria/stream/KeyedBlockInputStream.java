/*
 * Decrypts an underlying stream in fixed-size blocks by XORing each block with bytes from a
 * rotating key stream. fillBuffer reads one whole block, transforms it, then reads one byte ahead
 * to tell whether that block is the last. read, skip and available all drain that one buffer in
 * order, without mark support.
 */
package com.cysaria.stream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class KeyedBlockInputStream extends FilterInputStream {
  private long keyA[];
  private long keyB[];
  private short keyIndex;
  /**
   * Integer.MAX_VALUE means no lookahead byte has been read yet; -1 means the source has ended.
   */
  private int peekedByte = Integer.MAX_VALUE;
  private final int blockSize;
  private byte buffer[];

  private int bufferLimit;
  private int bufferPos;

  public KeyedBlockInputStream(
      InputStream in,
      int key1,
      int key2,
      short keySeed,
      int key3,
      int key4) throws IOException {
    super(in);
    keyA = new long[4];
    keyB = new long[4];
    keyIndex = (short)0;

    // Clamped to 4..8 so a block never needs more than the eight bytes of one long; a seed of 2
    // gives 4 and 12 gives 8.
    blockSize = Math.min(Math.max(keySeed, 4), 8);
    buffer = new byte[blockSize];
    bufferPos = blockSize;
    bufferLimit = blockSize;

    keyA = KeySchedule.expand(key1^key4, blockSize^key4);
    keyB = KeySchedule.expand(key2^key4, key3^key4);
  }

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
          // Equals i-off, the bytes copied so far; off 0 and len 10 stopping at i 6 returns 6.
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

  private void advanceKeyStream() {
    KeySchedule.update(keyA, keyB, keyIndex);
    // Byte i of the block takes byte i of keyA[keyIndex], lowest byte first; keyIndex cycles
    // through 0..3, so keyA needs at least four entries.
    for (int i = 0; i < blockSize; i++) buffer[i] ^= (keyA[keyIndex]>>(i<<3))&0xFFL;
    keyIndex = (short)((keyIndex+1)%4);
  }

  private int fillBuffer() throws IOException {
    if (peekedByte == Integer.MAX_VALUE) {
      peekedByte = in.read();
    }
    if (bufferPos != blockSize) return bufferLimit;
    buffer[0] = (byte) peekedByte;
    if (peekedByte < 0) {
      throw new IllegalStateException("unexpected block size");
    }
    int i = 1;
    for (; i < blockSize;) {
      int j = in.read(buffer, i, blockSize-i);
      if (j <= 0) break;
      i += j;
    }
    if (i < blockSize) {
      throw new IllegalStateException("unexpected block size");
    }
    advanceKeyStream();
    // This lookahead decides whether the block is final; with a block size of 8 and a last byte of
    // 3, bufferLimit is 5.
    peekedByte = in.read();
    bufferPos = 0;
    // The last byte of the final block holds the padding length
    bufferLimit = peekedByte >= 0 ? blockSize : blockSize-(buffer[blockSize-1]&0xFF);
    return bufferLimit;
  }
}

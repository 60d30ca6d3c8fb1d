/*
 * XORs mask into every buffer byte whose index bit is set in possibilityMap.
 */
package com.cysaria.stream;

public final class MaskUtil {
  public static void applyMask(byte buffer[], byte mask, long possibilityMap) {
    for (int i = 0; i < buffer.length; i++) {
      if ((possibilityMap&(1L<<i)) != 0) {
        buffer[i] ^= mask;
      }
    }
  }
}

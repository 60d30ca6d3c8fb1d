/*
 * Applies a round loop to two 32-bit halves: each round XORs in a per-round key, mixes the bytes
 * through four lookup tables, and swaps the halves.
 */
package com.cysaria.stream;

public class CipherRounds {
  public static void workBlock(
      int a0,
      int a1,
      boolean rev,
      int rounds,
      int[] key,
      int[][] s,
      int[] out) {
    // When rev is false, the key array is read in reverse and then restored after the loop.
    if (!rev) reverseKeys(key);
    for (int i = 0; i < rounds; i++) {
      int t0 = a0 ^ key[i];
      int t1 = s[0][t0 >>> 24] + s[1][(t0 >>> 16) & 0xFF];
      t1 ^= s[2][(t0 >>> 8) & 0xFF];
      a0 = a1 ^ (t1 + s[3][t0 & 0xFF]);
      a1 = t0;
    }
    a0 ^= key[key.length-2];
    a1 ^= key[key.length-1];
    if (!rev) reverseKeys(key);
    out[0] = a1;
    out[1] = a0;
  }

  private static void reverseKeys(int[] key) {
    for (int i=0; i<key.length/2; i++) {
      int o = key[i];
      key[i] = key[key.length-i-1];
      key[key.length-i-1] = o;
    }
  }
}

/*
 * Turns an encrypted byte stream into its plaintext, one 8-byte block at a time. Every read path
 * first calls fillBlock, which pulls eight raw bytes, has processBlock decrypt them in place in
 * the shared block buffer and resets position and limit. Callers are then served bytes from
 * block[position] up to limit. In mode 2, feedback carries the previous ciphertext from block to
 * block, so blocks must be read in order. Empty or truncated input throws IllegalStateException
 * instead of returning end of stream.
 */
package com.cysaria.stream;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A filter that decrypts a stream of 8-byte blocks. The final byte of the last block gives the
 * number of padding bytes, which are not returned.
 */
public class DecryptingInputStream extends FilterInputStream {
    private BlockCipher cipher;
    private int mode;
    private byte[] block;
    private byte[] feedback;
    private byte[] workBlock;
    private int[] outWords;

    private int position;
    private int limit;

    private final int rounds;

    /**
     * Integer.MAX_VALUE means no look-ahead byte has been read yet, since in.read() only returns
     * -1 to 255.
     */
    private int nextByte = Integer.MAX_VALUE;

    public DecryptingInputStream(InputStream in, int[] key, byte[] iv,
                int rounds, boolean padding, int mode) throws IOException {
        super(in);

        // Clamps rounds to the range 3 to 16, so 20 becomes 16 and 1 becomes 3.
        this.rounds = Math.min(Math.max(rounds, 3), 16);

        block = new byte[8];
        feedback = new byte[8];
        workBlock = new byte[8];

        outWords = new int[2];

        // Starting both at 8 makes the first read treat the buffer as used up, which triggers
        // fillBlock.
        position = 8;
        limit = 8;

        this.mode = mode;

        // mode 2 chains blocks with the previous ciphertext (CBC)
        if (mode == 2) {
            System.arraycopy(iv, 0, feedback, 0, 8);
        }

        cipher = new BlockCipher(key, this.rounds, true, padding);
    }

    public int read() throws IOException {
        fillBlock();
        if (position >= limit) {
            return -1;
        } else {
            // Masking maps the signed byte to 0 to 255, so a 0xFF byte is not mistaken for the -1
            // end marker.
            return block[position++] & 0x000000ff;
        }
    }

    public int read(byte[] b, int start, int length) throws IOException {
        int end = start + length;
        for (int i = start; i < end; ++i) {
            fillBlock();
            if (position < limit) {
                b[i] = block[position++];
            } else {
                if (i == start) {
                    return -1;
                } else {
                    // The stream ended partway through the request, so this returns the number of
                    // bytes copied so far.
                    return length - (end - i);
                }
            }
        }

        return length;
    }

    public long skip(long n) throws IOException {
        long skipped = 0;
        while (skipped < n) {
            // Skipped bytes still go through read one at a time, because each block has to be
            // decrypted in sequence.
            int b = read();
            if (b != -1) {
                skipped++;
            } else {
                return skipped;
            }
        }
        return skipped;
    }

    public int available() throws IOException {
        fillBlock();
        // Counts only the decrypted bytes left in the current block, at most 8, and never anything
        // still in the underlying stream.
        return limit - position;
    }

    public boolean markSupported() {
        return false;
    }

    private void processBlock() {
        if (mode == 2) {
            // Saves the ciphertext before it is overwritten in place, because it becomes the
            // feedback for the next block.
            System.arraycopy(block, 0, workBlock, 0, block.length);
        }

        // Packs the bytes big-endian, so bytes 01 02 03 04 give 0x01020304, and the masks stop
        // sign extension.
        int upperWord = ((block[0] << 24) & 0xff000000) +
                ((block[1] << 16) & 0x00ff0000) +
                ((block[2] << 8) & 0x0000ff00) +
                ((block[3] << 0) & 0x000000ff);

        int lowerWord = ((block[4] << 24) & 0xff000000) +
                ((block[5] << 16) & 0x00ff0000) +
                ((block[6] << 8) & 0x0000ff00) +
                ((block[7] << 0) & 0x000000ff);

        CipherEngine.cryptBlock(upperWord, lowerWord, false, rounds, cipher.roundKeys,
                cipher.keyData, outWords);
        upperWord = outWords[0];
        lowerWord = outWords[1];

        block[0] = (byte) (upperWord >> 24);
        block[1] = (byte) (upperWord >> 16);
        block[2] = (byte) (upperWord >> 8);
        block[3] = (byte) upperWord;
        block[4] = (byte) (lowerWord >> 24);
        block[5] = (byte) (lowerWord >> 16);
        block[6] = (byte) (lowerWord >> 8);
        block[7] = (byte) lowerWord;
        if (mode == 2) {
            for (int i = 0; i < 8; i++) {
                // XORs the decrypted block with the previous ciphertext, or with the IV for the
                // first block.
                block[i] ^= feedback[i];
            }
            System.arraycopy(workBlock, 0, feedback, 0, workBlock.length);
        }
    }

    // Reads and decrypts the next block once the current one is used up; one byte is read
    // ahead so the last block can be recognised and its padding dropped.
    private int fillBlock() throws IOException {
        if (nextByte == Integer.MAX_VALUE)
            nextByte = this.in.read();
        if (position == 8) {
            int numBytes = 1;
            block[0] = (byte) nextByte;
            if (nextByte < 0)
                throw new IllegalStateException("unexpected block size");
            while (numBytes < 8) {
                int read = this.in.read(block, numBytes, 8 - numBytes);
                if (read <= 0) {
                    break;
                }
                numBytes += read;
            }
            if (numBytes < 8)
                throw new IllegalStateException("unexpected block size");
            processBlock();
            nextByte = this.in.read();
            position = 0;
            // If the look-ahead byte shows end of input, this is the last block, and a final byte
            // of 3 gives limit 5, which hides bytes 5 to 7.
            limit = nextByte < 0 ? 8 - (block[7] & 0x000000ff) : 8;
        }

        return limit;
    }
}

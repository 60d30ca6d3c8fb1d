/*
 * Holds the raw bytes shared by all v2 application packets, plus the two helpers the subclasses
 * build on: check validates an incoming array before a parse method wraps it, and number reads
 * unsigned big-endian fields from the stored array. The parse methods store copies returned by
 * check, and ActionPacket stores a newly built array, so no caller holds the stored array.
 * getBytes only hands out copies of it.
 */
package com.jallazo.inblue.sdk.vehiclemanager.access.v2.packets;

import com.jallazo.inblue.utils.sdk.Utils;

import java.util.Arrays;

/**
 * An application packet of the v2 protocol, after the handshake (packets one to four, in the
 * communication library). Byte 0 is the packet number, as in the handshake packets; all numbers
 * are big-endian and unsigned.
 * <ul>
 * <li>5, TRX to phone: result (1), data (16) (18 bytes), see {@link PacketFive}</li>
 * <li>6, TRX to phone: data (16) (17 bytes), the second half of a PIN request</li>
 * <li>7, TRX to phone: vehicle state, counters and software versions (28 bytes), see
 * {@link PacketSeven}</li>
 * <li>8, TRX to phone: latitude (4), longitude (4), date of the last sync (4), sync state (1),
 * TCount (4) (18 bytes)</li>
 * <li>9 and 10, phone to TRX: the first and second halves of the platform's time info (17 bytes
 * each)</li>
 * </ul>
 */
public abstract class Packet {

    protected final byte[] bytes;

    protected Packet(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * @return a copy of the bytes
     * @throws Exception if they are not a packet of that number and length
     */
    static byte[] check(byte[] bytes, int number, int length) throws Exception {
        // Null is tested first and length before byte 0, so a null or empty array ends in this
        // Exception rather than a NullPointerException or an index error.
        if (bytes == null || bytes.length != length || bytes[0] != number) {
            throw new Exception("not a packet " + number);
        }
        return bytes.clone();
    }

    public byte[] getBytes() {
        return bytes.clone();
    }

    /**
     * @return the unsigned big-endian number of length bytes at offset
     */
    long number(int offset, int length) {
        // Example: bytes 0x01 0x02 at offset 9 with length 2 give 0x0102 = 258.
        return Utils.getLongFromByteArray(Arrays.copyOfRange(bytes, offset, offset + length));
    }
}

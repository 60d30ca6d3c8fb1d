/*
 * Validates a received V2 packet 3 and reads its transport offset and 16-byte challenge at fixed
 * offsets.
 */
package com.jallazo.inblue.communication.vehicle.sdk.communicationprotocol.v2.packets;

import java.util.Arrays;

/**
 * Packet 3, the TRX's challenge: number 3, transport offset (1), challenge (16).
 */
public class PacketThree extends Packet {

    private static final int LENGTH = 18;

    private PacketThree(final byte[] bytes) {
        super(bytes);
    }

    /**
     * @throws IllegalArgumentException if the bytes are not a packet 3
     */
    public static PacketThree fromByteArray(final byte[] bytes) {
        if (bytes.length != LENGTH || bytes[0] != 3) {
            throw new IllegalArgumentException("not a packet three");
        }
        // Cloned so later changes to the caller's array cannot alter the stored packet.
        return new PacketThree(bytes.clone());
    }

    public byte getTpOffset() {
        return bytes[1];
    }

    public byte[] getChallenge() {
        // Offsets 2 to 17 are the 16 bytes after the number and the offset, and each call returns
        // a fresh copy.
        return Arrays.copyOfRange(bytes, 2, LENGTH);
    }
}

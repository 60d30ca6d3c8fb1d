/*
 * Wraps an incoming 17-byte packet 6 once parse has checked its number and length; getData copies
 * the 16 bytes after the packet number.
 */
package com.jallazo.inblue.sdk.vehiclemanager.access.v2.packets;

import java.util.Arrays;

/**
 * Packet 6: the second half of a PIN request (16).
 */
public class PacketSix extends Packet {

    private PacketSix(byte[] bytes) {
        super(bytes);
    }

    public static PacketSix parse(byte[] bytes) throws Exception {
        return new PacketSix(check(bytes, 6, 17));
    }

    public byte[] getData() {
        return Arrays.copyOfRange(bytes, 1, 17);
    }
}

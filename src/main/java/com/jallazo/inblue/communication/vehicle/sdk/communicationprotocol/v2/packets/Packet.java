/*
 * Holds the bytes of one V2 packet, either wrapping received bytes as they are or assembling a
 * number byte followed by the payload parts in order; subclasses read their fields from the shared
 * bytes array.
 */
package com.jallazo.inblue.communication.vehicle.sdk.communicationprotocol.v2.packets;

import java.io.ByteArrayOutputStream;

/**
 * One V2 packet, as written on or notified by the GATT link: byte 0 is the packet number, the
 * payload follows.
 * <ul>
 * <li>1, phone to TRX: derivation parameters, bytes 0 to 15 (17 bytes)</li>
 * <li>2, phone to TRX: derivation parameters, bytes 16 to 31 (17 bytes)</li>
 * <li>3, TRX to phone: transport offset (1), challenge (16) (18 bytes)</li>
 * <li>4, phone to TRX: challenge response (16), command (1), response code (1): the transport
 * offset of packet 3 (19 bytes)</li>
 * </ul>
 * The application packets (5 to 8) follow; they are passed up as they come.
 */
public class Packet {

    protected final byte[] bytes;

    /**
     * Keeps the caller's array itself, without copying; PacketThree passes it a clone.
     */
    Packet(final byte[] bytes) {
        this.bytes = bytes;
    }

    Packet(final int number, final byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // write(int) keeps only the low eight bits, so the number must fit in one byte.
        out.write(number);
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        bytes = out.toByteArray();
    }

    public byte[] getPacketBytes() {
        return bytes;
    }
}

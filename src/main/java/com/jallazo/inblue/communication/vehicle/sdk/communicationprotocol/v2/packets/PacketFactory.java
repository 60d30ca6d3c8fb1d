/*
 * Assembles the outgoing V2 handshake packets by putting each packet number before its payload
 * through the Packet part constructor.
 */
package com.jallazo.inblue.communication.vehicle.sdk.communicationprotocol.v2.packets;

import java.util.Arrays;
import java.util.List;

/**
 * Builds the packets the phone sends in the V2 handshake (layouts in {@link Packet}).
 */
public final class PacketFactory {

    private PacketFactory() {
    }

    /**
     * @return packets 1 and 2, carrying the two halves of the derivation parameters
     */
    public static List<Packet> getDerivationParameterPackets(final byte[] first, final byte[] second) {
        // The halves go in unchecked; two 16-byte halves give the two 17-byte packets.
        return Arrays.asList(new Packet(1, first), new Packet(2, second));
    }

    /**
     * @return packet 4, the challenge response with the command
     */
    public static Packet getPacketFour(final byte[] response, final byte command, final byte responseCode) {
        // A 16-byte response gives 1 + 16 + 2 = 19 bytes.
        return new Packet(4, response, new byte[]{command, responseCode});
    }
}

/*
 * Builds the outgoing packets 9 and 10: byte 0 is the packet number and the given half follows
 * unchanged, so a 16-byte half gives a 17-byte packet.
 */
package com.jallazo.inblue.sdk.vehiclemanager.access.v2.packets;

import com.jallazo.inblue.utils.sdk.Utils;

/**
 * Packets 9 and 10: the two 16-byte halves of the platform's time info, sent to the TRX.
 */
public class ActionPacket extends Packet {

    private ActionPacket(int number, byte[] half) {
        super(Utils.concat(new byte[]{(byte) number}, half));
    }

    public static Packet fromFirstHalf(byte[] half) {
        return new ActionPacket(9, half);
    }

    public static Packet fromSecondHalf(byte[] half) {
        return new ActionPacket(10, half);
    }
}

/*
 * Wraps an incoming 18-byte packet 5 checked by parse. getResult decodes byte 1, and getData
 * copies bytes 2 to 17, whose meaning depends on that result.
 */
package com.jallazo.inblue.sdk.vehiclemanager.access.v2.packets;

import java.util.Arrays;

/**
 * Packet 5: the result of the command (1), and 16 bytes of data: the TRX sync secret with
 * TIMER_RESYNCHRO, the first half of the PIN request with TSR_EXPIRED.
 */
public class PacketFive extends Packet {

    public enum Result {
        OK, TSR_EXPIRED, TIMER_RESYNCHRO, KEY_OUTDATED, KEY_NOT_YET_ACTIVE, PIN_CODE_EXCEEDED, SYNC_ALREADY_ONGOING, UNKNOWN
    }

    private PacketFive(byte[] bytes) {
        super(bytes);
    }

    public static PacketFive parse(byte[] bytes) throws Exception {
        return new PacketFive(check(bytes, 5, 18));
    }

    /**
     * Codes 0 to 6 in the order of Result; any other code is UNKNOWN.
     */
    public Result getResult() {
        // The mask makes the code unsigned, so 0xC8 reads as 200 and falls to UNKNOWN instead of
        // giving a negative index, while code 2 gives TIMER_RESYNCHRO. Adding a constant before
        // UNKNOWN changes this mapping.
        int code = bytes[1] & 0xFF;
        return code < Result.UNKNOWN.ordinal() ? Result.values()[code] : Result.UNKNOWN;
    }

    public byte[] getData() {
        return Arrays.copyOfRange(bytes, 2, 18);
    }
}

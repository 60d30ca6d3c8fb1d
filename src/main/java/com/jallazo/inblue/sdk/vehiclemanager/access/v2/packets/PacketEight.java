/*
 * Reads the fields of an incoming packet 8 at fixed offsets, once parse has checked its number and
 * its 18-byte length.
 */
package com.jallazo.inblue.sdk.vehiclemanager.access.v2.packets;

/**
 * Packet 8: latitude (4), longitude (4), date of the last sync (4, seconds), sync state (1),
 * TCount (4). A coordinate is coded as in the v3 insync message: bit 0x10 of its first byte is
 * the sign, the next 8 bits the degrees, the last 20 bits the millionths of a degree.
 */
public class PacketEight extends Packet {

    private PacketEight(byte[] bytes) {
        super(bytes);
    }

    public static PacketEight parse(byte[] bytes) throws Exception {
        return new PacketEight(check(bytes, 8, 18));
    }

    private float coordinate(int offset) {
        long value = number(offset, 4);
        // Example: 0x02D7A120 gives degrees 0x2D = 45 and fraction 0x7A120 = 500000, so 45.5. With
        // bit 28 also set (0x12D7A120) the result is -45.5.
        float degrees = ((value >> 20) & 0xFF) + (value & 0xFFFFF) / 1000000.0f;
        return (value & 0x10000000) != 0 ? -degrees : degrees;
    }

    public float getLatitude() {
        return coordinate(1);
    }

    public float getLongitude() {
        return coordinate(5);
    }

    public long getDateLastSync() {
        return number(9, 4);
    }

    public int getSynchronizationState() {
        return (int) number(13, 1);
    }

    public long getTCount() {
        return number(14, 4);
    }
}

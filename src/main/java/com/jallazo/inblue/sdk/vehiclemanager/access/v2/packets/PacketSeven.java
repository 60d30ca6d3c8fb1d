/*
 * Decodes an incoming 28-byte packet 7 after parse has checked it. Flags come from single bits
 * through bit, tyre pressures through tire, and the counters and versions through the unsigned
 * big-endian reader of Packet. Each getter reads a fixed offset, so the offsets must follow the
 * layout in the class comment.
 */
package com.jallazo.inblue.sdk.vehiclemanager.access.v2.packets;

/**
 * Packet 7, bytes 1 to 13 as in the v3 insync message: flags (0x40 locked, 0x20 service required,
 * 0x10 ignition), fuel (x 0.5), battery, openings (0x01 front left door, 0x02 rear left, 0x04
 * front right, 0x08 rear right, 0x10 hood, 0x20 trunk, 0x40 rear window), tyres front right,
 * front left, rear right, rear left (x 1.373, 0xFF: not measured, -1), distance to the next
 * service (2), total distance (3); then TRX resets (1), CC resets (1), successful commands (2),
 * failed commands (2), CC software version (2), RL78 software version (2), time since the last
 * reset (4).
 */
public class PacketSeven extends Packet {

    private PacketSeven(byte[] bytes) {
        super(bytes);
    }

    public static PacketSeven parse(byte[] bytes) throws Exception {
        return new PacketSeven(check(bytes, 7, 28));
    }

    /**
     * Tests one mask against one byte: byte 1 holds the flags and byte 4 the openings.
     */
    private boolean bit(int index, int mask) {
        return (bytes[index] & mask) != 0;
    }

    private float tire(int index) {
        // A raw 0xFF equals -1 as a signed byte and means not measured. Other values are read
        // unsigned, e.g. 0x64 = 100 gives 137.3.
        return bytes[index] == -1 ? -1 : (float) ((bytes[index] & 0xFF) * 1.373);
    }

    public boolean getLockStatus() {
        return bit(1, 0x40);
    }

    public boolean getServiceStatus() {
        return bit(1, 0x20);
    }

    public boolean getIgnitionStatus() {
        return bit(1, 0x10);
    }

    public float getFuelLevel() {
        // Read unsigned and counted in half steps: 0x50 = 80 gives 40.0.
        return (float) ((bytes[2] & 0xFF) * 0.5);
    }

    public byte getBatteryLevel() {
        // Returned as the raw signed byte, with no mask or scale.
        return bytes[3];
    }

    public boolean getFrontLeftDoorState() {
        return bit(4, 0x01);
    }

    public boolean getRearLeftDoorState() {
        return bit(4, 0x02);
    }

    public boolean getFrontRightDoorState() {
        return bit(4, 0x04);
    }

    public boolean getRearRightDoorState() {
        return bit(4, 0x08);
    }

    public boolean getHoodState() {
        return bit(4, 0x10);
    }

    public boolean getTrunkState() {
        return bit(4, 0x20);
    }

    public boolean getRearWindowState() {
        return bit(4, 0x40);
    }

    public float getTireFrontRightPressure() {
        return tire(5);
    }

    public float getTireFrontLeftPressure() {
        return tire(6);
    }

    public float getTireRearRightPressure() {
        return tire(7);
    }

    public float getTireRearLeftPressure() {
        return tire(8);
    }

    public int getDistanceToNextMaintenanceService() {
        // Bytes 9 and 10, e.g. 0x03 0xE8 give 1000.
        return (int) number(9, 2);
    }

    public long getTotalDistanceDriven() {
        // Three bytes, 11 to 13, so the value is at most 16777215.
        return number(11, 3);
    }

    public int getNumberTrxReset() {
        return (int) number(14, 1);
    }

    public int getNumberCcReset() {
        return (int) number(15, 1);
    }

    public int getNumberSuccessfulCommands() {
        return (int) number(16, 2);
    }

    public int getNumberFailedCommands() {
        return (int) number(18, 2);
    }

    public int getSwVersionCc() {
        return (int) number(20, 2);
    }

    public int getSwVersionRl78() {
        return (int) number(22, 2);
    }

    public long getTimeSinceReset() {
        // Four bytes read into a long, so values above Integer.MAX_VALUE stay positive.
        return number(24, 4);
    }
}

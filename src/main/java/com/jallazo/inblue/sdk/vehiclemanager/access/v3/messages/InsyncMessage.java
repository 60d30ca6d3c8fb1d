/*
 * Decodes a fixed 22-byte status payload of type 5 into typed readings. Byte 1 holds flags for
 * lock, service and engine; byte 2 is fuel in half units; byte 3 is battery; byte 4 holds the door
 * and opening flags. Four tire pressures, two big-endian distances and two packed coordinates
 * follow. The constructor rejects any other length or type, and each getter reads the copied array
 * directly.
 */
package com.jallazo.inblue.sdk.vehiclemanager.access.v3.messages;

public class InsyncMessage extends Message {

    /**
     * Returned for absent readings: -1 as an int, 0xFF as a byte and -1.0 as a float.
     */
    private static final int NOT_AVAILABLE = -1;
    private static final int MESSAGE_LENGTH = 22;
    private static final int FLAGS_INDEX = 1;
    private static final int FUEL_INDEX = 2;
    private static final int BATTERY_INDEX = 3;
    private static final int STATUS_INDEX = 4;
    private static final int TIRE_FRONT_RIGHT_INDEX = 5;
    private static final int TIRE_FRONT_LEFT_INDEX = 6;
    private static final int TIRE_REAR_RIGHT_INDEX = 7;
    private static final int TIRE_REAR_LEFT_INDEX = 8;
    private static final int MAINTENANCE_DISTANCE_INDEX = 9;
    private static final int TOTAL_DISTANCE_INDEX = 11;
    private static final int LATITUDE_INDEX = 14;
    private static final int LONGITUDE_INDEX = 18;

    public InsyncMessage(byte[] message) throws Exception {
        super(message, MESSAGE_LENGTH);
        if (this.getType() != PayloadType.INSYNC.getCode()) {
            throw new Exception("Payload type mismatch");
        }
    }

    /**
     * Widens a byte to the range 0 to 255, so 0x80 becomes 128.0 instead of -128.
     */
    private static double toUnsigned(byte b) {
        return b & 0xFF;
    }

    /**
     * The battery byte is returned raw and signed, so raw values above 127 come back negative.
     */
    public byte getBatteryLevel() {
        byte batteryLevel;
        if(BATTERY_INDEX >=  data.length)
            batteryLevel = NOT_AVAILABLE;
        else
            batteryLevel = data[BATTERY_INDEX];

        return batteryLevel;
    }


    /**
     * All door and opening flags share byte 4: 0x01 front left, 0x02 rear left, 0x04 front right,
     * 0x08 rear right, 0x10 hood, 0x20 trunk, 0x40 rear window.
     */
    public boolean isFrontLeftDoorOpen() {
        return  (data[STATUS_BYTE_INDEX] & 0x01) != 0;
    }

    public float getTireFrontLeftPressure() {
        float pressure;
        // A raw 0xFF (-1 signed) means no reading. Otherwise the unsigned byte is scaled by 1.373,
        // so a raw 100 gives about 137.3; the other three tires use the same rule.
        if(TIRE_FRONT_LEFT_INDEX >=  data.length || data[TIRE_FRONT_LEFT_INDEX] == -1)
            pressure = NOT_AVAILABLE;
        else
            pressure = (float) (toUnsigned(data[TIRE_FRONT_LEFT_INDEX]) * 1.373);
        return  pressure;
    }

    public boolean isFrontRightDoorOpen() {
        return (data[STATUS_BYTE_INDEX_ALT] & 0x04) != 0;
    }

    public float getTireFrontRightPressure() {
        float pressure;
        if(TIRE_FRONT_RIGHT_INDEX >= data.length || data[TIRE_FRONT_RIGHT_INDEX] == -1)
            pressure = NOT_AVAILABLE;
        else
            pressure = (float)(toUnsigned(data[TIRE_FRONT_RIGHT_INDEX]) * 1.373);
        return pressure;
    }

    /**
     * Fuel counts in half steps: a raw 0xC8 (200) gives 100.0.
     */
    public float getFuelLevel() {
        float fuelLevel;
        if(FUEL_INDEX >= data.length)
            fuelLevel = NOT_AVAILABLE;
        else
            fuelLevel = (float)((data[FUEL_INDEX] & 0xFF) * 0.5);
        return fuelLevel;
    }

    public boolean isHoodOpen() {
        return  (data[STATUS_BYTE_INDEX_ALT] & 0x10) != 0;
    }

    /**
     * Bit 0x40 of byte 1 is the lock flag; isServiceRequired tests 0x20 and isEngineRunning tests
     * 0x10 of the same byte.
     */
    public boolean isLocked() {
        return (FLAGS_INDEX >= data.length) ? false : (data[FLAGS_INDEX] & 0x40) != 0;
    }

    public boolean isServiceRequired() {
        return (FLAGS_INDEX >= data.length) ? false : (data[FLAGS_INDEX] & 0x20) != 0;
    }

    public int getDistanceToMaintenance() {
        int distance;
        if (MAINTENANCE_DISTANCE_INDEX + 1 >= data.length) {
            distance = NOT_AVAILABLE;
        } else {
            // Two bytes, high byte first: 0x01, 0xF4 gives 500.
            distance = ((data[MAINTENANCE_DISTANCE_INDEX] << 8) & 0xFF00) | (data[MAINTENANCE_DISTANCE_INDEX + 1] & 0xFF);
        }
        return distance;
    }

    public float getLatitude() {
        float latitude;
        if (LATITUDE_INDEX + 3 >= data.length) {
            latitude = NOT_AVAILABLE;
        } else {
            byte index1 = data[LATITUDE_INDEX];
            byte index2 = data[LATITUDE_INDEX + 1];
            byte index3 = data[LATITUDE_INDEX + 2];
            byte index4 = data[LATITUDE_INDEX + 3];
            // The low nibble of byte 14 and the high nibble of byte 15 form whole degrees (0 to
            // 255). The remaining 20 bits are millionths added as a fraction, and bit 4 of byte 14
            // flips the sign. For example, 0x12 0x81 0x2D 0x68 gives 40 + 77160/1000000, negated
            // to about -40.07716.
            latitude = (index1 & 0x0F) << 4 | (index2 >> 4) & 0x0F;
            int latitude_dd = (index2 & 0x0F) << 16 | (index3 & 0xFF) << 8 | (index4 & 0xFF);
            latitude += latitude_dd / 1000000.0f;
            int direction = (index1 >> 4) & 0x01;

            if (direction == 1) {
                latitude *= -1;
            }
        }
        return latitude;
    }

    public float getLongitude() {
        float longitude;
        if (LONGITUDE_INDEX + 3 >= data.length) {
            longitude = NOT_AVAILABLE;
        } else {
            byte index1 = data[LONGITUDE_INDEX];
            byte index2 = data[LONGITUDE_INDEX + 1];
            byte index3 = data[LONGITUDE_INDEX + 2];
            byte index4 = data[LONGITUDE_INDEX + 3];
            // Uses the same packing as latitude, starting at byte 18.
            longitude = (index1 & 0x0F) << 4 | (index2 >> 4) & 0x0F;
            int longitude_dd = (index2 & 0x0F) << 16 | (index3 & 0xFF) << 8 | (index4 & 0xFF);
            longitude += longitude_dd / 1000000.0f;
            int direction = (index1 >> 4) & 0x01;
            if (direction == 1) {
                longitude *= -1;
            }
        }
        return longitude;
    }

    public boolean isRearLeftDoorOpen() {
        return  (data[STATUS_BYTE_INDEX] & 0x02) != 0;
    }

    public float getTireRearLeftPressure() {
        float pressure;
        if (TIRE_REAR_LEFT_INDEX_ALT >= data.length || data[TIRE_REAR_LEFT_INDEX_ALT] == -1)
            pressure = NOT_AVAILABLE;
        else
            pressure = (float)(toUnsigned(data[TIRE_REAR_LEFT_INDEX_ALT]) * 1.373);
        return pressure;
    }

    public boolean isRearRightDoorOpen() {
        return (data[STATUS_BYTE_INDEX_ALT] & 0x08) != 0;
    }

    public float getTireRearRightPressure() {
        float pressure;
        if (TIRE_REAR_RIGHT_INDEX >= data.length || data[TIRE_REAR_RIGHT_INDEX] == -1)
            pressure = NOT_AVAILABLE;
        else
            pressure = (float) (toUnsigned(data[TIRE_REAR_RIGHT_INDEX]) * 1.373);
        return pressure;
    }

    public boolean isRearWindowOpen() {
        return  (data[STATUS_BYTE_INDEX_ALT] & 0x40) != 0;
    }

    public long getTotalDistance() {
        long distance;
        if (TOTAL_DISTANCE_INDEX + 2 >= data.length) {
            distance = NOT_AVAILABLE;
        } else {
            // Three bytes, high byte first: 0x01, 0x86, 0xA0 gives 100000, so the value fits in 24
            // bits.
            distance = ((data[TOTAL_DISTANCE_INDEX] << 16) & 0xFF0000) | ((data[TOTAL_DISTANCE_INDEX + 1] << 8) & 0xFF00) | (data[TOTAL_DISTANCE_INDEX + 2] & 0xFF);
        }
        return distance;
    }

    public boolean isTrunkOpen() {
        return  (data[STATUS_BYTE_INDEX] & 0x20) != 0;
    }

    public boolean isEngineRunning() {
        return (FLAGS_INDEX >= data.length) ? false : (byte) (data[FLAGS_INDEX] & 0x10) != 0;
    }


    /**
     * Each alias resolves to the index of its base constant, so both status aliases read byte 4
     * and the rear-left tire reads byte 8.
     */
    private static final int STATUS_BYTE_INDEX = STATUS_INDEX;
    private static final int STATUS_BYTE_INDEX_ALT = STATUS_INDEX;
    private static final int TIRE_REAR_LEFT_INDEX_ALT = TIRE_REAR_LEFT_INDEX;


}

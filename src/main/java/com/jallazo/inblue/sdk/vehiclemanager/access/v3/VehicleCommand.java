/*
 * Maps vehicle commands to one-byte codes and looks them up either by code or by declaration
 * position.
 */
package com.jallazo.inblue.sdk.vehiclemanager.access.v3;

public enum VehicleCommand {

    NO_ACTION((byte) 0),
    LOCK((byte) 1),
    UNLOCK((byte) 2),
    LOCK_UNLOCK_TRUNK((byte) 3),
    POWER_WINDOW_UP((byte) 4),
    POWER_WINDOW_DOWN((byte) 5),
    PANIC((byte) 6),
    START_ENGINE((byte) 7),
    STOP_ENGINE((byte) 8),
    RELEASE_LONG_PRESS((byte) 9),
    REMOTE_PARK((byte) 10),
    DEFROST_DEBUG((byte) 11),
    PRE_AUTHENTICATION((byte) 12),
    /**
     * OPEN_CLOSE_TRUNK and GET_TRX_INFO share code 0 with NO_ACTION, so fromCode(0) returns
     * NO_ACTION, the first one declared.
     */
    OPEN_CLOSE_TRUNK((byte) 0),
    GET_PAIRED_LIST((byte) 13),
    WELCOME((byte) 16),
    LOCK_WINDOW_UP((byte) 14),
    /**
     * (byte) -128 is 0x80. hasCode compares after widening to int, so hasCode(128) is false and
     * hasCode(-128) is true.
     */
    RF_TEST((byte) -128),
    GET_TRX_INFO((byte) 0);


    private final byte code;


    VehicleCommand(byte code) {
        this.code = code;
    }

    public static VehicleCommand fromCode(byte code) {
        for (VehicleCommand vehicleCommand : VehicleCommand.values()) {
            if (vehicleCommand.getCode() == code)
                return vehicleCommand;
        }
        return null;
    }

    public static boolean hasCode(int code) {
        for (VehicleCommand vehicleCommand : VehicleCommand.values()) {
            if (vehicleCommand.getCode() == code)
                return true;
        }
        return false;
    }

    /**
     * Matches on declaration position, not on code: fromOrdinal(13) gives OPEN_CLOSE_TRUNK, while
     * fromCode(13) gives GET_PAIRED_LIST. Both return null when nothing matches.
     */
    public static VehicleCommand fromOrdinal(byte value) {
        for (VehicleCommand vehicleCommand : VehicleCommand.values()) {
            if (vehicleCommand.ordinal() == value)
                return vehicleCommand;
        }
        return null;
    }


    public byte getCode() {
        return code;
    }
}

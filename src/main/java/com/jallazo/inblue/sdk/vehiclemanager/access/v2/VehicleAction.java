package com.jallazo.inblue.sdk.vehiclemanager.access.v2;

/**
 * Enum of all the vehicle actions available in the SDK.
 */
public enum VehicleAction {
    NO_ACTION((byte) 0x00),
    LOCK((byte) 0x01),
    UNLOCK((byte) 0x02),
    LOCK_UNLOCK_TRUNK((byte) 0x03),
    POWER_WINDOW_UP((byte) 0x04),
    POWER_WINDOW_DOWN((byte) 0x05),
    PANIC((byte) 0x06),
    START_ENGINE((byte) 0x07),
    STOP_ENGINE((byte) 0x08),
    RELEASE_LONG_PRESS((byte) 0x09),
    REMOTE_PARK((byte) 0x0A),
    DEFROST_DEBUG((byte) 0x0B),
    PRE_AUTHENTICATION((byte) 0x0C),
    OPEN_CLOSE_TRUNK((byte) 0x0D),

    /**
     * Several constants share a code with NO_ACTION (0x00), so fromCode(0x00) always returns
     * NO_ACTION and never these.
     */
    GET_PAIRED_LIST((byte) 0x00),
    WELCOME((byte) 0x00),
    LOCK_WINDOW_UP((byte) 0x00),
    RF_TEST((byte) 0x80),
    GET_TRX_INFO((byte) 0x00);

    private final byte code;

    VehicleAction(byte c) {
        code = c;
    }

    /**
     * Finds the {@link VehicleAction} from the sent code.
     *
     * @param code The code of the vehicle action to get
     */
    public static VehicleAction fromCode(byte code) {
        // Returns the first constant in declaration order whose code matches, or null when none
        // does.
        for (VehicleAction action : values()) {
            if (action.getCode() == code) {
                return action;
            }
        }
        return null;
    }

    /**
     * Checks if the code is known by the {@link VehicleAction} enum
     *
     * @param code The code of the vehicle action to get
     */
    public static boolean isKnownCode(int code) {
        // The int parameter is compared with the byte code after sign extension, so RF_TEST (byte
        // 0x80, that is -128) matches -128, not 128.
        for (VehicleAction action : values()) {
            if (action.getCode() == code) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds the {@link VehicleAction} from the sent ordinal.
     *
     * @param ordinal The ordinal of the vehicle action to get
     */
    public static VehicleAction fromOrdinal(byte ordinal) {
        // The argument is compared with ordinal(), so reordering or inserting constants changes
        // what each value maps to; null when none matches.
        for (VehicleAction action : values()) {
            if (action.ordinal() == ordinal) {
                return action;
            }
        }
        return null;
    }

    /**
     * Gets the code of this {@link VehicleAction}
     */
    public byte getCode() {
        return code;
    }
}

/*
 * Gives each vehicle action a one-byte code, with lookups by code, by whether a code is known, and
 * by declaration position.
 */
package com.jallazo.inblue.sdk.vehiclemanager.access.v4;

public enum VehicleAction {
    NO_ACTION(         (byte)0x00),
    LOCK(              (byte)0x01),
    UNLOCK(            (byte)0x02),
    LOCK_UNLOCK_TRUNK( (byte)0x03),
    POWER_WINDOW_UP(   (byte)0x04),
    POWER_WINDOW_DOWN( (byte)0x05),
    PANIC(             (byte)0x06),
    START_ENGINE(      (byte)0x07),
    STOP_ENGINE(       (byte)0x08),
    RELEASE_LONG_PRESS((byte)0x09),
    REMOTE_PARK(       (byte)0x0A),
    DEFROST_DEBUG(     (byte)0x0B),
    PRE_AUTHENTICATION((byte)0x0C),
    OPEN_CLOSE_TRUNK(  (byte)0x0D),
    GET_PAIRED_LIST(   (byte)0x00),
    WELCOME           ((byte)0x10),
    LOCK_WINDOW_UP(    (byte)0x00),
    RF_TEST           ((byte)0x80),
    GET_TRX_INFO(      (byte)0xFF);

    private final byte code;

    VehicleAction(final byte code) {
        this.code = code;
    }

    /**
     * Converts a byte code to its associated enum value.
     *
     * @param code The byte code of the VehicleAction.
     * @return The matching VehicleAction, or {@code null} if not found.
     */
    public static VehicleAction fromCode(final byte code) {
        // Linear scan in declaration order that returns the first match; NO_ACTION,
        // GET_PAIRED_LIST and LOCK_WINDOW_UP all use 0x00, so fromCode of 0x00 always yields
        // NO_ACTION.
        for (final VehicleAction action : values()) {
            if (action.getCode() == code) {
                return action;
            }
        }
        return null; // Retournez null si aucune action ne correspond
    }

    public static boolean isKnownCode(final int code) {

        for (final VehicleAction vehicleAction : values()) {
            // The byte code is sign-extended to int before comparing, so GET_TRX_INFO matches -1
            // and not 255, and RF_TEST matches -128.
            if (vehicleAction.getCode() == code) {
                return true;
            }
        }
        return false;
    }

    public static VehicleAction fromOrdinal(final byte ordinal) {
        for (final VehicleAction vehicleAction : values()) {
            // There are nineteen constants, so ordinals 0 through 18 each return their constant
            // and any other value, including a negative one, returns null.
            if (vehicleAction.ordinal() == ordinal) {
                return vehicleAction;
            }
        }
        return null;
    }

    public byte getCode() {
        return code;
    }
}

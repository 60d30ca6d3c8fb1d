/*
 * Lists the SDK's protocol-neutral access commands, each carrying a byte code from 0 to 18, and
 * translates a command into the byte that a given transceiver's protocol version expects.
 * getCommandCode reads the version from the device's scan info and looks up the command's code in
 * the matching version-specific enum, so the same command can produce different bytes on V2,
 * V3/Daimler and V4 devices. fromCode and isValidCode search the constants linearly by code.
 */
package com.jallazo.inblue.sdk.vehiclemanager.access;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueTrx;
import com.jallazo.inblue.communication.vehicle.sdk.ScanInfo;
import com.jallazo.inblue.sdk.vehiclemanager.access.v2.VehicleAction;
import com.jallazo.inblue.sdk.vehiclemanager.access.v3.VehicleCommand;

/**
 * Access command enum
 */
public enum AccessCommand
{
    //===============================================================================================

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

    OPEN_CLOSE_TRUNK((byte) 13),

    GET_PAIRED_LIST((byte) 14),

    WELCOME((byte) 15),

    LOCK_WINDOW_UP((byte) 16),

    RF_TEST((byte)17),

    GET_TRX_INFO((byte) 18);

    //===============================================================================================
    private final byte code;

    //===============================================================================================
    AccessCommand(byte code)
    {
        this.code = code;
    }

    public static byte getCommandCode(InBlueTrx device, AccessCommand command) {
        byte finalCode = NO_ACTION.getCode();

        // The command's own code is passed as an ordinal to the version enum; when that enum has
        // no entry for it, or the version is not one of the four listed, the result stays
        // NO_ACTION's code, 0. For example, a device reporting an unlisted version always receives
        // 0 whatever command is requested.
        switch(device.getScanInfo().getVersion()) {
            case ScanInfo.VERSION_PROTOCOL_DAIMLER_INBLUE: // fallthrough
            case ScanInfo.VERSION_PROTOCOL_STD_INBLUE_V3:
                VehicleCommand action = VehicleCommand.fromOrdinal(command.getCode());

                if (action != null) {
                    finalCode = action.getCode();
                }
                break;
            case ScanInfo.VERSION_PROTOCOL_STD_INBLUE_V2:
                VehicleAction actionV2 = VehicleAction.fromOrdinal(command.getCode());

                if (actionV2 != null) {
                    finalCode = actionV2.getCode();
                }
                break;
            case ScanInfo.VERSION_PROTOCOL_STD_INBLUE_V4:
                com.jallazo.inblue.sdk.vehiclemanager.access.v4.VehicleAction actionV4 = com.jallazo.inblue.sdk.vehiclemanager.access.v4.VehicleAction.fromOrdinal(command.getCode());
                if (actionV4 != null) {
                    finalCode = actionV4.getCode();
                }
                break;
            default:
                finalCode = NO_ACTION.getCode();
        }

        return finalCode;
    }

    /**
     * Returns null, not NO_ACTION, when no constant has the given code; for example code 19 yields
     * null.
     */
    public static AccessCommand fromCode(byte code)
    {
        for (AccessCommand command : AccessCommand.values())
        {
            if (command.getCode() == code)
            {
                return command;
            }
        }
        return null;
    }

    /**
     * The byte code widens to int for the comparison, so only 0 through 18 return true; a value
     * such as 258, whose low byte is 2, is still rejected.
     */
    public static boolean isValidCode(int code)
    {
        for (AccessCommand command : AccessCommand.values())
        {
            if (command.getCode() == code)
            {
                return true;
            }
        }
        return false;
    }

    //===============================================================================================
    public byte getCode()
    {
        return code;
    }
}

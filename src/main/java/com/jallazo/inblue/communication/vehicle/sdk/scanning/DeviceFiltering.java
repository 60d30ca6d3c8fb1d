/*
 * Decides whether a scanned OEM id passes the configured OEM filter by mapping the byte to an
 * OemId and comparing its name.
 */
package com.jallazo.inblue.communication.vehicle.sdk.scanning;

import com.jallazo.inblue.communication.vehicle.sdk.scanning.parser.AdvertisingInfo;

/**
 * The OEM filter of the scan: the filter BleScanning.setScanFilter gets is the service-provider
 * code of the app, and a vehicle belongs to it when its advertised OEM id is a known OemId whose
 * name is that code, case ignored (filter "MIB" lets OEM id 0x00 through).
 */
public final class DeviceFiltering {

    private DeviceFiltering() {
    }

    public static boolean checkDevice(String oemFilter, byte oemId) {
        AdvertisingInfo.OemId oem = AdvertisingInfo.OemId.getFromValue(oemId);
        // An id with no OemId never passes, whatever the filter; a null filter also fails, since
        // equalsIgnoreCase returns false for null.
        return oem != null && oem.name().equalsIgnoreCase(oemFilter);
    }
}

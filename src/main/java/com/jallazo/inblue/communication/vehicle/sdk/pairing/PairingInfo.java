package com.jallazo.inblue.communication.vehicle.sdk.pairing;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueConnection;

/**
 * A pairing event of a connection. The device name is the cidpu of the TRX paired with.
 */
public class PairingInfo {

    private final InBlueConnection connection;
    private final String deviceName;
    private final InBlueComLib.PairingEvent event;

    public PairingInfo(final InBlueConnection connection, final String deviceName, final InBlueComLib.PairingEvent event) {
        this.connection = connection;
        this.deviceName = deviceName;
        this.event = event;
    }

    public InBlueConnection getConnection() {
        return connection;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public InBlueComLib.PairingEvent getEvent() {
        return event;
    }
}

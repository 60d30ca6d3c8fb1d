/*
 * Immutable holder that ties a connection to a cidpu and the PairingEvent reported for it; all
 * three are set once in the constructor and only read afterwards.
 */
package com.jallazo.inblue.communication.vehicle.sdk.pairing;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueConnection;

/**
 * A pairing event of a connection with the cidpu of the TRX paired with.
 */
public class PairingInfo {

    private final InBlueConnection connection;
    private final String cidpu;
    private final InBlueComLib.PairingEvent event;

    /**
     * No argument is checked, so null values are stored as given.
     */
    public PairingInfo(final InBlueConnection connection, final String cidpu, final InBlueComLib.PairingEvent event) {
        this.connection = connection;
        this.cidpu = cidpu;
        this.event = event;
    }

    public InBlueConnection getConnection() {
        return connection;
    }

    public String getCidpu() {
        return cidpu;
    }

    public InBlueComLib.PairingEvent getEvent() {
        return event;
    }
}

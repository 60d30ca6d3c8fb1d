/*
 * Immutable value that pairs a State with the cidpu it concerns; PairingManager creates these and
 * emits them on its event stream.
 */
package com.jallazo.inblue.sdk.vehiclemanager.vehiclepairing;

/**
 * A step of the pairing with a vehicle transceiver, for the application.
 */
public class PairingEvent {

    public enum State {
        /**
         * The phone bonds with a transceiver advertising its pairing mode.
         */
        PAIRING_STARTED,
        /**
         * Bonded, and the transceiver's pairing key received.
         */
        PAIRED,
        /**
         * Emitted when bonding fails or when the TA does not take the received key.
         */
        PAIRING_FAILED,
        /**
         * Emitted when the connection reports an unpairing.
         */
        UNPAIRED
    }

    private final State state;
    private final String cidpu;

    public PairingEvent(State state, String cidpu) {
        this.state = state;
        this.cidpu = cidpu;
    }

    public State getState() {
        return state;
    }

    /**
     * @return the cidpu of the vehicle's transceiver
     */
    public String getCidpu() {
        return cidpu;
    }
}

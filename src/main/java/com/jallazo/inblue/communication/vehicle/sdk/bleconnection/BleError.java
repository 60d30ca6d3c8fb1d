/*
 * Keeps the last two connection statuses reported and uses them to rename one error.
 * updateConnectionStatus must be called for every status change before update is asked about that
 * change's error, since update reads only the state those calls left behind.
 */
package com.jallazo.inblue.communication.vehicle.sdk.bleconnection;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;

/**
 * Names an error after the point the connection had reached. A link that drops once the vehicle
 * has authenticated the phone is reported as GATT_CNX_LOST; one that drops during the handshake
 * stays CONNECTION_INTERRUPTED. Every other error passes unchanged.
 */
public class BleError {

    private InBlueComLib.ConnectionStatus status = InBlueComLib.ConnectionStatus.DISCONNECTED;
    /**
     * The status held just before the current one: the protocols report DISCONNECTED before the
     * interruption, so this is the point the link had reached when it dropped.
     */
    private InBlueComLib.ConnectionStatus previous = InBlueComLib.ConnectionStatus.DISCONNECTED;

    /**
     * @param error error raised by scanning or by the communication manager
     * @return the error to report
     */
    public InBlueComLib.Error update(final InBlueComLib.Error error) {
        // Example: the statuses AUTHENTICATED then DISCONNECTED leave previous = AUTHENTICATED and
        // status = DISCONNECTED, so CONNECTION_INTERRUPTED becomes GATT_CNX_LOST. With any other
        // previous status the error is returned unchanged.
        if (error == InBlueComLib.Error.CONNECTION_INTERRUPTED && status == InBlueComLib.ConnectionStatus.DISCONNECTED
                && previous == InBlueComLib.ConnectionStatus.AUTHENTICATED) {
            return InBlueComLib.Error.GATT_CNX_LOST;
        }
        return error;
    }

    /**
     * @param connectionStatus the status a connection has just reported
     */
    public void updateConnectionStatus(final InBlueComLib.ConnectionStatus connectionStatus) {
        // The old value is shifted before it is overwritten. Reporting the same status twice in a
        // row makes previous equal status, so the earlier point is lost.
        previous = status;
        status = connectionStatus;
    }
}

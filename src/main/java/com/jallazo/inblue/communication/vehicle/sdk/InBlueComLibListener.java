package com.jallazo.inblue.communication.vehicle.sdk;

/**
 * Listener to any events driven by InBlueComLib (to be informed)
 */
public interface InBlueComLibListener {

    /**
     * Called when a connection event occurs
     * @param connection connection that has been changed
     */
    void onConnectionEvent(final InBlueConnection connection);

    /**
     * Called when a data is received
     * @param connection connection that the device belongs to
     * @param applicationId in which the data shall be treated
     * @param data received data in byteArray
     */
    void onDataReceived(final InBlueConnection connection, final InBlueComLib.ApplicationId applicationId, final byte[] data);

    /**
     * Called when device TRX status changed, TRX data already updated
     * @param inBlueDeviceTRX inBlueDeviceTRX that has been updated
     */
    void onDeviceStatusEvent(final InBlueTrx inBlueDeviceTRX);

    /**
     * Called when error occurred
     * @param error error
     */
    void onError(final InBlueComLib.Error error);

    /**
     * Called when the stack receives a response for the pairing request
     * @param connection connection
     * @param cidpu cidpu of the device
     * @param event pairing event
     */
    void onPairingEvent(final InBlueConnection connection,final String cidpu, final InBlueComLib.PairingEvent event);

    /**
     * Called when a TRX is seen during scanning
     * @param inBlueDeviceTRX inBlueTrx that has been seen
     */
    void onScanEvent(final InBlueTrx inBlueDeviceTRX);

}

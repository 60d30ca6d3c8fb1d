package com.jallazo.inblue.communication.vehicle.sdk;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

/**
 * Connection object shall be always created by InBlue lib
 */
public final class InBlueConnection {

    /**
     * A connection always starts DISCONNECTED, whatever the real link state is, until
     * setConnectionStatus is called.
     */
    private static final String LOG_TAG = "IBL/Connection";
    /**
     * Device to which the connection has been established
     */
    private final InBlueTrx device;
    /**
     * Current connection status.
     */
    private InBlueComLib.ConnectionStatus connectionStatus;
    /**
     * Communication type
     */
    private final InBlueComLib.CommunicationType communicationType;
    /**
     * Publish Subject responsible for publishing TransportProtocolEvent
     */
    private final PublishSubject<TransportProtocolEvent> tpEventsSubject;

    /**
     * Main constructor for device connection
     *
     * @param device            InBlueTrx device object
     * @param communicationType communication type
     */
    public InBlueConnection(final InBlueTrx device, final InBlueComLib.CommunicationType communicationType) {
        this.device = device;
        this.communicationType = communicationType;
        // default connection status => DISCONNECTED
        this.connectionStatus = InBlueComLib.ConnectionStatus.DISCONNECTED;

        // A PublishSubject does not replay, so a subscriber to tpEvents sees only events pushed by
        // updateEvent after it subscribes.
        tpEventsSubject = PublishSubject.create();
    }

    /**
     * @return the communication type
     */
    public InBlueComLib.CommunicationType getCommunicationType() {
        return this.communicationType;
    }

    /**
     * @return Current connection status
     */
    public InBlueComLib.ConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }

    /**
     * @return device
     */
    public InBlueTrx getDevice() {
        return this.device;
    }

    /**
     * Set connection status
     *
     * @param status new connection status
     */
    public void setConnectionStatus(final InBlueComLib.ConnectionStatus status) {
        this.connectionStatus = status;
    }

    /**
     * Getter for TransportProtocolEvents observable
     *
     * @return Observable object that publishes TransportProtocolEvent
     */
    public Observable<TransportProtocolEvent> tpEvents() {
        // The subject itself is returned typed as an Observable, so callers cannot push events
        // unless they cast it.
        return tpEventsSubject;
    }

    /**
     * Update a new event
     *
     * @param e event that has been received
     */
    public void updateEvent(final TransportProtocolEvent e) {
        tpEventsSubject.onNext(e);
    }

    /**
     * Events that can be raised by transport layer
     */
    public enum TransportProtocolEvent {
        /**
         * Each constant carries an explicit byte from 0 to 6, currently equal to its ordinal.
         * getValue returns this byte, not the ordinal.
         */
        CONNECTING((byte) 0),
        CONNECTED((byte) 1),
        DISCONNECTED((byte) 2),
        PAIRED((byte) 3),
        UNPAIRED((byte) 4),
        GATT_ERROR((byte) 5),
        RCV_PACKET_TIMEOUT((byte) 6);

        private final byte value;

        /**
         * Constructor for event type.
         *
         * @param value event value
         */
        TransportProtocolEvent(byte value) {
            this.value = value;
        }

        /**
         * @return event type value
         */
        public byte getValue() {
            return value;
        }
    }
}

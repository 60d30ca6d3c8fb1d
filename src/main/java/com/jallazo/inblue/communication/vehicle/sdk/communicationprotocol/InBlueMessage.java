/*
 * Bundles a connection, its application id and the payload that CommunicationProtocol publishes
 * once formatToAppData has removed the framing.
 */
package com.jallazo.inblue.communication.vehicle.sdk.communicationprotocol;

import com.jallazo.inblue.communication.vehicle.sdk.InBlueComLib;
import com.jallazo.inblue.communication.vehicle.sdk.InBlueConnection;

/**
 * Application data received on a connection, tagged with the application id given at connect.
 */
public class InBlueMessage {

    private final InBlueConnection connection;
    private final InBlueComLib.ApplicationId applicationId;
    private final byte[] data;

    public InBlueMessage(final InBlueConnection connection, final InBlueComLib.ApplicationId applicationId, final byte[] data) {
        this.connection = connection;
        this.applicationId = applicationId;
        // The array is stored as given, without a copy, so later changes by the caller show
        // through getData.
        this.data = data;
    }

    public InBlueConnection getConnection() {
        return connection;
    }

    public InBlueComLib.ApplicationId getApplicationId() {
        return applicationId;
    }

    public byte[] getData() {
        return data;
    }
}

package com.jallazo.inblue.sdk.vehiclemanager.access.v4.appmessages;

import java.util.Arrays;

/**
 * This class represents a Synchronization Request AppMessage.<br>
 * It is built with a byte array and represent some information from it.
 */
public class SynchroRequestMessage extends AppMessage {

    /**
     * One type byte plus 16 data bytes. The length is checked before the type, so a wrong-size
     * payload fails with IllegalArgumentException.
     */
    private static final int PAYLOAD_LENGTH = 17;
    private static final int DATA_OFFSET = 1;
    private static final int DATA_LENGTH = 16;

    /**
     * @param payload The raw data of type Synchronization Request
     * @throws Exception thrown if the payload is not valid
     */
    public SynchroRequestMessage(byte[] payload) throws Exception {
        super(payload, PAYLOAD_LENGTH);
        if (getType() != MessageType.SYNCHRO_REQUEST.getCode()) throw new Exception("Payload type mismatch");
    }

    /**
     * @return the 16 data bytes following the type byte
     */
    public byte[] getData(){
        // Returns a copy; changing it does not affect the message.
        return Arrays.copyOfRange(this.payload, DATA_OFFSET, DATA_OFFSET+DATA_LENGTH);
    }
}

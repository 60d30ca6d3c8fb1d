package com.jallazo.inblue.sdk.vehiclemanager.access.v4.appmessages;

import java.util.Arrays;

/**
 * This class represents a PIN Request AppMessage.
 */
public class PinRequestMessage extends AppMessage {

    /**
     * One type byte plus 32 PIN bytes. A wrong length throws IllegalArgumentException before the
     * type is checked.
     */
    private static final int PAYLOAD_LENGTH = 33;
    private static final int DATA_OFFSET = 1;
    private static final int DATA_LENGTH = 32;

    /**
     * @param payload The raw data of type PIN Request
     * @throws Exception thrown if the payload is not valid
     */
    public PinRequestMessage(byte[] payload) throws Exception {
        super(payload, PAYLOAD_LENGTH);
        if (getType() != MessageType.PIN_REQUEST.getCode()) throw new Exception("Payload type mismatch");
    }

    /**
     * @return the 32 PIN data bytes following the type byte
     */
    public byte[] getPin(){
        // Returns a new copy on each call.
        return Arrays.copyOfRange(this.payload, DATA_OFFSET, DATA_OFFSET+DATA_LENGTH);
    }
}

/*
 * Parses a received 62-byte message whose type byte must equal the VIRTUAL_KEY_INFORMATION code,
 * then slices it into four key fields and a body. Each getter returns a new copy of a fixed range
 * of the payload, so changing a result does not alter the stored bytes.
 */
package com.jallazo.inblue.sdk.vehiclemanager.access.v4.messages;

import java.util.Arrays;

public class VirtualKeyInformationMessage extends AccessMessage {


    private static final int MESSAGE_SIZE = 62;
    private static final int FIRST_KEY_OFFSET = 1;
    private static final int FIRST_KEY_LENGTH = 16;
    private static final int SECOND_KEY_OFFSET = FIRST_KEY_OFFSET + FIRST_KEY_LENGTH;
    private static final int PAYLOAD_TYPE_13 = AccessMessage.PayloadType.VIRTUAL_KEY_INFORMATION_13.getCode();

    private static final int THIRD_KEY_OFFSET = 30;
    private static final int THIRD_KEY_LENGTH = 16;
    private static final int FOURTH_KEY_OFFSET = THIRD_KEY_OFFSET + THIRD_KEY_LENGTH;
    private static final int FOURTH_KEY_LENGTH = 16;


    private static final int BODY_OFFSET = 1;
    private static final int LAST_BYTE_OFFSET = 61;

    public VirtualKeyInformationMessage(byte[] payload) throws Exception {
        // The superclass size check runs before the type check, so a wrong-length buffer fails
        // with IllegalArgumentException before any type byte is read.
        super(payload, MESSAGE_SIZE);
        if (getType() != PayloadType.VIRTUAL_KEY_INFORMATION.getCode()) {
            throw new Exception("Payload type mismatch");
        }
    }

    /***
     * Get fourth key bytes
     */
    public byte[] getFourthKey() {
        return Arrays.copyOfRange(payload, FOURTH_KEY_OFFSET, FOURTH_KEY_OFFSET + FOURTH_KEY_LENGTH);
    }


    /***
     * Get third key bytes
     */
    public byte[] getThirdKey() {
        return Arrays.copyOfRange(payload, THIRD_KEY_OFFSET, THIRD_KEY_OFFSET + THIRD_KEY_LENGTH);
    }

    /***
     * Get first key bytes
     */
    public byte[] getFirstKey() {
        return Arrays.copyOfRange(payload, FIRST_KEY_OFFSET, FIRST_KEY_OFFSET + FIRST_KEY_LENGTH);
    }

    /***
     * Get body bytes (everything after the payload type)
     */
    public byte[] getBody() {
        // Copies indices 1 through 61, that is 61 bytes, the whole payload after the type byte.
        return Arrays.copyOfRange(payload, BODY_OFFSET, LAST_BYTE_OFFSET + BODY_OFFSET);
    }

    /***
     * Get second key bytes
     */
    public byte[] getSecondKey() {
        // Ends where the third key starts, so the second key spans indices 17 to 29, 13 bytes; the
        // third and fourth 16-byte keys then fill indices 30 to 61.
        return Arrays.copyOfRange(payload, SECOND_KEY_OFFSET, THIRD_KEY_OFFSET);
    }
}

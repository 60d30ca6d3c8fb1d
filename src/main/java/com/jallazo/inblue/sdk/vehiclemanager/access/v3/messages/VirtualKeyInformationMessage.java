/*
 * Parses a 62-byte type-14 reply into fixed slices: four blocks of 16, 13, 16 and 16 bytes laid
 * end to end from byte 1, plus a payload covering everything after the type byte. Each getter
 * returns a new copy of its range, so callers cannot alter the held array through it.
 */
package com.jallazo.inblue.sdk.vehiclemanager.access.v3.messages;

import java.util.Arrays;

public class VirtualKeyInformationMessage extends Message {


    private static final int MESSAGE_LENGTH = 62;
    private static final int FIRST_BLOCK_START = 1;
    private static final int FIRST_BLOCK_LENGTH = 16;
    private static final int SECOND_BLOCK_START = FIRST_BLOCK_START + FIRST_BLOCK_LENGTH;
    private static final int SECOND_BLOCK_LENGTH = 13;
    /**
     * The second block covers bytes 17 to 29, the third 30 to 45 and the fourth 46 to 61, ending
     * exactly at the last byte.
     */
    private static final int THIRD_BLOCK_START = SECOND_BLOCK_START + SECOND_BLOCK_LENGTH;
    private static final int THIRD_BLOCK_LENGTH = 16;
    private static final int FOURTH_BLOCK_START = THIRD_BLOCK_START + THIRD_BLOCK_LENGTH;
    private static final int FOURTH_BLOCK_LENGTH = 16;
    private static final int PAYLOAD_START = 1;
    /**
     * 61 bytes, bytes 1 to 61: the payload overlaps all four blocks, which are sub-ranges of it.
     */
    private static final int PAYLOAD_LENGTH = MESSAGE_LENGTH - PAYLOAD_START;

    public VirtualKeyInformationMessage(byte[] message) throws Exception {
        super(message, MESSAGE_LENGTH);
        if (this.getType() != PayloadType.VIRTUAL_KEY_INFORMATION.getCode()) {
            throw new Exception("Payload type mismatch");
        }
    }

    public byte[] getFourthBlock() {
        return Arrays.copyOfRange(data, FOURTH_BLOCK_START, FOURTH_BLOCK_START + FOURTH_BLOCK_LENGTH);
    }

    public byte[] getThirdBlock() {
        return Arrays.copyOfRange(data, THIRD_BLOCK_START, THIRD_BLOCK_START + THIRD_BLOCK_LENGTH);
    }

    public byte[] getFirstBlock() {
        return Arrays.copyOfRange(data, FIRST_BLOCK_START, FIRST_BLOCK_START + FIRST_BLOCK_LENGTH);
    }

    public byte[] getPayload() {
        return Arrays.copyOfRange(data, PAYLOAD_START, PAYLOAD_START + PAYLOAD_LENGTH);
    }

    public byte[] getSecondBlock() {
        return Arrays.copyOfRange(data, SECOND_BLOCK_START, SECOND_BLOCK_START + SECOND_BLOCK_LENGTH);
    }

}

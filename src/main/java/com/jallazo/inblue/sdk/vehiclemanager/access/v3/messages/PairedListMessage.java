/*
 * Parses a 101-byte type-15 payload as five consecutive 20-byte entries after the type byte.
 */
package com.jallazo.inblue.sdk.vehiclemanager.access.v3.messages;

public class PairedListMessage extends Message {

    private static final int MESSAGE_LENGTH = 101;
    private static final int ENTRY_LENGTH = 20;
    private static final int ENTRY_COUNT = 5;

    public PairedListMessage(byte[] message) throws Exception {
        super(message, MESSAGE_LENGTH);
        if (this.getType() != PayloadType.PAIRED_LIST_INFORMATION.getCode()) {
            throw new Exception("Payload type mismatch");
        }
    }


    public byte[][] getEntries() {
        byte[][] tmp = new byte[ENTRY_COUNT][ENTRY_LENGTH];
        for (int i = 0 ; i < ENTRY_COUNT ; i ++) {
            // Entry i starts at 1 + 20*i, so entry 4 covers bytes 81 to 100, the last byte of the
            // frame. Each call returns fresh copies.
            System.arraycopy(data, 1 + i * ENTRY_LENGTH, tmp[i], 0, ENTRY_LENGTH);
        }
        return tmp;
    }

}

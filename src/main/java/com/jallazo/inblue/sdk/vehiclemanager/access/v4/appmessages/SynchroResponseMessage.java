package com.jallazo.inblue.sdk.vehiclemanager.access.v4.appmessages;

/**
 * This class represents a Synchronization Response AppMessage.
 * The byte representing the message type is set in the {@link SynchroResponseMessage.SynchroResponseBuilder}
 *
 */
public class SynchroResponseMessage extends AppMessage {

    /**
     * One type byte plus 32 data bytes.
     */
    private static final int SIZE = 33;

    /* payload bytes ---------- */
    private static final int DATA_OFFSET = 1;
    private static final int DATA_SIZE = 32;
    /* ------------------------ */

    public SynchroResponseMessage(Builder builder) {
        super(builder);
    }

    public static class SynchroResponseBuilder extends Builder {

        public SynchroResponseBuilder() {
            // Fixed size array; data bytes not set stay zero.
            payload = new byte[SIZE];
        }

        public SynchroResponseBuilder setData(byte[] data) {
            // Copies exactly 32 bytes, so data shorter than 32 throws and bytes past 32 are
            // ignored.
            System.arraycopy(data, 0, payload, DATA_OFFSET, DATA_SIZE);
            return this;
        }

        @Override
        public SynchroResponseMessage build() {
            // The type byte is written at build time, so setData can never overwrite it.
            payload[0] = MessageType.SYNCHRO_RESPONSE.getCode();
            return new SynchroResponseMessage(this);
        }
    }
}

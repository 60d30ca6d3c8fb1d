package com.jallazo.inblue.sdk.vehiclemanager.access.v4.appmessages;

/**
 * The {@link AppMessage} class is used to represent a payload byte array.<br>
 * It represents every type of sub-messages used by the v4 access protocol.<br>
 * It can be built with a {@link Builder}.
 */
public class AppMessage {
    /**
     * Index of the type byte; every subclass puts its type code at byte 0 and its fields after it.
     */
    private static final int TYPE_OFFSET = 0;

    protected byte[] payload;

    protected AppMessage(Builder builder) {
        this(builder.payload);
    }

    /**
     * Construct an {@link AppMessage} with an inbound byte array.
     *
     * The size is not checked, use other constructor
     * @param payload byte array of the message
     */
    public AppMessage(byte[] payload) {
        // The input array is copied, so later changes to the caller's array do not reach this
        // message.
        this.payload = new byte[payload.length];
        System.arraycopy(payload, 0, this.payload, 0, payload.length);
    }

    /**
     * Construct an {@link AppMessage} with an inbound byte array.
     *
     * The size is checked
     * @param payload byte array of the message
     * @param size size of the message
     */
    public AppMessage(byte[] payload, int size) throws IllegalArgumentException {
        // Only an exact length passes; a longer or shorter array is rejected.
        if (size != payload.length) {
            throw new IllegalArgumentException("AppMessage size mismatch");
        }
        this.payload = new byte[payload.length];
        System.arraycopy(payload, 0, this.payload, 0, payload.length);
    }

    /**
     * Returns the internal array itself, so changes made by a caller alter this message.
     */
    public byte[] getPayload() {
        return this.payload;
    }

    /**
     * This method returns the command byte.<br>
     * It can be something like {@link MessageType#PIN_REQUEST} or {@link MessageType#SYNCHRO_REQUEST}
     * @return the first byte of the payload
     */
    public byte getType() {
        // Throws ArrayIndexOutOfBoundsException on an empty payload, so the subclass type checks
        // also fail on empty input.
        return this.payload[TYPE_OFFSET];
    }

    public static class Builder {
        protected byte[] payload;

        protected Builder() {}

        protected Builder setPayload(byte[] payload) {
            // The subclass must allocate payload before this runs; copying into a null or shorter
            // array throws.
            System.arraycopy(payload, 0, this.payload, 0, payload.length);
            return this;
        }

        public AppMessage build() {
            return new AppMessage(this);
        }
    }

    public enum MessageType {

        /**
         * Message containing the result of a process w/ {@link ResultMessage}
         */
        RESULT((byte)0x00),

        COMMAND((byte)0x01),

        /**
         * @see com.jallazo.inblue.sdk.vehiclemanager.access.v4.appmessages.PinRequestMessage
         */
        PIN_REQUEST((byte)0x02),

        /**
         * @see com.jallazo.inblue.sdk.vehiclemanager.access.v4.appmessages.SynchroRequestMessage
         */
        SYNCHRO_REQUEST((byte)0x03),

        /**
         * @see com.jallazo.inblue.sdk.vehiclemanager.access.v4.appmessages.InSyncMessage
         */
        INSYNC((byte)0x04),

        /**
         * @see com.jallazo.inblue.sdk.vehiclemanager.access.v4.appmessages.SynchroResponseMessage
         */
        SYNCHRO_RESPONSE((byte)0x05),

        /**
         * @see com.jallazo.inblue.sdk.vehiclemanager.access.v4.appmessages.TrxInfoMessage
         */
        TRX_INFO((byte)0x06),

        /**
         * @see com.jallazo.inblue.sdk.vehiclemanager.access.v4.appmessages.RemoteDiagnosticMessage
         */
        REMOTE_DIAGNOSTIC((byte)0x07);

        private byte code;

        MessageType(byte code) {
            this.code = code;
        }

        /**
         * Looks a value up by enum position, not by code; this works only while every constant's
         * code equals its position (0x00 to 0x07 in order). Out of range gives null.
         */
        public static MessageType fromCode(int code) {
            if (code < 0 || code >= MessageType.values().length) {
                return null;
            } else {
                return MessageType.values()[code];
            }
        }

        public byte getCode() {
            return code;
        }
    }
}

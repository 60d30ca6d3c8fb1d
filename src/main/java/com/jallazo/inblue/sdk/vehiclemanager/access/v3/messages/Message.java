/*
 * Base class that holds a received or built payload as its own copy, with byte 0 giving the
 * payload type. Subclasses add length and type checks and field getters. Builders fill a
 * fixed-size array, which the builder constructor copies again.
 */
package com.jallazo.inblue.sdk.vehiclemanager.access.v3.messages;

public class Message {


    protected byte[] data;

    protected Message(MessageBuilder builder) {
        this(builder.data);
    }

    public Message(byte[] message) {
        data = new byte[message.length];
        System.arraycopy(message, 0, data, 0, message.length);
    }

    /**
     * Throws before copying when the length differs, so subclasses can index fixed offsets with no
     * further bounds checks.
     */
    public Message(byte[] message, int lengthExpected) throws IllegalArgumentException {
        if (lengthExpected != message.length) {
            throw new IllegalArgumentException("message size mismatch");
        }
        data = new byte[message.length];
        System.arraycopy(message, 0, data, 0, message.length);
    }

    /**
     * Returns the held array itself, so a caller's changes show in this message.
     */
    public byte[] getData() {
        return data;
    }
    public byte getType() {
        return data[TYPE_INDEX];
    }
    public enum PayloadType {
        RESERVED((byte) 0),
        RESULT((byte) 4),
        INSYNC((byte) 5),
        VIRTUAL_KEY_INFORMATION_13 ((byte) 13),
        VIRTUAL_KEY_INFORMATION ((byte) 14),
        PAIRED_LIST_INFORMATION((byte) 15);

        private byte code;

        PayloadType(byte code) {
            this.code = code;
        }

        /**
         * Looks up by declaration position, not by code: fromIndex(2) gives INSYNC, whose code is
         * 5. Out-of-range positions give null.
         */
        public static PayloadType fromIndex(int index) {
            if(index < 0 || index >= values().length) {
                return null;
            }
            return values()[index];
        }

        public byte getCode() {
            return code;
        }
    }

    public static class MessageBuilder {
        protected byte[] data;

        protected MessageBuilder() {
        }

        /**
         * Copies into the array allocated by the subclass builder, which must already exist and be
         * at least as long as the input.
         */
        protected MessageBuilder setData(byte[] data) {
            System.arraycopy(data, 0, this.data, 0, data.length);
            return this;
        }

        public Message build() {
            return new Message(this);
        }


    }
    private static final int TYPE_INDEX = 0;
}

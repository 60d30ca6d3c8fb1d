/*
 * Builds the 37-byte outgoing key frame: byte 0 is type code 13, bytes 1 to 16 a key, and bytes 17
 * to 36 data truncated to fit.
 */
package com.jallazo.inblue.sdk.vehiclemanager.access.v3.messages;

public class OutgoingVirtualKeyMessage extends Message {



    private static int MESSAGE_LENGTH = 37;
    private static final int KEY_START = 1;
    private static final int KEY_LENGTH = 16;
    private static final int DATA_START = KEY_START + KEY_LENGTH;
    /**
     * 37 - 17 leaves 20 bytes of room for data.
     */
    private static final int DATA_MAX_LENGTH = MESSAGE_LENGTH - DATA_START;


    public OutgoingVirtualKeyMessage(Message.MessageBuilder builder) {
        super(builder);

    }



    public static class OutgoingVirtualKeyMessageBuilder extends Message.MessageBuilder {
        public OutgoingVirtualKeyMessageBuilder() {
            this.data = new byte[MESSAGE_LENGTH];
        }


        public OutgoingVirtualKeyMessageBuilder withData(byte[] data) {
            System.arraycopy(data, 0, this.data, DATA_START, data.length <= DATA_MAX_LENGTH ? data.length : DATA_MAX_LENGTH);
            return this;
        }

        @Override
        public OutgoingVirtualKeyMessage build() {
            // The type byte is written at build time, so withKey and withData may be called in
            // either order.
            data[0] = PayloadType.VIRTUAL_KEY_INFORMATION_13.getCode();
            return new OutgoingVirtualKeyMessage(this);
        }

        public OutgoingVirtualKeyMessageBuilder withKey(byte[] key) {
            // Always copies exactly 16 bytes: a shorter key array makes arraycopy throw, and a
            // longer one is cut.
            System.arraycopy(key, 0, this.data, KEY_START, KEY_LENGTH);
            return this;
        }

    }

}

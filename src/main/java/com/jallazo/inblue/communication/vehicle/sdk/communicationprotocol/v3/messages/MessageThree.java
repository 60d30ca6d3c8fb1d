/*
 * Builds V3 message 3 by laying out the number 3, the MAC and the command id in one new array.
 */
package com.jallazo.inblue.communication.vehicle.sdk.communicationprotocol.v3.messages;

/**
 * Message 3, the challenge response: 0x03, MAC (16), command (1). See {@link MessageOne}.
 */
public class MessageThree {

    private final byte[] payload;

    private MessageThree(final byte[] payload) {
        this.payload = payload;
    }

    public byte[] getPayloadBytes() {
        return payload;
    }

    public static class Builder {
        private byte[] mac = new byte[0];
        private byte cmdId;

        public Builder setMac(final byte[] mac) {
            this.mac = mac;
            return this;
        }

        public Builder setCmdId(final byte cmdId) {
            this.cmdId = cmdId;
            return this;
        }

        public MessageThree build() {
            // Two bytes beyond the MAC: a 16-byte MAC gives 18 bytes, and an unset one gives 2.
            byte[] payload = new byte[mac.length + 2];
            payload[0] = 3;
            System.arraycopy(mac, 0, payload, 1, mac.length);
            // The command always takes the last byte, whatever the MAC length; an unset cmdId is
            // 0.
            payload[payload.length - 1] = cmdId;
            return new MessageThree(payload);
        }
    }
}

/*
 * Builds V3 message 1: the builder holds the transport bytes, and build puts the number 1 in front
 * of them through Utils.concat.
 */
package com.jallazo.inblue.communication.vehicle.sdk.communicationprotocol.v3.messages;

import com.jallazo.inblue.utils.sdk.Utils;

/**
 * V3 handshake messages, as written on or notified by the GATT link: byte 0 is the message number.
 * <ul>
 * <li>Message 1, phone to TRX: 0x01, derivation parameters (32)</li>
 * <li>Message 2, TRX to phone: 0x02, challenge (16)</li>
 * <li>Message 3, phone to TRX: 0x03, MAC (16), command (1)</li>
 * </ul>
 * The application messages follow; they are passed up as they come.
 */
public class MessageOne {

    private final byte[] payload;

    private MessageOne(final byte[] payload) {
        this.payload = payload;
    }

    public byte[] getPayloadBytes() {
        return payload;
    }

    public static class Builder {
        /**
         * Starts as an empty array, so build without setTrans passes an empty array after the
         * number byte.
         */
        private byte[] trans = new byte[0];

        public Builder setTrans(final byte[] trans) {
            // Stored as given, not copied, and not checked against the 32 bytes the layout lists.
            this.trans = trans;
            return this;
        }

        public MessageOne build() {
            return new MessageOne(Utils.concat(new byte[]{1}, trans));
        }
    }
}

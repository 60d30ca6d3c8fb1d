/*
 * Checks a received V3 message 2 and keeps only its challenge.
 */
package com.jallazo.inblue.communication.vehicle.sdk.communicationprotocol.v3.messages;

import java.util.Arrays;

/**
 * Message 2, the TRX's challenge: 0x02, challenge (16). See {@link MessageOne}.
 */
public class MessageTwo {

    private static final int LENGTH = 17;
    private final byte[] challenge;

    /**
     * @throws IllegalArgumentException if the bytes are not a message 2
     */
    public MessageTwo(final byte[] payload) {
        // It must be exactly 17 bytes, the number 2 then a 16-byte challenge; anything else is
        // rejected at construction.
        if (payload.length != LENGTH || payload[0] != 2) {
            throw new IllegalArgumentException("not a message two");
        }
        // Copied once here; getChallenge hands out this same array.
        challenge = Arrays.copyOfRange(payload, 1, LENGTH);
    }

    public byte[] getChallenge() {
        return challenge;
    }
}

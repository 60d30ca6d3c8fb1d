/*
 * Wraps a TRX_INFO payload and returns copies of two 2-byte fields, at bytes 1–2 and 3–4. No
 * length is checked, and an empty array fails in getType.
 */
package com.jallazo.inblue.sdk.vehiclemanager.access.v4.appmessages;

import java.util.Arrays;

public class TrxInfoMessage extends AppMessage{

    private static final int FIRST_WORD_OFFSET = 1;
    private static final int FIRST_WORD_LENGTH = 2;
    private static final int SECOND_WORD_OFFSET = 3;
    private static final int SECOND_WORD_LENGTH = 2;

    /**
     * @param payload data of type Trx Info
     * @throws Exception thrown if payload is not valid
     */
    public TrxInfoMessage(byte[] payload) throws Exception {
        super(payload);
        if (getType() != MessageType.TRX_INFO.getCode()) throw new Exception("Payload type mismatch");
    }

    /**
     * copyOfRange pads with zeros when the payload ends before byte 5, and throws if it is under 3
     * bytes.
     */
    public byte[] getSecondWordBytes(){
        return Arrays.copyOfRange(this.payload, SECOND_WORD_OFFSET, SECOND_WORD_OFFSET+SECOND_WORD_LENGTH);
    }

    public byte[] getFirstWordBytes(){
        return Arrays.copyOfRange(this.payload, FIRST_WORD_OFFSET, FIRST_WORD_OFFSET+FIRST_WORD_LENGTH);
    }
}

/*
 * Parses a two-byte type-4 reply whose second byte is the result code, and maps that byte to
 * ResultCode.
 */
package com.jallazo.inblue.sdk.vehiclemanager.access.v3.messages;

public class ResultMessage extends Message {


    private static final int MESSAGE_LENGTH = 2;
    private static final int RESULT_INDEX = 1;

    public enum ResultCode {
        OK((byte) 0),
        UNUSED_1((byte) 1),
        UNUSED_2((byte) 2),
        UNUSED_3((byte) 3),
        UNUSED_4((byte) 4),
        UNUSED_5((byte) 5),
        UNUSED_6((byte) 6),
        COMMAND_RIGHTS_REFUSED((byte) 7),
        /**
         * (byte) 0xFF is -1, so a received 0xFF byte matches this entry.
         */
        UNKNOWN_ERROR((byte) 0xFF);

        private byte code;

        ResultCode(byte code) {
            this.code = code;
        }

        /**
         * Any byte not listed, such as 8 or 0x80, falls back to UNKNOWN_ERROR, so getResultCode
         * never returns null.
         */
        static ResultCode fromCode(byte code) {
            for (ResultCode result : ResultCode.values()) {
                if (result.code == code)
                    return result;
            }
            return UNKNOWN_ERROR;
        }

        public byte getCode() {
            return code;
        }
    }

    public ResultMessage(byte[] message) throws Exception {
        super(message, MESSAGE_LENGTH);
        if (this.getType() != PayloadType.RESULT.getCode()) {
            throw new Exception("Payload type mismatch");
        }
    }

    public ResultCode getResultCode() {
        return ResultCode.fromCode(data[RESULT_INDEX]);
    }


}

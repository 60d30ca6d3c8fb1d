/*
 * Wraps a two-byte result payload: byte 0 must be the RESULT type code, and byte 1 holds a status
 * that getResultCode maps to a ResultCode constant. The size-checked parent constructor runs
 * first, so any length other than 2 throws IllegalArgumentException before the type is checked.
 */
package com.jallazo.inblue.sdk.vehiclemanager.access.v4.appmessages;

/**
 * Signal the result of any request to a vehicle.<br>
 * It is class similar to an {@link AppMessage}.<br>
 *
 */
public class ResultMessage extends AppMessage {

    private static final int LENGTH = 2;
    private static final int RESULT_OFFSET = 1;

    public enum ResultCode {

        OK((byte)0x00),

        TSR_EXPIRED((byte)0x01),

        TIME_SYNC_INFO_REQUEST((byte)0x02),

        KEY_OUTDATED((byte)0x03),

        KEY_NOT_YET_ACTIVE((byte)0x04),

        PIN_CODE_EXCEEDED((byte)0x05),

        SYNC_ALREADY_ONGOING((byte)0x06),

        COMMAND_RIGHTS_REFUSED((byte)0x07),

        WRONG_CHALLENGE((byte)0xF1),

        REPEATED_CHALLENGE((byte)0xF2),

        UNKNOWN_ERROR((byte)0xFF);

        private byte code;

        ResultCode(byte code) {
            this.code = code;
        }

        /**
         * Searches by wire code; a byte that matches no constant, such as 0x10, falls back to
         * UNKNOWN_ERROR.
         */
        static ResultMessage.ResultCode fromByte(byte code) {
            ResultCode resultCode = UNKNOWN_ERROR;
            for (ResultCode iterResultCode : ResultCode.values()) {
                if (iterResultCode.getCode() == code) {
                    resultCode = iterResultCode;
                    break;
                }
            }
            return resultCode;
        }

        /**
         * Looks up by declaration position, not by code: index 8 gives WRONG_CHALLENGE (code
         * 0xF1), and out-of-range indices give UNKNOWN_ERROR.
         */
        static ResultMessage.ResultCode fromIndex(int code) {
            if (code < 0 || code >= ResultMessage.ResultCode.values().length) {
                return UNKNOWN_ERROR;
            } else {
                return ResultMessage.ResultCode.values()[code];
            }
        }

        public byte getCode() {
            return code;
        }
    }

    public ResultMessage(byte[] payload) throws Exception {
        super(payload, LENGTH);
        if (getType() != MessageType.RESULT.getCode()) throw new Exception("Payload type mismatch");
    }

    public ResultMessage.ResultCode getResultCode(){
        // The constructor's length check guarantees that index 1 exists.
        return ResultCode.fromByte(payload[RESULT_OFFSET]);
    }
}

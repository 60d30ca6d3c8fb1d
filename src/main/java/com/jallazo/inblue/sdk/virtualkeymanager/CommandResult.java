/*
 * Pairs a raw result byte with an error status decoded from a second byte by enum position.
 */
package com.jallazo.inblue.sdk.virtualkeymanager;

public class CommandResult {

    private final byte code;
    private final CommandErrorCode error;

    CommandResult(byte code, byte error) {
        this.code = code;
        CommandErrorCode tmp;
        try {
            // Indexes values() by ordinal, so declaration order must match the codes; error 4
            // gives PIN_NOT_SET, while 7 or a negative byte such as 0xFF throws and falls back to
            // OTHER_ERROR.
            tmp = CommandErrorCode.values()[error];
        } catch (Exception e) {
            tmp = CommandErrorCode.OTHER_ERROR;
        }
        this.error = tmp;
    }

    public CommandErrorCode getError() {
        return error;
    }

    public byte getCode() {
        return code;
    }

    public enum CommandErrorCode {
        NO_ERRROR(0),
        WRONG_PIN(1),
        PIN_BLOCKED(2),
        OTHER_ERROR(3),
        PIN_NOT_SET(4);

        private int value;

        CommandErrorCode(int val) {
            this.value = val;
        }
    }
}

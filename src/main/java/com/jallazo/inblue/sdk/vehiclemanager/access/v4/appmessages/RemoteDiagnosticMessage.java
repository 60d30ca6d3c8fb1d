package com.jallazo.inblue.sdk.vehiclemanager.access.v4.appmessages;

import com.jallazo.inblue.sdk.DiagnosticData;
import com.jallazo.inblue.utils.sdk.Utils;

import java.util.Arrays;

/**
 * This class represents a Remote Diagnostic AppMessage.<br>
 * It is built with a byte array and represent some information from it.
 */
public class RemoteDiagnosticMessage extends AppMessage {

    /**
     * Fixed layout after the type byte. The fields fill bytes 1 to 19, so a full payload has 20
     * bytes.
     */
    private static final int TRX_RESET_OFFSET = 1;
    private static final int TRX_RESET_LENGTH = 1;

    private static final int CC_RESET_OFFSET = 2;
    private static final int CC_RESET_LENGTH = 1;

    private static final int SUCCESS_COMMANDS_OFFSET = 3;
    private static final int SUCCESS_COMMANDS_LENGTH = 2;

    private static final int FAILED_COMMANDS_OFFSET = 5;
    private static final int FAILED_COMMANDS_LENGTH = 2;

    private static final int T_COUNT_OFFSET = 7;
    private static final int T_COUNT_LENGTH = 4;

    private static final int DATE_LAST_SYNC_OFFSET = 11;
    private static final int DATE_LAST_SYNC_LENGTH = 4;

    private static final int SYNC_STATE_OFFSET = 15;
    private static final int SYNC_STATE_LENGTH = 1;

    private static final int SW_VERSION_CC_OFFSET = 16;
    private static final int SW_VERSION_CC_LENGTH = 2;

    private static final int SW_VERSION_RL78_OFFSET = 18;
    private static final int SW_VERSION_RL78_LENGTH = 2;


    /**
     * @param payload The raw data of type Remote Diagnostic
     * @throws Exception thrown if the payload is not valid
     */
    public RemoteDiagnosticMessage(byte[] payload) throws Exception {
        super(payload);
        if (getType() != MessageType.REMOTE_DIAGNOSTIC.getCode()) throw new Exception("Payload type mismatch");
    }

    /**
     * Get the software CC Version
     *
     * @return software CC Version of the Cryptographic Card
     */
    private byte[] getSwVersionCcBytes(){
        // Arrays.copyOfRange pads with zeros past the end of a short payload, so missing fields
        // read as zero here rather than -1 as in InSyncMessage. An offset past the payload length
        // throws.
        return Arrays.copyOfRange(this.payload, SW_VERSION_CC_OFFSET, SW_VERSION_CC_OFFSET+SW_VERSION_CC_LENGTH);
    }

    /**
     * Get the number of reset of the cryptographic card
     *
     * @return the number of reset of the cryptographic card
     */
    private byte[] getCcResetBytes(){
        return Arrays.copyOfRange(this.payload,CC_RESET_OFFSET, CC_RESET_OFFSET +CC_RESET_LENGTH);
    }

    /**
     * Get the number of failed commands
     *
     * @return the number of failed commands
     */
    private byte[] getFailedCommandsBytes(){
        return Arrays.copyOfRange(this.payload, FAILED_COMMANDS_OFFSET, FAILED_COMMANDS_OFFSET +FAILED_COMMANDS_LENGTH);
    }

    /**
     * Get the number of successful commands
     *
     * @return the number of successes
     */
    private byte[] getSuccessCommandsBytes(){
        return Arrays.copyOfRange(this.payload, SUCCESS_COMMANDS_OFFSET, SUCCESS_COMMANDS_OFFSET +SUCCESS_COMMANDS_LENGTH);
    }

    /**
     * Get the number of trx reset
     *
     * @return number of trx reset
     */
    private byte[] getTrxResetBytes(){
        return Arrays.copyOfRange(this.payload, TRX_RESET_OFFSET, TRX_RESET_OFFSET +TRX_RESET_LENGTH);
    }

    /**
     * Get the software RL78 version
     *
     * @return software RL78 version
     */
    private byte[] getSwVersionRl78Bytes(){
        return Arrays.copyOfRange(this.payload, SW_VERSION_RL78_OFFSET, SW_VERSION_RL78_OFFSET +SW_VERSION_RL78_LENGTH);
    }

    /**
     * Get the state of the cryptographic card
     *
     * @return state of the cryptographic card
     */
    private byte[] getSyncStateBytes(){
        return Arrays.copyOfRange(this.payload, SYNC_STATE_OFFSET, SYNC_STATE_OFFSET +SYNC_STATE_LENGTH);
    }

    private byte[] getTCountBytes(){
        return Arrays.copyOfRange(this.payload, T_COUNT_OFFSET, T_COUNT_OFFSET +T_COUNT_LENGTH);
    }

    /**
     * Get date of last synchronization
     *
     * @return date of last synchronization as raw bytes
     */
    private byte[] getDateLastSyncBytes(){
        return Arrays.copyOfRange(this.payload, DATE_LAST_SYNC_OFFSET, DATE_LAST_SYNC_OFFSET +DATE_LAST_SYNC_LENGTH);
    }

    /**
     * Every field is decoded on each call; how the bytes are turned into numbers is up to
     * Utils.getIntFromByteArray and Utils.getLongFromByteArray.
     */
    public DiagnosticData toDiagnosticData(){
        return new DiagnosticData.Builder()
                .setNumberTrxReset(Utils.getIntFromByteArray(getTrxResetBytes()))
                .setNumberCcReset(Utils.getIntFromByteArray(getCcResetBytes()))
                .setNumberSuccessfulCommands(Utils.getIntFromByteArray(getSuccessCommandsBytes()))
                .setNumberFailedCommands(Utils.getIntFromByteArray(getFailedCommandsBytes()))
                .setTCount(Utils.getLongFromByteArray(getTCountBytes()))
                .setDateLastSync(Utils.getLongFromByteArray(getDateLastSyncBytes()))
                .setSynchronizationState(Utils.getIntFromByteArray(getSyncStateBytes()))
                .setSwVersionCc(Utils.getIntFromByteArray(getSwVersionCcBytes()))
                .setSwVersionRl78(Utils.getIntFromByteArray(getSwVersionRl78Bytes()))
                .build();
    }

}

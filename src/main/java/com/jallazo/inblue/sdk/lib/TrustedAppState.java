/*
 * Lists the lifecycle and PIN/PUK states a trusted application can report, each paired with a
 * fixed integer returned by getCode.
 */
package com.jallazo.inblue.sdk.lib;

public enum TrustedAppState {
    NOT_INITIALIZED(0), INITIALIZING(1), TA_NOT_DEPLOYED(2), TA_READY_FOR_INSTALLATION(3), TA_INSTALLING(4), TA_FINALIZING(5),
    TA_PERSONALIZING(6), PIN_CODE_NOT_SET(7), READY(8), TA_UPDATING(9), PIN_CODE_BLOCKED(10), PUK_CODE_BLOCKED(11),
    TA_UNINSTALLING(12), TA_ERROR(13),INIT_ERROR(14);

    private int code;
    TrustedAppState(int code) { this.code = code; }
    public int getCode() { return code; }
}

/*
 * Immutable request body holding one int, serialized under the key returnCode.
 */
package com.jallazo.inblue.sdk.serverManager.platform.model;

/**
 * Body of the TA operation status update: the TA processing result (0 = processed).
 */
public class TaOperationReturnParameters {

    private final int returnCode;

    public TaOperationReturnParameters(int returnCode) {
        this.returnCode = returnCode;
    }
}

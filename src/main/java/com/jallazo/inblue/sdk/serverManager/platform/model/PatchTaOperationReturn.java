/*
 * Gson-filled answer; hasNext stays false when the key is missing, so sendTaOperationStatus then
 * emits false.
 */
package com.jallazo.inblue.sdk.serverManager.platform.model;

/**
 * Answer of the TA operation status update: whether more operations are queued.
 */
public class PatchTaOperationReturn {

    private boolean hasNext;

    public boolean hasNext() {
        return hasNext;
    }
}

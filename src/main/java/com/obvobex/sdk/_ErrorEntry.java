package com.obvobex.sdk;

/**
 * An error found by a check of the ErrorRegistry.
 */
class _ErrorEntry {

    private final MIBError.Name errorName;

    _ErrorEntry(MIBError.Name errorName) {
        this.errorName = errorName;
    }

    MIBError.Name getErrorName() {
        return errorName;
    }
}

/*
 * Immutable record of one error name, kept in the ErrorRegistry list and matched by findError.
 */
package com.obvobex.sdk;

/**
 * An error found by a check of the ErrorRegistry.
 */
class ErrorEntry {

    private final MIBError.Name errorName;

    ErrorEntry(MIBError.Name errorName) {
        this.errorName = errorName;
    }

    MIBError.Name getErrorName() {
        return errorName;
    }
}

/*
 * Checked exception for every SDK failure: it carries an MIBError.Name, an optional detail text
 * and an optional cause, and builds its message from the name and MIBError.getExplanation.
 */
package com.obvobex.sdk;

/**
 * Error raised by the SDK: an error name, an optional detail text and an optional cause. The
 * message is the name with its explanation; the detail stays apart, in getDetail.
 */
public class MIBException extends Exception {

    private final MIBError.Name name;
    private final String detail;

    /**
     * Package-private constructors, so only code in this package raises one; the shorter forms
     * pass null for the detail or the cause.
     */
    MIBException(MIBError.Name name) {
        this(name, null, null);
    }

    MIBException(MIBError.Name name, String detail) {
        this(name, detail, null);
    }

    MIBException(MIBError.Name name, Throwable cause) {
        this(name, null, cause);
    }

    MIBException(MIBError.Name name, String detail, Throwable cause) {
        super(name + ": " + MIBError.getExplanation(name), cause);
        this.name = name;
        this.detail = detail;
    }

    public MIBError.Name getName() {
        return name;
    }

    public String getDetail() {
        return detail;
    }
}

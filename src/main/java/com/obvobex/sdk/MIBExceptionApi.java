/*
 * Exception for an HTTP answer outside the success range, keeping the status code next to the
 * body.
 */
package com.obvobex.sdk;

/**
 * A MIB API answer with an HTTP error status; the detail is the answer's body.
 */
public class MIBExceptionApi extends MIBException {

    private final int httpCode;

    MIBExceptionApi(int httpCode, String detail) {
        super(MIBError.Name.MIB_API_ERROR, detail);
        this.httpCode = httpCode;
    }

    public int getHttpCode() {
        return httpCode;
    }
}

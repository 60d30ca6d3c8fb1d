/*
 * Gson-filled holder whose etag alone is set by code.
 */
package com.jallazo.inblue.sdk.serverManager.platform.model;

/**
 * One TA operation of the platform FIFO. The etag comes from the ETag response header; an empty
 * FIFO gives an operation with no id and no DGI message.
 */
public class TaOperationFromPlatform {

    private String id;
    private String dgiMessage;
    /**
     * Transient, so Gson neither reads it from nor writes it to JSON; only setEtag, fed from the
     * response header, gives it a value.
     */
    private transient String etag;

    public String getId() {
        return id;
    }

    public String getDgiMessage() {
        return dgiMessage;
    }

    public String getEtag() {
        return etag;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }
}

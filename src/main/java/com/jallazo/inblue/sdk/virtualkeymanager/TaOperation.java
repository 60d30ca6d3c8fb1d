/*
 * Immutable value built only through create, which stores its three strings unchanged, nulls
 * included. Code that reads getId or getData must therefore allow for null, as with an operation
 * from an empty platform queue.
 */
package com.jallazo.inblue.sdk.virtualkeymanager;

/**
 * One TA operation from the platform: the DGI message that SecureCore.applyTaOperation applies, and the
 * id and etag its status is sent back with. Any of them may be null: an empty platform queue
 * gives an operation with no id and no data.
 */
public final class TaOperation {

    private final String id;
    private final String data;
    private final String etag;

    private TaOperation(String id, String data, String etag) {
        this.id = id;
        this.data = data;
        this.etag = etag;
    }

    /**
     * The dgiMessage argument is stored as data and returned by getData.
     */
    public static TaOperation create(String id, String dgiMessage, String etag) {
        return new TaOperation(id, dgiMessage, etag);
    }

    public String getId() {
        return id;
    }

    /**
     * The hex DGI message, or null when there is none.
     */
    public String getData() {
        return data;
    }

    public String getEtag() {
        return etag;
    }
}

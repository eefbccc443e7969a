/*
 * Maps each HTTP method to the name OkHttp is given and to whether it carries a body;
 * NetworkRequest.createRequest reads both.
 */
package io.prover.common.transport.base;

/**
 * HTTP methods the requests use. Enclosing methods carry a body.
 */
public enum RequestType {
    Get("GET", false),
    Post("POST", true),
    Put("PUT", true);

    private final String requestTypeString;
    /**
     * When this is true, createRequest sends an empty body if the caller gives none.
     */
    private final boolean enclosing;

    RequestType(String requestTypeString, boolean enclosing) {
        this.requestTypeString = requestTypeString;
        this.enclosing = enclosing;
    }

    public String requestTypeString() {
        return requestTypeString;
    }

    public boolean isEnclosing() {
        return enclosing;
    }
}

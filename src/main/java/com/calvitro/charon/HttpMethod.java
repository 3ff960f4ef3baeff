package com.calvitro.charon;

/**
 * withBody says whether the method carries a request body. OPTIONS counts as having one, while
 * DELETE does not.
 */
public enum HttpMethod {
    /**
     * Basic GET request
     */
    GET(false), /**
     * Basic POST request
     */
    POST(true), /**
     * A request for only the response headers
     */
    HEAD(false),
    OPTIONS(true), /**
     * Write or update the given resource
     */
    PUT(true), /**
     * Partial update to the given resource
     */
    PATCH(true), /**
     * Delete the given resource
     */
    DELETE(false), /**
     * Trace back the response to this request
     */
    TRACE(false);
    private final boolean withBody;

    private HttpMethod(boolean withBody) {
        this.withBody = withBody;
    }

    public boolean isWithBody() {
        return this.withBody;
    }
}

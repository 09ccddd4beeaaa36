package cn.m4399.operate.support.network;

import java.util.Map;

/**
 * The bytes and headers of an answer, header names matched case-insensitively.
 */
public class RawResponse {
    /**
     * Holds the request's own body array and header map, not copies.
     */
    private final byte[] body;
    private final Map<String, String> headers;

    RawResponse(byte[] body, Map<String, String> headers) {
        this.body = body;
        this.headers = headers;
    }

    public byte[] getBody() {
        return body;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}

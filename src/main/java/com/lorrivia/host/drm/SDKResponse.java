/*
 * Holds one parsed store answer: its numeric id, together with every field as a string, and the
 * set of statuses that a response can report.
 */
package com.lorrivia.host.drm;

import java.util.Map;

/**
 * A response of the store: its id and its fields, each read as a String.
 */
class SDKResponse {

    public enum LorriviaDRMResponseStatus {
        APP_IS_VALID,
        APP_NOT_VALID,
        SECURITY_THREAT,
        SERVICE_UNKNOWN_REQUEST_ERROR,
        SERVICE_SUBSCRIPTION_EXPIRED,
        SERVICE_SESSION_NOT_VALID,
        SERVICE_PARSER_ERROR
    }

    private final int responseId;
    /**
     * Also holds "ResponseId" itself as text, and nested objects as JSON text, because
     * DrmJsonHelper copies every key.
     */
    private final Map<String, String> responseMap;

    public SDKResponse(int responseId, Map<String, String> responseMap) {
        this.responseId = responseId;
        this.responseMap = responseMap;
    }

    public int getResponseId() {
        return responseId;
    }

    public Map<String, String> getResponseMap() {
        return responseMap;
    }

    @Override
    public String toString() {
        // For example, 16: {ResponseId=16, ApiMessage=Paid.}, in HashMap order.
        return responseId + ": " + responseMap;
    }
}

/*
 * Result codes returned by billing requests.
 */
package com.obdator.security;

public enum ResponseCode {
    RESULT_OK,
    RESULT_USER_CANCELED,
    RESULT_SERVICE_UNAVAILABLE,
    RESULT_BILLING_UNAVAILABLE,
    RESULT_ITEM_UNAVAILABLE,
    RESULT_DEVELOPER_ERROR,
    RESULT_ERROR,
    RESULT_ITEM_ALREADY_OWNED,
    RESULT_ITEM_NOT_OWNED;

    /**
     * Maps a numeric code to its enum by position, so 0 gives RESULT_OK. Values below 0 or above 8
     * fall back to RESULT_ERROR.
     */
    public static ResponseCode fromOrdinal(int responseValue) {
        ResponseCode[] responses = values();
        if (responseValue >= 0 && responseValue < responses.length) {
            return responses[responseValue];
        }
        return RESULT_ERROR;
    }
}

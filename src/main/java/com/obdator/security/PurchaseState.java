/*
 * Lists the states a purchase can report.
 */
package com.obdator.security;

public enum PurchaseState {
    PURCHASED,
    CANCELED,
    REFUNDED,
    ACTIVATION_FAILED;

    /**
     * Maps a numeric state to its enum by position. 2 gives REFUNDED, and anything outside 0 to 3
     * falls back to CANCELED.
     */
    public static PurchaseState fromOrdinal(int orderValue) {
        PurchaseState[] orders = values();
        if (orderValue >= 0 && orderValue < orders.length) {
            return orders[orderValue];
        }
        return CANCELED;
    }
}

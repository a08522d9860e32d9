/*
 * Lets an Activity hear when billing support is known and when a purchase attempt ends.
 */
package com.obdator.security;

public interface BillingUiCallback {
    void onBillingSupportedChanged(boolean supported);

    void onPurchaseFinished(boolean purchased);
}

/*
 * Timer task armed three minutes after a purchase request is accepted; it acts only if the order
 * is still marked pending.
 */
package com.obdator.security;

import java.util.TimerTask;

class PurchaseTimeoutTask extends TimerTask {
    final BillingManager owner;

    PurchaseTimeoutTask(BillingManager billingManager) {
        super();
        this.owner = billingManager;
    }

    @Override // java.util.TimerTask, java.lang.Runnable
    public void run() {
        if (AppPreferences.getBooleanPreference(this.owner.activity.getApplicationContext(), "PREF_ORDER_RESPONSE_PENDING")) {
            // Dialogs must be shown on the UI thread, so the work is posted there.
            this.owner.activity.runOnUiThread(new PurchaseTimeoutRunnable(this));
        }
    }
}

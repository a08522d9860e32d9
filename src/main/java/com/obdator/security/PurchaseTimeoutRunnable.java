/*
 * Runs on the UI thread when a purchase response times out. Unless a purchase already completed,
 * it shows the timeout dialog and reports the outcome.
 */
package com.obdator.security;

import com.obdator.security.full.R;

class PurchaseTimeoutRunnable implements Runnable {
    final PurchaseTimeoutTask task;

    PurchaseTimeoutRunnable(PurchaseTimeoutTask purchaseTimeoutTask) {
        this.task = purchaseTimeoutTask;
    }

    public void run() {
        if (!this.task.owner.purchaseCompleted) {
            this.task.owner.showDialog(R.string.billing_purchase_timeout_title, R.string.billing_purchase_timeout_body);
            if (this.task.owner.uiCallback != null) {
                // Reports purchaseCompleted, which is false on this path.
                this.task.owner.uiCallback.onPurchaseFinished(this.task.owner.purchaseCompleted);
            }
        }
    }
}

/*
 * OK-button handler for billing dialogs that reports whether a purchase completed to the owner's
 * callback.
 */
package com.obdator.security;

import android.content.DialogInterface;

class PurchaseDialogListener implements DialogInterface.OnClickListener {
    final BillingManager owner;

    PurchaseDialogListener(BillingManager billingManager) {
        this.owner = billingManager;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public void onClick(DialogInterface dialogInterface, int i) {
        // uiCallback must be set here, since it is called without a check.
        this.owner.uiCallback.onPurchaseFinished(this.owner.purchaseCompleted);
    }
}

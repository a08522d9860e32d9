/*
 * Handles the buy button by requesting an in-app purchase for the license SKU and showing a
 * progress dialog while the purchase completes.
 */
package com.obdator.security;

import android.app.ProgressDialog;
import android.view.View;

import com.obdator.security.full.R;

class BuyClickListener implements View.OnClickListener {
    final BillingManager owner;

    BuyClickListener(BillingManager billingManager) {
        this.owner = billingManager;
    }

    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        // Taking the manager's lock and skipping clicks while a progress dialog exists keeps at
        // most one request in flight. The dialog is indeterminate and cannot be cancelled, so it
        // stays until a response or state change closes it.
        synchronized (this.owner.lock) {
            if (this.owner.progressDialog == null) {
                String itemId = LicenseManager.getProductPurchaseSku(this.owner.activity);
                Log.d("GuardApp", "SKU=" + itemId);
                // Needs billingService to be bound. A false return shows the failure dialog
                // instead of the progress dialog.
                if (this.owner.billingService.requestPurchase(itemId, null)) {
                    this.owner.progressDialog = ProgressDialog.show(this.owner.activity, null, this.owner.activity.getResources().getString(R.string.billing_completing_purchase), true, false);
                } else {
                    this.owner.showDialog(R.string.billing_purchase_failed_title, R.string.billing_purchase_failed_body);
                }
            }
        }
    }
}

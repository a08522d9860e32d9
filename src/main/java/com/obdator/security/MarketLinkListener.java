/*
 * Handles the buy button by opening the app's store web page with a VIEW intent instead of
 * starting an in-app purchase.
 */
package com.obdator.security;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.obdator.security.full.R;

class MarketLinkListener implements View.OnClickListener {
    final BillingManager owner;

    MarketLinkListener(BillingManager billingManager) {
        this.owner = billingManager;
    }

    public void onClick(View view) {
        Intent marketIntent = new Intent("android.intent.action.VIEW");
        marketIntent.setData(Uri.parse("http://www.androidpit.de/de/android/market/apps/app/com.obdator.security.full/Security-Antivirus-Premier"));
        try {
            this.owner.activity.startActivity(marketIntent);
        } catch (ActivityNotFoundException e) {
            // If no activity can open the page, a short toast reports that no browser was found
            // and the click ends there.
            Toast.makeText(this.owner.activity, R.string.error_browser_not_found, 0).show();
        }
    }
}

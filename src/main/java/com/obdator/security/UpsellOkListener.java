/*
 * Click handler for the upsell OK button: it opens the store page through the dialog, using the
 * activity it was given, and then cancels the dialog.
 */
package com.obdator.security;

import android.app.Activity;
import android.view.View;

class UpsellOkListener implements View.OnClickListener {
    final UpsellDialog dialog;
    final Activity activity;

    UpsellOkListener(UpsellDialog dialog, Activity activity) {
        this.dialog = dialog;
        this.activity = activity;
    }

    public void onClick(View view) {
        this.dialog.openMarket(this.activity);
        this.dialog.cancel();
    }
}

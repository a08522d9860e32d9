/*
 * Click handler that cancels the upsell dialog it was built with, closing it without opening the
 * store.
 */
package com.obdator.security;

import android.view.View;

class UpsellCancelListener implements View.OnClickListener {
    final UpsellDialog dialog;

    UpsellCancelListener(UpsellDialog dialog) {
        this.dialog = dialog;
    }

    public void onClick(View view) {
        this.dialog.cancel();
    }
}

/*
 * Click handler that hides the keyboard for the dialog's url view, then marks its AccountDialog
 * busy with setBusy(true).
 */
package com.dranenix.lpandroid;

import android.view.View;

final class SaveClickListener implements View.OnClickListener {
    private AccountDialog owner;

    SaveClickListener(AccountDialog owner) {
        super();
        this.owner = owner;
    }

    public void onClick(View v) {
        LP.hideKeyboard(this.owner.url);
        this.owner.setBusy(true);
    }
}

/*
 * Click handler that switches the account creation screen from its first page to its second and
 * pre-fills the two fields there from the entry field.
 */
package com.obdator.security;

import android.view.View;

class AccountNameListener implements View.OnClickListener {
    final AccountCreationActivity activity;

    AccountNameListener(AccountCreationActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        this.activity.firstPage.setVisibility(View.GONE);
        this.activity.secondPage.setVisibility(View.VISIBLE);
        // A blank or whitespace-only entry leaves both fields as they were; otherwise the
        // untrimmed text is copied, surrounding spaces included.
        if (!this.activity.entryField.getText().toString().trim().equals("")) {
            this.activity.primaryField.setText(this.activity.entryField.getText());
            this.activity.confirmField.setText(this.activity.entryField.getText());
        }
    }
}

/*
 * Click handler that opens the account it was built with. It runs an OpenAccountRunnable for that
 * account and its AccountDialog directly on the clicking thread.
 */
package com.dranenix.lpandroid;

import android.view.View;

import com.dranenix.LPAccount;

final class AccountClickListener implements View.OnClickListener {
    private AccountDialog owner;
    private LPAccount account;

    AccountClickListener(AccountDialog owner, LPAccount account) {
        super();
        this.owner = owner;
        this.account = account;
    }

    public void onClick(View v) {
        new OpenAccountRunnable(this.owner, this.account).run();
    }
}

/*
 * Click handler that hides the soft keyboard for the given scroll view. It then asks its
 * AccountDialog to edit the stored account, passing that account's own sn value.
 */
package com.dranenix.lpandroid;

import android.view.View;
import android.widget.ScrollView;

import com.dranenix.LPAccount;

final class AccountScrollClickListener implements View.OnClickListener {
    private AccountDialog owner;
    private ScrollView scrollView;
    private LPAccount account;

    AccountScrollClickListener(AccountDialog owner, ScrollView scrollView, LPAccount account) {
        super();
        this.owner = owner;
        this.scrollView = scrollView;
        this.account = account;
    }

    public void onClick(View v) {
        LP.hideKeyboard(this.scrollView);
        // Both arguments come from the account captured at construction, and sn is read at click
        // time.
        this.owner.editAccount(this.account, this.account.sn);
    }
}

/*
 * Click handler that hides the keyboard attached to the given scroll view, then calls
 * setBusy(true) on its AccountDialog; the clicked view is ignored.
 */
package com.dranenix.lpandroid;

import android.view.View;
import android.widget.ScrollView;

final class ScrollClickListener implements View.OnClickListener {
    private AccountDialog owner;
    private ScrollView scrollView;

    ScrollClickListener(AccountDialog owner, ScrollView scrollView) {
        super();
        this.owner = owner;
        this.scrollView = scrollView;
    }

    public void onClick(View v) {
        LP.hideKeyboard(this.scrollView);
        this.owner.setBusy(true);
    }
}

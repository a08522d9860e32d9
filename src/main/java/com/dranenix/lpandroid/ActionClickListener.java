/*
 * Click handler that forwards every click, whichever view sent it, to its AccountDialog's onAction
 * method.
 */
package com.dranenix.lpandroid;

import android.view.View;

final class ActionClickListener implements View.OnClickListener {
    private AccountDialog owner;

    ActionClickListener(AccountDialog owner) {
        super();
        this.owner = owner;
    }

    public void onClick(View v) {
        this.owner.onAction();
    }
}

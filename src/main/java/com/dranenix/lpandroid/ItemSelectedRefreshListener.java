/*
 * Spinner listener that calls refreshFields on its AccountDialog for every selection; clearing the
 * selection does nothing.
 */
package com.dranenix.lpandroid;

import android.view.View;
import android.widget.AdapterView;

final class ItemSelectedRefreshListener implements AdapterView.OnItemSelectedListener {
    private AccountDialog owner;

    ItemSelectedRefreshListener(AccountDialog owner) {
        super();
        this.owner = owner;
    }

    public void onItemSelected(AdapterView parent, View view, int position, long id) {
        this.owner.refreshFields();
    }

    public void onNothingSelected(AdapterView parent) {
    }
}

/*
 * Spinner listener that stores the chosen entry of values as the localdatalocation setting. The
 * values array must line up with the spinner items by position, or an out-of-range position
 * throws.
 */
package com.dranenix.lpandroid;

import android.view.View;
import android.widget.AdapterView;

import com.dranenix.VaultClient;

final class LocalDataSpinnerListener implements AdapterView.OnItemSelectedListener {
    private AccountDialog settings;
    private String[] values;

    LocalDataSpinnerListener(AccountDialog settings, String[] values) {
        super();
        this.settings = settings;
        this.values = values;
    }

    public void onItemSelected(AdapterView parent, View view, int position, long id) {
        VaultClient.current.setSetting("localdatalocation", this.values[position]);
    }

    public void onNothingSelected(AdapterView parent) {
    }
}

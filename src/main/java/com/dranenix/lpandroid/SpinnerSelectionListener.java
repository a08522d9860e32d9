/*
 * Spinner listener that copies a chosen entry of values into the AccountDialog's text field and
 * then resets the spinner to its first entry.
 */
package com.dranenix.lpandroid;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;

import java.util.Vector;

final class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
    private AccountDialog owner;
    private Spinner spinner;
    private Vector values;

    SpinnerSelectionListener(AccountDialog owner, Spinner spinner, Vector values) {
        super();
        this.owner = owner;
        this.spinner = spinner;
        this.values = values;
    }

    public void onItemSelected(AdapterView parent, View view, int position, long id) {
        // Position 0 copies nothing, so the reset to 0 after each pick causes no further copy.
        if(position > 0) {
            this.spinner.setSelection(0);
            this.owner.textField.setText((String) this.values.elementAt(position));
        }
    }

    public void onNothingSelected(AdapterView parent) {
    }
}

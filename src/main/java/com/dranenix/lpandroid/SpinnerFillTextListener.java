/*
 * Uses a spinner as a picker for a text field. Choosing entry n above 0 writes choices[n] into the
 * field and snaps the spinner back to entry 0.
 */
package com.dranenix.lpandroid;

import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import java.util.Vector;

final class SpinnerFillTextListener implements AdapterView.OnItemSelectedListener
{
	private LP lastPass;
	private Spinner spinner;
	private EditText textField;
	private Vector choices;
	
	SpinnerFillTextListener(LP lp, Spinner s, EditText tf, Vector c)
	{
		lastPass = lp;
		spinner = s;
		textField = tf;
		choices = c;
	}

	@Override
	public final void onItemSelected(AdapterView parent, View v, int position, long id)
	{
		if(position > 0) {
			// Resetting to 0 lets the same entry be picked again, and the resulting callback for
			// position 0 does nothing. choices must line up index for index with the spinner's
			// entries.
			spinner.setSelection(0);
			textField.setText((String)choices.elementAt(position));
		}
	}
	
	@Override
	public final void onNothingSelected(AdapterView parent)
	{
	}
}

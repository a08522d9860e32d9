/*
 * Keeps a checkbox in step with a spinner: the box is checked whenever a position above 0 is
 * selected and unchecked at position 0.
 */
package com.dranenix.lpandroid;

import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.Spinner;

final class SpinnerCheckBoxListener implements AdapterView.OnItemSelectedListener
{
	private LP lastPass;
	private CheckBox checkBox;
	private Spinner spinner;
	
	SpinnerCheckBoxListener(LP lp, CheckBox cb, Spinner sp)
	{
		lastPass = lp;
		checkBox = cb;
		spinner = sp;
	}

	@Override
	public final void onItemSelected(AdapterView parent, View v, int position, long id)
	{
		checkBox.setChecked(spinner.getSelectedItemPosition() > 0);
	}

	@Override
	public final void onNothingSelected(AdapterView parent)
	{
	}
}

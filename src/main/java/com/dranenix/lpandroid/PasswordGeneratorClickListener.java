/*
 * Reads the length and minimum-digit fields and the character-class checkboxes, asks
 * VaultClient.current to generate a password, and writes it into the password field.
 */
package com.dranenix.lpandroid;

import android.text.InputFilter;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;

import com.dranenix.VaultClient;

final class PasswordGeneratorClickListener implements View.OnClickListener {
	private LP activity;
	private ScrollView scrollView;
	private EditText lengthField;
	private EditText minDigitsField;
	private EditText passwordField;
	private CheckBox upperBox;
	private CheckBox lowerBox;
	private CheckBox digitBox;
	private CheckBox symbolBox;
	private CheckBox ambiguousBox;
	private CheckBox pronounceableBox;
	
	PasswordGeneratorClickListener(LP lp, ScrollView sv,
			EditText tlb, EditText tlb2, EditText tlb3, CheckBox upper, CheckBox lower,
			CheckBox digits, CheckBox symbols, CheckBox ambiguous, CheckBox pronounceable) {
		activity = lp;
		scrollView = sv;
		lengthField = tlb;
		minDigitsField = tlb2;
		passwordField = tlb3;
		upperBox = upper;
		lowerBox = lower;
		digitBox = digits;
		symbolBox = symbols;
		ambiguousBox = ambiguous;
		pronounceableBox = pronounceable;
	}
	
	@Override
	public final void onClick(View view) {
		LP.hideKeyboard(scrollView);
		int length = 0;
		int mindigit = 0;
		
		String val = lengthField.getText().toString();
		String val2 = minDigitsField.getText().toString();
		
		// Filters are removed so setText bypasses them; once the text is set, the field gets a new
		// set from LP.instance.makeFilters(999, false, true).
		passwordField.setFilters(new InputFilter[0]);
		
		// An empty field means 0; non-numeric text makes Integer.parseInt throw
		// NumberFormatException, which this method does not catch.
		if(!val.equals("")) 
			length = Integer.parseInt(val);
		if(!val2.equals(""))
			mindigit = Integer.parseInt(val2);
		
		// The order of the boolean arguments must match generatePassword's parameters: upper,
		// lower, digits, symbols, then the minimum digit count, ambiguous and pronounceable.
		String result = VaultClient.current.generatePassword(length, upperBox.isChecked(),
				lowerBox.isChecked(),
				digitBox.isChecked(),
				symbolBox.isChecked(), mindigit, ambiguousBox.isChecked(),
				pronounceableBox.isChecked());
		
		passwordField.setText(result);
		
		passwordField.setFilters(LP.instance.makeFilters(999, false, true));
	}
}

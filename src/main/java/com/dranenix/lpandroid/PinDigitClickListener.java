/*
 * Keypad handler that appends its digit to the PIN field and submits automatically on the fourth
 * digit.
 */
package com.dranenix.lpandroid;

import android.view.View;
import android.widget.EditText;

final class PinDigitClickListener implements View.OnClickListener {
	private LP lastPass;
	private String digit;
	private EditText pinField;
	
	PinDigitClickListener(LP lp, EditText pinField1, String digit1) {
		lastPass = lp;
		pinField = pinField1;
		digit = digit1;
	}
	
	@Override
	public final void onClick(View v) {
		String cur = pinField.getText().toString();
		pinField.setText(cur + digit);
		// cur is the text before the append: "123" plus "4" triggers submit.
		if (cur.length() == 3) lastPass.submitClickListener.onClick(v);
	}
}

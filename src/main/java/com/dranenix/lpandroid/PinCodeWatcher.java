/*
 * Stores the reprompt PIN only when the field is empty or holds exactly four characters, so partly
 * typed values are never saved.
 */
package com.dranenix.lpandroid;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.CheckBox;

import com.dranenix.VaultClient;

final class PinCodeWatcher implements TextWatcher {
	private AccountDialog owner;
	private CheckBox box;
	
	PinCodeWatcher(AccountDialog o, CheckBox b) {
		owner = o;
		box = b;
	}

	public final void afterTextChanged(Editable s) {
		String text = s.toString();

		if (text.length() == 0 || text.length() == 4) {
			VaultClient.current.setSetting("pincodeforreprompt", text);

			// A complete four-character PIN also ticks the reprompt box and turns the reprompt
			// setting on; clearing the field leaves that setting unchanged.
			if (text.length() == 4) {
				box.setChecked(true);
				VaultClient.current.setSetting("passwordrepromptonactivate", "1");
			}
		}
	}

	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public final void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}

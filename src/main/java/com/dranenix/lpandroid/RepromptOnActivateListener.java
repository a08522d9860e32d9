/*
 * Saves the state of a check box as the "passwordrepromptonactivate" setting, "1" or "0";
 * PinCodeWatcher can also set it to "1".
 */
package com.dranenix.lpandroid;

import android.widget.CompoundButton;

import com.dranenix.VaultClient;

final class RepromptOnActivateListener implements CompoundButton.OnCheckedChangeListener {
	private AccountDialog owner;

	RepromptOnActivateListener(AccountDialog o) {
		owner = o;
	}

	public final void onCheckedChanged(CompoundButton v, boolean isChecked) {
		VaultClient.current.setSetting("passwordrepromptonactivate", isChecked ? "1" : "0");
	}
}

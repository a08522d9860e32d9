/*
 * Saves the state of a check box as the "dofastdecryption" setting on every change, storing "1"
 * when ticked and "0" when cleared.
 */
package com.dranenix.lpandroid;

import android.widget.CompoundButton;

import com.dranenix.VaultClient;

final class FastDecryptionListener implements CompoundButton.OnCheckedChangeListener {
	private AccountDialog owner;

	FastDecryptionListener(AccountDialog o) {
		owner = o;
	}

	public final void onCheckedChanged(CompoundButton v, boolean isChecked) {
		VaultClient.current.setSetting("dofastdecryption", (isChecked ? "1" : "0"));
	}
}

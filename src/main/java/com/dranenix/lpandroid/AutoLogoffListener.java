package com.dranenix.lpandroid;

import android.widget.CompoundButton;

import com.dranenix.VaultClient;

final class AutoLogoffListener implements CompoundButton.OnCheckedChangeListener {
	private AccountDialog owner;

	AutoLogoffListener(AccountDialog o) {
		owner = o;
	}

	public final void onCheckedChanged(CompoundButton v, boolean isChecked) {
		VaultClient.current.setSetting("autologoffclose", (isChecked ? "1" : "0"));
		// Enabling clears wxsessid first; then, if a user is logged in, the user's check file
		// (for local login) is deleted.
		if (isChecked) {
			LP.instance.setSetting("wxsessid", "");
			if (LP.instance.username != null) {
				LP.instance.deleteFile(LP.instance.username + "_check");
			}
		}
	}
}

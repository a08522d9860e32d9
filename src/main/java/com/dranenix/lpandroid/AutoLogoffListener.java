package com.dranenix.lpandroid;

import android.widget.CompoundButton;

import com.dranenix.AbstractVault;

final class AutoLogoffListener implements CompoundButton.OnCheckedChangeListener {
	private Accounts owner;

	AutoLogoffListener(Accounts o) {
		owner = o;
	}

	public final void onCheckedChanged(CompoundButton v, boolean isChecked) {
		AbstractVault.current.sendEvent("autologoffclose", (isChecked ? "1" : "0"));
		// Enabling clears wxsessid first; then, if a session exists, isLocked is called with
		// "_check" appended.
		if (isChecked) {
			LP.instance.sendEvent("wxsessid", "");
			if (LP.instance.sessionId != null) {
				LP.instance.isLocked(LP.instance.sessionId + "_check");
			}
		}
	}
}

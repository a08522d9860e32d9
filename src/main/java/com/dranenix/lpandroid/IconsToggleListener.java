package com.dranenix.lpandroid;

import android.widget.CompoundButton;

import com.dranenix.AbstractVault;

final class IconsToggleListener implements CompoundButton.OnCheckedChangeListener {
	private Accounts owner;

	IconsToggleListener(Accounts o) {
		owner = o;
	}

	public final void onCheckedChanged(CompoundButton v, boolean isChecked) {
		// The setting is stored as "1" or "0".
		AbstractVault.current.sendEvent("doicons", (isChecked ? "1" : "0"));
	}
}

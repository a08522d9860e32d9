package com.dranenix.lpandroid;

import android.view.View;
import android.widget.AdapterView;

import com.dranenix.AbstractVault;

final class LaunchToSelectedListener implements AdapterView.OnItemSelectedListener {
	private Accounts owner;

	LaunchToSelectedListener(Accounts o) {
		owner = o;
	}

	public final void onItemSelected(AdapterView parent, View view, int position, long id) {
		// Position 1 selects "default"; every other position selects "lastpass".
		AbstractVault.current.sendEvent("launchto", position == 1 ? "default" : "lastpass");
	}

	public final void onNothingSelected(AdapterView parent) {
	}
}

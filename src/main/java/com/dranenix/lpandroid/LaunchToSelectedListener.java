/*
 * Saves the "launchto" setting from the spinner: position 1 stores "default" and every other
 * position, including 0, stores "lastpass".
 */
package com.dranenix.lpandroid;

import android.view.View;
import android.widget.AdapterView;

import com.dranenix.VaultClient;

final class LaunchToSelectedListener implements AdapterView.OnItemSelectedListener {
	private AccountDialog owner;

	LaunchToSelectedListener(AccountDialog o) {
		owner = o;
	}

	public final void onItemSelected(AdapterView parent, View view, int position, long id) {
		VaultClient.current.setSetting("launchto", position == 1 ? "default" : "lastpass");
	}

	public final void onNothingSelected(AdapterView parent) {
	}
}

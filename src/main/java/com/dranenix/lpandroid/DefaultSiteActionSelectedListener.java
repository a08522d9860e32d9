/*
 * Turns the chosen spinner position into an action name and saves it as the "defaultsiteaction"
 * setting; the names match those SiteActionRunnable dispatches on.
 */
package com.dranenix.lpandroid;

import android.view.View;
import android.widget.AdapterView;

import com.dranenix.VaultClient;

final class DefaultSiteActionSelectedListener implements AdapterView.OnItemSelectedListener {
	private AccountDialog owner;

	DefaultSiteActionSelectedListener(AccountDialog o) {
		owner = o;
	}

	public final void onItemSelected(AdapterView parent, View view, int position, long id) {
		// Any position other than 0, 1 or 2 leaves this empty, and that empty name is saved.
		String action = "";

		switch (position) {
			case 0:
				action = "edit";
				break;
			case 1:
				action = "launch";
				break;
			case 2:
				action = "addcopynotifications";
				break;
		}

		VaultClient.current.setSetting("defaultsiteaction", action);
	}

	public final void onNothingSelected(AdapterView parent) {
	}
}

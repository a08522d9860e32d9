/*
 * On click, records that the blocking activity asked for an unlock, then shows UnlockDialog with
 * that activity as both of its first two arguments.
 */
package com.obdator.security;

import android.view.View;

class SettingsBlockClickListener implements View.OnClickListener
{
	final SettingsBlockActivity activity;

	SettingsBlockClickListener(SettingsBlockActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v)
	{
		this.activity.unlockRequested = true;
		UnlockDialog.show(this.activity, this.activity, null, true, false);
	}
}

package com.obdator.security;

import android.content.Intent;

/**
 * Base of the configurator screens that end the set-up: Back goes through onBack, the menu
 * action opens keycode registration, and the screen after the configurator is the one that
 * started it.
 */
public abstract class ConfiguratorBaseScreen extends BaseActivity {

	@Override
	public void onBackPressed() {
		onBack();
	}

	protected void onBack() {
		super.onBackPressed();
	}

	void openMenu() {
		startActivity(new Intent(this, NewRegistrationActivity.class));
	}

	Class<?> getNextActivityClass() {
		return getConfiguratorOrigin();
	}
}

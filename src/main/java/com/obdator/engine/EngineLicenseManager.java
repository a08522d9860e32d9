package com.obdator.engine;

import android.content.Context;

/**
 * The engine's licence gate: every scan and definitions download passes here first.
 */
class EngineLicenseManager {

	private EngineLicenseManager() {
	}

	/**
	 * @throws IllegalStateException when WRLicenseManager was not initialized for this app
	 */
	static void checkLicenseValid(Context context) {
		try {
			WRLicenseManager.isLicensed(context);
		} catch (WRLicenseManager.WRLicenseManagerUninitialized e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}
}

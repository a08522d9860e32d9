package com.obdator.security;

import android.content.Context;

/**
 * Keycode lookup for the welcome screen: a keycode for the device's phone number, or a trial
 * keycode. The licence service offers no lookup call, so no lookup can be started: startLookup
 * answers false and the welcome screen goes on to account creation without a keycode.
 */
public class PhoneNumberLookupTask {

	private EulaCallback m_callback;

	public void setCallback(EulaCallback callback) {
		m_callback = callback;
	}

	public boolean startLookup(Context context, String phoneNumber) {
		Log.d("WebrootSecurity", "No keycode lookup for " + phoneNumber);
		return false;
	}

	public boolean startLookup(Context context) {
		return startLookup(context, null);
	}
}

package com.obdator.security;

import android.content.Context;

import java.util.ArrayList;

/**
 * 
 * This class is used to configure block lists and to register callbacks with
 * CallSMSBlockListener for certain block events. To use it, declare an
 * instance of this class and register a callback with addListener(). The
 * callback functions will then be called when the associated event occurs. When
 * your activity is closed, make sure to call removeListener() with the same
 * CallSMSBlockListener object unless the callbacks still need to be called when
 * the activity is closed.
 * 
 * 
 */

public class CallSMSBlocking {

	/**
	 * One list shared by all instances and guarded by its own monitor. A listener already present,
	 * by equals(), is not added twice.
	 */
	private static ArrayList<CallSMSBlockingListener> m_listeners = new ArrayList<CallSMSBlockingListener>();

	/**
	 * Register a callback with this class
	 */
	public static void addListener(CallSMSBlockingListener listener) {

		synchronized (m_listeners) {
			int index = m_listeners.indexOf(listener);
			if (index < 0)
				m_listeners.add(listener);
		}
	}

	/**
	 * Unregister a callback with this class
	 */
	public static void removeListener(CallSMSBlockingListener listener) {

		synchronized (m_listeners) {
			m_listeners.remove(listener);
		}
	}

	/**
	 * Settings live in AppPreferences, not in the instance, so every instance reads and writes the
	 * same values.
	 */
	public void setBlockListEnabled(Context context, boolean blockListEnabled) {

		AppPreferences.setBooleanPreference(context,
				"PREF_CALL_BLOCKING_ENABLED", blockListEnabled);
	}

	public boolean getBlockListEnabled(Context context) {

		return AppPreferences.getBooleanPreference(context,
				"PREF_CALL_BLOCKING_ENABLED");
	}

	public void setBlockMaliciousLinksInSMSEnabled(Context context,
			boolean blockMaliciousLinksInSMSEnabled) {

		AppPreferences
				.setBooleanPreference(
						context,
						"PREF_CALL_BLOCKING_BLOCK_MALICIOUS_SMS_LINKS",
						blockMaliciousLinksInSMSEnabled);
	}

	public boolean getBlockMaliciousLinksInSMSEnabled(Context context) {

		return AppPreferences
				.getBooleanPreference(
						context,
						"PREF_CALL_BLOCKING_BLOCK_MALICIOUS_SMS_LINKS");
	}

	public void setBlockAnonymousNumbersEnabled(Context context,
			boolean blockAnonymousNumbersEnabled) {

		// The anonymous-number setting uses the key PREF_CALL_BLOCKING_BLOCK_UNKNOWN_NUMBERS.
		// Renaming the key would drop saved values.
		AppPreferences
				.setBooleanPreference(
						context,
						"PREF_CALL_BLOCKING_BLOCK_UNKNOWN_NUMBERS",
						blockAnonymousNumbersEnabled);
	}

	public boolean getBlockAnonymousNumbersEnabled(Context context) {

		return AppPreferences
				.getBooleanPreference(
						context,
						"PREF_CALL_BLOCKING_BLOCK_UNKNOWN_NUMBERS");
	}
}

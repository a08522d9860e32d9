/*
 * Receives the result of a fingerprint login and turns on the "fingerprintreaderauthentication"
 * setting only when it equals the expected string; null or any other result changes nothing.
 */
package com.dranenix.lpandroid;

final class FingerprintAuthCallback extends StringCallbackTask {
	private FingerprintClickListener callback;
	private String expected;

	FingerprintAuthCallback(FingerprintClickListener callback, String expected) {
		super();
		this.callback = callback;
		this.expected = expected;
	}

	@Override
	final void onResult(String result) {
		if (result != null && result.equals(expected)) {
			LP.instance.setSetting("fingerprintreaderauthentication", "1");
		}
	}
}

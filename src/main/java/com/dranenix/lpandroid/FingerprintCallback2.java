/*
 * When the result equals the expected string, flags the outer owner to suppress its toggle, posts
 * a checkbox check to the UI thread and saves the fingerprint setting; null or other results do
 * nothing.
 */
package com.dranenix.lpandroid;

final class FingerprintCallback2 extends StringCallbackTask {
	final FingerprintCallback owner;
	private String expected;
	
	FingerprintCallback2(FingerprintCallback owner, String expected) {
		this.owner = owner;
		this.expected = expected;
	}

	@Override
	final void onResult(String s) {
		if (s!=null && s.equals(expected)) {
			owner.outer.owner.suppressToggle = true;
			LP.instance.getUiHandler().post(new CheckBoxCheckTask(this));
			LP.instance.setSetting("fingerprintreaderauthentication", "1");
		}
	}
}

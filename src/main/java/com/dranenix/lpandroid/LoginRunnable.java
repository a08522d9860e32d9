/*
 * Completes login from the key file stored for the current username. Without that file it resets
 * login state and reports failure. Otherwise it marks the client logged in, restores the saved
 * identity, and starts loading the vault from that key.
 */
package com.dranenix.lpandroid;

import com.dranenix.VaultClient;
import com.dranenix.VaultLoader;

final class LoginRunnable implements Runnable {
	private LP activity;

	LoginRunnable(LP lp) {
		activity = lp;
	}

	@Override
	public final void run() {
		String localKey = VaultClient.current.readFile(VaultClient.current.username);

		if(localKey == null) {
			LP.resetLoginState(activity);
			VaultClient.current.dismissProgress();
			VaultClient.current.setError(VaultClient.current.getTranslation("loginfailed"));
			LP.instance.onLoginResponse(false, VaultClient.current.getTranslation("loginfailed"));
			return;
		}
		VaultClient.current.sessionId = "";
		VaultClient.current.isModified = false;
		VaultClient.current.loggedIn = true;
		VaultClient.current.askFingerprint();
		// In restricted mode the saved identity is ignored, and the loader below is started with
		// its last flag false.
		VaultClient.current.identityId = activity.restrictedMode ? "" : VaultClient.current.getSetting("curriid");
		VaultClient.current.identity = null;
		activity.updateState();
		LP.instance.onLoginResponse(true, "success");
		VaultClient.current.showProgress(VaultClient.current.getTranslation("retrievingsites"));
		new VaultLoader().load(localKey, true, !activity.restrictedMode);
	}
}

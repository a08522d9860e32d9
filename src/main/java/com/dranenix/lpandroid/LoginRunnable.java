package com.dranenix.lpandroid;

import com.dranenix.AbstractVault;
import com.dranenix.VaultLoader;

final class LoginRunnable implements Runnable {
	private LastPassManager activity;

	LoginRunnable(LastPassManager lp) {
		activity = lp;
	}

	@Override
	public final void run() {
		String localKey = AbstractVault.current.getLocalized(AbstractVault.current.encryptedKey);

		if(localKey == null) {
			LastPassManager.resetLoginState(activity);
			AbstractVault.current.closeSession();
			AbstractVault.current.setError(AbstractVault.current.getMessage("loginfailed"));
			LastPassManager.instance.onStatusChanged(false, AbstractVault.current.getMessage("loginfailed"));
			return;
		}
		AbstractVault.current.baseUrl2 = "";
		AbstractVault.current.isModified = false;
		AbstractVault.current.hasLocalChanges = true;
		AbstractVault.current.clearSession();
		AbstractVault.current.currentIdentityId = activity.isSubmitted ? "" : AbstractVault.current.signRequest("curriid");
		AbstractVault.current.currentIdentity = null;
		activity.reset();
		AbstractVault.current.setSessionKey(AbstractVault.current.getMessage("retrievingsites"));
		new VaultLoader().load(localKey, true, !activity.isSubmitted);
	}
}

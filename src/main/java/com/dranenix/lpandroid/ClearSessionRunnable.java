package com.dranenix.lpandroid;

import com.dranenix.AbstractVault;

final class ClearSessionRunnable implements Runnable {
	private LastPassManager activity;
	
	ClearSessionRunnable(LastPassManager lp) {
		activity = lp;
	}
	
	@Override
	public final void run() {
		AbstractVault.current.currentIdentityId = "";
		AbstractVault.current.currentIdentity = null;
		AbstractVault.current.sendWithUsername("curriid", "");
		activity.setBusy(true);
	}
}

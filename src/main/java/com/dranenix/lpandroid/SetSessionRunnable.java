package com.dranenix.lpandroid;

import com.dranenix.AbstractVault;
import com.dranenix.AccountMeta;

final class SetSessionRunnable implements Runnable {
	private LastPassManager activity;
	private String currentId;
	private AccountMeta session;
	
	SetSessionRunnable(LastPassManager lp, String x, AccountMeta identity) {
		activity = lp;
		currentId = x;
		session = identity;
	}
	
	@Override
	public final void run() {
		AbstractVault.current.currentIdentityId = currentId;
		AbstractVault.current.currentIdentity = session;
		AbstractVault.current.sendWithUsername("curriid", currentId);
		activity.setBusy(true);
	}
}

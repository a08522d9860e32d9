/*
 * Deferred action that launches the stored account through the shared LP instance when it runs.
 */
package com.dranenix.lpandroid;

import com.dranenix.LPAccount;

final class OpenAccountRunnable implements Runnable {
	private AccountDialog owner;
	private LPAccount account;
	
	OpenAccountRunnable(AccountDialog owner, LPAccount account) {
		this.owner = owner;
		this.account = account;
	}

	@Override
	public final void run() {
		LP.instance.launchAccount(account);
	}
}

package com.dranenix.lpandroid;

import com.dranenix.LPAccount;

final class FillAccountRunnable implements Runnable {
	private Accounts owner;
	private LPAccount account;

	FillAccountRunnable(Accounts dialog, LPAccount a) {
		owner = dialog;
		account = a;
	}

	public final void run() {
		// The result of getUsername for the account is passed to runWithReprompt.
		LP.instance.runWithReprompt(LP.instance.getUsername(account));
	}
}

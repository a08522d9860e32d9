package com.dranenix.lpandroid;

import com.dranenix.LPAccount;

final class LaunchAccountRunnable implements Runnable {
	private Accounts owner;
	private LPAccount account;

	LaunchAccountRunnable(Accounts dialog, LPAccount a) {
		owner = dialog;
		account = a;
	}

	public final void run() {
		// The result of getPassword for the account is passed to runWithReprompt.
		LP.instance.runWithReprompt(LP.instance.getPassword(account));
	}
}

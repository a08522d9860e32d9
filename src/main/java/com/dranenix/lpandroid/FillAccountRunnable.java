package com.dranenix.lpandroid;

import com.dranenix.LPAccount;

final class FillAccountRunnable implements Runnable {
	private AccountDialog owner;
	private LPAccount account;

	FillAccountRunnable(AccountDialog dialog, LPAccount a) {
		owner = dialog;
		account = a;
	}

	public final void run() {
		// The result of getUsername for the account is passed to copyToClipboard.
		LP.instance.copyToClipboard(LP.instance.getUsername(account));
	}
}

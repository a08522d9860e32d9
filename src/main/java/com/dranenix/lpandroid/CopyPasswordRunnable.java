package com.dranenix.lpandroid;

import com.dranenix.LPAccount;

final class CopyPasswordRunnable implements Runnable {
	private AccountDialog owner;
	private LPAccount account;

	CopyPasswordRunnable(AccountDialog dialog, LPAccount a) {
		owner = dialog;
		account = a;
	}

	public final void run() {
		// The result of getPassword for the account is passed to copyToClipboard.
		LP.instance.copyToClipboard(LP.instance.getPassword(account));
	}
}

package com.dranenix.lpandroid;

import com.dranenix.LPAccount;

final class CopyUrlRunnable implements Runnable {
	private AccountDialog owner;
	private LPAccount account;
	
	CopyUrlRunnable(AccountDialog owner, LPAccount account) {
		this.owner = owner;
		this.account = account;
	}
	
	@Override
	public final void run() {
		// Passes account.url as stored, unlike CopyNoteRunnable, which decrypts first.
		LP.instance.copyToClipboard(account.url);
	}
}

package com.dranenix.lpandroid;

import com.dranenix.LPAccount;

final class CopyNoteRunnable implements Runnable {
	private AccountDialog owner;
	private LPAccount account;
	
	CopyNoteRunnable(AccountDialog owner, LPAccount account) {
		this.owner = owner;
		this.account = account;
	}

	@Override
	public final void run() {
		// The extra field is decrypted with the account's folder key and decoded (UTF-8), all at run
		// time.
		LP.instance.copyToClipboard(LP.decodeUtf8(LP.instance.decrypt(account.extra, true, 
				LP.instance.getFolderKey(account))));
	}
}

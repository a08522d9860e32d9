/*
 * Deferred task that opens the owning dialog's editor for one account, passing along that
 * account's sn flag.
 */
package com.dranenix.lpandroid;

import com.dranenix.LPAccount;

final class EditAccountRunnable implements Runnable {
	private AccountDialog owner;
	private LPAccount account;

	EditAccountRunnable(AccountDialog dialog, LPAccount a) {
		owner = dialog;
		account = a;
	}
	
	public final void run() {
		owner.editAccount(account, account.sn);
	}
}

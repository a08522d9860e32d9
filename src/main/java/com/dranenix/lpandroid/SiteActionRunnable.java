/*
 * Deferred task that carries out one named action on an account: "launch" opens it through the
 * vault client, "edit" opens the dialog's editor, and "addcopynotifications" adds copy
 * notifications.
 */
package com.dranenix.lpandroid;

import com.dranenix.VaultClient;
import com.dranenix.LPAccount;

final class SiteActionRunnable implements Runnable {
	private AccountDialog owner;
	private String action;
	private LPAccount account;

	SiteActionRunnable(AccountDialog dialog, String a, LPAccount acct) {
		owner = dialog;
		action = a;
		account = acct;
	}

	public final void run() {
		if (action.equals("launch")) {
			VaultClient.current.launchAccount(account);
		} else if (action.equals("edit")) {
			owner.editAccount(account, account.sn);
		} else if (action.equals("addcopynotifications")) {
			LP.instance.addCopyNotifications(account);
		}
	}
}

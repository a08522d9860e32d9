package com.dranenix.lpandroid;

import com.dranenix.AbstractVault;
import com.dranenix.LPAccount;

final class SiteActionRunnable implements Runnable {
	private SiteActionHost owner;
	private String action;
	private LPAccount account;

	SiteActionRunnable(SiteActionHost dialog, String a, LPAccount acct) {
		owner = dialog;
		action = a;
		account = acct;
	}

	/**
	 * The action is one of the strings set by DefaultSiteActionSelectedListener. Any other value
	 * does nothing.
	 */
	public final void run() {
		if (action.equals("launch")) {
			AbstractVault.current.saveAccount(account);
		} else if (action.equals("edit")) {
			owner.dialog.editAccount(account, account.sn);
		} else if (action.equals("addcopynotifications")) {
			LP.instance.saveAccount(account);
		}
	}
}

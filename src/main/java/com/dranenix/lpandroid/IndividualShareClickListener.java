/*
 * Dialog button handler that runs an ExecuteRunnable for the target account at once unless the
 * dialog's own account is an individual share. In that case a shared target is refused with a
 * translated error, and any other target is first put to the user in a confirmation dialog that
 * carries the runnable.
 */
package com.dranenix.lpandroid;

import android.content.DialogInterface;

import com.dranenix.LPAccount;

final class IndividualShareClickListener implements DialogInterface.OnClickListener {
	private AccountDialog settings;
	final LPAccount account;
	
	IndividualShareClickListener(AccountDialog s, LPAccount account1) {
		settings = s;
		account = account1;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Built before the branch so the direct path and the confirmation path share the same
		// runnable.
		Runnable runnable = new ExecuteRunnable(this);
		if (settings.account.individualshare) {
			if (LP.isShared(account)) {
				LP.instance.setError(LP.instance
						.getTranslation("nomoveindividualshareintosharedfolder"));
				return;
			} 
			LP.showConfirmDialog(LP.instance.getTranslation("moveintosharedfoldercopyask"), 
					new RunDialogListener(this, runnable), null);
		} else {
			runnable.run();
		}
	}
}

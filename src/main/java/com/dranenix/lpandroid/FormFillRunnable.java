/*
 * Deferred task that asks the owning dialog to fill a form from one stored form fill profile.
 */
package com.dranenix.lpandroid;

import com.dranenix.LPFormFill;

final class FormFillRunnable implements Runnable {
	private AccountDialog owner;
	private LPFormFill fill;

	FormFillRunnable(AccountDialog dialog, LPFormFill f) {
		owner = dialog;
		fill = f;
	}

	public final void run() {
		owner.fillForm(fill);
	}
}

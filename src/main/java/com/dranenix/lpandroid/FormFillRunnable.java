package com.dranenix.lpandroid;

import com.dranenix.LPFormFill;

final class FormFillRunnable implements Runnable {
	private SiteActionHost owner;
	private LPFormFill fill;

	FormFillRunnable(SiteActionHost dialog, LPFormFill f) {
		owner = dialog;
		fill = f;
	}

	public final void run() {
		// The form fill goes to the host's dialog.
		owner.dialog.fillForm(fill);
	}
}

/*
 * Click handler that hides the keyboard over the shared PIN layout, then clears the owning
 * dialog's busy state.
 */
package com.dranenix.lpandroid;

import android.view.View;

final class CancelClickListener implements View.OnClickListener {
	private AccountDialog dialog;
	
	CancelClickListener(AccountDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v) {
		LP.hideKeyboard(AccountDialog.pinLayout);
		dialog.setBusy(false);
	}
}

/*
 * Click handler that hides the keyboard, empties the shared static PIN field and then clears the
 * owning dialog's busy state.
 */
package com.dranenix.lpandroid;

import android.view.View;

final class ClearClickListener implements View.OnClickListener {
	private AccountDialog dialog;
	
	ClearClickListener(AccountDialog dialog1) {
		dialog = dialog1;
	}
	
	@Override
	public final void onClick(View v) {
		LP.hideKeyboard(AccountDialog.pinLayout);
		AccountDialog.pinField.setText("");
		dialog.setBusy(false);
	}
}

package com.dranenix.lpandroid;

import android.view.View;

/**
 * The swipe dialog's cancel button: closes the dialog.
 */
final class FingerprintCancelListener implements View.OnClickListener {
	private LP lastPass;

	FingerprintCancelListener(LP lp) {
		lastPass = lp;
	}

	@Override
	public final void onClick(View v) {
		lastPass.dismissModal();
	}
}

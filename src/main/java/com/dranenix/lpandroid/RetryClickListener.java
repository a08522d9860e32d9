package com.dranenix.lpandroid;

import android.content.DialogInterface;

final class RetryClickListener implements DialogInterface.OnClickListener {
	private LP lp;

	RetryClickListener(LP acctDialog) {
		lp = acctDialog;
	}

	public final void onClick(DialogInterface dialog, int which) {
		// The session ID with "_retry" appended is passed to isLocked.
		lp.isLocked(lp.sessionId + "_retry");
	}
}

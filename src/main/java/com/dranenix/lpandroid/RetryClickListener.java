/*
 * Dialog button listener working on the LP instance it was built with; the file it removes is
 * named from that instance's username followed by "_retry".
 */
package com.dranenix.lpandroid;

import android.content.DialogInterface;

final class RetryClickListener implements DialogInterface.OnClickListener {
	private LP lp;

	RetryClickListener(LP acctDialog) {
		lp = acctDialog;
	}

	public final void onClick(DialogInterface dialog, int which) {
		// The user's retry file is deleted.
		lp.deleteFile(lp.username + "_retry");
	}
}

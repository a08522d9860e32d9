/*
 * On a dialog button press, builds a data string from the locally encrypted username and name
 * joined by "|", and starts a fingerprint login that must return that same string.
 */
package com.dranenix.lpandroid;

import android.content.DialogInterface;

final class FingerprintClickListener implements DialogInterface.OnClickListener {
	private LP lp;
	private String name;

	FingerprintClickListener(LP acctDialog, String name) {
		lp = acctDialog;
		this.name = name;
	}

	public final void onClick(DialogInterface dialog, int which) {
		String dataString = "";

		dataString = LP.instance.encryptLocal(LP.instance.username) + "|" + LP.instance.encryptLocal(name);

		LP.instance.fingerprintLogin(dataString, new FingerprintAuthCallback(this, dataString));
	}
}

/*
 * Sets the status text to the translation whose key is the given text lower-cased with spaces
 * removed, so "Logged In" looks up "loggedin".
 */
package com.dranenix.lpandroid;

final class UsernameUpdater implements Runnable {
	private LP lp;
	private String text;

	UsernameUpdater(LP acctDialog, String thetext) {
		lp = acctDialog;
		text = thetext;
	}

	public final void run() {
		lp.statusText.setText(lp.getTranslation(text.toLowerCase().replace(" ", "")));
	}
}

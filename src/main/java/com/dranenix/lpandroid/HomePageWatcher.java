/*
 * Saves the home page field as the "browserhomepage" setting after every edit, so each keystroke
 * overwrites the stored value.
 */
package com.dranenix.lpandroid;

import android.text.Editable;
import android.text.TextWatcher;
import android.webkit.URLUtil;

import com.dranenix.VaultClient;

final class HomePageWatcher implements TextWatcher {
	private AccountDialog owner;

	HomePageWatcher(AccountDialog o) {
		owner = o;
	}

	public final void afterTextChanged(Editable s) {
		String text = s.toString();

		// An empty field falls back to a fixed default page; any other text goes through
		// URLUtil.guessUrl to form a full URL.
		if (text.length() == 0) {
			text = "http://www.google.com/";
		} else {
			text = URLUtil.guessUrl(text);
		}

		VaultClient.current.setSetting("browserhomepage", text);
	}

	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public final void onTextChanged(CharSequence s, int start, int before, int count) {
	}
}

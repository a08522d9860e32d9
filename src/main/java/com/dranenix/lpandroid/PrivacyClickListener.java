/*
 * Click handler that hides the keyboard, then opens privacy.php, appended directly to
 * VaultClient.current.serverUrl with no separator added.
 */
package com.dranenix.lpandroid;

import android.view.View;
import android.widget.ScrollView;

import com.dranenix.VaultClient;

final class PrivacyClickListener implements View.OnClickListener {
	private ScrollView scrollView;
	
	PrivacyClickListener(ScrollView scrollView1) {
		scrollView = scrollView1;
	}
	
	@Override
	public final void onClick(View v) {
		LP.hideKeyboard(scrollView);
		LP.instance.openUrl(VaultClient.current.serverUrl + "privacy.php");
	}
}

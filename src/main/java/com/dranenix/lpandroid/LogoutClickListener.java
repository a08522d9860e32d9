/*
 * Hides the keyboard under the stored scroll view, then asks AccountDialog to confirm logout on
 * whatever activity LP.instance reports as current.
 */
package com.dranenix.lpandroid;

import android.app.Dialog;
import android.view.View;
import android.widget.ScrollView;

final class LogoutClickListener implements View.OnClickListener {
	private LP lastPass;
	private ScrollView scrollView;
	private Dialog dialog;

	LogoutClickListener(LP lp, ScrollView scrollView1, Dialog dialog1) {
		lastPass = lp;
		scrollView = scrollView1;
		dialog = dialog1;
	}

	@Override
	public final void onClick(View v) {
		LP.hideKeyboard(scrollView);
		AccountDialog.confirmLogout(LP.instance.getCurrentActivity());
	}
}

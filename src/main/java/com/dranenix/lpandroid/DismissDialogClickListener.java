/*
 * Click listener that hides the soft keyboard for the stored scroll view and then dismisses the
 * stored dialog; the clicked view is not used.
 */
package com.dranenix.lpandroid;

import android.app.Dialog;
import android.view.View;
import android.widget.ScrollView;

final class DismissDialogClickListener implements View.OnClickListener {
	private LastPassManager activity;
	private ScrollView scrollView;
	private Dialog dialog;
	
	DismissDialogClickListener(LastPassManager lp, ScrollView sv, Dialog dlg) {
		activity = lp;
		scrollView = sv;
		dialog = dlg;
	}
	
	@Override
	public final void onClick(View view) {
		LastPassManager.hideKeyboard(scrollView);
		dialog.dismiss();
	}
}

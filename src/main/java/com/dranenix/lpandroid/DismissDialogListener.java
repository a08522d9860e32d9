/*
 * Click listener that hides the keyboard for the stored scroll view through LP.hideKeyboard, then
 * dismisses the stored dialog.
 */
package com.dranenix.lpandroid;

import android.app.Dialog;
import android.view.View;
import android.widget.ScrollView;

final class DismissDialogListener implements View.OnClickListener {
	private LP activity;
	private ScrollView scrollView;
	private Dialog dialog;
	
	DismissDialogListener(LP lp, ScrollView view, Dialog x) {
		activity = lp;
		scrollView = view;
		dialog = x;
	}
	
	@Override
	public final void onClick(View view) {
		LP.hideKeyboard(scrollView);
		dialog.dismiss();
	}
}

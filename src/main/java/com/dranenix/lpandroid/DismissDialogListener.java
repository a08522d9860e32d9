package com.dranenix.lpandroid;

import android.app.Dialog;
import android.view.View;
import android.widget.ScrollView;

final class DismissDialogListener implements View.OnClickListener {
	private LastPassManager activity;
	private ScrollView scrollView;
	private Dialog dialog;
	
	DismissDialogListener(LastPassManager lp, ScrollView view, Dialog x) {
		activity = lp;
		scrollView = view;
		dialog = x;
	}
	
	@Override
	public final void onClick(View view) {
		LastPassManager.hideKeyboard(scrollView);
		dialog.dismiss();
	}
}

package com.dranenix.lpandroid;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ScrollView;

final class DismissClickListener implements View.OnClickListener {
	private ScrollView scrollView;
	private Dialog dialog;
	private Context context;

	DismissClickListener(ScrollView scrollView1, Dialog dialog1, Context context1) {
		scrollView = scrollView1;
		dialog = dialog1;
		context = context1;
	}

	@Override
	public final void onClick(View v) {
		// The keyboard is hidden first, then the login screen is shown for the stored context; the
		// dialog is not dismissed here.
		LP.hideKeyboard(scrollView);
		LP.instance.showLoginScreen(context);
	}
}

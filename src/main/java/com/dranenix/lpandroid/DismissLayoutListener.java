/*
 * Click listener that hides the keyboard for the stored linear layout through LP.hideKeyboard,
 * then dismisses the stored dialog, whichever view was clicked.
 */
package com.dranenix.lpandroid;

import android.app.Dialog;
import android.view.View;
import android.widget.LinearLayout;

final class DismissLayoutListener implements View.OnClickListener {
	private CreateAccountListener parent;
	private LinearLayout layout;
	private Dialog dialog;
	
	DismissLayoutListener(CreateAccountListener state, LinearLayout ll, Dialog dl) {
		parent = state;
		layout = ll;
		dialog = dl;
	}
	
	@Override
	public final void onClick(View view) {
		LP.hideKeyboard(layout);
		dialog.dismiss();
	}
}

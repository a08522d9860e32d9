/*
 * A dialog that sends the Back and Search keys to the click listener given at construction, while
 * all other keys get the default Dialog handling.
 */
package com.dranenix.lpandroid;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;

final class BackKeyDialog extends Dialog {
	private LP lp;
	private View.OnClickListener listener;

	BackKeyDialog(LP lp, Context context, int style, View.OnClickListener listener) {
		super(context, style);
		this.lp = lp;
		this.listener = listener;
	}

	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retval = false;

		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_SEARCH) {
			// The listener receives a null view, so it must not rely on which view was clicked.
			listener.onClick(null);
			retval = true;
		} else {
			retval = super.onKeyDown(keyCode, event);
		}

		return retval;
	}
}

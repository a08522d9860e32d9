/*
 * Watches a username field and shows a message view and checkbox only while a local file exists
 * for the normalized username; only afterTextChanged does any work.
 */
package com.dranenix.lpandroid;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

final class VisibilityTextWatcher implements TextWatcher {
	private LP activity;
	private TextView messageView;
	private CheckBox checkBox;
	
	VisibilityTextWatcher(LP lp, TextView tv, CheckBox wv) {
		activity = lp;
		messageView = tv;
		checkBox = wv;
	}
	
	@Override
	public final void onTextChanged(CharSequence s, int start, int before,
			int count) {
	}
	
	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public final void afterTextChanged(Editable s) {
        boolean b = activity.fileExists(activity.normalizeUsername(s.toString()));
		messageView.setVisibility(b ? View.VISIBLE : View.GONE);
		checkBox.setVisibility(b ? View.VISIBLE : View.GONE);
		// Hiding the checkbox also unchecks it, so the option cannot stay selected while
		// invisible.
		if ( ! b) {
			checkBox.setChecked(false);
		}
	}
}

/*
 * Click listener that hides the keyboard, runs an optional action and always dismisses its dialog.
 */
package com.dranenix.lpandroid;

import android.app.Dialog;
import android.view.View;
import android.widget.ScrollView;

final class RunAndDismissListener implements View.OnClickListener
{
	private LP lastPass;
	private ScrollView scrollView;
	private Runnable action;
	private Dialog dialog;
	
	RunAndDismissListener(LP lp, ScrollView sv, Runnable a, Dialog d)
	{
		lastPass = lp;
		scrollView = sv;
		action = a;
		dialog = d;
	}

	@Override
	public final void onClick(View v)
	{
		LP.hideKeyboard(scrollView);
		if (action != null) {
			// A BooleanCallbackRunnable is told false directly, since its run() would report true.
			if (action instanceof BooleanCallbackRunnable)
				((BooleanCallbackRunnable)action).onConfirm(false);
			else
				action.run();
		}
		dialog.dismiss();
	}
}

/*
 * Shows a yes/no AlertDialog with translated buttons on LP's current activity, wiring the given
 * listeners to the buttons. It is a Runnable so it can be posted.
 */
package com.dranenix.lpandroid;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * A yes/no question; cancelling it counts as no.
 */
final class ConfirmDialogTask implements Runnable {
	private String message;
	private DialogInterface.OnClickListener yesListener;
	final DialogInterface.OnClickListener cancelListener;

	ConfirmDialogTask(String message, DialogInterface.OnClickListener yes, DialogInterface.OnClickListener no) {
		this.message = message;
		yesListener = yes;
		cancelListener = no;
	}

	@Override
	public final void run() {
		AlertDialog.Builder builder = new AlertDialog.Builder(LP.instance.getCurrentActivity());
		builder.setMessage(message);
		builder.setPositiveButton(LP.instance.getTranslation("yes"), yesListener);
		builder.setNegativeButton(LP.instance.getTranslation("no"), cancelListener);
		// A cancel listener is attached only when a no listener exists; otherwise cancelling just
		// closes the dialog.
		if (cancelListener != null) {
			builder.setOnCancelListener(new DialogCancelListener(this));
		}
		builder.show();
	}
}

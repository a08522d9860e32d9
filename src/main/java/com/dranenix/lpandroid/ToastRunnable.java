/*
 * Shows the stored message as a long toast in the activity returned by getCurrentActivity.
 */
package com.dranenix.lpandroid;

import android.widget.Toast;

final class ToastRunnable implements Runnable {
	private LP activity;
	private String message;
	
	ToastRunnable(LP lp, String m) {
		activity = lp;
		message = m;
	}
	
	@Override
	public final void run() {
		Toast.makeText(activity.getCurrentActivity(), message, Toast.LENGTH_LONG).show();
	}
}

package com.dranenix.lpandroid;

import android.widget.Toast;

final class ToastRunnable implements Runnable {
	private LastPassManager activity;
	private String message;
	
	ToastRunnable(LastPassManager lp, String m) {
		activity = lp;
		message = m;
	}
	
	@Override
	public final void run() {
		Toast.makeText(activity.getDialogActivity(), message, Toast.LENGTH_LONG).show();
	}
}

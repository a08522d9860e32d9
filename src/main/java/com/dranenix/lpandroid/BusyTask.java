package com.dranenix.lpandroid;

/**
 * Shows the account list's busy indicator.
 */
final class BusyTask implements Runnable {
	@Override
	public final void run() {
		if (AccountDialog.current != null) {
			AccountDialog.current.setProgressBarIndeterminateVisibility(true);
		}
	}
}

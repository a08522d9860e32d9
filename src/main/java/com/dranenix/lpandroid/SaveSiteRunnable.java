/*
 * Replays a pending login by calling loginScreen on the pending activity with its stored arguments
 * and true as the last flag.
 */
package com.dranenix.lpandroid;

final class SaveSiteRunnable implements Runnable {
	private ResultCallback pending;
	
	SaveSiteRunnable(ResultCallback pending) {
		this.pending = pending;
	}

	@Override
	public final void run() {
			pending.activity.loginScreen(pending.verify, pending.onSuccess, 
					pending.context, pending.onFailure, pending.autoLogin, true);
	}

}

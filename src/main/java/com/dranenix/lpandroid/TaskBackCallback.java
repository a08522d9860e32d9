/*
 * On a confirmed answer, or when there is no current activity, clears the reprompt flag and the
 * stored "loginpw" setting and exits the app; otherwise it sends the task to the background.
 */
package com.dranenix.lpandroid;

import com.dranenix.VaultClient;

final class TaskBackCallback extends BooleanCallbackRunnable {
	private LP activity;
	
	TaskBackCallback(LP lp) {
		activity = lp;
	}
	
	@Override
	public final void onConfirm(boolean confirm) {
		if(confirm || activity.currentActivity == null) {
			LP.repromptActive = false;
			
			VaultClient.current.setSetting("loginpw", "");
			
			LP.exitApp();
		} else
			activity.currentActivity.moveTaskToBack(true);
	}
}

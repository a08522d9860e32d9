package com.dranenix.lpandroid;

import com.dranenix.AbstractVault;

final class TaskBackCallback extends BooleanCallbackRunnable {
	private LastPassManager activity;
	
	TaskBackCallback(LastPassManager lp) {
		activity = lp;
	}
	
	@Override
	public final void onConfirm(boolean confirm) {
		if(confirm || activity.currentActivity == null) {
			LastPassManager.repromptActive = false;
			
			AbstractVault.current.sendEvent("loginpw", "");
			
			LastPassManager.killApp();
		} else
			activity.currentActivity.moveTaskToBack(true);
	}
}

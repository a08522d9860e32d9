/*
 * Drops the current identity by blanking its id and object on VaultClient.current and the stored
 * "curriid" setting, then refreshes the LP list.
 */
package com.dranenix.lpandroid;

import com.dranenix.VaultClient;

final class ClearSessionRunnable implements Runnable {
	private LP activity;
	
	ClearSessionRunnable(LP lp) {
		activity = lp;
	}
	
	@Override
	public final void run() {
		VaultClient.current.identityId = "";
		VaultClient.current.identity = null;
		VaultClient.current.setSetting("curriid", "");
		activity.refreshList(true);
	}
}

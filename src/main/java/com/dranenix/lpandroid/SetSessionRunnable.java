/*
 * Makes the given shared folder the current identity: it stores its id and object on
 * VaultClient.current, persists the id as the "curriid" setting, then refreshes the LP list.
 */
package com.dranenix.lpandroid;

import com.dranenix.VaultClient;
import com.dranenix.SharedFolder;

final class SetSessionRunnable implements Runnable {
	private LP activity;
	private String currentId;
	private SharedFolder session;
	
	SetSessionRunnable(LP lp, String x, SharedFolder identity) {
		activity = lp;
		currentId = x;
		session = identity;
	}
	
	@Override
	public final void run() {
		VaultClient.current.identityId = currentId;
		VaultClient.current.identity = session;
		VaultClient.current.setSetting("curriid", currentId);
		activity.refreshList(true);
	}
}

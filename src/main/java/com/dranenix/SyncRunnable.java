package com.dranenix;

/**
 * Rewrites the cached vault after a change; the one copy for every change request.
 */
public final class SyncRunnable implements Runnable {
	
	@Override
	public final void run() {
		// Reads VaultClient.current when run, not when constructed, so the upload uses the state
		// at that moment.
		VaultClient.current.uploadVault(VaultClient.current.username, VaultClient.current.accounts, VaultClient.current.folderList, VaultClient.current.sharedFolders);
	}
}

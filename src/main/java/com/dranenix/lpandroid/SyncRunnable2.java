/*
 * Task that uploads the whole current vault, meaning its accounts, folder list and shared folders,
 * under the vault client's own username.
 */
package com.dranenix.lpandroid;

import com.dranenix.VaultClient;

final class SyncRunnable2 implements Runnable {
	private NeverDeleteClickListener owner;
	
	SyncRunnable2(NeverDeleteClickListener o) {
		owner = o;
	}
		
	public final void run() {		
		VaultClient.current.uploadVault(VaultClient.current.username, VaultClient.current.accounts, VaultClient.current.folderList, VaultClient.current.sharedFolders);			
	}
}

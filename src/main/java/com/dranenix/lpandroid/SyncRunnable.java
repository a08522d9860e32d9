package com.dranenix.lpandroid;

import com.dranenix.VaultClient;

final class SyncRunnable implements Runnable
{
	private AddNeverUrlTask callback;
	
	SyncRunnable(AddNeverUrlTask task)
	{
		callback = task;
	}
	
	@Override
	public final void run()
	{
		// Uploads the current key, accounts, folder list and shared folders together in one call.
		VaultClient.current.uploadVault(VaultClient.current.username, VaultClient.current.accounts, VaultClient.current.folderList, VaultClient.current.sharedFolders);
	}
}

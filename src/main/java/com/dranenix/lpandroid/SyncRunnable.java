package com.dranenix.lpandroid;

import com.dranenix.AbstractVault;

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
		// Uploads the current key, accounts, folder list and vault data together in one call.
		AbstractVault.current.uploadVault(AbstractVault.current.encryptedKey, AbstractVault.current.accounts, AbstractVault.current.folderList, AbstractVault.current.vaultData);
	}
}

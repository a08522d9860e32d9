package com.dranenix;

final class SaveTask implements Runnable
{
	private FormFillRequest store;
	
	SaveTask(FormFillRequest request)
	{ store = request; }

	@Override
	public final void run() 
	{
		// Uploads the current accounts, folder list and shared folders under encryptedKey.
		AppState.current.uploadVault(AppState.current.encryptedKey, 
			 AppState.current.accounts,
			 AppState.current.folderList,
			 AppState.current.sharedFolders
		);
	}
}

package com.dranenix;

final class SyncRunnable implements Runnable {
	private AccountFieldUpdateRequest owner;
	
	SyncRunnable(AccountFieldUpdateRequest owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		// Reads AbstractVault.current when run, not when constructed, so the upload uses the state
		// at that moment.
		AbstractVault.current.uploadVault(AbstractVault.current.encryptedKey, AbstractVault.current.accounts, AbstractVault.current.folderList, AbstractVault.current.sharedFolders);
	}
}

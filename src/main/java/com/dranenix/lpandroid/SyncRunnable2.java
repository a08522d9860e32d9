package com.dranenix.lpandroid;

import com.dranenix.AbstractVault;

final class SyncRunnable2 implements Runnable {
	private NeverDeleteClickListener owner;
	
	SyncRunnable2(NeverDeleteClickListener o) {
		owner = o;
	}
		
	/**
	 * Uploads the whole vault state. It is started on its own thread, so it runs apart from the
	 * UI.
	 */
	public final void run() {		
		AbstractVault.current.uploadVault(AbstractVault.current.encryptedKey, AbstractVault.current.accounts, AbstractVault.current.folderList, AbstractVault.current.folderFields);			
	}
}

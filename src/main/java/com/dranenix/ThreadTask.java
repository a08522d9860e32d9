/*
 * Runnable that uploads the current AppState's vault data when run.
 */
package com.dranenix;

final class ThreadTask implements Runnable {

	private FormFillDeleter owner;

	ThreadTask(FormFillDeleter owner) { this.owner = owner; }

	@Override
	public final void run() {

		// All four values are read from AppState.current when run, not when the task is built.
		AppState.current.uploadVault(AppState.current.encryptedKey, AppState.current.accounts, 
				AppState.current.folderList, AppState.current.sharedFolders);		
	}	
}

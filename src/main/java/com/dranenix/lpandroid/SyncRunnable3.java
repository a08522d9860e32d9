/*
 * Runnable that uploads the vault with the data, key, URL and token held in SharedConstants'
 * static fields at the time it runs.
 */
package com.dranenix.lpandroid;

import com.dranenix.SharedConstants;

final class SyncRunnable3 implements Runnable {
	private DeleteFieldConfirmListener task;
	
	SyncRunnable3(DeleteFieldConfirmListener task) {
		this.task = task;
	}
	
	@Override
	public final void run() {
		SharedConstants.uploadVault(
				SharedConstants.vaultData,
				SharedConstants.key,
				SharedConstants.vaultUrl,
				SharedConstants.token);
	}
}
